/*
 * Turns a LinkLine into a Line element, the inverse of LinkLineParser. The element carries the
 * type attribute, a color attribute unless the color is null or black, StartPos and EndPos
 * children with direction and coordinates, and a Shapes child for non-default lines. Every element
 * is created with one prefix and namespace through the given Document, but none is attached to it;
 * the caller inserts the returned element.
 */
package com.pelvonia.gui.line;

import java.awt.Color;
import java.awt.Point;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * {@link com.pelvonia.gui.line.LinkLine LinkLine}をXML要素に変換するクラスです。
 *
 */
public class LinkLineSerializer implements Constants {

    private String _nsuri;

    private String _prefix;

    private Document _doc;

    /**
     * <p>コンストラクタ</p>
     * <p>ネームスペース情報は、docのルート要素から取得します</p>
     *
     * @param doc 出力先となるDOMドキュメント
     */
    public LinkLineSerializer(Document doc) {
        // Takes prefix and namespace from the root element, so doc must already have a document
        // element.
        this(doc, doc.getDocumentElement().getPrefix(), doc.getDocumentElement().getNamespaceURI());
    }

    /**
     * <p>コンストラクタ</p>
     *
     * @param doc 出力先となるDOMドキュメント
     * @param prefix 出力する要素のネームスペースプレフィックス
     * @param nsuri ネームスペースURI
     */
    public LinkLineSerializer(Document doc, String prefix, String nsuri) {
        _doc = doc;
        _nsuri = nsuri;
        _prefix = prefix;
        // Empty strings become null so createElementNS gets no namespace and createElement adds no
        // prefix; an empty prefix would otherwise produce ":Line".
        if (_nsuri != null && _nsuri.length() == 0) {
            _nsuri = null;
        }
        if (_prefix != null && _prefix.length() == 0) {
            _prefix = null;
        }
    }

    protected Element createElement(String localName) {
        // With prefix "p", "StartPos" becomes "p:StartPos"; without a prefix the bare local name
        // is used.
        String qname = (_prefix == null) ? localName : _prefix + ":" + localName;
        return _doc.createElementNS(_nsuri, qname);
    }

    /**
     * {@link com.pelvonia.gui.line.LinkLine LinkLine}をXMLに出力します
     *
     * @param line 出力対象となる{@link com.pelvonia.gui.line.LinkLine LinkLine}オブジェクト
     * @return 出力結果がセットされたXML要素
     */
    public Element serialize(LinkLine line) {
        Element el = createElement("Line");
        el.setAttribute("type", line.getType());

        // 線の色
        if (line.getColor() != null && !line.getColor().equals(Color.black)) {
            // getRGB includes alpha, so opaque red is written as "ffff0000", the eight-digit form
            // the parser reads back through Long.parseLong.
            el.setAttribute("color", Integer.toHexString(line.getColor().getRGB()));
        }

        // 開始位置、終了位置
        Element child = processStartPos(line);
        // processStartPos and processEndPos never return null here, but the check lets an override
        // return null to leave a child out.
        if (child != null) {
            el.appendChild(child);
        }
        child = processEndPos(line);
        if (child != null) {
            el.appendChild(child);
        }

        // 形状
        child = processShapes(line);
        if (child != null) {
            el.appendChild(child);
        }
        return el;
    }

    protected Element processStartPos(LinkLine line) {
        Element el = createElement("StartPos");
        // Written with directionToStr so the parser can map it back with strToDirection.
        el.setAttribute("direction", LinkLine.directionToStr(line.getStartDirection()));
        Point p = line.getStartPoint();
        el.setAttribute("x", Integer.toString(p.x));
        el.setAttribute("y", Integer.toString(p.y));
        return el;
    }

    protected Element processEndPos(LinkLine line) {
        Element el = createElement("EndPos");
        el.setAttribute("direction", LinkLine.directionToStr(line.getEndDirection()));
        Point p = line.getEndPoint();
        el.setAttribute("x", Integer.toString(p.x));
        el.setAttribute("y", Integer.toString(p.y));
        return el;
    }

    protected Element processShapes(LinkLine line) {
        // Default lines get no Shapes element, so the parser skips assignShapes and
        // setDefault(false) for them.
        if (line.isDefault()) {
            return null;
        }

        Element el = createElement("Shapes");
        line.assignShapesTo(el);
        return el;
    }
}
