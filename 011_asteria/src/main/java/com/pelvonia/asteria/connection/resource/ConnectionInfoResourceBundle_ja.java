/*
 * Provides the Japanese templates for the same ConnectionInfo codes. ResourceBundle picks this
 * bundle when the locale is Japanese and falls back to the base bundle for any key not found here.
 * Keys and placeholder numbers match the base rows, but the sentence order may differ. Because the
 * placeholders are numbered, callers pass their arguments in one order for both languages.
 */
package com.pelvonia.asteria.connection.resource;

import java.util.ListResourceBundle;

public class ConnectionInfoResourceBundle_ja extends ListResourceBundle {
    /**
     * Like the base bundle, this returns the static array itself for ListResourceBundle to index.
     */
    @Override
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Rows must use the same Integer.toString keys as the base bundle, or lookups for the Japanese
     * locale fall back to the base text.
     */
    static final Object[][] contents = {
            { Integer.toString(ConnectionInfo.REGISTER_CONNECTION), "コネクション情報を登録しました : %1.%2" },
            { Integer.toString(ConnectionInfo.REGISTER_CONNECTION_COUNT), "%1件のコネクション情報を登録しました : %2" },
            { Integer.toString(ConnectionInfo.RELOAD_CONNECTION), "コネクション情報の変更を検出しました : %1" },
            { Integer.toString(ConnectionInfo.REMOVE_CONNECTION), "コネクション情報が削除されました : %1.%2" },
            { Integer.toString(ConnectionInfo.SAVE_CONNECTION), "コネクション定義ファイルを保存しました : %1" },

            { Integer.toString(ConnectionInfo.CONNECTION_TIMEOUT), "コネクションがタイムアウトしました: %1.%2" },
            { Integer.toString(ConnectionInfo.CONNECTION_POOL_CLEAR), "コネクションプールをクリアしました" },
            { Integer.toString(ConnectionInfo.CONNECTION_POOL_PUT), "コネクションをプールしました : [Name=%1][PoolSize=%2]" },
            { Integer.toString(ConnectionInfo.CONNECTION_POOL_REUSE_END), "%2回使用されたコネクションを破棄します : %1" },

            { Integer.toString(ConnectionInfo.CONVERT_OLDFILE),
                    "ASTERIA R2のフォーマットのasconnections.xconfがoldconnections.acxに変換されました" },
            { Integer.toString(ConnectionInfo.CONNECTION_CLOSE_ERROR), "コネクションのクローズでエラーが発生しました : %1" },
            { Integer.toString(ConnectionInfo.ATTRIBUTE_NOT_FOUND), "コネクションの属性が取得できません : %1" },
            { Integer.toString(ConnectionInfo.CONNECTION_NOT_FOUND),
                    "コネクションが見つかりません : [Type=%1][Name=%2]" },
            { Integer.toString(ConnectionInfo.FAIL_DECRYPT_PASSWORD), "パスワードの解析に失敗しました : %1" },
            { Integer.toString(ConnectionInfo.INVALID_ATTRIBUTE),
                    "コネクションの属性値が不正です : [Name=%1][Value=%2]" },
            { Integer.toString(ConnectionInfo.JDBC_DRIVER_NOT_FOUND), "JDBCドライバーが見つかりません : %1" },
            { Integer.toString(ConnectionInfo.NOT_HAVE_CONNECTION_ROLE), "ユーザーにコネクションの使用権がありません : [%1][%2]" },
            { Integer.toString(ConnectionInfo.XA_NOT_SUPPORTED), "このドライバーではXAはサポートされていません : %1" },
            { Integer.toString(ConnectionInfo.INVALID_URL), "URLが不正です : %1" },
            { Integer.toString(ConnectionInfo.NOT_XA_CONNECTION), "コネクションがXA対応ではありません : [%1][%2]" },

            { Integer.toString(ConnectionInfo.FAIL_READ_CONNECTION), "コネクション情報の取得に失敗しました : %1" },
            { Integer.toString(ConnectionInfo.FAIL_GET_WORKGROUP_MASTER), "ワークグループマスタの取得に失敗しました : %1" },

            { Integer.toString(ConnectionInfo.POOL_CONNECTION_INVALID),
                    "プールされたコネクションが無効です: %1.%2" },
            { Integer.toString(ConnectionInfo.LIBRARY_ERROR), "コネクションエラー : %1" } };
}
