/*
 * Base component that ends a flow. execute stores the incoming stream as the final output, and the
 * engine then reads transaction, session, location and HTTP response settings through the
 * accessors. ReturnValue text such as "404 Not Found" supplies the HTTP status code and status
 * line. A null or empty value falls back to getDefaultResponseCode, which subclasses override. The
 * break, exception and exception-return flags are false here and are overridden by subclasses such
 * as Abort and Break.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowengine2.isd.HTTPResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.property.SubFlowProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataResultSetForLoop;

/**
 * End コンポーネント。
 * <PRE>
 * [名称] : End
 * [Executeクラス] : EndComponent
 *  [コンストラクタ] public EndComponent()
 * </PRE>
 * 
 * [サポートするプロパティ]
 * <BR> ReturnValue, CommitTransaction, CloseSession, Location <br>
 * [サポートするSystem変数]
 * <BR> なし <br>
 * 
 */
public class EndComponent extends SimpleComponent {

	private static final String INVALID_RESPONSE_CODE = "1";

	// ReturnValue プロパティの名称
	public static final String PROPERTY_RETURN_VALUE = "ReturnValue";
	
	// ExceptionReturn プロパティの名称
	public static final String PROPERTY_EXCEPTION_RETURN = "ExceptionReturn";

	// CommitTransaction プロパティの名称
	public static final String PROPERTY_COMMIT_TRANSACTION = "CommitTransaction";
	
	/** End Component 名称 */
    public static final String COMPONENT_NAME = "End";
    public String getComponentName() {
		return COMPONENT_NAME;
	}
    public String getLicenseStr() {
		return "plan-core";
	}
	
	/*-----------------------------------------------------------------
	 * プロパティ
	 */
    /** "ReturnValue"プロパティ */
    private StringProperty _response
    	= new StringProperty("ReturnValue", false, true);
    
    /** CommitTransaction プロパティ */
    protected TransactionProperty _commitTransaction
		= new TransactionProperty("CommitTransaction");

	/** 最終出力ストリーム */
	private StreamDataObject _stream = null;

	/** CloseSessionプロパティ */
	private BooleanProperty _closeSession	= new BooleanProperty("CloseSession", true, false, false);
	
    // HTTPレスポンスヘッダのLocation
	/** Locationプロパティ */
	private StringProperty _location
		= new StringProperty("Location", false, true);

	/*-----------------------------------------------------------------
	 * コンストラクタ
	 */
	/**
	 * コンストラクタ。
	 */
	public EndComponent() {
		// Links from any number of components are accepted, so several paths may end at the same
		// End.
		getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED); // 複数のコンポーネントから無限にデータが来る可能性がある
		registerProperty(_response);
		registerProperty(_commitTransaction);
		registerProperty(_closeSession);

