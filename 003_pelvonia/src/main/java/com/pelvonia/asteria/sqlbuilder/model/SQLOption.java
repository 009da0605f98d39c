/*
 * Mutable set of flags and values that control SQL generation, each with a default. clone uses
 * Object.clone, which copies every field; that is enough here because the fields are primitives
 * plus one String.
 */
package com.pelvonia.asteria.sqlbuilder.model;

/** SQL文を取得する際に使用するオプションクラス */
public class SQLOption implements Cloneable {
    /**
     * These defaults apply only to builders not loaded from an Option element, because the parser
     * writes false for every flag attribute that is missing.
     */
    private boolean _bUseTableAlias   = true;
    private boolean _bOmitDefaultSchema = true;
    private boolean _bOracle          = false;
    private boolean _bSyncSQL         = true;
    private boolean _bIndentSQL       = true;
    /**
     * Null means no default schema, so table names keep their schema and tables flagged
     * defaultSchema="true" get a null schema.
     */
    private String  _defaultSchema    = null;
    private boolean _bQuoteName       = false;
    /**
     * Not written by SQLBuilderSerializer and not read by SQLBuilderParser, so it keeps its
     * default across a save and load.
     */
    private int     _selectMaxCount   = 100;

    public boolean isUseTableAlias() {
        return _bUseTableAlias;
    }

    public void setUseTableAlias(boolean b) {
        _bUseTableAlias = b;
    }

    public boolean isOracle() {
        return _bOracle;
    }

    public void setOracle(boolean b) {
        _bOracle = b;
    }

    public boolean isSyncSQL() {
        return _bSyncSQL;
    }

    public void setSyncSQL(boolean b) {
        _bSyncSQL = b;
    }

    public boolean isIndentSQL() {
        return _bIndentSQL;
    }

    public void setIndentSQL(boolean b) {
        _bIndentSQL = b;
    }

    public boolean isOmitDefaultSchema() {
        return _bOmitDefaultSchema;
    }

    public void setOmitDefaultSchema(boolean b) {
        _bOmitDefaultSchema = b;
    }

    public String getDefaultSchema() {
        return _defaultSchema;
    }

    public void setDefaultSchema(String s) {
        _defaultSchema = s;
    }

    public boolean isQuoteName() {
        return _bQuoteName;
    }

    public void setQuoteName(boolean b) {
        _bQuoteName = b;
    }

    public int getSelectMaxCount() {
        return _selectMaxCount;
    }

    public void setSelectMaxCount(int n) {
        _selectMaxCount = n;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new IllegalStateException(); // Never happens
        }
    }
}
