package com.pelvonia.asteria.flowlibrary2.component.amazon.sns.plugin;

/**
 * SNS Plugin UI クラス.
 */
public class PluginUI {
    /** トピック選択ボタン */
    public static final int RC_TOPIC_BROWSER_NAME = 100;
    /** アプリケーション選択ボタン */
    public static final int RC_APP_BROWSER_NAME = 101;
    /** バケット選択ボタン */
    public static final int RC_BUCKET_BROWSER_NAME = 102;
    /** チェックボタン */
    public static final int RC_OK = 111;
    /** キャンセルボタン */
    public static final int RC_CANCEL = 112;
    /** 作成ボタン */
    public static final int RC_CREATE = 113;
    /** 閉じるボタン */
    public static final int RC_CLOSE = 114;
    /** トピック作成ボタン */
    public static final int RC_CREATE_TOPIC = 115;
    /** トピック削除ボタン */
    public static final int RC_DELETE_TOPIC = 116;
    /** 通知アプリ作成ボタン */
    public static final int RC_CREATE_GCM_APPLICATION = 117;
    /** 通知アプリ削除ボタン */
    public static final int RC_DELETE_APPLICATION = 118;
    /** トピック名 */
    public static final int RC_TOPIC_NAME = 141;
    /** 通知アプリケーション名 */
    public static final int RC_APPLICATION_NAME = 142;
    /** API KEY */
    public static final int RC_API_KEY_NAME = 143;
    /** トピック */
    public static final int RC_TOPIC = 201;
    /** アプリケーション */
    public static final int RC_APPLICATION = 202;
    /** プラットフォーム */
    public static final int RC_PLATFORM = 203;
    /** 一覧にデータがない */
    public static final int RC_NO_CONTENTS = 150;
    /** 次のコンテンツをロードする */
    public static final int RC_NEXT_CONTENTS = 151;
    /** コネクションが存在しない */
    public static final int RC_INVALID_CONNECTION = 300;
    /** 新規作成メッセージ */
    public static final int RC_NEW_CREATE_MESSAGE = 301;
    /** 削除確認メッセージ */
    public static final int RC_CONFIRM_DELETE = 302;
    /** 必須項目 */
    public static final int RC_REQUIRED_FIELD = 303;
    /** 選択して下さい */
    public static final int RC_SELECT_ROW = 304;
    /** コネクションの設定が読み込めない */
    public static final int RC_CONNECTION_NOT_FOUND = 305;
    /** 選択なし */
    public static final int RC_NO_SELECTION = 400;
}
