package com.pelvonia.asteria.log;

import com.pelvonia.log.Level;
import com.pelvonia.log.LogManager;
import com.pelvonia.log.Priority;
import com.pelvonia.log.spi.DefaultRepositorySelector;
import com.pelvonia.log.spi.LoggerRepository;
import com.pelvonia.log.spi.RootLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 표준 로그 라이브러리(com.pelvonia.log)를 Wrapping하여 구현한 클래스
 * 
 * @see ILogger
 */
public class Logger implements ILogger {
	/************************************************************************/
	/*	로그 우선순위를 정의한다.											*/
	/************************************************************************/
	public static final int PRIORITY_INFO = 20000;
	/**
	 * Severity rises with the value: DEBUG 10000 (declared last), INFO 20000, WARN 30000, ERROR
	 * 40000, FATAL 50000. These are the ints setPriority, getPriority and convertPriority exchange
	 * with Level.
	 */
	public static final int PRIORITY_WARN = 30000;
	public static final int PRIORITY_ERROR = 40000;
	public static final int PRIORITY_FATAL = 50000;
	public static final int PRIORITY_DEBUG = 10000;
	/************************************************************************/



	/** 로그 정지/재가동 변수 */
	private static boolean _benable = true;

	/** RepositorySelector 등록 시 사용하는 guard 객체 */
	private static Object _selectorGuard = new Object();

	/** Configurator/Property 정보 보관 (configure() 재실행용) */
	private static String _configure_filename;
	private static LoggerRepository _configure_hierarchy;
	private static String _configure_classname;

	/** 실제 로그를 출력하는 내부 로거 */
	private com.pelvonia.log.Logger _category = null;

	private MessageFile _messagefile = null;



	/**
	 * 로그 출력의 활성화 여부를 설정한다.
	 * 
	 * @param benable <code>true</code>이면 로그 활성화, <code>false</code>이면 로그 정지
	 */
	public static void setEnable(boolean benable) {
		// This switch is process-wide and shared by every Logger instance. When it is false, every
		// output method here returns early and every isXxxEnabled method returns false, whatever
		// the configured levels. Code that calls the underlying loggers directly is not affected.
		_benable = benable;
	}


	/**
	 * 현재 로그의 상태를 리턴.
	 * 
	 * <code>true</code>:	로그 활성화 상태
	 * <code>false</code>:	로그 정지 상태
	 * 
	 * @return 로그의 상태
	 */
	public static boolean isEnable() {
		return _benable;
	}


	/**
	 * Asteria Logging를 초기화 한다.
	 * 
	 * 1. 로컬 호스트 주소와 서비스 이름으로 ALogger 팩토리를 등록한다.
	 * 2. DEBUG 레벨의 Root를 가진 AHierarchy를 RepositorySelector로 등록한다.
	 * 
	 * @param servicename 서비스 이름
	 */
	public static void initialize(String servicename) throws LogException {
		try {
			// Default 로그 팩토리를 등록한다.
			InetAddress addr;
			try {
				// getLocalHost() yields the machine's host address. The lookup by "localhost" is only a
				// fallback for when that throws UnknownHostException.
				addr = InetAddress.getLocalHost();
			} catch (UnknownHostException e) {
				addr = InetAddress.getByName("localhost");
			}
			ALogger.setFactory(addr, servicename);
			// RepositorySelector를 등록
			LogManager.setRepositorySelector(
				new DefaultRepositorySelector(new AHierarchy(new RootLogger(Level.DEBUG))),
				_selectorGuard);
		} catch (Exception e) {
			// Any failure, including a failed fallback lookup or selector registration, reaches
			// the caller as a LogException.
			throw new LogException(e);
		}
	}


	/**
	 * 현재 LoggerRepository를 기본 동작 설정으로 초기화한다.
	 */
	public static void initializeDefaultSetting() throws LogException {
		initalizeDefaultSetting(LogManager.getLoggerRepository());
	}


	/**
	 * 기본 동작 설정으로 초기화한다.
	 * 설정을 초기화한 뒤 Root에 기본 Appender를 추가하고 WARN 레벨로 설정한다.
	 * 
	 * @param hierarchy Hierarchy(로그노드)
	 */
	public static void initalizeDefaultSetting(LoggerRepository hierarchy) throws LogException {
		// The reset comes first so the default appender and WARN level are applied to a cleared
		// configuration and are not undone by it.
		hierarchy.resetConfiguration();
		hierarchy.getRootLogger().addAppender(AConfigurator.getDefaultAppender());
		// With WARN on the root, DEBUG and INFO messages sent to the root are not written.
		hierarchy.getRootLogger().setLevel(Level.WARN);
	}


	/**
	 * 로그 시스템을 종료시킴
	 */
	public static void shutdown() {
		LogManager.shutdown();
	}


	/**
	 * Configurator/Property를 지정한다.
	 * 
	 * @param filename 설정 파일명
	 */
	public static void configure(String filename) throws LogException {
		// This uses the repository LogManager returns at call time, and that repository is the one
		// later replayed by configure().
		configure(filename, LogManager.getLoggerRepository());
	}


