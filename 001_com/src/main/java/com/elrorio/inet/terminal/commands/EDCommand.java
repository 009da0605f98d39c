/*
 * Erase command: executing runs one erase per parameter, and sending writes escape, '[', the codes
 * joined by ';' and 'J'. Each code picks which Screen.erase call is made.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

public class EDCommand implements ControlCommand {

	public static final String CANONICAL_FORM = "\u001B[J";
	private static final EDCommand INSTANCE = new EDCommand();

	public static EDCommand getInstance() {
		return INSTANCE;
	}

	private EDCommand() {
	}

	public void execute(int[] params, Terminal terminal) {
		// No parameters act as code 0, and {1, 2} runs code 1 and then code 2.
		if (params == null || params.length == 0) {
			erase(0, terminal);
		} else {
			for (int i = 0; i < params.length; i++) {
				erase(params[i], terminal);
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
			b.append('J');
			terminal.send(b.toString());
		}
	}

	private void erase(int code, Terminal terminal) {
		Screen s = terminal.getScreen();
		// Code 0 passes the last row and column, code 1 passes row 1, column 1, and code 2 calls
		// the no-argument form. Any other code erases nothing.
		switch (code) {
		case 0 :
			s.erase(s.getMaxRow(), s.getMaxCol());
			break;
		case 1 :
			s.erase(1, 1);
			break;
		case 2 :
			s.erase();
			break;
		}
	}
}
