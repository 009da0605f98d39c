/*
 * Decodes a MIME input stream and emits the matched parts as output streams. execute first checks
 * the optional Condition expression against the input bytes, then evaluates the Source expression
 * and turns each matched part into a stream through getStream. With LoopProcess on, or with one
 * result, the first stream is output and the rest are handed out one per executeLoop call through
 * the shared _list and _index. Otherwise all streams go into one container. term clears that state
 * and _inputMIMEType, which execute sets and getStream reads.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.mime.MIMEDecoder;
import com.pelvonia.asteria.util.value.NamedImmutableValueList;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.imime.BooleanHolder;
import com.pelvonia.imime.ContentDispositionParser;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.Part;
import com.pelvonia.imime.UnstructuredParser;

import java.util.ArrayList;

/**
 * MIME データを解析し、その結果をストリームとして出力します。
 */
public class MIMEDecoderComponent extends SimpleComponent {

	public static final String COMPONENT_NAME = "MIMEDecode";

	/**
	 * Message keys for getMessage: FAIL_PROCESS_MQL when an expression cannot be evaluated,
	 * PART_NOT_FOUND when it matches nothing.
	 */
	private static final String FAIL_PROCESS_MQL = "1";
	private static final String PART_NOT_FOUND = "2";
	
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
	public String getLicenseStr() {
		return "plan-standard";
	}
	
	private StringProperty _condition = new StringProperty("Condition", false, true);
	private StringProperty _source = new StringProperty("Source", true, true);

	private BooleanProperty _loopProcess = new BooleanProperty("LoopProcess", false, false, true);
	
	/**
	 * Position in _list of the next stream executeLoop emits; execute sets it to 1 because entry 0
	 * is already output.
	 */
	private int _index = 0;
	private ArrayList _list = null;
	
	/**
	 * MIME type of the current input, passed by getStream to the MIME stream factory so decoded
	 * MIME parts keep the input's flavour.
	 */
	private StreamDataMIME.Type _inputMIMEType = null;
	
	public MIMEDecoderComponent() {
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptType(128);
		getInputConnector().setAcceptContainer(false);

		registProperty(_condition);
		registProperty(_source);
		registProperty(_loopProcess);
		
		getOutputConnector().setAcceptType(495);
	}
	
	public boolean loopPossibility() {
		return _loopProcess.booleanValue();
	}

	public void term(ExecuteContext context) {
		_inputMIMEType = null;
		_list = null;
		_index = 0;
	}
	
	/**
	 * @see com.pelvonia.asteria.flowlibrary2.component.SimpleComponent#execute(ExecuteContext)
	 */
	public boolean execute(ExecuteContext context) throws FlowException {
		NamedImmutableValueList params = context.getNamedVariables();
		
		StreamDataMIME is = (StreamDataMIME)getInputConnector().getStream();
		_inputMIMEType = is.getMIMEType();
		
		// The Condition acts only as a gate: its matched parts are discarded, and a non-match
		// aborts the component instead of producing empty output.
		if (!_condition.isNull()) {
			String mql = _condition.strValue();
			try {
				MIMEDecoder decoder = new MIMEDecoder(mql, params);
				boolean ret = decoder.evaluate(is.byteValue());
				if (!ret) {
					throw new ComponentException(getMessage(PART_NOT_FOUND, mql));
				}
			}
			catch (ConditionFilterException e) {
				throw new ComponentException(getMessage(FAIL_PROCESS_MQL, e));
			}
			catch (MIMEException e) {
				// MIME errors map to engine message numbers offset by 8000 from the exception
				// code, e.g. code 3 becomes message 8003.
				throw new ComponentException(
						ExecuteInfo.getInstance().getMessage(8000 + e.getCode()));
			}
		}
		
		try {
			String mql = _source.strValue();
			MIMEDecoder decoder = new MIMEDecoder(mql, params);
			boolean ret = decoder.evaluate(is.byteValue());
			if (!ret) {
				throw new ComponentException(getMessage(PART_NOT_FOUND, mql));
			}
			
			ArrayList list = new ArrayList();

			// getStream returns null for parts it cannot represent (multipart parts when the
			// output is not MIME), so the list can be shorter than the result count.
			for (int i = 0; i < decoder.getResultCount(); i++) {
				Part part = decoder.getResult(i);
				StreamDataObject stream = getStream(part);
				if (stream != null) list.add(stream);
			}
			// If every matched part was skipped, this is reported as not found, just like a failed
			// match.
			if (list.size() == 0) {
				throw new ComponentException(getMessage(PART_NOT_FOUND, mql));
			}
			
			// Returns true when there is a single stream and false when more remain for
			// executeLoop. For example, with 3 streams in loop mode, list[0] is output, _index
			// becomes 1 and false is returned.
			if (_loopProcess.booleanValue() || list.size() == 1) {
				getOutputConnector().setStream((StreamDataObject)list.get(0));
				_index = 1;
				_list = list;
				return (list.size() == 1);
			}
			else {
				
				// Without looping, several results are bundled into one container whose type comes
				// from the output factory.
				StreamFactory sf = getOutputConnector().getStreamFactory();
				StreamDataContainer container = new StreamDataContainer(sf.getType());
				for (int i = 0; i < list.size(); i++) {
					container.addStream((StreamDataObject)list.get(i));
				}
				getOutputConnector().setStream(container);
				
				return true;
			}
		}
		catch (ConditionFilterException e) {
			throw new ComponentException(getMessage(FAIL_PROCESS_MQL, e));
		}
		catch (MIMEException e) {
			throw new ComponentException(
					ExecuteInfo.getInstance().getMessage(8000 + e.getCode()));
		}
	}
	
