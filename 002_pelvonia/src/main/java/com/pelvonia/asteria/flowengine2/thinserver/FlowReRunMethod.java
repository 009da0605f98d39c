/*
 * Re-runs an earlier flow request. It reads the date and request ID parameters, asks the engine
 * interface to rerun that request for the session, and returns the new request ID in the requestId
 * element of a ReRun response.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import com.pelvonia.asteria.flowengine2.interfaces.FlowExecuteInterface;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ワークフロー再実行メソッド
 */
public class FlowReRunMethod extends AbstractMethodHandler {

    public static final String METHOD_NAME = "ReRun";

    /**
     * 再実行を呼び出す。
     */
    @Override
    public Document execute(String sessionId) throws Exception {

        String yyyyMMdd = getParam("YYYYMMDD");
        String requestId = getParam("RequestId");

        String res = FlowExecuteInterface.rerun(sessionId,yyyyMMdd,requestId); // ここで例外が発生すれば、エラーレスポンスが作成される

        Element ret = ResponseUtil.createResponseElement("ReRun");
        ResponseUtil.setStringResponse(ret, "requestId", res); // 新しい要求IDを返す
        return ret.getOwnerDocument();
    }
}
