/*
 * Runs HTTP handling for a worker pool. initializeStatic builds one shared HttpProcess from the
 * manager's parameters and stores it in the manager context, and each worker's initialize creates
 * its own HttpProcessor from that process and passes it every request socket. The static stop and
 * terminate calls act on the shared process and the per-instance ones on the worker's processor,
 * so initializeStatic must run before any worker initializes. On a DisposeWorkInfoEvent,
 * fireStatic answers that connection itself with the fixed SERVICE_UNAVAILABLE_RESPONSE bytes
 * unless busy responses are turned off.
 */
package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.framework.DisposeWorkInfoEvent;
import com.pelvonia.asteria.framework.IEvent;
import com.pelvonia.asteria.framework.Parameter;
import com.pelvonia.asteria.framework.WorkInfo;
import com.pelvonia.asteria.framework.Worker;
import com.pelvonia.asteria.framework.WorkerManager;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.net.SocketWorkInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom2.Element;

public class HttpWorker extends Worker {

	public static final String PARAM_METHOD_GET_ENABLE     = "method.get.enable";

	public static final String PARAM_METHOD_HEAD_ENABLE    = "method.head.enable";

	public static final String PARAM_METHOD_POST_ENABLE    = "method.post.enable";

	public static final String PARAM_METHOD_PUT_ENABLE     = "method.put.enable";

	public static final String PARAM_METHOD_DELETE_ENABLE  = "method.delete.enable";

	public static final String PARAM_METHOD_OPTIONS_ENABLE = "method.options.enable";

	public static final String PARAM_METHOD_TRACE_ENABLE   = "method.trace.enable";

	public static final String PARAM_METHOD_CONNECT_ENABLE = "method.connect.enable";

	private static final String HTTPPROCESS = "HttpPorcess";

	private static final String PROCESSOR = "Processor";

	private static final String FLOW_CONF_ASHTTPD_XCONF = "FLOW_CONF_ASHTTPD_XCONF";

	/**
	 * Per-worker processor; it is null until initialize runs, so run, stopRequest and terminate
	 * depend on initialize having been called first.
	 */
	private HttpProcessor _processor = null;

	private static final byte[] SERVICE_UNAVAILABLE_RESPONSE = {
		  72,  84,  84,  80,  47,  49,  46,  49,  32,  53,  48,  51,  32,  83, 101, 114, 118, 105,  99, 101,
		  32,  85, 110,  97, 118,  97, 105, 108,  97, 98, 108, 101,  13,  10,  83, 101, 114, 118, 101, 114,
		  58,  32,  65,  83,  84,  69,  82,  73,  65,  32,  72,  84,  84,  80,  32,  68, 97, 101, 109, 111,
		 110,  13,  10,  67, 111, 110, 110, 101,  99, 116, 105, 111, 110,  58,  32,  99,108, 111, 115, 101,
		  13,  10,  67, 111, 110, 116, 101, 110, 116,  45,  76, 101, 110, 103, 116, 104,  58,  32,  48,  13,
		  10,  13,  10
	};

	/**
	 * Maps each method-enable parameter name to its HTTP method; initializeStatic walks it to set
	 * each method's default and any configured override.
	 */
	private static final ConcurrentHashMap<String, String> _methodMap;

	static {

		_methodMap = new ConcurrentHashMap<String, String>();

		_methodMap.put(PARAM_METHOD_GET_ENABLE,     "GET");

		_methodMap.put(PARAM_METHOD_HEAD_ENABLE,    "HEAD");

		_methodMap.put(PARAM_METHOD_POST_ENABLE,    "POST");

		_methodMap.put(PARAM_METHOD_PUT_ENABLE,     "PUT");

		_methodMap.put(PARAM_METHOD_DELETE_ENABLE,  "DELETE");

		_methodMap.put(PARAM_METHOD_OPTIONS_ENABLE, "OPTIONS");

		_methodMap.put(PARAM_METHOD_TRACE_ENABLE,   "TRACE");

		_methodMap.put(PARAM_METHOD_CONNECT_ENABLE, "CONNECT");
	}

