/*
 * Answers a ShowRequest call by reading the RequestId parameter and asking the admin interface for
 * that request's running status under the caller's session id. It returns a ShowRequest response
 * document. When a status is found, one Item child carries the numeric status code and, where
 * present, owner, project, flow, component and status text. With no status, the response element
 * has no children.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.interfaces.FlowAdminInterface;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 指定されたRequestの状態を取得する
 *
 */
public class ShowRequestMethod extends AbstractMethodHandler
{
    public static final String METHOD_NAME = "ShowRequest";

    public ShowRequestMethod()
    {

    }

    @Override
    public Document execute(String sessionId) throws Exception
    {
        String requestId = getParam("RequestId");
        RunningStatus rs = FlowAdminInterface.showRequest(sessionId, new RunningStatusRequest(requestId), 5, true, true);

        Element ret = ResponseUtil.createResponseElement("ShowRequest");

        if (rs != null) {
            Element elItem = ResponseUtil.createChildElement(ret, "Item");
            assignTo(rs, elItem);
        }

        return ret.getOwnerDocument();
    }

    /**
     * Status is always written. Owner and Project are written only together and only when a
     * project id exists. Flow, Component and StatusStr are each skipped when null, so a client
     * cannot count on any of them.
     */
    private void assignTo(RunningStatus rs, Element el)
    {
        ResponseUtil.setStringResponse(el, "Status", Integer.toString(rs.status()));
        if (rs.getProjectId() != null)
        {
            ResponseUtil.setStringResponse(el, "Owner", rs.getProjectId().getOwnerName());
            ResponseUtil.setStringResponse(el, "Project", rs.getProjectId().getName());
        }
        if (rs.getFlowName() != null)
            ResponseUtil.setStringResponse(el, "Flow", rs.getFlowName());
        if (rs.getComponentName() != null)
            ResponseUtil.setStringResponse(el, "Component", rs.getComponentName());
        if (rs.getStatusStr() != null)
            ResponseUtil.setStringResponse(el, "StatusStr", rs.getStatusStr());

    }

}
