/*
 * Keeps an in-memory registry of projects keyed by ProjectId, where each entry lists its flows'
 * names and ids, plus a secondary owner/filename index, and serves lookups, registration, renaming
 * and removal on top of it. Flow lists are filled lazily: a lookup that finds an empty entry calls
 * updateEntry, which goes through getProject; that checks the engine-wide project cache and
 * otherwise compiles the stored document in loadProject. Registration, rename and removal run
 * under the lock from FlowEngine.getLock() and keep trigger objects that point at renamed or
 * removed projects and flows in step. After a registry change, the subclass's doSave persists the
 * registry for the owner, and getProjectMap renders it as XML.
 */
package com.pelvonia.asteria.flowengine2.storage;

import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariablesManager;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.FlowInfo;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectCompiler;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerManager;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.repository.RepositoryUtil;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.value.Value;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <code>ProjectManager</code> 기능중 상당부분을 구현한 Abstract 클래스<br>
 * 내부적으로 관리되는 프로젝트 정보(Map)의 Access는 본 클래스의 public I/F를 통해
 * 이루어져야 함 (Map을 별도로 관리하는 것은 좋지 않음)
 */
public abstract class AbstractProjectManager implements ProjectManager, ProjectMap {

	protected static final Logger log = new Logger(
			"com.pelvonia.asteria.flow.ProjectManager", EngineInfo.getInstance());

	// 프로젝트 정보 (ProjectId - Entry)
	protected Map<ProjectId, ProjectEntry> _map = new Hashtable<>();

	// 파일명 연관 관계 (Username/Filename - ProjectId)
	protected FileNameMap _filenameMap = new FileNameMap();

    // 수정된 유무
    private boolean _modified = false;
	
	/**
	 * Static and taken from FlowEngine.getLock(), so every instance of every subclass locks the
	 * same object, which getLockObject also hands out.
	 */
	private static final Object _lockObject = FlowEngine.getLock();
    	
	public AbstractProjectManager() {
	}
	
	//---------------------------------------------------------------------------------------------
	// public implementation methods for ProjectMap
	//---------------------------------------------------------------------------------------------

	@Override
	public boolean exists(ProjectId id) {
		// Only checks that the key is registered; it never loads or compiles the project.
		return _map.get(id) != null;
	}
	
	@Override
	public boolean exists(ProjectId id, String flowname) {
		return exists(id, flowname, null);
	}
	
	/**
	 * compilingProjects is only passed down to the ProjectCompiler when the project has to be
	 * loaded; the shorter overloads pass null.
	 */
	@Override
	public boolean exists(ProjectId id, String flowname, Set<ProjectId> compilingProjects) {
		ProjectEntry entry = _map.get(id);
		if (entry == null)
			return false;

		// An entry with no flows is treated as not yet loaded; updateEntry compiles the project to
		// fill it, and if that fails the flow counts as absent.
		if (entry.size() == 0 && !updateEntry(entry, compilingProjects))
			return false;
		
		return entry.containsName(flowname);
	}
	
	@Override
	public String[] getFlowNameList(ProjectId id) {
		return getFlowNameList(id, null);
	}

	@Override
	public String[] getFlowNameList(ProjectId id, Set<ProjectId> compilingProjects) {
		ProjectEntry entry = _map.get(id);
		if (entry == null){
			return new String[0];
		}
		
		if (entry.size() == 0 && !updateEntry(entry, compilingProjects))
			return new String[0];
		
		// Names are copied in entry order, which is the flow order of the registered or compiled
		// project.
		String[] ret = new String[entry.size()];
		
		for(int i = 0; i < entry.size(); i++){
			FlowInfo info = entry.get(i);
			ret[i] = info.getName();
		}
		return ret;
	}
	
	@Override
	public FlowInfo[] getFlowInfoList(ProjectId id) {
		return getFlowInfoList(id, null);
	}
	
	@Override
	public FlowInfo[] getFlowInfoList(ProjectId id, Set<ProjectId> compilingProjects) {
		ProjectEntry entry = _map.get(id);
		if (entry == null)
			return new FlowInfo[0];
		
		if (entry.size() == 0 && !updateEntry(entry, compilingProjects))
			return new FlowInfo[0];
		
		FlowInfo[] ret = new FlowInfo[entry.size()];
		
		// The array is sized exactly, so toArray fills and returns this same array.
		return entry.toArray(ret);
	}
	
