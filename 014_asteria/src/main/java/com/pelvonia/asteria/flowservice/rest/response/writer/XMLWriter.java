/*
 * Renders a response map tree as an XML document. write starts a fresh buffer with an XML
 * declaration and recurses from a root "result" element. Maps become nested elements in insertion
 * order, arrays become repeated elements, and other values become escaped text. toString returns
 * the buffer, or an empty string before any write.
 */
package com.pelvonia.asteria.flowservice.rest.response.writer;

import com.pelvonia.asteria.flowservice.rest.response.ResponseArray;
import com.pelvonia.asteria.flowservice.rest.response.ResponseMap;
import com.pelvonia.asteria.util.StringUtil;

import java.util.Map;

public class XMLWriter implements Writer {
	private static final String UNDER_SCORE = "_";
	private static final String SPACE = " ";
	/**
	 * Replaced on each write, so one instance holds only the last response.
	 */
	private StringBuilder _sb = null;
		
	public void write(ResponseMap response) {
		_sb = createXmlResponse();
		writeXMLObject(_sb, "result", response);
	}
	
	public String toString() {
		if( _sb == null ) return "";
		return _sb.toString();
	}

	private void writeXMLObject(StringBuilder buff, String key, Object value) {
		// Spaces in keys become underscores so the name stays one tag, e.g. "user name" becomes
		// user_name.
		key = key.replaceAll(SPACE, UNDER_SCORE);
		if( value instanceof ResponseMap ) {
			writeXMLResponseMap(buff, key, (ResponseMap)value);
		} else if( value instanceof ResponseArray ) {
			writeXMLResponseArray(buff, key, (ResponseArray)value);
		} else {
			// A null stored by putNull yields an empty element such as <key/>.
			if( value == null ) {
				buff.append('<').append(key).append("/>");
			} else {
				appendElement(buff, key, value.toString());
			}
		}
	}
	
	private void writeXMLResponseMap(StringBuilder buff, String key, ResponseMap res) {
		appendOpenElement(buff, key);
		for( Map.Entry<String, Object> entry : res.getMap().entrySet() ) {
			writeXMLObject(buff, entry.getKey(), entry.getValue());
		}
		appendCloseElement(buff, key);
	}
	
	private void writeXMLResponseArray(StringBuilder buff, String key, ResponseArray array) {
		// With an element key, items are wrapped in the parent and each is named by the element
		// key, e.g. <users><user>..</user></users>; without one, each item repeats the parent name
		// directly.
		String parentKey = key, elementKey = array.getKey();		
		if( !StringUtil.isEmpty(elementKey) ) {
			appendOpenElement(buff, parentKey);			
			key = elementKey;
		}
		for( ResponseMap value : array.getList() ) {
			writeXMLResponseMap(buff, key, value);
		}
		if( !StringUtil.isEmpty(elementKey) ) appendCloseElement(buff, parentKey);
	}
		
	private StringBuilder createXmlResponse() {
		return new StringBuilder(512).append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
	}
	
	private void appendElement(StringBuilder buff, String name,
			String value) {
		appendOpenElement(buff, name);
		buff.append(encode(value));
		appendCloseElement(buff, name);
	}

	private void appendOpenElement(StringBuilder buff,
			String name) {
		buff.append('<').append(name).append(">");
	}

	private void appendCloseElement(StringBuilder buff,
			String name) {
		buff.append("</").append(name).append(">");
	}
	
	/**
	 * Escapes <, >, & and the double quote, and writes a newline as a character reference; other
	 * characters, apostrophes included, pass through.
	 */
	private String encode(String src) {
		if( src == null ) return "";
	    StringBuilder result = new StringBuilder();
	    int n = src.length();
	    for (int i = 0; i < n; i++) {
	      char ch = src.charAt(i);
	      switch (ch) {
	        case '<':
	          result.append("&lt;");
	          break;
	        case '>':
	          result.append("&gt;");
	          break;
	        case '"':
	          result.append("&quot;");
	          break;
	        case '&':
	          result.append("&amp;");
	          break;
	        case '\n':
	          result.append("&#xa;");
	          break;	          
	        default:
	          result.append(ch);
	      }
	    }
    	return result.toString();
	}
}
