/*
 * Contract for one link in a chain of contexts joined by parent and root, each with undo,
 * modification tracking, an optional related tree node and frame content, and explicit release.
 */
package com.pelvonia.asteria.flowbuilder2.context;

import com.pelvonia.asteria.flowbuilder2.frame.FrameContent;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.gui.undo.UndoManager;

public interface Context {
    public UndoManager getUndoManager();

    public Context      getParentContext();
    public RootContext  getRootContext();

    public boolean      isReadOnly();

    public boolean      isModified();
    public void resetModified();

    public FlowTreeNode getRelatedNode();
    public FrameContent getFrameContent();
    public boolean hasFrameContent();

    public void release();
    public boolean isReleased();
}
