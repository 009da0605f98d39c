package com.pelvonia.asteria.flowengine2;

import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.GeneralConnectionManager;
import com.pelvonia.asteria.connection.xa.XADataSourceManager;
import com.pelvonia.asteria.definition.DefinitionException;
import com.pelvonia.asteria.definition.StructFactory;
import com.pelvonia.asteria.flowengine2.connection.ConnectionInfo;
import com.pelvonia.asteria.flowengine2.connection.FlowConnectionFactory;
import com.pelvonia.asteria.flowengine2.framework.RunningStatusManager;
import com.pelvonia.asteria.flowengine2.jar.JarManager;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerClient;
import com.pelvonia.asteria.flowengine2.storage.MemoryProjectManager;
import com.pelvonia.asteria.flowengine2.storage.ProjectCache;
import com.pelvonia.asteria.flowengine2.transaction.RecoveryManager;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerManager;
import com.pelvonia.asteria.security.aac.MemoryRealm;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.security.aac.client.InternalAACClient;
import com.pelvonia.asteria.util.MapWrapper;
import com.pelvonia.asteria.util.network.SSLManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.xml.sax.EntityResolver;

public class ClientEngine extends EngineImpl {

	public static final String PARAM_JARFILE_DIR = "JARFILE_DIR";
	public static final String PARAM_TRANSACTION_DIR = "TRANSACTION_DIR";
	public static final String PARAM_CONNECTION_DIR = "CONNECTION_DIR";
	public static final String PARAM_AAC_HOME = "AAC_HOME";
	public static final String PARAM_SERVICE_PATH = "SERVICE_PATH";

	private Map _param;
    private File _jarfileDir = null;
    private File _transactionDir = null;
    private String _servicePath;

	public ClientEngine(Map param) {
		super();

		_param = param;
	}

	/**
	 * The service path is resolved before super.init() because EngineImpl.init() calls
	 * getConfPath(), which is built from getServicePath().
	 */
	public void init() {

	    MapWrapper mw = new MapWrapper(_param);
	    _servicePath = mw.getString(PARAM_SERVICE_PATH);
	    if (_servicePath == null) {
	        try {
                _servicePath = new File(".").getCanonicalPath();
            } catch (IOException e) {
            }
	    }

		super.init();

		String s;

		s = mw.getString(PARAM_JARFILE_DIR);
		if (s != null) {
			_jarfileDir = new File(s);
		}

		// A relative value such as the default "transaction" is resolved against the process
		// working directory.
		s = mw.getString(PARAM_TRANSACTION_DIR, "transaction");
		_transactionDir = new File(s);

		AACClient aac;
		try {
		    s = mw.getString(PARAM_AAC_HOME, "home");
		    aac = new InternalAACClient(new MemoryRealm(), s);

		    // initAACClient stores the client before looking up the user, so if getUser throws,
		    // getAACClient() still returns this client while the super user stays unset.
		    initAACClient(aac, "/asu", new Password("".toCharArray()));
		    // the SSL manager on the local root group, as the monitor sets it up for its own realm:
		    // connections' socket factories come from it
		    SSLManager.initialize(aac.getGroup(getSuperUser(), "/"), getSuperUser());
		} catch (AACException e) {
		}


		// The defaults are observe 60 and lifetime 1800. The AAC client passed here is whatever
		// initAACClient stored, if anything.
		initSessionManager(
			mw.getLong(PARAM_SESSION_OBSERVE, 60),
			mw.getLong(PARAM_SESSION_TIMEOUT, 1800),
			getAACClient());


		// CONNECTION_DIR defaults to the conf path, and both xafactory.properties and
		// connectionentry.xconf are read from this one directory; a missing xafactory.properties
		// leaves the manager without factories.
		s = mw.getString(PARAM_CONNECTION_DIR,getConfPath());
		XADataSourceManager xadsm = new XADataSourceManager(new File(s, "xafactory.properties"));
		XADataSourceManager.setInstance(xadsm);
		log.debug(xadsm.toString());

		ConnectionManager.setLogger(new Logger("com.pelvonia.asteria.flow.ConnectionManager", ConnectionInfo.getInstance()));

		try {
			File connectionDir = new File(s);
			File connectionEntryFile = new File(s, "connectionentry.xconf");
			// Without connectionentry.xconf in that directory, the shipped copy is read by its resource name.
			boolean shipped = !connectionEntryFile.exists();
			ConnectionManager.setConnectionEntryFactory(shipped ? new StructFactory(ConnectionManager.CONNECTION_ENTRY_CONF_NAME) : new StructFactory(connectionEntryFile));
			FlowConnectionFactory fcf = shipped ? new FlowConnectionFactory() : new FlowConnectionFactory(connectionEntryFile);
			// The components, functions and connection types come from the jars that
			// getJarManager() finds in JARFILE_DIR, which is read above.
			initializeWithFlowComponentJarFile(fcf);

			// On IOException or DefinitionException no connection manager is set, so
			// getConnectionManager() returns null and term() skips it. The defaults are pool time
			// 7200, pool size 20, observe 300 and reuse count 100.
			initConnectionManager(
                    new GeneralConnectionManager(fcf, connectionDir),
					mw.getInt(PARAM_CONNECTION_POOL_TIME, 7200),
					mw.getInt(PARAM_CONNECTION_POOL_SIZE, 20),
					mw.getInt(PARAM_CONNECTION_OBSERVE, 300),
					mw.getInt(PARAM_CONNECTION_REUSE_COUNT, 100));
		} catch (IOException e) {
		    log.error(e);
		} catch (DefinitionException e) {
        	log.error(e);
        }

		initJdbcNames(mw.getString(PARAM_JDBC_FORWARD_ONLY));

		initProjectManager(new MemoryProjectManager());

		initProjectCache(new ProjectCache(mw.getInt(PARAM_PROJECT_CACHE_SIZE, 10)));

		// This depends on _transactionDir, which is assigned earlier in this method.
		initRecoveryManager(new RecoveryManager(getTransactionDirectory()));
		// Parameters are read only during init. After this point the map is no longer referenced.
		_param = null;

		// status manager
		new RunningStatusManager();

		// Flows run here without an accepter, so the queue a finished request leaves is made here.
		if (!getRequestQueueManager().isReady(DEFAULT_REQUEST_QUEUE))
			getRequestQueueManager().initRequestQueue(DEFAULT_REQUEST_QUEUE);
	}

