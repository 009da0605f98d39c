package com.pelvonia.asteria.flowengine2.storage;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.cache.LRUCache;
import com.pelvonia.asteria.util.cache.LRUCacheEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProjectCache
{
	private static Logger log = new Logger("com.pelvonia.asteria.flow.ProjectManager", EngineInfo.getInstance());

	private static final int DEFAULT_CAPACITY = 30;
	
	private LRUCache _cache;
	
	
	/**
	 * 새로운 ProjectCache 개체 생성자
	 * 
	 * @param capacity	최대 프로젝트 수
	 */
	public ProjectCache(int capacity)
	{
		// A capacity of zero or less falls back to 30.
		if (capacity <= 0) capacity = ProjectCache.DEFAULT_CAPACITY;
		_cache = new LRUCache(capacity);
	}
	
	
	/**
	 * 주어진 프로젝트 ID에 해당되는 프로젝트를 반환한다.
	 * 
	 * @param id	프로젝트 ID
	 * @return	주어진 프로젝트 ID에 해당되는 프로젝트<br>
	 *			해당 프로젝트가 없을 경우 null 반환
	 */
	public Project get(ProjectId id)
	{
		Entry ret = (Entry)_cache.get(id);
		return ret == null ? null : ret.getProject();
	}
	
	
	/**
	 * 프로젝트를 등록한다. 주어진 프로젝트 ID가 캐시 사용 설정된 경우 등록된다.
	 * 
	 * @param id	프로젝트 ID
	 * @param project 프로젝트
	 */
	public void put(ProjectId id, Project project)
	{
		// Only ids flagged for caching are stored. For any other id, a previously cached copy is
		// dropped so a stale project is not returned.
		if(id.isCache())
		{
			try
			{
				_cache.put(id, new Entry(project));
				log.info(106, id);
			}
			catch(UnsupportedOperationException e)
			{
				// If the cache refuses the entry, the project is simply not cached and the
				// capacity is logged.
				log.error(114, Integer.valueOf(_cache.getCapacity()), id.toString());
			}
		}
		else
		{
			remove(id);
		}
	}
	
	
	/**
	 * 주어진 프로젝트 ID에 해당되는 프로젝트를 삭제한다.
	 * 
	 * @param id	프로젝트 ID
	 * @return	주어진 프로젝트 ID에 해당되는 프로젝트<br>
	 *			해당 프로젝트가 없을 경우 null 반환
	 */
	public Project remove(ProjectId id)
	{
		Entry entry = (Entry)_cache.remove(id);
		return entry == null ? null : entry.getProject();
	}
	
	
	/**
	 * 캐시된 모든 프로젝트를 삭제한 후, 항상 캐시하도록 설정된 프로젝트는 다시 로드한다.
	 */
	public void clear()
	{
		List<ProjectId> alwaysList = null;
		
		synchronized (_cache)
		{
			// Always-cached ids are collected while holding the cache lock, before everything is
			// cleared.
			for (Iterator<LRUCacheEntry> it = _cache.values().iterator(); it.hasNext();)
			{
				Entry entry = (Entry) it.next();
				ProjectId id = entry.getProject().getProjectId();
				
				// 항상 캐시 타입
				if (id.getCacheType() == 2)
				{
					if (alwaysList == null) alwaysList = new ArrayList<ProjectId>();
					alwaysList.add(id);
				}
			}
			
			_cache.clear();
			log.info(109);
		}
		
		// Reloading runs after the lock is released. It goes back through the project manager,
		// which may put the project into this cache again.
		if (alwaysList != null)
		{
			ProjectManager pm = FlowEngine.getProjectManager();
			
			for (int i = 0; i < alwaysList.size(); i++)
			{
				ProjectId id = alwaysList.get(i);
				pm.getProject(id);
			}
		}
	}
	
	
	/**
	 * 서버에 배포된 프로젝트 업데이트시<br>
	 * 해당 프로젝트를 사용자별 캐쉬에서 삭제한다.<br>
	 * @param user
	 */
	public void clear(User user)
	{
		String username = user.getCanonicalName();
		
		synchronized (_cache) {
			List<ProjectId> removeList = null;

			// Matching ids are collected first and removed afterwards, so the value list is not
			// modified while it is iterated.
			for (Iterator<LRUCacheEntry> it = _cache.values().iterator(); it.hasNext();) {
				Entry entry = (Entry) it.next();
				ProjectId id = entry.getProject().getProjectId();

				if (username.equals(id.getOwnerName())) {
					if (removeList == null) {
						removeList = new ArrayList<ProjectId>();
					}
					removeList.add(id);
				}
			}

			if (removeList != null) {
				for (int i = 0; i < removeList.size(); i++) {
					this.remove(removeList.get(i));
				}
			}
		}
	}
	
	
	public Project[] getCacheList()
	{
		List<LRUCacheEntry> list = _cache.values();
		Project[] ret = new Project[list.size()];
		
		for (int i = 0; i < list.size(); i++)
			ret[i] = ((Entry)list.get(i)).getProject();
		
		return ret;
	}


//------------------------------------------------------------------------------------------------------
//############################################	INNER CLASS	######################################
//------------------------------------------------------------------------------------------------------
	private static class Entry implements LRUCacheEntry
	{
		private Project _project;
		
		public Entry(Project project)
		{
			_project = project;
		}
	
		/**
		 * Returning false keeps always-cached projects. Returning true logs the release of the
		 * project.
		 */
		public boolean unload()
		{
			ProjectId id = _project.getProjectId();
			// 항상 캐시 타입은 해제하지 않는다
			if(id.getCacheType() == 2)
				return false;
			
			log.info(108, _project.getProjectId());
			
			return true;
		}
		
		
		public Project getProject()
		{
			return _project;
		}

	}
	
}
