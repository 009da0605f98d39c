/*
 * Calls the update server's HTTP API to list adapters and to download an adapter archive. Both
 * public methods build a request URL from UpdateProperties and pass it to callServerApi.
 * callServerApi sends a GET request and decodes the body as UTF-8. It turns JSON into the given
 * class with one shared Gson, and any failed response raises an IOException. downloadAdapter then
 * gives the returned link info to AsarUtil, which saves the archive under the system archives
 * path.
 */
package com.pelvonia.asteria.mc2.util;

import com.google.gson.Gson;
import com.pelvonia.asteria.httpclient.HttpException;
import com.pelvonia.asteria.httpclient.HttpMethod;
import com.pelvonia.asteria.httpclient.HttpResponse;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.mc2.util.json.AdapterServerInfos;
import com.pelvonia.asteria.monitor.UpdateProperties;
import com.pelvonia.asteria.monitor.net.ApiClientUtil;
import com.pelvonia.asteria.monitor.net.AsarUtil;
import com.pelvonia.asteria.monitor.util.json.AdapterLinkInfo;
import com.pelvonia.asteria.util.StringUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;

public class ApiServerUtil {
    
    private static Gson _gson = new Gson();

	////////////////////////////////////////////////////////////////////////////
	// adapterList
	////////////////////////////////////////////////////////////////////////////

    /**
     * @return サーバーから取得したアダプター一覧
     */
    public static AdapterServerInfos getAdapterList(String version, String lang, String plan, String type) throws HttpException, URISyntaxException, IOException {
        // The query is built by plain concatenation, so the values go in as given; the first
        // "plan-" is removed, so "plan-3" is sent as "3".
        String url = getUpdateProperties().geAdapterListUrl() +"?version="+version+"&lang="+lang+"&plan="+plan.replaceFirst("plan-", "");
        if (!StringUtil.isEmpty(type)) {
            url += "&type="+type;
        }        
    	// No parameter map is passed here because all query values are already in the URL.
    	return (AdapterServerInfos) callServerApi(url, null, AdapterServerInfos.class);
    }
    
	public static void downloadAdapter(String version, String build, String name, String type, String plan) throws Exception {
    	String url = getUpdateProperties().getAdapterGetUrl();
    	Map<String, String> parameterMap = new HashMap<>();
    	parameterMap.put("version", version);
    	parameterMap.put("build", build);
    	parameterMap.put("name", name);
    	parameterMap.put("type", type);
    	//plan-○を変換
    	parameterMap.put("plan", plan.replaceFirst("plan-", ""));
    	// The query values here go through URIBuilder, so they are encoded, unlike in
    	// getAdapterList.
    	AdapterLinkInfo info = (AdapterLinkInfo)callServerApi(url, parameterMap, AdapterLinkInfo.class);
    	AsarUtil.downloadAndSave(info, Paths.get(PathManager.getSystemArchivesPath()));
    }
	
	
    private static UpdateProperties getUpdateProperties() {
    	// Builds a new UpdateProperties on every call, so each request reads the URLs afresh.
    	return new UpdateProperties();
    }

	private static Object callServerApi(String url, Map<String, String> parameterMap, Class clazz) throws HttpException, URISyntaxException, IOException {
		URIBuilder builder = new URIBuilder(url);
		// setParameter replaces any value with the same name already in the URL, so a map key
		// overrides a matching query parameter.
		if (parameterMap != null && parameterMap.size() > 0) {
			for (Object key : parameterMap.keySet()) {
				builder.setParameter(key.toString(), parameterMap.get(key).toString());	// NullPointerExceptionの可能性あり
			}
		}
        // Only the method, the URL and the flag arguments shown here are passed; there is no
        // request body.
        HttpResponse res = ApiClientUtil.callApi(HttpMethod.GET, builder.build().toURL(), null, true, false, null, false);
        if (res.getSuccessful()) {
        	String body = new String(res.getBody(), StandardCharsets.UTF_8);
        	// A null class returns the raw body string; otherwise Gson maps the JSON onto that
        	// class, and the caller casts the result.
        	return (clazz == null) ? body : _gson.fromJson(body, clazz);
        } else {
            // Any failed response gives this same message, and the response body is not read.
            throw new IOException("Connection Error!");
        }               
	}
}
