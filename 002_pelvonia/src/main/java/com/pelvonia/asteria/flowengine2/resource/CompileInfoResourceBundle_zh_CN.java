/*
 * Supplies the Simplified Chinese (zh_CN) texts for the flow engine's compile and convert info
 * messages, as a ListResourceBundle whose keys are message numbers written as decimal strings,
 * such as "1001". ResourceBundle.getBundle picks this class by its _zh_CN suffix when that locale
 * is asked for, and a lookup with getString or getObject then uses the number string as the key.
 * Numbers fall in bands that the section comments mark: conversion, compile progress,
 * execution-order checks, warnings from 1001, errors from 2001, schema, mapping, stored procedure,
 * function, checkpoint and licence messages. Values are templates with numbered placeholders %1 to
 * %3, which the caller fills in; the bundle does not replace them.
 */
package com.pelvonia.asteria.flowengine2.resource;

import java.util.ListResourceBundle;

/**
 * Compile/Convert INFO resource bundle
 */

public class CompileInfoResourceBundle_zh_CN extends ListResourceBundle {

	/**
	 * @return Object[][]
	 */
	@Override
	public Object[][] getContents() {
		// Hands back the shared static table itself. ListResourceBundle calls getContents the
		// first time a key is looked up, then copies each key and value pair into its own map, so
		// later lookups use that map and not this array. Each inner array must be exactly a String
		// key followed by its value. Keys must match the caller's number exactly:
		// Integer.toString(1001) gives "1001", so a lookup with "01001" or an int fails with
		// MissingResourceException, unless the search can fall back to a parent bundle that has
		// that key.
		return contents;
	}

	/** resources */

