/*
 * Caches opened Database objects by canonical file path, so opening one file through different
 * path spellings returns the same instance. openDatabase looks in the cache before calling
 * Database.open, and close closes every cached database.
 */
package com.pelvonia.asteria.statistics;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DatabaseMapper {
	private Map<String,Database> _map = new HashMap<String,Database>();
	
	public DatabaseMapper() {
	}
	
	public Database openDatabase(String filename, boolean block)
		throws IOException
	{
		////////////////////////////////////////////////
		// Search database in map
		
		String key = null;
		// An invalid path whose canonical form cannot be resolved makes the method return null
		// rather than throw.
		try {
			File file = new File(filename);
			key = file.getCanonicalPath();
		
		// Invalid filename
		} catch (IOException ioe) {
			return null;
		}
		
		// On a cache hit the block flag is ignored; it only affects the first open of a path.
		Database database = _map.get(key);
		if (database != null) {
			return database;
		}
		
		////////////////////////////////////////////////
		// Open database
		
		database = Database.open(filename, block);
		// Only a non-null result is cached, so a failed open is tried again on the next call.
		if (database != null) {
			_map.put(key, database);
		}
		return database;
	}
	
	public void close() {
		Iterator<Map.Entry<String,Database>> iterator = _map.entrySet().iterator();
		while (iterator.hasNext()) {
			Database database = iterator.next().getValue();
			database.close();
		}
	}
}
