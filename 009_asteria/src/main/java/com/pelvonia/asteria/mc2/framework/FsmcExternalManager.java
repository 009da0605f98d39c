/*
 * Runs one-time startup migration and repair of the deployed configuration through initialize(),
 * which calls each step in a fixed order. The steps load resource documents and deploy files
 * through ResourceManager, edit them as DOM trees, definition files or JSON, and generally check
 * first whether a change is still needed, so a repeated start leaves already migrated files alone.
 * Many steps catch and print their own exceptions, so a failure there is logged and the following
 * steps still run. A static flag shared by every instance makes later calls return at once, while
 * the AAC client is cached per instance and shared by the super-user lookup and the
 * version-control repair.
 */
package com.pelvonia.asteria.mc2.framework;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.definition.DefinitionException;
import com.pelvonia.asteria.definition.DefinitionFile;
import com.pelvonia.asteria.definition.Struct;
import com.pelvonia.asteria.definition.StructFactory;
import com.pelvonia.asteria.flowengine2.server.configuration.ServerXconf;
import com.pelvonia.asteria.framework.ExternalProcessManager;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.iframework.res.ResourceException;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.initialsetting.controller.ControllerUtil;
import com.pelvonia.asteria.license.LicenseUtil;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.connection.ConnectionConverterManager;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McAccessRole;
import com.pelvonia.asteria.mc.webapi.user.UserUtil;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.Ifx;
import com.pelvonia.asteria.mc.webapi.util.configuration.McIfx;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.IfxProcess;
import com.pelvonia.asteria.mc.webapi.util.configuration.flowService.FlowServiceIfx;
import com.pelvonia.asteria.mc.webapi.util.logic.ConnectionUtil;
import com.pelvonia.asteria.mc2.controller.SettingsController;
import com.pelvonia.asteria.mc2.util.BootstrapProperties;
import com.pelvonia.asteria.monitor.util.csv.AdapterCsv;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.security.aac.client.ExternalAACClient;
import com.pelvonia.asteria.util.StringUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import com.pelvonia.asteria.util.network.SSLManager;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.vc.git.GitManager;
import com.pelvonia.asteria.version.ProductInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.bidimap.TreeBidiMap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * ASTERIA FS/MC 外部プロセス管理
 */
public class FsmcExternalManager extends ExternalProcessManager {

    /**
     * Resource keys passed to ResourceManager to locate the flow metrics amx, the MC ifx, the
     * FlowService ifx and the FTP service ifx, both as resource documents and as deploy files.
     */
    private static final String FLOW_METRICS_AMX = "AMX_FLOW_METRICS_DATA_STORAGE_AMX";
    private static final String MC_IFX = "FLOW_CONF_MC_IFX";
    private static final String FLOWSERVICE_IFX = "FLOW_SERVICE_CONF_FLOWSERVICE_IFX";
    private static final String FTPSERVICE_IFX = "FTP_SERVICE_CONF_FTPSERVICE_IFX";
    
    /**
     * Accepter class and default port written into a cloned MC-SSL process when the MC ifx has
     * none; the default port is passed to ConfigurationUtils.calculatePort together with the port
     * range of the HTTPD listener.
     */
    private static final String MC_SSL_ACCEPTER_CLASS = "com.pelvonia.asteria.mc2.framework.SSLAccepter";
    private static final String MC_SSL_DEFAULT_PORT = "28443";
    
    /**
     * Same pair for the FlowService Admin-SSL process, which is cloned from Admin-HTTPD.
     */
    private static final String FLOWSERVICE_ADMIN_SSL_ACCEPTER_CLASS = "com.pelvonia.asteria.flowengine2.ashttpd.SSLAccepter"; 
    private static final String FLOWSERVICE_ADMIN_SSL_DEFAULT_PORT = "21382";
    
    /**
     * Appended to the computed SSL port, so a computed port string p is stored as "p:TLS" in the
     * port param.
     */
    private static final String SSL_PORT_FORMAT = "%s:TLS";
    
    /**
     * FSに定義されているログクラス名　
     */ 
    private static final String APPLICATION_LOG_CLASS_NAME_OLD = "org.apache.log4j.RollingFileAppender";
    
    /**
     * Each pattern keeps the text around the value in groups 1 and 3, so replaceFirst with
     * "$1...$3" swaps only group 2; the two port patterns match only the literal 29101, so a
     * string whose port was already changed is left as it is.
     */
    private static final Pattern FLOW_METRICS_DATADIR_PATTERN = Pattern.compile("(-database\\.0 )(.+)( -dbname.0)");
    private static final Pattern FLOW_METRICS_PORT_PATTERN = Pattern.compile("(-port )(29101)( -no_system_exit)");
    private static final Pattern FLOW_METRICS_SHUTDOWN_PORT_PATTERN = Pattern.compile("(flowmetricsdb )(29101)( shutdown)");
        
