package com.pelvonia.asteria.flowengine2.thinclient.trigger;

import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.util.Date;

/**
 * スケジュールトリガの共通クラス
 */
public class ScheduleTrigger extends Trigger {
	/**
	 * 休日定義による処理を行わない
	 */
	public static final HolidayAction HOLIDAYACTION_NONE = new HolidayAction("None");

	/**
	 * 休日のときに実行をスキップ
	 */
	public static final HolidayAction HOLIDAYACTION_SKIP = new HolidayAction("Skip");

	/**
	 * 休日のときは次に出現する平日に繰り延べ
	 */
	public static final HolidayAction HOLIDAYACTION_PLUS = new HolidayAction("Plus");

	/**
	 * 休日のときは直前の平日に繰り上げ
	 */
	public static final HolidayAction HOLIDAYACTION_MINUS = new HolidayAction("Minus");

	/**
	 * Only the four HOLIDAYACTION_ constants exist because the constructor is private.
	 * setHolidayAction relies on this when it compares with ==.
	 */
	public static class HolidayAction {
		private String _name;

		private HolidayAction(String name) {
			_name = name;
		}

		public String toString() {
			return _name;
		}
	}

	/**
	 * 休日扱い設定の文字表現から休日扱い設定を取得します。
	 * 以下の文字列が使用できます。
	 * <ul>
	 * <li>None
	 * <li>Skip
	 * <li>Plus
	 * <li>Minus
	 * </ul>
	 * @param action 休日扱い設定の文字表現
	 * @return 休日扱い設定
	 */
	public static HolidayAction strToHolidayAction(String action) {
		// A missing value means HOLIDAYACTION_NONE. An unrecognized non-null string returns null.
		if (action == null) return HOLIDAYACTION_NONE;
		HolidayAction[] values = {HOLIDAYACTION_NONE, HOLIDAYACTION_SKIP, HOLIDAYACTION_PLUS, HOLIDAYACTION_MINUS};
		for (int i = 0; i < values.length; i++) {
			if (values[i].toString().equals(action)) return values[i];
		}
		return null;
	}

	/**
	 * この種別のトリガを作成します。
	 */
	public ScheduleTrigger() {
		super(TriggerType.SCHEDULE);
	}

	/**
	 * 派生クラス用のコンストラクタ
	 *  @param type イベントトリガ種別
	 */
	protected ScheduleTrigger(TriggerType type) {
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
	 * スケジュールを開始する日時を取得します。
	 * 開始日時を指定しない場合はnullが返ります。
	 * @return スケジュール開始日時
	 */
	public Date getStartDate() {
		return getParamDate("StartDate");
	}

	/**
	 * スケジュールを開始する日時を設定します。
	 * 開始日時を指定しない場合はnullを設定します。
	 * @param startDate スケジュール開始日時
	 */
	public void setStartDate(Date startDate) {
		setParamDate("StartDate", startDate);
	}

	/**
	 * 起動時にスケジュールが遅れていた場合に実行するか否かを取得します。
	 * 遅れていたスケジュールを実行する場合はtrue、実行しない場合はfalseを返します。
	 * 省略された場合はtrueです。
	 * @return 遅れたスケジュールを実行する(true)/実行しない(false)
	 */
	public boolean isExecuteOnRestart() {
		// Unset reads as true. Any stored text other than true reads as false.
		return getParamBoolean("ExecuteOnRestart", true);
	}

	/**
	 * 起動時にスケジュールが遅れていた場合に実行するか否かを設定します。
	 * 遅れていたスケジュールを実行する場合はtrue、実行しない場合はfalseを指定します。
	 * @param executeOnRestart 遅れたスケジュールを実行する(true)/実行しない(false)
	 */
	public void setExecuteOnRestart(boolean executeOnRestart) {
		setParamBoolean("ExecuteOnRestart", executeOnRestart);
	}

	/**
	 * 休日定義と重なったときの処理方法を設定します。<br>
	 * イベントを中止するには HOLIDAYACTION_SKIP を指定します。<br>
	 * 休日の後に行う場合は HOLIDAYACTION_PLUS 、休日の前に行う場合は
	 * HOLIDAYACTION_MINUS を指定します。<br>
	 * HOLIDAYACTION_NONE を設定した場合は休日定義名と処理方法の設定を削除します。
	 * @param holidayName 休日定義名
	 * @param action 休日と重なった場合のアクション
	 */
	public void setHolidayAction(String holidayName, HolidayAction action) {
		// NONE removes both keys instead of storing them, so the name and the action are set and
		// cleared as a pair.
		if (action == HOLIDAYACTION_NONE) {
			removeParam("HolidayName");
			removeParam("HolidayAction");
		} else {
			// For the other actions the name is stored as given. A null name makes getHolidayName
			// return null.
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
	public HolidayAction getHolidayAction() {
		return strToHolidayAction(getParam("HolidayAction"));
	}

	/**
	 * スケジュール起動時の引数を取得します。
	 * 設定値が存在しない場合、nullが返ります。
	 * @param paramName 変数の名前
	 * @return Value オブジェクト
	 */
	public Value getParameter(String paramName) {
		// Launch arguments are kept in the separate VariableList, not in the string map.
		return (_params == null) ? null : _params.getValue(paramName);
	}

	/**
	 * スケジュール起動時の引数を設定します。
	 * 同じ名前の引数を設定する場合は、既存の引数を上書きします。
	 * @param paramName 変数の名前
	 * @param value Valueオブジェクト
	 */
	public void setParameter(String paramName, Value value) {
		// The list is created on the first set, so getParams returns null until an argument has
		// been added.
		if (_params == null) _params = new VariableList();
		_params.putValue(paramName, value);
	}

	/**
	 * スケジュール起動時の引数のリストを取得します。
	 * 1つも引数を設定していない場合、nullが返ります。
	 * @return スケジュール起動時の引数
	 */
	public VariableList getParams() {
		// Overridden to make the package-private accessor public for schedule triggers.
		return super.getParams();
	}
}
