/*
 * Holds the engine-wide services: component, function, external-variable, parallel, session,
 * connection, project, recovery and checkpoint managers, plus the AAC client. It exposes them
 * through getters, while a concrete subclass supplies names, paths, the scheduler client, JAR
 * manager and DTD resolution. The subclass wires most services through the protected init methods,
 * several of which call init on the manager at once. initCheckPointManager reads the system
 * connection manager, so initConnectionManager and setCheckPointManager must run before it.
 * initializeWithFlowComponentJarFile loads connection, component and function definitions from
 * each listed JAR, and term releases registered finalizers before stopping each service that was
 * set.
 */
package com.pelvonia.asteria.flowengine2;

import com.pelvonia.asteria.connection.ConnectionCloser;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.GeneralConnectionManager;
import com.pelvonia.asteria.definition.DefinitionException;
import com.pelvonia.asteria.definition.Struct;
import com.pelvonia.asteria.definition.StructFactory;
import com.pelvonia.asteria.flowengine2.checkpoint.CheckPointManager;
import com.pelvonia.asteria.flowengine2.connection.FlowConnectionFactory;
import com.pelvonia.asteria.flowengine2.execute.Finalizer;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariablesManager;
import com.pelvonia.asteria.flowengine2.framework.RequestQueue;
import com.pelvonia.asteria.flowengine2.framework.RequestQueueManager;
import com.pelvonia.asteria.flowengine2.parallel.ParallelManager;
import com.pelvonia.asteria.flowengine2.framework.RunningStatusManager;
import com.pelvonia.asteria.flowengine2.funclib.FunctionLibManager;
import com.pelvonia.asteria.flowengine2.jar.FlowJarFile;
import com.pelvonia.asteria.flowengine2.jar.JarManager;
import com.pelvonia.asteria.flowengine2.log.DefinitionListenerForLogEx;
import com.pelvonia.asteria.flowengine2.log.LogConnectionManager;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowengine2.schedule.Holiday;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerClient;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerException;
import com.pelvonia.asteria.flowengine2.server.ServerInformationManager;
import com.pelvonia.asteria.flowengine2.session.FlowSessionManager;
import com.pelvonia.asteria.flowengine2.storage.ComponentManager;
import com.pelvonia.asteria.flowengine2.storage.ProjectCache;
import com.pelvonia.asteria.flowengine2.storage.ProjectManager;
import com.pelvonia.asteria.flowengine2.transaction.RecoveryManager;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerManager;
import com.pelvonia.asteria.flowlibrary2.mapper.FunctionManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.logsetting.DefinitionListenerForLog;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;

/**
 * 流程引擎实现类.
 */
