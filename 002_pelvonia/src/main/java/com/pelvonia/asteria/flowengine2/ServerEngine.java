/*
 * Builds and runs the server-side engine. The constructor only stores a Parameter; init() reads
 * settings from it and starts the subsystems in a fixed order: DOM/XSLT libraries, the schema
 * resolver, the AAC client and super user, sessions, the XA data sources, connections,
 * checkpoints, trigger types, the project store, the triggers themselves, SSL, the proxy, recovery
 * and server information. Most required steps turn their checked failure into EngineFatalError,
 * while a few optional ones only log or ignore it. After init() the stored Parameter is dropped,
 * and the getters then serve paths, managers and identities drawn from PathManager, the superclass
 * and fields set during init().
 */
package com.pelvonia.asteria.flowengine2;

import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.GeneralConnectionManager;
import com.pelvonia.asteria.connection.migration.Util;
import com.pelvonia.asteria.connection.xa.XADataSourceManager;
import com.pelvonia.asteria.definition.DefinitionException;
import com.pelvonia.asteria.flowengine2.checkpoint.CheckPointManager;
import com.pelvonia.asteria.flowengine2.connection.ConnectionInfo;
import com.pelvonia.asteria.flowengine2.connection.FlowConnectionFactory;
import com.pelvonia.asteria.flowengine2.jar.JarManager;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.schedule.ExternalSchedulerClient;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerClient;
import com.pelvonia.asteria.flowengine2.storage.FileProjectManager;
import com.pelvonia.asteria.flowengine2.storage.ProjectCache;
import com.pelvonia.asteria.flowengine2.transaction.RecoveryManager;
import com.pelvonia.asteria.flowengine2.trigger2.SOAPTriggerSerializer;
import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTriggerRegistrar;
import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTriggerSerializer;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerManager;
import com.pelvonia.asteria.flowengine2.trigger2.URLTriggerSerializer;
import com.pelvonia.asteria.flowengine2.trigger2.ftp.FTPTriggerRegistrar;
import com.pelvonia.asteria.flowengine2.trigger2.ftp.FTPTriggerSerializer;
import com.pelvonia.asteria.flowengine2.trigger2.polling.MailboxTriggerSerializer;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingTriggerRegistrar;
import com.pelvonia.asteria.flowengine2.trigger2.polling.QueueTriggerSerializer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.FbLogFileDeleter;
import com.pelvonia.asteria.framework.Main;
import com.pelvonia.asteria.framework.Parameter;
import com.pelvonia.asteria.httpclient.HttpClient;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.net.http.HttpManager;
import com.pelvonia.asteria.security.aac.AACService;
import com.pelvonia.asteria.security.aac.AACServiceInstance;
import com.pelvonia.asteria.security.aac.FileRealm;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.security.aac.client.ExternalAACClient;
import com.pelvonia.asteria.security.aac.client.InternalAACClient;
import com.pelvonia.asteria.security.ssl.SSLClientManager;
import com.pelvonia.asteria.util.network.ProxyManager;
import com.pelvonia.asteria.util.network.SSLManager;
import com.pelvonia.asteria.util.network.SSLManagerException;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.DirectoryEntityResolver;
import com.pelvonia.asteria.util.xml.XSLTUtil;

import java.io.File;
import java.io.IOException;

import org.xml.sax.EntityResolver;

/**
 * Flow Controller용 Engine 구현체
 *
 */
public class ServerEngine extends EngineImpl {

    /** 재처리 횟수 파라미터 (default : 3) */
    public static final String PARAM_RECOVERY_RETRY_COUNT = "RECOVERY_RETRY_COUNT";
    
    /** 재처리 주기 파라미터 (default : 300) */
    public static final String PARAM_RECOVERY_INTERVAL = "RECOVERY_INTERVAL";
    
    /** 재처리 메일 통보 사용 유무 파라미터 (default : true) */
    public static final String PARAM_RECOVERY_MAIL_NOTIFY = "RECOVERY_MAIL_NOTIFY";
    
    /**
     * Read only by init(), which copies it to a local and sets this field to null as its last
     * step.
     */
    private Parameter _param = null;
    private TriggerManager _triggerManager = null;
    /**
     * Set once in init() and returned unchanged by getRestUrl().
     */
    private String _restUrl = null;
    /**
     * Relative to the data system directory; while it is null, getEntityResolver() returns null.
     */
    private String _systemSchemaPath = null;
    /**
     * Kept together with _superUserPassword so clearAAC() can fetch the super user again after the
     * AAC cache is cleared.
     */
    private String _superUserName = null;
    private Password _superUserPassword = null;
    /**
     * Created on first use by getTransactionDirectory() and reused after that.
     */
    private File _transactionDir = null;
    
