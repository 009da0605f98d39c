/*
 * Converts JNDI connection entries, whose settings live in one "Param" map keyed by
 * naming-property names, to and from the API DataMap. On read, the provider URL goes to basic
 * info, the initial factory gets its own field and every other key goes under "parameters". On
 * write, setParamMap first folds url and initialFactory back into the "parameters" map, and only
 * then is that map handed to the inherited param-map helper.
 */
package com.pelvonia.asteria.mc.webapi.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.JNDIConnectionEntry;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.util.StringUtil;

import java.util.Map;

public class JndiConnectionConverter extends ConnectionConverter {
	private final String PARAM_KEY_URL = "java.naming.provider.url";
	private final String PARAM_KEY_INITIAL_FACTORY = "java.naming.factory.initial";

	@Override
	protected void setBasicInfo(DataMap info, ConnectionEntry entry) {
		Map paramMap = entry.getParam("Param");
		if (paramMap != null) {
			for (Object key : paramMap.keySet()) {
				// Keys are cast to String, so the param map must hold only string keys and values.
				if (PARAM_KEY_URL.equals((String) key)) {
					info.putString("url", (String) paramMap.get(key));
				}
			}
		}
	}

	@Override
	protected void setDetailInfo(DataMap info, ConnectionEntry entry) {
		Map paramMap = entry.getParam("Param");
		DataMap params = new DataMap();
		if (paramMap != null) {
			for (Object key : paramMap.keySet()) {
				// The URL is skipped here because setBasicInfo already reports it.
				if (PARAM_KEY_URL.equals((String) key))
					continue;
				if (PARAM_KEY_INITIAL_FACTORY.equals((String) key)) {
					info.putString("initialFactory", (String) paramMap.get(key));
				} else {
					params.putString((String) key, (String) paramMap.get(key));
				}
			}
		}
		info.putDataMap("parameters", params);
		info.putBoolean("connectionPool", CommonUtils.getBooleanByString(entry.getValue("pool")));
	}

	@Override
	protected void setEntryInfo(ConnectionEntry entry, DataMap dataMap) throws RestException {
		// Must run before setEntryParamMap, since it adds url and initialFactory to the map that
		// call reads.
		setParamMap(dataMap);
		setEntryParamMap(entry, "Param", dataMap, "parameters");
		setEntryValue(entry, "pool", dataMap.getBoolean("connectionPool"));
	}

	private void setParamMap(DataMap dataMap) {
		DataMap params = dataMap.getDataMap("parameters");
		// Without a "parameters" map, url and initialFactory are not written at all.
		if (params == null)
			return;
		String url = dataMap.getString("url");
		// An empty or absent value leaves any same-named key already in parameters as it was.
		if (!StringUtil.isEmpty(url)) {
			params.putString(PARAM_KEY_URL, url);
		}
		String initialFacoty = dataMap.getString("initialFactory");
		if (!StringUtil.isEmpty(initialFacoty)) {
			params.putString(PARAM_KEY_INITIAL_FACTORY, initialFacoty);
		}
		dataMap.putDataMap("parameters", params);
	}

	@Override
	protected void updateEntryInfo(ConnectionEntry newEntry, DataMap dataMap, ConnectionEntry entry) throws RestException {
		// Same ordering as on create: the merged map must exist before updateEntryParamMap reads
		// it.
		setParamMap(dataMap);
		updateEntryParamMap(newEntry, entry, "Param", dataMap, "parameters");
		updateEntryValue(newEntry, entry, "pool", dataMap.getBoolean("connectionPool"));
	}

	@Override
	protected ConnectionEntry createConnectionEntry(String name) {
		return new JNDIConnectionEntry(name);
	}
}
