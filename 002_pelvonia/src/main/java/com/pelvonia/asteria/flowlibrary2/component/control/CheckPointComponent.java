/*
 * Records a checkpoint for the stream passing through and normally forwards that stream to the
 * output. execute builds CheckPointData from the context and the entrance stream, stores it
 * through the context's checkpoint manager, then decides whether to pass the stream on. On a rerun
 * the stream is passed only when the context's checkpoint status differs from this component's
 * status. When they match, execute leaves the output alone, and setCheckPointStream is the method
 * that sets it directly. setSkipStore turns off storing for every later put by this instance.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.checkpoint.data.CheckPointData;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.util.StringUtil;

import java.io.IOException;
import java.sql.SQLException;

/**
 * CheckPointコンポーネント。
 * <PRE>
 * [名称] : CheckPoint
 * [Executeクラス] : CheckPointComponent
 *  [コンストラクタ] public CheckPointComponent()
 * </PRE>
 * 
 * <BR>[入力データ] 
 * <BR> はい : 単一ストリームのデータ<br>
 * [出力データ]
 * <BR> はい : 単一ストリームのデータ <br>
 * [サポートするプロパティ]
 * <BR> Status <br>
 * [サポートするSystem変数]
 * <BR> なし <br>
 * [サポートするChekcPointメソッド]
 * <BR> setCheckPointStream, setSkipStore <br>
 *
 */
public class CheckPointComponent extends SimpleComponent implements
		com.pelvonia.asteria.flowengine2.checkpoint.CheckPointComponent {

	/** CheckPoint Component 名称 */
	public static final String COMPONENT_NAME = "CheckPoint";
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	public String getLicenseStr() {
		return "plan-enterprise";
	}
	
	public static final String CHECKPOINT_PUT_FAILED = "1";
	/*-----------------------------------------------------------------
	 * プロパティ
	 */
	/** Status */
	private StringProperty _statusProperty = new StringProperty("Status",
			false, false);

	/*-----------------------------------------------------------------
	 * フィールド
	 */
	/** チェックポイントデータを保存するかどうか */
	private boolean _doStore;
	
	/*-----------------------------------------------------------------
	 * コンストラクタ
	 */
	/**
	 * コンストラクタ。
	 */
	public CheckPointComponent() {
		// Storing is on by default. Only setSkipStore clears the flag, and nothing here sets it
		// back.
		_doStore = true;
		
		getInputConnector()
			.setAcceptLinkCount(1);
		getInputConnector()
			.setAcceptType(1023);
		getOutputConnector()
			.setAcceptType(1023);
		registerProperty(_statusProperty);

	}
	
	/*-----------------------------------------------------------------
	 * 実行系メソッド
	 */
	public boolean execute(ExecuteContext context) throws FlowException {
		CheckPointData data = new CheckPointData(context);
		data.setStream(getComponentEntrance().getDefaultConnector().getStream());
		
		boolean isRerunContext = context.isReRunContext();
		data.setCheckPointStatus(isRerunContext, getStatus(), context.getCheckPointStatus());
		
		// 再実行時にステータスが一致しない場合はリトライ回数をリセットする
		if (isRerunContext) {
			// For example, a rerun at context status "A" reaching a component whose status is "B"
			// resets the retry count to 0 on both the data and the context before the put.
			if (!getStatus().equals(context.getCheckPointStatus())) {
				data.setRetryCount(0);
				context.setRetryCount(0);
			}
		}
		
		// Connection, SQL and I/O failures are each logged to the context and rethrown as message
		// code 1, so callers see a single exception type.
		try {
			context.getCheckPointManager().put(data, _doStore, false);
		} catch (ConnectionException e) {
			context.error(e);
			throw new ComponentExceptionByMessageCode(this, CHECKPOINT_PUT_FAILED);
		} catch (SQLException e) {
			context.error(e);
			throw new ComponentExceptionByMessageCode(this, CHECKPOINT_PUT_FAILED);
		} catch (IOException e) {
			context.error(e);
			throw new ComponentExceptionByMessageCode(this, CHECKPOINT_PUT_FAILED);
		}
		data= null; // just for GC
		// A rerun whose status equals this component's status skips passStream; a first run always
		// passes the stream.
		if (isRerunContext) {
			if (!context.getCheckPointStatus().equals(getStatus())) {
				passStream();
			}
		} else {
			passStream();
		}
		return true;
	}
   
	
	
	public String getStatus() {
		// An empty Status falls back to the component name. For example, Status "" and name "CP1"
		// give "CP1", while Status "load" gives "load".
		return (StringUtil.isEmpty(_statusProperty.strValue())?getName():_statusProperty.strValue());
	}
	
	/**
	 * Neither method allows retries: both the maximum retry count and the interval are 0.
	 */
	public int getMaxRetryCount() { 
		return 0;
	}
	public int getRetryInterval() {
		return 0;
	}
	
	public void setCheckPointStream(StreamDataObject data) {
		getOutputConnector().setStream(data);
	}
	public void setSkipStore() {
		_doStore = false;
	}
}
