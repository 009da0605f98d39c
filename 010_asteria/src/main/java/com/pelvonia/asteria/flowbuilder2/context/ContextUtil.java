/*
 * Static helpers that walk a context's parent chain upward from the given context and return the
 * first match of a wanted type, or null when the chain ends first. A null start gives null.
 * getDirectory and getRelatedFileNode combine that walk with the flow tree's own parent chain.
 */
package com.pelvonia.asteria.flowbuilder2.context;

import com.pelvonia.asteria.flowbuilder2.binder.BinderContext;
import com.pelvonia.asteria.flowbuilder2.file.DirectoryNode;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectContext;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionContext;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibContext;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;

public class ContextUtil {
    public static ProjectContext getProjectContext(Context context) {
        // The start context is tested before its ancestors, so a ProjectContext that is passed in
        // comes back unchanged; the other type walks below follow the same order.
        for (Context c=context; c!=null; c=c.getParentContext())
            if (c instanceof ProjectContext)
                return (ProjectContext) c;
        return null;
    }

    public static RootContext getRootContext(Context context) {
        return context!=null ? context.getRootContext() : null;
    }

    public static HomeNode getHomeNode(Context context) {
        RootContext rc = getRootContext(context);
        // Gives null both when there is no root and when the root is some other kind of
        // RootContext.
        return rc instanceof HomeNode ? (HomeNode)rc : null;
    }

    public static FlowContext getFlowContext(Context context) {
        for (Context c=context; c!=null; c=c.getParentContext())
            if (c instanceof FlowContext)
                return (FlowContext) c;
        return null;
    }

    public static FunctionLibContext getFunctionLibContext(Context context) {
        for (Context c=context; c!=null; c=c.getParentContext())
            if (c instanceof FunctionLibContext)
                return (FunctionLibContext) c;
        return null;
    }

    public static FunctionContext getFunctionContext(Context context) {
        for (Context c=context; c!=null; c=c.getParentContext())
            if (c instanceof FunctionContext)
                return (FunctionContext) c;
        return null;
    }

    public static BinderContext getBinderContext(Context context) {
        for (Context c=context; c!=null; c=c.getParentContext())
            if (c instanceof BinderContext)
                return (BinderContext) c;
        return null;
    }

    public static String getDirectory(Context context) {
        // find flow tree node
        FlowTreeNode node = null;
        // Stops at the nearest context that is itself a tree node; the node==null test ends the
        // loop once one is found.
        for (Context c=context; node==null && c!=null; c=c.getParentContext())
            if (c instanceof FlowTreeNode)
                node = (FlowTreeNode) c;

        // Then climbs the tree parents: the first DirectoryNode gives its file path, reaching a
        // HomeNode first gives an empty string, and running out of parents, or finding no tree
        // node at all, gives null.
        for (FlowTreeNode n=node; n!=null; n=n.getParent()) {
            if (n instanceof DirectoryNode)
                return ((DirectoryNode)n).getFilePath();
            if (n instanceof HomeNode)
                return "";
        }

        return null;
    }

    public static FileNode getRelatedFileNode(Context c) {
        for ( ; c!=null; c=c.getParentContext()) {
            // Unlike the other walks, this one asks each context for its related node instead of
            // testing the context's own type, so the first context tied to a FileNode decides the
            // result.
            FlowTreeNode n = c.getRelatedNode();
            if (n instanceof FileNode)
                return (FileNode) n;
        }
        return null;
    }
}
