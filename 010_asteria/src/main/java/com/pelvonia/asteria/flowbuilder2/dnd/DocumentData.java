/*
 * Holds a parsed XML Document with the root context and file path it came from, all set once in
 * the constructor; ExVarTransferable returns one for DOCUMENT_DATA_FLAVOR.
 */
package com.pelvonia.asteria.flowbuilder2.dnd;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;

import org.w3c.dom.Document;

/**
 * 外部変数ノードからインスタンス化できるドキュメントデータです。
 * Document データを含みます。
 */

public class DocumentData {
    private RootContext _root;
    private String _filepath;
    private Document _doc;

    public DocumentData(RootContext root, String filepath, Document doc) {
        _root = root;
        _filepath = filepath;
        _doc = doc;
    }

    public RootContext getRootContext() {
        return _root;
    }

    public String getFilePath() {
        return _filepath;
    }

    public Document getDocument() {
        return _doc;
    }
}
