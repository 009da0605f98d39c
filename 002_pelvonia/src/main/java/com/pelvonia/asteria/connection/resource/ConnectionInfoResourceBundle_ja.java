/*
 * Japanese message templates for connection registration, pooling, closing and failures, held as a
 * ListResourceBundle. Each entry pairs a numeric code, stored as its decimal string, with a
 * template containing %1 and %2 placeholders. Codes are grouped by range: 1xx for definition
 * changes, 2xx for the pool, 3xx for the closing thread, 10xx for close failures, 20xx to 22xx for
 * lookup and attribute errors, 30xx for connection errors, and 9001 for a growing count of
 * unresponsive connections.
 */
package com.pelvonia.asteria.connection.resource;

import java.util.ListResourceBundle;

/**
 * The _ja suffix makes ResourceBundle.getBundle choose this class for a Japanese locale when the
 * base name ConnectionInfoResourceBundle is requested.
 */
public class ConnectionInfoResourceBundle_ja extends ListResourceBundle {

	/**
	 * @return メッセージの一覧を取得します。
	 */
	public Object[][] getContents() {
		// Returns the shared static array itself. ListResourceBundle copies it into its own lookup
		// table on first use, so callers must pass the string "101", not the Integer 101, to
		// getString.
		return contents;
	}

	/**
	 * Integer.toString turns each code into a String key that getString can find. Each code must
	 * appear only once, because ListResourceBundle keeps a single value per key.
	 */
	static final Object[][] contents = {
		{ Integer.toString(101), "コネクション情報を登録しました : %1.%2" },
		{ Integer.toString(102), "%1件のコネクション情報を登録しました : %2" },
		{ Integer.toString(103), "コネクション情報の変更を検出しました : %1" },
		{ Integer.toString(104), "コネクション情報が削除されました : %1.%2" },
		{ Integer.toString(105), "コネクション定義ファイルを保存しました : %1" },
		{ Integer.toString(201), "コネクションがタイムアウトしました: %1.%2" },
		{ Integer.toString(202), "コネクションプールをクリアしました" },
		{ Integer.toString(203), "コネクションをプールしました : [Name=%1][PoolSize=%2]" },
		{ Integer.toString(204), "%2回使用されたコネクションを破棄します : %1" },
		{ Integer.toString(301), "ConnectionCloserのクローズ処理スレッド数：%1" },
		{ Integer.toString(302), "ConnectionCloserのシャットダウンを開始します" },
		{ Integer.toString(303), "ConnectionCloserのメインループを終了します" },
		{ Integer.toString(304), "ConnectionCloserのメインループが終了しました" },
		{ Integer.toString(305), "ConnectionCloserが終了しました" },
		{ Integer.toString(306), "コネクションをクローズします : %1" },
		{ Integer.toString(307), "コネクションをクローズしました : %1" },
		{ Integer.toString(308), "コネクションクローズ管理情報にコネクションを追加しました：%1" },
		{ Integer.toString(309), "コネクションクローズ管理情報からコネクションを削除しました：%1" },
		{ Integer.toString(310), "コネクションのクローズ処理はスキップされます : %1" },
		{ Integer.toString(311), "すべてのコネクションをクローズできませんでした：クローズ中のコネクション数、クローズ待ちコネクション数（%1）" },
		{ Integer.toString(901), "ASTERIA R2のフォーマットのasconnections.xconfがoldconnections.acxに変換されました" },

		{ Integer.toString(1001), "コネクションのクローズでエラーが発生しました : %1" },
		{ Integer.toString(1002), "終了処理中はコネクションをクローズできません。コネクションは破棄されます：%1" },
		{ Integer.toString(1003), "コネクションのクローズ処理に時間がかかっています。コネクションは無応答になっている可能性があります：%1" },

		{ Integer.toString(2001), "コネクションの属性が取得できません : %1" },
		{ Integer.toString(2002), "コネクションが見つかりません : [Type=%1][Name=%2]" },
		{ Integer.toString(2003), "パスワードの解析に失敗しました : %1" },
		{ Integer.toString(2004), "コネクションの属性値が不正です : [Name=%1][Value=%2]" },
		{ Integer.toString(2005), "JDBCドライバーが見つかりません : %1" },
		{ Integer.toString(2006), "ユーザーにコネクションの使用権がありません : [%1][%2]" },
		{ Integer.toString(2007), "このドライバーではXAはサポートされていません : %1" },
		{ Integer.toString(2008), "URLが不正です : %1" },
		{ Integer.toString(2009), "コネクションがXA対応ではありません : [%1][%2]" },
		{ Integer.toString(2010), "MetadataProviderが実装されていません : [%1]" },

		{ Integer.toString(2101), "コネクション情報の取得に失敗しました : %1" },
		{ Integer.toString(2102), "ワークグループマスタの取得に失敗しました : %1" },
		{ Integer.toString(2103), "コネクションマネージャーの取得に失敗しました : %1" },

		{ Integer.toString(2201), "プールされたコネクションが無効です: %1.%2" },

		{ Integer.toString(3001), "コネクションエラー : %1" },
		{ Integer.toString(3002), "OAuth認証情報が見つかりません。コネクションの接続テストを実行して認証を行ってください。: %1.%2" },

		{ Integer.toString(9001), "クローズ処理で無応答となっているコネクションの数が増加しています。サーバーを再起動してください：%1" }
	};
}
