/*
 * Hidden diagnostic command that reports where this class's loader finds a named class. It turns
 * the dotted name into a resource path, e.g. com.foo.Bar becomes com/foo/Bar.class, and returns
 * the resource URL or a "Class not found" failure. main runs the same lookup from the command
 * line.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.ArgumentCountException;
import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;

import java.net.URL;

public class ShowLib extends Command {
	
	public ShowLib() {
		this("showlib");
	}

	public ShowLib(String name) {
		super(name);
		setHelp("Show class loading path");
		setUsage(getName() + " CLASSNAME");
	}

	public boolean isHidden() {
		return true;
	}

	public CommandResponse run(String cmd, String[] args) throws CommandException {
		// Exactly one class name is required; any other count throws, rather than answering with a
		// failed response.
		if (args.length != 1) {
			throw new ArgumentCountException(args);
		}
		String className= args[0].replace('.', '/') + ".class";
		URL url= getClass().getClassLoader().getResource(className);
		if (url == null) {
			return new CommandResponse("Class not found: " + args[0], false);
		}
		return new CommandResponse(url.toString());
	}

	public static void main(String[] args) throws CommandException {
		// The command name is passed as null because run only reads args.
		CommandResponse res= new ShowLib().run(null, args);
		System.out.println(res.getMessage());
	}

}
