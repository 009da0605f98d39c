/*
 * Wraps a stream object so it can be saved in a checkpoint and rebuilt later. The constructor
 * reads the stream's type bit flags and copies the settings for the matching kind of stream into a
 * map of strings. The stream and that map are the serialized state; the rebuilt flag is transient.
 * On its first call, getStreamDataObject() passes the stored stream and the map to the matching
 * StreamFactory subclass, which creates a fresh stream, and then caches that stream in the same
 * field. The other getters and toString read whichever stream is currently held.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.data;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataCSV;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataJSON;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataNULL;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryCSV;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryHTML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryJSON;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryXML;
import com.pelvonia.asteria.value.Value;

import java.io.Serializable;
import java.util.HashMap;

/**
 * InputStreamを保存するクラスです.Serializableを実装しています.
 *
 */
public class StreamDataSerializable implements Serializable {

	/**
	 * The fixed id keeps saved checkpoints readable after recompiling, as long as the serialized
	 * fields stay compatible.
	 */
	static final long serialVersionUID = -5804241818254202955L;

	/**
	 * InputStream
	 */
	private StreamDataObject _inputStream;

	/**
	 * Map of InputStream property.
	 */
	private HashMap<String, String> _inputStreamMap = new HashMap<String, String>();

	/**
	 * StreamData rebuild flag.
	 */
	private transient boolean _alreadyRebuildStream = false;

