/*
 * Shows a modal dialog listing the jar files in lib/flowlib under the application's base
 * directory, from which the user can preview one jar or uninstall any selection. The list is read
 * once, when the dialog is built. A selection listener turns the buttons on and off and moves the
 * default button. Uninstalling passes the selected names to a JarManager built over the
 * lib/flowlib, conf and docs/reference folders, reports the count and hides the dialog. Closing
 * also only hides the dialog, so the caller must dispose it.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.jar.JarManager;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.jar.JarInfo;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * 「jarのアンインストール」ダイアログ。
 */
class UninstallDialog extends JDialog {

	private boolean _bOK = false;

	/**
	 * Constructor.
	 */
	public UninstallDialog(JFrame frame) {
		super(frame, UI.POPUPMENU_UNINSTALL_JAR, true);

		// Closing hides rather than disposes, so the caller's blocked setVisible returns and its
		// own dispose still runs.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		{
			// ローカルjarリストパネル
			JPanel pnlLocal = new JPanel(new BorderLayout());
			// Entries are bare file names, not paths; they are resolved against lib/flowlib again
			// when previewed or uninstalled.
			final JList lstLocal = new JList(getLocalJarList());
			pnlLocal.add(new JLabel(UI.LABEL_LOCAL_JAR), BorderLayout.NORTH);
			pnlLocal.add(new JScrollPane(lstLocal));

			// フッタ
			JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.CENTER));
			final JButton btnUninstall = new JButton(UI.LABEL_UNINSTALL);
			final JButton btnPreview = new JButton(UI.LABEL_PREVIEW);
			// Both start disabled because the list opens with nothing selected; only the selection
			// listener enables them.
			btnUninstall.setEnabled(false);
			btnPreview.setEnabled(false);
			JButton btnClose = new JButton(UI.LABEL_CLOSE);
			btnClose.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
				}
			});
			pnlFoot.add(btnUninstall);
			pnlFoot.add(btnPreview);
			pnlFoot.add(btnClose);

			getContentPane().add(pnlLocal);
			getContentPane().add(pnlFoot, BorderLayout.SOUTH);

			ListSelectionListener lsl = new ListSelectionListener(){
				public void valueChanged(ListSelectionEvent e) {
					JList sel = (JList)e.getSource();
					int[] idxs = sel.getSelectedIndices();
					btnUninstall.setEnabled(idxs.length > 0);
					btnPreview.setEnabled(idxs.length == 1);
					// With one or more rows selected, Enter triggers uninstall; with none, the
					// default falls to preview, which is then disabled too. For example, two rows
					// enable uninstall but not preview, and one row enables both.
					getRootPane().setDefaultButton(btnUninstall.isEnabled() ? btnUninstall : btnPreview);
				}
			};
			lstLocal.setCellRenderer(new DefaultListCellRenderer(){
				public Component getListCellRendererComponent(JList list, Object value, int index,
						boolean isSelected, boolean cellHasFocus) {
					Component ret = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					((JLabel)ret).setIcon(IconConstants.getImageIcon("component16.png"));
					return ret;
				}
			});
			lstLocal.addListSelectionListener(lsl);

			btnUninstall.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					Object[] objs = lstLocal.getSelectedValues();
					if(objs.length == 0)
						return;
					String[] files = new String[objs.length];
					for(int i = 0; i < objs.length; i++)
						files[i] = (String)objs[i];
					doUninstall(files);
					setVisible(false);
				}
			});
			btnPreview.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// Preview is enabled only when exactly one row is selected, so the single
					// selected value names the jar to read.
					JarInfo info = getLocalJarInfo((String)lstLocal.getSelectedValue());
					if(info == null) {
						MessageDialog.showError(2283);
						return;
					}
					doPreview(info);
				}
			});

			pack();
			setLocationRelativeTo(frame);
		}
	}

	/**
	 * File.list returns null when the folder is missing or unreadable, which becomes an empty
	 * list; the suffix match is case-sensitive, so "a.JAR" is left out.
	 */
	private String[] getLocalJarList() {
		Application app = Application.getInstance();
		File lib = new File(app.getBaseDir(), "lib/flowlib");
		String[] ret = lib.list(new FilenameFilter(){
			public boolean accept(File dir, String name) {
				return name.endsWith(".jar");
			}
		});
		if(ret == null)
			ret = new String[0];
		return ret;
	}

	/**
	 * Returns null when the jar cannot be read or processed, and the preview handler then shows
	 * error 2283; the default locale and a fixed URI string go to JarInfo.
	 */
	private JarInfo getLocalJarInfo(String name) {
		Application app = Application.getInstance();
		File lib = new File(app.getBaseDir(), "lib/flowlib");
		try {
			return new JarInfo(new File(lib, name), Locale.getDefault(),
					"http://www.pelvonia.com/asteria/flowengine/definition");
		} catch (IOException e) {
			return null;
		} catch (ProcessorException e) {
			return null;
		}
	}

	private void doPreview(JarInfo info) {
		Action a = null;
		// No action is passed to the preview dialog, and finally disposes it once setVisible
		// returns, even if showing it throws.
		JarPreviewDialog dlg = new JarPreviewDialog(this, UI.POPUPMENU_UNINSTALL_JAR, info, a);
		try {
			dlg.setVisible(true);
		} finally {
			dlg.dispose();
		}
	}

	private void doUninstall(String[] files) {
		Application app = Application.getInstance();
		JarManager jarManager = new JarManager(new File(app.getBaseDir(), "lib/flowlib"),
				new File(app.getBaseDir(), "conf"),
				new File(app.getBaseDir(), "docs/reference"));
		jarManager.uninstall(files);
		// The message gets the file count as text, for example "3" for three selected jars, plus
		// the application name.
		MessageDialog.showMessage(2291,
				Integer.toString(files.length), AppConstants.APPLICATION_NAME);
	}

}
