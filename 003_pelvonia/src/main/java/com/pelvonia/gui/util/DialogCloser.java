/*
 * Provides an OK/Cancel button panel for dialogs, plus a static helper that binds Escape to a
 * given close button. Both buttons only hide the dialog, and afterwards the caller reads isOK to
 * learn which one closed it. Subclasses can veto OK by overriding canClose.
 */
package com.pelvonia.gui.util;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class DialogCloser extends JPanel {
	
	/**
	 * Binds Escape anywhere in the dialog to the button's own Action. When the button has no
	 * Action, Escape is bound to one that calls doClick, so the button's listeners still run.
	 */
	public static void setCancelButton(final JDialog dialog, final JButton button) {
		InputMap imap = dialog.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
		Action action = button.getAction();
		if (action == null) {
			action = new AbstractAction() {
				public void actionPerformed(ActionEvent arg0) {
					button.doClick();
				}
			};
		}
		ActionMap amap = dialog.getRootPane().getActionMap();
		amap.put("Close", action);
	}
	
	private boolean _bOK = false;
	private JDialog _dialog;
	private JButton _btnOK;
	private JButton _btnCancel;
	
	public DialogCloser(final JDialog dialog) {
		this(dialog, false, false);
	}
	
	/**
	 * bDefault makes Enter press OK. bCancel binds Escape to the same action as the Cancel button,
	 * replacing any earlier "Close" binding on the root pane.
	 */
	public DialogCloser(final JDialog dialog, boolean bDefault, boolean bCancel) {
		super(new FlowLayout());
		_dialog = dialog;

		ResourceBundle bundle = ResourceBundle.getBundle("com.pelvonia.gui.resource.Resource");
		_btnOK = new JButton(bundle.getString("Common.OK"));
		_btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// _bOK is set only when canClose allows it. A vetoed OK leaves the dialog open and
				// isOK unchanged.
				if (canClose()) {
					_bOK = true;
					_dialog.setVisible(false);
				}
			}
		});
		
		Action cancelAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Cancel and Escape always reset _bOK to false, even after an earlier OK.
				_bOK = false;
				_dialog.setVisible(false);
			}
		};
		
		_btnCancel = new JButton(bundle.getString("Common.CANCEL"));
		_btnCancel.addActionListener(cancelAction);
		
		add(_btnOK);
		add(_btnCancel);

		if (bDefault) {
			dialog.getRootPane().setDefaultButton(_btnOK);
		}
		
		if (bCancel) {
			InputMap imap = dialog.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
			ActionMap amap = dialog.getRootPane().getActionMap();
			amap.put("Close",cancelAction);
		}
	}

	public boolean isOK() {
		return _bOK;
	}
	
	/**
	 * Default always allows OK. Override to validate input before the dialog closes.
	 */
	protected boolean canClose() {
		return true;
	}
	
	public JButton getOKButton() {
		return _btnOK;
	}

	public JButton getCancelButton() {
		return _btnCancel;
	}
}
