/*
 * Hands out connection managers and connection type metadata for the web API. One system manager
 * and one log manager are created and initialized once in the static initializer and shared by
 * every caller; if either fails, the IllegalStateException makes class initialization fail. A user
 * manager is built and initialized anew on each request from a _connections folder under the
 * user's home directory. Request type names are mapped through ConnectionConverterManager before
 * any entry lookup, and missing entries become RestException 4005.
 */
package com.pelvonia.asteria.mc.webapi.util.logic;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.SystemConnectionManager;
import com.pelvonia.asteria.flowengine2.log.LogConnectionManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.mc.webapi.connection.ConnectionConverter;
import com.pelvonia.asteria.mc.webapi.connection.ConnectionConverterManager;
import com.pelvonia.asteria.mc.webapi.connection.McLogConnectionManager;
import com.pelvonia.asteria.mc.webapi.connection.McSystemConnectionManager;
import com.pelvonia.asteria.mc.webapi.connection.McUserConnectionManager;
import com.pelvonia.asteria.mc.webapi.connection.definition.model.ConnectionMetadata;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McUser;
import com.pelvonia.asteria.security.aac.User;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

public class ConnectionUtil {

    /**
     * Shared singleton set once during class initialization and returned as is by the getters.
     */
    private static SystemConnectionManager _systemConnectionManager;
    private static LogConnectionManager _logConnectionManager;

    static {
        try {
            _systemConnectionManager = new McSystemConnectionManager();
            // init runs before the field is used anywhere; a failure is printed and then rethrown,
            // so no half-initialized manager is handed out.
            _systemConnectionManager.init();
        } catch(Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Can not initialize McSystemConnectionManager", e);
        }

        try {
            _logConnectionManager = new McLogConnectionManager();
            _logConnectionManager.init();
        } catch(Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Can not initialize McLogConnectionManager", e);
        }
    }

    private ConnectionUtil() {
    }

    /**
     * Returns the instance built in the static block; nothing in this body throws
     * ResourceNotFoundException.
     */
    public static ConnectionManager getSystemConnectionManager() throws ResourceNotFoundException {
        return _systemConnectionManager;
    }

    public static LogConnectionManager getLogConnectionManager() throws ResourceNotFoundException {
        return _logConnectionManager;
    }
    
    public static ConnectionManager getUserConnectionManager(
            McUser targetUser) throws ResourceNotFoundException {
        // Goes through the User overload, so each call builds and initializes a fresh manager for
        // that user.
        return getUserConnectionManager(targetUser.getAacUser());
    }
    
    public static ConnectionManager getConnectionManager(String ownerType,
            McUser targetUser) throws ResourceNotFoundException {

        return getConnectionManager(ownerType, targetUser.getAacUser());
    }
    
    public static Set<String> getSupportedTypes() throws RestException {

        return ConnectionConverterManager.getInstance().getSupportedTypes();
    }

    public static boolean isSupportedType(String type) throws RestException {

        return ConnectionConverterManager.getInstance().isSupportedType(type);
    }

    public static String getConnectionType(String requestParamType) throws RestException {

        return ConnectionConverterManager.getInstance().getConnectionType(requestParamType);
    }

    public static ConnectionConverter getConnectionConverter(String type) throws RestException {

        try {
            // Reflection failures while creating the converter are reported as error 5102 with the
            // cause attached.
            return ConnectionConverterManager.getInstance().getConverterByType(type);
        } catch (InstantiationException | IllegalAccessException
                | NoSuchMethodException | InvocationTargetException
                | SecurityException | IllegalArgumentException e) {
            throw new RestException(5102, e);
        }
    }

    public static ConnectionMetadata getConnectionMetadata(String type) throws RestException {

        return ConnectionConverterManager.getInstance().getConnectionMetadata(type);
    }

    public static ConnectionMetadata getConnectionMetadata(String type, String lang) throws RestException {

        return ConnectionConverterManager.getInstance().getConnectionMetadata(type, lang);
    }

    public static ConnectionEntry checkConnectionEntryExist(String type,
            String connectionName, ConnectionManager connectionManager) throws RestException {

        // Looks only in the given manager; unlike getConnectionEntry, the 4005 error here does not
        // carry the connection name.
        ConnectionEntry entry = connectionManager.getEntry(ConnectionUtil.getConnectionType(type),
                connectionName);

        if (entry == null) {
        	
            throw new RestException(4005);
        }
        
        return entry;
    }
    
    public static void checkConnectionEntryExist(String type, String connectionName,
            McUser targetUser) throws RestException {
    	// The user's own connections are searched first, and the system manager only when the user
    	// has no entry of that name. ResourceNotFoundException maps to 5000, and a
    	// NullPointerException anywhere in the lookup maps to 4005.
    	try {

    	    ConnectionManager userConnectionManager = 
    	            ConnectionUtil.getUserConnectionManager(targetUser);
    	    ConnectionEntry entry = 
    	            userConnectionManager.getEntry(ConnectionUtil.getConnectionType(type), connectionName);

    	
    	    if (entry == null) {
    	
    	        ConnectionManager systemConnectionManager = ConnectionUtil.getSystemConnectionManager();
    	        entry = systemConnectionManager.getEntry(ConnectionUtil.getConnectionType(type), connectionName);
    	
    	        if (entry == null) {
    	        	
    	            throw new RestException(4005);
    	        }
    	    }
    	} catch (ResourceNotFoundException e) {
    		throw new RestException(5000);
    	} catch (NullPointerException e) {
			throw new RestException(4005);
		}
    }

    public static ConnectionEntry getConnectionEntry(String type, String connectionName,
            ConnectionManager connectionManager) throws RestException {
    	
        ConnectionEntry entry = connectionManager.getEntry(
                ConnectionUtil.getConnectionType(type), connectionName);
        
        if (entry == null) {
            throw new RestException(4005, connectionName);
        }
        
        return entry;
    }
    
    /**
     * Sorts the array in place by name with String.compareTo, so the order is case-sensitive, by
     * UTF-16 code units; a null name throws NullPointerException.
     */
    public static void sortConnectionEntries(ConnectionEntry[] entries) {
        
        Comparator<ConnectionEntry> asc = new Comparator<ConnectionEntry>() {
            
            @Override
            public int compare(ConnectionEntry entry0, ConnectionEntry entry1) {
                
                String name0 = entry0.getName();
                String name1 = entry1.getName();

                return name0.compareTo(name1);
            }
        };

        Arrays.sort(entries, asc);
    }
    
    public static ConnectionManager getConnectionManager(String ownerType,
            User targetUser) throws ResourceNotFoundException {
        // Only the exact string system selects the shared system manager; any other value,
        // including other casing, goes to the user's manager, and a null ownerType throws.
        if (ownerType.equals("system"))
            return getSystemConnectionManager();
        else
            return getUserConnectionManager(targetUser);
    }
    
    /**
     * Synchronized on the class, so concurrent calls do not overlap while creating the folder.
     * mkdir creates only the last level and its result is ignored, so the home directory has to
     * exist already. Each call returns a new, separately initialized manager.
     */
    public static synchronized ConnectionManager getUserConnectionManager(
            User targetUser) throws ResourceNotFoundException {
        File userDir = new File(targetUser.getHomeDirectory(), "_connections");
        if (!userDir.exists()) {
            userDir.mkdir();
        }
        ConnectionManager cm = new McUserConnectionManager(userDir);
        cm.init();
        return cm;
    }

}
