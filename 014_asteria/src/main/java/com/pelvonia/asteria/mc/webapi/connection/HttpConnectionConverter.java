/*
 * Converts an HTTP connection entry to and from the client data map. The entry's dontProxy flag is
 * shown inverted as proxyServer, and both create and update translate it back by hand rather than
 * through the base helpers.
 */
package com.pelvonia.asteria.mc.webapi.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.HTTPConnectionEntry;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;

public class HttpConnectionConverter extends ConnectionConverter {
    
    @Override
    protected void setBasicInfo(DataMap info, ConnectionEntry entry) {
        info.putString("url", entry.getValue("url"));
        info.putString("userName", entry.getValue("user"));
    }

    @Override
    protected void setDetailInfo(DataMap info, ConnectionEntry entry) {
        info.putString("encoding", entry.getValue("urlencoding"));
        info.putNumber("timeOut", getSecondFromMilliSecond(entry, "timeout"));
        // Inverted: stored dontProxy "true" gives proxyServer false.
        info.putBoolean("proxyServer", !CommonUtils.getBooleanByString(entry.getValue("dontProxy")));
        info.putBoolean("useUserClientCert", CommonUtils.getBooleanByString(entry.getValue("useUserClientCert")));
        info.putString("clientCertAlias", entry.getValue("clientCertAlias"));
    }

    @Override
    protected void setEntryInfo(ConnectionEntry entry, DataMap dataMap) throws DataException {
        setEntryValue(entry, "url", dataMap.getString("url", true));
        // utf-8 is passed as the encoding default on create only.
        setEntryValue(entry, "urlencoding", dataMap.getString("encoding", "utf-8"));
        setEntryValue(entry, "timeout", getMilliSecondStringFromSecond(dataMap));
        setEntryValue(entry, "user", dataMap.getString("userName"));
        setEntryValue(entry, "password", dataMap.getString("password"));
        // Written only when proxyServer is sent, so otherwise a new entry keeps whatever dontProxy
        // value HTTPConnectionEntry starts with.
        if (dataMap.getBoolean("proxyServer") != null) {
            entry.setValue("dontProxy", String.valueOf(!dataMap.getBoolean("proxyServer").booleanValue()));
        }
        setEntryValue(entry, "useUserClientCert", dataMap.getBoolean("useUserClientCert"));
        setEntryValue(entry, "clientCertAlias", dataMap.getString("clientCertAlias"));
    }
    
    @Override
    protected void updateEntryInfo(ConnectionEntry newEntry, DataMap dataMap, ConnectionEntry entry) {
        updateEntryValue(newEntry, entry, "url", dataMap.getString("url"));
        updateEntryValue(newEntry, entry, "urlencoding", dataMap.getString("encoding"));
        updateEntryValue(newEntry, entry, "timeout", getMilliSecondStringFromSecond(dataMap));
        updateEntryValue(newEntry, entry, "user", dataMap.getString("userName"));
        // password is written but never returned by setBasicInfo or setDetailInfo.
        updateEntryValue(newEntry, entry, "password", dataMap.getString("password"));
        // proxyServer absent copies the stored dontProxy; proxyServer true stores "false", false
        // stores "true".
        newEntry.setValue("dontProxy", dataMap.getBoolean("proxyServer") == null ?
                entry.getValue("dontProxy") :
                String.valueOf(!dataMap.getBoolean("proxyServer").booleanValue()));
        updateEntryValue(newEntry, entry, "useUserClientCert", dataMap.getBoolean("useUserClientCert"));
        updateEntryValue(newEntry, entry, "clientCertAlias", dataMap.getString("clientCertAlias"));
    }

    @Override
    protected ConnectionEntry createConnectionEntry(String name) {
        return new HTTPConnectionEntry(name);
    }
}
