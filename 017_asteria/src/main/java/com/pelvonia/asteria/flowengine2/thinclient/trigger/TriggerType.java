/*
 * A closed set of nine trigger kinds. The private constructor makes each constant the only
 * instance of its kind, so kinds are compared by identity. strToType maps a lowercase name to its
 * constant, and createTrigger maps a constant to a new instance of the matching subclass,
 * returning null for anything else.
 */
package com.pelvonia.asteria.flowengine2.thinclient.trigger;

/**
 * イベントトリガ種別ごとのユニークなオブジェクトを作成します。
 * 次のイベントトリガが使用できます。
 * <ul>
 * <li>URL
 * <li>FTP
 * <li>メール
 * <li>キュー
 * <li>スケジュール
 * <li>インターバル
 * <li>毎日
 * <li>毎週
 * <li>毎月
 * </ul>
 */
public class TriggerType {
	/**
	 * URLイベント種別オブジェクト
	 */
	public static final TriggerType URL = new TriggerType("url");

	/**
	 * FTPイベント種別オブジェクト
	 */
	public static final TriggerType FTP = new TriggerType("ftp");

	/**
	 * メールイベント種別オブジェクト
	 */
	public static final TriggerType MAIL = new TriggerType("mail");

	/**
	 * キューイベント種別オブジェクト
	 */
	public static final TriggerType QUEUE = new TriggerType("queue");

	/**
	 * スケジュールイベント種別オブジェクト
	 */
	public static final TriggerType SCHEDULE = new TriggerType("schedule");

	/**
	 * インターバルイベント種別オブジェクト
	 */
	public static final TriggerType INTERVAL = new TriggerType("interval");

	/**
	 * 毎日イベント種別オブジェクト
	 */
	public static final TriggerType DAILY = new TriggerType("daily");

	/**
	 * 毎週イベント種別オブジェクト
	 */
	public static final TriggerType WEEKLY = new TriggerType("weekly");

	/**
	 * 毎月イベント種別オブジェクト
	 */
	public static final TriggerType MONTHLY = new TriggerType("monthly");

	/**
	 * Static fields initialise in textual order, so this array must stay below the constants;
	 * placed above them, it would hold nulls. A new kind has to be added here for strToType to
	 * find it.
	 */
	private static final TriggerType[] types = {URL, FTP, MAIL, QUEUE,
			SCHEDULE, INTERVAL, DAILY, WEEKLY, MONTHLY};

	private String _name;

	/**
	 * 種別の文字表現から種別を取得します。
	 * @param type 種別の文字表現
	 * @return 種別
	 */
	public static TriggerType strToType(String type) {
		// The match is exact and case-sensitive: "mail" returns MAIL, while "MAIL" or null returns
		// null.
		for (int i = 0; i < types.length; i++) {
			if (types[i].toString().equals(type))
				return types[i];
		}
		return null;
	}

	/**
	 * 種別に対応するトリガを作成します。
	 * @param type 種別
	 * @return トリガ。未知の種別の場合はnull
	 */
	public static Trigger createTrigger(TriggerType type) {
		// Identity comparison is valid because only the nine constants exist. A null or unknown
		// kind falls through to null.
		if (URL == type) {
			return new URLTrigger();
		} else if (FTP == type) {
			return new FTPTrigger();
		} else if (MAIL == type) {
			return new MailTrigger();
		} else if (QUEUE == type) {
			return new QueueTrigger();
		} else if (SCHEDULE == type) {
			return new ScheduleTrigger();
		} else if (INTERVAL == type) {
			return new IntervalTrigger();
		} else if (DAILY == type) {
			return new DailyTrigger();
		} else if (WEEKLY == type) {
			return new WeeklyTrigger();
		} else if (MONTHLY == type) {
			return new MonthlyTrigger();
		} else
			return null;
	}

	private TriggerType(String name) {
		_name = name;
	}

	public String toString() {
		return _name;
	}
}
