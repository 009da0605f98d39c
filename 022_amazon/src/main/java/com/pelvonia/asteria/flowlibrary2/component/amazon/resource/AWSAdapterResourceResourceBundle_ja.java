/*
 * Gives the Japanese texts when the default locale's language is ja, such as ja_JP, which
 * getBundle tries before ja and then the base class. Every key of the base bundle appears here, so
 * no Japanese screen falls back to English wording through the parent.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.resource;

import java.util.ListResourceBundle;

/**********************************************************************************
*  AWS Adapter Resource (Japanese)
*********************************************************************************/

public class AWSAdapterResourceResourceBundle_ja extends ListResourceBundle {
    /** Resource elements */
    public Object[][] getContents() { return contents; }
    /**
     * Rows pair the base bundle's decimal keys with Japanese wording; 100 and 209-212 stay as
     * Latin text or symbols. Text 217 reorders its words around %1 and %2 but keeps both markers.
     * Text 219 keeps the leading space of the English unit, so a number followed by the unit is
     * spaced the same in both languages. An id added to AWSAdapterResource without a row here
     * raises no error, but Japanese users then see the base English text.
     */
    static final Object[][] contents =  {
            {Integer.toString(100),   "DynamoDB Browser"  },
            {Integer.toString(101),   "数値ではありません"  },
            {Integer.toString(102),   "JSONの解析失敗"  },
            {Integer.toString(103),   "処理失敗"  },
            {Integer.toString(104),   "新規テーブル"  },
            {Integer.toString(105),   "プラグインコール失敗"  },

            {Integer.toString(200),   "ステータス"  },
            {Integer.toString(201),   "ストレージ容量"  },
            {Integer.toString(202),   "ハッシュ属性名"  },
            {Integer.toString(203),   "レンジ属性名"  },
            {Integer.toString(204),   "読み取りスループットの合計"  },
            {Integer.toString(205),   "書き込みスループットの合計"  },
            {Integer.toString(206),   "アイテム数"  },
            {Integer.toString(207),   "1ページ最大取得数"  },
            {Integer.toString(208),   "条件式"  },
            {Integer.toString(209),   "<<"  },
            {Integer.toString(210),   "<"  },
            {Integer.toString(211),   ">"  },
            {Integer.toString(212),   ">>"  },
            {Integer.toString(213),   "検索"  },
            {Integer.toString(214),   "複製"  },
            {Integer.toString(215),   "編集"  },
            {Integer.toString(216),   "削除"  },
            {Integer.toString(217),   "ページ %1 [アイテム %2 件]"  },
            {Integer.toString(218),   "テーブル名"  },
            {Integer.toString(219),   " バイト"  },
            {Integer.toString(220),   "射影属性"  },

            {Integer.toString(300),   "保存"  },
            {Integer.toString(301),   "キャンセル"  },
            {Integer.toString(302),   "作成"  },
            {Integer.toString(303),   "更新"  },
            {Integer.toString(304),   "アイテムの削除"  },
            {Integer.toString(305),   "内容"  },
            {Integer.toString(306),   "テーブル作成" },
            {Integer.toString(307),   "テーブル削除" },
            {Integer.toString(308),   "全アイテム削除" },
            {Integer.toString(309),   "アイテム追加" },
            {Integer.toString(310),   "名前" },
            {Integer.toString(311),   "値" },
            {Integer.toString(312),   "テーブル情報更新" },

            {Integer.toString(400),   "DynamoDBへの接続に有効なプロパティ値を設定する必要があります。"  },
            {Integer.toString(401),   "テーブルを削除しますか？"  },
            {Integer.toString(402),   "アイテムを削除しますか？"  },
            {Integer.toString(403),   "アイテムを保存しました。"  },
            {Integer.toString(404),   "編集を保存しました。"  },
            {Integer.toString(405),   "削除しました。"  },
            {Integer.toString(406),   "追加しました。"  },
            {Integer.toString(407),   "テーブルを追加しました。"  },
            {Integer.toString(408),   "テーブルを削除しました。"  },
            {Integer.toString(409),   "テーブル名を入力してください。"  },
            {Integer.toString(410),   "ハッシュ属性名を入力してください。"  },
            {Integer.toString(411),   "指定されたコネクションが見つかりません。"  },
            {Integer.toString(412),   "指定されたコネクションが不正です。"  },
            {Integer.toString(413),   "コネクションプロパティを入力してください。"  },
            {Integer.toString(414),   "新規コネクション" }
	};
}
