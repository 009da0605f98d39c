/*
 * Serves the "request" REST controller, which reports on and stops flow executions tracked by the
 * RunningStatusManager. Each handler gets the ContentsContext from getContext and reads its
 * parameters there. It then fetches the manager and fails with ERROR_NOT_FOUND if the manager is
 * missing, builds a tree of ResponseMap and ResponseArray, and sets it on the context as a
 * SuccessResponse. list summarizes every request. show asks the manager for one detailed
 * RunningStatus and flattens its properties, variables, stream and exception through the private
 * helpers. kill takes a comma-separated list of ids and reports the result for each id plus an
 * overall flag.
 */
package com.pelvonia.asteria.flowservice.rest.controller;

import com.pelvonia.asteria.flowengine2.execute.ExecuteException;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.framework.RequestInfo;
import com.pelvonia.asteria.flowengine2.framework.RunningStatusManager;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.flowservice.rest.response.ResponseArray;
import com.pelvonia.asteria.flowservice.rest.response.ResponseMap;
import com.pelvonia.asteria.flowservice.rest.response.SuccessResponse;
import com.pelvonia.asteria.flowservice.rest.servlet.ContentsContext;
import com.pelvonia.asteria.flowservice.rest.servlet.RestException;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.VariableList;

import java.util.Iterator;
import java.util.Map;

public class RequestController extends FlowServiceControllerBase {
    private static final String CONTROLLER_NAME = "request";

    static {
        // These registrations run once, when the class is initialized, and associate each handler
        // name below with the "request" controller name.
        addSupportedMethod(CONTROLLER_NAME, "list", 1);
        addSupportedMethod(CONTROLLER_NAME, "show", 1);
        addSupportedMethod(CONTROLLER_NAME, "kill", 2);
    }

    public void list() throws RestException {
        ResponseMap data = new ResponseMap();
        ResponseArray requestList = new ResponseArray();
        data.putResponseArray("request", requestList);

        RunningStatusManager rm = getRunningStatusManager();
        // A missing manager ends the call before any content is set on the context.
        if(rm == null) {
            throw new RestException(Const.ErrorType.ERROR_NOT_FOUND, "RunningStatusManager not found.");
        }

        for(RequestInfo info : rm.listRequest()) {
            ResponseMap map = new ResponseMap();
            map.putString("requestId", info.getRequestId());
            // A request without a project id is sent as a null "project" value instead of raising
            // a NullPointerException.
            map.putString("project", info.getProjectId() == null ? null : info.getProjectId().toString());
            map.putString("flow", info.getFlowName());
            map.putString("sessionId", info.getSessionId());
            map.putString("createdTime", getFormatedDate(info.getCreatedTime()));
            // This uses the flow status table (-1 to 4), not the running status table that show
            // uses, so the same number can yield different text in the two handlers.
            map.putString("status", getStatusStr(info.status()));
            requestList.add(map);
        }
        // When no requests exist, the response still holds an empty "request" array.
        getContext().setContents(new SuccessResponse(data));
    }

    public void show() throws RestException {
        ContentsContext context = getContext();
        String requestId = getRequiredParameter(context, "requestId");
        // The timeout defaults to 5 when the parameter is absent and is passed to showRequest as
        // is.
        int timeout = context.getIntParameter("timeout", 5);
        RunningStatusManager rm = getRunningStatusManager();
        if(rm == null) {
            throw new RestException(Const.ErrorType.ERROR_NOT_FOUND, "RunningStatusManager not found.");
        }

        try {
            // A null result is reported as not found. That RestException is not caught by the
            // ExecuteException handler below, so it propagates unchanged, while engine failures
            // become SERVER_ERROR.
            RunningStatus status = rm.showRequest(new RunningStatusRequest(requestId), timeout, true, true);
            if(status == null) throw new RestException(Const.ErrorType.ERROR_NOT_FOUND, "Request not found.");
            ResponseMap data = new ResponseMap();
            ProjectId projectId = status.getProjectId();

            // Codes map through getRunningStatusStr. For example, code 1 gives "end" here, whereas
            // getStatusStr in list would give "in queue".
            data.putString("status", getRunningStatusStr(status.status()));
            data.putString("project", projectId == null ? null : projectId.toString());
            data.putString("flow", status.getFlowName());

            ResponseMap componentMap = new ResponseMap();
            componentMap.putString("name", status.getComponentName());
            // Both property helpers throw SERVER_ERROR on a value of an unexpected type, and that
            // aborts the whole show response.
            componentMap.putResponseArray("properties", getSimpleProperties(status.getSimpleProperties()));
            componentMap.putResponseArray("categoryProperties", getCategoryProperties(status.getCategoryProperties()));

            data.putResponseMap("component", componentMap);
            data.putString("statusStr", status.getStatusStr());
            data.putResponseArray("flowVariables", getFlowVariables(status.getFlowVariables()));

            ResponseMap streamMap = new ResponseMap();
            StreamDataObject stream = status.getStream();
            // When there is no stream, an empty "stream" map is still included.
            if(stream != null) {
                String value = null;
                try {
                    value = stream.strValue();
                }
                catch (StreamException e) {
                    // If the stream value cannot be read, the exception text takes its place, so
                    // the rest of the status is still returned.
                    value = e.toString();
                }
                streamMap.putString("type", StreamType.toString(stream.getType()));
                streamMap.putString("value", value);
            }
            data.putResponseMap("stream", streamMap);

            Exception e = status.getException();
            // Only the exception message is sent, and it is null when the status holds no
            // exception.
            data.putString("exception", e == null ? null : e.getMessage());

            context.setContents(new SuccessResponse(data));
        }
        catch (ExecuteException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
        }
    }

