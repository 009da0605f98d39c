/*
 * Builds an XML list of one kintone app's fields from its form.json response. createXML clears the
 * per-call name list, opens a connection, writes the "$id" and "$revision" entries, then fetches
 * the form and passes its "properties" array to createElement. createElement writes one field
 * element per supported property and nests subtable columns through createSubtableElement. It
 * holds back the five record-number, creator and timestamp fields in _defaultFieldCodeMap, and
 * createXML writes those last. The overridden addFieldElement drops any name already written, so
 * each name appears at most once per call.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.plugin;

import com.cybozu.kintone.database.FieldType;
import com.cybozu.kintone.database.exception.DBException;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowlibrary2.component.kintone.connection.KintoneConnection;
import com.pelvonia.asteria.flowlibrary2.component.kintone.connection.KintoneConnectionEntry;
import com.pelvonia.asteria.connection.kintone.Connection;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.kintone.resource.KintoneResource;
import com.pelvonia.asteria.value.VariableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class ApplicationFieldList extends BasePluginMethod {
	/**
	 * Sent as the "app" query value by form(); it is set once in the constructor and reused on
	 * every call.
	 */
	private String _applicationId;
	/**
	 * Names already written in the current createXML call, cleared at its start; lookups scan the
	 * list linearly.
	 */
	private List<String> _addedFieldList = new ArrayList<>();
	/**
	 * Form codes of the five held-back field types; createXML does not clear it, and a later put
	 * for the same type overwrites the earlier code.
	 */
	private Map<FieldType, String> _defaultFieldCodeMap = new HashMap<>();

	public ApplicationFieldList(String applicationId) {
		_applicationId = applicationId;
	}

	@Override
	public String getMethodName() {
		return "fieldlist";
	}

	/**
	 * Message text for a numeric code; getFieldCode uses it as the element name when the form did
	 * not supply one.
	 */
	private static String getResource(int code) {
		return KintoneResource.getInstance().getMessage(code);
	}

	/**
	 * A null return tells the three-argument addFieldElement in the base class to skip writing
	 * subtable children.
	 */
	@Override
	protected Element addFieldElement(String name, String type) {
		/* 既にXMLとして追加済みなら追加しない。 */
		if (!_addedFieldList.contains(name)) {
			_addedFieldList.add(name);
			return super.addFieldElement(name, type);
		} else {
			return null;
		}
	}

	/**
	 * A property without "code" is skipped, but one with "code" and no "type" makes getString
	 * throw a JSONException.
	 */
	private void createElement(JSONArray properties) throws JSONException {
		/* フォームの各フィールドをXMLに追加する。 */
		for (int i = 0; i < properties.length(); i++) {
			JSONObject property = properties.getJSONObject(i);
			if (property.has("code")) {
				String code = property.getString("code");
				String type = property.getString("type");
				/* REFERENCE_TABLEは対象外 */
				if (type.equals("REFERENCE_TABLE")) {
					continue;
				}
				FieldType fieldType = FieldType.getEnum(type);
				/* Apiが対応していないフィールド種類は無視する */
				if (fieldType != null) {
					/* 同義語なので格納を後回し */
					switch (fieldType) {
					case RECORD_NUMBER:
					case CREATOR:
					case CREATED_TIME:
					case MODIFIER:
					case UPDATED_TIME:
						// continue skips the addFieldElement below, so these types are written
						// only at the end of createXML, under the code stored here.
						_defaultFieldCodeMap.put(fieldType, code);
						continue;
					case SUBTABLE:
						JSONArray fields = property.getJSONArray("fields");
						// createSubtableElement has already written this code, so the
						// addFieldElement reached after the break finds it in _addedFieldList and
						// adds nothing.
						createSubtableElement(code, fields);
						break;
					default:
						break;
					}
					addFieldElement(code, type);
				}
			}
		}
	}

	/**
	 * The LinkedHashMap keeps columns in JSON order, and a repeated column code keeps its first
	 * position with the last type. Column types are written as given, without the REFERENCE_TABLE
	 * or getEnum checks that createElement applies.
	 */
	private void createSubtableElement(String subtableCode, JSONArray properties) throws JSONException {
		Map<String, String> subtableFieldMap = new LinkedHashMap<>();
		/* subtableを1つのfieldとして詰め込む。 */
		for (int i = 0; i < properties.length(); i++) {
			JSONObject property = properties.getJSONObject(i);
			subtableFieldMap.put(property.getString("code"), property.getString("type"));
		}
		addFieldElement(subtableCode, FieldType.SUBTABLE.name(), subtableFieldMap);
	}

	@Override
	public void createXML(TestContext context, VariableList param) throws FlowException {
		/* APIがコールされる度に追加済みフィールドリストを初期化する */
		_addedFieldList.clear();
		KintoneConnection kintoneConnection = null;
		try {
			/* 接続情報準備 */
			KintoneConnectionEntry entry = getKintoneConnection(context, param);
			// getKintoneConnection returns null when there is no "connection" parameter, and that
			// null is passed on unchanged.
			kintoneConnection = new KintoneConnection(entry);
			kintoneConnection.open();
			Connection connection = kintoneConnection.getConnection();
			/* システムフィールド */
			addFieldElement("$id", FieldType.__ID__.name());
			addFieldElement("$revision", FieldType.__REVISION__.name());
			// The JSON text is parsed below, and a missing or non-array "properties" key raises
			// JSONException, which is wrapped as FlowException.
			String formJson = form(connection, _applicationId);
			JSONObject formJsonObject = new JSONObject(formJson);

			JSONArray properties = formJsonObject.getJSONArray("properties");
			if (properties != null && properties.length() > 0) {
				createElement(properties);
			}
			/* 同義語をドキュメントに追加 */
			addFieldElement(getFieldCode(FieldType.RECORD_NUMBER, 1), FieldType.RECORD_NUMBER.name());
			// If the form had no field of this type, the element name comes from getResource. If
			// that name matches a code already written, the entry is dropped as a duplicate.
			addFieldElement(getFieldCode(FieldType.CREATOR, 2), FieldType.CREATOR.name());
			addFieldElement(getFieldCode(FieldType.CREATED_TIME, 3), FieldType.CREATED_TIME.name());
			addFieldElement(getFieldCode(FieldType.MODIFIER, 4), FieldType.MODIFIER.name());
			addFieldElement(getFieldCode(FieldType.UPDATED_TIME, 5), FieldType.UPDATED_TIME.name());

		} catch (JSONException | ConnectionException | DBException e) {
			// The three checked failure types surface to the flow engine as one FlowException.
			throw new FlowException(e);
		} finally {
			if (kintoneConnection != null) {
				try {
					// A ConnectionException thrown here replaces any exception already leaving the
					// try block.
					kintoneConnection.close();
				} catch (ConnectionException e) {
					throw new FlowException(e);
				}
			}
		}

	}

	/**
	 * Builds a GET on "form.json?app=<id>", so id "12" gives "form.json?app=12". The id is
	 * appended unencoded.
	 */
	private String form(Connection connection, String appId) throws DBException {
		StringBuilder sb = new StringBuilder(128);
		sb.append("app=");
		sb.append(appId);

		String query = new String(sb);

		return connection.request("GET", "form.json?" + query, null);
	}

	/**
	 * For example, if the form listed CREATOR under code "author", this returns "author";
	 * otherwise it returns the message for resourceCode.
	 */
	private String getFieldCode(FieldType fieldType, int resourceCode) {
		String fieldCode = _defaultFieldCodeMap.get(fieldType);
		if (fieldCode != null) {
			return fieldCode;
		} else {
			return getResource(resourceCode);
		}
	}

}
