package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategyText;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyHTML;

/**
 * This class defines property and strategy of StreamDataHTML.
 */
public class StreamFactoryHTML extends StreamFactoryText {
	
	/**
	 * Constractor.
	 */
	StreamFactoryHTML() {
		
		super();
		
		// Type code of this factory; the copy constructor leaves it to super(factory).
		_type = 4;
	}
	
	/**
	 * Constractor.
	 */
	StreamFactoryHTML(StreamDataHTML stream) {
		
		super(stream);
		
		_type = 4;
	}
	
	/**
	 * Copy constractor.
	 */
	StreamFactoryHTML(StreamFactoryHTML factory) {
		
		super(factory);
	}
	
	/**
	 * Creates StreamDataHTML object from bytes.
	 *
	 * @param b the byte array.
	 * @return the new StreamDataHTML object.
	 * @exception StreamException
	 */
	public StreamDataObject create(byte[] b) throws StreamException {
		
		StreamDataHTML ret = (StreamDataHTML)getStrategy().create(b, this.getStreamProperties());
		
		this.setProperties(ret);

		return ret;
	}
	
	/**
	 * Creates StreamDataHTML object.
	 *
	 * @return the new StreamDataHTML object.
	 * @exception StreamException
	 */
	public StreamDataObject create() throws StreamException {
		
		StreamDataHTML ret = (StreamDataHTML)getStrategy().create(this.getStreamProperties());
		this.setProperties(ret);

		return ret;
	}
	
	/**
	 * Creates StreamDataHTML object from data of String.
	 *
	 * @param str the String.
	 * @return the new StreamDataHTML object.
	 * @exception StreamException
	 */
	public StreamDataObject create(String str) throws StreamException {
		
		// The default strategy must implement IStreamStrategyText, or this cast throws
		// ClassCastException.
		StreamDataHTML ret = (StreamDataHTML)((IStreamStrategyText)getStrategy()).create(str, this.getStreamProperties());
		this.setProperties(ret);

		return ret;
	}

	/**
	 * Creates StreamDataHTML object from bytes with the encoding.
	 *
	 * @param b the byte array.
	 * @param enc the encoding.
	 * @return the new StreamDataHTML object.
	 * @exception StreamException
	 */
	public StreamDataObject create(byte[] b, String enc) throws StreamException {
		
		StreamDataHTML ret = (StreamDataHTML)((IStreamStrategyText)getStrategy()).create(b, enc, this.getStreamProperties());
		this.setProperties(ret);

		return ret;
	}
	
	/**
	 * This method returns the default strategy.
	 *
	 * @return the strategy.
	 */
	protected IStreamStrategy getDefaultStrategy() {
		
		return new StreamStrategyHTML();
	}
	
	/**
	 * This method returns the default properties.
	 *
	 * @return the properties.
	 */
	protected StreamProperties getDefaultStreamProperties() {
		
		// HTML uses plain text properties and has no settings of its own.
		return new StreamPropertiesText();
	}
	
}
