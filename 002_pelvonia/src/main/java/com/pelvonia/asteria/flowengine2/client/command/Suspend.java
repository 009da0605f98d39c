/*
 * Asks the execution client to suspend a flow request and formats the returned RunningStatus. It
 * follows the same steps as Step: strip the display flags, take the ID from the arguments or the
 * stored "request-id", copy the flags onto a RunningStatusRequest and send it. It calls suspend
 * directly and has no override hook.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.client.ExecuteClient;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;

public class Suspend extends Command {

    private static final CommandInfo messages = CommandInfo.getInstance();

    public Suspend() {
        this("suspend");
    }

    public Suspend(String name) {
        super(name);
        setHelp(messages.getMessage(39));
        setUsage(getName() + " [REQUEST-ID] [-fv] [-cp] [-stream]");
    }

    public CommandResponse run(String cmd, String[] args) {
        FlowControl owner = (FlowControl) getOwner();

        // Flags may appear anywhere, because parsing starts at index 0.
        RunningStatusUtil util = new RunningStatusUtil(args, 0);
        args = util.getUnknownArgs();

        String id = null;
        if (args.length > 0) {
            id = args[0];
        } else {
            // Without an explicit ID, the saved "request-id" parameter is used; if it is unset,
            // the usage text comes back as a failure.
            id = (String) owner.getParam(Set.NAME_REQUESTID);
            if (id == null) {
                return new CommandResponse(getUsage(), false);
            }
        }

        ExecuteClient client = owner.getExecuteClient();
        try {
            RunningStatusRequest request = new RunningStatusRequest(id);
            // The flags must be set on the request before it is sent.
            util.setOptionTo(request);
            RunningStatus status = client.suspend(request);
            return util.getResponse(status);
        } catch (AsteriaClientException e) {
            return new CommandResponse(e.getMessage(), false);
        }
    }
}
