/*
 * Reports flow sessions for the "session" controller. list walks every session in the manager's
 * session map and emits its id, user, remaining life time and a running marker. show looks up one
 * session by id and scans its entries while holding the session's monitor. It collects
 * session-variable lists and stream objects into arrays, and each array is added to the response
 * only when non-empty. list obtains the manager from the base class, while show asks FlowEngine
 * directly.
 */
package com.pelvonia.asteria.flowservice.rest.controller;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.session.FlowSessionManager;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamUtil;
import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.flowservice.rest.response.ResponseArray;
import com.pelvonia.asteria.flowservice.rest.response.ResponseMap;
import com.pelvonia.asteria.flowservice.rest.response.SuccessResponse;
import com.pelvonia.asteria.flowservice.rest.servlet.ContentsContext;
import com.pelvonia.asteria.flowservice.rest.servlet.RestException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.value.VariableList;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public class SessionController extends FlowServiceControllerBase {
    private static final String CONTROLLER_NAME = "session";

    static {
        addSupportedMethod(CONTROLLER_NAME, "list", 1);
        addSupportedMethod(CONTROLLER_NAME, "show", 1);
    }


    public void list() throws RestException {
        ResponseMap data = new ResponseMap();
        ResponseArray sessionList = new ResponseArray();
        data.putResponseArray("session", sessionList);
        FlowSessionManager sm = getSessionManager();
        for(Iterator it = sm.getSessionMap().values().iterator(); it.hasNext(); ) {
            FlowSession session = (FlowSession)it.next();
            ResponseMap map = new ResponseMap();
            map.putString("sessionId", session.getSessionId());
            User user = session.getUser();
            map.putString("user", user == null ? null : user.getCanonicalName());
            // The remaining time is asked of the manager by session id and then formatted with
            // formatLifeTime.
            map.putString("remain", FlowSession.formatLifeTime(sm.getLifeTime(session.getSessionId())));
            // A positive use count marks the session "Running"; otherwise the field is an empty
            // string rather than null.
            map.putString("status", session.getUseCount() > 0 ? "Running" : "");
            sessionList.add(map);
        }
        getContext().setContents(new SuccessResponse(data));
    }

    public void show() throws RestException {
        ContentsContext context = getContext();
        String sessionId = getRequiredParameter(context, "sessionId");
        FlowSessionManager sm = FlowEngine.getSessionManager();
        FlowSession session = (FlowSession) sm.getSession(sessionId);

        // An unknown session id is reported as ERROR_NOT_FOUND.
        if(session == null) throw new RestException(Const.ErrorType.ERROR_NOT_FOUND, "Session not found.");
        ResponseMap data = new ResponseMap();
        // lifeTime comes from the session itself, while remain below is asked of the manager for
        // this id.
        data.putString("lifeTime", FlowSession.formatLifeTime(session.getLifeTime()));
        data.putString("createTime", getFormatedDate(session.getCreatedTime()));
        User user = session.getUser();
        data.putString("user", user == null ? null : user.getCanonicalName());
        data.putString("remain", FlowSession.formatLifeTime(sm.getLifeTime(sessionId)));

        ResponseArray exvarsArray = new ResponseArray("externalVariable");
        ResponseArray streamArray = new ResponseArray("stream");

        // Entries are scanned while holding the session's monitor, so code that synchronizes on
        // the same session cannot change it mid-scan.
        synchronized(session) {
            for(Iterator it = session.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry)it.next();
                // Entries whose keys are not Strings are ignored.
                if(entry.getKey() instanceof String) {
                    String key = (String)entry.getKey();
                    // session variable keys carry the variables file path in parentheses
                    if(key.startsWith("##SESSION_VARIABLES(")) {
                        // The path runs from the first '(' to the last ')', so parentheses inside
                        // the path survive. For example, "##SESSION_VARIABLES(/x/a(1).xml)" yields
                        // "/x/a(1).xml". A key without ')' is skipped.
                        int idx1 = key.indexOf('(');
                        int idx2 = key.lastIndexOf(')');
                        if(idx1 == -1 || idx2 == -1) continue;
                        File f = new File(key.substring(idx1 + 1, idx2));
                        ExternalVariables ev = FlowEngine.getExternalVariablesManager().getVariables(f);
                        // A file with no loaded external variables is skipped and adds nothing.
                        if(ev == null) continue;

                        ResponseMap map = new ResponseMap();
                        map.putString("name", ev._getVariablesName());
                        ResponseArray variables = new ResponseArray("variable");
                        map.putResponseArray("variables", variables);
                        // The entry value is cast to VariableList, and each name and value are
                        // paired by index as strings.
                        VariableList list = (VariableList) entry.getValue();
                        int n = list.size();
                        for(int i = 0; i < n; i++) {
                            ResponseMap variable = new ResponseMap();
                            variable.putString("name", list.getName(i));
                            variable.putString("value", list.getValue(i).strValue());
                            variables.add(variable);
                        }
                        exvarsArray.add(map);
                    }
                    // This check is separate from the session-variable check above, not an else
                    // branch. Only StreamDataObject values count, and the name is the key with the
                    // stream prefix removed.
                    if(key.startsWith(StreamUtil.getKeyString()) && entry.getValue() instanceof StreamDataObject) {
                        String name = key.substring(StreamUtil.getKeyString().length());
                        StreamDataObject stream = (StreamDataObject) entry.getValue();
                        ResponseMap streamMap = new ResponseMap();
                        streamMap.putString("name", name);
                        try {
                            streamMap.putString("value", StreamUtil.getStreamStr(stream));
                        }
                        catch (StreamException e) {
                            // If the stream cannot be rendered, the exception text becomes its
                            // value, so the other entries are still reported.
                            streamMap.putString("value", e.toString());
                        }
                        streamArray.add(streamMap);
                    }
                }
            }
        }

        // Unlike show in the request controller, which always includes its arrays, empty arrays
        // here are left out of the response.
        if(exvarsArray.size() > 0) {
            data.putResponseArray("externalVariables", exvarsArray);
        }

        if(streamArray.size() > 0) {
            data.putResponseArray("streams", streamArray);
        }

        context.setContents(new SuccessResponse(data));
    }
}
