package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.charset.EBCDICCharset;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategyFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyFixedString;
import com.pelvonia.asteria.value.Value;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.List;

/**
 * This class defines property and strategy of StreamDataFixedString.
 */
public class StreamFactoryFixedString extends StreamFactoryText {
	
	/**
	 * Constractor.
	 */
	StreamFactoryFixedString() {
		
		super();
		
		// Type code of this factory; every constructor except the copy constructor sets it after
		// super().
		_type = 64;
		
		// Starts with no field definition, so checkProperties skips all per-field checks until one
		// is set.
		this.setFieldDefinition(null);
	}
	
	/**
	 * Constractor.
	 */
	StreamFactoryFixedString(StreamDataFixedString stream) {
		
		super(stream);
		
		_type = 64;
		
		// Copies every fixed-string setting from the stream, except the start row, which only the
		// copy constructor copies.
		this.setFieldDefinition(stream.getFieldDefinition());
		getFixedStringProperties().setDelimiter(stream.getRecordDelimiter());
		getFixedStringProperties().setRecordLength(stream.getRecordLength());
		getFixedStringProperties().setPackedSign(stream.getPackedSign());
		getFixedStringProperties().setPackedSignFormat(stream.getPackedSignFormat());
		getFixedStringProperties().setZonedSign(stream.getZonedSign());
		getFixedStringProperties().setZonedSignFormat(stream.getZonedSignFormat());
		getFixedStringProperties().setCountShiftCode(stream.countShiftCode());
		getFixedStringProperties().setMemoryReductionMode(stream.isMemoryReductionMode());
		// Encoding goes last because it derives the space byte, the EBCDIC flag and the shift
		// codes rather than copying them.
		this.setEncodingProperties(stream.getEncoding());
	}
	
	/**
	 * Constractor.
	 */
	StreamFactoryFixedString(IStreamStrategyFixedString strategy) {
		
		super(strategy);
		
		_type = 64;
		
		this.setFieldDefinition(null);
	}
	
	/**
	 * Copy constractor.
	 */
	StreamFactoryFixedString(StreamFactoryFixedString factory) {
		
		super(factory);
		getFixedStringProperties().setDelimiter(factory.getRecordDelimiter());
		getFixedStringProperties().setRecordLength(factory.getRecordLength());
		getFixedStringProperties().setStartRow(factory.getStartRow());
		getFixedStringProperties().setPackedSign(factory.getPackedSign());
		getFixedStringProperties().setPackedSignFormat(factory.getPackedSignFormat());
		getFixedStringProperties().setZonedSign(factory.getZonedSign());
		getFixedStringProperties().setZonedSignFormat(factory.getZonedSignFormat());
		getFixedStringProperties().setCountShiftCode(factory.isCountShiftCode());
		getFixedStringProperties().setMemoryReductionMode(factory.isMemoryReductionMode());
		// Space byte and EBCDIC settings are derived again from the encoding name, not copied from
		// the other factory.
		this.setEncodingProperties(factory.getEncoding());
	}
	
	/**
	 * Creates StreamDataFixedString object from fixed string blocks.
	 *
	 * @param list the list of fixed string blocks.
	 * @return the new StreamDataFixedString object.
	 * @exception StreamException
	 */
	public StreamDataFixedString create(List<Value[]> list) throws StreamException {
		
		StreamDataFixedString ret = null;
		
		try {
			// setProperties must run before terminate(), because doSetProperties reads the
			// start-row-applied flag that terminate() clears.
			ret = (StreamDataFixedString)getFixedStringStrategy().create(list, this.getStreamProperties());
			
			this.setProperties(ret);
		}
		finally {
			// Runs even when the strategy throws, so the start-row-applied flag never carries over
			// into the next build.
			terminate();
		}
		
		return ret;
	}
	
	/**
	 * Adds one record to the StreamDataFixedString object of current stream position.
	 *
	 * @param record the record values.
	 * @exception StreamException
	 */
	public void add(Value[] record) throws StreamException {
		
		getFixedStringStrategy().add(record);
	}
	
