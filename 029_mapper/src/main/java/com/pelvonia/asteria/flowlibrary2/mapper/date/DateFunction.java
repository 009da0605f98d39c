package com.pelvonia.asteria.flowlibrary2.mapper.date;

import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.TimeZoneService;
import com.pelvonia.asteria.value.Value;

import java.util.Calendar;
import java.util.TimeZone;

/** 日付・時刻を処理するマッパー ファンクションの基底クラスです。
 * 
 * <h3>◆ 追加プロパティ</h3>
 * <dl>
 * <dt><code>PROPERTY_TIMEZONE = "TimeZone"</code></dt>
 * <dd>タイムゾーンです。入力値や出力値などのタイムゾーンです。<br>
 * デフォルトではタイムゾーンはUTCになります。</dd>
 * </dl>
 * 
 */
public abstract class DateFunction extends Function {
	
	/** タイムゾーンです。*/
	protected static final String PROPERTY_TIMEZONE = "TimeZone";

	/** 内部の初期化処理（オーバーライド用）
	 */
	protected void internalInit() {
		registProperty(PROPERTY_TIMEZONE, Value.TYPE_STRING, true);
	}
	
	/** カレンダーを取得します。
	 * @return プロパティのタイムゾーンによるカレンダー
	 */
	protected Calendar getPropertyCalendar() {
		// Subclasses get calendars in the property's zone instead of the JVM default.
		return Calendar.getInstance(getPropertyTimeZone());
	}
	
	/** タイム ゾーン オブジェクトを返します。
	 * @return タイム ゾーン オブジェクト
	 */
	protected TimeZone getPropertyTimeZone() {
		Value v = getProperty(PROPERTY_TIMEZONE);
		// With no TimeZone property the zone is UTC; otherwise the value is resolved by name
		// through TimeZoneService.
		if (v == null) return TimeZoneService._utc_timezone;
		return TimeZoneService.getTimeZone(v.strValue());
	}
}
