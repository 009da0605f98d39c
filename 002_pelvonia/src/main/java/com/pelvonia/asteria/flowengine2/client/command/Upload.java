/*
 * Sends a local file to the server through an ExternalFileClient built on the owner's admin
 * client. The local path is resolved by the owner. The server-side name is the optional second
 * argument and otherwise the local file's own name. An upload I/O error is returned as a failed
 * response.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.ArgumentCountException;
import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;
import com.pelvonia.asteria.repository.client.ExternalFileClient;
import com.pelvonia.asteria.repository.client.FileClient;

import java.io.File;
import java.io.IOException;

public class Upload extends Command {
	
	private static final CommandInfo messages= CommandInfo.getInstance();

	public Upload() {
		this("upload");
	}

	public Upload(String name) {
		super(name);
		
		setHelp(messages.getMessage(2));
		setUsage(getName() + " FILENAME [SERVERFILENAME]");
	}

	public CommandResponse run(String cmd, String[] args) throws CommandException {
		// One or two arguments are required; any other count throws ArgumentCountException.
		if (args.length != 1 && args.length != 2) {
			throw new ArgumentCountException(args);
		}
		FlowControl owner= (FlowControl)getOwner();
		
		File file= owner.getFile(args[0]);

		String uploadname= null;
		if (args.length == 2) {
			uploadname= args[1];
		} else {
			// Without SERVERFILENAME the local name without its directory is used, so "upload
			// dir/flow.xml" stores "flow.xml".
			uploadname= file.getName();
		}
		FileClient client= 
				new ExternalFileClient(owner.getAdminClient());
		try {
			client.upload(uploadname, file);
		} catch (IOException e) {
			return new CommandResponse(e.getMessage(), false);
		}
		return new CommandResponse();
	}
}
