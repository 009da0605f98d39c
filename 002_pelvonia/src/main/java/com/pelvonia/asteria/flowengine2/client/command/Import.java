/*
 * Implements an import command that reads an export file, parses it as an XML document and passes
 * it to the deploy client's importTriggers with two option codes taken from the flags. The owner
 * must be a logged-in FlowControl. A failed login check or bad arguments return early, and parse
 * or I/O failures come back as failed responses. The result's detail messages are joined into the
 * response text.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.flowengine2.interfaces.ImportResult;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;

public class Import extends Command {

    private static final String OP_REMOVE_PROJECT = "-r";

    private static final String OP_OVERWRITE = "-o";

    private static final String OP_ENABLE_ALL = "-ea";

    private static final String OP_DISABLE_ALL = "-da";

	private static final CommandInfo commandInfo = CommandInfo.getInstance();
	
	public Import() {
		this("import");
	}
	
	public Import(String name) {
		super(name);
		setHelp(commandInfo.getMessage(40));
		setUsage(getName()+" exportfilename [-r|-o] [-ea|-da]");
	}
	
    /**
     * Accepts one to three arguments: the file name, then at most one of -r/-o and at most one of
     * -ea/-da, in any order. A second flag from the same group, as in "a.xml -r -o", fails because
     * that group's flag is already set and the token reaches the final return false.
     */
    private boolean checkArgs(String[] args) {
        if ((args.length < 1) || (args.length > 3))
            return false;
        boolean bUpdateOp = false;
        boolean bEnableOp = false;
        for (int i = 1; i < args.length; i++) {
            String s = args[i];

            if (!bUpdateOp
                    && ((OP_REMOVE_PROJECT.equals(s)) || 
                    		(OP_OVERWRITE.equals(s)))) {
                bUpdateOp = true;
                continue;
            }

            if (!bEnableOp
                    && ((OP_ENABLE_ALL.equals(s)) || (OP_DISABLE_ALL.equals(s)))) {
                bEnableOp = true;
                continue;
            }

            return false;
        }
        return true;
    }

    /**
     * Returns 11 for -r, 13 for -o, and 12 when neither is given; checkArgs has already ensured
     * that at most one is present.
     */
    private int getUpdateOption(String[] args) {
        for (int i = 1; i < args.length; i++) {
            String s = args[i];

            if (OP_REMOVE_PROJECT.equals(s))
                return 11;
            if (OP_OVERWRITE.equals(s))
                return 13;
        }
        return 12;
    }

    /**
     * Uses the same scheme for enabling: 22 for -ea, 23 for -da, and 21 by default. For "a.xml -o
     * -da", the pair sent is 13 and 23.
     */
    private int getEnableOption(String[] args) {
        for (int i = 1; i < args.length; i++) {
            String s = args[i];

            if (OP_ENABLE_ALL.equals(s))
                return 22;
            if (OP_DISABLE_ALL.equals(s))
                return 23;
        }
        return 21;
    }

	public CommandResponse run(String cmd, String[] args) 
		throws CommandException {
		
        FlowControl owner = (FlowControl)getOwner();
        if (!owner.isLogined()) {
            return FlowControl.NOT_LOGINED;        	
        }
		
        if (!checkArgs(args))
            return new CommandResponse(getUsage(), false);

        File f = owner.getFile(args[0]);

        try {

	        Document doc = DOMUtil.newInstance().parse(f);
	
	        FlowDeployClient client = owner.getDeployClient();
	        
            int updateOp = getUpdateOption(args);
            int enableOp = getEnableOption(args);
            
            ImportResult ret = client.importTriggers(doc, updateOp, enableOp);

            String[] details = ret.getDetailMessages();
        
	        StringBuilder sb = new StringBuilder();
	        // Messages are joined with newlines, with no trailing newline; an empty array gives an
	        // empty response text.
	        for (int i = 0; i < details.length; i++) {
	            if (i != 0)
	                sb.append('\n');
	            sb.append(details[i]);
	        }
	        
            return new CommandResponse(sb.toString());
            
        } catch (ProcessorException e) {
            return new CommandResponse(e.getMessage(), false);
        } catch (IOException e) {
            return new CommandResponse(e.getMessage(), false);
        }

	}
	
}
