/*
 * Turns a flow result element into a result object: the package-private constructor walks the
 * element's RPC-namespace children once and stores the session, the request id, the return value,
 * the error and the output stream. Success is not stored; it is derived from whether an Exception
 * element was present, and the constructor requires a Succeed element that agrees with it. The
 * output stream is kept as raw text plus its numeric type, its stream properties and its field
 * list. Each getStreamAs accessor converts that text only when the type matches and returns null
 * otherwise. Package-private setters let code in the same package change fields after
 * construction.
 */
package com.pelvonia.asteria.flowengine2.thinclient;

import com.pelvonia.asteria.flowengine2.thinclient.stream.ParameterListParser;
import com.pelvonia.asteria.flowengine2.thinclient.stream.RecordParser;
import com.pelvonia.asteria.flowengine2.thinclient.util.Base64;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.usutils.parsers.CSVParser;
import com.pelvonia.asteria.value.Value;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * ワークフロー実行結果を表すクラスです.<br>
 */
public class FlowResponse
{
    private String _returnValue = null;				//リターン値
    private String _sessionId = null;				//セッションID
    private String _requestId = null;
    private Exception _exception = null;			//エラー発生時に設定される.
    private String _errorCode = null;
    /**
     * Null when the response has no Stream element or its type is "None".
     */
    private StreamData _stream = null;				//出力ストリーム

    FlowResponse(Element el)
    {
    	Node node = el.getFirstChild();
    	Boolean bSucceed = null;

    	// Only direct children in the RPC namespace are examined; unknown names and other
    	// namespaces are ignored, and a repeated element overwrites the earlier value.
    	for (; node != null; node = node.getNextSibling()) {
    		if (node.getNodeType() == Node.ELEMENT_NODE &&
    			RequestUtil.RPC_NSURI.equals(node.getNamespaceURI())) {
    			Element child = (Element)node;
    			String name = child.getLocalName();
    			if (name.equals("Session"))
    				_sessionId = RequestUtil.getChildText(child);
    			else if (name.equals("RequestId"))
    				_requestId = RequestUtil.getChildText(child);
    			else if (name.equals("Succeed"))
    				bSucceed = Boolean.valueOf(RequestUtil.getChildText(child));
    			else if (name.equals("ReturnValue"))
    				_returnValue = RequestUtil.getChildText(child);
    			else if (name.equals("Exception")) {
    				// The message is the element's text, null when it has none; errorCode is read
    				// only when the attribute exists, because getAttribute would otherwise give an
    				// empty string.
    				_exception = new Exception(RequestUtil.getChildText(child));
    				if (child.getAttributeNode("errorCode")!=null) {
    					_errorCode = child.getAttribute("errorCode");
    				}
    			} else if (name.equals("Stream")) {
    				String type = child.getAttribute("type");
    				String fieldNames = child.getAttribute("fields");
    				// Attributes in the stream-property namespace become the property map, keyed
    				// by local name (encoding, separator and quotedBy are read later). The map
    				// stays null when there are none, and getAsBytes then falls back to the
    				// platform charset.
    				NamedNodeMap attrs = child.getAttributes();
    				Map<String, String> propMap = null;
    				for (int i=0; i<attrs.getLength(); i++) {
    					Node item = attrs.item(i);
    					if ("http://www.pelvonia.com/asteria/flowengine/stream-property".equals(item.getNamespaceURI())) {
    						if (propMap == null) {
    							propMap = new HashMap<String, String>();
    						}
    						propMap.put(item.getLocalName(), item.getNodeValue());
    					}
    				}
    				// A type of "None" leaves _stream null, so every stream accessor returns null
    				// and getStreamType returns 0.
    				if (!"None".equals(type)){
    					_stream = new StreamData(type, RequestUtil.getChildText(child),propMap,fieldNames);
    				}
    			}
    		}
    	}

    	// Succeed "true" with no Exception passes, while a missing Succeed, or "false" without an
    	// Exception, throws IllegalStateException. Boolean.valueOf treats any text other than
    	// "true" (in any case) as false.
    	if (bSucceed != null && bSucceed.booleanValue() == isSucceed()) {
    		//consistency
    	} else {
    		throw new IllegalStateException();
    	}
    }

    /**
     * ワークフロー実行が, 成功に終わったかどうかを取得します.<br>
     * @return ワークフロー実行で想定外の問題が発生しなければtrue そうでなければfalse
     */
    public boolean isSucceed()
    {
       // Derived only from _exception, so a later setException call changes the result without
       // rechecking Succeed.
       return _exception == null;
    }

