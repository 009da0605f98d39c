/*
 * Converts connection entries whose fields are described by a ConnectionMetadata instead of fixed
 * code. The entry class is loaded by name through reflection, and each property list is walked
 * recursively, with "group" properties contributing their children. Values are typed as boolean,
 * int or string. Each metadata category becomes a separate param map, stored under the category
 * name on both the entry and the DataMap. No basic info is produced; everything goes to detail
 * info.
 */
package com.pelvonia.asteria.mc.webapi.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.connection.definition.model.Category;
import com.pelvonia.asteria.mc.webapi.connection.definition.model.ConnectionMetadata;
import com.pelvonia.asteria.mc.webapi.connection.definition.model.Property;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

public class MetadataConnectionConverter extends ConnectionConverter {
	/**
	 * Set once by the constructor; every other method reads it, so a null metadata fails on first
	 * use.
	 */
	private ConnectionMetadata _metadata;

	@Override
	protected ConnectionEntry createConnectionEntry(String name) throws RestException {
		try {
			// The named class must have a public constructor taking the entry name as its only
			// argument.
			Class<?> clazz = Class.forName(_metadata.getEntry());
			ConnectionEntry entry = (ConnectionEntry)clazz.getConstructor(String.class).newInstance(name);
			return entry;
		}
		catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			// Any reflection failure becomes a RestException with code 5603, keeping the original
			// exception as cause.
			throw new RestException(5603, e);
		}
	}
	
	public MetadataConnectionConverter(ConnectionMetadata metadata) {
		_metadata = metadata;
	}

	@Override
	protected void setBasicInfo(DataMap info, ConnectionEntry entry) {
	}

	@Override
	protected void setDetailInfo(DataMap info, ConnectionEntry entry) {
		setDetailInfo(info, entry, _metadata.getProperties());
		List<Category> categories = _metadata.getCategories();
		if (categories != null) {
			for (Category category : categories) {
				String name = category.getName();
				Map paramMap = entry.getParam(name);
				DataMap params = new DataMap();
				if (paramMap != null) {
					for (Object key : paramMap.keySet()) {
						params.putString((String) key, (String) paramMap.get(key));
					}
				}
				info.putDataMap(name, params);
			}
		}
	}

	private void setDetailInfo(DataMap info, ConnectionEntry entry, List<Property> properties) {
		for (Property prop : properties) {
			String name = prop.getName();
			String type = prop.getType();
			
			// A group's children are written flat into the same info map, not under the group's
			// name.
			if (type.equals("group")) {
				setDetailInfo(info, entry, prop.getProperties());
				continue;
			}
			
			String value = entry.getValue(name);
			// Values absent from the entry are left out of info.
			if (value == null) {
				continue;
			}
			
			if (type.equals("boolean")) {
				info.putBoolean(name, CommonUtils.getBooleanByString(value));
			} else if (type.equals("int")) {
				// "timeOut".toLowerCase() is "timeout", so only a property named exactly timeout
				// goes through getSecondFromMilliSecond, and only when the metadata asks for it.
				// Other ints go through Integer.parseInt and must be decimal strings.
				long longValue = (_metadata.needsConvertTimeout() && name.equals("timeOut".toLowerCase())) ? getSecondFromMilliSecond(entry, name) : Integer.parseInt(value);
				info.putNumber(name, longValue);
			} else {
				info.putString(name, value);
			}
		}
	}

	@Override
	protected void setEntryInfo(ConnectionEntry entry, DataMap dataMap) throws RestException, DataException {
		setEntryInfo(_metadata.getProperties(), entry, dataMap);
		List<Category> categories = _metadata.getCategories();
		if (categories != null) {
			for (Category category : categories) {
				String name = category.getName();
				// Each category's param map is read from the DataMap key of the same name.
				setEntryParamMap(entry, name, dataMap, name);
			}
		}
	}

	private void setEntryInfo(List<Property> properties, ConnectionEntry entry, DataMap dataMap) throws DataException {
		for (Property prop : properties) {
			if (prop.getType().equals("group")) {
				setEntryInfo(prop.getProperties(), entry, dataMap);
				continue;
			}

			setEntryValue(entry, prop.getName(), getValue(dataMap, prop, true));
		}
	}

	private Object getValue(DataMap dataMap, Property prop) throws DataException {
		return getValue(dataMap, prop, false);
	}

	/**
	 * bCheck affects only string properties: true on create passes the property's required flag to
	 * getString, while false on update never requires it. Booleans and ints ignore it.
	 */
	private Object getValue(DataMap dataMap, Property prop, boolean bCheck) throws DataException {
		String name = prop.getName();
		String type = prop.getType();
		if (type.equals("boolean")) {
			return dataMap.getBoolean(name);
		}
		else if (type.equals("int")) {
			if (_metadata.needsConvertTimeout() && name.equals("timeOut".toLowerCase())) {
				// The same timeout rule as in setDetailInfo, applied in the other direction.
				return getMilliSecondStringFromSecond(dataMap, name);
			} else {
				return dataMap.getNumber(name);
			}
		} else {
			return dataMap.getString(name, bCheck ? prop.isRequired() : bCheck);
		}
	}

	@Override
	protected void updateEntryInfo(ConnectionEntry newEntry, DataMap dataMap, ConnectionEntry entry) throws DataException, RestException {
		updateEntryInfo(_metadata.getProperties(), newEntry, dataMap, entry);
		List<Category> categories = _metadata.getCategories();
		if (categories != null) {
			for (Category category : categories) {
				String name = category.getName();
				updateEntryParamMap(newEntry, entry, name, dataMap, name);
			}
		}
	}

	private void updateEntryInfo(List<Property> properties, ConnectionEntry newEntry, DataMap dataMap, ConnectionEntry entry) throws DataException {
		for (Property prop : properties) {
			if (prop.getType().equals("group")) {
				updateEntryInfo(prop.getProperties(), newEntry, dataMap, entry);
				continue;
			}

			// Uses getValue without the required check, so any string property may be left out of
			// an update request.
			updateEntryValue(newEntry, entry, prop.getName(), getValue(dataMap, prop));
		}
	}
}
