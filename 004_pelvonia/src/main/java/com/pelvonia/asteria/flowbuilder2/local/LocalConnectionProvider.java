/*
 * Gives the builder access to connection definitions and database metadata by calling the engine's
 * ConnectionInterface and FlowDeployInterface within the same process, under one session. Each
 * public operation first runs checkSession, which gets or creates the session for this provider's
 * fixed id and sets the provider's user on it. It then calls the matching static interface method
 * with that id. Communication, connection, SQL and flow exceptions become IOException carrying
 * only their message, so callers handle one exception type. Overloads without a connection type
 * use "RDBConnection".
 */
package com.pelvonia.asteria.flowbuilder2.local;

import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.TestResult;
import com.pelvonia.asteria.connection.communication.ConnectionInterface;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.soap.FlowDeployInterface;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.session.AsteriaSession;
import com.pelvonia.asteria.session.SessionManager;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.SchemasInfo;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.value.VariableList;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class LocalConnectionProvider implements ConnectionProvider
{
    /**
     * User set on the session before every operation.
     */
    private User _user;
    /**
     * Random UUID made once per provider; every call passes it, so all operations of one provider
     * share the same engine session.
     */
    private String _sessionId;

    public LocalConnectionProvider(User user)
    {
        _sessionId = new UUID().toString();
        _user = user;
    }

    /**
     * Called at the start of each operation, not only in the constructor, so every call gets its
     * session through getOrCreateSession and sets the user on it again.
     */
    private void checkSession()
    {
        SessionManager sm = FlowEngine.getSessionManager();
        AsteriaSession session = (AsteriaSession)
            sm.getOrCreateSession(_sessionId);
        session.setUser(_user);
    }

    public String[] getExistConnectionTypes()
        throws IOException
    {
        // The session is prepared outside the try, so anything thrown there passes through without
        // becoming an IOException.
        checkSession();
        try
        {
            return ConnectionInterface.getExistConnectionTypes(_sessionId);
        }
        catch(CommunicationException e)
        {
            throw new IOException(e.getMessage());
        }
    }

    public String[] getConnectionNames(String type) throws IOException
    {
        checkSession();
        try
        {
            return ConnectionInterface.getConnectionNames(_sessionId, type);
        }
        catch(CommunicationException e)
        {
            throw new IOException(e.getMessage());
        }
    }

    public ConnectionEntry[] getConnectionList(String type) throws IOException
    {
        checkSession();
        try
        {
            return ConnectionInterface.getConnectionList(_sessionId, type);
        }
        catch(CommunicationException e)
        {
            throw new IOException(e.getMessage());
        }
    }

    public ConnectionEntry getConnectionEntry(String type, String name) throws IOException
    {
        checkSession();
        try
        {
            return ConnectionInterface.getConnectionEntry(_sessionId, type, name);
        }
        catch(CommunicationException e)
        {
            throw new IOException(e.getMessage());
        }
    }

    public TestResult testConnection(String type, String name) throws IOException
    {
        checkSession();
        try
        {
            return ConnectionInterface.testConnection(_sessionId, type, name);
        }
        catch(CommunicationException e)
        {
            throw new IOException(e.getMessage());
        }
    }

    public void storeOAuthCredential(String type, String name,
        String accessToken, String refreshToken)
        throws IOException
    {
        checkSession();
        try
        {
            // The access and refresh tokens are handed to the engine under the given connection
            // type and name; communication and connection failures both become IOException.
            ConnectionInterface.storeOAuthCredential(
                _sessionId, type, name, accessToken, refreshToken);
        }
        catch(CommunicationException e)
        {
            throw new IOException(e.getMessage());
        }
        catch (ConnectionException e)
        {
            throw new IOException(e.getMessage());
        }
    }

    public void registConnectionEntry(ConnectionEntry entry) throws IOException
    {
        checkSession();
        try
        {
            ConnectionInterface.registConnectionEntry(_sessionId, entry);
        }
        catch(CommunicationException e)
        {
            throw new IOException(e.getMessage());
        }
        catch(ConnectionException e)
        {
            throw new IOException(e.getMessage());
        }
    }

    public boolean removeConnectionEntry(String type, String name)
        throws IOException
    {
        checkSession();
        try
        {
            // The engine's boolean result is returned unchanged.
            return ConnectionInterface.removeConnectionEntry(_sessionId, type, name);
        }
        catch(CommunicationException e)
        {
            throw new IOException(e.getMessage());
        }
    }

    public String[] getRDBTableList(String dsname)
        throws IOException
    {
        // Defaults the connection type, e.g. getRDBTableList("ds") is the same as
        // getRDBTableList("RDBConnection", "ds").
        return getRDBTableList("RDBConnection", dsname);
    }

    public String[] getRDBTableList(String connectionType, String dsname)
        throws IOException
    {
        checkSession();
        try
        {
            return ConnectionInterface.getRDBTableList(_sessionId, connectionType, dsname);
        }
        catch(CommunicationException e)
        {
            throw new IOException(e.getMessage());
        }
        catch(ConnectionException e)
        {
            throw new IOException(e.getMessage());
        }
        catch(SQLException e)
        {
            throw new IOException(e.getMessage());
        }
    }

    public ColumnInfo[] getRDBFieldList(String dsname, String tblname)
        throws IOException
    {
        // Same default as getRDBTableList: the data source and table name are passed on with
        // "RDBConnection" as type.
        return getRDBFieldList("RDBConnection", dsname, tblname);
    }

    public ColumnInfo[] getRDBFieldList(String connectionType, String dsname, String tblname)
        throws IOException
    {
        checkSession();
        try
        {
            // Returns column descriptions for the table tblname in data source dsname, or converts
            // the failure to IOException.
            return ConnectionInterface.getRDBFieldList(
                _sessionId, connectionType, dsname, tblname);
        }
        catch(CommunicationException e)
        {
            throw new IOException(e.getMessage());
        }
        catch(ConnectionException e)
        {
            throw new IOException(e.getMessage());
        }
        catch(SQLException e)
        {
            throw new IOException(e.getMessage());
        }
    }

    public List selectTest(String dsname, String sql, VariableList params, int max, boolean bHeader)
        throws IOException
    {
        // Passes null as the SQL type map; the next overload then adds the RDBConnection type, so
        // this call reaches the full selectTest with both defaults.
        return selectTest(dsname, sql, params, max, bHeader, null);
    }

    public List selectTest(String dsname, String sql, VariableList params, int max, boolean bHeader, Map sqlTypeMap)
        throws IOException
    {
        return selectTest("RDBConnection", dsname, sql, params, max, bHeader, sqlTypeMap);
    }

    public List selectTest(String connectionType, String dsname, String sql, VariableList params,
        int max, boolean bHeader, Map sqlTypeMap)
        throws IOException
    {
        checkSession();
        try
        {
            // Runs the SQL through FlowDeployInterface rather than ConnectionInterface, passing
            // the row limit max and the header flag unchanged; FlowException is one more failure
            // to convert.
            return FlowDeployInterface.selectTest(_sessionId, connectionType, dsname, sql, params, max, bHeader, sqlTypeMap);
        }
        catch (FlowException e)
        {
            throw new IOException(e.getMessage());
        }
        catch(CommunicationException e)
        {
            throw new IOException(e.getMessage());
        }
        catch(ConnectionException e)
        {
            throw new IOException(e.getMessage());
        }
        catch(SQLException e)
        {
            throw new IOException(e.getMessage());
        }
    }

    public SchemasInfo supportsSchemasInformation(String dsname)
        throws IOException
    {
        return supportsSchemasInformation("RDBConnection", dsname);
    }

    public SchemasInfo supportsSchemasInformation(String connectionType, String dsname)
        throws IOException
    {
        checkSession();
        try
        {
            // The engine's answer is wrapped in a new SchemasInfo before it is returned.
            return new SchemasInfo(
                ConnectionInterface.supportsSchemasInformation(
                _sessionId, connectionType, dsname));
        }
        catch(CommunicationException e)
        {
            throw new IOException(e.getMessage());
        }
        catch(ConnectionException e)
        {
            throw new IOException(e.getMessage());
        }
        catch(SQLException e)
        {
            throw new IOException(e.getMessage());
        }
    }

    public String getTableList(String connectionType, String dsname, Map<String, String> parameters)
        throws IOException
    {
        checkSession();
        try
        {
            // Unlike getRDBTableList, this takes a parameter map and returns the list as one
            // String; no SQLException is caught here.
            return ConnectionInterface.getTableList(_sessionId, connectionType, dsname, parameters);
        }
        catch(CommunicationException e)
        {
            throw new IOException(e.getMessage());
        }
        catch(ConnectionException e)
        {
            throw new IOException(e.getMessage());
        }
    }

    public String getFieldList(String connectionType, String dsname, String tableId, Map<String, String> parameters)
        throws IOException
    {
        checkSession();
        try
        {
            // Takes a table id rather than a table name, with the same parameter map, and also
            // returns a single String.
            return ConnectionInterface.getFieldList(_sessionId, connectionType, dsname, tableId, parameters);
        }
        catch(CommunicationException e)
        {
            throw new IOException(e.getMessage());
        }
        catch(ConnectionException e)
        {
            throw new IOException(e.getMessage());
        }
    }
}
