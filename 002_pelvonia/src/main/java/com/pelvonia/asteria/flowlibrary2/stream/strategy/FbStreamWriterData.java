package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.StreamContentFB;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataBinary;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Stream class for writing FileBased Data files
 * Records and BLOB/TEXT data are written in separate files. 
 * A content file is associated with its log file.
 * The log file references the content file by its name.
 */
class FbStreamWriterData extends FbStreamWriter {
	
	/**
	 * Used as the buffer size for the transcoding reader and writer, as the copy block size, and
	 * by the subclass for its mark limit.
	 */
	protected static final int DEFAULT_BUFFER_SIZE = 1024;
	
	private String _contentFilePath = null;
	
	private BufferedOutputStream _dataOutputStream = null;
	
	protected boolean _externalWrite = false;
	
	/**
	 * Constructor 
	 * @param streamType the stream type
	 */
	protected FbStreamWriterData(int streamType) {
		super(streamType);
	}
	
    /**
     * Constructor
	 * @param streamType the stream type
     * @param filePath content data file path
     */
	protected FbStreamWriterData(int streamType, String filePath) {
		super(streamType, filePath);
	}

    /**
     * Add a file with a special tag to the xml stream opened
     * @param outputEncoding output content encoding
     */
    private void startXmlStream(String outputEncoding) throws StreamException {
    	// write xml stream
		super.startStream();
        // write content file info to work file
        try {
        	// The content file sits beside the log file. It must be set here, before any write
        	// opens a FileOutputStream on it.
        	_contentFilePath = getContentFilePath(_filePath, _streamType);
    		// The CF element records the content file in the log. Only the file name is stored,
    		// not the full path, so moveFile can rewrite it by plain text replacement.
    		_xmlWriter.writeStartElement("CF");
            if (_streamType == 2 && outputEncoding != null) {
                // TEXT has output encoding
        		XMLRecordTool.writeContentFileEncoding(_xmlWriter, outputEncoding);
            }
            // content file path
            XMLRecordTool.writeContentFilePath(_xmlWriter, new File(_contentFilePath).getName());
    		_xmlWriter.writeEndElement();
        }
        catch (XMLStreamException xse) {
			// On failure the partly written log and content files are removed before the error is
			// passed on.
			clean();
            throw new StreamException(xse);
		}
    }
    
    /**
	 * Writes a String to the content file.
	 * @param data data to write
	 * @param outputEncoding output content encoding
	 * @throws StreamException
	 */
	protected void writeContent(String data, String outputEncoding) throws StreamException {
		try {
			// An unknown encoding name raises UnsupportedEncodingException, which is an
			// IOException, so it also triggers clean() below.
			byte[] dataBytes = data.getBytes(outputEncoding);
			writeContent(dataBytes, 0, dataBytes.length, outputEncoding);
		}
		catch (IOException ex) {
			clean();
			throw new StreamException(ex);
		}
	}
    
	/**
	 * Writes data to the content file. 
	 * @param data data to write
	 * @throws StreamException
	 */
	protected void writeContent(byte[] data) throws StreamException {
		// No encoding is passed, so if this call starts the stream, no encoding is recorded in the
		// CF element.
		writeContent(data, 0, data.length, null);
	}
    
	/**
	 * Writes data to the content file. 
	 * @param data data to write
	 * @param off offset
	 * @param length length
	 * @throws StreamException
	 */
	protected void writeContent(byte[] data, int off, int length) throws StreamException {
		writeContent(data, off, length, null);
	}
    
	/**
	 * Writes data to the content file. 
	 * @param data data to write
	 * @param off offset
	 * @param length length
	 * @param outputEncoding output content encoding
	 * @throws StreamException
	 */
	protected void writeContent(byte[] data, int off, int length, String outputEncoding) throws StreamException {
		// check state
		if (_closed) {
			throw new StreamException(new IllegalStateException("FbStreamWriter closed"));
		}
		// Once getContentOutputStream has handed the stream out, direct writes are refused so the
		// two cannot interleave.
		if (_externalWrite) {
			throw new StreamException(new IllegalStateException());
		}
        // open stream
        if (!_writingStarted) {
            // Only the first write starts the XML stream. The outputEncoding of later calls is not
            // recorded.
            startXmlStream(outputEncoding);
        }
        // write content
		try {
			// try open content stream
			if (_dataOutputStream == null) {
				// The content file is opened lazily on the first write and then reused until
				// quit() closes it.
				_dataOutputStream = new BufferedOutputStream(new FileOutputStream(_contentFilePath)); 
			}
			_dataOutputStream.write(data, off, length);
		}
		catch (IOException ex) {
			clean();
			throw new StreamException(ex);
		}
	}
    
    /**
     * Writes the input stream to the content file without conversion.
     * @param is input stream to write to the content file
     * @throws StreamException
     */
    protected void writeContentStream(InputStream is) throws StreamException {
    	
    	writeContentStream(is, null, null);
    }
    
