package com.pelvonia.asteria.flowengine2.thinclient.trigger;

import java.util.Date;

/**
 * 毎日イベント種別に固有のクラス
 */
public class DailyTrigger extends ScheduleTrigger {
	/**
	 * この種別のトリガを作成します。
	 */
	public DailyTrigger() {
		// Each type object is a single shared instance, so the trigger's type is fixed here and
		// cannot be changed later.
		super(TriggerType.DAILY);
	}

	/**
	 * 派生クラス用のコンストラクタ
	 * @param type イベントトリガ種別
	 */
	protected DailyTrigger(TriggerType type) {
		super(type);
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
	 * @param endDate スケジュール停止日時
	 */
	public void setEndDate(Date endDate) {
		setParamDate("EndDate", endDate);
	}

	/**
	 * 起動時刻を取得します。
	 * 起動時刻を指定していない場合はnullが返ります。
	 * @return 起動時刻
	 */
	public Time getExecuteTime() {
		// Text that is not in HH:MM:SS form makes the Time constructor throw
		// IllegalArgumentException, not return null.
		String value = getParam("ExecuteTime");
		return value == null ? null : new Time(value);
	}

	/**
	 * 起動時刻を設定します。
	 * @param time 起動時刻
	 */
	public void setExecuteTime(Time time) {
		// Stored as the HH:MM:SS text from Time.toString, which getExecuteTime parses back.
		setParam("ExecuteTime", time.toString());
	}
}