	/**
	 * Extracts partial binary data from the parameter, and 
	 * adds one record to the StreamDataFixedString object of current stream position.
	 *
	 * @param record the fragment of original stream data.
	 * @exception StreamException
	 */
	public void add(byte[] record) throws StreamException {
		
		getFixedStringStrategy().add(record);
	}
	
	/**
	 * Initializes the Stream factory.
	 */
	public void initialize() {
	
		super.initialize();
		// A new build must apply the start row again, so the flag is reset here as well as in
		// terminate().
		getFixedStringProperties().setStartRowApplied(false);
	}
	
	/**
	 * Terminates the Stream factory.
	 */
	public void terminate() {
	
		super.terminate();
		getFixedStringProperties().setStartRowApplied(false);
	}
	
	/**
	 * Set properties of StreamFactoryFixedString to StreamDataFixedString.
	 * 
	 * @param stream the destination StreamDataObject.
	 * @param isSetFieldDef the flag to set Field Definition.
	 * @exception StreamException
	 */
	public void doSetProperties(StreamDataObject stream, boolean isSetFieldDef) throws StreamException {
		
		super.doSetProperties(stream, isSetFieldDef);
		
		StreamDataFixedString fsStream = (StreamDataFixedString)stream;
		fsStream.setStartRow(this.getStartRow());
		fsStream.setRecordDelimiter(this.getRecordDelimiter());
		fsStream.setRecordLength(this.getRecordLength());
		fsStream.setPackedSign(this.getPackedSign());
		fsStream.setPackedSignFormat(this.getPackedSignFormat());
		fsStream.setZonedSign(this.getZonedSign());
		fsStream.setZonedSignFormat(this.getZonedSignFormat());
		fsStream.setCountShiftCode(this.isCountShiftCode());
		// Passes on whether the start row was already applied during this build.
		fsStream.setIgnoreStartRow(getFixedStringProperties().isStartRowApplied());
		fsStream.setMemoryReductionMode(this.isMemoryReductionMode());
	}
	
	/**
	 * Adds Stream Properties.
	 * 
	 * @param name the property name.
	 * @param value the property value.
	 * @exception CompileException if the value is invalid.
	 */
	public void addProperty(String name, String value) throws CompileException {
		
		// FieldCount is accepted but ignored.
		if (!name.equals("FieldCount")) {
			if (name.equals("StartRow")) {
				try {
					getFixedStringProperties().setStartRow(Integer.parseInt(value));
				}
				catch (NumberFormatException e) {
					// A non-integer StartRow or RecordLength is reported as 2035; the sign
					// settings use 2034.
					throw new CompileException(
						2035, name, value);
				}
			}
			else if (name.equals("RecordLength")) {
				try {
					getFixedStringProperties().setRecordLength(Integer.parseInt(value));
				}
				catch (NumberFormatException e) {
					throw new CompileException(
						2035, name, value);
				}
			}
			else if (name.equals("RecordDelimiter")) {
				// parseRecordDelimiter yields -1 for text it does not recognise; the value is
				// stored first and then checked.
				getFixedStringProperties().setDelimiter(FactoryHelper.parseRecordDelimiter(value));
				
				if (getRecordDelimiter() == -1) {
					throw new CompileException(
						2034, name, value);
				}
			}
			else if (name.equals("PackedSign")) {
				try {
					getFixedStringProperties().setPackedSign(Integer.parseInt(value));
				}
				catch (NumberFormatException e) {
					throw new CompileException(
						2034, name, value);
				}
			}
			else if (name.equals("PackedSignFormat")) {
				try {
					getFixedStringProperties().setPackedSignFormat(Integer.parseInt(value));
				}
				catch (NumberFormatException e) {
					throw new CompileException(
						2034, name, value);
				}
			}
			else if (name.equals("ZonedSign")) {
				try {
					getFixedStringProperties().setZonedSign(Integer.parseInt(value));
				}
				catch (NumberFormatException e) {
					throw new CompileException(
						2034, name, value);
				}
			}
			else if (name.equals("ZonedSignFormat")) {
				try {
					getFixedStringProperties().setZonedSignFormat(Integer.parseInt(value));
				}
				catch (NumberFormatException e) {
					throw new CompileException(
						2034, name, value);
				}
			}
			else if (name.equals("CountShiftCode")) {
				// Boolean.valueOf gives true only for "true" in any case; any other text, or null,
				// gives false.
				getFixedStringProperties().setCountShiftCode(Boolean.valueOf(value));
			}
			else if (name.equals("MemoryReductionMode")) {
				getFixedStringProperties().setMemoryReductionMode(Boolean.valueOf(value));
			}
			else if (name.equals("Encoding")) {
				// The base class records the encoding first, and then the fixed-string values are
				// derived from it.
				super.addProperty(name, value);
				this.setEncodingProperties(value);
			}
			else {
				super.addProperty(name, value);
			}
		}
	}

