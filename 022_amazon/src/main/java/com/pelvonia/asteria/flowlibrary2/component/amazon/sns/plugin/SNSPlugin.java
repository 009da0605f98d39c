package com.pelvonia.asteria.flowlibrary2.component.amazon.sns.plugin;

/**
 * Simple Notification Service 設定定数インタフェース.
 */
public interface SNSPlugin {
    /** パラメータ：名称 */
    String PARAM_NAME = "name";
    /** パラメータ：種別 */
    String PARAM_TYPE = "type";
    /** パラメータ：トークン */
    String PARAM_TOKEN = "token";
    /** パラメータ：スラッシュ */
    String SLASH = "/";
    /** メソッド：通知アプリケーション一覧取得 */
    String METHOD_GET_APPLICATIONS = "getApplications";
    /** メソッド：通知アプリケーション作成 */
    String METHOD_CREATE_APPLICATION = "createApplication";
    /** メソッド：通知アプリケーション削除 */
    String METHOD_DELETE_APPLICATION = "deleteApplication";
    /** メソッド：トピック一覧取得 */
    String METHOD_GET_TOPICS = "getTopics";
    /** メソッド：トピック作成 */
    String METHOD_CREATE_TOPIC = "createTopic";
    /** メソッド：トピック削除 */
    String METHOD_DELETE_TOPIC = "deleteTopic";
    /** 属性：表示名 */
    String SNS_ATTRIBUTE_DISPLAY_NAME = "DisplayName";
}
