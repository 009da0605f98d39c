/*
 * Answers the "server" controller's parameterless list call with the engine's server id and name,
 * read from static FlowEngine accessors and set on the current context as a SuccessResponse.
 */
package com.pelvonia.asteria.flowservice.rest.controller;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowservice.rest.response.ResponseMap;
import com.pelvonia.asteria.flowservice.rest.response.SuccessResponse;

public class ServerController extends FlowServiceControllerBase {
    private static final String CONTROLLER_NAME = "server";

    static {
        addSupportedMethod(CONTROLLER_NAME, "list", 1);
    }

    public void list() {
        ResponseMap data = new ResponseMap();
        data.putString("serverId", FlowEngine.getServerId());
        data.putString("serverName", FlowEngine.getServerName());
        getContext().setContents(new SuccessResponse(data));
    }
}
