/*
 * Ends a flow and hands its input stream over as the flow's final result. The "PackRecords"
 * property picks the route. In pack-records or pack-streams mode each stream goes to a
 * StreamResponsePackagerUnit; otherwise it goes straight to the EndComponent superclass. When the
 * flow ends, endFlow takes the unit's validated stream, passes it to the superclass (or cleans it
 * on abort), and then clears the unit. getFinalStream and getMidtermStream read from the unit
 * before the superclass, and packager failures become component exceptions with message codes "2"
 * to "4".
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.stream.DifferentFieldDefinitionException;
import com.pelvonia.asteria.flowlibrary2.component.stream.DifferentStreamTypeException;
import com.pelvonia.asteria.flowlibrary2.component.stream.FieldDefNotFoundException;
import com.pelvonia.asteria.flowlibrary2.component.stream.PackagerException;
import com.pelvonia.asteria.flowlibrary2.component.stream.StreamResponsePackagerUnit;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.property.SubFlowProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;

/**
 * フローを終話し、HTTPレスポンスに結果を返すコンポーネント
 *
 */
public class EndResponseComponent extends EndComponent {

	/**
	 * 各種エラーのメッセージコードです。
	 */
	private static final String FIELD_DEF_NOTFOUND = "2";			// フィールド定義が見つからない
	/**
	 * These codes are passed as message codes to ComponentExceptionByMessageCode by packagerError.
	 */
	private static final String DIFFERENT_STREAM_TYPE = "3";		// レコード数、ストリーム数にかかわらず、入出力のストリーム種別が相違
	private static final String DIFFERENT_FIELD_DEFINITION = "4";	// フィールド定義が異なる
	
	/**
	 * コンポーネント名
	 */
	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	public String getLicenseStr() {
		return "plan-core";
	}

	/**
	 * "ExceptionReturn" プロパティ
	 */
	private ExceptionReturnProperty _exReturn = new ExceptionReturnProperty("ExceptionReturn");
	/**
	 * "ExceptionReturnState" プロパティ
	 */
	private StringProperty _exState = new StringProperty("ExceptionReturnState", false, false, "default");

	/**
	 * "PackRecords" プロパティー
	 */
	private StreamResponsePackagerUnit.ReturnStreamProperty _packRecords = new StreamResponsePackagerUnit.ReturnStreamProperty("PackRecords");

	/**
	 * "NextFlow" プロパティー
	 */
	private SubFlowProperty      _nextFlow = new SubFlowProperty("NextFlow", false, true);

	/**
	 * このコンポーネントが扱うStreamResponsePackagerUnit
	 */
	private StreamResponsePackagerUnit unit = null;

    /**
     * コンストラクタ
     */
	public EndResponseComponent() {
		// The input connector takes exactly one link and accepts a container as a single stream
		// without expanding it.
		getInputConnector().setAcceptType(1023);
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptContainer(true);
		getInputConnector().setExpandContainer(false);

		// Registering the four properties here makes them the component's configurable settings.
		// Anything created later in the constructor does not depend on their values.
		registerProperty(_exReturn);
		registerProperty(_exState);
		registerProperty(_packRecords);
		registerProperty(_nextFlow);

		// Each component instance owns its own packager unit, and execute, endFlow and the stream
		// getters all share it.
		unit = new StreamResponsePackagerUnit();
	}

	/**
	 * コンストラクタ
	 * 
	 * @param name コンポーネント名
	 */
	public EndResponseComponent(String name) {
		// Delegating to the no-argument constructor first means the connectors, properties and
		// unit are set up before the name is applied.
		this();
		setName(name);
	}

	/**
	 * 処理対象ストリームを取得します。
	 * @return 処理対象ストリーム
	 * @throws FlowException 処理例外が発生した場合
	 */
	protected StreamDataObject getInputStream() throws FlowException {
		return getInputConnector().getStream();
	}

	/**
	 * コンポーネントを実行します。
	 * 
	 * @param cntx コンポーネント実行コンテキスト
	 * @return 常にtrue
	 * @throws FlowException 処理例外が発生した場合
	 */
	public boolean execute(ExecuteContext cntx) throws FlowException {
		// The context decides whether file-based streams are used. That flag is only passed on in
		// pack-records mode.
		setFinalStream(getInputStream(), cntx.useFileBasedStreams());
		return true;
	}
	
