/*
 * Serves the administration REST endpoints for a flow service. It reads and updates checkpoint
 * keys in FlowServiceXconf, server id and name, per-process settings in FlowServiceIfx, and the
 * flow-metrics worker switch, and it forwards cache-clear and suspend/resume commands through a
 * FlowAdminClient. Each endpoint builds a DataMap, wraps it in a SuccessResponse and sets it on
 * the request context, and it maps checked exceptions to RestException codes. Update endpoints
 * apply only the fields present in the request, OR together per-field "changed" flags, and write
 * the backing file once, only when a flag is set. The flow-metrics switch also registers or
 * removes a scheduler entry and aligns the FlowMetricsDataStorage service mode.
 */
package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.flowengine2.client.FlowClientException;
import com.pelvonia.asteria.flowengine2.flow.configuration.FlowServiceXconf;
import com.pelvonia.asteria.flowengine2.schedule.ExternalSchedulerClient;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerClient;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerException;
import com.pelvonia.asteria.flowengine2.server.ServerInformation;
import com.pelvonia.asteria.flowmetrics.conf.FlowMetricsXconf;
import com.pelvonia.asteria.flowmetrics.restserveces.FlowMetricsRestService;
import com.pelvonia.asteria.flowmetrics.services.FlowMetricsMaintenanceRequest;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.jobscheduler.SchedulerAction;
import com.pelvonia.asteria.mc.webapi.ConfigurationConst;
import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.McApiRoleClass;
import com.pelvonia.asteria.mc.webapi.McApiRoleMethod;
import com.pelvonia.asteria.mc.webapi.StringArray;
import com.pelvonia.asteria.mc.webapi.response.SuccessResponse;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McAccessRole;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.Amx;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.ServerXconf;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.AmxProcess;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.IfxProcess;
import com.pelvonia.asteria.mc.webapi.util.configuration.flowService.FlowServiceIfx;
import com.pelvonia.asteria.mc.webapi.util.configuration.flowService.ListenerIfxProcess;
import com.pelvonia.asteria.mc.webapi.util.logic.ConnectionUtil;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleLifetime;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.schedule.ScheduleStart;
import com.pelvonia.asteria.util.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.time.LocalTime;

/**
 * FlowServiceの設定を取得・更新する API.
 */
@McApiRoleClass(roles = McAccessRole.ADMINISTRATOR)
public class FlowserviceController extends ControllerBase implements ConfigurationConst {

    /**
     * Accepted values of the "type" parameter in clear(); any other value is rejected with code
     * 2001 before any cache is cleared.
     */
    private static final String TARGET_ALL = "all";
    private static final String TARGET_PROJECT = "project";
    private static final String TARGET_CONNECTION = "connection";
    private static final String TARGET_AAC = "aac";

    /**
     * Command name that suspend() and resume() pass to executeCommand, together with ARG_DISABLE
     * or ARG_ENABLE.
     */
    private static final String COMMAND_SERVICE = "service";
    /**
     * When the HTTPS port is written it gets this suffix, so 8443 is stored as "8443:TLS";
     * readListenerInfo drops everything from the first ':' when reading it back.
     */
    private static final String SUFFIX_HTTPS_PORT = "TLS";

    private static final String[] ARG_ENABLE = { "enable" };
    private static final String[] ARG_DISABLE = { "disable" };

    /**
     * Fallbacks that getCheckPointMap reports when a key is absent. They only shape the response
     * and are never written into the xconf by the getter.
     */
    private static final String DEFAULT_CHECKPOINT_STORE_PATH = "checkpoint";
    private static final int DEFAULT_CHECKPOINT_DEFAULT_MAX_RETRY_COUNT = 3;
    private static final int DEFAULT_CHECKPOINT_DEFAULT_RETRY_INTERVAL = 3600;
    private static final int DEFAULT_SERVICE_RETRY_INTERVAL = 30;
    private static final int DEFAULT_SERVICE_HEARTBEAT_MONITOR_TIMEOUT = 60;

