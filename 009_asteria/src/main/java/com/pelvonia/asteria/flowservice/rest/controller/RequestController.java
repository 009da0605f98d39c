/*
 * Serves REST actions over the requests the flow engine is running. list summarizes each request
 * known to the RunningStatusManager, and show fetches one request's detailed running status: its
 * component and properties, flow variables, current stream and exception. kill stops one or more
 * requests named in a comma-separated parameter. Each action first looks up the
 * RunningStatusManager and answers not-found when it is absent, then builds nested
 * ResponseMap/ResponseArray values and stores them in the context as a SuccessResponse. The
 * private helpers turn integer status codes into labels and flatten property maps and variable
 * lists into name/value arrays.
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
        addSupportedMethod(CONTROLLER_NAME, "list", 1);
        addSupportedMethod(CONTROLLER_NAME, "show", 1);
        addSupportedMethod(CONTROLLER_NAME, "kill", 2);
    }

    public void list() throws RestException {
        ResponseMap data = new ResponseMap();

        ResponseArray requestList = new ResponseArray();
        // The array is attached before the loop, so an empty request set still yields an empty
        // "request" list.
        data.putResponseArray("request", requestList);

        RunningStatusManager rm = getRunningStatusManager();
        if(rm == null) {
            throw new RestException(Const.ErrorType.ERROR_NOT_FOUND, "RunningStatusManager not found.");
        }

        for(RequestInfo info : rm.listRequest()) {
            ResponseMap map = new ResponseMap();

            map.putString("requestId", info.getRequestId());
            // A null project id is sent as a null string rather than being dereferenced.
            map.putString("project", info.getProjectId() == null ? null : info.getProjectId().toString());
            map.putString("flow", info.getFlowName());
            map.putString("sessionId", info.getSessionId());
            map.putString("createdTime", getFormatedDate(info.getCreatedTime()));
            // The label comes from getStatusStr, so for example code 2 is sent as "running".
            map.putString("status", getStatusStr(info.status()));

            requestList.add(map);
        }

        getContext().setContents(new SuccessResponse(data));
    }

    public void show() throws RestException {
        ContentsContext context = getContext();
        String requestId = getRequiredParameter(context, "requestId");

        // The timeout defaults to 5 when the parameter is absent and is passed straight to
        // showRequest.
        int timeout = context.getIntParameter("timeout", 5);

        RunningStatusManager rm = getRunningStatusManager();
        if(rm == null) {
            throw new RestException(Const.ErrorType.ERROR_NOT_FOUND, "RunningStatusManager not found.");
        }

        try {
            RunningStatus status = rm.showRequest(new RunningStatusRequest(requestId), timeout, true, true);
            // A null status means no request matched requestId, which is reported as not found.
            if(status == null) {
                throw new RestException(Const.ErrorType.ERROR_NOT_FOUND, "Request not found.");
            }
            ResponseMap data = new ResponseMap();

            ProjectId projectId = status.getProjectId();
            // This uses getRunningStatusStr, whose code table differs from the one list uses: code
            // 3 reads "abort" here but "suspend" in list.
            data.putString("status", getRunningStatusStr(status.status()));
            data.putString("project", projectId == null ? null : projectId.toString());
            data.putString("flow", status.getFlowName());

            ResponseMap componentMap = new ResponseMap();
            componentMap.putString("name", status.getComponentName());
            componentMap.putResponseArray("properties", getSimpleProperties(status.getSimpleProperties()));
            componentMap.putResponseArray("categoryProperties", getCategoryProperties(status.getCategoryProperties()));
            data.putResponseMap("component", componentMap);

            data.putString("statusStr", status.getStatusStr());
            data.putResponseArray("flowVariables", getFlowVariables(status.getFlowVariables()));

            ResponseMap streamMap = new ResponseMap();
            StreamDataObject stream = status.getStream();
            // Without a stream, an empty "stream" map is still added, so the key is present in
            // every successful response.
            if(stream != null) {
                String value = null;
                try {
                    value = stream.strValue();
                } catch(StreamException e) {
                    // If the stream can't be rendered as text, the exception's text is sent as the
                    // value, so the rest of the status still reaches the caller.
                    value = e.toString();
                }
                streamMap.putString("type", StreamType.toString(stream.getType()));
                streamMap.putString("value", value);
            }
            data.putResponseMap("stream", streamMap);

            Exception e = status.getException();
            data.putString("exception", e == null ? null : e.getMessage());

            context.setContents(new SuccessResponse(data));

        } catch (ExecuteException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
        }
    }

    // RequestId で指定されたFlowをKILLする.
    public void kill() throws RestException {
        ContentsContext context = getContext();
        String paramRequestId = getRequiredParameter(context, "requestId");
        int timeout = context.getIntParameter("timeout", 5);

        RunningStatusManager rm = getRunningStatusManager();
        if(rm == null) {
            throw new RestException(Const.ErrorType.ERROR_NOT_FOUND, "RunningStatusManager not found.");
        }

        // requestId に , で区切り多重列指定があった場合、すべてのリクエストを中止させる
        String[] requestIds = paramRequestId.split(",");

        boolean isAllSuccess = true;
        ResponseArray responseArray = new ResponseArray();

        for (String requestId : requestIds) {
            // Empty segments are skipped. For example, "a,,b" produces two entries and ",a"
            // produces one.
            if (!StringUtil.isEmpty(requestId)) {
                // 実行結果情報を登録するResponseMap
                ResponseMap data = new ResponseMap();

                boolean isSuccess = false;
                String componentName = null;
                String error = null;
                try {
                    // requestIdに指定された名前で起動されたリクエストをKILLする
                    componentName = rm.killFlow(requestId, timeout);
                    // A null component name counts as a failure even when no exception was thrown.
                    if (componentName != null) {
                        isSuccess = true;
                    }
                } catch (Exception e) {
                    error = e.getMessage();
                }

                // The overall status stays true only if every attempted kill succeeded. For ids
                // "a,b" where b fails, the top level is false while the entries show a true and b
                // false.
                isAllSuccess = isAllSuccess && isSuccess;
                data.putString("id", requestId);
                data.putBoolean("status", isSuccess);
                data.putString("component", componentName);
                data.putString("exception", error);

                responseArray.add(data);
            }
        }
        // 1つもリクエストIDが入ってなかった場合
        if (responseArray.size() == 0) {
            // This is reached for a parameter such as ",", which splits into no segments, so no
            // entry was added.
            throw new RestException(Const.ErrorType.ERROR_BAD_REQUEST, "Parameter  requestId is null.");
        }
        ResponseMap responseMap = new ResponseMap();
        responseMap.putBoolean("status", isAllSuccess);
        responseMap.putResponseArray("request", responseArray);

        // Partial or total failure is still returned as a SuccessResponse, so callers must read
        // the status fields to detect it.
        context.setContents(new SuccessResponse(responseMap));
    }

    /**
     * Maps the status codes used by list to labels; any code other than -1 through 4 gives
     * "unknown".
     */
    private String getStatusStr(int status) {
        switch(status) {
            case 0 :
                return "dispose";
            case 1 :
                return "in queue";
            case 2 :
                return "running";
            case 4 :
                return "end";
            case -1 :
                return "waiting";
            case 3 :
                return "suspend";
        }
        return "unknown";
    }

    /**
     * Maps the running-status codes used by show, 0 through 5. The numbering differs from
     * getStatusStr: 1 is "end" here but "in queue" there.
     */
    private String getRunningStatusStr(int status) {
        switch(status) {
            case 1 :
                return "end";
            case 3 :
                return "abort";
            case 4 :
                return "running";
            case 0 :
                return "in queue";
            case 2 :
                return "suspend";
            case 5 :
                return "debug waiting";
        }

        return "unknown";
    }

    /**
     * Turns a name-to-value map into an array of name/value maps in the map's iteration order.
     * Null or empty input gives an unnamed empty array; otherwise the array is named "property".
     */
    private ResponseArray getSimpleProperties(Map<String, String> propertyMap) throws RestException {
        if(propertyMap == null || propertyMap.size() == 0) {
            return new ResponseArray();
        }

        ResponseArray response = new ResponseArray("property");

        Iterator<Map.Entry<String, String> > it = propertyMap.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            ResponseMap prop = new ResponseMap();
            prop.putString("name", entry.getKey());
            prop.putString("value", entry.getValue());
            response.add(prop);
        }

        return response;
    }

    /**
     * Nests getSimpleProperties per category and skips categories with no properties. Input
     * holding only empty categories therefore yields an empty "categoryProperty" array rather than
     * the unnamed one.
     */
    private ResponseArray getCategoryProperties(Map<String, Map<String, String> > categoryPropertyMap) throws RestException {
        if(categoryPropertyMap == null || categoryPropertyMap.size() == 0) {
            return new ResponseArray();
        }

        ResponseArray response = new ResponseArray("categoryProperty");

        Iterator<Map.Entry<String, Map<String, String>>> it = categoryPropertyMap.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, Map<String, String> > entry = it.next();
            if(entry.getValue().size() == 0) {
                continue;
            }
            ResponseMap category = new ResponseMap();
            category.putString("name", entry.getKey());
            category.putResponseArray("properties", getSimpleProperties(entry.getValue()));

            response.add(category);
        }

        return response;
    }

    /**
     * Reads flow variables by index, pairing getName(i) with the string form of getValue(i). A
     * null or empty list gives an unnamed empty array.
     */
    private ResponseArray getFlowVariables(VariableList list) {
        if(list == null || list.size() == 0) {
            return new ResponseArray();
        }

        ResponseArray response = new ResponseArray("variable");
        int n = list.size();
        for(int i = 0; i < n; i ++) {
            ResponseMap var = new ResponseMap();
            var.putString("name", list.getName(i));
            var.putString("value", list.getValue(i).strValue());
            response.add(var);
        }
        
        return response;
    }
}
