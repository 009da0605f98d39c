/*
 * Builds a `Date` from up to seven values, year through millisecond, each obtained through
 * `getPropertyInteger` with input index 0 to 6. When `CheckValue` is true, every field is
 * validated in order before anything is built, so the first bad field is the one reported. On a
 * failure, `WhenInvalid` equal to "Exception" rethrows; any other setting outputs null. When
 * `CheckValue` is false, the values go to the calendar unchecked.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.date;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.util.Calendar;
import java.util.Objects;

/**
 * 日付コントロールのDateTimeEx処理を実装します<br>
 * 引数より引数の指定でDate型を生成可能であり、引数に不正な値があった場合の
 * 動作をWhenInvalidで選択できる点が、DATETIME関数と違う点です
 *
 */
public class DateTimeEx extends DateFunction {
	private final static String FUNCTION_NAME = "DateTimeEx";

	// プロパティ定義
	private static final String PROPERTY_YEAR = "Year";
	private static final String PROPERTY_MONTH = "Month";
	private static final String PROPERTY_DAY = "Day";
	private static final String PROPERTY_HOUR = "Hour";
	private static final String PROPERTY_MINUTE = "Minute";
	private static final String PROPERTY_SECOND = "Second";
	private static final String PROPERTY_MILLISECOND = "Millisecond";
	private static final String PROPERTY_CHECK_VALUE = "CheckValue";
	/**
	 * Only the exact value "Exception" is tested; any other or missing value leads to null output
	 * on invalid input.
	 */
	private static final String PROPERTY_WHEN_INVALID = "WhenInvalid";

	// MessageResourceKey
	private static final String MSG_ILLEGAL_VALUE = "1";

