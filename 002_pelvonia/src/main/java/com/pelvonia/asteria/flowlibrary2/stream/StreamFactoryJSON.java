package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategyText;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyJSON;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class defines property and strategy of StreamDataJSON.
 */
public class StreamFactoryJSON extends StreamFactoryText {

	/**
	 * Constructor.
	 */
	StreamFactoryJSON() {
		
		super();
		
		_type = 512;
		
		this.setFieldDefinition(null);
	}
	
	/**
	 * Constructor.
	 */
	StreamFactoryJSON(StreamDataJSON stream) {

		super(stream);
		
		_type = 512;

		this.setFieldDefinition(stream.getFieldDefinition());
		this.getJSONProperties().setIndent(stream.isIndent());
		this.getJSONProperties().setIndentType(stream.getIndentType());
	}
	
	/**
	 * Copy Constructor.
	 */
	StreamFactoryJSON(StreamFactoryJSON factory) {
		
		super(factory);
		
		this.getJSONProperties().setIndent(factory.isIndent());
		this.getJSONProperties().setIndentType(factory.getIndentType());
	}
	
	/**
	 * Creates StreamDataJSON object from byte array.
	 *
	 * @param b the byte array.
	 * @return the new StreamDataJSON object.
	 * @exception StreamException
	 */
	public StreamDataObject create(byte[] b) throws StreamException {
		
		StreamDataJSON ret = (StreamDataJSON)getStrategy().create(b, this.getStreamProperties());
		
		this.setProperties(ret);

		return ret;
	}
	
	/**
	 * Creates StreamDataJSON object from byte array.
	 *
	 * @param b the byte array.
	 * @param enc (ignored)the encoding.
	 * @return the new StreamDataJSON object.
	 * @exception StreamException
	 */
	public StreamDataObject create(byte[] b, String enc) throws StreamException {
		// The encoding argument is ignored; the bytes are decoded by the strategy using the
		// factory properties.
		return create(b);
	}
	
	/**
	 * Creates StreamDataJSON object.
	 *
	 * @return the new StreamDataJSON object.
	 * @exception StreamException
	 */
	public StreamDataObject create() throws StreamException {
		
		StreamDataJSON ret = (StreamDataJSON)getStrategy().create(this.getStreamProperties());
		this.setProperties(ret);
		
		return ret;
	}
	
	/**
	 * Creates StreamDataJSON object from data of String.
	 *
	 * @param str the String.
	 * @return the new StreamDataJSON object.
	 * @exception StreamException
	 */
	public StreamDataObject create(String str) throws StreamException {
		
		StreamDataJSON ret = (StreamDataJSON)getTextStrategy().create(str, this.getStreamProperties());
		this.setProperties(ret);
		
		return ret;
	}
	
	/**
	 * Creates StreamDataJSON object from a JSONObject object.
	 *
	 * @param json the JSONObject.
	 * @return the new StreamDataJSON object.
	 * @exception StreamException
	 */
	public StreamDataJSON create(JSONObject json) throws StreamException {
		
		// Built directly from the JSONObject without the strategy; only setProperties is applied.
		StreamDataJSON ret = new StreamDataJSON(json);
		
		this.setProperties(ret);
		
		return ret;
	}
	

	/**
	 * Reads File and creates StreamDataJSON object.
	 *
	 * @param file the input File object.
	 * @return the new StreamDataJSON object.
	 * @exception StreamException if the file is too large or an I/O error occurs.
	 */
	public StreamDataObject create(File file) throws StreamException {
		
		// Refused before reading (2072), since a Java array cannot hold more than
		// Integer.MAX_VALUE bytes.
		if (file.length() > Integer.MAX_VALUE) {
			throw new StreamException(2072,
					file.getName(), Long.toString(file.length()));
		}
		
		try {
			StreamDataJSON ret = (StreamDataJSON)getStrategy().create(file,
				this.getStreamProperties());
			// Uses the file variant, which first checks that the stream type matches this factory.
			this.setPropertiesForFromFile(ret);
			
			return ret;
		} catch (IOException e) {
			throw new StreamException(e);
		}
	}
	
