/*
 * Encodes the single input stream into JSON text on the output in one step. execute passes the
 * input stream and the four property values to JsonUtil.convertStreamToJson and sets the result as
 * the output stream. It keeps no state between calls and has no loop mode.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.HttpEndComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.flowlibrary2.stream.util.JsonConvertException;
import com.pelvonia.asteria.flowlibrary2.stream.util.JsonUtil;

/**
 * JSONへのエンコードを行うコンポーネントです。
 */
public class JSONEncodeComponent extends SimpleComponent {

	/** コンポーネント名 */
	public static final String COMPONENT_NAME = "JSONEncode";

	/** プロパティ名：出力JSON整形 */
	private static final String PROP_INDENT = "Indent";
	/** プロパティ名：レコード要素名 */
	private static final String PROP_RECORD_OBJECT_NAME = "JSONRecordObjectName";
	/** プロパティ名：ルート要素の接頭辞の削除 */
	private static final String PROP_IGNORE_NS_PREFIX = "IgnoreNamespacePrefix";
	/** プロパティ名：ルート要素を出力しない */
	private static final String PROP_OMIT_ROOT_ELEMENT = "OmitRootElement";

	/** 無効なストリームタイプのエラーコード */
	private static final String ERROR_INVALID_TYPE = "1";
	/** 変換が行えない */
	private static final String ERROR_CONVERT = "2";

	public String getComponentName() {
		return COMPONENT_NAME;
	}
	/** 出力JSON整形プロパティ */
	private BooleanProperty _propIndent = new BooleanProperty(PROP_INDENT, true, false, true);
	/** レコード要素名プロパティ */
	private StringProperty _propRecordObjectName = new StringProperty(PROP_RECORD_OBJECT_NAME, false, true);
	/** ルート要素の接頭辞の削除プロパティ */
	private BooleanProperty _propIgnoreNsPrefix = new BooleanProperty(PROP_IGNORE_NS_PREFIX, true, false, true);
	/** ルート要素出力プロパティ */
	private BooleanProperty _propOmitRootElement = new BooleanProperty(PROP_OMIT_ROOT_ELEMENT, true, false, false);

	/**
	 * コンストラクタ。
	 */
	public JSONEncodeComponent() {
		// 入力定義
		// 1本の入力
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptType(376);
		// コンテナ:不可
		getInputConnector().setAcceptContainer(false);
		// 出力定義
		getOutputConnector().setAcceptType(2);

		registerProperty(_propIndent);
		registerProperty(_propRecordObjectName);
		registerProperty(_propIgnoreNsPrefix);
		registerProperty(_propOmitRootElement);
	}

	/**
	 * Returns true after one conversion, since this component never loops.
	 */
	@Override
	public boolean execute(ExecuteContext context) throws FlowException {

		// 入力ストリーム取得
		StreamDataObject os = getInputConnector().getStream();

		// An unset record object name is passed on as null rather than as its string value, and
		// the encoder receives whatever HttpEndComponent.getRecordObjectName returns for it. The
		// last two arguments are null and the context's file-based-stream setting.
		try {
			// レコード要素名取得
			final String recordObjectName = (_propRecordObjectName.isNull() ? null : _propRecordObjectName.strValue());
			// JSON生成
			getOutputConnector().setStream(JsonUtil.convertStreamToJson(os, _propIndent.booleanValue(), HttpEndComponent.getRecordObjectName(recordObjectName),
					_propIgnoreNsPrefix.booleanValue(), _propOmitRootElement.booleanValue(), null, context.useFileBasedStreams()));
		} catch (JsonConvertException ex) {
			// A JsonConvertException is reported as an invalid input type, naming the input
			// stream's type rather than the exception text; other stream failures keep their cause
			// in the conversion error.
			throw new ComponentExceptionByMessageCode(this, ERROR_INVALID_TYPE, StreamType.toString(os.getType()));
		} catch (StreamException ex) {
			throw new ComponentExceptionByMessageCode(this, ERROR_CONVERT, ex);
		}

		return true;
	}
}
