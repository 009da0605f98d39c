/*
 * Empty abstract base shared by the command classes; it adds no state.
 */
package com.pelvonia.asteria.vc.command;

public abstract class AbstractCommand implements Command {

	private static final long serialVersionUID = 7821100165955720420L;

	public AbstractCommand() {
		super();
	}
}
