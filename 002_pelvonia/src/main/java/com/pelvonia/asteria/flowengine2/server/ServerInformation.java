/*
 * Holds what is known about one server: its id, name, version and status, plus a recovery window
 * and the server running that recovery. It is a plain mutable bean with no checks on its values.
 * It is serializable, so instances can be copied between processes. The local instance is marked
 * with setThisServer.
 */
package com.pelvonia.asteria.flowengine2.server;

import java.io.Serializable;
import java.util.Date;

public class ServerInformation implements Serializable
{
	/**
	 * Must stay unchanged, or data serialized under this value will no longer deserialize.
	 */
	static final long serialVersionUID = 4732083037961208426L;

	private String _id = null;
	private String _name = null;
	private String _version = null;
	private String _status = null;
	private Date _recoveryStart = null;
	private Date _recoveryEnd = null;
	private String _recoveryServerId = null;
	private String _recoveryServerName = null;

	/**
	 * There is no way to clear this flag once set. Since the field is not transient, the flag is
	 * serialized with the object.
	 */
	private boolean _thisServer = false;

	public ServerInformation()
	{
	}

	public ServerInformation(String id,
		String name)
	{
		_id = id;
		_name = name;
	}

	public ServerInformation(String id)
	{
		// The name stays null, so getName returns the id instead, for example "s1".
		this(id, null);
	}

	/**
	 * The recovery server name is not a parameter here, so it stays null until
	 * setRecoveryServerName is called.
	 */
	public ServerInformation(String id,
		String name,
		String version,
		String status,
		Date recoveryStart,
		Date recoveryEnd,
		String recoveryServerId)
	{
		_id = id;
		_name = name;
		_version = version;
		_status = status;
		_recoveryStart = recoveryStart;
		_recoveryEnd = recoveryEnd;
		_recoveryServerId = recoveryServerId;
	}

	public void setThisServer()
	{
		_thisServer = true;
	}
	public boolean isThisServer()
	{
		return _thisServer;
	}

	public String getId()
	{
		return _id;
	}

	public void setId(String value)
	{
		_id = value;
	}

	/**
	 * @return the name, or the ID when no name is set
	 */
	public String getName()
	{
		if (_name == null)
			return _id;
		else
			return _name;
	}

	public void setName(String value)
	{
		_name = value;
	}

	public String getVersion()
	{
		return _version;
	}

	public void setVersion(String value)
	{
		_version = value;
	}

	public String getStatus()
	{
		return _status;
	}

	public void setStatus(String value)
	{
		_status = value;
	}

	public Date getRevoveryStart()
	{
		return _recoveryStart;
	}

	public void setRevoveryStart(Date value)
	{
		_recoveryStart = value;
	}

	public Date getRevoveryEnd()
	{
		return _recoveryEnd;
	}

	public void setRevoveryEnd(Date value)
	{
		_recoveryEnd = value;
	}

	public String getRecoveryServerId()
	{
		return _recoveryServerId;
	}

	public void setRecoveryServerId(String value)
	{
		_recoveryServerId = value;
	}

	public String getRecoveryServerName()
	{
		return _recoveryServerName;
	}

	public void setRecoveryServerName(String value)
	{
		_recoveryServerName = value;
	}
}
