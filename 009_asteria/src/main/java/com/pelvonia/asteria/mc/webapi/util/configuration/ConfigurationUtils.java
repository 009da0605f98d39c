/*
 * Static helpers for locating and editing the product's configuration files. Each getter builds a
 * new configuration object on every call, either from a fixed file name or, for interface files,
 * by finding the deployed archive registered under a service name; nothing is cached. The other
 * helpers copy process tuning values between request DataMaps and an IfxProcess, check worker size
 * against queue size, and shift port numbers by a range offset.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.mc.webapi.ConfigurationConst;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.KeyConst;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.AmxProcess;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.IfxProcess;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.ProxyXconfContents;
import com.pelvonia.asteria.mc.webapi.util.configuration.flowService.FlowServiceIfx;
import com.pelvonia.asteria.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigurationUtils implements ConfigurationConst, KeyConst {

	private ConfigurationUtils() {
	}

    /**
     * Wraps each deployed archive known to the resource manager by its deploy file name, in the
     * manager's list order.
     */
    public static List<Amx> getAmxList() throws ConfigurationException {
		List<com.pelvonia.asteria.iframework.res.Amx> listCoreAmx = ResourceManager.getInstance().getAmxManager().getList();
		
		ArrayList<Amx> list = new ArrayList<Amx>();
		
		for( com.pelvonia.asteria.iframework.res.Amx coreAmx : listCoreAmx ) {
			Amx amx = new Amx(coreAmx.getDeployFileName());
			list.add(amx);
		}
        
        return list;
    }

    /**
     * Linear search over a newly built list; returns the first match, or null when none matches.
     */
    public static Amx getAmx(String serviceName) throws ConfigurationException {
        if (StringUtil.isEmpty(serviceName)) {
            throw new IllegalArgumentException("Service Name is Empty.");
        }
        for (Amx amx : getAmxList()) {
            if (amx.getAmxProcess().getServiceName().equals(serviceName)) {
                return amx;
            }
        }

        return null;
    }

    public static FlowServiceIfx getFlowServiceIfx() throws ConfigurationException
        {
            return new FlowServiceIfx(getIfxFileName("FlowService"));
        }


    public static McIfx getMcIfx() throws ConfigurationException {
        return new McIfx(getIfxFileName("ManagementConsole"));
    }

    public static Ifx getIfx(String serviceName) throws ConfigurationException {
        return new Ifx(getIfxFileName(serviceName));
    }

    /**
     * The service must be registered: when getAmx returns null, the dereference here throws
     * NullPointerException.
     */
    private static String getIfxFileName(String serviceName)
        throws ConfigurationException
        {
            AmxProcess amxProcess = getAmx(serviceName).getAmxProcess();
            return amxProcess.getIfxName();
        }

    public static FtpServiceXconf getFtpServiceXconf() throws ConfigurationException {
        return new FtpServiceXconf("ftpconfig.xconf");
    }

    public static SftpServiceXconf getSftpServiceXconf() throws ConfigurationException {
        return new SftpServiceXconf("sftpconfig.xconf");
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

    /**
     * Chooses by a case-sensitive prefix: only URLs starting with "http:" get the HTTP proxy, and
     * anything else, https included, gets the HTTPS one.
     */
    public static ProxyXconfContents getProxyInfo(String url)
    throws ConfigurationException, DataParseException{

        ProxyXconf proxyXconf = getProxyXconf();

        ProxyXconfContents conf = null;

        if(url.startsWith("http:")){
            conf = proxyXconf.getHttpProxy();
        } else {
            conf = proxyXconf.getHttpsProxy();
        }
        return conf;
    }

	public static MCSettingsConf getMCSettingsConf() throws ConfigurationException {
	    return new MCSettingsConf("mcsettings.xconf");
    }

    public static MaintenanceXconf getMaintenanceXconf() throws ConfigurationException {
        return new MaintenanceXconf("maintenance.xconf");
    }

    public static ServerXconf getServerXconf() throws ConfigurationException{
    	return new ServerXconf();
    }

    public static AsconnectionsXconf getAsconnectionsXconf() throws ConfigurationException{
	    return new AsconnectionsXconf("asconnections.xconf");
	}

	public static void write(IfxProcess ifxProcess) throws ConfigurationException{
	    ifxProcess.getIfx().write();
	}

	/**
	 * Keeps the last four digits of the default port and adds the range, so "8080" with 100 gives
	 * "8180" and "18080" with 100 also gives "8180"; non-numeric input throws
	 * NumberFormatException.
	 */
	public static String calculatePort(String defaultPort, int portRange) {

		int portNumber = ((Integer.parseInt(defaultPort)%10000) + portRange);
		return String.valueOf(portNumber);
	}

	/**
	 * Compiled on first use and reused by later calls.
	 */
	private static Pattern _numberPattern = null;

	/**
	 * Treats the first run of digits as the port, so "host:21000" with range 5 becomes
	 * "host:1005". replaceAll then swaps every occurrence of that digit text, not only the first;
	 * a string with no digits comes back unchanged.
	 */
	public static String replacePortInString(String portStr, int portRange) {
		if (_numberPattern == null) {
			_numberPattern = Pattern.compile("\\d+");
		}
		Matcher m = _numberPattern.matcher(portStr);
		if (m.find()) {
			String port = m.group();
			String newPort = calculatePort(port, portRange);
			return portStr.replaceAll(port, newPort);
		}

		return portStr;
	}

	/**
	 * Uses the same keys that writeCommonProcessInfo reads, so a map read here can be sent back
	 * unchanged.
	 */
	public static void readCommonProcessInfo(IfxProcess process,
			DataMap map) throws DataParseException {
		map.putNumber("threadPoolSize", process.getWorkerPool());
		map.putNumber("threadMaxSize", process.getWorkerMax());
		map.putNumber("requestQueueSize", process.getQueueSize());
		map.putNumber("requestQueueWarningSize", process.getWarnQueueSize());
		map.putNumber("observationTimeOut", process.getTimeout());
	}

	/**
	 * Saves the interface file only when at least one setting was present in the request.
	 */
	public static void writeInfo(DataMap requestData,
			Ifx ifx, IfxProcess mcProcess) throws ConfigurationException {

	    boolean isMcProcessChanged = writeCommonProcessInfo(requestData,
				mcProcess);

		if(isMcProcessChanged){
			ifx.write();
	    }
	}


	/**
	 * The return value tells callers whether the request held a value and so whether anything
	 * changed.
	 */
	public static boolean setProcessObservationTimeout(DataMap requestData, IfxProcess process, String requestParam){

		Number value = requestData.getNumber(requestParam);

		if(value != null){
			process.setTimeout(value);
			return true;
		}
		return false;

	}


	/**
	 * Copies each of the five settings that is present and leaves the rest as they are; the
	 * compound assignment always calls setProcessObservationTimeout, whatever the earlier results
	 * were.
	 */
	public static boolean writeCommonProcessInfo(DataMap requestData,
			IfxProcess process) {

	    boolean isChanged = false;
		if(requestData.getNumber("threadPoolSize") != null){
			process.setWorkerPool(requestData.getNumber("threadPoolSize"));
			isChanged = true;
		}

		if(requestData.getNumber("threadMaxSize") != null){
			process.setWorkerMax(requestData.getNumber("threadMaxSize"));
			isChanged = true;
		}

		if(requestData.getNumber("requestQueueSize") != null){
			process.setQueueSize(requestData.getNumber("requestQueueSize"));
			isChanged = true;
		}

		if(requestData.getNumber("requestQueueWarningSize") != null){
			process.setWarnQueueSize(requestData.getNumber("requestQueueWarningSize"));
			isChanged = true;
		}

		isChanged |=  setProcessObservationTimeout(requestData, process, "observationTimeOut");

		return isChanged;
	}

	/**
	 * Checks the requested sizes against each other, with -1 marking a value absent from the
	 * request and filled from the process's current settings. A queue size of 0 skips the check.
	 * For example, threadMaxSize 10 with queue size 10 fails with 2005, while 5 with 10 passes.
	 * Parse errors while reading the current values are rethrown as 2103.
	 */
	public static void checkWorkerSize(DataMap requestData,
			IfxProcess ifxProcess) throws RestException {

		Number queueNumber = requestData.getNumber("requestQueueSize");
		Number workerNumber = requestData.getNumber("threadMaxSize");

		int queueSize = (queueNumber == null)? -1: queueNumber.intValue();
		int workerSize = (workerNumber == null)? -1: workerNumber.intValue();
		if ((queueSize == -1) && (workerSize == -1)) {
			return;
		}

		try {
			if (queueSize == -1) {
				queueSize = ifxProcess.getQueueSize();
			}
			if (workerSize == -1) {
				workerSize = ifxProcess.getWorkerMax();
			}
		} catch (DataParseException e) {
			throw new RestException(2103, e);
		}

		if (queueSize != 0 && workerSize >= queueSize) {
			throw new RestException(2005, workerSize, queueSize);
		}
	}

	/**
	 * True when param names this process or is "all".
	 */
	public static boolean hasProcess(String param, String processKey) {

		return param.equals(processKey) || param.equals("all");
	}

}
