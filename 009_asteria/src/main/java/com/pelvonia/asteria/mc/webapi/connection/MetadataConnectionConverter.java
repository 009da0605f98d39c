/*
 * Converts entries for connection types defined by component XCN metadata rather than by a
 * hand-written class. Each metadata property maps one-to-one to a DataMap field of the same name,
 * typed as boolean, int or string. "group" properties recurse into their children and add no key
 * of their own. Each metadata category maps to an entry param map of the same name. The entry
 * class is named in the metadata and built by reflection. A "timeout" int is converted between
 * milliseconds and seconds when needsConvertTimeout is set.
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
     * Metadata for the English locale, supplied by ConnectionConverterManager.getConverterByType.
     */
    private ConnectionMetadata _metadata;


    @Override
    protected ConnectionEntry createConnectionEntry(String name) throws RestException {

        // The named class needs a public constructor that takes a String. Any reflection failure,
        // including a class that is missing or inaccessible, becomes RestException 5603.
        try {
            Class<?> clazz = Class.forName(_metadata.getEntry());
            return (ConnectionEntry) clazz.getConstructor(String.class).newInstance(name);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
                | SecurityException e) {
            throw new RestException(5603, e);
        }
    }


    public MetadataConnectionConverter(ConnectionMetadata metadata) {

        _metadata = metadata;
    }


    @Override
    protected void setBasicInfo(DataMap info, ConnectionEntry entry) {

        // NOP
    }


    @Override
    protected void setDetailInfo(DataMap info, ConnectionEntry entry) {

        // Properties are flattened first. Then each category's param map is added under the
        // category name, and an absent map yields an empty object, so every category key is
        // present.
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
            if (type.equals("group")) {
                setDetailInfo(info, entry, prop.getProperties());
                continue;
            }

            String value = entry.getValue(name);
            // Values missing from the entry are skipped, so the output holds only stored fields.
            if (value == null) {
                continue;
            }

            if (type.equals("boolean")) {
                info.putBoolean(name, CommonUtils.getBooleanByString(value));
            } else if (type.equals("int")) {
                // Adjust time unit from millisecond to second
                long longValue = _metadata.needsConvertTimeout() && name.equals("timeOut".toLowerCase())
                        ? getSecondFromMilliSecond(entry, name)
                        : Integer.parseInt(value);
                // "timeOut".toLowerCase() is "timeout", so only a property of that exact name is
                // converted. Other ints are parsed directly, e.g. "8080" becomes 8080.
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
                setEntryParamMap(entry, name, dataMap, name);
            }
        }
    }


    /**
     * The required check applies only to string properties; boolean and int values are read
     * without it.
     */
    private void setEntryInfo(List<Property> properties, ConnectionEntry entry, DataMap dataMap) throws DataException {

        for (Property prop : properties) {
            if (prop.getType().equals("group")) {
                setEntryInfo(prop.getProperties(), entry, dataMap);
                continue;
            }

            // Passes true so that missing required strings are rejected when a connection is
            // created.
            setEntryValue(entry, prop.getName(), getValue(dataMap, prop, true));
        }
    }


    private Object getValue(DataMap dataMap, Property prop) throws DataException {

        // The unchecked variant is used by update, so a partial request can leave required fields
        // out.
        return getValue(dataMap, prop, false);
    }


    // When creating Map, check missing required field
    private Object getValue(DataMap dataMap, Property prop, boolean bCheck) throws DataException {

        String name = prop.getName();
        String type = prop.getType();
        if (type.equals("boolean")) {
            return dataMap.getBoolean(name);
        } else if (type.equals("int")) {
            // Adjust time unit from second to millisecond
            if (_metadata.needsConvertTimeout() && name.equals("timeOut".toLowerCase())) {
                // An absent timeout yields null rather than a converted value, which lets update
                // keep the stored one.
                return dataMap.get(name) != null ? getMilliSecondStringFromSecond(dataMap, name) : null;
            } else {
                return dataMap.getNumber(name);
            }
        } else {
            // When bCheck is false this passes false, so isRequired is consulted only on creation.
            return dataMap.getString(name, bCheck ? prop.isRequired() : bCheck);
        }
    }


    @Override
    protected void updateEntryInfo(ConnectionEntry newEntry, DataMap dataMap, ConnectionEntry entry) throws DataException, RestException {

        // Plain properties are updated first, then each category map is merged under its own name
        // through the base-class helper.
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

            updateEntryValue(newEntry, entry, prop.getName(), getValue(dataMap, prop));
        }
    }
}