    /**
     * サーバー名は用意されていません。
     * @return null を返します。
     */
    public String getServerName() {
        return null;
    }

    /**
     * REST サービスは用意されていません。
     * @return null を返します。
     */
    public String getRestUrl() {
        return null;
    }

    /**
     * サーバー識別子は用意されていません。
     * @return null を返します。
     */
    public String getServerId() {
        return null;
    }

    /**
     * サービス名を取得します。
     * サービス名は製品で使われるサービスの表示名で、"ASTERIA FlowService"になります。
     * @return サービス名
     */
	public String getServiceName() {
		return "ASTERIA FlowService";
	}

	/**
	 * Jarマネージャのインスタンスを取得します。
	 * @return Jarマネージャ
	 */
	public JarManager getJarManager() {
		// A new JarManager is built on every call. Without JARFILE_DIR it has no target directory.
		JarManager jm = new JarManager();
		if (_jarfileDir != null) {
			jm.addTargetDirectory(_jarfileDir);
		}
		return jm;
	}

	/**
	 * トランザクションのファイルを置くディレクトリを取得します。
	 * @return トランザクションのファイルを置くディレクトリ
	 */
	public File getTransactionDirectory() {
		return _transactionDir;
	}

	/**
	 * トリガマネージャは用意されていません。
	 * @return null を返します。
	 */
	public TriggerManager getTriggerManager() {
		return null;
	}

	/**
	 * 用意されていません。
	 * @return null を返します。
	 */
	public EntityResolver getEntityResolver() {
		return null;
	}

	/**
	 * 用意されていません。
	 * @return null を返します。
	 */
	public File getDTDDirectory() {
		return null;
	}

	/**
	 * 用意されていません。
	 * @return null を返します。
	 */
	public String getSoapURL() {
		return null;
	}

	/**
	 * 用意されていません。
	 * @return null を返します。
	 */
	public SchedulerClient getSchedulerClient() {
		return null;
	}

	/**
	 * 何もしません。
	 */
	public void clearAAC() {
	}

    public String getServicePath() {
        return _servicePath;
    }

    public String getConfPath() {
        // For example, a service path of /opt/svc gives /opt/svc/conf.
        return getServicePath()+ File.separator +"conf";
    }
}
