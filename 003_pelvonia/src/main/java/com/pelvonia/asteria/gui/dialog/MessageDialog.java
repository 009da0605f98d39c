package com.pelvonia.asteria.gui.dialog;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Static helpers over JOptionPane. Each dialog installs a key dispatcher for as long as it is
 * open, and takes its title from the resource bundle plus the application name.
 */
public class MessageDialog extends JOptionPane
{
	//--------------------------------------------------------------------------
	// Message constants
	//--------------------------------------------------------------------------
	private static final String SOAP_MESSAGE_PREFIX =
												"Exception from service object:";
	private static final String ERROR_DIALOG_TITLE;
	private static final String WARNING_DIALOG_TITLE;								// dialog title prefixes
	private static final String INFO_DIALOG_TITLE;
	private static String _appname = "ASTERIA";										// application name appended to the dialog titles

	//--------------------------------------------------------------------------
	// Owner of the dialogs
	//--------------------------------------------------------------------------
	private static Component _ownerComponent = null;								// parent component of the dialogs

	//--------------------------------------------------------------------------
	// Arrow keys move the focus; Y and N are sent with Alt so they act as mnemonics
	//--------------------------------------------------------------------------
	private static KeyEventDispatcher _dispatcher;

	//--------------------------------------------------------------------------
	// Dialog titles are read from the resource bundle
	//--------------------------------------------------------------------------
	static
	{
		// A missing bundle or key throws MissingResourceException here, and the class then fails
		// to initialize.
		ResourceBundle bundle =	ResourceBundle.getBundle( "com.pelvonia.asteria.gui.resource.Resource" );
		ERROR_DIALOG_TITLE	 = bundle.getString( "MessageDialog.ERROR_TITLE" );
		WARNING_DIALOG_TITLE = bundle.getString( "MessageDialog.WARNING_TITLE" );
		INFO_DIALOG_TITLE	 = bundle.getString( "MessageDialog.INFO_TITLE" );
		_dispatcher = new KeyEventDispatcher()
		{
			@Override
			public boolean dispatchKeyEvent( KeyEvent e ) {
				// Only KEY_PRESSED is changed. Typed and released events pass through untouched.
				if ( e.getID() == KeyEvent.KEY_PRESSED ) {
					if ( e.getKeyCode() == KeyEvent.VK_RIGHT ) {
						KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
						// Returning true marks the arrow key as handled, so the focused button
						// never sees it.
						return true;
					}
					else if ( e.getKeyCode() == KeyEvent.VK_LEFT ) {
						KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
						return true;
					}
					else if ( e.getKeyCode() == KeyEvent.VK_Y || e.getKeyCode() == KeyEvent.VK_N ) {
						// The event is replaced by a copy that keeps its source, time, key code
						// and char but carries the modifier mask 0x200.
						e = new KeyEvent( (Component)e.getSource(), e.getID(), e.getWhen(), 0x200, e.getKeyCode(), e.getKeyChar() );
					}
				}

				// The event, original or replaced, is handed to the focus manager directly. Its
				// result decides whether the key counts as handled.
				return KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent( e );
			}
		};
	}

	//--------------------------------------------------------------------------
	// Gets or sets the application name shown in the dialog titles
	//--------------------------------------------------------------------------
	public static String getApplicationName() {
		return _appname;
	}
	public static void setApplicationName( String appname ) {
		_appname = appname;
	}

	//--------------------------------------------------------------------------
	// Gets or sets the owner component of the dialogs
	//--------------------------------------------------------------------------
	public static Component getOwnerComponent() {
		return _ownerComponent;
	}
	public static void setOwnerComponent( Component component ) {
		_ownerComponent = component;
	}

	//--------------------------------------------------------------------------
	// Shows an error message and waits for the user
	//--------------------------------------------------------------------------
	public static void showError( String message ) {
		// The dispatcher is added before the modal call and removed in finally. Arrow keys
		// therefore move focus only while a dialog is open, even if showing it throws.
		prepare();
		try {
			// The title is the bundle prefix followed directly by the application name. A null
			// owner lets JOptionPane choose its default frame.
			JOptionPane.showMessageDialog( _ownerComponent, message, ERROR_DIALOG_TITLE+_appname, JOptionPane.ERROR_MESSAGE );
		}
		finally {
			cleanup();
		}
	}

	//--------------------------------------------------------------------------
	// Shows a warning message and waits for the user
	//--------------------------------------------------------------------------
	public static void showWarning( String message ) {
		prepare();
		try {
			JOptionPane.showMessageDialog( _ownerComponent, message, WARNING_DIALOG_TITLE+_appname, JOptionPane.WARNING_MESSAGE );
		}
		finally {
			cleanup();
		}
	}

	//--------------------------------------------------------------------------
	// Shows an information message and waits for the user
	//--------------------------------------------------------------------------
	public static void showMessage( String message ) {
		prepare();
		try {
			JOptionPane.showMessageDialog( _ownerComponent, message, INFO_DIALOG_TITLE+_appname, JOptionPane.INFORMATION_MESSAGE );
		}
		finally {
			cleanup();
		}
	}

	//--------------------------------------------------------------------------
	// Shows a confirmation dialog and returns the chosen option
	//--------------------------------------------------------------------------
	public static int showConfirm( String message, int optionType  ) {
		prepare();
		try {
			// Unlike the message dialogs, the title is only the application name.
			return JOptionPane.showConfirmDialog( _ownerComponent, message, _appname, optionType );
		}
		finally {
			cleanup();
		}
	}

	//--------------------------------------------------------------------------
	// Shows the message of an exception as an error
	//--------------------------------------------------------------------------
	public static void showError( Exception e ) {
		showError( getMessage( e ) );
	}

	//--------------------------------------------------------------------------
	// Returns the message of an exception, without the SOAP service prefix
	//--------------------------------------------------------------------------
	public static String getMessage( Exception e ) {
		// With no message, the exception's toString is shown and its stack trace is printed.
		String message = e.getMessage();
		if ( message == null ) {
			e.printStackTrace();
			message = e.toString();
		}
		// Only the text after the last prefix is kept. For example, "X: Exception from service
		// object: Disk full" becomes "Disk full".
		int idx = message.lastIndexOf( SOAP_MESSAGE_PREFIX );
		if ( idx != -1 ) {
			message = message.substring( idx + SOAP_MESSAGE_PREFIX.length() ).trim();
			// A remote side that sent no message leaves "null". That text is still returned; the
			// trace is only printed.
			if ( "null".equals( message ) ) {
				e.printStackTrace();
			}
		}
		return message;
	}

	//--------------------------------------------------------------------------
	// Registers the key dispatcher before a dialog is shown
	//--------------------------------------------------------------------------
	private static void prepare() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( _dispatcher );
	}

	//--------------------------------------------------------------------------
	// Removes the key dispatcher after a dialog is closed
	//--------------------------------------------------------------------------
	private static void cleanup() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( _dispatcher );
	}
}
