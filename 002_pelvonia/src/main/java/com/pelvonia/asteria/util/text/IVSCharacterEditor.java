package com.pelvonia.asteria.util.text;

import java.text.BreakIterator;

/**
 * IVS文字列に対して編集を行う処理を定義したクラスです。<br>
 * 本クラスでは文字単位としてLocaleに応じて定義される文字の境界を使用します。
 */
public class IVSCharacterEditor extends UnicodeCharacterEditor {

	/** コンストラクタ */
	IVSCharacterEditor() {
		/** nothing to do. **/
	}

	/**
	 * 指定位置に文字列を挿入します。
	 * @param src 元の文字列
	 * @param pos 挿入する位置
	 * @param str 挿入する文字列
	 * @return 文字列の挿入を行った後の文字列
	 */
	@Override
	public String insert(String src, int pos, String str) {
		// 文字の境界イテレータを取得
		BreakIterator bi = BreakIterator.getCharacterInstance();
		// 検査文字列を設定
		bi.setText(src);

		// 挿入したかどうかフラグ
		boolean inserted = false;

		// 文字位置のカウンタ(文字境界の個数から１引いたものになる)
		int count = 0;

		// バッファ
		StringBuilder ret = new StringBuilder();

		// 開始位置
		int start = bi.first();
		// 終了位置
		for (int end = bi.next(); end != BreakIterator.DONE; end = bi.next()) {
			if (count == pos) {
				ret.append(str);
				inserted = true;
			}
			ret.append(src.substring(start, end));

			count++;
			start = end;
		}

		if (!inserted) {
			ret.append(str);
		}

		return ret.toString();
	}

	/**
	 * 指定位置の文字列を削除します。
	 * @param src 元の文字列
	 * @param pos 削除する開始位置
	 * @param cnt 削除する文字列長
	 * @return 文字列の削除を行った後の文字列
	 */
	@Override
	public String delete(String src, int pos, int cnt) {
		// 文字の境界イテレータを取得
		BreakIterator bi = BreakIterator.getCharacterInstance();
		// 検査文字列を設定
		bi.setText(src);

		// 文字位置のカウンタ(文字境界の個数から１引いたものになる)
		int count = 0;
		// 削除数
		int skipCount = 0;

		// バッファ
		StringBuilder ret = new StringBuilder();

		// 開始位置
		int start = bi.first();
		// 終了位置
		for (int end = bi.next(); end != BreakIterator.DONE; end = bi.next()) {

			if (count < pos) {
				ret.append(src.substring(start, end));
			} else {
				if (skipCount < cnt) {
					skipCount++;
				} else {
					ret.append(src.substring(start, end));
				}
			}
			count++;
			start = end;
		}

		return ret.toString();
	}

	/**
	 * 文字列の中から指定文字数分だけ左(先頭)から文字列を取得します。<br>
	 * 指定文字数が文字列長を越えている場合、文字列長以上の文字は取得されません。<br>
	 * 文字列長が指定文字数よりも短く、かつフラグが有効の場合、残りの文字数分、半角スペース を加えられます。
	 * @param src 元の文字列
	 * @param cnt 取得する文字数
	 * @param pad　不足する場合の半角スペース処理(trueの場合は埋める)
	 * @return 文字列を取得した後の文字列
	 */
	@Override
	public String left(String src, int cnt, boolean pad) {
		// 文字の境界イテレータを取得
		BreakIterator bi = BreakIterator.getCharacterInstance();
		// 検査文字列を設定
		bi.setText(src);

		int count = 0;

		// バッファ
		StringBuilder ret = new StringBuilder();

		// 開始位置
		int start = bi.first();
		// 終了位置
		for (int end = bi.next(); end != BreakIterator.DONE; end = bi.next()) {
			if (count == cnt) {
				break;
			}
			ret.append(src.substring(start, end));
			count++;
			start = end;
		}

		if (pad) {
			// パディングが有効な時
			if (count < cnt) {
				int padCnt = cnt - count;

				StringBuilder buf = new StringBuilder();
				for (int i = 0; i < padCnt; i++) {
					buf.append(" ");
				}
				ret.append(buf.toString());
			}
		}

		return ret.toString();
	}

	/**
	 * 文字列の中から指定文字数分だけ中位置から文字列を取得します。<br>
	 * 中位置の表現は以下とします。<br>
	 * 最左を位置0とします。
	 * つまり指定位置の文字数分だけスキップして文字取得します。<br>
	 * 指定文字数よりも後方に文字列長がない場合は単にスキップだけになり、該当する文字列はありません。<br>
	 * 指定文字数が文字列長を越えている場合は、指定文字位置以降の文字が取得されます。<br>
	 * 指定文字数が負数の場合は指定位置以降の文字列が取得されます。
	 * @param src 元の文字列
	 * @param pos 取得開始位置
	 * @param cnt 取得する文字数
	 * @return 文字列を取得した後の文字列
	 */
	@Override
	public String mid(String src, int pos, int cnt) {
		// 数がゼロなら空文字を返す
		if (cnt == 0) {
			return "";
		}

		// 文字の境界イテレータを取得
		BreakIterator bi = BreakIterator.getCharacterInstance();
		// 検査文字列を設定
		bi.setText(src);

		// 文字カウンタ
		int count = 0;
		// 取得数カウンタ
		int appendCount = 0;

		// バッファ
		StringBuilder ret = new StringBuilder();

		// 開始位置
		int start = bi.first();
		// 終了位置
		for (int end = bi.next(); end != BreakIterator.DONE; end = bi.next()) {
			if (appendCount == cnt) {
				break;
			}

			if (count >= pos) {
				ret.append(src.substring(start, end));
				appendCount++;
			}

			count++;
			start = end;
		}

		return ret.toString();
	}

