/*
 * Constants shared by the DynamoDB search components: attribute type codes, the three search
 * modes, and placeholder names and prefixes for expression attribute names and values.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb;

public interface DynamoDBSearch {
	public static final String TYPE_BINARY = "B";

	public static final String TYPE_NUMBER = "N";

	public static final String TYPE_STRING = "S";

	public static final String SEARCH_TYPE_GET = "Get";

	public static final String SEARCH_TYPE_SCAN = "Scan";

	public static final String SEARCH_TYPE_QUERY = "Query";

	final static String KEY_NAME_PREFIX = "#n";

	final static String OUTPUT_FIELD_NAME_PREFIX = "#osfield";

	final static String KEY_VALUE_HASH = ":vhash";

	final static String KEY_VALUE_RANGE = ":vrange";

	final static String KEY_VALUE_RANGE2 = ":vrange2";

}
