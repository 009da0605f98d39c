/*
 * Exposes DynamoDB table and item operations to the flow engine as plugin calls. Each public
 * operation reads its parameters from the PluginRequest at once and returns a DynamoDBProcessor
 * whose process() does the remote work later. Every process() first resolves credentials through
 * getAccessInformation, from either a named connection or inline access-information text, and then
 * gets a DynamoDbClient from getDynamoDBClient. Table and index metadata come back as one JSON
 * string, and item listings as an array of JSON strings ending with a paging record. Table and
 * item writes answer the string "true", and edit and delete first read the table's key names with
 * a separate describeTable call.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.plugin;

import com.pelvonia.asteria.connection.CommonConnection;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.amazon.AccessInformation;
import com.pelvonia.asteria.flowlibrary2.component.amazon.communicate.Util;
import com.pelvonia.asteria.flowlibrary2.component.amazon.connection.AWSConnection;
import com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.util.DynamoDBJSONUtil;
import com.pelvonia.asteria.flowlibrary2.component.plugincall.Processor;
import com.pelvonia.asteria.flowlibrary2.component.plugincall.Receiver;
import com.pelvonia.asteria.flowlibrary2.component.plugincall.util.JSONUtil;
import com.pelvonia.asteria.util.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeAction;
import software.amazon.awssdk.services.dynamodb.model.AttributeDefinition;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.AttributeValueUpdate;
import software.amazon.awssdk.services.dynamodb.model.Condition;
import software.amazon.awssdk.services.dynamodb.model.CreateTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DeleteItemRequest;
import software.amazon.awssdk.services.dynamodb.model.DeleteTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableResponse;
import software.amazon.awssdk.services.dynamodb.model.GlobalSecondaryIndexDescription;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.KeyType;
import software.amazon.awssdk.services.dynamodb.model.ListTablesResponse;
import software.amazon.awssdk.services.dynamodb.model.LocalSecondaryIndexDescription;
import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughput;
import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughputDescription;
import software.amazon.awssdk.services.dynamodb.model.PutItemRequest;
import software.amazon.awssdk.services.dynamodb.model.ScanRequest;
import software.amazon.awssdk.services.dynamodb.model.ScanResponse;
import software.amazon.awssdk.services.dynamodb.model.Select;
import software.amazon.awssdk.services.dynamodb.model.TableDescription;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemRequest;

/**
 * Holds no per-request fields. Each returned processor captures its own request and builds its own
 * client, so one receiver can hand out processors for several requests.
 */
public class DynamoDBReceiver extends Receiver {

    /**
     * Request parameter that names a stored connection. When it is non-empty it wins over
     * PARAM_ACCESS_INFORMATION, which is then not read.
     */
    public static final String PARAM_CONNECTION = "connection";
    /**
     * Request parameter that carries access information as text for Util.parse. It is read only
     * when PARAM_CONNECTION is empty.
     */
    public static final String PARAM_ACCESS_INFORMATION = "access.information";

    /**
     * The context given to super is later read through getTestContext, which supplies the project
     * owner for connection lookup and the error sink used by getAccessInformation.
     */
    public DynamoDBReceiver(TestContext context) {
        super(context);
    }

    /**
     * Resolves credentials in one of two ways. A non-empty connection name is looked up in the
     * project owner's connection manager. Otherwise the inline access-information text is parsed.
     * The method returns the result or throws FlowException, and it logs every failure to the test
     * context first. It runs inside each process(), so credentials are resolved when the processor
     * executes, not when it is created.
     */
    private AccessInformation getAccessInformation(PluginRequest request) throws FlowException {
        AccessInformation information = null;
        TestContext context = getTestContext();
        String con = request.getParamString(PARAM_CONNECTION);
        try {
            System.out.println("getAccessInformation = " + con);
            if (!StringUtil.isEmpty(con)) {
                try {
                    // The name is first tried as an AWSConnection. A stored connection of another
                    // class under this name fails the cast with ClassCastException, which is not a
                    // ConnectionException, so it skips the fallback and reaches the generic catch
                    // at the end.
                    AWSConnection connection = (AWSConnection)
                            FlowEngine.getConnectionManager(context.getProjectOwner()).getConnection("AWSConnection", con);
                    information = connection.getAccessInfomation();
                    System.out.println("FlowEngine.getConnectionManager = " + con);
                } catch (ConnectionException e) {
                    e.printStackTrace();

                    // 공용 접속정보(CommonConnection)를 가져와서 연결을 한다.
                    CommonConnection commonConnection = (CommonConnection)
                            FlowEngine.getConnectionManager(context.getProjectOwner()).getConnection("CommonConnection", con);
                    // Fallback on a ConnectionException: the same name is looked up as a
                    // CommonConnection and wrapped in AccessInformation. A ConnectionException
                    // from this second lookup is not caught here. It reaches the outer handler,
                    // which reports "connection is not found."
                    information = new AccessInformation(commonConnection);
                }
            } else {
                // The finally block closes the reader even when Util.parse throws, and the
                // IOException then goes to the handler below.
                StringReader reader = new StringReader(request.getParamString(PARAM_ACCESS_INFORMATION));
                try {
                    information = Util.parse(reader);
                } finally {
                    reader.close();
                }
            }
            return information;
        } catch (ConnectionException e) {
            context.error(e);
            throw new FlowException("connection is not found.");
        } catch (IOException e) {
            context.error(e);
            throw new FlowException(e);
        } catch (Exception e) {
            context.error(e);
            throw new FlowException(e);
        }
    }

