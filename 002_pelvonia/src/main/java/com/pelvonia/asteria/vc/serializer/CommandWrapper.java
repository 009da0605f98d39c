/*
 * Wraps a single Command in a Serializable holder; the getter returns the same reference that was
 * passed to the constructor.
 */
package com.pelvonia.asteria.vc.serializer;

import com.pelvonia.asteria.vc.command.Command;

import java.io.Serializable;

public class CommandWrapper implements Serializable
{
	private static final long serialVersionUID = -5579442227019980324L;
	
	private Command _command;
	
	public CommandWrapper(Command c)
	{
		_command = c;
	}
	
	public Command getCommand()
	{
		return _command;
	}
}