	@Override
	public FlowInfo getFlowInfo(ProjectId id, String flowname) {
		return getFlowInfo(id, flowname, null);
	}

	@Override
	public FlowInfo getFlowInfo(ProjectId id, String flowname, Set<ProjectId> compilingProjects) {
		ProjectEntry entry = _map.get(id);
		if (entry == null)
			return null;
		
		if (entry.size() == 0 && !updateEntry(entry, compilingProjects))
			return null;

		// Linear search by exact name; the first match wins.
		for(int i = 0; i < entry.size(); i++){
			FlowInfo info = entry.get(i);			
			if (info.getName().equals(flowname)){
				return info;
			}
		}
		return null;
	}
	
	public boolean isModified() {
		synchronized (_lockObject) {
			return _modified;
		}		
	}
	
	protected void setModified(boolean value){
		synchronized(_lockObject){
			_modified = value;
		}
	}
	
	@Override
	public Project getProject(ProjectId id) {
		return getProject(id, true);
	}
	
	@Override
	public Project getProject(ProjectId id, boolean bLoad) {
		return getProject(id, bLoad, null);
	}

	@Override
	public Project getProject(ProjectId id, boolean bLoad, Set<ProjectId> compilingProjects) {
		// Cache hits are returned after their external variables are refreshed; misses are loaded
		// only when bLoad is true.
		ProjectCache cache = FlowEngine.getProjectCache();
		
		// 캐쉬된 정보를 먼저 검색
		Project project = cache.get(id);
		if (project != null){
			// 외부변수 정보 최신화
			Map<String,ExternalVariables> evMap = project.getExternalVariablesMap();
			if (evMap != null) {
				boolean bOK = true;
				// The project's monitor is held while its external variable map is iterated and
				// reset.
				synchronized (project) {
					ExternalVariablesManager evm = FlowEngine.getExternalVariablesManager();
					for (Iterator<Map.Entry<String,ExternalVariables>> it = evMap.entrySet().iterator();
							it.hasNext();) {
						Map.Entry<String,ExternalVariables> entry = it.next();
						String filepath = entry.getKey();
						ExternalVariables ev = entry.getValue();
						ExternalVariables ev2 = null;
						try {
							// A CompileException or IOException leaves ev2 null, and that null is
							// then passed on to resetExternalVariables because it differs from the
							// held object.
							ev2 = evm.getVariables(project.getOwner(), project.getBaseDirectory(), filepath);
						} catch (CompileException e) {
						} catch (IOException e) {
						}
						// Reference comparison, so any object other than the one the project
						// already holds triggers a reset.
						if (ev != ev2) {	// 이전 외부변수정보와 비교하여 동일한 객체가 아니면 재설정
							// Failures are collected with &= and logged once as 2108 after the
							// loop; the cached project is still returned.
							bOK &= project.resetExternalVariables(filepath, ev2);
						}
					}
				}
				if (!bOK) {
					log.error(2108, id);
				}
			}
			return project;
		}
		
		if (!bLoad){
			return null;
		}
		
		// 캐쉬에 없으면 잠금 후 다시 확인하고 Load Project 시도
		synchronized (_lockObject) {
			// Rechecked under the lock so that two threads missing the cache at the same time
			// compile the project only once; the second thread gets the first thread's cached
			// result.
			project = cache.get(id);
			if (project != null){
				return project;
			}				
			return loadProject(id, compilingProjects);
		}
	}
	
	@Override
	public Project getProjectByFileName(String username, String filename) {		
		// Looks up the key username + "/" + filename in the filename index, then loads the project
		// if needed.
		ProjectId id = _filenameMap.get(username, filename);
		if (id == null)
			return null;
		
		return getProject(id, true);
	}
	
	@Override
	public ProjectId getTrueProjectId(ProjectId id) {
		ProjectEntry entry = _map.get(id);
		// Returns the ProjectId instance held by the entry rather than the argument; that is the
		// instance that regist and changeFileName update.
		return (entry == null) ? null : entry.getProjectId();
	}
	