    /**
     * Writes the input stream to the content file.
     * BufferedReader/Writer with fixed-size buffer(1024) are used when output encoding differs from input. 
     * Otherwise, InputStream is copied in blocks of 1024 directly to the content file.
     * @param is input stream to write to the content file
     * @param inputEncoding input encoding
     * @param outputEncoding output encoding
     * @throws StreamException
     */
    protected void writeContentStream(InputStream is, String inputEncoding, String outputEncoding) throws StreamException {

    	// A null stream is a no-op: nothing is started and no files are created.
    	if (is != null) {
	    	try {
	        	// check state
	    		if (_closed) {
	    			throw new StreamException(new IllegalStateException("FbStreamWriter closed"));
	    		}
	    		// The whole content file is produced in one call, so this is refused after any
	    		// other write has begun.
	    		if (_externalWrite || _writingStarted) {
	    			throw new StreamException(new IllegalStateException());
	    		}
	    		// start xml stream
	            startXmlStream(outputEncoding);
	            // write content
	            if (inputEncoding != null && outputEncoding != null && !inputEncoding.equals(outputEncoding)) {
	            	doWriteContentStream(is, _contentFilePath, inputEncoding, outputEncoding);
	            }
	            else {
	            	doWriteContentStream(is, _contentFilePath);
	            }
	            // Closes the XML stream and the content stream. The input stream is already closed
	            // by the copy helpers.
	            quit();
	    	}
	    	catch (IOException ex) {
				clean();
				throw new StreamException(ex);
			}
    	}
    }

    /**
     * Open OutputStream to write
     * @return OutputStream
     */
    protected OutputStream getContentOutputStream() throws StreamException {
    	
    	return getContentOutputStream(null);
    }

    /**
     * Open OutputStream to write
     * @param outputEncoding output content encoding
     * @return OutputStream
     */
    protected OutputStream getContentOutputStream(String outputEncoding) throws StreamException {
    	
    	// check state
		if (_closed) {
			throw new StreamException(new IllegalStateException("FbStreamWriter closed"));
		}
		// The stream can be handed out only once, and only before any other content is written.
		if (_externalWrite || _writingStarted) {
			throw new StreamException(new IllegalStateException());
		}
        // start the xml stream
        startXmlStream(outputEncoding);
        // write content
		try {
			// try open content stream
			if (_dataOutputStream == null) {
				_dataOutputStream = new BufferedOutputStream(new FileOutputStream(_contentFilePath)); 
			}
		}
		catch (IOException ex) {
			clean();
			throw new StreamException(ex);
		}
		// The caller writes directly to the returned stream. quit() closes it and clears this
		// flag.
		_externalWrite = true;
    	return _dataOutputStream;
    }

    /**
     * End content file writing process  
     */
	@Override
    protected void quit() {
    	
    	// A failure while closing the content stream removes the partly written files and is passed on.
    	super.quit();
    	try {
	    	if (_dataOutputStream != null) {
	    		_dataOutputStream.close();
	    	}
	    	_externalWrite = false;
	    }
	    catch (IOException ex) {
	    	_dataOutputStream = null;
	    	_externalWrite = false;
	    	clean();
	    	throw new UncheckedIOException(ex);
	    }
    }
    
	/**
	 * Returns a StreamDataText or StreamDataBinary type object
	 * @param streamType
	 * @return object StreamDataObject
	 * @throws StreamException
	 */
    @Override
	protected StreamDataObject doGetStreamObject(int streamType) throws StreamException {
		
		// Stream type 2 is treated as text. Every other type is returned as binary.
		if (streamType == 2) {
			return new StreamDataText(
					new StreamContentFB(getLogFile(), 1),
					new StreamStrategyTextFB());
		}
		return new StreamDataBinary(
				new StreamContentFB(getLogFile(), 1),
				new StreamStrategyBinaryFB());
	}
    
    /**
	 * Returns the log file object referencing the content file
	 * @return log file object
	 */
    @Override
    protected StreamDataStrategyFB.StreamDataFbLogFile getLogFile() {
    	
    	// A new log file object is built on each call from the current paths.
    	return new StreamDataFbLogFileData(_filePath, _contentFilePath, _logMainDir);
    }
    
