/*
 * Serves the FlowService admin REST endpoints for four areas: checkpoint settings kept in
 * FlowServiceXconf, the server id and name, per-process thread, queue and listener settings kept
 * in FlowServiceIfx, and the clear, suspend and resume commands sent through FlowAdminClient. Each
 * public endpoint reads its input from the request and builds a DataMap that it wraps in a
 * SuccessResponse on the context, and it rethrows library exceptions as RestException with a code.
 * The read methods map file keys to response keys, and the write methods map those same response
 * keys back, so the key spellings on both sides must stay identical. The private set helpers
 * return a changed flag, and each section combines these flags so that it writes its configuration
 * file at most once.
 */
package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.flowengine2.client.FlowClientException;
import com.pelvonia.asteria.flowengine2.flow.configuration.FlowServiceXconf;
import com.pelvonia.asteria.flowengine2.server.ServerInformation;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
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
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.ServerXconf;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.IfxProcess;
import com.pelvonia.asteria.mc.webapi.util.configuration.flowService.FlowServiceIfx;
import com.pelvonia.asteria.mc.webapi.util.configuration.flowService.ListenerIfxProcess;
import com.pelvonia.asteria.mc.webapi.util.logic.ConnectionUtil;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.util.StringUtil;

import java.io.IOException;

/**
 * <p>
 * FlowService関連のREST APIのコントローラ
 * </p>
 */
@McApiRoleClass(roles = McAccessRole.ADMINISTRATOR)
public class FlowserviceController extends ControllerBase implements ConfigurationConst {
    /** REST APIのパラメータ:type / process（すべて） */
    private static final String TARGET_ALL = "all";
    /** REST APIのパラメータ:type */
    private static final String TARGET_PROJECT = "project";
    /** REST APIのパラメータ:type */
    private static final String TARGET_CONNECTION = "connection";
    /** REST APIのパラメータ:type */
    private static final String TARGET_AAC = "aac";

    /** 入力パラメータ service */
    private static final String COMMAND_SERVICE = "service";
    /** HTTPSリスナのポート設定の接尾辞 */
    private static final String SUFFIX_HTTPS_PORT = "SSLv3";

    /** FlowServiceAdminの引数*/
    private static final String[] ARG_ENABLE = {"enable"};
    /** FlowServiceAdminの引数*/
    private static final String[] ARG_DISABLE = {"disable"};

    /** Map getter default values */
    private static final String DEFAULT_CHECKPOINT_STORE_PATH = "checkpoint";
    /** Map getter default values */
    private static final int DEFAULT_CHECKPOINT_DEFAULT_MAX_RETRY_COUNT = 3;
    /** Map getter default values */
    private static final int DEFAULT_CHECKPOINT_DEFAULT_RETRY_INTERVAL = 3600;
    /** Map getter default values */
    private static final int DEFAULT_SERVICE_RETRY_INTERVAL = 30;
    /** Map getter default values */
    private static final int DEFAULT_SERVICE_HEARTBEAT_MONITOR_TIMEOUT = 60;