	@Override
	public Document getProjectDocument(ProjectId id) {
		ProjectEntry entry = _map.get(id);
		if (entry == null)
			return null;
		
		// Switches to the stored id so that the current file name is used for loading and for the
		// filename attribute.
		id = entry.getProjectId();
		
		try {
			StorageManager sm = getStorageManager(id);
			
			Document doc = sm.loadProject(id);
			
			// Stamps the current file name onto the root element of the loaded document.
			doc.getDocumentElement().setAttribute("filename", id.getFileName());

			return doc;

		} catch (AACException e) {
			// The owner is looked up through AAC as the super user, so a lookup failure is logged
			// with the super user's name.
			log.error(2002, FlowEngine.getSuperUser().getCanonicalName(), e.getMessage());
		} catch (IOException e) {
			log.error(2104, e.getMessage(), id.getFileName());
		}
		return null;		
	}

	/*
	 * Project Load 시점에서의 조정이 필요한 경우 필요에 따라 오버라이드 할 것
	 * (파라미터나 id 등 수정하거나, 모듈 참조정보 업데이트 등...)
	 */	
	protected void processConvertedDocument(ProjectId id, Document doc) {
	}

	/**
	 * 프로젝트 로드 (ProjectEntry에 대한 잠금 필요)
	 * 
	 * @param id Load할 <code>ProjectId</code>
	 * @return 성공한 경우 <code>Project</code> 객체, 실패할 경우 null
	 */
	private Project loadProject(ProjectId id, Set<ProjectId> compilingProjects) {
		// Called from getProject with _lockObject held; the compiled project is cached under the
		// id that the compiler reports.
		ProjectEntry entry = _map.get(id);
		if (entry == null)
			return null;
		
		id = entry.getProjectId();
		
		Document doc = getProjectDocument(id);
		if (doc == null)
			return null;

		ProjectCompiler compiler = new ProjectCompiler(compilingProjects);

		try {
			Project project = compiler.compile(doc, id);

			// The compiled project's own id replaces the entry's id for the hook call and as the
			// cache key.
			id = project.getProjectId();

			if (compiler.isConverted()){
				// Subclasses may act on the converted document through processConvertedDocument,
				// which does nothing here.
				processConvertedDocument(id, compiler.getConvertedDocument());
			}

			FlowEngine.getProjectCache().put(id, project);
			
			return project;

		} catch (CompileException e) {
			// A compile error is logged and nothing is cached, so the next getProject call retries
			// the compile.
			log.error(e.getFormatMessage());
		}
		return null;
	}
	
	
	/**
	 * 프로젝트 개명 (내부에서 프로젝트 이름 변경시 호출해야 함)
	 * 
	 * @param oldId 현 프로젝트
	 * @param newId 새로운 프로젝트
	 * 
	 * @return 신규 ProjectId로 등록한 ProjectEntry
	 */
	private ProjectEntry renameProject(ProjectId oldId, ProjectId newId){
		// Callers pass an id taken from _filenameMap; if that id had no _map entry, setProjectId
		// below would throw a NullPointerException.
		ProjectEntry entry = _map.get(oldId);
        
		// The compiled project cached under the old id is dropped, so the next getProject call
		// recompiles it under the new id.
		FlowEngine.getProjectCache().remove(oldId); 
		_map.remove(oldId);
		
		entry.setProjectId(newId);
		
		// 이름이 변경된 트리거에 대한 일괄 경로 수정
		{
			// Every trigger object of the old project is pointed at the new id, and the triggers
			// are saved whenever a TriggerManager exists.
			TriggerManager tm = FlowEngine.getTriggerManager();
			if (tm != null) {
				Trigger[] triggers = tm.getProjectTriggers(oldId);
				for (int i = 0; i < triggers.length; i++) {
					Trigger t = triggers[i];
					TriggerObject[] tos = t.getAllTriggerObjects();
					if (tos != null) {
						for (int j = 0; j < tos.length; j++) {
							TriggerObject to = tos[j];
							if (oldId.equals(to.getProjectId())) {
								to.setProjectId(newId);
							}
						}
					}
				}
				tm.save();
			}
		}
		_map.put(newId, entry);
		// The new id has the same owner and filename as the old one, so this put replaces the old
		// id under the same key.
		_filenameMap.put(newId);
		return entry;
	}
	
	@Override
	public boolean renameFlow(ProjectId id, String oldName, String newName) {
		return renameFlow(id, oldName, newName, null);
	}
	
