package com.pelvonia.asteria.monitor;

/**
 * Group event.
 */
public class MemberEventMasterChanged implements IEvent
{
	private MemberInfo _newmaster;
	private MemberInfo _oldmaster;

	/**
	 * construct
	 */
	public MemberEventMasterChanged(MemberInfo newmaster, MemberInfo oldmaster)
	{
		_newmaster = newmaster;
		_oldmaster = oldmaster;
	}
	
	/**
	 * Get new master MemberInfo
	 */
	public MemberInfo getNewMaster()
	{
		return _newmaster;
	}
	
	/**
	 * Get old master MemberInfo
	 */
	public MemberInfo getOldMaster()
	{
		return _oldmaster;
	}
}
