/*
 * Builds an SQLBuilder model from a DOM element by walking its direct child elements in document
 * order and dispatching on names in the namespace given at construction. Tables are added to the
 * builder as they are read. Relation and Condition children, and the column phrases, look tables
 * up on that builder, so a table is found only if its element came earlier. An Option child sets
 * the default schema, which Table elements marked defaultSchema="true" read at the moment they are
 * parsed. References that cannot be resolved are dropped without an error.
 */
package com.pelvonia.asteria.sqlbuilder.model;

import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** 2D SQL Builder 用XMLパーサークラス */
public class SQLBuilderParser implements SQLBuilderConstants {
    /**
     * Namespace URI that a child must carry for isTarget to accept it; null is passed on to
     * DOMUtil.isQName as it is.
     */
    private String _targetNamespace;

    public SQLBuilderParser(String targetNamespace) {
        _targetNamespace = targetNamespace;
    }

    /**
     * Only element nodes can match, so whitespace text and comment nodes between children are
     * skipped.
     */
    private boolean isTarget(Node node, String name) {
        return node.getNodeType() == Node.ELEMENT_NODE
               && DOMUtil.isQName(node, _targetNamespace, name);
    }

    /**
     * Returns a fresh builder, and child names that are not recognised are ignored. tblCnt counts
     * only Table elements and supplies the fallback id for tables without a tid.
     */
    public SQLBuilder parse(Element el) {
        SQLBuilder ret = new SQLBuilder();

        Node node = el.getFirstChild();
        int tblCnt = 0;
        while (node != null) {
            if (isTarget(node, "Table")) {
                // The count is post-incremented, so the second Table with no tid gets id "1". The
                // default schema is read now, so an Option element that comes later in the
                // document does not affect this table.
                Table t = parseTable((Element)node,
                                     ret.getOption().getDefaultSchema(),
                                     tblCnt++);
                ret.addTable(t);
            }
            else if (isTarget(node, "Select")) {
                // A missing attribute yields "" and so false; only "true", in any letter case,
                // turns distinct on.
                ret.setDistinct(
                    Boolean.valueOf(((Element)node).getAttribute("distinct")));

                // 1: SELECT column phrase
                parseColumnList(ret,
                                ret.getSelect(),
                                1,
                                (Element)node);
            }
            else if (isTarget(node, "Relation")) {
                // The return value is ignored, because parseRelation already works on the relation
                // object obtained from the builder.
                parseRelation(ret, (Element)node);
            }
            else if (isTarget(node, "Param")) {
                // Reuses the builder's existing params table through the private overload, so only
                // bounds and columns are read; schema, name and tid are not.
                parseTable(ret.getParams(), (Element)node);
            }
            else if (isTarget(node, "OrderBy")) {
                // 2: ORDER BY column phrase
                parseColumnList(ret,
                                ret.getOrderBy(),
                                2,
                                (Element)node);
            }
            else if (isTarget(node, "GroupBy")) {
                // 3: GROUP BY column phrase
                parseColumnList(ret,
                                ret.getGroupBy(),
                                3,
                                (Element)node);
            }
            else if (isTarget(node, "Condition")) {
                // Top-level conditions are appended to the builder's root compound condition, and
                // nested ones recurse through parseCondition.
                parseCompoundCondition(ret, ret.getCondition(), (Element)node);
            }
            else if (isTarget(node, "Option")) {
                parseOption(ret, (Element)node);
            }

            node = node.getNextSibling();
        }

        return ret;
    }

    /**
     * The schema comes from defaultSchema when that attribute is "true", otherwise from the schema
     * attribute, which DOM returns as "" when it is absent. The id is the tid attribute, or else
     * tblCnt as text.
     */
    public Table parseTable(Element el,
                            String defaultSchema,
                            int tblCnt) {
        String schema = null;
        if (el.getAttributeNode("defaultSchema") != null
            && Boolean.valueOf(el.getAttribute("defaultSchema"))) {
            schema = defaultSchema;
        }
        else {
            schema = el.getAttribute("schema");
        }

        String name = el.getAttribute("name");

        Table table = new Table(schema, name);

        String id = null;
        if (el.getAttributeNode("tid") != null) {
            id = el.getAttribute("tid");
        }
        // id is null only when the tid attribute is missing; a present but empty tid stays "".
        if (id == null) {
            id = Integer.toString(tblCnt);
        }
        table.setId(id);

        // Fills bounds and columns through the private overload shared with the Param element.
        parseTable(table, el);

        return table;
    }