	@Override
	public boolean renameFlow(ProjectId id, String oldName, String newName, Set<ProjectId> compilingProjects) {
		// The whole rename runs under the shared lock, including the lazy load of an empty entry.
		synchronized (_lockObject){
			ProjectEntry entry = _map.get(id);			
			if (entry == null)
				return false;
			
			if (entry.size() == 0 && !updateEntry(entry, compilingProjects))
				return false;
			
			if (!entry.containsName(oldName))
				return false;
			
			int idx = entry.indexOfName(oldName);
			FlowInfo info = entry.get(idx);
			// Keeps the flow's id and replaces only its name at the same index.
			entry.set(idx, new FlowInfo(newName, info.getId()));
			
			// 트리거 일괄 수정
			TriggerManager tm = FlowEngine.getTriggerManager();
			if (tm != null) {
				Trigger[] triggers = tm.getProjectTriggers(id);
				boolean bSave = false;
				for (int i = 0; i < triggers.length; i++) {
					Trigger t = triggers[i];
					TriggerObject[] tos = t.getAllTriggerObjects();
					if (tos != null) {
						for (int j = 0; j < tos.length; j++) {
							TriggerObject to = tos[j];
							// Only trigger objects that match both this project and the old flow
							// name are renamed, and triggers are saved only if at least one
							// changed.
							if (id.equals(to.getProjectId()) && oldName.equals(to.getFlowName())){
								to.setFlowName(newName);
								bSave = true;
							}
						}
					}
				}
				if (bSave){
					tm.save();
				}
			}			
			return true;
		}
	}
	
	@Override
	public void regist(Project project) throws EngineException {
		
		synchronized (_lockObject) {
		
			boolean mod = false;
	
	        // entry 등록 (기존 정보 갱신)
	        ProjectId id = project.getProjectId();
	        String filename = id.getFileName();
	        
	        ProjectEntry entry = _map.get(id);
	        // An id that is already registered under a different file name (compared
	        // case-insensitively) is rejected with 2106.
	        if (entry != null && !entry.getProjectId().getFileName().equalsIgnoreCase(filename)){
	        	throw new EngineException(2106, id);
	        }
	        
	        if (entry != null) {
	            // Copies the new cache type onto the stored id, which getProjectMap writes out.
	            entry.getProjectId().setCacheType(id.getCacheType());
	        }
	
	        // 파일명이 동일하지만, 이름이 달라진 경우
	        ProjectId ren = _filenameMap.get(id);
	        // The same owner/filename key is already registered under another project name, so the
	        // existing entry is moved to the new id.
	        if (ren != null && !ren.getName().equals(id.getName())){
	        	entry = renameProject(ren, id);
	        	mod = true;
	        }
	        else if (entry == null){
	            entry = new ProjectEntry(id);            
	            mod = true;
	        }
	                        
	        TriggerManager tm = FlowEngine.getTriggerManager();
	        // Only an entry that already had flows can have triggers for flows that this project
	        // no longer contains.
	        if (tm != null && entry.size() > 0) {
	        	removeRelatedTrigger(id, project);
	        }
	        // The flow list is rebuilt from the newly registered project, replacing whatever was
	        // loaded before.
	        entry.clear();
	
	        int cnt = project.getFlowCount();
	        for(int i = 0; i < cnt; i++){
	        	entry.add(project.getFlowInfo(i));
	        }
	
	        entry.setRegistedTime(new Date());
	        
	        _map.put(id, entry);
	        _filenameMap.put(id);
	        log.info(101, id);
	        
	        // The freshly registered project replaces any cached copy, so later lookups skip
	        // compiling.
	        FlowEngine.getProjectCache().put(id, project);
	                                
	        // Assigned rather than ORed: re-registering an existing project with changed flows
	        // leaves _modified false, even if it was true before.
	        _modified = mod;
	        
	        doSave(id.getOwnerName());
		}        
	}	
    
