/*
 * Shared string keys for the DynamoDB plugin call protocol: method names that select an operation,
 * parameter names put on a request, keys of the table information map, filter value types and
 * index types. The sender and the tree nodes use these so both sides of a call agree on names.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.plugin;

public interface DynamoDBConstants {
    // Connector-Plugin Interface
    String METHOD_GET_TABLE_LIST = "getTableList";
    String METHOD_GET_TABLE_INFO = "getTableInfo";
    String METHOD_GET_INDEX_INFO = "getIndexInfo";
    String METHOD_DELETE_TABLE = "deleteTable";
    String METHOD_CREATE_TABLE = "createTable";
    String METHOD_GET_ITEM_LIST = "getItemList";
    String METHOD_ADD_ITEM = "addItem";
    String METHOD_COPY_ITEM = "copyItem";
    String METHOD_EDIT_ITEM = "editItem";
    String METHOD_DELETE_ITEM = "deleteItem";

    // Parameter Constants
    String PARAM_TABLE_NAME = "table.name";
    /**
     * Index name and type go with the table name for getIndexInfo; the type takes one of the
     * INDEX_TYPE values below.
     */
    String PARAM_INDEX_NAME = "index.name";
    String PARAM_INDEX_TYPE = "index.type";
    String PARAM_HASH_KEY = "hashkey";
    String PARAM_HASH_KEY_TYPE = "hashkey.type";
    String PARAM_RANGE_KEY = "rangekey";
    String PARAM_RANGE_KEY_TYPE = "rangekey.type";
    String PARAM_THROUGHPUT = "throughput";
    String PARAM_PAGE_SIZE = "page.size";
    String PARAM_PAGE_NO = "page.no";
    String PARAM_FILTER_ITEM = "filter.item";
    String PARAM_FILTER_CONDITION = "filter.condition";
    String PARAM_FILTER_VALUE = "filter.value";
    String PARAM_FILTER_VALUE_TYPE = "filter.value.type";
    String PARAM_ITEM_JSON = "item.json";
    String PARAM_ITEM_OLD_JSON = "item.old.json";

    // Table Information Map Keys
    String TABLE_INFO_STATUS = "status";
    String TABLE_INFO_SIZE = "size";
    String TABLE_INFO_READ_CAPACITY_UNITS = "read";
    String TABLE_INFO_WRITE_CAPACITY_UNITS = "write";

    String TABLE_INFO_HASH_KEY = "hash";
    String TABLE_INFO_HASH_KEY_TYPE = "hash.type";
    String TABLE_INFO_RANGE_KEY = "range";
    String TABLE_INFO_RANGE_KEY_TYPE = "range.type";
    String TABLE_INFO_COUNT = "count";
    String TABLE_INFO_LOCAL_INDEXES = "index.local";
    String TABLE_INFO_GLOBAL_INDEXES = "index.global";
    String TABLE_INFO_ATTRIBUTES = "attributes";

    // Filter Value Data Type
    String FILTER_VALUE_TYPE_STRING = "STRING";
    String FILTER_VALUE_TYPE_NUMBER = "NUMBER";
    String FILTER_VALUE_TYPE_BINARY = "BINARY";

    // Response Item Map Keys
    String PAGE_NO = "page.no";
    /**
     * PAGE_NO has the same string as PARAM_PAGE_NO, so a response page number and the request
     * parameter share one key.
     */
    String NEXT_PAGE = "next.page";

    // Index Type
    String INDEX_TYPE_LOCAL = "local";
    /**
     * IndexNode compares against INDEX_TYPE_GLOBAL only; every other value is shown as a local
     * index.
     */
    String INDEX_TYPE_GLOBAL = "global";
}
