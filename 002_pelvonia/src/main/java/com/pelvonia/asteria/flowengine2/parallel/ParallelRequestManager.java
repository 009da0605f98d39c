/*
 * Process-wide registry that maps coordinator ids to parallel request coordinators and routes each
 * finished response to the coordinator whose id it carries. A response for an unregistered id is
 * silently dropped.
 */
package com.pelvonia.asteria.flowengine2.parallel;

import com.pelvonia.asteria.flowengine2.parallel.request.ParallelRequestCoordinator;
import com.pelvonia.asteria.flowengine2.parallel.response.ResponseInfo;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 子フローの並列リクエストを管理する
 */
public class ParallelRequestManager
{
	private static final ParallelRequestManager _instance = new ParallelRequestManager();
	private ConcurrentMap<String, ParallelRequestCoordinator> _map =
			new ConcurrentHashMap<String, ParallelRequestCoordinator>();
	
	private ParallelRequestManager() {}
	
	public static ParallelRequestManager getInstance()
	{
		return _instance;
	}
	
	/**
	 * リクエストコーディネータを登録する
	 * @param coordinator
	 */
	public void register(ParallelRequestCoordinator coordinator)
	{
		// putIfAbsent keeps the first coordinator registered under an id, so a later coordinator
		// with the same id is ignored.
		_map.putIfAbsent(coordinator.getId(), coordinator);
	}
	
	/**
	 * リクエストコーディネータの登録を解除する
	 * @param coordinator
	 */
	public void unregister(ParallelRequestCoordinator coordinator)
	{
		_map.remove(coordinator.getId());
	}
	
	public void notifyFinish(long requestNo, ResponseInfo info)
	{
		// The lookup uses the response's coordinator id, and requestNo is only passed on to
		// receive.
		ParallelRequestCoordinator coordinator = _map.get(info.getRequestCoordinatorId());
		if (coordinator != null)
		{
			// ここではロックしない
			coordinator.receive(requestNo, info);
		}
	}
}
