/*
 * Executing this command sends back the fixed sequence escape, '/Z', and sending it writes escape
 * then 'Z'. Parameters are ignored both ways.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class DECIDCommand implements ControlCommand {

	public static final String CANONICAL_FORM = "\u001BZ";
	private static final DECIDCommand INSTANCE = new DECIDCommand();

	public static DECIDCommand getInstance() {
		return INSTANCE;
	}

	private DECIDCommand() {
	}

	public void execute(int[] params, Terminal terminal) {
		terminal.send("\u001B/Z");
	}

	public void send(int[] params, Terminal terminal) {
		terminal.send(CANONICAL_FORM);
	}

}
