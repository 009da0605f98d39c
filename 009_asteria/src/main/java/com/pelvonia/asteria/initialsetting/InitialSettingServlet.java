/*
 * Front servlet for the initial-setting application; it only points the inherited controller
 * lookup at the initialsetting controller package.
 */
package com.pelvonia.asteria.initialsetting;

import com.pelvonia.asteria.mc2.servlet.FrontServlet;

public class InitialSettingServlet extends FrontServlet {

    private static final long serialVersionUID = 2203765282763045994L;
    private static final String CONTROLLER_PACKAGE = "com.pelvonia.asteria.initialsetting.controller";

    @Override
    protected String getControllerPackage() {
        return CONTROLLER_PACKAGE;
    }
}
