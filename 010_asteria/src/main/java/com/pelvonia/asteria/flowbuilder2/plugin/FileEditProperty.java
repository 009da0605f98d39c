/*
 * Opens the file named by a "remoteFile" property when it is double-clicked, and falls back to the
 * inherited double-click behavior whenever it cannot. doDoubleClick calls openFileAction, which
 * first runs the stored path through resolvePath so that a matching pathResolver property can
 * rewrite or reject it. The resolved path is then opened in one of two ways: for a local home with
 * an absolute path that exists, the client's registered application runs it; otherwise the home
 * node's file manager looks it up and opens it.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.binder.BinderContext;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.local.LocalHomeNode;
import com.pelvonia.asteria.flowbuilder2.property.PathResolverProperty;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.util.Browser;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/**
 * This property type has same feature as {@link EditProperty} and enables to 
 * open file specified in the property using an application associated with the 
 * file. The property must be a remote file property. For a local home with an 
 * absolute path, double click will run an externally registered application 
 * on the client side.
 * 
 */
public class FileEditProperty extends EditProperty {

	@Override
	protected void doDoubleClick(BaseHolder holder, BaseObject obj) {
		// openFileAction returns false each time it declines, so the inherited edit behavior runs
		// in those cases.
		if (!openFileAction(holder, obj)) {
			super.doDoubleClick(holder, obj);
		}
	}

	private boolean openFileAction(BaseHolder holder, BaseObject obj) {
		Property prop = getTargetProperty(obj);
		if ((prop == null) || (!"remoteFile".equals(prop.getType()))) {
			return false;
		}
	
		String filepath = prop.getValueAsString();
		if (filepath != null) {
			// resolvePath can return null, for example in "ExecuteUser" mode, and the check below
			// then ends the method.
			filepath = resolvePath(holder, obj, prop.getName(), filepath);
		}
		if ((filepath == null) || (filepath.length() == 0)) {
			return false;
		}
		
		Context c = holder.getContext();
		if (c == null) {
			return false;
		}
		if (!(c.getRootContext() instanceof HomeNode)) {
			return false;
		}
		HomeNode hn = (HomeNode)c.getRootContext();
	
		// On a local home, an absolute path that does not exist returns false instead of asking
		// the file manager. A relative path on a local home falls through to the file manager
		// lookup.
		if (hn instanceof LocalHomeNode) {
			File file = new File(filepath);
			if (file.isAbsolute()) {
				if (file.exists()) {
					Browser.getInstance().run(file);
					return true;
				} else {
					return false;
				}
			}
		}
		
		// True is returned even after an IOException has been shown to the user, so the inherited
		// double-click does not also run after the error dialog.
		try {
			FileInfo info = hn.getFileManager().getFileInfo(filepath);
			if (info == null) {
				return false;
			}
			hn.openFile(info);
		} catch (IOException ex) {
			MessageDialog.showError(ex);
		}
		return true;
	}

	/**
	 * Only the first pathResolver property that targets propName decides the result; with no such
	 * property the path comes back unchanged. For example, in "Relative" mode with base directory
	 * "/work", the path "in/a.csv" becomes "/work/in/a.csv". A null base directory leaves the path
	 * as it is, and any unrecognized mode returns null.
	 */
	private String resolvePath(BaseHolder holder, BaseObject obj, 
			String propName, String filepath) {
		for (Iterator it = obj.getProperties(true); it.hasNext(); ) {
			Property prop = (Property)it.next();
			if ("pathResolver".equals(prop.getType())) {
				PathResolverProperty resolver = 
						(PathResolverProperty)PropertyUtil.getNakedProperty(
						prop);
				if (resolver.isTargetProperty(propName)) {
					String mode = resolver.getValueAsString();
					if ((mode == null) || mode.equals("ExecuteUser")) {
						return null;
					} else if (mode.equals("ProjectOwner")) {
						return filepath;
					} else if (mode.equals("Relative")) {
						BinderContext bc = ContextUtil.getBinderContext(
								holder.getContext());
						if (bc == null) {
							return null;
						}
						String dir = bc.getBinder().getBaseDirectory();
						if (dir != null) {
							filepath = dir + "/" + filepath;
						}
						return filepath;
					} else {
						return null;
					}
				}
			}
		}
		return filepath;
	}

}
