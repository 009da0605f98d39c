/*
 * Converts strings between half-width and full-width forms in both directions, one char at a time,
 * with four flags that choose whether katakana, digits, Latin letters and symbols are converted.
 * Each direction has a one-argument overload that turns all four flags on and delegates to the
 * five-argument method. Both methods scan the input once into a StringBuilder and sort each char
 * into three ranges: printable ASCII or its full-width twin, moved by a fixed offset; a lower
 * range handled by a small symbol table; and an upper range handled by a katakana table.
 * Half-to-full merges a katakana with a following voiced or semi-voiced mark into one char, and
 * full-to-half splits it back into two, so ガ and ｶﾞ convert into each other. The class has no
 * fields, so calls need no order.
 */
package com.pelvonia.asteria.util.text;

/**
 * 文字幅の各種相互変換をまとめたユーティリティクラスです。
 */
public class CharacterConvertor {
	
	/**
	 * コンストラクタはprivateとしてextendsを不可にしています。
	 */
	private CharacterConvertor() {
		// Nothing to do.
	}
	
	/**
	 * すべての ASCII 文字を JISX0201 準拠に従い、半角文字列を全角文字列へ変換します。<br/>
	 * 変換対象は、英数字、記号、カタカナです。<br/>
	 * <br/>
	 * 変換処理における特徴的処理は以下の通りです。<br/>
	 * ・バックスラッシュ('\')及びチルダ('～')以外の ASCII は通常通り全角へ<br/>
	 * ・ASCII「"」は右ダブルクオーテーション(”)へ<br/>
	 * ・ASCII「'」は右シングルクオーテーション(’)へ<br/>
	 * ・JIS 拡張文字コード半角カタカナ「｡｢｣､･ｦｱ…」は通常通り全角カタカナへ<br/>
	 * <br/>
	 * 半角カタカナの濁点・半濁点は被修飾文字と1文字として全角カタカナのユニコードへ<br/>
	 * ※半角カタカナのカ + 半角カタカナの濁点 -> 全角カタカナのガ<br/>
	 * <br/>
	 * @param src 対象文字列
	 * @return 全角文字へ変換された文字列
	 */
	public static String convertHalfToFull(String src) {
		// Turns on every category, so the flag-check block in the full method is skipped and every
		// recognised char is converted.
		return convertHalfToFull(src, true, true, true, true);
	}
	
