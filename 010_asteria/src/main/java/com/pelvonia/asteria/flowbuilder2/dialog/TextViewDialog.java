/*
 * Modal read-only viewer that shows a string in a word-wrapping text area inside a 400 by 300
 * scroll pane, with a closer panel below whose cancel button is hidden.
 */
package com.pelvonia.asteria.flowbuilder2.dialog;

import com.pelvonia.gui.util.DialogCloser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextViewDialog extends JDialog
{
	public TextViewDialog(Frame owner, String title, String str)
	{
		super(owner, title, true);

		JTextArea text = new JTextArea();
		text.setWrapStyleWord(true);
		text.setText(str);
		text.setTabSize(2);
		text.setLineWrap(true);
		text.setEditable(false);

		DialogCloser closer = new DialogCloser(this, true, true);
		// Hiding cancel leaves a single close control, which suits a view-only dialog.
		closer.getCancelButton().setVisible(false);

		JScrollPane sp = new JScrollPane(text);
		sp.setPreferredSize(new Dimension(400, 300));

		getContentPane().add(sp);
		getContentPane().add(closer, BorderLayout.SOUTH);

		pack();

		setLocationRelativeTo(getOwner());
	}
}
