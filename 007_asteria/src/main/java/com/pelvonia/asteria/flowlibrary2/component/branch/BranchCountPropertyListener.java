/*
 * Vetoes or applies changes to a component's branch count in the flow builder. propertyChanging
 * rejects counts below 1. Otherwise it adds output connector sets numbered ov+1 to nv, or removes
 * those above nv after confirming and removing any attached links. Each change is registered on
 * the event as undo edits: CoreUtil.removeLinks for the links, and BranchAddCommand or
 * BranchRemoveCommand for the connector sets. While the current UndoManager is replaying, only the
 * icon and drawing are refreshed.
 */
package com.pelvonia.asteria.flowlibrary2.component.branch;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.core.CoreUtil;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.util.TileIcon;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.undo.UndoManager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class BranchCountPropertyListener implements PropertyChangeListener {

	public void propertyChanged(PropertyChangeEvent event) {
		//Unused
	}

	public void propertyChanging(PropertyChangeEvent event)
		throws PropertyChangeVetoException{
	
		// The old and new counts arrive as Long values and are narrowed to int.
		int ov = ((Long)event.getOldValue()).intValue();
		int nv = ((Long)event.getNewValue()).intValue();
		if (nv <= 0) {
			throw new PropertyChangeVetoException();
		}
		
		Component c = (Component)event.getProperty().getOwner();
		UndoManager um = UndoManager.getCurrentUndoManager();
		// During undo or redo the registered commands restore connectors and links themselves, so
		// changing them here as well would add or remove sets twice.
		if (um != null && um.inProcess()) {
			// UndoManager経由であれば、接続子を何もいじらず更新して戻ります。
			c.setIcon(new TileIcon(c.getMetaData().getIcon(), nv, false));
			c.setupDrawInfo();
			c.fireStateChanged();
			return;
		}
		
		// Equal counts take the else branch, where the loop runs zero times, no links are found
		// and an empty BranchRemoveCommand is registered.
		if (nv > ov) {
			List<ConnectorSet> list = new ArrayList<ConnectorSet>();
			String conName = ConnectorSet.STATE_DEFAULT + ".default";
			// ov と nv の間の出力接続子を追加します
			for (int i = ov; i < nv; i++) {
				ComponentOutputConnector con = new ComponentOutputConnector();
				con.setReferenceConnectorName(conName);
				con.setup();
				// For ov 2 and nv 4 this adds sets named "3" and "4", each referring to the
				// default connector of the default state.
				ConnectorSet cs = new ConnectorSet(con, 3, Integer.toString(i + 1), false);
				c.addOutputConnectorSet(cs);
				list.add(cs);
			}
			// ここでは接続子の付け外しのみを担当します。
			event.addUndo(new BranchAddCommand(c, list));
		} else {
			List<ConnectorSet> csList = new ArrayList<ConnectorSet>();
			List<Link> linkList = new ArrayList<Link>();
			// nv と ov の間の出力接続子を削除します
			for (int i = ov - 1; i > nv - 1; i--) {
				// The loop walks from the highest index down, so for ov 5 and nv 3 the list holds
				// the sets at indexes 4 then 3.
				ConnectorSet cs = c.getOutputConnectorSet(i);
				csList.add(cs);
				ComponentOutputConnector con = 
					(ComponentOutputConnector)cs.getDefaultConnector();
				for (int j = con.getLinkCount() - 1; j >= 0; j--) {
					linkList.add(con.getLink(j));
				}
			}
			// リンクを削除します。この動作はコンポーネントの接続子削除の前に行い、
			// AddUndo()にも個別に登録し、Undo() ではコンポーネントの接続子の追加の
			// 後に行うようにします。
			if (linkList.size() > 0) {
				// リンクが張られている場合は、確認メッセージを出します。
				String msg = c.getMetaData().getResource("ConfirmMessage");
				// Anything but Yes vetoes the change before any link or connector has been
				// touched, so nothing needs undoing.
				if (MessageDialog.showConfirm(msg, 0) != JOptionPane.YES_OPTION) {
					throw new PropertyChangeVetoException();
				}
				FlowContext fc =
					(FlowContext)Application.getInstance().getCurrentContext();
				event.addUndo(CoreUtil.removeLinks(fc.getFlow(), linkList));
			}
			// ここでは接続子の削除のみを行います。
			for (int i = 0; i < csList.size(); i++) {
				ConnectorSet cs = csList.get(i);
				c.removeOutputConnectorSet(cs);
			}
			// ここでは接続子の付け外しのみを担当します。
			event.addUndo(new BranchRemoveCommand(c, csList));
		}
		// The icon is rebuilt from the metadata icon and the new count, then the drawing is
		// recomputed and listeners are notified.
		c.setIcon(new TileIcon(c.getMetaData().getIcon(), nv, false));
		c.setupDrawInfo();
		c.fireStateChanged();
	}

	/**
	 * 接続子追加を制御します
	 * @see AbstractUndoableEdit
	 */
	private class BranchAddCommand extends AbstractUndoableEdit {
		
		/**
		 * シリアライズID
		 * @see Serializable
		 */
		private static final long serialVersionUID = 978835532886540243L;

		/**
		 * Holds the component and the exact ConnectorSet objects that were added, so undo and redo
		 * act on those same instances.
		 */
		private Component _component;
		private List<ConnectorSet> _list;

		/**
		 * コンストラクタ：Undo用
		 * @param c コンポーネント
		 * @param list 追加された接続子セットリスト
		 */
		public BranchAddCommand(Component c, List<ConnectorSet> list) {
			_component = c;
			_list = list;
		}

		/**
		 * 変更操作を元に戻して追加された接続子セットを削除します
		 */
		public void undo() throws CannotUndoException {
			super.undo();
			// Removes the sets in reverse order of addition, last added first.
			for (int i = _list.size() - 1; i >= 0; i--) {
				ConnectorSet cs = _list.get(i);
				_component.removeOutputConnectorSet(cs);
			}
			_component.setupDrawInfo();
			_component.fireStateChanged();
		}

		/**
		 * 変更操作をやり直して接続子セットを追加します
		 */
		public void redo() throws CannotRedoException {
			super.redo();
			for (int i = 0; i < _list.size(); i++) {
				ConnectorSet cs = _list.get(i);
				_component.addOutputConnectorSet(cs);
			}
			_component.setupDrawInfo();
			_component.fireStateChanged();
		}
		
	}
	
	/**
	 * 接続子削除を制御
	 */
	private class BranchRemoveCommand extends AbstractUndoableEdit {
		
		/**
		 * シリアライズID
		 * @see Serializable
		 */
		private static final long serialVersionUID = -8213514740817818876L;

		private Component _component;
		/**
		 * Holds the sets in the highest-index-first order in which the listener collected them.
		 */
		private List<ConnectorSet> _list;

		/**
		 * コンストラクタ
		 * @param c コンポーネント
		 * @param list 削除された接続子セットリスト
		 */
		public BranchRemoveCommand(Component c, List<ConnectorSet> list) {
			_component = c;
			_list = list;
		}

		/**
		 * 操作を元に戻して接続子セットを追加します
		 */
		public void undo() throws CannotUndoException {
			super.undo();
			// Re-adds from the end of the list, so the lowest-indexed removed set goes back first
			// and the highest last.
			for (int i = _list.size() - 1; i >= 0; i--) {
				ConnectorSet cs = _list.get(i);
				_component.addOutputConnectorSet(cs);
			}
			_component.setupDrawInfo();
			_component.fireStateChanged();
		}
		
		/**
		 * 削除します
		 */
		public void redo() throws CannotRedoException {
			super.redo();
			// Removes the sets in the same order as the original change, highest index first.
			for (int i = 0; i < _list.size(); i++) {
				ConnectorSet cs = _list.get(i);
				_component.removeOutputConnectorSet(cs);
			}
			_component.setupDrawInfo();
			_component.fireStateChanged();
		}
		
	}
}
