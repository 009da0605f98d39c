/*
 * Implements trigger switching in either direction: an instance built with bEnable true resumes
 * triggers and one built with false pauses them, and the same flag also picks the help and result
 * messages. The constructor registers one sub-command per trigger type plus an all command. run
 * refuses to dispatch until the owner is logged in; the chosen child then gets the
 * FlowDeployClient and calls resume or pause.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.command.SubCommand;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;

public class Enable extends SubCommand {
    private static final CommandInfo mf = CommandInfo.getInstance();
    
    private boolean _bEnable;

    public Enable() {
        this("enable", true);
    }

    public Enable(String name, boolean bEnable) {
        super(name);
        String help = bEnable ? mf.getMessage(52) : mf.getMessage(53);
        
        // Must be assigned before the child commands are created, because EnableAllTriggers reads
        // it in its constructor to choose its help text.
        _bEnable = bEnable;
        
        // Set before the children are added, since EnableTrigger copies this help text into its
        // own.
        setHelp(help);
        setUsage(getName() + " [OPTIONS]");

        addCommand(new EnableTrigger("url"));
        addCommand(new EnableTrigger("schedule"));
        addCommand(new EnableTrigger("ftp"));
        // The mail command name maps to the pop trigger type; every other command name here is
        // also its type.
        addCommand(new EnableTrigger("mail", "pop"));
        addCommand(new EnableTrigger("queue"));
        addCommand(new EnableAllTriggers("all"));
    }

    @Override
    public CommandResponse run(String cmd, String[] args) throws CommandException {
        FlowControl owner = (FlowControl) getOwner();
        if (!owner.isLogined()) {
            return FlowControl.NOT_LOGINED;
        }

        return super.run(cmd, args);
    }

    private FlowDeployClient getClient() {
        FlowControl owner = (FlowControl) getOwner();
        return owner.getDeployClient();
    }

    private class EnableTrigger extends Command {
        private String _type;

        public EnableTrigger(String type) {
            this(type, type);
        }

        public EnableTrigger(String name, String type) {
            super(name);
            _type = type;
            setHelp(Enable.this.getHelp());

            // For example, the mail child of an enable instance gets the usage "enable mail NAME".
            String usage = Enable.this.getName() + " " + getName() + " NAME";
            setUsage(usage);
            
        }

        @Override
        public CommandResponse run(String cmd, String[] args) {
            if (args.length == 0) {
                return new CommandResponse(getUsage(), false);
            }

            FlowDeployClient client = getClient();
            try {
                // All arguments together form the trigger key for the given type; a null result
                // means no trigger of that type matches, reported with the joined key.
                Trigger t = client.getTriggerByKey(_type, args);
                if (t == null) {
                    String msg = getKeyString( args );
                    msg = EngineInfo.getInstance().getMessage(2123,msg);
                    return new CommandResponse(msg, false);
                }

                // The boolean from resume or pause becomes the response's success flag, while the
                // message depends only on the direction.
                boolean ret = _bEnable? client.resumeTrigger(t):client.pauseTrigger(t);
                String msg = (_bEnable)? mf.getMessage(1005,getKeyString( args )):mf.getMessage(1006,getKeyString( args ));
                return new CommandResponse(msg, ret);
            } catch (AsteriaClientException e) {
                return new CommandResponse(e.getMessage(), false);
            }
        }

        /**
         * Joins the key arguments with single spaces, so ["a", "b"] gives "a b"; the caller
         * guarantees at least one argument.
         */
        private String getKeyString(String[] args) {
            if (args.length == 1) {
                return args[0];
            }
            StringBuilder buf = new StringBuilder(args[0]);
            for (int i = 1; i < args.length; i++) {
                buf.append(" ").append(args[i]);
            }
            return buf.toString();
        }
    }

    private class EnableAllTriggers extends Command {
        public EnableAllTriggers(String name) {
            super(name);
            String help = _bEnable ? mf.getMessage(67) : mf.getMessage(68);
            
            setHelp(help);

            String usage = Enable.this.getName() + " " + getName();
            setUsage(usage);
        }

        @Override
        public CommandResponse run(String cmd, String[] args) throws CommandException {
            // This command takes no arguments; any extra argument only yields the usage text.
            if (args.length != 0) {
                return new CommandResponse(getUsage(), false);
            }

            FlowControl owner = (FlowControl) getOwner();
            if (!owner.isLogined()) {
                return FlowControl.NOT_LOGINED;
            }

            FlowDeployClient client = owner.getDeployClient();
            try {
                boolean ret = _bEnable? client.resumeAllTriggers():client.pauseAllTriggers();
                String msg = (_bEnable)? mf.getMessage(1007):mf.getMessage(1008);
                return new CommandResponse(msg, ret);
            } catch (AsteriaClientException e) {
                return new CommandResponse(e.getMessage(), false);
            }
        }
    }
}
