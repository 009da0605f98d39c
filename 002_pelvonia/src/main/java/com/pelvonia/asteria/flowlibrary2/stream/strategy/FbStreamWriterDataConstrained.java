package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Content up to the threshold of _outputStream stays in that stream. Larger content goes to a
 * content file through the superclass, after which _outputStream is null.
 */
public class FbStreamWriterDataConstrained extends FbStreamWriterData {

	private FbDataConstrainedOutputStream _outputStream;
	
	protected FbStreamWriterDataConstrained(int streamType) {
		this(streamType, null);
	}

	protected FbStreamWriterDataConstrained(int streamType, String filePath) {
		super(streamType, filePath);
		// Created eagerly, so every method below can assume it is non-null until a switch to a
		// content file.
		_outputStream = new FbDataConstrainedOutputStream(streamType, filePath);
	}
	
	/**
	 * Writes data to the constrained output stream. If the stream content size draws close to the defined threshold,
	 * it creates a content file, copies all the already written data there and starts to write the content file
	 * @param data data to write
	 * @param off offset
	 * @param length length
	 * @param outputEncoding output content encoding
	 * @throws StreamException
	 */
	@Override
	protected void writeContent(byte[] data, int off, int length, String outputEncoding) throws StreamException {
		// Null or empty data is ignored and does not mark writing as started.
		if (data != null && length > 0) {
			// check state
			if (_closed) {
				throw new StreamException(new IllegalStateException("FbStreamWriter closed"));
			}
			if (_externalWrite) {
				throw new StreamException(new IllegalStateException());
			}
	        // write to output stream
	        try {
	        	if (!_writingStarted) {
		        	// Only the encoding of the first write is applied.
		        	_outputStream.setOutputEncoding(outputEncoding);
	        	}
	        	_outputStream.write(data, off, length);
	    	}
			catch (IOException ex) {
				clean();
				// A StreamException raised inside the constrained stream arrives wrapped in an
				// IOException. It is unwrapped so the caller sees the original.
				if (ex.getCause() instanceof StreamException) {
					throw (StreamException) ex.getCause(); 
				}
				throw new StreamException(ex);
			}
	        // The flag is set here because this path never calls startXmlStream.
	        _writingStarted = true;
		}
	}
	
    /**
     * Writes the input stream.
     * Where the stream byte size is small, InputStream provided is copied to the _outputStream.
     * If stream content exceeds the defined threshold, it creates a content file and starts writing it.
     * @param is input stream to write to the content file
     * @param inputEncoding input encoding
     * @param outputEncoding output encoding
     * @throws StreamException
     */
	@Override
	protected void writeContentStream(InputStream is, String inputEncoding, String outputEncoding) throws StreamException {
		
    	if (is != null) {
	    	try {
	        	// check state
	    		if (_closed) {
	    			throw new StreamException(new IllegalStateException("FbStreamWriter closed"));
	    		}
	    		if (_externalWrite || _writingStarted) {
	    			throw new StreamException(new IllegalStateException());
	    		}
    			// at first, the data is written to the _outputStream
	    		if (is.available() <= _outputStream.getThreshold() && _outputStream.getThreshold() > 0) {
		    		try (BufferedInputStream bis = new BufferedInputStream(is)) {
		    			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		    			// The mark limit is one block beyond the threshold, so reset() still works
		    			// after the read that crosses it. For example, a threshold of 4096 gives
		    			// 5120.
		    			bis.mark(_outputStream.getThreshold() + DEFAULT_BUFFER_SIZE);
		    			// This path copies bytes without transcoding, so the stored encoding is
		    			// the input encoding.
		    			_outputStream.setOutputEncoding(inputEncoding);
		    			int readTotal = 0;
		    			int read = 0;
		    			while ((read = bis.read(buffer)) > -1) {
		    				if (readTotal + read <= _outputStream.getThreshold()) {
		    					_outputStream.write(buffer, 0, read);
		    					readTotal += read;
		    				}
		    				else {
		    					// copy the input stream to the content file and start writing it
		    					bis.reset();
		    					// The superclass rejects a started writer. That check passes
		    					// because the fast path never sets _writingStarted.
		    					super.writeContentStream(bis, inputEncoding, outputEncoding);
		    					_outputStream.close();
		    					// From here on doGetStreamObject, quit and clean fall through to
		    					// the content-file handling of the superclass.
		    					_outputStream = null;
		    					break;
		    				}
		    			}
		    			quit();
		    		}
	    		}
	    		else { 
					// start writing to the content file
		            super.writeContentStream(is, inputEncoding, outputEncoding);
	    			_outputStream.close();
	    			_outputStream = null;
	    		}
	    	}
	    	catch (IOException ex) {
				clean();
				throw new StreamException(ex);
			}
    	}
    }
    
    /**
     * Open OutputStream to write
     * @param outputEncoding output content encoding
     * @return OutputStream
     */
	@Override
    protected OutputStream getContentOutputStream(String outputEncoding) throws StreamException {
    	
    	// check state
		if (_closed) {
			throw new StreamException(new IllegalStateException("FbStreamWriter closed"));
		}
		if (_externalWrite || _writingStarted) {
			throw new StreamException(new IllegalStateException());
		}
		// The constrained stream is returned, not a content file stream. Setting _writingStarted
		// also blocks writeContentStream afterwards.
		_outputStream.setOutputEncoding(outputEncoding);
		_externalWrite = true;
		_writingStarted = true;
    	return _outputStream;
    }

	/**
	 * Returns a StreamDataText/StreamDataBinary type object or the constrained one
	 * @param streamType
	 * @return object StreamDataObject
	 * @throws StreamException
	 */
    @Override
	protected StreamDataObject doGetStreamObject(int streamType) throws StreamException {
    	
    	// While data is still held by the constrained stream, it provides the result.
    	if (_outputStream != null) {
    		return _outputStream.getStreamObject(streamType);
    	}
    	return super.doGetStreamObject(streamType);
	}
    
    /**
     * End _outputStream writing if it's necessary
     */
	@Override
    protected void quit() {
    	
    	if (_outputStream != null) {
    		_outputStream.close();
    	}
    	super.quit();
    }
    
    /**
     * Clean _outputStream and content file
     */
	@Override
	protected void clean() {
		
		if (_outputStream != null) {
			_outputStream.clean();
		}
		super.clean();
	}
}
