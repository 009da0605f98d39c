/*
 * Modal dialog around a SearchPanel with OK and Cancel buttons. Because the dialog is modal, a
 * caller's setVisible(true) blocks until a button hides it, and isOK then tells which button
 * closed it. OK is enabled only while the search text is non-empty. It is also the default button,
 * so Enter triggers it, and Escape presses Cancel. init prepares the panel for a Context before
 * each showing, and a static holder lets one shared instance be stored and fetched.
 */
package com.pelvonia.asteria.flowbuilder2.search;

import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.util.TextHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

//////////////////////////////////////////////////////////////////////
//
// SearchDialog class
//
//////////////////////////////////////////////////////////////////////
public class SearchDialog extends JDialog
{
	private static SearchDialog INSTANCE = null;
	
	public static SearchDialog getInstance() { return INSTANCE; }
	public static void setInstance( SearchDialog dlg ) { INSTANCE = dlg; }
	
	/**
	 * Set only by the two buttons and reset by init, so a result from an earlier showing does not
	 * carry over.
	 */
	private boolean _bOK = false;
	private SearchPanel _panel;
	private JButton _btnOK = new JButton(UI.OK);
	private JButton _btnCancel = new JButton(UI.CANCEL);
	
	public SearchDialog(Frame frame, String title, int xfpVersion) {
		super(frame, title, true);
		this.setResizable(false);

		_panel = new SearchPanel(xfpVersion);
		this.getContentPane().add(_panel);
		
		JPanel pnlFoot = new JPanel(new FlowLayout());
		pnlFoot.add( _btnOK );
		pnlFoot.add( _btnCancel );
		this.getContentPane().add(pnlFoot, BorderLayout.SOUTH );
		
		_btnOK.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_bOK = true;
				// The combo item lists are updated only on OK; Cancel leaves them unchanged.
				_panel.updateComboItems();
				SearchDialog.this.setVisible(false);
			}
		});
		_btnCancel.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_bOK = false;
				SearchDialog.this.setVisible(false);
			}
		});
		
		this.getRootPane().setDefaultButton(_btnOK);
		
		InputMap imap = this.getRootPane().getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
		imap.put( KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close" );
		
		ActionMap amap = this.getRootPane().getActionMap();
		amap.put( "Close", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Escape goes through doClick so it follows exactly the same path as pressing
				// Cancel.
				_btnCancel.doClick();
			}
		}
		);
		
		Component editor = _panel.getSearchStringComboBox().getEditor().getEditorComponent();
		// The text-change listener is attached only when the combo editor is a JTextField;
		// otherwise the OK state changes only in init.
		if( editor instanceof JTextField )
		((JTextField)editor).getDocument().addDocumentListener( new TextHandler() {
			public void textChanged(String str) {
				_btnOK.setEnabled( str != null && str.length() > 0 );
				
			}
		});
	}
	
	public void init( Context c ) {
		// The search string is read before the panel is initialised, and the OK button's enabled
		// state is set from that string.
		String str = _panel.getSearchString();
		_panel.init(c);
		_btnOK.setEnabled( str != null && str.length() > 0 );
		_bOK = false;
	}
	
	public boolean isOK() {
		return _bOK;
	}
	
	public SearchPanel getSearchPanel() { return _panel; }
}