    /**
     * Writes the input stream to the content file with text decoding 
     * @param is
     * @param contentFilePath
     * @param inputEncoding
     * @param outputEncoding
     * @throws IOException
     */
    private void doWriteContentStream(InputStream is, String contentFilePath, String inputEncoding, String outputEncoding) throws IOException {

        // Decodes with inputEncoding and re-encodes with outputEncoding. try-with-resources also
        // closes the caller's input stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, inputEncoding), DEFAULT_BUFFER_SIZE);
			BufferedWriter bfw = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(_contentFilePath), outputEncoding), DEFAULT_BUFFER_SIZE)) {
            char[] buffer = new char[DEFAULT_BUFFER_SIZE];
            int read = 0;
    		// read returns -1 only at end of input, so an empty input yields an empty content
    		// file.
    		while ((read = reader.read(buffer)) > -1) {
				bfw.write(buffer, 0, read);
    		}
        }
    }

    private void doWriteContentStream(InputStream is, String contentFilePath) throws IOException {
    	
        // The loop reads from is, not bis. The wrapper only makes try-with-resources close is.
        try (BufferedInputStream bis = new BufferedInputStream(is);
            BufferedOutputStream bos = new BufferedOutputStream(
            		new FileOutputStream(_contentFilePath), DEFAULT_BUFFER_SIZE)) {
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int read = 0;
            while ((read = is.read(buffer)) > -1) {
            	bos.write(buffer, 0, read);
            }
        }
    }
    
    protected static String getContentFilePath(String logfilePath, int streamType) {
		
		String fileExt = ".bin";
		if (streamType == 2) {
			fileExt = ".txt";
		}
		// For example, "work/a.log" with type 2 gives "work/a.txt", and with any other type
		// "work/a.bin". A path with no extension just gets the suffix appended.
		return FilenameUtils.removeExtension(logfilePath) + fileExt;
	}
    
	/**
     * File-based Data query stream file class
     */
	static class StreamDataFbLogFileData extends StreamDataStrategyFB.StreamDataFbLogFile {
		
	    private static final long serialVersionUID = 5101481652901274832L;
	    
		private String _contentFilePath = null;
		
		/**
		 * Class constructor
		 * @param logFile logfile path
		 * @param contentFile content file path
		 * @param logFileMainDir log file main dir
		 */
		protected StreamDataFbLogFileData(String logFile, String contentFile, String logFileMainDir) {
			
			super(logFile, logFileMainDir);
			_contentFilePath = contentFile;
		}
		
		@Override
		public void clean() {
			
			// A protected content file is kept. Otherwise it is deleted together with the log.
			if (_contentFilePath != null && !isProtected()) {
				File logfile = new File(_contentFilePath);
				if (logfile.exists()) {
					logfile.delete();
				}
			}
			super.clean();
		}
		
		/**
		 * Move logfile to a new logfile or to a new log file directory
		 * @param targetFile if null then a new file is created in logDir
		 * @throws IOException 
		 * @throws StreamException 
		 */
		@Override
		protected void moveFile(File targetFile, String logDir, boolean replace) throws IOException, StreamException {
			// Without a content file nothing happens at all, not even the log move.
			if (_contentFilePath != null) {
				// create new target file if it's null, its parent folder is passed to the parent method
				File newLogFile = targetFile;
				if (newLogFile == null) {
					// With no target given, a fresh file is created in logDir. Its name then
					// decides the new content file name.
					newLogFile =  createFile(null, logDir);
				}
				// 1. move log file
				super.moveFile(newLogFile, logDir, replace);
				
				// 2. copy content file to the same folder where the new log file has been copied
				// new path uses prefix of the new file, the original extension of content file
				String prefix = FilenameUtils.removeExtension(newLogFile.getName());
				String extension = FilenameUtils.getExtension(_contentFilePath);
				// For example, a new log "q1.log" and content file "/w/a.txt" give "q1.txt".
				String newContentFilePath = String.format("%s.%s", prefix, extension);
				// replace old content file name in log contents
				File baseFile = new File(getLogFilePath());
				File oldFile = new File(_contentFilePath);
				String newContent;
				try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(baseFile))) {
					// The whole log is read into memory as UTF-8. Its length is cast to int.
					String baseFileContent = new String(StreamFactory.readStream(bis, (int)baseFile.length()), "utf-8");
					// Every occurrence of the old content file name in the log text is replaced,
					// not only the one inside CF.
					newContent = baseFileContent.replace(oldFile.getName(), newContentFilePath);
				}
				try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(baseFile))) {
					bos.write(newContent.getBytes("utf-8"));
				}
				// content file copy
				File newFile = new File(newLogFile.getParentFile(), newContentFilePath); 
				// With replace, any existing target is deleted and the file is moved. Otherwise it
				// is copied and the original stays in place.
				if (replace) {
					if (newFile.exists()) {
						newFile.delete();
					}
					FileUtils.moveFile(oldFile, newFile);
				}
				else {
					FileUtils.copyFile(oldFile, newFile);
				}
				// get the full path of moved content file and set the flag of protection
				_contentFilePath = newFile.getAbsolutePath();
				// Only a file created here loses protection, so clean() will delete that copy
				// later.
				if (targetFile == null) {
					_protected = false;
				}
			}
		}
		
		@Override
		public long getContentFileSize() { 
			// With no content file the size is 0.
			if (StringUtil.isEmpty(_contentFilePath)) {
				return 0;
			}
			return new File(_contentFilePath).length();
		}
	}
}
