/*
 * Static entry point to a single EngineImpl that the rest of the program reaches through class
 * methods. init and term are reference-counted: only the first init runs the version upgrade,
 * stores the impl and calls its init, while later calls only raise the count. term lowers the
 * count and calls the impl's term only once the count falls to zero or below, then drops the impl.
 * Nearly every other method forwards to the stored impl; the exceptions are getLogger,
 * getAdminPortFromIFX, getProxyInfo and getLock, which work without it.
 */
package com.pelvonia.asteria.flowengine2;

import com.pelvonia.asteria.flowengine2.parallel.ParallelManager;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.GeneralConnectionManager;
import com.pelvonia.asteria.connection.ProxyInfo;
import com.pelvonia.asteria.flowengine2.checkpoint.CheckPointManager;
import com.pelvonia.asteria.flowengine2.execute.Finalizer;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariablesManager;
import com.pelvonia.asteria.flowengine2.framework.RequestQueueManager;
import com.pelvonia.asteria.flowengine2.framework.RunningStatusManager;
import com.pelvonia.asteria.flowengine2.funclib.FunctionLibManager;
import com.pelvonia.asteria.flowengine2.jar.JarManager;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.schedule.Holiday;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerClient;
import com.pelvonia.asteria.flowengine2.server.ServerInformationManager;
import com.pelvonia.asteria.flowengine2.session.FlowSessionManager;
import com.pelvonia.asteria.flowengine2.storage.ComponentManager;
import com.pelvonia.asteria.flowengine2.storage.ProjectCache;
import com.pelvonia.asteria.flowengine2.storage.ProjectManager;
import com.pelvonia.asteria.flowengine2.transaction.RecoveryManager;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerManager;
import com.pelvonia.asteria.flowengine2.upgrade.VersionUpgradeManagerForServer;
import com.pelvonia.asteria.flowlibrary2.mapper.FunctionManager;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.network.ProxyManager;
import com.pelvonia.asteria.util.xml.XPathUtil;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.NamespaceProvider;

import java.io.File;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;

/**
 * 流程引擎.
 * <br>
 */
