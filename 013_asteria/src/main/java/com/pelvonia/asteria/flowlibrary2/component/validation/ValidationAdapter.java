/*
 * Opens the validation builder dialog for a component on double-click or from its popup menu, and
 * stores the authored XML in the component's ValidationData and ValidationDataSet properties.
 * setup reads the menu label from a metadata element, and menuPopup uses it to add the same
 * double-click action to the menu. onDoubleClick parses any existing XML and derives the stream
 * type from the default output connector. After the dialog it asks for confirmation if the chosen
 * stream type differs from the existing one, then records both property changes as undoable edits.
 */
package com.pelvonia.asteria.flowlibrary2.component.validation;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectMenuEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowlibrary2.component.validation.dialog.StreamType;
import com.pelvonia.asteria.flowlibrary2.component.validation.dialog.ValidatorBuilderDialogImpl;
import com.pelvonia.asteria.usutils.Resources;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.util.MetaData;

import java.io.IOException;
import java.io.StringReader;

import javax.swing.Action;
import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 入力ValidationコンポーネントのAdapter。
 * 
 */
public class ValidationAdapter extends BaseObjectAdapter implements MetaData {
	/**
	 * 入力ValidationのXMLをのせるプロパティ。
	 */
	private static final String VALIDATION_DATA = "ValidationData";
	/**
	 * 入力ValidationのXMLをオーサリングしたかどうかをあらわすプロパティ。
	 */
	private static final String VALIDATION_DATA_SET = "ValidationDataSet";
	/**
	 * Stream type codes compared with StreamDefinition.getStreamType(); ST_UNKNOWN remains only
	 * when the output has no stream definition.
	 */
	private static final int ST_UNKNOWN = 0;
	private static final int ST_FIXED_STRING = 64;
	private static final int ST_CSV = 32;
	private static final int ST_RECORDS = 16;
	private static final int ST_XML = 256;
	private String _menuItem;

	/* (非 Javadoc)
	 * @see com.pelvonia.gui.util.MetaData#setup(org.w3c.dom.Element)
	 */
	public void setup(Element el) {
		// The menu label comes from the "menuItem" attribute; menuPopup passes it when building
		// the action.
		_menuItem = el.getAttribute("menuItem");
	}

	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter#menuPopup(com.pelvonia.asteria.flowbuilder2.event.BaseObjectMenuEvent)
	 */
	public void menuPopup(final BaseObjectMenuEvent e) {
		Action a = getDoubleClickAction(e, _menuItem);
		// The menu entry is always added but enabled only when the flow holding the component is
		// editable.
		a.setEnabled(e.isBaseHolderEditable());
		e.addAction(a);
	}

	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter#onDoubleClick(com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent)
	 */
	public void onDoubleClick(BaseObjectUndoableEvent e) {
		if (e.isBaseHolderEditable() == false) {
			return;
		}

		Application app = Application.getInstance();
		Component c = (Component) e.getBaseObject();

		Property dataProp = c.getProperty(VALIDATION_DATA);
		Property setProp = c.getProperty(VALIDATION_DATA_SET);
		// Both properties must exist on the component; without either, the dialog is not opened.
		if (dataProp == null || setProp == null) {
			throw new IllegalStateException();
		}

		Document doc = null;
		String data = dataProp.getValueAsString();
		// If parsing fails the trace is printed and doc stays null, so the dialog opens without
		// the existing rules.
		if (data != null) {
			try {
				// 既存のData情報をもとにDocumentを作成
				DOMUtil dom = DOMUtil.newInstance();
				doc = dom.parse(new StringReader(data));
			} catch (ProcessorException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		// 出力ストリームタイプを取得
		int st = ST_UNKNOWN;
		StreamType st2 = null;
		StreamDefinition sd = ((ComponentOutputConnector) c
				.getDefaultOutputConnector()).getStreamDefinition();
		if (sd != null) {
			// 単一ストリーム時
			st = sd.getStreamType();
			// 固定長とCSVのときはRecordとして扱う
			if (st == ST_FIXED_STRING || st == ST_CSV) {
				st = ST_RECORDS;
			}
			// The code is converted through the flow-builder StreamType name into the dialog's own
			// StreamType.
			st2 = StreamType.fromFlowbuilderStreamType(
					com.pelvonia.asteria.flowbuilder2.stream.StreamType.toString(st), true);
		} else {
			// ストリーム定義がないときはXML
			st2 = StreamType.XML;
		}

		Resources resources = new Resources(getClass().getPackage().getName() + "/resources");

		ValidatorBuilderDialogImpl dlg = new ValidatorBuilderDialogImpl(app
				.getMainFrame(), "Validation Builder", true, doc, st2, true, resources);

		try {
			dlg.setLocationRelativeTo(null);
			dlg.setVisible(true);

			// The result is read once setVisible returns; only a true result leads to saving.
			if (dlg.getResult()) {
				boolean saveData = true;

				// ストリームタイプが変わったときに確認ダイアログを出す
				if ((st != ST_UNKNOWN) && (st2 != dlg.getStreamType())) {
					int choice = JOptionPane.showConfirmDialog(
							app.getMainFrame(),
							resources.getString("CONFIRM_STREAM_TYPE"),
							resources.getString("CONFIRM_STREAM_TYPE_DIALOG_TITLE"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE);
					// はいを選択したかどうか
					if (choice == JOptionPane.YES_OPTION) {
						saveData = true;
					} else {
						saveData = false;
					}
				}

				// Declining the confirmation discards the authored XML, leaving both properties
				// unchanged.
				if (saveData) {
					data = DOMUtil
							.getAsString(dlg.getValidationDocument().getDocumentElement());
					// Both property changes are added to the event's undo, and ValidationDataSet
					// becomes true once XML has been saved.
					e.addUndo(dataProp.setValueAsString(data));
					e.addUndo(setProp.setValue(Boolean.TRUE));
				}
			}
		} catch (PropertyException ex) {
			ex.printStackTrace();
		} finally {
			// The dialog is disposed on every path, including after a PropertyException.
			dlg.dispose();
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Cloning is left to the superclass; _menuItem is carried by that copy.
		return super.clone();
	}

}
