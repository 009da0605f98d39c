/*
 * Keeps one HttpProcess per string id in a static map and locks on the map itself for every
 * access. createProcess returns the existing instance for an id or creates and stores a new one,
 * so repeated calls with the same id share one process.
 */
package com.pelvonia.asteria.net.http;

import java.util.HashMap;
import java.util.Map;

public class HttpManager {
    private static Map<String, HttpProcess> _pmap = new HashMap<String, HttpProcess>();

    private HttpManager() {
    }

    public static HttpProcess createProcess(String id) {
	synchronized(_pmap) {
	    HttpProcess hprocess = _pmap.get(id);
	    if(hprocess != null) {
		return hprocess;
	    }
	    hprocess = new HttpProcess();
	    _pmap.put(id, hprocess);
	    return hprocess;
	}
    }

    public static HttpProcess getProcess(String id) {
	synchronized(_pmap) {
	    return _pmap.get(id);
	}
    }

    public static HttpProcess removeProcess(String id) {
	synchronized(_pmap) {
	    return _pmap.remove(id);
	}
    }

    /**
     * Only clears each process's AAC client; every process stays registered.
     */
    public static void clear() {
	synchronized(_pmap) {
	    for(Map.Entry<String, HttpProcess> entry : _pmap.entrySet()) {
		HttpProcess httpProcess = entry.getValue();
		httpProcess.clearAACClient();
	    }
	}
    }
}