    /**
     * 0 means no stream; otherwise it is the numeric type that StreamData mapped from the type
     * attribute.
     */
    public int getStreamType() {
    	return _stream == null ? 0 : _stream.getType();
    }

    /**
     * ワークフローからの出力ストリームをバイト配列として取得します.<br>
     * @return ワークフローストリーム出力が存在すればバイト配列, なければnull
     * @see #isSucceed()
     */
    public byte[] getStreamAsBytes()
    {
    	return _stream == null ? null : _stream.getAsBytes();
    }

    /**
     * ワークフローからの出力ストリームが文字列形式であれば返します.<br>
     * 文字列形式でなければnullを返します.
     * @return ワークフローストリーム出力が存在すれば文字列, なければnull
     * @see #isSucceed()
     */
    public String getStreamAsString()
    {
    	return _stream == null ? null : _stream.getAsString();
    }

    /**
     * ワークフローからの出力ストリームがXMLであれば変換して返します.<br>
     * xmlでない場合null
     * @return ワークフローストリーム出力が存在すればXML文書, なければnull
     * @see #isSucceed()
     */
    public Document getStreamAsDocument()
    {
    	return _stream == null ? null : _stream.getAsDocument();
    }

    /**
     * ワークフローからの出力ストリームがCSVだった場合に変換して返します.<br>
     * CSVでない場合null
     * @return ワークフローストリーム出力が存在すればString[]のリスト. なければnull
     * @see #isSucceed()
     */
    public List<String[]> getStreamAsCSV()
    {
    	return _stream == null ? null : _stream.getAsCSV();
    }

    /**
     * ワークフローからの出力ストリームがレコード形式だった場合に変換して返します.<br>
     * レコード形式でない場合null
     * @return ワークフローストリーム出力が存在すればValue[]のリスト. なければnull
     * @see #isSucceed()
     * @see #getFieldNames()
     */
    public List<Value[]> getStreamAsRecord()
    {
    	return _stream == null ? null : _stream.getAsRecord();
    }

    public Map<String, Object> getStreamAsParameterList()
    {
        return _stream == null ? null : _stream.getAsParameterList();
    }

    /**
     * ワークフロー実行の戻り値を取得します.<br>
     * 戻り値は, 実行結果の戻り値を示す文字列が返されます.
     * @return ワークフロー実行の戻り値
     */
    public String getReturnValue()
    {
        return _returnValue;
    }

    void setReturnValue(String returnValue)
    {
        _returnValue = returnValue;
    }

    /**
     * ワークフロー実行の結果作成, 更新されたセッションIDを取得します.<br>
     * セッションIDは, 実行結果のセッションIDを示す文字列が返されます.
     * @return セッションID
     */
    public String getSessionId()
    {
        return _sessionId;
    }

    void setSessionId(String sessionId)
    {
        _sessionId = sessionId;
    }

    /**
     * ワークフロー実行の結果の要求ID
     * @return リクエストID
     */
    public String getRequestId()
    {
    	return _requestId;
    }

    void setRequestId(String requestId)
    {
    	_requestId = requestId;
    }

    /**
     * ワークフロー実行結果に発生したエラーの原因を取得します.
     * @return Exceptionを含むエラー
     */
    public Exception getException()
    {
    	return _exception;
    }

    void setException(Exception e)
    {
    	_exception = e;
    }

    /**
     * ワークフロー実行結果のエラーコードを取得します.
     * @return エラーコード XMLからの取得値をそのまま渡しています
     */
    public String getErrorCode()
    {
    	return _errorCode;
    }

    void setErrorCode(String s)
    {
    	_errorCode = s;
    }

    /**
     * ストリームがレコード形式の場合に, レコードに含まれるフィールドの種類を取得します.
     * @return フィールドの種類の文字列型の配列
     */
    public String[] getFieldNames()
    {
    	return _stream == null ? null : _stream.getFieldNames();
    }

    //--Nested Class--

    private static class StreamData
    {
    	private int _type;
    	private String _data;
    	private Map<String, String> _propMap;
    	private String _fields;

    	/**
    	 * The name "Records" is mapped directly to 16, the type getAsRecord expects; every other
    	 * name goes through StreamType.strToType.
    	 */
    	public StreamData(String type, String data, Map<String, String> propMap, String fields) {
    		if ("Records".equals(type)) {
    			_type = 16;
    		} else {
    			_type = StreamType.strToType(type);
    		}
    		_data = data;
    		_propMap = propMap;
    		_fields = fields;
    	}

    	public int getType() {
    		return _type;
    	}

