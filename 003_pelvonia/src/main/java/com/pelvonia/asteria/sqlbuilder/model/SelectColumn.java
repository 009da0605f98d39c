/*
 * A select-list phrase that points to one Column, which may be the shared asterisk column. It
 * renders through SQLContext, writes and reads the same XML attributes, and can rebind itself to
 * another builder's tables when cloned.
 */
package com.pelvonia.asteria.sqlbuilder.model;

import org.w3c.dom.Element;

/** SELECT句の選択するカラムクラス */
public class SelectColumn extends ColumnPhrase {
    /**
     * Null until set or assigned; a null column renders as null text and writes no attributes.
     */
    private Column _column = null;

    public SelectColumn(Column column) {
        _column = column;
    }

    public Table getTable() {
        return _column == null ? null : _column.getTable();
    }

    public Column getColumn() {
        return _column;
    }

    /**
     * Listeners are notified only when the reference actually changes; assign sets the field
     * without firing.
     */
    public void setColumn(Column col) {
        if (_column != col) {
            Object o = _column;
            Object n = col;
            _column = col;
            firePropertyChange("Column", o, n);
        }
    }

    @Override
    public String getString(SQLContext context) {
        if (_column == null) {
            return null;
        }

        return context.getCanonicalColumnName(_column);
    }

    @Override
    public boolean isDepend(Table table) {
        return table == getTable();
    }

    @Override
    public void assignTo(Element el) {
        if (_column == null) {
            return;
        }

        if (getTable() != null) {
            el.setAttribute("schema", getTable().getSchema());
            el.setAttribute("table", getTable().getName());
            if (getTable().getId() != null) {
                el.setAttribute("tid", getTable().getId());
            }
        }
        el.setAttribute("column", getColumn().getName());
    }

    @Override
    public void assign(SQLBuilder builder, Element el) {
        Table table = null;
        if (el.getAttributeNode("tid") != null) {
            table = builder.getTableById(el.getAttribute("tid"));
        }
        else {
            String s = el.getAttribute("schema");
            String t = el.getAttribute("table");
            table = builder.getTableByName(s, t);
        }

        String c = el.getAttribute("column");

        if (table != null) {
            _column = table.getColumn(c);
        }
        else if (Aggregate.COLUMN_ASTERISK.getName().equals(c)) {
            _column = Aggregate.COLUMN_ASTERISK;
        }
    }

    @Override
    public ColumnPhrase clone(SQLBuilder builder) {
        SelectColumn ret = (SelectColumn)super.clone();
        if (_column == null || _column == Aggregate.COLUMN_ASTERISK) {
            return ret;
        }

        Table t = _column.getTable();
        Table t2 = builder.getTableById(t.getId());

        if (t2 == null) {
            throw new IllegalStateException();
        }

        Column c2 = t2.getColumn(_column.getName());

        if (c2 == null) {
            throw new IllegalStateException();
        }

        ret._column = c2;

        return ret;
    }

    @Override
    public String toString() {
        if (_column == null) {
            return "";
        }

        if (getTable() == null) {
            return getColumn().getName();
        }

        return getTable().getName() + "." + getColumn().getName();
    }
}
