/*
 * Property file holding this server's id and name, loaded through the SERVER_XCONF resource or
 * from a given file. When init cannot find the resource, it treats this as first start. It creates
 * an id from a new UUID and uses the local host name as the server name. It then saves at once, so
 * every later load sees the same id.
 */
package com.pelvonia.asteria.flowengine2.server.configuration;

import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.util.xml.PropertyFile;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ServerXconf extends PropertyFile {
    public static final String PROP_SERVER_NAME = "ServerName";
    public static final String PROP_SERVER_ID = "ServerId";
    public static final String CONF_NAME = "SERVER_XCONF";
    
    public static String getConfFileName(){
        // Gives the resource manager's name for the deployed file, for use in exception messages.
        return ResourceManager.getInstance().getDeployFileNameForExceptionMessage(CONF_NAME);
    }

    /**
     * The server.xconf file in the given directory.
     */
    public static File getFile(File dir) {
        return new File(dir, "server.xconf");
    }

    public ServerXconf() throws IOException {
        super(CONF_NAME);
    }

    /**
     * Reads the given server.xconf file; a missing file leaves the properties empty.
     */
    public ServerXconf(File file) throws IOException {
        super(file);
    }

    @Override
    protected void init() throws IOException {
        try {
            super.init();
        } catch (ResourceNotFoundException ex) {
            //parameters file is newly created
            UUID uuid = new UUID();
            String newId = uuid.toString();
            add(PROP_SERVER_ID, newId);
            // If the host lookup fails, the generated id stays as the name, so the name is never
            // left unset.
            String hostName = newId;
            try {
                InetAddress localhost = InetAddress.getLocalHost();
                hostName = localhost.getHostName();
            } catch (UnknownHostException e) {
                //newId will be used as serverName
            }
            add(PROP_SERVER_NAME, hostName);
            // Saving here makes the generated id persist, so it stays the same across restarts.
            save();
        }
    }

}
