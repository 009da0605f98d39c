package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import org.w3c.dom.Node;

/**
 * １行分のデータを処理するためのハンドラです。
 * 
 */
interface RowHandler {
    /**
     * 各行における新しいRowオブジェクトを通知します。
     * 
     * @return 新しいRowオブジェクト
     */
    Row newRow();

    /**
     * 指定されたノードのパース処理を通知します。
     * 
     * @param n ノード
     * @param r 現在の行に応じたRowオブジェクト
     */
    void parseElement(Node n, Row r);
}
