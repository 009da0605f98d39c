/*
 * Builds one API log line of the form [user, ip] message [Path : /path] [Parameters : k=v,...],
 * each bracket optional, then on a new line the JSON body. Keys containing password or Password
 * are removed from the top-level object and from objects nested as values, and a body that does
 * not parse as a JSON object is logged unchanged.
 */
package com.pelvonia.asteria.mc.webapi.util.logic;

import com.pelvonia.asteria.util.StringUtil;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class LogUtil {
    
    private static final String SYSTEM_ENTER = System.getProperty("line.separator");
    
    public static String getApiLogMessage(String userName, String ip, String message, String urlPath, 
            String jsonData, Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // The user name and its comma are left out when empty, giving just [ip].
        if (!StringUtil.isEmpty(userName)) {
            sb.append(userName);
            sb.append(",");
            sb.append(" ");
        }
        sb.append(ip);
        sb.append("]");
        sb.append(" ");
        sb.append(message);
        if (!StringUtil.isEmpty(urlPath)) {
            sb.append(" ");
            sb.append("[Path : ");
            sb.append("/" + urlPath);
            sb.append("]");
        }
        if ((params != null) && (0 < params.size())) {
            sb.append(" ");
            sb.append("[Parameters : ");
            for (String key : params.keySet()) {
                sb.append(key);
                sb.append("=");
                sb.append(params.get(key));
                sb.append(",");
            }
            // The map has at least one entry here, so there is always a trailing comma to drop.
            sb.setLength(sb.length() - 1);
            sb.append("]");
        }
        if (!StringUtil.isEmpty(jsonData)) {
            
            sb.append(SYSTEM_ENTER);
            sb.append(" ");
            sb.append("[JSON : " + removePasswordInJson(jsonData) + "]");
        } 

        return sb.toString();
    }

    private static String removePasswordInJson(String jsonString) {
        
        try {
            
            // A body that is not a JSON object, such as an array or plain text, throws
            // JSONException and is returned as given.
            JSONObject jsonObject = new JSONObject(jsonString);
            removePasswordInJsonObject(jsonObject);

            return jsonObject.toString();
        } catch (JSONException e) {
            
            return jsonString;
        }
    }
    
    private static void removePasswordInJsonObject(JSONObject jsonObject) {
        
        try {
            
            if (0 < jsonObject.length()) {
                // Names are collected up front by getNames, so removing keys inside the loop does
                // not disturb iteration. Matching is by substring, so keys such as oldPassword are
                // removed too, while other casings such as PASSWORD are kept.
                for (String key : JSONObject.getNames(jsonObject)) {
                    if ((key.indexOf("password") != -1) || (key.indexOf("Password") != -1)) {
                        jsonObject.remove(key);
                    } else {
                        Object value = jsonObject.get(key);
                        if (value instanceof JSONObject) {
                            removePasswordInJsonObject((JSONObject) value);
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }
    }
}
