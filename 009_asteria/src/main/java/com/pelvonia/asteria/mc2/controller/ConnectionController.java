/*
 * Serves the connection settings page for one connection type, plus two OAuth callback endpoints.
 * Each of the nine built-in types has its own template. Any other type uses other.vm, with form
 * metadata fetched, serialized to JSON and a page title registered. The connection list is fetched
 * only when the type is licensed. Connection types and form metadata are cached per locale string
 * in static synchronized maps shared by every instance. The code here only adds entries to these
 * maps and never removes them.
 */
package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.writer.JSONWriter;
import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.net.ApiGet;
import com.pelvonia.asteria.mc2.net.ApiResponse;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;
import com.pelvonia.asteria.mc2.servlet.PageInfoFactory;
import com.pelvonia.asteria.mc2.servlet.UiResourceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ConnectionController extends ControllerBase {
    
    private static final String TYPE_RDB = "rdb";
    private static final String TYPE_HTTP = "http";
    private static final String TYPE_FTP = "ftp";
    private static final String TYPE_SMTP = "smtp";
    private static final String TYPE_POP3 = "pop3";
    private static final String TYPE_IMAP4 = "imap4";
    private static final String TYPE_QUEUE = "queue";
    private static final String TYPE_JNDI = "jndi";
    private static final String TYPE_GENERIC = "generic";
    
    /**
     * Maps a locale string such as "en_US" to the connection type list returned for it.
     */
    private static Map<String, DataMap> _connectionTypesCache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Two levels: the locale string, then the connection type, then that type's form metadata.
     */
    private static Map<String, Map<String, DataMap>> _connectionFormCache = Collections.synchronizedMap(new HashMap<>());
    private static final Set<String> DEFAULT_TYPE_SET = Stream.of( TYPE_RDB, TYPE_HTTP, TYPE_FTP,  TYPE_SMTP, TYPE_POP3, TYPE_IMAP4, TYPE_QUEUE, TYPE_JNDI, TYPE_GENERIC).collect(Collectors.toSet());
    
    public ConnectionController() {
        store("topMenu", TopMenu.settings);
        store("firstMenu", SettingsMenu.connection);
    }
    
    public void index() throws McException {
        // When no type parameter is given, the rdb page is shown.
        String type = getParamString("type", TYPE_RDB);
        store("secondMenu", type);
        Locale locale = getLocale();
        String strLocale = locale.toString();
        store("connectionTypes",getConnectionTypes(strLocale));
        String templatePath = null;
        // A built-in type maps straight to its template, for example "ftp" to
        // "/settings/connection/ftp.vm".
        if(DEFAULT_TYPE_SET.contains(type)) {
            templatePath = "/settings/connection/"+type+".vm";
        }
        else {
            templatePath = "/settings/connection/other.vm";
            DataMap formMetadata =  getFormMetadata(type, strLocale);
            // The page id comes from getId. Example: type "SampleConnection" gives "sample", so
            // the id is "connection_sample_top".
            PageInfoFactory.registerPageInfo(templatePath, null, "connection_"+getId(type)+"_top", getOtherConnectionPageTitle(formMetadata.getString("displayName"), locale));
            JSONWriter writer = new JSONWriter();
            writer.write(formMetadata);
            String formMetadataJson = writer.toString();              
            store("formMetadata",formMetadataJson);
        }
        if(hasConnectionLicense(type)) {
            ApiGet get = new ApiGet("/connection/list");
            get.addParameter("type", type);
            // Holders of "setting_connection_showowner" get connections of all users.
            if (getRole().hasRole("setting_connection_showowner")) {
                get.addParameter("showAllUsers", true);
            }
            callApi(get, templatePath);
        }
        else {
            renderNoLicense(templatePath);
        }
        
    }
    
    /**
     * Returns the cached form when present. Otherwise it fetches /connection/form for the type and
     * locale and caches the sub-map stored under the type's own key.
     */
    private DataMap getFormMetadata(String type, String lang) throws McException {
        Map<String, DataMap> formMap = _connectionFormCache.get(lang);
        if(formMap != null) {
            DataMap form = formMap.get(type);
            if(form != null) {
                return form;
            }
            
        }
        else {
            // The empty per-locale map is registered before the fetch, so a failed fetch leaves it
            // empty and the next request fetches again.
            formMap = Collections.synchronizedMap(new HashMap<>());
            _connectionFormCache.put(lang, formMap);
        }
        
        ApiGet get = new ApiGet ("/connection/form");
        get.addParameter("type", type);
        get.addParameter("lang", lang);
        ApiResponse response = callApi(get);
        DataMap data = response.getData();
        DataMap form = data.getDataMap(type);
        formMap.put(type, form);
        return form;
    }
    
    /**
     * The first request for each locale calls /connection/type/list. Later requests reuse the
     * whole response data.
     */
    private DataMap getConnectionTypes(String lang) throws McException {
        DataMap types = _connectionTypesCache.get(lang);
        if(types != null) {
            return types;
        }
        
        ApiGet get = new ApiGet("/connection/type/list");
        get.addParameter("lang", lang);
        ApiResponse response = callApi(get);
        types = response.getData();
        _connectionTypesCache.put(lang, types);
        
        return types; 
    }
    
    /**
     * The display name and the localized menu text are joined with no separator.
     */
    private String getOtherConnectionPageTitle(String connectionDisplayName, Locale locale) {
        return connectionDisplayName+ UiResourceManager.getInstance().getResource(locale).get("S_MENU_SETTINGS_CONNECTION");
    }
    
    private boolean hasConnectionLicense(String type) throws McException {
        ApiGet get = new ApiGet("/connection/haslicense");
        get.addParameter("type", type);
        ApiResponse response = callApi(get);
        DataMap data = response.getData();
        return data.getBoolean("hasLicense");
    }    
    
    /**
     * The lower-cased type must contain "connection". The part before its last occurrence is kept,
     * so "MyConnection" gives "my". Without it, substring(0, -1) throws
     * StringIndexOutOfBoundsException.
     */
    private String getId(String type) {
        String lower = type.toLowerCase();
        return lower.substring(0, lower.lastIndexOf("connection"));
    }
    
    /**
     * Passes the code and state query parameters to /connection/oauth/callback and renders the
     * callback page without the envelope. Success follows response.isSuccess() alone.
     */
    public void callback() throws McException {
        String code = getRequest().getParameter("code");
        String state = getRequest().getParameter("state");
        
        ApiGet get = new ApiGet("/connection/oauth/callback");
        get.addParameter("code", code);
        get.addParameter("state", state);
        ApiResponse response = callApi(get);
        
        DataMap data = response.getData();
        
        store("success", response.isSuccess());
        store("data", data);
        
        setNeedsEnvelope(false);
        render("/settings/connection/oauth_callback.vm");
    }
    
    public void callback2() throws McException {
        String code = getRequest().getParameter("code");
        String state = getRequest().getParameter("state");
        
        ApiGet get = new ApiGet("/flowapi/connection/callback");
        get.addParameter("code", code);
        get.addParameter("state", state);
        ApiResponse response = callApi(get);
        
        DataMap data = response.getData();
        
        // Unlike callback, success here also requires the result status to be exactly "success".
        boolean isSuccess = response.isSuccess() && Objects.equals("success", response.getResultStatus());
        
        store("success", isSuccess);
        store("data", data);
        
        setNeedsEnvelope(false);
        render("/settings/connection/oauth_callback.vm");
    }
}
