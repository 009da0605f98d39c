/*
 * Static helpers that walk a FlowTreeNode's parent chain to find the nearest enclosing node of a
 * given kind: root context, home, directory, binder, project, function library or model. Every
 * walk includes the starting node and returns null for null input, for non-FlowTreeNode input, or
 * when no such ancestor exists. getProjectNode and getFunctionLibNode build on getBinderNode, and
 * getHomeNode builds on getRootContext.
 */
package com.pelvonia.asteria.flowbuilder2.tree;

import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.HistoryContext;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.file.DirectoryNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectNode;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibNode;

/**
 * tree
 */
public class TreeUtil {
	/**
	 * flowtreenode rootcontext parent
	 */
	public static RootContext getRootContext(Object o) {
		// An argument that is itself a RootContext is returned as is, even when it is not a
		// FlowTreeNode.
		if(o instanceof RootContext) {
			return  (RootContext)o;
		}
		if(!(o instanceof FlowTreeNode)) {
			return null;
		}
		FlowTreeNode ftn = (FlowTreeNode)o;
		while(ftn != null) {
			if(ftn instanceof RootContext) {
				return (RootContext)ftn;
			} else if(ftn instanceof Context) {
				if(((Context)ftn).isReleased()) {
					Thread.dumpStack();
					return null;
				}
			}
			ftn = ftn.getParent();
		}
		return null;
	}

	/**
	 * rootcontext -> homenode
	 * @param o
	 * @return homenode
	 */
	public static HomeNode getHomeNode(Object o) {
		RootContext rc = getRootContext(o);
		// Null when the root context is not a HomeNode, for example a history context.
		return (rc instanceof HomeNode) ? (HomeNode)rc : null;
	}

	/**
	 * node -> directorynode
	 * @param o
	 * @return directorynode
	 */
	public static DirectoryNode getDirectoryNode(Object o) {
		// The input itself counts, so a directory returns itself rather than its parent directory.
		if(o instanceof DirectoryNode) {
			return (DirectoryNode)o;
		}
		if(!(o instanceof FlowTreeNode)) {
			return null;
		}
		FlowTreeNode ftn = (FlowTreeNode)o;
		while(ftn != null) {
			if(ftn instanceof DirectoryNode) {
				return (DirectoryNode)ftn;
			}
			ftn = ftn.getParent();
		}
		return null;
	}


   /**
    * binder node
    */
	public static BinderNode getBinderNode(Object o) {
		if(o instanceof BinderNode) {
			return (BinderNode)o;
		}
		if(!(o instanceof FlowTreeNode)) {
			return null;
		}
		FlowTreeNode ftn = (FlowTreeNode)o;
		while(ftn != null) {
			if(ftn instanceof BinderNode) {
				return (BinderNode)ftn;
			}
			ftn = ftn.getParent();
		}
		return null;
	}

	/**
	 * Project node
	 */
	public static ProjectNode getProjectNode(Object o) {
		BinderNode node = getBinderNode(o);
		// Only the nearest binder is checked. If that binder is not a ProjectNode, the result is
		// null even when a ProjectNode sits further up.
		return (node instanceof ProjectNode) ? (ProjectNode)node : null;
	}

    /**
     * Function lib node
     */
	public static FunctionLibNode getFunctionLibNode(Object o) {
		BinderNode node = getBinderNode(o);
		return (node instanceof FunctionLibNode) ? (FunctionLibNode)node : null;
	}


	/**
	 * nearest FlowTreeModel among the node and its parents
	 */
	public static FlowTreeModel getModel(FlowTreeNode node) {
		while(node != null) {
			if(node instanceof FlowTreeModel) {
				return (FlowTreeModel)node;
			}
			node = node.getParent();
		}
		return null;
	}

    /**
     * first HistoryContext among the model's children
     */
    public static HistoryContext getHistoryContext(FlowTreeModel model) {
        // Linear scan of the direct children. When several match, the first one by index is
        // returned.
        for(int i = 0; i < model.getChildCount(); i++) {
            Object o = model.getChild(i);
            if(o instanceof HistoryContext) {
            	return (HistoryContext)o;
            }
        }
        return null;
    }

}
