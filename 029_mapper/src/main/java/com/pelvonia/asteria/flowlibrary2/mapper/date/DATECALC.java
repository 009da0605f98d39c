/*
 * Adds a signed amount to one field of the first input's date, selecting the field by the
 * case-insensitive Position property. The amount is read with getPropertyInteger for Calc together
 * with the input array and index 1, which fits checkInputCount allowing one or two inputs. When
 * HolidayAction is nonzero and the named Holiday schedule exists, the result is moved that many
 * days at a time until it is no longer a holiday.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.date;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.schedule.Holiday;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.util.Calendar;
import java.util.Date;

/** 日時計算ファンクション クラスです。
 * 
 * <h3>◆ 追加プロパティ</h3>
 * <dl>
 * <dt><code>PROPERTY_POSITION = "Position"</code></dt>
 * <dd>計算対象の位置を指定します。
 *     ここで指定された種類ごとに、設定した計算値を加算(または減算)します。</dd>
 * <dt><code>PROPERTY_CALC = "Calc"</code></dt>
 * <dd>加算(または減算)する値を設定するプロパティです。
 *     こちらで設定された値ごとに、日時の加算(または減算)をします。</dd>
 * <dt><code>PROPERTY_HOLIDAY = "Holiday"</code></dt>
 * <dd>休日情報を設定します。ここで設定するものは
 *     登録されているスケジュール名を指定します。</dd>
 * <dt><code>PROPERTY_HOLIDAY_ACTION = "HolidayAction"</code></dt>
 * <dd>休日に当たった場合の処理方法です。0以外の場合、休日でなくなるまでこの日数ずつ移動します。</dd>
 * </dl>
 * 
 */
public class DATECALC extends Function {

	private static final String FUNCTION_NAME       = "DATECALC";
	
	/** 計算対象位置 */
	private static final String PROPERTY_POSITION      = "Position";
	
	/** 計算値 */
	private static final String PROPERTY_CALC          = "Calc";
	
	/** 休日 */
	private static final String PROPERTY_HOLIDAY = "Holiday";


    /**
     * Day step applied while the result falls on a holiday; 0 turns holiday adjustment off.
     */
    private static final String PROPERTY_HOLIDAY_ACTION = "HolidayAction";


	public String getFunctionName() { return FUNCTION_NAME; }

	
	/** インスタンス作成後に呼び出されます。(仮想関数)
	 */
	protected void internalInit() {
		registProperty(PROPERTY_POSITION, Value.TYPE_STRING, true);
		registProperty(PROPERTY_CALC, Value.TYPE_INTEGER, false);
		registProperty(PROPERTY_HOLIDAY, Value.TYPE_STRING, false);
		registProperty(PROPERTY_HOLIDAY_ACTION, Value.TYPE_STRING, false);
	}


	/** 入力数のチェック処理
	 * @return 入力数が1または2の場合true
	 */
	public boolean checkInputCount() {
		int cnt = getInputList().size();

		// Accepts one or two inputs only.
		return 0 < cnt && cnt <= 2;
	}


	/** 実行メソッド
	 * @param context	 コンテキストオブジェクト
	 * @param in		入力パラメータリスト
	 * @param out		戻り値
	 * @exception MapperException 本例外発生時
	 */
	public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException{
		Date  v    = in[0].dateValue();
		String pos = getPropertyString(PROPERTY_POSITION);
		int    calc = (int)getPropertyInteger(PROPERTY_CALC, in, 1);
		
		// A default Calendar, so field arithmetic follows the JVM default time zone and locale.
		Calendar cal = Calendar.getInstance();
		cal.setTime( v );
		
		if ( pos.equalsIgnoreCase("Year")  ) {
			cal.add( Calendar.YEAR, calc);
		} else if ( pos.equalsIgnoreCase("Month")  ) {
			// Calendar.add clamps to the month's end: adding 1 month to the 31st of a month
			// followed by a 30-day month gives the 30th.
			cal.add( Calendar.MONTH, calc);
		} else if ( pos.equalsIgnoreCase("Day")    ) {
			cal.add( Calendar.DAY_OF_MONTH, calc);
		} else if ( pos.equalsIgnoreCase("Hour")   ) {
			// Hours carry into the day: 5 hours from 22:00 gives 03:00 the next day.
			cal.add( Calendar.HOUR, calc);
		} else if ( pos.equalsIgnoreCase("Minute") ) {
			cal.add( Calendar.MINUTE, calc);
		} else if ( pos.equalsIgnoreCase("Second") ) {
			cal.add( Calendar.SECOND, calc);
		} else {
			// Any Position other than the six names fails with error 2102, naming the property and
			// its value.
			throw new MapperException(2102, PROPERTY_POSITION, pos);
		}
		
        
        // For example, ha=1 steps forward a day at a time and ha=-2 steps back two days at a time;
        // the time of day is kept.
        int ha = (int)getPropertyInteger(PROPERTY_HOLIDAY_ACTION);
        if (ha != 0) {
            // 休日単位で移動
            Holiday h = FlowEngine.getHoliday(getPropertyString(PROPERTY_HOLIDAY));
            // If no schedule has that name, the computed date is output without adjustment.
            if ( h != null) {
                while ( h.isHoliday(cal)) {
                    cal.add(Calendar.DAY_OF_MONTH, ha);
                }
            }
        }
     
		out.setValue(cal.getTime());
	}
}
