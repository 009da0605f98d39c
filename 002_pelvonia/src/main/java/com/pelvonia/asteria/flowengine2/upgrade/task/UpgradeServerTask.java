/*
 * Reads the settings of a named RDBConnection from flow/conf/connections/asconnections.xconf under
 * the install path and opens a JDBC connection from them. getSystemConnection calls
 * getConnectionInformation, which loads the file and then caches the result per connection name on
 * this instance.
 */
package com.pelvonia.asteria.flowengine2.upgrade.task;

import com.pelvonia.asteria.definition.DefinitionException;
import com.pelvonia.asteria.definition.DefinitionFile;
import com.pelvonia.asteria.definition.Struct;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

public abstract class UpgradeServerTask extends UpgradeTask{
    /**
     * Only loads that succeed are cached, so after a failed load the next call reads the file
     * again.
     */
    private Map<String, Map<String, String>> _connectionInfoMap = new HashMap<>();
    
    public UpgradeServerTask(String installPath) {
	super(installPath);
    }
    
    protected Map<String, String> getConnectionInformation(String connectionName) throws IOException, SAXException {
	Map<String, String> map = _connectionInfoMap.get(connectionName);	
	if (map == null) {
	    File installDir = new File(_installPath);
	    File asconnectionFile = new File(installDir.getCanonicalPath() + "/flow/conf/connections/asconnections.xconf");
	    DefinitionFile df = new DefinitionFile(asconnectionFile);
	    
	    try {
		df.load();
		
		Struct struct = df.getStruct("RDBConnection", connectionName);
		// Keys whose value is null are left out of the map, so later map.get calls may return
		// null.
		List<String> propList = Arrays.asList(new String[] { "databasetype", "driver", "url", "username", "password", "pool", "role", "useSchemata", "xa" });
		
		map = new HashMap<>();
		for (String key : propList) {
		    String value = struct.getValue(key);
		    if (value != null ) {
			map.put(key, value);
		    }
		}
		
		_connectionInfoMap.put(connectionName, map);
	    } catch (DefinitionException e) {
		// The DefinitionException is printed and swallowed, and map stays null, so the caller gets
		// the IllegalArgumentException below instead.
		e.printStackTrace();
	    }
	}
	
	if (map == null) {
	    throw new IllegalArgumentException();
	}
	
	return map;
    }
    
    protected Connection getSystemConnection(String connectionName) throws IOException, SAXException, ClassNotFoundException, SQLException {
	Map<String, String> map = getConnectionInformation(connectionName);
	
	Class.forName(map.get("driver"));
	Connection connection = DriverManager.getConnection(map.get("url"), map.get("username"), map.get("password"));
	// With auto-commit off, the caller must commit or roll back, and must close the connection.
	connection.setAutoCommit(false);
	
	return connection;
    }
}
