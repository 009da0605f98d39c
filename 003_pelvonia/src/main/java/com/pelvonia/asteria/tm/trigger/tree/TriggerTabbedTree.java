/*
 * Shows the trigger trees in two tabs: one built by the type model and one by the target model.
 * Selection, expansion and model queries go to whichever tab is currently shown. Both trees share
 * one mouse listener and one renderer, and the listener opens the single menu stored by
 * setPopupMenu, so that menu must be set before any popup gesture arrives. Controller and refresh
 * calls go to both models. The select* methods first switch to the tab with the matching title and
 * then select inside that tab's tree.
 */
package com.pelvonia.asteria.tm.trigger.tree;

import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.trigger.TriggerSettingController;
import com.pelvonia.asteria.tm.trigger.TriggerType;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class TriggerTabbedTree extends JTabbedPane {
    /**
     * MouseAdapter implementaion for popup menu
     */
    private class MouseListener extends MouseAdapter {
        /**
         * Selects the row under the pointer first, so menu actions apply to the clicked node. A
         * click outside every row (row -1) leaves the existing selection as it was.
         */
        private void showPopup(MouseEvent e) {
            // the listener is also attached to the scroll panes
            if (e.getSource() instanceof JTree) {
                JTree tree = (JTree) e.getSource();

                int row = tree.getRowForLocation(e.getX(), e.getY());
                if(row != -1) {
                    tree.setSelectionRow(row);
                }
            }
            
            // The menu is placed relative to the component that received the event, either the
            // tree or its scroll pane, because the event coordinates are in that component's
            // space.
            _popupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
        
        /**
         * Both press and release are checked because Swing reports the popup gesture on press on
         * some platforms and on release on others.
         */
        public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger()) {
                showPopup(e);
            }
        }

        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                showPopup(e);
            }
        }
    }

    private JTree _typeTree; //first tab, contains node of type TriggerTreeNode.TriggerHolderNode
    private JTree _targetTree; //second tab, contains node of type TriggerTreeNode.TriggerHolderNode
    private JPopupMenu _popupMenu;

    public TriggerTabbedTree() {
        setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

        //setup trees
        MouseListener l = new MouseListener();
        // One renderer instance is shared by both trees.
        TriggerTreeRenderer r = new TriggerTreeRenderer();

        _typeTree = new JTree(new TriggerTypeTreeModel());
        // setupTree appends tabs in call order, so the type tab is index 0 and the target tab is
        // index 1.
        setupTree(_typeTree, l, r, UI.LABEL_TYPE_TAB);

        _targetTree = new JTree(new TriggerTargetTreeModel());
        setupTree(_targetTree, l, r, UI.LABEL_PROJNAME_TAB);
    }

    private void setupTree(JTree tree, MouseListener l, TriggerTreeRenderer r, String name) {
        tree.setRootVisible(true);
        tree.addMouseListener(l);
        tree.setCellRenderer(r);
        // A JTree shows per-node tooltips from its renderer only after it is registered with the
        // ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(tree);
        
        JScrollPane scrollPane = new JScrollPane(tree);
        // The listener is also on the scroll pane, so a right-click on the empty area below the
        // rows still opens the menu.
        scrollPane.addMouseListener(l);
        
        add(name,scrollPane);
    }

    public void setPopupMenu(JPopupMenu popupMenu) {
        _popupMenu = popupMenu;
    }

    /**
     * Finds the tree in the selected tab. The casts rely on each tab being the scroll pane built
     * in setupTree.
     */
    private JTree getTree() {
        int i = getSelectedIndex();
        JScrollPane scrollPane = (JScrollPane) getComponentAt(i);
        return (JTree) scrollPane.getViewport().getView();
    }

    private TriggerTypeTreeModel getTypeTreeModel() {
        return (TriggerTypeTreeModel) _typeTree.getModel();
    }

    private TriggerTargetTreeModel getTargetTreeModel() {
        return (TriggerTargetTreeModel) _targetTree.getModel();
    }

    /**
     * Like the delegating methods below, the result depends on which tab is selected when it is
     * called.
     */
    public TreeModel getTreeModel() {
        return getTree().getModel();
    }

    public TreePath getSelectionPath() {
        return getTree().getSelectionPath();
    }

    public void setSelectionPath(TreePath path) {
        getTree().setSelectionPath(path);
    }

    public void setSelectionRow(int row) {
        getTree().setSelectionRow(row);
    }

    public void expandPath(TreePath path) {
        getTree().expandPath(path);
    }

    public void makeVisible(TreePath path) {
        getTree().makeVisible(path);
    }

    /**
     * The listener is attached to both trees so it hears selections in either tab.
     * removeTreeSelectionListener mirrors this.
     */
    public void addTreeSelectionListener(TreeSelectionListener l) {
        _typeTree.addTreeSelectionListener(l);
        _targetTree.addTreeSelectionListener(l);
    }

    public void removeTreeSelectionListener(TreeSelectionListener l) {
        _typeTree.removeTreeSelectionListener(l);
        _targetTree.removeTreeSelectionListener(l);
    }

    public void setController(TriggerSettingController ctrl) {
        // Each model moves its trigger listener registration to the new controller and rebuilds
        // itself.
        getTypeTreeModel().setController(ctrl);
        getTargetTreeModel().setController(ctrl);
    }

    public void refresh() {
        getTypeTreeModel().refresh();
        getTargetTreeModel().refresh();
    }

    
    //select and return TriggerHolderNode ..
    public TriggerTreeNode.TriggerHolderNode selectRootNode() {
        setSelectedTitle(UI.LABEL_TYPE_TAB);

        // The path contains only the root. The root is returned only if it is a holder node;
        // otherwise the method returns null after selecting it.
        TriggerTreeNode[] path = { (TriggerTreeNode) _typeTree.getModel()
                .getRoot() };

        _typeTree.setSelectionPath(new TreePath(path));

        if (path[0] instanceof TriggerTreeNode.TriggerHolderNode) {
            return (TriggerTreeNode.TriggerHolderNode) path[0];
        } else {
            return null;
        }
    }

    public TriggerTreeNode.TriggerHolderNode selectTypeNode(TriggerType triggerType) {
        setSelectedTitle(UI.LABEL_TYPE_TAB);

        TriggerTreeModel model = (TriggerTreeModel) _typeTree.getModel();
        // Searches the type tree by user object. The last element of the path is the node holding
        // the type.
        TriggerTreeNode[] path = model.getPathForObject(triggerType);

        if (path != null) {
            _typeTree.setSelectionPath(new TreePath(path));
            return (TriggerTreeNode.TriggerHolderNode) path[path.length - 1];
        } else {
            return null;
        }
    }

    /**
     * Unlike the other select methods, this returns nothing, and it changes the selection only
     * when the trigger is found.
     */
    public void selectTriggerNode(Trigger t) {
        setSelectedTitle(UI.LABEL_TYPE_TAB);

        TriggerTreeModel model = (TriggerTreeModel) _typeTree.getModel();
        TriggerTreeNode[] path = model.getPathForObject(t);

        if (path != null) {
            _typeTree.setSelectionPath(new TreePath(path));
        }
    }

    public TriggerTreeNode.TriggerHolderNode selectTargetNode(String projectName) {
        setSelectedTitle(UI.LABEL_PROJNAME_TAB);

        TriggerTargetTreeModel model = (TriggerTargetTreeModel) _targetTree.getModel();
        // The returned path has only the root and the project node.
        TriggerTreeNode[] path = model.getPathForProject(projectName);

        if (path != null) {
            _targetTree.setSelectionPath(new TreePath(path));
            return (TriggerTreeNode.TriggerHolderNode) path[path.length - 1];
        } else {
            return null;
        }
    }

    /**
     * Returns the index it selected, or -1 with the current tab left unchanged when no title
     * matches.
     */
    private int setSelectedTitle(String title) {
        for (int i = 0; i < getTabCount(); ++i) {
            if (title.equals(getTitleAt(i))) {
                setSelectedIndex(i);
                return i;
            }
        }
        return -1;
    }
}