	/**
	 * Adds Stream Properties for recreate.
	 * 
	 * @param name the property name.
	 * @param value the property value.
	 * @exception CompileException if the value is invalid.
	 */
	public void addPropertyForReCreate(String name, String value) throws CompileException {
		
		// Same rules as addProperty, except that RecordDelimiter here takes the stored numeric
		// code instead of text parsed by FactoryHelper.
		if (!name.equals("FieldCount")) {
			if (name.equals("StartRow")) {
				try {
					getFixedStringProperties().setStartRow(Integer.parseInt(value));
				}
				catch (NumberFormatException e) {
					throw new CompileException(
						2035, name, value);
				}
			}
			else if (name.equals("RecordLength")) {
				try {
					getFixedStringProperties().setRecordLength(Integer.parseInt(value));
				}
				catch (NumberFormatException e) {
					throw new CompileException(
						2035, name, value);
				}
			}
			else if (name.equals("RecordDelimiter")) {
				getFixedStringProperties().setDelimiter(Integer.parseInt(value));
				
				if (getRecordDelimiter() == -1) {
					throw new CompileException(
						2034, name, value);
				}
			}
			else if (name.equals("PackedSign")) {
				try {
					getFixedStringProperties().setPackedSign(Integer.parseInt(value));
				}
				catch (NumberFormatException e) {
					throw new CompileException(
						2034, name, value);
				}
			}
			else if (name.equals("PackedSignFormat")) {
				try {
					getFixedStringProperties().setPackedSignFormat(Integer.parseInt(value));
				}
				catch (NumberFormatException e) {
					throw new CompileException(
						2034, name, value);
				}
			}
			else if (name.equals("ZonedSign")) {
				try {
					getFixedStringProperties().setZonedSign(Integer.parseInt(value));
				}
				catch (NumberFormatException e) {
					throw new CompileException(
						2034, name, value);
				}
			}
			else if (name.equals("ZonedSignFormat")) {
				try {
					getFixedStringProperties().setZonedSignFormat(Integer.parseInt(value));
				}
				catch (NumberFormatException e) {
					throw new CompileException(
						2034, name, value);
				}
			}
			else if (name.equals("CountShiftCode")) {
				getFixedStringProperties().setCountShiftCode(Boolean.valueOf(value));
			}
			else if (name.equals("MemoryReductionMode")) {
				getFixedStringProperties().setMemoryReductionMode(Boolean.valueOf(value));
			}
			else if (name.equals("Encoding")) {
				super.addProperty(name, value);
				this.setEncodingProperties(value);
			}
			else {
				super.addPropertyForReCreate(name, value);
			}
		}
	}
	
