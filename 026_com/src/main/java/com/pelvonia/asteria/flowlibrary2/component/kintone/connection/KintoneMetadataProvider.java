/*
 * Answers metadata queries for a kintone connection as JSON. getTableList lists the visible apps,
 * and getFieldList lists the fields of one app or of one of its subtables. Both go through the
 * shared KintoneConnection and close the client Connection in finally. getFieldList lets
 * createKintoneFields walk the form first, which records the codes of the system fields in
 * _defaultFieldCodeMap. Only after that walk does it append the system fields through
 * getFieldCode, so the walk must stay ahead of those calls.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.connection;

import com.cybozu.kintone.database.AppDto;
import com.pelvonia.asteria.connection.kintone.Connection;
import com.cybozu.kintone.database.FieldType;
import com.cybozu.kintone.database.FormDto;
import com.cybozu.kintone.database.exception.DBException;
import com.google.gson.Gson;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.MetadataProvider;
import com.pelvonia.asteria.flowlibrary2.component.kintone.resource.KintoneResource;
import com.pelvonia.asteria.flowlibrary2.component.kintone.wizard.KintoneField;
import com.pelvonia.asteria.flowlibrary2.plugin.Field;
import com.pelvonia.asteria.flowlibrary2.plugin.Fields;
import com.pelvonia.asteria.flowlibrary2.plugin.Table;
import com.pelvonia.asteria.flowlibrary2.plugin.Tables;
import com.pelvonia.asteria.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KintoneMetadataProvider implements MetadataProvider {

	private static final String KEY_MODE = "mode";

	private static final String MODE_PUT = "put";
	private static final String MODE_SUBTABLE_GET = "subtableget";
	private static final String MODE_SUBTABLE_PUT = "subtableput";

	private static final Gson _gson = new Gson();

	private KintoneConnection _kintoneConnection;

	/**
	 * Holds the form codes of system fields seen by createKintoneFields, read back by
	 * getFieldCode; entries stay for the life of this provider.
	 */
	private Map<FieldType, String> _defaultFieldCodeMap = new HashMap<>();

	public KintoneMetadataProvider(KintoneConnection kintoneConnection) {

		_kintoneConnection = kintoneConnection;
	}

	@Override
	public String getTableList(Map<String, String> parameters)
			throws IOException {

		Tables tables = new Tables();

		try {
			List<AppDto> appList = getAppList();
			for (AppDto appDto : appList) {
				// The table id is the numeric app id as text, which getForms parses back when
				// getFieldList receives it.
				tables.add(new Table(String.valueOf(appDto.getAppId()), appDto
						.getName()));
			}
		} catch (ConnectionException | DBException e) {
			throw new IOException(e);
		}

		return _gson.toJson(tables);
	}

	@Override
	public String getFieldList(String appId, Map<String, String> parameters)
			throws IOException {

		Fields fields = new Fields();

		// mode must be present, since a null mode throws NullPointerException in isPutMode. Any
		// mode other than put, subtableget or subtableput counts as a get, so "get" gives isGet
		// true and isSubTable false.
		String subTableFieldCode = parameters.get("id");
		String mode = parameters.get(KEY_MODE);
		boolean isGet = !(isPutMode(mode) || isSubtableGetMode(mode) || isSubtablePutMode(mode));
		boolean isSubTable = isSubtableGetMode(mode) || isSubtablePutMode(mode);

		try {
			Map<String, FormDto> forms = getForms(appId);
			// A non-empty id selects the inner fields of that subtable and skips $id, $revision
			// and the system fields.
			if (!StringUtil.isEmpty(subTableFieldCode)) {
				fields.addAll(createKintoneSubtableFields(forms, subTableFieldCode, mode));
			}else{
				if (isGet) {
					fields.add(new KintoneField("$id", FieldType.__ID__.name()));
					fields.add(new KintoneField(
							"$revision", FieldType.__REVISION__.name()));
				}
				fields.addAll(createKintoneFields(forms, isGet, isSubTable));
				if (!isSubTable) {
					// Codes fall back to resource messages 1 to 5 when the form had no field of
					// that system type.
					fields.add(new KintoneField(
							getFieldCode(FieldType.RECORD_NUMBER, 1),
							FieldType.RECORD_NUMBER.name()));
					String creatorFieldCode = getFieldCode(FieldType.CREATOR, 2);
					fields.addAll(getUserField(creatorFieldCode, FieldType.CREATOR.name(), isGet));
					fields.add(new KintoneField(
							getFieldCode(FieldType.CREATED_TIME, 3), FieldType.CREATED_TIME.name()));
					String modifierFieldCode = getFieldCode(FieldType.MODIFIER, 4);
					fields.addAll(getUserField(modifierFieldCode, FieldType.MODIFIER.name(), isGet));
					fields.add(new KintoneField(
							getFieldCode(FieldType.UPDATED_TIME, 5), FieldType.UPDATED_TIME.name()));
				}
			}
		} catch (ConnectionException | DBException e) {
			throw new IOException(e);
		}

		return _gson.toJson(fields);
	}

	private boolean isPutMode(String mode) {
		return mode.equalsIgnoreCase(MODE_PUT);
	}

	private boolean isSubtableGetMode(String mode) {
		return mode.equalsIgnoreCase(MODE_SUBTABLE_GET);
	}

	private boolean isSubtablePutMode(String mode) {
		return mode.equalsIgnoreCase(MODE_SUBTABLE_PUT);
	}

	private List<Field> createKintoneSubtableFields(
			Map<String, FormDto> forms, String subTableFieldCode, String mode) {

		List<Field> fields = new ArrayList<>();

		for (Map.Entry<String, FormDto> entry : forms.entrySet()) {
			FormDto formDto = entry.getValue();
			FieldType fieldType = formDto.getFieldType();
			if (fieldType == null) {
				continue;
			}
			String fieldCode = formDto.getCode();
			if (fieldType == FieldType.SUBTABLE && fieldCode.equals(subTableFieldCode)) {
				Map<String, FormDto> subTableFormDto = formDto.getFields();
				// Here isGet follows only subtableget mode, and isSubTable is false so every
				// enabled inner field is listed; when no subtable has the requested code, the
				// result is empty.
				return createKintoneFields(subTableFormDto, isSubtableGetMode(mode), false);
			}
		}

		return fields;
	}

	private List<Field> createKintoneFields(
			Map<String, FormDto> forms, boolean isGet, boolean isSubTable) {

		List<Field> fields = new ArrayList<>();

		for (Map.Entry<String, FormDto> entry : forms.entrySet()) {
			FormDto formDto = entry.getValue();
			FieldType fieldType = formDto.getFieldType();
			// Skips fields with no known type, non-subtable fields when only subtables are wanted,
			// and fields that report being disabled; a field with no enabled flag is kept.
			if (fieldType == null
					|| (isSubTable && fieldType != FieldType.SUBTABLE)
					|| formDto.hasEnabled() && !formDto.isEnabled()) {
				continue;
			}
			String code = formDto.getCode();
			String typeName = fieldType.name();
			switch (fieldType) {
			case FILE:
				fields.addAll(getFileField(code, typeName, isGet));
				break;
			case GROUP_SELECT:
			case ORGANIZATION_SELECT:
			case USER_SELECT:
			case STATUS_ASSIGNEE:
				fields.addAll(getUserField(code, typeName, isGet));
				break;
			case RECORD_NUMBER:
			case CREATOR:
			case CREATED_TIME:
			case MODIFIER:
			case UPDATED_TIME:
				// System fields are only recorded here, not emitted, so getFieldList can append
				// them at fixed positions after the form fields.
				_defaultFieldCodeMap.put(fieldType, code);
				break;
			default:
				fields.add(new KintoneField(code, typeName));
				break;
			}
		}

		return fields;
	}

	/**
	 * In get mode a user-type field splits into two columns, so owner gives owner.name and
	 * owner.code; otherwise a single column with the plain code is used.
	 */
	private List<Field> getUserField(String code, String typeName, boolean isGet) {
		List<Field> fields = new ArrayList<>();
		if (isGet) {
			fields.add(new KintoneField(code + ".name", typeName));
			fields.add(new KintoneField(code + ".code", typeName));
		} else {
			fields.add(new KintoneField(code, typeName));
		}
		return fields;
	}

	/**
	 * Get mode expands a file field into four attributes, so attach gives attach.fileKey,
	 * attach.name, attach.contentType and attach.size.
	 */
	private List<Field> getFileField(String code, String typeName, boolean isGet) {
		List<Field> fields = new ArrayList<>();
		if (isGet) {
			fields.add(new KintoneField(code + ".fileKey", typeName));
			fields.add(new KintoneField(code + ".name", typeName));
			fields.add(new KintoneField(code + ".contentType", typeName));
			fields.add(new KintoneField(code + ".size", typeName));
		} else {
			fields.add(new KintoneField(code, typeName));
		}
		return fields;
	}

	/**
	 * If the form defined RECORD_NUMBER with code No, this returns No; otherwise it returns the
	 * resource message for resourceCode.
	 */
	private String getFieldCode(FieldType fieldType, int resourceCode) {
		String fieldCode = _defaultFieldCodeMap.get(fieldType);
		if (fieldCode != null) {
			return fieldCode;
		}
		return getResource(resourceCode);
	}

	private static String getResource(final int code) {
		return KintoneResource.getInstance().getMessage(code);
	}

	private List<AppDto> getAppList() throws ConnectionException, DBException {

		Connection connection = null;
		List<AppDto> appList = new ArrayList<>();

		try {
			_kintoneConnection.open();
			connection = _kintoneConnection.getConnection();

			KintoneConnectionEntry entry = (KintoneConnectionEntry)_kintoneConnection.getEntry();
			// With an API token, each configured app id is fetched by its own call. Otherwise apps
			// are paged, and the offset grows by 100 once the list is non-empty, so 230 apps take
			// calls at offsets 0, 100 and 200.
			if(entry.isAuthApiToken()){
				for(String appId : entry.getAppIds()){
					appList.add(connection.getApp(Long.valueOf(appId)));
				}
			}else{
				int offset = 0;
				for (;;) {
					if (appList.size() > 0) {
						offset += KintoneConnection.KINTONE_LIMIT;
					}
					List<AppDto> apps = connection.getApps(
							null, null, null, null,
							Long.valueOf(KintoneConnection.KINTONE_LIMIT), offset);
					appList.addAll(apps);
					// a full page means more apps may follow
					if (apps.size() != KintoneConnection.KINTONE_LIMIT) {
						break;
					}
				}
			}
		} finally {
			if (connection != null) {
				connection.close();
			}
		}

		return appList;
	}

	private Map<String, FormDto> getForms(String appId)
			throws ConnectionException, DBException {

		Connection connection = null;

		try {
			_kintoneConnection.open();
			connection = _kintoneConnection.getConnection();
			return connection.getFormFields(Long.parseLong(appId));
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
	}
}
