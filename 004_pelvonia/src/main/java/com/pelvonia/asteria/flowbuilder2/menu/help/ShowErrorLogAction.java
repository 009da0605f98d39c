/*
 * Reads error.log from the client log directory as text and shows it in a modal dialog centred on
 * the main frame. A missing or empty file shows only a one-line message, and a read failure shows
 * an error dialog, so the text dialog opens only for a log with content.
 */
package com.pelvonia.asteria.flowbuilder2.menu.help;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.util.file.FileUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the error.log of the log directory (the file the application start-up checks) in a
 * read-only dialog.
 */
public class ShowErrorLogAction extends AbstractAction {

	public static final String ERROR_LOG_FILENAME = "error.log";

	public void actionPerformed(ActionEvent e) {
		File file = new File(ClientPathManager.getLogPath(), ERROR_LOG_FILENAME);
		// A missing file and a zero-length file both give the same "0 byte" message, so the user
		// never sees an empty text dialog.
		if (!file.exists() || file.length() == 0) {
			MessageDialog.showMessage(file.getAbsolutePath() + " : 0 byte");
			return;
		}
		String text;
		try {
			// The bytes are decoded with the platform default charset.
			text = new String(FileUtil.readFile(file), Charset.defaultCharset());
		} catch (IOException ex) {
			MessageDialog.showError(ex);
			return;
		}

		JFrame frame = Application.getInstance().getMainFrame();
		// The dialog is modal, so setVisible(true) at the end blocks until the Close button hides
		// it; dispose then runs and frees the window.
		final JDialog dlg = new JDialog(frame, file.getAbsolutePath(), true);
		JTextArea area = new JTextArea(text);
		area.setEditable(false);
		area.setTabSize(4);
		dlg.getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);

		JPanel pnl = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btn = new JButton(UI.LABEL_CLOSE);
		btn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				dlg.setVisible(false);
			}
		});
		pnl.add(btn);
		dlg.getContentPane().add(pnl, BorderLayout.SOUTH);
		// Enter presses Close while the dialog has focus.
		dlg.getRootPane().setDefaultButton(btn);

		dlg.setSize(700, 450);
		dlg.setLocationRelativeTo(frame);
		dlg.setVisible(true);
		dlg.dispose();
	}
}
