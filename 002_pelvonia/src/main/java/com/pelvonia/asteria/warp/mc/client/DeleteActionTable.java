/*
 * Builds a DELETE request to the deletetable path naming one action table, then reads the stored
 * reply's Status in either XML (10) or JSON (20) form to report success.
 */
package com.pelvonia.asteria.warp.mc.client;

import com.pelvonia.asteria.net.http.speaker.json.JSONObject;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * <pre>
 * Action Table 의 데이터를 삭제한다.
 * URL : http://localhost:25080/deletetable
 * METHOD : DELETE
 * </pre>
 */
public class DeleteActionTable extends Command {

	public static final String PATH = "/deletetable";
	
	//지정 테이블 이름
	private String tableName = null;
	
	public DeleteActionTable() {
		this(10);
	}
	
	public DeleteActionTable(int responseFormat) 
	{
		// 8 is the DELETE code that CoordinatorClient.execute dispatches on.
		super(8, PATH, responseFormat);
	}
	
	@Override
	public String getQueryString() {
		StringBuilder sbQueryString = new StringBuilder();
		
		// With no table name set, the query stays empty rather than carrying "table=null".
		if (tableName != null) {
			sbQueryString.append("table").append('=').append(encodeString(tableName));
		}
		
		return sbQueryString.toString();
	}

	/**
	 * 삭제할 테이블 이름을 지정한다.
	 * @param name
	 */
	public void setTableName(String name) {
		this.tableName = name;
	}

	/**
	 * 응답 결과를 반환한다.
	 * @return
	 */
	public boolean isSuccessfull() {
		// True only when Status equals "OK" ignoring case, so "ok" also passes; a missing Status
		// or ExecuteResponse, a DOMException, or any other format returns false.
		int format = getResponseFormatType();
		
		if (format == 10) {

			Element rootElement = getResponseElement();
			Element status = findFirstElement(rootElement, "Status");
			if (status != null) {
				try {
					return "OK".equalsIgnoreCase(getText(status));
				} catch (DOMException e) {
					return false;
				}
			}
			
		} else if (format == 20) {
			
			JSONObject jsRoot = getResponseJSON();
			JSONObject jsExecuteResponse = (JSONObject)jsRoot.opt("ExecuteResponse");
			if (jsExecuteResponse != null) {
				Object oSts = jsExecuteResponse.opt("Status");
				return oSts == null ? false : "OK".equalsIgnoreCase(oSts.toString());
			}
		}
		return false;
	}
}
