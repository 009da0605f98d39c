/*
 * Keeps a log file handle together with a record count. Neither field is transient, so both are
 * part of the serialized form.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamDataStrategyFB;

public class StreamContentFB extends StreamContent {

	private static final long serialVersionUID = -6687272027508468901L;

	private int _recordCount;
	private StreamDataStrategyFB.StreamDataFbLogFile _logFile;
	
	public StreamContentFB(StreamDataStrategyFB.StreamDataFbLogFile fbLogFile, int recordCount) {
		this._logFile = fbLogFile;
		this._recordCount = recordCount;
	}
	
	public int getRecordCount() {
		return _recordCount;
	}

	public void setRecordCount(int recordCount) {
		this._recordCount = recordCount;
	}

	public StreamDataStrategyFB.StreamDataFbLogFile getLogFile() {
		return _logFile;
	}

	public void setLogFile(StreamDataStrategyFB.StreamDataFbLogFile logFile) {
		this._logFile = logFile;
	}


}
