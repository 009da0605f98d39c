/*
 * Japanese text table, with the same keys as the default table.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.resource;

import java.util.ListResourceBundle;

public class TableauResourceResourceBundle_ja extends ListResourceBundle {
    @Override
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Keys must match the TableauResource constants; the file extensions in the filter rows stay
     * untranslated.
     */
    static final Object[][] contents = {
            { "100", "テーブル定義の設定" },
            { "110", "キャンセル" },
            { "201", "ファイルから読み込み" },
            { "202", "Tableau データ抽出(*.tde)", "tde" },
            { "203", "Tableau データ抽出(*.hyper)", "hyper" },
            { "3000", "ファイルの読み込みに失敗しました。" }
    };
}
