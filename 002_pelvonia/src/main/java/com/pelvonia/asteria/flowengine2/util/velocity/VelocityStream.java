package com.pelvonia.asteria.flowengine2.util.velocity;

import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.value.MapableIterator;
import com.pelvonia.asteria.value.VariableList;

import java.util.Collection;
import java.util.Iterator;

/**
 * Represents a stream of a flow component.
 */
public class VelocityStream {
	private StreamDataObject _stream = null;
	
	/**
         * Constructs a stream given a stream data object.
         *
         * @param stream The stream data object.
	 */
	public VelocityStream(StreamDataObject stream) {
		_stream = stream;
	}
	
	/**
	 * Gets the stream type.
	 *
	 * @return The type as a string.
	 */
	public String getType() {
		// Converts the numeric type code to its name through StreamType.
		return StreamType.toString(_stream.getType());
	}
	
	/**
	 * Gets an iterator for the stream variables.
	 *
	 * @return A collection of MapableIterator.Entry objects.
	 */
	public Collection<MapableIterator.Entry> variables() {
		// Copies the stream properties into a new list on each call. Later property changes are
		// not reflected in the returned collection.
		VariableList vl = new VariableList();
		Iterator<String> it = _stream.getStreamPropertyNames();
		while ( it.hasNext() ) {
			String name = it.next();
			vl.putValue(name, _stream.getStreamProperty(name));
		}
		return new VelocityVariables(vl);
	}
	
	/**
	 * Gets the stream data as a byte array.
	 *
	 * @return An array of bytes.
	 * @throws StreamException if the data cannot be read.
	 */
	public byte[] byteValue() throws StreamException {
		return _stream.byteValue();
	}
	
	/**
	 * Gets the stream data as a string.
	 *
	 * @return A string.
	 * @throws StreamException if the data cannot be read.
	 */
	public String strValue() throws StreamException {
		return _stream.strValue();
	}
	
	/**
	 * Returns the stream content as string.
	 *
	 * @return string representation of the stream contents.
	 */
	public String toString() {
		// Never throws. A read failure renders the exception text in place of the content, so the
		// template still completes.
		try {
			return _stream.strValue();
		}
		catch(StreamException e) {
			return e.toString();
		}
	}
}
