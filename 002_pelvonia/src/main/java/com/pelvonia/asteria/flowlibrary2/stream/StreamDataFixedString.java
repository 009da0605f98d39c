package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.charset.EBCDICCharset;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategyFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategyList;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamDataStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamDataStrategyFB;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamDataStrategyUnparsedFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyFixedString;
import com.pelvonia.asteria.value.Value;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.List;

/**
 * Fixed-length text stream. Properties set through the package-private setters are read by the
 * strategy when applyProperties runs.
 */
public class StreamDataFixedString extends StreamDataText {

	public static final String PROPERTY_FIELD_COUNT = "FieldCount";
	public static final String PROPERTY_START_ROW = "StartRow";
	public static final String PROPERTY_RECORD_DELIMITER = "RecordDelimiter";
	public static final String PROPERTY_RECORD_LENGTH = "RecordLength";
	public static final String PROPERTY_PACKED_SIGN = "PackedSign";
	public static final String PROPERTY_PACKED_SIGN_FORMAT = "PackedSignFormat";
	public static final String PROPERTY_ZONED_SIGN = "ZonedSign";
	public static final String PROPERTY_ZONED_SIGN_FORMAT = "ZonedSignFormat";
	public static final String PROPERTY_COUNT_SHIFT_CODE = "CountShiftCode";
	public static final String PROPERTY_MEMORY_REDUCTION_MODE = "MemoryReductionMode";

	/**
	 * Values accepted by setRecordDelimiter.
	 */
	public static final int	RD_LINEFEED = 1;
	public static final int	RD_LENGTH = 2;

	/**
	 * Values accepted by setPackedSign; the next pair is for setPackedSignFormat.
	 */
	public static final int	PACKED_SIGN_REQUIRED = 0;
	public static final int	PACKED_SIGN_OPTION = 1;
	public static final int	PACKED_SIGN_ANY = 2;

	public static final int	PACKED_SIGN_C_D = 0;
	public static final int	PACKED_SIGN_ACEF_BD = 1;

	/**
	 * Values accepted by setZonedSign; the next pair is for setZonedSignFormat.
	 */
	public static final int	ZONED_SIGN_REQUIRED = 0;
	public static final int	ZONED_SIGN_OPTION = 1;
	public static final int	ZONED_SIGN_ANY = 2;

	public static final int	ZONED_SIGN_C_D = 0;
	public static final int	ZONED_SIGN_EBCDIC_COMPATIBLE = 1;

	/** Serial Version UID */
	static final long	serialVersionUID = -8726679069941136476L;

	/**
	 * Creates the StreamDataFixedString object.
	 */
	public StreamDataFixedString() {
		// Starts from an empty byte array, not a null value.
		this(new byte[0]);
	}

	/**
	 * Creates the StreamDataFixedString object from the string.
	 *
	 * @param str String
	 */
	public StreamDataFixedString(String str) {
		// All constructors pass the same type code 64.
		super(64);
		getStreamContentList().setStrValue(str);
	}

	/**
	 * Creates the StreamDataFixedString object from the byte array.
	 *
	 * @param b byte array
	 */
	public StreamDataFixedString(byte[] b) {
		super(64);
		getStreamContentList().setByteValue(b);
	}

	/**
	 * Creates the StreamDataFixedString object from the List object.
	 *
	 * @param data List object
	 */
	public StreamDataFixedString(List<Value[]> data) {
		super(64);
		getStreamContentList().setList(data);
	}

	public StreamDataFixedString(StreamContent content, IStreamDataStrategyList strategy) {
		super(64, content, strategy);
	}

	@SuppressWarnings("unchecked")
	protected List<Value[]> getData() throws StreamException {
		return ((IStreamDataStrategyFixedString) getStrategy()).getData(_streamContent, getStreamDataProperties());
	}

	/**
	 * The only difference from parseForCheckpoint is the boolean passed to the strategy: false
	 * here, true there.
	 */
	protected void parse() throws StreamException {
		((IStreamDataStrategyList) getStrategy()).parse(_streamContent, false, getStreamDataProperties());
	}
	public void parseForCheckpoint() throws StreamException {
		((IStreamDataStrategyList) getStrategy()).parse(_streamContent, true, getStreamDataProperties());
	}

