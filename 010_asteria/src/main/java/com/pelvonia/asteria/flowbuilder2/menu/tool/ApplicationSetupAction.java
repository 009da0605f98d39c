/*
 * Handles a button that redoes local setup. It asks which parts to redo, closes the dialog that
 * holds the button, and runs the chosen steps only if the application agrees to exit. The confirm
 * result is a bit mask that setup, createInformationView and SetupTask all decode the same way.
 * SetupTask runs on the event thread behind an undecorated notice window. The configuration step
 * calls MigrationTool on the user root directory. The component step clears .xmf/.xsc files from
 * the conf directory and refills the download library from the installed flow library.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.migration.MigrationTool;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.util.file.FileUtil;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class ApplicationSetupAction extends AbstractAction {
	
	private boolean _subProcess = false;
	
	public ApplicationSetupAction() {
		this(false);
	}
	
	public ApplicationSetupAction(boolean useSubProcess) {
		_subProcess = useSubProcess;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
		Object src = e.getSource();
		
		JButton btn = null;
		if (JButton.class.isInstance(src)) {
			btn = JButton.class.cast(src);
		}
		// Only clicks from a JButton are handled, because the enclosing dialog is found through
		// the button's window ancestor.
		if (btn == null) return;
		
		int value = showConfirm();
		
		// A result of zero or less does nothing; for example 3 requests both component and
		// configuration setup.
		if (value > 0) {
			
			JDialog envdlg = null;
			
			Window win = SwingUtilities.getWindowAncestor(btn);
			if (win instanceof JDialog) {
				envdlg = JDialog.class.cast(win);
			}
			// Without a hosting JDialog the action stops before anything is closed or exited.
			if (envdlg == null) return;
			
			envdlg.setVisible(false);
			envdlg.dispose();
			
			// Setup runs only when exit reports success; otherwise the user is told the
			// application could not close.
			if (Application.getInstance().exit(false)) {
				setup(value);
			} else {
				MessageDialog.showMessage(UI.LABEL_CANT_CLOSE_APP);
			}
		}
	}
	
	private int showConfirm() {
		
		SetupConfirmDialog dlg = new SetupConfirmDialog(Application.getInstance().getMainFrame());
		// The confirm dialog is disposed whether getSetupStatus returns or throws.
		try {
			return dlg.getSetupStatus();
		} finally {
			dlg.dispose();
		}
	}
	
	// bit 1: component setup, bit 2: configuration setup
	private void setup(int value) {
		
		Window view = createInformationView(value);
		SetupTask task =
			new SetupTask(
				view,
				(value & 1) > 0,
				(value & 2) > 0);
		
		// The view is made visible before the task is queued with invokeLater, so its pending
		// paint events run before the file work occupies the event thread.
		view.setVisible(true);

		SwingUtilities.invokeLater(task);
	}
	
	private Window createInformationView(int value) {
		
		JDialog view = new JDialog((Frame)null, UI.LABEL_CONFIGURATION, false);
		view.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		view.setSize(300, 80);
		view.setResizable(false);
		view.setUndecorated(true);
		view.setLocationRelativeTo(null);
		
		view.setIconImage(Toolkit.getDefaultToolkit().createImage(IconConstants.getImageURL("arte16.png")));
		
		JPanel content = new JPanel();
		view.setContentPane(content);
		
		content.setLayout(new BorderLayout());
		content.setBorder(BorderFactory.createEtchedBorder());
		
		// Builds the running text followed by the chosen parts in parentheses: value 3 gives
		// (component, setting), value 2 gives only (setting).
		StringBuilder lblText = new StringBuilder(UI.LABEL_APP_SETTING_RUNNING);
		
		lblText.append('(');
		if ((value & 1) > 0) lblText.append(UI.LABEL_COMPONENT);
		if ((value & 2) > 0) {
			if ((value & 1) > 0) lblText.append(", ");
			lblText.append(UI.LABEL_SETTING);
		}
		lblText.append(')');
		
		JLabel lbl = new JLabel(lblText.toString());
		lbl.setHorizontalAlignment(JLabel.CENTER);
		content.add(lbl, BorderLayout.CENTER);
		
		return view;
	}
	
	/**
	 * Runnable that does the file work; _done becomes true only after both optional steps have
	 * returned, just before the notice window is closed.
	 */
	class SetupTask implements Runnable {
		private Window _view;
		
		private boolean _done = false;
		
		private boolean _configSetup = false;
		private boolean _componentSetup = false;
		
		SetupTask(Window view, boolean componentSetup, boolean configSetup) {
			_view = view;
			_componentSetup = componentSetup;
			_configSetup = configSetup;
		}
		
		public void run() {
			
			// The configuration step runs before the component step when both are requested.
			if (_configSetup) {
				createIncompleteFile();
			}
			
			if (_componentSetup) {
				deleteAndCopy();
			}
			
			_done = true;
			
			_view.setVisible(false);
			_view.dispose();
		}
		
		public boolean isDone() {
			return _done;
		}
		
		private void createIncompleteFile() {
			MigrationTool tool = new MigrationTool(ClientPathManager.getUserRootDir());
			tool.createIncompleteFile(3);
		}

		private void deleteAndCopy() {
			
			File confDir = ClientPathManager.getConfDir();
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return
						name.endsWith(".xmf") ||
						name.endsWith(".xsc");
				}
			};
			
			// Matches are deleted recursively, so directories ending in .xmf or .xsc are removed
			// along with their contents.
			for (File f: confDir.listFiles(filter)) {
				FileUtil.deleteRecursive(f);
			}
			
			File flowlib = ClientPathManager.getInstallFlowLibDir();
			File downlib = ClientPathManager.getDownLoadLibDir();
			
			// The download library is deleted and recreated, so afterwards it holds only the
			// copies made below.
			if (downlib.exists()) FileUtil.deleteRecursive(downlib);
			downlib.mkdirs();
			
			filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".jar") || name.endsWith(".zip");
				}
			};
			
			// Each .jar or .zip in the installed flow library is copied into the download library;
			// a failed copy is skipped and the loop continues.
			for (File f: flowlib.listFiles(filter)) {
				try {
					FileUtil.copy(f, downlib);
				} catch (IOException e) {
				}
			}
		}
	}
}
