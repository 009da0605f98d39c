/*
 * Executing this command calls Screen.erase with the last row and column, as code 0 of the
 * bracketed erase does, and sending it writes escape then 'J'. Parameters are ignored.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

public class EESCommand implements ControlCommand {
	public static final String CANONICAL_FORM = "\u001BJ";
	private static final EESCommand INSTANCE = new EESCommand();

	public static EESCommand getInstance() {
		return INSTANCE;
	}

	private EESCommand() {
	}

	public void execute(int[] params, Terminal terminal) {
		Screen s = terminal.getScreen();
		s.erase(s.getMaxRow(), s.getMaxCol());
	}

	public void send(int[] params, Terminal terminal) {
		terminal.send(CANONICAL_FORM);
	}
}
