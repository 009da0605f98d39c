/*
 * Supplies the Japanese strings for the kintone component's screens as a ListResourceBundle whose
 * keys are decimal strings built from integers. ResourceBundle.getBundle picks this class for a
 * Japanese locale by its _ja suffix, calls getContents once, and then answers getString lookups
 * from that table. A key missing here is looked up in the parent bundle, and
 * MissingResourceException follows if no bundle has it. The keys, from 1 through 4000, are the
 * same as in the Simplified Chinese bundle, so a caller's key resolves in either locale.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.resource;

import java.util.ListResourceBundle;

/**
 * Loaded by name through reflection, so it needs the public no-argument constructor the compiler
 * supplies. Renaming the class or dropping the _ja suffix stops getBundle from finding it for
 * Japanese.
 */
public class KintoneResourceResourceBundle_ja
	extends 	ListResourceBundle {

	/**
	 * ListResourceBundle calls this lazily on the first lookup and copies the pairs into its own
	 * map. Edits made to contents after that are not seen by the bundle.
	 */
	@Override
	public Object[][] getContents() {
		// Returns the shared static array itself on every call rather than a copy.
		return contents;
	}

	/**
	 * Each row is a {key, value} pair. Keys are Integer.toString results, such as "2006" for the
	 * positive-integer timeout message, so callers must pass the same decimal text. Keys are
	 * grouped by purpose in hundreds and thousands: the 2000s are save-time input checks and the
	 * 3000s are operation failures. A null key or value makes the first lookup throw
	 * NullPointerException. If a key were repeated, the later row would replace the earlier one.
	 * Groups 460-463 and 490-492 carry the same labels but use distinct keys.
	 */
	static final Object[][] contents = {
		// LOCALIZE THIS
		// 一覧のヘッダー関連
		{Integer.toString(1), "レコード番号"},
		{Integer.toString(2), "作成者"},
		{Integer.toString(3), "作成日時"},
		{Integer.toString(4), "更新者"},
		{Integer.toString(5), "更新日時"},

		// LOCALIZE THIS
		// タイトル文字列関連
		{Integer.toString(100), "kintoneビルダー"},
		{Integer.toString(101), "テスト結果"},
		{Integer.toString(102), "新規コネクション作成"},
		{Integer.toString(103), "https://[サブドメイン名].cybozu.com/k/v1/"},


		// LOCALIZE THIS
		// ボタン名関連
		{Integer.toString(110), "保存"},
		{Integer.toString(111), "キャンセル"},
		{Integer.toString(112), "閉じる"},
		{Integer.toString(113), "選択"},
		{Integer.toString(114), "編集"},
		{Integer.toString(115), "すべて取得"},
		{Integer.toString(120), "テスト実行"},

		// LOCALIZE THIS
		// 左表示テーブルのカラム名関連
		{Integer.toString(201), "新規kintoneコネクション"},
		{Integer.toString(202), "接続名"},
		{Integer.toString(203), "URL"},
		{Integer.toString(204), "ログオン名"},
		{Integer.toString(205), "パスワード"},
		{Integer.toString(206), "APIトークン"},
		{Integer.toString(207), "Basic認証ログイン名"},
		{Integer.toString(208), "Basic認証パスワード"},
		{Integer.toString(209), "タイムアウト（秒）"},


		// LOCALIZE THIS
		// ラベル文字列関連
		{Integer.toString(210), "認証"},
		{Integer.toString(211), "パスワード認証"},
		{Integer.toString(212), "APIトークン"},
		{Integer.toString(213), "Basic認証を使用"},
		{Integer.toString(214), "プロキシを使用"},
		{Integer.toString(215), "アプリID"},

		// LOCALIZE THIS
		// 一覧のボタン名関連
		{Integer.toString(330), "選択"},
		{Integer.toString(331), "選択解除"},
		{Integer.toString(332), "条件の追加"},
		{Integer.toString(333), "ソートキーに設定"},
		{Integer.toString(334), "全選択"},
		{Integer.toString(335), "全選択解除"},
		{Integer.toString(350), "編集"},
		{Integer.toString(351), "上に移動"},
		{Integer.toString(352), "下に移動"},
		{Integer.toString(353), "削除"},

		// LOCALIZE THIS
		// 条件関連設定画面のボタン名関連
		{Integer.toString(360), "条件の編集"},
		{Integer.toString(361), "固定値との比較"},
		{Integer.toString(362), "直接入力"},
		{Integer.toString(363), "値を\"で囲む"},

		// LOCALIZE THIS
		// クエリ関連のラベル関連
		{Integer.toString(400), "降順"},
		{Integer.toString(401), "昇順"},
		{Integer.toString(402), "同期"},
		{Integer.toString(403), "インデント"},
		{Integer.toString(404), "ソートキー"},
		{Integer.toString(405), "リミット"},
		{Integer.toString(406), "オフセット"},

		// LOCALIZE THIS
		// 条件関連設定画面
		{Integer.toString(410), "関係"},
		{Integer.toString(411), "条件"},
		{Integer.toString(412), "条件"},

		// LOCALIZE THIS
		// フィールドリストタブ
		{Integer.toString(420), "フィールドコード"},
		{Integer.toString(421), "フィールド型"},
		{Integer.toString(422), "キー"},
		{Integer.toString(423), "サブテーブル名"},

		// LOCALIZE THIS
		// アプリ一覧
		{Integer.toString(430), "アプリ名"},
		{Integer.toString(431), "アプリコード"},
		{Integer.toString(432), "アプリID"},
		{Integer.toString(433), "アプリの説明"},
		{Integer.toString(434), "作成者の名前"},
		{Integer.toString(435), "作成者のコード"},
		{Integer.toString(436), "作成日時"},
		{Integer.toString(437), "更新者の名前"},
		{Integer.toString(438), "更新者のコード"},
		{Integer.toString(439), "更新日時"},
		{Integer.toString(440), "スペースID"},
		{Integer.toString(441), "スレッドID"},

		// LOCALIZE THIS
		// プロパティ一覧
		{Integer.toString(450), "プロパティ名"},
		{Integer.toString(451), "値"},

		// レコード削除
		{Integer.toString(460), "削除方法"},
		{Integer.toString(461), "全レコード"},
		{Integer.toString(462), "キーを指定"},
		{Integer.toString(463), "クエリー"},

		// 登録, 更新
		{Integer.toString(470), "実行する処理"},
		{Integer.toString(471), "追加"},
		{Integer.toString(472), "更新"},
		{Integer.toString(473), "追加/更新"},

		// 登録, 更新
		{Integer.toString(480), "実行する処理"},
		{Integer.toString(481), "追加"},
		{Integer.toString(482), "置き換え"},
		{Integer.toString(483), "更新"},
		{Integer.toString(484), "追加/更新"},

		// LOCALIZE THIS
		// レコード削除
		{Integer.toString(490), "削除方法"},
		{Integer.toString(491), "全レコード"},
		{Integer.toString(492), "キーを指定"},

		// LOCALIZE THIS
		// メッセージ類（保存時のエラーチェック結果のダイアログでのメッセージ）
		{Integer.toString(2000), "接続名を入力してください。"},
		{Integer.toString(2001), "URLを入力してください。"},
		{Integer.toString(2002), "ログイン名を入力してください。"},
		{Integer.toString(2003), "APIトークンを入力してください。"},
		{Integer.toString(2004), "Basic認証ログイン名を入力してください。"},
		{Integer.toString(2005), "タイムアウトを入力してください。"},
		{Integer.toString(2006), "タイムアウトには正の整数を入力してください。"},
		{Integer.toString(2007), "アプリIDを入力してください。"},
		{Integer.toString(2008), "アプリIDには正の整数を入力してください。"},

		{Integer.toString(3000), "アプリ一覧の更新に失敗しました。"},
		{Integer.toString(3001), "フィールドリストの更新に失敗しました。"},
		{Integer.toString(3002), "クエリーのテスト実行に失敗しました。"},
		{Integer.toString(3003), "コネクションの作成に失敗しました。"},

		{Integer.toString(4000), "コネクション名が設定されていません。"}

	};

}
