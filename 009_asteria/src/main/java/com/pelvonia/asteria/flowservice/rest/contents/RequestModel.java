/*
 * Serves the flow engine's request queue and running-status manager as XML result documents built
 * with XMLBuilder and set on the ContentsContext. list writes one request element per queued work
 * item, oldest first. show looks up one request's running status by id and turns its numeric code
 * into a word. kill asks the manager to stop a flow and reports the component name it returns.
 * show and kill both read an "id" and an optional "timeout" parameter, and write an error document
 * instead when the id is empty or no manager is available.
 */
package com.pelvonia.asteria.flowservice.rest.contents;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.ExecuteException;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.framework.RunningStatusManager;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;
import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.flowservice.rest.servlet.BaseFlowServiceModel;
import com.pelvonia.asteria.flowservice.rest.servlet.ContentsContext;
import com.pelvonia.asteria.flowservice.rest.util.XMLBuilder;
import com.pelvonia.asteria.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

public class RequestModel extends BaseFlowServiceModel {

    public RequestModel() {
        super(3);
    }

    protected boolean isSupportedMethod(String httpMethod, String controller,
            String invokeMethod) {
        // Answers false for every combination of arguments.
        return false;
    }

    public void list() {
        List<FlowWorkInfo> list =
                FlowEngine.getRequestQueueManager().getWorkInfoList();
        // A null queue list is treated as empty, so the result still holds an empty list element.
        if (list == null) {
            list = new ArrayList<FlowWorkInfo>();
        }
        // Ascending by creation time; comparing with < and == rather than subtracting avoids long
        // overflow, and equal times keep their queue order because the sort is stable. Example:
        // times 300, 100, 200 come out as 100, 200, 300.
        Collections.sort(list, new Comparator<FlowWorkInfo>() {
            public int compare(FlowWorkInfo i1, FlowWorkInfo i2) {
                long t1 = i1.getWorkInfoCreatedTime();
                long t2 = i2.getWorkInfoCreatedTime();
                return (t1 < t2) ? -1 : (t1 == t2) ? 0 : 1;
            }
        });
        // Made per call. The pattern gives second precision with a literal T and no zone offset,
        // formatted in the JVM default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        XMLBuilder xml = new XMLBuilder("result");
        Element lstEl = xml.element("list", xml.getDocumentElement());
        int len = list.size();
        for (int i = 0; i < len; i++) {
            Element req = xml.element("request", lstEl);
            FlowWorkInfo info = list.get(i);

            xml.append(req, "id", info.getRequestId());
            xml.append(req, "project", info.getFlow().getOwnerProject()
                    .getName());
            xml.append(req, "flow", info.getFlow().getName());
            // A request without a session still gets a sessionid entry, given a null value.
            if (info.getSession() == null) {
                xml.append(req, "sessionid", null);
            } else {
                xml.append(req, "sessionid", info.getSession().getSessionId());
            }

            xml.append(req, "created", format.format(new Date(info
                    .getWorkInfoCreatedTime())));
        }
        getContext().setContents(xml.getDocument());
    }

    public void show() {
        ContentsContext context = getContext();
        String requestId = context.getParameter("id");
        // deep defaults to false and timeout to 5. Both are passed unchanged to showRequest.
        boolean deep = context.getBooleanParameter("deep", false);
        int timeout = context.getIntParameter("timeout", 5);

        // An empty id is reported as a bad request before the engine is touched.
        if (StringUtil.isEmpty(requestId)) {
            context.setContents(getErrorDocument(
                    Const.ErrorType.ERROR_BAD_REQUEST,
                    "not specified request id."));
            return;
        }

        RunningStatusManager rm = FlowEngine.getRunningStatusManager();
        if (rm == null) {
            context.setContents(getErrorDocument(
                    Const.ErrorType.ERROR_BAD_REQUEST,
                    "not found running status manager."));
            return;
        }

        try {
            RunningStatus status = rm.showRequest(
                    new RunningStatusRequest(requestId), timeout, deep);
            // An unknown id yields a null status, reported as a bad request naming the id.
            if (status == null) {
                context.setContents(getErrorDocument(
                        Const.ErrorType.ERROR_BAD_REQUEST,
                        "not found running status . " + requestId));
                return;
            }
            XMLBuilder xml = new XMLBuilder("result");
            Element result = xml.getDocumentElement();
            Element req = xml.element("request", result);
            String s = null;
            // Codes 0 to 5 map to queue, end, suspend, abort, running and wating. Any other code
            // leaves s null, so the status entry gets a null value.
            switch (status.status()) {
            case 5:
                s = "wating";
                break;
            case 4:
                s = "running";
                break;
            case 1:
                s = "end";
                break;
            case 2:
                s = "suspend";
                break;
            case 3:
                s = "abort";
                break;
            case 0:
                s = "queue";
                break;
            }

            xml.append(req, "status", s);

            // s is reused. It is reset to null when there is no project so a stale status word is
            // not written as the project.
            if (status.getProjectId() != null) {
                s = status.getProjectId().getName();
            } else {
                s = null;
            }

            xml.append(req, "project", s);
            xml.append(req, "flow", status.getFlowName());

            xml.append(req, "component", status.getComponentName());
            xml.append(req, "statusstr", status.getStatusStr());

            // Only the exception message goes into the document; the rest of the exception is not
            // written.
            if (status.getException() != null) {
                s = status.getException().getMessage();
            } else {
                s = null;
            }
            xml.append(req, "exception", s);

            context.setContents(xml.getDocument());
        } catch (ExecuteException e) {
            context.error(e);
            context.setContents(getErrorDocument(e));
        }
    }

    public void kill() {
        ContentsContext context = getContext();
        String requestId = context.getParameter("id");
        // The timeout defaults to 5 and is passed unchanged to killFlow.
        int timeout = context.getIntParameter("timeout", 5);

        if (StringUtil.isEmpty(requestId)) {
            context.setContents(getErrorDocument(
                    Const.ErrorType.ERROR_BAD_REQUEST,
                    "not specified request id."));
            return;
        }

        RunningStatusManager rm = FlowEngine.getRunningStatusManager();
        if (rm == null) {
            context.setContents(getErrorDocument(
                    Const.ErrorType.ERROR_BAD_REQUEST,
                    "not found running status manager."));
            return;
        }

        String componentName = null;
        String error = null;
        // Any exception from killFlow is caught. The reply is still a normal result document, with
        // status FALSE and the message under exception.
        try {
            componentName = rm.killFlow(requestId, timeout);
        } catch (Exception e) {
            error = e.getMessage();
        }

        XMLBuilder xml = new XMLBuilder("result");
        Element result = xml.getDocumentElement();
        // Status is Const.TRUE only when killFlow returned a component name.
        xml.append(result, "status", componentName != null ? Const.TRUE : Const.FALSE);
        Element req = xml.element("request", result);
        xml.append(req, "component", componentName);
        // The exception element appears only when killFlow threw. A null component name with no
        // exception still gives status FALSE.
        if (error != null) {
            xml.append(req, "exception", error);
        }

        context.setContents(xml.getDocument());
    }

}
