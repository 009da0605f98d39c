/*
 * Sets the screen's top and bottom margins from parameters when executed, and writes the bracketed
 * sequence ending in 'r' when sent.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

public class DECSTBMCommand implements ControlCommand {

	public static final String CANONICAL_FORM = "\u001B[r";
	private static final DECSTBMCommand INSTANCE = new DECSTBMCommand();

	public static DECSTBMCommand getInstance() {
		return INSTANCE;
	}

	private DECSTBMCommand() {}

	public void execute(int[] params, Terminal terminal) {
		Screen s = terminal.getScreen();
		// With no parameters the margins span row 1 to the screen's last row.
		if (params == null || params.length == 0) {
			s.setMargins(1, s.getMaxRow());
		} else {
			// A top of 0 becomes 1, and a missing or 0 bottom becomes the last row. On a 24-row
			// screen, {0, 0} and {1} both give margins 1 to 24, while {3, 20} passes through
			// unchanged.
			int upper = params[0] == 0 ? 1 : params[0];
			int bottom = s.getMaxRow();
			if (params.length > 1) {
				bottom = params[1] == 0 ? s.getMaxRow() : params[1];
			}
			s.setMargins(upper, bottom);
		}
	}

	public void send(int[] params, Terminal terminal) {
		if (params == null || params.length == 0) {
			terminal.send(CANONICAL_FORM);
		} else {
			StringBuffer b = new StringBuffer("\u001B[");
			// Parameters are joined with ';', so {3, 20} is sent as escape, '[3;20r'.
			for (int i = 0; i < params.length; i++) {
				b.append(params[i]);
				if (i < params.length - 1) {
					b.append(';');
				}
			}
			b.append('r');
			terminal.send(b.toString());
		}
	}

}
