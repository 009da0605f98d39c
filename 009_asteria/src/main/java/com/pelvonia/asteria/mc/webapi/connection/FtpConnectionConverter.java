/*
 * Converts between an FTPConnectionEntry's string values and the web API's DataMap fields. Keys
 * are renamed along the way (host/hostName, user/userName, filenameencoding/encoding,
 * timeout/timeOut), and the timeout moves between stored milliseconds and API seconds through
 * base-class helpers. setBasicInfo and setDetailInfo read an entry out, setEntryInfo fills a new
 * entry, and updateEntryInfo builds a new entry from request fields and the stored one.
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
        // The stored port must be a numeric string; Integer.parseInt throws NumberFormatException
        // on a null or non-numeric value.
        info.putNumber("port", Integer.parseInt(entry.getValue("port")));
        info.putString("userName", entry.getValue("user"));
    }


    @Override
    protected void setDetailInfo(DataMap info, ConnectionEntry entry) {

        // Neither read method returns the password or key file passphrase, so clients never get
        // them back.
        info.putString("encoding", entry.getValue("filenameencoding"));
        info.putNumber("timeOut", getSecondFromMilliSecond(entry, "timeout"));
        info.putString("keyFile", entry.getValue("keyfile"));
        info.putBoolean("passiveMode", CommonUtils.getBooleanByString(entry.getValue("passivemode")));
        info.putBoolean("useProxy", CommonUtils.getBooleanByString(entry.getValue("useProxy")));
    }


    @Override
    protected void setEntryInfo(ConnectionEntry entry, DataMap dataMap) throws DataException {

        // The true flag makes hostName and protocol required, the same position where
        // MetadataConnectionConverter passes prop.isRequired(). A missing encoding falls back to
        // "utf-8".
        setEntryValue(entry, "host", dataMap.getString("hostName", true));
        setEntryValue(entry, "protocol", dataMap.getString("protocol", true));
        setEntryValue(entry, "port", dataMap.getNumber("port"));
        setEntryValue(entry, "filenameencoding", dataMap.getString("encoding", "utf-8"));
        // The request's timeOut in seconds is written as the stored millisecond string.
        setEntryValue(entry, "timeout", getMilliSecondStringFromSecond(dataMap));
        setEntryValue(entry, "user", dataMap.getString("userName"));
        setEntryValue(entry, "password", dataMap.getString("password"));
        setEntryValue(entry, "keyfile", dataMap.getString("keyFile"));
        setEntryValue(entry, "keyfilepassphrase", dataMap.getString("keyFilePassphrase"));
        setEntryValue(entry, "passivemode", dataMap.getBoolean("passiveMode"));
        setEntryValue(entry, "useProxy", dataMap.getBoolean("useProxy"));
    }


    @Override
    protected void updateEntryInfo(ConnectionEntry newEntry, DataMap dataMap, ConnectionEntry entry) {

        updateEntryValue(newEntry, entry, "host", dataMap.getString("hostName"));
        updateEntryValue(newEntry, entry, "protocol", dataMap.getString("protocol"));
        updateEntryValue(newEntry, entry, "port", dataMap.getNumber("port"));
        updateEntryValue(newEntry, entry, "filenameencoding", dataMap.getString("encoding"));
        // Handled by hand rather than with updateEntryValue: when the request has no timeOut, the
        // stored millisecond string is copied unchanged instead of being converted again.
        newEntry.setValue("timeout", dataMap.getNumber("timeOut") == null
                ? entry.getValue("timeout")
                : getMilliSecondStringFromSecond(dataMap));

        updateEntryValue(newEntry, entry, "user", dataMap.getString("userName"));
        updateEntryValue(newEntry, entry, "password", dataMap.getString("password"));
        updateEntryValue(newEntry, entry, "keyfile", dataMap.getString("keyFile"));
        updateEntryValue(newEntry, entry, "keyfilepassphrase", dataMap.getString("keyFilePassphrase"));
        updateEntryValue(newEntry, entry, "passivemode", dataMap.getBoolean("passiveMode"));
        updateEntryValue(newEntry, entry, "useProxy", dataMap.getBoolean("useProxy"));
    }
}
