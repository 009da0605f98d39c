/*
 * Tree node for a function library file, built on the generic binder node. It opens, saves and
 * closes the library through the root context's FunctionLibManager. It holds a file lock while the
 * library is open for editing. open loads and registers the library, then returns either the
 * library's context or the context of one of its functions. doClose removes the library from the
 * manager, releases it and unlocks the file. Drag and drop accept composite functions, which
 * FunctionContext forwards here.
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

public class FunctionLibNode extends BinderNode
{
	public FunctionLibNode(String libName, FileInfo info)
	{
		super(
			libName, info,
			IconConstants.FUNCTIONLIB_OPEN,
			IconConstants.FUNCTIONLIB_CLOSE
		);
	}

	public FunctionLibNode(String libName, String filepath)
	{
		super(
			libName, filepath,
			IconConstants.FUNCTIONLIB_OPEN,
			IconConstants.FUNCTIONLIB_CLOSE
		);
	}

	public String getFunctionLibName() { return super.getBinderName(); }

	public FunctionLib getFunctionLib() { return (FunctionLib)super.getBinder(); }
	public void setFunctionLib(FunctionLib lib) { setBinder(lib); }

	@Override
	public Context open()
		throws IOException, ParseException
	{
		// When the library is already open, its context is returned without reloading or locking
		// again; no child function context is chosen in this case.
		if (isOpened()) return getFunctionLib().getContext();
		FunctionLibManager flm = getRootContext().getFunctionLibManager();
		// Without a manager nothing is locked or loaded, and the caller receives null.
		if (flm == null) return null;
		// The library is editable only if the root context is writable and the file lock succeeds;
		// a failed lock opens the library read-only instead of failing.
		boolean bEditable = !getRootContext().isReadOnly();
		if (bEditable)
		{
			bEditable = getRootContext().lockFile(getFilePath());
		}
		FunctionLib lib = null;
		try
		{
			lib = flm.loadFunctionLib(getFilePath());
		}
		finally
		{
			// If loading throws or yields no library, the lock taken above is released so the file
			// is not left locked; a failure to unlock is ignored.
			if (lib == null && bEditable)
			{
				try
				{
					getRootContext().unlockFile(getFilePath());
				}
				catch (IOException io) {}
			}
		}
		flm.addFunctionLib(lib);
		setFunctionLib(lib);
		// The context's read-only flag mirrors whether the lock was obtained;
		// FunctionContext.isReadOnly consults it.
		lib.getContext().setReadOnly(!bEditable);
		
		Context ret = lib.getContext();
		CompositeFunction func = null;
		// When configured, the open moves to a function: the last active child by name first,
		// otherwise function 0. For example, a remembered name that is no longer in the library
		// falls back to the first function, and an empty library returns the library context.
		if (FrameContentManager.isOpenChildWhenBinderOpened())
		{
			if (getLastActiveChildName() != null)
			{
				func = lib.getFunction(getLastActiveChildName());
			}
			if (func == null && lib.getFunctionCount() > 0)
			{
				func = lib.getFunction(0);
			}
		}
		if (func != null)
		{
			ret = func.getContext();
		}
		return ret;
	}

	@Override
	protected void doSave()
		throws IOException
	{
		FunctionLib lib = getFunctionLib();
		if (lib == null) return;
		FunctionLibManager flm = getRootContext().getFunctionLibManager();
		if (flm == null) return;
		FunctionLibContext fc = lib.getContext();
		// The modified and new flags are cleared only after the save returns; if saveFunctionLib
		// throws, both stay set.
		flm.saveFunctionLib(lib);
		fc.resetModified();
		setNew(false);
	}

	@Override
	protected void doClose()
	{
		FunctionLib lib = getFunctionLib();
		if (lib == null) return;
		FunctionLibManager flm = getRootContext().getFunctionLibManager();
		if (flm == null) return;
		// The library is removed from the manager before it is released. The file is unlocked
		// unconditionally, whether or not open obtained the lock, and any unlock failure is
		// ignored.
		flm.removeFunctionLib(lib);
		lib.release();
		try
		{
			getRootContext().unlockFile(getFilePath());
		}
		catch (IOException io) {}
	}

	@Override
	public String getLabel() { return UI.LABEL_FUNCTIONLIB; }

	@Override
	public Transferable getTransferable()
	{
		return new FunctionLibTransferable(getRootContext(), this);
	}

	@Override
	protected DataFlavor getAcceptFlavor()
	{
		return CompositeFunctionTransferable.COMPOSITE_FUNCTION_FLAVOR;
	}

	@Override
	protected TreeDnDAction.PasteBinderChildAction getPasteBinderChildAction(int idx)
	{
		// Index 0 anchors the paste on the library itself; otherwise it anchors on child idx - 1,
		// so idx 3 uses the third function. Children are cast to FunctionContext.
		if (idx == 0) return new TreeDnDAction.PasteFunctionAction(this);
		return new TreeDnDAction.PasteFunctionAction(
			(FunctionContext)getChild(idx - 1)
		);
	}

	/**
	 * The same key that FunctionContext checks before allowing a function to be dragged.
	 */
	public String getLicense() { return "plan-standard"; }
}
