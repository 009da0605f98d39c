package com.pelvonia.asteria.log.interfaces;

import com.pelvonia.asteria.communication.CommunicationBase;
import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.iframework.configuration.LogConf;
import com.pelvonia.asteria.log.analyze.AnalyzeRequest;
import com.pelvonia.asteria.log.analyze.AnalyzeResult;
import com.pelvonia.asteria.log.parser.LogEngine;
import com.pelvonia.asteria.log.parser.LogItemProvider;
import com.pelvonia.asteria.log.parser.SearchRequest;
import com.pelvonia.asteria.log.parser.SearchResult;
import com.pelvonia.asteria.log.parser.SkipInfo;
import com.pelvonia.asteria.session.AsteriaSession;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Entry points for listing, paging and analyzing server log files. Every call first looks up the
 * login session for the given id.
 */
public class LogInterface extends CommunicationBase{

	/**
	 * Session key for a map of filename to SkipInfo. It lets later searches on the same file reuse
	 * positions already read.
	 */
	private static final String SKIP_INFO_KEY = "*******SkipInfo******";
	private static final int SKIP_INFO_LINES = 10000; //세션에 보관하는 SkipInfo의 크기.

	/**
	 * 로그 디렉토리 기준의 파일명을 로그 디렉토리 내부의 파일로 변환한다.
	 */
	private static File resolveLogFile(String logPath, String filename) throws IOException {
		// Canonical paths are compared so that names such as "../x" that resolve outside the log
		// directory are rejected.
		File f = new File(logPath, filename);
		String dirPath = new File(logPath, ".").getCanonicalPath();
		String filePath = f.getCanonicalPath();
		// The trailing separator stops a sibling directory like "logs2" from matching the prefix
		// "logs".
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		if (!filePath.startsWith(prefix)) throw new FileNotFoundException(filename);
		return f;
	}
	/**
	 * 서버쪽에 로그가 있는 Grade에 Filename을 모두 가져오는 API
	 * @param sessionid 로그인 세션
	 */
	@SuppressWarnings("unchecked")
	public static String[] getLogFileNames(String sessionid, final String logName) throws CommunicationException, FileNotFoundException, SAXException, IOException {
		debug(EVENT_SESSION,203,"getLogFileNames");
		// Only the lookup matters here; the returned session is not used.
		getLoginSession(sessionid);
		LogConf logConf = new LogConf();
		File dir = new File(logConf.getSystemLogPath());

		// The application kind lists every entry of its subdirectory. File.list returns null if
		// that directory is missing.
		if (logName.equals(LogItemProvider.APPLICATION_LOGDIR))	//application 로그 정보 조회
		{
			dir = new File(dir, LogItemProvider.APPLICATION_LOGDIR);
			return dir.list();
		}
		else	//그 외 로그는 이름이 logName으로 시작하는 파일을 조회
			return dir.list(new FilenameFilter(){
				public boolean accept(File dir, String name) {
					// This is a prefix match, so "sms" also matches "sms_mon.log.20080101".
					return name.startsWith(logName);
				}});
	}


	/**
	 * 서버의 로그 디렉토리에 있는 로그의 페이지별 데이터를 가져오는 API.
	 * @param filename 로그 디렉토리 기준의 로그파일 이름
	 * @param request 로그 뷰어 옵션
	 */
	@SuppressWarnings("unchecked")
	public static SearchResult search(String sessionid , String filename, SearchRequest request) throws CommunicationException, IOException, SAXException {
		debug(EVENT_SESSION,203,"search");
		AsteriaSession session = getLoginSession(sessionid);
		LogConf logConf = new LogConf();
		File f = resolveLogFile(logConf.getSystemLogPath() , filename);
		if (!f.exists()) throw new FileNotFoundException(filename);

		//이전에 처리한 위치를 기억한다.
		Map<String, Object> map = (Map<String, Object>)session.get(SKIP_INFO_KEY);
		if (map == null)
		{
			map = new HashMap<String, Object>();
			session.put(SKIP_INFO_KEY, map);
		}
		SkipInfo si = (SkipInfo)map.get(filename);
		if (si == null)
		{
			si = new SkipInfo(SKIP_INFO_LINES);
			map.put(filename, si);
		}

		//Log 정보를 읽어서 리턴
		LogEngine engine = new LogEngine(f , null, si);
		try{
			SearchResult searchResult = engine.search(request);
			return searchResult;		
		}finally{
			// Closing in finally releases the reader even when the search throws.
			engine.close();
		}
	}

	/**
	 * 해당 로그를 닫아서 자원을 해제한다.
	 * @param sessionid
	 * @param filename
	 * @throws CommunicationException
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public static void closeLog(String sessionid , String filename) throws CommunicationException, IOException{
		debug(EVENT_SESSION,203,"closeLog");
		AsteriaSession session = getLoginSession(sessionid);
		
		Map<String, Object> map = (Map<String, Object>)session.get(SKIP_INFO_KEY);
		// Dropping the SkipInfo makes the next search on this file start from scratch.
		if (map != null)
			map.remove(filename);
	}

	/**
	 * 서버의 로그 디렉토리에 있는 로그 전체를 분석한 결과를 가져오는 API.
	 * @param filename 로그 디렉토리 기준의 로그파일 이름
	 * @param request 로그 분석 옵션
	 */
	@SuppressWarnings("unchecked")
	public static AnalyzeResult analyze(String sessionid , String filename, AnalyzeRequest request) throws CommunicationException, IOException, SAXException {
		debug(EVENT_SESSION,203,"flowExecuteAnalize");
		getLoginSession(sessionid);
		LogConf logConf = new LogConf();
		File f = resolveLogFile(logConf.getSystemLogPath() , filename);
		if (!f.exists()) throw new FileNotFoundException(filename);

		// Analysis uses a default SkipInfo, and nothing is kept in the session.
		LogEngine engine = new LogEngine(f , null);
		try{
			AnalyzeResult searchResult = engine.analyze(request);
			return searchResult;		
		}finally{
			engine.close();
		}
	}
}
