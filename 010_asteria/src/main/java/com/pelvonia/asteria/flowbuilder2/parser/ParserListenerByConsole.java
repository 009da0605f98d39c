/*
 * Parser listener that prints each warning or error message to standard output with its level
 * prefix.
 */
package com.pelvonia.asteria.flowbuilder2.parser;

import com.pelvonia.asteria.flowbuilder2.event.ParserEvent;
import com.pelvonia.asteria.flowbuilder2.event.ParserListener;

public class ParserListenerByConsole implements ParserListener
{
	public void onWarning(ParserEvent e)
	{
		System.out.println("WARN: "  + e.getMessage());
	}

	public void onError(ParserEvent e)
	{
		System.out.println("ERROR: " + e.getMessage());
	}
}
