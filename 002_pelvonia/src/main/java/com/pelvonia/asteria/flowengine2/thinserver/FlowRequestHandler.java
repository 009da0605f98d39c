/*
 * Collects a flow-execution request from a SAX parse and turns it into an engine work item. As
 * rpc-namespace elements close, request fields go into a FlowRequest, Argument elements inside
 * Params become typed variables, and a Stream element is kept as raw text with its type and
 * encoding. createWorkInfo reads all of that state, so it must run after parsing has finished. It
 * checks the login session, resolves the flow and its permission, finds or creates the execution
 * session, and attaches the stream, parameters and system variables.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.SystemVariables;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.framework.RequestQueue;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.session.FlowSessionManager;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.mime.Encoder;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.asteria.value.VariableList;

import java.io.UnsupportedEncodingException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * フロー実行リクエストのインターフェースクラス<br>
 * SAXパースしてリクエストのフィールドに値を詰めていく。
 */
public abstract class FlowRequestHandler extends DefaultHandler implements MethodHandler {

    /**
     * Uses the same logger as AbstractMethodHandler.
     */
    private static final Logger log = AbstractMethodHandler.log;

    /**
     * The only stream encodings accepted on input and written on output; StreamData turns any
     * other value into string.
     */
    protected static final String ENC_BASE64BINARY = "base64Binary";
    protected static final String ENC_STRING = "string";

    private static final String NAME_USERNAME = "UserName";
    private static final String NAME_PROJECT = "Project";
    private static final String NAME_FLOW = "Flow";
    private static final String NAME_SESSION = "ExecuteSession";
    private static final String NAME_REQUEST_ID = "RequestId";
    private static final String NAME_EXECUTE_MODE = "ExecuteMode";
    private static final String NAME_STREAM = "Stream";
    private static final String NAME_PARAMS = "Params";
    private static final String NAME_LIFETIME = "Lifetime";

    private static final String NAME_ARGUMENT = "Argument";

    private static final String NAME_LOGINUSER_AS_EXECUTEUSER = "LoginUserAsExecuteUser";
    private static final String NAME_EXECUTE_USERNAME = "ExecuteUserName";

    /**
     * Parse state filled by the SAX callbacks and read by createWorkInfo; nothing here is reset
     * between parses.
     */
    private FlowRequest _request = new FlowRequest();  // 内部に要求を保持
    /**
     * True from the start of Params to its end; while it is set, closing elements are read as
     * arguments rather than request fields.
     */
    private boolean _bParams = false;       // Params要素の内部を解析中か
    private VariableList _params = null;
    private StreamData _stream = null;
    /**
     * Attributes of the most recently started element; endElement reads them for Argument and
     * Stream, so those elements must have no child elements whose start would replace them.
     */
    private Attributes _attrs = null;
    /**
     * Text of the current element; it is appended on each characters() call because SAX may
     * deliver one text node in several chunks.
     */
    private StringBuilder _buf = new StringBuilder();

    /*
     * SAX
     */

    @Override
    public void startElement(String namespaceURI,
                             String localName,
                             String qName,
                             Attributes atts) throws SAXException {
        _attrs = atts;
        if ("http://www.pelvonia.com/asteria/flowengine/rpc".equals(namespaceURI)) {
            // The buffer is cleared only when an rpc-namespace element starts, so each such
            // element's end sees only the text that followed its own start.
            _buf.setLength(0);  // バッファ初期化

            if (!_bParams && localName.equals(NAME_PARAMS)) {
                _bParams = true;
            }
        }
    }

