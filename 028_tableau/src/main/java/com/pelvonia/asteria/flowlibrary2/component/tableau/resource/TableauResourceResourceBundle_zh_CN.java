/*
 * Simplified Chinese text table, with the same keys as the default table.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.resource;

import java.util.ListResourceBundle;

public class TableauResourceResourceBundle_zh_CN extends ListResourceBundle {
    @Override
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Keys must match the TableauResource constants; the filter rows keep the bare extensions as
     * third elements.
     */
    static final Object[][] contents = {
            { "100", "设定表定义" },
            { "110", "取消" },
            { "201", "读取文件" },
            { "202", "Tableau 数据抽出(*.tde)", "tde" },
            { "203", "Tableau 数据抽出(*.hyper)", "hyper" },
            { "3000", "文件读取失败。" }
    };
}
