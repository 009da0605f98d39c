/*
 * Turns stream objects into JSON text, and turns JSON objects back into parameter-list, record or
 * XML streams. On the way out, convertStreamToJson picks a converter by stream type, optionally
 * wraps the result as callback(...), and stores the text in a new UTF-8 text stream. On the way
 * in, convertJsonToStream picks by factory type: record and parameter-list fields are filled
 * through createValues and createValue, and XML is built by the mutually recursive
 * createElementList and createElement. Scalar values are written by toJsonValue, and all keys and
 * strings are escaped by toQuatedJsonString.
 */
package com.pelvonia.asteria.flowlibrary2.stream.util;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataJSON;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryXML;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyFB;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.pelvonia.asteria.util.mime.Encoder;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.JSONWriter;
import com.pelvonia.asteria.value.Value;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JsonUtil {

    /**
     * The element name used to wrap an array that is nested directly inside another array when
     * JSON is turned into XML.
     */
    public static final String ARRAY_ELEMENT_NAME = "array";

    private static final String DEFAULT_ENCODING = "utf-8";
    /**
     * The same algorithm name is used both to encode binary values in toJsonValue and to decode
     * them in createValue, so the two directions match.
     */
    private static final String BINARY_ENCODE_ALGORITHM = "base64";

    private JsonUtil() {
        super();
    }


    /**
     * The shorter overloads all pass false for omitRootElement or useFileBasedStreams, or both,
     * and delegate to the seven-argument version.
     */
    public static StreamDataObject convertStreamToJson(StreamDataObject stream, boolean indent, String recordObjectName, boolean ignoreNsPrefix, String callback) throws JsonConvertException, StreamException {
        return convertStreamToJson(stream, indent, recordObjectName, ignoreNsPrefix, false, callback, false);
    }

    public static StreamDataObject convertStreamToJson(StreamDataObject stream, boolean indent, String recordObjectName, boolean ignoreNsPrefix, boolean omitRootElement, String callback) throws JsonConvertException, StreamException {
        return convertStreamToJson(stream, indent, recordObjectName, ignoreNsPrefix, omitRootElement, callback, false);
    }

    public static StreamDataObject convertStreamToJson(StreamDataObject stream, boolean indent, String recordObjectName, boolean ignoreNsPrefix, String callback, boolean useFileBasedStream) throws JsonConvertException, StreamException {
        return convertStreamToJson(stream, indent, recordObjectName, ignoreNsPrefix, false, callback, useFileBasedStream);
    }

    public static StreamDataObject convertStreamToJson(StreamDataObject stream, boolean indent, String recordObjectName, boolean ignoreNsPrefix, boolean omitRootElement, String callback, boolean useFileBasedStreams) throws JsonConvertException, StreamException {
        String jsonStr = null;

        // Types 16, 32 and 64 all go through the record converter. Types 1, 2, 4 and 128 are
        // rejected with a code, and any other type is an IllegalStateException.
        switch (stream.getType()) {
        case 1:
        case 2:
        case 4:
        case 128:
            throw new JsonConvertException(JsonConvertException.ERROR_UNSUPPORTED_STREAM_TYPE);
        case 8:
            jsonStr = convertParameterListToJson((StreamDataParameterList) stream, indent, callback);
            break;
        case 16:                  // Note fall through :: レコードセットは配列に変換する
        case 32:
        case 64:
            jsonStr = convertRecordToJson(stream, recordObjectName, indent, callback);
            break;
        case 256:
            jsonStr = convertXMLToJson((StreamDataXML)stream, indent, ignoreNsPrefix, omitRootElement, callback);
            break;
        case 512:
            jsonStr = convertJsonStreamToString((StreamDataJSON)stream, indent, callback);
            break;
        default:
            throw new IllegalStateException();
        }

        // A null strategy leaves the choice to StreamFactory.getInstance. When the flag is set, a
        // file-based strategy is requested instead.
        IStreamStrategy strategy = null;
        if(useFileBasedStreams) {
            strategy = StreamStrategyFB.getStrategyForType(2);
        }
        StreamFactory factory = StreamFactory.getInstance(2, strategy);
        try {
            // If setting the encoding throws a CompileException, the error is printed and the
            // stream is still created from jsonStr.
            factory.addProperty("Encoding", DEFAULT_ENCODING);
        } catch (CompileException e) {
            e.printStackTrace();
        }
        return ((StreamFactoryText)factory).create(jsonStr);
    }

    /**
     * Only factory types 8, 16 and 256 are handled. Any other type throws IllegalStateException,
     * not a JsonConvertException.
     */
    public static StreamDataObject convertJsonToStream(JSONObject jsonObject, StreamFactory factory) throws JsonConvertException, StreamException {
        StreamDataObject streamObject = null;

        switch (factory.getType()) {
        case 8:
            streamObject = convertJsonToParameterList(jsonObject, factory);
            break;
        case 16:
            streamObject = convertJsonToRecord(jsonObject, factory);
            break;
        case 256:
            streamObject = convertJsonToXml(jsonObject, factory);
            break;
        default:
            throw new IllegalStateException();
        }

        return streamObject;
    }



    /**
     * Builds a JSON array with one object per record and uses the field definition's names as
     * keys. For example, with recordObjectName "rows" and two records the result is
     * {"rows":[{...},{...}]}. With a null name it is a bare [...]. When there are no records it is
     * [] or {"rows":[]}.
     */
    public static String convertRecordToJson(StreamDataObject stream, String recordObjectName, boolean indent, String callback) throws StreamException {
        com.pelvonia.asteria.flowlibrary2.stream.Record rec = stream.getRecord();
        StringBuilder buf = new StringBuilder();

        try {
            // JsonP対応:コールバック関数の追加
            if(callback != null) {
                buf.append(callback).append("(");
            }

            if( recordObjectName == null ) {
                buf.append("[");
            } else {
                buf.append("{").append(toQuatedJsonString(recordObjectName)).append(":[");
            }

            if (rec != null) {
                FieldDefinition fd = stream.getFieldDefinition();
                int len = fd.getFieldCount();
                boolean bFirst = true;
                // The loop walks the chain through nextRecord until it returns null, so rec is
                // null after a normal finish.
                while (rec != null) {
                    if(!bFirst) {
                        buf.append(",");
                    }
                    if (indent) {
                        buf.append("\n\t");
                    }
                    buf.append("{");
                    for (int i=0; i<len; i++) {
                        if (i!=0) {
                            buf.append(",");
                        }
                        if (indent) {
                            buf.append("\n\t\t");
                        }
                        Field f = fd.getField(i);
                        // Values are read by position, so record column i is paired with field i
                        // of the definition.
                        buf.append(toQuatedJsonString(f.getName())).append(":").append(toJsonValue(rec.getValue(i)));
                    }
                    if (indent) {
                        buf.append("\n\t");
                    }
                    buf.append("}");
                    rec = rec.nextRecord();
                    bFirst = false;
                }
                if (indent) {
                    buf.append("\n");
                }
            }
        } finally {
            // rec is still non-null here only when the loop was left by an exception, so resources
            // are closed only on that path.
            if (rec != null) {
                rec.closeResources();
            }
        }
        // JsonP対応:コールバック関数の追加
        buf.append(recordObjectName == null ? "]" : "]}");
        if(callback != null) {
            buf.append(")");
        }

        return buf.toString();
    }

    /**
     * Writes one object with a key for each field of the definition. Array fields become a JSON
     * array of their values, so a field with no values gives [].
     */
    public static String convertParameterListToJson(StreamDataParameterList stream, boolean indent, String callback) {
        StringBuilder buf = new StringBuilder();

        // JsonP対応:コールバック関数の追加
        if(callback != null) {
            buf.append(callback).append("(");
        }

        buf.append("{");

        if (indent) {
            buf.append("\n\t");
        }

        FieldDefinition fd = stream.getFieldDefinition();
        int len = fd.getFieldCount();

        for (int i=0; i<len; i++) {
            if (i!=0) {
                buf.append(",");
                if (indent) {
                    buf.append("\n\t");
                }
            }

            Field f = fd.getField(i);
            boolean bArray = f.isArray();

            buf.append(toQuatedJsonString(f.getName())).append(":");
            if (bArray) {
                Value[] values = stream.getValueArray(i);
                buf.append("[");
                for (int j=0; j<values.length; j++) {
                    if (j!=0) {
                        buf.append(",");
                    }
                    buf.append(toJsonValue(values[j]));
                }
                buf.append("]");
            }
            else {
                buf.append(toJsonValue(stream.getValue(i)));
            }
        }
        if (indent) {
            buf.append("\n");
        }
        buf.append("}");
        // JsonP対応:コールバック関数の追加
        if(callback != null) {
            buf.append(")");
        }

        return buf.toString();
    }

    /**
     * The StreamDataXML document is serialized by JSONWriter, using the given indent, prefix and
     * root-element settings. If an IOException is thrown, it is printed and whatever was already
     * written is returned.
     */
    public static String convertXMLToJson(StreamDataXML stream, boolean indent, boolean ignoreNsPrefix, boolean omitRootElement, String callback) throws StreamException {
        StringWriter sw = new StringWriter();
        try {
            // JsonP対応:コールバック関数を追加
            if(callback != null) {
                sw.write(callback + "(");
            }

            JSONWriter jw = new JSONWriter(sw);
            jw.setIndent(indent);
            jw.setIgnorePrefix(ignoreNsPrefix);
            jw.setOmitRootElement(omitRootElement);
            jw.write(stream.getDocument());

            // JsonP対応:コールバック関数を追加
            if(callback != null) {
                sw.write(")");
            }

            sw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sw.toString();
    }


    private static String convertJsonStreamToString(StreamDataJSON stream, boolean indent, String callback) throws StreamException {
        JSONObject json = stream.getJson();
        Object o = null;
        if( json != null ) {
            // Only the value under the "root" key is written. A missing JSON object, or a missing
            // key, gives the text null.
            o = json.opt( "root" );
        }

        // コンバートしたオブジェクトがnullの場合用に、とりあえず文字列nullをセットする
        String result;
        if( o == null ) {
            result = "null";
        } else if( o instanceof JSONObject ) {
            // indent maps to an indent factor of 2, while 0 gives compact output. Values that are
            // neither objects nor arrays are written with toString.
            result = ((JSONObject)o).toString( ((indent)? 2 : 0) );
        } else if( o instanceof JSONArray ) {
            result = ((JSONArray)o).toString( ((indent)? 2 : 0) );
        } else {
            result = o.toString();
        }

        if(callback != null) {
            result = callback + "(" + result + ")";
        }

        return result;
    }


    /**
     * Null values become the JSON literal null. Type indexes 1 to 4 are written unquoted from
     * strValue. Indexes 5 and 6 are written as escaped JSON strings. Index 7 has its bytes encoded
     * and then quoted. Any other index throws IllegalArgumentException.
     */
    public static  String toJsonValue(Value v) {
        if(v.isNull()) {
            return "null";
        }
        String jsonVal;
        switch (v.getType().getIndex()) {
        case 1:
        case 2:
        case 3:
        case 4:
            jsonVal = v.strValue();
            break;
        case 5:
            jsonVal = toQuatedJsonString(v.strValue());
            break;
        case 6:
            jsonVal = toQuatedJsonString(v.strValue());
            break;
        case 7:
            jsonVal = toQuatedJsonString(new String(Encoder.encode(v.byteValue(), BINARY_ENCODE_ALGORITHM)));
            break;
        default:
            // XXX: Valueの型をVOで用意してクラスの型で判別できるようにしたい
            throw new IllegalArgumentException("Invalid value type : " + v.getType());
        }
        return jsonVal;
    }

    private static String toQuatedJsonString(String str) {
        StringBuilder buf = new StringBuilder().append('"');
        int len=str.length();
        for (int i=0; i<len; i++) {
            char c = str.charAt(i);
            if (c < ' ' || c == '"' || c == '\\' || ('\u007f' <= c && c <= '\u009F')) {
                switch (c)
                   {
                   case '"':
                      buf.append("\\\"");
                      break;
                   case '\\':
                      buf.append("\\\\");
                      break;
                   case '\b':
                      buf.append("\\b");
                      break;
                   case '\f':
                      buf.append("\\f");
                      break;
                   case '\n':
                      buf.append("\\n");
                      break;
                   case '\r':
                      buf.append("\\r");
                      break;
                   case '\t':
                      buf.append("\\t");
                      break;
                   default:
                      buf.append(String.format("\\u%04X", (int)c));
                   }
            } else {
                if (Character.isHighSurrogate(c) || Character.isLowSurrogate(c)) {
                    buf.append(String.format("\\u%04X", (int)c));
                } else {
                    buf.append(c);
                }
            }
        }
        buf.append('"');

        return buf.toString();
    }




    private static StreamDataXML convertJsonToXml(JSONObject jsonObject, StreamFactory factory) throws StreamException, JsonConvertException {
        try {
            // getNames returns null for an object with no keys. XML needs exactly one root, so the
            // object must have exactly one top-level key.
            String[] keys = JSONObject.getNames(jsonObject);

            if (keys == null) {
                throw new JsonConvertException(JsonConvertException.ERROR_NOT_EXIST_TOPLEVEL_KEY);
            } else if (keys.length !=1) {
                throw new JsonConvertException(JsonConvertException.ERROR_TOO_MANY_TOPLEVEL_KEY);
            }

            Document doc = DOMUtil.newInstance().createDocument();
            List<Element> list = createElementList(doc, jsonObject);

            // One key gives one element unless its value is an array, which yields one element per
            // item: an empty array leaves no root, several items would need several roots.
            if (list.isEmpty()) {
                throw new JsonConvertException(JsonConvertException.ERROR_NOT_EXIST_TOPLEVEL_KEY);
            } else if (list.size() != 1) {
                throw new JsonConvertException(JsonConvertException.ERROR_TOO_MANY_TOPLEVEL_KEY);
            }

            doc.appendChild( list.get(0) );

            return ((StreamFactoryXML)factory).create(doc);
        } catch (JSONException e) {
            // Parse or access errors from org.json are rethrown as ERROR_CONVERT, with the
            // original exception as the cause.
            throw new JsonConvertException(JsonConvertException.ERROR_CONVERT, e);
        }
    }

    /**
     * Makes one element per key, except that an array value makes one element per item, each named
     * after the key. For example, {"a":[1,[2,3]]} gives <a>1</a> and then
     * <a><array>2</array><array>3</array></a>, because the inner array is wrapped in an object
     * under ARRAY_ELEMENT_NAME and expanded by the recursion.
     */
    private static List<Element> createElementList(Document owner, JSONObject jsonObject) throws JSONException, JsonConvertException {
        List<Element> list = new ArrayList<Element>();

        String[] keys = JSONObject.getNames(jsonObject);

        if (keys != null) {
            for (String key : keys) {
                Object value = (jsonObject.isNull(key)) ? null : jsonObject.get(key);    // nullは"null"という文字列になるので値が無いことを示すnullにする

                if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray)value;
                    for (int i=0, n=array.length(); i<n; i++) {
                        // jsonArray in jsonArray.
                        Object arrayValue = (array.isNull(i)) ? null : array.get(i);
                        if (arrayValue instanceof JSONArray) {
                            // 配列中の配列は ARRAY_ELEMENT_NAME をキーとするオブジェクトで包む
                            list.add( createElement(owner, key, new JSONObject().put(ARRAY_ELEMENT_NAME, arrayValue)) );
                        } else {
                            list.add( createElement(owner, key, arrayValue) );
                        }
                    }
                } else {
                    list.add( createElement(owner, key, value) );
                }
            }
        }

        return list;
    }

    /**
     * Element names are cleaned by toElementName. Strings, numbers and booleans become text
     * content, and a nested JSONObject becomes child elements through createElementList. Any other
     * kind of value yields an empty element.
     */
    private static Element createElement(Document owner, String key, Object value) throws DOMException, JSONException, JsonConvertException {
        Element newElement = owner.createElementNS(null, toElementName(key) );

        // A JSON null is marked with the attribute isNull="true" on an element that is otherwise
        // empty.
        if (value == null) {
            String isNull = "isNull";
            newElement.setAttributeNS(null, isNull, "true" );
        } else if (value instanceof String) {
            DOMUtil.setChildText(newElement, (String)value );
        } else if (value instanceof Number) {
            DOMUtil.setChildText(newElement, value.toString() );
        } else if (value instanceof Boolean) {
            DOMUtil.setChildText(newElement, value.toString() );
        } else if (value instanceof JSONObject) {
            for (Element element : createElementList(owner, (JSONObject)value)) {
                newElement.appendChild(element);
            }
        } else if (value instanceof JSONArray) {
            throw new IllegalArgumentException("Json array must not exist : " + key);
        }
        // else, pass through !!

        return newElement;
    }

    private static String toElementName(String name) {
        return toElementName(name, "_");
    }

    /**
     * The first character is kept only if it is a letter or an underscore. Later characters are
     * kept only if they are name characters other than ':'. Every rejected character becomes the
     * replacement, so "1a:b" becomes "_a_b". An empty name returns an empty string.
     */
    private static String toElementName(String name, String replacement) {
        if (name.length() <= 0)
        {
            return "";
        }
        StringBuilder buf = new StringBuilder();
        int index = 0;
        char c = name.charAt(index);
        if (com.pelvonia.ipex.util.Character.isLetter(c) || c == '_')
        {
            buf.append(c);
        }
        else
        {
            buf.append(replacement);
        }
        while (++index < name.length())
        {
            c = name.charAt(index);
            if (com.pelvonia.ipex.util.Character.isNameChar(c) && c != ':')
            {
                buf.append(c);
            }
            else
            {
                buf.append(replacement);
            }
        }
        return buf.toString();
    }

    /**
     * Always produces a record set with exactly one row, whose column i is filled from the JSON
     * key named after field i.
     */
    private static StreamDataObject convertJsonToRecord(JSONObject jsonObject, StreamFactory factory) throws StreamException {
        FieldDefinition fd = factory.getFieldDefinition();
        int fieldCount = fd.getFieldCount();

        List<Value[]> list = new ArrayList<Value[]>();
        Value[] values = new Value[fieldCount];

        for (int i = 0; i < fieldCount; i++) {
            Field field = fd.getField(i);
            List<Value> valueList = createValues(field, jsonObject);

            // createValues always returns at least one value, so get(0) cannot fail. For an array
            // field, only the first item is kept in the row.
            values[i] = valueList.get(0);
        }
        list.add(values);

        return ((StreamFactoryRecord)factory).create(list);
    }

    /**
     * Every value of an array field is passed to setValue under the same field name, one call per
     * value.
     */
    private static StreamDataObject convertJsonToParameterList(JSONObject jsonObject, StreamFactory factory) throws StreamException {
        StreamDataParameterList ret = ((StreamFactoryParameterList)factory).create();
        FieldDefinition fd = factory.getFieldDefinition();
        int fieldCount = fd.getFieldCount();

        for (int i = 0; i < fieldCount; i++) {
            Field field = fd.getField(i);

            for (Value value : createValues(field, jsonObject)) {
                 ret.setValue(field.getName(), value);
            }
        }
        return ret;
    }

    /**
     * For an array field holding a non-empty JSON array, the result has one value per item.
     * Otherwise it has the single value converted from the key. Any exception, such as a missing
     * key from get or a bad binary value, adds a null value, so the list is never empty.
     */
    private static List<Value> createValues(Field field, JSONObject jsonObject) {
        List<Value> list = new ArrayList<Value>();

        try {
            Value.Type valueType = field.getValueType();
            if (field.isArray()) {
                Object object = jsonObject.get(field.getName());
                if (object instanceof JSONArray ) {
                    JSONArray array = (JSONArray)object;
                    for (int i=0, n=array.length(); i<n; i++) {
                        list.add(createValue(valueType, array.get(i)));
                    }
                }
            }
            // An array field whose JSON array is empty also reaches this line. For a non-binary
            // field it then gets one value holding the text "[]".
            if (list.size()==0) {
                list.add(createValue(valueType, jsonObject.get(field.getName())));
            }
        } catch (Exception e) {
            list.add(Value.create(null));
        }

        return list;
    }

    private static Value createValue(Value.Type valueType, Object o) {
        Value value = null;

        if (valueType ==Value.TYPE_BINARY ) {
            // Binary fields expect a string, whose bytes are decoded with the shared algorithm. A
            // non-string value causes a ClassCastException, which createValues turns into a null
            // value.
            value = Value.create(Encoder.decode(((String)o).getBytes(), BINARY_ENCODE_ALGORITHM));
        } else {
            // XXX: Valueの型をVOで用意してクラスの型で判別できるようにしたい
            if (o instanceof JSONArray || o instanceof JSONObject) {
                // A nested object or array is stored as its JSON text, not as a structured value.
                value = Value.create(o.toString());
            } else {
                value = Value.create(o);
            }
        }
        return value;
    }
}
