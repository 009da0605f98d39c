/*
 * Monthly trigger that adds a list of days of the month, stored as comma-separated text, to the
 * end date and execution time inherited from DailyTrigger.
 */
package com.pelvonia.asteria.flowengine2.thinclient.trigger;

/**
 * 毎月イベント種別に固有のクラス
 */
public class MonthlyTrigger extends DailyTrigger {
	/**
	 * この種別のトリガを作成します。
	 */
	public MonthlyTrigger() {
		super(TriggerType.MONTHLY);
	}

	/**
	 * 起動する月の日を設定します。
	 * day の各値は日を表します。値は 1 から 31 までです。
	 * @param day 日
	 * @exception IllegalArgumentException 1から31以外の範囲の日を指定した場合
	 */
	public void setDayOfMonth(int[] day) throws IllegalArgumentException {
		// Every value is checked before anything is built, so an invalid array stores nothing. For
		// example, {1, 32} throws with the message "32".
		for (int i = 0; i < day.length; i++) {
			if (day[i] < 1 || day[i] > 31) {
				throw new IllegalArgumentException(Integer.toString(day[i]));
			} // if
		} // i
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < day.length; i++) {
			if (i != 0)
				buf.append(',');
			buf.append(day[i]);
		} // i
		setParam("DayOfMonth", buf.toString());
	}

	/**
	 * 起動する月の日を取得します。省略された場合、または値が不正な場合はnullを返します。
	 * @return 日
	 * @see #setDayOfMonth(int[])
	 */
	public int[] getDayOfMonth() {
		String value = getParam("DayOfMonth");
		if (value == null)
			return null;
		// "1,15,31" becomes {1, 15, 31}. If any piece is not a number, the whole result is null.
		// An empty array was stored as "", which splits into one empty piece, fails to parse and
		// so also gives null.
		String [] strs = value.split(",");
		int[] ret = new int[strs.length];
		try {
			for (int i = 0; i < strs.length; i++) {
				ret[i] = Integer.parseInt(strs[i]);
			} // i
		} catch (NumberFormatException e) {
			return null;
		}
		return ret;
	}
}
