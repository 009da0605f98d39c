package com.pelvonia.asteria.flowlibrary2.mapper.control;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

/** NullCheck　機能を管理するファンクション クラスです。
 *
 * <h3>◆ 追加プロパティ</h3>
 * <dl>
 * <dt><code>PROPERTY_ALLOW_EMPTY_STRING = "AllowEmptyString"</code></dt>
 * <dd>空文字を許可するプロパティです。
 * このプロパティを「true」に設定しておくと、空文字も有効な値として扱い、Nullでない最初の入力データが<br>
 * 出力データとして設定されます。また「false」を設定しておくと、空文字の場合のデータは<br>
 * 出力データとして設定しません。</dd>
 * </dl>
 */
public class NullCheck extends Function {

	/** ファンクション名です。*/
	private static final String FUNCTION_NAME          = "NullCheck";
	/** 空文字を許可するプロパティです。 */
	private static final String PROPERTY_ALLOW_EMPTY_STRING = "AllowEmptyString";


	/** すべての入力が無効な場合のメッセージキーです。*/
	private static final String ALL_VALUE_NULL = "1";


	/** 一意のファンクション名を取得します。
	 * @return 　ファンクション名
	 */
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	/** 内部の初期化処理（オーバーライド用）
	 */
	protected void internalInit() {
		registProperty(PROPERTY_ALLOW_EMPTY_STRING, Value.TYPE_BOOLEAN, false);
	}


	/** 入力数のチェック処理
	 * @return 入力数が1以上の場合true
	 */
	public boolean checkInputCount() {
		// At least one input must be connected.
		int cnt = getInputList().size();

		return cnt > 0;
	}


	/** 実行メソッド
	 * @param  context	コンテキストオブジェクト
	 * @param  in		入力パラメータリスト
	 * @param  out		戻り値
	 * @exception MapperException 本例外発生時
	 */
	public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {

		boolean bAllowEmpty = getPropertyBoolean(PROPERTY_ALLOW_EMPTY_STRING);

		Value v = null;
		// Picks the first input, in order, that is not null and, unless AllowEmptyString is true,
		// not empty. With inputs null, "", "a", the output is "a" when empty strings are not
		// allowed and "" when they are.
		for (int i = 0; i < in.length; i++) {
			if (!in[i].isNull() &&
					(bAllowEmpty || in[i].strValue().length() != 0)) {
				v = in[i];
				break;
			}
		}
		// Instead of producing null, the mapping fails when no input qualifies.
		if (v == null) {
			throw new MapperException( getMessage(ALL_VALUE_NULL));
		}
		out.setValue(v.getValue());
	}
}
