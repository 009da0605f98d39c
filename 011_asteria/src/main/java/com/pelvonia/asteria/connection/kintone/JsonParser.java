/*
 * Converts kintone REST JSON into Record objects and back. Reading flows from jsonToRecords or
 * jsonToSubtable through jsonToRecord or jsonToSubtableRow into readFields. readFields settles
 * each field's type and lets readValue build the value; readValue re-enters jsonToSubtableRow for
 * subtable rows. Writing flows from recordToJson into valueToJson, which recurses through lists
 * and rows. The only shared state is the field type map, which readFields consults, so set it
 * before reading.
 */
package com.pelvonia.asteria.connection.kintone;

import com.cybozu.kintone.database.Field;
import com.cybozu.kintone.database.FieldType;
import com.cybozu.kintone.database.FileDto;
import com.cybozu.kintone.database.Record;
import com.cybozu.kintone.database.UserDto;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts kintone records between the REST API's JSON and Record objects. A field whose JSON has
 * no "type" takes its type from the field type map (code to type), else from the shape of its
 * value.
 */
public class JsonParser {

	/**
	 * Starts empty, so lookups miss until setFiledTypeMap is called; that setter keeps the
	 * caller's map by reference.
	 */
	private Map<String, FieldType> _fieldTypeMap = new HashMap<>();

	public void setFiledTypeMap(Map<String, FieldType> fieldTypeMap) {
		// A null argument becomes an empty map, so readFields can call get on it without a null
		// check.
		_fieldTypeMap = (fieldTypeMap != null) ? fieldTypeMap : new HashMap<>();
	}

	/**
	 * Reads subtable rows written as the REST API writes a subtable value: an array of
	 * {"id": ..., "value": {code: {"value": ...}}}, or that array under "value" of an object.
	 */
	public List<Record> jsonToSubtable(String json) throws IOException {
		try {
			JsonElement root = com.google.gson.JsonParser.parseString(json);
			// Unwraps the {"value":[...]} form, so both accepted shapes reach the array check
			// below.
			if (root.isJsonObject() && root.getAsJsonObject().has("value")) {
				root = root.getAsJsonObject().get("value");
			}
			if (!root.isJsonArray()) {
				throw new IOException("Subtable value must be a JSON array: " + json);
			}
			List<Record> rows = new ArrayList<>();
			for (JsonElement row : root.getAsJsonArray()) {
				// getAsJsonObject throws IllegalStateException for a non-object row, and the catch
				// turns that into an IOException.
				rows.add(jsonToSubtableRow(row.getAsJsonObject()));
			}
			return rows;
		} catch (JsonParseException | IllegalStateException e) {
			throw new IOException("Invalid subtable JSON: " + e.getMessage(), e);
		}
	}

	/** Reads the "records" array of a records.json answer. */
	public List<Record> jsonToRecords(JsonArray records) {
		List<Record> list = new ArrayList<>();
		for (JsonElement e : records) {
			list.add(jsonToRecord(e.getAsJsonObject()));
		}
		return list;
	}

	/** Reads one record: {code: {"type": ..., "value": ...}, ...}. */
	public Record jsonToRecord(JsonObject json) {
		Record record = new Record();
		readFields(record, json);
		return record;
	}

	private Record jsonToSubtableRow(JsonObject row) {
		Record record = new Record();
		JsonElement id = row.get("id");
		// A missing, JSON null or empty id leaves setId uncalled for this row.
		if (id != null && !id.isJsonNull() && !id.getAsString().isEmpty()) {
			record.setId(Long.parseLong(id.getAsString()));
		}
		JsonElement value = row.get("value");
		if (value != null && value.isJsonObject()) {
			readFields(record, value.getAsJsonObject());
		}
		return record;
	}

	private void readFields(Record record, JsonObject json) {
		for (Map.Entry<String, JsonElement> e : json.entrySet()) {
			String code = e.getKey();
			// Entries whose value is not an object, such as a bare string, are skipped and never
			// become fields.
			if (!e.getValue().isJsonObject()) {
				continue;
			}
			JsonObject fieldJson = e.getValue().getAsJsonObject();
			JsonElement value = fieldJson.get("value");
			// The type is taken from the first of these that gives one: the JSON "type", then the
			// map, then guessType. A type in the JSON therefore wins over the map.
			FieldType type = null;
			JsonElement typeJson = fieldJson.get("type");
			if (typeJson != null && !typeJson.isJsonNull()) {
				type = FieldType.getEnum(typeJson.getAsString());
			}
			if (type == null) {
				type = _fieldTypeMap.get(code);
			}
			if (type == null) {
				// Reached only when neither the JSON nor the map names a type.
				type = guessType(value);
			}
			Object fieldValue = readValue(type, value);
			record.setField(code, new Field(code, type, fieldValue));
			// $id and $revision values arrive as strings. Besides being stored as fields, they set
			// the record's id and revision; for example, {"type":"__ID__","value":"42"} makes
			// getId() return 42.
			if (type == FieldType.__ID__ && fieldValue != null) {
				record.setId(Long.parseLong((String) fieldValue));
			} else if (type == FieldType.__REVISION__ && fieldValue != null) {
				record.setRevision(Long.parseLong((String) fieldValue));
			}
		}
	}

