package com.pelvonia.asteria.flowlibrary2.mapper.control;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

/** Null値変換ファンクション クラスです。
 *
 * <h3>◆ 追加プロパティ</h3>
 * <dl>
 * <dt><code>PROPERTY_MODE = "Mode"</code></dt>
 * <dd>Null値の変換をするプロパティです。
 * <ul>
 * <li><code>MODE_NULL_TO_ENPTY = "NullToEmpty"</code> : null → ""</li>
 * <li><code>MODE_ENPTY_TO_NULL = "EmptyToNull"</code> : "" → null</li>
 * </ul>
 * </dd>
 * </dl>
 */
public class NullConverter extends Function {

	/** ファンクション名です。*/
	private static final String FUNCTION_NAME       = "NullConverter";
	/** Null値の変換をするプロパティです。 */
	private static final String PROPERTY_MODE       = "Mode";

	private static final String MODE_NULL_TO_ENPTY  = "NullToEmpty";
	private static final String MODE_ENPTY_TO_NULL  = "EmptyToNull";


	/** 一意のファンクション名を取得します。
	 * @return ファンクション名
	 */
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	/** インスタンス作成後に呼び出されます。(仮想関数)
	 */
	public void internalInit() {
		registProperty(PROPERTY_MODE, Value.TYPE_STRING, true);
	}

	/** 実行メソッド
	 * @param context	 コンテキストオブジェクト
	 * @param in		入力パラメータリスト
	 * @param out		戻り値
	 * @exception  MapperException 本例外発生時
	 */
	public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException{
		// プロパティ値を取得する。
		String mode = getPropertyString(PROPERTY_MODE);
		// Any Mode other than EmptyToNull, including an unrecognised one, behaves as NullToEmpty.
		if (mode.equals(MODE_ENPTY_TO_NULL)) {
			// Empty String to NULL
			if (in[0].isNull() || in[0].strValue().length() != 0) {
				out.setValue(in[0].getValue());
			} else {
				out.setNull();
			}
		} else {
			// NULL to Empty String
			if (in[0].isNull()) {
				// Null becomes the empty string; every other value, including an existing empty
				// string, is copied as is.
				out.setValue("");
			} else {
				out.setValue(in[0].getValue());
			}
		}
	}
}