    /**
     * チェックポイントの設定内容を取得する API です.
     *
     * @throws RestException Rest API 実行時の例外.
     */
    @Api(url = "/configuration/checkpoint/get", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
    public void getCheckPointSetting() throws RestException {
        // The closing log 1812 runs only on success; an exception leaves only the opening log
        // entry.
        logInfo(1811, false);
        try {
            // Each request builds its own FlowServiceXconf instance, so no configuration object is
            // shared between calls.
            FlowServiceXconf fsxconf = new FlowServiceXconf();

            // レスポンス内容を作成
            DataMap data = new DataMap();
            data.putDataMap("checkpoint", getCheckPointMap(fsxconf));

            getContext().setResponseContents(new SuccessResponse(data));

        } catch (DataParseException e) {
            // A parse failure of a stored numeric value maps to 5003, and a read failure maps to
            // 5001.
            throw new RestException(5003, e);
        } catch (IOException e) {
            throw new RestException(5001, e);
        }
        logInfo(1812, false);
    }

    /**
     * For the two strings, only null is replaced: a missing connection becomes "" and a missing
     * store path becomes "checkpoint", but a stored empty path is returned as "". The numeric keys
     * use the empty check in putFlowServiceXconfNumberToMap instead.
     */
    private DataMap getCheckPointMap(FlowServiceXconf fsxconf) throws DataParseException, ResourceNotFoundException {
        DataMap checkpointMap = new DataMap();
        checkpointMap.putString("checkpointConnection",
                fsxconf.get("CheckPointConnection") == null ? "" : fsxconf.get("CheckPointConnection"));

        checkpointMap.putString("checkpointStorePath",
                fsxconf.get("CheckPointStorePath")== null ?
                        DEFAULT_CHECKPOINT_STORE_PATH : fsxconf.get("CheckPointStorePath"));

        putFlowServiceXconfNumberToMap(checkpointMap, fsxconf,
                "checkpointDefaultMaxRetryCount", "CheckPointDefaultMaxRetryCount",
                DEFAULT_CHECKPOINT_DEFAULT_MAX_RETRY_COUNT);

        putFlowServiceXconfNumberToMap(checkpointMap, fsxconf,
                "checkpointDefaultRetryInterval", "CheckPointDefaultRetryInterval",
                DEFAULT_CHECKPOINT_DEFAULT_RETRY_INTERVAL);

        putFlowServiceXconfNumberToMap(checkpointMap, fsxconf,
                "serviceRetryInterval", "service.retry.interval",
                DEFAULT_SERVICE_RETRY_INTERVAL);

        putFlowServiceXconfNumberToMap(checkpointMap, fsxconf,
                "serviceHeartbeatMonitortimeout", "service.heartbeat.monitor.timeout",
                DEFAULT_SERVICE_HEARTBEAT_MONITOR_TIMEOUT);

        // The same list is what checkConnectionExist validates against, so a client can offer
        // exactly the names that setCheckPointSetting accepts.
        checkpointMap.putDataArray("checkpointConnectionList", getConnectionList());

        return checkpointMap;
    }

    /**
     * Collects the names of all connections of type "RDBConnection" from the system connection
     * manager, in the order the manager returns them.
     */
    private DataArray<String> getConnectionList() throws ResourceNotFoundException {
        DataArray<String> options = new StringArray();

        ConnectionManager connectionManager = ConnectionUtil.getSystemConnectionManager();
        ConnectionEntry[] entrys = connectionManager.getConnectionList("RDBConnection");
        for (ConnectionEntry entry : entrys) {
            options.add(entry.getName());
        }

        return options;
    }

    /**
     * An empty name skips the lookup, so a request can clear the checkpoint connection. A
     * non-empty name that is not an RDB connection fails with 4005.
     */
    private void checkConnectionExist(String connectionName) throws RestException, ResourceNotFoundException {
        if (!StringUtil.isEmpty(connectionName)) {
            DataArray<String> connectionList = getConnectionList();
            if (!connectionList.contains(connectionName)) {
                throw new RestException(4005);
            }
        }
    }

    /**
     * An empty stored value yields the default, for example a missing
     * CheckPointDefaultRetryInterval reports 3600. Otherwise the text is parsed by
     * getIntegerByString, so stored text such as "abc" raises DataParseException.
     */
    private void putFlowServiceXconfNumberToMap(DataMap checkpointMap, FlowServiceXconf fsxconf,
                                                String mapKey, String xconfKey, int defaultValue) throws DataParseException {
        int value = StringUtil.isEmpty(fsxconf.get(xconfKey)) ? defaultValue :
                CommonUtils.getIntegerByString(fsxconf.get(xconfKey), xconfKey);
        checkpointMap.putNumber(mapKey, value);
    }

    /**
     * チェックポイントの設定内容を更新する API です.
     *
     * @throws RestException Rest API 実行時の例外.
     */
    @Api(url = "/configuration/checkpoint/set", httpMethod = HttpMethod.POST)
    public void setCheckPointSetting() throws RestException {
        // The closing log 1814 is reached only when validation, save and response building all
        // succeed.
        logInfo(1813, false);
        try {
            //リクエストボディ部の解析
            DataMap requestData = getRequestContentsAsDataMap();

            // リクエストのチェックpoint必須チェック
            DataMap checkpointMap = requestData.getDataMap("checkpoint", true);

            //コネクション存在確認
            String connectionName = checkpointMap.getString("checkpointConnection");
            // The connection is validated before any key is touched, so an unknown name aborts
            // with 4005 and nothing is saved.
            checkConnectionExist(connectionName);

            // 更新
            FlowServiceXconf fsxconf = new FlowServiceXconf();
            // Each call sits on the left of "|| isChanged", so it always runs. With the operands
            // reversed, the first change would short-circuit the remaining updates.
            boolean isChanged = setFlowServiceXconfParam(
                    fsxconf, connectionName, "CheckPointConnection");
            isChanged = setFlowServiceXconfParam(fsxconf,
                    checkpointMap.getString("checkpointStorePath"),
                    "CheckPointStorePath") || isChanged;
            // Number values reach the xconf as String.valueOf text and are compared with the
            // stored text, so a request equal to the stored value is no change.
            isChanged = setFlowServiceXconfParam(fsxconf,
                    checkpointMap.getNumber("checkpointDefaultMaxRetryCount"),
                    "CheckPointDefaultMaxRetryCount") || isChanged;
            isChanged = setFlowServiceXconfParam(fsxconf,
                    checkpointMap.getNumber("checkpointDefaultRetryInterval"),
                    "CheckPointDefaultRetryInterval") || isChanged;
            isChanged = setFlowServiceXconfParam(fsxconf,
                    checkpointMap.getNumber("serviceRetryInterval"),
                    "service.retry.interval") || isChanged;
            isChanged = setFlowServiceXconfParam(fsxconf,
                    checkpointMap.getNumber("serviceHeartbeatMonitortimeout"),
                    "service.heartbeat.monitor.timeout") || isChanged;

            // The file is saved only if at least one key was added or removed, and a failed save
            // maps to 5002 rather than the outer 5001.
            if (isChanged) {
                try {
                    fsxconf.save();
                }catch (IOException e){
                    throw new RestException(5002, e);
                }
            }

            //レスポンス内容を作成
            DataMap data = new DataMap();
            // The response is built from the same fsxconf after the update, so it shows the values
            // just set, with defaults filled in for keys that are still empty.
            data.putDataMap("checkpoint", getCheckPointMap(fsxconf));

            getContext().setResponseContents(new SuccessResponse(data));

        } catch (DataException e) {
            // DataException covers request-content errors (2102), DataParseException covers stored
            // numbers that cannot be parsed (5003), and IOException covers read failures (5001).
            throw new RestException(2102, e);
        } catch (DataParseException e) {
            throw new RestException(5003, e);
        } catch (IOException e) {
            throw new RestException(5001, e);
        }
        logInfo(1814, false);
    }

    /**
     * サーバの情報を取得する API です.
     *
     * @throws RestException Rest API 実行時の例外.
     */
    @Api(url = "/server/get", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
    public void getServer() throws RestException {
        logInfo(1815, false);
        try {
            // Reads id and name from the ServerXconf file. Unlike setServerName, this endpoint
            // neither checks that the service is running nor uses the admin client.
            ServerXconf serverXconf = ConfigurationUtils.getServerXconf();

            //レスポンス内容を作成
            DataMap data = new DataMap();
            data.putDataMap("server", getServerInfoMap(serverXconf));

            getContext().setResponseContents(new SuccessResponse(data));

        } catch (ConfigurationException e) {
            // The ConfigurationException is wrapped without an explicit code, so RestException
            // derives the response from the exception itself.
            throw new RestException(e);
        } catch (IOException e) {
            throw new RestException(5001, e);
        }
        logInfo(1816, false);
    }

    /**
     * Asks the running service through the client, so after a rename the response shows the name
     * the service now reports.
     */
    private DataMap getServerInfoMap(FlowAdminClient client) throws FlowClientException {
        ServerInformation info = client.getServerInfo();

        DataMap serverMap = new DataMap();
        serverMap.putString("id", info.getId());
        serverMap.putString("name", info.getName());

        return serverMap;
    }

    /**
     * Builds the same id/name shape as the client overload, but from the values in the ServerXconf
     * file.
     */
    private DataMap getServerInfoMap(ServerXconf serverXconf) throws FlowClientException {
        DataMap serverMap = new DataMap();
        serverMap.putString("id", serverXconf.getServerId());
        serverMap.putString("name", serverXconf.getServerName());

        return serverMap;
    }

    /**
     * サーバの情報を更新する API です.
     *
     * @throws RestException Rest API 実行時の例外.
     */
    @Api(url = "/server/name/set", httpMethod = HttpMethod.POST)
    public void setServerName() throws RestException {
        logInfo(1817, false);
        try {
            // リクエストのサーバ名必須チェック
            String name = getParameter("name", true);

            //flowservice 起動有無確認
            checkServiceRunning("FlowService");

            // 更新
            FlowAdminClient client = getFlowAdminClient();
            // "name" is required and the FlowService is checked to be running before this point. A
            // false result from the rename maps to 2601 and no response body is set.
            if (!client.updateMyServerName(name)) {
                throw new RestException(2601);
            }

            //レスポンス内容を作成
            DataMap data = new DataMap();
            // The reply comes from a fresh getServerInfo call rather than from the requested name,
            // so it reflects what the server actually accepted.
            data.putDataMap("server", getServerInfoMap(client));

            getContext().setResponseContents(new SuccessResponse(data));

        } catch (FlowClientException e) {
            // Any FlowClientException from the rename or the info query maps to 5102.
            throw new RestException(5102, e);
        }
        logInfo(1818, false);
    }

    /**
     * 設定内容を取得する API です.
     *
     * @throws RestException Rest API 実行時の例外.
     */
    @Api(url = "/configuration/get", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
    public void getConfiguration() throws RestException {
        // "process" is required. Each section below is added only when
        // ConfigurationUtils.hasProcess matches it, so a single request can return one section or
        // several.
        try {
            // リクエストのprocess取得
            String process = getParameter("process", true);
            // The requested process string is included in both the start and end log entries.
            logInfo(1801, process, false);

            DataMap configuration = new DataMap();

            FlowServiceIfx flowServiceIfx = ConfigurationUtils.getFlowServiceIfx();

            // Each section first gets the common process fields from readCommonProcessInfo, then
            // its process-specific fields are added to the same map.
            if (ConfigurationUtils.hasProcess(process, "flowEngine")) {
                //FlowEngineの情報を読取る
                IfxProcess engineProcess = flowServiceIfx.getIfxProcess("FlowService-Engine");
                // ifxを解析して取得した情報を格納するマップ
                DataMap engine = new DataMap();
                ConfigurationUtils.readCommonProcessInfo(engineProcess, engine);
                readEngineInfo(flowServiceIfx, engineProcess, engine);
                configuration.putDataMap("flowEngine", engine);
            }

            // The cast requires that the ifx entry for FlowService-HTTPD (and FlowService-SSL
            // below) is a ListenerIfxProcess; any other type throws ClassCastException.
            if (ConfigurationUtils.hasProcess(process, "httpListener")) {
                // flowservice.ifx内の情報を取得する
                ListenerIfxProcess httpProcess = (ListenerIfxProcess) flowServiceIfx.getIfxProcess("FlowService-HTTPD");
                // ifxを解析して取得した情報を格納するマップ
                DataMap http = new DataMap();
                ConfigurationUtils.readCommonProcessInfo(httpProcess, http);
                readListenerInfo(httpProcess, http, "httpListener");
                configuration.putDataMap("httpListener", http);
            }
            if (ConfigurationUtils.hasProcess(process, "httpsListener")) {
                ListenerIfxProcess httpsProcess = (ListenerIfxProcess) flowServiceIfx.getIfxProcess("FlowService-SSL");

                DataMap https = new DataMap();
                ConfigurationUtils.readCommonProcessInfo(httpsProcess, https);
                readListenerInfo(httpsProcess, https, "httpsListener");
                configuration.putDataMap("httpsListener", https);
            }
            // Only Admin-HTTPD is read for the designer listener, while setConfiguration writes
            // the same designer data to both Admin-HTTPD and Admin-SSL.
            if (ConfigurationUtils.hasProcess(process, "flowDesignerListener")) {
                // flowservice.ifx内の情報を取得する
                IfxProcess designerProcess = flowServiceIfx.getIfxProcess("Admin-HTTPD");

                DataMap designer = new DataMap();
                ConfigurationUtils.readCommonProcessInfo(designerProcess, designer);

                readDesignerInfo(designerProcess, designer);
                configuration.putDataMap("flowDesignerListener", designer);
            }

            // The polling service has no specific reader; only the common process fields are
            // returned.
            if (ConfigurationUtils.hasProcess(process, "pollingService")) {
                // flowservice.ifx内の情報を取得する
                IfxProcess pollingProcess = flowServiceIfx.getIfxProcess("PollingService");

                DataMap polling = new DataMap();
                ConfigurationUtils.readCommonProcessInfo(pollingProcess, polling);
                configuration.putDataMap("pollingService", polling);
            }

            // If no section matched, for example process "foo", the request fails with 2001 naming
            // the "process" parameter.
            if (configuration.size() == 0) {
                throw new RestException(2001, "process");
            }

            // レスポンス内容を作成
            DataMap data = new DataMap();
            DataMap response = new DataMap();

            response.putDataMap("data", data);

            // The sections are returned under a single "configuration" key inside data.
            data.putDataMap("configuration", configuration);

            getContext().setResponseContents(new SuccessResponse(data));

            // The completion log is written only after the response has been set successfully.
            logInfo(1802, process, false);
        } catch (ConfigurationException e) {
            // Configuration errors are wrapped as they are, and a value that fails to parse maps
            // to 5003.
            throw new RestException(e);
        } catch (DataParseException e) {
            throw new RestException(5003, e);
        }
    }

    /**
     * The ifx stores a "disabled" flag, so the API field is its negation: a stored true is
     * reported as socketOptionEnable false. The dump flag and dump directory are copied unchanged.
     */
    private void readDesignerInfo(IfxProcess designerProcess, DataMap designer) {
        //読み取った値をマップにセットする ///
        // [NOTE] enable=false/disable=trueが逆転しているため false=enable, true=disable
        designer.putBoolean("socketOptionEnable",
                !designerProcess.getWorkerParamTextAsBoolean("processor.socket.option.disabled"));
        designer.putBoolean("dumpEnable", designerProcess.getWorkerParamTextAsBoolean("dump"));
        designer.putString("dumpDirectory", designerProcess.getWorkerParamText("dump.directory"));
    }

    /**
     * Reads the accepter parameters of FlowService-Engine and the worker limits of two companion
     * processes. Both FlowService-Engine-Parallel and FlowService-Engine-HighPriority must exist
     * in the ifx for this to complete.
     */
    private void readEngineInfo(FlowServiceIfx flowServiceIfx, IfxProcess engineProcess,
            DataMap engine) throws DataParseException, ConfigurationException {

        //読み取った値をマップにセットする ///
        engine.putNumber("projectCacheSize",
                engineProcess.getAccepterParamTextAsInt("PROJECT_CACHE_SIZE"));
        engine.putNumber("sessionTimeOut", engineProcess.getAccepterParamTextAsInt("SESSION_TIMEOUT"));
        engine.putNumber("connectionPoolSize",
                engineProcess.getAccepterParamTextAsInt("CONNECTION_POOL_SIZE"));
        engine.putNumber("connectionPoolTimeOut",
                engineProcess.getAccepterParamTextAsInt("CONNECTION_POOL_TIME"));
        engine.putNumber("connectionReuseCount",
                engineProcess.getAccepterParamTextAsInt("CONNECTION_REUSE_COUNT"));
        engine.putNumber("aacCacheTime", engineProcess.getAccepterParamTextAsInt("AAC_CACHE_TIME"));
        engine.putString("dtdXmlSchemaFilePath", engineProcess.getAccepterParamText("DTD_FILE_PATH"));

        // JDBC_FORWARD_ONLY is one ';'-separated string split into an array; writeEngineInfo joins
        // the array back with the same separator.
        engine.putDataArray("jdbcForwardOnlyDrivers",
                CommonUtils.getArrayFromString(
                        engineProcess.getAccepterParamText("JDBC_FORWARD_ONLY"), ";"));

        // Only the recovery keys use the two-argument getters, with fallbacks 300, 3 and true. The
        // other engine keys have no fallback here.
        engine.putNumber("recoveryInteval", engineProcess.getAccepterParamTextAsInt("RECOVERY_INTERVAL", 300));
        engine.putNumber("recoveryRetryCount", engineProcess.getAccepterParamTextAsInt("RECOVERY_RETRY_COUNT", 3));
        engine.putBoolean("recoveryMailNotify", engineProcess.getAccepterParamTextAsBoolean("RECOVERY_MAIL_NOTIFY", true));

        // FlowService-Engine-Parallel
        IfxProcess parallelProcess = flowServiceIfx
                .getIfxProcess("FlowService-Engine-Parallel");
        // The thread maximum is reported from the worker max alone, while setProcessThreadMaxSize
        // writes both the pool and the max with the same number.
        engine.putNumber("parallelThreadMaxSize", parallelProcess.getWorkerMax());
        engine.putNumber("parallelThreadObservationTimeOut", parallelProcess.getTimeout());

        // FlowService-Engine-HighPriority
        IfxProcess highPriorityProcess = flowServiceIfx
                .getIfxProcess("FlowService-Engine-HighPriority");
        engine.putNumber("highPriorityThreadMaxSize", highPriorityProcess.getWorkerMax());
        engine.putNumber("highPriorityThreadObservationTimeOut",
                highPriorityProcess.getTimeout());
    }

    /**
     * Shared by the HTTP and HTTPS listeners; processType adds the SSL-only keys for
     * "httpsListener".
     */
    private void readListenerInfo(ListenerIfxProcess process, DataMap map, String processType) throws DataParseException {

        //読み取った値をマップにセットする ///
        map.putBoolean("enable", process.getEnable());

        // The stored port may carry a suffix: "8443:TLS" becomes "8443", and "8080" stays as it
        // is. The text is then parsed, so a non-numeric port raises DataParseException.
        String port = process.getAccepterParamText("port");
        int index = port.indexOf(':');
        port = (index == -1) ? port : port.substring(0, port.indexOf(':'));
        map.putNumber("port", CommonUtils.getIntegerByString(port, "port"));

        map.putBoolean("socketOptionEnable",
                !process.getWorkerParamTextAsBoolean("processor.socket.option.disabled"));
        // IP control is a string flag converted to a boolean. The allow and deny lists are single
        // comma-separated strings split into arrays, and writeListenerInfo joins them back with
        // ",".
        map.putBoolean("ipControlEnable", CommonUtils.getBooleanByString(process.getConfigEnable()));
        map.putDataArray("ipAllowList",
                CommonUtils.getArrayFromString(process.getConfigAllow(), ","));
        map.putDataArray("ipDenyList",
                CommonUtils.getArrayFromString(process.getConfigDeny(), ","));
        map.putNumber("receiveTimeOut",
                process.getWorkerParamTextAsInt("processor.socket.timeout"));
        map.putNumber("receiveBufferSize",
                process.getWorkerParamTextAsInt("processor.socket.receivebuffersize"));
        map.putNumber("requestLineMaxSize",
                process.getWorkerParamTextAsInt("requestline.maxsize"));
        map.putNumber("headerMaxSize", process.getWorkerParamTextAsInt("headers.maxsize"));
        map.putNumber("backlogSize", process.getWorkerParamTextAsInt("backlog"));

        // httpsの場合、httpにはないパラメータを取得
        if (processType.equals("httpsListener")) {
            // These four SSL keys are read only for the HTTPS listener, so an HTTP section never
            // contains them.
            map.putBoolean("sslDebugLogEnable",
                    process.getAccepterParamTextAsBoolean("ssl.debuglog"));
            map.putBoolean("clientAuthentication",
                    process.getAccepterParamTextAsBoolean("clientauth"));
            map.putBoolean("acceptNotValidYetClientCertification",
                    process.getAccepterParamTextAsBoolean("acceptnotvalidyetclient"));
            map.putBoolean("acceptExpiredClientCertification",
                    process.getAccepterParamTextAsBoolean("acceptexpiredclient"));
        }

        // The dump settings are common to both listener types and come from worker parameters.
        map.putBoolean("dumpEnable", process.getWorkerParamTextAsBoolean("dump"));
        map.putString("dumpDirectory", process.getWorkerParamText("dump.directory"));
    }

    /**
     * 設定内容を更新する API です.
     *
     * @throws RestException Rest API 実行時の例外.
     */
    @Api(url = "/configuration/set", httpMethod = HttpMethod.POST)
    public synchronized void setConfiguration() throws RestException {
        // The method is synchronized, so calls on the same controller instance cannot interleave
        // their read-modify-write of the ifx.
        try {
            //リクエストボディ部の解析
            DataMap requestData = getRequestContentsAsDataMap();
            // リクエストのconfigurationが有るかチェック
            DataMap configuration = requestData.getDataMap("configuration", true);

            // The start log comes after the required "configuration" check, so a request without
            // that section fails with 2102 before anything is logged.
            logInfo(1803, false);

            // One FlowServiceIfx is shared by all sections, and each section writer calls write()
            // itself. A request with several sections can therefore write the file several times,
            // and a failure in a later section does not undo sections already written.
            FlowServiceIfx flowServiceIfx = ConfigurationUtils.getFlowServiceIfx();

            // 各プロセス情報を更新
            DataMap engineData = configuration.getDataMap("flowEngine");
            // An absent section (null) is skipped entirely. checkWorkerSize runs before the
            // writer, so a section that fails validation is not applied.
            if (engineData != null) {
                IfxProcess engineProcess = flowServiceIfx.getIfxProcess("FlowService-Engine");
                ConfigurationUtils.checkWorkerSize(engineData, engineProcess);
                writeEngineInfo(engineData, flowServiceIfx, engineProcess);
            }

            DataMap httpData = configuration.getDataMap("httpListener");
            if (httpData != null) {
                ListenerIfxProcess httpProcess = (ListenerIfxProcess) flowServiceIfx
                        .getIfxProcess("FlowService-HTTPD");
                ConfigurationUtils.checkWorkerSize(httpData, httpProcess);
                writeListenerInfo(httpData, flowServiceIfx, httpProcess, "httpListener");
            }

            DataMap httpsData = configuration.getDataMap("httpsListener");
            if (httpsData != null) {
                ListenerIfxProcess httpsProcess = (ListenerIfxProcess) flowServiceIfx
                        .getIfxProcess("FlowService-SSL");
                ConfigurationUtils.checkWorkerSize(httpsData, httpsProcess);
                writeListenerInfo(httpsData, flowServiceIfx, httpsProcess, "httpsListener");
            }

            DataMap designerData = configuration.getDataMap("flowDesignerListener");
            if (designerData != null) {
                // HTTPの更新
                IfxProcess designerProcess = flowServiceIfx.getIfxProcess("Admin-HTTPD");
                ConfigurationUtils.checkWorkerSize(designerData, designerProcess);
                writeDesignerInfo(designerData, flowServiceIfx, designerProcess);

                // HTTPSの更新
                IfxProcess designerSslProcess = flowServiceIfx.getIfxProcess("Admin-SSL");
                ConfigurationUtils.checkWorkerSize(designerData, designerSslProcess);
                writeDesignerInfo(designerData, flowServiceIfx, designerSslProcess);
            }

            DataMap pollingData = configuration.getDataMap("pollingService");
            if (pollingData != null) {
                IfxProcess pollingProcess = flowServiceIfx.getIfxProcess("PollingService");
                ConfigurationUtils.checkWorkerSize(pollingData, pollingProcess);
                // The polling service has only common fields, so the generic writer in
                // ConfigurationUtils handles it.
                ConfigurationUtils.writeInfo(pollingData, flowServiceIfx, pollingProcess);
            }

            // レスポンス内容を作成
            DataMap response = new DataMap();
            // A successful update returns an empty data map; clients must call the get endpoint to
            // see the resulting values.
            getContext().setResponseContents(new SuccessResponse(response));

            logInfo(1804, false);

        } catch (ConfigurationException e) {
            // IllegalStateException maps to 2103 and DataException (bad request content) maps to
            // 2102.
            throw new RestException(e);
        } catch (IllegalStateException e) {
            throw new RestException(2103, e);
        } catch (DataException e) {
            throw new RestException(2102, e);
        }
    }

    private void writeDesignerInfo(DataMap requestData, FlowServiceIfx flowServiceIfx,
            IfxProcess designerProcess) throws ConfigurationException
    {
        // Each later step uses "|=", which does not short-circuit, so every present field is
        // applied even after an earlier field has changed.
        boolean isChanged = ConfigurationUtils.writeCommonProcessInfo(requestData, designerProcess);

        // The API field means "enabled" but the ifx key means "disabled", so the value is inverted
        // before it is stored.
        isChanged |= setWorkerParamTextAsBoolean(designerProcess, getReverseBoolean (requestData.getBoolean("socketOptionEnable")),
                "processor.socket.option.disabled");
        isChanged |= setWorkerParamTextAsBoolean(designerProcess, requestData.getBoolean("dumpEnable"), "dump");
        isChanged |= setWorkerParamTextAsString(requestData, designerProcess, "dumpDirectory",
                "dump.directory");

        // The file is written only when a field was present; writing the HTTPD and SSL designer
        // processes each trigger their own write.
        if (isChanged) {
            flowServiceIfx.write();
        }
    }

    /**
     * Inverts the flag but keeps null as null, so an absent field stays absent and the setter
     * skips it: true gives false, and null gives null.
     */
    private Boolean getReverseBoolean(Boolean value) {
        if (value != null) {
            return !value;
        } else {
            return null;
        }
    }

    /**
     * Each field counts as changed whenever it is present in the request, even if it equals the
     * current value, so sending any field triggers a write.
     */
    private void writeListenerInfo(DataMap requestData, FlowServiceIfx flowServiceIfx,
            ListenerIfxProcess listenerProcess, String processType) throws ConfigurationException {
        boolean isChanged = ConfigurationUtils.writeCommonProcessInfo(requestData, listenerProcess);

        if (requestData.getBoolean("enable") != null) {
            listenerProcess.setEnable(requestData.getBoolean("enable"));
            isChanged = true;
        }

        // For the HTTPS listener the ":TLS" suffix is appended, so 8443 becomes "8443:TLS"; the
        // HTTP port is stored as plain text.
        if (requestData.getNumber("port") != null) {
            String port = String.valueOf(requestData.getNumber("port"));
            if (processType.equals("httpsListener")) {
                port = port + ":" + SUFFIX_HTTPS_PORT;
            }
            listenerProcess.setAccepterParamText("port", port);
            isChanged = true;
        }

        // The inversion matches readListenerInfo, which reports the negation of
        // processor.socket.option.disabled.
        isChanged |= setWorkerParamTextAsBoolean(listenerProcess,
                getReverseBoolean(requestData.getBoolean("socketOptionEnable")), "processor.socket.option.disabled");

        if (requestData.getBoolean("ipControlEnable") != null) {
            listenerProcess.setConfigEnable(requestData.getBoolean("ipControlEnable"));
            isChanged = true;
        }

        // The allow and deny arrays are joined with "," into the single string that
        // readListenerInfo splits again.
        if (requestData.getStringArray("ipAllowList") != null) {
            listenerProcess.setConfigAllow(
                    CommonUtils.getStringFromArray(requestData.getStringArray("ipAllowList"), ","));
            isChanged = true;
        }

        if (requestData.getStringArray("ipDenyList") != null) {
            listenerProcess.setConfigDeny(
                    CommonUtils.getStringFromArray(requestData.getStringArray("ipDenyList"), ","));
            isChanged = true;
        }

        isChanged |= setWorkerParamTextAsNumber(requestData, listenerProcess, "receiveTimeOut",
                "processor.socket.timeout");
        isChanged |= setWorkerParamTextAsNumber(requestData, listenerProcess, "receiveBufferSize",
                "processor.socket.receivebuffersize");
        isChanged |= setWorkerParamTextAsNumber(requestData, listenerProcess, "requestLineMaxSize",
                "requestline.maxsize");
        isChanged |= setWorkerParamTextAsNumber(requestData, listenerProcess, "headerMaxSize",
                "headers.maxsize");
        isChanged |= setWorkerParamTextAsNumber(requestData, listenerProcess, "backlogSize",
                "backlog");

        // The SSL keys are written only for the HTTPS listener; if they are sent in an HTTP
        // section they are silently ignored.
        if (processType.equals("httpsListener")) {
            isChanged |= setAccepterParamTextAsBoolean(requestData, listenerProcess,
                    "sslDebugLogEnable", "ssl.debuglog");
            isChanged |= setAccepterParamTextAsBoolean(requestData, listenerProcess,
                    "clientAuthentication", "clientauth");
            isChanged |= setAccepterParamTextAsBoolean(requestData, listenerProcess,
                    "acceptNotValidYetClientCertification", "acceptnotvalidyetclient");
            isChanged |= setAccepterParamTextAsBoolean(requestData, listenerProcess,
                    "acceptExpiredClientCertification", "acceptexpiredclient");
        }

        isChanged |= setWorkerParamTextAsBoolean(listenerProcess, requestData.getBoolean("dumpEnable"), "dump");
        isChanged |= setWorkerParamTextAsString(requestData, listenerProcess, "dumpDirectory", "dump.directory");

        // A single write() covers every listener field changed above.
        if (isChanged) {
            flowServiceIfx.write();
        }
    }

    /**
     * Writes the engine accepter keys and the thread settings of the Parallel and HighPriority
     * processes. All three processes live in the same ifx, so one write at the end saves them
     * together.
     */
    private void writeEngineInfo(DataMap requestData, FlowServiceIfx flowServiceIfx,
            IfxProcess engineProcess) throws ConfigurationException, RestException {
        boolean isEngineProcessChanged = ConfigurationUtils.writeCommonProcessInfo(requestData, engineProcess);

        isEngineProcessChanged |= setAccepterParamTextAsNumber(requestData, engineProcess,
                "projectCacheSize", "PROJECT_CACHE_SIZE");
        isEngineProcessChanged |= setAccepterParamTextAsNumber(requestData, engineProcess,
                "sessionTimeOut", "SESSION_TIMEOUT");
        isEngineProcessChanged |= setAccepterParamTextAsNumber(requestData, engineProcess,
                "connectionPoolSize", "CONNECTION_POOL_SIZE");
        isEngineProcessChanged |= setAccepterParamTextAsNumber(requestData, engineProcess,
                "connectionPoolTimeOut", "CONNECTION_POOL_TIME");
        isEngineProcessChanged |= setAccepterParamTextAsNumber(requestData, engineProcess,
                "connectionReuseCount", "CONNECTION_REUSE_COUNT");
        isEngineProcessChanged |= setAccepterParamTextAsNumber(requestData, engineProcess,
                "aacCacheTime", "AAC_CACHE_TIME");
        isEngineProcessChanged |= setAccepterParamTextAsString(requestData, engineProcess,
                "dtdXmlSchemaFilePath", "DTD_FILE_PATH");

        // jdbcForwardOnlyDrivers
        if (requestData.getStringArray("jdbcForwardOnlyDrivers") != null) {
            // Drivers are joined with ";", matching the split in readEngineInfo.
            engineProcess.setAccepterParamText("JDBC_FORWARD_ONLY", CommonUtils
                    .getStringFromArray(requestData.getStringArray("jdbcForwardOnlyDrivers"), ";"));
            isEngineProcessChanged = true;
        }

        // 自動リカバリー関連
        isEngineProcessChanged |= setAccepterParamTextAsNumber(requestData, engineProcess,
                "recoveryInteval", "RECOVERY_INTERVAL");
        isEngineProcessChanged |= setAccepterParamTextAsNumber(requestData, engineProcess,
                "recoveryRetryCount", "RECOVERY_RETRY_COUNT");
        isEngineProcessChanged |= setAccepterParamTextAsBoolean(requestData, engineProcess,
                "recoveryMailNotify", "RECOVERY_MAIL_NOTIFY");

        // FlowService-Engine-Parallel
        boolean isParallerProcessChanged = false;
        // Thread max and observation timeout are written to the companion process, and each change
        // flag is kept separately so that any of them triggers the write.
        IfxProcess parallelProcess = flowServiceIfx.getIfxProcess("FlowService-Engine-Parallel");
        isParallerProcessChanged |= setProcessThreadMaxSize(requestData, parallelProcess, "parallelThreadMaxSize");
        isParallerProcessChanged |= ConfigurationUtils.setProcessObservationTimeout(requestData, parallelProcess,
                "parallelThreadObservationTimeOut");

        // FlowService-Engine-HighPriority
        boolean isHighPriorityProcessChanged = false;
        IfxProcess highPriorityProcess = flowServiceIfx.getIfxProcess("FlowService-Engine-HighPriority");
        isHighPriorityProcessChanged |= setProcessThreadMaxSize(requestData, highPriorityProcess, "highPriorityThreadMaxSize");
        isHighPriorityProcessChanged |= ConfigurationUtils.setProcessObservationTimeout(requestData,
                highPriorityProcess, "highPriorityThreadObservationTimeOut");

        // ifx 更新
        if (isEngineProcessChanged || isParallerProcessChanged || isHighPriorityProcessChanged ) {
            // The write happens once, after all three processes have been updated in memory.
            flowServiceIfx.write();
        }
    }

    /**
     * Null means the field was not sent, so nothing changes. Otherwise the text form is compared
     * with the stored value: stored "3" and request 3 give no change. "" removes the key, and any
     * other value is added. Removing a key that is already absent still returns true.
     */
    private boolean setFlowServiceXconfParam(FlowServiceXconf fsxconf, Object paramValue, String xconfKey) {
        if (paramValue != null && !String.valueOf(paramValue).equals(fsxconf.get(xconfKey))) {
            if (paramValue.equals("")) {
                fsxconf.remove(xconfKey);
            }else {
                fsxconf.add(xconfKey, String.valueOf(paramValue));
            }
            return true;
        }
        return false;
    }

    /**
     * The pool size and the max are set to the same number, so 10 gives a pool of 10 and a max of
     * 10; an absent field leaves both untouched.
     */
    private boolean setProcessThreadMaxSize(DataMap requestData, IfxProcess process,String requestParam) {
        Number threadMaxSize = requestData.getNumber(requestParam);
        if (threadMaxSize != null) {
            process.setWorkerPool(threadMaxSize);
            process.setWorkerMax(threadMaxSize);
            return true;
        } else {
            return false;
        }
    }

    /**
     * All the helpers below follow one rule: a null request value leaves the ifx untouched and
     * returns false, and a present value is written and returns true even when it is unchanged.
     */
    private boolean setAccepterParamTextAsNumber (DataMap requestData, IfxProcess process, String requestParam, String ifxParam) {
        Number value = requestData.getNumber(requestParam);
        if (value != null) {
            process.setAccepterParamText(ifxParam, value);
            return true;
        }
        return false;
    }

    private boolean setAccepterParamTextAsString (DataMap requestData, IfxProcess process, String requestParam, String ifxParam) {
        String value = requestData.getString(requestParam);
        if (value != null) {
            process.setAccepterParamText(ifxParam, value);
            return true;
        }
        return false;
    }

    /**
     * Boolean request fields are passed to setAccepterParamText as Boolean objects, alongside the
     * Number and String overloads.
     */
    private boolean setAccepterParamTextAsBoolean (DataMap requestData, IfxProcess process, String requestParam, String ifxParam) {
        Boolean value = requestData.getBoolean(requestParam);
        if (value != null) {
            process.setAccepterParamText(ifxParam, value);
            return true;
        }
        return false;
    }

    /**
     * Worker parameters differ from accepter parameters only in the setter that is called on the
     * process.
     */
    private boolean setWorkerParamTextAsNumber (DataMap requestData, IfxProcess process, String requestParam, String ifxParam) {
        Number value = requestData.getNumber(requestParam);
        if (value != null) {
            process.setWorkerParamText(ifxParam, value);
            return true;
        }
        return false;
    }

    /**
     * Takes the value itself instead of a request key, so callers can pass an inverted flag from
     * getReverseBoolean.
     */
    private boolean setWorkerParamTextAsBoolean (IfxProcess process, Boolean value, String ifxParam) {
        if (value != null) {
            process.setWorkerParamText(ifxParam, value);
            return true;
        }
        return false;
    }

    /**
     * A present empty string is still written and counted as a change, because only null is
     * skipped.
     */
    private boolean setWorkerParamTextAsString (DataMap requestData, IfxProcess process, String requestParam, String ifxParam) {
        String value = requestData.getString(requestParam);
        if (value != null) {
            process.setWorkerParamText(ifxParam, value);
            return true;
        }
        return false;
    }

    /**
     * サーバ内のキャッシュをクリアする API です.
     *
     * @throws RestException Rest API 実行時の例外.
     */
    @Api(url = "/clear", httpMethod = HttpMethod.POST)
    @McApiRoleMethod(roles = McAccessRole.OPERATOR)
    public void clear() throws RestException {
        // "type" is required. The admin client is obtained before the type is validated, but
        // nothing is cleared for an unknown type.
        try {
            // リクエストのtype必須チェック
            String type = getParameter("type", true);
            logInfo(1805, type, false);

            // キャッシュクリア
            FlowAdminClient client = getFlowAdminClient();
            // "project" clears projects and "connection" clears connections. "aac" clears AAC and
            // then projects, and "all" clears AAC, projects and connections, in that order.
            switch (type) {
            case TARGET_PROJECT:
                client.clearProject();
                break;
            case TARGET_CONNECTION:
                client.clearConnection();
                break;
            case TARGET_AAC:
                client.clearAAC();
                client.clearProject();
                break;
            case TARGET_ALL:
                client.clearAAC();
                client.clearProject();
                client.clearConnection();
                break;
            default:
                throw new RestException(2001, "type");
            }

            // レスポンス内容を作成
            DataMap data = new DataMap();

            getContext().setResponseContents(new SuccessResponse(data));

            logInfo(1806, type, false);
        } catch (AsteriaClientException e) {
            throw new RestException(5102, e);
        }
    }

    /**
     * サーバ全体での処理(プロジェクトの実行など)を停止する API です.
     *
     * @throws RestException Rest API 実行時の例外.
     */
    @Api(url = "/suspend", httpMethod = HttpMethod.POST)
    @McApiRoleMethod(roles = McAccessRole.OPERATOR)
    public void suspend() throws RestException {
        // Sends "service disable" to the server; failures are converted inside
        // excuteAdminClientMethod, so this method needs no try block.
        logInfo(1807, false);

        // クライアントAPIを実行
        FlowAdminClient client = getFlowAdminClient();
        excuteAdminClientMethod(client, COMMAND_SERVICE, ARG_DISABLE);

        // レスポンス内容を作成
        DataMap data = new DataMap();

        getContext().setResponseContents(new SuccessResponse(data));

        logInfo(1808, false);
    }

    /**
     * サーバ全体での処理(プロジェクトの実行など)の停止を解除する API です.
     *
     * @throws RestException Rest API 実行時の例外.
     */
    @Api(url = "/resume", httpMethod = HttpMethod.POST)
    @McApiRoleMethod(roles = McAccessRole.OPERATOR)
    public void resume() throws RestException {
        // Sends "service enable", the counterpart of suspend().
        logInfo(1809, false);
        // クライアントAPIを実行
        FlowAdminClient client = getFlowAdminClient();
        excuteAdminClientMethod(client, COMMAND_SERVICE, ARG_ENABLE);

        // レスポンス内容を作成
        DataMap data = new DataMap();

        getContext().setResponseContents(new SuccessResponse(data));

        logInfo(1810, false);
    }

    /**
     * Shared by suspend and resume; it converts AsteriaClientException to code 5102.
     */
    private void excuteAdminClientMethod(FlowAdminClient client, String command,
            String[] parameters) throws RestException {
        try {
            client.executeCommand(command, parameters);
        } catch (AsteriaClientException e) {
            throw new RestException(5102, e);
        }
    }

    /**
     * 設定内容を取得する API です.
     *
     * @throws RestException Rest API 実行時の例外.
     */
    @Api(url = "/configuration/flowmetrics/get", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
    public void getFlowMetricsSetting() throws RestException
    {
        // Start and end logs 1851/1852 bracket a successful read.
        logInfo( 1851, false );

        try {
            FlowMetricsXconf fsxconf = new FlowMetricsXconf();

            //レスポンス内容を作成
            DataMap data = new DataMap();
            data.putDataMap("flowMetrics", getFlowMetricsDataMap(fsxconf));

            getContext().setResponseContents(new SuccessResponse(data));
        }
        catch( DataParseException e) {
            throw new RestException( 5003, e );
        }
        catch (IOException e) {
            throw new RestException(5001, e);
        }
        catch (com.pelvonia.asteria.config.ConfigurationException e) {
            // This is the config-package ConfigurationException, not the imported webapi one; here
            // it maps to 5001 like an I/O failure.
            throw new RestException(5001, e);
        }
        logInfo( 1852, false );
    }

    /**
     * Only the workerEnable flag is exposed; schedule and retention settings stay internal.
     */
    private DataMap getFlowMetricsDataMap(FlowMetricsXconf xconf) throws DataParseException, ResourceNotFoundException
    {
        DataMap metricsMap = new DataMap();
        metricsMap.putBoolean("workerEnable",
            xconf.getWorkerEnable());
        return metricsMap;
    }

    /**
     * 設定内容を更新する API です.
     *
     * @throws RestException Rest API 実行時の例外.
     */
    @Api(url = "/configuration/flowmetrics/set", httpMethod = HttpMethod.POST)
    public void setFlowMetricsSetting() throws RestException {
        // The closing log 1854 is skipped whenever an exception escapes.
        logInfo(1853, false);
        try {
            //リクエストボディ部の解析
            DataMap requestData = getRequestContentsAsDataMap();

            //リクエストチェック
            DataMap metricsMap = requestData.getDataMap("flowMetrics", true);
            // workerEnable is required (true flag), so a request without it fails as a
            // DataException with 2102.
            boolean enable = metricsMap.getBoolean("workerEnable", true);

            FlowMetricsXconf fsxconf = new FlowMetricsXconf();
            // The boolean returned here gates all scheduler and service-mode work, so unless it is
            // true the request only rebuilds the response.
            boolean isChanged = fsxconf.setWorkerEnable(enable);

            if (isChanged) {
                try {
                    String scheduleId = fsxconf.getScheduleId();
                    SchedulerClient client = new ExternalSchedulerClient();
                    // On enable, a schedule is created only when no schedule id is stored; an
                    // existing id is kept as it is.
                    if (enable) {
                        if ( StringUtil.isEmpty(scheduleId) ) {
                            int hour = fsxconf.getHour();
                            int minute = fsxconf.getMinutes();

                            // The run time comes from the configured hour and minute with seconds
                            // set to 0, so hour 2 and minute 30 give 02:30:00. LocalTime.of throws
                            // DateTimeException for out-of-range values such as hour 24.
                            LocalTime executeTime = LocalTime.of(hour, minute, 0);
                            ScheduleRepeat scheduleRepeat = null;
                            scheduleRepeat = new ScheduleRepeat(executeTime);
                            // The schedule is owned by the super user and built from a default
                            // start, the repeat time and a lifetime made of fixed constants.
                            ScheduleInfo scheduleInfo = new ScheduleInfo(getSuperUserName(), new ScheduleStart(),
                                    scheduleRepeat, new ScheduleLifetime(
                                            2100, 12,
                                            31, 0, 0, 0, false));

                            // The retention periods are read and set back on fsxconf unchanged,
                            // then carried into the maintenance request of the scheduled action.
                            int retentionPeriod = fsxconf.getSummaryRetentionPeriod();
                            int purgeRetentionPeriod = fsxconf.getPurgeRetentionPeriod();
                            fsxconf.setSummaryRetentionPeriod(retentionPeriod);
                            fsxconf.setPurgeRetentionPeriod(purgeRetentionPeriod);
                            SchedulerAction action = createSchedulerAction(
                                    createScheduleRequest(retentionPeriod, purgeRetentionPeriod));
                            if (! StringUtil.isEmpty(scheduleId)) {
                                client.remove(scheduleId);
                            }
                            // post returns the new schedule id, which is stored only when it is
                            // non-empty and persists with the write below.
                            scheduleId = client.post(scheduleInfo, action);
                            if (! StringUtil.isEmpty(scheduleId)) {
                                fsxconf.setScheduleId(scheduleId);
                            }
                        }
                    } else {
                        // On disable, the stored schedule is removed and its id cleared to "", so
                        // the next enable registers a new schedule.
                        if ( ! StringUtil.isEmpty(scheduleId)) {
                            client.remove(scheduleId);
                            fsxconf.setScheduleId("");
                        }
                    }
                    // The xconf is written after the scheduler call, so a SchedulerException
                    // leaves the file unwritten even though workerEnable was set in memory.
                    fsxconf.write();

                    String serviceName = "FlowMetricsDataStorage";
                    // The FlowMetricsDataStorage service mode is kept equal to the enable flag. A
                    // missing process fails with 2001, and the amx file is written only when the
                    // mode differs.
                    Amx amx = ConfigurationUtils.getAmx(serviceName);

                    AmxProcess amxProcess = amx.getAmxProcess();
                    if (amxProcess == null) {
                        throw new RestException(2001, serviceName);
                    }

                    if (CommonUtils.getBooleanByString(amxProcess.getServiceMode()) != enable) {
                        amxProcess.setServiceMode(enable);
                        amx.write();
                    }

                } catch(com.pelvonia.asteria.config.ConfigurationException e) {
                    // Inside this block, config-package errors map to 5002, scheduler errors go
                    // through throwCommonException, and webapi ConfigurationException is wrapped
                    // as it is.
                    throw new RestException(5002, e);
                } catch (SchedulerException e) {
                    throwCommonException(e);
                } catch (ConfigurationException e) {
                    throw new RestException(e);
                }
            }

            //レスポンス内容を作成
            DataMap data = new DataMap();
            data.putDataMap("flowMetrics", getFlowMetricsDataMap(fsxconf));

            getContext().setResponseContents(new SuccessResponse(data));
        } catch (IllegalStateException e) {
            // The outer mappings mirror the other setters, except that the parse and I/O codes
            // name "flowmetrics.xconf" as their argument.
            throw new RestException(2103, e);
        }catch (DataException e) {
            throw new RestException(2102, e);
        } catch (DataParseException e) {
            throw new RestException(5003, "flowmetrics.xconf", e);
        } catch (IOException e) {
            throw new RestException(5001, "flowmetrics.xconf", e);
        } catch (com.pelvonia.asteria.config.ConfigurationException e) {
            throw new RestException(5001, "flowmetrics.xconf", e);
        }
        logInfo(1854, false);
    }

    /**
     * Packs the summary and purge retention periods into the Serializable maintenance request that
     * the scheduled action carries.
     */
    private Serializable createScheduleRequest(int retentionPeriod, int purgeRetentionPeriod) {
        FlowMetricsMaintenanceRequest req = new FlowMetricsMaintenanceRequest();
        req.setRetentionPeriod(retentionPeriod);
        req.setRetentionPeriodForPurge(purgeRetentionPeriod);
        return req;
    }

    private SchedulerAction createSchedulerAction(Serializable arg) throws RestException {
        // The action targets the maintenance method at the server URL from
        // FlowmetricsController.getServerUrl(), with the request object as its argument.
        return FlowMetricsRestService.getSchedulerAction(FlowmetricsController.getServerUrl(), arg
                , FlowMetricsRestService.Method.maintenance);
    }
}