	/**
	 * Check properties for the stream.
	 * 
	 * @exception CompileException if error occurs.
	 */
	public void checkProperties() throws CompileException {
	
		super.checkProperties();

		// Delimiter code 1 counts as line-feed delimited; any other code needs a positive
		// RecordLength.
		boolean delimitByLineFeed = (this.getRecordDelimiter() == 1);
		
		boolean bcdSupported = true;
		
		// With neither a line-feed delimiter nor a length, record boundaries cannot be found, so
		// this fails with 2048.
		if (delimitByLineFeed == false && this.getRecordLength() <= 0) {
			throw new CompileException(2048);
		}
		
		// Field-type checks run only when both an encoding and a field definition are set.
		if (getEncoding() != null && getFieldDefinition() != null) {
			// A UTF-16 encoding rules out zoned and packed decimal fields (2041).
			if (getEncoding().equalsIgnoreCase("utf-16")) {
				bcdSupported = false;
			}
			
			boolean shiftCodeOmissible = false;
			// An unknown charset name leaves shiftCodeOmissible false instead of failing the
			// check.
			try {
				Charset cs = Charset.forName(getEncoding());
				if (cs instanceof EBCDICCharset) {
					// Strings with omitted shift codes are allowed only for an EBCDIC charset that
					// defines both shift-in and shift-out.
					if (((EBCDICCharset)cs).getShiftIn() != null && ((EBCDICCharset)cs).getShiftOut() != null) {
						shiftCodeOmissible = true;
					}
				}
			} catch (UnsupportedCharsetException e) {}
			
			int len = getFieldDefinition().getFieldCount();
			for (int i = 0; i < len; i++) {
				FieldType ft = getFieldDefinition().getField(i).getType();
				if (delimitByLineFeed == true) {
					// Line-feed delimited records reject BINARY and PACKED_DECIMAL fields (2057).
					if (ft == FieldType.BINARY || ft == FieldType.PACKED_DECIMAL) {
						throw new CompileException(2057, ft);
					}
				}
				if (bcdSupported == false) {
					if (ft == FieldType.ZONED_DECIMAL || ft == FieldType.PACKED_DECIMAL) {
						throw new CompileException(2041, ft);
					}
				}
				if (shiftCodeOmissible == false) {
					if (ft == FieldType.STRING_SHIFTCODE_OMITTED) {
						throw new CompileException(2041, ft);
					}
				}
			}
		}
	}

	/**
	 * Returns the delimiter of the record.
	 *
	 * @return the delimiter of the record.
	 */
	public int getRecordDelimiter() {
		
		return getFixedStringProperties().getDelimiter();
	}

	/**
	 * Returns the record length of the record.
	 *
	 * @return the length of the record.
	 */
	public int getRecordLength() {
		
		return getFixedStringProperties().getRecordLength();
	}

	/**
	 * Returns the start row for reading the specified Fixed string data.
	 *
	 * @return the start row for reading the specified Fixed string data.
	 */
	public int getStartRow() {
		
		return getFixedStringProperties().getStartRow();
	}

	/**
	 * Returns the packed sign.
	 *
	 * @return the packed sign.
	 */
	public int getPackedSign() {				
		
		return getFixedStringProperties().getPackedSign();
	}
	
	/**
	 * Returns the packed sign format.
	 *
	 * @return the packed sign format.
	 */
	public int getPackedSignFormat() {				
		
		return getFixedStringProperties().getPackedSignFormat();
	}
	
	/**
	 * Returns the zoned sign.
	 *
	 * @return the zoned sign.
	 */
	public int getZonedSign() {				
		
		return getFixedStringProperties().getZonedSign();
	}

	/**
	 * Returns the zoned sign format.
	 *
	 * @return the zoned sign format.
	 */
	public int getZonedSignFormat() {				
		
		return getFixedStringProperties().getZonedSignFormat();
	}
	
	/**
	 * Returns the flag to count the shift code within a record length.
	 *
	 * @return the flag to count the shift code within a record length.
	 */
	public boolean isCountShiftCode() {				
		
		return getFixedStringProperties().isCountShiftCode();
	}
	
	/**
	 * Returns the flag of the memory reduction mode.
	 * 
	 * @return the flag of the memory reduction mode.
	 */
	public boolean isMemoryReductionMode() {
		
		return getFixedStringProperties().isMemoryReductionMode();
	}
	
	/**
	 * This method returns the default strategy.
	 *
	 * @return the strategy.
	 */
	protected IStreamStrategy getDefaultStrategy() {
		
		return new StreamStrategyFixedString();
	}
	
	/**
	 * This method returns the default properties.
	 *
	 * @return the properties.
	 */
	protected StreamProperties getDefaultStreamProperties() {
		
		return new StreamPropertiesFixedString();
	}

