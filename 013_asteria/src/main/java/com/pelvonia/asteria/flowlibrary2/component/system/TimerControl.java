/*
 * A flow-builder control that, whenever a property of its component changes, runs the replace
 * action built from the first entry of its replacement list. propertyChanged returns early on each
 * guard: empty list, object still loading, object not in the current flow, undo manager in
 * progress, or action disabled. Only if every guard passes is the action queued on the Swing event
 * thread.
 */
package com.pelvonia.asteria.flowlibrary2.component.system;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.plugin.ReplaceComponent;
import com.pelvonia.asteria.util.NamedMap;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.undo.UndoManager;

import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * プロパティが変更されたときに、最初の置換パーツへの置換アクションを実行するコントロール。
 */
public class TimerControl extends ReplaceComponent implements PropertyChangeListener {

	/**
	 * Changes are never vetoed; all the work happens after the change in propertyChanged.
	 */
	public void propertyChanging(PropertyChangeEvent e)
			throws PropertyChangeVetoException {
	}

	public void propertyChanged(PropertyChangeEvent e) {
		// 置換パーツが１つもなければなにもしない
		if (_list.size() == 0) {
			return;
		}

		BaseObject obj = (BaseObject) e.getProperty().getOwner();
		// ロード中ならなにもしない
		if (obj.isLoading()) {
			return;
		}

		final BaseHolder holder = getCurrentBaseHolder(obj);
		// holderがないなら何もしない
		if (holder == null) {
			return;
		}

		// UndoManagerが実行中ならなにもしない
		UndoManager um = UndoManager.getCurrentUndoManager();
		// While the undo manager is replaying, no replacement runs, so an undo or redo does not
		// start a new replacement.
		if (um != null && um.inProcess()) {
			return;
		}

		BaseObjectUndoableEvent event = new BaseObjectUndoableEvent(holder, obj, true, 0);

		NamedMap map = (NamedMap) _list.get(0);
		final Action a = createReplaceAction(event, map);

		// Actionが使用可能でなければ何もしない
		if (a.isEnabled() == false) {
			return;
		}

		// イベントスレッドで実行
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				a.actionPerformed(null);
			}
		});
	}

	/**
	 * Returns the current flow only when it contains the object; otherwise null, which makes
	 * propertyChanged do nothing.
	 */
	private static BaseHolder getCurrentBaseHolder(BaseObject obj) {
		BaseHolder ret = AppUtil.getCurrentFlow();
		if (ret != null && ret.containsObject(obj)) {
			return ret;
		}

		return null;
	}

}
