/*
 * Modal dialog that holds a VelocityPanel for editing a component's template settings, with a
 * DialogCloser button bar below it. Its canClose check stops the dialog from closing in file mode
 * while no filename is set, and shows an error instead. Callers read isOK and getPanel once the
 * dialog is hidden, then dispose it, which also releases the panel.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.gui.util.DialogCloser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;

class VelocityDialog extends JDialog {
	private static final long serialVersionUID = 4752341176529918387L;
	
	// ダイアログ閉じるときのOK値などを格納
	private DialogCloser _closer;

	private VelocityPanel _panel;
	
	public VelocityDialog(JFrame owner, final Flow flow, final Component c) {
		super(owner, c.getMetaData().getResource(VelocityEditor.VELOCITY_EDITOR), true);

		// コンポーネントに対応
		_panel = new VelocityPanel(flow, c);
		
		_closer = new DialogCloser(this, true, true) {
			private static final long serialVersionUID = -4973560056079557746L;

			protected boolean canClose() {
				String filepath = _panel.getFilePath();
				// Inline mode skips the check; otherwise a null or empty path shows the
				// FILENAME_NOT_SET resource message and keeps the dialog open.
				if (!_panel.isInline() && (filepath == null || filepath.length() == 0)) {
					String msg = c.getMetaData().getResource(VelocityEditor.FILENAME_NOT_SET);
					MessageDialog.showError(msg);
					return false;
				}
				return true;
			}
		};
		
		getContentPane().add(_panel);
		getContentPane().add(_closer, BorderLayout.SOUTH);
		this.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				_panel.setDividerLocation(0.6);
			}
		});
		
		setPreferredSize(new Dimension(800, 600));
		pack();
		setLocationRelativeTo(owner);
	}
	
	/**
	 * Disabling OK means a read-only dialog cannot be confirmed; isEditable reads the same button
	 * state back.
	 */
	public void setEditable(boolean b) {
		_closer.getOKButton().setEnabled(b);
	}
	
	public boolean isEditable() {
		return _closer.getOKButton().isEnabled();
	}
	
	public void displse() {
		_panel.release();
		super.dispose();
	}
	
	@Override
	public void dispose() {
		displse();
	}
	
	public boolean isOK() {
		return _closer.isOK();
	}
	
	public VelocityPanel getPanel() {
		return _panel;
	}
}
