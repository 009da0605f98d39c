/*
 * Supplies the Japanese texts for a set of numbered messages: one-line command descriptions under
 * keys 1–69, confirmation messages under 1001–1008, and error messages under 2001–2061. Each text
 * is stored as a Java resource bundle keyed by the decimal string of its number. The `_ja` suffix
 * on the class name is how `ResourceBundle.getBundle` picks this class when the requested locale's
 * language is Japanese. Callers look up a text with `getString("18")` and the like. They then
 * replace any `%1` or `%2` markers themselves, because the bundle returns each text exactly as
 * written.
 */
package com.pelvonia.asteria.flowengine2.resource;

import java.util.ListResourceBundle;

/**
 * `ListResourceBundle` turns the pair array from `getContents` into its lookup table on the first
 * key request. Keys not found here are then searched in the rest of the bundle chain that
 * `getBundle` built, and if no bundle has the key, a `MissingResourceException` is thrown. This
 * applies to numbers with no row here, such as 41–43 and 1009.
 */
public class CommandInfoResourceBundle_ja extends ListResourceBundle {
        
        /**
         * The pair array is read once, lazily, by `ListResourceBundle` when the first lookup
         * happens, so later changes to the array do not reach an already-loaded bundle.
         */
        @Override
        public Object[][] getContents() {
                // The same shared static array is returned on every call rather than a fresh copy.
                return contents;
        }
        
