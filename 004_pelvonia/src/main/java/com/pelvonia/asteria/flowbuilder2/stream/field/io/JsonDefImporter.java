/*
 * Infers a JSON field definition from a sample JSON document. The whole text becomes the value of
 * a synthetic "root" key, so any top-level value parses as an object. The parsed value is then
 * walked recursively: each value becomes one field whose depth is its nesting level, objects and
 * arrays add child fields, and scalars get a field type from their Java class.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field.io;

import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.stream.StreamMetaData;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldJSON;
import com.pelvonia.asteria.flowbuilder2.stream.field.JSONFieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * JSONファイルを読み込み、JSONFieldDefinitionを構築する
 */
public class JsonDefImporter extends AbstractImporter
{
	public JsonDefImporter() {
		super("JSON", StreamMetaData.getInstance(512).getAcceptFieldTypes());
	}

	public JsonDefImporter(FieldType[] acceptFieldTypes) {
		super("JSON", acceptFieldTypes);
	}

	public JSONFieldDefinition importFrom(InputStream is, JSONOption option)
			throws IOException, ImportException {
		String jsonText = null;
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, option.getJsonEncoding()));
			try {
				StringWriter writer = new StringWriter();
				// Empty input becomes {"root":{}} so it still parses; the remaining lines are
				// joined without newline characters.
				writer.write(String.format("{\"%s\":", "root"));
				String line = reader.readLine();
				if (line == null) {
					writer.write("{}");
				} else {
					while (line != null) {
						writer.write(line);
						line = reader.readLine();
					}
				}
				writer.write("}");
				jsonText = writer.toString();
			} finally {
				reader.close();
			}
		}
		try {
			JSONObject json = new JSONObject(jsonText);
			JSONFieldDefinition ret = new JSONFieldDefinition();
			Object root = json.get("root");
			addFieldFromJsonObject(ret, root, "root", 0);
			return ret;
		} catch (JSONException e) {
			throw new ImportException(e);
		}
	}

	private void addFieldFromJsonObject(JSONFieldDefinition fd, Object jsonObject,
			String name, int depth) throws ImportException {
		// An object adds a STRING field for itself, then adds its members at depth + 1 in keySet
		// order, so {"a":1} gives root at depth 0 and a, an INTEGER, at depth 1.
		if (jsonObject instanceof JSONObject) {
			JSONObject json = (JSONObject) jsonObject;
			fd.add(new FieldJSON(name, FieldType.STRING, false, depth));
			for (String key : json.keySet()) {
				addFieldFromJsonObject(fd, json.get(key), key, depth + 1);
			}
		} else if (jsonObject instanceof JSONArray) {
			JSONArray array = (JSONArray) jsonObject;
			// Only the first element sets an array's shape: a nested array is rejected, an object
			// gives a repeated field plus its members, a scalar gives a repeated field of its
			// type, and an empty array gives a repeated STRING field.
			if (array.length() > 0) {
				Object element = array.get(0);
				if (element instanceof JSONArray) {
					BuilderInfo MF = BuilderInfo.getInstance();
					throw new ImportException(MF.getFormatString(2213, name));
				} else if (element instanceof JSONObject) {
					fd.add(new FieldJSON(name, FieldType.STRING, true, depth));
					JSONObject elementObject = (JSONObject) element;
					for (String key : elementObject.keySet()) {
						addFieldFromJsonObject(fd, elementObject.get(key), key,
								depth + 1);
					}
				} else {
					FieldType type = getTypeFromJsonObject(element);
					fd.add(new FieldJSON(name, type, true, depth));
				}
			} else {
				fd.add(new FieldJSON(name, FieldType.STRING, true, depth));
			}
		} else {
			FieldType type = getTypeFromJsonObject(jsonObject);
			fd.add(new FieldJSON(name, type, false, depth));
		}
	}

	/**
	 * Integer and Long map to INTEGER, Double to DOUBLE, BigDecimal and BigInteger to DECIMAL, and
	 * Boolean to BOOLEAN; strings, nulls and any other class stay STRING.
	 */
	private FieldType getTypeFromJsonObject(Object jsonObject) {
		FieldType ret = FieldType.STRING;
		if (jsonObject instanceof Integer) {
			ret = FieldType.INTEGER;
		} else if (jsonObject instanceof Long) {
			ret = FieldType.INTEGER;
		} else if (jsonObject instanceof Double) {
			ret = FieldType.DOUBLE;
		} else if (jsonObject instanceof Boolean) {
			ret = FieldType.BOOLEAN;
		} else if (jsonObject instanceof BigDecimal) {
			ret = FieldType.DECIMAL;
		} else if (jsonObject instanceof BigInteger) {
			ret = FieldType.DECIMAL;
		}
		return ret;
	}
}
