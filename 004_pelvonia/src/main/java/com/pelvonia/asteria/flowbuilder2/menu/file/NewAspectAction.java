/*
 * Creates a new definition set (.xsf file) under the selected directory or home root of a
 * connected HomeNode, after a license check. The name and file name can be preset through the
 * setters; otherwise a unique DefSet file name is generated. The new Xsf gets a Name property and
 * a path, and is edited in an AspectDialog. Once it is saved, the affected directory is refreshed.
 * When an entry format was given and the event came from an AspectAction.AddAction, the saved
 * format is also referenced from that action's AspectOrientable.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectAction;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectDialog;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectOrientable;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.DirectoryNode;
import com.pelvonia.asteria.flowbuilder2.file.FileUtil;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.flowbuilder2.tree.TreeUtil;
import com.pelvonia.asteria.flowengine2.aspect.Format;
import com.pelvonia.asteria.flowengine2.aspect.Property;
import com.pelvonia.asteria.flowengine2.aspect.Xsf;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.util.UIUtil;

import java.awt.event.ActionEvent;
import java.io.IOException;

public class NewAspectAction
	extends AbstractHomeNodeAction {

	/**
	 * Optional format placed into the dialog; the id the dialog returns for it links the saved
	 * format back to the caller.
	 */
	private Format entryFormat = null;
	private String defSetName = null;
	private String defSetFileName = null;

	public NewAspectAction() {
		this(false);
	}

    public NewAspectAction(boolean initialEnabled) {
		this(initialEnabled, null);
	}

    public NewAspectAction(boolean initialEnabled, Format entryFormat) {
		super();

		int mnemonic = 'S';
		putValue(NAME, UI.NEW_DEFINITION_SET + "(" + (char) mnemonic + ")");
		putValue(MNEMONIC_KEY, new Integer(mnemonic));
		putValue(SMALL_ICON, IconConstants.getImageIcon("definition24.png"));

		setEnabled(initialEnabled);
		this.entryFormat = entryFormat;
	}

	/**
	 * Returns false when the root has license info that lacks the required license. A root with
	 * null license info skips that check and is judged only by the base rule and the read-only
	 * flag.
	 */
	public boolean isEnabled(RootContext rc) {
		LicenseInfo info = null;
		if (rc != null) {
			info = rc.getLicenseInfo();
			if (info != null && !info.hasLicense(getLicenseString())) {
				return false;
			}
		}
		return super.isEnabled(rc) && !rc.isReadOnly();
	}

	public void setDefsetName(String defsetName) {
		this.defSetName = defsetName;
	}

    public String getDefsetName() {
		return defSetName;
	}

	public void setDefsetFileName(String defsetFileName) {
		this.defSetFileName = defsetFileName;
	}

    public String getDefsetFileName() {
		return defSetFileName;
	}

	public void actionPerformed(ActionEvent e) {
		doAction(e);
	}

	public void doAction(ActionEvent e) {
		DesignerApp app = (DesignerApp) Application.getInstance();
		app.getTreePane();

		FlowTreeNode target = getTargetNode();
		if (target == null)
			return;
		RootContext rc = TreeUtil.getRootContext(target);

		// Only a connected HomeNode root goes on; any other root returns without a message. Null
		// license info lets creation proceed.
		if (rc instanceof HomeNode && ((HomeNode) rc).isConnected()) {
			LicenseInfo info = rc.getLicenseInfo();
			if (info != null) {
				if (!info.hasLicense("plan-standard")) {
					Application.getInstance().getHintManager().showHint("fileOpenNoLicense");
					return;
				}
			}

		} else return;

		HomeNode home = (HomeNode) rc;

		String dir = null;
		if (target instanceof DirectoryNode)
			dir = ((DirectoryNode) target).getFilePath();

		String defsetFileName = getDefsetFileName();
		String defsetName = getDefsetName();
		// A preset name without a file name gets ".xsf" appended, so "Orders" becomes
		// "Orders.xsf". A preset file name is used as given.
		if (defsetName != null) {
			if (defsetFileName == null)
				defsetFileName = defsetName + ".xsf";
		} else {
			// 이름이 지정되지 않았으면 겹치지 않는 DefSet 파일명을 자동으로 만든다
			try {
				// Asks the home's file manager for a "DefSet…xsf" name that is not taken yet.
				defsetFileName = FileUtil.getUniqueFileName(home.getFileManager(), "DefSet", ".xsf");
			} catch (IOException ex) {
				MessageDialog.showError(ex);
				return;
			}

			// The name is the file name up to its last dot, so a returned "DefSet2.xsf" yields
			// "DefSet2".
			defsetName = defsetFileName.substring(0, defsetFileName.lastIndexOf('.'));
		}

		Xsf xsf = Xsf.create();

		Property nmProp = new Property("Name", defsetName);
		xsf.addContent(nmProp);
		// Backslashes in the directory become slashes, so dir "a\b" gives "a/b/DefSet2.xsf"; with
		// a home-root target the bare file name is used.
		xsf.setFilePath(dir == null ? defsetFileName : dir.replace('\\', '/') + '/' + defsetFileName);

		AspectDialog dlg = null;
		String refId = null;
		try {
			dlg = new AspectDialog(app.getMainFrame(), UI.NEW_DEFINITION_SET);
			dlg.initDialog(rc, xsf, true);

			// setEntryFormat returns the reference id that the finally block looks up in the xsf
			// after saving.
			if (entryFormat != null)
				refId = dlg.setEntryFormat(entryFormat);

			UIUtil.showWindowFitOntoScreen(dlg);

			// A home-root target refreshes ".", a directory target refreshes its own path, and
			// nothing is refreshed if the dialog was not saved.
			if (dlg.isSaved()) {
				if (target instanceof HomeNode) {
					home.refresh(".");
				} else if (target instanceof DirectoryNode) {
					home.refresh(((DirectoryNode) target).getFilePath());
				}
			}
		} catch (IOException ex) {
			MessageDialog.showError(ex);
			return;
		} finally {
			// This also runs after the IOException return. refId is non-null only when
			// setEntryFormat ran, which means dlg was constructed, so isSaved is never called on a
			// null dialog.
			if (e != null && refId != null && dlg.isSaved()) {
				Object source = e.getSource();
				if (source instanceof AspectAction.AddAction) {
					AspectAction.AddAction addAction =
						(AspectAction.AddAction) source;
					AspectOrientable ao = addAction.getAspectOrientable();
					// The format is looked up by id in the saved xsf and referenced only when both
					// it and the target AspectOrientable exist.
					Format fmt = xsf.getFormatByID(refId);
					if (ao != null && fmt != null)
						ao.referFormat(fmt);
				}
			}

			if (dlg != null)
				dlg.dispose();
		}
	}

	/**
	 * Same license name that doAction checks as a literal; both must change together.
	 */
	private String getLicenseString() {
		return "plan-standard";
	}
}