	/**
	 * 文字列の中から指定文字数分だけ右(後方)から文字列を取得します。<br>
	 * 横書き文字列の場合は右端からの位置ということになります。<br>
	 * 縦書きの場合は下端から上方向へということになります。いずれにしても、文字列の終端側を起点に文字数分切り取ることになります。<br>
	 * 指定文字数が文字列長を越えている場合、文字列長以上の文字は取得されません。
	 * @param src 元の文字列
	 * @param cnt 取得する文字数
	 * @return 文字列を取得した後の文字列
	 */
	@Override
	public String right(String src, int cnt) {
		BreakIterator bi = BreakIterator.getCharacterInstance();
		bi.setText(src);

		int end = bi.last();

		int count = 0;
		StringBuilder ret = new StringBuilder();
		for (int start = bi.previous(); start != BreakIterator.DONE; start = bi
				.previous()) {
			if (count == cnt)
				break;
			ret.insert(0, src.substring(start, end));
			count++;
			end = start;
		}

		return ret.toString();
	}

	/**
	 * 文字列を指定数分だけ切り取ります。<br>
	 * 先頭から切り取る場合は、編集後の文字列位置は変わりません。<br>
	 * すなわち、切り取られた場合、位置も反映されます。<br>
	 * 指定文字数が文字列長を越えている場合、文字列は全て切り取られ「空白文字列」が返されます。<br>
	 * 最後から切り取る場合は、以下の表現になります。最左の位置(先頭)を0とします。<br>
	 * 最後の文字位置から、この指定文字数分だかスキップした文字位置をもった文字列です。<br>
	 * 指定位置よりも後方の文字に該当するものはなく、該当文字列はありません。<br>
	 * 指定文字数が文字列長を越えている場合は、文字列は全て切り取られ「空白文字列」が返されます。
	 * @param src 元の文字列
	 * @param startToEnd trueなら先頭から、falseなら後方から
	 * @param cnt 切り取る文字列長
	 * @return 文字列を取得した後の文字列
	 */
	@Override
	public String truncate(String src, boolean startToEnd, int cnt) {
		// 文字の境界イテレータを取得
		BreakIterator bi = BreakIterator.getCharacterInstance();
		// 検査文字列を設定
		bi.setText(src);

		if (startToEnd) {
			// 文字位置のカウンタ(文字境界の個数から１引いたものになる)
			int count = 0;

			// バッファ
			StringBuilder ret = new StringBuilder();

			// 開始位置
			int start = bi.first();
			// 終了位置
			for (int end = bi.next(); end != BreakIterator.DONE; end = bi.next()) {
				if (count >= cnt) {
					ret.append(src.substring(start, end));
				}

				count++;
				start = end;
			}

			return ret.toString();
		} else {
			int end = bi.last();

			// スキップした文字数
			int skipCount = 0;

			// バッファ
			StringBuilder ret = new StringBuilder();

			// 開始位置
			for (int start = bi.previous(); start != BreakIterator.DONE; start = bi.previous()) {
				if (skipCount < cnt) {
					skipCount++;
				} else {
					ret.insert(0, src.substring(start, end));
				}

				end = start;
			}

			return ret.toString();
		}
	}

	/**
	 * 文字列の文字数を取得します。<br>
	 * ＜用途＞<br>
	 *  縦書き・横書きは、「文字列」への左寄せ／右寄せなど編集を行う際に使用します。<br>
	 * つまり、指定した文字数（縦・横）に合わせて行うこととします。<br>
	 * （経由Libで文字列長として「文字」単位の長さが取れないため）<br>
	 * つまり、本メソッドでは、文字列の長さを算出するわけではないことに注意。<br>
	 * （文字列のバイト長ではありません）
	 * @param src 対象となる文字列
	 * @return 文字数
	 */
	@Override
	public int length(String src) {
		// 文字の境界イテレータを取得
		BreakIterator bi = BreakIterator.getCharacterInstance();
		// 検査文字列を設定
		bi.setText(src);

		int count = 0;

		// 開始位置
		int start = bi.first();
		// 終了位置
		for (int end = bi.next(); end != BreakIterator.DONE; end = bi.next()) {
			count++;
			start = end;
		}

		return count;
	}
}
