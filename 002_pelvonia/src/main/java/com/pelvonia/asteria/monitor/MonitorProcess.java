package com.pelvonia.asteria.monitor;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
  * 상태 감시가 필요한 프로세스 클래스.<br>
  *
  */
public abstract class MonitorProcess
{
	/** 상태를 알 수 없음 */
	public static final int STAGE_UNKNOWN = 0;
	/** 프로세스를 시작하려는 중 */
	public static final int STAGE_START_REQUEST = 1;
	/** 프로세스를 시작한 후, status 정보를 기다리는 중 */
	public static final int STAGE_START_WAIT = 2;
	/** 프로세스가 실행 중에 있는 상태 */
	public static final int STAGE_WATCH = 10;
	/** 프로세스를 종료하려는 중 */
	public static final int STAGE_STOP_REQUEST = 20;
	/** 프로세스를 종료하려는 중, status 정보를 기다리는 중 */
	public static final int STAGE_STOP_WAIT = 21;
	/** 프로세스를 종료하지만, 프로세스 클래스가 아직 존재하는 상태*/
	public static final int STAGE_STOPPED = 22;

	/**
	 * Symbol accepted in a configured class path entry, matched case-insensitively, and replaced
	 * by the data directory's lib folder.
	 */
	private final static String CLASSPATH_SYMBOL_DATALIB = "%DATALIB%";

	protected String _id;
	protected String _serviceid;
	protected boolean _benable = true;
	/**
	 * Child process handle. The synchronized methods below read and clear it under the instance
	 * lock.
	 */
	protected Process _process = null;
	protected boolean _autorestart = true;
	protected String _conffilename = null;
	protected String _classpath = null;
	/**
	 * Stage codes are grouped by phase: 1-2 starting, 10 running, 20-22 stopping.
	 */
	protected int _stage = STAGE_UNKNOWN;
	//stop 을 kill 로 처리할 것인가
	protected boolean _bstopkill = false;
	//프로세스 종료(kill) 시작 시간 
	protected long _stopstarttime = 0;
	//프로세스 종료 대기 시간
	protected int _stoptimeout = 0;

	/**
	 * 강제종료 여부
	 */
	protected boolean _forceShutdown = false;

	private Logger _logger = null;

	/**
	 * 생성자
	 * @param id	식별자
	 * @param serviceid	서비스 식별자
	 * @param benable	프로세스 활성화 여부
	 */
	public MonitorProcess(String id, String serviceid, boolean benable)
	{
		_id = id;
		_serviceid = serviceid;
		_benable = benable;
		try {
			// If the logger cannot be created, _logger stays null and console output is still
			// drained but discarded.
			_logger = new Logger("com.pelvonia.asteria.monitor.console."+id);
		} catch (Exception e) {
			//do nothing
		}
	}

	/**
	 * 프로세스 상태 설정
	 *
	 * @param stage	stage
	 */
	public void setStage(int stage)
	{
		_stage = stage;
	}

	/**
	 * 프로세스 상태
	 *
	 * @return 프로세스 상태
	 */
	public int getStage()
	{
		return _stage;
	}

	/**
	 * stop을 kill 처리로 결정
	 *
	 * @param b	처리 결정
	 */
	public void setStopKillMode(boolean b)
	{
		_bstopkill = b;
	}

	/**
	 * stop을 kill 처리로 처리 여부
	 *
	 * @return stop을 kill로 처리여부
	 */
	public boolean getStopKillMode()
	{
		return _bstopkill;
	}

	/**
	 * stopping 시작 대기시간 설정
	 *
	 * @param timeout	대기시간값
	 */
	public void setStopTimeout(int timeout)
	{
		_stoptimeout = timeout;
	}

	/**
	 * stopping 시작 대기시간
	 *
	 * @return 대기시간값
	 */
	public int getStopTimeout()
	{
		return _stoptimeout;
	}

	/**
	 * 종료 명령
	 * @param force 강제종료 여부
	 */
	public void setForceShutdown(boolean force)
	{
		_forceShutdown = force;
	}

	/**
	 * 종료 명령 여부
	 * @return 종료 명령 여부
	 */
	public boolean getForceShutdown()
	{
		return _forceShutdown;
	}

