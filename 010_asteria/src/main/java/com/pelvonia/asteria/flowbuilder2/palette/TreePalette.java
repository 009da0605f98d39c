/*
 * Shows the pane's current palette as a JTree inside a scroll pane, with the root hidden so its
 * children, the tabs, form the top rows. reset points the model at whatever palette the pane now
 * holds and re-expands the first row. The current tab name comes from the selection, or from the
 * model's first child when nothing below the root is selected.
 */
package com.pelvonia.asteria.flowbuilder2.palette;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

class TreePalette extends JScrollPane implements PaletteView
{
	private PalettePane _pane;

    public TreePalette(PalettePane pane)
    {
        // The tree must exist for the super call, so it is built inline and later fetched back
        // from the viewport.
        super(new JTree(new PaletteTreeModel(pane.getCurrentPalette())));
        _pane = pane;
        JTree tree = (JTree)getViewport().getView();
        tree.setRootVisible(false);
        tree.setCellRenderer(new PaletteTreeRenderer());

        // With the root hidden, row 0 is the first tab, so this opens that tab's parts.
        tree.expandRow(0);
		// The pane gets mouse events both from the tree and from the scroll pane around it.
		addMouseListener(_pane);
		tree.addMouseListener(_pane);
    }

	private
	PaletteTreeModel getModel()
	{
        JTree tree = (JTree)getViewport().getView();
		return (PaletteTreeModel)tree.getModel();
	}

    public void reset()
    {
		reset(null);
	}
    public void reset(String tabName)
    {
		PaletteTreeModel model = getModel();
		model.setPalette(_pane.getCurrentPalette());
        model.reset();
        JTree tree = (JTree)getViewport().getView();
        tree.expandRow(0);
    }

    public String getCurrentTabName()
    {
        JTree tree = (JTree)getViewport().getView();
        TreePath path = tree.getSelectionPath();
        // Component 0 is the root and component 1 the tab, so a count of at least 2 means a tab or
        // a part under it is selected.
        if (path != null && path.getPathCount() >= 2)
        {
            PartsTab tab = (PartsTab)path.getPathComponent(1);
            return tab.getName();
        }

		PaletteTreeModel model = getModel();
		// With no usable selection, the first child the model returns for itself as parent is
		// taken as the current tab.
		PartsTab tab = (PartsTab)model.getChild(model, 0);
		return tab.getName();
    }
}
