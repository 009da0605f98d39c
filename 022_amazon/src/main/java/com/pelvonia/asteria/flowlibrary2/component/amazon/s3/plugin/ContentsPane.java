/*
 * Renders one description document for a selected bucket or object. The root element's "title"
 * attribute becomes a heading. Its first child element becomes a read-only Name/Value table, and
 * its second child carries a content type in its "type" attribute plus Base64-encoded body text.
 * Image types are decoded into an icon. Text, *xml and application/json are decoded with the
 * charset named in the content type and shown in a wrapping text area. setContents calls clearPane
 * first, so no rows, text or icon carry over from the previous document.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.s3.plugin;

import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.asteria.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Shows the properties and the content (text or image) of a bucket or object.
 */
public class ContentsPane extends JComponent {

    /**
     * Column headers of the properties table; column 0 holds element names and column 1 their
     * text.
     */
    private static final String TITLE_VALUE = "Value";
    private static final String TITLE_NAME = "Name";

    /**
     * Matched against the type/subtype part: prefix for image and text, suffix for xml, exact
     * match for JSON.
     */
    private static final String CONTENT_TYPE_HEAD_IMAGE = "image";
    private static final String CONTENT_TYPE_SUFFIX_XML = "xml";
    private static final String CONTENT_TYPE_HEAD_TEXT = "text";
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String CONTENT_TYPE_CHARSET = "charset=";

    private static final int BUTTON_SPACING_X = 5;

    private Context _context;
    private JLabel _infoTitle = null;
    private JLabel _infoLabel = null;
    private DefaultTableModel _tableModel = null;
    private JTextArea _infoArea = null;
    private JPanel _tablePanel = null;

    private String _contentType = null;