	// 日付定数
	private static final int DAY_28 = 28;
	/**
	 * Month lengths returned by `getMaxDay`.
	 */
	private static final int DAY_29 = 29;
	private static final int DAY_30 = 30;
	private static final int DAY_31 = 31;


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
		super.internalInit();
		registProperty(PROPERTY_YEAR, Value.TYPE_INTEGER, false);
		registProperty(PROPERTY_MONTH, Value.TYPE_INTEGER, false);
		registProperty(PROPERTY_DAY, Value.TYPE_INTEGER, false);
		registProperty(PROPERTY_HOUR, Value.TYPE_INTEGER, false);
		registProperty(PROPERTY_MINUTE, Value.TYPE_INTEGER, false);
		registProperty(PROPERTY_SECOND, Value.TYPE_INTEGER, false);
		registProperty(PROPERTY_MILLISECOND, Value.TYPE_INTEGER, false);
		// Unlike the other properties, this one is registered with the flag set to true.
		registProperty(PROPERTY_CHECK_VALUE, Value.TYPE_BOOLEAN, true);
		registProperty(PROPERTY_WHEN_INVALID, Value.TYPE_STRING, false);
	}


	/**
	 * 入力値の最小件数を取得する
	 *
	 * @return 0
	 */
	public int getMinInputCount() {
		// Zero inputs are allowed, since every field can come from its property.
		return 0;
	}


	/**
	 * 入力値の最大件数を取得する
	 *
	 * @return 7
	 */
	public int getMaxInputCount() {
		// Seven matches the input indices 0 to 6 used in `execute`.
		return 7;
	}


	/**
	 * 関数を実行する
	 *
	 * @param context 実行コンテキスト
	 * @param in 入力値の配列
	 * @param out 出力値
	 * @throws MapperException 型エラーが発生した場合<br>
	 *                         不正な日付、時刻が指定された場合
	 */
	public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
		// プロパティ取得
		final int year = (int) getPropertyInteger(PROPERTY_YEAR, in, 0);
		final int month = (int) getPropertyInteger(PROPERTY_MONTH, in, 1);
		final int day = (int) getPropertyInteger(PROPERTY_DAY, in, 2);
		final int hour = (int) getPropertyInteger(PROPERTY_HOUR, in, 3);
		final int minute = (int) getPropertyInteger(PROPERTY_MINUTE, in, 4);
		final int second = (int) getPropertyInteger(PROPERTY_SECOND, in, 5);
		final int millisecond = (int) getPropertyInteger(PROPERTY_MILLISECOND, in, 6);
		final boolean checkValue = getPropertyBoolean(PROPERTY_CHECK_VALUE);

		// デバッグ情報
		if (context.isDebugInfoEnabled()) {
			// Logs every resolved field, plus the raw `WhenInvalid` setting.
			context.debugInfo(PROPERTY_CHECK_VALUE + " " + checkValue);
			context.debugInfo(PROPERTY_YEAR + " " + year);
			context.debugInfo(PROPERTY_MONTH + " " + month);
			context.debugInfo(PROPERTY_DAY + " " + day);
			context.debugInfo(PROPERTY_HOUR + " " + hour);
			context.debugInfo(PROPERTY_MINUTE + " " + minute);
			context.debugInfo(PROPERTY_SECOND + " " + second);
			context.debugInfo(PROPERTY_MILLISECOND + " " + millisecond);
			context.debugInfo(PROPERTY_WHEN_INVALID + " " + getPropertyString(PROPERTY_WHEN_INVALID));
		}

		// 値の妥当性検証
		if (checkValue) {
			// Year and month are checked before day, so `checkDay` only sees a valid month when it
			// computes the month length.
			try {
				checkYear(year);
				checkMonth(month);
				checkDay(year, month, day);
				checkHour(hour);
				checkMinutes(minute);
				checkSecond(second);
				checkMillisecond(millisecond);
			} catch (MapperException e) {
				// WhenInvalidがExceptionの場合は、例外をスローして処理を終了。
				String s = getPropertyString(PROPERTY_WHEN_INVALID);
				// `Objects.equals` handles an unset property, and the comparison is
				// case-sensitive.
				if(Objects.equals(s, "Exception")) {
					throw e;
				}
				// それ以外の場合は、Nullを出力して処理を終了。
				out.setNull();
				// Returns before the calendar is touched, leaving `out` null.
				return;
			}
		}

		// Value生成
		Calendar cal = getPropertyCalendar();
		// Converts the 1-based month to `Calendar`'s 0-based month.
		cal.set(year, month - 1, day, hour, minute, second);
		// The six-argument `set` leaves milliseconds alone, so they are set explicitly.
		cal.set(Calendar.MILLISECOND, millisecond);
		out.setValue(cal.getTime());
	}

	/**
	 * 年が妥当かどうかチェックする
	 *
	 * @param year 年
	 * @throws MapperException 妥当ではない場合
	 */
	private void checkYear(int year) throws MapperException {
		// Rejects zero and negative years; there is no upper bound.
		if (year < 1) {
			throw new MapperException(getMessage(MSG_ILLEGAL_VALUE, formatErrorMessage(PROPERTY_YEAR, year)));
		}
	}

	/**
	 * 月が妥当かどうかチェックする
	 *
	 * @param month 月
	 * @throws MapperException 妥当ではない場合
	 */
	private void checkMonth(int month) throws MapperException {
		// `JANUARY`+1 is 1 and `DECEMBER`+1 is 12, so the accepted range is 1 to 12.
		if (isOutOfRange(month, Calendar.JANUARY + 1, Calendar.DECEMBER + 1)) {
			throw new MapperException(getMessage(MSG_ILLEGAL_VALUE, formatErrorMessage(PROPERTY_MONTH, month)));
		}
	}

	/**
	 * 日が妥当かどうかチェックする
	 *
	 * @param year  年
	 * @param month 月
	 * @param day   日
	 * @throws MapperException 妥当ではない場合
	 */
	private void checkDay(int year, int month, int day) throws MapperException {
		// Year 2023, month 2 gives 28, so day 29 is rejected; year 2024 gives 29.
		int maxDay = getMaxDay(year, month);
		if (isOutOfRange(day, 1, maxDay)) {
			// The message puts day first, e.g. "Day=29, Year=2023, Month=2".
			throw new MapperException(getMessage(MSG_ILLEGAL_VALUE, String.format("%s, %s, %s",
					formatErrorMessage(PROPERTY_DAY, day),
					formatErrorMessage(PROPERTY_YEAR, year),
					formatErrorMessage(PROPERTY_MONTH, month))));
		}
	}

	/**
	 * 月に応じた、最大の日を取得する
	 *
	 * @param year  年（うるう年の判定に使用）
	 * @param month 月
	 * @return 最大日
	 * @throws MapperException 月が正しくない場合
	 */
	private int getMaxDay(int year, int month) throws MapperException {
		// Subtracting 1 maps the 1-based month onto `Calendar`'s 0–11 constants; the default
		// branch is reached only for months outside 1–12.
		switch (month - 1) {
			case Calendar.JANUARY:
			case Calendar.MARCH:
			case Calendar.MAY:
			case Calendar.JULY:
			case Calendar.AUGUST:
			case Calendar.OCTOBER:
			case Calendar.DECEMBER:
				return DAY_31;
			case Calendar.APRIL:
			case Calendar.JUNE:
			case Calendar.SEPTEMBER:
			case Calendar.NOVEMBER:
				return DAY_30;
			case Calendar.FEBRUARY:
				// Gregorian rule: 2024 is a leap year, 1900 is not (divisible by 100 but not 400),
				// and 2000 is (divisible by 400).
				boolean isLeapYear = ((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0);
				return isLeapYear ? DAY_29 : DAY_28;
			default:
				throw new MapperException(getMessage(MSG_ILLEGAL_VALUE, formatErrorMessage(PROPERTY_MONTH, month)));
		}
	}

	/**
	 * 時が妥当かどうかチェックする
	 *
	 * @param hour 時
	 * @throws MapperException 妥当ではない場合
	 */
	private void checkHour(int hour) throws MapperException {
		// Accepts hours 0 through 23 only.
		if (isOutOfRange(hour, 0, 23)) {
			throw new MapperException(getMessage(MSG_ILLEGAL_VALUE, formatErrorMessage(PROPERTY_HOUR, hour)));
		}
	}

	/**
	 * 分が妥当かどうかチェックする
	 *
	 * @param minute 分
	 * @throws MapperException 妥当ではない場合
	 */
	private void checkMinutes(int minute) throws MapperException {
		// Accepts minutes 0 through 59 only.
		if (isOutOfRange(minute, 0, 59)) {
			throw new MapperException(getMessage(MSG_ILLEGAL_VALUE, formatErrorMessage(PROPERTY_MINUTE, minute)));
		}
	}

	/**
	 * 秒が妥当かどうかチェックする
	 *
	 * @param second 秒
	 * @throws MapperException 妥当ではない場合
	 */
	private void checkSecond(int second) throws MapperException {
		// Accepts seconds 0 through 59 only.
		if (isOutOfRange(second, 0, 59)) {
			throw new MapperException(getMessage(MSG_ILLEGAL_VALUE, formatErrorMessage(PROPERTY_SECOND, second)));
		}
	}

	/**
	 * ミリ秒が妥当かどうかチェックする
	 *
	 * @param millisecond ミリ秒
	 * @throws MapperException 妥当ではない場合
	 */
	private void checkMillisecond(int millisecond) throws MapperException {
		// java.util.Dateではミリ秒が、0-999(3桁)まで正しいので直接指定。
		if (isOutOfRange(millisecond, 0, 999)) {
			// Reports a value such as 1000 as "Millisecond=1000".
			throw new MapperException(getMessage(MSG_ILLEGAL_VALUE, formatErrorMessage(PROPERTY_MILLISECOND, millisecond)));
		}
	}

	/**
	 * from ≦ value ≦ to の範囲かどうかの形チェックを行う
	 *
	 * @param value 比較する値
	 * @param from  範囲の下限
	 * @param to    範囲の上限
	 * @return 範囲外の場合true 範囲内の場合false
	 */
	private boolean isOutOfRange(int value, int from, int to) {
		// Both bounds are inclusive, so (23, 0, 23) is in range.
		return !(from <= value && value <= to);
	}

	/**
	 * エラーメッセージをフォーマットする
	 *
	 * @param propertyName プロパティ名
	 * @param value        エラーとなった値
	 * @return フォーマットされたエラーメッセージ
	 */
	private String formatErrorMessage(String propertyName, int value) {
		// Produces text such as "Hour=24".
		return String.format("%s=%d", propertyName, value);
	}

}