	/**
	 * Emits _list[_index] and returns 0 after the last one, 1 otherwise. With 3 streams, the first
	 * call emits entry 1 and returns 1, and the second emits entry 2 and returns 0. It needs
	 * execute to have stored a list with more than one stream.
	 */
	public int executeLoop(ExecuteContext context) throws FlowException {
		getOutputConnector().setStream((StreamDataObject)_list.get(_index));
		_index++;
		return (_list.size() == _index ? 0 : 1);
	}
	
	/**
	 * Builds one output stream from a part, shaped by the output factory's type code.
	 */
	private StreamDataObject getStream(Part part) throws FlowException, MIMEException {
		StreamFactory sf = getOutputConnector().getStreamFactory();
		// Parameter-list output: each field of the output definition is filled from the part's
		// header of the same name, converted to the field's value type. Fields with no matching
		// header are left unset. This result gets no FilePath property.
		if (sf.getType() == 8) {
			FieldDefinition fd = sf.getFieldDefinition();
			StreamDataParameterList os = new StreamDataParameterList(fd);
			for (int i = 0; i < fd.getFieldCount(); i++) {
				Field f = fd.getField(i);
				String name = f.getName();
				if (part.hasField(name)) {
					UnstructuredParser parser = new UnstructuredParser(); 
					part.getField(name, parser);
					try {
						Value v = new Value(FieldType.toValueType(f.getType()), parser.getValue());
						os.setValue(i, v);
					}
					catch (ValueConvertException e) {
						throw new ComponentException(e);
					}
				}
			}
			sf.setProperties(os);
			return os;
		}
		
		//出力ストリームを作成
		StreamDataObject os = null;
		// MIME output keeps the part whole, multipart included. Other types need a leaf body, so
		// multipart parts return null and execute drops them.
		if (sf.getType() == 128) {
			os = ((StreamFactoryMIME)sf).create(part, _inputMIMEType);
		}
		else {
			if (part.isMultipart()) return null;
			switch (sf.getType()) {
				case 1:
				case 64:
					os = sf.create(part.getBody().toByteArray());
					break;
					
				// Text-like types prefer the decoded body text, and fall back to the raw body
				// bytes if text decoding throws.
				case 2:
				case 4:
				case 32:
				case 256:
					try {
						os = ((StreamFactoryText)sf).create(part.getBodyText());
					}
					catch (MIMEException e) {
						os = sf.create(part.getBody().toByteArray());
					}
					break;
				default:
					//サポートしていない Stream 形式
					throw new IllegalStateException();
			}
		}
		// FilePath is set on every non-parameter stream: the filename parameter of
		// Content-Disposition when present, otherwise the string Value as constructed.
		Value v = new Value(Value.TYPE_STRING);
		ContentDispositionParser cdp = new ContentDispositionParser();
		if (part.getField("Content-Disposition", cdp)) {
			BooleanHolder bh = new BooleanHolder(false);
			String filename = cdp.getParameter("filename", bh);
			if (bh.b) v.setValue(filename);
		}
		os.putStreamProperty("FilePath", v);
		return os;
	}
}