	/**
	 * stopping 시간 설정
	 *
	 * @param time	stopping 시간값
	 */
	public void setStopStartTime(long time)
	{
		_stopstarttime = time;
	}

	/**
	 * stopping 시간 
	 *
	 * @return stopping 시간값
	 */
	public long getStopStartTime()
	{
		return _stopstarttime;
	}

	/**
	 * 식별자
	 * @return 식별자
	 */
	public String getID()
	{
		return _id;
	}

	/**
	 * 서비스 식별자
	 * @return 서비스 식별자
	 */
	public String getServiceID()
	{
		return _serviceid;
	}

	/**
	 * 프로세스 활성화 여부
	 * @return  프로세스 활성화 여부
	 */
	public boolean isEnable()
	{
		return _benable;
	}

	/**
	 * 자동 재시작 여부
	 * @return 자동 재시작 여부
	 */
	public boolean isAutoRestart()
	{
		return _autorestart;
	}

	/**
	 * config 파일명 설정
	 * @param conffilename   config 파일명
	 */
	public void setConfigFilename(String conffilename)
	{
		_conffilename = conffilename;
	}

	/**
	 * config 파일명
	 * @return  config 파일명
	 */
	public String getConfigFilename()
	{
		return _conffilename;
	}

	/**
	 * classpath 설정
	 * @param classpath classpath
	 */
	public void setClassPath(String classpath)
	{
		//스트링의 길이가 0인 경우 null 처리한다.
		if(classpath != null && classpath.length() == 0)
			classpath = null;

		_classpath = classpath;
	}

	/**
	 * classpath
	 * @return  classpath
	 */
	public String getClassPath()
	{
		return _classpath;
	}

	/**
	 * 프로세스를 종료시킨다
	 * @exception NMONException 
	 */
	public abstract void terminate() throws NMONException;

	/**
	 * 프로세스를 시작시킨다
	 * @exception NMONException
	 */
	public abstract void start() throws NMONException;

	/**
	 * 프로세스를 중지시킨다
	 * @exception NMONException   
	 */
	public abstract void stop() throws NMONException;

	/**
	 * 프로세스의 현재 상태를 반환한다
	 * @return 현재 상태
	 */
	public abstract ProcessStatus status();

	/**
	 * 프로세스의 gc를 실행한다
	 * @exception NMONException
	 */
	public void gc() throws NMONException
	{
		// Default for processes without this command. Subclasses that support it override the
		// method.
		throw new NMONException("UnsupportedOperation");
	}

	/**
	 * 프로세스의 로그레벨을 설정한다
	 * @param       level		로그 레벨
	 * @param       category	로그 분류
	 * @exception NMONException
	 */
	public void loglevel(int level, String category) throws NMONException
	{
		throw new NMONException("UnsupportedOperation");
	}

	/**
	 * log setting file을 다시 로딩한다
	 * @exception NMONException
	 */
	public void reloadLogSetting() throws NMONException
	{
		throw new NMONException("UnsupportedOperation");
	}

	/**
	 * 프로세스의 alive 여부를 반환한다
	 * @return      프로세스의 alive 여부
	 */
	public synchronized boolean isProcessAlive()
	{
		if (_process == null) { return false; }

		// exitValue() throws IllegalThreadStateException while the child is still running, so
		// returning normally means it has exited.
		try {
			_process.exitValue();
			return false;
		} catch (IllegalThreadStateException e) {
			// 아직 종료되지 않은 프로세스
		}

		return true;
	}

	/**
	 * 프로세스의 down 여부를 반환한다
	 * @return   프로세스의 down 여부
	 */
	public synchronized boolean isProcessDown()
	{
		// With no process handle this reports false, not down, so "not started" and "down" stay
		// distinct.
		if (_process == null) { return false; }

		return status() == ProcessStatus.DOWN;
	}

	/**
	 * 프로세스 인스턴스를 null 로 한다
     */
	public synchronized void clear()
	{
		_process = null;
	}

	/**
	 * 프로세스를 강제로 종료시킨다
	 */
	public synchronized void kill()
	{
		if (_process != null) { _process.destroy(); }
	}

