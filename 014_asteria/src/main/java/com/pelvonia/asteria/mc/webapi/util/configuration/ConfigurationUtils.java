/*
 * Static factory for the console's configuration objects. Each getter builds a fresh wrapper over
 * a named file, so every call rereads it, and a caller must keep the returned object to edit it
 * and then call its write. Service lookups go through the deployed AMX list: getAmx matches a
 * service name, and the IFX getters take that service's IFX file name from its AMX process. The
 * port helpers shift port numbers by a range offset, and Ifx.setPorts uses them.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.mc.webapi.ConfigurationConst;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.AmxProcess;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.IfxProcess;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.ProxyXconfContents;
import com.pelvonia.asteria.mc.webapi.util.configuration.flowService.FlowServiceIfx;
import com.pelvonia.asteria.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigurationUtils implements ConfigurationConst {

    private static Pattern _numberPattern = null;

    private ConfigurationUtils() {
    }

    /**
     * Rebuilds the list on every call, wrapping the deploy file name of each AMX held by the
     * resource manager's AMX manager in a new Amx.
     */
    public static List<Amx> getAmxList() throws ConfigurationException {
        List<com.pelvonia.asteria.iframework.res.Amx> listCoreAmx = ResourceManager.getInstance().getAmxManager().getList();
        List<Amx> list = new ArrayList<Amx>();
        for (com.pelvonia.asteria.iframework.res.Amx coreAmx : listCoreAmx) {
            Amx amx = new Amx(coreAmx.getDeployFileName());
            list.add(amx);
        }
        return list;
    }

    /**
     * Does a linear search for an exact, case-sensitive service name. An empty name throws
     * IllegalArgumentException, and no match returns null.
     */
    public static Amx getAmx(String serviceName) throws ConfigurationException {
        if (StringUtil.isEmpty(serviceName))
            throw new IllegalArgumentException("Service Name is Empty.");
        for (Amx amx : getAmxList()) {
            if (amx.getAmxProcess().getServiceName().equals(serviceName))
                return amx;
        }
        return null;
    }

    public static FlowServiceIfx getFlowServiceIfx() throws ConfigurationException {
        return new FlowServiceIfx(getIfxFileName("FlowService"));
    }

    public static McIfx getMcIfx() throws ConfigurationException {
        return new McIfx(getIfxFileName("ManagementConsole"));
    }

    public static Ifx getIfx(String serviceName) throws ConfigurationException {
        return new Ifx(getIfxFileName(serviceName));
    }

    /**
     * Shared by the three IFX getters: the service name selects the AMX, and that AMX's process
     * entry names the IFX file to open.
     */
    private static String getIfxFileName(String serviceName) throws ConfigurationException {
        AmxProcess amxProcess = getAmx(serviceName).getAmxProcess();
        return amxProcess.getIfxName();
    }

    public static FtpServiceXconf getFtpServiceXconf() throws ConfigurationException {
        return new FtpServiceXconf("ftpconfig.xconf");
    }

    public static AsmonXconf getAsmonXconf() throws ConfigurationException {
        return new AsmonXconf("asmon.xconf");
    }

    public static LogConfiguration getLogConfigurationFlowService() throws ConfigurationException {
        return new LogConfiguration("flowservicelogsetting.xconf");
    }

    public static LogConfiguration getLogConfigurationFtpService() throws ConfigurationException {
        return new LogConfiguration("ftpservicelogsetting.xconf");
    }

    public static LogConfiguration getLogConfigurationAsmon() throws ConfigurationException {
        return new LogConfiguration("asmonlog.xconf");
    }

    public static LogConfiguration getLogConfigurationApi() throws ConfigurationException {
        return new LogConfiguration("mclog.xconf");
    }

    public static LogConfiguration getLogConfigurationAsteria() throws ConfigurationException {
        return new LogConfiguration("asflog.xconf");
    }

    public static ProxyXconf getProxyXconf() throws ConfigurationException {
        return new ProxyXconf("asproxies.xconf");
    }

    public static ProxyXconfContents getProxyInfo(String url) throws ConfigurationException, DataParseException {
        ProxyXconf proxyXconf = getProxyXconf();
        ProxyXconfContents conf = null;

        if (url.startsWith("http:"))
            conf = proxyXconf.getHttpProxy();
        else
            conf = proxyXconf.getHttpsProxy();

        return conf;
    }

    public static MCSettingsConf getMCSettingsConf() throws ConfigurationException {
        return new MCSettingsConf("mcsettings.xconf");
    }

    public static MaintenanceXconf getMaintenanceXconf() throws ConfigurationException {
        return new MaintenanceXconf("maintenance.xconf");
    }

    public static ServerXconf getServerXconf() throws ConfigurationException {
        return new ServerXconf();
    }

    public static AsconnectionsXconf getAsconnectionsXconf() throws ConfigurationException {
        return new AsconnectionsXconf("asconnections.xconf");
    }

    /**
     * Saves the whole IFX document that owns the process, not only the process element.
     */
    public static void write(IfxProcess ifxProcess) throws ConfigurationException {
        ifxProcess.getIfx().write();
    }

    /**
     * Keeps the value modulo 10000 and adds the range. "8080" with range 20000 gives 8080 + 20000
     * = 28080, and "28080" with the same range also gives 28080, because the modulo drops the
     * earlier offset. A non-numeric string makes Integer.parseInt throw NumberFormatException.
     */
    public static String calculatePort(String defaultPort, int portRange) {
    	int portNumber = Integer.parseInt(defaultPort) % 10000;
    	portNumber += portRange;
        return String.valueOf(portNumber);
    }

    public static String replacePortInString(String portStr, int portRange) {
        // The pattern is compiled on first use and then shared by all later calls.
        if (_numberPattern == null)
            _numberPattern = Pattern.compile("\\d+");
        Matcher m = _numberPattern.matcher(portStr);
        // Only the first run of digits is recomputed, but replaceAll then swaps every occurrence
        // of that run. With range 20000, "host:8080" becomes "host:28080". A string with no digits
        // comes back unchanged.
        if (m.find()) {
            String port = m.group();
            String newPort = calculatePort(port, portRange);
            return portStr.replaceAll(port, newPort);
        }
        return portStr;
	}
}