	/**
	 * Configurator/Property를 지정한다.
	 * 
	 * @param filename 설정 파일명
	 * @param classname Configurator 클래스명
	 */
	public static void configure(String filename, String classname) throws LogException {
		configure(filename, LogManager.getLoggerRepository(), classname);
	}


	/**
	 * Configurator/Property를 지정한다.
	 * 
	 * @param filename 설정 파일명
	 * @param hierarchy Hierarchy(로그노드)
	 */
	public static void configure(String filename, LoggerRepository hierarchy) throws LogException {
		configure(filename, hierarchy, null);
	}


	/**
	 * Configurator/Property를 지정한다.
	 * <br>
	 * classname으로 지정한 AConfigurator 하위 클래스로 설정한다. classname이 지정되지 않았거나
	 * 해당 클래스로 설정하지 못한 경우에는 AConfigurator를 사용한다.
	 * 
	 * @param filename 설정 파일명
	 * @param hierarchy Hierarchy(로그노드)
	 * @param classname Configurator 클래스명
	 */
	public static void configure(String filename, LoggerRepository hierarchy, String classname) throws LogException {
		// The stored values are updated before anything can fail, so a later configure() replays
		// this call even if the configuration below throws.
		_configure_filename = filename;
		_configure_hierarchy = hierarchy;
		_configure_classname = classname;

		// The reset runs before either configurator. When a custom configurator fails partway, the
		// hierarchy is reset only this once before the default configurator reads the same file.
		hierarchy.resetConfiguration();
		if (classname != null) {
			try {
				// Every failure on this path is swallowed: a missing class, a class that is not an
				// AConfigurator subclass, no usable no-argument constructor, or an exception from
				// doConfigure. The default AConfigurator is then tried with the same file and
				// hierarchy.
				Class<? extends AConfigurator> clazz = Class.forName(classname).asSubclass(AConfigurator.class);
				AConfigurator configurator = (AConfigurator)clazz.getDeclaredConstructor().newInstance();
				configurator.doConfigure(filename, hierarchy);
				// Returning here skips the default configurator. It runs only when no class name
				// was given or the custom one threw.
				return;
			} catch (Exception e) {
			    // 실패하면 기본 AConfigurator로 설정한다.
			}
		}
		try {
			AConfigurator conf = new AConfigurator();
			conf.doConfigure(filename, hierarchy);
		} catch (LogException e) {
			// A failure of the default configurator is rethrown wrapped in a new LogException, so
			// callers still get an exception when both configurators fail.
			throw new LogException(e);
		}
	}


	/**
	 * Logger를 재구동한다.
	 * 
	 * 이전 configure/property 지정한 내용을 재지정한다. configure/property를 설정하지
	 * 않았을 경우 아무것도 실행하지 않는다.
	 */
	public static void configure() throws LogException {
		// Does nothing until configure has been called with a non-null file name. It replays the
		// hierarchy captured then, not the repository LogManager returns now.
		if (_configure_filename != null) {
			configure(_configure_filename, _configure_hierarchy, _configure_classname);
		}
	}


	/**
	 * 로그 우선순위를 설정한다.
	 * 
	 * 우선순위는 rootNode(root)에 설정된다.
	 * 
	 * @param priority 설정할 우선순위 (10000,20000,30000,40000,50000)
	 */
	public static void setPriority(int priority) {
		// Changes only the root logger; setPriority(String, int) targets a single category.
		com.pelvonia.log.Logger.getRootLogger().setLevel(Level.toLevel(priority));
	}


	/**
	 * 지정한 Category 로그 우선순위를 설정한다.
	 * 
	 * @param category Category 지정한 카테고리만 해당됨
	 * @param priority 설정할 우선순위 (10000,20000,30000,40000,50000)
	 */
	public static void setPriority(String category, int priority) {
		com.pelvonia.log.Logger.getLogger(category).setLevel(Level.toLevel(priority));
	}


	/**
	 * 현재 로그 우선순위를 리턴한다.
	 * 
	 * 루트노드에 설정된 우선순위를 리턴.
	 * 
	 * @return 로그 우선순위 (10000,20000,30000,40000,50000)
	 */
	public static int getPriority() {
		return com.pelvonia.log.Logger.getRootLogger().getLevel().toInt();
	}


	/**
	 * 지정한 카테고리의 현재 로그 우선순위를 리턴한다.
	 * 
	 * @param category Category 이름
	 * @return 로그 우선순위 (10000,20000,30000,40000,50000)
	 */
	public static int getPriority(String category) {
		return com.pelvonia.log.Logger.getLogger(category).getEffectiveLevel().toInt();
	}