    private void parseTable(Table table, Element el) {
        table.setBounds(ParserUtil.strToRect(el.getAttribute("bounds"), null));

        Node node = el.getFirstChild();
        while (node != null) {
            if (isTarget(node, "Column")) {
                Column col = parseColumn(table, (Element)node);
                if (col != null) {
                    table.addColumn(col);
                }
            }

            node = node.getNextSibling();
        }
    }

    /**
     * The SQL type code from the type attribute also picks the Value type used to convert the
     * value attribute. typeName stays null when its attribute is absent, so the serializer omits
     * it again on output.
     */
    private Column parseColumn(Table table, Element el) {
        String name = el.getAttribute("name");
        int type = ColumnInfo.strToSQLType(el.getAttribute("type"));

        String typeName = null;
        if (el.getAttributeNode("typeName") != null) {
            typeName = el.getAttribute("typeName");
        }

        ColumnInfo col = new ColumnInfo(name, type);
        col.setTypeName(typeName);

        Column ret = new Column(col);

        String value = el.getAttribute("value");
        // An empty or missing value attribute leaves the column without a value.
        if (value.length() > 0) {
            Value.Type vt = ColumnInfo.sqlTypeToValueType(type);
            try {
                ret.setValue(new Value(vt, value));
            }
            catch (ValueConvertException e) {
                // Values that cannot be converted are skipped
            }
        }

        return ret;
    }

    /**
     * The phrase type code (1 select, 2 order by, 3 group by) is handed to ColumnPhrase.create for
     * each Column child, and phrases returned as null are not added.
     */
    private void parseColumnList(SQLBuilder builder,
                                 ColumnList set,
                                 int type,
                                 Element el) {
        Node node = el.getFirstChild();
        while (node != null) {
            if (isTarget(node, "Column")) {
                ColumnPhrase sel = parseColumnPhrase(type,
                                                     builder,
                                                     (Element)node);
                if (sel != null) {
                    set.addColumn(sel);
                }
            }

            node = node.getNextSibling();
        }
    }

    private ColumnPhrase parseColumnPhrase(int type,
                                           SQLBuilder builder,
                                           Element el) {
        return ColumnPhrase.create(type, builder, el);
    }

    /**
     * Tables are resolved by tid1/tid2 only when both attributes exist; otherwise by the
     * table1/table2 names, which the serializer writes as "schema.name". Returns null if either
     * table is missing or no Link could be resolved. The relation from the builder has its type
     * and line set before that check.
     */
    private Relation parseRelation(SQLBuilder builder, Element el) {
        Table table1 = null;
        Table table2 = null;
        if (el.getAttributeNode("tid1") != null && el.getAttributeNode("tid2") != null) {
            table1 = builder.getTableById(el.getAttribute("tid1"));
            table2 = builder.getTableById(el.getAttribute("tid2"));
        }
        else {
            table1 = builder.getTableByName(el.getAttribute("table1"));
            table2 = builder.getTableByName(el.getAttribute("table2"));
        }

        if (table1 == null || table2 == null) {
            return null;
        }

        Relation r = builder.getRelation(table1, table2, true);

        if (el.getAttributeNode("type") != null) {
            r.setRelationType(Relation.strToRelationType(el.getAttribute("type")));
        }

        boolean bLineEast = true;
        // Any value other than exactly "west", including a missing attribute, keeps the line on
        // the east side.
        if ("west".equals(el.getAttribute("line"))) {
            bLineEast = false;
        }
        r.setLineEast(bLineEast);

        Node node = el.getFirstChild();
        while (node != null) {
            if (isTarget(node, "Link")) {
                parseLink(r, (Element)node);
            }
            node = node.getNextSibling();
        }

        return r.size() == 0 ? null : r;
    }

