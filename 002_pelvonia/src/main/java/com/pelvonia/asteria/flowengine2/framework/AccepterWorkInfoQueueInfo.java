/*
 * Adapts a WorkInfoQueue to WorkInfoQueueInfo, reporting its current size, capacity and percentage
 * in use.
 */
package com.pelvonia.asteria.flowengine2.framework;

import com.pelvonia.asteria.framework.WorkInfoQueue;

/**
 * 엑셉터에 _queue 의 사용정보를 가져오기 위한 유틸
 */
public class AccepterWorkInfoQueueInfo implements WorkInfoQueueInfo
{
	private WorkInfoQueue _queue = null;
	
	public AccepterWorkInfoQueueInfo( WorkInfoQueue queue )
	{
		_queue = queue;
	}

	@Override
	public int getSize()
	{
		return _queue.size();
	}

	@Override
	public int getMaxSize()
	{
		return _queue.getMaxSize();
	}

	@Override
	public int getUseRate()
	{
		if( getMaxSize() > 0 )
		{
			// Multiplying before dividing keeps integer precision; size 3 of max 8 gives 300/8 =
			// 37.
			return ( getSize() * 100 / getMaxSize() );
		}
		else
		{
			// A zero or negative capacity reports 0 rather than dividing by zero.
			return 0;
		}
	}
}
