package com.pelvonia.asteria.asftp;

import com.pelvonia.asteria.asftp.ftpserver.server.ftp.FtpUser;
import com.pelvonia.asteria.asftp.ftpserver.server.ftp.FtpUserConfig;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.rest.RestCallHandler;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.util.PlatformInfo;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.StringTokenizer;

/****************************************************
 * 클래스 개요 : Trigger conf. 읽고 Notify를 담당하는 클래스
 ****************************************************/
public class FlowServiceNotifier {
	
	private static final String CONF_FILENAME = "ftptrigger.conf";
	
	private FlowAdminClient _client;
	private File _file;
	private long _lastRead = 0;
	private Properties _props = null;
	private FtpUserConfig _ftpConfig = null;
	
	private Logger _logger = null;
	
	/*****************************************************************
	 * 메소드 개요 : worker에서 ftp Service를 Notify할 때 들어오는 생성자
	 *****************************************************************/
	public FlowServiceNotifier(FtpUserConfig ftpConfig, Logger logger) {
		int port = FlowEngine.getAdminPortFromIFX();
		String url = "http://localhost:" + Integer.toString(port);
		_client = new FlowAdminClient(new RestCallHandler(url));
		_file = new File(PathManager.getDataConfPath(), CONF_FILENAME);
		_ftpConfig = ftpConfig;
		_logger = logger;
	}
	
	/**************************************************************************************
	 * 메소드 개요 : Notify 해야 하는지 판별하는 함수,
	 *			-1. conf에서 해당 유저의 relativePath가 읽어지는지 판별
	 *			-2. 하나라도 읽혀지면 return true, 
	 *			-3. 아니면 return false
	 **************************************************************************************/
	private boolean isNotify(FtpUser user, String relativePath) {		
		// Reloads the trigger file only when it changed since the last successful read.
		check();
		
		//conf. 파일을 읽어오지 못했기에 정상 작동 하지 않는다.
		if (_props == null)
			return false;
		
		//유저의 이름으로 conf 빼오기
		String username = getCanonicalUserName(user);
		// Keys in the trigger file are canonical user names, not the names typed at login.
		String triggers = _props.getProperty(username);
		
		//conf에 해당 유저 존재하지 않는다.
		if (triggers == null)
			return false;
		
		// The user's entry is a list split by File.pathSeparator (';' on Windows, ':' elsewhere).
		// StringTokenizer skips empty entries, so dir is never empty below.
		StringTokenizer tokenizer = new StringTokenizer(triggers, File.pathSeparator);
		while (tokenizer.hasMoreTokens()) {
			String dir = tokenizer.nextToken();
			
			//모든 경로 읽기로 행한다.
			if (".*".equals(dir))
				return true;
			
			//홈 폴더 바로 아래의 파일만 대상으로 한다.
			if (".".equals(dir)) {
				if (relativePath.indexOf('/') == -1) 
					return true; // no '/' in relativePath, so file is directly containing directory
				continue; // 다른 폴더도 읽어주기
			}
			
			//재귀적 config 해석
			boolean	bSub = (dir.charAt(dir.length() - 1) == '*');
			if(bSub)
				dir = dir.substring(0, dir.length() - 1) + "/";
			else 
				dir += '/';

			// test if relative upload path specified in config 
			// is parent of actual relative upload path
			if (PlatformInfo.isWindows()) {
				// On Windows matching ignores case. relativePath stays lowercased for all later
				// entries too.
				relativePath = relativePath.toLowerCase();
				dir = dir.toLowerCase();
			}
			if(relativePath.startsWith(dir)) {
				//재귀적으로 접근할 수 있도록 처리
				if(bSub)
					return true; // actual path is in configured path hierarchy
				else {
					//현재 폴더만 읽어줘야 한다.
					if(relativePath.lastIndexOf('/') == dir.length() - 1)
						return true; //actual path does not contain subdirectories
				}
			}	
		}
		
		//디렉토리 안읽힘
		return false;
	}
	
	/***************************************
	 * 메소드 개요 : ftp 함수 종료시 넣어주는 함수로
	 * 			해당 폴더에 메터가 설정되어 있는지 확인하고
	 * 			WF를 시작한다.
	 ****************************************/
	public void notifyFileUpload(FtpUser user, File file) {
		//무명 사용자는 플로우를 생성하지 않을 것이다.
		if (user.getIsAnonymous())
			return;
		String home = user.getHomeDirectory();
		if (home == null)
			return;
		File homeFile = new File(home);
		// Separators are turned into '/' so the matching in isNotify works the same on every
		// platform.
		String relativePath = FileUtil.normalizeSeparator(FileUtil.getRelativePath(homeFile, file));
		if (!isNotify(user, relativePath))
			return;
		// The admin call runs on its own thread, so the FTP command returns without waiting for
		// the flow engine.
		Thread thread = new Thread() {
			@Override
			public void run() {
				String username = getCanonicalUserName(user);
				String password = user.getEncodedPassword();
				// A user with no stored password is sent as an empty one.
				if (password == null)
					password = "";
				
				try {
					_logger.info("Starting notification for " + relativePath + " to FlowService");
					String[] ret = _client.execByFtp(username, new Password(password), relativePath);
					// A result of exactly three items is read as project name, flow name and
					// request id; anything else counts as no flow run.
					if (ret == null || ret.length != 3)
						_logger.info("No flow was executed for " + relativePath);
					else {
						String projectName = ret[0];
						String flowName = ret[1];
						String requestId = ret[2];
						
						StringBuffer buf = new StringBuffer(256);
						buf.append("Flow ").append(projectName).append('.').append(flowName).append(" was posted for ")
							.append(relativePath).append(". RequestId = ").append(requestId);
						_logger.info(buf.toString());
					}
				} catch (AsteriaClientException e) {
					_logger.error("FtpTriggerNotifier caught an exception: ", e);
				}
			}
		};
		
		thread.start();
	}
	
	/******************************************
	 * 메소드 개요 : notify 판별에 필요한 config 파일 읽어오기 
	 * 			파일이 마지막으로 읽은 이후 변경된 경우에만 다시 읽는다.
	 ******************************************/
	private void check() {
		// A missing file keeps whatever triggers were loaded before.
		if(!_file.exists())
			return;
		if(_file.lastModified() > _lastRead) {
			// _lastRead only advances after a successful load, so a failed read is retried on the
			// next upload.
			_props = new Properties();
			try {
				FileInputStream inputStream = new FileInputStream(_file);
				try {
					_props.load(inputStream);
				}
				finally {
					inputStream.close();
				}
				_lastRead = _file.lastModified();
			} catch(Exception e) {
				_logger.error("Failure read file " + _file, e);
			}
		}
	}
	
	private String getCanonicalUserName(FtpUser user) {
		return _ftpConfig.getUserManager().getCanonicalUserName(user.getName());
	}
}
