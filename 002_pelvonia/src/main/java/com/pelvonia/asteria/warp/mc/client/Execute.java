package com.pelvonia.asteria.warp.mc.client;

import com.pelvonia.asteria.net.http.speaker.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * <pre>
 * 파이프라인을 수행한다.
 * URL : http://localhost:25080/exec
 * METHOD : POST
 * </pre>
 */
public class Execute extends Command {

	public static final String PATH = "/exec";
	//파이프라인 식별자
	private String pipelineId = null;
	//파라미터
	private Map<String, String> arguments = new LinkedHashMap<String, String>();
	//날짜용 파라미터 형식
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HHmmssSSS");
	
	/**
	 * 생성자
	 */
	public Execute() {
		this(10);
	}
	
	public Execute(int responseFormat) {
		super(2, PATH, responseFormat);
	}

	/**
	 * Pipeline ID 를 지정한다.
	 * @param id
	 */
	public void setPipelineId(String id) {
		this.pipelineId = id;
	}

	/**
	 * 설정된 pipeline ID 를 반환한다.
	 * @return
	 */
	public String getPipelineId() {
		return pipelineId;
	}

	/**
	 * 인자를 추가한다.
	 * @param name
	 * @param value
	 */
	public void addArgument(String name, String value) {
		// Null names or values are ignored silently.
		if (name == null || value == null) return;
		arguments.put(name, value);
	}
	
	/**
	 * 날짜 문자열을 인자로 추가한다.
	 * 날짜는 yyyy-MM-dd-HHmmssSSS 형식의 문자열로 변환된다.
	 * @param name
	 * @param value
	 */
	public void addArgument(String name, Date value) {
		if (name != null && value != null) {
			addArgument(name, format.format(value));
		}
	}
	
	@Override
	public String getQueryString() {
		
		//쿼리 스트링을 만들자.
		StringBuilder sbQuery = new StringBuilder();
		// The pipeline id and the argument names are appended unencoded; only the values are
		// encoded. A null id is written as the text "null".
		sbQuery.append(PARAM_PIPELINE_ID).append('=').append(pipelineId);

		//변수 추가하자...
		Set<String> keys = arguments.keySet();
		for (String key : keys) {
			sbQuery.append('&').append(key).append('=').append(encodeString(arguments.get(key)));
		}
		return sbQuery.toString();
	}

	/**
	 * 응답 결과를 반환한다.
	 * @return
	 */
	public boolean isSuccessfull() {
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