    public void kill() throws RestException {
        ContentsContext context = getContext();
        String paramRequestId = getRequiredParameter(context, "requestId");
        int timeout = context.getIntParameter("timeout", 5);
        RunningStatusManager rm = getRunningStatusManager();
        if(rm == null) {
            throw new RestException(Const.ErrorType.ERROR_NOT_FOUND, "RunningStatusManager not found.");
        }

        // A value such as "r1,,r2" yields an empty middle segment, which the loop skips.
        String[] requestIds = paramRequestId.split(",");
        boolean isAllSuccess = true;

        ResponseArray responseArray = new ResponseArray();
        for(String requestId : requestIds) {
            if(StringUtil.isEmpty(requestId)) continue;
            boolean isSuccess = false;
            String componentName = null;
            String error = null;

            try {
                // killFlow returns the component name. A null return counts as failure with no
                // error text. Any exception is caught per id, so one failing id does not stop the
                // remaining ids, and its message goes into "exception".
                componentName = rm.killFlow(requestId, timeout);
                if (componentName != null) {
                    isSuccess = true;
                }
            }
            catch (Exception e) {
                error = e.getMessage();
            }
            // Once any id fails, the overall flag stays false. For "r1,r2" with only r2 failing,
            // the top-level status is false while r1's entry shows true.
            isAllSuccess = isAllSuccess && isSuccess;

            ResponseMap data = new ResponseMap();
            data.putString("id", requestId);
            data.putBoolean("status", isSuccess);
            data.putString("component", componentName);
            data.putString("exception", error);
            responseArray.add(data);
        }

        // The array is empty only when every segment was empty, for example requestId=",". In that
        // case no kill was attempted and the call is rejected as a bad request.
        if(responseArray.size() == 0) {
            throw new RestException(Const.ErrorType.ERROR_BAD_REQUEST, "Parameter  requestId is null.");
        }

        ResponseMap responseMap = new ResponseMap();
        responseMap.putBoolean("status", isAllSuccess);
        responseMap.putResponseArray("request", responseArray);

        context.setContents(new SuccessResponse(responseMap));
    }

    /**
     * get flow status string
     * @param status  flow status value int
     * @return String  flow status string
     */
    private String getStatusStr(int status) {
        // Any code outside -1 to 4 falls through to "unknown".
        switch(status) {
            case -1 :
                return "waiting";
            case 0 :
                return "dispose";
            case 1 :
                return "in queue";
            case 2 :
                return "running";
            case 3 :
                return "suspend";
            case 4 :
                return "end";
        }
        return "unknown";
    }

    /**
     * get running status string
     * @param status  running status value int
     * @return String  running status string
     */
    private String getRunningStatusStr(int status) {
        // Any code outside 0 to 5 falls through to "unknown".
        switch(status) {
            case 0 :
                return "in queue";
            case 1 :
                return "end";
            case 2 :
                return "suspend";
            case 3 :
                return "abort";
            case 4 :
                return "running";
            case 5 :
                return "debug waiting";
        }
        return "unknown";
    }

    /**
     * Build the simple property list for the response.
     * @param propertyMap simple properties
     * @throws RestException if a property value is not a String
     */
    private ResponseArray getSimpleProperties(Map propertyMap)
        throws RestException  {

        // A null or empty map yields a ResponseArray built without the "property" element name
        // that a populated result uses.
        if(propertyMap == null || propertyMap.size() == 0) return new ResponseArray();

        ResponseArray response = new ResponseArray("property");

        for(Iterator it = propertyMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            // A single non-String value stops the whole build and names its key in the
            // SERVER_ERROR. Keys are cast to String for the "name" field.
            if(!(entry.getValue() instanceof String)) {
                throw new RestException(Const.ErrorType.SERVER_ERROR, "Unsupported property. [" + entry.getKey() + "]");
            }
            ResponseMap prop =new ResponseMap();
            prop.putString("name", (String) entry.getKey());
            prop.putString("value", entry.getValue().toString());
            response.add(prop);
        }

        return response;
    }

    /**
     * Build the category property list for the response.
     * @param categoryPropertyMap category properties
     * @throws RestException if a category value is not a Map
     */
    @SuppressWarnings("unchecked")
    private ResponseArray getCategoryProperties(Map categoryPropertyMap)
        throws RestException {

        if(categoryPropertyMap == null || categoryPropertyMap.size() == 0) return new ResponseArray();

        ResponseArray response = new ResponseArray("categoryProperty");

        for(Iterator it = categoryPropertyMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            ResponseMap category = new ResponseMap();
            // Each category value must be a Map. Its entries then go through getSimpleProperties,
            // so the inner values must be Strings as well.
            if(!(entry.getValue() instanceof Map)) {
                throw new RestException(Const.ErrorType.SERVER_ERROR, "Unsupported category. [" + entry.getKey() + "]");
            }
            // Empty categories are left out entirely instead of being sent with an empty
            // properties list.
            if(((Map) entry.getValue()).size() == 0) continue;
            category.putString("name", (String) entry.getKey());
            category.putResponseArray("properties", getSimpleProperties((Map) entry.getValue()));
            response.add(category);
        }

        return response;
    }

    /**
     * Build the flow variable list for the response.
     * @param list flow variable
     */
    private ResponseArray getFlowVariables(VariableList list) {
        // A null or empty list gives an unnamed empty array, the same as the property helpers do.
        if(list == null || list.size() == 0) return new ResponseArray();

        ResponseArray response = new ResponseArray("variable");

        int n = list.size();
        for(int i = 0; i < n; i++) {
            ResponseMap var = new ResponseMap();
            var.putString("name", list.getName(i));
            // Each value is rendered through strValue, and its position i pairs it with the name
            // at the same index.
            var.putString("value", list.getValue(i).strValue());
            response.add(var);
        }

        return response;
    }

}
