/*
 * Keeps this server's own identity, read from the server configuration file, and joins it with the
 * server list held by the checkpoint manager. The constructor loads id and name into a
 * ServerInformation flagged as this server. The list method falls back to that entry when the
 * stored list is empty and sorts it first. A rename runs in a fixed order: check for a clash,
 * write the server table, write the file, then re-read the file so the cached entry matches.
 */
package com.pelvonia.asteria.flowengine2.server;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.server.configuration.ServerXconf;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ServerInformationManager {
    /**
     * Replaced with a new object, never changed in place, each time the file is read, so
     * getServerName and getServerId report what the file held at the last read.
     */
    private ServerInformation _myServerInformation = null;
    
    public ServerInformationManager() throws IOException {
		super();
        readServerInformationFromFile();
	}
    
    public String getServerName() {
        return _myServerInformation.getName();
    }

    public String getServerId() {
        return _myServerInformation.getId();
    }
    
    public List<ServerInformation> getServerInformationList() 
            throws ConnectionException, SQLException, IOException {
        List<ServerInformation> list = getServerInformationListFromDB();
        // An empty stored list gets this server's own entry, so callers always see at least one
        // server.
        if(list.isEmpty()) {
            list.add(_myServerInformation); 
        }
        // An entry flagged as this server sorts ahead of the rest, and the others sort by name;
        // for example "b", "a" and this server "z" come out as z, a, b.
        Collections.sort(list, new Comparator<ServerInformation>() {
            public int compare(ServerInformation o1, ServerInformation o2) {
                if(o1.isThisServer()) {
                    return -1;
                }
                if(o2.isThisServer()) {
                    return 1;
                }
                return o1.getName().compareTo(o2.getName());
            }
        });
        return list;
    }
    
    public ServerInformation getMyServerInformation() 
            throws ConnectionException, SQLException {
        return _myServerInformation;
    }

    public boolean updateMyServerName(String serverName) 
            throws ConnectionException, FileNotFoundException, SQLException, IOException {
        // Returns false without touching the table or the file when a server with a different id
        // already uses the name.
        if(existServerName(serverName)) {
            return false;
        }
        // The table is written before the file, and the file is re-read afterwards so the cached
        // name matches the new value.
        updateMyServerNameOnServerTable(serverName);
        ServerXconf _xconf = new ServerXconf();
        _xconf.add(ServerXconf.PROP_SERVER_NAME, serverName);
        _xconf.save();
        
        readServerInformationFromFile();
        return true;
    }

    public void deleteServer(String serverId, boolean forever) 
            throws ConnectionException, SQLException, IOException {
        // A request to delete this server is ignored without an error.
        if(serverId.equals(_myServerInformation.getId())) {
            return;
        }
        FlowEngine.getCheckPointManager().deleteServer(serverId, forever);
    }
    
    private void readServerInformationFromFile() throws IOException {
        ServerXconf xconf;
        xconf = new ServerXconf();
        String serverId = xconf.get(ServerXconf.PROP_SERVER_ID);
        String serverName = xconf.get(ServerXconf.PROP_SERVER_NAME);
        _myServerInformation = new ServerInformation(serverId, serverName);
        _myServerInformation.setThisServer();
    }
    
    private List<ServerInformation> getServerInformationListFromDB() 
            throws ConnectionException, SQLException, IOException {
        return FlowEngine.getCheckPointManager().getServerInformations();
    }

    private boolean existServerName(String serverName)
            throws ConnectionException, SQLException, IOException {
        List<ServerInformation> infos = getServerInformationListFromDB();
        Iterator<ServerInformation> iter = infos.iterator();
        while(iter.hasNext()) {
            ServerInformation info = iter.next();
            if(info.getName().equals(serverName)){
                // A match on this server's own record does not count, so renaming to the current
                // name succeeds.
                if(info.getId().equals(_myServerInformation.getId())){
                    continue;
                }
                return true;
            }
        }
        return false;
    }
    
    private void updateMyServerNameOnServerTable(String name)
            throws ConnectionException, SQLException, IOException {
        FlowEngine.getCheckPointManager().updateServerName(name);
    }

    public final static String RESULT_ALREADY_EXIST = "ALREADY_EXIST";
    public final static String RESULT_ERROR = "ERROR";
}