    	public byte[] getAsBytes() {
    		byte[] ret = null;
    		// Converts by type group: 1, 64 and 128 are Base64-decoded, 2, 4, 32, 256 and 512 are
    		// encoded from text, and 8 and 16 become UTF-8; any other type returns null.
    		switch (_type)
    		{
    		//--Base64でエンコードされたバイナリ
    		case 1:
    		case 64:
    		case 128:
    			try {
    				ret = Base64.decode(_data.getBytes("us-ascii"));
    			} catch (UnsupportedEncodingException e) { e.printStackTrace(); }
    			break;
    		//--文字列形式
    		case 2:
    		case 4:
    		case 32:
    		case 256:
    		case 512:
    			// When properties are present, the encoding property must be set, or the result is
    			// null; with no properties at all, the platform default charset is used. An
    			// unknown encoding name is printed and also yields null.
    			if (_propMap!=null) {
        			String enc = _propMap.get("encoding");
        			if (enc != null) {
        				try {
        					ret = _data.getBytes(enc);
        				} catch (UnsupportedEncodingException e) { e.printStackTrace(); }
        			}
    			} else {
    				ret = _data.getBytes();
    			}
    			break;
    		//--UTF-8のXML形式
    		case 8:
    		case 16:
    			try {
					ret = _data.getBytes("utf-8");
				} catch (UnsupportedEncodingException e) { e.printStackTrace(); }
    		}

    		return ret;
    	}

    	public String getAsString() {
    		String ret = null;
    		switch (_type)
    		{
    		// Only the text types from getAsBytes' text group return the raw data; Base64 and XML
    		// types return null even though their data is text.
    		case 2:
    		case 4:
    		case 32:
    		case 256:
    		case 512:
    			ret = _data;
    			break;
    		}

    		return ret;
    	}

    	public Document getAsDocument() {
    		Document ret = null;

    		// Only type 256 is parsed, anew on each call; a parse or read error is printed and
    		// null is returned.
    		if (_type != 256) {
    			return null;
    		}

    		try {
				ret = RequestUtil.parse(new InputSource(new StringReader(_data)));
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

    		return ret;
    	}

    	public List<String[]> getAsCSV() {
    		if (_type != 32) {
    			return null;
    		}

    		//--デフォルトのセパレータとクオート
    		char sep = ',';
    		char quote = '"';

    		// Only the first character of separator and quotedBy is used, and empty values keep
    		// the defaults; e.g. a separator of "\t" gives a tab-separated parse.
    		if (_propMap!=null) {
    			String s;
    			s = _propMap.get("separator");
    			if (s!=null && s.length()>0) sep = s.charAt(0);
    			s = _propMap.get("quotedBy");
    			if (s!=null && s.length()>0) quote = s.charAt(0);
    		}

    		CSVParser parser = new CSVParser(new StringReader(_data));
    		parser.setFieldSeparator(sep);
    		parser.setQuote(quote);
    		parser.setCommentStart("");
    		parser.setEscapes("\"", "\"");

    		List<String[]> ret = new ArrayList<String[]>(64);
    		// Lines are collected until getLine returns null, so an empty stream gives an empty
    		// list rather than null.
    		for (String[] line = parser.getLine(); line != null; line = parser.getLine())
    			ret.add(line);

    		return ret;
    	}

    	public List<Value[]> getAsRecord() {
    		// Only type 16 is parsed, through RecordParser; failures are printed and return null.
    		// Field names are obtained separately through getFieldNames.
    		if (_type != 16) {
    			return null;
    		}

    		List<Value[]> ret = null;
    		try {
				Document doc = RequestUtil.parse(new InputSource(new StringReader(_data)));
				ret = new RecordParser().parse(doc);
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return ret;
    	}

    	public Map<String, Object> getAsParameterList() {
    		// Only type 8 is turned into a map, through ParameterListParser; failures are printed
    		// and return null.
    		if (_type != 8) {
    			return null;
    		}

    		Map<String, Object> ret = null;

    		try {
				Document doc = RequestUtil.parse(new InputSource(new StringReader(_data)));
				ret = new ParameterListParser().parse(doc);
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

    		return ret;
    	}

    	public String[] getFieldNames() {
    		// The fields attribute is an empty string when absent, so both null and "" give null.
    		// Names are split on newlines, and StringTokenizer drops empty pieces, e.g.
    		// "id\n\nname" yields {"id", "name"}.
    		if (_fields == null || _fields.length() == 0) {
    			return null;
    		}

    		StringTokenizer st = new StringTokenizer(_fields, "\n");
    		String[] ret = new String[st.countTokens()];
    		int idx = 0;
    		while (st.hasMoreTokens()) {
    			ret[idx++] = st.nextToken();
    		}

    		return ret;
    	}
    }
}
