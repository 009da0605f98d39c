/*
 * Cell editor for remote file properties. When the current context's root is a HomeNode with a
 * FileManager, it opens that manager's file or folder chooser; otherwise it falls back to the
 * inherited text dialog. The start directory is the parent of the current value, placed under the
 * context directory. When a related path resolver is "Relative", the chosen path is made relative
 * to that directory. A choice outside it schedules the resolver to switch to "ProjectOwner" on the
 * next change of this property.
 */
package com.pelvonia.asteria.flowbuilder2.property.editor;

import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.property.PathResolverProperty;
import com.pelvonia.asteria.flowbuilder2.property.RemoteFileProperty;
import com.pelvonia.asteria.flowbuilder2.property.inspector.FlowInspectorTableModel;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.editor.PropertyEditor;
import com.pelvonia.gui.property.event.PropertyChangeAdapter;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.swing.table.TextDialogCellEditor;

import java.io.File;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class RemoteFilePropertyEditor extends TextDialogCellEditor
implements PropertyEditor {

	private Property _prop;

	public RemoteFilePropertyEditor() {
		super(null, AppConstants.APPLICATION_NAME, false);
	}

	public void setProperty(Property prop) {
		_prop = prop;
	}
	public Property getProperty() {
		return _prop;
	}

	/**
	 * A false result from process means no file manager or chooser was available, so the default
	 * dialog opens instead.
	 */
	protected void doButtonAction(EventObject e) {
		if (!process(e)) {
			super.doButtonAction(e);
		}
	}
	private boolean process(EventObject e) {
		final Application app = Application.getInstance();
		Context context = app.getCurrentContext();
		if (context == null) {
			return false;
		}

		// FileManager
		RootContext rc = context.getRootContext();
		if (!(rc instanceof HomeNode)) {
			return false;
		}
		FileManager fm = ((HomeNode)rc).getFileManager();
		if (fm == null) {
			return false;
		}

		// value -> directory
		String baseDir = ContextUtil.getDirectory(context);
		String dir = getValueAsString();
		if (dir != null) {
			dir = new File(dir).getParent();
			if (dir != null
					&& (dir.indexOf('*') != -1
							|| dir.indexOf('?') != -1)) {
				dir = null;
			}
		}
		// With base directory "proj" and value "data/a.csv", the chooser starts in "proj/data".
		if (dir != null && (baseDir != null && baseDir.length() > 0)) {
			dir = baseDir + "/" + dir;
		}
		if (dir == null) {
			dir = ContextUtil.getDirectory(context);
		}

		// dialog
		RemoteFileProperty prop =
			(RemoteFileProperty)PropertyUtil.getNakedProperty(
				getProperty());
		JFileChooser chooser = null;
		// The property must wrap a RemoteFileProperty, or this cast throws.
		if (prop.getFileSelectionMode() == JFileChooser.DIRECTORIES_ONLY) {
			chooser = fm.getFolderChooser(dir);
		} else {
			chooser = fm.getFileChooser(dir);
		}
		if (chooser == null) {
			return false;
		}
		setupFileChooser(chooser, prop);
		if (chooser.showOpenDialog(app.getMainFrame())
											== JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			if (f != null) {
				String filename = fm.normalizeFilePath(f);
				final PathResolverProperty resolver = getRelatedPathResolver();
				// Applies only when the resolver is "Relative" and the base directory is
				// non-empty. With base "proj", choosing "proj/data/a.csv" stores "data/a.csv".
				// Choosing "other/b.csv" keeps the full path and registers the listener below.
				if (resolver != null
						&& "Relative".equals(resolver.getValueAsString())
						&& baseDir != null && baseDir.length() > 0) {
					baseDir = baseDir + "/";
					if (filename.startsWith(baseDir)) {
						// path under baseDir
						filename = filename.substring(baseDir.length());
					} else {
						// path outside baseDir => switch resolver to ProjectOwner
						_prop.addPropertyChangeListener(new PropertyChangeAdapter() {
							// Runs on the next change of this property. It puts the resolver
							// change in that event's undo and ignores a failure to set it. It
							// removes itself so it runs once, then refreshes the inspector table
							// in the designer.
							public void propertyChanged(PropertyChangeEvent event) {
								try {
									event.addUndo(resolver.setValue("ProjectOwner"));
								} catch (PropertyException ex) {
								}
								_prop.removePropertyChangeListener(this);

								if (app instanceof DesignerApp) {
									DesignerApp dapp = (DesignerApp)app;
									FlowInspectorTableModel model =
										(FlowInspectorTableModel)dapp.getInspectorPane().
											getInspector().getModel();
									model.fireTableDataChanged();
								}
							}
						});
					}
				}
				setCellEditorValue(filename);
			}
		}
		// Editing stops even on cancel, and returning true keeps the default dialog from also
		// opening.
		stopCellEditing();
		return true;
	}

	/**
	 * Among the owner's properties (including those from getProperties(true) for a BaseObject),
	 * returns the first "pathResolver" property that targets this property's name, or null.
	 */
	private PathResolverProperty getRelatedPathResolver() {
		if (_prop == null) {
			return null;
		}
		PropertyHolder ph = _prop.getOwner();
		Iterator it = (ph instanceof BaseObject) ?
						((BaseObject)ph).getProperties(true) :
						ph.getProperties();
		while (it.hasNext()) {
			Property prop = (Property)it.next();
			if ("pathResolver".equals(prop.getType())) {
				PathResolverProperty ret = (PathResolverProperty)
								PropertyUtil.getNakedProperty(prop);
				if (ret.isTargetProperty(_prop.getName())) {
					return ret;
				}
			}
		}
		return null;
	}

	private void setupFileChooser(JFileChooser chooser, RemoteFileProperty prop) {
		chooser.setFileSelectionMode(prop.getFileSelectionMode());
		List list = prop.getFilterList();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				chooser.addChoosableFileFilter(
						(FileFilter)
						list.get(i));
			}
			// The first filter in the list becomes the active one.
			chooser.setFileFilter(
					(FileFilter)
					list.get(0));
		}
	}
}