		registerProperty(_location);
	}
	
	/**
	 * 名前付きでコンストラクタ。
	 * @param name 設定する名前
	 */
	public EndComponent(String name) {
		this();
		// this() runs first so that connectors and properties exist before the name is set.
		setName(name);		
	}

	/*-----------------------------------------------------------------
	 * 実行系抽象メソッド
	 */
	public boolean isEndComponent() {
		return true;
	}

	/*-----------------------------------------------------------------
	 * 実行系メソッド
	 */
	public boolean execute(ExecuteContext context) throws FlowException {
		// メンバーフィールドにセットするだけの単純な処理
		setFinalStream(getInputConnector().getStream());
		return true;
	}
	
	/**
	 * 最終出力ストリームを設定します。
	 * @param out 他のコンポーネントで出力されたストリーム
	 */
	protected void setFinalStream(StreamDataObject out) throws FlowException {
		
		// ループ用の結果セットはレコードリストに変換して保持する
		if (out instanceof StreamDataResultSetForLoop) {
			// A loop result set is held as a StreamDataRecordByList built from it. Any other
			// value, including null, is stored as is.
			_stream = new StreamDataRecordByList((StreamDataResultSetForLoop)out);
		} else {
			_stream = out;
		}
	}
	
	/**
	 * 一時ストリームかどうかを示します。
	 * @return 常にfalse
	 */
	public boolean isTemporary() {
		return false;
	}
		
	/**
	 * 最終出力ストリームを返します。
	 * EndComponentで取得したストリームを返します。
	 * @return 最終出力ストリーム
	 */
	public StreamDataObject getFinalStream() {
		// The final stream and the midterm stream are the same stored object.
		return _stream;
	}
	
	/**
	 * 中間点のストリームを取得します。
	 * @return 中間点のストリーム（実体は本コンポーネントと同じ） 
	 */
	public StreamDataObject getMidtermStream() {
		return _stream;
	}
	
	/**
	 * システムTransactionの指示を設定します
	 * @param value プロパティの値
	 */
	public void setTransactionProperty(String value) {
		// A null value leaves the property untouched. A PropertyException from setString is
		// swallowed without any report.
		if (value != null) {
			try {
				_commitTransaction.setString(value);
			} catch (PropertyException e) {}
		}
	}

	/**
	 * CommitTransactionに設定された値を取得します。
	 * @return 設定値（取得できない場合はnull）
	 */
	public String getTransactionPropertyValue() {
		try {
			return _commitTransaction.strValue();
		} catch (PropertyException e) {
			// Callers must handle null here as meaning the value could not be read.
			return null;
		}
	}

	/**
	 * システムTransactionをコミットするかどうかを取得します
	 * @return コミットする場合に<code>true</code>
	 */
	public boolean isCommitTransaction() {
		return _commitTransaction.isCommitTransaction();
	}
	
	/**
	 * システムTransactionをロールバックするかどうかを取得します
	 * @return ロールバックする場合に<code>true</code>
	 */
	public boolean isRollbackTransaction() {
		return _commitTransaction.isRollbackTransaction();	
	}
	
	/**
	 * 例外としてのEndReturnなのかを示します
	 * @return 本フラグが有効な場合は<code>true</code>
	 */
	public boolean isExceptionReturn() {
		return false;
	}
	
	public boolean isEndOfRequest() {
		return true;
	}
	
	public boolean isBreak() {
		return false;
	}
	
	public boolean isException() {
		return false;
	}
	
	public boolean isCloseSession() {
		return _closeSession.booleanValue();
	}
	
	public boolean isKeepConnection() {
		return _commitTransaction.isKeepConnection();
	}
	
	public String getExceptionReturnState() {
		return null;
	}

	public String getLocation() {
		return this._location.strValue();
	}

	/**
	 * ReturnValue の先頭3文字からHTTPステータスコードを取得します。
	 * 未設定の場合はデフォルトのレスポンスコードを返します。
	 */
	public int getHTTPStatusCode() throws ComponentException {
		// Null and empty are treated alike. The result is 204 here, 500 in Abort and 200 in Break.
		if (_response.isNull() || _response.strValue().length() == 0) {
			return getDefaultResponseCode();
		}
		String text = _response.strValue();
		// Text shorter than three characters, such as "20", is rejected with message code 1.
		if (text.length() < 3) {
			throw new ComponentException(getMessage(INVALID_RESPONSE_CODE, text));
		}
		// Only the first three characters are parsed. "404 Not Found" gives 404 and "200OK" gives
		// 200, while "4x4" is rejected.
		String code = text.substring(0, 3);
		try {
			return Integer.parseInt(code);
		} catch (NumberFormatException e) {
			throw new ComponentException(getMessage(INVALID_RESPONSE_CODE, text));
		}
	}
	
	/**
	 * ReturnValue からHTTPステータス行を作成します。
	 * 未設定の場合はデフォルトのレスポンスコードのステータス行を返します。
	 */
	public String getHTTPStatusLine() throws ComponentException {
		if (_response.isNull() || _response.strValue().length() == 0) {
			return HTTPResponse.getStatusLine(getDefaultResponseCode());
		}
		String text = _response.strValue();
		if (text.length() < 3) {
			throw new ComponentException(getMessage(INVALID_RESPONSE_CODE, text));
		}
		String code = text.substring(0, 3);
		try {
			int ret = Integer.parseInt(code);
			// Exactly three characters build the status line from the code alone.
			if (text.length() == 3) {
				return HTTPResponse.getStatusLine(ret);
			}
			String reason = text.substring(3); // reason phrase after the code.
			// Any text after the code must start with a space. "404  Not Found" yields the reason
			// "Not Found" after trimming, while "200OK" is rejected here, even though
			// getHTTPStatusCode accepts it.
			if (reason.charAt(0) != ' ') {
				throw new ComponentException(getMessage(INVALID_RESPONSE_CODE, text));
			}
			return HTTPResponse.getStatusLine(ret, reason.trim()); // trim surrounding blanks.
		} catch (NumberFormatException e) {
			throw new ComponentException(getMessage(INVALID_RESPONSE_CODE, text));
		} catch (IllegalArgumentException e) {
			throw new ComponentException(getMessage(INVALID_RESPONSE_CODE, text));
		}
	}

	/**
	 * A plain End has no next flow; Break returns its NextFlow property instead.
	 */
	public SubFlowProperty getNextFlowProperty() {
		return null;
	}

    /**
     * ReturnValue が指定されていなかった場合に返すデフォルトのHTTPレスポンスコード。<br>
     * このクラスでは 204 を返します。<br>
     * @return 204
     */
    protected int getDefaultResponseCode() {
    	return 204;
    }
    
    /**
     * ReturnValue に設定された値を取得します。
     * @return 値（未設定の場合はnull）
     */
    public String getReturnValue() {
    	// Unlike the status methods, this keeps an empty string distinct from unset, returning
    	// null only when the property is null.
    	return _response.isNull() ? null : _response.strValue();
    }
    
}