	/**
	 * 로그 시스템에서 사용하는 로그 우선순위 값을 시스템 우선순위 값
	 * (10000,20000,30000,40000,50000)으로 변환한다.
	 * 
	 * @param s 로그 시스템에서 사용하는 로그 우선순위 값 (DEBUG,INFO,WARN,ERROR,FATAL)
	 * @return 로그 우선순위 (10000,20000,30000,40000,50000)
	 */
	public static int convertPriority(String s) {
		// Matching is case-insensitive: "warn" becomes "WARN", which maps to 30000 by the listed
		// values. A null string throws NullPointerException.
		return Level.toLevel(s.toUpperCase()).toInt();
	}


	/**
	 * 표준 로그 우선순위 값 (10000,20000,30000,40000,50000)을 로그 시스템에서
	 * 사용하는 로그 우선순위로 변환한다.
	 * 
	 * @param i 표준 로그 우선순위 값
	 * @return 로그 시스템에서 사용하는 우선순위(DEBUG,INFO,WARN,ERROR,FATAL)
	 */
	public static String convertPriority(int i) {
		return Level.toLevel(i).toString();
	}


	/**
	 * 생성자.
	 * 
	 * 지정한 카테고리의 로거를 얻어내서 보관한다.
	 * 
	 * @param category 카테고리명
	 */
	public Logger(String category) throws LogException {
		this(category, null);
	}


	/**
	 * 생성자.
	 * 
	 * 지정한 카테고리의 로거를 얻어내서 보관하고, 메시지 파일이 지정된 경우
	 * 메시지 리소스를 읽어 보관한다.
	 * 
	 * @param category 카테고리명
	 * @param messagefile Message File 정보 (null이면 사용하지 않음)
	 */
	public Logger(String category, String messagefile) throws LogException {
		// A LogException from the lookups passes through unchanged. Any other exception is wrapped
		// once, so callers see LogException for both checked and runtime failures.
		try {
			// 카테고리 로거를 가져옴
			_category = ALogger.getLogger(category);
			// A null file name leaves _messagefile null. String messages still work, but the
			// code-based methods and message accessors need the file.
			if (messagefile != null) {
				_messagefile = MessageFile.getMessageResource(messagefile);
			}
		} catch (LogException e) {
			throw e;
		} catch (Exception e) {
			throw new LogException(e);
		}
	}


	/**
	 * 카테고리 이름을 리턴한다.
	 * 
	 * 내부 _category.getName() 함수와 동일함
	 * 
	 * @return 카테고리명
	 */
	public String getCategoryName() {
		return _category.getName();
	}


	/**
	 * Info레벨에서 메시지 로그파일에 출력한다.
	 * 
	 * @param m 출력할 메시지
	 */
	@Override
	public void info(String m) {
		if (!_benable) {
			return;
		}
		_category.info(m);
	}


	/**
	 * Info레벨에서 메시지, 예외 로그파일에 출력한다.
	 * 
	 * @param m 출력할 메시지
	 * @param t java.lang.Throwable
	 */
	@Override
	public void info(String m, Throwable t) {
		if (!_benable) {
			return;
		}
		_category.info(m, t);
	}


	/**
	 * Info레벨에서 메시지 로그파일에 출력한다.
	 * 
	 * @param code 출력할 메시지 코드 값
	 */
	@Override
	public void info(int code) {
		if (!_benable) {
			return;
		}
		// The level is checked before the message is looked up, so nothing is formatted when INFO
		// is off. A null format result is logged as an empty string. This needs a message file
		// from the constructor; without one, it throws NullPointerException whenever the level is
		// enabled.
		if (this.isInfoEnabled()) {
			String m = _messagefile.getFormatMessage(code);
			_category.info(m == null ? "" : m);
		}
	}


	/**
	 * Info레벨에서 메시지 로그파일에 출력한다.
	 * 
	 * @param code 출력할 메시지 코드 값
	 * @param t java.lang.Throwable
	 */
	@Override
	public void info(int code, Throwable t) {
		if (!_benable) {
			return;
		}
		if (this.isInfoEnabled()) {
			String m = _messagefile.getFormatMessage(code);
			_category.info(m == null ? "" : m, t);
		}
	}


	/**
	 * Info레벨에서 메시지 로그파일에 출력한다. 코드와 인수(Object)
	 * 
	 * @param code 출력할 메시지 코드 값
	 * @param o java.lang.Object
	 */
	@Override
	public void info(int code, Object o) {
		if (!_benable) {
			return;
		}
		if (this.isInfoEnabled()) {
			String m = _messagefile.getFormatMessage(code, o);
			_category.info(m == null ? "" : m);
		}
	}


	/**
	 * Info레벨에서 메시지 로그파일에 출력한다. 코드, 인수(Object) 및 예외
	 * 
	 * @param code 출력할 메시지 코드 값
	 * @param o java.lang.Object
	 * @param t java.lang.Throwable
	 */
	@Override
	public void info(int code, Object o, Throwable t) {
		if (!_benable) {
			return;
		}
		if (this.isInfoEnabled()) {
			String m = _messagefile.getFormatMessage(code, o);
			_category.info(m == null ? "" : m, t);
		}
	}


