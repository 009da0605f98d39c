/*
 * Builds the single VT52 command table: a set named VT52 that maps two-character sequences, the
 * escape character followed by one letter or '<', to shared command singletons. The table is
 * filled once, in the private constructor, and callers reach it only through getInstance.
 */
package com.elrorio.inet.terminal;

import com.elrorio.inet.terminal.commands.AMCommand;
import com.elrorio.inet.terminal.commands.ANSICommand;
import com.elrorio.inet.terminal.commands.CUBCommand;
import com.elrorio.inet.terminal.commands.CUDCommand;
import com.elrorio.inet.terminal.commands.CUFCommand;
import com.elrorio.inet.terminal.commands.CUHCommand;
import com.elrorio.inet.terminal.commands.CUUCommand;
import com.elrorio.inet.terminal.commands.DECIDCommand;
import com.elrorio.inet.terminal.commands.EELCommand;
import com.elrorio.inet.terminal.commands.EESCommand;
import com.elrorio.inet.terminal.commands.GMCommand;
import com.elrorio.inet.terminal.commands.RICommand;

public class VT52Set extends CommandSet {

	private static final String NAME = "VT52";

	/**
	 * Created eagerly when the class initialises, so the table is complete before getInstance can
	 * return it.
	 */
	private static final VT52Set INSTANCE = new VT52Set();

	public static VT52Set getInstance() {
		return INSTANCE;
	}

	private VT52Set() {
		super(NAME);
		// The cursor commands here move one step when they get no parameters.
		addCommand("\u001BA", CUUCommand.getInstance());
		addCommand("\u001BB", CUDCommand.getInstance());
		addCommand("\u001BC", CUFCommand.getInstance());
		addCommand("\u001BD", CUBCommand.getInstance());
		addCommand("\u001BZ", DECIDCommand.getInstance());
		addCommand("\u001BF", GMCommand.getInstance());
		addCommand("\u001BG", AMCommand.getInstance());
		addCommand("\u001BH", CUHCommand.getInstance());
		addCommand("\u001BI", RICommand.getInstance());
		addCommand("\u001BJ", EESCommand.getInstance());
		addCommand("\u001BK", EELCommand.getInstance());
		// Escape followed by '<' leaves this set, because its command switches the terminal to the
		// VT100 set.
		addCommand("\u001B<", ANSICommand.getInstance());
	}
}