	/**
	 * Only the first array element is inspected. For example, [{"code":"u1","name":"A"}] has
	 * neither "value" nor "fileKey", so it is guessed as USER_SELECT.
	 */
	private static FieldType guessType(JsonElement value) {
		if (value == null || value.isJsonNull() || value.isJsonPrimitive()) {
			return FieldType.SINGLE_LINE_TEXT;
		}
		if (value.isJsonObject()) {
			return FieldType.CREATOR;
		}
		JsonArray array = value.getAsJsonArray();
		// An empty array is guessed as CHECK_BOX, which readValue reads as an empty string list.
		if (array.size() == 0 || array.get(0).isJsonPrimitive()) {
			return FieldType.CHECK_BOX;
		}
		JsonObject first = array.get(0).getAsJsonObject();
		if (first.has("value")) {
			return FieldType.SUBTABLE;
		}
		if (first.has("fileKey")) {
			return FieldType.FILE;
		}
		return FieldType.USER_SELECT;
	}

	private Object readValue(FieldType type, JsonElement value) {
		// A missing or JSON null value gives a null field value, whatever the type.
		if (value == null || value.isJsonNull()) {
			return null;
		}
		switch (type) {
			case CHECK_BOX:
			case MULTI_SELECT:
			case CATEGORY: {
				List<String> list = new ArrayList<>();
				for (JsonElement e : value.getAsJsonArray()) {
					list.add(e.getAsString());
				}
				return list;
			}
			case FILE: {
				List<FileDto> list = new ArrayList<>();
				for (JsonElement e : value.getAsJsonArray()) {
					JsonObject o = e.getAsJsonObject();
					// The size arrives as a string; when it is missing or empty, the size is 0.
					String size = getString(o, "size");
					list.add(new FileDto(getString(o, "contentType"), getString(o, "fileKey"),
							getString(o, "name"), (size == null || size.isEmpty()) ? 0 : Long.parseLong(size)));
				}
				return list;
			}
			case CREATOR:
			case MODIFIER:
				// A creator or modifier given as a bare string becomes a user with that code and a
				// null name.
				return value.isJsonObject() ? readUser(value.getAsJsonObject()) : new UserDto(value.getAsString(), null);
			case USER_SELECT:
			case ORGANIZATION_SELECT:
			case GROUP_SELECT:
			case STATUS_ASSIGNEE: {
				List<UserDto> list = new ArrayList<>();
				for (JsonElement e : value.getAsJsonArray()) {
					list.add(readUser(e.getAsJsonObject()));
				}
				return list;
			}
			case SUBTABLE: {
				List<Record> rows = new ArrayList<>();
				for (JsonElement e : value.getAsJsonArray()) {
					rows.add(jsonToSubtableRow(e.getAsJsonObject()));
				}
				return rows;
			}
			default:
				// Primitives keep their text, so numbers and dates stay strings. An object or
				// array is kept as its JSON text.
				return value.isJsonPrimitive() ? value.getAsString() : value.toString();
		}
	}

	private static UserDto readUser(JsonObject o) {
		return new UserDto(getString(o, "code"), getString(o, "name"));
	}

	private static String getString(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return (e == null || e.isJsonNull()) ? null : e.getAsString();
	}

	/**
	 * Writes a record as the REST API takes it: {code: {"value": ...}}. $id and $revision are
	 * left out; they travel beside the record.
	 */
	public JsonObject recordToJson(Record record) {
		JsonObject json = new JsonObject();
		for (Map.Entry<String, Field> e : record.getEntrySet()) {
			Field field = e.getValue();
			FieldType type = field.getFieldType();
			// These two are written beside the record, not inside it, so they are left out.
			if (type == FieldType.__ID__ || type == FieldType.__REVISION__) {
				continue;
			}
			JsonObject fieldJson = new JsonObject();
			fieldJson.add("value", valueToJson(field.getValue()));
			json.add(e.getKey(), fieldJson);
		}
		return json;
	}

	private JsonElement valueToJson(Object value) {
		if (value == null) {
			return JsonNull.INSTANCE;
		}
		// A user is written with only its code, and a file with only its fileKey; names, sizes and
		// content types are dropped.
		if (value instanceof UserDto) {
			JsonObject o = new JsonObject();
			o.addProperty("code", ((UserDto) value).getCode());
			return o;
		}
		if (value instanceof FileDto) {
			JsonObject o = new JsonObject();
			o.addProperty("fileKey", ((FileDto) value).getFileKey());
			return o;
		}
		if (value instanceof Record) {
			Record row = (Record) value;
			JsonObject o = new JsonObject();
			// A row whose id is 0 or less is written without an "id".
			if (row.getId() > 0) {
				o.addProperty("id", String.valueOf(row.getId()));
			}
			o.add("value", recordToJson(row));
			return o;
		}
		if (value instanceof List) {
			JsonArray array = new JsonArray();
			for (Object o : (List<?>) value) {
				array.add(valueToJson(o));
			}
			return array;
		}
		// Everything else, numbers included, becomes a JSON string; for example, 12 becomes "12".
		return new JsonPrimitive(String.valueOf(value));
	}
}