	/**
	 * バックスラッシュ('\')及びチルダ('～')以外の ASCII を JISX0201 準拠に従い、半角文字列を全角文字列へ変換します。<br/>
	 * 変換対象は、英数字、記号、カタカナです（各パラメータでそれぞれの対象・非対象を切替可）。<br/>
	 * <br/>
	 * デフォルトの変換処理における特徴的処理は以下の通りです。<br/>
	 * ・バックスラッシュ('\')及びチルダ('～')以外の ASCII は通常通り全角へ<br/>
	 * ・ASCII「"」は右ダブルクオーテーション(”)へ<br/>
	 * ・ASCII「'」は右シングルクオーテーション(’)へ<br/>
	 * ・JIS 拡張文字コード半角カタカナ「｡｢｣､･ｦｱ…」は通常通り全角カタカナへ<br/>
	 * <br/>
	 * 半角カタカナの濁点・半濁点は被修飾文字と1文字として全角カタカナのユニコードへ<br/>
	 * ※半角カタカナのカ + 半角カタカナの濁点 -> 全角カタカナのガ<br/>
	 * <br/>
	 * @param src 対象文字列
	 * @param convertKatakana カタカナの変換を行う場合：trueを指定（変換対象の場合）または false(非変換対象の場合)を指定
	 * @param convertDigits 数字の変換を行う場合：trueを指定（変換対象の場合）または false(非変換対象の場合)を指定
	 * @param convertAlphabets アルファベットの変換を行う場合：trueを指定（変換対象の場合）または false(非変換対象の場合)を指定
	 * @param convertSymbols 記号の変換を行う場合：trueを指定（変換対象の場合）または false(非変換対象の場合)を指定
	 * @return 全角文字へ変換された文字列
	 */
	public static String convertHalfToFull(String src, boolean convertKatakana, boolean convertDigits, boolean convertAlphabets, boolean convertSymbols) {
		
		// Each step appends exactly one char, and a merged pair consumes two input chars for one
		// output char, so the result is never longer than src and this capacity is enough. A null
		// src throws NullPointerException here, and an empty src returns an empty string.
		StringBuilder buff = new StringBuilder(src.length());
		
		// Inside the katakana switch, i is also advanced when a mark is merged, so that increment
		// and the loop step together move past both chars of the pair.
		for(int i = 0; i < src.length(); i ++) {
			
			char c = src.charAt(i);
			// 0 is the value used when c is the last char; it never equals 0xff9e or 0xff9f, so no
			// merge is attempted and nothing is read past the end.
			char next = 0;
			if(i+1 < src.length()) {
				next = src.charAt(i+1);
			}
			
			// Covers 0x21 to 0x7d except 0x5c, so backslash, tilde (0x7e), space and control chars
			// all fall to the next branch instead of being shifted.
			if(c >= 0x0021 && c <= 0x007d && c != 0x005c) { // ASCII文字
				
				// Entered only when at least one of the three ASCII flags is false. The char is
				// sorted into digit, upper-case, lower-case or otherwise symbol; if its flag is
				// off, it is appended as is and continue skips the conversion below.
				if(convertDigits == false || convertAlphabets == false || convertSymbols == false) {
					
					if(c >= 0x0030 && c <= 0x0039) { // 数字
						if(convertDigits == false) {
							buff.append(c);
							continue;
						}
					} else if(c >= 0x0041 && c <= 0x005a) { // 大文字
						if(convertAlphabets == false) {
							buff.append(c);
							continue;
						}
					} else if(c >= 0x0061 && c <= 0x007a) { // 小文字
						if(convertAlphabets == false) {
							buff.append(c);
							continue;
						}
					} else { // 記号
						if(convertSymbols == false) {
							buff.append(c);
							continue;
						}
					}
				}
				
				// The two quote chars get typographic right-hand quotes instead of the offset.
				// Because they are sorted as symbols above, they stay ASCII when convertSymbols is
				// false.
				if(c == 0x0022) { // ["](引用符(ダブル))を全角クォーテーション(ダブル)[”]へ
					buff.append('”');
				} else if(c == 0x0027) { // [']全角クォーテーション(シングル)[’]へ
					buff.append('’');
				} else {
					// 65248 is 0xFEE0, the distance from ASCII to the full-width block; for
					// example 'A' 0x41 + 0xFEE0 = 0xFF21 'Ａ', and '!' 0x21 becomes 0xFF01.
					buff.append((char)(c + 65248));
				}
			} else if(c <= 0xff64) { // IBM機種依存文字とJIS拡張文字コード
				
				// With convertSymbols false, the whole branch passes through, so space, 0xa5 and
				// the half-width punctuation 0xff61 to 0xff64 are kept.
				if(convertSymbols == false) {
					buff.append(c);
				} else {
					// Only 0xa5, space and the four half-width punctuation chars 0xff61 to 0xff64
					// are changed; these punctuation chars follow convertSymbols, not
					// convertKatakana.
					switch(c) {
					case 0xa5:
						buff.append('￥');
						break; // 「￥」
					case 0x20:
						buff.append('　');
						break; // 「　」
					case 0xff61:
						buff.append('。');
						break; // 「。」
					case 0xff62:
						buff.append('「');
						break; // 「「」」
					case 0xff63:
						buff.append('」');
						break; // 「」」」
					case 0xff64:
						buff.append('、');
						break; // 「、」
					default:
						buff.append(c);
						break;
					}
				}
			} else { // JIS X0201半角カタカナ
				// The half-width middle dot 0xff65 falls in this branch, so it follows
				// convertKatakana, unlike the punctuation handled in the symbol branch.
				if(convertKatakana == false) {
					buff.append(c);
				} else {
					switch(c) {
					// 撥音（はつおん）
					case 0xff9d:
						buff.append((char)0x30f3);
						break; // 「ン」
					// 五十音行（半濁音）
					case 0xff8a:
						// For the ha row, both marks are checked; for example 0xff8a followed by
						// 0xff9f becomes 0x30d1 (パ), and i++ skips the mark so it is not written
						// again as a standalone char.
						if(next == 0xff9e) {
							buff.append((char)0x30d0);
							i++;
							break;
						} // 「バ」
						if(next == 0xff9f) {
							buff.append((char)0x30d1);
							i++;
							break;
						} // 「パ」
						buff.append((char)0x30cf);
						break; // 「ハ」
					case 0xff8b:
						if(next == 0xff9e) {
							buff.append((char)0x30d3);
							i++;
							break;
						} // 「ビ」
						if(next == 0xff9f) {
							buff.append((char)0x30d4);
							i++;
							break;
						} // 「ピ」
						buff.append((char)0x30d2);
						break; // 「ヒ」
					case 0xff8c:
						if(next == 0xff9e) {
							buff.append((char)0x30d6);
							i++;
							break;
						} // 「ブ」
						if(next == 0xff9f) {
							buff.append((char)0x30d7);
							i++;
							break;
						} // 「プ」
						buff.append((char)0x30d5);
						break; // 「フ」
					case 0xff8d:
						if(next == 0xff9e) {
							buff.append((char)0x30d9);
							i++;
							break;
						} // 「ベ」
						if(next == 0xff9f) {
							buff.append((char)0x30da);
							i++;
							break;
						} // 「ペ」
						buff.append((char)0x30d8);
						break; // 「ヘ」
					case 0xff8e:
						if(next == 0xff9e) {
							buff.append((char)0x30dc);
							i++;
							break;
						} // 「ボ」
						if(next == 0xff9f) {
							buff.append((char)0x30dd);
							i++;
							break;
						} // 「ポ」
						buff.append((char)0x30db);
						break; // 「ホ」
					// 五十音行
					case 0xff71:
						buff.append((char)0x30a2);
						break; // 「ア」
					case 0xff72:
						buff.append((char)0x30a4);
						break; // 「イ」
					case 0xff73:
						// Only the voiced mark merges with this char, giving 0x30f4; a following
						// semi-voiced mark is left for the next step, which writes it as a
						// standalone 0x309c.
						if(next == 0xff9e) {
							buff.append((char)0x30f4);
							i++;
							break;
						} // 「ヴ」
						buff.append((char)0x30a6);
						break; // 「ウ」
					case 0xff74:
						buff.append((char)0x30a8);
						break; // 「エ」
					case 0xff75:
						buff.append((char)0x30aa);
						break; // 「オ」
					case 0xff76:
						// The ka through to rows test only the voiced mark; a semi-voiced mark
						// after them is not merged and is emitted separately.
						if(next == 0xff9e) {
							buff.append((char)0x30ac);
							i++;
							break;
						} // 「ガ」
						buff.append((char)0x30ab);
						break; // 「カ」
					case 0xff77:
						if(next == 0xff9e) {
							buff.append((char)0x30ae);
							i++;
							break;
						} // 「ギ」
						buff.append((char)0x30ad);
						break; // 「キ」
					case 0xff78:
						if(next == 0xff9e) {
							buff.append((char)0x30b0);
							i++;
							break;
						} // 「グ」
						buff.append((char)0x30af);
						break; // 「ク」
					case 0xff79:
						if(next == 0xff9e) {
							buff.append((char)0x30b2);
							i++;
							break;
						} // 「ゲ」
						buff.append((char)0x30b1);
						break; // 「ケ」
					case 0xff7a:
						if(next == 0xff9e) {
							buff.append((char)0x30b4);
							i++;
							break;
						} // 「ゴ」
						buff.append((char)0x30b3);
						break; // 「コ」
					case 0xff7b:
						if(next == 0xff9e) {
							buff.append((char)0x30b6);
							i++;
							break;
						} // 「ザ」
						buff.append((char)0x30b5);
						break; // 「サ」
					case 0xff7c:
						if(next == 0xff9e) {
							buff.append((char)0x30b8);
							i++;
							break;
						} // 「ジ」
						buff.append((char)0x30b7);
						break; // 「シ」
					case 0xff7d:
						if(next == 0xff9e) {
							buff.append((char)0x30ba);
							i++;
							break;
						} // 「ズ」
						buff.append((char)0x30b9);
						break; // 「ス」
					case 0xff7e:
						if(next == 0xff9e) {
							buff.append((char)0x30bc);
							i++;
							break;
						} // 「ゼ」
						buff.append((char)0x30bb);
						break; // 「セ」
					case 0xff7f:
						if(next == 0xff9e) {
							buff.append((char)0x30be);
							i++;
							break;
						} // 「ゾ」
						buff.append((char)0x30bd);
						break; // 「ソ」
					case 0xff80:
						if(next == 0xff9e) {
							buff.append((char)0x30c0);
							i++;
							break;
						} // 「ダ」
						buff.append((char)0x30bf);
						break; // 「タ」
					case 0xff81:
						if(next == 0xff9e) {
							buff.append((char)0x30c2);
							i++;
							break;
						} // 「ヂ」
						buff.append((char)0x30c1);
						break; // 「チ」
					case 0xff83:
						if(next == 0xff9e) {
							buff.append((char)0x30c7);
							i++;
							break;
						} // 「デ」
						buff.append((char)0x30c6);
						break; // 「テ」
					case 0xff84:
						if(next == 0xff9e) {
							buff.append((char)0x30c9);
							i++;
							break;
						} // 「ド」
						buff.append((char)0x30c8);
						break; // 「ト」
					case 0xff82:
						if(next == 0xff9e) {
							buff.append((char)0x30c5);
							i++;
							break;
						} // 「ヅ」
						buff.append((char)0x30c4);
						break; // 「ツ」
					// Chars from here on never look at next, so a mark after them becomes a
					// standalone mark in the next step.
					case 0xff85:
						buff.append((char)0x30ca);
						break; // 「ナ」
					case 0xff86:
						buff.append((char)0x30cb);
						break; // 「ニ」
					case 0xff87:
						buff.append((char)0x30cc);
						break; // 「ヌ」
					case 0xff88:
						buff.append((char)0x30cd);
						break; // 「ネ」
					case 0xff89:
						buff.append((char)0x30ce);
						break; // 「ノ」
					case 0xff8f:
						buff.append((char)0x30de);
						break; // 「マ」
					case 0xff90:
						buff.append((char)0x30df);
						break; // 「ミ」
					case 0xff91:
						buff.append((char)0x30e0);
						break; // 「ム」
					case 0xff92:
						buff.append((char)0x30e1);
						break; // 「メ」
					case 0xff93:
						buff.append((char)0x30e2);
						break; // 「モ」
					case 0xff94:
						buff.append((char)0x30e4);
						break; // 「ヤ」
					case 0xff95:
						buff.append((char)0x30e6);
						break; // 「ユ」
					case 0xff96:
						buff.append((char)0x30e8);
						break; // 「ヨ」
					case 0xff97:
						buff.append((char)0x30e9);
						break; // 「ラ」
					case 0xff98:
						buff.append((char)0x30ea);
						break; // 「リ」
					case 0xff99:
						buff.append((char)0x30eb);
						break; // 「ル」
					case 0xff9a:
						buff.append((char)0x30ec);
						break; // 「レ」
					case 0xff9b:
						buff.append((char)0x30ed);
						break; // 「ロ」
					case 0xff9c:
						buff.append((char)0x30ef);
						break; // 「ワ」
					case 0xff66:
						buff.append((char)0x30f2);
						break; // 「ヲ」
					// 拗音（Sキャラクタ＋小文字）
					case 0xff6c:
						buff.append((char)0x30e3);
						break; // 「ャ」
					case 0xff6d:
						buff.append((char)0x30e5);
						break; // 「ュ」
					case 0xff6e:
						buff.append((char)0x30e7);
						break; // 「ョ」
					// 五十音行（小文字）
					case 0xff67:
						buff.append((char)0x30a1);
						break; // 「ァ」
					case 0xff68:
						buff.append((char)0x30a3);
						break; // 「ィ」
					case 0xff69:
						buff.append((char)0x30a5);
						break; // 「ゥ」
					case 0xff6a:
						buff.append((char)0x30a7);
						break; // 「ェ」
					case 0xff6b:
						buff.append((char)0x30a9);
						break; // 「ォ」
					case 0xff6f:
						buff.append((char)0x30c3);
						break; // 「ッ」
					// 他
					case 0xff9e:
						buff.append((char)0x309b);
						break; // 濁点
					case 0xff9f:
						buff.append((char)0x309c);
						break; // 半濁点
					case 0xff70:
						buff.append((char)0x30fc);
						break; // 「ー」
					case 0xff65:
						buff.append((char)0x30fb);
						break; // 「・」
					// Any char above 0xff64 with no case here, such as 0xffe5, is kept unchanged.
					default:
						buff.append(c);
						break;
					}
				}
			}
		}
		
		return buff.toString();
	}
	