    /**
     * 프로젝트에 연관된 트리거 삭제
     * @param id	프로젝트 ID
     * @param project	프로젝트 (null인 경우 프로젝트 삭제한 경우)
     */
    private void removeRelatedTrigger(ProjectId id, Project project) {
        TriggerManager tm = FlowEngine.getTriggerManager();
        if (tm == null) {
        	return;
        }
        // save records the strongest change seen; a later trigger can raise it from 1 to 2 but
        // never lower it back.
        int save = 0;   // 0 - none, 1 - change, 2 - delete
        // beginUpdates and endUpdates bracket all unregister and remove calls, and the finally
        // block closes the bracket even if one of them throws.
        tm.beginUpdates();
        try {
            Trigger[] triggers = tm.getProjectTriggers(id);
            for (int i = 0; i < triggers.length; i++) {
                Trigger t = triggers[i];
                TriggerObject[] tos = t.getAllTriggerObjects();
                if (tos != null) {
                    int cnt = 0;
                    for (int j = 0; j < tos.length; j++) {
                        TriggerObject to = tos[j];
                        // A trigger object is stale when it belongs to this project and its flow
                        // is missing; with project null, as in remove, every object of the project
                        // is stale.
                        if (id.equals(to.getProjectId()) &&
                                (project == null || !project.exists(to.getFlowName()))) {
                            // A stale representative object counts as if all objects were stale,
                            // so the whole trigger is unregistered.
                            if (to == t.getTriggerObject()) {
                            	cnt = tos.length;
                            	break;
                            }
                            cnt++;
                        }
                    }
                    // 해당 Flow가 없거나, 대표가 삭제된 경우 Trigger 삭제, 그렇지 않은 경우 TO 삭제
                    if (cnt == tos.length) {
                        tm.unregister(t);
                        save = 2;
                    }
                    else if (cnt > 0) {
                        for (int k = 0; k < tos.length; k++) {
                            TriggerObject to2 = tos[k];
                            if (id.equals(to2.getProjectId()) &&
                                    (project == null || !project.exists(to2.getFlowName()))) {
                                t.removeTriggerObject(to2);
                            }
                        }
                        if (save == 0) {
                        	save = 1;
                        }
                    }
                }
            }
        }
        finally {
            tm.endUpdates(false);
        }
        // tm.save() is called here only when objects were removed and no trigger was unregistered.
        if (save == 1) {
        	tm.save();
        }
    }

	
	
	@Override
	public void regist(ProjectId id) throws EngineException {
		
		// Same bookkeeping as regist(Project), but the flow list is left untouched, so a new entry
		// stays empty until the first lookup fills it through updateEntry.
		synchronized (_lockObject) {
		
			boolean mod = false;
	        
	        String filename = id.getFileName();
	        
	        ProjectEntry entry = _map.get(id);
	        if (entry != null && !entry.getProjectId().getFileName().equalsIgnoreCase(filename)){
	        	throw new EngineException(2106, id);
	        }	        
	
	        // 파일명이 동일하지만, 이름이 달라진 경우
	        ProjectId ren = _filenameMap.get(id);
	        if (ren != null && !ren.getName().equals(id.getName())){
	        	entry = renameProject(ren, id);
	        	mod = true;
	        }
	        else if (entry == null){
	            entry = new ProjectEntry(id);
	            mod = true;
	        }
	
	        entry.setRegistedTime(new Date());
	        
	        _map.put(id, entry);
	        _filenameMap.put(id);
	        log.info(101, id);
	        	        	        
	        _modified = mod;
	        	        
            doSave(id.getOwnerName());
		}        
	}
	
	/**
	 * 프로젝트 매핑 XML 안의 해당 Node가 Namespace의 콘텐트인지
	 * 조건 검증: 네임스페이스 및 이름
	 * @param node		XML의 자식 노드
	 * @param name		해당 노드명
	 */
	protected boolean isProjectMapNode(Node node, String name) {
		// Matches the node by the project-map namespace and the given local name.
		return DOMUtil.isQName(node, "http://www.pelvonia.com/asteria/flowengine/projectmap", name);
	}
	
	@Override
	public Document getProjectMap() {
		return getProjectMap(null);
	}
	
	@Override
	public Document getProjectMap(String username) {
		DOMUtil dom = DOMUtil.newInstance();
		
		Document doc = dom.createDocument();
		
		Element root = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/projectmap", "ProjectMap");
		// The xmlns attribute is also set explicitly, so that serializers which rely on attributes
		// write the default namespace.
		root.setAttribute("xmlns", "http://www.pelvonia.com/asteria/flowengine/projectmap");
		doc.appendChild(root);
		
		// Sorted by ProjectId's natural ordering; a null username includes every owner.
		List<ProjectId> list = new ArrayList<>(_map.keySet());
		Collections.sort(list);
		
		for(int i = 0; i < list.size(); i++){
			ProjectId id = list.get(i);
			if (username != null && !username.equals(id.getOwnerName())){
				continue;
			}
			saveProject(root, id);
		}
		return doc;
	}
	
