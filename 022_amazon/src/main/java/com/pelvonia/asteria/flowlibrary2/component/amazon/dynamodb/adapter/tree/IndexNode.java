/*
 * Swing tree node for one index of a table: its display text is the index name plus a type suffix,
 * and it keeps the table name, index name and type for later lookups.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.adapter.tree;

import com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.plugin.DynamoDBConstants;

import javax.swing.tree.DefaultMutableTreeNode;

public class IndexNode extends DefaultMutableTreeNode {
    private static final String GLOBAL_SUFFIX = "[Global]";
    private static final String LOCAL_SUFFIX  = "[Local]";

    private String _tableName = null;
    private String _indexName = null;
    private String _indexType = null;

    public IndexNode(String tableName, String indexName, String indexType) {
        super(indexName + getAppendString(indexType));
        _tableName = tableName;
        _indexName = indexName;
        _indexType = indexType;
    }

    public String getTableName() {
        return _tableName;
    }

    public String getIndexName() {
        return _indexName;
    }

    public String getIndexType() {
        return _indexType;
    }

    /**
     * Only an exact match with INDEX_TYPE_GLOBAL gives "[Global]"; any other string, "local" or a
     * misspelling alike, gives "[Local]", so "byDate" of type "global" shows as "byDate[Global]".
     * A null type throws NullPointerException before the node exists.
     */
    private static String getAppendString(String type) {
        if (type.equals(DynamoDBConstants.INDEX_TYPE_GLOBAL)) {
            return GLOBAL_SUFFIX;
        } else {
            return LOCAL_SUFFIX;
        }
    }
}
