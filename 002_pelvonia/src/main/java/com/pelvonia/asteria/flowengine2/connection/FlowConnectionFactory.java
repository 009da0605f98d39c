/*
 * Builds connections from a connection-entry configuration, read either from a named default
 * setting or from a given File. Log-setting entries are handled apart from the rest. Each
 * LogSettingEntry lazily gets one LogSetting, which is stored on the entry and returned on every
 * later request. Every other entry is passed to the parent factory.
 */
package com.pelvonia.asteria.flowengine2.connection;

import com.pelvonia.asteria.connection.Connection;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionFactoryByFile;
import com.pelvonia.asteria.definition.DefinitionException;
import com.pelvonia.asteria.flowengine2.log.LogSetting;
import com.pelvonia.asteria.logsetting.LogSettingEntry;

import java.io.File;
import java.io.IOException;

public class FlowConnectionFactory extends ConnectionFactoryByFile {
	public FlowConnectionFactory() throws IOException, DefinitionException {
		super("FLOW_CONF_CONNECTIONS_CONNECTIONENTRY_XCONF");
	}
	
	public FlowConnectionFactory(File configFile) throws IOException, DefinitionException {
		super(configFile);
	}
	
	@Override
	public Connection createConnection(ConnectionEntry connectionEntry) {
		if (connectionEntry instanceof LogSettingEntry) {
			LogSettingEntry logSettingEntry = (LogSettingEntry)connectionEntry;
			return getLogSetting(logSettingEntry);
		}
		else
			return super.createConnection(connectionEntry);
	}
	
	/**
	 * Uses double-checked locking on the entry itself. The inner recheck stops a thread that
	 * waited on the lock from replacing the LogSetting the first thread stored.
	 */
	public Connection getLogSetting(LogSettingEntry logSettingEntry) {
		if (logSettingEntry.getLogSetting() == null) {
			synchronized (logSettingEntry) {
				if (logSettingEntry.getLogSetting() == null) {
					logSettingEntry.setLogSetting(new LogSetting(logSettingEntry));
				}
			}
		}
		return logSettingEntry.getLogSetting();
	}
}
