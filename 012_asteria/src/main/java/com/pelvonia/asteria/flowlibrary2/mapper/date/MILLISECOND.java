package com.pelvonia.asteria.flowlibrary2.mapper.date;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.util.Calendar;
import java.util.Date;

/**
 * 日付コントロールのMILLISECOND処理を実装します
 *
 */
public class MILLISECOND extends DateFunction {
	private final static String FUNCTION_NAME = "MILLISECOND";

	/**
	 * 関数名を取得する
	 *
	 * @return 関数名
	 */
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	/**
	 * 入力件数のチェックを行う
	 *
	 * @return 1件以外の場合false<br>
	 *         1件の場合true
	 */
	public boolean checkInputCount() {
		return getInputList().size() == 1;
	}

	/**
	 * 関数を実行する
	 *
	 * @param context 実行コンテキスト
	 * @param in 入力値の配列
	 * @param out 出力値
	 * @throws MapperException 型エラーが発生した場合
	 */
	public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
		final Date date = in[0].dateValue();
		// The calendar comes from getPropertyCalendar, so every date function reads fields the
		// same way.
		Calendar cal = getPropertyCalendar();
		cal.setTime(date);
		// Result is 0 to 999, the part of the current second.
		out.setValue(cal.get(Calendar.MILLISECOND));
	}
}