	/**
	 * すべての ASCII 文字を JISX0201 準拠に従い、全角文字列を半角文字列へ変換します。<br/>
	 * 変換対象は、英数字、記号、カタカナです。<br/>
	 * <br/>
	 * 変換処理における特徴的処理は以下の通りです。<br/>
	 * ・通常の ASCII・全角文字の区切り文字・記号は通常通り半角へ<br/>
	 * ・全角空白は半角空白へ<br/>
	 * ・全角 JIS「￥」は半角 JIS「¥」へ <br/>
	 * ・全角クォーテーション「”」はダブルクォーテーション'"'へ<br/>
	 * ・全角クォーテーション「’」はシングルクォーテーション"'"へ<br/>
	 * <br/>
	 * 濁点・半濁点付きの全角カタカナは半角カタカナと半角の濁点・半濁点の2文字へ<br/>
	 * ※全角カタカナのガ -> 半角カタカナのカ + 半角カタカナの濁点<br/>
	 * <br/>
	 * @param src 文字列
	 * @return 半角文字列
	 */
	public static String convertFullToHalf(String src) {
		// Same delegation as the half-to-full overload, with every category on.
		return convertFullToHalf(src, true, true, true, true);
	}
	
	/**
	 * 全角文字列を半角文字列へ変換します。対象として、英数字、記号、カタカナを指定可能です。<br/>
	 * （各パラメータでそれぞれの対象・非対象を切替可）。<br/>
	 * <br/>
	 * デフォルトの変換処理における特徴的処理は以下の通りです。<br/>
	 * ・通常の ASCII・全角文字の区切り文字・記号は通常通り半角へ<br/>
	 * ・全角空白は半角空白へ<br/>
	 * ・全角 JIS「￥」は半角 JIS「¥」へ <br/>
	 * ・全角クォーテーション「”」はダブルクォーテーション'"'へ<br/>
	 * ・全角クォーテーション「’」はシングルクォーテーション"'"へ<br/>
	 * <br/>
	 * 濁点・半濁点付きの全角カタカナは半角カタカナと半角の濁点・半濁点の2文字へ<br/>
	 * ※全角カタカナのガ -> 半角カタカナのカ + 半角カタカナの濁点<br/>
	 * <br/>
	 * @param src 文字列
	 * @param convertKatakana カタカナの変換を行う場合：trueを指定（変換対象の場合）または false(非変換対象の場合)を指定
	 * @param convertDigits 数字の変換を行う場合：trueを指定（変換対象の場合）または false(非変換対象の場合)を指定
	 * @param convertAlphabets アルファベットの変換を行う場合：trueを指定（変換対象の場合）または false(非変換対象の場合)を指定
	 * @param convertSymbols 記号の変換を行う場合：trueを指定（変換対象の場合）または false(非変換対象の場合)を指定
	 * @return 半角文字列
	 */
	public static String convertFullToHalf(String src, boolean convertKatakana, boolean convertDigits, boolean convertAlphabets, boolean convertSymbols) {
		
		// Voiced katakana expand into two chars here, so the result can be longer than src; the
		// capacity is only a starting size, and StringBuilder grows as needed. A null src throws
		// NullPointerException.
		StringBuilder buff = new StringBuilder(src.length());
		
		for(int i = 0; i < src.length(); i ++) {
			
			char c = src.charAt(i);
			
			// Covers 0xff01 to 0xff5d except 0xff3c, mirroring the half-to-full ASCII range; the
			// full-width backslash 0xff3c and tilde 0xff5e are above 0x30a0, so they fall through
			// to the last branch and stay unchanged.
			if(c >= 0xff01 && c <= 0xff5d && c != 0xff3c) { // ASCII文字
				
				// Uses the same digit, upper-case, lower-case and symbol split as the other
				// direction, shifted into the full-width block; a char whose flag is off is
				// appended as is.
				if(convertDigits == false || convertAlphabets == false || convertSymbols == false) {
					
					if(c >= 0xff10 && c <= 0xff19) { // 数字
						
						if(convertDigits == false) {
							buff.append(c);
							continue;
						}
					} else if(c >= 0xff21 && c <= 0xff3a) { // 大文字
						
						if(convertAlphabets == false) {
							buff.append(c);
							continue;
						}
					} else if(c >= 0xff41 && c <= 0xff5a) { // 小文字
						
						if(convertAlphabets == false) {
							buff.append(c);
							continue;
						}
					} else { // 記号
						
						if(convertSymbols == false) {
							buff.append(c);
							continue;
						}
					}
				}
				
				// Inverse of the half-to-full offset; for example 'Ａ' 0xFF21 - 0xFEE0 = 0x41 'A'.
				// The full-width quote 0xff02 also comes here and becomes ASCII 0x22.
				buff.append((char)(c - 65248));
			} else if(c <= 0x30a0) { // IBM機種依存文字とJIS拡張文字コード
				
				// The spacing marks are governed by convertKatakana, matching the other direction,
				// where 0xff9e and 0xff9f sit in the katakana branch.
				if(c == 0x309b || c == 0x309c) { // 濁点,半濁点
					
					if(convertKatakana == false) {
						buff.append(c);
					} else {
						switch(c) {
						case 0x309b:
							buff.append((char)0xff9e);
							break; // 濁点
						case 0x309c:
							buff.append((char)0xff9f);
							break; // 半濁点
						}
					}
				} else {
                    // Everything else in this range follows convertSymbols; with it false, even
                    // the ideographic space is kept.
                    if(convertSymbols == false) {
                            buff.append(c);
                    } else {
                        switch (c) {
                            case 0x3000:
                                    buff.append((char)0x20);
                                    break; // 「　」
                            // Left and right quotes map to the same ASCII char, so converting back
                            // with convertHalfToFull always yields the right-hand forms ’ and ”.
                            case 0x2018:
                                    buff.append((char)0x27);
                                    break; // 「‘」
                            case 0x2019:
                                    buff.append((char)0x27);
                                    break; // 「’」
                            case 0x201c:
                                    buff.append((char)0x22);
                                    break; // 「“」
                            case 0x201d:
                                    buff.append((char)0x22);
                                    break; // 「”」
                            // Corner brackets, 、 and 。 become the half-width forms 0xff61 to
                            // 0xff64, which are exactly the chars the other direction converts
                            // back under its symbol flag.
                            case 0x300c:
                                    buff.append((char)0xff62);
                                    break; // 「「」」
                            case 0x300d:
                                    buff.append((char)0xff63);
                                    break; // 「」」」
                            case 0x3001:
                                    buff.append((char)0xff64);
                                    break; // 「、」
                            case 0x3002:
                                    buff.append((char)0xff61);
                                    break; // 「。」
                            default:
                                    buff.append(c);
                                    break;
                        }
                    }
				}
			} else { // カタカナ等
				if (convertKatakana == false) {
					// 0xffe5 lands in this branch, so it is checked here as well; its conversion
					// to 0xa5 depends only on convertSymbols, even when katakana conversion is
					// off.
					if(c == 0xffe5) {
						if(convertSymbols == false ) {
							buff.append(c);
					    } else {
							buff.append((char)0xa5);
					    }
					} else {
						buff.append(c);
					}
				} else {
					switch(c) {
					// 撥音（はつおん）
					case 0x30f3:
						buff.append((char)0xff9d);
						break; // 「ン」
					// 五十音行（半濁音）
					case 0x30d0:
						// Voiced and semi-voiced katakana expand into a base char plus a mark; for
						// example バ 0x30d0 becomes 0xff8a 0xff9e, which convertHalfToFull merges
						// back into 0x30d0.
						buff.append("\uff8a\uff9e");
						break; // 「バ」
					case 0x30d1:
						buff.append("\uff8a\uff9f");
						break; // 「パ」
					case 0x30cf:
						buff.append((char)0xff8a);
						break; // 「ハ」
					case 0x30d3:
						buff.append("\uff8b\uff9e");
						break; // 「ビ」
					case 0x30d4:
						buff.append("\uff8b\uff9f");
						break; // 「ピ」
					case 0x30d2:
						buff.append((char)0xff8b);
						break; // 「ヒ」
					case 0x30d6:
						buff.append("\uff8c\uff9e");
						break; // 「ブ」
					case 0x30d7:
						buff.append("\uff8c\uff9f");
						break; // 「プ」
					case 0x30d5:
						buff.append((char)0xff8c);
						break; // 「フ」
					case 0x30d9:
						buff.append("\uff8d\uff9e");
						break; // 「ベ」
					case 0x30da:
						buff.append("\uff8d\uff9f");
						break; // 「ペ」
					case 0x30d8:
						buff.append((char)0xff8d);
						break; // 「ヘ」
					case 0x30dc:
						buff.append("\uff8e\uff9e");
						break; // 「ボ」
					case 0x30dd:
						buff.append("\uff8e\uff9f");
						break; // 「ポ」
					case 0x30db:
						buff.append((char)0xff8e);
						break; // 「ホ」
					// 五十音行
					case 0x30a2:
						buff.append((char)0xff71);
						break; // 「ア」
					case 0x30a4:
						buff.append((char)0xff72);
						break; // 「イ」
					case 0x30f4:
						buff.append("\uff73\uff9e");
						break; // 「ヴ」
					case 0x30a6:
						buff.append((char)0xff73);
						break; // 「ウ」
					case 0x30a8:
						buff.append((char)0xff74);
						break; // 「エ」
					case 0x30aa:
						buff.append((char)0xff75);
						break; // 「オ」
					case 0x30ac:
						buff.append("\uff76\uff9e");
						break; // 「ガ」
					case 0x30ab:
						buff.append((char)0xff76);
						break; // 「カ」
					case 0x30ae:
						buff.append("\uff77\uff9e");
						break; // 「ギ」
					case 0x30ad:
						buff.append((char)0xff77);
						break; // 「キ」
					case 0x30b0:
						buff.append("\uff78\uff9e");
						break; // 「グ」
					case 0x30af:
						buff.append((char)0xff78);
						break; // 「ク」
					case 0x30b2:
						buff.append("\uff79\uff9e");
						break; // 「ゲ」
					case 0x30b1:
						buff.append((char)0xff79);
						break; // 「ケ」
					case 0x30b4:
						buff.append("\uff7a\uff9e");
						break; // 「ゴ」
					case 0x30b3:
						buff.append((char)0xff7a);
						break; // 「コ」
					case 0x30b6:
						buff.append("\uff7b\uff9e");
						break; // 「ザ」
					case 0x30b5:
						buff.append((char)0xff7b);
						break; // 「サ」
					case 0x30b8:
						buff.append("\uff7c\uff9e");
						break; // 「ジ」
					case 0x30b7:
						buff.append((char)0xff7c);
						break; // 「シ」
					case 0x30ba:
						buff.append("\uff7d\uff9e");
						break; // 「ズ」
					case 0x30b9:
						buff.append((char)0xff7d);
						break; // 「ス」
					case 0x30bc:
						buff.append("\uff7e\uff9e");
						break; // 「ゼ」
					case 0x30bb:
						buff.append((char)0xff7e);
						break; // 「セ」
					case 0x30be:
						buff.append("\uff7f\uff9e");
						break; // 「ゾ」
					case 0x30bd:
						buff.append((char)0xff7f);
						break; // 「ソ」
					case 0x30c0:
						buff.append("\uff80\uff9e");
						break; // 「ダ」
					case 0x30bf:
						buff.append((char)0xff80);
						break; // 「タ」
					case 0x30c2:
						buff.append("\uff81\uff9e");
						break; // 「ヂ」
					case 0x30c1:
						buff.append((char)0xff81);
						break; // 「チ」
					case 0x30c7:
						buff.append("\uff83\uff9e");
						break; // 「デ」
					case 0x30c6:
						buff.append((char)0xff83);
						break; // 「テ」
					case 0x30c9:
						buff.append("\uff84\uff9e");
						break; // 「ド」
					case 0x30c8:
						buff.append((char)0xff84);
						break; // 「ト」
					case 0x30c5:
						buff.append("\uff82\uff9e");
						break; // 「ヅ」
					case 0x30c4:
						buff.append((char)0xff82);
						break; // 「ツ」
					case 0x30ca:
						buff.append((char)0xff85);
						break; // 「ナ」
					case 0x30cb:
						buff.append((char)0xff86);
						break; // 「ニ」
					case 0x30cc:
						buff.append((char)0xff87);
						break; // 「ヌ」
					case 0x30cd:
						buff.append((char)0xff88);
						break; // 「ネ」
					case 0x30ce:
						buff.append((char)0xff89);
						break; // 「ノ」
					case 0x30de:
						buff.append((char)0xff8f);
						break; // 「マ」
					case 0x30df:
						buff.append((char)0xff90);
						break; // 「ミ」
					case 0x30e0:
						buff.append((char)0xff91);
						break; // 「ム」
					case 0x30e1:
						buff.append((char)0xff92);
						break; // 「メ」
					case 0x30e2:
						buff.append((char)0xff93);
						break; // 「モ」
					case 0x30e4:
						buff.append((char)0xff94);
						break; // 「ヤ」
					case 0x30e6:
						buff.append((char)0xff95);
						break; // 「ユ」
					case 0x30e8:
						buff.append((char)0xff96);
						break; // 「ヨ」
					case 0x30e9:
						buff.append((char)0xff97);
						break; // 「ラ」
					case 0x30ea:
						buff.append((char)0xff98);
						break; // 「リ」
					case 0x30eb:
						buff.append((char)0xff99);
						break; // 「ル」
					case 0x30ec:
						buff.append((char)0xff9a);
						break; // 「レ」
					case 0x30ed:
						buff.append((char)0xff9b);
						break; // 「ロ」
					case 0x30ef:
						buff.append((char)0xff9c);
						break; // 「ワ」
					case 0x30f2:
						buff.append((char)0xff66);
						break; // 「ヲ」
					// 拗音（Sキャラクタ＋小文字）
					case 0x30e3:
						buff.append((char)0xff6c);
						break; // 「ャ」
					case 0x30e5:
						buff.append((char)0xff6d);
						break; // 「ュ」
					case 0x30e7:
						buff.append((char)0xff6e);
						break; // 「ョ」
					// 五十音行（小文字）
					case 0x30a1:
						buff.append((char)0xff67);
						break; // 「ァ」
					case 0x30a3:
						buff.append((char)0xff68);
						break; // 「ィ」
					case 0x30a5:
						buff.append((char)0xff69);
						break; // 「ゥ」
					case 0x30a7:
						buff.append((char)0xff6a);
						break; // 「ェ」
					case 0x30a9:
						buff.append((char)0xff6b);
						break; // 「ォ」
					case 0x30c3:
						buff.append((char)0xff6f);
						break; // 「ッ」
					// 他
					case 0x30fc:
						buff.append((char)0xff70);
						break; // 「ー」
					case 0x30fb:
						buff.append((char)0xff65);
						break; // 「・」
					// Same yen handling as the convertKatakana-false path, so the result for
					// 0xffe5 does not depend on convertKatakana.
					case 0xffe5:
						if(convertSymbols == false ) {
							buff.append(c);
					    } else {
							buff.append((char)0xa5);
					    }
						break; // 「￥」
					// Kanji, katakana with no case above, and chars such as 0xff3c and 0xff5e are
					// appended unchanged.
					default:
						buff.append(c);
						break;
					}
				}
			}
		}
		
		// Returns a new string; the input is not modified.
		return buff.toString();
	}
}
