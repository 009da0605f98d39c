/*
 * Shows a HomeNode hierarchy in a single-selection JTree that keeps only directories and the
 * requested node types, with Select and Cancel buttons and a label naming the current selection.
 * The constructor adds the buttons, label and scroll pane in a fixed order, and getTree,
 * addActionListener and valueChanged find those children again by that index, so the add order
 * must stay as it is. TreeSelectorModel works out each parent's visible children from the live
 * nodes through isTarget and addNodeMap. Callers learn the user's choice through the button action
 * commands and then read getSelectedNode.
 */
package com.pelvonia.asteria.flowbuilder2.tree;

import com.pelvonia.asteria.flowbuilder2.file.DirectoryNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.swing.tree.NodeIconRenderer;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SpringLayout;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class TreeSelector extends JComponent implements TreeSelectionListener {

	/**
	 * Action command of the Select button, so a shared ActionListener can tell the two buttons
	 * apart.
	 */
	public static final String ACTION_OK = "OK";
	public static final String ACTION_CANCEL = "NG";

    /**
	 * This component is a tree including only specific node type.
	 *
	 * @param home use when create a model
	 * @param acceptNodeTypes aceept node types
	 */
	public TreeSelector(HomeNode home, Class acceptNodeTypes) {
		// Wraps the single type in a one-element array and hands off to the array constructor.
		this(home, new Class[]{acceptNodeTypes});
	}
	 /**
		 * This component is a tree including only specific node type.
		 *
		 * @param home use when create a model
		 * @param acceptNodeTypes aceept node types
		 */
	public TreeSelector(HomeNode home, Class[] acceptNodeTypes) {
		super();
  		SpringLayout layout = new SpringLayout();
   		setLayout(layout);

   		// Sets both preferred and current size to 300x400, so the component has that size even
   		// before a layout manager sizes it.
   		Dimension size = new Dimension(300, 400);
   		setPreferredSize(size);
   		setSize(size);

   		JButton ok = new JButton(UI.LABEL_SELECT);
   		ok.setActionCommand(ACTION_OK);

   		JButton cancel = new JButton(UI.CANCEL);
   		cancel.setActionCommand(ACTION_CANCEL);

   		JLabel navi = new JLabel("");

		// This component listens to its own tree so the label text follows the selection.
		JTree tree = createTree(home, acceptNodeTypes);
		tree.addTreeSelectionListener(this);
		JScrollPane pane = new JScrollPane(tree);

   		// size position setting

   		// OK
   		layout.putConstraint( SpringLayout.WEST, ok
                    ,4
                    , SpringLayout.WEST, this);
   		// The two buttons split the width at the horizontal center with a 4 px gap on each side.
   		// At a width of 300, OK spans x 4 to 146 and Cancel spans 154 to 296, and both sit 2 px
   		// above the bottom edge.
   		layout.putConstraint( SpringLayout.EAST, ok
                    ,-4
                    , SpringLayout.HORIZONTAL_CENTER, this);
   		layout.putConstraint( SpringLayout.SOUTH, ok
                    ,-2
                    , SpringLayout.SOUTH, this);

   		// Cancel
   		layout.putConstraint( SpringLayout.WEST, cancel
                    ,4
                    , SpringLayout.HORIZONTAL_CENTER, this);
   		layout.putConstraint( SpringLayout.EAST, cancel
                    ,-4
                    , SpringLayout.EAST, this);
   		layout.putConstraint( SpringLayout.SOUTH, cancel
                    ,-2
                    , SpringLayout.SOUTH, this);
   		// Navi
   		layout.putConstraint( SpringLayout.WEST, navi
			    ,4
			    , SpringLayout.WEST, this);
   		// The label sits 8 px above the top of the OK button, and the scroll pane fills the area
   		// from the top edge down to 4 px above the label.
   		layout.putConstraint( SpringLayout.SOUTH, navi
                    ,-8
                    , SpringLayout.NORTH, ok);
   		// JTree
   		layout.putConstraint( SpringLayout.WEST, pane
		    ,0
		    , SpringLayout.WEST, this);
		layout.putConstraint( SpringLayout.EAST, pane
		    ,0
		    , SpringLayout.EAST, this);
		layout.putConstraint( SpringLayout.NORTH, pane
		    ,0
		    , SpringLayout.NORTH, this);
		layout.putConstraint( SpringLayout.SOUTH, pane
		    ,-4
		    , SpringLayout.NORTH, navi);

  		// comp add
 		add(ok);
  		add(cancel);
		add(navi);
		add(pane);
	}

	/**
	 * createTree
	 * @param home
	 * @param acceptNodeTypes
	 * @return created Tree
	 */
	public static JTree createTree(HomeNode home, Class[] acceptNodeTypes) {
		// Single-selection mode guarantees getSelectionPath describes the only selected node,
		// which getSelectedNode and valueChanged rely on.
		JTree tree = new JTree(new TreeSelectorModel(home, acceptNodeTypes));
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setCellRenderer(new NodeIconRenderer());
		tree.setExpandsSelectedPaths(true);
		return tree;
	}



	/**
	 * JTree.
	 *
	 * @return
	 */
	public JTree getTree() {
		// Child 3 is the scroll pane added last in the constructor, and its viewport view is the
		// tree.
		return (JTree)((JScrollPane)this.getComponent(3)).getViewport().getView();
	}

	/**
	 * selected node.
	 */
	public FlowTreeNode getSelectedNode() {
		TreePath path = getTree().getSelectionPath();
		// Returns null when nothing is selected.
		return (path == null) ? null : (FlowTreeNode)path.getLastPathComponent();
	}

	/**
	 * selected node.
	 */
	public void setSelectedNode(FlowTreeNode node) {
		// Builds the path from the node's parent chain rather than searching the filtered model,
		// so the node should be reachable through nodes the model shows.
		getTree().setSelectionPath(getPathToRoot(getTree(), node));
	}

	/**
	 * the path to root node.
	 */
	public static TreePath getPathToRoot(JTree tree, FlowTreeNode node) {
		TreeModel model = tree.getModel();
		Object root = model.getRoot();
		// A root node gets a one-element path straight away.
		if(root == node) {
			return new TreePath(node);
		}
		ArrayList<FlowTreeNode> list = new ArrayList<FlowTreeNode>();
		// Collects the node and its parents leaf-first, stopping once the model root is added. If
		// the root is never met, the path starts at the top-most ancestor instead. For a root R, a
		// directory D and a node N, the list is [N, D, R], which reverses to [R, D, N].
		while(node != null) {
			list.add(node);
			if(node == root) {
				break;
			}
			node = node.getParent();
		}
		Collections.reverse(list);
		return new TreePath(list.toArray());
	}

	/**
	 * ActionListener
	 * @param listener
	 */
	public void addActionListener(ActionListener listener) {
		// Index 0 is OK and index 1 is Cancel, so one listener receives both buttons and tells
		// them apart by ACTION_OK and ACTION_CANCEL.
		JButton btn = (JButton)this.getComponent(0);
		btn.addActionListener(listener);
		btn = (JButton)this.getComponent(1);
		btn.addActionListener(listener);
	}

	/**
	 * ActionListener
	 * @param listener
	 */
	public void removeActionListener(ActionListener listener) {
		JButton btn = (JButton)this.getComponent(0);
		btn.removeActionListener(listener);
		btn = (JButton)this.getComponent(1);
		btn.removeActionListener(listener);
	}

    /**
     * TreeSelectionListener.
     * @param listener
     */
    public void addTreeSelectionListener(TreeSelectionListener listener) {
        // Listeners go to the inner JTree, so the event source they see is the tree, not this
        // component.
        getTree().addTreeSelectionListener(listener);
    }

	/**
	 * TreeSelectionListener.
	 * @param listener
	 */
	public void removeTreeSelectionListener(TreeSelectionListener listener) {
		getTree().removeTreeSelectionListener(listener);
	}

     /**
     * TreeSelection
     * @param e TreeSelectionEvent
     */
     public void valueChanged(TreeSelectionEvent e) {
          Object o = e.getSource();
          // Reads the selection from the tree that raised the event. A cleared selection leaves
          // the label text unchanged.
          if(o instanceof JTree) {
               JTree t = (JTree)o;
               TreePath path = t.getSelectionPath();
               if(path != null) {
                    Object itm = path.getLastPathComponent();
                    if(itm instanceof FlowTreeNode) {
                    	 FlowTreeNode node = (FlowTreeNode)itm;
                         // Child 2 is the navigation label, which shows the node text in brackets
                         // followed by the UI.SELECT_NODE text.
                         JLabel l = (JLabel)getComponent(2);
                         l.setText("["+itm.toString()+"]" +  UI.SELECT_NODE);
                    }
               }
          }
     }

     /**
      * Tree model showing only directories and the included node types.
      */
     static class TreeSelectorModel implements TreeModel {


          /**RootNode.
          */
          FlowTreeNode root = null;

          Class[] includes = null;

          /**
           * Lookup of filtered child lists by parent. Each getter falls back to addNodeMap when a
           * parent has no entry.
           */
          Map<FlowTreeNode, List<FlowTreeNode>> nodeMap = new HashMap<FlowTreeNode, List<FlowTreeNode>>();


          TreeSelectorModel(HomeNode root, Class[] includes) {
               this.root = root;
               this.includes = includes;
          }

          /**
           * Listener registration is ignored, so this model fires no structure-change events to
           * the tree.
           */
          public void addTreeModelListener(TreeModelListener l) {
          	// do nothing
          }

          public void removeTreeModelListener(TreeModelListener l) {
          	// do nothing
          }

          public void valueForPathChanged(TreePath path, Object newValue) {
          	// do nothing
          }

          /**
           * Whether the node is a directory or an instance of an included type.
           */
          protected boolean isTarget(FlowTreeNode node) {
          	if(node instanceof DirectoryNode) {
          		return true;
          	}
      		// A null includes array means only directories pass the filter.
      		if(includes != null) {
      			for(Class clz : includes) {
      				// isInstance accepts subclasses too, so including a base class admits every
      				// subtype.
      				if(clz.isInstance(node)) {
      					return true;
      				}
      			}
      		}
      		return false;
          }


          /**
           * Collects the target children of the parent.
           *
           */
     	protected List<FlowTreeNode> addNodeMap(FlowTreeNode parent) {
     		// Builds a fresh list in the parent's child order. Indexes given out by getChild and
     		// getIndexOfChild are positions in this filtered list, not in the parent's own child
     		// list.
     		List<FlowTreeNode> list = new ArrayList<FlowTreeNode>();
     		int sz = parent.getChildCount();
     		for(int cc = 0 ; cc < sz ; cc++) {
     			FlowTreeNode node = (FlowTreeNode)parent.getChild(cc);
     			if(isTarget(node)) {
     				list.add(node);
     			}
     		}
     		return list;
     	}



          public Object getChild(Object obj, int idx) {
               FlowTreeNode parent = (FlowTreeNode)obj;
               List<FlowTreeNode> list = nodeMap.get(parent);
               if(list == null) {
                    list = addNodeMap(parent);
               }
               // The index refers to the filtered list; a value out of its range throws
               // IndexOutOfBoundsException.
               return list.get(idx);
          }

          public int getChildCount(Object obj) {
               FlowTreeNode parent = (FlowTreeNode)obj;

               List<FlowTreeNode> list = nodeMap.get(parent);
               if(list == null) {
                    list = addNodeMap(parent);
               }

               return list.size();
          }

          public int getIndexOfChild(Object obj, Object child) {
               FlowTreeNode parent = (FlowTreeNode)obj;

               List<FlowTreeNode> list = nodeMap.get(parent);
               if(list == null) {
                    list = addNodeMap(parent);
               }
               // Returns -1 when the child was filtered out or does not belong to this parent.
               return list.indexOf(child);
          }

          public Object getRoot() {
               return root;
          }

          public boolean isLeaf(Object o) {
          	FlowTreeNode node = (FlowTreeNode)o;
          	// Leaf status comes from the underlying node, not from the filtered child count.
          	return node.isLeaf();

          }
     }
}