 	final static Object[][] contents = {

	//
	// 変換関連
	//

	// プロジェクトを変換します
	{	Integer.toString(1),
		"\u9879\u76ee\u5df2\u8f6c\u6362\u3002 : %1 > %2"
	},
	// 変換ファイルを読み込みます
	{	Integer.toString(2),
		"\u8bfb\u53d6\u8f6c\u6362\u6587\u4ef6 : %1"
	},
	// 変換ファイルを読み込みました
	{	Integer.toString(3),
		"\u5df2\u8bfb\u53d6\u8f6c\u6362\u6587\u4ef6\u3002 : %1ms"
	},
	// 変換を開始します
	{	Integer.toString(4),
		"\u5f00\u59cb\u8f6c\u6362\u3002"
	},
	// 変換が終了しました
	{	Integer.toString(5),
		"\u8f6c\u6362\u7ed3\u675f\u3002 : %1ms"
	},

	//
	// Project/Element単位のコンパイル関連
	//

	// コンパイル開始
	{	Integer.toString(11),
		"\u5f00\u59cb\u7f16\u8bd1\u9879\u76ee: %1.%2"
	},
	// コンパイル終了
	{	Integer.toString(12),
		"\u9879\u76ee\u7f16\u8bd1\u5df2\u7ed3\u675f : [%1][%2ms]"
	},
	// フローのコンパイル開始
	{	Integer.toString(21),
		"\u5f00\u59cb\u7f16\u8bd1Flow\u3002 : %1"
	},
	// フローのコンパイル終了
	{	Integer.toString(22),
		"Flow\u7f16\u8bd1\u5df2\u7ed3\u675f : [%1][%2ms]"
	},
	//23 不要コンポーネントの抹消処理開始
	{	Integer.toString(23),
		"\u5f00\u59cb\u5220\u9664\u4e0d\u9700\u8981\u7684\u7ec4\u4ef6 : [All components=%1][All links=%2]"
	},
	//24 不要コンポーネントの抹消処理終了
	{	Integer.toString(24),
		"\u5df2\u5220\u9664\u4e0d\u9700\u8981\u7684\u7ec4\u4ef6 : [Delete components=%1][Delete links=%2][%3ms]"
	},
	//25 不要な接続を削除
	{	Integer.toString(25),
		"\u5df2\u5220\u9664\u8fde\u7ebf : %1"
	},
	//31 コンポーネントのコンパイル開始
	{	Integer.toString(31),
		"\u5f00\u59cb\u7f16\u8bd1\u7ec4\u4ef6 : %1"
	},
	//32 コンポーネントのコンパイル終了
	{	Integer.toString(32),
		"\u5df2\u7ed3\u675f\u7f16\u8bd1\u7ec4\u4ef6 : [%1][%2ms]"
	},

	//
	// コンポーネント実行順序関連
	//

	// 101 : 実行順序制御開始
	{	Integer.toString(101),
		"\u5f00\u59cb\u68c0\u67e5\u8fd0\u884c\u987a\u5e8f : %1"
	},
	// 102 : 実行順序制御
	{	Integer.toString(102),
		"\u68c0\u67e5\u8fd0\u884c\u987a\u5e8f\uff08\u8fd0\u884c\uff09 : %1"
	},
	// 103 : 実行順序制御
	{	Integer.toString(103),
		"\u68c0\u67e5\u8fd0\u884c\u987a\u5e8f(Branch) : %1.%2"
	},
	// 104 : 実行順序制御終了
	{	Integer.toString(104),
		"\u68c0\u67e5\u8fd0\u884c\u987a\u5e8f\uff08\u7ed3\u675f\uff09 : %1"
	},


	//
	// フロー解析関係の情報メッセージ
	//

	//901 要素情報
	{	Integer.toString(901),
		"\u5143\u7d20\u4fe1\u606f : %1"
	},
	//902 プロパティテーブル表現変換済み
	{	Integer.toString(902),
		"\u5df2\u8f6c\u6362\u5c5e\u6027\u8868\u8fbe\u5f0f : %1"
	},

	// -------------------------------------------------
	// 未知の項目
	// -------------------------------------------------
	//1001 未知の要素警告
	{	Integer.toString(1001),
		"\u5ffd\u7565\u672a\u77e5\u5143\u7d20 : %1"
	},
	//1002 定義名称の重複(同種)
	{	Integer.toString(1002),
		"\u540d\u79f0\u5b9a\u4e49\u91cd\u590d : [Name=%1/%2]"
	},
	// 未知のプロパティ
	{	Integer.toString(1003),
		"\u672a\u77e5\u5c5e\u6027 : %1.%2"
	},
	// 未設定のプロパティ
	{	Integer.toString(1004),
		"\u672a\u8bbe\u7f6e\u5fc5\u8981\u5c5e\u6027 : %1"
	},
	// 定義重複
	{	Integer.toString(1005),
		"\u5c5e\u6027\u5b9a\u4e49\u91cd\u590d : %1"
	},
	//1006 属性値が不正である
	{	Integer.toString(1006),
		"\u5c5e\u6027\u503c\u65e0\u6548 : [Name=%1][Value=%2]"
	},
	//1007
	{	Integer.toString(1007),
		"[%1 - %2] %3"
	},
	//1008 参照しているFlowがコンパイルされない
	{	Integer.toString(1008),
		"\u5f15\u7528\u7684\u5b50Flow\u6ca1\u6709\u88ab\u7f16\u8bd1 : %1"
	},
	//1009 並列サブフローで実行するFlowが正しくコンパイルされない
	{	Integer.toString(1009),
		"\u88ab\u9009\u4e2d\u7528\u5e73\u884c\u5b50Flow\u7ec4\u4ef6\u8fd0\u884c\u7684Flow\u6ca1\u6709\u5b8c\u6210\u7f16\u8bd1 : %1"
	},
	//1010 フローがループの参照
	{	Integer.toString(1010),
		"\u6d41\u7a0b\u4e3a\u5faa\u73af\u53c2\u8003 : %1"
	},
	// フロー全コンパイル警告
	{	Integer.toString(1021),
		"Flow\u7f16\u8bd1\u5931\u8d25 : %1"
	},
	// 未接続コンポーネントの無視
	{	Integer.toString(1022),
		"\u5ffd\u7565\u672a\u8fde\u63a5\u7684\u7ec4\u4ef6 : %1"
	},
	// 未接続の出力State
	{	Integer.toString(1023),
		"\u7ec4\u4ef6\u4e2d\u6709\u672a\u8fde\u63a5\u7684\u8f93\u51faState : %1"
	},
	// 接続点が見つからない
	{	Integer.toString(1031),
		"\u627e\u4e0d\u5230\u5c5e\u6027 : [Target=%1][Property=%2]"
	},
	// サポート外のプロパティ
	{	Integer.toString(1032),
		"\u4e0d\u53d7\u652f\u6301\u7684\u5c5e\u6027 : %1"
	},
	// 接続の無いMappingを無視
	{	Integer.toString(1041),
		"\u5ffd\u7565\u672a\u8fde\u63a5\u6620\u5c04\u51fd\u6570 : %1"
	},
	//1042 関数コンパイル警告
	{	Integer.toString(1042),
		"\u51fd\u6570\u7f16\u8bd1\u8b66\u544a : [%1] %2"
	},
	// 接続された未定義要素の無視
	{	Integer.toString(1043),
		"\u5ffd\u7565\u8fde\u63a5\u5230UnknownItem\u7684\u8fde\u7ebf : %1"
	},
	//1051 プロパティに設定不正
	{	Integer.toString(1051),
		"\u5c5e\u6027\u8868\u8fbe\u5f0f\u65e0\u6548 : [Component=%1][Property=%2][Value=%3]"
	},
	//1052 属性式使用禁止
	{	Integer.toString(1052),
		"\u8be5\u5c5e\u6027\u4e2d\u65e0\u6cd5\u4f7f\u7528\u5c5e\u6027\u8868\u8fbe\u5f0f : [Component=%1][Property=%2]"
	},
	//1101 LoopWarning
	{	Integer.toString(1101),
		"\u8fd0\u884c\u987a\u5e8f\u786e\u8ba4(LoopWarning) : %1"
	},
	//1102 Abort
	{	Integer.toString(1102),
		"\u8fd0\u884c\u987a\u5e8f\u786e\u8ba4(Abort) : %1"
	},
	//1103 非推奨コンポーネント
	{	Integer.toString(1103),
		"\u7ec4\u4ef6\u201c%1\u201d\u4e0d\u5efa\u8bae\u4f7f\u7528\u3002\u8bf7\u4f7f\u7528\u201c%2\u201d : %3"
	},
	//1104 非推奨関数
	{	Integer.toString(1104),
		"\u6620\u5c04\u51fd\u6570\u201c%1\u201d\u4e0d\u5efa\u8bae\u4f7f\u7528\u3002\u8bf7\u4f7f\u7528\u201c%2\u201d : %3"
	},
	//1105 出力状態が不確定
	{	Integer.toString(1105),
		"\u6709\u65f6'%1'\u7684\u8f93\u51fa\u503c\u4e0d\u786e\u5b9a: \u8f93\u51fa%2"
	},
	//1106 動作保障できないコンポーネント
	{	Integer.toString(1106),
		"\u65e0\u6cd5\u4fdd\u8bc1\u8be5\u7ec4\u4ef6\u6b63\u5e38\u8fd0\u884c\u3002\u9884\u8ba1\u5c06\u5728\u4e4b\u540e\u7684\u7248\u672c\u4e2d\u5220\u9664\u8be5\u7ec4\u4ef6\u3002\u4e0d\u63a8\u8350\u4f7f\u7528\u3002 : %1"
	},
	//1107 動作保障できないMapping
	{	Integer.toString(1107),
		"\u65e0\u6cd5\u4fdd\u8bc1\u8be5\u5e94\u8bbe\u51fd\u6570\u6b63\u5e38\u8fd0\u884c\u3002\u9884\u8ba1\u5c06\u5728\u4e4b\u540e\u7684\u7248\u672c\u4e2d\u5220\u9664\u8be5\u6620\u5c04\u7ec4\u4ef6\u3002\u4e0d\u63a8\u8350\u4f7f\u7528\u3002 : %1"
	},

	// -------------------------------------------------
	// 変換情報
	//	コンバート時に使用する
	// -------------------------------------------------
	// プロジェクトではない
	{	Integer.toString(2001),
		"\u975eFlow\u9879\u76ee : %1"
	},
	// プロジェクトのバージョンが異なる
	{	Integer.toString(2002),
		"\u9879\u76ee\u7684\u7248\u672c\u4e0d\u540c : %1"
	},
	// 変換ファイルの読み込みに失敗
	{	Integer.toString(2003),
		"\u8bfb\u53d6\u8f6c\u6362\u6587\u4ef6\u5931\u8d25 : %1"
	},
	// 変換ファイルの変換に失敗
	{	Integer.toString(2004),
		"\u8f6c\u6362\u6587\u4ef6\u5931\u8d25 : %1"
	},
	// プロジェクト名が不一致
	{	Integer.toString(2005),
		"\u9879\u76ee\u540d\u4e0d\u5339\u914d : [%1][%2]"
	},

	// -------------------------------------------------
	// コンパイル
	// コンパイル時に使用する
	// -------------------------------------------------
	// ユーザーが見つからない
	{	Integer.toString(2006),
		"\u83b7\u53d6\u7528\u6237\u5931\u8d25 : %1"
	},
	// コンポーネントコンパイル失敗
	{	Integer.toString(2007),
		"\u7f16\u8bd1\u7ec4\u4ef6\u5931\u8d25 : %1"
	},
	//2008 コンパイルエラーを検出
	{	Integer.toString(2008),
		"\u5df2\u68c0\u6d4b\u51fa\u7f16\u8bd1\u9519\u8bef : %1"
	},
	//2009 フローが定義されていない
	{	Integer.toString(2009),
		"\u9879\u76ee\u4e2d\u65e0Flow"
	},
	//2010 リンクが見つからない
	{	Integer.toString(2010),
		"\u627e\u4e0d\u5230\u8fde\u63a5 : [Property=%1][Value=%2]"
	},
	//2011 必須属性不足
	{	Integer.toString(2011),
		"\u627e\u4e0d\u5230\u5fc5\u8981\u5c5e\u6027 : %1/@%2"
	},
	//2012 未知のデータ型
	{	Integer.toString(2012),
		"\u672a\u77e5\u6570\u636e\u7c7b\u578b : [Name=%1.%2][Type=%3]"
	},
	//2013 属性値の型が不正
	{	Integer.toString(2013),
		"\u5c5e\u6027\u503c\u7c7b\u578b\u9519\u8bef : %1.%2 : %3"
	},
	//2014 Default値設定不正
	{	Integer.toString(2014),
		"\u9ed8\u8ba4\u503c\u65e0\u6548 : [Name=%1][Value=%2]"
	},
	//2015 名前の重複
	{	Integer.toString(2015),
		"\u540d\u79f0\u5b9a\u4e49\u91cd\u590d : [Name=%1/%2]"
	},
	//2016 コンポーネント未登録
	{	Integer.toString(2016),
		"\u7ec4\u4ef6\u672a\u767b\u5f55 : [Name=%1][Class=%2]"
	},
	//2017 コネクションがつながっていない
	{	Integer.toString(2017),
		"\u8fde\u7ebf\u6ca1\u6709\u8fde\u63a5\u5230\u7ec4\u4ef6 : %1"
	},
	//2018 要素が多すぎる
	{	Integer.toString(2018),
		"\u5143\u7d20\u8fc7\u591a : [Target=%1][Element=%2]"
	},
	//2019 接続先Componentが見つからない
	{	Integer.toString(2019),
		"\u627e\u4e0d\u5230\u6240\u8981\u8fde\u63a5\u7684\u7ec4\u4ef6 : [Link=%1][Component=%2]"
	},
	//2020 対になる出力点がない
	{	Integer.toString(2020),
		"\u7ec4\u4ef6\u4e2d\u627e\u4e0d\u5230\u5bf9\u5e94State\u7684\u8f93\u51fa\u70b9 : [Component=%1][State=%2]"
	},
	//2021 接続点が見つからない
	{	Integer.toString(2021),
		"\u7ec4\u4ef6\u4e2d\u627e\u4e0d\u5230\u5b50\u8fde\u63a5\u70b9 : [Component=%1][Connector=%2]"
	},
	//2022 コンパイル要素がFlow要素ではない
	{	Integer.toString(2022),
		"\u7f16\u8bd1\u5143\u7d20\u4e0d\u662fFlow\u5143\u7d20 : %1"
	},
	//2023 流れの種類が異なる接続点の接続
	{	Integer.toString(2023),
		"\u6d41\u7c7b\u578b\u4e0d\u540c\u7684\u8fde\u63a5\u70b9\u88ab\u8fde\u63a5 : [Link=%1][In=%2][Out=%3]"
	},
	//2024 開始Component数が多すぎる
	{	Integer.toString(2024),
		"\u5f00\u59cb\u7ec4\u4ef6\u8fc7\u591a : [%1][%2]"
	},
	//2025 Connection数が多すぎる
	{	Integer.toString(2025),
		"\u8fde\u7ebf\u8fc7\u591a : %1"
	},
	//2026 コンパイル要素がコンポーネント要素ではない
	{	Integer.toString(2026),
		"\u7f16\u8bd1\u5143\u7d20\u975e\u7ec4\u4ef6\u5143\u7d20 : %1"
	},
	//2027 コンポーネント登録名とエレメントが異なる
	{	Integer.toString(2027),
		"\u7ec4\u4ef6\u6ce8\u518c\u540d\u548c\u7f16\u8bd1\u5143\u7d20\u4e0d\u540c : [Component=%1][Element=%2]"
	},
	//2028 コンポーネント名とエレメントが異なる
	{	Integer.toString(2028),
		"\u7ec4\u4ef6\u540d\u548c\u7f16\u8bd1\u5143\u7d20\u4e0d\u540c : [Component=%1][Element=%2]"
	},
	//2029 Propertyのタイプが分からない
	{	Integer.toString(2029),
		"\u672a\u77e5\u7684\u5c5e\u6027\u7c7b\u578b : [Property=%1][Type=%2]"
	},
	//2030 コンポーネントのコネクション途切れ
	{	Integer.toString(2030),
		"\u7ec4\u4ef6\u8fde\u7ebf\u4e2d\u65ad : %1"
	},
	//2031 終了コンポーネントがない
	{	Integer.toString(2031),
		"\u627e\u4e0d\u5230\u7ed3\u675f\u7ec4\u4ef6 : %1"
	},
	//2032 流れの種類が不正
	{	Integer.toString(2032),
		"\u9519\u8bef\u7684\u6d41\u7c7b\u578b : %1"
	},
	//2033 サポート外のプロパティ
	{	Integer.toString(2033),
		"\u4e0d\u53d7\u652f\u6301\u7684\u5c5e\u6027 : %1"
	},
	//2034 サポート外のプロパティ値
	{	Integer.toString(2034),
		"\u4e0d\u652f\u6301\u7684\u5c5e\u6027\u503c : [Property=%1][Value=%2]"
	},
	//2035 プロパティ値が不正
	{	Integer.toString(2035),
		"The property value is invalid : [Property=%1][%2]"
	},
	//2036 ストリームがサポートしないフィールド
	{	Integer.toString(2036),
		"\u8be5\u6d41\u4e0d\u652f\u6301\u5b57\u6bb5 : %1"
	},
	//2037 フィールド定義のコンパイルエラー
	{	Integer.toString(2037),
		"\u7f16\u8bd1\u5b57\u6bb5\u5b9a\u4e49\u5931\u8d25"
	},
	//2038 数値パースエラー
	{	Integer.toString(2038),
		"\u65e0\u6cd5\u5c06\u5c5e\u6027\u503c\u8f6c\u6362\u6210\u6570\u5b57 : [Name=%1][Value=%2]"
	},
	//2039 名称定義エラー
	{	Integer.toString(2039),
		"\u9519\u8bef\u7684\u540d\u79f0 : %1"
	},
	//2040 未知の型
	{	Integer.toString(2040),
		"\u672a\u77e5\u7684\u6570\u636e\u7c7b\u578b : [Name=%1][Type=%2]"
	},
	//2041 未対応の型
	{	Integer.toString(2041),
		"\u8be5\u6d41\u4e0d\u652f\u6301\u7684\u6570\u636e\u7c7b\u578b : %1"
	},
	//2042 Connectionが重複定義されている
	{	Integer.toString(2042),
		"\u8fde\u7ebf\u5b9a\u4e49\u91cd\u590d : %1"
	},
	//2043 定義が循環している
	{	Integer.toString(2043),
		"\u8fde\u7ebf\u7684\u5b9a\u4e49\u6b63\u5728\u5faa\u73af : %1"
	},
	//2044 Flow名称無効
	{	Integer.toString(2044),
		"Flow\u540d\u65e0\u6548 : [Name=%1][Value=%2]"
	},
	//2045 Flow無し
	{	Integer.toString(2045),
		"Flow\u6ca1\u6709\u53ef\u8fd0\u884c\u7684\u8def\u5f84 : %1"
	},
	//2046 Flow内コンポーネント呼び出しが循環している
	{	Integer.toString(2046),
		"\u7ec4\u4ef6\u8c03\u7528\u6b63\u5728\u5faa\u73af : %1"
	},
	//2047 流れの種類が無効
	{	Integer.toString(2047),
		"\u6d41\u7c7b\u578b\u65e0\u6548 : [\u8bf7\u6c42=%1][\u51fa\u73b0=%2]"
	},
	//2048 FixedLength時の区切り長さ設定不正
	{	Integer.toString(2048),
		"\u5982\u679c\u8bb0\u5f55\u5206\u9694\u4e3a\u8bb0\u5f55\u957f\u5ea6\uff0c\u90a3\u4e48\u9700\u8981\u8bb0\u5f55\u957f\u5ea6\u3002"
	},
	//2049 サポートされないシステム変数
	{	Integer.toString(2049),
		"\u4e0d\u652f\u6301\u7684\u7cfb\u7edf\u53d8\u91cf : %1"
	},
	//2050
	{	Integer.toString(2050),
		"[%1 - %2] %3"
	},
	//2051 参照しているFlowがない
	{	Integer.toString(2051),
		"\u4e0d\u5b58\u5728\u88ab\u5f15\u7528\u7684Flow: [Flow=%1][Property=%2][SubFlow=%3]"
	},
	//2052 サブフローコンポーネントの属性が見つからない
	{	Integer.toString(2052),
		"\u627e\u4e0d\u5230\u5b50Flow\u7ec4\u4ef6\u7684\u5c5e\u6027 : [Flow=%1][Component=%2][Property=%3]"
	},
	//2053 ログ設定が見つからない
	{	Integer.toString(2053),
		"\u627e\u4e0d\u5230\u65e5\u5fd7\u8bbe\u7f6e : [Component=%1][Name=%2]"
	},
	//2054 インラインサブフローが閉じていない
	{	Integer.toString(2054),
		"\u5185\u8054\u5b50Flow\u5c1a\u672a\u5173\u95ed : %1"
	},
	//2055 無効な変数型
	{	Integer.toString(2055),
		"\u65e0\u6548\u53d8\u91cf\u7c7b\u578b : %1"
	},
	//2056 外部変数定義変更
	{	Integer.toString(2056),
		"External variable definition has been changed : %1"
	},
	//2057 区切り文字LF設定不正
	{	Integer.toString(2057),
		"\u6362\u884c\u5206\u9694\u7684FixedLength\u578b\u6d41\u4e0d\u652f\u6301\u8be5\u5b57\u6bb5\u7c7b\u578b : %1"
	},

	// -------------------------------------------------
	// スキーマ
	// -------------------------------------------------
	{	Integer.toString(2101),
		"\u547d\u540d\u7a7a\u95f4\u524d\u7f00\u91cd\u590d : %1"
	},
	{	Integer.toString(2102),
		"\u547d\u540d\u7a7a\u95f4URI\u91cd\u590d : %1"
	},
	{	Integer.toString(2103),
		"\u5c5e\u6027\u5b9a\u4e49\u91cd\u590d : %1"
	},
	{	Integer.toString(2104),
		"\u5e26\u7d22\u5f15\u7684\u5143\u7d20\u5b9a\u4e49\u91cd\u590d : %1"
	},
	{	Integer.toString(2105),
		"\u6b63\u5728\u4f7f\u7528\u7684\u547d\u540d\u7a7a\u95f4\u524d\u7f00\u5c1a\u672a\u88ab\u58f0\u660e : %1"
	},
	{	Integer.toString(2106),
		"\u8282\u70b9\u7c7b\u578b\u9519\u8bef : %1"
	},
	{	Integer.toString(2107),
		"\u5b9a\u4e49\u591a\u4e2a\u6587\u6863\u5143\u7d20"
	},
	{	Integer.toString(2108),
		"\u6587\u6863\u5143\u7d20\u91cd\u590d\u3002"
	},
	{	Integer.toString(2109),
		"\u6587\u6863\u5143\u7d20\u4e0d\u662f\u5c5e\u6027"
	},
	{	Integer.toString(2110),
		"\u5c5e\u6027\u5b9a\u4e49\u65e0\u6cd5Repeat  : %1"
	},
	{	Integer.toString(2111),
		"\u5c5e\u6027\u4e2d\u4e0d\u80fd\u6709\u5b50\u8282\u70b9 : %1"
	},

	// -------------------------------------------------
	// Mapping
	// -------------------------------------------------
	// 未登録Mapping
	{	Integer.toString(2201),
		"\u6620\u5c04\u51fd\u6570\u672a\u6ce8\u518c : %1"
	},
	//Mappingアイテムの型が不正
	{	Integer.toString(2202),
		"\u6620\u5c04\u9879\u7684\u7c7b\u578b\u9519\u8bef : [Name=%1][type=%2]"
	},
	//属性がない
	{	Integer.toString(2203),
		"\u6620\u5c04\u9879\u6ca1\u6709\u5c5e\u6027 : %1"
	},
	//2204 マッピングの定義がない
	{	Integer.toString(2204),
		"\u4e0d\u5b58\u5728\u6620\u5c04\u5b9a\u4e49"
	},
	{	Integer.toString(2205),
		"\u8fde\u7ebf\u6570\u9519\u8bef : %1"
	},
	{	Integer.toString(2206),
		"\u8fde\u63a5\u5b9a\u4e49\u9519\u8bef : %1"
	},
	{	Integer.toString(2207),
		"\u627e\u4e0d\u5230\u6620\u5c04\u51fd\u6570 : %1"
	},
	{	Integer.toString(2208),
		"\u8fde\u63a5\u5230\u6620\u5c04\u51fd\u6570\u7684\u8fde\u63a5\u9519\u8bef : %1"
	},

	{	Integer.toString(2209),
		"\u6620\u5c04\u51fd\u6570\u6b63\u5728\u65e0\u9650\u5faa\u73af : %1"
	},

	{	Integer.toString(2210),
		"\u65e0\u6cd5\u51b3\u5b9a\u6620\u5c04\u5bf9\u8c61\u7ec4\u4ef6 : %1"
	},
	{	Integer.toString(2211),
		"\u627e\u4e0d\u5230\u6620\u5c04\u5bf9\u8c61\u5b57\u6bb5 : %1"
	},

	{	Integer.toString(2212),
		"\u8be5\u7c7b\u578b\u5c5e\u6027\u65e0\u6cd5\u6620\u5c04 : [Name=%1][Class=%2]"
	},
	{	Integer.toString(2213),
		"\u8be5\u7c7b\u578b\u7684\u9879\u65e0\u6cd5\u5728\u8be5\u4f4d\u7f6e\u4f7f\u7528 : [Name=%1][Type=%2]"
	},
	{	Integer.toString(2214),
		"\u51fd\u6570\u7f16\u8bd1\u9519\u8bef\u95a2\u6570 : [%1] %2"
	},
	{	Integer.toString(2215),
		"\u6620\u5c04\u51fd\u6570\u672a\u8bbe\u7f6e\u5fc5\u8981\u7684\u8fde\u7ebf : [%1][%2]"
	},
	//2216 条件式が不正
	{	Integer.toString(2216),
		"\u6761\u4ef6\u8868\u8fbe\u5f0f\u9519\u8bef : %1"
	},
	//2217 入力フローと出力フローの定義が違う
	{	Integer.toString(2217),
		"\u8f93\u5165/\u8f93\u51fa\u6d41\u7684\u5b9a\u4e49\u4e0d\u540c : [%1][%2]"
	},

	// -------------------------------------------------
	// ストアドプロシージャ
	// -------------------------------------------------
	{	Integer.toString(2301),
		"\u5b58\u50a8\u8fc7\u7a0b\u5b9a\u4e49\u4e86\u591a\u4e2aResultSet"
	},

	{	Integer.toString(2501),
		"\u4e0d\u662f\u51fd\u6570\u96c6 : %1"
	},
	{	Integer.toString(2502),
		"\u7f16\u8bd1\u51fd\u6570\u5931\u8d25 : %1"
	},
	//2503 関数の出力値が指定されていない
	{	Integer.toString(2503),
		"\u672a\u6307\u5b9a\u51fd\u6570\u7684\u8f93\u51fa\u503c"
	},
	{ Integer.toString(2601),
	  "\u4e8b\u52a1\u5316\u7684Flow\u4e2d\u4e0d\u80fd\u4f7f\u7528Check Point"
	},
	{ Integer.toString(2602),
	  "\u90ae\u4ef6\u76d1\u89c6Flow\u4e2d\u65e0\u6cd5\u4f7f\u7528Check Point"
	},
	{ Integer.toString(2603),
	  "CheckPoint\u7ec4\u4ef6\u4e0d\u80fd\u7528\u5728CheckPoint Flow\u4e4b\u5916\u7684\u5730\u65b9 : %1"
	},
	{ Integer.toString(2604),
	  "\u88ab\u8c03\u7528\u7684Flow\u4e2d\u65e0\u6cd5\u4f7f\u7528Check Point: [Flow=%1][Property=%2][SubFlow=%3]"
	},
	{ Integer.toString(2605),
	  "\u5e73\u884c\u5904\u7406\u4e2d\u4e0d\u80fd\u4f7f\u7528CheckPoint\u7ec4\u4ef6 : %1"
	},
	{ Integer.toString(2606),
	  "\u5faa\u73af\u5904\u7406\u4e2d\u4e0d\u80fd\u4f7f\u7528CheckPoint\u7ec4\u4ef6 : %1"
	},
	{ Integer.toString(2607),
	  "\u4e0d\u80fd\u4e3aCheckPoint\u72b6\u6001\u5c5e\u6027\u8d4b\u91cd\u590d\u7684\u503c : %1 - %2"
	},
	{ Integer.toString(2608),
	  "CheckPoint\u529f\u80fd\u672a\u6fc0\u6d3b"
	},
	{ Integer.toString(2609),
	  "\u5e73\u884c\u5b50Flow\u7ec4\u4ef6\u6307\u5b9a\u7684Flow\u4e2d\u4e0d\u80fd\u4f7f\u7528CheckPoint\u7ec4\u4ef6 : %1"
	},
	{ Integer.toString(2610),
	  "\u4e3a\u4e86\u6700\u540e\u91cd\u8bd5\u65f6\u95f4\u4e0d\u4f1a\u5ef6\u671f\u52303\u5929\u4ee5\u540e\uff0c\u8bf7\u8c03\u6574\u201c\u91cd\u8bd5\u6b21\u6570\u201d\u548c\u201c\u91cd\u8bd5\u65f6\u95f4\u95f4\u9694\uff08\u79d2\uff09\u201d\u3002"
	},

	//2701 並列サブフローで指定したフロー内の並列サブフロー
	{	Integer.toString(2701),
		"\u7528\u5e73\u884c\u5b50Flow\u7ec4\u4ef6\u6307\u5b9a\u7684Flow\u4e2d\u4e0d\u80fd\u4f7f\u7528\u5e73\u884c\u5b50Flow\u7ec4\u4ef6 : %1"
	},


	//9003 ライセンス無し
	{	Integer.toString(9003),
		"\u65e0FlowService\u4f01\u4e1a\u8bc1\u4e66\u3002"
	},
	//9004 ライセンス失効
	{	Integer.toString(9004),
		"Flow Service Standard License Not Effective"
	}
};
}
