/*
 * Shared base for strategies whose stream content keeps its data in a log file on disk, held by a
 * StreamDataFbLogFile. getRecord attaches a log-file holder when missing and hands off to the
 * subclass's doGetRecord; writeCheckpointFile moves that file to a target, plus a record-count
 * side file, or to a fresh path under the default log directory; cleanStream deletes it unless
 * protected. Static helpers deep-copy a stream by Java serialization and give each copied holder
 * its own file copy, or clear the protection of a stream's log files. The nested holder class
 * builds time-based file paths and guards file creation, moves and directory pruning with a lock
 * on its class.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentFB;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public abstract class StreamDataStrategyFB implements IStreamDataStrategy {
	private static final long serialVersionUID = 4240714774474831820L;
	
	protected abstract com.pelvonia.asteria.flowlibrary2.stream.Record doGetRecord(StreamContent content, StreamProperties props) throws StreamException;
	
	public static final String RECORD_COUNT_CHECKPOINT_FILE_SUFFIX = "_rc.txt";

	public com.pelvonia.asteria.flowlibrary2.stream.Record getRecord(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
		
		StreamContentFB fbContent = (StreamContentFB)streamContent;
		
		// Null content or content with no records yields no record, so doGetRecord is only reached
		// with records present.
		if(fbContent == null || fbContent.getRecordCount() == 0) {
			return null;
		}
		
		// A holder without a path is attached so later moves and cleaning have an object to act
		// on; moving such a holder only creates the target file.
		if (fbContent.getLogFile() == null) {
			fbContent.setLogFile(new StreamDataFbLogFile(null, null));
		}
		
		return doGetRecord(streamContent, streamProperties);
	}

	public int getRecordCount(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
		if (streamContent == null) {
			return 0;
		}
		
		return ((StreamContentFB)streamContent).getRecordCount();
	}
	
	/**
	 * With a target, the log file replaces any file there and is marked protected; a non-empty
	 * result also gets its record count written as decimal text beside it, so /out/data.bin gets
	 * /out/data_rc.txt. With no target, the file moves to a new unprotected path under the default
	 * log directory.
	 */
	public void writeCheckpointFile(File targetFile, StreamContent streamContent, StreamProperties streamProperties) throws StreamException, IOException {
		if (((StreamContentFB)streamContent).getLogFile() == null) {
			((StreamContentFB)streamContent).setLogFile(new StreamDataFbLogFile(null, null));
		}
		if (targetFile != null) {
			((StreamContentFB)streamContent).getLogFile().move(targetFile, null);
			if (targetFile.exists() && targetFile.length() > 0) {
				File recordCountFile = new File(FilenameUtils.removeExtension(targetFile.getAbsolutePath())+ RECORD_COUNT_CHECKPOINT_FILE_SUFFIX);
				try (FileOutputStream os = new FileOutputStream(recordCountFile)){
					os.write(Integer.toString(((StreamContentFB)streamContent).getRecordCount()).getBytes());
				}
			}
		} else {
			((StreamContentFB)streamContent).getLogFile().move(targetFile, StreamDataFbLogFile.DEFAULT_LOG_DIR);
		}
	}
	
	public void cleanStream(StreamContent streamContent) {
		// Content without a holder has no file to delete.
		if ((streamContent != null) && 
			(((StreamContentFB)streamContent).getLogFile() != null)) {
			((StreamContentFB)streamContent).getLogFile().clean();
		}
	}

	public boolean canProcessBigData()
	{
		return true;
	}
	
	/**
	 * Streams whose strategy is not a StreamStrategyFB, and null, are returned as they are. The
	 * serialization round trip gives separate holder objects that still name the same files; the
	 * loop then copies each file, keeping the original, to a new generated path in the directory
	 * and points the copy's holder there. With protect set, clean leaves those copies in place.
	 */
	public static StreamDataObject cloneStream(StreamDataObject stream, String directory, boolean protect) 
			throws StreamException, IOException, ClassNotFoundException {
		if(stream == null || !(stream.getStrategy() instanceof StreamStrategyFB)) {
			return stream;
		}
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(stream);
		oos.close();
		
		ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
		ObjectInputStream ois = new ObjectInputStream(bis);
		StreamDataObject streamCloned = (StreamDataObject) ois.readObject();
		
		if(directory == null) {
			directory = StreamDataFbLogFile.DEFAULT_LOG_DIR;
		}
		
		// The set holds holders equal by path and main directory only once, so such a file is
		// copied once.
		Set<StreamDataFbLogFile> logFiles = getLogFilesFromStream(streamCloned);
		for (StreamDataFbLogFile logFile : logFiles) {
			logFile.move(null, directory, false);
			if (protect) {
				logFile.doProtect();
			}
		}
		
		return streamCloned;
	}
	
	public static void releaseStream(StreamDataObject stream) {
		// Clears protection so a later clean can delete these files.
		Set<StreamDataFbLogFile> logFiles = getLogFilesFromStream(stream);
		for (StreamDataFbLogFile logFile : logFiles) {
			logFile.release();
		}
	}
	
	public static Set<StreamDataFbLogFile> getLogFilesFromStream(StreamDataObject componentStream) {
		Set<StreamDataFbLogFile> streams = new HashSet<StreamDataFbLogFile>();
		
		if (componentStream != null) {
			// For a container only its direct children are examined; children with other content
			// types are skipped.
			if(componentStream instanceof StreamDataContainer container) {
				for(int j=0; j<container.getStreamCount(); j++) {
					StreamDataObject innerStream = container.getStream(j);
					if (innerStream.getStreamContent() instanceof StreamContentFB) {
						streams.add(((StreamContentFB)innerStream.getStreamContent()).getLogFile());
					}
				}
			} else {
				if (componentStream.getStreamContent() instanceof StreamContentFB) {
					streams.add(((StreamContentFB)componentStream.getStreamContent()).getLogFile());
				}
			}
		}
		
		return streams;
	}

	/**
	 * Holds a log file path, the main directory below which emptied parent directories are pruned,
	 * and a protected flag that makes clean keep the file.
	 */
	public static class StreamDataFbLogFile implements Serializable {

		private static final String CONVERSION_LIMIT_PROPERTY_NAME = "asteria.hcstream.data.debug.conversion.limit";


		private static final int MB_MULTIPLIER = 1024*1024;
		private static final int DEFAULT_CONV_LIMIT_VALUE = 10;

		/**
		 * Read once when the class loads: the property is taken in megabytes, so "20" gives
		 * 20971520 bytes, while a missing or non-numeric value gives 10 MB, 10485760 bytes.
		 */
		private static final int CONV_LIMIT_VALUE_BYTES  = readConversionLimitProperty() * MB_MULTIPLIER;
		
		protected static final String DEFAULT_LOG_DIR = PathManager.getSystemDataPath() + "/logs";
		
		private static final String DUMP_RECORD_EXT = ".xrd";
		
		protected boolean _protected = false;
		public String _filePath = null;
		public String _logMainDir = null;
		
		private static final long serialVersionUID = 2585338776960620028L;
		
		public StreamDataFbLogFile(String logFile, String logFileMainDir) {
			_filePath = logFile;
			_logMainDir = logFileMainDir;
		}
		
		public static int getConversionLimitValue() {
			return CONV_LIMIT_VALUE_BYTES;
		}
		
		protected static File createFile(String filePath) throws StreamException {
			return createFile(filePath, DEFAULT_LOG_DIR);
		}
		
		/**
		 * The lock spans name choice and createNewFile, so a second caller sees the first caller's
		 * file already on disk and picks another name. A null path is generated from the
		 * directory; missing parent directories are created and a failure there raises a
		 * StreamException.
		 */
		protected static File createFile(String filePath, String directory) throws StreamException {
			synchronized (StreamDataFbLogFile.class) {	
				try {
					if (filePath == null) {
						filePath = findLogFilePath(directory);
					}
					
					File file = new File(filePath);
					
					File parent = file.getParentFile();
					if (parent != null && !parent.exists()) {
						if (!parent.mkdirs())
							throw new StreamException(2080, parent.getAbsolutePath());
					}
					
					file.createNewFile();
					return file;
				} catch (IOException e) {
					throw new StreamException(e);
				}
			}
		}
		
		private static String findLogFilePath(String directory) {
			if (directory == null) {
				directory = DEFAULT_LOG_DIR;
			}
			
			LocalDateTime dateTime = LocalDateTime.now();
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd/HH/mm");
			String subDir = dateTime.format(formatter);
			// Files go under one subdirectory per day, hour and minute inside the given or default
			// directory.
			String path = String.format("%s/%s", directory, subDir);
			
			String filename = getFileName(path);
			return String.format("%s/%s", path, filename);
		}
		
		private static String getFileName(String path) {
			// The name is the current millisecond count plus "-record.xrd"; when taken, the count
			// is raised by one until free, so an existing 1000-record.xrd leads to
			// 1001-record.xrd.
			long now = System.currentTimeMillis();
			String filename;
			File file;
			StringBuilder b;
			
			while (true) {
				b = new StringBuilder(Long.toString(now));
				
				b.append("-");
				b.append("record");
				b.append(DUMP_RECORD_EXT);
				
				filename = b.toString();
				
				file = new File(path, filename);
				if (!file.exists()) {
					return filename; 
				}
				
				now++;
			}
		}
		
		private static int readConversionLimitProperty() {
			String property = System.getProperty(CONVERSION_LIMIT_PROPERTY_NAME);
			if (property != null) {
				try {
					return Integer.parseInt(property);
				} catch (NumberFormatException e) {
					return DEFAULT_CONV_LIMIT_VALUE;
				}
			} else {
				return DEFAULT_CONV_LIMIT_VALUE;
			}
		}
		
		protected String getLogFilePath() {
			return _filePath;
		}
		
		protected boolean isProtected() {
			return _protected;
		}
			
		protected void doProtect() {
			_protected = true;
		}
		
		protected void move(File targetFile, String logDir) throws IOException, StreamException {
			move(targetFile, logDir, true);
		}
		
		protected void move(File targetFile, String logDir, boolean replace) throws IOException, StreamException {
			// With no path there is no file to move, so only an empty target is created when one
			// is given.
			if (StringUtil.isEmpty(_filePath)) {
				if (targetFile != null) {
					targetFile.createNewFile();
				}
			} else {
				// The old location is kept so its emptied directories can be pruned after the
				// move.
				File oldLogFile = new File(_filePath);
				moveFile(targetFile, logDir, replace);
				setNewLogDir(oldLogFile, logDir, replace);
			}
		}

		protected void moveFile(File targetFile, String logDir, boolean replace) throws IOException, StreamException {
			File newLogFile = targetFile;
			// Without a target a new empty file is generated under logDir, or the default log
			// directory when logDir is null.
			if (newLogFile == null) {
				newLogFile = createFile(null, logDir);
			}
			
			File logfile = new File(_filePath);
			
			synchronized (StreamDataFbLogFile.class) {		
				
				// Replace deletes any existing target first, since the commons-io moveFile refuses
				// an existing destination; otherwise the file is copied and the original stays.
				if (replace) {				
					if (newLogFile.exists()) {
						newLogFile.delete();
					}
					
					FileUtils.moveFile(logfile, newLogFile);
				} else {
					FileUtils.copyFile(logfile, newLogFile);
				}
			}
			
			_filePath = newLogFile.getAbsolutePath();
			
			// Only files placed at an explicit target are protected; generated locations stay
			// deletable by clean.
			if (targetFile == null) {
				_protected = false;
			} else {
				_protected = true;
			}
		}
		
		private void setNewLogDir(File oldLogFile, String logDir, boolean replace) {
			// Old directories are pruned only when the old file was moved away and a main
			// directory is known; logDir may be null afterwards, which turns pruning off for later
			// cleans.
			if (replace && _logMainDir != null) {
				deleteEmptyParentDirs(oldLogFile);
			}
		
			_logMainDir = logDir;
		}
		
		public long getContentFileSize() {
			// Without a path the content size is 0; otherwise it is the file's length on disk.
			if (StringUtil.isEmpty(_filePath)) {
				return 0;
			} else {
				return new File(_filePath).length();
			}
		}
		
		/** 
		 * Deletes the stream log file unless it is protected.
		 */
		public void clean() {
			if (!_protected && _filePath != null) {
				File logfile = new File(_filePath);
				if (logfile.exists()) {
					logfile.delete();
					// After the delete, emptied directories up to the main directory are removed.
					if (_logMainDir != null) {
						deleteEmptyParentDirs(logfile);
					}
				}
			}
		}
		
		public void release() {
			// Clears protection so the next clean deletes the file.
			_protected = false;
		}
		
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			
			if (!(o instanceof StreamDataFbLogFile) ) {
				return false;
			}
			
			StreamDataFbLogFile otherFile = (StreamDataFbLogFile) o;
			
			// Two holders are equal when path and main directory match, nulls matching nulls; the
			// protected flag is ignored.
			return ((_filePath == null && otherFile._filePath == null) || (_filePath != null && _filePath.equals(otherFile._filePath))) &&
				   ((_logMainDir == null && otherFile._logMainDir == null) || (_logMainDir != null && _logMainDir.equals(otherFile._logMainDir)));
		}
		
		public int hashCode() {
			// Folds only the non-null fields, matching equals; two null fields give 17.
			int result = 17;
			if (_filePath != null) {
				result = 37*result + _filePath.hashCode();
			}
			if (_logMainDir != null) {
				result = 37*result + _logMainDir.hashCode();
			}
			return result;
		}
		
		private void deleteEmptyParentDirs(File logfile) {
			File logFileMainDir = new File(_logMainDir);
			// Pruning only runs when the file's path lies under the main directory, compared by
			// whole path elements.
			if (logfile.toPath().startsWith(logFileMainDir.getPath())) 				
				synchronized (StreamDataFbLogFile.class) {
					File file = logfile.getParentFile();
					// Climbs from the file's parent toward the main directory; delete fails on a
					// non-empty directory, which stops the climb, so under logs/D/H/M only emptied
					// M, H and D are removed and logs itself is kept.
					while (file != null && !file.equals(logFileMainDir)) {
						if (!file.delete()) {
							break;
						}
						file = file.getParentFile();
					}
				}
		}
	}
}
