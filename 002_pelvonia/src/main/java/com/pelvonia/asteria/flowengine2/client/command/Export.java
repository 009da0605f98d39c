/*
 * Writes the server's trigger definitions to a local XML file as a console command. The run method
 * checks the owner's login, turns the argument into a file through the FlowControl owner, asks a
 * fresh FlowDeployClient for the exported DOM and saves it, reporting the saved location or any
 * IOException text.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;

public class Export extends Command {

	
	private static final CommandInfo mf = CommandInfo.getInstance();

	public Export() {
		this("export");
	}

	public Export(String name) {
		super(name);
		setHelp(mf.getMessage(44));
		setUsage(getName() + " exportfilename");
	}


	public CommandResponse run(String cmd, String args[])
		throws CommandException
	{
		FlowControl owner = (FlowControl) getOwner();
		// Each deploy call needs the shared session, so an unauthenticated tool gets the shared
		// not-logged-in response before any argument checks.
		if ( !owner.isLogined() )
			return FlowControl.NOT_LOGINED;
		if ( args.length != 1 )
			return new CommandResponse(getUsage(), false);
		String filename = args[0];
		// Only a name with no dot anywhere gets the default extension: "triggers" becomes
		// "triggers.xml", while "a.b/out" is kept as typed.
		if ( filename.indexOf('.') == -1 )
			filename += ".xml";
		File f = owner.getFile(filename);
		try {
			FlowDeployClient client = owner.getDeployClient();
			Document doc = client.exportTriggers();
			DOMUtil.saveToFile(doc, f, true);
			// The success message carries the canonical path, so the user sees where a relative
			// name actually resolved.
			String msg = mf.getMessage(1001, f.getCanonicalPath());
			return new CommandResponse(msg);
		} catch (IOException e) {
			return new CommandResponse(e.getMessage(), false);
		}
	}
}
