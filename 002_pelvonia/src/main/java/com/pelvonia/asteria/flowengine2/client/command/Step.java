/*
 * Sends a single step request for a flow request through the owner's ExecuteClient and formats the
 * returned RunningStatus. The request ID comes from the first argument that is not a flag, or else
 * from the stored "request-id" parameter. RunningStatusUtil parses the display flags, copies them
 * onto the request and builds the response. doStepCommand is the only part StepOut and StepOver
 * replace, so all three share this argument handling.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.client.ExecuteClient;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;

public class Step extends Command {

    private static final CommandInfo messages = CommandInfo.getInstance();

    public Step() {
        this("step");
    }

    public Step(String name) {
        super(name);
        setHelp(messages.getMessage(33));
        setUsage(getName() + " [REQUEST-ID] [-fv] [-cp] [-stream]");
    }

    public CommandResponse run(String cmd, String[] args) {
        FlowControl owner = (FlowControl) getOwner();

        // Flags are parsed from index 0, so the optional REQUEST-ID may appear among them; what
        // remains is read by position.
        RunningStatusUtil util = new RunningStatusUtil(args, 0);
        args = util.getUnknownArgs();

        String id = null;
        if (args.length > 0) {
            id = args[0];
        } else {
            // Falls back to the ID saved with "set request-id"; with neither, the usage text is
            // returned as a failure.
            id = (String) owner.getParam(Set.NAME_REQUESTID);
            if (id == null) {
                return new CommandResponse(getUsage(), false);
            }
        }

        ExecuteClient client = owner.getExecuteClient();
        try {
            RunningStatusRequest request = new RunningStatusRequest(id);
            // The parsed flags are copied onto the request before it is sent, so the same flags
            // also shape the formatted response.
            util.setOptionTo(request);
            RunningStatus status = doStepCommand(client, request);
            return util.getResponse(status);
        } catch (AsteriaClientException e) {
            return new CommandResponse(e.getMessage(), false);
        }
    }

    /**
     * Override point for the client call; subclasses return the status from a different
     * ExecuteClient operation.
     */
    protected RunningStatus doStepCommand(ExecuteClient client, RunningStatusRequest request) throws AsteriaClientException {
        return client.step(request);
    }
}
