/*
 * Stand-in for the old kintone Java SDK (com.cybozu.kintone.database, kintone-sdk 0.6.x), which no
 * registry serves as a jar. Only the members the tree calls are present.
 */
package com.cybozu.kintone.database;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * One kintone record (or one subtable row): its id, revision and fields by code. Records compare
 * by identity, so they can serve as map keys while their content changes.
 */
public class Record implements Cloneable {
    private long id;
    private long revision;
    private LinkedHashMap<String, Field> fields = new LinkedHashMap<>();

    public Record() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRevision() {
        return revision;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public boolean hasField(String name) {
        return fields.containsKey(name);
    }

    public Field getField(String name) {
        return fields.get(name);
    }

    public FieldType getFieldType(String name) {
        Field field = fields.get(name);
        return field == null ? null : field.getFieldType();
    }

    public Set<Map.Entry<String, Field>> getEntrySet() {
        return fields.entrySet();
    }

    public void setField(String name, Field field) {
        fields.put(name, field);
    }

    private Object getValue(String name) {
        Field field = fields.get(name);
        return field == null ? null : field.getValue();
    }

    /**
     * The field as text: a single value as it is, a user as its code, a file as its key, a list
     * joined with commas, a subtable as the REST API's JSON array of its rows
     * ([{"id": ..., "value": {code: {"type": ..., "value": ...}}}]). A missing field gives null.
     */
    public String getString(String name) {
        Field field = fields.get(name);
        if (field == null || field.getValue() == null) {
            return null;
        }
        if (field.getFieldType() == FieldType.SUBTABLE) {
            return new Gson().toJson(valueToJson(field.getValue()));
        }
        return toText(field.getValue());
    }

    private static String toText(Object value) {
        if (value instanceof UserDto) {
            return ((UserDto) value).getCode();
        }
        if (value instanceof FileDto) {
            return ((FileDto) value).getFileKey();
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (List<?>) value) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(toText(o));
            }
            return sb.toString();
        }
        return String.valueOf(value);
    }

    @SuppressWarnings("unchecked")
    public List<String> getStrings(String name) {
        Object value = getValue(name);
        if (value == null) {
            return new ArrayList<>();
        }
        if (value instanceof List) {
            List<String> list = new ArrayList<>();
            for (Object o : (List<Object>) value) {
                list.add(toText(o));
            }
            return list;
        }
        List<String> list = new ArrayList<>();
        list.add(toText(value));
        return list;
    }

    /** A DATE field ("yyyy-MM-dd") as midnight of that day in the default time zone. */
    public Date getDate(String name) {
        return parse(getString(name), dateFormat());
    }

    /** A DATETIME-like field ("yyyy-MM-ddTHH:mm:ssZ", UTC). */
    public Date getDateTime(String name) {
        String text = getString(name);
        if (text != null && text.length() == 17) {
            // kintone also accepts and may return the form without seconds
            text = text.substring(0, 16) + ":00Z";
        }
        return parse(text, dateTimeFormat());
    }

    private static Date parse(String text, SimpleDateFormat format) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid date value: " + text, e);
        }
    }

    private static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    private static SimpleDateFormat dateTimeFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    @SuppressWarnings("unchecked")
    public List<FileDto> getFiles(String name) {
        Object value = getValue(name);
        return value instanceof List ? (List<FileDto>) value : new ArrayList<>();
    }

    public UserDto getUser(String name) {
        Object value = getValue(name);
        return value instanceof UserDto ? (UserDto) value : new UserDto(null, null);
    }

    @SuppressWarnings("unchecked")
    public List<UserDto> getUsers(String name) {
        Object value = getValue(name);
        return value instanceof List ? (List<UserDto>) value : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    public List<Record> getSubtable(String name) {
        Object value = getValue(name);
        return value instanceof List ? (List<Record>) value : new ArrayList<>();
    }

    public void setString(String name, String value) {
        FieldType type = getFieldType(name);
        fields.put(name, new Field(name, type == null ? FieldType.SINGLE_LINE_TEXT : type, value));
    }

    public void setDate(String name, Date value) {
        fields.put(name, new Field(name, FieldType.DATE, value == null ? null : dateFormat().format(value)));
    }

    public void setDateTime(String name, Date value) {
        fields.put(name, new Field(name, FieldType.DATETIME, value == null ? null : dateTimeFormat().format(value)));
    }

    public void setStrings(String name, List<String> values) {
        fields.put(name, new Field(name, FieldType.CHECK_BOX, new ArrayList<>(values)));
    }

    /** Files by the keys that file upload returned. */
    public void setFiles(String name, List<String> fileKeys) {
        List<FileDto> files = new ArrayList<>();
        for (String key : fileKeys) {
            files.add(new FileDto(null, key, null, 0));
        }
        fields.put(name, new Field(name, FieldType.FILE, files));
    }

    public void setUser(String name, String code) {
        fields.put(name, new Field(name, FieldType.CREATOR, new UserDto(code, null)));
    }

    public void setUsers(String name, List<String> codes) {
        List<UserDto> users = new ArrayList<>();
        for (String code : codes) {
            users.add(new UserDto(code, null));
        }
        fields.put(name, new Field(name, FieldType.USER_SELECT, users));
    }

    public void setSubtable(String name, List<Record> rows) {
        fields.put(name, new Field(name, FieldType.SUBTABLE, new ArrayList<>(rows)));
    }

    /**
     * A copy whose field map and field objects are new, so changing the copy leaves this record
     * as it is.
     */
    @Override
    public Object clone() {
        try {
            Record copy = (Record) super.clone();
            copy.fields = new LinkedHashMap<>();
            for (Map.Entry<String, Field> e : fields.entrySet()) {
                Field f = e.getValue();
                Object v = f.getValue();
                if (v instanceof List) {
                    v = new ArrayList<>((List<?>) v);
                }
                copy.fields.put(e.getKey(), new Field(f.getName(), f.getFieldType(), v));
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    /** The field as the REST API returns it: {"type": ..., "value": ...}. */
    private static JsonObject toJson(Field field) {
        JsonObject o = new JsonObject();
        o.addProperty("type", field.getFieldType() == null ? null : field.getFieldType().name());
        o.add("value", valueToJson(field.getValue()));
        return o;
    }

    private static JsonElement valueToJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof UserDto) {
            JsonObject o = new JsonObject();
            o.addProperty("code", ((UserDto) value).getCode());
            o.addProperty("name", ((UserDto) value).getName());
            return o;
        }
        if (value instanceof FileDto) {
            FileDto f = (FileDto) value;
            JsonObject o = new JsonObject();
            o.addProperty("contentType", f.getContentType());
            o.addProperty("fileKey", f.getFileKey());
            o.addProperty("name", f.getName());
            o.addProperty("size", String.valueOf(f.getSize()));
            return o;
        }
        if (value instanceof Record) {
            Record r = (Record) value;
            JsonObject row = new JsonObject();
            row.addProperty("id", String.valueOf(r.getId()));
            JsonObject fieldsJson = new JsonObject();
            for (Map.Entry<String, Field> e : r.fields.entrySet()) {
                fieldsJson.add(e.getKey(), toJson(e.getValue()));
            }
            row.add("value", fieldsJson);
            return row;
        }
        if (value instanceof List) {
            JsonArray a = new JsonArray();
            for (Object o : (List<?>) value) {
                a.add(valueToJson(o));
            }
            return a;
        }
        return new JsonPrimitive(String.valueOf(value));
    }
}