public class FlowEngine {

////////// ivar //////////////////////////////////////////////

/**
 * 引擎的实例.
 */
private static EngineImpl _impl = null;

/**
 * 初始化次数.
 */
private static int _counter = 0;

////////// 资源名字 //////////////////////////////////////////////

/**
 * 名字 - 服务配置信息.
 */
private static final String FLOW_SERVICE_CONF_FLOWSERVICE_IFX = "FLOW_SERVICE_CONF_FLOWSERVICE_IFX";

//////////////////////////////////////////////////////////////////////

private FlowEngine()
{
  // nop
}

/**
 * 初始化.
 */
public static synchronized void init(EngineImpl impl)
{
  // Second and later calls only count; the impl they pass is ignored.
  _counter++;
  if (_counter > 1) {
    return;
  }

  // An impl left behind when the count was already back to zero, for example after impl.term threw
  // during term, makes a new first init fail.
  if (_impl != null) {
    throw new IllegalStateException();
  }

  // The upgrade runs before the impl is stored, while isInitialized() is still false; it logs
  // through the static logger, which needs no impl.
  ExecuteVersionUpgradeTask();

  // The impl is stored before its init runs, so code called during impl.init can reach it through
  // these static methods.
  _impl = impl;
  impl.init();
}

/**
 *バージョン更新処理を実行する.
 */
public static synchronized void ExecuteVersionUpgradeTask()
{
  // The single argument is the parent of the install directory, formed by appending "..".
  String [] args = { PathManager.getInstallPath() + PathManager.separator + ".." };
  VersionUpgradeManagerForServer versionUpgradeManager = null;
  versionUpgradeManager = new VersionUpgradeManagerForServer(args);
  versionUpgradeManager.setLogger(FlowEngine.getLogger());
  versionUpgradeManager.execute();
}

/**
 * 清空引擎.
 */
public static synchronized void term()
{
  // Balanced init/term pairs are needed: only the call that brings the count to zero or below
  // shuts the engine down.
  _counter--;
  if (_counter > 0) {
    return;
  }

  if (_impl != null) {
    _impl.term();
    // After this, isInitialized() returns false and the forwarding getters throw
    // NullPointerException.
    _impl = null;
  }
}

/**
 * 检查引擎是否已经初始化.
 *
 * @return true 引擎已经初始化.
 */
public static boolean isInitialized()
{
  return _impl != null;
}

//////////////////////////////////////////////////////////////////////

/**
 * 取工作日志器.
 */
public static Logger getLogger()
{
  // The logger is static in EngineImpl, so it works before init and after term.
  return EngineImpl.log;
}

/**
 * 取服务名.
 */
public static String getServiceName()
{
  // This and the other forwarding methods dereference _impl directly and throw
  // NullPointerException before the first init or after the last term.
  return _impl.getServiceName();
}

/**
 * 取设备名.
 */
public static String getServerName()
{
  return _impl.getServerName();
}

/**
 * 取设备ID.
 */
public static String getServerId()
{
  return _impl.getServerId();
}

/**
 * 取组件管理器.
 */
public static ComponentManager getComponentManager()
{
  return _impl.getComponentManager();
}

/**
 * 取函数管理器.
 */
public static FunctionManager getFunctionManager()
{
  return _impl.getFunctionManager();
}

/**
 * Function库管理器.
 */
public static FunctionLibManager getFunctionLibManager()
{
return _impl.getFunctionLibManager();
}

/**
 * 取外部变量管理器.
 */
public static ExternalVariablesManager getExternalVariablesManager()
{
  return _impl.getExternalVariablesManager();
}

/**
 * 取项目缓存.
 */
public static ProjectCache getProjectCache()
{
  return _impl.getProjectCache();
}

/**
 * 取项目管理器.
 */
public static ProjectManager getProjectManager()
{
  return _impl.getProjectManager();
}

/**
 * 取触发器管理器.
 */
public static TriggerManager getTriggerManager()
{
  return _impl.getTriggerManager();
}

/**
 * 取会话管理器.
 */
public static FlowSessionManager getSessionManager()
{
  return _impl.getSessionManager();
}

/**
 * 取连接管理器.
 */
public static ConnectionManager getConnectionManager(User user)
  throws ResourceNotFoundException
{
  // Throws ResourceNotFoundException when the impl cannot supply a manager for this user.
  return _impl.getConnectionManager(user);
}

/**
 * 取连接管理器.
 */
public static GeneralConnectionManager getConnectionManager()
{
  return _impl.getConnectionManager();
}

/**
 * 得到运行状态管理器.
 */
public static RunningStatusManager getRunningStatusManager()
{
  return _impl.getRunningStatusManager();
}

/**
 * 取恢复管理器.
 */
public static RecoveryManager getRecoveryManager()
{
  return _impl.getRecoveryManager();
}

/**
 * 取检查点管理器.
 */
public static CheckPointManager getCheckPointManager()
{
  return _impl.getCheckPointManager();
}

/**
 * 获取服务器信息管理器.
 * 
 * @return 服务器信息管理器.
 */
public static ServerInformationManager getServerInformationManager()
{
	return _impl.getServerInformationManger();
}

/**
 * Returns the manager of the parallel child-flow workers.
 */
public static ParallelManager getParallelManager()
{
  return _impl.getParallelManager();
}

/**
 * 取请求队列管理器.
 */
public static RequestQueueManager getRequestQueueManager()
{
  return _impl.getRequestQueueManager();
}

//////////////////////////////////////////////////////////////////////

/**
 * 服务的配置路径.
 */
public static String getConfPath()
{
  return _impl.getConfPath();
}

/**
 * 服务的路径.
 */
public static String getServicePath()
{
  return _impl.getServicePath();
}

/**
 * 取AAC客户端.
 */
public static AACClient getAACClient()
{
  return _impl.getAACClient();
}

/**
 * 取管理员.
 */
public static User getSuperUser()
{
  return _impl.getSuperUser();
}

//////////////////////////////////////////////////////////////////////

/**
 * 取调度器客户端.
 */
public static SchedulerClient getSchedulerClient()
{
  return _impl.getSchedulerClient();
}

/**
 * 取REST服务URL.
 */
public static String getRestUrl()
{
  return _impl.getRestUrl();
}

//////////////////////////////////////////////////////////////////////

/**
 * 取DTD文件解析器.
 */
public static EntityResolver getEntityResolver()
{
  return _impl.getEntityResolver();
}

/**
 * 取DTD文件所在目录.
 */
public static File getDTDDirectory()
{
  return _impl.getDTDDirectory();
}

/**
 * 取事务所在目录.
 * 
 * @return 事务所在目录.
 */
public static File getTransactionDirectory()
{
  return _impl.getTransactionDirectory();
}

//////////////////////////////////////////////////////////////////////

/**
 * JAR文件管理.
 */
public static JarManager getJarManager()
{
  return _impl.getJarManager();
}

//////////////////////////////////////////////////////////////////////

/**
 * 清空AAC库的缓冲区.
 */
public synchronized static void clearAAC()
{
  // Synchronized on the FlowEngine class, so it cannot run concurrently with init, term or the
  // upgrade task.
  _impl.clearAAC();
}

/**
 * 从AAC（外部库）中取得用户.
 */
public static User getUser(String username)
  throws AACException
{
  return _impl.getUser(username);
}

/**
 * 通过调度器客户端查找Holiday.
 */
public static Holiday getHoliday(String name)
{
  // Results come from the impl's cache, and unknown names or scheduler errors give null.
  return _impl.getHoliday(name);
}

/**
 * 清除缓存的Holiday对象.
 */
public static void clearHolidayMap()
{
  _impl.clearHolidayMap();
}

//////////////////////////////////////////////////////////////////////

/**
 * 检查JDBC是否允许多次翻页.<br>
 *
 * @param name JDBC连接名.<br>
 * @return false 不允许<br>
 */
public static boolean canScrollJDBCDriver(String name)
{
  // True for every name unless the impl was given a list of names that may not scroll.
  return _impl.canScrollJDBCDriver(name);
}

/**
 * 从ifx文件中获取管理端口.<br>
 * @return 管理端口号.<br>
 */
public static int getAdminPortFromIFX() {

	// 包含Admin-HTTPD进程的ifx文件
	final String strProcessSvrConfIfx = FLOW_SERVICE_CONF_FLOWSERVICE_IFX;

	try {
		// 取Admin-HTTPD的Accepter端口.
		ResourceManager manager = ResourceManager.getInstance();
		// The service configuration document is read through the resource manager under its
		// resource name.
		Document doc = manager.getResourceDocument(strProcessSvrConfIfx);

		XPathUtil xpath = XPathUtil.newInstance();
		// Any prefixed name is mapped to the framework namespace whatever its prefix, and an
		// unprefixed name gets no namespace.
		xpath.setNamespaceProvider(new NamespaceProvider() {
			@Override
			public boolean expandQName(String strQName, Name pairQName, boolean bUseDefaultNamespace) {
				// Example: "a:process" becomes (framework namespace, "process"), and "param"
				// becomes (null, "param").
				int n = strQName.indexOf(':');
				if (n == -1) {// no namespace
					pairQName.first = null;
					pairQName.second = strQName;
				} else {
					pairQName.first = "http://www.pelvonia.com/asteria/framework";
					pairQName.second = strQName.substring(n + 1);
				}
				return true;
			}
		});

		// Selects the text of the port parameter on the accepter of the process whose id is
		// Admin-HTTPD.
		String s = xpath
				.evalString(doc,
						"a:framework/a:processes/a:process[@id='Admin-HTTPD']/a:accepter/a:param[@name='port']/text()");
		// Empty or non-numeric text throws NumberFormatException, which is handled below like any
		// other failure.
		return Integer.parseInt(s);
	} catch (Exception e) {
		e.printStackTrace();
		// Any failure, such as a missing resource, no matching node or a bad number, prints the
		// stack trace and falls back to port 21381.
		return 21381;
	}
}

/**
 * 添加 Finalizer.
 * 
 * @param finalizer .
 */
public static void addFinalizer(Finalizer finalizer) 
{
  // The impl drops duplicates, and term releases the finalizers before stopping the services.
  _impl.addFinalizer(finalizer);
}

//////////////////////////////////////////////////////////////////////
// Proxy
//////////////////////////////////////////////////////////////////////

/**
 * 取 Proxy 信息.
 * 
 * @param protocol 协议 (http, https)
 * @return Proxy 信息 .
 */
public static ProxyInfo getProxyInfo(String protocol)
{
  // A protocol other than http or https, compared without case, leaves info null and yields null.
  ProxyManager.ProxyInfo info = null;
  if ("http".equalsIgnoreCase(protocol)) {
    info = ProxyManager.getHttpProxy();
  }
  else if ("https".equalsIgnoreCase(protocol)) {
    info = ProxyManager.getHttpsProxy();
  }

  // A proxy without a host or with port 0 counts as no proxy; for example, host "" with port 8080
  // returns null.
  if (info == null ||
      info.proxyHost == null || info.proxyHost.length() == 0  || info.proxyPort == 0) {
    return null;
  }

  // Host, port, realm, user and password are passed into the connection-level ProxyInfo type.
  return new ProxyInfo(info.proxyHost, info.proxyPort, 
                       info.proxyRealm, info.proxyUser, info.proxyPassword);
}

/**
 * A single monitor shared by any code that asks for it through getLock; FlowEngine's own
 * synchronized methods lock the class instead.
 */
private static final Object _lockObject = new Object();

public static Object getLock()
{
  return _lockObject;
}

}
