/*
 * A modal dialog that reports the result of a connection test. It shows a bold heading with the
 * connection name and a success or failure label, then an HTML table of the result's parameters or
 * its error message, then a right-aligned footer with a close button. When the result carries an
 * exception, the constructor also adds a stack-trace panel that starts hidden. A toggle button in
 * the footer shows or hides that panel and repacks the window each time.
 */
package com.pelvonia.asteria.flowbuilder2.connection;

import com.pelvonia.asteria.connection.TestResult;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.jidesoft.swing.JideBoxLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class TestResultDialog extends JDialog {
	
	/**
	 * Stack-trace panel, set only when the result has an exception. The detail button that reads
	 * it is created only in that same branch, so its listener never sees null.
	 */
	private JPanel _pnlDetail = null;
	
	/**
	 * Builds the whole layout at once. Both the window close and the close button only hide the
	 * dialog; neither disposes it.
	 */
	public TestResultDialog(Frame parent, TestResult ret, ConnectionWrapper cw) {
		super(parent, UI.LABEL_TEST_RESULT, true);
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		
		// Heading text, for example a bold connection name followed by ": " and the success or
		// failed label.
		StringBuffer titleStr = new StringBuffer("<html><b>");
		titleStr.append(cw.getName()).append("</b>: ").append(ret.isSucceed() ? UI.LABEL_SUCCEED : UI.LABEL_FAILED);
		titleStr.append("</html>");
		
		StringBuffer tableStr = new StringBuffer("<html>");
		tableStr.append("<table border='1'>");
		// Parameters take precedence. The error-message row appears only when there are no
		// parameters, so a failed test that has parameters shows just those. With neither, the
		// table has no rows.
		if (ret.getParamCount() > 0) {
			for (int i=0; i<ret.getParamCount(); i++) {
				tableStr.append("<tr><td>");
				tableStr.append(ret.getParamKey(i)).append("</td><td width='250'>").append(ret.getParamValue(i));
				tableStr.append("</td></tr>");
			}
		} else if (ret.getException() != null) {
			tableStr.append("<tr><td>");
			tableStr.append(UI.LABEL_ERROR_MESSAGE).append("</td><td width='250'>").append(ret.getException().getMessage());
			tableStr.append("</td></tr>");
		}
		tableStr.append("</table>");
		tableStr.append("</html>");

		JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnClose = new JButton(UI.LABEL_CLOSE);
		
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		
		pnlFoot.add(btnClose);
		// Rows stack vertically. FIX rows keep their preferred height, while the VARY detail pane
		// gets any extra height when the dialog is resized.
		getContentPane().setLayout(new JideBoxLayout(getContentPane(), JideBoxLayout.Y_AXIS));
		JLabel lblHead = new JLabel(titleStr.toString());
		lblHead.setBorder(new EmptyBorder(2,5,2,5));
		getContentPane().add(lblHead, JideBoxLayout.FIX);
		getContentPane().add(new JLabel(tableStr.toString()), JideBoxLayout.FIX);
		
		getContentPane().add(pnlFoot, JideBoxLayout.FIX);				

		// The detail pane is added after the footer, so when it is shown it sits below the
		// buttons.
		if (ret.getException() != null) {
			_pnlDetail = createDetailPane(ret);
			getContentPane().add(_pnlDetail, JideBoxLayout.VARY);
			pnlFoot.add(createDetailButton());
		}
		// Packing happens while the detail pane is still hidden, so the first size fits only the
		// heading, table and footer.
		pack();
		setLocationRelativeTo(parent);
	}
	
	/**
	 * Precondition: the result must have an exception, since getException() is dereferenced
	 * without a check. The text holds the exception's toString plus one CRLF-terminated line per
	 * stack frame of that exception only.
	 */
	private JPanel createDetailPane(TestResult ret) {
		StringBuffer buf = new StringBuffer();
		buf.append(ret.getException().toString()).append("\r\n");
		StackTraceElement[] eles = ret.getException().getStackTrace();
		if (eles != null) {
			for (int i=0; i<eles.length; i++) {
				buf.append(eles[i].toString()).append("\r\n");
			}
		}
		JTextArea textArea = new JTextArea(buf.toString());
		textArea.setWrapStyleWord(true);
		// Ten rows set the preferred height; longer traces scroll inside the JScrollPane.
		textArea.setRows(10);

		JLabel label = new JLabel(UI.LABEL_DETAIL);

		JPanel panel = new JPanel(new BorderLayout(6, 6));
		panel.add(new JScrollPane(textArea));
		panel.add(label, BorderLayout.NORTH);
		label.setLabelFor(textArea);

		panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		
		// hidden until the detail button is pressed
		panel.setVisible(false);
		return panel;
	}

	/**
	 * The arrow shows the action: ">>" while the pane is hidden, "<<" while it is shown. Each
	 * click flips visibility and repacks, so the window grows or shrinks to fit.
	 */
	private JButton createDetailButton() {
		final JButton btnDetail = new JButton(UI.LABEL_DETAIL + " >>");
		
		btnDetail.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (_pnlDetail.isVisible()) {
					_pnlDetail.setVisible(false);
					btnDetail.setText(UI.LABEL_DETAIL + " >>");
					pack();
				} else {
					_pnlDetail.setVisible(true);
					btnDetail.setText("<< " + UI.LABEL_DETAIL);
					pack();
				}
			}});
		return btnDetail;
	}
}
