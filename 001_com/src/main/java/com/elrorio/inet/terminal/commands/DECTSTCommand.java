/*
 * Executing does nothing. Sending writes a sequence ending in 'y' whose first parameter is fixed
 * at 2.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class DECTSTCommand implements ControlCommand {

	public static final String CANONICAL_FORM = "\u001B[y";
	private static final DECTSTCommand INSTANCE = new DECTSTCommand();

	public static DECTSTCommand getInstance() {
		return INSTANCE;
	}

	private DECTSTCommand() {
	}

	public void execute(int[] params, Terminal terminal) {
	}

	public void send(int[] params, Terminal terminal) {
		if (params == null || params.length == 0) {
			// Without parameters the trailing value is 0.
			terminal.send("\u001B[2;0y");
		} else {
			// Caller parameters follow the fixed '2;' prefix, so {1} gives escape, '[2;1y' and {1,
			// 4} gives escape, '[2;1;4y'.
			StringBuffer b = new StringBuffer("\u001B[2;");
			for (int i = 0; i < params.length; i++) {
				b.append(params[i]);
				if (i < params.length - 1) {
					b.append(';');
				}
			}
			b.append('y');
			terminal.send(b.toString());
		}
	}

}
