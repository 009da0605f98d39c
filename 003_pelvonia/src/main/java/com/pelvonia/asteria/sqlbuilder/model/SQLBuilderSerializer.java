/*
 * Turns an SQLBuilder model into DOM elements of the given document, using the element and
 * attribute names that SQLBuilderParser reads back. Every element is created in one namespace with
 * an optional prefix. serialize writes Option first, then the tables, Select, OrderBy, GroupBy,
 * Param, Condition and finally Relation. Sections with no content are left out. The returned
 * element is not attached to the document; the caller appends it.
 */
package com.pelvonia.asteria.sqlbuilder.model;

import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** 2D SQL Builder 用XMLライタークラス */
public class SQLBuilderSerializer implements SQLBuilderConstants {
    private String _nsuri;
    private String _prefix;
    private Document _doc;

    public SQLBuilderSerializer(Document doc, String prefix, String nsuri) {
        _doc = doc;
        _nsuri = nsuri;
        _prefix = prefix;
    }

    public String getPrefix() {
        return _prefix;
    }

    public String getNamespaceURI() {
        return _nsuri;
    }

    public Document getDocument() {
        return _doc;
    }

    /**
     * A null prefix gives an unprefixed name; prefix "sb" and "Table" give "sb:Table", both in
     * _nsuri.
     */
    private Element createElement(String localName) {
        String qname = _prefix == null ? localName
                                       : _prefix + ":" + localName;
        return _doc.createElementNS(_nsuri, qname);
    }

    public Element serialize(SQLBuilder builder) {
        Element ret = createElement("SQLBuilder");

        // Option goes first so that a parser reading children in order knows the default schema
        // before Tables flagged defaultSchema="true" are read.
        ret.appendChild(serializeOption(builder.getOption()));

        for (int i = 0; i < builder.getTableCount(); i++) {
            Table table = builder.getTable(i);
            ret.appendChild(serializeTable(table,
                                           builder.getOption().getDefaultSchema(),
                                           "Table", true));
        }

        if (builder.getSelect().size() > 0) {
            Element elSelect = createElement("Select");

            // distinct is written only when true, matching the parser's treatment of a missing
            // attribute as false.
            if (builder.isDistinct()) {
                elSelect.setAttribute("distinct", Boolean.TRUE.toString());
            }

            serializeColumnList(builder.getSelect(), elSelect);

            ret.appendChild(elSelect);
        }

        if (builder.getOrderBy().size() > 0) {
            Element elOrderBy = createElement("OrderBy");
            serializeColumnList(builder.getOrderBy(), elOrderBy);
            ret.appendChild(elOrderBy);
        }

        if (builder.getGroupBy().size() > 0) {
            Element elGroupBy = createElement("GroupBy");
            serializeColumnList(builder.getGroupBy(), elGroupBy);
            ret.appendChild(elGroupBy);
        }

        // The params table is written with bName false, so it carries only tid, bounds and
        // columns, which is what the parser's Param branch reads.
        if (builder.getParams().getColumnCount() > 0) {
            Element elParam = serializeTable(builder.getParams(),
                                             builder.getOption().getDefaultSchema(),
                                             "Param", false);
            ret.appendChild(elParam);
        }

        if (builder.getCondition().size() > 0) {
            Element elCondition = serializeCondition(builder.getCondition());
            ret.appendChild(elCondition);
        }

        // Relations are written after the tables they reference by tid and name.
        for (int i = 0; i < builder.getRelationCount(); i++) {
            Relation r = builder.getRelation(i);
            ret.appendChild(serializeRelation(r));
        }

        return ret;
    }

    private Element serializeOption(SQLOption option) {
        Element ret = createElement("Option");

        if (option.isOracle()) {
            ret.setAttribute("dbms", "Oracle");
        }
        if (option.getDefaultSchema() != null) {
            ret.setAttribute("defaultSchema", option.getDefaultSchema());
        }

        ret.setAttribute("useTableAlias",
                         Boolean.valueOf(option.isUseTableAlias()).toString());
        ret.setAttribute("omitDefaultSchema",
                         Boolean.valueOf(option.isOmitDefaultSchema()).toString());
        ret.setAttribute("syncSQL",
                         Boolean.valueOf(option.isSyncSQL()).toString());
        ret.setAttribute("indentSQL",
                         Boolean.valueOf(option.isIndentSQL()).toString());
        ret.setAttribute("quoteName",
                         Boolean.valueOf(option.isQuoteName()).toString());

        return ret;
    }

    /**
     * When bName is true, a schema equal to defaultSchema is replaced by defaultSchema="true", so
     * a reader applies its own default schema. displayName is written only when it differs from
     * the name.
     */
    private Element serializeTable(Table table,
                                   String defaultSchema,
                                   String elname,
                                   boolean bName) {
        Element ret = createElement(elname);

        if (bName) {
            String schema = table.getSchema();
            if (schema != null && schema.equals(defaultSchema)) {
                ret.setAttribute("defaultSchema", Boolean.TRUE.toString());
            }
            else {
                ret.setAttribute("schema", schema);
            }

            ret.setAttribute("name", table.getName());

            if (!table.getDisplayName().equals(table.getName())) {
                ret.setAttribute("displayName", table.getDisplayName());
            }
        }

        if (table.getId() != null) {
            ret.setAttribute("tid", table.getId());
        }

        if (table.getBounds() != null) {
            ret.setAttribute("bounds",
                             ParserUtil.rectToStr(table.getBounds()));
        }

        for (int i = 0; i < table.getColumnCount(); i++) {
            Column col = table.getColumn(i);
            ret.appendChild(serializeColumn(col));
        }

        return ret;
    }

