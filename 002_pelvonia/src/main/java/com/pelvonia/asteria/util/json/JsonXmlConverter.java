/*
 * Turns a JSONObject with exactly one top-level key into a DOM document and hands it to an XML
 * stream factory. convertJsonToXml checks the key count, then createElementList and createElement
 * recurse through the object. Each key becomes an element named by toElementName; strings, numbers
 * and booleans become text, nested objects become child elements, and each array item becomes its
 * own element repeating the key. JSON null is marked with an isNull attribute, and an org.json
 * JSONException is rethrown as a JsonConvertException with ERROR_CONVERT.
 */
package com.pelvonia.asteria.util.json;

import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryXML;
import com.pelvonia.asteria.flowlibrary2.stream.util.JsonConvertException;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JsonXmlConverter {

    /**
     * Element name that wraps an array nested directly inside another array; see
     * createElementList.
     */
    public static final String ARRAY_ELEMENT_NAME = "array";

    public static StreamDataXML convertJsonToXml(JSONObject jsonObject, StreamFactory factory) throws StreamException, JsonConvertException {
        try {
            String[] keys = JSONObject.getNames(jsonObject);
            // getNames gives null for an object with no keys, such as {}.
            if (keys == null) {
                throw new JsonConvertException(JsonConvertException.ERROR_NOT_EXIST_TOPLEVEL_KEY);
            }

            if (keys.length != 1) {
                throw new JsonConvertException(JsonConvertException.ERROR_TOO_MANY_TOPLEVEL_KEY);
            }

            Document doc = DOMUtil.newInstance().createDocument();
            List<Element> list = createElementList(doc, jsonObject);
            // An empty array under the root key leaves nothing to build, like an object with no keys.
            if (list.isEmpty()) {
                throw new JsonConvertException(JsonConvertException.ERROR_NOT_EXIST_TOPLEVEL_KEY);
            }
            // An array of several items would need several root elements.
            if (list.size() != 1) {
                throw new JsonConvertException(JsonConvertException.ERROR_TOO_MANY_TOPLEVEL_KEY);
            }
            doc.appendChild(list.get(0));

            // The factory must be a StreamFactoryXML, or the cast throws ClassCastException.
            return ((StreamFactoryXML) factory).create(doc);

        } catch (JSONException e) {
            throw new JsonConvertException(JsonConvertException.ERROR_CONVERT, e);
        }
    }

    /**
     * Builds one element per key, or one per item for an array value, all created by owner but not
     * attached; the caller appends them. Example: {"a":[1,2]} gives <a>1</a> and <a>2</a>, two
     * elements.
     */
    @SuppressWarnings("unchecked")
    private static List<Element> createElementList(Document owner, JSONObject jsonObject) throws JSONException, JsonConvertException {
        List<Element> list = new ArrayList<>();

        String[] keys = JSONObject.getNames(jsonObject);

        if (keys != null) {
            for (String key : keys) {
                // isNull is true for JSON null, which becomes Java null here so that createElement
                // marks the element isNull="true".
                Object value = jsonObject.isNull(key) ? null : jsonObject.get(key);

                if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;
                    int n = array.length();
                    for (int i = 0; i < n; i++) {
                        Object arrayValue = array.isNull(i) ? null : array.get(i);
                        if (arrayValue instanceof JSONArray) {
                            // An inner array is wrapped as an object under ARRAY_ELEMENT_NAME, so
                            // {"a":[[1,2]]} gives <a><array>1</array><array>2</array></a>.
                            list.add(createElement(owner, key, new JSONObject().put(ARRAY_ELEMENT_NAME, arrayValue)));
                        } else {
                            list.add(createElement(owner, key, arrayValue));
                        }
                    }
                } else {
                    list.add(createElement(owner, key, value));
                }
            }
        }
        return list;
    }

    private static Element createElement(Document owner, String key, Object value) throws DOMException, JSONException, JsonConvertException {
        // The element has no namespace. A value of any type not handled below leaves it empty.
        Element newElement = owner.createElementNS(null, toElementName(key));
        List<Element> elementList;

        if (value == null) {
            newElement.setAttributeNS(null, "isNull", "true");

        } else if (value instanceof String) {
            DOMUtil.setChildText(newElement, (String) value);

        } else if (value instanceof Number) {
            DOMUtil.setChildText(newElement, ((Number) value).toString());

        } else if (value instanceof Boolean) {
            DOMUtil.setChildText(newElement, ((Boolean) value).toString());

        } else if (value instanceof JSONObject) {
            elementList = createElementList(owner, (JSONObject) value);

            for (Element element : elementList) {
                newElement.appendChild(element);
            }

        } else if (value instanceof JSONArray) {
            // createElementList expands or wraps every array before calling here, so this branch
            // is reached only if that rule is broken.
            throw new IllegalArgumentException("Json array must not exist : " + key);
        }

        return newElement;
    }


    private static String toElementName(String name) {
        return toElementName(name, "_");
    }

    /**
     * Each character maps to exactly one output character, so with the one-character "_"
     * replacement the result keeps the name's length. The first character must pass isLetter or be
     * '_', later ones must pass isNameChar, and ':' is always replaced, so a key like x:y never
     * yields a namespace prefix. An empty key gives an empty name.
     */
    private static String toElementName(String name, String replacement) {
        if (name.length() <= 0)
            return "";

        StringBuilder buf = new StringBuilder();

        int index = 0;
        char c;

        c = name.charAt(index);

        if (com.pelvonia.ipex.util.Character.isLetter(c) || c == '_') {
            buf.append(c);
        } else {
            buf.append(replacement);
        }

        while (++index < name.length()) {
            c = name.charAt(index);

            if (com.pelvonia.ipex.util.Character.isNameChar(c) && c != ':') {
                buf.append(c);
            } else {
                buf.append(replacement);
            }
        }

        return buf.toString();
    }
}
