/*
 * Event that carries the MemberInfo of a member dropped because its heartbeats stopped arriving.
 */
package com.pelvonia.asteria.monitor;

/**
 * Group event.
 */
public class MemberEventDownGroup implements IEvent
{
	private MemberInfo _minfo;

	/**
	 * construct
	 */
	public MemberEventDownGroup(MemberInfo minfo)
	{
		_minfo = minfo;
	}
	
	/**
	 * Get MemberInfo
	 */
	public MemberInfo getMemberInfo()
	{
		return _minfo;
	}
}