	/**
	 * Sets the Record Delimiter.<br>
	 * <br>
	 * RD_LINEFEED...A Linefeed as the Record Delimiter.<br>
	 * RD_LENGTH  ...The Record Length as the Record Delimiter.<br>
	 *
	 * @param value Record Delimiter
	 */
	void setRecordDelimiter(int value) {
		getFixedStringStreamProperties().setDelimiter(value);
	}
	/**
	 * Returns the Record Delimiter
	 *
	 * @return Record Delimiter
	 */
	public int getRecordDelimiter() {
		return getFixedStringStreamProperties().getDelimiter();
	}
	/** Sets the Record Length */
	void setRecordLength(int value) {
		getFixedStringStreamProperties().setRecordLength(value);
	}
	/** Returns the Record Length */
	public int getRecordLength() {
		return getFixedStringStreamProperties().getRecordLength();
	}
	/**
	 * Sets the first position of the Row object.
	 *
	 * @param value StartRow
	 */
	void setStartRow(int value) {
		getFixedStringStreamProperties().setStartRow(value);
	}
	/**
	 * Returns the first position of the Row object.
	 *
	 * @return Start Row.
	 */
	public int getStartRow() {
		return getFixedStringStreamProperties().getStartRow();
	}

	/**
	 * Sets the settings of the 'Sign' that is added to the packed value.
	 *
	 * @param sign packed sign
	 */
	void setPackedSign(int sign) {
		getFixedStringStreamProperties().setPackedSign(sign);
	}
	/** Returns the PackedSign */
	public int getPackedSign() {
		return getFixedStringStreamProperties().getPackedSign();
	}

	/**
	 * Sets the form of the 'Sign' when the value is packed.<br>
	 * <br>
	 * PACKED_SIGN_ACEF_BD:The letters used when 'Sign' is added. A, C, E, F, B, D.<br>
	 * PACKED_SIGN_C_D :The letters used when 'Sign' is added. C, D.<br>
	 *
	 * @param format Packed Sign Format
	 */
	void setPackedSignFormat(int	format) {
		getFixedStringStreamProperties().setPackedSignFormat(format);
	}
	/**
	 * Returns the Packed Sign Format.
	 *
	 * @return format Packed Sign Format
	 */
	public int getPackedSignFormat() {
		return getFixedStringStreamProperties().getPackedSignFormat();
	}

	/**
	 * Sets the settings of the 'Sign' that is added to the zoned value.
	 *
	 * @param sign zoned sign
	 */
	void setZonedSign(int sign) {
		getFixedStringStreamProperties().setZonedSign(sign);
	}
	/** Returns the ZonedSign. */
	public int getZonedSign() {
		return getFixedStringStreamProperties().getZonedSign();
	}

	/**
	 * Sets the form of the 'Sign' added to the zoned value.
	 *
	 * @param format Zoned Sign Format
	 */
	void setZonedSignFormat(int format) {
		getFixedStringStreamProperties().setZonedSignFormat(format);
	}
	/**
	 * Returns the ZonedSignFormat set by user.
	 *
	 * @return ZonedSignFormat.
	 */
	public int getZonedSignFormat() {
		return getFixedStringStreamProperties().getZonedSignFormat();
	}

	/**
	 * Sets whether the Shift-out and Shift-In codes in a text<br>
	 * are counted as characters.
	 *
	 * @param b true: the shift codes are counted.
	 */
	void setCountShiftCode(boolean b) {
		getFixedStringStreamProperties().setCountShiftCode(b);
	}

	public boolean countShiftCode() {
		return getFixedStringStreamProperties().isCountShiftCode();
	}

	void setMemoryReductionMode(boolean b) {
		getFixedStringStreamProperties().setMemoryReductionMode(b);
	}

	public boolean isMemoryReductionMode() {
		return getFixedStringStreamProperties().isMemoryReductionMode();
	}

	/**
	 * Stores the first byte of a single space in this encoding. If the encoding is unsupported,
	 * the trace is printed and the previous space byte stays.
	 */
	protected void setEncoding(String value) {
		super.setEncoding(value);
		try {
			byte[] b = " ".getBytes(value);
			getFixedStringStreamProperties().setSpaceChar(b[0]);
		}
		catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		//SIとSOの設定はEBCDICのエンコーディングの場合のみ
		boolean isEBCDIC = ("cp500".equalsIgnoreCase(value) || "ebcdic".equalsIgnoreCase(value));
		if (!isEBCDIC) {
			try {
				// Only an EBCDICCharset supplies shift codes. An unknown charset name is ignored
				// and the stream stays non-EBCDIC.
				Charset cs = Charset.forName(value);
				if (cs instanceof EBCDICCharset) {
					isEBCDIC = true;
					getFixedStringStreamProperties().setShiftIn(((EBCDICCharset)cs).getShiftIn());
					getFixedStringStreamProperties().setShiftOut(((EBCDICCharset)cs).getShiftOut());
				}
			}
			catch (UnsupportedCharsetException e) {
			}
		}
		getFixedStringStreamProperties().setEBCDIC(isEBCDIC);
	}