	public static void initializeStatic(WorkerManager wman) throws Exception {

		// The process is keyed by the process manager's ID and kept in the manager context so that
		// every worker's initialize can find it.
		HttpProcess hprocess = HttpManager.createProcess(wman.getProcessManager().getID());

		hprocess.setProcessManager(wman.getProcessManager());

		wman.getContext().set(HTTPPROCESS, hprocess);

		Parameter params = wman.getParameter();

		wman.getContext().set(PROCESSOR, params.getString("processor", null));

		// プロセッサー固有パラメータ設定

		String[] paramnames = params.list();

		if (paramnames != null && paramnames.length > 0) {

			for (int i=0; i<paramnames.length; i++) {

				// Parameters prefixed with "processor." are forwarded without the prefix, one call
				// per value: "processor.timeout" with two values adds two "timeout" entries, and a
				// bare "processor." is skipped because its name is empty.
				if (paramnames[i].startsWith("processor.")) {

					String name = paramnames[i].substring("processor.".length());

					if (name.length() > 0) {

						Object[] values = params.gets(paramnames[i]);

						if (values != null && values.length > 0) {

							for (int j=0; j<values.length; j++) {

								hprocess.addProcessorParameter(name, values[j]);
							}
						}
					}
				}
			}
		}

		// HTTPプロセス用設定

		hprocess.setRequestLineInitialSize(params.getInt("requestline.initialsize", 256));
		hprocess.setRequestLineMaxSize(    params.getInt("requestline.maxsize",     2048));
		hprocess.setHeadersInitialSize(    params.getInt("headers.initialsize",     2048));
		hprocess.setHeadersMaxSize(        params.getInt("headers.maxsize",         8192));
		hprocess.setBodyMaxSize(           params.getInt("body.maxsize",            32768));
		hprocess.setBodySizeCheck(         params.getBoolean("body.sizecheck",      false));
		hprocess.setAACLifetime(           params.getInt("aac.lifetime",            900));

		hprocess.setLogger(                params.getString("log.category"));
		hprocess.setDumpMode(              params.getBoolean("dump",                false));
		hprocess.setDumpDirectory(         params.getString("dump.directory"));

		hprocess.setDisable(               params.getBoolean("disable", false));
		hprocess.setDisableTemplate(       params.getString("disable.template"));
		hprocess.setDisableTemplateEncoding(params.getString("disable.template.encoding"));
		hprocess.setDisableOutputEncoding( params.getString("disable.output.encoding"));

		hprocess.setServerbusyResponse(    params.getBoolean("serverbusy.response", true));
		hprocess.setServerbusyTimeout(     params.getInt("serverbusy.timeout",      1000));

		//  各種HTTPメソッドの利用設定

		for (Iterator<String> it = _methodMap.keySet().iterator(); it.hasNext();) {

			String paramname = it.next();
			String methodname = _methodMap.get(paramname);

			setParamMethodEnable(hprocess, params, paramname, methodname);
		}

		// Configure

		try {

			// A missing or unreadable MIME configuration only logs a warning; setup continues with
			// the "config" element and configure.
			Configure.buildMimeMap(hprocess, ResourceManager.getInstance().getDeployFileName(FLOW_CONF_ASHTTPD_XCONF));

		} catch (Exception e) {

			hprocess.getLogger().warn(2001);
		}

		// The "config" parameter must hold a JDOM Element for this cast to succeed.
		Element configelem = (Element)params.get("config");

		hprocess.setConfigureElement(configelem);

		hprocess.configure();
	}

