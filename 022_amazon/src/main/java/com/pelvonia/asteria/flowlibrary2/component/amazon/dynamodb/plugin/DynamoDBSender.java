/*
 * Client side of the DynamoDB plugin call: each public operation builds a request named by one
 * METHOD constant, attaches its parameters, sends it and unwraps the reply as either one string or
 * a string array. Every request goes through createPluginRequest first, which adds the connection
 * details held in the DynamoDBContext, so that context must be filled in before any operation.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.plugin;

import com.pelvonia.asteria.flowbuilder2.plugincall.Sender;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;

import java.io.IOException;

public class DynamoDBSender extends Sender {
    /**
     * Throughput given to every new table; createTable offers no way to choose it, so each table
     * is requested with the value 10.
     */
    private static final int DEFAULT_THROUGHPUT = 10;

    public DynamoDBSender(DynamoDBContext context) {
        super(context);
    }

    /**
     * Sends only the method and connection parameters and returns the reply's item array.
     */
    public String[] getTableList() throws IOException {
        PluginRequest req = createPluginRequest(DynamoDBConstants.METHOD_GET_TABLE_LIST);

        PluginResponse res = send(req);

        return res.getItems();
    }

    public String getTableInfo(String tableName) throws IOException {
        PluginRequest req = createPluginRequest(DynamoDBConstants.METHOD_GET_TABLE_INFO);
        req.setParamString(DynamoDBConstants.PARAM_TABLE_NAME, tableName);

        PluginResponse res = send(req);

        return res.getString();
    }

    /**
     * All three values are sent as strings, so the type must be the constant's text, such as
     * "global".
     */
    public String getIndexInfo(String tableName, String indexName, String indexType) throws IOException {
        PluginRequest req = createPluginRequest(DynamoDBConstants.METHOD_GET_INDEX_INFO);
        req.setParamString(DynamoDBConstants.PARAM_TABLE_NAME, tableName);
        req.setParamString(DynamoDBConstants.PARAM_INDEX_NAME, indexName);
        req.setParamString(DynamoDBConstants.PARAM_INDEX_TYPE, indexType);

        PluginResponse res = send(req);

        return res.getString();
    }

    public String deleteTable(String tableName) throws IOException {
        PluginRequest req = createPluginRequest(DynamoDBConstants.METHOD_DELETE_TABLE);
        req.setParamString(DynamoDBConstants.PARAM_TABLE_NAME, tableName);

        PluginResponse res = send(req);

        return res.getString();
    }

    /**
     * Range key and its type are put on the request as given, null included, with no check here.
     */
    public String createTable(String tableName,
                              String hashKey,
                              String hashKeyType,
                              String rangeKey,
                              String rangeKeyType) throws IOException {
        PluginRequest req = createPluginRequest(DynamoDBConstants.METHOD_CREATE_TABLE);
        req.setParamString(DynamoDBConstants.PARAM_TABLE_NAME, tableName);
        req.setParamString(DynamoDBConstants.PARAM_HASH_KEY, hashKey);
        req.setParamString(DynamoDBConstants.PARAM_HASH_KEY_TYPE, hashKeyType);
        req.setParamString(DynamoDBConstants.PARAM_RANGE_KEY, rangeKey);
        req.setParamString(DynamoDBConstants.PARAM_RANGE_KEY_TYPE, rangeKeyType);
        req.setParamInt(DynamoDBConstants.PARAM_THROUGHPUT, DEFAULT_THROUGHPUT);

        PluginResponse res = send(req);

        return res.getString();
    }

    /**
     * Paging and filter arguments go out unchanged, so page 1 of size 20 is sent as page.size=20
     * and page.no=1; neither number is range checked, and null filter strings are still set.
     */
    public String[] getItemList(String tableName,
                                int pageSize,
                                int pageNo,
                                String filterItem,
                                String filterCondition,
                                String filterValue,
                                String filterValueType) throws IOException {
        PluginRequest req = createPluginRequest(DynamoDBConstants.METHOD_GET_ITEM_LIST);
        req.setParamString(DynamoDBConstants.PARAM_TABLE_NAME, tableName);
        req.setParamInt(DynamoDBConstants.PARAM_PAGE_SIZE, pageSize);
        req.setParamInt(DynamoDBConstants.PARAM_PAGE_NO, pageNo);
        req.setParamString(DynamoDBConstants.PARAM_FILTER_ITEM, filterItem);
        req.setParamString(DynamoDBConstants.PARAM_FILTER_CONDITION, filterCondition);
        req.setParamString(DynamoDBConstants.PARAM_FILTER_VALUE, filterValue);
        req.setParamString(DynamoDBConstants.PARAM_FILTER_VALUE_TYPE, filterValueType);

        PluginResponse res = send(req);

        return res.getItems();
    }

    /**
     * One rule picks the connection settings: a non-null connection name sends only the
     * "connection" parameter, otherwise the access information properties go under
     * "access.information" even if they are null too. A context with name "prod" and properties
     * set sends just connection=prod.
     */
    public PluginRequest createPluginRequest(String method) {
        PluginRequest request = createRequest(method);

        // The cast expects the context given to the constructor, whose parameter type is
        // DynamoDBContext.
        DynamoDBContext dynamoDBContext = (DynamoDBContext) _context;

        if (dynamoDBContext.getConnectionName() == null) {
            request.setParamString("access.information",
                                   dynamoDBContext.getAccessInformationProperties());
        } else {
            request.setParamString("connection", dynamoDBContext.getConnectionName());
        }

        return request;
    }

    public String copyItem(String tableName, String baseJson) throws IOException {
        PluginRequest req = createPluginRequest(DynamoDBConstants.METHOD_COPY_ITEM);
        req.setParamString(DynamoDBConstants.PARAM_TABLE_NAME, tableName);
        req.setParamString(DynamoDBConstants.PARAM_ITEM_JSON, baseJson);

        PluginResponse res = send(req);

        return res.getString();
    }

    /**
     * Sends the new JSON under item.json and the previous JSON under item.old.json; copy, delete
     * and add send only item.json.
     */
    public String editItem(String tableName, String newJson, String oldJson) throws IOException {
        PluginRequest req = createPluginRequest(DynamoDBConstants.METHOD_EDIT_ITEM);
        req.setParamString(DynamoDBConstants.PARAM_TABLE_NAME, tableName);
        req.setParamString(DynamoDBConstants.PARAM_ITEM_JSON, newJson);
        req.setParamString(DynamoDBConstants.PARAM_ITEM_OLD_JSON, oldJson);

        PluginResponse res = send(req);

        return res.getString();
    }

    public String deleteItem(String tableName, String baseJson) throws IOException {
        PluginRequest req = createPluginRequest(DynamoDBConstants.METHOD_DELETE_ITEM);
        req.setParamString(DynamoDBConstants.PARAM_TABLE_NAME, tableName);
        req.setParamString(DynamoDBConstants.PARAM_ITEM_JSON, baseJson);

        PluginResponse res = send(req);

        return res.getString();
    }

    public String addItem(String tableName, String json) throws IOException {
        PluginRequest req = createPluginRequest(DynamoDBConstants.METHOD_ADD_ITEM);
        req.setParamString(DynamoDBConstants.PARAM_TABLE_NAME, tableName);
        req.setParamString(DynamoDBConstants.PARAM_ITEM_JSON, json);

        PluginResponse res = send(req);

        return res.getString();
    }
}
