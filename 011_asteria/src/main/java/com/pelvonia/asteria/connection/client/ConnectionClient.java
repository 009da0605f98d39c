/*
 * Client for the connection service that calls remote commands under the
 * "urn:asteria-service-connection" target. init registers the serializers for ConnectionEntry,
 * ColumnInfo and TestResult. Each method then sends a named command whose first argument is the
 * inherited session id, and casts the reply to the expected type. The replies list connection
 * types and names, read, test, register and remove connection entries, and describe the tables,
 * columns and schema support of a relational data source.
 */
package com.pelvonia.asteria.connection.client;

import com.pelvonia.asteria.communication.client.AsteriaClient;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.TestResult;
import com.pelvonia.asteria.connection.serializer.ColumnInfoSerializer;
import com.pelvonia.asteria.connection.serializer.TestResultSerializer;
import com.pelvonia.asteria.definition.serializer.StructSerializer;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.SchemasInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import org.apache.soap.util.xml.Deserializer;
import org.apache.soap.util.xml.Serializer;

public class ConnectionClient extends AsteriaClient {
	public ConnectionClient(String url) {
		super(url);
	}

	public ConnectionClient(AsteriaClient client) {
		super(client);
	}
	
	@Override
	protected void init() {
		// The parent's mappings are set up first, then the three connection types are added under
		// one namespace.
		super.init();
		
		// The same object is passed as serializer and as deserializer, so each serializer class
		// must also implement Deserializer or the cast fails.
		Serializer ser = new StructSerializer();
		_client.addMapType(ConnectionEntry.class,   
				"http://www.pelvonia.com/asteria/connection", ser ,(Deserializer)ser);	
		ser = new ColumnInfoSerializer();
		_client.addMapType(ColumnInfo.class,   
				"http://www.pelvonia.com/asteria/connection", ser ,(Deserializer)ser);
		ser = new TestResultSerializer();
		_client.addMapType(TestResult.class,   
				"http://www.pelvonia.com/asteria/connection", ser ,(Deserializer)ser);		
	}
	
	public String[] getSupportConnectionTypes() throws AsteriaClientException {
		return (String[])issueCommand("urn:asteria-service-connection", "getSupportConnectionTypes", _sessionId);
	}

	public String[] getExistConnectionTypes() throws AsteriaClientException {
		return (String[])issueCommand("urn:asteria-service-connection", "getExistConnectionTypes", _sessionId);
	}

	public String[] getConnectionNames(String type) throws AsteriaClientException {
		return (String[])issueCommand("urn:asteria-service-connection", "getConnectionNames", _sessionId, type);
	}
	
	/**
	 * Calls the byte-returning variant of the command: the reply is a Java-serialized
	 * ConnectionEntry array, read back with ObjectInputStream. Class-lookup and I/O failures are
	 * wrapped in AsteriaClientException.
	 */
	public ConnectionEntry[] getConnectionList(String type) throws AsteriaClientException {
		try {
		   byte[] ret = (byte[])issueCommand("urn:asteria-service-connection", "getConnectionListByBytes", _sessionId, type);
		   ByteArrayInputStream bis = new ByteArrayInputStream(ret);
		   ObjectInputStream ois = new ObjectInputStream(bis);
		   return (ConnectionEntry[])ois.readObject();
		} catch (ClassNotFoundException e) {
			throw new AsteriaClientException(e);
		} catch (IOException e) {
			throw new AsteriaClientException(e);
		}
	}
	
	public ConnectionEntry getConnectionEntry(String type, String name) throws AsteriaClientException {
		return (ConnectionEntry)issueCommand("urn:asteria-service-connection", "getConnectionEntry", _sessionId, type, name);
	}
	
	public TestResult testConnection(String type, String name) throws AsteriaClientException {
		return (TestResult)issueCommand("urn:asteria-service-connection", "testConnection", _sessionId, type, name);
	}
	
	/**
	 * Uses issueCommandEx with explicit Param types so the entry is sent as ConnectionEntry
	 * through the mapping registered in init; there is no reply value.
	 */
	public void registConnectionEntry(ConnectionEntry entry) throws AsteriaClientException {
		Param p1 = new Param(String.class, _sessionId);
		Param p2 = new Param(ConnectionEntry.class, entry);
		issueCommandEx("urn:asteria-service-connection", "registConnectionEntry", new Param[] {p1, p2});		
	}

	public boolean removeConnectionEntry(String type, String name) throws AsteriaClientException {
		// The Boolean reply is unboxed to a primitive boolean on return.
		return (Boolean)issueCommand("urn:asteria-service-connection", "removeConnectionEntry", _sessionId, type, name);
	}
	
	public String[] getRDBTableList(String dsname) throws AsteriaClientException {
		return (String[])issueCommand("urn:asteria-service-connection", "getRDBTableList", _sessionId, dsname);
	}
	
	public ColumnInfo[] getRDBFieldList(String dsname, String tblname) throws AsteriaClientException {
		return (ColumnInfo[])issueCommand("urn:asteria-service-connection", "getRDBFieldList", _sessionId, dsname, tblname);		
	}
	
	public SchemasInfo supportsSchemasInformation(String dsname) throws AsteriaClientException {
		// The service returns an integer, which is wrapped in SchemasInfo; reading its meaning is
		// left to that class.
		int info = (Integer)issueCommand("urn:asteria-service-connection", "supportsSchemasInformation", _sessionId, dsname);		
		return new SchemasInfo(info);
	}
}
