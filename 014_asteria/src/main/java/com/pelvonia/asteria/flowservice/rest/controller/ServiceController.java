/*
 * Serves two parameterless "service" calls. version returns the product version from ProductInfo,
 * and status reports "Enabled" or "Disabled" according to ServiceCommand.isEnabled. Each handler
 * sets a one-entry ResponseMap on the current context as a SuccessResponse.
 */
package com.pelvonia.asteria.flowservice.rest.controller;

import com.pelvonia.asteria.flowengine2.command.ServiceCommand;
import com.pelvonia.asteria.flowservice.rest.response.ResponseMap;
import com.pelvonia.asteria.flowservice.rest.response.SuccessResponse;
import com.pelvonia.asteria.version.ProductInfo;

public class ServiceController extends FlowServiceControllerBase {
    private static final String CONTROLLER_NAME = "service";

    static {
        addSupportedMethod(CONTROLLER_NAME, "version", 1);
        addSupportedMethod(CONTROLLER_NAME, "status", 1);
    }

    public void version() {
        ResponseMap data = new ResponseMap();
        data.putString("version", ProductInfo.getVersion());
        getContext().setContents(new SuccessResponse(data));
    }

    public void status() {
        ResponseMap data = new ResponseMap();
        data.putString("status", ServiceCommand.isEnabled() ? "Enabled" : "Disabled");
        getContext().setContents(new SuccessResponse(data));
    }
}
