/*
 * Keeps FlowMetrics records as JSON lines in one file per day under a recovery directory, and
 * reads them back later. Callers append records, list the directory, load each file into records
 * and delete it once handled. Write and read failures are logged under code 2002 rather than
 * thrown. Only the append that writes to a given file is synchronized, and only on this instance.
 */
package com.pelvonia.asteria.flowmetrics.storage;

import com.google.gson.Gson;
import com.pelvonia.asteria.flowmetrics.model.FlowMetrics;
import com.pelvonia.asteria.flowmetrics.resource.FlowMetricsInfo;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.log.ILogger;
import com.pelvonia.asteria.log.LoggerWithResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecoveryService {
	/**
	 * The date from FORMATTER is exactly ten characters, so the %10s width adds no padding and
	 * names come out as recovery-yyyy-MM-dd.jsonl.
	 */
	public static final String FILE_NAME_TEMPLATE = "recovery-%10s.jsonl";
	
	private static final String LINE_SEP = System.getProperty("line.separator");
	private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	
	private final Path _errorPath;
	private final Path _recoveryPath;
	
	private ILogger _logger;
	
	public RecoveryService() {
		this(
				Paths.get(PathManager.getDataDirPath(),"data","metrics", "recovery"),
				Paths.get(PathManager.getDataDirPath(),"data","metrics", "error"));
	}
	
	public RecoveryService(ILogger logger) {
		this(
				Paths.get(PathManager.getDataDirPath(),"data","metrics", "recovery"),
				Paths.get(PathManager.getDataDirPath(),"data","metrics", "error"),
				logger);
	}

	public RecoveryService(Path recovery, Path error) {
		this(
				recovery, 
				error,
				new LoggerWithResource("com.pelvonia.asteria.metrics.FlowMetricsService", FlowMetricsInfo.getInstance()));
	}

	public RecoveryService(Path recovery, Path error, ILogger logger) {
		_recoveryPath = recovery;
		_errorPath = error;
		_logger = logger;
	}

	public void append(FlowMetrics fm) {
		// The file name uses the local clock, so records written after midnight go to the next
		// day's file.
		File f = new File(_recoveryPath.toAbsolutePath().toString(), formattedFileName(FILE_NAME_TEMPLATE));
		
		append(Arrays.asList(fm), f);
	}
	
	public void append(List<FlowMetrics> list) {
		File f = new File(_recoveryPath.toAbsolutePath().toString(), formattedFileName(FILE_NAME_TEMPLATE));

		append(list, f);
	}
	
	public String formattedFileName(String template) {
		return String.format(template, LocalDateTime.now().format(FORMATTER));
	}
	
	/**
	 * Creates missing parent directories and the file, then appends each record's JSON followed by
	 * the platform line separator. The lock is this instance's monitor, so separate instances
	 * writing the same file are not coordinated.
	 */
	public synchronized void append(List<FlowMetrics> list, File f) {
		if(!f.exists()) {
			if(!f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
			// If creation fails, the error is logged and the append is still tried, and that
			// append logs its own failure.
			try {
				f.createNewFile();
			} catch (IOException e) {
				_logger.error(2002, e);
			}
		}

		try (
				FileWriter filewriter = new FileWriter(f, true);
			) {	
			for(FlowMetrics fm : list) {
				filewriter.write(fm.toJSONString());
				filewriter.write(LINE_SEP);
			}
		} catch (IOException e) {
			_logger.error(2002, e);
		}
	}
	
	/**
	 * Each line is parsed on its own into a FlowMetrics. On an IOException the records read so far
	 * are returned.
	 */
	public List<FlowMetrics> load(File f) {
		List<FlowMetrics> ret = new ArrayList<FlowMetrics>();
		
		_logger.debug(f.getAbsolutePath());
		
		try(BufferedReader reader = new BufferedReader(new FileReader(f))) {
			String line = null;
			
			while( (line=reader.readLine()) != null ) {
				ret.add(new Gson().fromJson(line, FlowMetrics.class));
			}
		} catch (IOException e) {
			_logger.error(2002, e);
		}

		return ret;
	}
	
	/**
	 * listFiles gives null when the path is missing or not a directory, which becomes an empty
	 * list. Every entry is returned, with no filter on file name.
	 */
	public List<File> listRecoveryFiles() {
		File[] files = _recoveryPath.toFile().listFiles();
		if(files!=null) {
			return Arrays.asList(files);
		}
		return Arrays.asList(new File[0]);
	}
	
	public void deleteRecoveryFile(File f) throws IOException {
		// A file that is already gone causes no error.
		Files.deleteIfExists(f.toPath());
	}

	public ILogger getLogger() {
		return _logger;
	}

	public void setLogger(ILogger _logger) {
		this._logger = _logger;
	}
}
