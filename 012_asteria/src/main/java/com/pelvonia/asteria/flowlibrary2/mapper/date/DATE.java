package com.pelvonia.asteria.flowlibrary2.mapper.date;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.util.Calendar;

/**
 * 日付コントロールのDATE処理を実装します
 *
 */
public class DATE extends DateFunction {
	private final static String FUNCTION_NAME = "DATE";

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
	 * @return 3件以外の場合false<br>
	 *         3件の場合true
	 */
	public boolean checkInputCount() {
		// Exactly year, month and day, in that order.
		return getInputList().size() == 3;
	}

	/**
	 * 関数を実行する
	 *
	 * @param context 実行コンテキスト
	 * @param in 入力値の配列
	 * @param out 出力値
	 * @throws MapperException 型エラーが発生した場合<br>
	 *         不正な日付が指定された場合
	 */
	public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
		final int year = in[0].intValue();
		final int month = in[1].intValue();
		final int day = in[2].intValue();

		Calendar cal = getPropertyCalendar();
		// The input month is 1-based and Calendar months start at 0, so 3 becomes MARCH (2).
		cal.set(year, month - 1, day, 0, 0, 0);
		// This set() call leaves milliseconds unchanged, so they are cleared here to give exact
		// midnight.
		cal.set(Calendar.MILLISECOND, 0);
		out.setValue(cal.getTime());
	}
}