    /**
     * Column names are looked up on the relation's first and second table respectively, and a link
     * with an unknown column is skipped. On success it returns the link just added, which sits at
     * index size()-1.
     */
    private LinkInfo parseLink(Relation r, Element el) {
        Column col1 = r.getTable1().getColumn(el.getAttribute("column1"));
        Column col2 = r.getTable2().getColumn(el.getAttribute("column2"));

        if (col1 == null || col2 == null) {
            return null;
        }

        r.addRelation(col1, col2);

        return r.getLinkInfo(r.size() - 1);
    }

    private void parseCompoundCondition(SQLBuilder builder,
                                        CompoundCondition cc,
                                        Element el) {
        Node node = el.getFirstChild();
        while (node != null) {
            if (isTarget(node, "Condition")) {
                Condition c = parseCondition(builder, (Element)node);
                if (c != null) {
                    cc.addCondition(c);
                }
            }

            node = node.getNextSibling();
        }
    }

    /**
     * The column is resolved only through the table attribute's name, not a tid. literal and param
     * need that column and return null without it; free accepts a null column; compound recurses
     * into its own children; any other type gives null.
     */
    private Condition parseCondition(SQLBuilder builder, Element el) {
        String type = el.getAttribute("type");
        Column col = null;

        if (el.getAttributeNode("table") != null) {
            Table t = builder.getTableByName(el.getAttribute("table"));
            if (t != null) {
                col = t.getColumn(el.getAttribute("column"));
            }
        }

        Condition ret = null;

        if (type.equals("compound")) {
            boolean bAnd = true;
            if (el.getAttributeNode("relation") != null) {
                // Only the exact lowercase "or" makes the group OR; any other value keeps AND.
                bAnd = !el.getAttribute("relation").equals("or");
            }
            CompoundCondition cc = new CompoundCondition(bAnd);
            parseCompoundCondition(builder, cc, el);
            ret = cc;
        }
        else if (type.equals("literal")) {
            if (col == null) {
                return null;
            }
            LiteralCondition lc = new LiteralCondition(col);
            lc.setOp(ColumnCondition.strToOp(el.getAttribute("op")));
            if (el.getAttributeNode("quote") != null) {
                lc.setQuote(Boolean.valueOf(el.getAttribute("quote")));
            }
            lc.setLiteral(DOMUtil.getChildText(el));
            ret = lc;
        }
        else if (type.equals("param")) {
            if (col == null) {
                return null;
            }
            ParamCondition pc = new ParamCondition(col);
            pc.setOp(ColumnCondition.strToOp(el.getAttribute("op")));
            pc.setParamName(DOMUtil.getChildText(el));
            ret = pc;
        }
        else if (type.equals("free")) {
            FreeFormatCondition fc = new FreeFormatCondition(col);
            fc.setText(DOMUtil.getChildText(el));
            ret = fc;
        }

        if (ret != null) {
            if (el.getAttributeNode("relationWithPrev") != null) {
                // Case-insensitive here: "OR" gives false (OR) and any other value, including "",
                // gives true (AND).
                Boolean b = !"or".equalsIgnoreCase(el.getAttribute("relationWithPrev"));
                ret.setRelationWithPrev(b);
            }
        }

        return ret;
    }

    /**
     * dbms only ever switches Oracle on; any other value leaves the option as it was. The boolean
     * flags are always overwritten, and a missing attribute gives false even where SQLOption
     * defaults to true.
     */
    private void parseOption(SQLBuilder builder, Element el) {
        SQLOption option = builder.getOption();
        if (el.getAttribute("dbms").equals("Oracle")) {
            option.setOracle(true);
        }

        String ds = el.getAttribute("defaultSchema");
        // The default schema is stored only when non-empty, through the builder rather than on the
        // option directly.
        if (ds.length() > 0) {
            builder.setDefaultSchema(ds);
        }

        option.setUseTableAlias(Boolean.valueOf(el.getAttribute("useTableAlias")));
        option.setOmitDefaultSchema(Boolean.valueOf(el.getAttribute("omitDefaultSchema")));
        option.setSyncSQL(Boolean.valueOf(el.getAttribute("syncSQL")));
        option.setIndentSQL(Boolean.valueOf(el.getAttribute("indentSQL")));
        option.setQuoteName(Boolean.valueOf(el.getAttribute("quoteName")));
    }
}
