/*
 * Device status command: executing answers each requested status code in turn, and sending writes
 * the request with its codes joined by ';' before 'n'. Code 6 is answered by reusing the cursor
 * position report command.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class DSRCommand implements ControlCommand {

	public static final String CANONICAL_FORM = "\u001B[n";
	private static final DSRCommand INSTANCE = new DSRCommand();

	public static DSRCommand getInstance() {
		return INSTANCE;
	}

	private DSRCommand() {}

	public void execute(int[] params, Terminal terminal) {
		// Null or empty parameters produce no reply at all, while {5, 6} produces two replies in
		// that order.
		if (params != null && params.length > 0) {
			for(int i = 0; i < params.length; i++) {
				reportStatus(params[i], terminal);
			}
		}
	}

	public void send(int[] params, Terminal terminal) {
		if (params == null || params.length == 0)
			terminal.send(CANONICAL_FORM);
		else {
			StringBuffer b = new StringBuffer("\u001B[");
			for (int i = 0; i < params.length; i++) {
				b.append(params[i]);
				if (i < params.length - 1) {
					b.append(';');
				}
			}
			b.append('n');
			terminal.send(b.toString());
		}
	}

	private void reportStatus(int code, Terminal terminal) {
		// Codes other than 5 and 6 are skipped silently. Code 6 passes null, so the report is
		// built from the cursor alone.
		switch(code) {
		case 5 :
			terminal.send("\u001B[0n");
			break;
		case 6 :
			com.elrorio.inet.terminal.commands.CPRCommand.getInstance().send(null, terminal);
			break;
		}
	}

}