    /**
     * 생성자.
     * 
     * @param param Parameter
     */
    public ServerEngine(Parameter param) {
        // No other work happens here; every subsystem is started in init().
        _param = param;
    }
    
    @Override
    public void init() {
        // Start time for the elapsed-milliseconds debug log written at the end of init().
        long t = System.currentTimeMillis();
        log.info(1);
        super.init();
        // A local copy is used because _param is set to null once init() finishes.
        Parameter param = _param;
        // UUID 클래스 초기화를 별도 스레드에서 미리 수행
        Thread thread = new Thread() {
            @Override
            public void run() {
                new UUID();
            }
        };
        // The warm-up thread runs alongside the rest of init() and is joined just before SSL
        // setup.
        thread.start();
        // DOM 라이브러리 설정
        String dom = param.getString("DOM_LIBRARY");
        // The match is exact and case-sensitive, so a missing value or any other value keeps the
        // default DOM library.
        if (dom != null && dom.equals("IPEX")) {
            DOMUtil.setLibrary(2);
            log.info(21, "iPEX(DOM)");
        }
        // XSLT 라이브러리 설정
        String xslt = param.getString("XSLT_LIBRARY");
        // Choosing IPEX for XSLT also sets the DOM library to the same value that DOM_LIBRARY=IPEX
        // uses.
        if (xslt != null && xslt.equals("IPEX")) {
            DOMUtil.setLibrary(2);
            XSLTUtil.setLibrary(3);
            log.info(21, "iPEX(XSLT)");
        }
        // 시스템 디폴트 스키마 경로
        _systemSchemaPath = param.getString("DTD_FILE_PATH", "schema");
        StreamDataXML.setEntityResolver(getEntityResolver());
        // AAC 모듈 선언
        AACClient aacClient;
        // Only the exact value "INTERNAL" selects the internal client; anything else, including a
        // missing value, selects the external client with cache time AAC_CACHE_TIME (default 15 *
        // 60 = 900).
        String aac = param.getString("AAC", "EXTERNAL");
        if (aac.equals("INTERNAL")) {
            aacClient = createInternalAACClient();
        } else {
            aacClient = createExternalAACClient(
                param.getLong("AAC_CACHE_TIME", 15 * 60));
        }
        // 최고 관리자 계정 생성
        try {
            String username = param.getString("USERNAME", "/FlowService/asu");
            String pwd = param.getString("PASSWORD");
            // A missing PASSWORD is treated as an empty string rather than null.
            if (pwd == null) {
                pwd = "";
            }
            Password password = new Password(pwd);
            initAACClient(aacClient, username, password);
            // The credentials are stored only if initAACClient did not throw, so on an
            // AACException they stay null and init() stops with EngineFatalError.
            _superUserName = username;
            _superUserPassword = password;
        } catch (AACException e) {
            throw new EngineFatalError(e.getMessage());
        }
        _restUrl = "http://localhost" + param.getString("REST_PORT", ":21381");
        // 세션 관리자 초기화
        initSessionManager(param.getLong("SESSION_OBSERVE", 60),
            param.getLong("SESSION_TIMEOUT", 30 * 60), getAACClient());
        try {
            // The constructor can throw IOException, which becomes fatal; on success the instance
            // is installed as the shared XADataSourceManager.
            XADataSourceManager xadsm = new XADataSourceManager();
            XADataSourceManager.setInstance(xadsm);
            log.debug(xadsm.toString());
        } catch (IOException e) {
            throw new EngineFatalError(e.getMessage());
        }
        // 커넥션 관리자 초기화
        ConnectionManager.setLogger(new Logger(
            "com.pelvonia.asteria.flow.ConnectionManager", ConnectionInfo.getInstance()));
        // The connection logger is set on the previous line so that this check can log through it.
        if (Util.autoConvert()) {
            ConnectionManager.getLogger().info(901);
        }
        try {
            // The factory is prepared with the flow component jar file before it is passed to the
            // connection manager. The defaults are pool time 7200, pool size 20, observe 300 and
            // reuse count 100.
            FlowConnectionFactory flowConnectionFactory = new FlowConnectionFactory();
            initializeWithFlowComponentJarFile(flowConnectionFactory);
            // the system connections folder: asconnections.xconf and the *.acx beside it, such as the
            // oldconnections.acx converted above
            initConnectionManager(
                new GeneralConnectionManager(flowConnectionFactory, new File(PathManager.getSystemConnectionPath())),
                param.getInt("CONNECTION_POOL_TIME", (3600 * 2)),
                param.getInt("CONNECTION_POOL_SIZE", 20),
                param.getInt("CONNECTION_OBSERVE", 300),
                param.getInt("CONNECTION_REUSE_COUNT", 100)
            );
        } catch (ResourceNotFoundException e) {
            // All three checked failures of connection setup end startup, keeping only the
            // exception message.
            throw new EngineFatalError(e.getMessage());
        } catch (IOException e) {
            throw new EngineFatalError(e.getMessage());
        } catch (DefinitionException e) {
            throw new EngineFatalError(e.getMessage());
        }
        initJdbcNames(param.getString("JDBC_FORWARD_ONLY"));
        // 체크포인트 관리자 초기화
        try {
            // A failure during static initialization shows up here as ExceptionInInitializerError,
            // and the message of its cause is rethrown as fatal.
            CheckPointManager cpm = CheckPointManager.getInstance();
            setCheckPointManager(cpm);
        } catch (ExceptionInInitializerError e) {
            throw new EngineFatalError(e.getCause().getMessage());
        }
        // 트리거 관리자 초기화 : 준비
        _triggerManager = new TriggerManager(
            new File(getSuperUser().getHomeDirectory(), "TriggerMap.xconf"));
        // URL and SOAP triggers get a serializer but no registrar.
        _triggerManager.addType("url", new URLTriggerSerializer(), null);
        // Each type is registered under a string key with its serializer and an optional
        // registrar.
        _triggerManager.addType("soap", new SOAPTriggerSerializer(), null);
        _triggerManager.addType("ftp", new FTPTriggerSerializer(), new FTPTriggerRegistrar());
        _triggerManager.addType("schedule", new ScheduleTriggerSerializer(),
            new ScheduleTriggerRegistrar());
        MailboxTriggerSerializer mailboxTriggerSerializer = new MailboxTriggerSerializer();
        QueueTriggerSerializer queueTriggerSerializer = new QueueTriggerSerializer();
        // A single registrar instance is shared by the "pop" and "queue" types.
        PollingTriggerRegistrar pollingTriggerRegistrar = new PollingTriggerRegistrar();
        _triggerManager.addType("pop", mailboxTriggerSerializer, pollingTriggerRegistrar);
        _triggerManager.addType("queue", queueTriggerSerializer, pollingTriggerRegistrar);
        // The parameter is multiplied by 1000, so the default of 3600 is passed as 3,600,000.
        _triggerManager.setCheckInterval(param.getInt("TRIGGER_CHECK_INTERVAL", 3600) * 1000);
        // 프로젝트 저장소 초기화
        initProjectCache(new ProjectCache(param.getInt("PROJECT_CACHE_SIZE", 30)));
        initProjectManager(new FileProjectManager());
        // 트리거 관리자 초기화 : 실행
        try {
            // Triggers start only after all types are registered and the project cache and manager
            // are set; an IllegalStateException here is fatal.
            _triggerManager.init();
        } catch (IllegalStateException e) {
            throw new EngineFatalError(e.getMessage());
        }
        // UUID 초기화 스레드 종료 대기
        try {
            // Waits for the UUID warm-up to finish; if the wait is interrupted, startup simply
            // continues.
            thread.join();
        } catch (InterruptedException e) {}
        // SSL 관리자 초기화
        SSLManager.initialize(getSuperUser());
        // If no SSL client manager is available, the exception is ignored and the HTTP client is
        // left without the SSL socket factory.
        try {
            SSLClientManager clientManager = SSLManager.getSSLClientManager();
            HttpClient.registerSSLProtocol(clientManager.getSSLSocketFactory());
        } catch (SSLManagerException e) {}
        // 프록시 관리자 초기화
        ProxyManager.setLogger(log);
        // The logger is set before init() so that output from proxy setup goes to the engine log.
        ProxyManager.init();
        // 재처리 관리자 초기화
        int recoveryCount = param.getInt(PARAM_RECOVERY_RETRY_COUNT, 3);
        // Defaults are 3 retries every 300. Calling getTransactionDirectory() here creates that
        // directory if needed.
        int recoveryInterval = param.getInt(PARAM_RECOVERY_INTERVAL, 300);
        RecoveryManager rm = new RecoveryManager(getTransactionDirectory(), recoveryCount, recoveryInterval);
        rm.setMailNotify(param.getBoolean(PARAM_RECOVERY_MAIL_NOTIFY, true));
        rm.setMailSettingsFile("sysmail.properties");
        initRecoveryManager(rm);
        try {
            // Server name and id come from this manager, so getServerName() and getServerId()
            // depend on this step succeeding.
            initServerInformationManger();
        } catch (IOException e) {
            throw new EngineFatalError(e.getMessage());
        }
        try {
            initCheckPointManager();
        } catch (IOException e) {
            throw new EngineFatalError(e.getMessage());
        }
        // 기동 시 Flow Builder 스트림 로그는 모두 삭제한다.
        try {
            // Failing to delete stream logs is logged and does not stop startup.
            boolean deleted = FbLogFileDeleter.deleteAllFbStreamLogs();
            if (deleted) {
                log.info(207);
            }
        } catch (IOException e) {
            log.info(208, e);
        }
        // 기동 완료
        log.info(2);
        // Logs the time taken by init() in milliseconds, measured from t.
        log.debug(903, Long.toString(System.currentTimeMillis() - t));
        // Parameter 제거
        _param = null;
    }
    
