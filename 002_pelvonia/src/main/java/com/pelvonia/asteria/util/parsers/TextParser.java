package com.pelvonia.asteria.util.parsers;

/**
 * １行単位での文字列解析インタフェース。
 *  正規表現をベースにある言語を個々の単語に分解する。
 *
 */
public interface TextParser {
	/**
	 * 次の行を読み込み・解析、その結果の単語群を返す。
	 * @return 解析結果単語群。解析対象がない場合はnull。
	 * @throws ParseException 下位例外でのエラー。
	 */
	String[] parseNextLine() throws ParseException;
	/**
	 * 本インタフェースが独自に取得したリソースの開放を行う。
	 * 本インタフェースの参照先インスタンスのライフサイクルを阻害しない。
	 * 
	 * @throws ParseException 下位例外でのエラー。
	 */
	void dispose() throws ParseException;
}
