/*
 * Collects the settings of a thin-client flow execution request through setters, and buildElement
 * writes them as child elements in the RPC namespace under an element the caller supplies. The
 * start stream can be given as bytes, text, a DOM Document, a ResultSet, record rows, an
 * InputStream or a File. Every form ends up in the single nested StreamData, so each later
 * setStream call replaces the earlier one. Text forms are sent unchanged with the encoding
 * "string", and byte forms are Base64-encoded with the encoding "base64Binary" when the element is
 * built. The setters keep the login-user flag and the explicit execute user name mutually
 * exclusive, and buildElement writes at most one of them.
 */
package com.pelvonia.asteria.flowengine2.thinclient;

import com.pelvonia.asteria.flowengine2.thinclient.stream.RecordSerializer;
import com.pelvonia.asteria.flowengine2.thinclient.util.Base64;
import com.pelvonia.asteria.flowengine2.thinclient.util.XMLSerializer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * FlowEngine の Thin Clientモード用, Web Service
 * リクエストを表すクラスです.<br>
 */
public class FlowRequest
{
    //--Stream Encoding--
    private static final String ENC_BASE64BINARY = "base64Binary";
    /**
     * ENC_BASE64BINARY and ENC_STRING are the only values written as the Stream element's encoding
     * attribute; which one is used depends on which StreamData constructor ran.
     */
    private static final String ENC_STRING = "string";

    //--実行モード--
    /** 実行モード : 通常 */
    public static final int MODE_NORMAL						= 0x01;
    /** 実行モード : デバッグ */
    public static final int MODE_DEBUG						= 0x02;
    /** 実行モード : プロファイル */
    public static final int MODE_PROFILE					= 0x03;
    /** 実行モード : トレース */
    public static final int MODE_TRACE						= 0x04;
    /** 実行モード : ハイトレース */
    public static final int MODE_HIGH						= 0x06;

    /**
     * 実行モードを文字列表現に変換します.
     * @param mode 実行モード
     * @return 文字列表現の実行モード
     */
    public static final String modeToString(int mode)
    {
        // Any code outside the five constants, e.g. 5, falls through to the same "normal" as
        // MODE_NORMAL.
        switch(mode){
            case MODE_NORMAL:
                return "normal";
            case MODE_DEBUG:
                return "debug";
            case MODE_PROFILE:
                return "profile";
            case MODE_TRACE:
                return "trace";
            case MODE_HIGH:
                return "high";
        }
        return "normal";
    }


    /**
     * Matching is exact and case-sensitive, so null or any unknown name such as "Debug" yields
     * MODE_NORMAL.
     */
    public static final int strToMode(String strMode) {
    	if("normal".equals(strMode)) return MODE_NORMAL;
    	if("debug".equals(strMode)) return MODE_DEBUG;
    	if("profile".equals(strMode)) return MODE_PROFILE;
    	if("trace".equals(strMode)) return MODE_TRACE;
    	if("high".equals(strMode)) return MODE_HIGH;

    	return MODE_NORMAL;
    }

    /**
     * All fields start null except the mode (normal), the lifetime (1800) and the execute-user
     * flag (false); buildElement omits the element for each string field left null.
     */
    private String _userName = null;						//プロジェクト実行ユーザ名
    private String _projectName = null;						//プロジェクト名
    private String _flowName = null;						//フロー名
    private String _sessionId = null;						//セッションID
    private String _requestId = null;						//リクエストID
    private VariableList _params = null;					//リクエストパラメータ
    private StreamData _stream = null;						//StartStreamData
    private int _execMode = MODE_NORMAL;					//実行モード
    /**
     * Lifetime is the one field that buildElement always writes, even at its default of 1800.
     */
    private long _lifetime = 1800;							//セッション生存期間
    /**
     * This flag and _executeUserName are kept exclusive: each of their setters clears or overrides
     * the other.
     */
    private boolean _bLoginUserAsExecuteUser = false;		//事前起動実行ユーザとしてログインユーザを識別するか
    private String _executeUserName = null;					//事前起動実行ユーザ(_bLoginUserAsExecuteUserがfalseの場合に使用)

    /**
     * プロジェクトへのアクセスに使用するユーザ名を設定します.
     * ユーザ名はスラッシュ("/")始まりでも始まりでなくても
     * 構いません.
     * @param value  ユーザ名
     */
    public void setUserName(String value)
    {
        // Stored as given; the leading slash is added only when buildElement writes UserName.
        _userName = value;
    }

    /**
     * ユーザ名を取得します.
     * @return ユーザ名
     */
    public String getUserName()
    {
        return _userName;
    }

    /**
     * 実行対象ワークフローが配置されているプロジェクト名を設定します.<br>
     * @param value プロジェクト名
     */
    public void setProjectName(String value)
    {
        _projectName = value;
    }