    /**
     * checkPoint設定を取得するREST API
     * 
     * @throws RestException リクエストデータ不正のとき
     */
    @Api(url = "/configuration/checkpoint/get", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
    public void getCheckPointSetting() throws RestException {
        // Loads a new FlowServiceXconf on every request and returns its checkpoint values under
        // "checkpoint". Every catch rethrows, so the closing log call is reached only on success.
        logInfo(1811, false);
        try {
            FlowServiceXconf fsxconf = new FlowServiceXconf();
            DataMap data = new DataMap();
            data.putDataMap("checkpoint", getCheckPointMap(fsxconf));
            getContext().setResponseContents(new SuccessResponse(data));
        } catch (DataParseException e) {
            throw new RestException(5003, e);
        } catch (IOException e) {
            throw new RestException(5001, e);
        }
        logInfo(1812, false);
    }

    /**
     * FlowServiceXconfからcheckpoint設定を取得
     * 
     * @param fsxconf ファイルFlowServiceXconf
     * @return checkpoint設定
     * @throws DataParseException データのキャスティング処理で不正が発生する場合
     * @throws ResourceNotFoundException connection一覧を取得する際、connectionファイルが取得できない場合
     */
    private DataMap getCheckPointMap(FlowServiceXconf fsxconf) throws DataParseException, ResourceNotFoundException {
        // Merges the stored values with defaults, so the map always carries seven keys:
        // connection, store path, four numbers and the connection list. setCheckPointSetting
        // reuses this method after saving, so both endpoints return the same shape.
        DataMap checkpointMap = new DataMap();
        // A missing CheckPointConnection is reported as "", which is also the value
        // setCheckPointSetting takes as a request to remove the key.
        checkpointMap.putString("checkpointConnection",
                fsxconf.get("CheckPointConnection") == null ? "" : fsxconf.get("CheckPointConnection"));
        // Only null falls back to "checkpoint" here. The numeric keys below also treat empty text
        // as missing, but a stored empty store path is returned unchanged.
        checkpointMap.putString("checkpointStorePath", fsxconf.get("CheckPointStorePath") == null
                ? DEFAULT_CHECKPOINT_STORE_PATH : fsxconf.get("CheckPointStorePath"));
        // The response keys differ from the xconf keys; for example, serviceRetryInterval maps to
        // service.retry.interval. The defaults are 3, 3600, 30 and 60, in this order, and
        // setCheckPointSetting reads the same response keys back.
        putFlowServiceXconfNumberToMap(checkpointMap, fsxconf, "checkpointDefaultMaxRetryCount",
                "CheckPointDefaultMaxRetryCount", DEFAULT_CHECKPOINT_DEFAULT_MAX_RETRY_COUNT);
        putFlowServiceXconfNumberToMap(checkpointMap, fsxconf, "checkpointDefaultRetryInterval",
                "CheckPointDefaultRetryInterval", DEFAULT_CHECKPOINT_DEFAULT_RETRY_INTERVAL);
        putFlowServiceXconfNumberToMap(checkpointMap, fsxconf, "serviceRetryInterval",
                "service.retry.interval", DEFAULT_SERVICE_RETRY_INTERVAL);
        putFlowServiceXconfNumberToMap(checkpointMap, fsxconf, "serviceHeartbeatMonitortimeout",
                "service.heartbeat.monitor.timeout", DEFAULT_SERVICE_HEARTBEAT_MONITOR_TIMEOUT);

        // connectionの一覧を取得する
        checkpointMap.putDataArray("checkpointConnectionList", getConnectionList());

        return checkpointMap;
    }

    /**
     * connectionの一覧取得
     * 
     * @return connectionの一覧取得
     * @throws ResourceNotFoundException connection一覧を取得する際、connectionファイルが取得できない場合
     */
    private DataArray<String> getConnectionList() throws ResourceNotFoundException {
        // Asks the system ConnectionManager for entries of type "RDBConnection" only and copies
        // their names, in the order returned, into a StringArray. If there are no such
        // connections, the result is an empty array, not null.
        DataArray<String> options = new StringArray();
        ConnectionManager connectionManager = ConnectionUtil.getSystemConnectionManager();
        ConnectionEntry[] entrys = connectionManager.getConnectionList("RDBConnection");
        for (ConnectionEntry entry : entrys) {
            options.add(entry.getName());
        }
        return options;
    }

    /** 指定したconnectionが存在しているかをチェックする */
    private void checkConnectionExist(String connectionName) throws RestException, ResourceNotFoundException {
        // An empty name skips the lookup, which lets a caller clear the checkpoint connection. A
        // non-empty name must equal one of the listed RDB connection names exactly, otherwise code
        // 4005 is thrown.
        if (!StringUtil.isEmpty(connectionName)) {
            DataArray<String> connectionList = getConnectionList();
            if (!connectionList.contains(connectionName)) {
                throw new RestException(4005);
            }
        }
    }

    private void putFlowServiceXconfNumberToMap(DataMap checkpointMap, FlowServiceXconf fsxconf, String mapKey,
            String xconfKey, int defaultValue) throws DataParseException {
        // An empty or missing value gives the default; any other value is parsed as an int. For
        // example, a missing service.retry.interval gives 30 and "120" gives 120. Text that can't
        // be parsed raises DataParseException, which the endpoints turn into code 5003.
        int value = StringUtil.isEmpty(fsxconf.get(xconfKey)) ? defaultValue
                : CommonUtils.getIntegerByString(fsxconf.get(xconfKey), xconfKey);
        checkpointMap.putNumber(mapKey, value);
    }

    /**
     * checkPoint設定の更新を行うREST API
     * 
     * @throws RestException リクエストデータ不正のとき
     */
    @Api(url = "/configuration/checkpoint/set", httpMethod = HttpMethod.POST)
    public void setCheckPointSetting() throws RestException {
        // The order is: validate the connection, load the file, apply each present field, save
        // only if something changed, then answer with the re-read map. A field missing from the
        // request comes back null and leaves its key untouched.
        logInfo(1813, false);
        try {
            DataMap requestData = getRequestContentsAsDataMap();
            DataMap checkpointMap = requestData.getDataMap("checkpoint", true);

            // connectionの存在チェック
            String connectionName = checkpointMap.getString("checkpointConnection");
            // The check runs before FlowServiceXconf is loaded, so an unknown connection name
            // rejects the whole request and nothing in the file changes.
            checkConnectionExist(connectionName);

            FlowServiceXconf fsxconf = new FlowServiceXconf();

            // Each setter call sits on the left of "|| isChanged" so that it always runs.
            // Reversing the operands would short-circuit after the first change and silently skip
            // the remaining fields.
            boolean isChanged = setFlowServiceXconfParam(fsxconf, connectionName, "CheckPointConnection");
            isChanged = setFlowServiceXconfParam(fsxconf, checkpointMap.getString("checkpointStorePath"),
                    "CheckPointStorePath") || isChanged;
            isChanged = setFlowServiceXconfParam(fsxconf, checkpointMap.getNumber("checkpointDefaultMaxRetryCount"),
                    "CheckPointDefaultMaxRetryCount") || isChanged;
            isChanged = setFlowServiceXconfParam(fsxconf, checkpointMap.getNumber("checkpointDefaultRetryInterval"),
                    "CheckPointDefaultRetryInterval") || isChanged;
            isChanged = setFlowServiceXconfParam(fsxconf, checkpointMap.getNumber("serviceRetryInterval"),
                    "service.retry.interval") || isChanged;
            isChanged = setFlowServiceXconfParam(fsxconf, checkpointMap.getNumber("serviceHeartbeatMonitortimeout"),
                    "service.heartbeat.monitor.timeout") || isChanged;

            // setFlowServiceXconfParam compares string forms, so a request that sends back exactly
            // the stored text reports no change and the file is not saved.
            if (isChanged) {
                try {
                    // A failed save maps to its own code, separate from the IOException raised
                    // while loading the file or listing connections above.
                    fsxconf.save();
                } catch (IOException e) {
                    throw new RestException(5002, e);
                }
            }

            DataMap data = new DataMap();
            // The reply is built from the same in-memory fsxconf, so it shows the values just
            // applied, with defaults filled in for keys that are still missing.
            data.putDataMap("checkpoint", getCheckPointMap(fsxconf));
            getContext().setResponseContents(new SuccessResponse(data));
        } catch (DataException e) {
            throw new RestException(2102, e);
        } catch (DataParseException e) {
            throw new RestException(5003, e);
        } catch (IOException e) {
            throw new RestException(5001, e);
        }
        logInfo(1814, false);
    }

    /**
     * サーバ情報を取得するREST API
     * 
     * @throws RestException リクエストデータ不正のとき
     */
    @Api(url = "/server/get", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
    public void getServer() throws RestException {
        // Reads the id and name from the ServerXconf file through ConfigurationUtils and makes no
        // FlowAdminClient call. setServerName, by contrast, asks the running server.
        logInfo(1815, false);
        try {
            ServerXconf serverXconf = ConfigurationUtils.getServerXconf();
            DataMap data = new DataMap();
            data.putDataMap("server", getServerInfoMap(serverXconf));
            getContext().setResponseContents(new SuccessResponse(data));
        } catch (ConfigurationException e) {
            throw new RestException(e);
        } catch (IOException e) {
            throw new RestException(5001, e);
        }
        logInfo(1816, false);
    }

    /**
     * サーバー情報を取得する
     * 
     * @param client FlowService管理クライアント
     * @return サーバー情報
     * @throws FlowClientException クライアントアクセス時に例外が発生した場合
     */
    private DataMap getServerInfoMap(FlowAdminClient client) throws FlowClientException {
        // Asks the running server through FlowAdminClient. setServerName calls this after a
        // rename, so the reply shows the name the server now reports.
        ServerInformation info = client.getServerInfo();
        DataMap serverMap = new DataMap();
        serverMap.putString("id", info.getId());
        serverMap.putString("name", info.getName());
        return serverMap;
    }

    /**
     * サーバー情報をServerXconfファイルから取得する
     * 
     * @param serverXconf ファイルServerXconf
     * @return サーバー情報
     * @throws FlowClientException クライアントアクセス時に例外が発生した場合
     */
    private DataMap getServerInfoMap(ServerXconf serverXconf) throws FlowClientException {
        // Uses the same "id" and "name" keys as the client-based overload, so /server/get and
        // /server/name/set return the same shape.
        DataMap serverMap = new DataMap();
        serverMap.putString("id", serverXconf.getServerId());
        serverMap.putString("name", serverXconf.getServerName());
        return serverMap;
    }

    /**
     * サーバー名更新のREST API
     * 
     * @throws RestException リクエストデータ不正のとき
     */
    @Api(url = "/server/name/set", httpMethod = HttpMethod.POST)
    public void setServerName() throws RestException {
        // The order is: read the required name, confirm FlowService is running, then ask the
        // client to rename. Any FlowClientException, from either the rename or the follow-up info
        // call, becomes code 5102.
        logInfo(1817, false);
        try {

            String name = getParameter("name", true);

            checkServiceRunning("FlowService");
            FlowAdminClient client = getFlowAdminClient();
            // A false return from the server is reported as its own error code, separate from an
            // exception thrown during the call.
            if (!client.updateMyServerName(name)) {
                throw new RestException(2601);
            }
            DataMap data = new DataMap();
            data.putDataMap("server", getServerInfoMap(client));
            getContext().setResponseContents(new SuccessResponse(data));
        } catch (FlowClientException e) {
            throw new RestException(5102, e);
        }
        logInfo(1818, false);
    }

    /**
     * 開発プロセスの設定情報を取得するREST API
     * 
     * @throws RestException リクエストデータ不正のとき
     */
    @Api(url = "/configuration/get", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
    public void getConfiguration() throws RestException {

        // The process parameter selects one of four sections, or "all" for every section. Each
        // selected section looks up its process in FlowServiceIfx, fills in the five common values
        // and then adds its own values.
        try {
            // リクエストパラメータを取得する
            String process = getParameter("process", true);
            logInfo(1801, process, false);

            // 返却データ・ルートを作成する
            DataMap configuration = new DataMap();

            // 設定ファイルを読み込む
            FlowServiceIfx flowServiceIfx = ConfigurationUtils.getFlowServiceIfx();

            // 対象によって、設定情報を取得する

            if (hasProcess(process, "flowEngine")) {
                // The engine section also reads the FlowService-Engine-Parallel and
                // FlowService-Engine-HighPriority processes inside readEngineInfo.
                IfxProcess engineProcess = flowServiceIfx.getIfxProcess("FlowService-Engine");

                DataMap engine = new DataMap();
                readCommonProcessInfo(engineProcess, engine);
                readEngineInfo(flowServiceIfx, engineProcess, engine);

                configuration.putDataMap("flowEngine", engine);
            }
            if (hasProcess(process, "httpListener")) {
                // The HTTP and HTTPS processes are cast to ListenerIfxProcess to reach the
                // listener getters. The processType argument makes readListenerInfo add the SSL
                // keys only for "httpsListener".
                ListenerIfxProcess httpProcess = (ListenerIfxProcess) flowServiceIfx.getIfxProcess("FlowService-HTTPD");

                DataMap http = new DataMap();
                readCommonProcessInfo(httpProcess, http);
                readListenerInfo(httpProcess, http, "httpListener");

                configuration.putDataMap("httpListener", http);
            }
            if (hasProcess(process, "httpsListener")) {
                ListenerIfxProcess httpsProcess = (ListenerIfxProcess) flowServiceIfx.getIfxProcess("FlowService-SSL");

                DataMap https = new DataMap();
                readCommonProcessInfo(httpsProcess, https);
                readListenerInfo(httpsProcess, https, "httpsListener");

                configuration.putDataMap("httpsListener", https);
            }
            if (hasProcess(process, "flowDesignerListener")) {
                // Only Admin-HTTPD is read here. setConfiguration writes the same designer values
                // to both Admin-HTTPD and Admin-SSL, so the Admin-SSL values are never reported.
                IfxProcess designerProcess = flowServiceIfx.getIfxProcess("Admin-HTTPD");

                DataMap designer = new DataMap();
                readCommonProcessInfo(designerProcess, designer);
                readDesignerInfo(designerProcess, designer);

                configuration.putDataMap("flowDesignerListener", designer);
            }

            // An empty map means the parameter matched no section name and was not "all". For
            // example, "flow" gives code 2001 naming the "process" parameter.
            if (configuration.size() == 0) {
                throw new RestException(2001, "process");
            }

            // The response nests the sections as {"configuration":{"flowEngine":{...},...}} inside
            // the success data.
            DataMap data = new DataMap();
            DataMap response = new DataMap();
            response.putDataMap("data", data);
            data.putDataMap("configuration", configuration);
            getContext().setResponseContents(new SuccessResponse(data));

            logInfo(1802, process, false);
        } catch (ConfigurationException e) {
            throw new RestException(e);
        } catch (DataParseException e) {
            throw new RestException(5003, e);
        }
    }

    /**
     * リクエストパラメータのprocessの値と指定したプロセス名が一致するか、またはprocessの値が"all"の場合にtrueを返す
     * 
     * @param param 設定情報取得／更新リクエストのprocessの値
     * @param processKey 対象プロセス名
     *
     * @return 読み込むプロセスである場合はtrue、それ以外はfalse
     */
    private boolean hasProcess(String param, String processKey) {
        // The comparison is exact and case-sensitive. For example, "all" is true for every key,
        // "httpListener" is true only for that key, and "HttpListener" matches none. param is
        // dereferenced, so it must not be null.
        return param.equals(processKey) || param.equals(TARGET_ALL);
    }

    /**
     * デザイナリスナの設定を読み込む
     * 
     * @param designerProcess デザイナのプロセス情報
     * @param designer 設定値出力先
     */
    private void readDesignerInfo(IfxProcess designerProcess, DataMap designer) {
        // The file stores a "disabled" flag, so the value is inverted into a positive
        // socketOptionEnable. writeDesignerInfo inverts it back through getReverseBoolean.
        designer.putBoolean("socketOptionEnable",
                !designerProcess.getWorkerParamTextAsBoolean("processor.socket.option.disabled"));
        designer.putBoolean("dumpEnable",
                designerProcess.getWorkerParamTextAsBoolean("dump"));
        designer.putString("dumpDirectory",
                designerProcess.getWorkerParamText("dump.directory"));
    }

    /**
     * サーバの設定を読み込む（すべてのプロセス共通の値）
     * 
     * @param process サーバのプロセス情報
     * @param map 設定値出力先
     * @throws DataParseException 値の取り出しでパースエラーが発生した場合
     */
    private void readCommonProcessInfo(IfxProcess process, DataMap map) throws DataParseException {
        // These five keys are shared by all four sections. writeCommonProcessInfo reads the same
        // keys back when applying a request.
        map.putNumber("threadPoolSize", process.getWorkerPool());
        map.putNumber("threadMaxSize", process.getWorkerMax());
        map.putNumber("requestQueueSize", process.getQueueSize());
        map.putNumber("requestQueueWarningSize", process.getWarnQueueSize());
        map.putNumber("observationTimeOut", process.getTimeout());
    }

    /**
     * 実行エンジンの設定を読み込む
     * 
     * @param flowServiceIfx 設定ファイルFlowServiceIfxオブジェクト
     * @param engineProcess 実行エンジンのプロセス情報
     * @param engine 設定値出力先
     * @throws DataParseException 値の取り出しでパースエラーが発生した場合
     * @throws ConfigurationException プロセス情報取得に失敗した場合
     */
    private void readEngineInfo(FlowServiceIfx flowServiceIfx, IfxProcess engineProcess, DataMap engine)
            throws DataParseException, ConfigurationException {
        // サーバの設定値を取得して、レスポンス・データに格納する
        engine.putNumber("projectCacheSize",
                engineProcess.getAccepterParamTextAsInt("PROJECT_CACHE_SIZE"));
        // These engine values are AccepterParam entries parsed as ints. The response keys must
        // match the ones writeEngineInfo reads back; for example, connectionPoolTimeOut maps to
        // CONNECTION_POOL_TIME.
        engine.putNumber("sessionTimeOut", engineProcess.getAccepterParamTextAsInt("SESSION_TIMEOUT"));
        engine.putNumber("connectionPoolSize",
                engineProcess.getAccepterParamTextAsInt("CONNECTION_POOL_SIZE"));
        engine.putNumber("connectionPoolTimeOut",
                engineProcess.getAccepterParamTextAsInt("CONNECTION_POOL_TIME"));
        engine.putNumber("connectionReuseCount",
                engineProcess.getAccepterParamTextAsInt("CONNECTION_REUSE_COUNT"));
        engine.putNumber("aacCacheTime", engineProcess.getAccepterParamTextAsInt("AAC_CACHE_TIME"));
        engine.putString("dtdXmlSchemaFilePath", engineProcess.getAccepterParamText("DTD_FILE_PATH"));
        // JDBC_FORWARD_ONLY is stored as one ";"-separated string and split into an array here.
        // writeEngineInfo joins with ";" again, so a driver name containing ";" would not survive
        // a round trip.
        engine.putDataArray("jdbcForwardOnlyDrivers",
                CommonUtils.getArrayFromString(engineProcess.getAccepterParamText("JDBC_FORWARD_ONLY"),
                        ";"));
        //レコブリー関連設定値の取得
        engine.putNumber("recoveryInteval", engineProcess.getAccepterParamTextAsInt("RECOVERY_INTERVAL", 300));
        // Unlike the reads above, the three recovery reads pass a second argument (300, 3 and
        // true). The response key keeps the spelling "recoveryInteval", which writeEngineInfo also
        // uses.
        engine.putNumber("recoveryRetryCount", engineProcess.getAccepterParamTextAsInt("RECOVERY_RETRY_COUNT", 3));
        engine.putBoolean("recoveryMailNotify", engineProcess.getAccepterParamTextAsBoolean("RECOVERY_MAIL_NOTIFY", true));

        // 並列処理スレッド
        IfxProcess parallelProcess = flowServiceIfx.getIfxProcess("FlowService-Engine-Parallel");
        // Parallel and high-priority threads are separate processes, and only their worker max and
        // timeout are exposed. On write, setProcessThreadMaxSize sets both pool and max to the
        // single value.
        engine.putNumber("parallelThreadMaxSize", parallelProcess.getWorkerMax());
        engine.putNumber("parallelThreadObservationTimeOut", parallelProcess.getTimeout());

        // 高優先スレッド
        IfxProcess highPriorityProcess = flowServiceIfx.getIfxProcess("FlowService-Engine-HighPriority");
        engine.putNumber("highPriorityThreadMaxSize", highPriorityProcess.getWorkerMax());
        engine.putNumber("highPriorityThreadObservationTimeOut", highPriorityProcess.getTimeout());
    }

    /**
     * リスナの設定を読み込む
     * 
     * @param process HTTPリスナまたはHTTPSリスナのプロセス情報
     * @param map 設定値出力先
     * @param processType プロセス種別
     * @throws DataParseException 値の取り出しでパースエラーが発生した場合
     */
    private void readListenerInfo(ListenerIfxProcess process, DataMap map, String processType)
            throws DataParseException {
        // スタートアップ有効/無効
        map.putBoolean("enable", process.getEnable());

        // The port text may carry a suffix after a colon, and only the part before it is parsed.
        // For example, "8443:SSLv3" gives index 4 and port 8443, while "8080" gives index -1 and
        // is parsed whole.
        String port = process.getAccepterParamText("port");
        int index = port.indexOf(':');
        port = index == -1 ? port : port.substring(0, port.indexOf(':'));
        // Port text that isn't numeric raises DataParseException, which getConfiguration turns
        // into code 5003.
        map.putNumber("port", CommonUtils.getIntegerByString(port, "port"));

        // The stored flag is "disabled", so it is inverted here, as for the designer listener.
        map.putBoolean("socketOptionEnable",
                !process.getWorkerParamTextAsBoolean("processor.socket.option.disabled"));
        // The IP allow and deny lists are stored as ","-separated text and split into arrays.
        // writeListenerInfo joins them with "," again.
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
        map.putNumber("headerMaxSize",
                process.getWorkerParamTextAsInt("headers.maxsize"));
        map.putNumber("backlogSize",
                process.getWorkerParamTextAsInt("backlog"));

        // The four SSL client-certificate and debug keys exist only in the HTTPS response. The
        // HTTP response omits them.
        if (processType.equals("httpsListener")) {
            map.putBoolean("sslDebugLogEnable",
                    process.getAccepterParamTextAsBoolean("ssl.debuglog"));
            map.putBoolean("clientAuthentication",
                    process.getAccepterParamTextAsBoolean("clientauth"));
            map.putBoolean("acceptNotValidYetClientCertification",
                    process.getAccepterParamTextAsBoolean("acceptnotvalidyetclient"));
            map.putBoolean("acceptExpiredClientCertification",
                    process.getAccepterParamTextAsBoolean("acceptexpiredclient"));
        }

        // Both listener kinds and the designer report the same dump keys, read from WorkerParam
        // entries.
        map.putBoolean("dumpEnable",
                process.getWorkerParamTextAsBoolean("dump"));
        map.putString("dumpDirectory", process.getWorkerParamText("dump.directory"));
    }

    /**
     * 開発プロセスの設定更新のREST API
     * 
     * @throws RestException リクエストデータ不正のとき
     */
    @Api(url = "/configuration/set", httpMethod = HttpMethod.POST)
    public synchronized void setConfiguration() throws RestException {

        // The method is synchronized, so concurrent calls on this controller instance don't
        // interleave their load, modify and write steps. Each of the four sections is optional and
        // applied only when its key is present in the request.
        try {
            // リクエストデータを取得する
            DataMap requestData = getRequestContentsAsDataMap();
            DataMap configuration = requestData.getDataMap("configuration", true);

            logInfo(1803, false);

            // 設定ファイルを読み込む
            FlowServiceIfx flowServiceIfx = ConfigurationUtils.getFlowServiceIfx();

            // Engine
            DataMap engineData = configuration.getDataMap("flowEngine");
            // Sections run in a fixed order: engine, HTTP, HTTPS, designer. Each write method
            // calls flowServiceIfx.write() itself, so if a later section throws, the earlier
            // sections have already been written.
            if (engineData != null) {
                IfxProcess engineProcess = flowServiceIfx.getIfxProcess("FlowService-Engine");
                // Validation runs before any setter touches this process, so a bad queue and
                // worker pair rejects the section with the stored values left as they were.
                checkWorkerSize(engineData, engineProcess);
                writeEngineInfo(engineData, flowServiceIfx, engineProcess);
            }

            // HTTPリスナ
            DataMap httpData = configuration.getDataMap("httpListener");
            if (httpData != null) {
                ListenerIfxProcess httpProcess =
                        (ListenerIfxProcess) flowServiceIfx.getIfxProcess("FlowService-HTTPD");
                // The listener processes get the same queue and worker check against their own
                // stored values.
                checkWorkerSize(httpData, httpProcess);
                writeListenerInfo(httpData, flowServiceIfx, httpProcess, "httpListener");
            }

            // HTTPSリスナ
            DataMap httpsData = configuration.getDataMap("httpsListener");
            if (httpsData != null) {
                ListenerIfxProcess httpsProcess = (ListenerIfxProcess) flowServiceIfx.getIfxProcess("FlowService-SSL");
                checkWorkerSize(httpsData, httpsProcess);
                writeListenerInfo(httpsData, flowServiceIfx, httpsProcess, "httpsListener");
            }

            // デザイナリスナ
            DataMap designerData = configuration.getDataMap("flowDesignerListener");
            if (designerData != null) {
                IfxProcess designerProcess = flowServiceIfx.getIfxProcess("Admin-HTTPD");
                // Designer values go to both Admin-HTTPD and Admin-SSL. Each is checked against
                // its own stored queue and worker values, which can differ, and each call may
                // write the file.
                checkWorkerSize(designerData, designerProcess);
                writeDesignerInfo(designerData, flowServiceIfx, designerProcess);

                IfxProcess designerSslProcess = flowServiceIfx.getIfxProcess("Admin-SSL");
                checkWorkerSize(designerData, designerSslProcess);
                writeDesignerInfo(designerData, flowServiceIfx, designerSslProcess);

            }

            DataMap response = new DataMap();
            // A successful update returns an empty data map. Clients must call /configuration/get
            // to see the result.
            getContext().setResponseContents(new SuccessResponse(response));

            logInfo(1804, false);
        } catch (ConfigurationException e) {
            throw new RestException(e);
        } catch (IllegalStateException e) {
            // CHECKSTYLE:OFF
            throw new RestException(2103, e);
            // CHECKSTYLE:ON
        } catch (DataException e) {
            throw new RestException(2102, e);
        }
    }

    /**
     * デザイナプロセスの設定の変更を反映する
     * 
     * @param requestData リクエストデータ
     * @param flowServiceIfx FlowServiceIfxオブジェクト
     * @param designerProcess デザイナプロセスの情報
     * @throws ConfigurationException 設定値の取得に失敗した場合
     */
    private void writeDesignerInfo(DataMap requestData, FlowServiceIfx flowServiceIfx, IfxProcess designerProcess)
            throws ConfigurationException {
        // Uses "|=" rather than "||" so that every setter runs. Any present field counts as a
        // change even if it equals the stored value, and the file is written once at the end.
        boolean isChanged = writeCommonProcessInfo(requestData, designerProcess);

        // socketOptionEnable true becomes disabled=false. An omitted value stays null and leaves
        // the flag alone.
        isChanged |= setWorkerParamTextAsBoolean(designerProcess,
                // CHECKSTYLE:OFF
                getReverseBoolean(requestData.getBoolean("socketOptionEnable")),
                // CHECKSTYLE:ON
                "processor.socket.option.disabled");
        isChanged |= setWorkerParamTextAsBoolean(designerProcess, requestData.getBoolean("dumpEnable"),
                "dump");
        isChanged |= setWorkerParamTextAsString(requestData, designerProcess, "dumpDirectory",
                "dump.directory");

        if (isChanged) {
            flowServiceIfx.write();
        }
    }

    /**
     * booleanを反転して取得する
     * 
     * @param value チェック対象のboolean値
     * @return 反転したbooleanまたはnull
     */
    private Boolean getReverseBoolean(Boolean value) {
        // Keeps null as null so that an omitted request field means no change. For example, true
        // returns false, false returns true, and null returns null.
        if (value != null) {
            return !value;
        }
        return null;
    }

    /**
     * リスナプロセスの設定の変更を反映する
     * 
     * @param requestData リクエストデータ
     * @param flowServiceIfx FlowServiceIfxオブジェクト
     * @param listenerProcess リスナプロセスの情報
     * @param processType リスナプロセスの種別（"httpListener"／"httpsListener"）
     * @throws ConfigurationException 設定値の取得に失敗した場合
     */
    private void writeListenerInfo(DataMap requestData, FlowServiceIfx flowServiceIfx,
            ListenerIfxProcess listenerProcess, String processType) throws ConfigurationException {

        // Starts from the common values, then applies each listener field that is present. enable
        // and port set isChanged directly because they bypass the helper methods.
        boolean isChanged = writeCommonProcessInfo(requestData, listenerProcess);
        if (requestData.getBoolean("enable") != null) {
            listenerProcess.setEnable(requestData.getBoolean("enable"));
            isChanged = true;
        }
        if (requestData.getNumber("port") != null) {
            // The HTTPS port is stored with the ":SSLv3" suffix; for example, 8443 is written as
            // "8443:SSLv3". readListenerInfo strips everything from the colon on, so both forms
            // read back as 8443.
            String port = String.valueOf(requestData.getNumber("port"));
            if (processType.equals("httpsListener")) {
                port = port + ':' + SUFFIX_HTTPS_PORT;
            }
            listenerProcess.setAccepterParamText("port", port);
            isChanged = true;
        }

        isChanged |= setWorkerParamTextAsBoolean(listenerProcess,
                // CHECKSTYLE:OFF
                getReverseBoolean(requestData.getBoolean("socketOptionEnable")),
                // CHECKSTYLE:ON
                "processor.socket.option.disabled");
        // ipControlEnable is stored as is. readListenerInfo converts it back to a boolean through
        // CommonUtils.
        if (requestData.getBoolean("ipControlEnable") != null) {
            listenerProcess.setConfigEnable(requestData.getBoolean("ipControlEnable"));
            isChanged = true;
        }
        // The allow and deny arrays are joined with "," to match the split in readListenerInfo. An
        // empty array still counts as present and replaces the stored list.
        if (requestData.getStringArray("ipAllowList") != null) {
            listenerProcess.setConfigAllow(CommonUtils.getStringFromArray(requestData.getStringArray("ipAllowList"),
                    ","));
            isChanged = true;
        }
        if (requestData.getStringArray("ipDenyList") != null) {
            listenerProcess.setConfigDeny(CommonUtils.getStringFromArray(requestData.getStringArray("ipDenyList"),
                    ","));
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

        // The SSL keys are applied only for "httpsListener". For the HTTP listener these request
        // fields are ignored without error.
        if (processType.equals("httpsListener")) {
            isChanged |= setAccepterParamTextAsBoolean(requestData, listenerProcess, "sslDebugLogEnable",
                    "ssl.debuglog");
            isChanged |= setAccepterParamTextAsBoolean(requestData, listenerProcess, "clientAuthentication",
                    "clientauth");
            isChanged |= setAccepterParamTextAsBoolean(requestData, listenerProcess,
                    "acceptNotValidYetClientCertification", "acceptnotvalidyetclient");
            isChanged |= setAccepterParamTextAsBoolean(requestData, listenerProcess,
                    "acceptExpiredClientCertification", "acceptexpiredclient");
        }

        isChanged |= setWorkerParamTextAsBoolean(listenerProcess, requestData.getBoolean("dumpEnable"), "dump");
        isChanged |= setWorkerParamTextAsString(requestData, listenerProcess, "dumpDirectory",
                "dump.directory");

        // There is one write per listener, and only when at least one field was present.
        if (isChanged) {
            flowServiceIfx.write();
        }
    }

    /**
     * 実行エンジンの設定の変更を反映する
     * 
     * @param requestData リクエストデータ
     * @param flowServiceIfx FlowServiceIfxオブジェクト
     * @param engineProcess 実行エンジンの情報
     * @throws ConfigurationException 設定値の取得に失敗した場合
     * @throws RestException リクエストパラメータ不正の場合
     */
    private void writeEngineInfo(DataMap requestData, FlowServiceIfx flowServiceIfx, IfxProcess engineProcess)
            throws ConfigurationException, RestException {
        // Tracks the engine, parallel and high-priority processes with separate flags, then writes
        // the shared FlowServiceIfx once if any of them changed.
        boolean isEngineProcessChanged = writeCommonProcessInfo(requestData, engineProcess);

        isEngineProcessChanged |= setAccepterParamTextAsNumber(requestData, engineProcess, "projectCacheSize",
                "PROJECT_CACHE_SIZE");
        isEngineProcessChanged |= setAccepterParamTextAsNumber(requestData, engineProcess, "sessionTimeOut",
                "SESSION_TIMEOUT");
        isEngineProcessChanged |= setAccepterParamTextAsNumber(requestData, engineProcess, "connectionPoolSize",
                "CONNECTION_POOL_SIZE");
        isEngineProcessChanged |= setAccepterParamTextAsNumber(requestData, engineProcess, "connectionPoolTimeOut",
                "CONNECTION_POOL_TIME");
        isEngineProcessChanged |= setAccepterParamTextAsNumber(requestData, engineProcess, "connectionReuseCount",
                "CONNECTION_REUSE_COUNT");
        isEngineProcessChanged |= setAccepterParamTextAsNumber(requestData, engineProcess, "aacCacheTime",
                "AAC_CACHE_TIME");
        isEngineProcessChanged |= setAccepterParamTextAsString(requestData, engineProcess, "dtdXmlSchemaFilePath",
                "DTD_FILE_PATH");
        // The driver array is joined with ";" to match the split in readEngineInfo, and it always
        // counts as a change when present.
        if (requestData.getStringArray("jdbcForwardOnlyDrivers") != null) {
            engineProcess.setAccepterParamText("JDBC_FORWARD_ONLY",
                    CommonUtils.getStringFromArray(requestData.getStringArray("jdbcForwardOnlyDrivers"),
                            ";"));
            isEngineProcessChanged = true;
        }

        //リコブリー関連設定値の設定
        isEngineProcessChanged |= setAccepterParamTextAsNumber(requestData, engineProcess, "recoveryInteval", "RECOVERY_INTERVAL");
        // These recovery keys must match the spellings readEngineInfo uses, including
        // "recoveryInteval".
        isEngineProcessChanged |= setAccepterParamTextAsNumber(requestData, engineProcess, "recoveryRetryCount", "RECOVERY_RETRY_COUNT");
        isEngineProcessChanged |= setAccepterParamTextAsBoolean(requestData, engineProcess, "recoveryMailNotify", "RECOVERY_MAIL_NOTIFY");

        boolean isParallerProcessChanged = false;
        // 並列処理スレッド
        IfxProcess parallelProcess = flowServiceIfx.getIfxProcess("FlowService-Engine-Parallel");
        // A single request value sets both worker pool and worker max of the parallel process; for
        // example, 8 gives pool 8 and max 8.
        isParallerProcessChanged |= setProcessThreadMaxSize(requestData, parallelProcess, "parallelThreadMaxSize");
        isParallerProcessChanged |=
                setProcessObservationTimeout(requestData, parallelProcess, "parallelThreadObservationTimeOut");

        boolean isHighPriorityProcessChanged = false;
        // 高優先スレッド
        IfxProcess highPriorityProcess = flowServiceIfx.getIfxProcess("FlowService-Engine-HighPriority");
        isHighPriorityProcessChanged |=
                setProcessThreadMaxSize(requestData, highPriorityProcess, "highPriorityThreadMaxSize");
        isHighPriorityProcessChanged |=
                setProcessObservationTimeout(requestData, highPriorityProcess, "highPriorityThreadObservationTimeOut");

        // One write covers all three processes, because they live in the same FlowServiceIfx
        // object.
        if (isEngineProcessChanged || isParallerProcessChanged || isHighPriorityProcessChanged) {
            flowServiceIfx.write();
        }
    }

    /**
     * 指定したFlowServiceXconfのパラメータに指定した値を設定する
     * 
     * @param fsxconf fsxconfファイル
     * @param paramValue 設定する値
     * @param xconfKey fsxconfファイルの設定項目のキー名
     * @return 変更有無
     */
    private boolean setFlowServiceXconfParam(FlowServiceXconf fsxconf, Object paramValue, String xconfKey) {
        // The change test compares String.valueOf(paramValue) with the stored text. For example,
        // an Integer 3 against a stored "3" reports no change, and null is always "not provided".
        if (paramValue != null && !String.valueOf(paramValue).equals(fsxconf.get(xconfKey))) {
            // An empty string removes the key instead of storing "". With nothing stored, the
            // remove still runs and true is returned.
            if (paramValue.equals("")) {
                fsxconf.remove(xconfKey);
            } else {
                fsxconf.add(xconfKey, String.valueOf(paramValue));
            }
            return true;
        }
        return false;
    }

    /**
     * 指定したプロセスのスレッド数情報を設定する
     * 
     * @param requestData リクエストデータ
     * @param process プロセスのオブジェクト
     * @param requestParam リクエストデータのプロパティ名
     * @return 変更有無
     */
    private boolean setProcessThreadMaxSize(DataMap requestData, IfxProcess process, String requestParam) {
        // Pool and max are set together from one request value, so this sub-process's pool always
        // equals its max after a write.
        Number threadMaxSize = requestData.getNumber(requestParam);
        if (threadMaxSize != null) {
            process.setWorkerPool(threadMaxSize);
            process.setWorkerMax(threadMaxSize);
            return true;
        }
        return false;
    }

    /**
     * 入力パラメータを指定したAccepterParamプロパティに設定する
     * 
     * @param requestData リクエストデータ
     * @param process プロセスのオブジェクト
     * @param requestParam リクエストデータのプロパティ名
     * @param ifxParam 対応するAccepterParamプロパティ名称
     * @return 変更有無
     */
    private boolean setAccepterParamTextAsNumber(DataMap requestData, IfxProcess process, String requestParam,
            String ifxParam) {
        // Like the other set helpers, null means the field was absent and nothing changes. Any
        // non-null value is written and reported as a change, without comparing it to the stored
        // value.
        Number value = requestData.getNumber(requestParam);
        if (value != null) {
            process.setAccepterParamText(ifxParam, value);
            return true;
        }
        return false;
    }

    /**
     * 入力パラメータを指定したAccepterParamプロパティに設定する
     * 
     * @param requestData リクエストデータ
     * @param process プロセスのオブジェクト
     * @param requestParam リクエストデータのプロパティ名
     * @param ifxParam 対応するAccepterParamプロパティ名称
     * @return 変更有無
     */
    private boolean setAccepterParamTextAsString(DataMap requestData, IfxProcess process, String requestParam,
            String ifxParam) {
        // A present empty string is written as is, since only null means absent.
        String value = requestData.getString(requestParam);
        if (value != null) {
            process.setAccepterParamText(ifxParam, value);
            return true;
        }
        return false;
    }

    /**
     * 入力パラメータを指定したAccepterParamプロパティに設定する
     * 
     * @param requestData リクエストデータ
     * @param process プロセスのオブジェクト
     * @param requestParam リクエストデータのプロパティ名
     * @param ifxParam 対応するAccepterParamプロパティ名称
     * @return 変更有無
     */
    private boolean setAccepterParamTextAsBoolean(DataMap requestData, IfxProcess process, String requestParam,
            String ifxParam) {
        // Stores the Boolean through setAccepterParamText. readEngineInfo and readListenerInfo
        // read these keys with getAccepterParamTextAsBoolean.
        Boolean value = requestData.getBoolean(requestParam);
        if (value != null) {
            process.setAccepterParamText(ifxParam, value);
            return true;
        }
        return false;
    }

    /**
     * 入力パラメータを指定したWorkerParamプロパティに設定する
     * 
     * @param requestData リクエストデータ
     * @param process プロセスのオブジェクト
     * @param requestParam リクエストデータのプロパティ名
     * @param ifxParam 対応するWorkerParamプロパティ名称
     * @return 変更有無
     */
    private boolean setWorkerParamTextAsNumber(DataMap requestData, IfxProcess process, String requestParam,
            String ifxParam) {
        // Used for the listener socket and size settings; the same null-means-absent rule applies.
        Number value = requestData.getNumber(requestParam);
        if (value != null) {
            process.setWorkerParamText(ifxParam, value);
            return true;
        }
        return false;
    }

    /**
     * 入力パラメータを指定したWorkerParamプロパティに設定する
     * 
     * @param process プロセスのオブジェクト
     * @param value 設定するBoolean値
     * @param ifxParam 対応するWorkerParamプロパティ名称
     * @return 変更有無
     */
    private boolean setWorkerParamTextAsBoolean(IfxProcess process, Boolean value, String ifxParam) {
        // Takes the value directly rather than a request key, so callers can pass an inverted
        // value from getReverseBoolean.
        if (value != null) {
            process.setWorkerParamText(ifxParam, value);
            return true;
        }
        return false;
    }

    /**
     * 入力パラメータを指定したWorkerParamプロパティに設定する
     * 
     * @param requestData リクエストデータ
     * @param process プロセスのオブジェクト
     * @param requestParam リクエストデータのプロパティ名
     * @param ifxParam 対応するWorkerParamプロパティ名称
     * @return 変更有無
     */
    private boolean setWorkerParamTextAsString(DataMap requestData, IfxProcess process, String requestParam,
            String ifxParam) {
        // A present empty dumpDirectory is written as an empty string.
        String value = requestData.getString(requestParam);
        if (value != null) {
            process.setWorkerParamText(ifxParam, value);
            return true;
        }
        return false;
    }

    /**
     * 処理タイムアウトをプロセス情報に設定する
     * 
     * @param requestData リクエストデータ
     * @param process プロセスのオブジェクト
     * @param requestParam リクエストデータのプロパティ名
     * @return 変更有無
     */
    private boolean setProcessObservationTimeout(DataMap requestData, IfxProcess process, String requestParam) {
        // Shared by the common observationTimeOut and the two sub-process timeouts in
        // writeEngineInfo.
        Number value = requestData.getNumber(requestParam);
        if (value != null) {
            process.setTimeout(value);
            return true;
        }
        return false;
    }

    /**
     * プロセス情報をリクエストデータを元に更新する
     * 
     * @param requestData リクエストデータ
     * @param process プロセスのオブジェクト
     * @return 変更有無
     */
    private boolean writeCommonProcessInfo(DataMap requestData, IfxProcess process) {
        // Each of the five common keys is applied only when present, and the result is true if any
        // of them was present. Callers rely on checkWorkerSize having run first for the queue and
        // worker values.
        boolean isChanged = false;
        if (requestData.getNumber("threadPoolSize") != null) {
            process.setWorkerPool(requestData.getNumber("threadPoolSize"));
            isChanged = true;
        }
        if (requestData.getNumber("threadMaxSize") != null) {
            process.setWorkerMax(requestData.getNumber("threadMaxSize"));
            isChanged = true;
        }
        if (requestData.getNumber("requestQueueSize") != null) {
            process.setQueueSize(requestData.getNumber("requestQueueSize"));
            isChanged = true;
        }
        if (requestData.getNumber("requestQueueWarningSize") != null) {
            process.setWarnQueueSize(requestData.getNumber("requestQueueWarningSize"));
            isChanged = true;
        }

        // The observation timeout goes through the shared helper, so it follows the same null rule
        // as the sub-process timeouts.
        isChanged |= setProcessObservationTimeout(requestData, process, "observationTimeOut");
        return isChanged;
    }

    /**
     * 即時反映可能なワーカ数を更新するかどうかを検証する。
     * 
     * @param requestData リクエストデータ
     * @param ifxProcess プロセス情報
     * @throws RestException リクエストデータが不正、またはキュー数指定値の取得中に例外が発生した場合
     */
    private void checkWorkerSize(DataMap requestData, IfxProcess ifxProcess) throws RestException {
        // -1 marks a missing value. A request that actually sends -1 is therefore handled as if
        // the field were absent.
        Number queueNumber = requestData.getNumber("requestQueueSize");
        Number workerNumber = requestData.getNumber("threadMaxSize");
        int queueSize = queueNumber == null ? -1 : queueNumber.intValue();
        int workerSize = workerNumber == null ? -1 : workerNumber.intValue();

        // If neither value was sent, there is nothing to check and no stored value is read.
        if (queueSize == -1 && workerSize == -1) {
            // キューサイズとワーカサイズのどちらも設定していないので、問題なし
            return;
        }
        try {
            // A missing value is taken from the stored process, so the check always compares a
            // full pair. For example, sending only threadMaxSize 20 with a stored queue of 10 is
            // compared as 20 against 10.
            if (queueSize == -1) {
                // キューサイズを設定しなかったので取得
                queueSize = ifxProcess.getQueueSize();
            }
            if (workerSize == -1) {
                // ワーカサイズを設定しなかったので取得
                workerSize = ifxProcess.getWorkerMax();
            }
        } catch (DataParseException e) {
            throw new RestException(5206, e);
        }
        // キューサイズとワーカ数から、設定内容が正しいかを確認する
        if (queueSize != 0 && workerSize >= queueSize) {
            throw new RestException(2005, workerSize, queueSize);
        }
    }

    /**
     * サーバの情報をクリアするREST API
     * 
     * @throws RestException オプションパラメータ不正のとき
     */
    @Api(url = "/clear", httpMethod = HttpMethod.POST)
    @McApiRoleMethod(roles = { McAccessRole.OPERATOR })
    public void clear() throws RestException {
        // The type parameter selects what the running server clears. An AsteriaClientException
        // from any clear call becomes code 5102.
        try {
            String type = getParameter("type", true);
            logInfo(1805, type, false);

            FlowAdminClient client = getFlowAdminClient();

            // For "all", the caches are cleared in the order AAC, project, connection. A failure
            // partway leaves the earlier clears done.
            switch (type) {
                case TARGET_ALL:
                    client.clearAAC();
                    client.clearProject();
                    client.clearConnection();
                    break;
                case TARGET_PROJECT:
                    client.clearProject();
                    break;
                case TARGET_CONNECTION:
                    client.clearConnection();
                    break;
                // "aac" also clears the project cache, but not connections.
                case TARGET_AAC:
                    client.clearAAC();
                    client.clearProject();
                    break;
                default:
                    // Any other type value, including a different letter case, is rejected with
                    // code 2001 naming the "type" parameter.
                    throw new RestException(2001, "type");
            }

            DataMap data = new DataMap();
            getContext().setResponseContents(new SuccessResponse(data));
            logInfo(1806, type, false);
        } catch (AsteriaClientException e) {
            throw new RestException(5102, e);
        }
    }

    /**
     * サービスを一時停止する
     * 
     * @throws RestException リクエストデータ不正のとき
     */
    @Api(url = "/suspend", httpMethod = HttpMethod.POST)
    @McApiRoleMethod(roles = { McAccessRole.OPERATOR })
    public void suspend() throws RestException {
        // Sends the "service" command with "disable" through the admin client. Unlike
        // setServerName, there is no running-service check first, so a failure surfaces through
        // excuteAdminClientMethod.
        logInfo(1807, false);

        FlowAdminClient client = getFlowAdminClient();
        excuteAdminClientMethod(client, COMMAND_SERVICE, ARG_DISABLE);

        DataMap data = new DataMap();
        getContext().setResponseContents(new SuccessResponse(data));

        logInfo(1808, false);
    }

    /**
     * サービスを再開する
     * 
     * @throws RestException リクエストデータ不正のとき
     */
    @Api(url = "/resume", httpMethod = HttpMethod.POST)
    @McApiRoleMethod(roles = { McAccessRole.OPERATOR })
    public void resume() throws RestException {
        // Sends the "service" command with "enable", the counterpart of suspend. The response is
        // an empty data map.
        logInfo(1809, false);

        FlowAdminClient client = getFlowAdminClient();
        excuteAdminClientMethod(client, COMMAND_SERVICE, ARG_ENABLE);

        DataMap data = new DataMap();
        getContext().setResponseContents(new SuccessResponse(data));

        logInfo(1810, false);
    }

    /**
     * FlowService管理クライアントでコマンドを実行する
     * 
     * @param client FlowServiceアクセスオブジェクト
     * @param command コマンド
     * @param parameters パラメータ
     * @throws RestException クライアント通信コマンドが失敗した場合
     */
    private void excuteAdminClientMethod(FlowAdminClient client, String command, String[] parameters)
            throws RestException {
        // Wraps the single executeCommand call, so suspend and resume both turn a client failure
        // into code 5102.
        try {
            client.executeCommand(command, parameters);
        } catch (AsteriaClientException e) {
            throw new RestException(5102, e);
        }
    }
}