	private void saveProject(Element root, ProjectId id){
		ProjectEntry entry = _map.get(id);
		if (entry == null)
			return;
		
		// Copies the entry; an entry that has not been loaded yet writes a Project element with no
		// Flow children.
		List<FlowInfo> list = new ArrayList<>(entry);		
		
		Document doc = root.getOwnerDocument();
		
		Element project = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/projectmap", "Project");
		project.setAttribute("owner", id.getOwnerName());
		project.setAttribute("name", id.getName());
		project.setAttribute("filename", id.getFileName());
		project.setAttribute("cache", ProjectId.cacheTypeToString(id.getCacheType()));
		// The registration time is written through Value's string form.
		project.setAttribute("registed", new Value(entry.getRegistedTime()).toString());
		
		for(int i = 0; i < list.size(); i++){
			Element flow = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/projectmap", "Flow");
			FlowInfo info = list.get(i);
			
			flow.setAttribute("name", info.getName());
			flow.setAttribute("id", info.getId());
			
			project.appendChild(flow);
		}
		
		root.appendChild(project);
	}
		
	@Override
	public ProjectId[] getProjectList() {
		List<ProjectId> list = new ArrayList<>(_map.keySet());
		Collections.sort(list);
		
		ProjectId[] ret = new ProjectId[list.size()];
				
		return list.toArray(ret);
	}
	
	@Override
	public ProjectId[] getProjectList(User user){
		return getProjectList(user.getCanonicalName());
	}
		
	@Override
	public ProjectId[] getProjectList(String username) {
		List<ProjectId> list = new ArrayList<>(_map.keySet());
		Collections.sort(list);
		
		// Two passes, the first counting the matches to size the array and the second filling it;
		// owner names are compared exactly.
		int cnt = 0;
		
		for(int i = 0; i < list.size(); i++){
			ProjectId id = list.get(i);			
			if (id.getOwnerName().equals(username))
				cnt++;
		}
		ProjectId[] ret = new ProjectId[cnt];
		
		cnt = 0;
		
		for(int i = 0; i < list.size(); i++){
			ProjectId id = list.get(i);
			if (id.getOwnerName().equals(username))
				ret[cnt++] = id;
		}		
		return ret;
	}
	
	@Override
	public boolean remove(ProjectId id) {
		
		synchronized (_lockObject) {
		
		    // Runs before the entry check, so trigger objects for this id are removed even when
		    // the id is not registered.
		    removeRelatedTrigger(id, null);
			ProjectEntry entry = _map.remove(id);
			if (entry != null) {
				// The filename key is removed using the stored id, whose file name may differ from
				// the argument's.
				_filenameMap.remove(entry.getProjectId());
				FlowEngine.getProjectCache().remove(id);
				log.info(103, id);
				
				_modified = true;
				doSave(id.getOwnerName());
				
				return true;
			}
			return false;
		}
	}
	
	protected StorageManager getStorageManager(ProjectId id) throws AACException {
		AACClient aac = FlowEngine.getAACClient();
		User su = FlowEngine.getSuperUser();
		// Resolves the project owner through AAC, acting as the super user, and picks the storage
		// type from that user.
		return getStorageManager(aac.getUser(su, id.getOwnerName()));
	}
	
	/**
	 * 워크그룹 가상사용자나 마스터계정 여부에 따라 적합한 저장소 관리자 구분
	 * @param user
	 * @return
	 */
	private static boolean isDirectoryStorage(User user) {
		// Workgroup virtual users and workgroup masters use DirectoryStorageManager; all other
		// users use FileStorageManager.
		return RepositoryUtil.isWorkgroupVirtualUser(user) || RepositoryUtil.isWorkgroupMaster(user);
	}
	
	@Override
	public StorageManager getStorageManager(User user) {
		if (isDirectoryStorage(user))
			return new DirectoryStorageManager(user);
		else
			return new FileStorageManager(user);
	}
	
	@Override
	public String getProjectName(User user, String filename) {
		// Returns the name of the first of the user's projects, in sorted order, whose file name
		// matches exactly, or null.
		ProjectId[] ids = getProjectList(user);
		for(int i = 0; i < ids.length; i++){
			if (filename.equals(ids[i].getFileName())){
				return ids[i].getName();
			}
		}				
		return null;
	}
			
