/*
 * Base for builders that turn records of field values into a stream object made by a
 * StreamFactory. create picks a subclass from the factory's type code, throwing
 * IllegalStateException for any other code; subclasses feed records through addRecordList, and
 * getStream then has the factory create the stream and applies its properties.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyFB;

import java.util.List;

public abstract class StreamBuilder {

	// Factory --------------------------------
	protected StreamFactory _factory = null;

	// FieldDefinition ------------------------
	protected FieldDefinition _fieldDef = null;

	// create ---------------------------------
	public static StreamBuilder create(StreamFactory factory) {

		// Each case matches one exact power-of-two code; a combined value reaches the default
		// branch.
		switch (factory.getType()) {
		case 1:
			return new StreamBuilderBinary(factory);
		case 2:
			return new StreamBuilderText(factory);
		case 4:
			return new StreamBuilderHTML(factory);
		case 8:
			return new StreamBuilderParameterList(factory);
		case 16:
			return new StreamBuilderRecords(factory);
		case 32:
			return new StreamBuilderCSV(factory);
		case 64:
			return new StreamBuilderFixedString(factory);
		case 128:
			return new StreamBuilderMIME(factory);
		case 256:
			return new StreamBuilderXML(factory);
		case 512:
			return new StreamBuilderJSON(factory);
		default:
			throw new IllegalStateException();
		}
	}

	// StreamBuilder --------------------------
	protected StreamBuilder(StreamFactory factory) {
		_factory = factory;
		_fieldDef = _factory.getFieldDefinition();
	}

	// addRecordList --------------------------
	public abstract void addRecordList(List<? extends FieldValue> record);

	// getStream ------------------------------
	public StreamDataObject getStream() {

		// doGetStream terminates the factory on success and failure alike; clear is the shown way
		// to initialize it again.
		StreamDataObject stream = doGetStream();

		try {
			_factory.setProperties(stream);
		} catch (StreamException e) {
			throw new IllegalStateException(e.toString());
		}

		return stream;
	}
	
	public StreamDataObject getIntermediateStream() {
		
		// A strategy of type StreamStrategyFB marks the stream as file-based.
		if (isFileBased()) {
			throw new UnsupportedOperationException(
					"Can not create intermediate file-based stream.");
		} else {
			return getStream();
		}
	}

	protected StreamDataObject doGetStream() {
		try {
			return _factory.create();
		} catch (StreamException e) {
			throw new IllegalStateException(e.toString());
		} finally {
			_factory.terminate();
		}
	}

	protected boolean isFileBased() {
		return _factory.getStrategy() instanceof StreamStrategyFB;
	}

	// clear ----------------------------------
	public void clear() {
		// Resets the factory by terminating it and initializing it again.
		_factory.terminate();
		_factory.initialize();
	}

}
