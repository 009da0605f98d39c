/*
 * Builds a LinkLine from an XML element. It reads the type attribute, the StartPos and EndPos
 * children in the target namespace and an optional hex color, and has the LinkFactory create the
 * line from these. It then applies an optional Shapes child and calls initArrow last. A position
 * that is missing or has non-numeric coordinates falls back to the origin, with direction 3 for
 * the start and 1 for the end.
 */
package com.pelvonia.gui.line;

import com.pelvonia.asteria.util.xml.DOMUtil;

import java.awt.Color;
import java.awt.Point;

import org.w3c.dom.Element;

/**
 * LinkLineをXMLからパースする為のクラスです。
 *
 */
public class LinkLineParser implements Constants {

    /**
     * Namespace URI that every child lookup through DOMUtil.getChildNS matches against.
     */
    private String _targetNamespace;

    private LinkFactory _factory;

    /**
     * <p>コンストラクタ</p>
     * <p>Factoryはデフォルトのものが使用されます</p>
     *
     * @param targetNamespace XMLスキーマのターゲットネームスペースURI
     */
    public LinkLineParser(String targetNamespace) {
        // Delegates with the shared DefaultLinkFactory instance.
        this(targetNamespace, DefaultLinkFactory.getInstance());
    }

    /**
     * <p>コンストラクタ</p>
     *
     * @param targetNamespace XMLスキーマのターゲットネームスペースURI
     * @param factory パースにLinkFactoryインタフェースを必要とし、それをこのクラスに指定します
     * @see com.pelvonia.gui.line.LinkFactory
     */
    public LinkLineParser(String targetNamespace, LinkFactory factory) {
        _targetNamespace = targetNamespace;
        _factory = factory;
    }

    /**
     * パースを実行し、LinkLineオブジェクトを返します
     *
     * @param el パースする対象のXML要素
     * @return パースの結果
     */
    public LinkLine parse(Element el) {
        String type = el.getAttribute("type");
        PointInfo spos = parsePosition(el, "StartPos");
        // Same fallback direction that parsePosition uses for a StartPos whose direction string
        // maps to 0.
        if (spos == null) {
            spos = new PointInfo(new Point(), 3);
        }

        PointInfo epos = parsePosition(el, "EndPos");
        if (epos == null) {
            epos = new PointInfo(new Point(), 1);
        }

        // A missing type attribute reaches the factory as the empty string, since DOM getAttribute
        // returns "" for absent attributes.
        LinkLine ret = _factory.getLinkLine(type, spos.getPoint(), spos.getDirection(),
                                            epos.getPoint(), epos.getDirection());

        // 線の色
        String color = el.getAttribute("color");
        if (color.length() > 0) {
            try {
                // The text is parsed through Long so values with the top bit set still fit; for
                // example "ff0000ff" becomes 0xff0000ff, which the int cast keeps as alpha 255 and
                // blue 255. Unparsable text is ignored and the line keeps the factory's color.
                ret.setColor(new Color((int) Long.parseLong(color, 16), true));
            } catch (NumberFormatException e) {}
        }

        // 先頭・最後の形状
        parseShapes(el, ret);
        // Runs after parseShapes so it sees any shapes assigned from the XML.
        ret.initArrow();
        return ret;
    }

    /**
     * Returns null when the child is absent or x/y are missing or non-integer, because "" also
     * fails parseInt; a direction string that strToDirection maps to 0 becomes 3 for StartPos and
     * 1 for any other name.
     */
    protected PointInfo parsePosition(Element el, String name) {
        Element target = DOMUtil.getChildNS(el, _targetNamespace, name);
        PointInfo ret = null;
        if (target != null) {
            try {
                int x = Integer.parseInt(target.getAttribute("x"));
                int y = Integer.parseInt(target.getAttribute("y"));
                int d = LinkLine.strToDirection(target.getAttribute("direction"));
                if (d == 0) {
                    d = (name.equals("StartPos")) ? 3 : 1;
                }
                ret = new PointInfo(new Point(x, y), d);
            } catch (NumberFormatException e) {
            }
        }
        return ret;
    }

    protected void parseShapes(Element el, LinkLine line) {
        Element target = DOMUtil.getChildNS(el, _targetNamespace, "Shapes");
        if (target != null) {
            line.assignShapes(target);
            // LinkLineSerializer writes a Shapes element only for lines whose isDefault is false.
            line.setDefault(false);
        }
    }

    /**
     * Immutable pair of a point and a direction code returned by parsePosition.
     */
    protected static class PointInfo {

        private Point _point;

        private int _direction;

        public PointInfo(Point p, int d) {
            _point = p;
            _direction = d;
        }

        public Point getPoint() {
            return _point;
        }

        public int getDirection() {
            return _direction;
        }
    }
}
