/*
 * Converts between DynamoDB AttributeValue objects and DynamoDB JSON, where each value is an
 * object whose single key names its type (B, BOOL, BS, L, M, N, NS, NULL, S, SS).
 * getObjectFromAttributeValue serializes one value, recursing into lists and maps. parse reads a
 * JSON object of attribute names mapped to typed objects and builds an AttributeValue for each,
 * handing sets, lists and maps to private helpers. getCollection and getMap call each other for
 * nested L and M values, so any nesting depth resolves by recursion. Binary data travels as text
 * through the imported Base64 helper in both directions.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.util;

import com.pelvonia.asteria.monitor.util.Base64;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

public class DynamoDBJSONUtil {
	
	/**
	 * Builds a JSON object with one type key, recursing for L and M; for example an L holding N
	 * "1" and S "x" becomes {"L":[{"N":"1"},{"S":"x"}]}.
	 */
	public static JSONObject getObjectFromAttributeValue(AttributeValue value) throws JSONException {
		JSONObject res = new JSONObject();
        switch (value.type()) {
            case B:
                // Bytes become Base64 text here, and parse's B branch decodes them back.
                res.put("B", Base64.encode(value.b().asByteArray()));
                break;
            case BOOL:
                res.put("BOOL", value.bool().booleanValue());
                break;
            case BS:
                List<SdkBytes> bbList = value.bs();
                JSONArray al = new JSONArray();
                // Each binary-set member is wrapped as its own {"B": text} object rather than a
                // bare string, which is the shape getBinaryCollection reads back.
                for (SdkBytes bb : bbList) {
                	JSONObject o = new JSONObject();
                	o.put("B", Base64.encode(bb.asByteArray()));
                	al.put(o);
                }
                res.put("BS", al);
                break;
            case L:
                List<AttributeValue> list = value.l();
                JSONArray al1 = new JSONArray();
                for (AttributeValue val : list) {
                	al1.put(getObjectFromAttributeValue(val));
                }
                res.put("L", al1);
                break;
            case M:
	            JSONObject mapJson = new JSONObject();
	            Map<String, AttributeValue> list1 = value.m();
	            for (String key :list1.keySet()) {
	            	mapJson.put(key, getObjectFromAttributeValue(list1.get(key)));
	            }
                res.put("M", mapJson);
                break;
            case N:
                // The number stays in DynamoDB's string form, so its exact digits survive without
                // numeric conversion.
                res.put("N", value.n());
                break;
            case NS:
                List<String> list2 = value.ns();
                JSONArray al2 = new JSONArray();
                for (String val : list2) {
                	al2.put(val);
                }
                res.put("NS", al2);
                break;
            case NUL:
                res.put("NULL", value.nul().booleanValue());
                break;
            case S:
                res.put("S", value.s());
                break;
            case SS:
                List<String> list3 = value.ss();
                JSONArray al3 = new JSONArray();
                for (String val : list3) {
                	al3.put(val);
                }
                res.put("SS", al3);
                break;
            // Any type not listed above throws instead of producing partial JSON.
            default:
                throw new UnsupportedOperationException("Unsupported ");
        }
        return res;
	}
	
	/**
	 * Expects input like {"id":{"S":"a"},"n":{"N":"3"}}, which yields a two-entry map of id to an
	 * S value and n to an N value.
	 */
	public static Map<String, AttributeValue> parse(String json) throws JSONException {
		Map<String, AttributeValue> res = new HashMap<>();
		JSONObject j = new JSONObject(json);
		Iterator ite = j.keys();
		while (ite.hasNext()) {
			String attributeName = (String) ite.next();
			Object attributeValue = null;
			Object attributeObject = j.get(attributeName);
			// Top-level values that are not JSON objects are skipped and never appear in the
			// result.
			if (attributeObject instanceof JSONObject) {
				AttributeValue.Builder av = AttributeValue.builder();
				JSONObject attrJson = (JSONObject) attributeObject;
				// the single key of the attribute object is its DynamoDB type
				String attributeType = attrJson.keys().next();
				// An empty attribute object makes the next() call above throw
				// NoSuchElementException; with several keys, the one picked follows the
				// JSONObject's iteration order.
				if (attributeType.equals("B")) {
					av.b(SdkBytes.fromByteBuffer(ByteBuffer.wrap(Base64.decode(attrJson.getString(attributeType)))));
				} else if (attributeType.equals("BS")) {
					av.bs(getBinaryCollection(attrJson));
				} else if (attributeType.equals("SS")) {
					av.ss(getList(attrJson, "SS"));
				} else if (attributeType.equals("NS")) {
					av.ns(getList(attrJson, "NS"));
				} else if (attributeType.equals("NULL")) {
					// The cast needs a real JSON boolean here; a string such as "true" throws
					// ClassCastException, while the nested helpers use getBoolean instead.
					Boolean b = (Boolean) attrJson.get(attributeType);
					av.nul(b);
				} else if (attributeType.equals("BOOL")) {
					Boolean b = (Boolean) attrJson.get(attributeType);
					av.bool(b.booleanValue());
				} else if (attributeType.equals("M")) {
					av.m(getMap(attrJson));					
				} else if (attributeType.equals("L")) {
					av.l(getCollection(attrJson));					
				} 
				else if (attributeType.equals("S")) {
					// S and N values must be JSON strings for this cast, so a bare JSON number
					// under N fails.
					String s = (String) attrJson.get(attributeType);
					av.s(s);
				} else if (attributeType.equals("N")) {
					String s = (String) attrJson.get(attributeType);
					av.n(s);
				}				
				// A type key outside the handled ones leaves the builder empty, and that value is
				// still stored under the attribute name.
				res.put(attributeName, av.build());
			} 
		}
		return res;
	}

	/**
	 * Decodes each {"B": text} element of the BS array, mirroring how getObjectFromAttributeValue
	 * writes binary sets.
	 */
	private static Collection<SdkBytes> getBinaryCollection(JSONObject attrJson) throws JSONException {
		JSONArray array = (JSONArray) attrJson.get("BS");
		Collection<SdkBytes> l = new ArrayList<>();
		int size = array.length();
		for (int i = 0; i < size; i++) {
			JSONObject b = (JSONObject) array.get(i);
			byte[] bdata = Base64.decode(b.getString("B"));
			l.add(SdkBytes.fromByteArray(bdata));
		}
		return l;
	}

	/**
	 * Shared by SS and NS, so every element must be a JSON string: NS ["1","2"] works, but [1,2]
	 * throws ClassCastException.
	 */
	private static List<String> getList(JSONObject attrJson, String attributeType) throws JSONException {
		JSONArray array = (JSONArray) attrJson.get(attributeType);
		List<String> ss = new ArrayList<>();
		int size = array.length();
		for (int i = 0; i < size; i++) {
			String s = (String) array.get(i);
			ss.add(s);
		}
		return ss;
	}

	/**
	 * Applies the same type dispatch as parse to each L element, which must itself be a JSON
	 * object; nested L and M recurse through this method and getMap.
	 */
	private static Collection<AttributeValue> getCollection(JSONObject attrJson) throws JSONException {
		JSONArray array = (JSONArray) attrJson.get("L");
		Collection<AttributeValue> l = new ArrayList<>();
		int size = array.length();
		for (int i = 0; i < size; i++) {
			JSONObject mObj = (JSONObject) array.get(i);
			AttributeValue.Builder newAv = AttributeValue.builder();
			String key = mObj.keys().next();
			if (key.equals("B")) {
				newAv.b(SdkBytes.fromByteBuffer(ByteBuffer.wrap(Base64.decode(mObj.getString("B")))));
			} else if (key.equals("BS")) {
				newAv.bs(getBinaryCollection(mObj));
			} else if (key.equals("SS")) {
				newAv.ss(getList(mObj, "SS"));
			} else if (key.equals("NS")) {
				newAv.ns(getList(mObj, "NS"));
			} else if (key.equals("NULL")) {
				// Unlike the top-level branch, getBoolean also accepts the strings "true" and
				// "false", so nested NULL and BOOL values are more lenient.
				newAv.nul(mObj.getBoolean(key));
			} else if (key.equals("BOOL")) {
				newAv.bool(mObj.getBoolean(key));
			} else if (key.equals("M")) {
				newAv.m(getMap(mObj));
			} else if (key.equals("L")) {
				newAv.l(getCollection(mObj));
			} else if (key.equals("S")) {
				newAv.s(mObj.getString(key));
			} else if (key.equals("N")) {
				newAv.n(mObj.getString(key));
			}

			l.add(newAv.build());
		}

		return l;
	}

	/**
	 * Converts each entry of the M object the way parse converts top-level attributes, but an
	 * entry that is not a JSON object throws ClassCastException instead of being skipped.
	 */
	private static Map<String, AttributeValue> getMap(JSONObject attrJson) throws JSONException {
		Map<String, AttributeValue> m = new HashMap<>();
		JSONObject mObj = (JSONObject) attrJson.get("M");
		Iterator objIte = mObj.keys();
		while (objIte.hasNext()) {
			String key = (String) objIte.next();
			JSONObject mj = (JSONObject) mObj.get(key);
			AttributeValue.Builder newAv = AttributeValue.builder();
			String mjkey = mj.keys().next();
			if (mjkey.equals("B")) {
				newAv.b(SdkBytes.fromByteBuffer(ByteBuffer.wrap(Base64.decode(mj.getString("B")))));
			} else if (mjkey.equals("BS")) {
				newAv.bs(getBinaryCollection(mj));
			} else if (mjkey.equals("SS")) {
				newAv.ss(getList(mj, "SS"));
			} else if (mjkey.equals("NS")) {
				newAv.ns(getList(mj, "NS"));
			} else if (mjkey.equals("NULL")) {
				newAv.nul(mj.getBoolean(mjkey));
			} else if (mjkey.equals("BOOL")) {
				newAv.bool(mj.getBoolean(mjkey));
			} else if (mjkey.equals("M")) {
				newAv.m(getMap(mj));
			} else if (mjkey.equals("L")) {
				newAv.l(getCollection(mj));
			} else if (mjkey.equals("S")) {
				newAv.s(mj.getString(mjkey));
			} else if (mjkey.equals("N")) {
				newAv.n(mj.getString(mjkey));
			}
			m.put(key, newAv.build());
		}

		return m;
	}

}
