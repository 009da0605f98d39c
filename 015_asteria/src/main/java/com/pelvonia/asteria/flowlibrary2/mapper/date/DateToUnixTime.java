package com.pelvonia.asteria.flowlibrary2.mapper.date;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 日付からUNIX時間<br>
 * 入力された日付をUNIX時間（1970-01-01 00:00:00 UTC からの経過ミリ秒数または秒数）
 * に変換します。<br>
 * <br>
 * 入力：<br>
 *  date ： java.util.Date{@link Date}<br>
 * <br>
 * 出力：<br>
 *  result ： Long or String<br>
 * <br>
 *
 */
public class DateToUnixTime extends Function {
	/** 関数名 */
    private static final String FUNCTION_NAME = "DateToUnixTime";
	/** ミリ秒、秒の指定プロパティ */
	private static final String PROPERTY_TIME_UNIT = "TimeUnit";
	/** 出力フォーマット */
	private static final String PROPERTY_OUTPUT_TYPE = "OutputType";
	/** 時間単位（ミリ秒） */
	private static final String TIME_UNIT_MILLISECONDS = "milliseconds";
	/** 出力タイプ（整数は数値型、それ以外は文字型）*/
	private static final String OUTPUT_TYPE_INTEGER = "Integer";

    /**
     * 関数名を返します。
     * @return String 関数名
     * @see com.pelvonia.asteria.flowlibrary2.mapper.NodeMapperObject#getFunctionName()
     */
    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    /**
     * 初期化処理 。
     * プロパティを設定します。
     * @see com.pelvonia.asteria.flowlibrary2.mapper.Function#internalInit()
     */
    protected void internalInit() {
    	registProperty(PROPERTY_TIME_UNIT, Value.TYPE_STRING, true);
    	registProperty(PROPERTY_OUTPUT_TYPE, Value.TYPE_STRING, true);
    }

    /**
     * 変換処理を実行します。
     * @param context スレッドごとに一意な ExecuteContext
     * @param in 入力データ
     * @param out 変換結果出力先
     * @see com.pelvonia.asteria.flowlibrary2.mapper.Function#execute(ExecuteContext, Value[], Value)
     */
    public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
        try {
            // プロパティの設定値
            String timeUnit = getPropertyString(PROPERTY_TIME_UNIT);
            String outputType = getPropertyString(PROPERTY_OUTPUT_TYPE);

            // 日付の入力値を　java.util.Date　で取得
            Date date = in[0].dateValue();
            
			// ミリ秒単位で取得する
			BigDecimal bd = BigDecimal.valueOf(date.getTime());
			
			// 時間単位が秒指定の場合は　ミリ単位の値を秒単位にする
			if(!timeUnit.equals(TIME_UNIT_MILLISECONDS)){
				// Any TimeUnit other than exactly "milliseconds" means seconds. For example,
				// 1700000000123 ms becomes 1700000000.123.
				bd = bd.scaleByPowerOfTen(-3);
			}
			
			// 出力でLong型が指定されている場合　Long値に変換する
			Object res;
			if (outputType.equals(OUTPUT_TYPE_INTEGER)) {
                // longValue truncates toward zero. 1700000000.123 becomes 1700000000, and -1500 ms
                // in seconds (-1.5) becomes -1, not -2.
                res = bd.longValue();
            } else {
                // Any OutputType other than "Integer" gives a string that keeps the fraction, e.g.
                // "1700000000.123". In milliseconds the string has no fraction.
                res = bd.toString();
            }

            out.setValue(res);
			
		} catch (Exception e) {
            // Every failure, including an unconvertible input or a missing property, becomes a
            // MapperException that carries only the message.
            throw new MapperException(getMessage(e.getMessage()));
        }
    }
}
