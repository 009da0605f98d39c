/*
 * Loads an XML document from a file and returns the text of nodes found by XPath. A movable base
 * node scopes every lookup: text evaluates its XPath relative to the base, and setXPathBase
 * re-anchors the base from the document root. The base starts at the root element and falls back
 * to it whenever a base lookup fails, so later text calls still resolve against the root. Error
 * messages report the XPath joined onto the current base path so a failed lookup can be traced to
 * its full location.
 */
package com.pelvonia.tools.doclets.standard;

import com.pelvonia.ipex.dom.NodeImpl;
import com.pelvonia.ipex.dom.XMLReader;
import com.pelvonia.ipex.stream.InputStream;
import com.pelvonia.ipex.stream.InputStreamByFile;
import com.pelvonia.ipex.xpath.XPathException;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * XMLドキュメントを読み込み、XPathで指定したテキストを取り出すクラスです。<br>
 *
 * @see com.pelvonia.ipex.dom.XMLReader
 */
public class DocFile {

    /**
     * XMLドキュメントのオブジェクト
     */
    private Document _doc;

    /**
     * XPath検索の開始ノードを指すXPath
     */
    private String _xpathbase;

    /**
     * XPath検索の開始ノード
     */
    private NodeImpl _base;

    /**
     * コンストラクタ
     * @param path 読み込むファイル名のパス
     * @throws IOException
     * 入力ファイルが存在しない時や読み込みに失敗した場合
     */
    public DocFile(String path) throws IOException {
        InputStream stream = new InputStreamByFile(path);
        XMLReader reader = new XMLReader(stream, 775);
        _doc = reader.read();
        // The reader signals a failed read with null rather than an exception, so it is turned
        // into an IOException here to honour the constructor's contract.
        if (_doc == null) {
            throw new IOException(path + " can not read");
        }
        // Lookups start at the root element until setXPathBase moves the base.
        _base = (NodeImpl) _doc.getDocumentElement();
    }

    /**
     * 指定したXPathのテキストを返します。
     * @param xpath 取り出すノードへのXPath構文
     * @return 指定したXPathのノードのテキストの値
     * @throws Exception 指定したXPathのノードが無い、テキストを持っていないときや
     * XPath 構文が正しくない場合
     */
    public String text(String xpath) throws Exception {
        try {
            // The XPath is relative to the current base, so the same relative path can hit
            // different elements after setXPathBase.
            Node node = _base.selectSingleNode(xpath);
            if (node == null) {
                throw new Exception(getConcatXPath(xpath) + " is null");
            }
            // The selected node may itself be text, as with an XPath ending in text(), in which
            // case its value is returned directly.
            if (node.getNodeType() == Node.TEXT_NODE
                    || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                return node.getNodeValue();
            }
            // For an element, the first text or CDATA child wins, so an element holding only child
            // elements or nothing at all ends in the no-text exception below.
            for (Node child = node.getFirstChild();
                child != null;
                child = child.getNextSibling()) {
                if (child.getNodeType() == Node.TEXT_NODE
                    || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                    return child.getNodeValue();
                }
            }
            throw new Exception(getConcatXPath(xpath) + " has no text");
        } catch (XPathException e) {
            // XPath syntax errors are rethrown as plain Exception with the full path prepended, so
            // callers need only one catch.
            String str = e.getMessage();
            throw new Exception(getConcatXPath(xpath) + " :\n" + str);
        }
    }

    /**
     * XPath検索のbaseとなるXPathを指定します。<br>
     * また、指定に合致するノードがない場合は、baseはルートを指します。
     * @param xpath baseとなるXPath構文
     * @throws Exception 指定したXPathのノードが無い場合、またはXPath構文が正しくない場合
     */
    public void setXPathBase(String xpath) throws Exception {
        // Null resets both the path prefix and the base to the root, which makes getConcatXPath
        // report bare XPaths again.
        if (xpath == null) {
            _xpathbase = "";
            _base = (NodeImpl) _doc.getDocumentElement();
            return;
        }
        _xpathbase = xpath;

        try {
            Node node =
                ((NodeImpl) _doc.getDocumentElement()).selectSingleNode(xpath);
            if (node == null) {
                // The base is reset to the root before throwing, so a failed call leaves a usable
                // base rather than the previous one.
                _base = (NodeImpl) _doc.getDocumentElement();
                throw new Exception(xpath + " is null");
            }
            _base = (NodeImpl) node;
        } catch (XPathException e) {
            _base = (NodeImpl) _doc.getDocumentElement();
            String str = e.getMessage();
            throw new Exception(xpath + " :\n" + str);
        }
    }

    /**
     * 現在の_baseに基づいたXPathを取得します。
     * @param xpath 新しく付け加えるXPath
     * @return 現在の_baseに基づいた新しいXPath
     */
    private String getConcatXPath(String xpath) {
        // Identity comparison detects the root base; e.g. with base path "/a/b" and xpath "c" the
        // message path is "/a/b/c", but at the root it is just "c".
        if (_base == _doc.getDocumentElement()) {
            return xpath;
        } else {
            return _xpathbase + "/" + xpath;
        }
    }
}
