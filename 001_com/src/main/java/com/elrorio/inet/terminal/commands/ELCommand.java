/*
 * Erase-in-line command: executing erases part of the current line once per parameter code, and
 * sending writes escape, '[', the codes joined by ';' and 'K'.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

public class ELCommand implements ControlCommand {

	public static final String CANONICAL_FORM = "\u001B[K";
	private static final ELCommand INSTANCE = new ELCommand();

	public static ELCommand getInstance() {
		return INSTANCE;
	}

	private ELCommand() {
	}

	public void execute(int[] params, Terminal terminal) {
		// No parameters act as code 0, which erases from the cursor to the end of the line.
		if (params == null || params.length == 0) {
			eraseLine(0, terminal);
		} else {
			for (int i = 0; i < params.length; i++) {
				eraseLine(params[i], terminal);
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
			b.append('K');
			terminal.send(b.toString());
		}
	}

	private void eraseLine(int code, Terminal terminal) {
		Screen s = terminal.getScreen();
		// The cursor column is read on each call. With the cursor at column 5 of 80, code 0 erases
		// 5 to 80, code 1 erases 1 to 5 and code 2 erases 1 to 80. Other codes do nothing.
		int col = s.getCursor().column();
		int maxCol = s.getMaxCol();
		switch (code) {
		case 0 :
			s.eraseLine(col, maxCol);
			break;
		case 1 :
			s.eraseLine(1, col);
			break;
		case 2 :
			s.eraseLine(1, maxCol);
			break;
		}
	}

}
