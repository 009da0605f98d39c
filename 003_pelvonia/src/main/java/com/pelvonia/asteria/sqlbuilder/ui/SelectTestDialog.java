/*
 * Shows a SelectTestPane for the given SQL and result list in a modal dialog, above a
 * right-aligned Close button. The close action only hides the dialog. It is bound both to the
 * button and to Escape through the root pane's input and action maps, and whoever created the
 * dialog disposes it after setVisible returns.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.sqlbuilder.resource.Resource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * SELECT TEST 결과창
 */
class SelectTestDialog extends JDialog {
	public SelectTestDialog(JDialog owner, String sql, List list) {
		super(owner, Resource.getString("SQLPane.SELECT_TEST"), true);
		// Closing only hides the dialog; because it is modal, the caller's setVisible(true)
		// returns at that point and the caller disposes it.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		SelectTestPane pane = new SelectTestPane(sql, list);
		getContentPane().add(pane);
		JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnClose = new JButton(Resource.getString("Common.CLOSE"));
		Action acClose = new AbstractAction() {
  		public void actionPerformed(ActionEvent e) {
  			setVisible(false);
  		}
		};
		btnClose.addActionListener(acClose);
		pnlFoot.add(btnClose);
		getContentPane().add(pnlFoot, BorderLayout.SOUTH);
		// 단축키설정
		InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// ESCAPE로 윈도우 닫기...
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
		// The "Close" key links the Escape entry in the input map to the same action the button
		// uses.
		ActionMap amap = getRootPane().getActionMap();
		amap.put("Close", acClose);
		// The dialog is sized from its contents first, then centred on the owner.
		pack();
		setLocationRelativeTo(owner);
	}
}
