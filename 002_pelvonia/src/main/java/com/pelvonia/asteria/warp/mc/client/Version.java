/*
 * Requests "/version" with no query string and pulls a version text from the response. With format
 * 10 it returns the first Version element's text; with 20 it returns Response.Version, or the
 * whole Response object's JSON text when Version is absent. In every other case, including a
 * missing element, it falls back to the text of getResponseResult().
 */
package com.pelvonia.asteria.warp.mc.client;

import com.pelvonia.asteria.net.http.speaker.json.JSONObject;

import org.w3c.dom.Element;

/**
 * 프로그램의 현재 버전정보를 확인한다.
 */
public class Version extends Command {
	public static final String PATH = "/version";
	
	public Version() {
		this(10);
	}

	public Version(int type) {
		super(1, PATH, type);
	}

	public String getQueryString() {
		return null;
	}
	
	public String getVersion() {
		final String ROOT = "Response";
		final String NAME = "Version";
		
		switch(getResponseFormatType()) {
		case 10:
			Element element = findFirstElement(getResponseElement(), NAME);
			if (element != null) {
				return getText(element);
			}
			break;
		case 20:
			JSONObject jsonObject = getResponseJSON();
			jsonObject = (JSONObject)jsonObject.opt(ROOT);			
			if (jsonObject != null) {
				Object object = jsonObject.opt(NAME);
				return (object == null)? jsonObject.toString(): object.toString();				
			}			
			break;
		}
		return getResponseResult().getText();
	}
	
}