    /**
     * プロジェクト名を取得します.
     * @return プロジェクト名
     */
    public String getProjectName()
    {
        return _projectName;
    }

    /**
     * 実行対象ワークフロー名を設定します.<br>
     * @param value フロー名
     */
    public void setFlowName(String value)
    {
        _flowName = value;
    }

    /**
     * フロー名を取得します.
     * @return フロー名
     */
    public String getFlowName()
    {
        return _flowName;
    }

    /**
     * 実行対象セッションIDを設定します.<br>
     * @param value セッションID
     */
    public void setSessionId(String value)
    {
        _sessionId = value;
    }

    /**
     * セッションIDを取得します.
     * @return セッションID
     */
    public String getSessionId()
    {
        return _sessionId;
    }

    /**
     * リクエストIDを設定します.<br>
     * @param value リクエストID
     */
    public void setRequestId(String value)
    {
        _requestId = value;
    }

    /**
     * リクエストIDを取得します.
     * @return リクエストID
     */
    public String getRequestId()
    {
        return _requestId;
    }

    /**
     * 実行モードを設定します.
     * @param value ワークフロー実行モード
     */
    public void setExecuteMode(int value)
    {
        // Not validated; any value other than MODE_NORMAL is written through modeToString, so an
        // unknown code goes out as "normal".
        _execMode = value;
    }

    /**
     * 実行モードを取得します.
     * @return ワークフロー実行モード
     */
    public int getExecuteMode()
    {
        return _execMode;
    }

    /**
     * ログインユーザを事前起動実行ユーザと認識するか調査します.
     * @return ログインユーザを事前起動実行ユーザとして認識するならtrue
     */
    public boolean isLoginUserAsExecuteUser()
    {
    	return _bLoginUserAsExecuteUser;
    }

    /**
     * ログインユーザを事前起動実行ユーザと認識するか設定します.
     * trueを設定した場合はログインユーザ名により事前起動実行ユーザを識別します。
     * falseを設定した場合はsetExecuteUserName()で指定したユーザ名を事前起動実行ユーザ名として認識します。
     * (デフォルトです。)
     * @param b ログインユーザを事前起動実行ユーザとして認識するならtrue
     */
    public void setLoginUserAsExecuteUser(boolean b)
    {
    	_bLoginUserAsExecuteUser = b;
    	// Setting true drops any stored name, so switching the flag back off later leaves no name,
    	// and neither element is written.
    	if (b)
    		_executeUserName = null;
    }

    /**
     * 事前起動実行ユーザーとして使用するユーザ名を取得します.
     * @return 事前起動実行ユーザ名
     */
    public String getExecuteUserName()
    {
    	return _executeUserName;
    }

    /**
     * 事前起動実行ユーザーとして使用するユーザ名を指定します.
     * @param s 事前起動実行ユーザ名
     */
    public void setExecuteUserName(String s)
    {
    	// Choosing a name switches the login-user flag off; passing null here leaves neither
    	// execute-user element in the request.
    	_bLoginUserAsExecuteUser = false;
    	_executeUserName = s;
    }

    /**
     * StartストリームとしてByteの配列を設定します.
     * @param type ストリームタイプ
     * @param data ストリームデータ
     */
    public void setStream(int type, byte[] data)
    {
    	// The array is stored by reference, not copied, and is Base64-encoded only when
    	// buildElement asks for the data.
    	_stream = new StreamData(type, data);
    }

    /**
     * StartストリームとしてStringを設定します.
     * @param type ストリームタイプ
     * @param data ストリームデータ
     */
    public void setStream(int type, String data)
    {
    	//--文字列で表せるストリームタイプかどうか調べる
    	int accept = 806;
    	// 806 has the bits 2, 4, 32, 256 and 512, the same type values FlowResponse returns as
    	// text in getAsString. A type sharing none of them, e.g. 1 (1 & 806 == 0), throws
    	// IllegalArgumentException naming the type. A type with any one of those bits passes even
    	// if it has other bits set.
    	if ((type & accept) == 0)
    		throw new IllegalArgumentException(StreamType.toString(type));

    	_stream = new StreamData(type, data);
    }

    /**
     * StartストリームとしてDocumentを設定します.
     * Documentの内容はUTF-8でエンコードされます.
     * @param doc ドキュメント
     */
    public void setStream(Document doc)
    {
        // Serializes the DOM to UTF-8 bytes in memory and decodes them back into a String, so the
        // stream travels as text; the inner finally closes the serializer even when serialize
        // throws.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        XMLSerializer writer = new XMLSerializer(os);
        try {
        	try {
        		writer.serialize(doc);
        	} finally {
        		writer.close();
        	}
        } catch (IOException e) {
        	// An IOException is only printed, and the stream is still built from whatever bytes
        	// were written.
        	e.printStackTrace();
        }
        try {
        	// Type 256 is the value FlowResponse parses back in getAsDocument; the catch cannot
        	// fire, because every Java platform supports UTF-8.
        	_stream = new StreamData(256, new String(os.toByteArray(), "utf-8"));
        } catch (UnsupportedEncodingException ee) {}
    }