	@Override
	public Flow getFlow(Trigger t) {
		Object o = t.getRelatedObject();
		// Only triggers whose related object is a TriggerObject lead to a flow; anything else
		// yields null.
		if (o instanceof TriggerObject) {
			TriggerObject to = (TriggerObject)o;
			return getFlow(to);
		}
		return null;
	}
	
	@Override
	public Flow getFlow(TriggerObject to) {
		// getProject may compile the project here; it returns null if the project or the flow is
		// missing.
		Project project = getProject(to.getProjectId());
		if (project == null) {
			return null;
		}
		return project.getFlow(to.getFlowName());
	}
	
	@Override
	public void changeFileName(ProjectId id, String newname) {
		ProjectEntry entry = _map.get(id);
		if ( entry != null) {
			// The index key is derived from the file name, so the old key must be removed before
			// the stored id is changed and then put back under the new key.
			ProjectId id2 = entry.getProjectId();
			_filenameMap.remove(id2);
			id2.setFileName(newname);
			_filenameMap.put(id2);
			
			doSave(id.getOwnerName());
		}
	}	

	/**
	 * An entry already filled by another thread is left as is. Otherwise flow infos are appended without clearing. getProject takes
	 * the same monitor again, which Java allows because monitors are reentrant.
	 */
	private boolean updateEntry(ProjectEntry entry, Set<ProjectId> compilingProjects) {
		synchronized (_lockObject) {			
			// Rechecked under the lock, because another thread may have filled the entry after the
			// caller saw it empty.
			if (entry.size() > 0)
				return true;
			// A failed load returns false, and callers then report the project as having no flows.
			Project project = getProject(entry.getProjectId(), true, compilingProjects);			
			if (project == null)
				return false;
			
			int cnt = project.getFlowCount();
			for(int i = 0; i < cnt; i++){
				entry.add(project.getFlowInfo(i));
			}			
			return true;
		}
	}
	
	/**
	 * Called under the lock after each registry change, with the owner whose projects should be
	 * persisted.
	 */
	abstract protected void doSave(String ownerName);
	
	//---------------------------------------------------------------------------------------------
	// inner classes
	//---------------------------------------------------------------------------------------------
	
	/**
     * 파일명 관계 조회용 Map 구현 클래스
     */
    protected static class FileNameMap {
    	
		/**
		 * Keys have the form owner + "/" + filename and map to the registered ProjectId.
		 */
		private Map<String,ProjectId> _map = new HashMap<>();
        
		private String getKey(ProjectId id){
			String owner = id.getOwnerName();
			String filename = id.getFileName();
			return owner + "/" + filename;
		}

        public ProjectId get(String username, String filename) {
        	String key = username + "/" + filename;        	
			return _map.get(key);
        }

        public ProjectId get(ProjectId id) {
        	return _map.get(getKey(id));
        }

        public void put(ProjectId id) {
        	_map.put(getKey(id), id);
        }

        public void remove(ProjectId id) {
        	_map.remove(getKey(id));
        }
    }
    
    /**
     * 개별 프로젝트 정보를 담는 Entry 객체 (FlowInfo의 리스트)
     */
    protected static class ProjectEntry extends ArrayList<FlowInfo> {

		/**
		 * The list holds the project's FlowInfos in flow order, together with the id the project
		 * is registered under and its registration time.
		 */
		private static final long serialVersionUID = -9069192549851664698L;

		private ProjectId _id = null;
    	private Date _registedTime = null;

        public ProjectEntry(ProjectId id) {
            _id = id;
        }

        public ProjectId getProjectId() {
            return _id;
        }

        public void setProjectId(ProjectId id) {
            _id = id;
        }

        public Date getRegistedTime() {
            return _registedTime;
        }

        public void setRegistedTime(Date date) {
            _registedTime = date;
        }	
        
        public boolean containsName(String name){
        	for(int i = 0; i < size(); i++){
        		FlowInfo info = get(i);
        		if (info.getName().equals(name)){
        			return true;
        		}
        	}
        	return false;
        }
        
        /**
         * Returns the first index whose flow name matches exactly, or -1 if none matches.
         */
        public int indexOfName(String name){
        	for(int i = 0; i < size(); i++){
        		FlowInfo info = get(i);
        		if (info.getName().equals(name)){
        			return i;
        		}        		
        	}
        	return -1;
        }              
    }

    @Override
    public Object getLockObject() {
    	// Returns the static engine lock, so outside code can serialize with the registry's
    	// changes.
    	return _lockObject;
    }
}
