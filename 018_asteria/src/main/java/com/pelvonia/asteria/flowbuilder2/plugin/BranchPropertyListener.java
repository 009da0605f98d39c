/*
 * Keeps a component's output connector sets and tile icon in step with the rows of its branch
 * category property. process sends each add, remove or label-column change to addBranch,
 * removeBranch or replaceBranch. Each of these edits the owner component's connector sets, adds
 * the matching undo commands to the event and ends in updateIcon. A row's state key ties it to its
 * connector set: generated keys are stored in the row's "State" value, and rows without one fall
 * back to their label.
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
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.gui.undo.UndoManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.undo.UndoableEdit;

public class BranchPropertyListener implements CategoryPropertyListener {
    private static final String STATE_PREFIX = "state";

    public void itemAdded(CategoryPropertyEvent e) {
        process(e);
    }

    public void itemRemoved(CategoryPropertyEvent e) {
        process(e);
    }

    public void propertyChanged(CategoryPropertyEvent e) {
        process(e);
    }

    /**
     * An unknown event id makes isTargetEvent throw before anything else runs, and a change to any
     * column other than the label column returns here with no effect.
     */
    private void process(final CategoryPropertyEvent e) {
        if (!isTargetEvent(e))
            return;
        // This check comes after isTargetEvent, so a change to a non-label column is ignored even
        // during replay. While the undo manager is in process, no keys, connector sets or undo
        // edits are produced.
        UndoManager um = UndoManager.getCurrentUndoManager();
        if (um != null && um.inProcess()) {
            // during undo/redo only refresh the icon, later on the EDT
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateIcon(e);
                }
            });
            return;
        }
        switch (e.getId()) {
        case 1:
            String name = e.getPropertyName();
            if (isLabelColumn(name)) {
                replaceBranch(e);
            }
            break;
        case 2:
            addBranch(e);
            break;
        case 3:
            removeBranch(e);
            break;
        }
    }

    protected boolean isLabelColumn(String columnName) {
        return columnName.equals(getLabelColumnName());
    }

    /**
     * Overridable hook: SwitchAdapter's listener returns the label attribute read from its
     * configuration instead.
     */
    protected String getLabelColumnName() {
        return "Name";
    }

    protected boolean doExpandIconVertically() {
        return false;
    }

    protected int getConnectorLocation() {
        return 3;
    }

    /**
     * Any id other than 1, 2 or 3 throws IllegalStateException, so a new event kind must be
     * handled both here and in process.
     */
    private boolean isTargetEvent(CategoryPropertyEvent e) {
        switch (e.getId()) {
        case 1:
            String name = e.getPropertyName();
            return isLabelColumn(name);
        case 2:
        case 3:
            return true;
        default:
            throw new IllegalStateException();
        }
    }

    /**
     * Rebuilds the tile from the metadata icon and the current labels, recomputes drawing info,
     * validates every link on every output connector, and then notifies state listeners.
     */
    private void updateIcon(CategoryPropertyEvent e) {
        Component c = getOwnerComponent(e); // get parent component
        CategoryProperty category = e.getCategoryProperty();
        c.setIcon(new TileIcon(c.getMetaData().getIcon(), getLabels(category),
                doExpandIconVertically()));
        c.setupDrawInfo(); // re-draw component
        adjustLinks(c); // adjust links
        c.fireStateChanged();
    }

    private List<String> getLabels(CategoryProperty category) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < category.getRowCount(); i++) {
            CategoryItem item = category.getItem(i);
            labels.add((String) item.getValue(getLabelColumnName()));
        }
        // A trailing default label is always appended, so a category with three rows yields four
        // labels.
        labels.add(UI.LABEL_DEFAULT_VALUE);
        return labels;
    }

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
     * A label edit changes keys only when the row has no State value yet, because such a row was
     * keyed by its old label. In that case a fresh key is stored in the row, and the connector set
     * found under the old label is renamed to it, each with an undo edit. A row that already has a
     * key keeps its connector set as it is.
     */
    private void replaceBranch(CategoryPropertyEvent e) {
        Component c = getOwnerComponent(e);
        CategoryItem item = e.getItem();
        String state = getState(item);
        if (StringUtil.isEmpty(state)) {
            // generate state key
            CategoryProperty category = e.getCategoryProperty();
            String newState = generateState(category);
            UndoableEdit edit = item.setValue("State", newState);
            e.addUndo(edit);
            // adjust connector name
            String oldState = (String) e.getOldValue();
            // The old cell value serves as the lookup key because, with no State value,
            // getStateOrName resolved this row by its label.
            ConnectorSet cs = c.getOutputConnectorSet(oldState);
            assert cs != null;
            cs.setState(newState);
            e.addUndo(new ConnectorSetStateChangeCommand(cs, oldState, newState));
        }
        updateIcon(e);
    }

    private void addBranch(CategoryPropertyEvent e) {
        Component c = getOwnerComponent(e);
        CategoryItem item = e.getItem();
        CategoryProperty category = e.getCategoryProperty();
        String state;
        // During loading, the row's stored key (or its label when none is stored) is reused and
        // nothing is written to the row. Otherwise a new key is generated and stored in the row's
        // State value.
        if (c.isLoading()) {
            state = getStateOrName(item);
        } else {
            // generate state key
            state = generateState(category);
            item.setValue("State", state);
        }
        // add branch(another connector set)
        int targetIndex = e.getIndex();
        // The set is inserted at the row's index, so connector order follows row order;
        // BranchAddCommand records that index for undo.
        ConnectorSet cs = addConnectorSet(c, state, targetIndex);
        e.addUndo(new BranchAddCommand(c, cs, targetIndex));
        updateIcon(e);
    }

    private ConnectorSet addConnectorSet(Component c, String state, int targetIndex) {
        ComponentOutputConnector con = new ComponentOutputConnector();
        con.setReferenceConnectorName(ConnectorSet.STATE_DEFAULT + ".default");
        con.setup();
        ConnectorSet cs = new ConnectorSet(con, getConnectorLocation(), state, false);
        c.insertOutputConnectorSet(cs, targetIndex);
        return cs;
    }

    /**
     * Links are removed first, and the set's index is read before the set is removed, so
     * BranchRemoveCommand can restore it at the same position.
     */
    private void removeBranch(CategoryPropertyEvent e) {
        Component c = getOwnerComponent(e);
        String state = getStateOrName(e.getItem());
        ConnectorSet cs = c.getOutputConnectorSet(state);
        assert cs != null;
        removeLinks(cs, e);
        int targetIndex = c.indexOfOutputConnectorSet(cs);
        c.removeOutputConnectorSet(cs);
        e.addUndo(new BranchRemoveCommand(c, cs, targetIndex));
        updateIcon(e);
    }

    private void removeLinks(ConnectorSet cs, CategoryPropertyEvent e) {
        Connector con = cs.getDefaultConnector();
        if (con.getLinkCount() > 0) {
            List<Link> linkList = new ArrayList<>();
            // Links are gathered from the highest index down into a separate list, which is
            // removed from the current flow in one call; the edit that call returns joins the
            // event's undo.
            for (int i = con.getLinkCount() - 1; i >= 0; i--)
                linkList.add(con.getLink(i));
            FlowContext fc = (com.pelvonia.asteria.flowbuilder2.flow.FlowContext) Application
                    .getInstance().getCurrentContext();
            e.addUndo(CoreUtil.removeLinks(fc.getFlow(), linkList));
        }
    }

    private String getState(CategoryItem item) {
        return (String) item.getValue("State");
    }

    /**
     * An empty or missing State value falls back to the label column, the same rule
     * SimpleSwitchComponent applies at compile time.
     */
    private String getStateOrName(CategoryItem item) {
        String state = getState(item);
        if (StringUtil.isEmpty(state)) {
            state = (String) item.getValue(getLabelColumnName());
        }
        return state;
    }

    private Component getOwnerComponent(CategoryPropertyEvent e) {
        CategoryProperty category = e.getCategoryProperty();
        return (Component) category.getOwner();
    }

    /**
     * The category is not used; every call returns a new UUID string, so a row's key stays fixed
     * when its label is later edited.
     */
    private String generateState(CategoryProperty category) {
        return new UUID().toString("");
    }
}