    @Override
    public void term() {
        // Triggers are stopped before the superclass shuts down the shared managers.
        _triggerManager.term();
        super.term();
        log.info(3);
    }
    
    @Override
    public String getServerName() {
        return getServerInformationManger().getServerName();
    }
    
    @Override
    public String getServerId() {
        return getServerInformationManger().getServerId();
    }
    
    @Override
    public String getServiceName() {
        // The service name is the id of the framework's processes manager, not the server name.
        return Main.getInstance().getProcessesManager().getID();
    }
    
    @Override
    public TriggerManager getTriggerManager() {
        return _triggerManager;
    }
    
    @Override
    public String getConfPath() {
        return PathManager.getDataConfPath();
    }
    
    @Override
    public String getServicePath() {
        return PathManager.getDataDirSystemPath();
    }
    
    @Override
    public SchedulerClient getSchedulerClient() {
        // Returns a new client on every call.
        return new ExternalSchedulerClient();
    }
    
    @Override
    public String getRestUrl() {
        return _restUrl;
    }
    
    @Override
    public EntityResolver getEntityResolver() {
        // Before init() sets the schema path there is no resolver; after that, each call builds a
        // new resolver over the same directory.
        if (_systemSchemaPath == null) { return null; }
        return new DirectoryEntityResolver(
            new File(PathManager.getDataDirSystemPath(), _systemSchemaPath));
    }
    
