/*
 * Keeps a component's output branches in step with the rows of its category property, where each
 * row's label column names one branch. Row additions, row removals and label edits are turned into
 * connector-set inserts, removals and renames on the owning component. Each change is recorded as
 * an undo command on the event. Afterwards the tile icon is rebuilt from the current labels and
 * the component's output links are revalidated. While the undo manager is replaying, only the icon
 * is refreshed.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.command.BranchAddCommand;
import com.pelvonia.asteria.flowbuilder2.command.BranchRemoveCommand;
import com.pelvonia.asteria.flowbuilder2.command.ConnectorSetStateChangeCommand;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.core.CoreUtil;
import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyEvent;
import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyListener;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.util.TileIcon;
import com.pelvonia.gui.undo.UndoManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class BranchPropertyListener implements CategoryPropertyListener {
	/**
	 * Default label column; subclasses can point the listener at another column by overriding
	 * getLabelColumnName.
	 */
	private static final String ATTR_NAME = "Name";

	@Override
	public void itemAdded(CategoryPropertyEvent e) {
		process(e);
	}

	@Override
	public void itemRemoved(CategoryPropertyEvent e) {
		process(e);
	}

	@Override
	public void propertyChanged(CategoryPropertyEvent e) {
		process(e);
	}

	private void process(CategoryPropertyEvent e) {
		// isTargetEvent throws IllegalStateException for any id other than 1, 2 or 3, so an
		// unknown event fails here before anything is changed.
		if (!isTargetEvent(e)) return;

		UndoManager um = UndoManager.getCurrentUndoManager();
		// In this case no connector set is touched and no undo is recorded, and the icon refresh
		// is queued on the Swing event thread instead of running inside the current call.
		if (um != null && um.inProcess()) {
			// アンドゥ/リドゥ処理中はアイコンの更新のみ行う
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					updateIcon(e);
				}
			});
			return;
		}

		// Case 1 repeats the label-column test already made by isTargetEvent, so changes to other
		// columns never reach replaceBranch.
		switch (e.getId()) {
			case 2: // 項目追加
				addBranch(e);
				break;
			case 3: // 項目削除
				removeBranch(e);
				break;
			case 1: // プロパティ変更
				String name = e.getPropertyName();
				if (isLabelColumn(name))
					replaceBranch(e);
				break;
		}
	}

	/**
	 * Calls equals on columnName, so a property-change event with a null property name throws
	 * NullPointerException.
	 */
	protected boolean isLabelColumn(String columnName) {
		return columnName.equals(getLabelColumnName());
	}

	protected String getLabelColumnName() {
		return ATTR_NAME;
	}
	/**
	 * Subclass hooks: whether the tile icon grows vertically (off here) and the side new branch
	 * connectors are placed on (east here).
	 */
	protected boolean doExpandIconVertically() {
		return false;
	}
	protected int getConnectorLocation() {
		return SwingConstants.EAST;
	}

	private boolean isTargetEvent(CategoryPropertyEvent e) {
		switch (e.getId()) {
			case 1: // プロパティ変更
				String name = e.getPropertyName();
				return isLabelColumn(name);
			case 2: // 項目追加
				// no break
			case 3: // 項目削除
				return true;
			default:
				throw new IllegalStateException();
		}
	}

	/**
	 * The draw info is set up from the new icon before links are validated and before listeners
	 * are notified of the state change.
	 */
	private void updateIcon(CategoryPropertyEvent e) {
		Component c = getOwnerComponent(e);
		CategoryProperty category = e.getCategoryProperty();

		c.setIcon(new TileIcon(c.getMetaData().getIcon(), getLabels(category),
				doExpandIconVertically()));
		c.setupDrawInfo();
		adjustLinks(c);
		c.fireStateChanged();
	}

	/**
	 * Gives one label per row in row order, then the default label, so the list is always one
	 * longer than the row count; rows "A" and "B" give [A, B, default].
	 */
	private List<String> getLabels(CategoryProperty category) {
		List<String> labels = new ArrayList<String>();
		for ( 	int i = 0; i < category.getRowCount(); i++) {
			CategoryItem item = category.getItem(i);
			labels.add((String) item.getValue(getLabelColumnName()));
		}
		labels.add(UI.LABEL_DEFAULT_VALUE);
		return labels;
	}

	/**
	 * Validates every link on every output connector, not only those on the branch that changed.
	 */
	private void adjustLinks(Component c) {
		Iterator<Connector> it = c.getOutputConnectors();
		while (it.hasNext()) {
			Connector con = it.next();
			for (int i = 0; i < con.getLinkCount(); i++) {
				con.getLink(i).validate();
			}
		}
	}

	/**
	 * The connector set is looked up by the old label, because a branch's state string is its
	 * label. The assert runs only with assertions on; otherwise a missing set fails with
	 * NullPointerException at setState.
	 */
	private void replaceBranch(CategoryPropertyEvent e) {
		Component c = getOwnerComponent(e);
		String newLabel = (String) e.getNewValue();
		String oldLabel = (String) e.getOldValue();

		ConnectorSet cs = c.getOutputConnectorSet(oldLabel);
		assert cs != null;

		cs.setState(newLabel);
		e.addUndo(new ConnectorSetStateChangeCommand(cs, oldLabel, newLabel));

		updateIcon(e);
	}

	/**
	 * The new branch goes in at the event's row index, so connector-set order follows row order.
	 */
	private void addBranch(CategoryPropertyEvent e) {
		Component c = getOwnerComponent(e);
		String state = getLabel(e);
		int targetIndex = e.getIndex();

		ConnectorSet cs = addConnectorSet(c, state, targetIndex);
		e.addUndo(new BranchAddCommand(c, cs, targetIndex));

		updateIcon(e);
	}

	/**
	 * Each new branch gets a fresh output connector that references the default connector name and
	 * is set up before it is wrapped and inserted.
	 */
	private ConnectorSet addConnectorSet(Component c, String state, int targetIndex) {
		ComponentOutputConnector con = new ComponentOutputConnector();
		con.setReferenceConnectorName(ConnectorSet.STATE_DEFAULT + ".default");
		con.setup();

		ConnectorSet cs = new ConnectorSet(con, getConnectorLocation(), state, false);
		c.insertOutputConnectorSet(cs, targetIndex);

		return cs;
	}

	/**
	 * Links are cut and their undo is added before the set is removed, and the index is read
	 * before removal, so BranchRemoveCommand knows the position to restore.
	 */
	private void removeBranch(CategoryPropertyEvent e) {
		Component c = getOwnerComponent(e);
		String state = getLabel(e);

		ConnectorSet cs = c.getOutputConnectorSet(state);
		assert cs != null;

		removeLinks(cs, e);

		int targetIndex = c.indexOfOutputConnectorSet(cs);
		c.removeOutputConnectorSet(cs);
		e.addUndo(new BranchRemoveCommand(c, cs, targetIndex));

		updateIcon(e);
	}

	/**
	 * Links are gathered from the last to the first. Their removal undo comes from
	 * CoreUtil.removeLinks on the current flow, which requires the application's current context
	 * to be a FlowContext, or the cast fails.
	 */
	private void removeLinks(ConnectorSet cs, CategoryPropertyEvent e) {
		Connector con = cs.getDefaultConnector();
		if (0 < con.getLinkCount()) {
			List<Link> linkList = new ArrayList<Link>();
			for (int i = con.getLinkCount() -1; i >= 0; i--) {
				linkList.add(con.getLink(i));
			}

			FlowContext fc = (FlowContext) Application.getInstance().getCurrentContext();
			e.addUndo(CoreUtil.removeLinks(fc.getFlow(), linkList));
		}
	}

	/**
	 * The label is read from the item carried by the event, not looked up by row index.
	 */
	private String getLabel(CategoryPropertyEvent e) {
		CategoryItem item = e.getItem();
		String state = (String) item.getValue(getLabelColumnName());
		return state;
	}

	/**
	 * The category's owner must be a Component; any other owner throws ClassCastException.
	 */
	private Component getOwnerComponent(CategoryPropertyEvent e) {
		CategoryProperty category = e.getCategoryProperty();
		return (Component) category.getOwner();
	}
}