    /**
     * The type is written through ColumnInfo.sqlTypeToString, which the parser reverses with
     * strToSQLType. The value uses its toString form, which the parser converts back with the
     * column's value type.
     */
    private Element serializeColumn(Column col) {
        Element ret = createElement("Column");

        ret.setAttribute("name", col.getName());
        ret.setAttribute("type", ColumnInfo.sqlTypeToString(col.getType()));

        if (!col.getDisplayName().equals(col.getName())) {
            ret.setAttribute("displayName", col.getDisplayName());
        }

        if (col.getTypeName() != null) {
            ret.setAttribute("typeName", col.getTypeName());
        }

        if (col.getValue() != null) {
            ret.setAttribute("value", col.getValue().toString());
        }

        return ret;
    }

    private void serializeColumnList(ColumnList set, Element el) {
        for (int i = 0; i < set.size(); i++) {
            ColumnPhrase sel = set.getColumn(i);
            el.appendChild(serializeColumnPhrase(sel));
        }
    }

    /**
     * Each phrase writes its own attributes into a Column element; a SelectColumn, for example,
     * writes schema, table, tid and column.
     */
    private Element serializeColumnPhrase(ColumnPhrase sel) {
        Element ret = createElement("Column");
        sel.assignTo(ret);
        return ret;
    }

    /**
     * Joins schema and name with a dot, or gives the name alone when the schema is null or empty:
     * "HR" and "EMP" give "HR.EMP". Conditions and relations store this as their table attribute.
     */
    private String getCanonicalTableName(Table t) {
        StringBuffer buf = new StringBuffer();
        if (t.getSchema() != null && t.getSchema().length() > 0) {
            buf.append(t.getSchema()).append('.');
        }
        buf.append(t.getName());
        return buf.toString();
    }

    /**
     * Recurses through compound conditions. relationWithPrev true is written as "and" and false as
     * "or", and it is left out when null. relation="or" appears only for OR groups, because the
     * parser defaults to AND.
     */
    private Element serializeCondition(Condition c) {
        Element ret = createElement("Condition");

        if (c.getRelationWithPrev() != null) {
            String rwp = c.getRelationWithPrev().booleanValue() ? "and" : "or";
            ret.setAttribute("relationWithPrev", rwp);
        }

        if (c instanceof CompoundCondition) {
            CompoundCondition cc = (CompoundCondition)c;

            ret.setAttribute("type", "compound");
            if (!cc.isAnd()) {
                ret.setAttribute("relation", "or");
            }

            for (int i = 0; i < cc.size(); i++) {
                ret.appendChild(serializeCondition(cc.getCondition(i)));
            }
        }
        else {
            Column col = c.getRelatedColumn();
            if (col != null) {
                ret.setAttribute("table", getCanonicalTableName(col.getTable()));
                ret.setAttribute("column", col.getName());
            }
            if (c instanceof LiteralCondition) {
                ret.setAttribute("type", "literal");

                LiteralCondition lc = (LiteralCondition)c;
                ret.setAttribute("op", lc.getOpString());
                // quote is always written for literals, although the parser keeps the condition's
                // own default when the attribute is absent.
                ret.setAttribute("quote",
                        Boolean.valueOf(lc.isQuote()).toString());
                DOMUtil.setChildText(ret, lc.getLiteral());
            }
            else if (c instanceof ParamCondition) {
                ret.setAttribute("type", "param");

                ParamCondition pc = (ParamCondition)c;
                ret.setAttribute("op", pc.getOpString());
                DOMUtil.setChildText(ret, pc.getParamName());
            }
            else if (c instanceof FreeFormatCondition) {
                ret.setAttribute("type", "free");

                FreeFormatCondition fc = (FreeFormatCondition)c;
                DOMUtil.setChildText(ret, fc.getText());
            }
        }

        return ret;
    }

    private Element serializeRelation(Relation r) {
        Element ret = createElement("Relation");

        ret.setAttribute("table1", getCanonicalTableName(r.getTable1()));
        ret.setAttribute("table2", getCanonicalTableName(r.getTable2()));
        // Both tids and names are written; the parser prefers the tids when both are present.
        ret.setAttribute("tid1", r.getTable1().getId());
        ret.setAttribute("tid2", r.getTable2().getId());
        // Relation type 1 is the default and is not written
        if (r.getRelationType() != 1) {
            ret.setAttribute("type",
                             Relation.relationTypeToStr(r.getRelationType()));
        }

        // Only the west side is marked, since the parser treats a missing attribute as east.
        if (!r.isLineEast()) {
            ret.setAttribute("line", "west");
        }

        for (int i = 0; i < r.size(); i++) {
            LinkInfo link = r.getLinkInfo(i);
            ret.appendChild(serializeLinkInfo(link));
        }

        return ret;
    }

    /**
     * Only column names are stored; the parser resolves them against the relation's first and
     * second table.
     */
    private Element serializeLinkInfo(LinkInfo link) {
        Element ret = createElement("Link");

        ret.setAttribute("column1", link.getColumn1().getName());
        ret.setAttribute("column2", link.getColumn2().getName());

        return ret;
    }
}