	/**
	 * Warn레벨에서 메시지 로그파일에 출력한다.
	 * 
	 * @param m 출력할 메시지
	 */
	@Override
	public void warn(String m) {
		if (!_benable) {
			return;
		}
		_category.warn(m);
	}


	/**
	 * Warn레벨에서 메시지, 예외 로그파일에 출력한다.
	 * 
	 * @param m 출력할 메시지
	 * @param t java.lang.Throwable
	 */
	@Override
	public void warn(String m, Throwable t) {
		if (!_benable) {
			return;
		}
		_category.warn(m, t);
	}


	/**
	 * Warn레벨에서 메시지 로그파일에 출력한다.
	 * 
	 * @param code 출력할 메시지 코드 값
	 */
	@Override
	public void warn(int code) {
		if (!_benable) {
			return;
		}
		// Same rules as info(int): the level is checked before formatting, null becomes "", and a
		// message file is required.
		if (this.isWarnEnabled()) {
			String m = _messagefile.getFormatMessage(code);
			_category.warn(m == null ? "" : m);
		}
	}


	/**
	 * Warn레벨에서 메시지 로그파일에 출력한다.
	 * 
	 * @param code 출력할 메시지 코드 값
	 * @param t java.lang.Throwable
	 */
	@Override
	public void warn(int code, Throwable t) {
		if (!_benable) {
			return;
		}
		if (this.isWarnEnabled()) {
			String m = _messagefile.getFormatMessage(code);
			_category.warn(m == null ? "" : m, t);
		}
	}


	/**
	 * Warn레벨에서 메시지 로그파일에 출력한다. 코드와 인수(Object)
	 * 
	 * @param code 출력할 메시지 코드 값
	 * @param o java.lang.Object
	 */
	@Override
	public void warn(int code, Object o) {
		if (!_benable) {
			return;
		}
		if (this.isWarnEnabled()) {
			String m = _messagefile.getFormatMessage(code, o);
			_category.warn(m == null ? "" : m);
		}
	}


	/**
	 * Warn레벨에서 메시지 로그파일에 출력한다. 코드, 인수(Object) 및 예외
	 * 
	 * @param code 출력할 메시지 코드 값
	 * @param o java.lang.Object
	 * @param t java.lang.Throwable
	 */
	@Override
	public void warn(int code, Object o, Throwable t) {
		if (!_benable) {
			return;
		}
		if (this.isWarnEnabled()) {
			String m = _messagefile.getFormatMessage(code, o);
			_category.warn(m == null ? "" : m, t);
		}
	}


	/**
	 * Error레벨에서 메시지 로그파일에 출력한다.
	 * 
	 * @param m 출력할 메시지
	 */
	@Override
	public void error(String m) {
		if (!_benable) {
			return;
		}
		_category.error(m);
	}


	/**
	 * Error레벨에서 메시지, 예외 로그파일에 출력한다.
	 * 
	 * @param m 출력할 메시지
	 * @param t java.lang.Throwable
	 */
	@Override
	public void error(String m, Throwable t) {
		if (!_benable) {
			return;
		}
		_category.error(m, t);
	}


	/**
	 * Error레벨에서 메시지 로그파일에 출력한다.
	 * 
	 * @param code 출력할 메시지 코드 값
	 */
	@Override
	public void error(int code) {
		if (!_benable) {
			return;
		}
		// Same rules as info(int): the level is checked before formatting, null becomes "", and a
		// message file is required.
		if (this.isErrorEnabled()) {
			String m = _messagefile.getFormatMessage(code);
			_category.error(m == null ? "" : m);
		}
	}


	/**
	 * Error레벨에서 메시지 로그파일에 출력한다.
	 * 
	 * @param code 출력할 메시지 코드 값
	 * @param t java.lang.Throwable
	 */
	@Override
	public void error(int code, Throwable t) {
		if (!_benable) {
			return;
		}
		if (this.isErrorEnabled()) {
			String m = _messagefile.getFormatMessage(code);
			_category.error(m == null ? "" : m, t);
		}
	}


	/**
	 * Error레벨에서 메시지 로그파일에 출력한다. 코드와 인수(Object)
	 * 
	 * @param code 출력할 메시지 코드 값
	 * @param o java.lang.Object
	 */
	@Override
	public void error(int code, Object o) {
		if (!_benable) {
			return;
		}
		if (this.isErrorEnabled()) {
			String m = _messagefile.getFormatMessage(code, o);
			_category.error(m == null ? "" : m);
		}
	}


	/**
	 * Error레벨에서 메시지 로그파일에 출력한다. 코드, 인수(Object) 및 예외
	 * 
	 * @param code 출력할 메시지 코드 값
	 * @param o java.lang.Object
	 * @param t java.lang.Throwable
	 */
	@Override
	public void error(int code, Object o, Throwable t) {
		if (!_benable) {
			return;
		}
		if (this.isErrorEnabled()) {
			String m = _messagefile.getFormatMessage(code, o);
			_category.error(m == null ? "" : m, t);
		}
	}


