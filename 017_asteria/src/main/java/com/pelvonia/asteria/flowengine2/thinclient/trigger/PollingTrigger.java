package com.pelvonia.asteria.flowengine2.thinclient.trigger;

/**
 * ポーリング系イベント種別に共通なクラス
 */
public abstract class PollingTrigger extends Trigger {
	/**
	 * 派生クラス用のコンストラクタ
	 * @param type イベントトリガ種別
	 */
	protected PollingTrigger(TriggerType type) {
		super(type);
	}

	/**
	 * スケジュールIDを取得します。
	 * 未設定の場合nullが返ります。
	 * @return スケジュールID
	 */
	public String getScheduleId() {
		return getParam("ScheduleId");
	}

	/**
	 * 起動間隔を取得します。
	 * 起動間隔を指定しない場合は-1が返ります。
	 * 単位は秒です。
	 * @return 起動間隔(秒)
	 */
	public int getInterval() {
		// Returns -1 when the value is unset or is not an integer.
		return getParamInt("Interval");
	}

	/**
	 * 起動間隔を設定します。
	 * 単位は秒です。
	 * @param interval 起動間隔(秒)
	 */
	public void setInterval(int interval) {
		setParamInt("Interval", interval);
	}

	/**
	 * 起動間隔を設定します。
	 * 起動間隔は、時・分・秒の3つのパラメータで指定します。
	 * このメソッドは秒に換算して{@link #setInterval(int)}を呼び出します。
	 * @param hour 起動間隔(時)
	 * @param min 起動間隔(分)
	 * @param sec 起動間隔(秒)
	 * @see #setInterval(int)
	 */
	public void setInterval(int hour, int min, int sec) {
		// For example, 0 h 5 min 0 s gives 300 seconds. No range check is made on the parts.
		int interval = (hour * 60 * 60) + (min * 60) + sec;
		setInterval(interval);
	}

	/**
	 * 休日と重なったときのポーリング方法を設定します。
	 * ポーリングを中止するには HOLIDAYACTION_SKIP を指定します。
	 * 休日の後に行う場合は HOLIDAYACTION_PLUS 、休日の前に行う場合は HOLIDAYACTION_MINUS を指定します。
	 * HOLIDAYACTION_NONE を設定した場合は休日定義名と処理方法の設定を削除します。
	 * @param holidayName 休日定義名
	 * @param action 休日と重なった場合のアクション
	 */
	public void setHolidayAction(String holidayName, ScheduleTrigger.HolidayAction action) {
		// Compared by identity with the ScheduleTrigger constants. NONE removes both keys, so
		// getHolidayName then returns null and getHolidayAction falls back to HOLIDAYACTION_NONE.
		if (action == ScheduleTrigger.HOLIDAYACTION_NONE) {
			removeParam("HolidayName");
			removeParam("HolidayAction");
		} else {
			setParam("HolidayName", holidayName);
			setParam("HolidayAction", action.toString());
		}
	}

	/**
	 * 休日定義名を取得します。
	 * 未設定の場合、または HOLIDAYACTION_NONE の場合、null を返します。
	 * @return 休日定義名
	 */
	public String getHolidayName() {
		return getParam("HolidayName");
	}

	/**
	 * 休日と重なった場合の処理方法を取得します。
	 * 未設定の場合は HOLIDAYACTION_NONE を返します。
	 * @return 休日と重なった場合の処理方法
	 */
	public ScheduleTrigger.HolidayAction getHolidayAction() {
		// Uses ScheduleTrigger's parser. A missing key gives HOLIDAYACTION_NONE, and an unknown
		// stored name gives null.
		return ScheduleTrigger.strToHolidayAction(getParam("HolidayAction"));
	}

	/**
	 * 実行中に次の起動時刻になった場合、その起動をスキップするか否かを取得します。
	 * スキップする場合はtrue、スキップしない場合はfalseを返します。
	 * 省略された場合はtrueです。
	 * @return 起動をスキップする(true)/スキップしない(false)
	 */
	public boolean isSkipOnInprocess() {
		// Defaults to true when unset, unlike the false default of the one-argument
		// getParamBoolean.
		return getParamBoolean("SkipOnInprocess", true);
	}

	/**
	 * 実行中に次の起動時刻になった場合、その起動をスキップするか否かを設定します。
	 * スキップする場合はtrue、スキップしない場合はfalseを指定します。
	 * @param skipOnInprocess 起動をスキップする(true)/スキップしない(false)
	 */
	public void setSkipOnInprocess(boolean skipOnInprocess) {
		setParamBoolean("SkipOnInprocess", skipOnInprocess);
	}
}
