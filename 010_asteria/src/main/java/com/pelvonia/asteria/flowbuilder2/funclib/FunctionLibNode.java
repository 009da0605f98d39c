/*
 * Represents a function library file as a node in the binder tree. It loads the library through
 * the root context's FunctionLibManager when opened, saves it back, and releases it on close. open
 * takes a file lock when the root context is writable, and opens the library read-only if locking
 * fails. doClose removes the library from the manager and unlocks the file, so each open is
 * expected to be paired with a close. For drag and drop, the node exports itself as a
 * FunctionLibTransferable and accepts composite functions.
 */
package com.pelvonia.asteria.flowbuilder2.funclib;

import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.dnd.CompositeFunctionTransferable;
import com.pelvonia.asteria.flowbuilder2.dnd.FunctionLibTransferable;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContentManager;
import com.pelvonia.asteria.flowbuilder2.menu.edit.TreeDnDAction;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.repository.FileInfo;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.IOException;

public class FunctionLibNode extends BinderNode {

    ////////////////////////////////////////////////////////////////////////////////////////
    //
    // Constructors
    //
    ////////////////////////////////////////////////////////////////////////////////////////

    public FunctionLibNode(String libName, FileInfo info) {
        super(libName, info, IconConstants.FUNCTIONLIB_OPEN, IconConstants.FUNCTIONLIB_CLOSE);
    }

    public FunctionLibNode(String libName, String filepath) {
        super(libName, filepath, IconConstants.FUNCTIONLIB_OPEN, IconConstants.FUNCTIONLIB_CLOSE);
    }


    ////////////////////////////////////////////////////////////////////////////////////////
    //
    // Methods
    //
    ////////////////////////////////////////////////////////////////////////////////////////

    public String getFunctionLibName() {
        return getBinderName();
    }

    public FunctionLib getFunctionLib() {
        return (FunctionLib) getBinder();
    }

    public void setFunctionLib(FunctionLib lib) {
        setBinder(lib);
    }

    @Override
    public Context open() throws IOException, ParseException {
        // An already opened node returns the library context directly, without locking or
        // reloading. It never returns a child function's context in this case.
        if (isOpened()) {
            return getFunctionLib().getContext();
        }

        FunctionLibManager flm = getRootContext().getFunctionLibManager();
        // Without a manager, nothing is loaded or locked and null is returned.
        if (flm == null) return null;

        //
        // Lock
        //
        boolean bEditable = !getRootContext().isReadOnly();
        // Only a writable root tries to lock. If lockFile returns false, the library is opened
        // read-only instead of failing.
        if (bEditable) {
            bEditable = getRootContext().lockFile(getFilePath());
        }

        //
        // Load & Set
        //
        FunctionLib lib = flm.loadFunctionLib(getFilePath());
        // The library is registered with the manager before it is bound to this node. doClose
        // undoes both steps.
        flm.addFunctionLib(lib);
        setFunctionLib(lib);
        lib.getContext().setReadOnly(!bEditable);

        //
        // Open child
        //
        Context ret = lib.getContext();
        CompositeFunction func = null;
        // When the frame setting asks for a child to be opened, the last active function is looked
        // up by name first. If that name no longer exists, getFunction gives null and function 0
        // is used instead. A library with no functions returns its own context.
        if (FrameContentManager.isOpenChildWhenBinderOpened()) {
            if (getLastActiveChildName() != null) {
                func = lib.getFunction(getLastActiveChildName());
            }
            if (func == null && lib.getFunctionCount() > 0) {
                func = lib.getFunction(0);
            }
        }
        if (func != null) {
            ret = func.getContext();
        }

        return ret;
    }

    @Override
    protected void doSave() throws IOException {
        FunctionLib lib = getFunctionLib();
        if (lib == null) return;

        FunctionLibManager flm = getRootContext().getFunctionLibManager();
        if (flm == null) return;

        //
        // Save
        //
        FunctionLibContext fc = lib.getContext();
        // resetModified runs only after saveFunctionLib returns. If saving throws, the modified
        // flag and the new state are left as they were.
        flm.saveFunctionLib(lib);
        fc.resetModified();

        //
        // Set
        //
        setNew(false);
    }

    @Override
    protected void doClose() {
        FunctionLib lib = getFunctionLib();
        // Closing a node that was never opened does nothing, and no unlock is attempted.
        if (lib == null) return;

        FunctionLibManager flm = getRootContext().getFunctionLibManager();
        if (flm == null) return;

        //
        // Remove
        //
        flm.removeFunctionLib(lib);
        lib.release();

        //
        // Unlock
        //
        try {
            // Unlock failures are swallowed, so close completes once the library has been removed
            // and released.
            getRootContext().unlockFile(getFilePath());
        } catch (IOException e) {
            // ignore
        }
    }

    @Override
    public String getLabel() {
        return UI.LABEL_FUNCTIONLIB;
    }

    @Override
    public Transferable getTransferable() {
        return new FunctionLibTransferable(getRootContext(), this);
    }

    @Override
    protected DataFlavor getAcceptFlavor() {
        return CompositeFunctionTransferable.COMPOSITE_FUNCTION_FLAVOR;
    }

    @Override
    protected TreeDnDAction.PasteBinderChildAction getPasteBinderChildAction(int idx) {
        // Index 0 pastes onto the library itself. Any other index targets the child just before
        // it: for example, idx 2 pastes relative to child 1, which is cast to FunctionContext.
        if (idx == 0) {
            return new TreeDnDAction.PasteFunctionAction(this);
        }
        else {
            return new TreeDnDAction.PasteFunctionAction((FunctionContext) getChild(idx - 1));
        }
    }
}