    /**
     * Answers the table names from one listTables call, converted to a String array in the order
     * the service returned them.
     */
    public Processor getTableList(PluginRequest request) throws FlowException {

        System.out.println("getTableList = ");

        // Nothing touches DynamoDB until the engine calls process() on this processor.
        return new DynamoDBProcessor() {

            @Override
            public PluginResponse process() throws Exception {
                DynamoDbClient helper = getDynamoDBClient(getAccessInformation(request));

                ListTablesResponse result = helper.listTables();
                List<String> tableNames = result.tableNames();
                return new PluginResponse(tableNames.toArray(new String[tableNames.size()]));
            }

        };
    }

    /**
     * Describes one table and flattens the result into a single JSON object. Its keys are status,
     * size, read, write, hash, hash.type, range, range.type, count, index.local and index.global.
     * The range and index keys appear only when the table has them.
     */
    public Processor getTableInfo(PluginRequest request) throws FlowException {
        // Parameters are read when the processor is built, and the final locals are captured by
        // the anonymous class below.
        final String tableName = request.getParamString("table.name");

        System.out.println("getTableInfo = " + tableName);

        return new DynamoDBProcessor() {

            @Override
            public PluginResponse process() throws Exception {
                DynamoDbClient helper = getDynamoDBClient(getAccessInformation(request));

                // Any SDK exception, such as a missing table, propagates out of process()
                // unwrapped. Only JSONException is converted below.
                DescribeTableResponse result = helper.describeTable(DescribeTableRequest.builder().
                        tableName(tableName).build());

                TableDescription table = result.table();

                JSONUtil util;
                try {
                    util = new JSONUtil();
                    util.add("status", table.tableStatus());
                    util.add("size", table.tableSizeBytes());
                    // read and write are the table's own provisioned capacity units, taken from
                    // the describe response.
                    ProvisionedThroughputDescription throwghput = table.provisionedThroughput();
                    util.add("read", throwghput.readCapacityUnits());
                    util.add("write", throwghput.writeCapacityUnits());

                    List<AttributeDefinition> attributeDefinitions = table.attributeDefinitions();

                    List<KeySchemaElement> schemaList = table.keySchema();
                    // The key schema lists only key names and roles. Each type is found by
                    // matching the name in attributeDefinitions, and the first match wins. If no
                    // definition matches, hash.type or range.type is simply not added.
                    for (KeySchemaElement schema : schemaList) {
                        if (schema.keyType().equals(KeyType.HASH)) {
                            String hashName = schema.attributeName();
                            util.add("hash", hashName);
                            for (AttributeDefinition ad : attributeDefinitions) {
                                if (ad.attributeName().equals(hashName)) {
                                    util.add("hash.type", ad.attributeType());
                                    break;
                                }
                            }
                        } else if (schema.keyType().equals(KeyType.RANGE)) {
                            String rangeName = schema.attributeName();
                            util.add("range", rangeName);
                            for (AttributeDefinition ad : attributeDefinitions) {
                                if (ad.attributeName().equals(rangeName)) {
                                    util.add("range.type", ad.attributeType());
                                    break;
                                }
                            }
                        }
                    }
                    // itemCount is the figure carried in the describe response. It is not counted
                    // here by scanning.
                    util.add("count", table.itemCount());

                    List<LocalSecondaryIndexDescription> localIndexDescription = table.localSecondaryIndexes();
                    List<GlobalSecondaryIndexDescription> glovalIndexDescription = table.globalSecondaryIndexes();

                    // The index lists hold only index names. Each list is added only when the SDK
                    // returned a non-null list, so a table without such indexes may lack that key
                    // entirely.
                    if (localIndexDescription != null) {
                        util.add("index.local", localIndexDescription.stream().
                                map(LocalSecondaryIndexDescription::indexName).collect(Collectors.toList()));
                    }

                    if (glovalIndexDescription != null) {
                        util.add("index.global", glovalIndexDescription.stream().
                                map(GlobalSecondaryIndexDescription::indexName).collect(Collectors.toList()));
                    }
                } catch (JSONException e) {
                    // JSONException is rethrown as IOException, which process() declares through
                    // its throws Exception.
                    throw new IOException(e);
                }
                return new PluginResponse(util.toString());
            }
        };
    }

