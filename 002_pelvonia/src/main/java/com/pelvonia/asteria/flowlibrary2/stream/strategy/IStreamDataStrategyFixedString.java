/*
 * Adds to the list strategy the parsed rows as Value arrays and two default writers for one
 * record, one to a StringBuilder and one to an OutputStream. With a field definition both writers
 * hand the record to FixedLengthStringUtil, which lays it out at fixed positions; without one the
 * values are joined in order. In every case the line feed follows when the delimiter is 1.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.charset.CharsetProviderImpl;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.flowlibrary2.stream.StreamPropertiesFixedString;
import com.pelvonia.asteria.value.Value;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

public interface IStreamDataStrategyFixedString extends IStreamDataStrategyList {
	
	public List<Value[]> getData(StreamContent parent, StreamProperties properties) throws StreamException;
	
	/**
	 * Without a field definition, binary values are decoded with the stream encoding, the others
	 * use strValue, and null values add nothing.
	 */
	public default void writeRecordLine(Value[] record, StringBuilder buf, int recordLength, 
			StreamProperties streamProperties) throws StreamException, UnsupportedEncodingException {
		StreamPropertiesFixedString properties = (StreamPropertiesFixedString)streamProperties;
		if (properties.getFieldDef() == null) {
			for(int j = 0; j < record.length; j++) {
				Value v = record[j];
				if (v != null && !v.isNull()) {
					if (v.getType() == Value.TYPE_BINARY) {
						buf.append(new String((byte[])v.getValue(), properties.getEncoding()));
					} else {
						buf.append(v.strValue());
					}
				}
			}
			if (properties.getDelimiter() == 1) {
				buf.append(properties.getLineFeed());
			}
		} else {
			buf.append(FixedLengthStringUtil.getRecordAsString(record, recordLength, properties));
		}
	}
	
	/**
	 * useCharset picks a Charset from CharsetProviderImpl instead of the encoding name, and the
	 * same flag chooses which getRecordAsBytes overload is called.
	 */
	public default void writeRecordLine(Value[] record, OutputStream os, int recordLength,
			StreamProperties streamProperties, int recordCount, boolean useCharset) throws StreamException, IOException, UnsupportedEncodingException {
		StreamPropertiesFixedString properties = (StreamPropertiesFixedString)streamProperties;
		Object enc;
		
		if(useCharset) {
			enc = new CharsetProviderImpl().charsetForName(properties.getEncoding());
		}else {
			enc = properties.getEncoding();
		}
		
		// The line feed is encoded up front but written only in the branch without a field
		// definition, since getRecordAsBytes adds its own.
		byte[] crlf = FixedLengthStringUtil.getBytes(properties.getLineFeed().toString(), enc);
		if (properties.getFieldDef() == null) {
			for(int j = 0; j < record.length; j++) {
				Value v = record[j];
				if (v != null && !v.isNull()) {
					if (v.getType() == Value.TYPE_BINARY) {
						// Binary values are written as raw bytes here, unlike the StringBuilder
						// writer, which decodes them.
						os.write((byte[])v.getValue());
					} else {
						os.write(FixedLengthStringUtil.getBytes(v.strValue(), enc));
					}
				}
			}
			if (properties.getDelimiter() == 1) {
				os.write(crlf);
			}

		} else {
			if(useCharset) {
				os.write(FixedLengthStringUtil.getRecordAsBytes(record, recordLength, (Charset)enc, recordCount, properties));
			}else {
				os.write(FixedLengthStringUtil.getRecordAsBytes(record, recordLength, properties.getEncoding(), recordCount, properties));
			}
		}
	}
	
}
