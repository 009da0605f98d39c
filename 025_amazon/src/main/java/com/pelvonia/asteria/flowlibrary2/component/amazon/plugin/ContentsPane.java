/*
 * Shows one content item as HTML in a read-only JEditorPane, with a label below it for images, all
 * inside a scroll pane. setContents expects a document with a fixed layout. The root carries a
 * title attribute, its first child is a table element of key/value children, and the next sibling
 * is a data element with a type attribute. The type decides how the data text, decoded by
 * Util.decode, is rendered. clearPane resets both parts to a placeholder taken from resource 150.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import com.pelvonia.asteria.flowlibrary2.component.amazon.communicate.Util;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * コンテンツ詳細表示ペイン
 */
public class ContentsPane extends JComponent {
    //---------------------------------------------------
    private JLabel _label;
    /**
     * _text holds the whole HTML rendering, and _label is used only for image content.
     */
    private JEditorPane _text;
    private Context _context;
    //-------------------------------------------------
    /**
     * コンストラクタ。
     * @param ctx データコンテキスト
     */
    //-------------------------------------------------
    public ContentsPane(Context ctx) {
        setLayout(new BorderLayout());
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        
        _text = new JEditorPane();
        _text.setContentType("text/html");
        _text.setEditable(false);
        
        _label = new JLabel("");
        _label.setHorizontalAlignment(SwingConstants.CENTER);
        
        panel.add(_text, BorderLayout.CENTER);
        panel.add(_label, BorderLayout.SOUTH);
        this.add(new JScrollPane(panel), BorderLayout.CENTER);
        
        _context = ctx;
        // clearPane reads _context, so _context must be assigned before this call.
        clearPane();
    }
    //-------------------------------------------------
    /**
     * 表示内容クリア
     */
    //-------------------------------------------------
    public void clearPane() {
        StringBuilder html = new StringBuilder(128);
        html.append("<html><body><p>").append(_context.getString(150)).append("</p></body></html>");
        _text.setText(html.toString());
        _label.setIcon(null);
    }
    
    //-------------------------------------------------
    /**
     * コンテンツ詳細情報設定
     * @param document コンテンツ情報が格納されたドキュメント
     */
    //-------------------------------------------------
    public void setContents(Document document) {
        if (document == null) {
            clearPane();
            return;
        }
        Element contents = document.getDocumentElement();
        if (contents == null) {
            clearPane();
            return;
        }
        // Clears any earlier image so that non-image content does not show a picture left over
        // from a previous item.
        _label.setIcon(null);
        // contents属性を取得
        Element table = (Element) contents.getFirstChild();
        Element data = (Element) table.getNextSibling();
        StringBuilder html = new StringBuilder(512);
        html.append("<html><body><h1 style='font-size:16px; background-color:#F0F0F0;' >").append(contents.getAttribute("title")).append("</h1>");
        //テーブル用文字列の構築
        parseTableString(html, table);
        String type = data.getAttribute("type");
        try {
            // For XML, the data element's first child is serialized with DOMUtil and its angle
            // brackets are escaped, so it shows as source text rather than as markup.
            if ("application/xml".equals(type)) {
                // XML
                DOMUtil.newInstance();
                String s = DOMUtil.getAsString(data.getFirstChild(), true);
                s = s.replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\n", "<br/>");
                html.append("<pre style='font-size:8px;'>").append(s).append("</pre>");
            } else if (type != null && type.startsWith("image")) {
                // 画像
                String txt = data.getTextContent();
                // The decoded bytes go straight into ImageIcon, and empty text leaves the label
                // blank.
                if (txt != null && txt.length() > 0) {
                    ImageIcon icon = new ImageIcon(Util.decode(txt));
                    _label.setIcon(icon);
                }
            } else if  (type != null && type.endsWith("text/plain")) {
                // テキスト
                String txt = data.getTextContent();
                if (txt != null && txt.length() > 0) {
                    String enc = data.getAttribute("encoding");
                    try {
                        if (enc != null && enc.length() > 0) {
                            // The encoding attribute names the charset. Without it, or when Java
                            // does not know the named charset, the platform default charset is
                            // used.
                            txt = new String(Util.decode(txt), enc);
                        } else {
                            txt = new String(Util.decode(txt));
                        }
                    } catch(UnsupportedEncodingException e) {
                        txt = new String(Util.decode(txt));
                    }
                    html.append("<pre>").append(txt.replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\n", "<br/>")).append("</pre>");
                }
            } else if  (type != null && (type.endsWith("html/plain") || type.endsWith("text/html"))) {
                // HTML
                String txt = data.getTextContent();
                if (txt != null && txt.length() > 0) {
                    String enc = data.getAttribute("encoding");
                    try {
                        if (enc != null && enc.length() > 0) {
                            txt = new String(Util.decode(txt), enc);
                        } else {
                            txt = new String(Util.decode(txt));
                        }
                    } catch(UnsupportedEncodingException e) {
                        txt = new String(Util.decode(txt));
                    }
                    txt = txt.replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\n", "<br/>");
                    html.append("<pre style='font-size:9px;'>").append(txt).append("</pre>");
                }
            } else {
                // Any other type is shown as a hex dump of at most the first 100 bytes. For
                // example, 250 bytes show the first 100 followed by " ...".
                String txt = data.getTextContent();
                if (txt != null && txt.length() > 0) {
                    byte[] bdat = Util.decode(txt);
                    html.append("<pre>").append(StringUtil.toHex(bdat, 0, Math.min(100, bdat.length)).replaceAll("\n", "<br/>"));
                    if (bdat.length > 100) {
                        html.append(" ...");
                    }
                    html.append("</pre>");
                }
            }
        } catch(IOException e) {
            _context.showErrorMessage(e);
        }
        html.append("</body></html>");
        
        _text.setText(html.toString());
        // Moving the caret to 0 scrolls the view back to the top for the new content.
        _text.setCaretPosition(0);
    }
    
    //-------------------------------------------------
    /**
     * 基本情報テキストの作成
     * @param html 文字列の格納先
     * @param table テーブルパラメータの要素
     */
    //-------------------------------------------------
    private void parseTableString(StringBuilder html, Element table) {
        // first stays true until an element child is seen, so the table tags are written only when
        // at least one element exists; text nodes are skipped.
        boolean first = true;
        for (Node child = table.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (first) {
                    html.append("<table>");
                    first = false;
                }
                String key = child.getNodeName();
                String value = child.getTextContent();
                // Each element's node name becomes the key cell and its full text content becomes
                // the value cell.
                html.append("<tr><th style='background-color:#F0F0F0;'>").append(key).append("</th><td>:</td><td>").append(value).append("</td></tr>");
            }
        }
        if (!first) {
            html.append("</table>");
        }
    }

}
