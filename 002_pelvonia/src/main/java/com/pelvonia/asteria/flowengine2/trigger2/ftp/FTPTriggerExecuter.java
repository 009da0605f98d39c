/*
 * Starts a flow run for a file stored under an FTP trigger's directory. It refuses to run when the
 * trigger or all triggers are disabled, or when no flow matches the trigger. Otherwise it creates
 * a session, optionally as the trigger's execute user, and builds a FlowWorkInfo holding the flow,
 * mode, session, trigger and the FilePath and FileName parameters. It queues that work and returns
 * the owner project name, flow name and request id, or null when refused.
 */
package com.pelvonia.asteria.flowengine2.trigger2.ftp;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.framework.RequestQueue;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.trigger2.FTPTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerManager;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

/**
 * FTP Trigger가 실행될 때 호출되는 Executer
 */
public class FTPTriggerExecuter {
    private static final Logger log = TriggerManager.getLogger();

    /**
     * FTPTrigger를 실행한다.
     * 
     * @param ft
     *            FTPTrigger
     * @param relativePath
     *            저장된 파일 경로
     * @return String[]{owner-project-name,flow-name,request-id} 를 리턴한다.
     */
    public static String[] execute(FTPTrigger ft, String relativePath) {
        log.info(306, ft.getOwnerName(), ft.getDir(), relativePath);

        TriggerManager tm = FlowEngine.getTriggerManager();
        // The per-trigger switch and the global switch are both checked; if either is off, error
        // 2107 is logged and null is returned.
        if (!ft.isEnabled() || !tm.isAllTriggersEnabled()) {
            log.error(2107, ft);
            return null;
        }

        // Request객체 생성
        Flow flow = FlowEngine.getProjectManager().getFlow(ft);
        if (flow == null) {
            log.error(2127, ft);
            return null;
        }

        FlowSession session = (FlowSession) FlowEngine.getSessionManager().createSession();
        if (ft.getExecuteUserName() != null) {
            AACClient aac = FlowEngine.getAACClient();
            try {
                session.setUser(aac.getUser(FlowEngine.getSuperUser(), ft.getExecuteUserName()));
            }
            catch (AACException e) {
                // A failed user lookup is only logged; the session is still used without a user
                // set and the flow is still queued.
                log.error(2130, ft.getExecuteUserName());
            }
        }
        FlowWorkInfo info = new FlowWorkInfo();
        info.setFlow(flow);
        info.setMode(ft.getMode());
        info.setSession(session);
        info.setTrigger(ft);

        VariableList params = new VariableList();
        params.putValue("FilePath", new Value(relativePath));
        // FileName is the text after the last slash: "in/2/data.csv" gives "data.csv", a path with
        // no slash is used whole, and a trailing slash gives an empty name.
        String filename = relativePath;
        int idx = relativePath.lastIndexOf('/');
        if (idx != -1) {
            filename = relativePath.substring(idx + 1);
        }
        params.putValue("FileName", new Value(filename));
        info.setParam(params);

        if (info.getMode() == 6) {
            // 모드 6의 경우, 우선순위가 높은 큐로 보낸다.
            info.setRequestQueueType(RequestQueue.TYPE.HIGH_PRIORITY);
        }

        // 실행 결과를 저장하지 않는다.
        info.setCleanResultOnFinish(true);

        // The request id is read from info before the work is handed to the request queue manager.
        String[] ret = new String[3];
        ret[0] = flow.getOwnerProject().getName();
        ret[1] = flow.getName();
        ret[2] = info.getRequestId();
        FlowEngine.getRequestQueueManager().addWorkInfo(info);

        return ret;
    }
}
