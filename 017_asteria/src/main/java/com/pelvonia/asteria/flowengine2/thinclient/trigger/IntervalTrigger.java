package com.pelvonia.asteria.flowengine2.thinclient.trigger;

import java.util.Date;

/**
 * 指定した時間間隔でのイベント種別
 */
public class IntervalTrigger extends ScheduleTrigger {
	/**
	 * この種別のトリガを作成します。
	 */
	public IntervalTrigger() {
		super(TriggerType.INTERVAL);
	}

	/**
	 * スケジュールを停止する日時を取得します。
	 * 停止日時を指定しない場合はnullが返ります。
	 * @return スケジュール停止日時
	 */
	public Date getEndDate() {
		return getParamDate("EndDate");
	}

	/**
	 * スケジュールを停止する日時を設定します。
	 * 停止日時を指定しない場合はnullを設定します。
	 * @param date スケジュール停止日時
	 */
	public void setEndDate(Date date) {
		setParamDate("EndDate", date);
	}

	/**
	 * 起動間隔を取得します。
	 * 起動間隔を指定しない場合は-1が返ります。
	 * @return 起動間隔(秒)
	 */
	public int getInterval() {
		return getParamInt("Interval");
	}

	/**
	 * 起動間隔を設定します。単位は秒です。
	 * @param interval 起動間隔(秒)
	 */
	public void setInterval(int interval) {
		setParamInt("Interval", interval);
	}

	/**
	 * 起動間隔を設定します。
	 * @param hour 起動間隔(時間)
	 * @param min 起動間隔(分)
	 * @param sec 起動間隔(秒)
	 */
	public void setInterval(int hour, int min, int sec) {
		// Converts to seconds. For example, 1 h 30 min 15 s gives 3600 + 1800 + 15 = 5415. No
		// range check is made on the parts.
		int interval = (hour * 60 * 60) + (min * 60) + sec;
		setInterval(interval);
	}

	/**
	 * 起動する時刻帯を設定します。
	 * @param start 起動開始時刻
	 * @param end 起動終了時刻
	 */
	public void setValidTime(Time start, Time end) {
		// Both ends are stored as HH:MM:SS text, and this method writes them as a pair. The
		// getters return null for an end that is not stored.
		setParam("ValidStart", start.toString());
		setParam("ValidEnd", end.toString());
	}

	/**
	 * 起動開始時刻を取得します。
	 * @return 起動開始時刻
	 */
	public Time getValidStart() {
		String value = getParam("ValidStart");
		return value == null ? null : new Time(value);
	}

	/**
	 * 起動終了時刻を取得します。
	 * @return 起動終了時刻
	 */
	public Time getValidEnd() {
		String value = getParam("ValidEnd");
		return value == null ? null : new Time(value);
	}
}