	/**
	 * Fatal레벨에서 메시지 로그파일에 출력한다.
	 * 
	 * @param m 출력할 메시지
	 */
	@Override
	public void fatal(String m) {
		if (!_benable) {
			return;
		}
		_category.fatal(m);
	}


	/**
	 * Fatal레벨에서 메시지, 예외 로그파일에 출력한다.
	 * 
	 * @param m 출력할 메시지
	 * @param t java.lang.Throwable
	 */
	@Override
	public void fatal(String m, Throwable t) {
		if (!_benable) {
			return;
		}
		_category.fatal(m, t);
	}


	/**
	 * Fatal레벨에서 메시지 로그파일에 출력한다.
	 * 
	 * @param code 출력할 메시지 코드 값
	 */
	@Override
	public void fatal(int code) {
		if (!_benable) {
			return;
		}
		// Same rules as info(int): the level is checked before formatting, null becomes "", and a
		// message file is required.
		if (this.isFatalEnabled()) {
			String m = _messagefile.getFormatMessage(code);
			_category.fatal(m == null ? "" : m);
		}
	}


	/**
	 * Fatal레벨에서 메시지 로그파일에 출력한다.
	 * 
	 * @param code 출력할 메시지 코드 값
	 * @param t java.lang.Throwable
	 */
	@Override
	public void fatal(int code, Throwable t) {
		if (!_benable) {
			return;
		}
		if (this.isFatalEnabled()) {
			String m = _messagefile.getFormatMessage(code);
			_category.fatal(m == null ? "" : m, t);
		}
	}


	/**
	 * Fatal레벨에서 메시지 로그파일에 출력한다. 코드와 인수(Object)
	 * 
	 * @param code 출력할 메시지 코드 값
	 * @param o java.lang.Object
	 */
	@Override
	public void fatal(int code, Object o) {
		if (!_benable) {
			return;
		}
		if (this.isFatalEnabled()) {
			String m = _messagefile.getFormatMessage(code, o);
			_category.fatal(m == null ? "" : m);
		}
	}


	/**
	 * Fatal레벨에서 메시지 로그파일에 출력한다. 코드, 인수(Object) 및 예외
	 * 
	 * @param code 출력할 메시지 코드 값
	 * @param o java.lang.Object
	 * @param t java.lang.Throwable
	 */
	@Override
	public void fatal(int code, Object o, Throwable t) {
		if (!_benable) {
			return;
		}
		if (this.isFatalEnabled()) {
			String m = _messagefile.getFormatMessage(code, o);
			_category.fatal(m == null ? "" : m, t);
		}
	}


	/**
	 * Debug레벨에서 메시지 로그파일에 출력한다.
	 * 
	 * @param m 출력할 메시지
	 */
	@Override
	public void debug(String m) {
		if (!_benable) {
			return;
		}
		_category.debug(m);
	}


	/**
	 * Debug레벨에서 메시지, 예외 로그파일에 출력한다.
	 * 
	 * @param m 출력할 메시지
	 * @param t java.lang.Throwable
	 */
	@Override
	public void debug(String m, Throwable t) {
		if (!_benable) {
			return;
		}
		_category.debug(m, t);
	}


	/**
	 * Debug레벨에서 메시지 로그파일에 출력한다.
	 * 
	 * @param code 출력할 메시지 코드 값
	 */
	@Override
	public void debug(int code) {
		if (!_benable) {
			return;
		}
		// Same rules as info(int): the level is checked before formatting, null becomes "", and a
		// message file is required.
		if (this.isDebugEnabled()) {
			String m = _messagefile.getFormatMessage(code);
			_category.debug(m == null ? "" : m);
		}
	}


	/**
	 * Debug레벨에서 메시지 로그파일에 출력한다.
	 * 
	 * @param code 출력할 메시지 코드 값
	 * @param t java.lang.Throwable
	 */
	@Override
	public void debug(int code, Throwable t) {
		if (!_benable) {
			return;
		}
		if (this.isDebugEnabled()) {
			String m = _messagefile.getFormatMessage(code);
			_category.debug(m == null ? "" : m, t);
		}
	}


	/**
	 * Debug레벨에서 메시지 로그파일에 출력한다. 코드와 인수(Object)
	 * 
	 * @param code 출력할 메시지 코드 값
	 * @param o java.lang.Object
	 */
	@Override
	public void debug(int code, Object o) {
		if (!_benable) {
			return;
		}
		if (this.isDebugEnabled()) {
			String m = _messagefile.getFormatMessage(code, o);
			_category.debug(m == null ? "" : m);
		}
	}


	/**
	 * Debug레벨에서 메시지 로그파일에 출력한다. 코드, 인수(Object) 및 예외
	 * 
	 * @param code 출력할 메시지 코드 값
	 * @param o java.lang.Object
	 * @param t java.lang.Throwable
	 */
	@Override
	public void debug(int code, Object o, Throwable t) {
		if (!_benable) {
			return;
		}
		if (this.isDebugEnabled()) {
			String m = _messagefile.getFormatMessage(code, o);
			_category.debug(m == null ? "" : m, t);
		}
	}


