package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;

/**
 * Runs the command stored under APPLICATION_KEY as an external process.
 */
public class ExternalAppAction extends AbstractAction {
	/** Key **/
	public static final String APPLICATION_KEY = "Application";
	
	public ExternalAppAction() { }
	
	public ExternalAppAction(String command) {
		this(command, null);
	}
	
	public ExternalAppAction(String command, String icon) {
		putValue(APPLICATION_KEY, command);
		if (icon != null && !icon.isEmpty()) {
			putValue(SMALL_ICON, IconConstants.getImageIcon(icon));
		}
	}

	/**
	 * Runs the program's main class in a JVM of its own, as its launcher does: this JVM's java,
	 * class path and user folder.
	 */
	public ExternalAppAction(Class<?> mainClass, String icon) {
		this((String) null, icon);
		putValue(APPLICATION_KEY, new String[] {new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"), mainClass.getName()});
	}
	
	public void actionPerformed(ActionEvent e) {
		Object command = getValue(APPLICATION_KEY);
		// The no-argument constructor leaves no command, so the action then does nothing.
		if (command == null) {
			return;
		}
		
		// Passed as a single array element, the whole string is one program path and is not split
		// on spaces; a main class comes as its whole java command.
		String commandArray[] = (command instanceof String[]) ? (String[]) command : new String[] {(String) command};
		try {
			Runtime.getRuntime().exec(commandArray);
		} catch(IOException ex) {
			ex.printStackTrace();
		}
	}
}