    @Override
    public void endElement(String namespaceURI,
                           String localName,
                           String qName) throws SAXException {
        // Elements outside the rpc namespace are ignored on end, just as their starts never clear
        // the buffer.
        if (!"http://www.pelvonia.com/asteria/flowengine/rpc".equals(namespaceURI)) return;

        String value = _buf.toString();

        if (_bParams) {
            // パラメータ部完了処理
            if (localName.equals(NAME_PARAMS)) {
                _bParams = false;
                return;
            } else if (localName.equals(NAME_ARGUMENT)) {
                if (_params == null) _params = new VariableList();
                String name = _attrs.getValue("name");
                String strType = _attrs.getValue("type");
                // The list is created before this check, so even a dropped argument makes
                // createWorkInfo pass a list, possibly an empty one.
                if (name == null || strType == null) return;

                Value.Type type = Value.strToType(strType);
                if (type == null) {
                    // A type name that strToType does not recognize falls back to string.
                    type = Value.TYPE_STRING; // デフォルトは文字列
                }

                // Binary values arrive as Base64 text and are decoded from their ASCII bytes;
                // other types are converted from the text, and a value that fails conversion is
                // dropped without an error.
                if (type == Value.TYPE_BINARY) {
                    try {
                        _params.putValue(name, 
                                         new Value(Encoder.decode(
                                                                  value.getBytes("us-ascii"), 
                                                                  "base64")));
                    } catch (UnsupportedEncodingException e) {
                        // ありえない
                    }
                } else {
                    try {
                        _params.putValue(name, new Value(type, value));
                    } catch (ValueConvertException e) {
                        // 変換エラーは無視
                    }
                }
            }
        } else {
            // ポリシー部完了処理
            if (localName.equals(NAME_USERNAME)) {
                _request.setUserName(value);

            } else if (localName.equals(NAME_PROJECT)) {
                _request.setProjectName(value);

            } else if (localName.equals(NAME_FLOW)) {
                _request.setFlowName(value);

            } else if (localName.equals(NAME_SESSION)) {
                _request.setSessionId(value);

            } else if (localName.equals(NAME_REQUEST_ID)) {
                _request.setRequestId(value);

            } else if (localName.equals(NAME_EXECUTE_MODE)) {
                _request.setExecuteMode(Trigger.strToMode(value));

            } else if (localName.equals(NAME_LOGINUSER_AS_EXECUTEUSER)) {
                // Boolean.valueOf returns true only for "true", in any letter case; any other text
                // means false.
                _request.setLoginUserAsExecuteUser(Boolean.valueOf(value));

            } else if (localName.equals(NAME_EXECUTE_USERNAME)) {
                _request.setExecuteUserName(value);

            } else if (localName.equals(NAME_STREAM)) {
                // Type and encoding come from the element's attributes; the content stays as text
                // until createWorkInfo decodes it.
                int type = StreamType.strToType(_attrs.getValue("type"));
                String enc = _attrs.getValue("encoding");
                _stream = new StreamData(type, enc, value);

            } else if (localName.equals(NAME_LIFETIME)) {
                try {
                    // A non-numeric lifetime is ignored, leaving the request's existing value.
                    _request.setLifetime(Long.parseLong(value));
                } catch (NumberFormatException e) {
                	// 数値でない場合は無視
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        _buf.append(ch, start, length);
    }

    /*
     * 内部実装（protected）
     */

    /**
     * 要求情報から作業情報を作成する
     * @param loginid ログインセッションID
     * @return 作業情報
     * @throws CommunicationException 指定セッションが存在しない
     * @throws EngineException フローが存在しない、または指定セッションユーザに起動が許可されていない
     * @throws StreamException ストリームの作成に失敗した
     * @see FlowRequestHandler
     */
    protected FlowWorkInfo createWorkInfo(String loginid) 
        throws CommunicationException, EngineException, StreamException {
        
        FlowRequest request = _request;
        
        FlowSessionManager sm = FlowEngine.getSessionManager();
        
        // ログインセッション（実行の認証用ユーザ）
        FlowSession loginSession = (FlowSession) sm.getSession(loginid);
        if (loginSession == null) {
            String msg = log.getFormatString(2203, loginid);
            log.error(2203, loginid);
            throw new CommunicationException(msg);
        }
        sm.resetSession(loginid);
        User loginUser = loginSession.getUser();

        // フロー検索
        ProjectId id = new ProjectId(request.getUserName(), request.getProjectName());
        Project project = FlowEngine.getProjectManager().getProject(id);
        // A missing project and a missing flow both raise error 2127; in the flow case the
        // argument is the project ID text, a dot and the flow name.
        if (project == null) {
            throw engineError(2127, id, null, null);
        }
        Flow flow = project.getFlow(request.getFlowName());
        if (flow == null) {
            // プロジェクトIDを含めたフロー名をパラメータにする
            String flowname = id.toString() + "." + request.getFlowName();
            throw engineError(2127, flowname, null, null);
        }

        // フローの起動可能チェック（ログインユーザの正規名で判定）
        if (!flow.isInvokeAllowed(loginUser.getCanonicalName())) {
            String flowname = flow.getFullName();
            throw engineError(2159, loginUser.getCanonicalName(), flowname, null);
        }
        
        // 実行セッション取得または作成
        FlowSession session = null;
        // 排他する
        synchronized (sm) {
            session = (FlowSession) sm.getSession(request.getSessionId());
            if (session == null) {
                // With no session ID the manager creates the session under its own ID, and with an
                // unknown ID it creates one under that ID; both use the requested lifetime.
                if (request.getSessionId() == null) {
                    // セッションIDの指定がない場合の新規セッション
                    session = (FlowSession) sm.createSession(request.getLifetime());
                } else {
                    session = (FlowSession) sm.createSession(request.getSessionId(), request.getLifetime());
                }

                // セッションが新規に作成された場合は、実行ユーザーを設定する
                if (request.isLoginUserAsExecuteUser()) {
                    // ログインユーザと同一
                    session.setUser(loginUser);
                } else if (request.getExecuteUserName() != null) {
                    // 指定された実行ユーザ
                    try {
                        session.setUser(FlowEngine.getAACClient().getUser(FlowEngine.getSuperUser(), 
                                                                          request.getExecuteUserName()));
                    } catch (AACException e) {
                    	throw new EngineException(2130,
                							  request.getExecuteUserName());                    	
                    }
                }
            }
        }
        
        // 作業情報
        FlowWorkInfo info = new FlowWorkInfo(request.getRequestId());
        info.setFlow(flow);
        info.setMode(request.getExecuteMode());
        info.setSession(session);

        // 入力ストリーム（STARTコンポーネントを参考にする）
        if (_stream != null) {
            // The START component's stream factory decides how the input is built; a factory is
            // chosen from the stream type only when that component has none.
            StreamFactory factory = flow.getStartComponent().getStreamFactory();
            if (factory == null) factory = StreamFactory.getInstance(_stream.type);
            StreamDataObject is = null;
            // encoding is never null here because StreamData normalizes it. Base64 text is decoded
            // to bytes; plain text goes to a text factory as it is, or to a byte-based factory as
            // UTF-8 bytes.
            if (_stream.encoding.equals(ENC_BASE64BINARY)) {
                try {
                    byte[] bytes = Encoder.decode(_stream.value.getBytes("us-ascii"), "base64");
                    is = factory.create(bytes);
                } catch (UnsupportedEncodingException e) {
                    // us-asciiがない場合は起こらない
                }
            } else {
                if (factory instanceof StreamFactoryText) {
                    // 文字ベースのストリームは文字列から作成する
                    is = ((StreamFactoryText) factory).create(_stream.value);
                } else {
                    // バイナリベースのストリームはUTF-8のバイト列から作成する
                    try {
                        is = factory.create(_stream.value.getBytes("utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        // utf-8がない場合は起こらない
                    }
                }
            }
            info.setStream(is);
        }

        // 変数の初期化処理
        if (_params != null) {
            info.setParam(_params);
        }
        
        // 指定システム変数の設定（コピーして渡す）
        if (request.getSystemVariables() != null) {
        	info.setSystemVariables(new SystemVariables(request.getSystemVariables()));
        }

        // 実行モード6は高優先度キューで処理する
        if (info.getMode() == 6) {
        	info.setRequestQueueType(RequestQueue.TYPE.HIGH_PRIORITY);
        }

        return info;
    }

    /**
     * ストリーム情報を保持するクラス
     */
    private static class StreamData {
        public int      type;
        public String   encoding;
        public String   value;
        /**
         * A null or unrecognized encoding becomes string, and type 0 is derived from the encoding:
         * encoding absent with type 0 gives type 2 and encoding string, while base64Binary with
         * type 0 gives type 1.
         */
        public StreamData(int type, String enc, String value) {
            if (enc == null) {
                enc = ENC_STRING;
            } else if (!enc.equals(ENC_BASE64BINARY) && !enc.equals(ENC_STRING)) {
                enc = ENC_STRING;
            }
            if (type == 0) { // 型指定なしの場合はエンコーディングから決める
                type = enc.equals(ENC_STRING) ? 2 : 1;
            }
            this.type = type;
            this.encoding = enc;
            this.value = value;
        }
    }

    // 例外オブジェクトを作成する
    private EngineException engineError(int code, Object o1, Object o2, Object o3) {
    	// Logs the formatted message and returns the exception without throwing it, so callers
    	// write throw engineError(...).
    	String msg = EngineInfo.getInstance().format(code, o1, o2, o3);
        log.error(msg);
        return new EngineException(code, o1, o2, o3);
    }
}