    @Override
    public File getDTDDirectory() {
        return new File(PathManager.getDataDirSystemPath(), _systemSchemaPath);
    }
    
    @Override
    public File getTransactionDirectory() {
        // The path is dataDir/data/transaction. mkdirs() does nothing if the directory already
        // exists, and its result is not checked.
        if (_transactionDir == null) {
            _transactionDir = new File(PathManager.getDataDirPath() + File.separator +
                "data" + File.separator + "transaction");
            _transactionDir.mkdirs();
        }
        return _transactionDir;
    }
    
    @Override
    public JarManager getJarManager() {
        // A new manager is built on each call, scanning the system library's components directory
        // and then the component library directory.
        JarManager jm = new JarManager();
        // System library
        jm.addTargetDirectory(new File(PathManager.getSystemLibraryPath() +
            PathManager.separator + "components"));
        // Component library
        jm.addTargetDirectory(new File(PathManager.getComponentLibraryPath()));
        return jm;
    }
    
    /**
     * AAC 초기화.
     */
    @Override
    public void clearAAC() {
        // The AAC client cache is cleared first, then the connection manager's AAC state, and then
        // the super user is fetched again with the stored credentials.
        getAACClient().clear();
        getConnectionManager().clearAAC();
        // 최고 관리자 계정 재생성
        try {
            String username = _superUserName;
            Password password = _superUserPassword;
            // If the lookup throws, the error is only logged and _asu keeps its previous value;
            // the clears below still run.
            _asu = getAACClient().getUser(username, password);
        } catch (AACException e) {
            log.error(e.getMessage());
        }
        getProjectCache().clear();
        getFunctionLibManager().clear();
        
        HttpManager.clear();
        log.info(205);
    }
    
    private AACClient createInternalAACClient() {
        // A running AACService is used if one exists; otherwise a FileRealm under dataDir/data/aac
        // is used.
        AACService aac = AACServiceInstance.get();
        if (aac != null) {
           return new InternalAACClient(aac);
        } else {
           String path = PathManager.getDataDirPath() + File.separator +
                         "data" + File.separator + "aac";
           return new InternalAACClient(new FileRealm(path, "a"));
        }
    }
    
    /**
     * The lifetime comes from AAC_CACHE_TIME in init(), 900 by default.
     */
    private static AACClient createExternalAACClient(long lifetime) {
        return new ExternalAACClient(lifetime);
    }

}