	/**
	 * 프로세스의 입출력 콘솔에 대한 listener 를 등록한다
     */
	void setupProcessConsole(Process p)
	{
		// Each stream gets its own daemon reader. Without one, a child that fills its stdout or
		// stderr pipe buffer blocks. Daemon threads do not keep this JVM alive.
		if (p == null) { return; }

		Thread t;

		// Standard output is logged at info level and standard error at error level.
		t = new ConsoleOutputThread(p.getInputStream(), false);
		t.setDaemon(true);
		t.setName("console");
		t.start();

		t = new ConsoleOutputThread(p.getErrorStream(), true);
		t.setDaemon(true);
		t.setName("console");
		t.start();
	}

	/**
	 * 프로세스의 입출력 콘솔에 대한 listener 를 등록한다
     */
	void setupProcessConsole()
	{
		setupProcessConsole(_process);
	}

	/**
	 * 표준출력/표준에러의 인코딩을 UTF-8로 지정하는 시스템 속성 옵션을 추가한다
	 * @param sb	옵션을 추가할 버퍼
	 * @return 옵션이 추가된 버퍼
	 */
	protected StringBuilder appendStdEncodingOption(StringBuilder sb)
	{
		// Each option ends with a space so further options can be appended directly to the same
		// buffer.
		sb.append("-D").append("stdout.encoding").append('=').append("UTF-8").append(' ');
		sb.append("-D").append("stderr.encoding").append('=').append("UTF-8").append(' ');
		return sb;
	}

	/**
	 * 프로세스 콘솔에 대한 리스너 클래스
	 */
	class ConsoleOutputThread extends Thread
	{
		private BufferedReader _is = null;
		private boolean _berror = false;

		/**
		 * 생성자
		 * @param is			입력스트림
		 * @param berror		에러여부
		 */
		ConsoleOutputThread(InputStream is, boolean berror)
		{
			_is = new BufferedReader(new InputStreamReader(is));
			_berror = berror;
		}

		/**
		 * 스레드 실행 메소드
		 */
		public void run()
		{
			try {
				for (;;) {
					// readLine returns null at end of stream, which happens once the child closes
					// its output. The thread then ends.
					String line = _is.readLine();
					if (line == null) { break; }

					if (_logger != null) {
						if (_berror) {
							_logger.error(line);
						} else {
							_logger.info(line);
						}
					}
				}
			} catch (IOException e) {
				//do nothing
			}
		}
	}
	
	/**
	 * 스트링에 공백 캐릭터가 존재하면, 이를 " 따옴표로 감싼다,
	 * 
	 */
	static String escapeFilePath(String s)
	{
		// Only paths containing a space are quoted. For example, C:\Program Files\x becomes
		// "C:\Program Files\x". s must not be null.
		if (s.indexOf(' ') >= 0)
			return new StringBuilder(s.length() + 2)
					.append('"').append(s)
					.append('"').toString(); 
		
		//else
		return s;
	}


	/**
	 * 실행에 필요한 표준 클래스 path 를 구축한다
	 *
	 * @return 클래스 패스 문자열
	 */
	String getStandardClassPath()
	{
		StringBuilder	classpath = new StringBuilder(256);
		String 			libExt;

		libExt = PathManager.getSystemLibraryPath() 
			+ File.separator + "ext";
		
		// Order matters: lib/ext entries come first, then lib, then the configured entries scanned
		// recursively.
		buildClassPath(libExt,  false, classpath);
		buildClassPath(PathManager.getSystemLibraryPath(), false, classpath);
		if (_classpath != null) {
			extractClassPath(_classpath, true, classpath);
		}

		if (classpath.length() > 0)
		{
			// Every appended entry ends in a path separator. For example, "a.jar:b.jar:" becomes
			// "a.jar:b.jar".
			if(classpath.charAt(classpath.length()-1) == File.pathSeparatorChar)
			{
				classpath.deleteCharAt(classpath.length()-1);
			}
			return classpath.toString();
		} 

		return "";
	}

	/**
	 * class path 를 추출한다
	 *
	 * @param path	class path 디렉토리들을 경로 구분자나 콤마(,)로 구분한 경로
	 * @param bdeep	하위 디렉토리도 검색할지 여부
	 * @param buffer	추가할 String buffer
	 */
	private static void extractClassPath(String path, boolean bdeep, StringBuilder buffer)
	{
		// Splits on the platform path separator and on commas. StringTokenizer skips empty tokens,
		// so "a,,b" yields a and b.
		StringTokenizer tokenizer = new StringTokenizer(path, File.pathSeparator+",");
		while (tokenizer.hasMoreTokens()) {
			String dir = tokenizer.nextToken();

			buildClassPath(dir, bdeep, buffer);
		}
	}

