/*
 * Starts a flow run asynchronously. It builds the same work item as a synchronous run, asks the
 * engine to clean up the result when the run finishes, and queues the item. It then returns the
 * request ID in a Post response at once, without waiting for the run.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.trigger2.GenericTrigger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 非同期実行メソッド
 */
public class FlowPostMethod extends FlowRequestHandler {

    public static final String METHOD_NAME = "Post";

    /*
     * @see MethodHandler#execute(String)
     */
    @Override
    public Document execute(String sessionId) throws Exception {
        // 要求情報を作成
       FlowWorkInfo  info = createWorkInfo(sessionId);
       
       // 終了時にクリーンアップを行うように設定する
       info.setCleanResultOnFinish(true);

        info.setTrigger(new GenericTrigger(GenericTrigger.TriggerType.FlowThinClient));
       
       // 要求キューに追加する（すぐに制御は返る）
       FlowEngine.getRequestQueueManager().addWorkInfo(info);
       
       // レスポンス（要求IDを返す）
       Element ret = ResponseUtil.createResponseElement("Post");
       ResponseUtil.setStringResponse(ret, "return", info.getRequestId());
       return ret.getOwnerDocument();
    }
}
