/*
 * Builds a `Date` from year, month and day inputs plus hour, minute, second and millisecond. Each
 * of the last four is obtained through `getPropertyInteger` with its property name and input index
 * 3 to 6. All fields are set on the calendar returned by `getPropertyCalendar`, and the resulting
 * time is written to the output.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.date;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.util.Calendar;

/**
 * 日付コントロールのDATETIME処理を実装します
 *
 */
public class DATETIME extends DateFunction {
	private final static String FUNCTION_NAME = "DATETIME";

	private static final String PROPERTY_HOUR = "Hour";
	private static final String PROPERTY_MINUTE = "Minute";
	private static final String PROPERTY_SECOND = "Second";
	private static final String PROPERTY_MILLISECOND = "Millisecond";

	/**
	 * 関数名を取得する
	 *
	 * @return 関数名
	 */
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	/**
	 * プロパティの初期化を行う
	 */
	protected void internalInit() {
		// Keeps the properties the base class registers, then adds the four time-of-day
		// properties.
		super.internalInit();
		registProperty(PROPERTY_HOUR, Value.TYPE_INTEGER, false);
		registProperty(PROPERTY_MINUTE, Value.TYPE_INTEGER, false);
		registProperty(PROPERTY_SECOND, Value.TYPE_INTEGER, false);
		registProperty(PROPERTY_MILLISECOND, Value.TYPE_INTEGER, false);
	}

	/**
	 * 入力件数のチェックを行う
	 *
	 * @return 3～7件以外の場合false<br>
	 *         3～7件の場合true
	 */
	public boolean checkInputCount() {
		final int cnt = getInputList().size();
		// Year, month and day are mandatory; up to four more inputs supply the time fields in
		// order.
		return 3 <= cnt && cnt <= 7;
	}

	/**
	 * 関数を実行する
	 *
	 * @param context 実行コンテキスト
	 * @param in 入力値の配列
	 * @param out 出力値
	 * @throws MapperException 型エラーが発生した場合<br>
	 *         不正な日付、時刻が指定された場合
	 */
	public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
		final int year = in[0].intValue();
		final int month = in[1].intValue();
		final int day = in[2].intValue();

		final int hour = (int) getPropertyInteger(PROPERTY_HOUR, in, 3);
		final int minute = (int) getPropertyInteger(PROPERTY_MINUTE, in, 4);
		final int second = (int) getPropertyInteger(PROPERTY_SECOND, in, 5);
		final int millisecond = (int) getPropertyInteger(PROPERTY_MILLISECOND, in, 6);

		Calendar cal = getPropertyCalendar();
		// Input months are 1-based while `Calendar` months are 0-based, so input 12 becomes
		// `Calendar.DECEMBER` (11).
		cal.set(year, month - 1, day, hour, minute, second);
		// Set on its own because the six-argument `set` does not touch `MILLISECOND`, which would
		// otherwise keep the calendar's current value.
		cal.set(Calendar.MILLISECOND, millisecond);
		out.setValue(cal.getTime());
	}
}