    /**
     * ResultSetをストリームとして設定します.
     * @param rs ResultSet
     * @throws SQLException ResultSetの読み込み時にエラーがあればスローされます.
     */
    public void setStream(ResultSet rs) throws SQLException
    {
    	// Any SQLException from reading rs propagates before the current stream is replaced,
    	// because _stream is assigned only inside buildRecordStream.
    	RecordSerializer rs2 = new RecordSerializer();
    	Document doc = rs2.toDocument(rs);
    	buildRecordStream(doc);
    }

    /**
     * ストリームとしてRecord形式を設定します.
     * @param names フィールド名
     * @param list レコードリスト
     */
    public void setStream(String[] names, List<Value[]> list)
    {
    	RecordSerializer rs2 = new RecordSerializer();
    	Document doc = rs2.toDocument(names, list);
    	buildRecordStream(doc);
    }

    /**
     * Uses the same serialize-then-decode steps as setStream(Document), but tags the text with
     * type 16, the value FlowResponse maps from "Records" and parses in getAsRecord.
     */
    private void buildRecordStream(Document doc)
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        XMLSerializer writer = new XMLSerializer(os);
        try {
        	try {
        		writer.serialize(doc);
        	} finally {
        		writer.close();
        	}
        } catch (IOException e) {
        	e.printStackTrace();
        }
        try {
        	_stream = new StreamData(16,
        		new String(os.toByteArray(), "utf-8"));
        } catch (UnsupportedEncodingException ee) {}
    }

    /**
     * Startストリームとして入力ストリームから内容を設定します.
     * @param type ストリームタイプ
     * @param is  内容読み込み入力ストリーム.
     * @throws IOException ストリーム読み込み時にエラーがあればスローされます.
     */
    public void setStream(int type, InputStream is) throws IOException
    {
    	// Reads 1024-byte chunks until read returns -1, so the whole content is held in memory;
    	// the stream is left open for the caller to close.
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
    	byte[] b = new byte[1024];
    	for (int n = is.read(b); n != -1; n = is.read(b)) {
    		os.write(b, 0, n);
    	}

    	_stream = new StreamData(type, os.toByteArray());
    }

    /**
     * Startストリームとしてファイルの内容を設定します.
     * @param type ストリームタイプ
     * @param f 内容読み込みファイル
     * @throws IOException ストリーム読み込み時にエラーがあれば, スローされます.
     */
    public void setStream(int type, File f) throws IOException
    {
    	// Unlike the InputStream overload, this one owns the stream it opens and closes it in
    	// finally even when reading fails.
    	InputStream is = new FileInputStream(f);
    	try {
    		setStream(type, is);
    	} finally {
    		is.close();
    	}
    }

    /**
     * リクエストパラメータを表すVariableListを設定します.
     * @param value VariableList
     */
    public void setParams(VariableList value)
    {
        // Stored by reference; each entry becomes one Argument element each time buildElement
        // runs.
        _params = value;
    }

    /**
     * リクエストパラメータを表すVariableListを取得します.
     * @return VariableList
     */
    public VariableList getParams()
    {
        return _params;
    }

    /**
     * セッションの生存期間を設定します.<br>
     * @param value セッション生存期間 (デフォルトは 1800)
     */
    public void setLifetime(long value)
    {
        _lifetime = value;
    }

    /**
     * セッションの生存期間を取得します.
     * @return セッション生存期間(デフォルトは 1800)
     */
    public long getLifetime()
    {
        return _lifetime;
    }

    //--Xml Parser--

    /**
     * FlowRequestの各フィールドを要素に書き込みます.
     * @param target 情報を書き込む要素
     */
    void buildElement(Element target)
    {
        // Elements are appended in a fixed order, and each optional field is skipped when it is
        // null.
        final String ns = RequestUtil.RPC_NSURI;

        Document doc = target.getOwnerDocument();
        Element child = null;
        if (_userName != null) {
        	String username = _userName;
        	// A name that is non-empty and lacks a leading slash gets one, e.g. "admin" becomes
        	// "/admin", while "/admin" and "" are sent unchanged.
        	if (username.length() > 0 && username.charAt(0) != '/')
        		username = "/" + username;
            child = doc.createElementNS(ns, RequestUtil.getQName("UserName"));
            RequestUtil.setChildText(child, username);
            target.appendChild(child);
        }

        if (_projectName != null) {
            child = doc.createElementNS(ns,
                RequestUtil.getQName("Project"));
            RequestUtil.setChildText(child, _projectName);
            target.appendChild(child);
        }
        if (_flowName != null) {
            child = doc.createElementNS(ns,
                RequestUtil.getQName("Flow"));
            RequestUtil.setChildText(child, _flowName);
            target.appendChild(child);
        }
        if (_sessionId != null) {
            child = doc.createElementNS(ns,
                RequestUtil.getQName("ExecuteSession"));
            RequestUtil.setChildText(child, _sessionId);
            target.appendChild(child);
        }
        if (_requestId != null) {
            child = doc.createElementNS(ns,
                RequestUtil.getQName("RequestId"));
            RequestUtil.setChildText(child, _requestId);
            target.appendChild(child);
        }


        // The flag takes precedence, so at most one of LoginUserAsExecuteUser and ExecuteUserName
        // is written; the name gets the same slash rule as UserName.
        if (_bLoginUserAsExecuteUser) {
        	child = doc.createElementNS(ns, RequestUtil.getQName("LoginUserAsExecuteUser"));
        	RequestUtil.setChildText(child, Boolean.TRUE.toString());
        	target.appendChild(child);
        } else if (_executeUserName != null) {
        	String username = _executeUserName;
        	if (username.length() > 0 && username.charAt(0) != '/')
        		username = "/" + username;
        	child = doc.createElementNS(ns, RequestUtil.getQName("ExecuteUserName"));
        	RequestUtil.setChildText(child, username);
        	target.appendChild(child);
        }

        // An empty list still produces an empty Params element.
        if (_params != null) {
        	child = doc.createElementNS(ns,
        			RequestUtil.getQName("Params"));
        	for (int i = 0; i < _params.size(); i++) {
        		Value v = _params.getValue(i);
        		Element arg = doc.createElementNS(ns,
        				RequestUtil.getQName("Argument"));

        		arg.setAttribute("name", _params.getName(i));
        		// Each Argument carries the parameter's name and the toString form of its type as
        		// attributes, and its value as text.
        		arg.setAttribute("type", v.getType().toString());

        		String str = null;
        		// Binary bytes are Base64-encoded and read as US-ASCII so they fit in element
        		// text; every other type uses the value's toString.
        		if (v.getType() == Value.TYPE_BINARY) {
        			try {
						str = new String(Base64.encode(v.byteValue()), "us-ascii");
					} catch (UnsupportedEncodingException e) {}
        		} else {
        			str = v.toString();
        		}

        		RequestUtil.setChildText(arg, str);
        		child.appendChild(arg);
        	}
        	target.appendChild(child);
        }
        // ExecuteMode is left out only for MODE_NORMAL; any other code, known or not, is written
        // through modeToString.
        if (_execMode != MODE_NORMAL) {
        	child = doc.createElementNS(ns,
        			RequestUtil.getQName("ExecuteMode"));
        	RequestUtil.setChildText(child, modeToString(_execMode));
        	target.appendChild(child);
        }
        child = doc.createElementNS(ns,
            RequestUtil.getQName("Lifetime"));
        RequestUtil.setChildText(child, Long.toString(_lifetime));

        target.appendChild(child);

        // The type attribute is the name from StreamType.toString, and encoding tells the reader
        // whether the text is plain or Base64.
        if (_stream!=null) {
        	child = doc.createElementNS(ns,
			    RequestUtil.getQName("Stream"));
        	child.setAttribute("type", _stream.getTypeStr());
        	child.setAttribute("encoding", _stream.getEncoding());
			RequestUtil.setChildText(child, _stream.getData());
			target.appendChild(child);
        }
    }

    /**
     * Holds the start stream in one of two forms: the byte constructor fills _bData and marks it
     * base64Binary, and the string constructor fills _sData and marks it string.
     */
    private static class StreamData
    {
    	private int _type;
    	private String _encoding;
    	private byte[] _bData = null;
    	private String _sData = null;

    	public StreamData(int type, byte[] data) {
    		_type = type;
    		_bData = data;
    		_encoding = ENC_BASE64BINARY;
    	}

    	public StreamData(int type, String data) {
    		_type = type;
    		_sData = data;
    		_encoding = ENC_STRING;
    	}

    	public String getEncoding() {
    		return _encoding;
    	}

    	public String getTypeStr() {
    		return StreamType.toString(_type);
    	}

    	public String getData() {
    		// For byte data, the Base64 text is computed on the first call and cached in _sData,
    		// so later calls reuse it; string data is returned unchanged. US-ASCII is always
    		// supported, so the catch cannot fire.
    		if (_sData == null)
				try {
					_sData = new String(Base64.encode(_bData), "us-ascii");
				} catch (UnsupportedEncodingException e) {}

    		return _sData;
    	}
    }
}