public abstract class EngineImpl {

/**
 * 参数 - 用户名.
 */
public static final String PARAM_USERNAME                  = "USERNAME";

/**
 * 参数 - 口令.
 */
public static final String PARAM_PASSWORD                  = "PASSWORD";

/**
 * 参数 - 项目缓存大小.
 */
public static final String PARAM_PROJECT_CACHE_SIZE        = "PROJECT_CACHE_SIZE";

/**
 * 参数 - 会话生命期.
 */
public static final String PARAM_SESSION_TIMEOUT           = "SESSION_TIMEOUT";

/**
 * 参数 - 连接池大小.
 */
public static final String PARAM_CONNECTION_POOL_SIZE      = "CONNECTION_POOL_SIZE";

/**
 * 参数 - 连接池监视时间.
 */
public static final String PARAM_CONNECTION_POOL_TIME      = "CONNECTION_POOL_TIME";

/**
 * 参数 - AAC监视时间.
 */
public static final String PARAM_AAC_CACHE_TIME            = "AAC_CACHE_TIME";

/**
 * 参数 - REST服务端口.
 */
public static final String PARAM_REST_PORT                 = "REST_PORT";

/**
 * 参数 - DTD路径.
 */
public static final String PARAM_DTD_FILE_PATH             = "DTD_FILE_PATH";

/**
 * 参数 - 跟踪模板.
 */
public static final String PARAM_TRACE_TEMPLATE            = "TRACE_TEMPLATE";

/**
 * 参数 - 信封跟踪模板.
 */
public static final String PARAM_TRACE_ENVELOPE_TEMPLATE   = "TRACE_ENVELOPE_TEMPLATE";

/**
 * 参数 - 跟踪模板编码.
 */
public static final String PARAM_TRACE_TEMPLATE_ENCODING   = "TRACE_TEMPLATE_ENCODING";

/**
 * 参数 - 会话监视时间.
 */
public static final String PARAM_SESSION_OBSERVE           = "SESSION_OBSERVE";

/**
 * 参数 - 连接监视时间.
 */
public static final String PARAM_CONNECTION_OBSERVE        = "CONNECTION_OBSERVE";

/**
 * 参数 - AAC.
 */
public static final String PARAM_AAC                       = "AAC";

/**
 * 参数 - DOM库.
 */
public static final String PARAM_DOM_LIBRARY               = "DOM_LIBRARY";

/**
 * 参数 - XSLT库.
 */
public static final String PARAM_XSLT_LIBRARY              = "XSLT_LIBRARY";

/**
 * 参数 - JDBC_FORWARD_ONLY.
 */
public static final String PARAM_JDBC_FORWARD_ONLY         = "JDBC_FORWARD_ONLY";

/**
 * 参数 - CONNECTION_REUSE_COUNT
 */
public static final String PARAM_CONNECTION_REUSE_COUNT    = "CONNECTION_REUSE_COUNT";

/**
 * 参数 - TRIGGER_CHECK_INTERVAL
 */
public static final String PARAM_TRIGGER_CHECK_INTERVAL    = "TRIGGER_CHECK_INTERVAL";

/**
 * 参数 - REQUEST_QUEUE_NAME
 */
public static final String PARAM_REQUEST_QUEUE_NAME        = "REQUEST_QUEUE_NAME";

/**
 * 缺省请求队列.
 */
public static final RequestQueue.TYPE DEFAULT_REQUEST_QUEUE = RequestQueue.TYPE.DEFAULT;

////////// 资源名字 //////////////////////////////////////////////

/**
 * 名字 - 编码表配置信息.
 */
private static final String FLOW_SERVICE_CONF_ENCODING_MAP_XCONF = "FLOW_SERVICE_CONF_ENCODING_MAP_XCONF";

//////////日志//////////////////////////////////////////////////

/**
 * 日志.
 */
protected static final Logger log = new Logger("com.pelvonia.asteria.flow.FlowEngine",
                                                EngineInfo.getInstance());

////////// 引擎使用的服务 /////////////////////////////////////////////

/**
 * 构件管理器.
 */
private ComponentManager _componentManager = new ComponentManager();

/**
 * 函数管理器.
 */
private FunctionManager _functionManager = new FunctionManager();

/**
 * 函数库管理器.
 */
private FunctionLibManager _functionLibManager = new FunctionLibManager();

/**
 * 外部变量管理器.
 */
private ExternalVariablesManager  _exvarManager = new ExternalVariablesManager();

/**
 * 请求队列管理器.
 */
private RequestQueueManager _requestQueueManager = RequestQueueManager.getInstance();

/**
 * Manager of the workers that run child flows in parallel.
 */
private ParallelManager _parallelManager = new ParallelManager();

/**
 * AAC客户端.
 */
private AACClient _aacClient;

/**
 * 管理员.
 */
protected User _asu;

/**
 * 会话管理器.
 */
private FlowSessionManager _sessionManager;

/**
 * 连接管理器.
 */
private GeneralConnectionManager _connectionManager;

/**
 * 连接关闭器.
 */
private ConnectionCloser _connectionCloser;

/**
 * 项目管理器.
 */
private ProjectManager _projectManager;

/**
 * 项目缓存.
 */
private ProjectCache _projectCache;

/**
 * 恢复管理器.
 */
private RecoveryManager _recoveryManager;

/**
 * 检查点管理器.
 */
private CheckPointManager _checkPointManager;

/**
 * 系统信息管理器.
 */
private ServerInformationManager _serverInformationManager;

/**
 * 不允许滚动的JDBC驱动名集合.
 */
private HashSet<String> _jdbcSet = null;

/**
 * 缓存着的Holiday对象的键表.
 */
private Map<String, Holiday> _holidayMap = new Hashtable<String, Holiday>();

/**
 * 释放资源.
 */
private List<Finalizer> _finalizerList = Collections.synchronizedList(new ArrayList<Finalizer>());

//////////////////////////////////////////////////////////////////////

/**
 * 构造函数.
 */
protected EngineImpl()
{
}

//////////////////////////////////////////////////////////////////////
// 获得过程服务 - 引擎各部件
//////////////////////////////////////////////////////////////////////

/**
 * 取得构件管理器.
 */
public ComponentManager getComponentManager()
{
  return _componentManager;
}

/**
 * 取得函数管理器.
 */
public FunctionManager getFunctionManager()
{
  return _functionManager;
}

/**
 * 取得函数库管理器.
 */
public FunctionLibManager getFunctionLibManager()
{
  return _functionLibManager;
}

/**
 * 取得外部变量管理器.
 */
public ExternalVariablesManager getExternalVariablesManager()
{
  return _exvarManager;
}

/**
 * 取得项目缓存.
 */
public ProjectCache getProjectCache()
{
  // Stays null until initProjectCache is called; unlike the project manager, the cache gets no
  // init call here.
  return _projectCache;
}

/**
 * 初始化项目缓存.
 */
protected void initProjectCache(ProjectCache pc)
{
  _projectCache = pc;
}

/**
 * 取得项目管理器.
 */
public ProjectManager getProjectManager()
{
  return _projectManager;
}

/**
 * 初始化项目管理器.
 */
protected void initProjectManager(ProjectManager pm)
{
  // The field is assigned before pm.init() runs, so getProjectManager returns the manager even if
  // its init throws.
  _projectManager = pm;
  pm.init();
}

/**
 * 取得恢复管理器.
 */
public RecoveryManager getRecoveryManager()
{
  return _recoveryManager;
}

/**
 * 初始化恢复管理器.
 */
protected void initRecoveryManager(RecoveryManager rm)
{
  _recoveryManager = rm;
  // Initialized through the field just assigned; term later calls term on this same object when it
  // is non-null.
  _recoveryManager.init();
}

/**
 * 取得检查点管理器.
 */
public CheckPointManager getCheckPointManager()
{
  return _checkPointManager;
}

protected void setCheckPointManager(CheckPointManager cpm)
{
	// Only stores the manager; initCheckPointManager must be called afterwards to start it.
	_checkPointManager = cpm;
}

protected void initCheckPointManager() throws IOException
{
	// Requires setCheckPointManager and initConnectionManager to have run first; otherwise
	// _checkPointManager or getConnectionManager() is null and this throws NullPointerException.
	_checkPointManager.initFromEngine(getConnectionManager().getSystemConnectionManager());
}

/**
 * 取得系统信息管理器.
 * 
 * @return 系统信息管理器.
 */
public ServerInformationManager getServerInformationManger()
{
	// Null until initServerInformationManger has been called.
	return _serverInformationManager;
}

/**
 * 初始化系统信息管理器.
 * 
 * @throws IOException 配置信息读取错误.
 */
protected void initServerInformationManger() throws IOException
{
	// Each call replaces any previous manager with a freshly constructed one.
	_serverInformationManager = new ServerInformationManager();
}

/**
 * 取得AAC客户端.
 */
public AACClient getAACClient()
{
  return _aacClient;
}

/**
 * 初始化AAC客户端.
 */
protected void initAACClient(AACClient ac, String username, Password password)
  throws AACException
{
  // The client is stored before the super-user lookup, so if getUser throws AACException the
  // client is kept but _asu keeps its earlier value, null on a first call.
  _aacClient = ac;
  _asu = ac.getUser(username, password);
}

/**
 * 取得管理员.
 */
public User getSuperUser()
{
  // Null until initAACClient has succeeded; getUser passes this user as the requester for every
  // lookup.
  return _asu;
}

/**
 * 取得请求队列管理器.
 */
public RequestQueueManager getRequestQueueManager()
{
  return _requestQueueManager;
}

/**
 * Returns the manager of the parallel child-flow workers.
 */
public ParallelManager getParallelManager()
{
  return _parallelManager;
}

/**
 * 取得运行状态管理器.
 */
public RunningStatusManager getRunningStatusManager()
{
  // Not held in a field: the process-wide singleton is fetched on each call.
  return RunningStatusManager.getInstance();
}

/**
 * 取得会话管理器.
 */
public FlowSessionManager getSessionManager()
{
  return _sessionManager;
}

/**
 * 初始化会话管理器.
 */
protected void initSessionManager(long observe, long lifetime, AACClient aac)
{
  // Each call builds a new session manager around the observe interval, then applies the default
  // lifetime and the AAC client used to check session users.
  _sessionManager = new FlowSessionManager(observe);
  _sessionManager.setDefaultLifeTime(lifetime);
  _sessionManager.setAACClient(aac);
}

/**
 * 取得连接管理器.
 */
public GeneralConnectionManager getConnectionManager()
{
  return _connectionManager;
}

/**
 * 初始化连接管理器.
 */
protected void initConnectionManager(GeneralConnectionManager cm,
                                     int poolTime, int poolSize, int observe, int reuse)
  throws ResourceNotFoundException
{
  _connectionManager = cm;
  // Pool time, pool size and observe interval go to init; the reuse count is applied separately
  // below, after the log listeners are attached.
  _connectionManager.init(poolTime, poolSize, observe);

  // 添加日志连接管理器监视机制
  LogConnectionManager logConnectionManager = _connectionManager.getLogConnectionManager();
  // The log connection manager is configured and then given a listener, so changes to log
  // connection definitions reach the logging setup.
  DefinitionListenerForLog.configure(logConnectionManager);
  logConnectionManager.addDefinitionListener(new DefinitionListenerForLogEx());
  
  cm.setReuseCount(reuse);

  // 初始化连接关闭器
  _connectionCloser = ConnectionCloser.getInstance();
  // The closer is a shared singleton started here; term stops it after the connection manager.
  _connectionCloser.start();
}

/**
 * 取得连接管理器.
 */
public ConnectionManager getConnectionManager(User user)
  throws ResourceNotFoundException
{
  // Forwards to the per-user manager; throws NullPointerException if initConnectionManager has not
  // run.
  return _connectionManager.getConnectionManager(user);
}

/**
 * 取得Log用ConnectionManager.
 * 
 * @return Log用ConnectionManager.
 */
public LogConnectionManager getLogConnectionManager()
{
	// Also depends on initConnectionManager having stored the general connection manager.
	return _connectionManager.getLogConnectionManager();
}

//////////////////////////////////////////////////////////////////////
// 与流程引擎关联的对象
//////////////////////////////////////////////////////////////////////

/**
 * 取服务名.
 */
public abstract String getServiceName();

/**
 * 取设备名.
 */
public abstract String getServerName();

/**
 * 取设备ID.
 */
public abstract String getServerId();

/**
 * 取触发管理器
 */
public abstract TriggerManager getTriggerManager();

////////// 确定目录 //////////////////////////////////////////////

/**
 * 服务的配置路径.
 */
public abstract String getConfPath();

/**
 * 服务的路径.
 */
public abstract String getServicePath();

//////////////////////////////////////////////////////////////////////

/**
 * 取调度器客户端.
 */
public abstract SchedulerClient getSchedulerClient();

/**
 * 取REST服务URL.
 */
public abstract String getRestUrl();

//////////////////////////////////////////////////////////////////////

/**
 * 取DTD文件解析器.
 */
public abstract EntityResolver getEntityResolver();

/**
 * 取DTD文件所在目录.
 */
public abstract File getDTDDirectory();

