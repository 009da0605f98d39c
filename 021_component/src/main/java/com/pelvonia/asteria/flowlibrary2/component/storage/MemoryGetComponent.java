/*
 * Fetches a stream stored under Key in either the request's independent map or the flow session
 * and sets it on the output connector. A missing stream becomes an empty stream from the output
 * factory when StreamGetOperation is EmptyStream, and an error otherwise. A found stream is
 * removed from its scope when StreamRemove is true. needConvert then compares the stream with the
 * output factory, and execute passes the stream on as is, converts it with StreamConverter, or
 * fails with message code 2.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamConverter;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamUtil;

import java.util.Map;

/**
 * Stream(Get)コンポーネント。<br>
 * RequestまたはSession内に格納されたStreamオブジェクトを取得する
 */
public class MemoryGetComponent extends SimpleComponent {

	public static final String COMPONENT_NAME = "Stream(Get)";

	public static final String STREAM_TYPE_ERROR = "2";

	public static final String STREAM_OPERATION_EMPTYSTREAM = "EmptyStream";

	public static final String STREAM_OPERATION_PASSSTREAM = "PassStream";

	public static final String STREAM_OPERATION_ERROR = "Error";

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	private StringProperty _key = new StringProperty("Key",
			true, true);

	/**
	 * Any value other than Request is treated as Session in execute.
	 */
	private EnumProperty _scope = new EnumProperty("Scope",
			true, true, "Request");

	/**
	 * Only EmptyStream and Error are offered; any value other than EmptyStream makes a missing
	 * stream an error.
	 */
	private EnumProperty _StreamGetOperation = new EnumProperty(
			"StreamGetOperation", true, true,
			STREAM_OPERATION_EMPTYSTREAM);

	private BooleanProperty _streamRemove = new BooleanProperty("StreamRemove",
			true, true, false);

	public MemoryGetComponent() {
		this.getInputConnector().setAcceptLinkCount(1);
		this.getInputConnector().setAcceptType(511);
		this.getOutputConnector().setAcceptType(511);
		_scope.addEnumeration("Request");
		_scope.addEnumeration("Session");
		_StreamGetOperation.addEnumeration(STREAM_OPERATION_EMPTYSTREAM);
		_StreamGetOperation.addEnumeration(STREAM_OPERATION_ERROR);
		this.registProperty(_key);
		this.registProperty(_scope);
		this.registProperty(_StreamGetOperation);
		this.registProperty(_streamRemove);
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		StreamDataObject stream = null;
		if ("Request".equals(_scope.strValue())) {
			Map requestMap = context.getIndependentMap();
			// The lookup key is StreamUtil.getKeyString() followed by Key, so Key orders is read
			// under that prefix plus orders; removal below rebuilds the same key.
			stream = (StreamDataObject) requestMap.get(StreamUtil.getKeyString()
					+ _key.strValue());
		} else {
			FlowSession session = context.getSession();
			stream = (StreamDataObject) session.get(StreamUtil.getKeyString()
					+ _key.strValue());
		}
		StreamFactory factory = this.getOutputConnector().getStreamFactory();
		if (stream == null) {
			if (!STREAM_OPERATION_EMPTYSTREAM.equals(_StreamGetOperation
					.strValue())) {
				throw new ComponentExceptionByMessageCode(this, "1", _key
						.strValue());
			}
			// Even in EmptyStream mode, an output without a stream factory cannot build the empty
			// stream, so the same code 1 error is raised.
			if (factory == null) {
				throw new ComponentExceptionByMessageCode(this, "1", _key
						.strValue());
			}
			stream = factory.createEmptyStream();
		} else {
			// Removal happens before the conversion check, so the stored stream is gone even if
			// that check then fails.
			if (_streamRemove.booleanValue()) {
				if ("Request".equals(_scope.strValue())) {
					Map requestMap = context.getIndependentMap();
					requestMap.remove(StreamUtil.getKeyString()
							+ _key.strValue());
				} else {
					FlowSession session = context.getSession();
					session.remove(StreamUtil.getKeyString() + _key.strValue());
				}
			}
		}
		// With no factory, needConvert returns 0 and the stream is passed on unchanged.
		int sts = needConvert(factory, stream);
		if (sts == 1) {
			StreamConverter converter = new StreamConverter(factory);
			stream = converter.convert(stream);
		} else if (sts == -1) {
			throw new ComponentExceptionByMessageCode(this, "2", _key
					.strValue());
		}
		this.getOutputConnector().setStream(stream);
		return true;
	}

	/** 変換不要なら0、変換が必要なら1、変換できなければ-1を返す */
	private int needConvert(StreamFactory outFactory,
			StreamDataObject memStream) {
		if (outFactory == null) {
			return 0;
		}
		if (memStream == null) {
			return -1;
		}
		// Example: a stored stream whose type differs from the factory's yields -1; the same type
		// with a different field definition yields 1 and is converted.
		if (outFactory.getType() != memStream.getType()) {
			return -1;
		}
		if (!(outFactory.getFieldDefinition()
				.equals(memStream.getFieldDefinition()))) {
			return 1;
		}
		return 0;
	}
}
