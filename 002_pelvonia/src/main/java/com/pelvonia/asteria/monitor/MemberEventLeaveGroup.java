/*
 * Event that carries the MemberInfo of a member that announced its own departure.
 */
package com.pelvonia.asteria.monitor;

/**
 * Group event.
 */
public class MemberEventLeaveGroup implements IEvent
{
	private MemberInfo _minfo;

	/**
	 * construct
	 */
	public MemberEventLeaveGroup(MemberInfo minfo)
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
