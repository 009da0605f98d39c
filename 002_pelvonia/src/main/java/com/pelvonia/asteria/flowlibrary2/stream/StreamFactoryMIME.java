package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyMIME;
import com.pelvonia.imime.Part;

/**
 * This class defines property and strategy of StreamDataMIME.
 */
public class StreamFactoryMIME extends StreamFactoryBinary {
	
	/**
	 * Constractor.
	 */
	StreamFactoryMIME() {
		
		super();
		
		_type = 128;
	}
	
	/**
	 * Constractor.
	 */
	StreamFactoryMIME(StreamDataMIME stream) {
		
		// Nothing is read from the stream argument; the result equals the default constructor.
		super();
		
		_type = 128;
	}
	
	/**
	 * Copy constractor.
	 */
	StreamFactoryMIME(StreamFactoryMIME factory) {
		
		super(factory);
	}
	
	/**
	 * Creates a stream object from binary data.
	 *
	 * @param b the fragment data in byte array.
	 * @return the new stream object.
	 * @exception StreamException
	 */
	public StreamDataObject create(byte[] b) throws StreamException {
		
		return super.create(b);
	}

	/**
	 * Creates StreamDataMIME object from binary data with binary data type.
	 *
	 * @param b the fragment data in byte array.
	 * @param type the type of binary data in b.
	 * @return the new StreamDataMIME object.
	 * @exception StreamException
	 */
	public StreamDataMIME create(byte[] b, StreamDataMIME.Type type) throws StreamException {
		
		// Built directly with the given data type, bypassing the strategy.
		StreamDataMIME ret = new StreamDataMIME(b, type);
		this.setProperties(ret);
		
		return ret;
	}

	/**
	 * Creates StreamDataMIME object from MIME(Multipurpose Internet Mail Extensions) data.
	 *
	 * @param part the part of the MIME message data.
	 * @return the new StreamDataMIME object.
	 * @exception StreamException
	 */
	public StreamDataMIME create(Part part) throws StreamException {
		
		StreamDataMIME ret = new StreamDataMIME(part);
		this.setProperties(ret);
		
		return ret;
	}

	/**
	 * Creates StreamDataMIME object from MIME(Multipurpose Internet Mail Extensions) data with binary data type.
	 *
	 * @param part the part of the MIME message data.
	 * @param type the type of binary data.
	 * @return the new StreamDataMIME object.
	 * @exception StreamException
	 */
	public StreamDataMIME create(Part part, StreamDataMIME.Type type) throws StreamException {
		
		StreamDataMIME ret = new StreamDataMIME(part, type);
		this.setProperties(ret);
		
		return ret;
	}

	/**
	 * Creates a stream object holding an empty MIME message.
	 *
	 * @return the new stream object.
	 * @exception StreamException
	 */
	public StreamDataObject createEmptyStream() throws StreamException {
		
		// A message with a single Content-Length: 0 header, a blank line ending the headers, and
		// no body; the text is ASCII, so the default charset of getBytes() gives the same bytes.
		return create("Content-Length: 0\r\n\r\n".getBytes());
	}

	/**
	 * This method returns the default strategy.
	 *
	 * @return the strategy.
	 */
	protected IStreamStrategy getDefaultStrategy() {
		
		return new StreamStrategyMIME();
	}

	/**
	 * This method returns the default properties.
	 *
	 * @return the properties.
	 */
	protected StreamProperties getDefaultStreamProperties() {
		
		// MIME has no settings beyond the base StreamProperties.
		return new StreamProperties();
	}

	
}
