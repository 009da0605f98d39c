/*
 * Runs a flow synchronously for a thin-client request. It builds a work item from the parsed
 * request, queues it, and blocks until the engine returns a result or the flow's timeout runs out.
 * It then converts that result into a response XML document. A missing result becomes an
 * EngineException. A finished result becomes Session, RequestId and Succeed elements, followed
 * either by ReturnValue and Stream or by an Exception element. A returned stream is copied into
 * the document and then released with clean().
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.interfaces.FlowResponse;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.trigger2.GenericTrigger;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataCSV;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.util.mime.Encoder;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 同期実行メソッド
 */
public class FlowExecuteMethod extends FlowRequestHandler {

    public static final String METHOD_NAME = "Execute";

    /*
     * @see MethodHandler#execute(String)
     */
    @Override
    public Document execute(String sessionId) throws Exception {
        // 要求情報を作成
        FlowWorkInfo info = createWorkInfo(sessionId);

        // Marks the work item as coming from the thin-client entry point before it is queued, so
        // the trigger is already set when the engine picks it up.
        info.setTrigger(new GenericTrigger(GenericTrigger.TriggerType.FlowThinClient));

        // 要求キューに追加する
        FlowEngine.getRequestQueueManager().addWorkInfo(info);

        // 終了待ち受け（フローのタイムアウト値まで）
        Flow flow = info.getFlow();
        FlowSession session = info.getSession();
        // Blocks the calling thread for at most the flow's own timeout; a null result means the
        // wait ended without any result.
        ExecuteResult result = info.waitExecute(flow.getTimeout());

        // 結果が得られなかった場合
        if (result == null) {
            // After an empty wait, status 0 is reported as a timeout (error 2141) and any other
            // status as a cancellation (error 2145); both carry the flow's full name.
            if (info.status() == 0) {
                // 実行時にタイムアウトした場合
                throw new EngineException(2141, session, flow.getFullName());
            }
            // 実行のキャンセル命令があった場合
            throw new EngineException(2145, session, flow.getFullName());
        }
        // The response is built around the execution session's ID, which can differ from the login
        // session ID passed into this method.
        FlowResponse response = new FlowResponse(session.getSessionId(), result);

        // レスポンス作成
        Element root = ResponseUtil.createResponseElement("Execute");
        Document ret = root.getOwnerDocument();
        Element el;

        // Session
        el = ret.createElementNS("http://www.pelvonia.com/asteria/flowengine/rpc", "flow:Session");
        DOMUtil.setChildText(el, response.getSessionId());
        root.appendChild(el);

        // RequestId
        el = ret.createElementNS("http://www.pelvonia.com/asteria/flowengine/rpc", "flow:RequestId");
        DOMUtil.setChildText(el, info.getRequestId());
        root.appendChild(el);

        // Succeed
        el = ret.createElementNS("http://www.pelvonia.com/asteria/flowengine/rpc", "flow:Succeed");
        DOMUtil.setChildText(el, Boolean.toString(response.isSucceed()));
        root.appendChild(el);

        // Success decides which elements follow: ReturnValue and Stream on success, Exception
        // otherwise; the two groups never appear together.
        if (response.isSucceed()) {
            // ReturnValue（nullの場合は空要素を出力）
            el = ret.createElementNS("http://www.pelvonia.com/asteria/flowengine/rpc", "flow:ReturnValue");
            // A null return value leaves ReturnValue as an empty element rather than omitting it.
            if (response.getReturnValue() != null) {
                DOMUtil.setChildText(el, response.getReturnValue());
            }
            root.appendChild(el);

            // Stream
            el = ret.createElementNS("http://www.pelvonia.com/asteria/flowengine/rpc", "flow:Stream");
            // With no stream, the Stream element is still sent, with type None and no content.
            if (response.getStream() != null) {  // nullの場合はtypeをNoneにして空で返す
                StreamDataObject os = response.getStream();
                try {
                    el.setAttribute("type", StreamType.toString(os.getType()));

                    String str = null;
                    // Chooses the content encoding: types 1, 64 and 128 are written as Base64 of
                    // byteValue() with encoding base64Binary, and types 2, 4, 8, 16, 32, 256 and
                    // 512 as strValue() with encoding string; any other type throws
                    // IllegalStateException before content is written.
                    switch (os.getType()) {
                    case 1:
                    case 64:
                    case 128:
                        // バイナリとして扱い、Base64で出力
                        el.setAttribute("encoding", ENC_BASE64BINARY);
                        str = new String(Encoder.encode(os.byteValue(), "base64"), "us-ascii");
                        break;
                    case 2:
                    case 4:
                    case 8:
                    case 16:
                    case 32:
                    case 256:
                    case 512:
                        // テキストの場合はそのまま出力
                        el.setAttribute("encoding", ENC_STRING);
                        str = os.strValue();
                        break;
                    default:
                        throw new IllegalStateException();
                    }

                    DOMUtil.setChildText(el, str);

                    // その他プロパティ属性を埋め込む
                    el.setAttribute("xmlns:sp", "http://www.pelvonia.com/asteria/flowengine/stream-property");
                    // Adds per-type properties: none for types 1 and 128, encoding for 2, 4, 256
                    // and 512, field names for 8, 16 and 64, and encoding, separator, quotedBy and
                    // field names for 32.
                    switch (os.getType()) {
                    case 1:
                    case 128:
                        break;
                    case 2:
                    case 4:
                    case 256:
                    case 512: {
                        // A null encoding is left out rather than written as an empty attribute.
                        StreamDataText text = (StreamDataText) os;

                        // encoding
                        if (text.getEncoding() != null)
                            el.setAttributeNS("http://www.pelvonia.com/asteria/flowengine/stream-property",
                                              "sp:encoding",
                                              text.getEncoding());
                        break;
                    }
                    case 8:
                    case 16:
                    case 64:
                        // fields
                        processFieldNames(el, os);
                        break;
                    case 32: {
                        // A separator or quote character equal to '\0' counts as unset and its
                        // attribute is skipped; a comma separator, for example, is written as
                        // sp:separator="," .
                        StreamDataCSV csv = (StreamDataCSV) os;

                        // encoding
                        if (csv.getEncoding() != null)
                            el.setAttributeNS("http://www.pelvonia.com/asteria/flowengine/stream-property",
                                              "sp:encoding",
                                              csv.getEncoding());

                        // separator
                        if (csv.getSeparator() != '\0')
                            el.setAttributeNS("http://www.pelvonia.com/asteria/flowengine/stream-property",
                                              "sp:separator",
                                              String.valueOf(csv.getSeparator()));

                        // quotedBy
                        if (csv.getQuotedBy() != '\0')
                            el.setAttributeNS("http://www.pelvonia.com/asteria/flowengine/stream-property",
                                              "sp:quotedBy",
                                              String.valueOf(csv.getQuotedBy()));

                        // fields
                        processFieldNames(el, os);
                        break;
                    }
                    default:
                        throw new IllegalStateException();
                    }
                } finally {
                    // Runs after the content is in the DOM and also when a type switch throws, so
                    // the stream's resources are released on both paths.
                    if (os != null)
                        os.clean();
                }
            } else {
                el.setAttribute("type", "None");
            }
            root.appendChild(el);
        } else {
            // Exception(文字列のみ)
            // エラーコードがあればerrorCode属性に設定する
            el = ret.createElementNS("http://www.pelvonia.com/asteria/flowengine/rpc", "flow:Exception");
            DOMUtil.setChildText(el, response.getException().getMessage());
            // Only FlowException and EngineException supply a code, and errorCode is added only
            // when that code is non-null and non-empty; any other exception yields just the
            // message text.
            if (response.getException() instanceof FlowException) {
                FlowException fe = (FlowException) response.getException();
                if (fe.getErrorCode() != null && fe.getErrorCode().length() > 0) {
                    el.setAttribute("errorCode", fe.getErrorCode());
                }
            } else if (response.getException() instanceof EngineException) {
                EngineException ee = (EngineException) response.getException();
                if (ee.getCodeString() != null && ee.getCodeString().length() > 0) {
                    el.setAttribute("errorCode", ee.getCodeString());
                }
            }
            root.appendChild(el);
        }

        return ret;
    }

    /**
     * フィールド名を改行区切りでfields属性に設定する
     * @param el
     * @param os
     */
    private void processFieldNames(Element el, StreamDataObject os) {
        // A stream with no field definition gets no fields attribute, while a definition with zero
        // fields gets an empty one.
        FieldDefinition fd = os.getFieldDefinition();
        if (fd == null)
            return;

        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < fd.getFieldCount(); i++) {
            Field f = fd.getField(i);
            // The separator goes before every name except the first; fields id and name give
            // "id\nname", with no trailing newline.
            if (i != 0) {
                buf.append("\n");
            }
            buf.append(f.getName());
        }
        el.setAttribute("fields", buf.toString());
    }
}
