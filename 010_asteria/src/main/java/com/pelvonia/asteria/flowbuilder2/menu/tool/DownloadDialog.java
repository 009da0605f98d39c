/*
 * Modal dialog that shows the server's flow library jars and the local lib/flowlib jars side by
 * side. It can download selected server jars into lib/download and preview one jar's info from
 * either side. Both lists share one selection listener, which keeps a selection on only one side.
 * That listener enables Download only for a server selection and Preview only for exactly one
 * item. A shared renderer marks entries missing from the other list. Both lists are filled once in
 * the constructor, and a failure to read either one just leaves it empty.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.flowengine2.jar.JarInfo;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class DownloadDialog extends JDialog {
	private Application _app;
	private FlowAdminClient _client;
	public DownloadDialog(Application app, FlowAdminClient client) {
		super(app.getMainFrame(), UI.POPUPMENU_DOWNLOAD_JAR, true);
		// Closing only hides the dialog; DownloadJarAction disposes it once setVisible returns.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		
		_app = app;
		_client = client;

		JPanel pnlServer = new JPanel(new BorderLayout());
		JList lstServer = createList(getServerJarList());
		pnlServer.add(new JLabel(UI.LABEL_SERVER_JAR), BorderLayout.NORTH);
		pnlServer.add(new JScrollPane(lstServer));

		JPanel pnlLocal = new JPanel(new BorderLayout());
		JList lstLocal = createList(getLocalJarList());
		pnlLocal.add(new JLabel(UI.LABEL_LOCAL_JAR), BorderLayout.NORTH);
		pnlLocal.add(new JScrollPane(lstLocal));

		JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton btnDownload = new JButton(UI.LABEL_DOWNLOAD);
		JButton btnPreview = new JButton(UI.LABEL_PREVIEW);
		// Both buttons stay disabled until the selection listener enables them.
		btnDownload.setEnabled(false);
		btnPreview.setEnabled(false);
		JButton btnClose = new JButton(UI.LABEL_CLOSE);
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		pnlFoot.add(btnDownload);
		pnlFoot.add(btnPreview);
		pnlFoot.add(btnClose);

		// The content pane's default BorderLayout places the split pane in the centre, with the
		// button row below.
		getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pnlServer, pnlLocal));
		getContentPane().add(pnlFoot, BorderLayout.SOUTH);

		ListSelectionListener lsl = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				JList sel = (JList)e.getSource();
				// Selecting in one list clears the other. clearSelection re-enters this listener
				// for that list with no selection, which disables both buttons. The updates below
				// come after it, so the outer call's button state wins.
				JList other = sel == lstServer ? lstLocal : lstServer;
				int[] idxs = sel.getSelectedIndices();
				if (idxs.length > 0) {
					other.clearSelection();
				}
				btnDownload.setEnabled(sel == lstServer && idxs.length > 0);
				btnPreview.setEnabled(idxs.length == 1);
				// Pressing Enter triggers Download when it is enabled, otherwise Preview.
				getRootPane().setDefaultButton(btnDownload.isEnabled() ? btnDownload : btnPreview);
			}
		};
		lstServer.addListSelectionListener(lsl);
		lstLocal.addListSelectionListener(lsl);

		btnDownload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only server items are downloaded, because the Download button is enabled only
				// while lstServer has a selection.
				Object[] objs = lstServer.getSelectedValues();
				if (objs.length == 0) {
					return;
				}
				String[] files = new String[objs.length];
				for (int i = 0; i < objs.length; i++) {
					files[i] = (String)objs[i];
				}
				doDownload(files);
				// The dialog hides after every download attempt, even if files failed or were
				// skipped.
				setVisible(false);
			}
		});

		btnPreview.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean bServer = true;
				JarInfo info = null;
				// The server list is checked first; since the listener clears the other side,
				// normally only one list has a selection here.
				if (lstServer.getSelectedIndex() != -1) {
					info = getServerJarInfo((String)lstServer.getSelectedValue());
				} else if (lstLocal.getSelectedIndex() != -1) {
					info = getLocalJarInfo((String)lstLocal.getSelectedValue());
					bServer = false;
				} else {
					return;
				}
				// A null info means the local jar could not be read or parsed, or the client call
				// for the server jar failed.
				if (info == null) {
					MessageDialog.showError(2283);
					return;
				}
				doPreview(info, bServer);
			}
		});

		// Each cell looks up its value in the other list's model, a linear contains per painted
		// cell. The superclass call resets font and colour first, so only missing entries end up
		// bold blue.
		ListCellRenderer renderer = new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Component ret = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				JList other = list == lstServer ? lstLocal : lstServer;
				DefaultListModel model = (DefaultListModel)other.getModel();
				// highlight entries that exist only on one side
				if (!model.contains(value)) {
					setFont(getFont().deriveFont(Font.BOLD));
					setForeground(Color.blue);
				}
				((JLabel)ret).setIcon(IconConstants.getImageIcon("component16.png"));
				return ret;
			}
		};
		lstServer.setCellRenderer(renderer);
		lstLocal.setCellRenderer(renderer);

		pack();
		setLocationRelativeTo(app.getMainFrame());
	}

	/**
	 * A DefaultListModel is required because the renderer casts the other list's model to that
	 * class.
	 */
	private JList createList(String[] items) {
		DefaultListModel model = new DefaultListModel();
		for (int i = 0; i < items.length; i++) {
			model.addElement(items[i]);
		}
		return new JList(model);
	}

	private String[] getLocalJarList() {
		File lib = new File(_app.getBaseDir(), "lib/flowlib");
		String[] ret = lib.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".jar");
			}
		});
		// File.list returns null when lib/flowlib is missing or unreadable, which becomes an empty
		// list.
		if (ret == null) {
			ret = new String[0];
		}
		return ret;
	}

	private String[] getServerJarList() {
		try {
			// A client error shows an empty server list, which looks the same as a server with no
			// jars.
			return _client.getJarList();
		} catch (AsteriaClientException e) {
			return new String[0];
		}
	}

	private JarInfo getLocalJarInfo(String name) {
		File lib = new File(_app.getBaseDir(), "lib/flowlib");
		try {
			// I/O and parse errors both fall through to null, which the Preview button reports as
			// an error.
			return new JarInfo(new File(lib, name), Locale.getDefault(), "http://www.vendor.example/flowengine/definition");
		} catch (IOException e) {
		} catch (ProcessorException e) {
		}
		return null;
	}

	private JarInfo getServerJarInfo(String name) {
		try {
			return _client.getJarInfo(name, Locale.getDefault());
		} catch (AsteriaClientException e) {
		}
		return null;
	}

	private void doDownload(String[] files) {
		int cnt = 0;
		File lib = new File(_app.getBaseDir(), "lib/flowlib");
		// Files are written to lib/download; lib/flowlib is only checked to decide whether to ask
		// first.
		File downloadDir = new File(_app.getBaseDir(), "lib/download");
		downloadDir.mkdirs();

		// One 4 KB buffer is reused for every file.
		byte[] buf = new byte[4096];
		for (int i = 0; i < files.length; i++) {
			int ret;
			File target = new File(downloadDir, files[i]);
			// Names whose canonical path lies outside lib/download, for example ones with ..
			// segments, are skipped without a message.
			if (!isInsideDir(downloadDir, target)) {
				continue;
			}
			// ask before overwriting a jar that already exists locally
			if (!(new File(lib, files[i]).exists()) ||
				(ret = MessageDialog.showConfirm(1001, files[i], 0)) == 0) {
				try {
					InputStream is = _client.downloadJar(files[i]);
					try {
						OutputStream os = new FileOutputStream(target);
						try {
							// Copies until read returns -1; cnt counts only files whose copy loop
							// finished.
							for (int n = is.read(buf); n != -1; n = is.read(buf)) {
								os.write(buf, 0, n);
							}
							cnt++;
						} finally {
							// The output stream closes before the input stream. An IOException
							// from any step, including opening the target file, is shown and the
							// loop moves to the next file.
							os.close();
						}
					} finally {
						is.close();
					}
				} catch (IOException e) {
					MessageDialog.showError(e);
				}
			}
		}
		if (cnt > 0) {
			// For example, three finished downloads pass "3" as the count to message 2284.
			MessageDialog.showMessage(2284, Integer.toString(cnt), AppConstants.APPLICATION_NAME);
		}
	}

	private static boolean isInsideDir(File dir, File f) {
		try {
			// The trailing separator keeps a sibling from matching the prefix: base
			// /app/lib/download/ accepts /app/lib/download/a.jar but rejects
			// /app/lib/downloads/a.jar. Canonical paths resolve .. segments before the comparison.
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// A path that can't be resolved is treated as outside, so that file is skipped.
			return false;
		}
	}

	private void doPreview(JarInfo info, boolean bServer) {
		Action downloadAction = null;
		JarPreviewDialog dlg = new JarPreviewDialog(this, UI.POPUPMENU_DOWNLOAD_JAR, info, downloadAction);
		// The preview dialog is disposed after setVisible returns, also when it throws.
		try {
			dlg.setVisible(true);
		} finally {
			dlg.dispose();
		}
	}
}
