package com.pelvonia.asteria.gui.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * MessageDialog variant whose message is a caller-built component instead of plain text. The
 * titles are those of MessageDialog.
 */
public class CustomableMessageDialog extends MessageDialog
{
	private static final String ERROR_DIALOG_TITLE =
		ResourceBundle.getBundle( "com.pelvonia.asteria.gui.resource.Resource" ).getString( "MessageDialog.ERROR_TITLE" );

	/**
	 * Shows the given component in an error dialog and waits for the user.
	 */
	public static void showError( Component message ) {
		JOptionPane.showMessageDialog( getOwnerComponent(), message, ERROR_DIALOG_TITLE + getApplicationName(), JOptionPane.ERROR_MESSAGE );
	}

	/**
	 * A short message on top and the detail text below it in a read-only, scrollable area.
	 */
	public static class ErrorDetailPanel extends JPanel
	{
		private static final long serialVersionUID = 1L;

		public ErrorDetailPanel( String message, String detail ) {
			super( new BorderLayout( 5, 5 ) );
			add( new JLabel( message ), BorderLayout.NORTH );
			JTextArea detailArea = new JTextArea( detail );
			detailArea.setEditable( false );
			detailArea.setLineWrap( true );
			detailArea.setWrapStyleWord( true );
			detailArea.setCaretPosition( 0 );
			JScrollPane scrollPane = new JScrollPane( detailArea );
			scrollPane.setPreferredSize( new Dimension( 400, 150 ) );
			scrollPane.setBorder( BorderFactory.createEtchedBorder() );
			add( scrollPane, BorderLayout.CENTER );
		}
	}
}
