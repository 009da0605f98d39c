/*
 * Builds a modal, read-only text viewer: the given string goes into a wrapping, monospaced text
 * area inside a fixed-size scroll pane, with a right-aligned close button below it. The caller
 * shows it with setVisible, which blocks until the dialog is disposed.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.subdialog;

import com.pelvonia.asteria.flowlibrary2.component.kintone.resource.KintoneResource;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the text a query test returned (the JSON of the records) read-only, with a close button.
 */
public class ResultDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public ResultDialog(String result) {
		setModal(true);
		// The title and the button label come from the shared KintoneResource messages, looked up
		// by numeric code.
		setTitle(getResource(101));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JTextArea textArea = new JTextArea(result);
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		// Only the family changes; the size is taken from the area's default font.
		textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, textArea.getFont().getSize()));
		textArea.setCaretPosition(0);
		JScrollPane scrollPane = new JScrollPane(textArea);
		// A long result scrolls inside this 600 by 400 area instead of growing the dialog, because
		// pack uses this preferred size.
		scrollPane.setPreferredSize(new Dimension(600, 400));

		JButton closeButton = new JButton(getResource(112));
		closeButton.addActionListener(e -> dispose());
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(closeButton);

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		mainPanel.add(scrollPane, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		getContentPane().add(mainPanel);
		// Enter closes the dialog, the same as clicking the button.
		getRootPane().setDefaultButton(closeButton);
		pack();
	}

	private static String getResource(int code) {
		return KintoneResource.getInstance().getMessage(code);
	}
}
