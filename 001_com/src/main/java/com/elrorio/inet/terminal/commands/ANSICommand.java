/*
 * Executing this command replaces the terminal's command set with the VT100 set, so later
 * sequences are looked up there. Sending it writes escape then '<', and any parameters are
 * ignored.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;
import com.elrorio.inet.terminal.VT100Set;

public class ANSICommand implements ControlCommand {

	public static final String CANONICAL_FORM = "\u001B<";
	private static final ANSICommand INSTANCE = new ANSICommand();

	public static ANSICommand getInstance() {
		return INSTANCE;
	}

	private ANSICommand() {
	}

	public void execute(int[] params, Terminal terminal) {
		terminal.setCommandSet(VT100Set.getInstance());
	}

	public void send(int[] params, Terminal terminal) {
		terminal.send(CANONICAL_FORM);
	}
}