	private static void setParamMethodEnable(HttpProcess process, Parameter params, String paramname, String methodname) {
		// TRACE defaults to disabled and every other method to enabled. A parameter that is
		// present overrides the default and enables the method only on "true" or "on" in any
		// letter case, so a value such as "yes" disables it.
		if (paramname.equals(PARAM_METHOD_TRACE_ENABLE)) {
			process.setMethodEnable(methodname, false);	// TRACE は有効にしない
		} else {
			process.setMethodEnable(methodname, true);
		}
		if (params.contains(paramname)) {
			String value = params.getString(paramname, "");
			boolean isEnable = (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on")); 
			process.setMethodEnable(methodname, isEnable);
		}
	}

	@Override
	public void initialize() {

		HttpProcess hprocess = (HttpProcess)getContext().get(HTTPPROCESS);

		// The shared process resolves the processor type named by the "processor" parameter,
		// passing null when that parameter was unset.
		_processor = hprocess.createProcessor(getContext().getString(PROCESSOR, null));

		_processor.setHttpMethodEnableMap(hprocess.getMethodEnableMap());

		_processor.setWorker(this);
	}

	@Override
	public void terminate() {

		_processor.terminate();
	}

	public static void terminateStatic(WorkerManager wman) {

		HttpProcess hprocess = (HttpProcess)wman.getContext().get(HTTPPROCESS);

		if (hprocess != null) {

			hprocess.terminate();
		}
	}

	@Override
	public void stopRequest() {

		_processor.stopRequest();
	}

	public static void stopRequestStatic(WorkerManager wman) {

		HttpProcess hprocess = (HttpProcess)wman.getContext().get(HTTPPROCESS);

		hprocess.stopRequest();
	}

	@Override
	public void run(WorkInfo winfo) throws Exception {

		_processor.run((SocketWorkInfo)winfo);
	}

	public static void fireStatic(WorkerManager wman, IEvent event) {

		if (event instanceof DisposeWorkInfoEvent) {

			HttpProcess hprocess = (HttpProcess)wman.getContext().get(HTTPPROCESS);

			// Busy replies can be switched off with serverbusy.response; with no shared process at
			// all, the reply below is still sent using fallback limits.
			if (hprocess != null && !hprocess.isServerbusyResponse()) {
				return;
			}

			Socket socket = ((SocketWorkInfo)((DisposeWorkInfoEvent)event).getTargetWorkInfo()).getSocket();

			try {

				// The read budget covers one request line plus headers. With the defaults, 2048 +
				// 8192 gives 10240, the same as this fallback.
				int readedsizemax = 10240;

				if (hprocess != null) {

					readedsizemax = hprocess.getRequestLineMaxSize() + hprocess.getHeadersMaxSize();

					// The socket timeout bounds each read while the pending request is drained.
					socket.setSoTimeout(hprocess.getServerbusyTimeout());

				} else {
					socket.setSoTimeout(1000);	// 1 sec.
				}
	
				HttpInputStream input = new HttpInputStream(socket.getInputStream());

				// State tracks line endings: 2 is a line start, 3 is CR at a line start, 1 is CR
				// mid-line, 0 is mid-line, and 4 is the blank line ending the headers. Tracing
				// "A\r\n\r\n": A gives 0, CR 1, LF 2, CR 3, LF 4, and the loop stops. A lone LF
				// resets to 0. End of stream, a byte above 127 or the size budget also ends the
				// read.
				int c, readedsize = 0, state = 2;

				while (state != 4 && readedsize < readedsizemax && (c = input.read()) >= 0 && c <= 127) {

					++readedsize;

					if (c == 0x0d) {

						if (state == 2) {
							state = 3;
						} else {
							state = 1;
						}

					} else if (c == 0x0a) {

						if (state == 1 || state == 3) {
							state ++;
						} else {
							state = 0;
						}

					} else {

						state = 0;
					}
				}

				// The reply goes out whether or not the headers were fully read, and output is
				// then shut down so the client sees end of stream.
				OutputStream os = socket.getOutputStream();
				os.write(SERVICE_UNAVAILABLE_RESPONSE);
				os.flush();
				socket.shutdownOutput();
				// This read waits, up to the socket timeout, for the client to send end of stream
				// or one more byte before the method returns.
				input.read();	// EOF

			} catch (IOException e) {
			}
		}
	}
}