	private void setPropertiesForFromFile(StreamDataJSON stream) throws StreamException {
		
		// A stream whose properties are already set is left unchanged, so settings are never
		// applied twice.
		if (stream.isPropertySet() == true) {
			return;
		}
		
		// A type mismatch fails with 2067, naming both the expected type and the actual type.
		if (stream.getType() != _type) {
			throw new StreamException(2067, StreamType.toString(_type), StreamType.toString(stream.getType()));
		}
		
		// Always includes the field definition.
		doSetProperties(stream, true);
		
		// Marks the stream so that later calls return early.
		stream.setPropertySet(true);
	}

	/**
	 * Creates StreamDataJSON object from InputStream.
	 *
	 * @param is the input InputStream object.
	 * @return the new StreamDataJSON object.
	 * @exception StreamException
	 */
	public StreamDataObject create(InputStream is) throws StreamException {
		
		try {
			StreamDataJSON ret = (StreamDataJSON)getStrategy().create(is, this.getStreamProperties());
			
			this.setProperties(ret);
			
			return ret;
		} catch (IOException e) {
			throw new StreamException(e);
		}
	}
	
	/**
	 * Set properties of StreamFactoryJSON to StreamDataJSON.
	 * 
	 * @param stream the destination StreamDataObject.
	 * @param isSetFieldDef the flag to set Field Definition.
	 * @exception StreamException
	 */
	public void doSetProperties(StreamDataObject stream, boolean isSetFieldDef) throws StreamException {
	
		super.doSetProperties(stream, isSetFieldDef);
		
		StreamDataJSON ret = (StreamDataJSON)stream;
		
		ret.setIndent(this.isIndent());
		ret.setIndentType(this.getIndentType());
	}
	
	public void addProperty(String name, String value) throws CompileException {
		
		if (name.equals("Indent")) {
			// The designer form is parsed by FactoryHelper; the recreate path below reads the
			// stored forms instead.
			this.getJSONProperties().setIndent(FactoryHelper.parseBoolean(value));
		}
		else if (name.equals("IndentChar")) {
			this.getJSONProperties().setIndentType(FactoryHelper.parseIndentChar(value));
		}
		else {
			super.addProperty(name, value);
		}
	}
	
	public void addPropertyForReCreate(String name, String value) throws CompileException {
		
		if (name.equals("Indent")) {
			this.getJSONProperties().setIndent(Boolean.parseBoolean(value));
		}
		else if (name.equals("IndentChar")) {
			// Expects an enum constant name; any other text throws IllegalArgumentException from
			// valueOf.
			this.getJSONProperties().setIndentType(StreamDataJSON.INDENT_TYPE.valueOf(value));
		}
		else {
			super.addPropertyForReCreate(name, value);
		}
	}

	public boolean isIndent() {
		
		return this.getJSONProperties().isIndent();
	}

	public StreamDataJSON.INDENT_TYPE getIndentType() {
		
		return this.getJSONProperties().getIndentType();
	}
	
	/**
	 * Creates StreamDataJSON object from an empty JSONObject.
	 *
	 * @return the new StreamDataObject object.
	 * @exception StreamException
	 */
	public StreamDataObject createEmptyStream() throws StreamException {
		
		// The empty stream comes from an empty JSONObject rather than from zero bytes.
		return create(new JSONObject());
	}
	
	/**
	 * This method returns the default strategy.
	 *
	 * @return the strategy.
	 */
	protected IStreamStrategy getDefaultStrategy() {
		
		return new StreamStrategyJSON();
	}
	
	/**
	 * This method returns the default properties.
	 *
	 * @return the properties.
	 */
	protected StreamProperties getDefaultStreamProperties() {
		
		return new StreamPropertiesJSON();
	}
	
	private IStreamStrategyText getTextStrategy() {
		
		return (IStreamStrategyText)getStrategy();
	}
	
	private StreamPropertiesJSON getJSONProperties() {
		
		return (StreamPropertiesJSON)this.getStreamProperties();
	}
	

	/**
	 * Returns whether two StreamFactory objects are same or not.
	 *
	 * @return whether two StreamFactory objects are same or not.
	 */
	protected boolean doEquals(StreamFactory sf) {
		
		StreamFactoryJSON sf2 = (StreamFactoryJSON)sf;
		
		return super.doEquals(sf) && 
			this.isIndent() == sf2.isIndent() &&
			this.getIndentType() == sf2.getIndentType();
	}
}