	/**
	 * This method returns the strategy. This method casts the strategy to
	 * IStreamStrategyFixedString automatically.
	 *
	 * @return the FixedString strategy.
	 */
	private IStreamStrategyFixedString getFixedStringStrategy() {
		
		// Relies on getDefaultStrategy or a constructor argument supplying a fixed-string
		// strategy; any other type throws ClassCastException.
		return (IStreamStrategyFixedString)getStrategy();
	}

	/**
	 * This method returns the properties. This method casts the properties to
	 * StreamPropertiesFixedString automatically.
	 *
	 * @return the FixedString properties.
	 */
	private StreamPropertiesFixedString getFixedStringProperties() {
		
		// Relies on getDefaultStreamProperties returning StreamPropertiesFixedString.
		return (StreamPropertiesFixedString)this.getStreamProperties();
	}
	
	/**
	 * Creates StreamDataObject object from data of zero byte.
	 *
	 * @return the new StreamDataObject object.
	 * @exception StreamException
	 */
	public StreamDataObject createEmptyStream() throws StreamException {
		
		StreamDataFixedString ret = null;
		try {
			// Bracketed by initialize/terminate like create(List); the encoding is then fixed to
			// utf-8 whatever the factory holds.
			initialize();
			
			ret = (StreamDataFixedString)create();
			ret.setEncoding("utf-8");
		}
		finally {
			terminate();
		}
		return ret;
	}

	/**
	 * Creates StreamDataObject object from data of zero byte without default encoding.
	 *
	 * @return the new StreamDataObject object.
	 * @exception StreamException
	 */
	public StreamDataObject createEmptyStreamWithoutDefaultEncoding() throws StreamException {
		
		StreamDataFixedString ret = null;
		
		initialize();
		
		ret = (StreamDataFixedString)create();
		
		return ret;
	}

	/**
	 * Returns whether two StreamFactory objects are same or not.
	 *
	 * @return whether two StreamFactory objects are same or not.
	 */
	protected boolean doEquals(StreamFactory sf) {
		
		// The cast requires sf to be a StreamFactoryFixedString.
		StreamFactoryFixedString sf2 = (StreamFactoryFixedString)sf;
		
		return super.doEquals(sf) && 
			this.getStartRow() == sf2.getStartRow() &&
			this.getRecordDelimiter() == sf2.getRecordDelimiter() &&
			this.getRecordLength() == sf2.getRecordLength() &&
			this.getPackedSign() == sf2.getPackedSign() &&			
			this.getPackedSignFormat() == sf2.getPackedSignFormat() &&
			this.getZonedSign() == sf2.getZonedSign() &&
			this.getZonedSignFormat() == sf2.getZonedSignFormat() &&
			this.isCountShiftCode() == sf2.isCountShiftCode() &&
			this.isMemoryReductionMode() == sf2.isMemoryReductionMode();
	}
	
	/**
	 * Sets encoding properties.
	 * 
	 * @param enc encoding value.
	 */
	private void setEncodingProperties(String enc) {
		
		if (enc != null) {
			try {
				// The space byte is the first byte of " " in the encoding, e.g. 0x20 in
				// ASCII-based encodings and 0x40 in cp500.
				byte[] b = " ".getBytes(enc);
				getFixedStringProperties().setSpaceChar(b[0]);
			} catch (UnsupportedEncodingException e) {
				// An unsupported encoding keeps the previous space byte; the error is only
				// printed.
				e.printStackTrace();
			}

			// The names cp500 and ebcdic are marked EBCDIC without a charset lookup, so no shift
			// codes are set for them.
			boolean isEBCDIC = "cp500".equalsIgnoreCase(enc) || "ebcdic".equalsIgnoreCase(enc);
			if (isEBCDIC == false) {
				try {
					Charset cs = Charset.forName(enc);
					if (cs instanceof EBCDICCharset) {
						isEBCDIC = true;
						getFixedStringProperties().setShiftIn(((EBCDICCharset)cs).getShiftIn());
						getFixedStringProperties().setShiftOut(((EBCDICCharset)cs).getShiftOut());
					}
				} catch (UnsupportedCharsetException e) {}
			}
			// Written on every non-null encoding, so switching to a non-EBCDIC encoding clears the
			// flag; the shift codes are left as they were.
			getFixedStringProperties().setEBCDIC(isEBCDIC);
		}
	}

}