	/**
	 * Constructor.
	 *
	 * @param stream StreamDataObject
	 */
	public StreamDataSerializable(StreamDataObject stream) {

		// The stream is kept as given, even when it is null; a null stream leaves the map empty,
		// and the getters that call its methods then need a non-null one.
		_inputStream = stream;

		if (stream != null) {
			// The type is a bit set, and the chain below tests the bits one at a time starting
			// from the lowest, so only the first matching branch records properties; a type of
			// 0x22, for example, stops at the 2 branch and stores only Encoding.
			int type = stream.getType();

			// A set 1 bit ends the chain here with an empty map, even when higher bits are also
			// set.
			if ((type & 1) == 1) {
				// no properties to keep
			}
			else if ((type & 2) == 2) {
				// Only the encoding is kept, under the same key that rebuildStreamDataObject reads
				// for this bit.
				_inputStreamMap.put("Encoding", ((StreamDataText)stream).getEncoding());
			}
			else if ((type & 4) == 4) {
				_inputStreamMap.put("Encoding", ((StreamDataText)stream).getEncoding());
			}
			else if ((type & 8) == 8) {
				// no properties to keep
			}
			else if ((type & 0x10) == 16) {
				// no properties to keep
			}
			else if ((type & 0x20) == 32) {
				// CSV
				_inputStreamMap.put("Encoding", ((StreamDataText)stream).getEncoding());
				// The line feed is stored as its index number in text form, because every value in
				// the map is a string and is passed back as a string on rebuild.
				_inputStreamMap.put("LineFeed", String.valueOf(((StreamDataText)stream).getLineFeed().getIndex()));

				// These keys must match the names looked up in the CSV branch of
				// rebuildStreamDataObject; a key that is missing comes back as null there.
				_inputStreamMap.put("StartRow", String.valueOf(((StreamDataCSV)stream).getStartRow()));
				_inputStreamMap.put("Separator", String.valueOf(((StreamDataCSV)stream).getSeparator()));
				_inputStreamMap.put("QuotedBy", String.valueOf(((StreamDataCSV)stream).getQuotedBy()));
				_inputStreamMap.put("NullQuoting", String.valueOf(((StreamDataCSV)stream).getNullQuoting()));
				_inputStreamMap.put("OutputFieldName", String.valueOf(((StreamDataCSV)stream).getOutputFieldName()));
				_inputStreamMap.put("EscapeMode", String.valueOf(((StreamDataCSV)stream).getEscapeMode()));
				_inputStreamMap.put("QuoteTarget", String.valueOf(((StreamDataCSV)stream).getQuoteTarget()));
				_inputStreamMap.put("ReadTrim", String.valueOf(((StreamDataCSV)stream).isReadTrim()));
				_inputStreamMap.put("MemoryReductionMode", String.valueOf(((StreamDataCSV)stream).isMemoryReductionMode()));
			}
			else if ((type & 0x40) == 64) {
				// fixed-length string
				_inputStreamMap.put("Encoding", ((StreamDataText)stream).getEncoding());
				_inputStreamMap.put("LineFeed", String.valueOf(((StreamDataText)stream).getLineFeed().getIndex()));

				// These keys must match the names looked up in the fixed-length branch of
				// rebuildStreamDataObject; a key that is missing comes back as null there.
				_inputStreamMap.put("StartRow", String.valueOf(((StreamDataFixedString)stream).getStartRow()));
				_inputStreamMap.put("RecordDelimiter", String.valueOf(((StreamDataFixedString)stream).getRecordDelimiter()));
				_inputStreamMap.put("RecordLength", String.valueOf(((StreamDataFixedString)stream).getRecordLength()));
				_inputStreamMap.put("PackedSign", String.valueOf(((StreamDataFixedString)stream).getPackedSign()));
				_inputStreamMap.put("PackedSignFormat", String.valueOf(((StreamDataFixedString)stream).getPackedSignFormat()));
				_inputStreamMap.put("ZonedSign", String.valueOf(((StreamDataFixedString)stream).getZonedSign()));
				_inputStreamMap.put("ZonedSignFormat", String.valueOf(((StreamDataFixedString)stream).getZonedSignFormat()));
				_inputStreamMap.put("CountShiftCode", String.valueOf(((StreamDataFixedString)stream).countShiftCode()));
				_inputStreamMap.put("MemoryReductionMode", String.valueOf(((StreamDataFixedString)stream).isMemoryReductionMode()));
			}
			else if ((type & 0x80) == 128) {
				// no properties to keep
			}
			else if ((type & 0x100) == 256) {
				// XML
				_inputStreamMap.put("Encoding", ((StreamDataText)stream).getEncoding());
				_inputStreamMap.put("LineFeed", String.valueOf(((StreamDataText)stream).getLineFeed().getIndex()));

				_inputStreamMap.put("Validate", String.valueOf(((StreamDataXML)stream).isValidating()));
				// The DTD path is stored without String.valueOf, so a null system id stays a null
				// map value instead of the text "null".
				_inputStreamMap.put("DTDFilePath", ((StreamDataXML)stream).getDoctypeSystemId());
				_inputStreamMap.put("Normalize", String.valueOf(((StreamDataXML)stream).isNormalize()));
				_inputStreamMap.put("OutputForm", String.valueOf(((StreamDataXML)stream).getOutputForm()));
				_inputStreamMap.put("OutputXMLDeclaration", String.valueOf(((StreamDataXML)stream).isOutputXMLDeclaration()));
				_inputStreamMap.put("EmptyTag", String.valueOf(((StreamDataXML)stream).isUseEmptyTag()));
			}
			else if ((type & 0x200) == 512) {
				// JSON
				_inputStreamMap.put("Indent", String.valueOf(((StreamDataJSON)stream).isIndent()));
				// The indent type is kept as its toString() text.
				_inputStreamMap.put("IndentChar", String.valueOf(((StreamDataJSON)stream).getIndentType().toString()));
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("InputStream=");

		try {
			// The raw bytes are routed through a Value so that strValue can render them as text.
			Value sv = Value.create("");
			sv.setValue(this.getStreamData());
			sb.append(sv.strValue());
		}
		catch (Exception ex) {
			// A failure while rendering the bytes is printed and the value is left out, so
			// toString still returns the type and the map.
			ex.printStackTrace();
		}

		sb.append("Type=");
		// getStreamType has no guard, so the held stream must be non-null at this point.
		sb.append(getStreamType());
		sb.append("inputStreamMap[");

        HashMap<String, String> map = this.getStreamMap();
        // HashMap iteration order is unspecified, so the order of the entries in the output is not
        // fixed.
        for (Object k: map.keySet()) {
        	Object value = map.get(k);
        	sb.append(k).append("=").append(value);
        }
		sb.append("]");

		return sb.toString();
	}

	/**
	 * Type of InputStream.
	 *
	 * @return Type of StreamDataObject.
	 */
	public int getStreamType() {
		// Reads the type from the stream currently held, which is the rebuilt stream once
		// getStreamDataObject() has run.
		return this._inputStream.getType();
	}

	/**
	 * Data of InputStream.
	 *
	 * @return stream data.
	 */
	public byte[] getStreamData() {
		try {
			return _inputStream.byteValue();
		}
		catch (StreamException e) {
			// A StreamException is printed and null is returned, so callers must handle a null
			// array.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Map of InputStream property.
	 *
	 * @return Map of InputStream property.
	 */
	public HashMap<String, String> getStreamMap() {
		// The map itself is returned, not a copy, so a caller's changes alter what
		// rebuildStreamDataObject later uses.
		return _inputStreamMap;
	}

	/**
	 * get the original InputStream.
	 *
	 * @param isNotRebuild true:not rebuild the stream.
	 * @return the original InputStream
	 */
	public StreamDataObject getStreamDataObject(boolean isNotRebuild) {
		// Passing true returns the held stream as it is, whether stored or already rebuilt, and
		// never starts or marks a rebuild.
		if (isNotRebuild) {
			return _inputStream;
		}
		else {
			return getStreamDataObject();
		}
	}

	/**
	 * Build the original InputStream.
	 *
	 * @return the original InputStream
	 */
	public StreamDataObject getStreamDataObject() {
		// The flag is transient, so it is false both on a new object and right after
		// deserialization; the first call in either case rebuilds once, and later calls return the
		// cached result.
		if (!_alreadyRebuildStream) {
			// The rebuilt stream replaces the stored one, so it is also what gets serialized if
			// this object is saved again; the map is left unchanged.
			_inputStream = this.rebuildStreamDataObject();
			_alreadyRebuildStream = true;
		}
		return _inputStream;
	}

	/**
	 * Build the original InputStream.
	 *
	 * @return the original InputStream
	 */
	private StreamDataObject rebuildStreamDataObject() {

		// Stays null for bits that have no rebuild branch, which sends those types to the generic
		// factory at the end.
		StreamDataObject stream = null;

		try {
			int type = _inputStream.getType();

			// This test comes before the single-bit tests because a type with all ten low bits set
			// would otherwise stop at the 1 branch; such a type maps to the shared StreamDataNULL
			// instance.
			if ((type & 0x3ff) == 1023) {
				stream = StreamDataNULL.INSTANCE;
			}
			else if ((type & 1) == 1) {
				// do nothing
			}
			else if ((type & 2) == 2) {
				// getInstance chooses the factory from the stored stream, and the cast assumes it
				// returns the subclass for this bit.
				StreamFactoryText factory = (StreamFactoryText)StreamFactory.getInstance(_inputStream);
				stream = factory.recreateCheckpointStream(_inputStream, _inputStreamMap.get("Encoding"));
			}
			else if ((type & 4) == 4) {
				StreamFactoryHTML factory = (StreamFactoryHTML)StreamFactory.getInstance(_inputStream);
				// HTML, and below it MIME, XML and JSON, are rebuilt from the raw bytes of the
				// stored stream rather than from the stream object.
				stream = factory.create(this.getStreamData(), _inputStreamMap.get("Encoding"));
			}
			else if ((type & 8) == 8) {
				// do nothing
			}
			else if ((type & 0x10) == 16) {
				// do nothing
			}
			else if ((type & 0x20) == 32) {
				StreamFactoryCSV factory = (StreamFactoryCSV)StreamFactory.getInstance(_inputStream);
				// A CompileException skips the remaining property calls and is printed, and the
				// stream is still recreated with the properties added so far.
				try {
					factory.addPropertyForReCreate("Encoding", _inputStreamMap.get("Encoding"));
					factory.addPropertyForReCreate("LineFeed", _inputStreamMap.get("LineFeed"));
					factory.addPropertyForReCreate("StartRow", _inputStreamMap.get("StartRow"));
					factory.addPropertyForReCreate("Separator", _inputStreamMap.get("Separator"));
					factory.addPropertyForReCreate("QuotedBy", _inputStreamMap.get("QuotedBy"));
					factory.addPropertyForReCreate("NullQuoting", _inputStreamMap.get("NullQuoting"));
					factory.addPropertyForReCreate("OutputFieldName", _inputStreamMap.get("OutputFieldName"));
					factory.addPropertyForReCreate("EscapeMode", _inputStreamMap.get("EscapeMode"));
					factory.addPropertyForReCreate("QuoteTarget", _inputStreamMap.get("QuoteTarget"));
					factory.addPropertyForReCreate("ReadTrim", _inputStreamMap.get("ReadTrim"));
					factory.addPropertyForReCreate("MemoryReductionMode", _inputStreamMap.get("MemoryReductionMode"));
				}
				catch (CompileException e) {
					e.printStackTrace();
				}
				// The checkpoint-parse flag is set after the properties and before the stream is
				// created from this factory.
				factory.setNeedCheckpointParse(true);
				stream = factory.recreateCheckpointStream(_inputStream, _inputStreamMap.get("Encoding"));
			}
			else if ((type & 0x40) == 64) {
				StreamFactoryFixedString factory = (StreamFactoryFixedString)StreamFactory.getInstance(_inputStream);
				try {
					factory.addPropertyForReCreate("Encoding", _inputStreamMap.get("Encoding"));
					factory.addPropertyForReCreate("LineFeed", _inputStreamMap.get("LineFeed"));
					factory.addPropertyForReCreate("StartRow", _inputStreamMap.get("StartRow"));
					factory.addPropertyForReCreate("RecordDelimiter", _inputStreamMap.get("RecordDelimiter"));
					factory.addPropertyForReCreate("RecordLength", _inputStreamMap.get("RecordLength"));
					factory.addPropertyForReCreate("PackedSign", _inputStreamMap.get("PackedSign"));
					factory.addPropertyForReCreate("PackedSignFormat", _inputStreamMap.get("PackedSignFormat"));
					factory.addPropertyForReCreate("ZonedSign", _inputStreamMap.get("ZonedSign"));
					factory.addPropertyForReCreate("ZonedSignFormat", _inputStreamMap.get("ZonedSignFormat"));
					factory.addPropertyForReCreate("CountShiftCode", _inputStreamMap.get("CountShiftCode"));
					factory.addPropertyForReCreate("MemoryReductionMode", _inputStreamMap.get("MemoryReductionMode"));
				}
				catch (CompileException e) {
					e.printStackTrace();
				}
				factory.setNeedCheckpointParse(true);
				// Unlike the CSV branch, no encoding argument is passed here; the encoding reaches
				// the factory only through the property added above.
				stream = factory.recreateCheckpointStream(_inputStream);
			}
			else if ((type & 0x80) == 128) {
				StreamFactoryMIME factory = (StreamFactoryMIME)StreamFactory.getInstance(_inputStream);
				// The constructor saves no properties for this bit, so only the bytes are used.
				stream = factory.create(this.getStreamData());
			}
			else if ((type & 0x100) == 256) {
				StreamFactoryXML factory = (StreamFactoryXML)StreamFactory.getInstance(_inputStream);
				try {
					factory.addPropertyForReCreate("Encoding", _inputStreamMap.get("Encoding"));
					factory.addPropertyForReCreate("LineFeed", _inputStreamMap.get("LineFeed"));

					factory.addPropertyForReCreate("Validate", _inputStreamMap.get("Validate"));
					factory.addPropertyForReCreate("DTDFilePath", _inputStreamMap.get("DTDFilePath"));
					factory.addPropertyForReCreate("Normalize", _inputStreamMap.get("Normalize"));
					factory.addPropertyForReCreate("OutputForm", _inputStreamMap.get("OutputForm"));
					factory.addPropertyForReCreate("OutputXMLDeclaration", _inputStreamMap.get("OutputXMLDeclaration"));
					factory.addPropertyForReCreate("EmptyTag", _inputStreamMap.get("EmptyTag"));
				}
				catch (CompileException e) {
					e.printStackTrace();
				}
				// The flag is set once the properties are in place and before create builds the
				// XML stream from the bytes.
				factory.setNeedCheckpointParse(true);
				stream = factory.create(this.getStreamData());
			}
			else if ((type & 0x200) == 512) {
				StreamFactoryJSON factory = (StreamFactoryJSON)StreamFactory.getInstance(_inputStream);
				try {
					factory.addPropertyForReCreate("Indent", _inputStreamMap.get("Indent"));
					factory.addPropertyForReCreate("IndentChar", _inputStreamMap.get("IndentChar"));
				}
				catch (CompileException e) {
					e.printStackTrace();
				}
				// The JSON stream is created from the bytes only after both indent properties and
				// the flag are set on the factory.
				factory.setNeedCheckpointParse(true);
				stream = factory.create(this.getStreamData());
			}

			// fall back to the generic factory for any type not rebuilt above
			if (stream == null) {
				// Reached for the 1, 8 and 0x10 bits, for types with none of the tested bits set,
				// and whenever a branch above produced null.
				stream = StreamFactory.getInstance(_inputStream).recreateCheckpointStream(_inputStream);
			}
		}
		catch (StreamException e) {
			e.printStackTrace();
			// Because this fallback still returns normally, getStreamDataObject() marks the
			// rebuild as done and does not retry it.
			stream = _inputStream;
		}

		// The stored stream, not rebuilt, when a StreamException was thrown anywhere above.
		return stream;
	}

}
