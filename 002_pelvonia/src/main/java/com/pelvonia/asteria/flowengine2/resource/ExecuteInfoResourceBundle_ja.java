/*
 * Supplies Japanese message text for flow-execution logging and error reporting as a
 * ListResourceBundle, where each entry maps a numeric code, stored as its decimal string, to a
 * text template. The class name ends in _ja, the suffix ResourceBundle.getBundle matches for a
 * Japanese locale under the same base name. ListResourceBundle calls getContents when it first
 * needs a lookup and copies the rows into its own key map, so the static contents table is where
 * every message here comes from. Codes are grouped by range: flow start and end, connections,
 * components, transactions, recovery and parallel runs, then problem reports from 1001 upward.
 */
package com.pelvonia.asteria.flowengine2.resource;

import java.util.ListResourceBundle;

// 実行情報テーブル 日本語
public class ExecuteInfoResourceBundle_ja extends ListResourceBundle {

	/**
	 * ListResourceBundle requires this override and reads the returned rows when it builds its
	 * lookup map, so the key and value of each row become what handleGetObject and getString
	 * answer. Each row must hold the key first and the value second, and the key must be a String,
	 * because the base class casts the first element of every row to String. A code not present in
	 * the table, such as 11, falls through to the parent bundle if one is set, and getString
	 * throws MissingResourceException when no bundle in the chain has it.
	 */
	@Override
	public Object[][] getContents() {
		// Returns the one static table rather than building a new array, so every call sees the
		// same rows. A lookup for code 2001 must ask for the String "2001", because
		// Integer.toString(2001) is what sits in the key slot; getObject and getString take only a
		// String key, so passing the int 2001 directly does not compile.
		return contents;
	}

