/*
 * Runs a single server-side flow from the command line and ends the JVM with an exit code derived
 * from the result. main parses "-name:value" arguments into local settings and builds an HTTP URL
 * from host and port. It then logs in and sends one FlowRequest; any result stream goes to the
 * console or to a file. Client exceptions are retried with a pause between attempts, and errors
 * are printed before exiting with -1.
 */
package com.pelvonia.asteria.flowengine2.thinclient.app;

import com.pelvonia.asteria.flowengine2.thinclient.FlowClientException;
import com.pelvonia.asteria.flowengine2.thinclient.FlowExecuteClient;
import com.pelvonia.asteria.flowengine2.thinclient.FlowRequest;
import com.pelvonia.asteria.flowengine2.thinclient.FlowResponse;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.io.FileOutputStream;
import java.io.IOException;

public class FlowExec {
	/**
	 * A FlowClientException with this error code is rethrown at once, even while retries remain.
	 */
	private static final String TIMEOUT_ERRORCODE = "FLEG_E_2145";
	
	private static final String HOST_PREFIX = "-host:";
	private static final String PORT_PREFIX = "-port:";
	private static final String USERNAME_PREFIX = "-user:";
	private static final String PASSWORD_PREFIX = "-password:";
	private static final String PROJECT_PREFIX = "-project:";
	private static final String FLOW_PREFIX = "-flow:";
	private static final String MODE_PREFIX = "-mode:";
	private static final String OUTPUT_PREFIX = "-output:";
	private static final String PARAM_PREFIX = "-p:";
	private static final String RETRY_COUNT_PREFIX = "-retryCount:";
	private static final String RETRY_INTERVAL_PREFIX = "-retryInterval:";
	
	private FlowExec() {
	}
	
