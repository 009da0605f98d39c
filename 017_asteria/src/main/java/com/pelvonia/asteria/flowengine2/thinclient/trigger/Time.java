package com.pelvonia.asteria.flowengine2.thinclient.trigger;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * 時間を表すクラスです。
 */
public class Time {
	private int _hour;
	private int _min;
	private int _sec;

	/**
	 * 時間を設定して、新規オブジェクトを作成します。
	 * @param hour 時
	 * @param min 分
	 * @param sec 秒
	 * @exception IllegalArgumentException 時分秒が範囲外の場合
	 */
	public Time(int hour, int min, int sec) throws IllegalArgumentException {
		setTime(hour, min, sec);
	}

	/**
	 * 「HH:MM:SS」形式の時間指定から新規オブジェクトを作成します。
	 * @param str 時間指定
	 */
	public Time(String str) {
		// Splits at the first and last colon, so any extra colons end up in the minute part and
		// fail to parse.
		int idx1 = str.indexOf(':');
		int idx2 = str.lastIndexOf(':');
		if (idx1 == -1 || idx2 == -1) throw new IllegalArgumentException(str);
		try {
			int hour = Integer.parseInt(str.substring(0, idx1));
			int min = Integer.parseInt(str.substring(idx1 + 1, idx2));
			int sec = Integer.parseInt(str.substring(idx2 + 1));
			setTime(hour, min, sec);
		} catch (NumberFormatException e) {
			// Non-numeric parts are reported as IllegalArgumentException, the same type as
			// out-of-range parts.
			throw new IllegalArgumentException(str);
		}
	}

	/**
	 * 時間を修正します。
	 * @param hour 時
	 * @param min 分
	 * @param sec 秒
	 * @exception IllegalArgumentException 時分秒が範囲外の場合
	 */
	public void setTime(int hour, int min, int sec) throws IllegalArgumentException {
		// Each part is checked before any field is assigned, so a rejected call leaves the
		// previous time intact.
		if (hour < 0 || hour >= 24) throw new IllegalArgumentException();
		if (min < 0 || min >= 60) throw new IllegalArgumentException();
		if (sec < 0 || sec >= 60) throw new IllegalArgumentException();
		_hour = hour;
		_min = min;
		_sec = sec;
	}

	/**
	 * 時刻の「時」を取得します。
	 * @return 時刻の「時」
	 */
	public int getHour() {
		return _hour;
	}

	/**
	 * 時刻の「分」を取得します。
	 * @return 時刻の「分」
	 */
	public int getMinute() {
		return _min;
	}

	/**
	 * 時刻の「秒」を取得します。
	 * @return 時刻の「秒」
	 */
	public int getSecond() {
		return _sec;
	}

	/**
	 * エポックからの経過時間としてDateに変換します。
	 * @return 時刻
	 */
	public Date toDate() {
		// Gives milliseconds since the epoch. For example, 01:00:00 is 3,600,000 ms. The largest
		// value, 23:59:59, is 86,399,000, which stays within int range.
		return new Date(((_hour * 3600) + (_min * 60) + _sec) * 1000);
	}

	/**
	 * 「HH:MM:SS」形式の文字列に変換します。
	 * @return 文字表現
	 */
	public String toString() {
		// Pads each part to two digits, so 9:05:03 prints as 09:05:03. The String constructor
		// reads this text back.
		DecimalFormat format00 = new DecimalFormat("00");
		StringBuilder sb = new StringBuilder(10);
		sb.append(format00.format(_hour)).append(':')
		.append(format00.format(_min)).append(':')
		.append(format00.format(_sec));
		return sb.toString();
	}

	public int hashCode() {
		int result = 17;
		result = 37 * result + _hour;
		result = 37 * result + _min;
		result = 37 * result + _sec;
		return result;
	}

	public boolean equals(Object o) {
		return (o instanceof Time && ((Time) o)._hour == _hour
		      && ((Time) o)._min == _min && ((Time) o)._sec == _sec);
	}
}