        /**
         * Each row is a {key, value} pair in which the key is built with `Integer.toString`, so
         * `Integer.toString( 5)` yields "5". The padding spaces inside the parentheses only line
         * up the source and never appear in the key. Every key must be unique, because the lookup
         * table keeps one value per key, and every value must be a `String`, because `getString`
         * casts the stored object and would throw `ClassCastException` otherwise. Identical texts
         * under different keys, such as 49 and 64, are allowed and stay separate entries. In texts
         * like "%1実行設定を登録します" (key 5), the `%1` marker is passed through untouched. The same holds
         * for the two markers in key 2051, "XAResourceが見つかりません: %1.%2", which reads "XAResource
         * not found: %1.%2". The caller inserts the actual values, so the markers must keep this
         * exact form wherever a caller expects them.
         */
        static final Object[][] contents = {
                { Integer.toString(  1) , "現在のユーザーを表示します"},
                { Integer.toString(  2) , "ファイルをユーザーのHOMEフォルダーにアップロードします"},
                { Integer.toString(  3) , "プロジェクト、実行設定を登録します"},
                { Integer.toString(  4) , "プロジェクトを登録します"},
                { Integer.toString(  5) , "%1実行設定を登録します"},
                { Integer.toString(  6) , "インターバルの実行設定を登録します"},
                { Integer.toString(  7) , "一回のスケジュールを登録します"},
                { Integer.toString(  8) , "毎日のスケジュールを登録します"},
                { Integer.toString(  9) , "毎週のスケジュールを登録します"},
                { Integer.toString( 10) , "毎月のスケジュールを登録します"},
                { Integer.toString( 11) , "プロジェクト、実行設定を登録解除します"},
                { Integer.toString( 12) , "プロジェクトを登録解除します"},
                { Integer.toString( 13) , "%1実行設定を登録解除します"},
                { Integer.toString( 14) , "スケジュールを登録解除します"},
                { Integer.toString( 15) , "フローサービスに接続します"},
                { Integer.toString( 16) , "プロジェクトの一覧を表示します"},
                { Integer.toString( 17) , "%1実行設定の一覧を表示します"},
                { Integer.toString( 18) , "フローを実行します"},
                { Integer.toString( 19) , "指定のアイテムの詳細を表示します"},
                { Integer.toString( 20) , "指定のアイテムをクリアします"},
                { Integer.toString( 21) , "AACのキャッシュをクリアします"},
                { Integer.toString( 22) , "コネクションプールをクリアします"},
                { Integer.toString( 23) , "プロジェクトプールをクリアします"},
                { Integer.toString( 24) , "ユーザー情報を表示します"},
                { Integer.toString( 25) , "セッション情報を表示します"},
                { Integer.toString( 26) , "セッション一覧を表示します"},
                { Integer.toString( 27) , "プロジェクトプール一覧を表示します"},
                { Integer.toString( 28) , "フローの実行をポストします"},
                { Integer.toString( 29) , "フローのWorker一覧を表示します"},
                { Integer.toString( 30) , "Workerの状態を表示します"},
                { Integer.toString( 31) , "リクエストの状態を表示します"},
                { Integer.toString( 32) , "フローの実行を中断します"},
                { Integer.toString( 33) , "サスペンド中のフローをステップ実行します"},
                { Integer.toString( 34) , "サスペンド中のフローを再開します"},
                { Integer.toString( 35) , "プロジェクトの情報を表示します"},
                { Integer.toString( 36) , "Mutexの一覧を表示します。"},
                { Integer.toString( 37) , "Mutexのロックを解除します。"},
                { Integer.toString( 38) , "実行中または待機中のリクエスト一覧を表示します。"},
                { Integer.toString( 39) , "フローをサスペンドします"},
        	{ Integer.toString( 40) , "実行設定をインポートします"},
        	{ Integer.toString( 44) , "実行設定をエクスポートします"},
                { Integer.toString( 45) , "XAResourceに対して%1メソッドを発行します"},
                { Integer.toString( 46) , "実行中、リトライ待機中、エラーとなったトランザクションの一覧を表示します"},
                { Integer.toString( 47) , "トランザクションの状態を表示します"},
                { Integer.toString( 48) , "subversionに対してコマンドを発行します"},
                { Integer.toString( 49) , "指定のファイルに関するログメッセージを表示します"},
                { Integer.toString( 50) , "作業コピーのファイルやフォルダーの状態を表示します"},
                { Integer.toString( 51) , "リポジトリの変更点を作業コピーに取り入れます"},
                { Integer.toString( 52) , "実行設定を有効にします"},
                { Integer.toString( 53) , "実行設定を無効にします"},
                { Integer.toString( 54) , "トランザクションをリカバリーします"},
                { Integer.toString( 55) , "関数コレクションプール一覧を表示します"},
                { Integer.toString( 56) , "コネクションプールの一覧を表示します"},
        	{ Integer.toString( 57) , "フローをチェックポイントから再実行します"},
        	{ Integer.toString( 58) , "チェックポイントフローのリクエストの情報を表示します"},
        	{ Integer.toString( 59) , "チェックポイントフローのリクエスト一覧を表示します"},
        	{ Integer.toString( 60) , "チェックポイントフローのリクエストの情報を削除します"},
        	{ Integer.toString( 61) , "サーバー一覧を表示します"},
        	{ Integer.toString( 62) , "チェックポイントフローのステータスをリトライ待ちへ変更します"},
                { Integer.toString( 63) , "gitに対してコマンドを発行します"},
                { Integer.toString( 64) , "指定のファイルに関するログメッセージを表示します"},
                { Integer.toString( 65) , "作業コピーのファイルやフォルダーの状態を表示します"},
                { Integer.toString( 66) , "リポジトリの変更点を作業コピーに取り入れます"},
                { Integer.toString( 67) , "すべてのトリガーの実行設定を有効にします"},
                { Integer.toString( 68) , "すべてのトリガーの実行設定を無効にします"},
                { Integer.toString( 69) , "Show and delete git stashes."},
                { Integer.toString(1001) , "実行設定をエクスポートしました : %1"},
                { Integer.toString(1002) , "変更のあったパス: "},
                { Integer.toString(1003) , "状態の背景となるリビジョン: %1"},
                { Integer.toString(1004) , "リビジョン %1 に更新しました"},
                { Integer.toString(1005) , "実行設定を有効にしました: %1"},
                { Integer.toString(1006) , "実行設定を無効にしました: %1"},
                { Integer.toString(1007) , "すべてのトリガーの実行設定を有効にしました"},
                { Integer.toString(1008) , "すべてのトリガーの実行設定を無効にしました"},
                { Integer.toString(2001) , "ログインしていません"},
                { Integer.toString(2011) , "ファイルが見つかりません : %1"},
                { Integer.toString(2012) , "パラメーターが見つかりません : %1"},
                { Integer.toString(2013) , "インターバルのフォーマットが不正です : %1"},
                { Integer.toString(2014) , "日時のフォーマットが不正です : %1"},
                { Integer.toString(2015) , "時刻のフォーマットが不正です : %1"},
                { Integer.toString(2016) , "日付のフォーマットが不正です : %1"},
                { Integer.toString(2017) , "休日時の処理のフォーマットが不正です : %1"},
                { Integer.toString(2018) , "曜日のフォーマットが不正です : %1"},
                { Integer.toString(2019) , "未知のストリーム型です : %1"},
                { Integer.toString(2020) , "パラメーターの指定が不正です : %1"},
                { Integer.toString(2021) , "引数が不正です : %1"},
                { Integer.toString(2022) , "フロー名が不正です : %1"},
                { Integer.toString(2023) , "実行設定を削除できませんでした : %1"},
                { Integer.toString(2024) , "リポジトリのタイプが一致しません: %1"},
                { Integer.toString(2025) , "Updateコマンドが失敗しました。上記のファイルが競合しています。"},
                { Integer.toString(2026) , "Updateコマンドが失敗しました。上記のファイルが削除できませんでした。"},
                { Integer.toString(2027) , "Updateコマンドが失敗しました。ローカルファイルが変更されています。スタッシュに入れるなどしてから再実行してください。"},
                { Integer.toString(2028) , "Update コマンドは成功しました。ただし、自動コミットができなかったためコミットしてください。"},
                { Integer.toString(2051) , "XAResourceが見つかりません: %1.%2"},
                { Integer.toString(2052) , "不明なフラグです : %1"},
                { Integer.toString(2053) , "リカバリー対象のトランザクションは残っていません"},
                { Integer.toString(2054) , "XAメソッドの実行で予期せぬ例外が発生しました: %1"},
                { Integer.toString(2055) , "指定のトランザクションは存在しません: %1"},
        	{ Integer.toString(2061) , "リビジョンが複数指定されています"},
        };
}
