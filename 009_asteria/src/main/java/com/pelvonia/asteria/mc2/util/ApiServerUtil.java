/*
 * Requests adapter data from a remote API and saves downloaded adapters locally. Both public
 * methods take their endpoint URL from a new UpdateProperties instance and remove the first
 * "plan-" from the plan. They then call callServerApi, which sends a GET, decodes the body as
 * UTF-8 and parses it with Gson. downloadAdapter passes the parsed link info to AsarUtil, which
 * saves into the system archives path.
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
    /**
     * One Gson instance shared by every callServerApi call.
     */
    private static Gson _gson = new Gson();

    public static AdapterServerInfos getAdapterList(String version, String lang, String plan, String type)
            throws HttpException, URISyntaxException, IOException {
        // For example, plan "plan-basic" is sent as "basic". Only the first "plan-" is removed, so
        // "plan-plan-x" becomes "plan-x".
        String url = getUpdateProperties().geAdapterListUrl() + "?version=" + version + "&lang=" + lang + "&plan="
                + plan.replaceFirst("plan-", "");
        // The type parameter is left out when type is empty.
        if (!StringUtil.isEmpty(type)) {
            url += "&type=" + type;
        }
        return (AdapterServerInfos) callServerApi(url, null, AdapterServerInfos.class);
    }

    public static String downloadAdapter(String version, String build, String name, String type, String plan)
            throws Exception {
        String url = getUpdateProperties().getAdapterGetUrl();
        Map<String, String> parameterMap = new HashMap<>();
        parameterMap.put("version", version);
        parameterMap.put("build", build);
        parameterMap.put("name", name);
        parameterMap.put("type", type);
        parameterMap.put("plan", plan.replaceFirst("plan-", ""));
        AdapterLinkInfo info = (AdapterLinkInfo) callServerApi(url, parameterMap, AdapterLinkInfo.class);
        // Returns whatever AsarUtil.downloadAndSave returns for the parsed link info.
        return AsarUtil.downloadAndSave(info, Paths.get(PathManager.getSystemArchivesPath()));
    }

    private static UpdateProperties getUpdateProperties() {
        return new UpdateProperties();
    }

    private static Object callServerApi(String url, Map<String, String> parameterMap, Class clazz) throws HttpException,
            URISyntaxException, IOException {
        URIBuilder builder = new URIBuilder(url);
        // setParameter replaces any parameter of the same name already in the URL.
        if (parameterMap != null && parameterMap.size() > 0) {
            for (Object key : parameterMap.keySet()) {
                builder.setParameter(key.toString(), parameterMap.get(key).toString());
            }
        }
        HttpResponse res = ApiClientUtil.callApi(HttpMethod.GET, builder.build().toURL(), null, true, false, null,
                false);
        if (res.getSuccessful()) {
            String body = new String(res.getBody(), StandardCharsets.UTF_8);
            // A null class returns the raw body string instead of a parsed object.
            return clazz == null ? body : _gson.fromJson(body, clazz);
        }

        // Any response that is not successful becomes an IOException, so callers see no body.
        throw new IOException("Connection Error!");
    }

}
