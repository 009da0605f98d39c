/*
 * Base holder for one client-side HTTP response: status, format code, the response object and its
 * text, plus a content type and header map that only subclasses can set. The header lookups
 * tolerate a missing map: getHeaderValue then returns null, getHeaderValueString an empty string
 * and existsHeader false.
 */
package com.pelvonia.asteria.net.http.speaker.client;

import com.pelvonia.asteria.net.http.speaker.Constants;

import java.util.List;
import java.util.Map;

public abstract class AbstractResponseResult implements ResponseResult {
	private int status = 0;
	protected int format = Constants.RESPONSE_UNKNOWN;
	protected Object response = null;
	protected String text = null;
	
	private String contentType = null;
	private Map<String, List<String>> header = null;
	/**
	 * 
	 * @param format 10:xml 20:json 30:html 40:bin
	 * @return the format path segment, or null for any other value
	 */
	public static String getFormatString(int format){
		// These codes 10 to 40 are not the Constants.RESPONSE_* flags: passing RESPONSE_XML (1)
		// returns null.
		if(format == 10)
			return "/" + Constants.FORMAT_XML;
		else if(format == 20)
			return "/" + Constants.FORMAT_JSON;
		else if(format == 30)
			return "/" + Constants.FORMAT_HTML;
		else if(format == 40)
			return "/" +Constants.FORMAT_BIN;
		return null;
	}

	public AbstractResponseResult(int status, int format, Object response, String text) {
		this.status = status;
		this.format = format;
		this.response = response;
		this.text = text;
	}
	
	public int getStatus(){
		return status;
	}
	
	public int getFormatType(){
		return format;
	}
	
	public Object getResponse(){
		return this.response;
	}
 
	protected void setContentType(String contentType) {
		this.contentType = contentType;
	}
 
	public String getContentType() {
		return contentType;
	}
	
	protected void setHeaderMap(Map<String, List<String>>header){
		this.header = header;
	}
	
	public Map<String, List<String>> getHeaderMap(){
		return header;
	}
	
	public List<String> getHeaderValue(String key) {
		if(header == null)
			return null;
		return header.get(key);
	}

	public String getHeaderValueString(String key) {
		if(header == null)
			return "";
		List<String> hds = getHeaderValue(key);
		if(hds == null)
			return "";
		// Several values are joined with no separator, so a list of "a" and "b" yields "ab".
		StringBuilder hb = new StringBuilder();
		for(String s : hds){
			hb.append(s);
		}
		return hb.toString();
	}

	public boolean existsHeader(String key, String value) {
		return existsHeader(this.header, key, value);
	}

	/**
	 * Static so Client.isLogined can test a raw connection header map; each value must match
	 * exactly with equals, so letter case and surrounding spaces count.
	 */
	public static boolean existsHeader(Map<String, List<String>>headermap, String key, String headerValue){
		if(headermap == null)
			return false;
		List<String> valueList = headermap.get(key);
		if(valueList == null)
			return false;
		for(String value : valueList){
			if(value.equals(headerValue)){
				return true;
			}
		}
		return false;
	}	
}
