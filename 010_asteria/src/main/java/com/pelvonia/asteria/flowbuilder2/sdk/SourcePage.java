/*
 * Shows a wizard page with two editable text areas, one filled from the builder's import list and
 * one from its source list, and writes both texts back to a builder in merge. Its Advanced button
 * opens a modal dialog with two checkboxes. When the dialog is confirmed, their states are stored
 * through SDKUtil's static settings rather than in the builder.
 */
package com.pelvonia.asteria.flowbuilder2.sdk;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.util.MapWrapper;
import com.pelvonia.gui.util.DialogCloser;
import com.jidesoft.swing.JideBoxLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class SourcePage extends AbstractPage
{

	private JTextArea _txtImport;
	
	private JTextArea _txtSource;
	
	public SourcePage(BaseObjectBuilder builder, String type, MapWrapper msgMap) {
		super(msgMap.getString(31), type, msgMap);
		
		_txtImport = new JTextArea();
		_txtImport.setWrapStyleWord(true);
		
		// Each entry gets CRLF appended, so the list ["a","b"] becomes "a\r\nb\r\n". An empty list
		// leaves the area empty, and the source area below is filled the same way.
		List list = builder.getImportList();
		if(list.size() > 0) {
			StringBuffer buf = new StringBuffer();
			for(int i = 0; i<list.size(); i++) {
				buf.append(list.get(i)).append("\r\n");
			}
			_txtImport.setText(buf.toString());
		}
		
		_txtSource = new JTextArea();
		_txtSource.setWrapStyleWord(true);
		
		list = builder.getSourceList();
		if(list.size() > 0) {
			StringBuffer buf = new StringBuffer();
			for(int i = 0; i<list.size(); i++) {
				buf.append(list.get(i)).append("\r\n");
			}
			_txtSource.setText(buf.toString());
		}
	}


	protected void initContentPane() {
		addText(getMessage(32));
		addComponent(new JScrollPane(_txtImport));
		addText(getMessage(33));
		addComponent(new JScrollPane(_txtSource), true);
		
		JPanel pnlButton = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pnlButton.setBackground(this.getBackground());
		JButton btnAdvanced = new JButton(UI.LABEL_ADVANCED_SETTING);
		btnAdvanced.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The cast requires the page to sit inside a JDialog; any other window ancestor
				// throws ClassCastException here.
				JDialog parent = (JDialog)SwingUtilities.getWindowAncestor(SourcePage.this);
				AdvancedDialog dlg = new AdvancedDialog(parent, SourcePage.this.getMessageMap(), SourcePage.this.getBackground());
				// The dialog is modal, so setVisible blocks until it closes. Settings are applied
				// only when the closer reports OK, and dispose runs in finally even if applying
				// throws.
				try {
					dlg.setVisible(true);
					if(dlg.isOK()) {
						dlg.applySettings();
					}
				} finally {
					dlg.dispose();
				}
			}
		});
		pnlButton.add(btnAdvanced);
		addComponent(pnlButton);
	}
	
	
	/* ----- depends on Jide package!! ------- */
	private static class AdvancedDialog extends JDialog {
		private JCheckBox _chkImport;
		private JCheckBox _chkTryCatch;
		private DialogCloser _closer;
		
		/**
		 * Both checkboxes start from SDKUtil's current values, so reopening the dialog shows what
		 * was last applied.
		 */
		public AdvancedDialog(JDialog parent, MapWrapper msgMap, Color bc) {
			super(parent, msgMap.getString(41), true);
			JPanel pnlMain = new JPanel();
			pnlMain.setBackground(bc);
			pnlMain.setLayout(new JideBoxLayout(pnlMain, 3));
			
			_chkImport = new JCheckBox(msgMap.getString(42), SDKUtil.isUseDefaultImport());
			_chkImport.setBackground(bc);
			_chkTryCatch = new JCheckBox(msgMap.getString(43), SDKUtil.isUseTryCatch());
			_chkTryCatch.setBackground(bc);
			
			pnlMain.add(_chkImport);
			pnlMain.add(_chkTryCatch);
			
			_closer = new DialogCloser(this, true, true);
			
			this.getContentPane().add(pnlMain);
			this.getContentPane().add(_closer, BorderLayout.SOUTH);
			this.pack();
			this.setLocationRelativeTo(parent);
		}
		
		public boolean isOK() {
			return _closer.isOK();
		}
		
		/**
		 * Writes both checkbox states to SDKUtil; on cancel nothing is written, because the caller
		 * checks isOK first.
		 */
		public void applySettings() {
			SDKUtil.setUseDefaultImport(_chkImport.isSelected());
			SDKUtil.setUseTryCatch(_chkTryCatch.isSelected());
		}
		
	}


	/**
	 * Copies the raw text of both areas into the builder, line endings included. The builder lists
	 * read in the constructor are not consulted again.
	 */
	public void merge(BaseObjectBuilder builder) {
		builder.setImport(_txtImport.getText());
		builder.setSource(_txtSource.getText());
	}

}
