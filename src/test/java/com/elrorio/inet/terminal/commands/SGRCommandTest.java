/*
 * Checks that an SGR reset, parameter 0, run after parameters 1, 31 and 44 set bold and colours,
 * brings the terminal's cell attributes back to their defaults, colours included.
 */
package com.elrorio.inet.terminal.commands;

import static org.junit.Assert.assertEquals;

import com.elrorio.inet.terminal.CellAttributes;
import com.elrorio.inet.terminal.Terminal;

import org.junit.Test;

public class SGRCommandTest {
	@Test
	public void resetClearsColoursToo() {
		Terminal terminal = new Terminal();
		SGRCommand.getInstance().execute(new int[] {1, 31, 44}, terminal);
		SGRCommand.getInstance().execute(new int[] {0}, terminal);
		assertEquals(CellAttributes.DEFAULT, terminal.getCellAttributes());
	}
}
