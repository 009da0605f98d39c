/*
 * Exposes two REST actions over the flow engine's mutexes. list runs the admin list command with
 * the single argument "mutex" and turns each returned item into an id/status entry. unlock runs
 * the unlock server command for one id read from the request. Both store a SuccessResponse in the
 * request context and turn command or engine failures into a server-error RestException that
 * carries the original message.
 */
package com.pelvonia.asteria.flowservice.rest.controller;

import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.ListCommandResponse;
import com.pelvonia.asteria.command.ListItem;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.command.ServerCommand;
import com.pelvonia.asteria.flowengine2.interfaces.FlowAdminInterface;
import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.flowservice.rest.response.ResponseArray;
import com.pelvonia.asteria.flowservice.rest.response.ResponseMap;
import com.pelvonia.asteria.flowservice.rest.response.SuccessResponse;
import com.pelvonia.asteria.flowservice.rest.servlet.ContentsContext;
import com.pelvonia.asteria.flowservice.rest.servlet.RestException;

public class MutexController extends FlowServiceControllerBase {
    private static final String CONTROLLER_NAME = "mutex";

    static {
        addSupportedMethod(CONTROLLER_NAME, "list", 1);
        addSupportedMethod(CONTROLLER_NAME, "unlock", 2);
    }

    public void list() throws RestException {
        try {
            ResponseMap data = new ResponseMap();

            ResponseArray mutexList = new ResponseArray();
            // The empty array is attached to data before it is filled, so a command that returns
            // no items still yields an empty "mutex" list.
            data.putResponseArray("mutex", mutexList);

            ListCommandResponse cmdResponse = (ListCommandResponse)FlowAdminInterface.getListCommand().run("dummy", new String[]{"mutex"});
            for(ListItem.Item item : cmdResponse.getItems()) {
                ResponseMap map = new ResponseMap();
                // Column 0 of each item is taken as the mutex id and column 1 as its status, so
                // the response depends on the list command keeping that column order.
                map.putString("id", item.getItem(0));
                map.putString("status", item.getItem(1));
                mutexList.add(map);
            }
            getContext().setContents(new SuccessResponse(data));

        } catch (CommandException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
        }
    }

    public void unlock() throws RestException {
        ContentsContext context = getContext();
        String id = getRequiredParameter(context, "id");

        ServerCommand cmd = (ServerCommand)FlowAdminInterface.getCommand("unlock");
        try {
            // The target is passed as the argument pair {"mutex", id}, and the first two arguments
            // are null.
            cmd.run(null, null, new String[]{"mutex", id});

            // On success the response carries no data, only the success wrapper.
            getContext().setContents(new SuccessResponse(null));

        } catch (CommandException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
        } catch (EngineException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
        }
    }
}
