/*
 * Wraps a builder and turns its tables and columns into the text used in generated SQL: letter
 * aliases, optionally schema-qualified table names, and optionally double-quoted identifiers. Each
 * option getter reads the builder's current SQLOption, so option changes take effect on the next
 * call.
 */
package com.pelvonia.asteria.sqlbuilder.model;

/** SQLオプションと接続された2D SQL Builderオブジェクトを保持し、
    関連するオブジェクトを検索するユーティリティクラス */
public class SQLContext {
    private SQLBuilder _builder;

    public SQLContext(SQLBuilder builder) {
        _builder = builder;
    }

    public SQLBuilder getSQLBuilder() {
        return _builder;
    }

    public boolean isUseTableAlias() {
        return _builder.getOption().isUseTableAlias();
    }

    public boolean isOracle() {
        return _builder.getOption().isOracle();
    }

    public boolean isOmitDefaultSchema() {
        return _builder.getOption().isOmitDefaultSchema();
    }

    public String getDefaultSchema() {
        return _builder.getOption().getDefaultSchema();
    }

    public boolean isQuoteName() {
        return _builder.getOption().isQuoteName();
    }

    /**
     * Gives a letter by the table's position in the builder, matched by identity: index 0 gives
     * "A" and index 2 gives "C". Returns null when aliases are off or the table is not in the
     * builder.
     */
    public String getAlias(Table table) {
        if (!isUseTableAlias()) {
            return null;
        }

        char t = 'A';
        for (int i = 0; i < _builder.getTableCount(); i++) {
            if (_builder.getTable(i) == table) {
                char t2 = (char)(t + i);
                return Character.toString(t2);
            }
        }

        return null;
    }

    public String getTableName(Table table) {
        String s = table.getSchema();
        String n = table.getName();

        boolean bSchema = s != null && s.length() > 0;
        boolean bq = isQuoteName();

        // The schema is dropped when omitting is on and it matches the default schema ignoring
        // case, so schema "hr" with default "HR" gives just the table name.
        if (bSchema && isOmitDefaultSchema() && getDefaultSchema() != null) {
            bSchema = !getDefaultSchema().equalsIgnoreCase(s);
        }

        // With quoting on and the schema kept, schema HR and table EMP become "HR"."EMP"; with
        // quoting off they become HR.EMP.
        StringBuffer buf = new StringBuffer();
        if (bSchema) {
            if (bq) {
                buf.append('"');
            }
            buf.append(s);
            if (bq) {
                buf.append('"');
            }
            buf.append('.');
        }
        if (bq) {
            buf.append('"');
        }
        buf.append(n);
        if (bq) {
            buf.append('"');
        }

        return buf.toString();
    }

    /**
     * With exactly one table the bare column name is used. Otherwise the prefix is the alias or
     * the full table name, so with aliases on the column ID of the second table gives "B.ID".
     */
    public String getCanonicalColumnName(Column column) {
        boolean bq = isQuoteName();
        int cnt = _builder.getTableCount();

        if (cnt == 1) {
            String ret = column.getName();
            if (bq) {
                ret = "\"" + ret + "\"";
            }
            return ret;
        }

        Table table = column.getTable();
        StringBuffer buf = new StringBuffer();
        if (isUseTableAlias()) {
            buf.append(getAlias(table));
        }
        else {
            buf.append(getTableName(table));
        }
        buf.append('.');
        if (bq) {
            buf.append('"');
        }
        buf.append(column.getName());
        if (bq) {
            buf.append('"');
        }

        return buf.toString();
    }
}