    /**
     * Describes one secondary index of a table, in the same JSON layout as getTableInfo plus an
     * attributes entry. The index is chosen by name within the list selected by index.type.
     */
    public Processor getIndexInfo(PluginRequest request) throws FlowException {
        final String tableName = request.getParamString("table.name");
        final String indexName = request.getParamString("index.name");
        final String indexType = request.getParamString("index.type");

        System.out.println("getIndexInfo = " + tableName);

        return new DynamoDBProcessor() {

            @Override
            public PluginResponse process() throws Exception {
                DynamoDbClient helper = getDynamoDBClient(getAccessInformation(request));

                DescribeTableResponse result = helper.describeTable(DescribeTableRequest.builder().tableName(tableName).build());


                TableDescription table = result.table();

                JSONUtil util;
                try {
                    util = new JSONUtil();

                    // Only the exact value "local" selects local indexes. Any other value searches
                    // the global secondary indexes.
                    if (indexType.equals("local")) {
                        List<LocalSecondaryIndexDescription> indexes =
                                table.localSecondaryIndexes();
                        for (LocalSecondaryIndexDescription desc : indexes) {
                            if (desc.indexName().equals(indexName)) {
                                // A local index reports the table's status and the table's
                                // provisioned throughput, because only the table-level description
                                // supplies them here. The size and count come from the index
                                // itself.
                                util.add("status", table.tableStatus());
                                util.add("size", desc.indexSizeBytes());
                                ProvisionedThroughputDescription throwghput = table.provisionedThroughput();
                                util.add("read", throwghput.readCapacityUnits());
                                util.add("write", throwghput.writeCapacityUnits());

                                List<AttributeDefinition> attributeDefinitions = table.attributeDefinitions();

                                // The key schema comes from the index, but the attribute types
                                // still come from the table's attributeDefinitions, which cover
                                // index key attributes as well.
                                List<KeySchemaElement> schemaList = desc.keySchema();
                                for (KeySchemaElement schema : schemaList) {
                                    if (schema.keyType().equals(KeyType.HASH)) {
                                        String hashName = schema.attributeName();
                                        util.add("hash", hashName);
                                        for (AttributeDefinition ad : attributeDefinitions) {
                                            if (ad.attributeName().equals(hashName)) {
                                                util.add("hash.type", ad.attributeType());
                                                break;
                                            }
                                        }
                                    } else if (schema.keyType().equals(KeyType.RANGE)) {
                                        String rangeName = schema.attributeName();
                                        util.add("range", rangeName);
                                        for (AttributeDefinition ad : attributeDefinitions) {
                                            if (ad.attributeName().equals(rangeName)) {
                                                util.add("range.type", ad.attributeType());
                                                break;
                                            }
                                        }
                                    }
                                }
                                util.add("count", desc.itemCount());
                                // Holds the projection's non-key attribute names. The cast to
                                // Object selects the generic add overload for the list.
                                util.add("attributes", (Object) desc.projection().nonKeyAttributes());

                                // The search stops at the first index with the requested name. If
                                // none matches, util stays without entries and its string form is
                                // returned as is.
                                break;
                            }
                        }
                    } else {
                        List<GlobalSecondaryIndexDescription> indexes = table.globalSecondaryIndexes();
                        for (GlobalSecondaryIndexDescription desc : indexes) {
                            if (desc.indexName().equals(indexName)) {
                                // A global index has its own status and provisioned throughput, so
                                // unlike the local branch these are read from the index
                                // description.
                                util.add("status", desc.indexStatus());
                                util.add("size", desc.indexSizeBytes());
                                ProvisionedThroughputDescription throwghput = desc.provisionedThroughput();
                                util.add("read", throwghput.readCapacityUnits());
                                util.add("write", throwghput.writeCapacityUnits());

                                List<AttributeDefinition> attributeDefinitions = table.attributeDefinitions();

                                List<KeySchemaElement> schemaList = desc.keySchema();
                                for (KeySchemaElement schema : schemaList) {
                                    if (schema.keyType().equals(KeyType.HASH)) {
                                        String hashName = schema.attributeName();
                                        util.add("hash", hashName);
                                        for (AttributeDefinition ad : attributeDefinitions) {
                                            if (ad.attributeName().equals(hashName)) {
                                                util.add("hash.type", ad.attributeType());
                                                break;
                                            }
                                        }
                                    } else if (schema.keyType().equals(KeyType.RANGE)) {
                                        String rangeName = schema.attributeName();
                                        util.add("range", rangeName);
                                        for (AttributeDefinition ad : attributeDefinitions) {
                                            if (ad.attributeName().equals(rangeName)) {
                                                util.add("range.type", ad.attributeType());
                                                break;
                                            }
                                        }
                                    }
                                }
                                util.add("count", desc.itemCount());
                                util.add("attributes", (Object) desc.projection().nonKeyAttributes());

                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                return new PluginResponse(util.toString());
            }
        };
    }

    /**
     * Deletes the named table and answers "true" once deleteTable returns without throwing. Errors
     * from the service propagate out of process().
     */
    public Processor deleteTable(PluginRequest request) throws FlowException {
        final String tableName = request.getParamString("table.name");
        System.out.println("deleteTable = " + tableName);
        return new DynamoDBProcessor() {

            @Override
            public PluginResponse process() throws Exception {
                DynamoDbClient helper = getDynamoDBClient(getAccessInformation(request));

                helper.deleteTable(DeleteTableRequest.builder().tableName(tableName).build());

                return new PluginResponse(Boolean.TRUE.toString());
            }

        };
    }

    /**
     * Creates a table with a hash key and an optional range key. The single throughput value is
     * used for both read and write capacity.
     */
    public Processor createTable(PluginRequest request) throws FlowException {
        final String tableName = request.getParamString("table.name");
        final String hashKey = request.getParamString("hashkey");
        final String hashKeyType = request.getParamString("hashkey.type");
        final String rangeKey = request.getParamString("rangekey");
        final String rangeKeyType = request.getParamString("rangekey.type");
        // An int request value, widened to long for both capacity settings. For example,
        // throughput 5 gives 5 read and 5 write units.
        final int throwghput = request.getParamInt("throughput");

        System.out.println("createTable = " + tableName);

        return new DynamoDBProcessor() {

            @Override
            public PluginResponse process() throws Exception {
                // DynamoDB expects the key schema and the attribute definitions to name the same
                // key attributes. Both are therefore built from the same hash and range
                // parameters, and the range key is added only when its name is non-empty.
                Collection<KeySchemaElement> keySchemas = new ArrayList<>();
                KeySchemaElement hashSchema = KeySchemaElement.builder().attributeName(hashKey).keyType(KeyType.HASH).build();
                keySchemas.add(hashSchema);

                if (!StringUtil.isEmpty(rangeKey)) {
                    KeySchemaElement rangeSchema = KeySchemaElement.builder().attributeName(rangeKey).keyType(KeyType.RANGE).build();
                    keySchemas.add(rangeSchema);
                }

                Collection<AttributeDefinition> definitions = new ArrayList<>();
                // hashkey.type is passed through as the attribute type string unchanged. No
                // non-key attributes are defined, because a create request declares only key
                // attributes.
                AttributeDefinition hashDefinition = AttributeDefinition.builder().attributeName(hashKey).attributeType(hashKeyType).build();
                definitions.add(hashDefinition);

                if (!StringUtil.isEmpty(rangeKey)) {
                    AttributeDefinition rangeDefinition = AttributeDefinition.builder().attributeName(rangeKey).attributeType(rangeKeyType).build();
                    definitions.add(rangeDefinition);
                }

                // Credentials are resolved only after the local schema objects are built, so a
                // connection failure happens just before the remote call.
                DynamoDbClient helper = getDynamoDBClient(getAccessInformation(request));

                CreateTableRequest createRequest = CreateTableRequest.builder()
                        .tableName(tableName)
                        .keySchema(keySchemas)
                        .attributeDefinitions(definitions)
                        .provisionedThroughput(ProvisionedThroughput.builder()
                                .readCapacityUnits((long) throwghput)
                                .writeCapacityUnits((long) throwghput).build())
                        .build();
                helper.createTable(createRequest);
                return new PluginResponse(Boolean.TRUE.toString());
            }
        };
    }

    /**
     * Returns one page of items as JSON strings by walking the table with successive scans. The
     * pages before the requested one are counted rather than fetched. The last array element is a
     * JSON object holding page.no and next.page.
     */
    public Processor getItemList(PluginRequest request) throws FlowException {
        final String tableName = request.getParamString("table.name");
        final int pageSize = request.getParamInt("page.size");
        final int pageNo = request.getParamInt("page.no");
        final String filterName = request.getParamString("filter.item");
        final String filterCondition = request.getParamString("filter.condition");
        final String filterValue = request.getParamString("filter.value");
        final String filterValueType = request.getParamString("filter.value.type");

        System.out.println("getItemList = " + tableName);
        return new DynamoDBProcessor() {
            @Override
            public PluginResponse process() throws Exception {
                boolean hasNextPage = false;
                List<String> jsonList = new ArrayList<>();
                boolean finish = false;
                int page = 0;
                // The number of matching items to pass over before collecting. For example,
                // pageSize 10 and pageNo 3 give 20. Page 1 or below gives zero or less, so nothing
                // is skipped.
                int skipcount = pageSize * (pageNo - 1);
                DynamoDbClient helper = getDynamoDBClient(getAccessInformation(request));

                Map<String, AttributeValue> exclusiveStartKey = null;

                // With no filter item there is no condition. If the value type is neither STRING
                // nor NUMBER while a value is given, createCondition also returns null, and the
                // scan is then unfiltered.
                Condition condition = StringUtil.isEmpty(filterName) ? null : createCondition(filterCondition, filterValue, filterValueType);
                try {
                    // Each pass issues one scan of at most pageSize evaluated items, starting from
                    // the previous lastEvaluatedKey. The loop ends when the service returns no
                    // further key or when a break below fires.
                    do {
                        ScanRequest.Builder scanRequest = createScanRequest(tableName, pageSize, filterName,
                                condition, exclusiveStartKey);

                        // page counts the scan calls made. Calls before pageNo only count matches,
                        // and from pageNo on every call fetches items.
                        page++;

                        // Trace with pageSize 10, pageNo 3 and a filter. Count scans return 4 and
                        // 6 matches, so skipcount goes 20, 16, 10. Scan 3 returns 7 items, which
                        // are all skipped, leaving skipcount 3. No page is full and a key remains,
                        // so hasNextPage becomes true and the loop goes on. Scan 4 then skips 3
                        // items before collecting.
                        if (page >= pageNo) {
                            scanRequest.select(Select.ALL_ATTRIBUTES);

                            ScanResponse result = helper.scan(scanRequest.build());
                            int resultCount = result.count();
                            if (resultCount > 0) {
                                int count = 0;
                                // count is the position within this scan's items, skipped ones
                                // included. It is compared with resultCount when the page fills.
                                for (final Map<String, AttributeValue> itemMap : result.items()) {
                                    count++;

                                    // Leftover skips exist when the counting scans matched fewer
                                    // items than the pages they stand for. Those leftovers are
                                    // consumed here from the fetched items.
                                    if (skipcount > 0) {
                                        skipcount--;
                                        continue;
                                    }

                                    try {
                                        jsonList.add(getItemJson(itemMap));
                                    } catch (JSONException e) {
                                        throw new IOException(e);
                                    }

                                    // Once pageSize items are collected, hasNextPage records
                                    // whether this scan still held unread matches. For example,
                                    // filling the page at item 8 of 10 gives true.
                                    if (jsonList.size() == pageSize) {
                                        hasNextPage = count < resultCount;
                                        finish = true;
                                        break;
                                    }
                                }
                            } else {
                                hasNextPage = false;
                            }

                            // Even when the page filled with no unread matches in this scan, a
                            // non-empty lastEvaluatedKey means the table may hold more, so
                            // next.page is set to true.
                            exclusiveStartKey = result.lastEvaluatedKey();
                            if(!hasNextPage) {
                                if (exclusiveStartKey != null && !exclusiveStartKey.isEmpty()) {
                                    hasNextPage = true;
                                } else {
                                    hasNextPage = false;
                                }
                            }
                            // Stops when the page is full. It also stops when this scan left
                            // nothing unread and no key remains. Otherwise a partly filled page
                            // keeps scanning.
                            if (finish  || hasNextPage == false) {
                                break;
                            }
                        } else {
                            // A COUNT scan returns no items, only how many matched within the
                            // evaluated range.
                            scanRequest.select(Select.COUNT);

                            ScanResponse result = helper.scan(scanRequest.build());
                            int resultCount = result.count();
                            // Subtracting the matches keeps skipcount equal to the matches still
                            // to pass over. If the table ends here, the loop exits with
                            // hasNextPage false and no items.
                            skipcount -= resultCount;
                            exclusiveStartKey = result.lastEvaluatedKey();
                        }
                    } while (exclusiveStartKey != null && exclusiveStartKey.isEmpty() == false);
                } catch(Exception e){
                    // The stack trace is printed and the same exception is rethrown unchanged.
                    e.printStackTrace();
                    throw e;
                }

                //마지막 페이지 정보
                JSONObject info = new JSONObject();
                // A failure to build the paging record is only printed, and the record is then
                // appended as it stands.
                try {
                    info.put("page.no", pageNo);
                    info.put("next.page", hasNextPage);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                // The paging record is always the last element, after zero to pageSize item
                // strings.
                jsonList.add(info.toString());

                System.out.println(jsonList);
                return new PluginResponse(jsonList.toArray(new String[jsonList.size()]));
            }
        };
    }

    /**
     * Builds, but does not send, a scan of tableName starting after exclusiveStartKey. A null key
     * starts from the beginning of the table.
     */
    private ScanRequest.Builder createScanRequest(String tableName, int pageSize, String filterName,
                                          Condition condition, Map<String, AttributeValue> exclusiveStartKey) {

        // DynamoDB applies limit to the items it evaluates before filtering, so one call can
        // return fewer than pageSize matches while more remain. getItemList's paging depends on
        // this.
        ScanRequest.Builder scanRequest = ScanRequest.builder()
                .tableName(tableName)
                .limit(pageSize)
                .exclusiveStartKey(exclusiveStartKey);

        // The filter uses the legacy scanFilter form, a single attribute name mapped to its
        // Condition. With a null condition no filter is set.
        if (condition != null) {
            scanRequest.scanFilter(new HashMap<String, Condition>() {{
                put(filterName, condition);
            }});
        }
        return scanRequest;
    }

    /**
     * Turns the filter parameters into a legacy scan Condition. The operator name is passed
     * through unchanged.
     */
    private Condition createCondition(String filterCondition, String filterValue, String filterValueType) {

        AttributeValue attributeValue = null;

        // STRING builds a string attribute value and NUMBER a number attribute value, where the
        // number stays as its decimal text. Any other type with a non-empty value gives null, so
        // no filter is applied.
        if (!StringUtil.isEmpty(filterValue)) {
            if ("STRING".equals(filterValueType)) {
                attributeValue = AttributeValue.builder().s(filterValue).build();
            } else if ("NUMBER".equals(filterValueType)) {
                attributeValue = AttributeValue.builder().n(filterValue).build();
            } else {
                return null;
            }

            return Condition.builder().comparisonOperator(filterCondition).attributeValueList(attributeValue).build();

        }

        // With an empty value the condition carries only the operator. This suits operators that
        // take no operand.
        return Condition.builder().comparisonOperator(filterCondition).build();
    }

    /**
     * Writes the item described by item.json with putItem. That inserts a new item or fully
     * replaces one with the same key.
     */
    public Processor addItem(PluginRequest request) throws FlowException {
        final String tableName = request.getParamString("table.name");
        final String json = request.getParamString("item.json");

        System.out.println("addItem = " + tableName);

        return new DynamoDBProcessor() {

            @Override
            public PluginResponse process() throws Exception {
                DynamoDbClient helper = getDynamoDBClient(getAccessInformation(request));

                Map<String, AttributeValue> itemMap;
                try {
                    // DynamoDBJSONUtil.parse turns the JSON text into the attribute map sent with
                    // the request. Its JSONException is rethrown as IOException.
                    itemMap = DynamoDBJSONUtil.parse(json);
                } catch (JSONException e) {
                    throw new IOException(e);
                }

                helper.putItem(PutItemRequest.builder().tableName(tableName).item(itemMap).build());

                return new PluginResponse(Boolean.TRUE.toString());

            }

        };
    }

    /**
     * Performs the same putItem as addItem. The JSON is written as given into table.name, so the
     * item's key values decide which item is created or replaced.
     */
    public Processor copyItem(PluginRequest request) throws FlowException {
        final String tableName = request.getParamString("table.name");
        final String json = request.getParamString("item.json");

        System.out.println("copyItem = " + tableName);
        
        return new DynamoDBProcessor() {
        
            @Override
            public PluginResponse process() throws Exception {
                DynamoDbClient helper = getDynamoDBClient(getAccessInformation(request));

                Map<String, AttributeValue> itemMap;
                try {
                    itemMap = DynamoDBJSONUtil.parse(json);
                } catch (JSONException e) {
                    throw new IOException(e);
                }

                helper.putItem(PutItemRequest.builder().tableName(tableName).item(itemMap).build());

                return new PluginResponse(Boolean.TRUE.toString());

            }

        };
    }

    /**
     * Updates one item by comparing its old and new JSON forms. The item is found by the key
     * values taken from the old JSON. Only attributes that were added, kept or removed are sent,
     * and the key attributes themselves are never changed.
     */
    public Processor editItem(PluginRequest request) throws FlowException {
        final String tableName = request.getParamString("table.name");
        final String newJson = request.getParamString("item.json");
        final String oldJson = request.getParamString("item.old.json");

        return new DynamoDBProcessor() {

            @Override
            public PluginResponse process() throws Exception {
                DynamoDbClient helper = getDynamoDBClient(getAccessInformation(request));

                // Each edit makes an extra describeTable call to learn the key attribute names.
                // The map holds "hash" and, only for tables with a sort key, "range".
                Map<String, String> keyMap = getKeyInfo(helper, tableName);



                String hashKeyName  = keyMap.get("hash");
                AttributeValue hashKeyValue = null;
                String rangeKeyName = null;
                AttributeValue rangeKeyValue  = null;
                if (keyMap.containsKey("range")) {
                    rangeKeyName = keyMap.get("range");
                }

                List<AttributeValueUpdate> attributes = null;
                try {
                    // Both JSON texts are parsed before any update is built. A key attribute
                    // missing from the old JSON becomes a null value in updateKeyMap.
                    Map<String, AttributeValue> newMap = DynamoDBJSONUtil.parse(newJson);
                    Map<String, AttributeValue> oldMap = DynamoDBJSONUtil.parse(oldJson);
                    //keyItem 구하기
                    hashKeyValue = oldMap.get(hashKeyName);
                    if(rangeKeyName != null) {
                        rangeKeyValue = oldMap.get(rangeKeyName);
                    }
                    Map<String,AttributeValue> updateKeyMap = new HashMap<>();
                    updateKeyMap.put(hashKeyName, hashKeyValue);
                    if (rangeKeyName != null) {
                        updateKeyMap.put(rangeKeyName, rangeKeyValue);
                    }

                    // The key attributes are excluded from the update map because DynamoDB does
                    // not allow updating key attributes. The key map above still carries them to
                    // identify the item.
                    Map<String,AttributeValueUpdate> updateMap = getAttributeValueUpdates(newMap, oldMap, keyMap);
                    UpdateItemRequest req = UpdateItemRequest.builder().tableName(tableName).key(updateKeyMap).attributeUpdates(updateMap).build();
                    // Uses the legacy attributeUpdates form, with PUT for new or kept attributes
                    // and DELETE for removed ones.
                    helper.updateItem(req);

                } catch (JSONException e) {
                    throw new IOException(e);
                }
                return new PluginResponse(Boolean.TRUE.toString());
            }

        };
    }

    /**
     * Selectors for getAttributeValueUpdate that pick which of the three attribute sets to
     * compute.
     */
    public static int ADD_ATTRIBUTE = 1;
    public static int UPDATE_ATTRIBUTE = 2;
    public static int DELETE_ATTRIBUTE = 3;

    /**
     * Computes one of three disjoint sets of attribute updates, chosen by type. keyMap's values
     * are key attribute names, so containsValue excludes the table keys from every set. An
     * unrecognised type returns an empty map.
     */
    private Map<String,AttributeValueUpdate> getAttributeValueUpdate(int type, Map<String, AttributeValue> newMap,
                                                                     Map<String, AttributeValue> oldMap, Map<String, String> keyMap){
        Map<String,AttributeValueUpdate> res = new HashMap<>();

        if(type == ADD_ATTRIBUTE) {
            // Additions are names present in the new map but not the old one, each written with
            // PUT.
            for(String key : newMap.keySet()){
                //키 항목과 기존 항목은 제외됨
                if(keyMap.containsValue(key) || oldMap.keySet().contains(key))
                    continue;

                AttributeValue value = newMap.get(key);
                AttributeValueUpdate attributeUpdate = AttributeValueUpdate.builder().action(AttributeAction.PUT).value(value).build();
                res.put(key, attributeUpdate);
            }

        }else if(type == UPDATE_ATTRIBUTE){
            // Kept names are present in both maps and are written with PUT even when the value is
            // unchanged. Comparing values is not attempted.
            for(String key : newMap.keySet()){
                //키 항목과 새로 추가된 항목은 제외됨
                if(keyMap.containsValue(key) || !oldMap.keySet().contains(key))
                    continue;
                AttributeValue value = newMap.get(key);
                AttributeValueUpdate attributeUpdate = AttributeValueUpdate.builder().action(AttributeAction.PUT).value(value).build();
                res.put(key, attributeUpdate);
            }

        }else if(type == DELETE_ATTRIBUTE){
            // Removals walk the old map for names absent from the new map. A DELETE without a
            // value removes the whole attribute.
            for(String key : oldMap.keySet()){
                //키 항목과 남아 있는 항목은 삭제 대상에서 제외됨
                if(keyMap.containsValue(key) || newMap.keySet().contains(key))
                    continue;
                AttributeValueUpdate attributeUpdate = AttributeValueUpdate.builder().action(AttributeAction.DELETE).build();
                res.put(key, attributeUpdate);
            }
        }

        return res;
    }

    /**
     * Example: with hash key id, old {id, a, b} and new {id, a, c} give c and a PUT and b DELETE.
     * The three sets never share a name, so the putAll order cannot overwrite an entry.
     */
    private Map<String,AttributeValueUpdate> getAttributeValueUpdates(Map<String, AttributeValue> newMap,
                                                               Map<String, AttributeValue> oldMap, Map<String, String> keyMap){
        Map<String,AttributeValueUpdate> res = new HashMap<>();
        res.putAll(getAttributeValueUpdate(ADD_ATTRIBUTE, newMap, oldMap, keyMap));
        res.putAll(getAttributeValueUpdate(UPDATE_ATTRIBUTE, newMap, oldMap, keyMap));
        res.putAll(getAttributeValueUpdate(DELETE_ATTRIBUTE, newMap, oldMap, keyMap));

        return res;
    }


    /**
     * Deletes the item whose key values are read from item.json. Attributes other than the table
     * keys in that JSON are ignored.
     */
    public Processor deleteItem(PluginRequest request) throws FlowException {
        final String tableName = request.getParamString("table.name");
        final String json = request.getParamString("item.json");

        return new DynamoDBProcessor() {

            @Override
            public PluginResponse process() throws Exception {
                DynamoDbClient helper = getDynamoDBClient(getAccessInformation(request));

                Map<String, String> keyMap = getKeyInfo(helper, tableName);

                String hashKeyName  = keyMap.get("hash");
                AttributeValue hashKeyValue = null;
                String rangeKeyName = null;
                AttributeValue rangeKeyValue  = null;
                if (keyMap.containsKey("range")) {
                    rangeKeyName = keyMap.get("range");
                }


                try {
                    // Only the hash value and, for tables with a range key, the range value are
                    // taken from the parsed map. An absent key attribute yields null.
                    Map<String, AttributeValue> targetMap = DynamoDBJSONUtil.parse(json);
                    hashKeyValue = targetMap.get(hashKeyName);
                    if(rangeKeyName != null) {
                        rangeKeyValue = targetMap.get(rangeKeyName);
                    }

                } catch (JSONException e) {
                    throw new IOException(e);
                }

                // The key map must name exactly the table's key attributes, so the range entry is
                // added only when getKeyInfo found a range key.
                Map<String,AttributeValue> attributeMap = new HashMap<>();
                attributeMap.put(hashKeyName, hashKeyValue);
                if (rangeKeyName != null) {
                    attributeMap.put(rangeKeyName, rangeKeyValue);
                }

                helper.deleteItem(DeleteItemRequest.builder().tableName(tableName).key(attributeMap).build());

                return new PluginResponse(Boolean.TRUE.toString());

            }

        };
    }

    /**
     * Converts one scanned item into JSON text. Each attribute value goes through
     * DynamoDBJSONUtil.getObjectFromAttributeValue, and the attribute names become JSON keys.
     */
    private String getItemJson(Map<String, AttributeValue> itemMap) throws JSONException {
        JSONObject json = new JSONObject();

        for (String key : itemMap.keySet()) {
            AttributeValue value = itemMap.get(key);

            json.put(key, DynamoDBJSONUtil.getObjectFromAttributeValue(value));

        }

        return json.toString();
    }

    /**
     * Reads the table's key schema through describeTable. It returns a map from the role names
     * "hash" and "range" to attribute names, so a hash-only table yields just the "hash" entry.
     * SDK errors, such as a missing table, propagate to the caller.
     */
    private Map<String,String> getKeyInfo(DynamoDbClient helper, String tableName){
        Map<String,String> response = new HashMap<>();

        List<KeySchemaElement> schemaList = helper.describeTable(DescribeTableRequest.builder().
                tableName(tableName).build()).table().keySchema();

        for (KeySchemaElement schema : schemaList) {
            if (schema.keyType().equals(KeyType.HASH)) {
                response.put("hash",schema.attributeName());
            } else if (schema.keyType().equals(KeyType.RANGE)) {
                response.put("range",schema.attributeName());
            }
        }

        return response;
    }
}
