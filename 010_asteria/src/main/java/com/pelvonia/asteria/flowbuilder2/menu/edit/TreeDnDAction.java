/*
 * Builds the copy, paste, delete and clone actions for nodes in the builder's tree, moving data
 * through the system clipboard. The static factories look at the node's type, or for paste at the
 * flavors now on the clipboard, and return a matching action. Copy actions put a transferable
 * built from the node on the clipboard, and paste actions read it back later. Binder,
 * external-variable, aspect and plain-file content is pasted by FilePasteAction as a saved file in
 * a home, while flows and composite functions go into a binder through PasteBinderChildAction,
 * which renames clashing names and records an undoable edit. Clone actions run a copy and then a
 * paste of the same node.
 */
package com.pelvonia.asteria.flowbuilder2.menu.edit;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectAction;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectMenu;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectNode;
import com.pelvonia.asteria.flowbuilder2.base.FrameInfo;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.binder.BinderContext;
import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.dialog.NameAndFileNameDialog;
import com.pelvonia.asteria.flowbuilder2.dnd.ASTERIATransferable;
import com.pelvonia.asteria.flowbuilder2.dnd.AspectTransferable;
import com.pelvonia.asteria.flowbuilder2.dnd.BinderTransferable;
import com.pelvonia.asteria.flowbuilder2.dnd.CompositeFunctionTransferable;
import com.pelvonia.asteria.flowbuilder2.dnd.DocumentData;
import com.pelvonia.asteria.flowbuilder2.dnd.ExVarTransferable;
import com.pelvonia.asteria.flowbuilder2.dnd.FileTransferable;
import com.pelvonia.asteria.flowbuilder2.dnd.FlowTransferable;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesMenu;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesNode;
import com.pelvonia.asteria.flowbuilder2.file.DirectoryNode;
import com.pelvonia.asteria.flowbuilder2.file.FileHelper;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.FileUtil;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNodeMenu;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.flow.FlowUtil;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectMenu;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectNode;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunctionParser;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionContext;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibMenu;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibNode;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.flowbuilder2.tree.TreeUtil;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TreeDnDAction {
	/**
	 * Picks a copy action by the node's runtime type. Binders supply their own transferable, and
	 * the other five handled types get one built here. Any other node yields null, so callers must
	 * handle a missing action.
	 */
	public static Action getCopyAction(FlowTreeNode node) {
		if (node instanceof BinderNode) {
			return new CopyBinderAction((BinderNode)node);
		} else if (node instanceof FlowContext) {
			return new CopyFlowAction((FlowContext)node);
		} else if (node instanceof FunctionContext) {
			return new CopyFunctionAction((FunctionContext)node);
		} else if (node instanceof ExternalVariablesNode) {
			return new CopyExVarAction((ExternalVariablesNode)node);

		} else if (node instanceof DirectoryNode) {
			return new CopyDirectoryAction((DirectoryNode)node);

		} else if (node instanceof AspectNode) {
			return new CopyAspectAction((AspectNode)node);

		} else {
			return null;
		}
	}

	/**
	 * Reads the clipboard once and returns the first paste action whose flavor matches, tested in
	 * this order: aspect, then binder, external variable or file, then flow, then composite
	 * function. A matching flavor still falls through to the next test when the node has no
	 * enclosing home, project or function library. If nothing fits, a disabled no-op action
	 * labelled Paste, without a mnemonic, is returned, so the menu entry is never missing.
	 */
	public static Action getPasteAction(FlowTreeNode node) {
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable t = cb.getContents(null);
		if (t != null) {
			if (t.isDataFlavorSupported(ASTERIATransferable.ASPECT_FLAVOR)) {
				// The directory may be null, in which case the paste targets the home's top level.
				HomeNode hn = TreeUtil.getHomeNode(node);
				DirectoryNode dn = TreeUtil.getDirectoryNode(node);
				if (hn != null) {
					return new AspectAction.PasteAction(hn, dn);
				}
			}
			if (t.isDataFlavorSupported(ASTERIATransferable.BINDER_FLAVOR) || t.isDataFlavorSupported(ASTERIATransferable.EXVAR_FLAVOR) || t.isDataFlavorSupported(FileTransferable.FILE_FLAVOR)) {
				HomeNode hn = TreeUtil.getHomeNode(node);
				DirectoryNode dn = TreeUtil.getDirectoryNode(node);
				if (hn != null) {
					return new FilePasteAction(hn, dn);
				}
			}
			if (t.isDataFlavorSupported(ASTERIATransferable.FLOW_FLAVOR)) {
				// Pasting onto a flow inserts right after it, while on any other node the
				// enclosing project receives the flow at its end.
				if (node instanceof FlowContext) {
					return new PasteFlowAction((FlowContext)node);
				} else {
					ProjectNode pn = TreeUtil.getProjectNode(node);
					if (pn != null) {
						return new PasteFlowAction(pn);
					}
				}
			}
			if (t.isDataFlavorSupported(ASTERIATransferable.COMPOSITE_FUNCTION_FLAVOR)) {
				if (node instanceof FunctionContext) {
					return new PasteFunctionAction((FunctionContext)node);
				} else {
					FunctionLibNode fln = TreeUtil.getFunctionLibNode(node);
					if (fln != null) {
						return new PasteFunctionAction(fln);
					}
				}
			}
		}
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// do nothing
			}
		};
		a.putValue(Action.NAME, UI.LABEL_PASTE);
		a.setEnabled(false);
		return a;
	}

	/**
	 * Delegates to the delete action of the menu class for each node type, and returns null for
	 * any type not listed.
	 */
	public static Action getDeleteAction(FlowTreeNode node) {
		if (node instanceof HomeNode) {
			return new HomeNodeMenu.DeleteHomeAction((HomeNode)node);
		} else if (node instanceof DirectoryNode) {
			return new HomeNodeMenu.RemoveDirAction((DirectoryNode)node);
		} else if (node instanceof ProjectNode) {
			return new ProjectMenu.DeleteProjectAction((ProjectNode)node);
		} else if (node instanceof FlowContext) {
			return new ProjectMenu.DeleteFlowAction((FlowContext)node);
		} else if (node instanceof FunctionLibNode) {
			return new FunctionLibMenu.DeleteFunctionLibAction((FunctionLibNode)node);
		} else if (node instanceof FunctionContext) {
			return new FunctionLibMenu.DeleteFunctionAction((FunctionContext)node);
		} else if (node instanceof ExternalVariablesNode) {
			return new ExternalVariablesMenu.DeleteAction((ExternalVariablesNode)node);

		} else if (node instanceof AspectNode) {
			return new AspectMenu.DeleteAction((AspectNode)node);

		} else {
			return null;
		}
	}

	// Binder
	public static class CopyBinderAction extends AbstractAction {
		/**
		 * Source node, which supplies its own transferable for the clipboard.
		 */
		private BinderNode _binder;

		public CopyBinderAction(BinderNode binder) {
			_binder = binder;

			// The mnemonic is the character code of the key, so 'C' gives 67, and the same letter
			// is shown in brackets after the label.
			char key = 'C';
			putValue(Action.NAME, UI.LABEL_COPY + "(" + key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
		}

		public void actionPerformed(ActionEvent e) {
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			// No clipboard owner is passed, so this action is not told when its content is later
			// replaced.
			cb.setContents(_binder.getTransferable(), null);
		}
	}
	public static class CopyFlowAction extends AbstractAction {
		private FlowContext _flow;

		public CopyFlowAction(FlowContext flow) {
			_flow = flow;

			char key = 'C';
			putValue(Action.NAME, UI.LABEL_COPY + "(" + key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
		}

		public void actionPerformed(ActionEvent e) {
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			// Bundles the flow with its root context so that the paste side has both.
			cb.setContents(new FlowTransferable(_flow.getRootContext(), _flow), null);
		}
	}
	public static class CopyFunctionAction extends AbstractAction {
		private FunctionContext _func;

		public CopyFunctionAction(FunctionContext func) {
			_func = func;

			char key = 'C';
			putValue(Action.NAME, UI.LABEL_COPY + "(" + key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
		}

		public void actionPerformed(ActionEvent e) {
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			cb.setContents(new CompositeFunctionTransferable(_func.getRootContext(), _func), null);
		}
	}
	public static class CopyExVarAction extends AbstractAction {
		private ExternalVariablesNode _exvar;

		public CopyExVarAction(ExternalVariablesNode exvar) {
			_exvar = exvar;

			char key = 'C';
			putValue(Action.NAME, UI.LABEL_COPY + "(" + key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
		}

		public void actionPerformed(ActionEvent e) {
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			cb.setContents(new ExVarTransferable(_exvar.getRootContext(), _exvar), null);
		}
	}

	public static class CopyAspectAction extends AbstractAction {
		private AspectNode node;
		public CopyAspectAction(AspectNode node) {
			this.node = node;
			// Uses F as the mnemonic, unlike the other copy actions, which use C.
			char key = 'F';
			putValue(Action.NAME, UI.LABEL_COPY + "(" + key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
		}

		public void actionPerformed(ActionEvent e) {
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			cb.setContents(new AspectTransferable(node.getRootContext(), node), null);
		}
	}

	public static class CopyDirectoryAction extends AbstractAction {
		private DirectoryNode _dn;

		public CopyDirectoryAction(DirectoryNode dn) {
			_dn = dn;

			char key = 'C';
			putValue(Action.NAME, UI.LABEL_COPY + "(" + key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
		}

		public void actionPerformed(ActionEvent e) {
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();

			// Requires the directory's root context to be a HomeNode. The home builds a file
			// transferable from a one-element FileInfo array holding just this directory.
			HomeNode hn = (HomeNode)_dn.getRootContext();
			FileInfo[] files = new FileInfo[1];
			files[0] = _dn.getFileInfo();
			cb.setContents(hn.getTransferable(files), null);
		}
	}

	/**
	 * Pastes document data or files into a home, optionally below one of its directories. A null
	 * directory means the home's top level, written as "." for refreshes and file copies and as an
	 * empty prefix for file names.
	 */
	public static class FilePasteAction extends AbstractAction {
		protected HomeNode _home;
		protected DirectoryNode _dir = null;

		public FilePasteAction(HomeNode home) {
			this(home, null);
		}

		public FilePasteAction(HomeNode home, DirectoryNode dir) {
			_home = home;
			_dir = dir;

			char key = 'P';
			putValue(Action.NAME, UI.LABEL_PASTE + "(" + key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
			// The enabled state is computed once, at construction, from the clipboard as it is
			// then. It is not refreshed if the clipboard changes later.
			calcEnabled();
		}

		private void calcEnabled() {
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable t = cb.getContents(null);
			boolean enabled = false;
			// A read-only home or an empty clipboard keeps the action disabled.
			if (!_home.isReadOnly() && t != null) {
				enabled = t.isDataFlavorSupported(BinderTransferable.BINDER_FLAVOR) ||
							t.isDataFlavorSupported(ExVarTransferable.EXVAR_FLAVOR) ||
							t.isDataFlavorSupported(FileTransferable.FILE_FLAVOR) ||
							t.isDataFlavorSupported(AspectTransferable.ASPECT_FLAVOR);
			}
			setEnabled(enabled);
		}

		public void actionPerformed(ActionEvent e) {
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable t = cb.getContents(null);
			// Binder and external-variable content share the document-data path. Because this test
			// comes first, a transferable that offers one of these flavors and also the aspect
			// flavor is saved as a file document, not through the aspect paste.
			if (t.isDataFlavorSupported(BinderTransferable.BINDER_FLAVOR) || t.isDataFlavorSupported(ExVarTransferable.EXVAR_FLAVOR)) {
				try {
					DocumentData data = (DocumentData)t.getTransferData(ASTERIATransferable.DOCUMENT_DATA_FLAVOR);
					if (data != null) {

						actionPerformed(data);
					}
				} catch (IOException ex) {
					MessageDialog.showError(ex);
				} catch (UnsupportedFlavorException ex) {
					// The flavor was just reported as supported, so a failure to get the data is
					// treated as an internal error.
					throw new IllegalStateException();
				}
			} else if (t.isDataFlavorSupported(AspectTransferable.ASPECT_FLAVOR)) {
				try {
					DocumentData data = (DocumentData)t.getTransferData(ASTERIATransferable.DOCUMENT_DATA_FLAVOR);
					if (data != null) {
						// Aspects are handed to the aspect paste action with the same home and
						// directory.
						new AspectAction.PasteAction(_home, _dir).actionPerformed(data);
					}
				} catch (IOException ex) {
					MessageDialog.showError(ex);
				} catch (UnsupportedFlavorException ex) {
					throw new IllegalStateException();
				}
			} else if (t.isDataFlavorSupported(FileTransferable.FILE_FLAVOR)) {
				try {
					FileTransferable.Data data = (FileTransferable.Data)t.getTransferData(FileTransferable.FILE_FLAVOR);
					// Files from this same home are copied within its file manager. Files from
					// anywhere else are imported only if the transferable also offers a plain list
					// of java.io.File objects; otherwise nothing happens.
					if (data.getHomeNode() == _home) {
						FileHelper helper = new FileHelper(_home.getFileManager());
						helper.copyFiles(data.getFiles(), (_dir==null?".":_dir.getFilePath()));
					} else
						if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
						// The raw list is copied into a File array for the helper.
						List list = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
						File[] files = new File[list.size()];
						list.toArray(files);

						FileHelper helper = new FileHelper(_home.getFileManager());
						helper.dropLocalFiles((_dir==null?".":_dir.getFilePath()), files);
					}

				} catch (IOException ex) {
					MessageDialog.showError(ex);
				} catch (UnsupportedFlavorException ex) {
					throw new IllegalStateException();
				}

			}

		}

		/**
		 * Only the .xvar suffix marks an external-variables file here, and the match is
		 * case-sensitive.
		 */
		private boolean isXvarFile(String filename) {
			return filename.endsWith(".xvar");
		}

		/**
		 * Writes the clipboard document as a file and returns true, or false when the user cancels
		 * or saving fails. Pasting into the home it came from makes a renamed copy with a fresh
		 * id. Pasting into another home keeps the name and asks before overwriting.
		 */
		public boolean actionPerformed(DocumentData data) {
			boolean bSameRoot = (_home == data.getRootContext());
			Document doc = data.getDocument();
			Element root = doc.getDocumentElement();
			boolean bName = false;
			boolean bConfirm = false;
			String filename = new File(data.getFilePath()).getName();
			String name = root.getAttribute("name");
			// dir is either empty or ends in a slash, so dir+filename is always a path relative to
			// the home.
			String dir = (_dir == null ? "" : _dir.getFilePath()+"/");
			if (bSameRoot) {
				// A copy in the same home must not share the source's id, so an existing id
				// attribute gets a new UUID. A root with no id attribute stays without one.
				if (root.getAttributeNode("id") != null) {
					root.setAttribute("id", new UUID().toString());
				}
				// Example: if flow.xml exists in the target, the name becomes CopyOfflow.xml. If
				// that exists too, the base CopyOfflow and the extension .xml give
				// CopyOfflow2.xml, then CopyOfflow3.xml, and so on until a free name is found.
				if (_home.isFileNameExists(dir+filename)) {
					filename = "CopyOf" + filename;
					if (_home.isFileNameExists(dir+filename)) {
						int dotIndex = filename.lastIndexOf('.');
						String base = filename.substring(0, dotIndex);
						String ext = filename.substring(dotIndex);
						int idx = 2;
						while (_home.isFileNameExists(dir+filename)) {
							filename = base + Integer.toString(idx++) + ext;
						}
					}
				}

				// The proposed display name gets the copy suffix, and the dialog lets the user
				// change both the name and the file name. Only on OK is the chosen name written
				// back into the root element.
				name = name + UI.FILE_COPY_SUFFIX;
				NameAndFileNameDialog dlg = new NameAndFileNameDialog(
					Application.getInstance().getMainFrame(), UI.LABEL_COPY, _home, dir, name, filename);
				try {
					dlg.setVisible(true);
					if (!dlg.isOK()) {
						return false;
					} else {
						name = dlg.getName();
						filename = dlg.getFileName();
						root.setAttribute("name", name);
					}
				} finally {
					// Disposing in finally releases the dialog on OK, on cancel and on any
					// exception.
					dlg.dispose();
				}

			} else {
				if (_home.isFileNameExists(dir+filename)) {
					// confirm overwriting the existing file
					String msg = BuilderInfo.getInstance().getFormatString(1001, filename);
					// Any answer other than 0 from the confirm dialog cancels the paste without
					// writing anything.
					if (MessageDialog.showConfirm(msg, 0) != 0) {
						return false;
					} else {
						FileNode node = _home.getFileNode(dir+filename);
						// A file open in an editor must close first. If canClose(false) refuses,
						// the overwrite is aborted with an error and the existing file is left
						// unchanged.
						if (node != null && node.isOpened()) {
							if (!node.canClose(false)) {
								MessageDialog.showError(1012, dir+filename);
								return false;
							} else {
								node.close();
							}
						}
					}
				}
			}
			// For a root with no id attribute and a file name ending in .xvar, each Field under a
			// Variables element that already carries an id gets a fresh UUID. This step runs for
			// both same-home and cross-home pastes.
			if (root.getAttributeNode("id") == null) {
				if (isXvarFile(filename)) {
					NodeList variablesList = root.getElementsByTagNameNS("http://www.pelvonia.com/asteria/flowengine", "Variables");
					for (int i = 0; i < variablesList.getLength(); i++) {
						Element variables = (Element)variablesList.item(i);
						NodeList fieldList = variables.getElementsByTagNameNS("http://www.pelvonia.com/asteria/flowengine", "Field");
						for (int fieldIndex = 0; fieldIndex < fieldList.getLength(); fieldIndex++) {
							Element field = (Element)fieldList.item(fieldIndex);
							if (field.getAttributeNode("id") != null) {
								field.setAttribute("id", new UUID().toString());
							}
						}
					}
				}
			}
			try {
				FileManager fm = _home.getFileManager();

				// Saves under the possibly renamed file name, then refreshes the target directory
				// so the new file shows up in the tree.
				FileUtil.saveDocument(fm, doc, dir+filename);
				_home.refresh(_dir==null ? "." : _dir.getFilePath());
				return true;
			} catch (IOException ex) {
				MessageDialog.showError(ex);
				return false;
			}
		}
	}
	/**
	 * Base class for pasting a flow or composite function into a binder. Subclasses pass the
	 * flavor they accept, and must call init with the target node and insert index before the
	 * action is used, because calcEnabled reads the node. An index of -1 means append at the end.
	 */
	public abstract static class PasteBinderChildAction extends AbstractAction {
		private DataFlavor _flavor;
		private BinderNode _node;
		private int _index;

		public PasteBinderChildAction(DataFlavor flavor) {
			_flavor = flavor;

			char key = 'P';
			putValue(Action.NAME, UI.LABEL_PASTE + "(" + key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
		}

		protected void init(BinderNode node, int index) {
			_node = node;
			_index = index;
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable t = cb.getContents(null);
			setEnabled(calcEnabled(t));
		}

		/**
		 * Enabled only when the binder is opened, its context exists and is writable, and the
		 * clipboard offers both the subclass flavor and the document-data flavor.
		 */
		private boolean calcEnabled(Transferable t) {
			if (!_node.isOpened()) {
				return false;
			}
			BinderContext c = _node.getBinder().getBinderContext();
			if (c == null || c.isReadOnly()) {
				return false;
			}
			if (t != null) {
				if (t.isDataFlavorSupported(_flavor) && t.isDataFlavorSupported(ASTERIATransferable.DOCUMENT_DATA_FLAVOR)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Re-checks the clipboard at run time, since it may have changed after init. It returns
		 * null instead of data when the check fails, and actionPerformed then does nothing.
		 */
		private DocumentData getDocumentData() throws IOException {
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable t = cb.getContents(null);
			if (!calcEnabled(t)) {
				return null;
			}
			try {
				return (DocumentData)t.getTransferData(ASTERIATransferable.DOCUMENT_DATA_FLAVOR);
			} catch (UnsupportedFlavorException e) {
				throw new IllegalStateException();
			}
		}

		/**
		 * getLabel titles the name prompt, getLabel2 names the kind of child in the invalid-name
		 * error, and getElementName is the child of the document root to paste. doPaste builds and
		 * inserts the child, and returns an edit for undo or null.
		 */
		protected abstract String getLabel();
		protected abstract String getLabel2();
		protected abstract boolean isValidName(String name);
		protected abstract String getElementName();
		protected abstract UndoableEdit doPaste(Binder binder, Element el, String id, String name, int idx)
			throws ParseException;
		public void actionPerformed(ActionEvent e) {
			try {
				DocumentData data = getDocumentData();
				if (data != null) {
					actionPerformed(data);
				}
			} catch (IOException ex) {
				MessageDialog.showError(ex);
			}
		}

		/**
		 * Returns true when the child was inserted, and false when the element is missing, the
		 * user cancels the name prompt, or parsing fails.
		 */
		public boolean actionPerformed(DocumentData data) {
			try {
				Binder binder = _node.getBinder();
				Element el = DOMUtil.getChildNS(data.getDocument().getDocumentElement(), "http://www.pelvonia.com/asteria/flowengine", getElementName());
				if (el == null) {
					return false;
				}
				String name = el.getAttribute("name");
				// The pasted child always gets a new id from the binder, never the copied one.
				String id = binder.getNextId();
				// Example: pasting Main when Main exists proposes Main plus the copy suffix. If
				// that is taken too, 2, 3 and so on are appended to it. The user is prompted only
				// when the original name clashed, and the prompt repeats until the name is unused
				// and valid or the dialog is cancelled.
				if (binder.existsChild(name)) {
					name = name + UI.FILE_COPY_SUFFIX;
					String base = name;
					int suffix = 2;
					while (binder.existsChild(name)) {
						name = base + Integer.toString(suffix++);
					}
					// ask for a name until it is unique and valid
					while (true) {
						name = MessageDialog.showInputDialog(Application.getInstance().getMainFrame(), getLabel(), name);
						if (name == null) {
							return false;
						}
						if (binder.existsChild(name)) {
							MessageDialog.showError(2005, name);
						} else if (!isValidName(name)) {
							MessageDialog.showError(2000, getLabel2(), name);
						} else {
							break;
						}
					}
				}
				// Name and id are written into the copied element before doPaste, so the element
				// handed on carries the final values.
				el.setAttribute("name", name);
				el.setAttribute("id", id);
				// Example: a binder with 4 children and an index of -1 inserts at position 4, the
				// end.
				int idx = (_index == -1 ? binder.getChildCount() : _index);
				UndoableEdit undo = doPaste(binder, el, id, name, idx);
				UndoManager um = binder.getBinderContext().getUndoManager();
				// Without an undo manager or an edit, the paste still succeeds but cannot be
				// undone.
				if (um != null && undo != null) {
					um.undoableEditHappened(new UndoableEditEvent(this, undo));
				}
				return true;
			} catch (ParseException ex) {
				MessageDialog.showError(ex);
				return false;
			}
		}
	}
	public static class PasteFlowAction extends PasteBinderChildAction {
		public PasteFlowAction(ProjectNode pn) {
			super(FlowTransferable.FLOW_FLAVOR);
			init(pn, -1);
		}
		public PasteFlowAction(FlowContext fc) {
			super(FlowTransferable.FLOW_FLAVOR);
			// The flow context's parent is cast to its project node. The new flow goes one
			// position after the copied flow, so a copy of the flow at index 0 lands at index 1.
			ProjectNode pn = (ProjectNode)fc.getParent();
			int idx = pn.getProject().indexOfChild(fc.getFlow()) + 1;
			init(pn, idx);
		}

		protected String getLabel() {
			return UI.FLOW_NAME;
		}
		protected String getLabel2() {
			return UI.LABEL_FLOW;
		}
		protected boolean isValidName(String name) {
			return Flow.isValidFlowName(name);
		}
		protected String getElementName() {
			return "Flow";
		}
		protected UndoableEdit doPaste(Binder binder, Element el, String id, String name, int idx) throws ParseException {
			Project project = (Project)binder;
			RootContext rc = project.getContext().getRootContext();
			// The owner document, which now holds the renamed element, is parsed into a flow for
			// this project and its root context.
			Flow flow = FlowUtil.parseTransferedDocument(rc, project, el.getOwnerDocument());
			FrameInfo fi = flow.getFrameInfo();
			if (fi != null) {
				// Moves the copy's frame 20 pixels right and down from the source frame, keeping
				// its width and height.
				fi.setBounds(new Rectangle(fi.getX() + 20, fi.getY() + 20, fi.getWidth(), fi.getHeight()));
			}
			return project.insertFlow(flow, idx);
		}
	}
	public static class PasteFunctionAction extends PasteBinderChildAction {
		public PasteFunctionAction(FunctionLibNode fln) {
			super(CompositeFunctionTransferable.COMPOSITE_FUNCTION_FLAVOR);
			init(fln, -1);
		}
		public PasteFunctionAction(FunctionContext fc) {
			super(CompositeFunctionTransferable.COMPOSITE_FUNCTION_FLAVOR);
			// As with flows, the function's parent is cast to its library node, and the paste goes
			// one slot after the source function.
			FunctionLibNode fln = (FunctionLibNode)fc.getParent();
			int idx = fln.getFunctionLib().indexOfChild(fc.getFunction()) + 1;
			init(fln, idx);
		}

		protected String getLabel() {
			return UI.FUNCTION_NAME;
		}
		protected String getLabel2() {
			return UI.LABEL_FUNCTION;
		}
		protected boolean isValidName(String name) {
			return CompositeFunction.isValidFunctionName(name);
		}
		protected String getElementName() {
			return "Function";
		}
		protected UndoableEdit doPaste(Binder binder, Element el, String id, String name, int idx) throws ParseException {
			FunctionLib lib = (FunctionLib)binder;
			// Unlike flows, the function is created with the new id and name first, and is then
			// filled by parsing only the Function element.
			CompositeFunction func = new CompositeFunction(lib, id, name);
			CompositeFunctionParser fp = new CompositeFunctionParser(func, lib);
			fp.parse(el);
			FrameInfo fi = func.getFrameInfo();
			if (fi != null) {
				// Same 20-pixel offset as for pasted flows.
				fi.setBounds(new Rectangle(fi.getX() + 20, fi.getY() + 20, fi.getWidth(), fi.getHeight()));
			}
			return lib.insertFunction(func, idx);
		}
	}

	public static class CloneFlowAction extends AbstractAction {
		private FlowContext _flow;

		public CloneFlowAction(FlowContext flow) {
			_flow = flow;

			char key = 'R';
			putValue(Action.NAME, UI.LABEL_CLONE + "(" + key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
			// Enabled only when the flow's parent context is writable.
			setEnabled(!flow.getParentContext().isReadOnly());
		}

		/**
		 * The copy must run before the paste, because the paste reads the flow from the clipboard
		 * when it runs. Cloning therefore replaces whatever the user had copied, and inserts the
		 * clone right after the original.
		 */
		public void actionPerformed(ActionEvent e) {
			(new CopyFlowAction(_flow)).actionPerformed(e);
			(new PasteFlowAction(_flow)).actionPerformed(e);
		}
	}
	public static class CloneFunctionAction extends AbstractAction {
		private FunctionContext _func;

		public CloneFunctionAction(FunctionContext func) {
			_func = func;

			char key = 'R';
			putValue(Action.NAME, UI.LABEL_CLONE + "(" + key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
			// Enabled only when the function's parent context is writable.
			setEnabled(!func.getParentContext().isReadOnly());
		}

		/**
		 * Same copy-then-paste order as cloning a flow, so the clipboard ends up holding this
		 * function.
		 */
		public void actionPerformed(ActionEvent e) {
			(new CopyFunctionAction(_func)).actionPerformed(e);
			(new PasteFunctionAction(_func)).actionPerformed(e);
		}
	}
}
