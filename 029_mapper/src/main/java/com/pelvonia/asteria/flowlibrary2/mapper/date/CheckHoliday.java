package com.pelvonia.asteria.flowlibrary2.mapper.date;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.schedule.Holiday;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.util.Date;

/** 休日判定ファンクション クラスです。
 * 
 * <h3>◆ 追加プロパティ</h3>
 * <dl>
 * <dt><code>PROPERTY_HOLIDAY = "Holiday"</code></dt>
 * <dd>休日判定に使用するスケジュール名のプロパティです。ここで設定された名前のスケジュールを使用します。</dd>
 * </dl>
 * 
 */
public class CheckHoliday extends Function {

	/** ファンクション名です。*/
	private static final String FUNCTION_NAME   = "Holiday";
	
	/** 休日スケジュール名のプロパティです。*/
	private static final String PROPERTY_HOLIDAY      = "Holiday";
	
	/** 一意のファンクション名を取得します。
	 * @return	ファンクション名
	 */
	public String getFunctionName(){ return FUNCTION_NAME; }

	
	/** インスタンス作成後に呼び出されます。(仮想関数)
	 */
	protected void internalInit() {
		registProperty(PROPERTY_HOLIDAY, Value.TYPE_STRING, false);
	}


	/** 入力数のチェック処理
	 * @return 入力数が1の場合true
	 */
	public boolean checkInputCount() {
		// Exactly one date input is required.
		int cnt = getInputList().size();

		return cnt == 1;
	}


	/** 実行メソッド
	 * @param tx		コンテキストオブジェクト
	 * @param in		入力パラメータリスト
	 * @param out		戻り値
	 * @exception MapperException 本例外発生時
	 */
	public void execute(ExecuteContext tx, Value[] in, Value out) throws MapperException{
		Date d = in[0].dateValue();
		// The schedule is looked up by the property's name on every call.
		Holiday h = FlowEngine.getHoliday(getPropertyString(PROPERTY_HOLIDAY));

		// When no schedule is found, the output is false rather than an error.
		out.setValue(h != null && h.isHoliday(d));
	}
}
