/*
 * Reads and writes the HTTP and HTTPS proxy settings held in a ProxyXconf loaded through
 * ConfigurationUtils. Both directions use the same pair of keys, "http" and "https", each mapping
 * to serverName, port, realm and userName. A read returns these four fields for each proxy and
 * never the password. A write requires both maps to be present and complete, applies them to the
 * two ProxyXconfContents objects and then saves everything with a single write call. Log entries
 * bracket each call, and the closing one is skipped when an exception escapes.
 */
package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.McApiRoleClass;
import com.pelvonia.asteria.mc.webapi.McApiRoleMethod;
import com.pelvonia.asteria.mc.webapi.response.SuccessResponse;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McAccessRole;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.ProxyXconf;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.ProxyXconfContents;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.HttpMethod;

@McApiRoleClass(roles = McAccessRole.ADMINISTRATOR)
public class ProxyController extends ControllerBase {

    @Api(url = "/get", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.DEVELOPER,McAccessRole.OPERATOR})
    public void get() throws RestException {
        logInfo(2301, false);
        try {
            ProxyXconf proxyXconf = ConfigurationUtils.getProxyXconf();

            DataMap data = new DataMap();
            // Both proxies are always returned, each as its own nested map built by
            // getProxyConfigurationMap.
            data.putDataMap("http", getProxyConfigurationMap(proxyXconf.getHttpProxy()));
            data.putDataMap("https", getProxyConfigurationMap(proxyXconf.getHttpsProxy()));

            getContext().setResponseContents(new SuccessResponse(data));
        } catch(ConfigurationException e) {
            throw new RestException(e);
        } catch(DataParseException e){
        	throw new RestException( 5003, e);
        }
        logInfo(2302, false);
    }

    @Api(url = "/set", httpMethod = HttpMethod.POST)
    public void set() throws RestException {
        logInfo(2303, false);

        try {
            DataMap requestData = getRequestContentsAsDataMap();

            ProxyXconf proxyXconf = ConfigurationUtils.getProxyXconf();

            // The http settings are applied first and https second, and the file is written only
            // after both succeed. A failure in either throws before write.
            setProxyConfiguration(requestData, "http", proxyXconf.getHttpProxy());
            setProxyConfiguration(requestData, "https", proxyXconf.getHttpsProxy());
            proxyXconf.write();

            DataMap data = new DataMap();
            getContext().setResponseContents(new SuccessResponse(data));
        } catch(ConfigurationException e){
            throw new RestException(e);
        } catch (IllegalStateException e) {
          // IllegalStateException from the configuration objects is reported with its own
          // request-error code.
          throw new RestException(2103, e);
        }
        logInfo(2304, false);
    }

    /**
     * Copies four display fields from the proxy contents; the password is deliberately absent from
     * the returned map.
     */
    private DataMap getProxyConfigurationMap(ProxyXconfContents proxy)
    												throws ConfigurationException, DataParseException {
        DataMap map = new DataMap();
        map.putString("serverName", proxy.getServerName());
        map.putNumber("port",proxy.getPort());
        map.putString("realm", proxy.getRealm());
        map.putString("userName", proxy.getUserName());

        return map;
    }

    private void setProxyConfiguration(DataMap requestData, String key, ProxyXconfContents proxy) throws RestException {
        try{
            // The proxy map under the given key and its four fields are required (true flag), so a
            // missing one raises a DataException, reported as a request error.
            DataMap map = requestData.getDataMap(key,true);

            proxy.setServerName(map.getString("serverName",true));
            proxy.setPort(map.getNumber("port",true));
            proxy.setRealm(map.getString("realm",true));
            proxy.setUserName(map.getString("userName",true));

            // The password is optional: when it is absent, setPassword is not called and the
            // stored password stays unchanged.
            String password = map.getString("password");

            if(password != null)
                proxy.setPassword(password);
        } catch (DataException e) {
            throw new RestException(2102, e);
        } catch (ConfigurationException e) {
          throw new RestException(e);
        }
    }
}
