package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.StreamDataBinary;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An {@link OutputStream} implementation, where the number of bytes to be stored in memory is strictly limited.
 * 
 * An internal threshold is introduced, which defines the maximum number of binary bytes to be stored in memory. This
 * number of bytes is verified during the {@link FbDataConstrainedOutputStream#write(byte[], int, int)} method
 * calls - data stays in memory while it fits the threshold; once exceeded, the accumulated data and everything
 * written afterwards go to the disk file.
 */
public class FbDataConstrainedOutputStream extends OutputStream{

	/**
	 * In-memory byte limit for binary data
	 */
	private static int IN_MEMORY_BYTE_NUM_BINARY;
		
	/**
	 * In-memory byte limit for text data
	 */
	private static int IN_MEMORY_BYTE_NUM_TEXT;

	/**
	 * JVM property name for overriding {@link FbDataConstrainedOutputStream#IN_MEMORY_BYTE_NUM_BINARY}<br>
	 * Value of this parameter should be specified in megabytes
	 */
	private static final String BINARY_THRES_PROPERTY_NAME = "asteria.hcstream.binary.threshold";
	
	/**
	 * JVM property name for overriding {@link FbDataConstrainedOutputStream#IN_MEMORY_BYTE_NUM_TEXT}<br>
	 * Value of this parameter should be specified in megabytes
	 */
	private static final String TEXT_THRES_PROPERTY_NAME = "asteria.hcstream.text.threshold";
	
	/**
	 * Number of bytes in a single megabyte
	 */
	private static final int MB_MULTIPLIER = 1024 * 1024;
	
	/**
	 * Default value for in-memory byte number for binary data
	 */
	private static final int DEFAULT_MEMORY_BYTE_NUM_BINARY = 1;
		
	/**
	 * Default value for in-memory byte number for text data
	 */
	private static final int DEFAULT_MEMORY_BYTE_NUM_TEXT = 1;
	
	
	/**
	 * Underlying file writer for the case when data size exceeds the specifed for this {@link FbDataConstrainedOutputStream} instance maximum value
	 */
	private FbStreamWriterData _toFileWriter = null;
	
	/**
	 * {@link OutputStream} implementation used to accumulate data to be written in a file if maximum memory usage threshold is exceeded
	 */
	private ByteArrayOutputStream _memoryOutputStream = new ByteArrayOutputStream();
	
	/**
	 * Number of bytes held in memory by this stream
	 */
	private int _byteCount = 0;

	/**
	 * Threshold specifying the maximum number of bytes to be accumulated
	 */
	private int _byteThreshold;
	
	/**
	 * Stream type - 2 for text, otherwise binary
	 */
	private int _streamType;
	
	/**
	 * File path to be used if maximum data volume to accumulate is exceeded and underlying {@link FbStreamWriterData} instance should be created
	 */
	private String _filePath;
	
	/**
	 * Encoding for this stream data
	 */
	private String _outputEncoding = null;

	static{
		// With the ignore-thresholds setting on, both limits are 0, so every stream writes
		// straight to file.
		if (FbStreamWriter.IGNORE_THRESHOLDS_PROPERTY_VALUE){
			IN_MEMORY_BYTE_NUM_BINARY = 0;
			IN_MEMORY_BYTE_NUM_TEXT = 0;
		}
		else {
			// Properties are in megabytes: 8 gives 8 * 1048576 = 8388608 bytes. The product is an
			// int, so 2048 or more overflows; 2048 gives -2147483648, which, like zero or a
			// negative value, sends every write to file.
			IN_MEMORY_BYTE_NUM_BINARY = readByteNumPropertyBinary() * MB_MULTIPLIER;
			IN_MEMORY_BYTE_NUM_TEXT = readByteNumPropertyText() * MB_MULTIPLIER;
		}
	}
	
	/**
	 * The minimal constructor for {@link FbDataConstrainedOutputStream}
	 * 
	 * @param streamType stream type - 2 for text, otherwise binary
	 * @param outputEncoding charset name in which character stream resides, may be {@code null}
	 */
	protected FbDataConstrainedOutputStream(final int streamType, final String outputEncoding){
		this(streamType, null, outputEncoding);
	}

	/**
	 * Creates a {@link FbDataConstrainedOutputStream} writing to the given file once the threshold is exceeded
	 * 
	 * @param streamType stream type - 2 for text, otherwise binary
	 * @param filePath the path to file to write data to
	 * @param outputEncoding charset name in which character stream resides, may be {@code null}
	 */
	protected FbDataConstrainedOutputStream(final int streamType, final String filePath, final String outputEncoding){
		if (streamType == 2){
			_byteThreshold = IN_MEMORY_BYTE_NUM_TEXT;
		}
		else{
			_byteThreshold = IN_MEMORY_BYTE_NUM_BINARY;
		}
		
		_streamType = streamType;
		_filePath = filePath;
		_outputEncoding = outputEncoding;
		
		// A limit of zero or below opens the file writer at once, so write never buffers in
		// memory.
		if (_byteThreshold <= 0){
			_toFileWriter = new FbStreamWriterData(_streamType, _filePath);
		}
	}
	
	/**
	 * Read in-memory binary data size from {@link FbDataConstrainedOutputStream#BINARY_THRES_PROPERTY_NAME} JVM parameter
	 * 
	 * @return size of in-memory binary data threshold, in megabytes or default value if it could not be read from property
	 */
	private static int readByteNumPropertyBinary(){
		final String property = System.getProperty(BINARY_THRES_PROPERTY_NAME);
		if (property != null){
			try{
				return Integer.parseInt(property);
			} catch(NumberFormatException e){
				// An unparsable value falls back to the 1 MB default instead of failing class
				// initialisation.
				return DEFAULT_MEMORY_BYTE_NUM_BINARY;
			}
		}
		
		return DEFAULT_MEMORY_BYTE_NUM_BINARY;
	}
	
	/**
	 * Read in-memory text data size from {@link FbDataConstrainedOutputStream#TEXT_THRES_PROPERTY_NAME} JVM parameter
	 * 
	 * @return size of in-memory text data threshold, in megabytes or default value if it could not be read from property
	 */
	private static int readByteNumPropertyText(){
		final String property = System.getProperty(TEXT_THRES_PROPERTY_NAME);
		if (property != null){
			try{
				return Integer.parseInt(property);
			} catch(NumberFormatException e){
				return DEFAULT_MEMORY_BYTE_NUM_TEXT;
			}
		}
		
		return DEFAULT_MEMORY_BYTE_NUM_TEXT;
	}
	
	
	/**
	 * The core method of this stream - writes the specified byte data to either memory stream or underlying file stream depending on byte threshold value
	 * 
	 * @param data - data to be written
	 * @param off - start offset in the data
	 * @param length - number of bytes to write
	 * 
	 * @exception IOException underlying exception occured during storing data
	 * */
	public void write(final byte[] data, final int off, final int length) throws IOException{
		try {
			// Data stays in memory only while no file writer exists and the running total still
			// fits. With a 1 MB limit exactly 1048576 bytes stay in memory and the next byte
			// spills; after that even small writes go to file.
			if (_toFileWriter == null && _byteCount + length <= _byteThreshold && _byteThreshold > 0) {
				_memoryOutputStream.write(data, off, length);
				_byteCount += length;
			}
			else {
				if (_toFileWriter == null) {
					_toFileWriter = new FbStreamWriterData(_streamType, _filePath);
					// On the first spill the buffered bytes are written before the current chunk,
					// so file order matches write order. The memory buffer is left as is and not
					// read again, because getStreamObject prefers the file writer.
					final byte[] memBytes = _memoryOutputStream.toByteArray();
					
					_toFileWriter.writeContent(memBytes, 0, memBytes.length, _outputEncoding);
				}
				
				_toFileWriter.writeContent(data, off, length, _outputEncoding);
			}
		}
		catch(StreamException e) {
			// Wrapped so callers see the IOException that OutputStream declares.
			throw new IOException(e);
		}
	}

	/**
	 * Writes a single byte to either memory stream or underlying file stream depending on byte threshold value
	 * @param b - data to be written
	 * */
	public void write(final int b) throws IOException{
		// Routed through the bulk write so single bytes follow the same threshold accounting.
		byte[] data = new byte[] {(byte)b};
		write(data, 0, 1);
	}

	/**
	 * Closes the underlying {@link FbStreamWriterData} object (if any)
	 * */
	public void close(){
		// Only the file writer is closed; in-memory data stays readable through getStreamObject.
		if (_toFileWriter != null){
			_toFileWriter.quit();
		}
	}

	/**
	 * Returns {@link StreamDataObject} which envelops the data read by this stream
	 * 
	 * @return the corresponding stream object
	 * @throws StreamException unexpected error during file stream creation
	 */
	protected StreamDataObject getStreamObject(final int streamType) throws StreamException{
		if (_toFileWriter != null){
			return _toFileWriter.getStreamObject(streamType);
		}

		if (streamType == 2){
			// With no encoding, or the auto-detect name, the text object is built without an
			// explicit encoding.
			if (_outputEncoding == null || _outputEncoding.equalsIgnoreCase("JISAutoDetect")){
				return new StreamDataText(_memoryOutputStream.toByteArray());
			}
			
			return new StreamDataText(_memoryOutputStream.toByteArray(), _outputEncoding);
		}

		return new StreamDataBinary(_memoryOutputStream.toByteArray());
	}
	
	/**
	 * Releases underlying resources
	 */
	protected void clean(){
		if (_toFileWriter != null){
			_toFileWriter.clean();
		}
	}
	
	/**
	 * Gets threshold for this output stream
	 * 
	 * @return threshold in bytes
	 */
	protected int getThreshold(){
		return _byteThreshold;
	}
	
	/**
	 * Sets output encoding name for this stream
	 * 
	 * @param outputEncoding character stream encoding or {@code null}
	 */
	protected void setOutputEncoding(final String outputEncoding){
		// The encoding is read on every write, so a change after the spill applies only to chunks
		// written from then on.
		_outputEncoding = outputEncoding;
	}
}
