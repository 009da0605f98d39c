/*
 * Defines eleven extra priorities, INFO0 to INFO10. Each is printed as INFO with syslog value 6,
 * and their numeric levels step down by one from 20000 to 19990. The two deprecated toPriority
 * methods map a name or a number to one of these constants and pass anything else to
 * Level.toLevel, so the extra values sit alongside the standard levels.
 */
package com.pelvonia.asteria.log;

import com.pelvonia.log.Level;
import com.pelvonia.log.Priority;

public class APriority extends Priority {

	/**
	 * INFO0 has the largest value and INFO10 the smallest. Because the values differ, the int
	 * lookup below can tell them apart even though all share the name INFO.
	 */
	private final static int INFO0_INT = 20000;
	private final static int INFO1_INT = 19999;
	private final static int INFO2_INT = 19998;
	private final static int INFO3_INT = 19997;
	private final static int INFO4_INT = 19996;
	private final static int INFO5_INT = 19995;
	private final static int INFO6_INT = 19994;
	private final static int INFO7_INT = 19993;
	private final static int INFO8_INT = 19992;
	private final static int INFO9_INT = 19991;
	private final static int INFO10_INT = 19990;

	/**
	 * All eleven share the label INFO, so formatted output does not show which one was used.
	 */
	public final static APriority INFO0 = new APriority(INFO0_INT, "INFO", 6);
	public final static APriority INFO1 = new APriority(INFO1_INT, "INFO", 6);
	public final static APriority INFO2 = new APriority(INFO2_INT, "INFO", 6);
	public final static APriority INFO3 = new APriority(INFO3_INT, "INFO", 6);
	public final static APriority INFO4 = new APriority(INFO4_INT, "INFO", 6);
	public final static APriority INFO5 = new APriority(INFO5_INT, "INFO", 6);
	public final static APriority INFO6 = new APriority(INFO6_INT, "INFO", 6);
	public final static APriority INFO7 = new APriority(INFO7_INT, "INFO", 6);
	public final static APriority INFO8 = new APriority(INFO8_INT, "INFO", 6);
	public final static APriority INFO9 = new APriority(INFO9_INT, "INFO", 6);
	public final static APriority INFO10 = new APriority(INFO10_INT, "INFO", 6);

	/**
	 * Protected, so only this class and its subclasses create instances; the public constants are
	 * what the lookups return.
	 */
	protected APriority(int level, String s, int syslogEquiv) {
		super(level, s, syslogEquiv);
	}

	/** @deprecated */
	@Deprecated
	public static Priority toPriority(String s, Priority def) {
		// A null name returns the caller's default unchanged.
		if (s == null)
			return def;
		// Upper-casing makes the match ignore case, so info3 and INFO3 both give INFO3.
		String ss = s.toUpperCase();
		if (ss.equals("INFO0"))
			return INFO0;
		if (ss.equals("INFO1"))
			return INFO1;
		if (ss.equals("INFO2"))
			return INFO2;
		if (ss.equals("INFO3"))
			return INFO3;
		if (ss.equals("INFO4"))
			return INFO4;
		if (ss.equals("INFO5"))
			return INFO5;
		if (ss.equals("INFO6"))
			return INFO6;
		if (ss.equals("INFO7"))
			return INFO7;
		if (ss.equals("INFO8"))
			return INFO8;
		if (ss.equals("INFO9"))
			return INFO9;
		// Names other than INFO0 to INFO10, including plain INFO, fall through to Level.toLevel,
		// with def cast to Level.
		if (ss.equals("INFO10"))
			return INFO10;
		else
			return Level.toLevel(s, (Level) def);
	}

	/** @deprecated */
	@Deprecated
	public static Priority toPriority(int i) throws IllegalArgumentException {
		// Switches on the constant values, so 19997 returns INFO3; any other number, such as
		// 20001, is passed to Level.toLevel.
		switch (i) {
		case INFO0_INT:
			return INFO0;
		case INFO1_INT:
			return INFO1;
		case INFO2_INT:
			return INFO2;
		case INFO3_INT:
			return INFO3;
		case INFO4_INT:
			return INFO4;
		case INFO5_INT:
			return INFO5;
		case INFO6_INT:
			return INFO6;
		case INFO7_INT:
			return INFO7;
		case INFO8_INT:
			return INFO8;
		case INFO9_INT:
			return INFO9;
		case INFO10_INT:
			return INFO10;
		default:
			return Level.toLevel(i);
		}
	}

}