	@Override
	public void endFlow(ExecuteContext context) {
		// A normal end is treated as the non-aborting case of the two-argument endFlow.
		endFlow(context, false);
	}

	@Override
	public void endFlow(ExecuteContext context, boolean abort) {
		// Only the unit's validated stream is considered, and when it returns null nothing is
		// delivered here.
		StreamDataObject sdo = unit.getFinalStreamWithValid();
		if (sdo != null) {
			if (abort) {
				// On abort the packed stream is cleaned up instead of being handed on as a result.
				sdo.clean();
			} else {
				try {
					// This calls the superclass directly. Calling this class's setFinalStream
					// would send the stream back into the unit instead of delivering it.
					super.setFinalStream(sdo);
				} catch (FlowException e) {
					e.printStackTrace();
				}
			}
		}
		// The unit is cleared on both the abort and the normal path, so a later run of this
		// instance starts with nothing packed.
		unit.clear();
	}
	
	@Override
	public boolean isExceptionReturn() {
		return _exReturn.isExceptionReturn();
	}

	@Override
	public boolean isEndOfRequest() {
		return _exReturn.isEndOfRequest();
	}

	@Override
	public String getExceptionReturnState() {
		return _exState.strValue();
	}

	/**
	 * @return "PackRecords"プロパティを返す
	 */
	protected StreamResponsePackagerUnit.ReturnStreamProperty getReturnStreamProperty() {
		return _packRecords;
	}

	/**
	 * @return "NextFlow"プロパティの値を返す
	 */
	public SubFlowProperty getNextFlowProperty() {
		return _nextFlow;
	}

	@Override
	protected int getDefaultResponseCode() {
		// When no other code is set, the HTTP response defaults to status 200.
		return 200;
	}

	@Override
	protected void setFinalStream(StreamDataObject stream) throws FlowException {
		// Callers without a context default to memory-based streams (false).
		setFinalStream(stream, false);
	}

	protected void setFinalStream(StreamDataObject stream, boolean useFileBasedStreams) throws FlowException {
		try {
			// PackRecords is checked before PackStreams, so the records mode wins if both report
			// true.
			if (_packRecords.isPackRecords()) {
				unit.setFinalStreamForPackRecords(stream, useFileBasedStreams);
			} else if (_packRecords.isPackStreams()) {
				unit.setFinalStreamForPackStreams(stream);
			} else {
				// Without packing, the stream is delivered as is, just as a plain EndComponent
				// would do.
				super.setFinalStream(stream);
			}
		} catch (PackagerException e) {
			packagerError(e);
		}
	}

	@Override
	public StreamDataObject getFinalStream() {
		// A stream packed by the unit takes precedence; the superclass's final stream is the
		// fallback when the unit holds none.
		StreamDataObject stream = unit.getFinalStream();
		if (stream != null) {
			return stream;
		}
		return super.getFinalStream();
	}

	@Override
	public StreamDataObject getMidtermStream() {
		// The same mode test as in setFinalStream decides where the midterm stream is held.
		if (_packRecords.isPackRecords() ||
				_packRecords.isPackStreams()) {
			return unit.getMidtermStream();
		} else {
			return super.getMidtermStream();
		}
	}

	/**
	 * ReturnStreamPackagerで発生したエラーに応じた例外の送出を行う
	 * 
	 * @param ex ReturnStreamPackagerで発生したエラーの情報
	 * @throws FlowException 例外が発生した場合
	 */
	private void packagerError(PackagerException ex) throws FlowException
	{
		// Each packager failure type maps to one message code: a field definition mismatch gives
		// "4", a stream type mismatch gives "3", and a missing field definition gives "2".
		if (ex instanceof DifferentFieldDefinitionException) {
			throw new ComponentExceptionByMessageCode(this, DIFFERENT_FIELD_DEFINITION);
		} else
		if (ex instanceof DifferentStreamTypeException) {
			throw new ComponentExceptionByMessageCode(this, DIFFERENT_STREAM_TYPE);
		} else
		if (ex instanceof FieldDefNotFoundException) {
			throw new ComponentExceptionByMessageCode(this, FIELD_DEF_NOTFOUND);
		}
	}
	
	/**
	 * このコンポーネントの名前を表す定数
	 */
	public static final String COMPONENT_NAME = "EndResponse";
}
