/*
 * Updates a Function's output connectors when its Output property changes. setup reads the
 * optional drawNumber attribute, which keeps its default of true when absent. propertyChanged
 * parses the new value and passes it, with that flag and the undo-replay state, to
 * SimplePropertyController.OutputChangeAction; it then adds any returned edit to the event's undo
 * and fires a structure change.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.util.MetaData;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

/**
 * Functionの出力数プロパティが変更されたときに出力コネクタを更新するリスナー.
 */
public class FunctionOutputPropertyListener implements PropertyChangeListener, MetaData {

	/**
	 * 出力番号表示のON・OFF設定。（boolean型：true=表示する false=表示しない）
	 */
	private boolean _bDrawNumber = true;

	private static final String A_DRAW_NUMBER = "drawNumber";

	/**
	 * プラグイン制御セットアップメソッド.
	 * <p>
	 * drawNumber属性で出力コネクタの番号表記のON・OFFを設定します。
	 * 属性がない場合は番号表記をするとして扱います。
	 * </p>
	 * 
	 * @param el
	 *            Element
	 */
	public void setup(Element el) {
		//属性がないときは既定値(true)のまま
		if (el.getAttributeNode(A_DRAW_NUMBER) != null) {
			// Boolean.valueOf gives true only for "true" in any letter case, so any other value
			// that is present turns numbering off.
			_bDrawNumber = Boolean.valueOf(el.getAttribute(A_DRAW_NUMBER))
					.booleanValue();
		}
	}

	/**
	 * Cloneのためのメソッド
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * 出力数プロパティ『Output』の変更通知処理.
	 * <p>
	 * プロパティ数が変更された際に変更後のコネクタ表記を変えるためのメソッドです。
	 * </p>
	 * 
	 * @param e
	 *            PropertyChangeEvent
	 */
	public void propertyChanged(PropertyChangeEvent e) {
		// Events from owners that are not Function objects are ignored.
		if (!(e.getProperty().getOwner() instanceof Function)) {
			return;//Function要素ではない場合.
		}

		Function f = (Function) e.getProperty().getOwner();
		f.getOutputConnectorSet(0);

		int n;
		try {
			// A non-numeric value is only printed to the error stream, and the connectors are left
			// unchanged.
			n = Integer.parseInt(e.getProperty().getValueAsString());
			UndoManager um = UndoManager.getCurrentUndoManager();
			final boolean bUndoProcess = um != null && um.inProcess();
			UndoableEdit undo = new SimplePropertyController.OutputChangeAction(
					n, _bDrawNumber).change(f, f, bUndoProcess);
			if (undo != null) {
				e.addUndo(undo);
			}
			f.fireStructureChanged();
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}
	}

	public void propertyChanging(PropertyChangeEvent e)
			throws PropertyChangeVetoException {
	}
}
