/*
 * Holds the outcome of one parallel request: its stream (stored through FlowData's setStream),
 * status, throwable, last component name and profile list. Status starts as WAIT and isSucceeded
 * is true only for DONE, so a response whose status was never set counts as failed.
 */
package com.pelvonia.asteria.flowengine2.parallel.data;

import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.execute.ProfileItem;
import com.pelvonia.asteria.flowengine2.flow.data.FlowData;
import com.pelvonia.asteria.flowengine2.parallel.ParallelWorker;

import java.io.Serializable;
import java.util.List;

public class ParallelResponse extends FlowData implements Serializable 
{
	final static long serialVersionUID = 1980969158420744040L;
	private String _name=null;
	private String _id = null;
	private Throwable _t  = null;
	
	private ParallelWorker.STATUS _status =ParallelWorker.STATUS.WAIT;
	
	private String _lastComponentName=null;

	private List<ProfileItem> _profileList=null;
	
	public ParallelResponse()
	{
		
	}
	
	/**
	 * A null result leaves the stream unset.
	 */
	public ParallelResponse(ExecuteResult result)
	{
		if(result!=null){
			setStream(result.getStream());
		}		
	}
		
	public void setId(String id)
	{
		_id=id;
	}
	
	/**
	 * When no id was set, the first call stores System.nanoTime() as text and later calls return
	 * that same value.
	 */
	public String getId()
	{
		if(_id ==null) _id =String.valueOf(System.nanoTime());
		return _id;
	}
		
	public void setParallelStartComponentName(String name)
	{
		_name=name;
	}
	
	public String getParallelStartComponentName()
	{
		return _name;
	}
	
	public void setExecuteThrowable(Throwable t)
	{
		_t=t;
	}
	
	
	public Throwable getExecuteThrowable()
	{
		return _t;
	}
	
	public boolean isSucceeded()
	{
		return _status==ParallelWorker.STATUS.DONE;
	}
	
	public void setParallelStatus(ParallelWorker.STATUS status)
	{
		_status =status;
	}
	
	public ParallelWorker.STATUS getParallelStatus()
	{
		return _status;
	}

	public void setLastComponentName(String lastComponentName){
		_lastComponentName=lastComponentName;
	}
	
	public String getLastComponentName(){
		return _lastComponentName;
	}

	public void setProfileList(List<ProfileItem> list) {
		_profileList=list;
	}
	
	public List<ProfileItem> getProfileList() {
		return _profileList;
	}
}
