/*
 * Converts a source stream into the stream type that the held StreamFactory produces. convert
 * reads the factory's type code and routes to one private method per target. Each of those methods
 * branches on the source's own type code. It then either hands the factory bytes, a string or a
 * data input stream, or walks the source's records and feeds them to the factory row by row.
 * Record-based paths call initialize, then add per record, then create, with terminate in a
 * finally block. Unsupported type pairs raise StreamException 2071 with both type names, and value
 * conversion failures raise 2075.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamDataStrategyFB;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.imime.Part;

import java.io.UnsupportedEncodingException;

public class StreamConverter {
	/**
	 * The factory decides the target type. Branches cast it to the factory subclass for that type,
	 * so they rely on its getType matching its class.
	 */
	private StreamFactory _factory;

	public StreamConverter(StreamFactory factory) {
		_factory = factory;
	}

	// To Binary
	private StreamDataObject toBinary(StreamDataObject stream)
			throws StreamException {
		// A source using StreamDataStrategyFB passes its data input stream through instead of its
		// byte value; any other source is copied through byteValue.
		if(stream.getStrategy() instanceof StreamDataStrategyFB) {
			return _factory.create(stream.getDataInputStream());
		}
		
		return _factory.create(stream.byteValue());
	}

	// To Text
	private StreamDataObject toText(StreamDataObject stream)
			throws StreamException {
		if(stream.getStrategy() instanceof StreamDataStrategyFB) {
			String encoding = null;
			// Only a StreamDataText source can supply an encoding; without one, the plain stream
			// overload is used.
			if(stream instanceof StreamDataText) {
				encoding = ((StreamDataText)stream).getEncoding();
			}
			
			if(encoding != null) {
				return ((StreamFactoryText) _factory).create(stream.getDataInputStream(), encoding);
			} else {
				return _factory.create(stream.getDataInputStream());
			}
		}

		// A source of type 1 is passed as bytes, and every other type as its string value.
		if (stream.getType() == 1) {
			return  _factory.create(stream.byteValue());
		} 
				
		return ((StreamFactoryText) _factory).create(stream.strValue());
	}

	// To HTML
	private StreamDataText toHTML(StreamDataObject stream)
			throws StreamException {
		byte[] b = null;
		String str = null;
		int type = stream.getType();
		if (type == 1) {
			b = stream.byteValue();
			return (StreamDataText) _factory.create(b);
		} 
		
		// Types 2, 4 and 256 are read as a string and wrapped in a new StreamDataHTML, which then
		// receives the factory's properties. Any type other than these and 1 is rejected with
		// 2071.
		if (type == 2 || type == 4 || type == 256) {
			str = stream.strValue();
		} else {
			throw new StreamException(2071, StreamType.toString(stream.getType()), StreamType.toString(_factory.getType()));
		}

		StreamDataHTML ret = new StreamDataHTML(str);
		_factory.setProperties(ret);
		return ret;
	}

	// To CSV
	private StreamDataObject toCSV(StreamDataObject stream)
			throws StreamException {
		int type = stream.getType();
		if (type == 1) {
			if(stream.getStrategy() instanceof StreamDataStrategyFB) {
				return _factory.create(stream.getDataInputStream());
			}
			return _factory.create(stream.byteValue());
		}
		
		if (type == 2) {
			// A type 2 source under StreamDataStrategyFB is cast to StreamDataText so that its
			// encoding can be passed along with the stream.
			if(stream.getStrategy() instanceof StreamDataStrategyFB) {
				return ((StreamFactoryCSV)_factory).create(stream.getDataInputStream(), ((StreamDataText) stream).getEncoding());
			}
			return ((StreamFactoryCSV)_factory).create(stream.strValue());
		}
		if (type == 32 || type == 64 || type == 16 || type == 8) {
			StreamFactoryCSV factory = (StreamFactoryCSV) _factory;

			try {
				factory.initialize();
				Value check = new Value(Value.TYPE_STRING);
				final String encoding = factory.getEncoding();
				
				Record rec = stream.getRecord();
				FieldDefinition fd = stream.getFieldDefinition();
				// Only the leading fields that both definitions share are copied. For example, a
				// 5-field source into a 3-field target gives 3 columns per line.
				final int len = Math.min(fd.getFieldCount(), _factory.getFieldDefinition().getFieldCount());
				while (rec != null) {
					String[] line = new String[len];
					for (int i = 0; i < len; i++) {
						Value v = rec.getValue(i);
						
						Field f = fd.getField(i);
						// Binary fields are decoded to text with the factory's encoding; other
						// fields go through strValue.
						if (f.getType() == FieldType.BINARY) {
							line[i] = new String(
									((Value) v).byteValue(), encoding);
						} else {
							line[i] = v.strValue();
						}
						// Converting each string to the target field's value type checks that it
						// can be stored there. The result is discarded, but a failure raises
						// ValueConvertException, which becomes error 2075.
						check.setValue(FieldType.toValueType(_factory.getFieldDefinition().getField(i).getType()), line[i]);
					}

					factory.add(line);
					rec = rec.nextRecord();
				}
				return factory.create();
			} catch (ValueConvertException e) {
				throw new StreamException(2075, e.getType(), e.getValue());
			} catch (UnsupportedEncodingException e) {
				// An encoding the runtime does not support surfaces as an unchecked
				// IllegalStateException with no message.
				throw new IllegalStateException();
			} finally {
				// terminate runs on success and on failure alike, after create has built the
				// result.
				factory.terminate();
			}
		}

		throw new StreamException(2071, StreamType.toString(stream.getType()), StreamType.toString(_factory.getType()));
	}

	// To Fixed String
	private StreamDataObject toFixedString(StreamDataObject stream)
			throws StreamException {
		int type = stream.getType();
		if (type == 1) {
			if(stream.getStrategy() instanceof StreamDataStrategyFB) {
				return _factory.create(stream.getDataInputStream());
			}
			return _factory.create(stream.byteValue());
		} 
		
		if (type == 2) {
			if(stream.getStrategy() instanceof StreamDataStrategyFB) {
				return ((StreamFactoryFixedString)_factory).create(stream.getDataInputStream(), ((StreamDataText) stream).getEncoding());
			}
			return ((StreamFactoryFixedString)_factory).create(stream.strValue());
		}
		
		if (type == 32 || type == 64 || type == 16 || type == 8) {
			StreamFactoryFixedString factory = (StreamFactoryFixedString) _factory;
			
			Record rec = stream.getRecord();
			FieldDefinition fd = _factory.getFieldDefinition();
			int size = fd.getFieldCount();
			// Same minimum-field rule as the CSV path, but each row here is built by
			// getRecordValuesAsArray as typed Values rather than strings.
			final int len = size > stream.getFieldDefinition().getFieldCount() ? stream.getFieldDefinition().getFieldCount() : size;
			try {
				factory.initialize();
				while (rec != null) {
					Value[] line = getRecordValuesAsArray(rec, fd,len);

					factory.add(line);
					rec = rec.nextRecord();
				}
				return factory.create();
			} catch (ValueConvertException e) {
				throw new StreamException(2075, e.getType(), e.getValue());
			} finally {
				factory.terminate();
			}
		}

		throw new StreamException(2071, StreamType.toString(stream.getType()), StreamType.toString(_factory.getType()));
	}

	// To XML
	public StreamDataXML toXML(StreamDataObject stream)
			throws StreamException {
		byte[] b = null;
		String s = null;
		int type = stream.getType();
		// Types 1, 256, 16 and 8 go to the factory as bytes, and types 2 and 4 as a string; the
		// result is cast to StreamDataXML.
		if (type == 1 || type == 256 || type == 16 || type == 8) {
			b = stream.byteValue();
			return (StreamDataXML) _factory.create(b);
		} 
		
		if (type == 2 || type == 4) {
			s = stream.strValue();
		} else {
			throw new StreamException(2071, StreamType.toString(stream.getType()), StreamType.toString(_factory.getType()));
		}

		return (StreamDataXML) ((StreamFactoryXML) _factory).create(s);
	}

	// To Record
	private StreamDataObject toRecord(StreamDataObject stream)
			throws StreamException {
		int type = stream.getType();
		if (type == 32 || type == 64 || type == 16 || type == 8) {
			Record rec = stream.getRecord();
			FieldDefinition fd = _factory.getFieldDefinition();
			int size = fd.getFieldCount();
			final int len = size > stream.getFieldDefinition().getFieldCount() ? stream.getFieldDefinition().getFieldCount() : size;
			try {
				StreamFactoryRecord factory = (StreamFactoryRecord) _factory;
				factory.initialize();
				// The inner try makes terminate run before the outer catch turns a
				// ValueConvertException into error 2075.
				try {
					while (rec != null) {
						Value[] line = getRecordValuesAsArray(rec, fd,len);
				
						factory.add(line);
						rec = rec.nextRecord();
					}
					return factory.create();
				} finally {
					factory.terminate();
				}
			} catch (ValueConvertException e) {
				throw new StreamException(2075, e.getType(), e.getValue());
			}
		}

		throw new StreamException(2071, StreamType.toString(stream.getType()), StreamType.toString(_factory.getType()));
	}

	// To ParameterList
	private StreamDataParameterList toParameterList(StreamDataObject stream)
			throws StreamException {
		// Every source type is rejected for this target.
		throw new StreamException(2071, StreamType.toString(stream.getType()), StreamType.toString(_factory.getType()));
	}
	
	// To MIME
	private StreamDataMIME toMIME(StreamDataObject stream)
	throws StreamException {
		// Builds a MIME part from the source with a MIMEConverter of the HTTP type and wraps it.
		// The source's type is not checked here.
		MIMEConverter mc = new MIMEConverter(StreamDataMIME.TYPE_HTTP);
		Part part = mc.toPart(stream);
		return new StreamDataMIME(part);
	}

	/**
	 * Builds one row sized to the target definition. Only the first fieldsToBeRead slots are
	 * filled, with the record's values assigned into Values of each target field's type. For a
	 * 4-field target and 2 fields to read, slots 2 and 3 stay null.
	 */
	private Value[] getRecordValuesAsArray(Record rec, FieldDefinition fdNew, int fieldsToBeRead) throws ValueConvertException, StreamException {
		int size = fdNew.getFieldCount();
		Value[] line = new Value[size];

		for (int i = 0; i < fieldsToBeRead; i++) {
			Value v = rec.getValue(i);
			
			Value v2 = new Value(FieldType.toValueType(fdNew.getField(i).getType()));
			v2.assign(v);
line[i] = v2; 
		}
		return line;
	}

	// Convert
	public StreamDataObject convert(StreamDataObject stream)
			throws StreamException {
		// ストリームの変換
		int type = _factory.getType();
		// Dispatch is on the factory's type, not the source's; an unlisted code ends in
		// IllegalStateException.
		switch (type) {
		case 1:
			return toBinary(stream);
		case 2:
			return toText(stream);
		case 4:
			return toHTML(stream);
		case 32:
			return toCSV(stream);
		case 64:
			return toFixedString(stream);
		case 256:
			return toXML(stream);
		case 16:
			return toRecord(stream);
		case 8:
			return toParameterList(stream);
		case 128:
			return toMIME(stream);
		}
		throw new IllegalStateException();
	}

}