	/**
	 * class path 에 항목을 추가한다
	 *
	 * @param dir	path 문자열
	 * @param bdeep	하위 디렉토리도 검색할지 여부
	 * @param buffer	추가할 String buffer
	 */
	private static void buildClassPath(String dir, boolean bdeep, StringBuilder buffer)
	{
		// Nonexistent or unreadable entries are skipped without any message.
		if (dir.equalsIgnoreCase(CLASSPATH_SYMBOL_DATALIB)) {
			dir = PathManager.getDataDirSystemPath() + "/lib";
		}

		File file = new File(dir);

		if (!file.exists() || !file.canRead()) { return; }

		try {
			if (file.isDirectory()) {
				File[] filelist = file.listFiles();
				if (filelist == null) { return; }

				// In deep mode, subdirectories are added depth-first before their parent
				// directory, so deeper entries precede shallower ones.
				if (bdeep) {
					for (int i = 0; i < filelist.length; i++) {
						if (filelist[i].isDirectory()) {
							buildClassPath(filelist[i].getCanonicalPath(), bdeep, buffer);
						}
					}
				}

				// The directory itself is added so loose class files in it are found, followed by
				// its jar and zip files.
				appendDirBuffer(file.getCanonicalPath(), buffer);

				for (int i = 0; i < filelist.length; i++) {
					if (filelist[i].isFile() && filelist[i].exists() && filelist[i].canRead()) {
						String name = filelist[i].getName();
						int index = name.lastIndexOf('.');
						if (index >= 0) {
							String suffix = name.substring(index + 1);
							if (suffix.equalsIgnoreCase("jar") || suffix.equalsIgnoreCase("zip")) {
								appendDirBuffer(filelist[i].getCanonicalPath(), buffer);
							}
						}
					}
				}
			} else if (file.isFile()) {
				// A file named directly is added whatever its extension.
				appendDirBuffer(file.getCanonicalPath(), buffer);
			}
		} catch (IOException e) {
			//do nothing
		}
	}

	/**
	 * Canonical working directory, resolved once at class load. If it cannot be resolved, it stays
	 * null and paths are left absolute.
	 */
	private static String _currentDir = null;
	static 
	{
		try
		{
			File file = new File(".");
			_currentDir = file.getCanonicalPath();
		} catch (IOException e) {
			//do nothing
		}
	}
	/**
	 * String buffer 에 파일명을 추가한다
	 *
	 * @param name 추가할 문자열
	 * @param buffer  파일명 리스트가 담길 문자열 버퍼
	 */
	private static void appendDirBuffer(String name, StringBuilder buffer)
	{
		//현재 디렉토리 하위 경로는 상대 경로로 바꾼다.
		if(_currentDir != null
			&& (name.equals(_currentDir) || name.startsWith(_currentDir + File.separator)))
		{
			// For example, with a working directory of /opt/a, /opt/a/lib/x.jar becomes
			// ./lib/x.jar.
			name = "."+name.substring(_currentDir.length());
		}

		buffer.append(name).append(File.pathSeparator);
	}
	
	/**
	 * Jar 화일 필터
	 */
	static class JarFileFilter implements FileFilter
	{
		/**
		 * Jar 화일인가를 판단한다.
		 *
		 * @param file  결과값을 확인하고 싶은 화일
		 * @return  해당 화일이 jar화일이면 true , jar 화일이 아니면 false
		 */
		public boolean accept(File file)
		{
			// Accepts only existing, readable regular files whose last extension is jar or zip in
			// any case. For example, lib.JAR passes and a name without a dot does not.
			if(! file.exists() || ! file.isFile() || ! file.canRead())
			{
				return false;
			}

			String name = file.getName();
			int index = name.lastIndexOf('.');
			if (index < 0)
			{
				return false;
			}

			String suffix = name.substring(index + 1);
			if (suffix.equalsIgnoreCase("jar") 
				|| suffix.equalsIgnoreCase("zip")) 
			{
				return true;
			}

			return false;
		}
	}
}
