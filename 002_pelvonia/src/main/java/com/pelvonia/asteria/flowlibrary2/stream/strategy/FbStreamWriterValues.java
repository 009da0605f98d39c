package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentFB;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataCSV;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.util.mime.Encoder;
import com.pelvonia.asteria.util.resource.ResourceCleaner;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.template.Template;

/**
 * Stream class for writing FileBased Database typed files
 */
public class FbStreamWriterValues extends FbStreamWriter {
	
	private FieldDefinition	_fd = null;
	
	private MessagePack	_msgPack = new MessagePack();
	private Template<Value[]> _msgPackTemplate = new MsgPackValueArrayTemplate();
	
	private Packer _packer = null;

	/**
	 * Closes the packer once, from closeStreams or when the writer is collected unclosed.
	 */
	private java.lang.ref.Cleaner.Cleanable _resourceCleanable = null;

	/**
	 * Constructor 
	 * @param fd FieldDefinition
	 * @param streamType
	 */
	protected FbStreamWriterValues(FieldDefinition fd, int streamType) {
		
		super(streamType);
		_fd = fd;
	}

    /**
     * Constructor
     * @param fd FieldDefinition
     * @param streamType
     * @param targetLogFilePath log file path or null
     */
	protected FbStreamWriterValues(FieldDefinition fd, int streamType, String targetLogFilePath) {

		super(streamType, targetLogFilePath);
		_fd = fd;
	}
    
	/**
     * Creates the log file and opens a MessagePack packer on it, automatically called
     */
	@Override
    protected void startStream() throws StreamException {
		
		try {
	    	// check state
			if (_closed) {
				throw new StreamException(new IllegalStateException("FbStreamWriter closed"));
			}
			if (!_writingStarted) {
				// Without a target path the log goes to the default log directory.
				if (_filePath == null) {
					_logMainDir = StreamDataStrategyFB.StreamDataFbLogFile.DEFAULT_LOG_DIR;
				}
				// create new file
				File logfile = StreamDataStrategyFB.StreamDataFbLogFile.createFile(_filePath);
		        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(logfile));
				_packer = _msgPack.createPacker(bos);
				// From here on _filePath is the absolute path of the created log, whatever was
				// passed in.
				_filePath = logfile.getAbsolutePath();
				// closeStreamsAction is static and captures only the packer, so the registered
				// action does not keep this writer reachable.
				_resourceCleanable = ResourceCleaner.getCleaner().register(this, closeStreamsAction(_packer));
				_writingStarted = true;
			}
		}
    	catch (IOException ex) {
			clean();
			throw new StreamException(ex);
		}
    }
    
    /**
     * Add record
     */
	protected void addRecord(String[] record) throws StreamException {
		
		if (record != null) {
			// check state
			if (_closed) {
				throw new StreamException(new IllegalStateException("FbStreamWriter closed"));
			}
			if (!_writingStarted) {
				// The log file is created lazily with the first non-null record.
				startStream();
			}
	    	// match value types to field def
	    	addRecord(matchFieldDef(record));
		}
	}
	
    /**
     * Add record
     */
	protected void addRecord(Value[] record) throws StreamException {

		if (record != null) {
	    	try {
	        	// check state
				if (_closed) {
					throw new StreamException(new IllegalStateException("FbStreamWriter closed"));
				}
				if (!_writingStarted) {
					startStream();
				}
				// Each record is packed as one Value array. The count grows only after a
				// successful write.
				_msgPackTemplate.write(_packer, record);
				_recordCount++;
	    	}
			catch (IOException ex) {
				throw new StreamException(ex);
			}
		}
	}

    /**
     * Add record
     */
	protected void addRecord(com.pelvonia.asteria.flowlibrary2.stream.Record record) throws StreamException {
		
		if (record != null) {
			// check state
			if (_closed) {
				throw new StreamException(new IllegalStateException("FbStreamWriter closed"));
			}
			if (!_writingStarted) {
				startStream();
			}
	    	// copy record values
	    	if (record != null) {
		    	// The values are copied into a new array of the record's field count.
		    	Value[] recordValues = new Value[record.getFieldCount()];
				for (int index = 0; index < record.getFieldCount(); index++) {
					recordValues[index] = record.getValue(index);
				}
				addRecord(recordValues);
			}
		}
	}
    
	/**
	 * Returns a CSV, FixedString or Record type stream object
	 * @param streamType
	 * @return object StreamDataObject
	 * @throws StreamException
	 */
    @Override
	protected StreamDataObject doGetStreamObject(int streamType) throws StreamException {
    	
    	// Type 32 gives CSV and 64 gives fixed string. Any other type gives a record list. Each
    	// uses the number of records written.
    	switch (streamType) {
    		case 32:
    			return new StreamDataCSV(new StreamContentFB(
    					getLogFile(), _recordCount), new StreamStrategyCSVFB());
    		case 64:
    			return new StreamDataFixedString(new StreamContentFB(
    					getLogFile(), _recordCount), new StreamStrategyFixedStringFB());
    		default:
    			return new StreamDataRecordByList(new StreamContentFB(
    					getLogFile(), _recordCount), new StreamStrategyRecordFB());
    	}
	}
	
    /**
     * Closes output streams and releases the packer
     */
    @Override
	protected void closeStreams() {
    	
    	super.closeStreams();
    	if (_resourceCleanable != null) {
    		_resourceCleanable.clean();
    	}
    	// Dropped so the closed packer is not used again.
    	_packer = null;
    }
    
    private static Runnable closeStreamsAction(Packer packer) {
    	
    	return ( ) -> {
	    	try {
	    		if (packer != null) {
	    			packer.close();
	    		}
			}
	    	 // a failed final flush leaves the log incomplete, so it is reported
			catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
    	};
    }
    
	/**
	 * Returns the FieldDefinition containing file definition 
	 * @return FieldDefinition
	 */
	protected FieldDefinition getFieldDefinition() {

		return _fd;
	}

	/**
     * Value type matching to field def
     */
	private Value[] matchFieldDef(String[] record) throws StreamException {

		if (record == null) {
			return null;
		}
    	Value[] ret = null;
    	// Without a field definition each string becomes a Value as is, and the record keeps its
    	// own length.
    	if (_fd == null) {
			ret = new Value[record.length];
			for (int i = 0; i < record.length; i++) {
				ret[i] = new Value(record[i]);
			}
		} else {
			// With a definition the result always has the field count. For example, with 3 fields
			// a 2-column record gets a typed null third value, and a 5-column record loses its
			// last two columns.
			ret = new Value[_fd.getFieldCount()];
			for (int i = 0; i < ret.length; i++) {
	    		try {
		    		Value.Type type = FieldType.toValueType(_fd.getField(i).getType());
		    		if (i >= record.length) {
		    			ret[i] = new Value(type);
		    			ret[i].setNull();
		    		}
		    		else {
		    			// binary fields are given base64 encoded
		    			if (type == Value.TYPE_BINARY && record[i] != null) {
		        			// Binary fields arrive base64 encoded and are stored decoded.
		        			ret[i] = new Value(Encoder.decode(record[i].getBytes(), "base64"));
		    			}
		    			else {
		    				ret[i] = new Value(type, record[i]);
		    			}
		    		}
	    		}
	    		catch (IllegalStateException | ValueConvertException ex) {
	    			// Error 2073 reports the 1-based number of the record being added, the field
	    			// name and the cause.
	    			throw new StreamException(
	    					2073,
	    					Integer.toString(_recordCount + 1), _fd.getField(i).getName(), ex.getMessage());
	    		}
			}
		}
		return ret;
	}
	
}
