/*
 * Base for editing contexts: it holds the root and parent links that ContextUtil walks, a
 * read-only flag, and an undo manager whose checkpoint decides the modified state. The undo buffer
 * size is static and goes to and from the user profile, so setupProfile has to run before contexts
 * are built if the new size is to apply to them.
 */
package com.pelvonia.asteria.flowbuilder2.context;

import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.gui.undo.UndoManager;

public abstract class AbstractContext implements Context {
    private static int UNDO_BUFFER_SIZE = 50;

    public static void collectProfile(UserProfile profile) {
        profile.set("Undo.bufferSize", UNDO_BUFFER_SIZE);
    }

    public static void setupProfile(UserProfile profile) {
        // Only contexts built after this call get the new size, because each undo manager is sized
        // in the constructor; the size falls back to 50 when the key is absent.
        UNDO_BUFFER_SIZE = profile.getInt("Undo.bufferSize", 50);
    }

    private UndoManager _undoManager;

    private RootContext _root;

    private Context _parent;

    private boolean _bReadOnly = false;

    private boolean _bReleased = false;

    public AbstractContext(RootContext root) {
        // For a top-level context the root also serves as the parent.
        this(root, root);
    }

    public AbstractContext(RootContext root, Context parent) {
        _root = root;
        _parent = parent;

        // undo manager
        _undoManager = new UndoManager(UNDO_BUFFER_SIZE);
    }

    public boolean isReadOnly() {
        return _bReadOnly;
    }

    public void setReadOnly(boolean readOnly) {
        _bReadOnly = readOnly;
    }

    public UndoManager getUndoManager() {
        return _undoManager;
    }

    public RootContext getRootContext() {
        return _root;
    }

    public Context getParentContext() {
        return _parent;
    }

    public void resetModified() {
        // Resetting the undo checkpoint is what clears the modified state that isModified reports.
        _undoManager.resetCheckPoint();
    }

    public boolean isModified() {
        return getUndoManager().isModified();
    }

    public void release() {
        _undoManager.clear();
        _undoManager = null;
        _bReleased = true;
    }

    public boolean isReleased() {
        return _bReleased;
    }
}
