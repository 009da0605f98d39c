/*
 * Builds a record layout from a mapping element and fills it with data. Each `record` child
 * becomes a row with its own y and height, and each `field` child of that row becomes a cell
 * mapping. The first kept row fixes the record's x, width and wrap flag, and a later row with no
 * fields of its own borrows the first row's cells. At fill time, setRowValues pushes one value
 * array into a row's cells and, when the tallest text is taller than the row, reserves following
 * rows as overflow space. appendTextElements then writes every cell at its row's y, and
 * copyRowValues replays the filled rows into another record mapping.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

class PDFRecordMapping implements Cloneable {

    private PDFPageMapping _page;
    private String _name;
    /**
     * Rows in document order; _rowCount mirrors its size and bounds every loop, so rows must only
     * be added through addRowMapping.
     */
    private ArrayList _arrRecRow;
    private int _rowCount;
    private boolean _wrap;
    /**
     * _x and _width come from the first row's cells; _y and _height span from the first row's top
     * to the bottom of the last added row.
     */
    private float _x, _y;
    private float _height, _width;

    private static final String _A_RECORD_NAME = "name";
    private static final String _A_RECORD_AREA = "area";
    private static final String _A_RECORD_Y = "y";
    private static final String _A_RECORD_HEIGHT = "height";

    /**
     * One horizontal band of cells at a fixed y; values and texts hold the data last set into it,
     * and textHeight the tallest cell text from that setting.
     */
    private class PDFRowMapping implements Cloneable {
        private String strY;
        private float y, height, textHeight;
        private ArrayList _arrRecField;
        private int _fieldCount;
        private Value[] values;
        private Object[] texts;

        PDFRowMapping(String strY, float y, float height) {
            this.strY = strY;
            this.y = y;
            this.height = height;
        }

        /**
         * Cells are copied so the copy's setValue calls don't change the source's cells; the
         * values and texts arrays are still shared references until the next setValues.
         */
        public Object clone() {
            try {
                PDFRowMapping rm = (PDFRowMapping)super.clone();
                rm._arrRecField = new ArrayList();
                for (int i = 0; i < _fieldCount; i++) {
                    rm._arrRecField.add(((PDFCellMapping)_arrRecField.get(i)).clone());
                }
                return rm;
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException();
            }
        }

        private void addFieldMapping(PDFCellMapping cm) {
            if (_arrRecField == null) _arrRecField = new ArrayList();
            _arrRecField.add(cm);
            _fieldCount = _arrRecField.size();
        }

        int getFieldCount() { return _fieldCount; }

        PDFCellMapping getFieldMapping(int i) {
            return (PDFCellMapping)_arrRecField.get(i);
        }

        // 값을 설정한다.
        // 한 행의 셀중 가장 높은 높이를 반환한다,
        float setValues(Value[] values) {
            // Reset first so a null setting reports 0, which isSkipped then treats as an empty
            // row.
            textHeight = 0.0f;
            this.values = values;
            if (values == null) {
                texts = null;
            } else {
                // values needs at least getFieldCount entries, matched to cells by position; e.g.
                // cells with text heights 10, 14 and 12 make the method return 14.
                texts = new Object[getFieldCount()];
                for (int i = 0; i < getFieldCount(); i++) {
                    PDFCellMapping cm = getFieldMapping(i);
                    cm.setValue(values[i]);
                    texts[i] = cm.getText();
                    float height = cm.getTextHeight();
                    if (textHeight < height) textHeight = height;
                }
            }
            return textHeight;
        }
    }

    /**
     * Only the name and area attributes are accepted on the record element; any other attribute
     * fails with a PDFMappingException.
     */
    PDFRecordMapping(PDFMapping mapping, PDFPageMapping page, Element elem) throws PDFMappingException {
        this._page = page;
        mapping.getDocument();

        // 속성
        NamedNodeMap attrs = elem.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr)attrs.item(i);
            String attrName = attr.getName(), attrValue = attr.getValue();

            if (attrName.equals(_A_RECORD_NAME)) {
                _name = attrValue;
            } else if (attrName.equals(_A_RECORD_AREA)) {
                // Nothing to do
            } else {
                throw new PDFMappingException(9, attrName, attrValue);
            }
        }

        PDFRowMapping row0 = null;

        // 자식요소들을 읽는다.
        for (Node ndRow = elem.getFirstChild(); ndRow != null; ndRow = ndRow.getNextSibling()) {
            // process each record element
            if (ndRow.getNodeType() == Node.ELEMENT_NODE && ndRow.getLocalName().equals("record")) {
                Element elemRow = (Element)ndRow;
                // 속성...
                attrs = elemRow.getAttributes();
                String strY = null;
                // A row without a height attribute gets Float.MAX_VALUE, so its text always fits
                // and setRowValues never spills it into later rows.
                float y = 0.0f, height = Float.MAX_VALUE;

                for (int i = 0; i < attrs.getLength(); i++) {
                    Attr attr = (Attr)attrs.item(i);
                    String attrName = attr.getName(), attrValue = attr.getValue();

                    if (attrName.equals(_A_RECORD_Y) || attrName.equals(_A_RECORD_HEIGHT)) {
                        try {
                            // float 값은 유효한가?
                            float d = Float.parseFloat(attrValue);
                            if (attrName.equals(_A_RECORD_Y)) {
                                strY = attrValue;
                                y = d;
                            } else {
                                height = d;
                            }
                        } catch (NumberFormatException e) {
                            throw new PDFMappingException(9, attrName, attrValue);
                        }
                    } else {
                        throw new PDFMappingException(9, attrName, attrValue);
                    }
                }

                PDFRowMapping row = new PDFRowMapping(strY, y, height);
                // A zero-height row is dropped before registration, so it never becomes row0,
                // never moves _y or _height, and its fields are not read.
                if (row.height == 0.0f) continue;
                addRowMapping(row);
                if (row0 == null) row0 = row;

                for (Node ndText = elemRow.getFirstChild(); ndText != null; ndText = ndText.getNextSibling()) {
                    // process each FIELD element
                    if (ndText.getNodeType() == Node.ELEMENT_NODE && ndText.getLocalName().equals("field")) {
                        PDFCellMapping cm = new PDFCellMapping(mapping, page, (Element)ndText);
                        // Zero-width cells are skipped and do not count toward _x or _width.
                        if (cm.getWidth() == 0.0f) continue;
                        if (row == row0) {
                            // _x is the first kept cell's x and _width reaches the right edge of
                            // the latest cell; cells at x 10 width 30, then x 50 width 20, give _x
                            // 10 and _width 60.
                            if (row.getFieldCount() == 0) _x = cm.getX();
                            _width = cm.getX()+cm.getWidth() - _x;
                            if (cm.getTextAttr() != null && cm.getTextAttr().wrap()) _wrap = true;
                        }
                        row.addFieldMapping(cm);
                    }
                }
                // A later row with no field children reuses row0's cell objects, so those rows
                // share cells with the first row.
                if (row != row0 && row.getFieldCount() <= 0)
                    for (int i = 0; i < row0.getFieldCount(); i++) {
                        row.addFieldMapping(row0.getFieldMapping(i));
                    }
            }
        }
    }

    /**
     * Rows are copied one by one and each copies its cells, so rows that shared row0's cells get
     * separate cell copies in the clone.
     */
    public Object clone() {
        try {
            PDFRecordMapping rm = (PDFRecordMapping)super.clone();
            rm._arrRecRow = new ArrayList();
            for (int i = 0; i < _rowCount; i++) {
                rm._arrRecRow.add(((PDFRowMapping)_arrRecRow.get(i)).clone());
            }
            return rm;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException();
        }
    }

    String getName() { return _name; }

    boolean wrap() { return _wrap; }

    float getX() { return _x; }
    float getY() { return _y; }
    float getWidth() { return _width; }
    float getHeight() { return _height; }

    private void addRowMapping(PDFRowMapping rm) {
        if (_arrRecRow == null) _arrRecRow = new ArrayList();
        // The first row's y fixes _y, and _height is recomputed on each add; rows at y 100 height
        // 20 and y 120 height 20 give _y 100 and _height 40.
        if (_arrRecRow.size() == 0) _y = rm.y;
        _height = rm.y + rm.height - _y;
        _arrRecRow.add(rm);
        _rowCount = _arrRecRow.size();
    }

    int getRowCount() {
        return _rowCount;
    }

    /**
     * Field count and cell lookup use only the first row; with no rows they give 0 and null.
     */
    int getFieldCount() {
        return _rowCount <= 0 ? 0 : ((PDFRowMapping)_arrRecRow.get(0)).getFieldCount();
    }

    PDFCellMapping getFieldMapping(int i) {
        return _rowCount <= 0 ? null : ((PDFRowMapping)_arrRecRow.get(0)).getFieldMapping(i);
    }

    // 값이 설정된 행이 있는가?
    boolean hasRowValue() {
        for (int i = 0; i < _rowCount; i++) {
            PDFRowMapping rm = (PDFRowMapping)_arrRecRow.get(i);
            if (rm.values != null) return true;
        }
        return false;
    }

    // 값을 초기화
    void clearRowValues() {
        for (int i = 0; i < _rowCount; i++) {
            PDFRowMapping rm = (PDFRowMapping)_arrRecRow.get(i);
            rm.setValues(null);
        }
    }

    // 설정한 다음 가상테이블의 행을 반환한다.
    int setRowValues(int row, Value[] values)
        { return setRowValues(row, values, false); }

    // 설정한 다음 가상테이블의 행을 반환한다.
    int setRowValues(int row, Value[] values, boolean noHeightCheck) {
        // An out-of-range row returns -1 without touching any values.
        if (row < 0 || row >= _rowCount) return -1;
        PDFRowMapping rm = (PDFRowMapping)_arrRecRow.get(row);
        float height = rm.setValues(values);
        // The result is the index of the next free row; noHeightCheck places the values even if
        // the text is taller than the row.
        if (noHeightCheck || height <= rm.height) return row+1; // 하나로 족하면 끝

        // 하나로 안될때, 가능하면 여러행에 나눠 출력한다.
        height -= rm.height;
        for (row++; row < _rowCount; row++) {
            PDFRowMapping rm2 = (PDFRowMapping)_arrRecRow.get(row);
            if (height <= rm2.height) return row+1;
            height -= rm2.height;
        }
        // 이땐 무조건 값을 초기화한다.
        rm.setValues(null);
        return -1;
    }

    // 값을 복사한다.
    boolean copyRowValues(PDFRecordMapping to) {
        boolean res = true;
        to.clearRowValues();
        for (int i = 0, j = 0; i < _rowCount; i++) {
            PDFRowMapping rmSrc = (PDFRowMapping)_arrRecRow.get(i);
            Value[] values = rmSrc.values;
            if (values != null) {
                // The target has run out of rows before all filled source rows were placed.
                if (j >= to._rowCount) { res = false; break; }
                j = to.setRowValues(j, values);
                if (j < 0) { res = false; break; }
            }
        }
        if (!res) to.clearRowValues();
        return res;
    }

    void appendTextElements(Element parent) {
        PDFRowMapping row0 = null;
        for (int j = 0; j < _rowCount; j++) {
            PDFRowMapping row = (PDFRowMapping)_arrRecRow.get(j);
            if (row0 == null) row0 = row;
            Object[] texts = row.texts;
            for (int k = 0; k < row.getFieldCount(); k++) {
                // Create a text element
                PDFCellMapping cell = row.getFieldMapping(k);
                // Rows that borrowed row0's cells share those objects, so each cell's y and text
                // must be set again right before it is appended.
                cell.setY(row.y);
                // A row without values still appends all its cells, with null text.
                cell.setText(texts == null ? null : texts[k]);
                cell.appendTextElement(parent);
            }
        }
    }

    // true -> y 좌표가 실제 사용 영역안에 걸쳐 있다.
    // y : 상대값 Y 값
    boolean isSkipped(float y) {
        // True only when y lies strictly inside a filled row's band from y to y + textHeight; the
        // row's own height is not used. A row at y 100 with text height 30 gives true for 110 but
        // false for 100 and 130.
        for (int j = 0; j < _rowCount; j++) {
            PDFRowMapping row = (PDFRowMapping)_arrRecRow.get(j);
            if (row.values != null && row.textHeight > 0
                    && y > row.y && y < row.y + row.textHeight) return true;
        }
        return false;
    }
}