	/**
	 * Runs once: the strategy switch must happen first so that the final strategy is the one that
	 * applies the properties.
	 */
	protected void applyProperties() throws StreamException {
		if (isPropertySet()) {
			return;
		}
		checkAndSwitchStrategy();
		getStrategy().applyProperties(_streamContent, getStreamDataProperties());
	}

	public Record getRecord() throws StreamException {
		return getStrategy().getRecord(_streamContent, getStreamDataProperties());
	}

	protected StreamContent getDefaultStreamContent() {
		return new StreamContentTransientList<Value[]>();
	}

	protected IStreamDataStrategy getDefaultStrategy() {
		return new StreamStrategyFixedString();
	}

	protected StreamProperties getDefaultStreamDataProperties() {
		return new StreamPropertiesFixedString();
	}
	private StreamPropertiesFixedString getFixedStringStreamProperties() {
		return (StreamPropertiesFixedString) getStreamDataProperties();
	}

	/**
	 * Already on the default strategy returns this; otherwise the parsed rows are copied into a
	 * new default object.
	 */
	protected StreamDataObject doConvertToDefaultStrategy() throws StreamException {
		if (getStrategy() instanceof StreamDataStrategy) {
			return this;
		}
		return new StreamDataFixedString(getData());
	}

	public IStreamStrategy getStrategyForFactory() {
		if (_streamStrategy instanceof IStreamStrategy) {
			return (IStreamStrategy) _streamStrategy;
		}
		return new StreamStrategyFixedString();
	}

	/**
	 * Only in memory reduction mode. The switch is skipped when the strategy is already unparsed
	 * or FB, or when rows are already parsed into a list.
	 */
	private void checkAndSwitchStrategy() {
		if (((StreamPropertiesFixedString) getStreamDataProperties()).isMemoryReductionMode()) {
			boolean switchStrategy = true;
			if (_streamStrategy instanceof StreamDataStrategyUnparsedFixedString ||
					_streamStrategy instanceof StreamDataStrategyFB ||
					(_streamContent instanceof StreamContentTransientList && getStreamContentList().getList() != null)) { //パース済み
				switchStrategy = false;
			}
			if (switchStrategy) {
				// Raw bytes and string are moved into StreamContentUnparsed so the unparsed
				// strategy still sees the original data.
				if (_streamContent instanceof StreamContentTransientList && getStreamContentList().getList() == null) {
					StreamContentUnparsed unparsedContent = new StreamContentUnparsed();
					unparsedContent.setByteValue(getStreamContentList().getByteValue());
					unparsedContent.setStrValue(getStreamContentList().getStrValue());
					_streamContent = unparsedContent;
				}
				_streamStrategy = new StreamDataStrategyUnparsedFixedString();
			}
		}
	}

	/**
	 * Valid only while content is a StreamContentTransientList; checkAndSwitchStrategy can replace
	 * it with StreamContentUnparsed.
	 */
	private StreamContentTransientList<Value[]> getStreamContentList() {
		return (StreamContentTransientList<Value[]>) _streamContent;
	}

	/**
	 * Must read in the same order writeObject writes. The string is cleared so only the restored
	 * bytes hold the data.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		if (_streamContent instanceof StreamContentDefault) {
			((StreamContentDefault) _streamContent).setByteValue((byte[]) stream.readObject());
			((StreamContentDefault) _streamContent).setStrValue(null);
		}
		// After deserialization the start row is always reset to 1.
		getFixedStringStreamProperties().setStartRow(1);
	}

	/**
	 * The byte value is written only for StreamContentDefault content. A StreamException is
	 * rethrown as IOException.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.defaultWriteObject();
		try {
			if (_streamContent instanceof StreamContentDefault) {
				stream.writeObject(byteValue());
			}
		}
		catch(StreamException e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * Stored as the start-row-applied flag of the properties.
	 */
	void setIgnoreStartRow(boolean b) {
		getFixedStringStreamProperties().setStartRowApplied(b);
	}
	boolean isIgnoreStartRow() {
		return getFixedStringStreamProperties().isStartRowApplied();
	}
}
