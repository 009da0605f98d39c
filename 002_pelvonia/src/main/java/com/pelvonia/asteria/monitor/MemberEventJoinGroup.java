/*
 * Event that carries the MemberInfo of a member heard from for the first time.
 */
package com.pelvonia.asteria.monitor;

/**
 * Group event.
 */
public class MemberEventJoinGroup implements IEvent
{
	private MemberInfo _minfo;

	/**
	 * construct
	 */
	public MemberEventJoinGroup(MemberInfo minfo)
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
