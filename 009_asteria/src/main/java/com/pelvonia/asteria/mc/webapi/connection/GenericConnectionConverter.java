/*
 * Maps a connection made of free-form key/value pairs kept in two entry param maps, "Param" and
 * "MaskedParam", plus a "pool" flag. Reading returns every Param value but only the keys of
 * MaskedParam. Writing fills both maps from the request. Updating merges masked values with the
 * stored ones, so a client can resend a masked key without knowing its value.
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

    /**
     * Outputs nothing, because all of this connection's fields are returned by setDetailInfo.
     */
    @Override
    protected void setBasicInfo(DataMap info, ConnectionEntry entry) {

        // NOP
    }


    @Override
    protected void setDetailInfo(DataMap info, ConnectionEntry entry) {

        // Keys and values are cast to String. An absent map still yields an empty "parameters"
        // object in the output.
        Map param = entry.getParam("Param");
        DataMap params = new DataMap();
        if (param != null) {
            for (Object key : param.keySet()) {
                params.putString((String) key, (String) param.get(key));
            }
        }
        info.putDataMap("parameters", params);

        Map maskedParam = entry.getParam("MaskedParam");
        // Only the key names are returned, so masked values never leave the server.
        DataArray<String> maskedParams = new StringArray();
        if (maskedParam != null) {
            for (Object key : maskedParam.keySet()) {
                maskedParams.add((String) key);
            }
        }
        info.putDataArray("maskedParameters", maskedParams);
        info.putBoolean("connectionPool", CommonUtils.getBooleanByString(entry.getValue("pool")));
    }


    @Override
    protected void setEntryInfo(ConnectionEntry entry, DataMap dataMap) throws RestException {

        setEntryParamMap(entry, "Param", dataMap, "parameters");
        setEntryParamMap(entry, "MaskedParam", dataMap, "maskedParameters");
        setEntryValue(entry, "pool", dataMap.getBoolean("connectionPool"));
    }


    @Override
    protected void updateEntryInfo(ConnectionEntry newEntry, DataMap dataMap, ConnectionEntry entry) throws RestException {

        updateEntryParamMap(newEntry, entry, "Param", dataMap, "parameters");

        // Clients never see masked values, so update merges them by key instead of replacing them.
        // When "maskedParameters" is absent, newEntry keeps the stored MaskedParam.
        Map<String, Object> oldMap = entry.getParam("MaskedParam");
        DataMap newMap = dataMap.getDataMap("maskedParameters");
        // Every value is checked before any is changed, so a bad type rejects the whole request
        // with 2103 and leaves newEntry's masked map untouched.
        if (newMap != null) {
            // Validate value data type
            for (Object value : newMap.getMap().values()) {
                if (!(value instanceof String)) {
                    throw new RestException(2103, "maskedParameters", "string");
                }
            }
            // An empty value keeps the previously stored masked value
            for (String key : newMap.getMap().keySet()) {
                // For example, {"pw": ""} with a stored pw of "x" becomes {"pw": "x"}. A key with
                // no stored value keeps the empty string.
                if (newMap.getMap().get(key).equals("")) {
                    Object oldValue = oldMap != null ? oldMap.get(key) : null;
                    if (oldValue != null) {
                        newMap.putString(key, (String) oldValue);
                    }
                }
            }

            // Keys left out of maskedParameters are not carried over from the stored map, so
            // sending the map replaces its key set.
            newEntry.setParam("MaskedParam", newMap.getMap());
        } else if (oldMap != null) {
            newEntry.setParam("MaskedParam", oldMap);
        }

        updateEntryValue(newEntry, entry, "pool", dataMap.getBoolean("connectionPool"));
    }


    @Override
    protected ConnectionEntry createConnectionEntry(String name) {

        return new CommonConnectionEntry(name);
    }
}