	/**
	 * 지정된 레벨 우선순위로 메시지를 로그파일에 출력한다.
	 * 
	 * @param priority 로그레벨 우선순위
	 * @param m 출력 메세지
	 */
	public void log(Priority priority, String m) {
		if (!_benable) {
			return;
		}
		// There is no level check in this class; filtering by priority is left to the underlying
		// logger.
		_category.log(priority, m);
	}


	/**
	 * 지정된 레벨 우선순위로 메시지, 예외를 로그 파일에 출력한다.
	 * 
	 * @param priority 로그레벨 우선순위
	 * @param m 출력 메세지
	 * @param t java.lang.Throwable
	 */
	public void log(Priority priority, String m, Throwable t) {
		if (!_benable) {
			return;
		}
		_category.log(priority, m, t);
	}


	/**
	 * 지정된 레벨 우선순위로 메시지 코드에 해당하는 메시지를 로그 파일에 출력한다.
	 * 
	 * @param priority 로그레벨 우선순위
	 * @param code 출력 메세지 코드 값
	 */
	public void log(Priority priority, int code) {
		if (!_benable) {
			return;
		}
		// Unlike the level methods, this formats the message even when the priority is disabled.
		// The result is passed on without the empty-string substitution, and the underlying logger
		// decides whether it is written. A message file is required.
		String m = _messagefile.getFormatMessage(code);
		_category.log(priority, m);
	}


	/**
	 * 지정된 레벨 우선순위로 메시지 코드, 예외를 로그 파일에 출력한다.
	 * 
	 * @param priority 로그레벨 우선순위
	 * @param code 출력 메세지 코드 값
	 * @param t java.lang.Throwable
	 */
	public void log(Priority priority, int code, Throwable t) {
		if (!_benable) {
			return;
		}
		String m = _messagefile.getFormatMessage(code);
		_category.log(priority, m, t);
	}


	/**
	 * 지정된 레벨 우선순위로 메시지 코드, 인수를 로그 파일에 출력한다.
	 * 
	 * @param priority 로그레벨 우선순위
	 * @param code 출력 메세지 코드 값
	 * @param o java.lang.Object
	 */
	public void log(Priority priority, int code, Object o) {
		if (!_benable) {
			return;
		}
		String m = _messagefile.getFormatMessage(code, o);
		_category.log(priority, m);
	}


	/**
	 * 지정된 레벨 우선순위로 메시지 코드, 인수 및 예외를 로그 파일에 출력한다.
	 * 
	 * @param priority 로그레벨 우선순위
	 * @param code 출력 메세지 코드 값
	 * @param o java.lang.Object
	 * @param t java.lang.Throwable
	 */
	public void log(Priority priority, int code, Object o, Throwable t) {
		if (!_benable) {
			return;
		}
		String m = _messagefile.getFormatMessage(code, o);
		_category.log(priority, m, t);
	}


	/**
	 * 현재 로그레벨 우선순위 Info 값에서 작동할 준비가 되었는지 유무를 반환한다.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isInfoEnabled() {
		if (!_benable) {
			return false;
		}
		return _category.isInfoEnabled();
	}


	/**
	 * 현재 로그레벨 우선순위 Warn 값에서 작동할 준비가 되었는지 유무를 반환한다.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isWarnEnabled() {
		if (!_benable) {
			return false;
		}
		return _category.isEnabledFor(Level.WARN);
	}


	/**
	 * 현재 로그레벨 우선순위 Error 값에서 작동할 준비가 되었는지 유무를 반환한다.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isErrorEnabled() {
		if (!_benable) {
			return false;
		}
		return _category.isEnabledFor(Level.ERROR);
	}


	/**
	 * 현재 로그레벨 우선순위 Fatal 값에서 작동할 준비가 되었는지 유무를 반환한다.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isFatalEnabled() {
		if (!_benable) {
			return false;
		}
		return _category.isEnabledFor(Level.FATAL);
	}


	/**
	 * 현재 로그레벨 우선순위 Debug 값에서 작동할 준비가 되었는지 유무를 반환한다.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isDebugEnabled() {
		if (!_benable) {
			return false;
		}
		return _category.isDebugEnabled();
	}



	/**
	 * MessageFile Resource를 반환한다.
	 * 
	 * @param code 메시지 코드 값
	 * @return java.lang.String
	 */
	public String getMessage(int code) {
		// This needs a message file from the constructor. Without one, this and the other message
		// accessors below throw NullPointerException.
		return _messagefile.getMessage(code);
	}


	/**
	 * MessageFile Resource를 반환한다.
	 * 
	 * @param code 메시지 코드 값
	 * @return java.lang.String
	 */
	public String getFormatMessage(int code) {
		return _messagefile.getFormatMessage(code);
	}


