/*
 * Bridges DynamoDB items and the flow library's records, and builds the expression strings used to
 * query a table. getKeyInfo reads a table's hash and range key names from DynamoDB.
 * createOneRecord and createRecord turn one item map into a Value array ordered like the
 * FieldDefinition. The remaining helpers produce projection and key-condition strings with
 * placeholders (#osfield..., #osfieldhash, #osfieldrange, #n..., :vhash, :vrange, :vrange2), which
 * callers must bind in their attribute name and value maps.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.util;

import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableResponse;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.KeyType;
import software.amazon.awssdk.services.dynamodb.model.TableDescription;

public class DynamoDBUtil {

	private final static String HASH_FIELD_NAME = "hash";
	private final static String RANGE_FIELD_NAME = "range";
	
	// returns { hash key attribute name, range key attribute name }
	public static String[] getKeyInfo(DynamoDbClient client, String tableName) {
		// res[1] stays null for a table with only a hash key, and every call makes one
		// DescribeTable request.
		String[] res = new String[2];
		
		DescribeTableResponse result = client.describeTable(DescribeTableRequest
				.builder()
				.tableName(tableName)
				.build());
		TableDescription table = result.table();		
		List<KeySchemaElement> schemaList = table.keySchema();
		for (KeySchemaElement schema : schemaList) {
			if (schema.keyType().equals(KeyType.HASH)) {
				res[0] = schema.attributeName();
				continue;
			}
			if (schema.keyType().equals(KeyType.RANGE)) {
				res[1] = schema.attributeName();
			}
		}
		return res;
	}
	
	/**
	 * Looks up each field by its own name in the item, so slot i always matches field i; a missing
	 * attribute gives an empty Value of the field's type.
	 */
	public static Value[] createOneRecord(
			Map<String, AttributeValue> map,
			FieldDefinition fieldDefinition)
	{
		int fieldSize = fieldDefinition.getFieldCount();
		Value[] values = new Value[fieldSize];
		for(int i = 0; i < fieldSize; i++) {
			Field field = fieldDefinition.getField( i );
			String fieldName = field.getName();
			Value.Type fieldType = field.getValueType();
			
			AttributeValue value = map.get( fieldName );
			
			if (value == null) {
				values[i] = new Value( fieldType );
			} else {
				// For the numeric types, if typed conversion of n() throws, the raw text is kept
				// as a plain string Value, so the record still holds the value.
				if (fieldType.equals(Value.TYPE_DECIMAL)) {
					try {
						values[i] = new Value(Value.TYPE_DECIMAL, value.n());
					} catch (ValueConvertException e) {
						values[i] = new Value(value.n());
					}
				} else if (fieldType.equals(Value.TYPE_DOUBLE)) {
					try {
						values[i] = new Value(Value.TYPE_DOUBLE, value.n());
					} catch (ValueConvertException e) {
						values[i] = new Value(value.n());
					}
				} else if (fieldType.equals(Value.TYPE_INTEGER)) {
					try {
						values[i] = new Value(Value.TYPE_INTEGER, value.n());
					} catch (ValueConvertException e) {
						values[i] = new Value(value.n());
					}
				} else if (fieldType.equals(Value.TYPE_BINARY)) {
					// When the attribute holds no B value, the Value is built from null.
					values[i] = new Value(value.b() != null ? value.b().asByteArray() : null);
				} else if (fieldType.equals(Value.TYPE_BOOLEAN)) {
					values[i] = new Value(value.bool());
				} else if (fieldType.equals(Value.TYPE_DATETIME)) {
					try {
						values[i] = new Value(Value.TYPE_DATETIME, value.s());
					} catch (ValueConvertException e) {
						values[i] = new Value(value.s());
					}
				} else {
					// non-string attributes are rendered as DynamoDB JSON
					String val = value.s();
					// Non-string attributes fall back to JSON: an N "5" read into a string field
					// has a null s(), so the field gets {"N":"5"}; a JSONException leaves val
					// unchanged.
					if (StringUtil.isEmpty(val)) {
						try {
							val = DynamoDBJSONUtil.getObjectFromAttributeValue(value).toString();
						} catch (JSONException e) {
						}
					}
					values[i] = new Value(val);
				}
				
				// Runs after every branch, so a NULL attribute overrides whatever value the
				// conversion built.
				if (value.nul() != null && value.nul()) {
					values[i].setNull();
				}
			}
		}
		
		return values;
		
	}
	
	/**
	 * Converts like createOneRecord, but first maps the pseudo-fields HashKey and RangeKey to the
	 * real key names. With hashKeyName "id", a field HashKey reads the item's "id". Its string
	 * branch uses s() only, with no JSON fallback.
	 */
	public static Value[] createRecord(
			Map<String, AttributeValue> map,
			String hashKeyName, String rangeKeyName,
			FieldDefinition fieldDefinition)
	{
		Value[] values = new Value[fieldDefinition.getFieldCount()];
				
		for(int i = 0; i < fieldDefinition.getFieldCount(); i++) {
			Field field = fieldDefinition.getField( i );
			String fieldName = field.getName();
			if (fieldName.equals("HashKey")) fieldName = hashKeyName;
			else if (fieldName.equals("RangeKey")) fieldName = rangeKeyName;
			
			AttributeValue value = map.get( fieldName );
			
			if (value == null) {
				values[i] = new Value( field.getValueType() );
				
			} else {
				if (field.getValueType().equals(Value.TYPE_DECIMAL)) {
					try {
						values[i] = new Value(Value.TYPE_DECIMAL, value.n());
					} catch (ValueConvertException e) {
						values[i] = new Value(value.n());
					}
				} else if (field.getValueType().equals(Value.TYPE_DOUBLE)) {
					try {
						values[i] = new Value(Value.TYPE_DOUBLE, value.n());
					} catch (ValueConvertException e) {
						values[i] = new Value(value.n());
					}
				} else if (field.getValueType().equals(Value.TYPE_INTEGER)) {
					try {
						values[i] = new Value(Value.TYPE_INTEGER, value.n());
					} catch (ValueConvertException e) {
						values[i] = new Value(value.n());
					}
				} else if (field.getValueType().equals(Value.TYPE_BINARY)) {
					values[i] = new Value(value.b() != null ? value.b().asByteArray() : null);
				} else if (field.getValueType().equals(Value.TYPE_BOOLEAN)) {
					values[i] = new Value(value.bool());
				} else if (field.getValueType().equals(Value.TYPE_DATETIME)) {
					try {
						values[i] = new Value(Value.TYPE_DATETIME, value.s());
					} catch (ValueConvertException e) {
						values[i] = new Value(value.s());
					}
				} else {
					values[i] = new Value(value.s());
				}
				
				if (value.nul() != null && value.nul()) {
					values[i].setNull();
				}
			}
		}
		return values;
	}
	
	/**
	 * Comparison names are case-sensitive and an unknown one returns an empty string; ("#nts",
	 * "Between") gives "#nts BETWEEN :vrange and :vrange2".
	 */
	public static String getRangeExpression(String rangeKeyName, String propertyValue) {
		StringBuilder sb = new StringBuilder();
		if (propertyValue.equals("EqualTo")) sb.append(rangeKeyName).append(" = ").append(":vrange");
		else if (propertyValue.equals("LessThan")) sb.append(rangeKeyName).append(" < ").append(":vrange");
		else if (propertyValue.equals("LessThanOrEqualTo")) sb.append(rangeKeyName).append(" <= ").append(":vrange");
		else if (propertyValue.equals("GreaterThan")) sb.append(rangeKeyName).append(" > ").append(":vrange");
		else if (propertyValue.equals("GreaterThanOrEqualTo")) sb.append(rangeKeyName).append(" >= ").append(":vrange");
		else if (propertyValue.equals("StartWith")) sb.append("begins_with(").append(rangeKeyName).append(", ").append(":vrange").append(")");
		else if (propertyValue.equals("Between")) sb.append(rangeKeyName).append(" BETWEEN ").append(":vrange").append(" and ").append(":vrange2");
		return sb.toString();
	}
	
	
	/**
	 * Joins the placeholder keys, not the real names, with commas and trims the last comma; the
	 * order follows HashMap iteration, and an empty map returns null.
	 */
	public static String createProjectionExpression(Map<String, String> expressionAttributeNames) {
		StringBuilder sb = new StringBuilder();
		
		if (expressionAttributeNames.size() > 0) {
			for (String key : expressionAttributeNames.keySet()) {
				sb.append(key).append(",");
			}
			return sb.substring(0, sb.length()-1);
		} 
		return null;
	}
	
	/**
	 * Leaves out RequestStatus, HashKey, RangeKey and the real key names, so each key attribute
	 * appears only once, under #osfieldhash or #osfieldrange.
	 */
	public static Map<String, String> createProjectionExpressionAttributeMap(FieldDefinition fieldDefinition, String hashKeyName, String rangeKeyName) {
		Map<String, String> expressionAttributeNames = new HashMap<>();
		int fieldCount = fieldDefinition.getFieldCount();
		if (fieldCount > 0) {
			String fieldName;
			for (int i = 0; i < fieldCount; i++) {
				fieldName = fieldDefinition.getField(i).getName();
				if (!fieldName.equals("RequestStatus") && 
					!fieldName.equals("HashKey") && !fieldName.equals("RangeKey") &&
					!fieldName.equals(hashKeyName) && !fieldName.equals(rangeKeyName)) {
					// Using the field index keeps each placeholder unique and tied to the field's
					// position, as in #osfield2.
					expressionAttributeNames.put("#osfield" + i, fieldName);
				}
			}
			// Added only when the definition has fields; with zero fields the map stays empty, so
			// createProjectionExpression returns null.
			expressionAttributeNames.put("#osfieldhash", hashKeyName);
			if (!StringUtil.isEmpty(rangeKeyName)) expressionAttributeNames.put("#osfieldrange", rangeKeyName);
		}	
		return expressionAttributeNames;
	}
	
	/**
	 * The key names go into "#n" placeholders: hashKey "id", rangeKey "ts", rangeValue "5" and
	 * "GreaterThan" give "#nid = :vhash and #nts > :vrange".
	 */
	public static String createKeyConditionExpression(String hashKey, String rangeKey, String rangeValue, String rangeComparision) {
		StringBuilder sb = new StringBuilder();
		sb.append("#n").append(hashKey).append(" = ").append(":vhash");
		// The range clause is added only when a range value is given, so a hash-only query keeps
		// just the equality.
		if (!StringUtil.isEmpty(rangeValue)) sb.append(" and ").append(getRangeExpression("#n" + rangeKey, rangeComparision));
		return sb.toString();
	}
	
	/**
	 * Matches "between" in any letter case, whereas getRangeExpression only recognises "Between".
	 */
	public static boolean isBetween(String rangeComparision) {
		if (rangeComparision.toLowerCase().equals("between")) {
			return true;
		}
		return false;
	}
	
}
