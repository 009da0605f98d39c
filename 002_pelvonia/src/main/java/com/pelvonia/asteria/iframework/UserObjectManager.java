/*
 * Keeps a map of user objects keyed by name, guarded by a mutex supplied at construction, and
 * creates new user objects with sequential numeric ids. Each public accessor locks that mutex,
 * delegates to an inherited helper on m_tmObject, then unlocks. createUserObject gives the same
 * mutex to every user object it builds and then registers the object under its unique key.
 */
package com.pelvonia.asteria.iframework;

import com.pelvonia.asteria.util.sync.Mutex;

import java.util.TreeMap;

public class UserObjectManager extends GeneralObject
{
	/**
	 * Shared with every UserObject this manager creates, and taken around every access to
	 * m_tmObject.
	 */
	protected Mutex m_mt = null;
	protected TreeMap<String, Object> m_tmObject = new TreeMap<String, Object>();
	/**
	 * The next id to hand out: the first call gets "0" and the second gets "1". It is read and
	 * incremented only inside synchronized(this), so concurrent callers get distinct ids.
	 */
	protected int m_id = 0;

	public UserObjectManager( Mutex mt )
	{
		m_mt = mt;
	}

	public UserObject createUserObject()
	{
		UserObject user = new UserObject( m_mt );

		String strId;
		synchronized( this )
		{
			strId = Integer.valueOf( m_id ).toString();
			m_id++;
		}
		// The id lock has already been released here, and addParam takes m_mt itself, so the two
		// locks are never held at the same time.
		user.setId( strId );

		String strCookie = user.getUniqKey();

		addParam( strCookie, user );

		return user;
	}

	public int getParamCount()
	{
		int ret = 0;
		try
		{
			// If lock() is interrupted, the exception is ignored and the default ret of 0 is
			// returned.
			m_mt.lock();
			ret = getParamCount( m_tmObject );
		}
		catch( InterruptedException e )
		{
		}
		m_mt.unlock();
		return ret;
	}

	public boolean setParam( String name, UserObject value )
	{
		boolean ret = false;
		try
		{
			m_mt.lock();
			ret = setParam( m_tmObject, name, value );
		}
		catch( InterruptedException e )
		{
		}
		m_mt.unlock();
		return ret;
	}

	public boolean addParam( String name, UserObject value )
	{
		boolean ret = false;
		try
		{
			m_mt.lock();
			ret = addParam( m_tmObject, name, value );
		}
		catch( InterruptedException e )
		{
		}
		m_mt.unlock();
		return ret;
	}

	public boolean delParam( String name )
	{
		boolean ret = false;
		try
		{
			m_mt.lock();
			ret = delParam( m_tmObject, name );
		}
		catch(InterruptedException e )
		{
		}
		m_mt.unlock();
		return ret;
	}

	public UserObject getParamValue( String name )
	{
		UserObject ret = null;
		try
		{
			m_mt.lock();
			ret = ( UserObject )getParamValue( m_tmObject, name );
		}
		catch( InterruptedException e )
		{
		}
		m_mt.unlock();
		return ret;
	}

	public String getParamName( int index )
	{
		String ret = null;
		try
		{
			m_mt.lock();
			// The false flag makes getParamSub return the key at this position, so it is cast to
			// String; the value variant below passes true.
			ret = ( String )getParamSub( m_tmObject, index, false );
		}
		catch( InterruptedException e )
		{
		}
		m_mt.unlock();
		return ret;
	}

	public UserObject getParamValue( int index )
	{
		UserObject ret = null;
		try
		{
			m_mt.lock();
			ret = ( UserObject )getParamSub( m_tmObject, index, true );
		}
		catch( InterruptedException e )
		{
		}
		m_mt.unlock();
		return ret;
	}
}
