/*
 * Edits an external-variables file in a dialog, starting either from a node or from an
 * ExternalVariables object whose file node is found in the current HomeNode. It locks the file
 * when the root is writable and rereads an already-open file from storage so the dialog sees
 * current contents. On OK it copies the edited values back, saves the node and optionally runs a
 * status check. The finally block unlocks the file and closes the node only if this action opened
 * it.
 */
package com.pelvonia.asteria.flowbuilder2.menu.edit;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesCheckAction;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesDialog;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesNode;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesParser;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.menu.file.FileCloseAction;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariablesStatus;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.swing.AbstractAction;

import org.w3c.dom.Document;

/**
 * Opens the dialog for editing external variables.
 */
public class EditExternalVariablesAction extends AbstractAction {
	private ExternalVariables _exvar = null;
	private ExternalVariablesNode _node = null;

	public EditExternalVariablesAction(ExternalVariables exvar) {
		_exvar = exvar;
		init();
	}

	public EditExternalVariablesAction(ExternalVariablesNode node) {
		_node = node;
		init();
	}

	private void init() {
		putValue(NAME, UI.LABEL_EDIT);
		putValue(SMALL_ICON, IconConstants.getImageIcon("edit24.png"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Application app = Application.getInstance();

		// get ExternalVariables
		ExternalVariables exvar = _exvar;
		ExternalVariablesNode node = _node;
		boolean bOpen = false;
		// bOpen records whether the file was already open before this action: true for an open
		// node or any supplied ExternalVariables object, false when the node had to be opened
		// here.
		if (exvar == null) {
			try {
				if (node.isOpened()) {
					bOpen = true;
				} else {
					node.open();
				}
				exvar = node.getExternalVariables();
			} catch (IOException ex) {
				MessageDialog.showError(ex);
				return;
			} catch (ParseException ex) {
				MessageDialog.showError(ex);
				return;
			}
		} else {
			// A missing file, a root that is not a HomeNode, or a path that does not map to an
			// ExternalVariablesNode each report error 2296 with the path and stop.
			if (exvar.isFileMissing()) {
				MessageDialog.showError(2296, exvar.getFilePath());
				return;
			}
			bOpen = true;
			RootContext rc = app.getCurrentRootContext();
			if (!(rc instanceof HomeNode)) {
				MessageDialog.showError(2296, exvar.getFilePath());
				return;
			}

			// get ExternalVariablesNode
			FileNode fn = ((HomeNode) rc).getFileNode(exvar.getFilePath());
			if (!(fn instanceof ExternalVariablesNode)) {
				MessageDialog.showError(2296, exvar.getFilePath());
				return;
			}
			node = (ExternalVariablesNode) fn;
		}

		// RootContext
		HomeNode hn = (HomeNode) node.getRootContext();

		// lock file
		boolean bEditable = !hn.isReadOnly();
		// A failed lock only reports an error and leaves the dialog read-only; an IOException
		// while locking stops the action.
		if (bEditable) {
			try {
				bEditable = hn.lockFile(exvar.getFilePath());
				if (!bEditable) {
					MessageDialog.showError(2280, exvar.getFilePath());
				}
			} catch (IOException ex) {
				MessageDialog.showError(ex);
				return;
			}
		}

		// Reload
		if (bOpen) {
			// Reloading parses the stored file and assigns it into exvar only if it differs. Any
			// failure is shown, but editing continues with the in-memory values.
			try {
				InputStream is = hn.getFileManager().load(node.getFilePath());
				if (is != null) {
					try {
						final Document doc = DOMUtil.newInstance().parse(is);
						ExternalVariables reloadedExvar = new ExternalVariablesParser().parse(doc, node.getFilePath());
						if (!exvar.equals(reloadedExvar)) {
							// If there's different, update exvar
							exvar.assign(reloadedExvar, true);
						}
					} finally {
						is.close();
					}
				}
			} catch (Exception ex) {
				MessageDialog.showError(ex);
			}
		}

		ExternalVariablesDialog dlg = new ExternalVariablesDialog(app.getMainFrame(), UI.EDIT_EXVAR_DIALOG, hn);
		try {
			dlg.setup(exvar);
			dlg.setEditable(bEditable);
			dlg.setVisible(true);

			// Cancel, or OK with no result, returns here, and the finally block still unlocks and
			// closes.
			if (!dlg.isOK()) return;

			ExternalVariables exvar2 = dlg.getExternalVariables();
			if (exvar2 == null) return;

			// 編集後の状態に更新
			exvar.assign(exvar2, true);
			// 保存
			node.save();

			// check
			if (dlg.getCheckKind() == 1) {
				new ExternalVariablesCheckAction(hn, exvar.getFilePath()).actionPerformed(e);
			} else if (dlg.getCheckKind() == 2) {
				List<ExternalVariablesStatus> list = hn.checkExvarStatus(exvar.getFilePath());
				if (list != null && list.size() > 0) {
					new ExternalVariablesCheckAction(hn, exvar.getFilePath()).update(list);
				}
			}
		} catch (IOException ex) {
			MessageDialog.showError(ex);
		} finally {
			try {
				hn.unlockFile(exvar.getFilePath());
			} catch (IOException ex) {}

			if (!bOpen) {
				// 既存のfileを閉じる
				FileCloseAction fca = new FileCloseAction(node);
				fca.actionPerformed(e);
			}
		}
	}
}
