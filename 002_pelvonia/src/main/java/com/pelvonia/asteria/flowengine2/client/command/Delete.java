/*
 * Provides the delete command; its only local sub-command, checkpoint, removes a checkpointed
 * request for a given start date and request ID, and any other name is forwarded to the server by
 * ClientSubCommand.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.checkpoint.data.CheckPointInfo;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;

public class Delete extends ClientSubCommand {
    private static final CommandInfo mf = CommandInfo.getInstance();

    public Delete() {
        this("delete");
    }

    private Delete(String name) {
        super(name);
        setHelp(mf.getMessage(60));
        setUsage(getName() + " checkpoint START-DATE REQUEST-ID");

        addCommand(new DeleteCheckPoint());
    }

    /**
     * Resolves the admin client through the outer command's owner, which must be a FlowControl.
     */
    private FlowAdminClient getClient() {
        FlowControl owner = (FlowControl) getOwner();
        return owner.getAdminClient();
    }

    private class DeleteCheckPoint extends Command {
        public DeleteCheckPoint() {
            super("checkpoint");
            setHelp(mf.getMessage(60));
            setUsage("delete checkpoint START-DATE REQUEST-ID");
        }

        @Override
        public CommandResponse run(String cmd, String[] args) {
            // Arguments beyond the second are ignored.
            if (args.length < 2) {
                return new CommandResponse(getUsage(), false);
            }

            String date = args[0];
            String requestId = args[1];

            FlowAdminClient client = getClient();
            try {
                // The request is looked up first with empty filters, page 1 and page size 1, so a
                // missing request yields "Request not found" instead of a delete call.
                CheckPointInfo[] lists = client.listRequestWithCheckPoint(date, requestId, "", "", "", "", "", "", "",
                        "", 1, 1);
                if (lists == null || lists.length == 0) {
                    return new CommandResponse("Request not found", false);
                }

                client.deleteRequest(date, requestId);
            } catch (AsteriaClientException e) {
                return new CommandResponse(e.getMessage(), false);
            }

            // On success the response text is just the deleted request ID.
            return new CommandResponse(requestId);
        }
    }
}
