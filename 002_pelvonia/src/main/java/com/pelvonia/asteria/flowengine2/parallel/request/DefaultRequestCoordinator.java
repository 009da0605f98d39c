/*
 * Runs parallel sub-flows inside the local flow engine. Building work info resolves the target
 * project and flow, then reuses or creates the session. It also rebinds the request's external
 * variables to the target flow and copies the request's data. Sending places the work info on the
 * engine's request queue, and cancelling kills the running flow under the same request ID.
 */
package com.pelvonia.asteria.flowengine2.parallel.request;

import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.framework.RequestQueue;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.parallel.ParallelFlowWorkInfoUtil;
import com.pelvonia.asteria.flowengine2.parallel.data.ParallelRequest;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.session.FlowSessionManager;
import com.pelvonia.asteria.flowengine2.trigger2.GenericTrigger;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.VariableList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 通常のフローエンジン内のParallelRequestCoordinatorの実装クラスです。
 *
 */
public class DefaultRequestCoordinator extends AbstractParallelRequestCoordinator {

    public DefaultRequestCoordinator(
            String requestId,
            String componentName,
            int maxConcurrentCount,
            boolean preserveLastStreamOnly,
            ParallelRequestCoordinator.ExceptionMode mode,
            Logger logger) {
        super(
            requestId, componentName, maxConcurrentCount, preserveLastStreamOnly, mode, logger);
    }

    @Override
    protected void doSend(FlowWorkInfo info) {
        // リクエスト送信
        FlowEngine.getRequestQueueManager().addWorkInfo(info);
    }

    @Override
    protected void doCancel(FlowWorkInfo info) throws Exception {
        // The flow is found by the request ID that createFlowWorkInfo assigned, which is why that
        // ID must stay unique per coordinator.
        FlowEngine.getRunningStatusManager().killFlow(info.getRequestId() , 1);
    }

    /**
     * FlowWorkInfoの生成を行う
     * @param request 新たに生成するFlowWorkInfoの基底データの格納されたParallelRequest
     * @param parentProjectName 発行元プロジェクト名
     * @param parentFlowName 発行元フロー名
     * @return 生成したFlowWorkInfo
     * @throws EngineException
     */
    @Override
    protected FlowWorkInfo doCreateFlowWorkInfo(ParallelRequest request, String parentProjectName, String parentFlowName) throws EngineException {

        FlowWorkInfo info = new FlowWorkInfo(request.getId());

        // 発行元の情報を設定
        if(!StringUtil.isEmpty(parentProjectName)) {
            info.setParentInfo(parentProjectName, parentFlowName);
        }

        // プロジェクトを取得
        ProjectId id = new ProjectId(request.getProjectOwner(), request.getProject());
        // A missing project is logged and raised as error 2127 with the ProjectId. A missing flow
        // uses the same code, with the ID followed by "." and the flow name.
        Project project = FlowEngine.getProjectManager().getProject(id);
        if(project == null) {
            getLogger().error(2127, id);
            throw new EngineException(2127, id);
        }

        // フローを取得
        Flow flow = project.getFlow(request.getFlow());
        if(flow == null) {
            String flowname = id.toString() + "." + request.getFlow();
            getLogger().error(2127, flowname);
            throw new EngineException(2127, flowname);
        }

        // セッション操作
        FlowSessionManager sm = FlowEngine.getSessionManager();
        FlowSession session = null;
        // Looking up and creating the session under the manager's monitor keeps two requests from
        // this class that carry the same session ID from each creating a session.
        synchronized (sm) {

            session = (FlowSession)sm.getSession(request.getSessionId());

            if (session == null) {
                // Without a session ID, the session is created from the lifetime alone; otherwise
                // it is created under the requested ID.
                if (request.getSessionId() == null) {
                    session = (FlowSession)sm.createSession(request.getLifetime());
                }
                else {
                    session = (FlowSession)sm.createSession(request.getSessionId(), request.getLifetime());
                }

                // The user is assigned only to a newly created session that has no user yet, and
                // only when the request names one. The lookup runs as the super user, and a lookup
                // failure becomes error 2130 with the user name.
                if (session.getUser() == null && request.getSessionUserName() != null) {
                    try {
                        session.setUser( FlowEngine.getAACClient().getUser(FlowEngine.getSuperUser(), request.getSessionUserName()) );
                    }
                    catch (AACException e) {
                        throw new EngineException(2130, request.getSessionUserName());
                    }
                }
            }
        }

        // 外部変数をFlowWorkInfoにセット
        // Mapが空でなければ作成する
        Map<String, ExternalVariables> exmap = request.getExternalVariablesMap();
        // Each entry is matched by variables name against the target flow. Names the flow does not
        // define are skipped. A match yields a fresh instance bound to this session, with a copy
        // of the request variables or null. With an empty map, no list is set on the work info.
        if ( exmap.size() > 0 ){

            List<ExternalVariables> externalVariablesList = new ArrayList<ExternalVariables>();
            Iterator<String> ite = exmap.keySet().iterator();
            while ( ite.hasNext() ){
                String key = ite.next();
                ExternalVariables ev = exmap.get(key);

                ExternalVariables nowEv = flow.getExternalVariables( ev._getVariablesName() );
                if ( nowEv != null ){
                    // フローにないオブジェクトへの操作だったら何もしない

                    // 作成
                    ExternalVariables cloneExternalVariables = nowEv.newInstance(
                            session,
                            ev._getRequestVariables() == null ? null : (VariableList)ev._getRequestVariables().clone()
                        );

                    // 追加
                    externalVariablesList.add( cloneExternalVariables );
                }
            }
            ParallelFlowWorkInfoUtil.setExternalVariablesList(externalVariablesList, info);
        }

        // FlowWorkInfoに情報設定
        info.setFlow(flow);
        info.setRequestQueueType(RequestQueue.TYPE.PARALLEL);

        // 実行モード5は1にそろえる
        info.setMode((request.getExecuteMode() == 5) ? 1 : request.getExecuteMode());
        info.setSession(session);
        info.setStream(request.getStream());
        info.setParam(request.getParams());
        info.setBreakInfoList(request.getBreakInfoList());

        // Marks the run as started by a parallel sub-flow rather than by an external trigger.
        info.setTrigger(new GenericTrigger(GenericTrigger.TriggerType.ParallelSubFlow));

        // Null optional values are skipped, leaving whatever the new FlowWorkInfo already holds;
        // the independent map, by contrast, is always copied.
        if ( request.getSystemVariables() != null ){
            info.setSystemVariables(request.getSystemVariables());
        }

        info.setIndependentMap( request.getIndependentMap() );

        if ( request.getProjectVariables() != null ){
            info.setProjectVariables( request.getProjectVariables() );
        }

        if ( request.getPastSessionVariables() != null ){
            info.setPastSessionVariables( request.getPastSessionVariables() );
        }

        if ( request.getStatusValue() != null ){
            info.setStatusValue( request.getStatusValue() );
        }

        return info;
    }

}
