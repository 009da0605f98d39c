/*
 * Builds single log entries for API calls. Each entry holds the user and client address, the
 * message, the request path and the request parameters. When a JSON body is present, it is
 * appended on a new line after key/value pairs whose keys contain "password" or "Password" are
 * stripped at any depth of nested objects and arrays. Text that parses as neither a JSON object
 * nor an array is appended unchanged.
 */
package com.pelvonia.asteria.mc.webapi.util.logic;

import com.pelvonia.asteria.util.StringUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogUtil {

	private static final String SYSTEM_ENTER = System.getProperty("line.separator");
	
	// 로그인 사용자가 있는 경우,
	// [사용자명, IP] 메시지 [Path : /경로] [Parameters : 키=값,키=값]
	public static String getApiLogMessage(String userName, String ip, String message, String urlPath, String jsonData,  Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("[");
		// With an empty user name the prefix is just "[ip]"; otherwise it is "[name, ip]".
		if(StringUtil.isEmpty(userName) == false){
			sb.append(userName);
			sb.append(",");
			sb.append(" ");
		}

		sb.append(ip);
		sb.append("]");
		
		sb.append(" ");
		
		sb.append(message);

		sb.append(" ");
		
		sb.append("[Path : ");
		// A slash is always prepended, so a urlPath of "a/b" logs as "[Path : /a/b]".
		sb.append("/" + urlPath);
		sb.append("]");
		
		
		// A null or empty map omits the section entirely. Params {x=1, y=2} render as "
		// [Parameters : x=1,y=2]" in the map's iteration order.
		if(params != null && params.size() > 0)
		{
			sb.append(" ");
			sb.append("[Parameters : ");
			
			for(String key : params.keySet()){
				sb.append(key);
				sb.append("=");
				sb.append(params.get(key));			
				sb.append(","); 
			}
			// 마지막 ','는 제거한다.
			sb.setLength(sb.length() - 1);
			sb.append("]");
		}

		if(StringUtil.isEmpty(jsonData) == false){
			sb.append(SYSTEM_ENTER);
			sb.append(" ");
			
			
			sb.append("[JSON : " + removePasswordInJson(jsonData)  + "]");				
		}
		
		return sb.toString();
	}	
	
	private static String removePasswordInJson(String jsonString){
		// Input that is neither a JSON object nor a JSON array, such as invalid text, fails to
		// parse and is logged as given.
		try{
			// Object parsing is attempted first and array parsing only after it fails.
			JSONObject jsonObject = new JSONObject(jsonString);
			removePasswordInJsonObject(jsonObject);
			
			return jsonObject.toString();
		}catch(JSONException e){
			try{
				JSONArray jsonArray = new JSONArray(jsonString);
				removePasswordInJsonArray(jsonArray);
				return jsonArray.toString();
			}catch(JSONException arrayException){
			}
		}		
		
		return jsonString;
	}
	
	private static void removePasswordInJsonObject(JSONObject jsonObject){
		try{
			// The length check is needed because getNames returns null for an empty object, which
			// the loop cannot iterate.
			if(jsonObject.length() > 0){
				
				// getNames returns a separate array of names, so removing keys inside the loop
				// does not disturb the iteration.
				for(String key : JSONObject.getNames(jsonObject)){
					// Matching is a case-sensitive substring test. For example, "userPassword" and
					// "password2" are removed, but "PASSWORD" stays.
					if(key.indexOf("password") > -1 || key.indexOf("Password") > -1){
						jsonObject.remove(key);
					} else {
						Object value = jsonObject.get(key);
						if(value instanceof JSONObject){
							removePasswordInJsonObject((JSONObject) value);
						} else if(value instanceof JSONArray){
							removePasswordInJsonArray((JSONArray) value);
						}
					}
				}
			}
		}catch(JSONException e){
		}		
	}

	// 배열 안의 객체에 포함된 비밀번호도 제거한다.
	private static void removePasswordInJsonArray(JSONArray jsonArray){
		// opt never throws here. Strings, numbers and null elements are skipped, and only nested
		// objects and arrays are descended into.
		for(int i = 0; i < jsonArray.length(); i++){
			Object item = jsonArray.opt(i);
			if(item instanceof JSONObject){
				removePasswordInJsonObject((JSONObject) item);
			} else if(item instanceof JSONArray){
				removePasswordInJsonArray((JSONArray) item);
			}
		}
	}
}