	/**
	 * MessageFile Resource를 반환한다.
	 * 
	 * @param code 메시지 코드 값
	 * @param o1 java.lang.Object
	 * @return java.lang.String
	 */
	public String getFormatMessage(int code, Object o1) {
		return _messagefile.getFormatMessage(code, o1);
	}


	/**
	 * MessageFile Resource를 반환한다.
	 * 
	 * @param code 메시지 코드 값
	 * @param o1 java.lang.Object
	 * @param o2 java.lang.Object
	 * @return java.lang.String
	 */
	public String getFormatMessage(int code, Object o1, Object o2) {
		return _messagefile.getFormatMessage(code, o1, o2);
	}


	/**
	 * MessageFile Resource를 반환한다.
	 * 
	 * @param code 메시지 코드 값
	 * @param o1 java.lang.Object
	 * @param o2 java.lang.Object
	 * @param o3 java.lang.Object
	 * @return java.lang.String
	 */
	public String getFormatMessage(int code, Object o1, Object o2, Object o3) {
		return _messagefile.getFormatMessage(code, o1, o2, o3);
	}


	/**
	 * MessageFile Resource를 반환한다.
	 * 
	 * @param code 메시지 코드 값
	 * @return java.lang.String
	 */
	public String getFormatString(int code) {
		return _messagefile.getFormatString(code);
	}


	/**
	 * MessageFile Resource를 반환한다.
	 * 
	 * @param code 메시지 코드 값
	 * @param o1 java.lang.Object
	 * @return java.lang.String
	 */
	public String getFormatString(int code, Object o1) {
		return _messagefile.getFormatString(code, o1);
	}


	/**
	 * MessageFile Resource를 반환한다.
	 * 
	 * @param code 메시지 코드 값
	 * @param o1 java.lang.Object
	 * @param o2 java.lang.Object
	 * @return java.lang.String
	 */
	public String getFormatString(int code, Object o1, Object o2) {
		return _messagefile.getFormatString(code, o1, o2);
	}


	/**
	 * MessageFile Resource를 반환한다.
	 * 
	 * @param code 메시지 코드 값
	 * @param o1 java.lang.Object
	 * @param o2 java.lang.Object
	 * @param o3 java.lang.Object
	 * @return java.lang.String
	 */
	public String getFormatString(int code, Object o1, Object o2, Object o3) {
		return _messagefile.getFormatString(code, o1, o2, o3);
	}



	/**
	 * MessageFile Resource를 반환한다.
	 * 
	 * @return MessageFile
	 */
	public MessageFile getMessageResource() {
		// Returns null when the logger was built without a message file.
		return _messagefile;
	}


	/**
	 * Info레벨에서 메시지 로그파일에 출력한다. 코드와 인수(Object)
	 * 
	 * @param code 출력할 메시지 코드 값
	 * @param o1 java.lang.Object
	 * @param o2 java.lang.Object
	 */
	@Override
	public void info(int code, Object o1, Object o2) {
		if (!_benable) {
			return;
		}
		// Same rules as info(int): the level is checked before formatting, null becomes "", and a
		// message file is required.
		if (this.isInfoEnabled()) {
			String m = _messagefile.getFormatMessage(code, o1, o2);
			_category.info(m == null ? "" : m);
		}
	}


	/**
	 * Info레벨에서 메시지 로그파일에 출력한다. 코드와 인수(Object)
	 * 
	 * @param code 출력할 메시지 코드 값
	 * @param o1 java.lang.Object
	 * @param o2 java.lang.Object
	 * @param o3 java.lang.Object
	 */
	@Override
	public void info(int code, Object o1, Object o2, Object o3) {
		if (!_benable) {
			return;
		}
		if (this.isInfoEnabled()) {
			String m = _messagefile.getFormatMessage(code, o1, o2, o3);
			_category.info(m == null ? "" : m);
		}
	}


	/**
	 * Info레벨에서 예외 로그파일에 출력한다.
	 * 
	 * @param t java.lang.Throwable
	 */
	@Override
	public void info(Throwable t) {
		// Logs the throwable with an empty message. Going through info(String, Throwable) keeps
		// the enable switch in effect.
		this.info("", t);
	}


	/**
	 * Warn레벨에서 메시지 로그파일에 출력한다. 코드와 인수(Object)
	 * 
	 * @param code 출력할 메시지 코드 값
	 * @param o1 java.lang.Object
	 * @param o2 java.lang.Object
	 */
	@Override
	public void warn(int code, Object o1, Object o2) {
		if (!_benable) {
			return;
		}
		// Same rules as info(int): the level is checked before formatting, null becomes "", and a
		// message file is required.
		if (this.isWarnEnabled()) {
			String m = _messagefile.getFormatMessage(code, o1, o2);
			_category.warn(m == null ? "" : m);
		}
	}


	/**
	 * Warn레벨에서 메시지 로그파일에 출력한다. 코드와 인수(Object)
	 * 
	 * @param code 출력할 메시지 코드 값
	 * @param o1 java.lang.Object
	 * @param o2 java.lang.Object
	 * @param o3 java.lang.Object
	 */
	@Override
	public void warn(int code, Object o1, Object o2, Object o3) {
		if (!_benable) {
			return;
		}
		if (this.isWarnEnabled()) {
			String m = _messagefile.getFormatMessage(code, o1, o2, o3);
			_category.warn(m == null ? "" : m);
		}
	}


