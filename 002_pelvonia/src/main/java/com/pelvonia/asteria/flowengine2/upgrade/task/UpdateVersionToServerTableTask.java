/*
 * Records the installed product version and a stopped status against this server's row in the
 * checkpoint database during an upgrade. The server id comes from the license configuration, and
 * the checkpoint connection name from the flow service configuration. If either read or the
 * database update throws, the exception is passed to debug and not rethrown.
 */
package com.pelvonia.asteria.flowengine2.upgrade.task;

import com.pelvonia.asteria.flowengine2.checkpoint.sql.ServerSqlBuilder;
import com.pelvonia.asteria.flowengine2.checkpoint.sql.ServerSqlBuilderFactory;
import com.pelvonia.asteria.flowengine2.flow.configuration.FlowServiceXconf;
import com.pelvonia.asteria.flowengine2.server.configuration.ServerXconf;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.version.ProductInfo;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.tools.ant.BuildException;

public class UpdateVersionToServerTableTask extends UpgradeServerTask
{
    private static final String LICENSE_DIR_NAME = "license";
    
    /**
     * Set by readServerXconf and bound as the server id in update, so readServerXconf must run
     * first.
     */
    private String _serverId = null;

    public UpdateVersionToServerTableTask(String installPath)
    {
        super(installPath);
    }

    @Override
    public void executeUpgrade() throws BuildException
    {
        
        try
        {
            readServerXconf();
            // Runs only if readServerXconf did not throw.
            update();
        }
        catch(Exception ex)
        {
            debug(ex);
        }
    }
    
    private void readServerXconf() throws IOException
    {
        File installDir = new File(_installPath);
        ServerXconf serverXconf = new ServerXconf(ServerXconf.getFile(new File(installDir, LICENSE_DIR_NAME)));
        _serverId = serverXconf.get("ServerId");
    }
    
    private String getCheckPointConnectionName() throws IOException
    {
        File installDir = new File(_installPath);
        // Builds the path from the canonical install directory, so a relative install path is
        // resolved first.
        File xconfFile = new File(installDir.getCanonicalPath() + "/flow/services/flowservice/conf/flowservice.xconf");
        FlowServiceXconf xconf = new FlowServiceXconf(xconfFile);
        return xconf.get("CheckPointConnection");
    }
    
    private void update() throws Exception
    {
        String connectionName = getCheckPointConnectionName();
        // With no checkpoint connection configured, no database is touched and the task ends
        // quietly.
        if(StringUtil.isEmpty(connectionName))
        {
            return;
        }
        
        Connection connection = getSystemConnection(connectionName);
        try
        {
            // The builder is chosen from the connection metadata, so the SQL text matches that
            // database.
            ServerSqlBuilder builder = ServerSqlBuilderFactory.createSqlBuilder(connection.getMetaData());
            String updateSql = builder.updateServerVersion();
            
            PreparedStatement statement = connection.prepareStatement(updateSql);
            try
            {
                statement.setString(1, ProductInfo.getVersion());                    // Version 
                statement.setString(2, "stop");                                     // Status(stop/start)
                statement.setString(3, _serverId);                                   // Server ID
                // The fourth placeholder is bound to the product version again; its role depends
                // on the SQL returned by the builder.
                statement.setString(4, ProductInfo.getVersion());
                statement.executeUpdate();
                // The update is committed explicitly before the statement and connection are
                // closed.
                connection.commit();
            }
            finally
            {
                statement.close();
            }
        }
        finally
        {
            connection.close();
        }
    }
}