    public ContentsPane(Context ctx) {
        this.setLayout(new BorderLayout());
        _context = ctx;

        JPanel basicInfoPanel = new JPanel();
        basicInfoPanel.setLayout(new BoxLayout(basicInfoPanel, BoxLayout.Y_AXIS));
        _infoTitle = new JLabel("");
        _infoTitle.setFont(new Font("Serif", Font.BOLD, 16));
        _infoTitle.setHorizontalAlignment(JLabel.LEFT);
        _infoTitle.setBorder(new EmptyBorder(0, 10, 0, 0));
        JTable table = new JTable();

        List<String> columns = new ArrayList<>();
        columns.add(TITLE_NAME);
        columns.add(TITLE_VALUE);

        // read-only table model
        _tableModel = new DefaultTableModel(columns.toArray(new String[columns.size()]), 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        table.setModel(_tableModel);

        // Registered for Object.class, which covers both columns because DefaultTableModel reports
        // Object as each column class.
        table.setDefaultRenderer(Object.class, new DescriptionTableCellRenderer());

        JTableHeader jHeader = table.getTableHeader();
        jHeader.setReorderingAllowed(false);
        _tablePanel = new JPanel(new BorderLayout());
        // The table is not inside a JScrollPane, so its header has to be added by hand or it would
        // not appear.
        _tablePanel.add(table, BorderLayout.CENTER);
        _tablePanel.add(table.getTableHeader(), BorderLayout.NORTH);

        _infoArea = new JTextArea();
        _infoArea.setLineWrap(true);
        _infoArea.setEditable(false);
        _infoLabel = new JLabel("");
        _infoLabel.setHorizontalAlignment(JLabel.CENTER);

        // BoxLayout ignores the BorderLayout constraints; the title box and table simply stack in
        // add order.
        basicInfoPanel.add(createBox(_infoTitle, true), BorderLayout.NORTH);
        basicInfoPanel.add(_tablePanel, BorderLayout.CENTER);

        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(_infoArea, BorderLayout.NORTH);
        contentPanel.add(_infoLabel, BorderLayout.CENTER);

        this.add(basicInfoPanel, BorderLayout.NORTH);
        // Only the text/image area scrolls; the title and table stay above it.
        this.add(new JScrollPane(contentPanel), BorderLayout.CENTER);

        clearPane();
    }

    public void clearPane() {
        _infoTitle.setText("");
        _infoArea.setText("");
        _infoArea.setVisible(false);

        int rowCount = _tableModel.getRowCount();
        // Row 0 is removed rowCount times because indices shift after each removal; with three
        // rows, index 0 is removed three times.
        for (int i = 0; i < rowCount; i++) {
            _tableModel.removeRow(0);
        }

        // The table stays hidden until parseTable fills it.
        _tablePanel.setVisible(false);
        _infoLabel.setIcon(null);
    }

    public void setContents(Document document) {

        clearPane();

        if (document == null) {
            return;
        }

        Element contents = document.getDocumentElement();
        if (contents == null) {
            return;
        }

        _infoLabel.setIcon(null);

        // The casts require the first two child nodes to be elements (properties, then data), with
        // no whitespace or other nodes before or between them.
        Element table = (Element)contents.getFirstChild();
        Element data = (Element)table.getNextSibling();

        _infoTitle.setText(contents.getAttribute("title"));
        parseTable(table);

        _contentType = data.getAttribute("type");
        if (_contentType == null) {
            return;
        }

        // For example, "text/plain; charset=UTF-16" becomes "text/plain".
        String typeAndSubType = getTypeAndSubTypeFromContentType(_contentType);
        if (typeAndSubType.startsWith(CONTENT_TYPE_HEAD_IMAGE)) {
            // Base64-encoded image data
            String image = data.getTextContent();
            if (image != null && image.length() > 0) {
                try {
                    // The Base64 text is ASCII, so its UTF-8 bytes are exactly the encoded
                    // characters; the decoded bytes are handed to ImageIcon as image data.
                    ImageIcon icon = new ImageIcon(Base64.getDecoder().decode(image.getBytes("utf-8")));
                    _infoLabel.setIcon(icon);
                } catch (UnsupportedEncodingException e) {
                    _context.showErrorMessage(e.getMessage());
                }
            }
        } else if (typeAndSubType.startsWith(CONTENT_TYPE_HEAD_TEXT) || typeAndSubType.endsWith(CONTENT_TYPE_SUFFIX_XML)
            || typeAndSubType.equals(CONTENT_TYPE_JSON)) {
            String txt = data.getTextContent();

            if (!StringUtil.isEmpty(txt)) {
                try {
                    byte[] decode = Base64.getDecoder().decode(txt.getBytes("utf-8"));
                    // The charset is read from the full content type, because the parameters were
                    // stripped from typeAndSubType.
                    txt = new String(decode, getCharset(_contentType));
                } catch (UnsupportedEncodingException e) {
                    _context.showErrorMessage("Unsupported encoding : " + e.getMessage());
                }
                // The text area is shown only for non-empty text content; clearPane hid it for
                // everything else.
                _infoArea.setVisible(true);
                _infoArea.setText(txt);
                // Moves the caret to the start so the view opens at the beginning of long text.
                _infoArea.setCaretPosition(0);
            }
        }
    }

    /**
     * Fills the table from the child elements:<br/>
     * <code>
     *   <table>
     *     <key0>val0</key0>
     *     <key1>val1</key1>
     *     ..
     *   </table>
     * </code>
     * 
     * @param table
     */
    private void parseTable(Element table) {
        _tablePanel.setVisible(true);

        // Only element children become rows, one per element, using the tag name and its text;
        // whitespace and other nodes are skipped.
        Node child = table.getFirstChild();
        while (child != null) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                _tableModel.addRow(new Object[] { child.getNodeName(), child.getTextContent() });
            }
            child = child.getNextSibling();
        }
    }

    /**
     * Lays out c1, a 5-pixel gap, then each non-null extra component followed by a gap (a gap is
     * added even for a null). Trailing glue keeps everything left-aligned.
     */
    private Box createBox(Component c1, boolean glue, Component... cx) {
        Box box = Box.createHorizontalBox();

        box.add(c1);
        box.add(Box.createRigidArea(new Dimension(BUTTON_SPACING_X, 0)));
        if (cx != null) {
            for (Component com : cx) {
                if (com != null) {
                    box.add(com);
                }
                box.add(Box.createRigidArea(new Dimension(BUTTON_SPACING_X, 0)));
            }
        }
        if (glue) {
            box.add(Box.createHorizontalGlue());
        }
        return box;
    }

    class DescriptionTableCellRenderer extends DefaultTableCellRenderer {

        private Color DEFAULT_BACKGROUND = null;

        DescriptionTableCellRenderer() {
            UserProfile profile = UIProfile.getInstance();

            // The name-column colour comes from the UI profile, with null passed as the fallback
            // argument.
            DEFAULT_BACKGROUND = ParserUtil.strToColor(profile.getString("Inspector.name.background.default"), null);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                       int row, int column) {

            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // the name column gets the inspector background
            if (!isSelected) {
                if (column == 0) {
                    comp.setBackground(DEFAULT_BACKGROUND);
                } else {
                    comp.setBackground(table.getBackground());
                }
            }
            return comp;
        }
    }

    /**
     * Returns the part of a Content Type before any parameters.
     * 
     * @param contentType Content Type
     * @return "type/subtype"
     */
    private String getTypeAndSubTypeFromContentType(String contentType) {
        // Copies up to the first ';' without trimming; "application/json; charset=UTF-8" gives
        // "application/json", and a type without ';' is returned whole.
        StringBuilder buf = new StringBuilder(contentType.length());
        for (int i = 0; i < contentType.length(); i++) {
            char c = contentType.charAt(i);
            if (c == ';')
                break;
            buf.append(c);
        }
        return buf.toString();
    }

    /**
     * Returns the charset given in the Content Type, or UTF-8 if none or unknown.
     * 
     * @param contentType Content Type
     * @return encoding
     */
    private Charset getCharset(String contentType) {
        Charset encoding = StandardCharsets.UTF_8;
        // Everything after "charset=" to the end of the string is taken as the name; "text/html;
        // charset=ISO-8859-1" gives ISO-8859-1. An unknown or illegal name falls back to UTF-8.
        int index = contentType.indexOf(CONTENT_TYPE_CHARSET);
        if (index != -1) {
            try {
                String s = contentType.substring(index + CONTENT_TYPE_CHARSET.length());
                encoding = Charset.forName(s);
            } catch (Exception e) {
                encoding = StandardCharsets.UTF_8;
            }
        }
        return encoding;
    }
}