	/**
	 * Warn레벨에서 예외 로그파일에 출력한다.
	 * 
	 * @param t java.lang.Throwable
	 */
	@Override
	public void warn(Throwable t) {
		// Logs the throwable with an empty message through warn(String, Throwable), so the enable
		// switch still applies.
		this.warn("", t);
	}


	/**
	 * Error레벨에서 메시지 로그파일에 출력한다. 코드와 인수(Object)
	 * 
	 * @param code 출력할 메시지 코드 값
	 * @param o1 java.lang.Object
	 * @param o2 java.lang.Object
	 */
	@Override
	public void error(int code, Object o1, Object o2) {
		if (!_benable) {
			return;
		}
		if (this.isErrorEnabled()) {
			String m = _messagefile.getFormatMessage(code, o1, o2);
			_category.error(m == null ? "" : m);
		}
	}


	/**
	 * Error레벨에서 메시지 로그파일에 출력한다. 코드와 인수(Object)
	 * 
	 * @param code 출력할 메시지 코드 값
	 * @param o1 java.lang.Object
	 * @param o2 java.lang.Object
	 * @param o3 java.lang.Object
	 */
	@Override
	public void error(int code, Object o1, Object o2, Object o3) {
		if (!_benable) {
			return;
		}
		if (this.isErrorEnabled()) {
			String m = _messagefile.getFormatMessage(code, o1, o2, o3);
			_category.error(m == null ? "" : m);
		}
	}


	/**
	 * Error레벨에서 예외 로그파일에 출력한다.
	 * 
	 * @param t java.lang.Throwable
	 */
	@Override
	public void error(Throwable t) {
		// Logs the throwable with an empty message through error(String, Throwable), so the enable
		// switch still applies.
		this.error("", t);
	}


	/**
	 * Fatal레벨에서 메시지 로그파일에 출력한다. 코드와 인수(Object)
	 * 
	 * @param code 출력할 메시지 코드 값
	 * @param o1 java.lang.Object
	 * @param o2 java.lang.Object
	 */
	@Override
	public void fatal(int code, Object o1, Object o2) {
		if (!_benable) {
			return;
		}
		if (this.isFatalEnabled()) {
			String m = _messagefile.getFormatMessage(code, o1, o2);
			_category.fatal(m == null ? "" : m);
		}
	}


	/**
	 * Fatal레벨에서 메시지 로그파일에 출력한다. 코드와 인수(Object)
	 * 
	 * @param code 출력할 메시지 코드 값
	 * @param o1 java.lang.Object
	 * @param o2 java.lang.Object
	 * @param o3 java.lang.Object
	 */
	@Override
	public void fatal(int code, Object o1, Object o2, Object o3) {
		if (!_benable) {
			return;
		}
		if (this.isFatalEnabled()) {
			String m = _messagefile.getFormatMessage(code, o1, o2, o3);
			_category.fatal(m == null ? "" : m);
		}
	}


	/**
	 * Fatal레벨에서 예외 로그파일에 출력한다.
	 * 
	 * @param t java.lang.Throwable
	 */
	@Override
	public void fatal(Throwable t) {
		// Logs the throwable with an empty message through fatal(String, Throwable), so the enable
		// switch still applies.
		this.fatal("", t);
	}


	/**
	 * Debug레벨에서 메시지 로그파일에 출력한다. 코드와 인수(Object)
	 * 
	 * @param code 출력할 메시지 코드 값
	 * @param o1 java.lang.Object
	 * @param o2 java.lang.Object
	 */
	@Override
	public void debug(int code, Object o1, Object o2) {
		if (!_benable) {
			return;
		}
		if (this.isDebugEnabled()) {
			String m = _messagefile.getFormatMessage(code, o1, o2);
			_category.debug(m == null ? "" : m);
		}
	}


	/**
	 * Debug레벨에서 메시지 로그파일에 출력한다. 코드와 인수(Object)
	 * 
	 * @param code 출력할 메시지 코드 값
	 * @param o1 java.lang.Object
	 * @param o2 java.lang.Object
	 * @param o3 java.lang.Object
	 */
	@Override
	public void debug(int code, Object o1, Object o2, Object o3) {
		if (!_benable) {
			return;
		}
		if (this.isDebugEnabled()) {
			String m = _messagefile.getFormatMessage(code, o1, o2, o3);
			_category.debug(m == null ? "" : m);
		}
	}


	/**
	 * Debug레벨에서 예외 로그파일에 출력한다.
	 * 
	 * @param t java.lang.Throwable
	 */
	@Override
	public void debug(Throwable t) {
		// Logs the throwable with an empty message through debug(String, Throwable), so the enable
		// switch still applies.
		this.debug("", t);
	}
}