	public static void main(String[] args) throws Exception {
		String host = "localhost";
		// Defaults stay in effect when an option is absent or, for the numeric ones, unparsable.
		int port = 21381;		
		String username = null;
		String password = "";
		String project = null;
		String flow = null;
		// Mode codes are 1 (normal or any unrecognized value), debug 2, profile 3 and high 6.
		int mode = 1;
		String output = null;
		VariableList params = null;
		int retryCount = 0;
		int retryInterval = 1000;
		
		// Arguments are matched by prefix and unknown ones are ignored. A repeated option
		// overwrites the earlier value, except -p, which accumulates.
		for(int i = 0; i < args.length; i++) {
			String s = args[i];
			if (s.startsWith(USERNAME_PREFIX)) {
				username = s.substring(USERNAME_PREFIX.length());
			} else if (s.startsWith(PASSWORD_PREFIX)) {
				password = s.substring(PASSWORD_PREFIX.length());
			} else if (s.startsWith(PROJECT_PREFIX)) {
				project = s.substring(PROJECT_PREFIX.length());
			} else if (s.startsWith(FLOW_PREFIX)) {
				flow = s.substring(FLOW_PREFIX.length());
			} else if (s.startsWith(HOST_PREFIX)) {
				host = s.substring(HOST_PREFIX.length());
			} else if (s.startsWith(PORT_PREFIX)) {
				try {
					// A non-numeric port is ignored and keeps the previous value.
					port = Integer.parseInt(s.substring(PORT_PREFIX.length()));
				} catch(NumberFormatException e) { }
			} else if (s.startsWith(MODE_PREFIX)) {
				String str = s.substring(MODE_PREFIX.length());
				if ("debug".equals(str))
					mode = 2;
				else if ("profile".equals(str))
					mode = 3;
				else if ("high".equals(str))
					mode = 6;
			} else if (s.startsWith(OUTPUT_PREFIX)) {
				output = s.substring(OUTPUT_PREFIX.length());
			} else if (s.startsWith(PARAM_PREFIX)) {
				String str = s.substring(PARAM_PREFIX.length());
				// The split is at the first '=', so "-p:a=b=c" gives name "a" and value "b=c". An
				// argument without '=' is skipped.
				int idx = str.indexOf("=");
				if (idx != -1) {
					String pname = str.substring(0, idx);
					String pvalue = str.substring(idx + 1);
					// params stays null when no -p option is given, and that null is what
					// setParams receives.
					if (params == null)
						params = new VariableList();
					params.putValue(pname, new Value(pvalue));
				}
			} else if (s.startsWith(RETRY_COUNT_PREFIX)) {
				try {
					retryCount = Integer.parseInt(s.substring(RETRY_COUNT_PREFIX.length()));
				} catch(NumberFormatException e) { }
			} else if (s.startsWith(RETRY_INTERVAL_PREFIX)) {
				try {
					// The value is in seconds and is stored in milliseconds, e.g.
					// "-retryInterval:5" becomes 5000. The default of 1000 is one second.
					retryInterval = Integer.parseInt(
							s.substring(RETRY_INTERVAL_PREFIX.length())) * 1000;
				} catch(NumberFormatException e) { }
			}
		}
		
		// Username, project and flow are required; without them the usage text is printed and the
		// process exits.
		if (username == null || project == null || flow == null) {
			printUsage();
			System.exit(-1);
		}
		
		String url = "http://" + host + ":" + Integer.toString(port) + "/flow-rpc";
		FlowExecuteClient client = new FlowExecuteClient(url); 
		
		try {
			// 로그인
			client.login(username, password);
			
			try {
				// 플로우 실행 정보를 설정		
				FlowRequest request = new FlowRequest();
				request.setUserName(username);
				request.setProjectName(project);
				request.setFlowName(flow);
				request.setExecuteMode(mode);
				request.setParams(params);
				
				// The loop is left only through System.exit or an exception rethrown from the
				// catch below.
				while(true) {			
					// 플로우 실행
					try {
						// 플로우 실행결과
						FlowResponse res = client.execute(request);
						if (res.isSucceed()) {
							// A stream type of 0 means there is nothing to print or write.
							if (res.getStreamType() != 0) {
								// 처리결과 스트림을 얻음
								if (output == null) {
									// 스트림은 콘솔에 출력
									System.out.println(res.getStreamAsString());
								} else {
									writeFile(output, res.getStreamAsBytes());
								}
							}
							
							// 실행 결과의 return값을 얻음
							int rc = 0;
							String returnValue = res.getReturnValue();
							if (returnValue != null) {
								try {
									// A null or non-numeric return value leaves the exit code at
									// 0.
									rc = Integer.parseInt(returnValue);
								} catch(NumberFormatException e) { }
							}
							
							// 로그아웃
							client.logout();
							System.exit(rc);
						} else {
							// 실행에 에러가 발생한 경우, 오류 정보를 구함
							if (res.getErrorCode() != null)
								System.err.println("ErrorCode: " + res.getErrorCode());
							System.err.println("Exception: " + res.getException());
		
							// 로그아웃
							client.logout();
							System.exit(-1);
						}
					} catch(FlowClientException e) {
						// Each failure consumes one retry, so retryCount 2 allows up to three
						// executions in total.
						if (retryCount <= 0 || TIMEOUT_ERRORCODE.equals(e.getErrorCode()))
							throw e;
						
						// retry
						--retryCount;
						try {
							// An interrupt during the pause is ignored and the retry proceeds.
							Thread.sleep(retryInterval);
						} catch(InterruptedException e1) {
						}
					}
				}
			} finally {
				// 항상 로그 아웃호출
				client.logout();
			}
		} catch(FlowClientException e) {
			// Reached for login failures and for execute failures that are not retried.
			if (e.getErrorCode() != null)
				System.err.println("ErrorCode: " + e.getErrorCode());
			e.printStackTrace();
			System.exit(-1);
			return;
		}
	}
	
	private static void printUsage() {
		System.out.println("Usage: java com.pelvonia.asteria.flowengine2.thinclient.app.FlowExec <OPTIONS>");
		System.out.println("Options:");
		System.out.println("\t" + USERNAME_PREFIX + "<username>");
		System.out.println("\t" + PROJECT_PREFIX + "<project name>");
		System.out.println("\t" + FLOW_PREFIX + "<flow name>");
		System.out.println("\t[" + HOST_PREFIX + "<host name>]");
		System.out.println("\t[" + PORT_PREFIX + "<port>]");
		System.out.println("\t[" + PASSWORD_PREFIX + "<password>]");
		System.out.println("\t[" + MODE_PREFIX + "<normal|debug|profile|high>]");
		System.out.println("\t[" + OUTPUT_PREFIX + "<output filename>]");
		System.out.println("\t[" + PARAM_PREFIX + "<name>=<value>]*");
		System.out.println("\t[" + RETRY_COUNT_PREFIX + "<retry coount>]");
		System.out.println("\t[" + RETRY_INTERVAL_PREFIX + "<retry interval(second)>]");
	}
	
	/**
	 * An existing file is overwritten, and the stream is closed even if the write throws.
	 */
	private static void writeFile(String filename, byte[] data) throws IOException {
		FileOutputStream os = new FileOutputStream(filename);
		try {
			os.write(data);
		} finally {
			os.close();
		}
	}
}
