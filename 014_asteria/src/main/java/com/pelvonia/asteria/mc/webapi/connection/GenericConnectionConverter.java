/*
 * Converts a generic connection, whose settings are free-form name/value maps rather than fixed
 * fields: Param is exposed as parameters, MaskedParam as maskedParameters, and pool as
 * connectionPool. Masked values go to the client only as names, and on update an empty masked
 * value keeps the stored one.
 */
package com.pelvonia.asteria.mc.webapi.connection;

import com.pelvonia.asteria.connection.CommonConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.StringArray;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;

import java.util.Map;

public class GenericConnectionConverter extends ConnectionConverter {
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    protected void setBasicInfo(DataMap info, ConnectionEntry entry) {
        // nothing
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    protected void setDetailInfo(DataMap info, ConnectionEntry entry) {
        Map paramMap = entry.getParam("Param");
        DataMap params = new DataMap();
        if (paramMap != null) {
            for (Object key : paramMap.keySet()) {
                // Keys and values are cast to String, so a non-string entry throws
                // ClassCastException.
                params.putString((String) key, (String) paramMap.get(key));
            }
        }
        info.putDataMap("parameters", params);

        Map maskedParamMap = entry.getParam("MaskedParam");
        // Only the names of masked parameters are returned; their values stay on the server.
        DataArray<String> maskedParams = new StringArray();
        if (maskedParamMap != null) {
            for (Object key : maskedParamMap.keySet()) {
                maskedParams.add((String) key);
            }
        }
        info.putDataArray("maskedParameters", maskedParams);
        
        info.putBoolean("connectionPool", CommonUtils.getBooleanByString(entry.getValue("pool")));
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void setEntryInfo(ConnectionEntry entry, DataMap dataMap) throws RestException {
        setEntryParamMap(entry, "Param", dataMap, "parameters");
        setEntryParamMap(entry, "MaskedParam", dataMap, "maskedParameters");
        setEntryValue(entry, "pool", dataMap.getBoolean("connectionPool"));
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void updateEntryInfo(ConnectionEntry newEntry, DataMap dataMap, ConnectionEntry entry) throws RestException {
        updateEntryParamMap(newEntry, entry, "Param", dataMap, "parameters");
        Map oldMap = entry.getParam("MaskedParam");
        DataMap newMap = dataMap.getDataMap("maskedParameters");
        // maskedParams 에서는 프론트에서 넘어온 Value 가 String 이 아닌경우 에러를 발생
        if (newMap != null) {
            for (Object value: newMap.getMap().values()) {
                // Every value is checked before any is merged, so one non-string value fails the
                // update with 2103 and nothing is copied.
                if (!(value instanceof java.lang.String)) {
                    throw new RestException(2103, "maskedParameters", "string");
                }
            }
            for (Object key : newMap.getMap().keySet()) {
                // An empty string means keep the stored value: stored token=abc with incoming
                // token="" gives token=abc; if nothing is stored for the key, the empty string is
                // saved.
                if (((String) newMap.getMap().get(key)).equals("")) {
                    Object oldValue = oldMap == null ? null : oldMap.get(key);
                    if (oldValue != null) {
                        newMap.putString((String) key, (String) oldValue);
                    }
                }
            }
            // The incoming map replaces the stored one whole, so a key the client leaves out is
            // dropped. When maskedParameters is absent, the stored map is kept.
            newEntry.setParam("MaskedParam", newMap.getMap());
        } else if (oldMap != null) {
            newEntry.setParam("MaskedParam", oldMap);
        }
        updateEntryValue(newEntry, entry, "pool", dataMap.getBoolean("connectionPool"));
    }

    @Override
    protected ConnectionEntry createConnectionEntry(String name) {
        // Generic connections are kept as CommonConnectionEntry objects.
        return new CommonConnectionEntry(name);
    }
}
