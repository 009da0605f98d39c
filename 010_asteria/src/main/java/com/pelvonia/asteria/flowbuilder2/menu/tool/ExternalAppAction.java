package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.event.ActionEvent;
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
	
	public void actionPerformed(ActionEvent e) {
		String command = (String) getValue(APPLICATION_KEY);
		// The no-argument constructor leaves no command, so the action then does nothing.
		if (command == null) {
			return;
		}
		
		// Passed as a single array element, the whole string is one program path and is not split
		// on spaces.
		String commandArray[] = new String[1];
		commandArray[0] = command;
		try {
			Runtime.getRuntime().exec(commandArray);
		} catch(IOException ex) {
			ex.printStackTrace();
		}
	}
}
