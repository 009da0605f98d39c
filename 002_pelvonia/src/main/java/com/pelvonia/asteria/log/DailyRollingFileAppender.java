package com.pelvonia.asteria.log;

import com.pelvonia.log.FileAppender;
import com.pelvonia.log.spi.ErrorHandler;
import com.pelvonia.log.spi.LoggingEvent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A file appender that starts a new file when the period given by DatePattern changes. The
 * pattern is a SimpleDateFormat pattern whose text is appended to the file name of the finished
 * period; the default "'.'yyyy-MM-dd" rolls daily, so on 2 March "app.log" of 1 March becomes
 * "app.log.2024-03-01". "'.'yyyy-MM-dd-HH" rolls hourly, "'.'yyyy-MM" monthly.
 */
public class DailyRollingFileAppender extends FileAppender {

	private String _datePattern = "'.'yyyy-MM-dd";

	private SimpleDateFormat _sdf = null;

	/** The file name the current file gets when its period ends. */
	private String _scheduledFilename = null;

	public DailyRollingFileAppender() {
	}

	public void setDatePattern(String pattern) {
		_datePattern = pattern;
	}

	public String getDatePattern() {
		return _datePattern;
	}

	/**
	 * An existing file is counted to the period of its last modification, so a file left from an
	 * earlier day is rolled at the first event.
	 */
	@Override
	public void activateOptions() {
		super.activateOptions();
		if (_datePattern != null && fileName != null) {
			try {
				_sdf = new SimpleDateFormat(_datePattern);
			} catch (IllegalArgumentException e) {
				errorHandler.error("Invalid DatePattern [" + _datePattern + "] for appender [" + name + "].");
				_sdf = null;
				return;
			}
			File file = new File(fileName);
			long time = file.exists() && file.length() > 0 ? file.lastModified() : System.currentTimeMillis();
			_scheduledFilename = fileName + _sdf.format(new Date(time));
		} else {
			errorHandler.error("Either File or DatePattern options are not set for appender [" + name + "].");
		}
	}

	private void rollOver(String nextFilename) throws IOException {
		closeFile();
		File target = new File(_scheduledFilename);
		if (target.exists()) {
			target.delete();
		}
		File file = new File(fileName);
		if (!file.renameTo(target)) {
			errorHandler.error("Failed to rename [" + fileName + "] to [" + _scheduledFilename + "].");
		}
		setFile(fileName, true, bufferedIO, bufferSize);
		_scheduledFilename = nextFilename;
	}

	@Override
	protected void subAppend(LoggingEvent event) {
		if (_sdf != null) {
			String current = fileName + _sdf.format(new Date(event.timeStamp));
			if (!current.equals(_scheduledFilename)) {
				try {
					rollOver(current);
				} catch (IOException e) {
					errorHandler.error("rollOver() failed.", e, ErrorHandler.FILE_OPEN_FAILURE);
				}
			}
		}
		if (writer != null) {
			super.subAppend(event);
		}
	}
}
