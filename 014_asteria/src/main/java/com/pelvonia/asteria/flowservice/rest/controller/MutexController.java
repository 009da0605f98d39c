/*
 * Lists the engine's mutexes and unlocks one by id through the flow admin command interface,
 * wrapping the outcome in success responses. list() runs the list command for "mutex" and returns
 * each item's first two columns as id and status; unlock() runs the unlock command for the given
 * id. Command and engine exceptions become server errors carrying their message.
 */
package com.pelvonia.asteria.flowservice.rest.controller;

import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.ListCommandResponse;
import com.pelvonia.asteria.command.ListItem;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.command.ServerCommand;
import com.pelvonia.asteria.flowengine2.soap.FlowAdminInterface;
import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.flowservice.rest.response.ResponseArray;
import com.pelvonia.asteria.flowservice.rest.response.ResponseMap;
import com.pelvonia.asteria.flowservice.rest.response.SuccessResponse;
import com.pelvonia.asteria.flowservice.rest.servlet.ContentsContext;
import com.pelvonia.asteria.flowservice.rest.servlet.RestException;

/**
 * Flow에 생성된 Mutex 관련 API.
 */
public class MutexController extends FlowServiceControllerBase {
    private static final String CONTROLLER_NAME = "mutex";

    static {
        // The two methods carry different bits, 1 and 2, which isSupportedMethod matches against
        // the request's HTTP method type.
        addSupportedMethod(CONTROLLER_NAME, "list", 1);
        addSupportedMethod(CONTROLLER_NAME, "unlock", 2);
    }

    /**
     * 뮤텍스 리스트.
     * 
     * @throws RestException
     *             REST 예외
     */
    public void list() throws RestException {
        try {
            ResponseMap data = new ResponseMap();
            ResponseArray mutexList = new ResponseArray();
            data.putResponseArray("mutex", mutexList);
            // Each item becomes an id/status map from its columns 0 and 1; with no items the
            // response holds an empty "mutex" array.
            ListCommandResponse cmdResponse = (ListCommandResponse) FlowAdminInterface.getListCommand().run("dummy", new String[] {"mutex"});
            for (ListItem.Item item : cmdResponse.getItems()) {
                ResponseMap map = new ResponseMap();
                map.putString("id", item.getItem(0));
                map.putString("status", item.getItem(1));
                mutexList.add(map);
            }
            getContext().setContents(new SuccessResponse(data));
        } catch (CommandException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * make the mutex unlock.
     * 
     * @throws RestException
     *             REST 예외
     */
    public void unlock() throws RestException {
        ContentsContext context = getContext();
        String id = getRequiredParameter(context, "id");

        ServerCommand cmd = (ServerCommand) FlowAdminInterface.getCommand("unlock");
        try {
            // A success returns no data; only a thrown exception signals failure.
            cmd.run(null, null, new String[] {"mutex", id});
            getContext().setContents(new SuccessResponse(null));
        } catch (CommandException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
        } catch (EngineException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
        }
    }
}
