/*
 * Wraps a converted response and builds its text form on demand. getText returns the text given to
 * the constructor, or else computes it once through toResponseString and caches it in the
 * inherited text field. XML and HTML responses are serialized with an identity Transformer, and
 * JSON uses JSONObject.toString.
 */
package com.pelvonia.asteria.net.http.speaker.client;

import com.pelvonia.asteria.net.http.speaker.json.JSONObject;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class DefaultResponseResult extends AbstractResponseResult {

	/**
	 * レスポンス結果を情報を保持する為のインスタンスを生成します。
	 * 		
	 * @param status 結果ステータス
	 * @param format レスポンスの形式
	 * @param response	応答
	 * @param text	テキスト
	 */
	public DefaultResponseResult(int status, int format, Object response, String text) {
		super(status, format, response, text);
	}
	
	/**
	 * @see com.pelvonia.asteria.net.http.speaker.client.ResponseResult#getText()
	 */
	public String getText() {
		// A non-null text from the constructor, as in the factory's fallback results, bypasses
		// conversion entirely.
		if( this.text == null ) {
			this.text = toResponseString();
		}
		return this.text;
	}

	/**
	 * <p>
	 * レスポンス値を文字列として取得します。<br>
	 * formatがXMLかHTMLの場合はレスポンスをstringに変換します。<br>
	 * formatがJSONの場合はtoString()メソッドを返します。
	 * </p>
	 * 
	 * @return レスポンスの文字列
	 */
	protected String toResponseString() {
		if( this.format == ResponseResult.FORMAT_XML || this.format == ResponseResult.FORMAT_HTML ) {
			return toDocumentString();
		} else if ( this.format == ResponseResult.FORMAT_JSON && this.response instanceof JSONObject ) {
			return ((JSONObject)(this.response)).toString();
		} else {
			// A null response becomes the four-letter string "null" rather than a null reference.
			return this.response == null ? "null" : this.response.toString();
		}
	}

	/**
	 * A Transformer created without a stylesheet copies the tree unchanged into the writer. A
	 * non-Document response or any transform failure gives the string "null".
	 */
	private String toDocumentString() {
		if( this.response instanceof Document ) {
			Document doc = (Document)this.response;
			try {
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				StringWriter writer = new StringWriter();
				transformer.transform(new DOMSource(doc), new StreamResult(writer));
				return writer.toString();
			} catch (TransformerConfigurationException e) {
				return "null";
			} catch (TransformerException e) {
				return "null";
			}
		} else {
			return "null";
		}
	}
}