 /**
 * トランザクション用ディレクトリ. <BR>
 * 
 * @return トランザクション用ディレクトリ.
 */
public abstract File getTransactionDirectory();

//////////////////////////////////////////////////////////////////////

/**
 * 取JAR文件管理器.
 */
public abstract JarManager getJarManager();

//////////////////////////////////////////////////////////////////////

/**
 * 清空AAC缓存.
 */
public abstract void clearAAC();

/**
 * 从AAC中取得用户.
 */
public User getUser(String username)
  throws AACException
{
  // Null until initAACClient has run, in which case the next line throws NullPointerException.
  AACClient aac = getAACClient();
  // The lookup is made on behalf of the super user obtained at initAACClient.
  return aac.getUser(getSuperUser(), username);
}

/**
 * 通过调度器客户端查找Holiday.
 */
public Holiday getHoliday(String name)
{
  // Hashtable rejects null keys, so a null name throws NullPointerException here before the
  // scheduler is consulted.
  Holiday ret = _holidayMap.get(name);
  // A cached entry is returned without contacting the scheduler again until clearHolidayMap is
  // called.
  if (ret != null) {
    return ret;
  }

  try {
    // With no scheduler client the lookup yields null, which is treated like an unknown name.
    com.pelvonia.asteria.schedule.Holiday h = getSchedulerClient() == null ? null : getSchedulerClient().getHoliday(name);
    // Misses are not cached, so a later call for the same name asks the scheduler again.
    if (h == null) {
      return null;
    }
    // The scheduler's holiday is wrapped in the engine's own Holiday type and cached under the
    // requested name.
    ret = new Holiday(name, h);
    _holidayMap.put(name, ret);
    return ret;
  }
  catch (SchedulerException e) {
    // Scheduler errors are reported to the caller only as null and are not cached.
    return null;
  }
}

/**
 * 清除缓存的Holiday对象.
 */
public void clearHolidayMap()
{
  // Forces the next getHoliday for every name to query the scheduler again.
  _holidayMap.clear();
}

//////////////////////////////////////////////////////////////////////

/**
 * 检查JDBC是否允许多次翻页.<br>
 *
 * @param name JDBC连接名.<br>
 * @return false 不允许
 */
public boolean canScrollJDBCDriver(String name)
{
  // With no list configured, every JDBC name may scroll.
  if (_jdbcSet == null) {
    return true;
  }
  // Example: after initJdbcNames("a;b"), canScrollJDBCDriver("b") is false and
  // canScrollJDBCDriver("c") is true.
  return !_jdbcSet.contains(name);
}

//////////////////////////////////////////////////////////////////////
// 过程
//////////////////////////////////////////////////////////////////////

/**
 * 初始化（构件库依赖的）.<br>
 *
 * 加载JAR文件中的XCN,XSC,XMF定义.<br>
 */
protected void initializeWithFlowComponentJarFile(FlowConnectionFactory flowConnectionFactory) {

  /* 读取JAR文件 */
  JarManager jm = this.getJarManager();

  // Each file listed by the JAR manager is opened in turn and closed by try-with-resources at the
  // end of its iteration.
  File[] jars = jm.getFileList();
  for (int i = 0 ; i < jars.length ; i++ ) {

    // An IOException on one JAR is logged and the loop continues with the next file.
    try (FlowJarFile jf = new FlowJarFile(jars[i])) {

      /* 加载连接的定义 */
      JarEntry xcn = jf.getXCNEntry();
      // A bad XCN entry is logged, and the component and function definitions of the same JAR are
      // still loaded.
      if (xcn != null) {
        try {
          addConnectionTypeFromXCN(jf.getDocument(xcn), jf.getName(), flowConnectionFactory);
        }
        catch (DefinitionException e) { // 连接的定义无法读取.
          log.error(e);
        }
        catch (ProcessorException e) { // 连接的定义无法读取.
          log.error(e);
        }
      }

      /* 加载构件的定义 */
      JarEntry xsc = jf.getXSCEntry();
      if (xsc != null) {
        try {
          // Component definitions are registered under the JAR's name; a parse failure affects
          // only this entry.
          this.getComponentManager().loadComponentDefine(jf.getDocument(xsc), jf.getName());
        }
        catch (ProcessorException e) { // 构件定义无法读取.
          log.error(e);
        }
      }

      /* 加载函数的定义 */
      JarEntry xmf = jf.getXMFEntry();
      if (xmf != null) {
        try {
          // Function definitions follow the same pattern, with failures logged and skipped.
          this.getFunctionManager().loadFunctionDefine(jf.getDocument(xmf), jf.getName());
        }
        catch (ProcessorException e) { // 函数定义无法读取.
          log.error(e);
        }
      }
    }
    catch (IOException e) { // 读取JAR错误.
      log.error(e);
    }
  }
}

/**
 * 加载连接的定义.
 *
 * @param doc JAR文件中的XCN文件.<br>
 * @param filename 文件名.<br>
 *
 * @throws DefinitionException 连接无法读取.
 */
public void addConnectionTypeFromXCN(Document doc, String filename
                                                 , FlowConnectionFactory flowConnectionFactory)
  throws DefinitionException {

  // Only direct children of the root element are examined; text, comment and nested nodes are
  // skipped.
  Element root = doc.getDocumentElement();
  Node node = root.getFirstChild();

  StructFactory entryFactory = ConnectionManager.getConnectionEntryFactory();

  for ( ; node != null ; node = node.getNextSibling()) {

    // Only element children named Connection are processed.
    if (node.getNodeType()   == Node.ELEMENT_NODE &&
        node.getLocalName().equals("Connection")  ) {

      Element element = (Element )node;

      // Each Connection element supplies three attributes: the type name, the connection class and
      // the entry class.
      String name = element.getAttribute("name");
      String connectionClassName = element.getAttribute("class");
      String entryClassName = element.getAttribute("entry");

      // The type is registered before the entry class is resolved, so if resolution fails the type
      // stays registered and the thrown DefinitionException stops the remaining Connection
      // elements of this document.
      flowConnectionFactory.registerConnectionType(name, connectionClassName);

      try {
        // The entry class must be loadable and a subclass of Struct; asSubclass throws
        // ClassCastException otherwise, and both failures are wrapped as DefinitionException.
        entryFactory.addMapType(name, Class.forName(entryClassName).asSubclass(Struct.class));
      }
      catch (ClassNotFoundException e) {
        throw new DefinitionException(e);
      }
      catch (ClassCastException e) {
        throw new DefinitionException(e);
      }
    }
  }
}

////////// 取得初始化参数 ////////////////////////////////////////////

/**
 * 设定不允许滚动的JDBC驱动名.
 *
 * @param jdbcNames 用';'分割的JDBC驱动名.<br>
 */
protected void initJdbcNames(String jdbcNames) {

  // A null argument leaves _jdbcSet as it was, so with no earlier call every driver may still
  // scroll.
  if (jdbcNames == null)  {
    return;
  }

  // Each call replaces the set instead of adding to it.
  _jdbcSet = new HashSet<String>();

  // StringTokenizer skips empty tokens: "a;;b" yields {a, b}, and an empty string yields an empty
  // set, under which every name may scroll.
  StringTokenizer st = new StringTokenizer(jdbcNames, ";");
  while (st.hasMoreTokens()) {
    String s = st.nextToken();
    _jdbcSet.add(s);
  }
}

//////////////////////////////////////////////////////////////////////

/**
 * 添加 Finalizer.
 * 
 * @param finalizer .
 */
public void addFinalizer(Finalizer finalizer)
{
  // The explicit lock makes the contains-then-add pair atomic, since the synchronized list locks
  // only each call by itself; an equal finalizer already present is not added again.
  synchronized (_finalizerList) {
    if (!_finalizerList.contains(finalizer)) {
      _finalizerList.add(finalizer);
    }
  }
}

//////////////////////////////////////////////////////////////////////

/**
 * 初始化.
 */
public void init()
{
  // Sets a JVM-wide system property that selects the commons-logging Log implementation class.
  System.setProperty(
    "org.apache.commons.logging.Log",
    "com.pelvonia.asteria.log.commonslogging.LoggerWrapper");

  // Loads the encoding table configuration from the named resource.
  new EncodingManager().init(FLOW_SERVICE_CONF_ENCODING_MAP_XCONF);
}

/**
 * 结束引擎.
 */
public void term()
{
  // Iterating a synchronized list requires holding its lock; finalizers are released in the order
  // they were added, and the list is not cleared.
  synchronized (_finalizerList) {

    Iterator<Finalizer> it = _finalizerList.iterator();
    while (it.hasNext()) {
      // An exception from release propagates out of term and skips all later shutdown steps.
      it.next().release();
    }
  }

  // The parallel manager is created with the object, so it needs no null check, unlike the
  // services below.
  _parallelManager.term();

  // Each later service is stopped only if its init or set method ran, in this order: checkpoint,
  // recovery, project, connections, closer, sessions and AAC client.
  if (_checkPointManager != null) {
    _checkPointManager.term();
  }

  if (_recoveryManager != null) {
    _recoveryManager.term();
  }

  if (_projectManager != null) {
    _projectManager.term();
  }

  if (_connectionManager != null) {
    _connectionManager.term();
  }

  if (_connectionCloser != null) {
    _connectionCloser.term();
  }

  if (_sessionManager != null) {
    _sessionManager.term();
  }

  if (_aacClient != null) {
    // The AAC client is terminated last, after the session manager that was given it.
    _aacClient.terminate();
  }
}

}
