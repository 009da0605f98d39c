/*
 * Maps an FTP connection entry to and from the client's data map, translating client field names
 * to entry keys: hostName to host, userName to user, encoding to filenameencoding, timeOut to
 * timeout, keyFile to keyfile and passiveMode to passivemode.
 */
package com.pelvonia.asteria.mc.webapi.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.FTPConnectionEntry;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;

public class FtpConnectionConverter extends ConnectionConverter {
    
    @Override
    protected ConnectionEntry createConnectionEntry(String name) {
        return new FTPConnectionEntry(name);
    }
    
    @Override
    protected void setBasicInfo(DataMap info, ConnectionEntry entry) {
        info.putString("hostName", entry.getValue("host"));
        info.putString("protocol", entry.getValue("protocol"));
        // Port is stored as text; a null or non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        info.putNumber("port", Integer.parseInt(entry.getValue("port")));
        info.putString("userName", entry.getValue("user"));
    }
    
    @Override
    protected void setDetailInfo(DataMap info, ConnectionEntry entry) {
        info.putString("encoding", entry.getValue("filenameencoding"));
        // The timeout read here is the one setEntryInfo writes from timeOut through
        // getMilliSecondStringFromSecond.
        info.putNumber("timeOut", getSecondFromMilliSecond(entry, "timeout"));
        info.putString("keyFile", entry.getValue("keyfile"));
        info.putBoolean("passiveMode", CommonUtils.getBooleanByString(entry.getValue("passivemode")));
    }

    @Override
    protected void setEntryInfo(ConnectionEntry entry, DataMap dataMap) throws DataException {
        setEntryValue(entry, "host", dataMap.getString("hostName", true));
        setEntryValue(entry, "protocol", dataMap.getString("protocol", true));
        setEntryValue(entry, "port", dataMap.getNumber("port"));
        // New entries get utf-8 when encoding is absent; updateEntryInfo passes no such default.
        setEntryValue(entry, "filenameencoding", dataMap.getString("encoding", "utf-8"));
        setEntryValue(entry, "timeout", getMilliSecondStringFromSecond(dataMap));
        setEntryValue(entry, "user", dataMap.getString("userName"));
        // password and keyfilepassphrase are written but never read back into either info map.
        setEntryValue(entry, "password", dataMap.getString("password"));
        setEntryValue(entry, "keyfile", dataMap.getString("keyFile"));
        setEntryValue(entry, "keyfilepassphrase", dataMap.getString("keyFilePassphrase"));
        setEntryValue(entry, "passivemode", dataMap.getBoolean("passiveMode"));
    }
    
    @Override
    protected void updateEntryInfo(ConnectionEntry newEntry, DataMap dataMap, ConnectionEntry entry) {
        // Uses the getters without the required flag, so the client may leave fields out;
        // updateEntryValue also receives the stored entry.
        updateEntryValue(newEntry, entry, "host", dataMap.getString("hostName"));
        updateEntryValue(newEntry, entry, "protocol", dataMap.getString("protocol"));
        updateEntryValue(newEntry, entry, "port", dataMap.getNumber("port"));
        updateEntryValue(newEntry, entry, "filenameencoding", dataMap.getString("encoding"));
        updateEntryValue(newEntry, entry, "timeout", getMilliSecondStringFromSecond(dataMap));
        updateEntryValue(newEntry, entry, "user", dataMap.getString("userName"));
        updateEntryValue(newEntry, entry, "password", dataMap.getString("password"));
        updateEntryValue(newEntry, entry, "keyfile", dataMap.getString("keyFile"));
        updateEntryValue(newEntry, entry, "keyfilepassphrase", dataMap.getString("keyFilePassphrase"));
        updateEntryValue(newEntry, entry, "passivemode", dataMap.getBoolean("passiveMode"));
    }
}
