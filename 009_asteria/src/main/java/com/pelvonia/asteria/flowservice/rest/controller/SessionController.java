/*
 * Serves REST actions over flow sessions. list walks each value in the session manager's map and
 * reports its id, user, remaining lifetime and whether it is in use. show reports one session's
 * lifetimes, creation time and user, plus the external-variable sets and streams stored inside it.
 * It finds these by scanning the session's own entries under the session's lock: external
 * variables by the "##SESSION_VARIABLES(" key prefix and streams by the prefix from
 * StreamUtil.getKeyString(). Results go to the request context as a SuccessResponse, and an
 * unknown session id is a not-found error.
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
import com.pelvonia.asteria.util.cache.TimerCacheEntry;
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
        // Each value in the session map is cast to FlowSession, so the map must hold only
        // FlowSession entries.
        Iterator<TimerCacheEntry> it = sm.getSessionMap().values().iterator();
        while(it.hasNext()) {
            FlowSession session = (FlowSession)it.next();
            ResponseMap map = new ResponseMap();
            map.putString("sessionId", session.getSessionId());
            User user = session.getUser();
            map.putString("user", user == null ? null : user.getCanonicalName());
            // The remaining time comes from the manager, looked up by session id.
            map.putString("remain", FlowSession.formatLifeTime(sm.getLifeTime(session.getSessionId())));
            // A positive use count marks the session "Running"; otherwise status is an empty
            // string rather than a label.
            map.putString("status", session.getUseCount() > 0 ? "Running" : "");

            sessionList.add(map);
        }
        getContext().setContents(new SuccessResponse(data));
    }

    public void show() throws RestException {
        ContentsContext context = getContext();
        String sessionId = getRequiredParameter(context, "sessionId");
        FlowSessionManager sm = FlowEngine.getSessionManager();
        FlowSession session = (FlowSession)sm.getSession(sessionId);
        if(session == null) {
            throw new RestException(Const.ErrorType.ERROR_NOT_FOUND, "Session not found.");
        }

        ResponseMap data = new ResponseMap();
        // lifeTime comes from the session itself, while remain below is asked of the manager by
        // id.
        data.putString("lifeTime", FlowSession.formatLifeTime(session.getLifeTime()));
        data.putString("createTime", getFormatedDate(session.getCreatedTime()));

        User user = session.getUser();
        data.putString("user", user == null ? null : user.getCanonicalName());

        data.putString("remain", FlowSession.formatLifeTime(sm.getLifeTime(sessionId)));

        ResponseArray exvarsArray = new ResponseArray("externalVariable");
        ResponseArray streamArray = new ResponseArray("stream");

        // Iterating under the session's monitor keeps code that also synchronizes on the session
        // from changing its entries mid-scan.
        synchronized(session) {
            Iterator<Map.Entry<Object, Object>> it = session.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<Object, Object> entry = it.next();
                if(!(entry.getKey() instanceof String)) { // キーが文字列でないエントリは無視
                    continue;
                }
                String key = (String)entry.getKey();
                if(key.startsWith("##SESSION_VARIABLES(")) {
                    // The file path is the text between the first '(' and the last ')', so
                    // "##SESSION_VARIABLES(/x/y.var)" gives "/x/y.var". Because the prefix itself
                    // contains '(', only a missing ')' leads to skipping.
                    int idx1 = key.indexOf('(');
                    int idx2 = key.lastIndexOf(')');
                    if(idx1 == -1 || idx2 == -1) { // '(' と ')' のペアが存在しない
                        continue;
                    }
                    File f = new File(key.substring(idx1 + 1, idx2));
                    // The path resolves to an ExternalVariables definition whose name labels the
                    // set, and paths that resolve to null are skipped.
                    ExternalVariables ev = FlowEngine.getExternalVariablesManager().getVariables(f);
                    if(ev == null) { // nullの場合は無視する
                        continue;
                    }
                    ResponseMap map = new ResponseMap();
                    map.putString("name", ev._getVariablesName());

                    ResponseArray variables = new ResponseArray("variable");
                    map.putResponseArray("variables", variables);

                    // The entry's value is cast to a VariableList holding that set's current
                    // values.
                    VariableList list = (VariableList)entry.getValue();
                    int n = list.size();
                    for(int i = 0; i < n; i ++) {
                        ResponseMap variable = new ResponseMap();
                        variable.putString("name", list.getName(i));
                        variable.putString("value", list.getValue(i).strValue());
                        variables.add(variable);
                    }

                    exvarsArray.add(map);
                }
                // This check runs independently of the branch above. The stream name is the key
                // with the prefix removed, and a stream that can't be rendered shows its exception
                // text as the value.
                if(key.startsWith(StreamUtil.getKeyString()) && entry.getValue() instanceof StreamDataObject) {
                    String name = key.substring(StreamUtil.getKeyString().length());
                    StreamDataObject stream = (StreamDataObject)entry.getValue();
                    ResponseMap streamMap = new ResponseMap();
                    streamMap.putString("name", name);
                    try {
                        streamMap.putString("value", StreamUtil.getStreamStr(stream));
                    } catch (StreamException e) {
                        streamMap.putString("value", e.toString());
                    }
                    streamArray.add(streamMap);
                }
            }
        }

        // The externalVariables and streams keys are left out entirely when nothing matched,
        // rather than being sent as empty arrays.
        if(exvarsArray.size() > 0) {
            data.putResponseArray("externalVariables", exvarsArray);
        }
        if(streamArray.size() > 0) {
            data.putResponseArray("streams", streamArray);
        }

        context.setContents(new SuccessResponse(data));
    }

}