	/**
	 * Rows are key then template. In a template, %n marks the n-th value supplied for that
	 * message, counted from 1, and the template need not use them in order: code 2189 prints %2
	 * before %1, code 71 uses three values, and code 81 takes none. Worked example: for code 2
	 * with %1 = main and %2 = 150, the text reads フローの実行が終了しました: main [150ms]. Keys must stay
	 * unique, because ListResourceBundle loads rows into a hash map in array order, so a repeated
	 * key would silently replace the earlier text. Codes 8000 and 8001 carry identical text under
	 * separate keys.
	 */
	static final Object[][] contents = {

		// システム
		{Integer.toString(1),			"フローの実行を開始します: %1 %2"}
	,	{Integer.toString(2),			"フローの実行が終了しました: %1 [%2ms]"}
	,	{Integer.toString(3),			"サブフローの実行を開始します: %1"}
	,	{Integer.toString(4),			"サブフローの実行が終了しました: %1 [%2ms]"}
	,	{Integer.toString(5),			"エラー処理フローの実行を開始します: %1"}
	,	{Integer.toString(6),			"エラー処理フローの実行が終了しました: %1 [%2ms]"}

	,	{Integer.toString(7),			"サブフローとしてフローを実行します: %1"}
	,	{Integer.toString(8),			"サブフローとして実行したフローが終了しました: %1 [%2ms]"}

	,	{Integer.toString(9),			"インラインサブフローの実行を開始します: %1"}
	,	{Integer.toString(10),			"インラインサブフローの実行が終了しました: %1 [%2ms]"}

		// コネクション
	,	{Integer.toString(21),			"コネクションを初期化します: %1.%2"}
	,	{Integer.toString(22),			"コネクションの終了処理を実行します: %1.%2"}
	,	{Integer.toString(23),			"コネクションをコミットします: %1.%2"}
	,	{Integer.toString(24),			"コネクションをロールバックします: %1.%2"}
	,	{Integer.toString(25),			"コネクションをリセットします: %1.%2"}

		// コンポーネント
	,	{Integer.toString(41),			"コンポーネントを初期化します: %1"}
	,	{Integer.toString(42),			"コンポーネントを実行します: %1(%2)"}
	,	{Integer.toString(43),			"コンポーネントのループを実行します: %1(%2)"}
	,	{Integer.toString(44),			"コンポーネントをコミットします: %1"}
	,	{Integer.toString(45),			"コンポーネントをロールバックします: %1"}
	,	{Integer.toString(46),			"コンポーネントのリクエスト終了処理を実行します: %1"}
	,	{Integer.toString(47),			"コンポーネントのフロー終了処理を実行します: %1"}
	,	{Integer.toString(48),			"ExceptionHandlerを実行します: %1.%2"}
	,	{Integer.toString(49),			"トランザクションマネージャーをコミットします: %1"}
	,	{Integer.toString(50),			"トランザクションマネージャーをロールバックします: %1"}


		// フロー制御
	,	{Integer.toString(51),			"情報(%1) : %2"}
	,	{Integer.toString(52),			"デバッグ情報(%1) : %2"}
	,	{Integer.toString(53),			"デバッグ(%1) : %2"}
	,	{Integer.toString(54),			"トランザクションをスタートします: %1 : %2"}
	,	{Integer.toString(55),			"トランザクションをプリペアします: %1"}
	,	{Integer.toString(56),			"トランザクションをコミットします: %1"}
	,	{Integer.toString(57),			"トランザクションをロールバックします: %1"}

		// XMLパラメーター
	,	{Integer.toString(61),			"パラメーター情報: [Name=%1][Value=%2]"}
	,	{Integer.toString(62),			"定義外のパラメーターが無視されました: %1"}

		// リカバリーデータ
	,	{Integer.toString(71),			"リカバリーデータ : %1: %2: %3"}
	,	{Integer.toString(72),			"リカバリーデータ 成功: %1"}
	,	{Integer.toString(73),			"リカバリーできませんでしたがこのエラーは無視できます : %1"}
	,	{Integer.toString(74),			"リカバリー情報 : %1"}

		// エラー処理フロー
	,	{Integer.toString(81),			"エラー処理フローは設定されていません"}

		// パラレル実行
	,	{Integer.toString(91),			"並列実行でリクエストの実行を開始します: %1 %2"}
	,	{Integer.toString(92),			"並列実行でリクエストの実行を終了します: %1 %2"}
	,	{Integer.toString(93),			"並列実行でリクエストを登録します: %1"}
	,	{Integer.toString(94),			"並列実行でリクエストの登録を待っています: %1"}
	,	{Integer.toString(95),			"並列実行で処理終了を待っています"}
	,	{Integer.toString(96),			"並列実行でリクエストのキャンセルを開始します: %1"}
	,	{Integer.toString(97),			"並列実行でリクエストのキャンセルを終了します: %1"}
	,	{Integer.toString(98),			"並列実行でキャンセルを開始します"}


	,	{Integer.toString(901),			"実行時間 : %1ms"}

	,	{Integer.toString(1001),		"設定されたエンコーディングとXMLのエンコーディング宣言が異なります : [%1][%2]"}
	,	{Integer.toString(1002),		"設定されたエラー処理フローは見つかりません : %1.%2.%3"}
	,	{Integer.toString(1003),		"デバッグログの作成に失敗しました : %1"}
	,	{Integer.toString(1004),		"プロパティ式の変換結果が不正です : [Component=%1][Macro=%2][Value=%3]"}
	,	{Integer.toString(1011),		"Exception をキャッチしました : [%1] %2"}

	,	{Integer.toString(1054),		"警告(%1) : %2"}
	,	{Integer.toString(1071),		"OracleではXAResouce#recoverメソッドを実行するためにはユーザーに権限が必要です"}
	,	{Integer.toString(1081),		"AWSConnectionを設定してください(コネクション名 : %1)"}

	,	{Integer.toString(2001),		"フローがAbortしました: %1"}
	,	{Integer.toString(2002),		"コミット中にExceptionが発生しました: %1"}
	,	{Integer.toString(2003),		"ロールバック中にExceptionが発生しました: %1"}
	,	{Integer.toString(2004),		"終了処理中にExceptionが発生しました: %1"}
	,	{Integer.toString(2005),		"フローの呼び出しが再帰しています: %1"}
	,	{Integer.toString(2006),		"エラーが発生しました: %1"}
	,	{Integer.toString(2007),		"フローの実行がキャンセルされました: %1"}
	,	{Integer.toString(2008),		"フローの実行キャンセルがタイムアウトまでに完了しませんでした"}
	,	{Integer.toString(2009),		"フローの実行再開がタイムアウトしました"}
	,	{Integer.toString(2010),		"フローが応答を返しません : %1"}

	,	{Integer.toString(2021),		"ユーザーの取得に失敗しました : %1"}
	,	{Integer.toString(2022),		"実行ユーザーが設定されていません"}

	,	{Integer.toString(2055),		"エラー(%1) : %2"}
	,	{Integer.toString(2056),		"致命的エラー(%1) : %2"}

	,	{Integer.toString(2061), 		"サポートされないエンコーディングです: %1"}
	,	{Integer.toString(2062), 		"不正なXMLです"}
	,	{Integer.toString(2063), 		"XMLのパースに失敗しました: %1"}
	,	{Integer.toString(2064),		"ストリームの読み込みに失敗しました: %1"}
	,	{Integer.toString(2065),		"マッピング中のStreamException: %1"}
	,	{Integer.toString(2066),		"ストリームにレコードがありません"}
	,	{Integer.toString(2067),		"不正な型のストリームです : [要求=%1][出現=%2]"}
	,	{Integer.toString(2068),		"入力ストリームの数が多すぎます"}
	,	{Integer.toString(2069),		"不正な型のストリームが入力されました"}
	,	{Integer.toString(2070),		"このコンポーネントはストリームコンテナを受け入れません: %1"}
	,	{Integer.toString(2071),		"この型のストリーム変換はサポートされません。: %1 > %2"}
	,	{Integer.toString(2072), 		"ファイルサイズがサポートする最大サイズを越えています : [File=%1][%2byte]"}

	,	{Integer.toString(2073),		"フィールド値の取得に失敗しました : [Record=%1][Field=%2][%3]"}
	,	{Integer.toString(2074),		"Validationエラーが発生しました : %1"}
	,	{Integer.toString(2075),		"値の変換に失敗しました : [Type=%1][Value=%2]"}
	,	{Integer.toString(2076),		"ストリームプロパティが見つかりません : %1"}
	,	{Integer.toString(2077),		"マッピング対象のフィールドが見つかりません : %1"}
	,	{Integer.toString(2078),		"ストリームのフォーマットではありません"}
	,	{Integer.toString(2079),		"ストリームのフィールド定義が異なります"}

	,	{Integer.toString(2080),		"大容量ストリームログ保存用のサブフォルダーを作成できません : %1"}
	,	{Integer.toString(2081),		"JSONのパースに失敗しました: %1"}
	,	{Integer.toString(2082),		"Value can't be mapped to JSON field. Field contains child elements."}
	,	{Integer.toString(2083),		"大容量ストリームのデータサイズが大き過ぎるため、ストリームデータを取得することが出来ません"}

	,	{Integer.toString(2101),		"パラメーター値が不正です: [Name=%1][Value=%2]"}
	,	{Integer.toString(2102),		"プロパティ値が不正です : [Property=%1][Value=%2]"}
	,	{Integer.toString(2121),		"データベースより取得したフィールド数と定義されたフィールド数が異なります"}

	,	{Integer.toString(2122),		"サポートされないデータベースのデータ型です : %1"}
	,	{Integer.toString(2123),		"フィールド定義のデータ型が一致しません : %1"}
	,	{Integer.toString(2124),		"レコード長の定義が不正です。"}
	,	{Integer.toString(2125),		"SQLException : %1"}
	,	{Integer.toString(2126),		"LOB列のサイズがサポートする最大サイズを越えています : [Name=%1][Length=%2]"}

	,	{Integer.toString(2171),		"リカバリーデータ 失敗: %1"}
	,	{Integer.toString(2181),		"ループ処理内でチェックポイントコンポーネントを実行することはできません"}
	,	{Integer.toString(2182),		"チェックポイントのステータス更新に失敗しました"}
	,	{Integer.toString(2183),		"指定したリクエストが存在しません : %1"}
	,	{Integer.toString(2184),		"指定したリクエストはすでに再実行されています : %1"}
	,	{Integer.toString(2185),		"再実行を開始するコンポーネントが見つかりません : %1"}
	,	{Integer.toString(2186),		"指定したリクエストは担当サーバー以外からの再実行を許可していません : %1"}
	,	{Integer.toString(2187),		"指定したリクエスト用のキューマネージャーが初期化されていません : %1"}
	,	{Integer.toString(2188),		"リトライ回数を超えました : %1"}
	,	{Integer.toString(2189),		"サーバーがチェックポイントの再実行を行える状態ではありません : %2　[%1]"}
	,	{Integer.toString(2190),		"並列実行でエラーが発生しました"}


	,	{Integer.toString(2201),		"条件式が設定されていません"}
	,	{Integer.toString(2202),		"条件式が不正です : %1"}

	,	{Integer.toString(2211),		"プロパティのプロパティ式が不正です : %1"}
	,	{Integer.toString(2212),		"このプロパティ式には述語が必要です : %1"}
	,	{Integer.toString(2213),		"このプロパティ式には述語は不要です : %1"}
	,	{Integer.toString(2214),		"不正なプロパティ式キーワードです : %1"}


	,	{Integer.toString(2301),		"不正な入力値です。 : %1"}
	,	{Integer.toString(2302),		"ファイルパスの指定が不正です。 : [%1][%2]"}
	,	{Integer.toString(2303),		"絶対パスはここでは使用できません。 : [%1][%2]"}


	,	{Integer.toString(3001),		"この位置でループを開始することはできません。パラレル分岐では実行順序が最後の分岐でのみループを開始できます。 : %1"}
	,	{Integer.toString(3002),		"フローが複数箇所から結果を返しています"}
	,	{Integer.toString(3003),		"実行可能なコンポーネントがありません"}
	,	{Integer.toString(3004),		"コンポーネントのリンクが途切れています : %1"}
	,	{Integer.toString(3005),		"分岐終了コンポーネントに複数のストリームが入力されました: %1"}
	,	{Integer.toString(3006),		"エラー処理フローから返されたストリームの型が違います : [Flow=%1][Stream=%2]"}
	,	{Integer.toString(3007),		"エラー処理フローから返されたStateに対応するコネクタがありません : [%1][%2]"}
	,	{Integer.toString(3008), 		"NextFlowが見つかりません : %1"}

	,	{Integer.toString(4001),		"出力コネクタに必要なストリームがセットされていません"}
	,	{Integer.toString(4002),		"Stateに対応する出力コネクタがありません"}
	,	{Integer.toString(4003),		"コンテナにストリームを追加できません"}
	,	{Integer.toString(4004),		"この操作はサポートされません"}
	,	{Integer.toString(4005), 	 	"executeLoopの返り値が不正です"}
	,	{Integer.toString(4006), 	 	"プロパティが見つかりません： %1"}
	,	{Integer.toString(4007), 	 	"プロパティクラスが異なります： [%1][%2]"}


	,	{Integer.toString(8000),		"MIMEのパラメーターが不正です"}
	,	{Integer.toString(8001),		"MIMEのパラメーターが不正です"}
	,	{Integer.toString(8002),		"MIMEの文字が不正です"}
	,	{Integer.toString(8003),		"MIMEのデータ長が不正です"}
	,	{Integer.toString(8004),		"MIMEのContent-Typeが不正です"}
	,	{Integer.toString(8005),		"MIMEのContent-Transfer-Encodingが不正です"}
	,	{Integer.toString(8006), 		"MIMEのコンテンツが不正です"}
	,	{Integer.toString(8007),		"MIMEのヘッダが不正です"}
	,	{Integer.toString(8008),		"不正なマルチパートのMIMEです"}
	,	{Integer.toString(8009), 		"不正なMIMEパートです"}
	,	{Integer.toString(8010),		"MIMEのcharsetが不正です"}

	,	{Integer.toString(9003),		"FlowServiceのエンタープライズライセンスがありません。"}
	};
}
