/*
 * Loads connection help pages and describes connections for JSON output through Gson.
 * createConnectionBodyMap reads each .html file in the connection folder under the given directory
 * as UTF-8. It keys each page by the part of its file name between the connection_ prefix and the
 * extension. ConnectionInfo pairs a connection name with its display name and derives a short id
 * from that name.
 */
package com.pelvonia.asteria.flowengine2.util;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HelpUtil {

	private static final String CONNECTION_DOCUMENT_PREFIX = "connection_";
	
	public static Map<String, String> createConnectionBodyMap(File mcDir) throws IOException {
		File connectionDir = new File(mcDir, "connection");
		// A missing folder gives null, while a folder with no .html files gives an empty map.
		if (!connectionDir.exists()) {
			return null;
		}
		Map<String, String> connectionBodyMap = new HashMap<>();
		// Only regular files ending in .html are taken; the prefix is cut by length alone, so
		// connection_ftp.html gives key ftp, and any name loses its first eleven characters
		// whether or not it has the prefix.
		for (File file : connectionDir.listFiles((path) -> path.getName().endsWith(".html") && path.isFile())) {
			String fileName = file.getName();
			String key = fileName.substring(CONNECTION_DOCUMENT_PREFIX.length(), fileName.lastIndexOf(".html"));
			String body = new String(FileUtil.readFile(file), StandardCharsets.UTF_8);
			connectionBodyMap.put(key, body);
		}
		return connectionBodyMap;
	}
	
	public static class ConnectionInfo {
		private String _name;
        
		@Expose @SerializedName("displayName")
		private String _displayName;
    
		@Expose @SerializedName("name")
		private String _id;
    
		public ConnectionInfo(String name, String displayName) {
			_name = name;
			_displayName = displayName;
			_id = getId(name);
		}
		public String getName() {
			return _name;
		}
		private String getId(String name) {
			String lower = name.toLowerCase();
        
			return lower.substring(0, lower.lastIndexOf("connection"));
		}
		public String getDisplayName() {
			return _displayName;
		}
	}	
}