    private static final String FLOW_METRICS_CONNECTION_URL_FORMAT = "jdbc:hsqldb:hsql://localhost:%d/flowmetricsdb";
    
    // AACClientの初期化時に設定するキャッシュの時間　60sec
    private static final int AACCLIENT_DEFAULT_CACHE_TIME = 60;

    /**
     * Indent width passed to JSONObject.toString when the merged role JSON is written.
     */
    private static final int JSON_INDENT_FACTOR = 2;

    /**
     * Static, so once any instance completes initialize, calls on every instance in the same class
     * loader return true at once; it is set only after the last step, so an exception escaping a
     * step leaves it false and the next call reruns every step.
     */
    private static boolean _isInitialized = false;
    /**
     * Created lazily by getAacClient and reused by the super-user lookup and the version-control
     * repair within this instance.
     */
    private AACClient _aacClient = null; 
    
    /**
     * 初期化処理を行います。<br>
     * 初回のみSSLの初期化、ログ設定の移行、ifx設定ファイルの修正、スタイルの適用、
     * フローメトリクス用コネクションの作成、カスタムヘッダの追加、バージョン管理設定やロール定義の修正を行います。<br>
     * 設定ファイルへのアクセスにはFlowService-Engineに設定されたユーザを使用します。<br>
     * @return 終了コード
     * @throws IOException 入出力エラー
     * @throws RestException REST処理エラー
     * @throws ConfigurationException 設定/定義ファイルアクセスエラー
     * @throws DataParseException データパース処理エラー
     * @throws AACException AAC処理エラー
     */
    @Override
    public boolean initialize() throws IOException, RestException, ConfigurationException, DataParseException, AACException {
        // SSL initialization below runs before any file step and needs the super user resolved
        // through AAC, so a failed lookup aborts initialize before anything is written.
        if (_isInitialized) return true;
        
        //SSL
        SSLManager.initialize(getSuperUser());
        
        //復号器の追加
        new ServerXconf();
        ConnectionConverterManager.getInstance();
        
        //アダプタファイルの作成をする
        AdapterCsv.createAdapterCsvIfNotExist();
        // Log settings are moved into the logconnection file first, so the class-name conversion
        // that follows also sees entries just moved out of asconnection.
        moveLogSetting();
        convertLogSettingAppenderClassName();

        // Runs before addCustomHeaderToListnerSetting, which looks up the MC-SSL and Admin-SSL
        // processes this step may create.
        processConfiguration();  
        initStyle();
        disableHttpListener();
        processCreateFlowMetricsConnection();
        addCustomHeaderToListnerSetting();
        fixVersionControlRMConfigFile();
        fixMcroleJson();
        _isInitialized = true;
        return true;
    }
    

    
    /**
     * Registers a pooled HSQL server connection named warp_metrics in the system connection
     * manager unless an RDBConnection with that name already exists, so an existing entry is never
     * overwritten. The URL port is the bootstrap port base plus 9101; I/O and connection errors
     * are printed and initialization continues.
     */
    private void processCreateFlowMetricsConnection() {
        try {
            //asconnectionに指定のものがなければ作成する。
            ConnectionManager connectionManager = ConnectionUtil.getSystemConnectionManager();
            if(connectionManager.exists("RDBConnection", "warp_metrics")) {
                return;
            }
    
            BootstrapProperties prop = new BootstrapProperties();
            String name = "warp_metrics";
            RDBConnectionEntry entry = new RDBConnectionEntry(name);
            entry.setValue("databasetype", "HSQL Database(Server)");
            entry.setValue("driver", "org.hsqldb.jdbcDriver");
            entry.setValue("pool", Boolean.TRUE.toString());
            entry.setValue("username", "sa");
            entry.setValue("password", "");
            entry.setValue("url", String.format(FLOW_METRICS_CONNECTION_URL_FORMAT, (prop.getPortBase() + 9101)));
            connectionManager.setConnectionEntry(entry);
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ConnectionException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 0302FlowMetricsDataStorage.amxをデータディレクトリとポートを置き換えて出力します。
     * ただ　0302FlowMetricsDataStorage.amxが存在すれば何もしない
     */
    private void processUpdateFlowMetricsDataStorageAMX() {
              
        // Returns when the amx file under the data directory's system/conf/amx exists; otherwise
        // the resource document is edited in memory and written once through writeToDeployFile,
        // and a missing resource ends the method quietly.
        try {
            BootstrapProperties prop = new BootstrapProperties();
            String dataDir = prop.getDataDir();
            Path amx = Paths.get(dataDir, "system", "conf", "amx", "0302FlowMetricsDataStorage.amx");
            if(amx.toFile().exists()) return;
            
        
            //存在しなければ文言置き換え既存のデータベースの利用を考慮
            //ファイル配置
            Document doc = ResourceManager.getInstance().getResourceDocument(FLOW_METRICS_AMX);
            
            // Expects the document element to have a process child with an execute child; the
            // execute args string carries both the database path and the port.
            Element targetElm = DOMUtil.getChild(DOMUtil.getChild(doc.getDocumentElement(), "process"), "execute");
            String text = targetElm.getAttribute("args");
            Matcher m = FLOW_METRICS_DATADIR_PATTERN.matcher(text);
            if(m.find()) {
                // Puts the normalized data/metrics/hsqldb/flowmetricsdb path under the data
                // directory in place of group 2, wrapped in double quotes, keeping groups 1 and 3.
                String replacement = "$1\"" + ControllerUtil.normalizePath(Paths.get(dataDir,"data","metrics","hsqldb","flowmetricsdb").toString()) + "\"$3";
                text = m.replaceFirst(replacement);
            }
            int port = prop.getPortBase();
            Matcher m2 = FLOW_METRICS_PORT_PATTERN.matcher(text);
            if(m2.find()) {
                // ConfigurationUtils.calculatePort gets the matched port text and the port base,
                // and its result replaces group 2.
                String newPort = ConfigurationUtils.calculatePort(m2.group(2), port);
                String replacement = "$1" + newPort + "$3";
                text = m2.replaceFirst(replacement);
            }

            targetElm.setAttribute("args", text);
            
            // The shutdown command also names the port and is shifted with the same port base,
            // keeping it equal to the port written into the args.
            Element shutdownElm = DOMUtil.getChild(DOMUtil.getChild(doc.getDocumentElement(), "process"), "shutdown");
            String shutdownText = shutdownElm.getAttribute("command");
            Matcher m3 = FLOW_METRICS_SHUTDOWN_PORT_PATTERN.matcher(shutdownText);
            if(m3.find()) {
                String newPort = ConfigurationUtils.calculatePort(m3.group(2), port);
                String replacement = "$1" + newPort + "$3";
                shutdownText = m3.replaceFirst(replacement);
            }

            shutdownElm.setAttribute("command", shutdownText);
            ResourceManager.getInstance().writeToDeployFile(FLOW_METRICS_AMX, doc);
    
        } catch(ResourceNotFoundException e) {
            //リソースがない場合は処理を中断する
            return;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * ifx設定ファイル類の修正を行う。
     * @throws ResourceException 
     */
    private void processConfiguration() throws ResourceException {
        // Each call adds a disabled SSL listener only when that SSL process is absent; the FTP ifx
        // is adjusted afterwards.
        addSslProcess(MC_IFX, "MC-SSL", "MC-HTTPD", MC_SSL_ACCEPTER_CLASS, MC_SSL_DEFAULT_PORT);
        addSslProcess(FLOWSERVICE_IFX, "Admin-SSL", "Admin-HTTPD", FLOWSERVICE_ADMIN_SSL_ACCEPTER_CLASS, FLOWSERVICE_ADMIN_SSL_DEFAULT_PORT);
        changeFtpServiceIfx();
    }
    
    /**
     * ifx設定ファイルにSSLのプロセス定義を追加する。
     * <br>SSLのプロセス定義が無い場合、HTTPDのプロセス定義をコピーし
     * <br>accepterのクラスを指定のものに変更する。ポートは元のHTTPDのポートの10000番台にする。
     * @param ifxResourceName
     * @param sslProcessId
     * @param httpProcessId
     * @param accepterClass
     * @param sslDefaultPort
     * @throws ResourceException 
     */
    private void addSslProcess(String ifxResourceName, String sslProcessId, String httpProcessId, String accepterClass, String sslDefaultPort) throws ResourceException {
        // The document is written only when the SSL process was added, so an existing SSL process,
        // enabled or not, is left untouched; a missing resource is printed and skipped, while
        // other ResourceExceptions propagate to initialize.
        try {
            Document doc = ResourceManager.getInstance().getResourceDocument(ifxResourceName);
            // Uses the first child of the document as the root and looks up processes directly
            // under it.
            Node root = doc.getFirstChild();
            Element processes = DOMUtil.getChild(root, "processes");
            Element sslProcess = getProcess(processes, sslProcessId);
            
            //SSLのプロセス定義が無ければ作る
            if(sslProcess == null) {
                //HTTPDのプロセス定義を取得
                Element httpProcess = getProcess(processes, httpProcessId);
                
                //ディープコピー
                sslProcess = (Element) httpProcess.cloneNode(true);
                
                //idを修正、ステータスは停止
                sslProcess.setAttribute("id", sslProcessId);
                // The copy starts disabled, so adding it opens no new listener until it is
                // enabled.
                sslProcess.setAttribute("enable", "off");
                
                //accepterのクラスを修正
                Element accepter = DOMUtil.getChildNS(sslProcess, "http://www.pelvonia.com/asteria/framework", "accepter");
                // Expects the cloned process to hold an accepter element in the framework
                // namespace with a param named port.
                accepter.setAttribute("class", accepterClass);
                
                //ポートを計算
                Element portParam = getParam(accepter, "port");
                String httpPort = DOMUtil.getChildText(portParam);
                String sslPort = calculateSslPort(httpPort, sslDefaultPort);
                portParam.setTextContent(sslPort);
                
                //SSL用のプロセス定義を追加
                processes.appendChild(sslProcess);
                
                //変更したIFXを書き込む
                ResourceManager.getInstance().writeToDeployFile(ifxResourceName, doc);
            }
            
        } catch (ResourceNotFoundException e) {
            e.printStackTrace();
        }

    }
    
    /**
     * プロセス定義を取得する。
     * @param processes
     * @param id
     * @return
     */
    private Element getProcess(Element processes, String id) {
        // Linear scan over the namespaced process children; returns the first whose id attribute
        // matches, or null when none does, which addSslProcess treats as not yet present.
        for(int i = 0; i < DOMUtil.getChildCountNS(processes, "http://www.pelvonia.com/asteria/framework", "process"); i++) {
            Element process = DOMUtil.getChildNS(processes, "http://www.pelvonia.com/asteria/framework", "process", i);
            if(Objects.equals(process.getAttribute("id"), id)) {
                return process;
            }
        }
        return null;
    }
    
    /**
     * param要素を取得する。
     * @param accepter
     * @param name
     * @return
     */
    private Element getParam(Element accepter, String name) {
        // Returns the first namespaced param child whose name attribute matches, or null when none
        // does.
        for(int i = 0; i < DOMUtil.getChildCountNS(accepter, "http://www.pelvonia.com/asteria/framework", "param"); i++) {
            Element param = DOMUtil.getChildNS(accepter, "http://www.pelvonia.com/asteria/framework", "param", i);
            if(Objects.equals(param.getAttribute("name"), name)) {
                return param;
            }    
        }
        return null;
    }
    
    /**
     * SSLのポートを計算により算出する。
     * @param httpPort
     * @param sslDefaultPort
     * @return
     */
    private String calculateSslPort(String httpPort, String sslDefaultPort) {
        // Keeps only the ten-thousands part of the HTTP port: 21380 / 10000 = 2 by integer
        // division, times 10000 gives 20000, which calculatePort combines with the default SSL
        // port before ":TLS" is appended. A non-numeric httpPort throws NumberFormatException.
        int portRange = ((Integer.parseInt(httpPort) / 10000) * 10000);
        String sslPort = ConfigurationUtils.calculatePort(sslDefaultPort, portRange);
        return String.format(SSL_PORT_FORMAT, sslPort);
    }
    
    /**
     * AACClientオブジェクトを取得する。
     * インスタンス化するためにキャッシュの時間を設定
     * @return AACClientオブジェクト
     * @throws ConfigurationException 設定ファイル読み込みエラー
     * @throws DataParseException データパースエラー
     */
    private AACClient getAacClient() throws ConfigurationException, DataParseException {
        // Built once per instance with a 60-second cache time and reused afterwards.
        if(_aacClient == null) {
            _aacClient = new ExternalAACClient(AACCLIENT_DEFAULT_CACHE_TIME);
        }
        return _aacClient;
    }
    
    /**
     * スーパーユーザを取得する。
     * @return Userオブジェクト
     * @throws ConfigurationException 設定ファイル読み込みエラー
     * @throws DataParseException データパースエラー
     * @throws AACException AACエラー
     */
    private User getSuperUser() throws ConfigurationException, DataParseException, AACException {
        return getSuperUser(getAacClient());
    }
    
    /**
     * Resolves the super user by passing the USERNAME and PASSWORD accepter params of the
     * FlowService-Engine process in the FlowService ifx to aacClient.getUser; AAC and
     * configuration failures propagate to the caller.
     */
    private User getSuperUser(AACClient aacClient) throws ConfigurationException, DataParseException, AACException {

        FlowServiceIfx flowServiceIfx = ConfigurationUtils.getFlowServiceIfx();
        IfxProcess engineProcess = flowServiceIfx.getIfxProcess("FlowService-Engine");
        String userName = engineProcess.getAccepterParamText("USERNAME");
        String passowrd = engineProcess.getAccepterParamText("PASSWORD");
        return aacClient.getUser(userName, new Password(passowrd));
    }    
    
    /**
     * ログの設定情報をasconnectionからlogconnectionに移動する
     */
     private void moveLogSetting() {
         // Returns at once when there is no asconnection deploy file; otherwise makes sure a
         // logconnection deploy file exists, seeded from its resource document, before entries are
         // moved into it.
         try {
             ResourceManager rm = ResourceManager.getInstance();
             
             // 存在しなければ何もしない
             File asconnectionFile = rm.getDeployFile("FLOW_CONF_CONNECTIONS_ASCONNECTION_XCONF");
             if(!asconnectionFile.exists()) return;
             
             // 存在しなければコピーする
             File logconnectionFile = rm.getDeployFile("FLOW_CONF_CONNECTIONS_LOGCONNECTION_XCONF");
             if(!logconnectionFile.exists()) {
                 Document doc = rm.getResourceDocument("FLOW_CONF_CONNECTIONS_LOGCONNECTION_XCONF");
                 rm.writeToDeployFile("FLOW_CONF_CONNECTIONS_LOGCONNECTION_XCONF", doc);
             }
             
             // asconnectionからログ設定を抜き出す
             DefinitionFile asconnectionDefinitionFile = new DefinitionFile(asconnectionFile, new StructFactory("FLOW_CONF_CONNECTIONS_CONNECTIONENTRY_XCONF"));
             asconnectionDefinitionFile.load();
             
             //logconnectionに追加する対象のリスト
             List<Struct> targetList = new ArrayList<>();
             
             // Collects every struct of type LogSetting; removal waits until after copying because
             // removing while indexing would shift the later entries.
             for(int i = 0; i < asconnectionDefinitionFile.size(); i++) {
                 Struct entry = asconnectionDefinitionFile.getStruct(i);
                 if(entry.getStructType().equals("LogSetting")) {
                     targetList.add(entry);
                 }
             }
             //移動先への追加処理
             copyLogSetting(targetList,logconnectionFile);
             
             //asconnectionからの除去処理
             for(int i = 0; i < targetList.size(); i++) {
                 Struct logEntry = targetList.get(i);
                 asconnectionDefinitionFile.removeStruct(logEntry.getStructType(), logEntry.getName());
             }
             // Saves asconnection only when at least one LogSetting was found.
             if(targetList.size() > 0) {
                 asconnectionDefinitionFile.save();
             }

         } catch (ResourceException e) {
             e.printStackTrace();
         } catch (IOException e) {
             e.printStackTrace();
         } catch (DefinitionException e) {
             e.printStackTrace();
         }
     }
     
     /**
      * ログの情報を追加する。同じ名前のものはコピーしない。
      * @param targetList
      * @param logconnectionFile
     * @throws DefinitionException 
     * @throws IOException 
      */
     private void copyLogSetting(List<Struct> targetList, File logconnectionFile) throws IOException, DefinitionException {
         // An empty list returns before logconnection is loaded, so nothing is read or saved.
         if(targetList.size() == 0) return;
         
         DefinitionFile logconnectionDefinitionFile = new DefinitionFile(logconnectionFile, new StructFactory("FLOW_CONF_CONNECTIONS_CONNECTIONENTRY_XCONF"));
         logconnectionDefinitionFile.load();
         
         boolean isChanged = false;
         
         for(int i = 0; i < targetList.size(); i++) {
             Struct targetEntry = targetList.get(i);
             // Looks up by struct type and name; an entry already present with the same pair is
             // kept and the incoming one is dropped.
             Struct destEntry = logconnectionDefinitionFile.getStruct(targetEntry.getStructType(), targetEntry.getName());
             if(destEntry == null) {
                 logconnectionDefinitionFile.addStruct(targetEntry);
                 isChanged = true;
             }
             
         }
         
         // Saves only when at least one entry was added.
         if(isChanged) {
             logconnectionDefinitionFile.save();
         }
         
     }
     /**
      * logconnectionの中のログ設定のクラス名を修正する。
      */
     private void convertLogSettingAppenderClassName() {
         // Loads logconnection with the connection entry struct factory and rewrites old appender
         // class names; any exception, runtime ones included, is printed and the file keeps its
         // last saved state.
         try {
             ResourceManager rm = ResourceManager.getInstance();
             File logconnectionFile = rm.getDeployFile("FLOW_CONF_CONNECTIONS_LOGCONNECTION_XCONF");
             if(!logconnectionFile.exists()) return;
             
             DefinitionFile logconnectionDefinitionFile = new DefinitionFile(logconnectionFile, new StructFactory("FLOW_CONF_CONNECTIONS_CONNECTIONENTRY_XCONF"));
             logconnectionDefinitionFile.load();
         
             List<Struct> changedList = new ArrayList<>();
             
             for(int i = 0; i < logconnectionDefinitionFile.size(); i++) {
                 Struct entry = logconnectionDefinitionFile.getStruct(i);
                 // The remove and re-add are done after this index loop, since changing the
                 // definition file during the loop would shift the indexes it walks.
                 boolean ret = convertLogSettingAppenderClassName(entry);
                 if(ret) {
                     changedList.add(entry);
                 }
             }
             
             if(changedList.size() == 0) return;
             
             for(Struct struct : changedList) {
                 
                 // Each struct, already edited in place, is removed by type and name and added
                 // back, and a single save follows.
                 logconnectionDefinitionFile.removeStruct(struct.getStructType(), struct.getName());
                 logconnectionDefinitionFile.addStruct(struct);
                 
             }
             
             logconnectionDefinitionFile.save();

             
         } catch (Exception e) {
             e.printStackTrace();
         }
     }
     
     

    /**
     * APPLICATIONLOGの設定情報のうち、クラス名が既存のものの場合変更する。
     * @param target
     * @return
     */
    private boolean convertLogSettingAppenderClassName(Struct target) {
        // Only the exact old log4j RollingFileAppender class name is replaced; null or any other
        // value returns false and leaves the struct unchanged.
        String className = target.getValue("appender");
        if(Objects.equals(className, APPLICATION_LOG_CLASS_NAME_OLD)) {
            target.setValue("appender", "com.pelvonia.log.RollingFileAppender");
            return true;
        }
        return false;
    }
    
    /**
     * mc.confのstyleと連携先のstyleをあわせる
     */
    private void initStyle() {
    	// Does nothing when no style is selected in the MC settings or when htdocs has no
    	// css/style.css; otherwise applies the selected style only when the style read from
    	// style.css has a different name.
    	try {
	    	String selectedStyle = ConfigurationUtils.getMCSettingsConf().getContents().getStyle();
	    	if(StringUtil.isEmpty(selectedStyle)) return;
	    	
	    	Path stylePath = Paths.get(PathManager.getHtdocsPath()).resolve("css/style.css");
	    	if(Files.exists(stylePath)) {
	    		SettingsController.Style currentStyle = SettingsController.getStyle(stylePath, selectedStyle);
	    		if(!selectedStyle.equals(currentStyle.getName())) {
	    			SettingsController.applyStyle(selectedStyle);
	    		}
	    	}
    	} catch (ConfigurationException | IOException e) {
    		e.printStackTrace();
    	}
    }
     
    /**
     * HTTPコンテキストを設定しない場合、FlowServiceのHTTPリスナーを無効化する。
     */    
    private void disableHttpListener() {
    	// When UserUtil.shouldSetHttpContext is true, the FlowService listeners are left as
    	// configured.
    	if(UserUtil.shouldSetHttpContext()) return;
    	try {
    		boolean changed = false;
    		FlowServiceIfx flowServiceIfx = ConfigurationUtils.getFlowServiceIfx();
    		// Compound |= on booleans always evaluates the right side, so both listeners are
    		// checked even after the first changed; the ifx is written once, and only if either
    		// changed.
    		changed |= disableProcess(flowServiceIfx, "FlowService-HTTPD");
    		changed |= disableProcess(flowServiceIfx, "FlowService-SSL");
    		if(changed) flowServiceIfx.write();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Httpリスナーの設定を無効にする。
     * 設定が無ければ存在しないとみなして何もしない。
     * trueの場合は設定ファイルに変更を加えたことを示す。
     * 
     * @param ifx flowservice.confオブジェクト
     * @param processName　無効化するプロセス名
     * @return　設定ファイルを書き換えた場合にtrue
     * @throws ConfigurationException　設定ファイルアクセスエラー
     */
    private boolean disableProcess(FlowServiceIfx ifx, String processName) throws ConfigurationException {
		// A missing or already disabled process returns false and triggers no write.
		IfxProcess listenerProcess = ifx.getIfxProcess(processName);
		if(listenerProcess != null && listenerProcess.getEnable()) {
			listenerProcess.setEnable(false);
			return true;
		}
		return false;
    }
    
    /**
     * FTPサービスの設定を修正する。
     * ライセンスがあれば標準でFTPの設定を出力する。
     * オープンと標準の差はlogconfのforce属性にある。
     */
    private void changeFtpServiceIfx() {
        try {
            // When LicenseUtil.hasLicenseAboveStandard is false, the FTP ifx is left unchanged.
            if(!LicenseUtil.hasLicenseAboveStandard()) return;
            
            Document doc = ResourceManager.getInstance().getResourceDocument(FTPSERVICE_IFX);
            Node root = doc.getFirstChild();
            Element logconf = DOMUtil.getChild(root, "logconf");
            if(logconf != null) {
                // Writes only when logconf actually carries the force attribute, so once removed,
                // later starts write nothing.
                if(logconf.getAttributeNode("force") != null) {
                    logconf.removeAttribute("force");
                    ResourceManager.getInstance().writeToDeployFile(FTPSERVICE_IFX, doc);
                }
            }
        } catch (ResourceException e) {
            e.printStackTrace();
        }
    }    
    
    /**
     * リスナー設定にデフォルトのカスタムヘッダを設定する
     * */    
    private void addCustomHeaderToListnerSetting() {
        try {
            ResourceManager rm = ResourceManager.getInstance();
            
            // ifxに処理を追加
            File mcIfx = rm.getDeployFile(MC_IFX);
            // Each ifx is edited only when its deploy file exists; an exception from the MC step
            // is printed and skips the FlowService step.
            if(mcIfx.exists()) {
                addDefaultCustomHeaderToMcIfx();
            }
            
            // FlowServiceに処理を追加
            File flowServiceIfx = rm.getDeployFile(FLOWSERVICE_IFX);
            if(flowServiceIfx.exists()) {
                addDefaultCustomHeaderToFlowserviceIfx();
            }
                        
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Adds the default headers to both MC listeners and writes the MC ifx once if either gained
     * them.
     */
    private void addDefaultCustomHeaderToMcIfx() throws Exception {
        McIfx ifx = ConfigurationUtils.getMcIfx();
        boolean ret = false;
        ret |= appendDefaultCustomHeaderToListner(ifx, "MC-HTTPD");
        ret |= appendDefaultCustomHeaderToListner(ifx, "MC-SSL");
        if(ret) ifx.write();
       
    }
    
    /**
     * Same for the four FlowService and Admin listeners; |= keeps every call running.
     */
    private void addDefaultCustomHeaderToFlowserviceIfx() throws Exception {
        FlowServiceIfx ifx = ConfigurationUtils.getFlowServiceIfx();
        boolean ret = false;
        ret |= appendDefaultCustomHeaderToListner(ifx, "FlowService-HTTPD");
        ret |= appendDefaultCustomHeaderToListner(ifx, "FlowService-SSL");
        ret |= appendDefaultCustomHeaderToListner(ifx, "Admin-HTTPD");
        ret |= appendDefaultCustomHeaderToListner(ifx, "Admin-SSL");
        if(ret) ifx.write();
    }

    /**
     * MCのifx,FlowServiceのifxに共通的にカスタムヘッダタグを追加する。
     * @param ifx ifxインタフェースを実装したMCもしくはFlowService
     * @param listerName ListnerのProcessタグにあるIDで指定する。
     * @return 変更があればtrueを返す。
     * @throws Exception　設定ファイル取得時の例外
     */
    private boolean appendDefaultCustomHeaderToListner(Ifx ifx, String listerName) throws Exception {
        // Takes the config worker param element of the named listener process and lets
        // appendDefaultCustomHeader decide whether it needs headers.
        IfxProcess ifxProcess = ifx.getIfxProcess(listerName);
        Element elmConfig = ifxProcess.getWorkerParamElement("config");
        return appendDefaultCustomHeader(elmConfig);
    }
    
    
    /**
     * 指定したConfigタグの中にcustomHeadersタグを追加して、X-Frame-OptionsとContent-Security-Policyのsetタグを追加する。
     * すでにcustomHeadersタグがある場合は何もしない。
     * @param elmConfig　Configのエレメント
     * @return 変更があればTrue
     */
    private boolean appendDefaultCustomHeader(Element elmConfig) {
        // A listener with no config element is reported as unchanged.
        if(elmConfig == null) return false;
        
        Element elmCustomHeaders = DOMUtil.getChildNS(elmConfig, "http://www.pelvonia.com/asteria/framework", "customHeaders");
        // Only a config without a customHeaders child gets the defaults; an existing customHeaders
        // element, empty or holding other headers, is left alone, so a rerun adds nothing.
        if(elmCustomHeaders == null) {
            //所有ドキュメントを取得
            Document doc = elmConfig.getOwnerDocument();
            
            //カスタムヘッダタグの追加
            elmCustomHeaders = doc.createElementNS("http://www.pelvonia.com/asteria/framework", "customHeaders");
            elmConfig.appendChild(elmCustomHeaders);
            
            //X-Frame-Optionsタグの追加
            Element elmSet = doc.createElementNS("http://www.pelvonia.com/asteria/framework", "set");
            elmCustomHeaders.appendChild(elmSet);
            elmSet.setAttribute("name", "X-Frame-Options");
            elmSet.setTextContent("SAMEORIGIN");
            
            //Content-Security-Policyタグの追加
            elmSet = doc.createElementNS("http://www.pelvonia.com/asteria/framework", "set");
            elmCustomHeaders.appendChild(elmSet);
            elmSet.setAttribute("name", "Content-Security-Policy");
            elmSet.setTextContent("frame-ancestors 'self'");
            
            return true;
        }
        return false;
    }
    
    /**
     * AAC経由のバージョン管理のリポジトリ作成の情報を修正する。
     * 以下の処理を行う。
     * 　AACからGitユーザごとにユーザを取得し、ホームディレクトリを取得する
     * 　ユーザ名とホームディレクトリの対応をもとにリポジトリの対応を修正する
     */
    private void fixVersionControlRMConfigFile() throws ConfigurationException, DataParseException, AACException, IOException  {
        // Maps each Git user name from GitManager to that user's canonical home directory, looked
        // up in AAC as the super user, and passes this map with the original user-branch map to
        // GitManager.fixRepoMap. Exceptions, including a failed super-user lookup, are printed
        // instead of thrown.
        try {
            
            AACClient aacClient = getAacClient();
            User su = getSuperUser(aacClient);
            Map<String, String> gituserMap = GitManager.getGitUserBranchMap();
            
            TreeBidiMap map = new TreeBidiMap();
            
            for(String userName : gituserMap.keySet()) {
                try {
                    // A user that cannot be fetched, or whose home directory is null, which
                    // TreeBidiMap rejects, is left out of the map instead of failing the whole
                    // step.
                    User user = aacClient.getUser(su, userName);
                    // TreeBidiMap keeps values unique: when two users share a home directory,
                    // putting the second removes the first user's mapping.
                    map.put(userName, user.getCanonicalHomeDirectory());
                } catch (Exception e) {
                    //ユーザ取得に失敗した場合、そのユーザは対象外とする
                    e.printStackTrace();
                }
            }
            GitManager.fixRepoMap(map, gituserMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**    
     * ロールのアイコンやアクションなどのデータの差分をマージする。
     */
    private void fixMcroleJson() {
        // Returns without change when the deployed role file is missing, cannot be parsed or needs
        // no merge; otherwise overlays roles from the archived default file onto the deployed one
        // and writes the result back.
        ResourceManager rm = ResourceManager.getInstance();
        File deployFile;
        
        try {
    		deployFile = rm.getDeployFile("MC_ROLE_JSON");
    	} catch (ResourceNotFoundException e) {
    	    e.printStackTrace();
    	    return;
    	}
    	
    	if(!deployFile.exists()) return;
    	
        // The string returned for version part 1 serves as the major version and must parse as an
        // int, both for the comparison and for the new version field.
        String majorVersion = ProductInfo.getVersion(1);
                           
        JSONObject deployObj;
    	    try {
    			deployObj = getJsonObject(deployFile);
    			if(!shouldMergeDefaultForMcroleJson(deployObj, majorVersion)) return;
    	    } catch (Exception e) {
    	        e.printStackTrace();
    	        return;
    		}
    
        try (
            InputStream archiveInputStream = rm.getArchiveFileStream("MC_ROLE_JSON");
            				){

            
            // Stamping the current major version makes later starts skip the merge through
            // shouldMergeDefaultForMcroleJson.
            deployObj.put("version", Integer.parseInt(majorVersion));
                
            JSONArray deployRoles = (JSONArray)deployObj.get("role");              
            
            // Indexes deployed roles by id, only for ids McAccessRole accepts; roles with other
            // ids stay in the array untouched.
            Map<String, Integer> roleIndexMap = new HashMap<>();
            for(int i = 0; i < deployRoles.length(); i++) {
                JSONObject role = (JSONObject)deployRoles.get(i);
                String id = role.getString("id");
    				if(McAccessRole.isValidRole(id))
    					roleIndexMap.put(id, i);		
            }
            
            JSONObject archiveObj = new JSONObject(new JSONTokener(archiveInputStream));
            JSONArray archiveRoles = (JSONArray)archiveObj.get("role");
        		    // For each valid archived role, a deployed role with the same id is replaced
        		    // whole at its index, dropping deploy-side edits to it, and an unknown one is
        		    // appended; deployed [A, B] with archived [B', C] becomes [A, B', C].
        		    for(Object obj : archiveRoles) {
        		        JSONObject role = (JSONObject)obj;
        			String roleId = (String )role.get("id");
        			if(McAccessRole.isValidRole(roleId)) {
                    Integer index = roleIndexMap.get(roleId);
                    if(index != null) deployRoles.put(index.intValue(), role);
                    else deployRoles.put(role);
        			}
    			}
            // Any failure before this write, such as a missing role array, is printed and leaves
            // the deployed file as it was.
            rm.writeToDeployFile("MC_ROLE_JSON", deployObj.toString(JSON_INDENT_FACTOR));    
    
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * ロール定義ファイルのバージョン番号が現在のメジャーバージョンより古い場合に、マージが必要と判定する。
     * 
     *  ※クラウドデータハブの定義ファイルはマージしない
     * @param deployObj
     * @param majorVersion
     * @return
     */
    private boolean shouldMergeDefaultForMcroleJson(JSONObject deployObj, String majorVersion) {
    	// A deployed version of 3 with major version "4" merges, while 4 or higher does not;
    	// org.json getInt and getString throw when version or description is absent, which the
    	// caller catches and treats as no merge.
    	int deployFileVersion = deployObj.getInt("version");
        if(deployFileVersion >= Integer.parseInt(majorVersion)) return false;
    	
        String description = deployObj.getString("description");
        // A file whose description is exactly Cloud Data Hub is never merged, whatever its
        // version.
        if("Cloud Data Hub".equals(description)) return false;
    	
		return true;
    }
    
    private JSONObject getJsonObject(File file) throws Exception {
		// The reader is closed by try-with-resources, and the catch rethrows the same exception
		// unchanged.
		try(Reader reader = Files.newBufferedReader(file.toPath())) {
			JSONObject json = new JSONObject(new JSONTokener(reader));
			return json;
		} catch (Exception e) {
			throw e;
		}
	}

}
