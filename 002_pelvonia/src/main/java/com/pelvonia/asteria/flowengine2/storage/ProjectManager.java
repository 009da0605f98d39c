package com.pelvonia.asteria.flowengine2.storage;

import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.FlowInfo;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.security.aac.User;

import java.util.Set;

import org.w3c.dom.Document;

/**
 * 프로젝트를 관리하고 생성, 조회, 변경, 삭제 기능을 제공하는 ProjectManager<br>
 */
public interface ProjectManager
{
	/** ProjectManager의 초기화 작업을 수행한다. */
	public void init();
	
	
	/** ProjectManager를 종료한다. */
	public void term();
	
	
	/**
	 * Declared without checked exceptions, so storage failures are not reported through this
	 * signature.
	 */
	public void saveProjectMap();


	/**
	 * 해당 프로젝트가 존재하는지 여부를 반환한다.
	 * 
	 * @param id
	 * @return	존재하면 true 아니면 false
	 */
	public boolean exists(ProjectId id);


	/**
	 * 해당 프로젝트의 flow가 존재하는지 여부를 반환한다.
	 * 
	 * @param id
	 * @param flowName
	 * @return	존재하면 true 아니면 false
	 */
	public boolean exists(ProjectId id, String flowName);
	
	
	/**
	 * Same check as exists(id, flowName), carrying the set of project ids already visited during
	 * the current lookup.
	 */
	public boolean exists(ProjectId id, String flowName, Set<ProjectId> visited);


	/**
	 * 프로젝트를 반환한다. ProjectId에 지정된 cache 타입에 따라 캐시에 저장한다.
	 * 
	 * @param id	프로젝트 아이디
	 * @return	해당 프로젝트 아이디에 해당하는 프로젝트, 없는경우 null을 반환한다.
	 */
	public Project getProject(ProjectId id);


	/**
	 * 프로젝트를 반환한다. ProjectId에 지정된 cache 타입에 따라 캐시에 저장한다.
	 * 
	 * @param id	프로젝트 아이디
	 * @param isAll	모든정보 로딩
	 * @return	해당 프로젝트 아이디에 해당하는 프로젝트, 없는경우 null을 반환한다.
	 */
	public Project getProject(ProjectId id, boolean isAll);
	
	
	/**
	 * 프로젝트를 반환한다. ProjectId에 지정된 cache 타입에 따라 캐시에 저장한다.
	 * 
	 * @param id	프로젝트 아이디
	 * @param isAll	모든정보 로딩
	 * @param visited 방문한 프로젝트 ID 집합
	 * @return	해당 프로젝트 아이디에 해당하는 프로젝트, 없는경우 null을 반환한다.
	 */
	public Project getProject(ProjectId id, boolean isAll, Set<ProjectId> visited);


	/**
	 * 프로젝트를 반환한다. ProjectId에 지정된 cache 타입에 따라 캐시에 저장한다.
	 * 
	 * @param filename	프로젝트의 파일명
	 * @param ownername 사용자의 아이디 + '.' + 도메인
	 * @return	해당 프로젝트 아이디에 해당하는 프로젝트, 없는경우 null을 반환한다.
	 */
	public Project getProjectByFileName(String filename, String ownername);


	/**
	 * 프로젝트를 반환한다. ProjectId에 지정된 cache 타입에 따라 캐시에 저장한다.
	 * 
	 * @param id		프로젝트를 식벽하는 식별자
	 * @return	해당 프로젝트 아이디에 해당하는 프로젝트 문서, 없는경우 null을 반환한다.
	 */
	public Document getProjectDocument(ProjectId id);

	
	/**
	 * 프로젝트를 등록한다.
	 * 
	 * @param project	등록할 프로젝트
	 * @throws EngineException 
	 */
	public void regist(Project project) throws EngineException;


	/**
	 * 프로젝트를 ProjectId의 FileName에 지정된 문서를 읽어서 등록한다.<br>
	 * 
	 * @param id	프로젝트를 등록할 아이디
	 * @throws EngineException 
	 */
	public void regist(ProjectId id) throws EngineException;


	/**
	 * 프로젝트를 삭제한다.
	 * 
	 * @param id	삭제할 프로젝트 ID
	 */
	public boolean remove(ProjectId id);
	
	
	/**
	 * The boolean result is the only outcome reported, since no checked exception is declared.
	 */
	public boolean renameFlow(ProjectId id, String oldName, String newName);
	
	/**
	 * Same as renameFlow(id, oldName, newName), carrying the set of project ids already visited.
	 */
	public boolean renameFlow(ProjectId id, String oldName, String newName, Set<ProjectId> visited);


	/**
	 * 모든 프로젝트의 목록을 반환한다.<br>
	 * 결과문서의 구조는 다음과 같다.<br>
	 * <pre>
	 * &lt;Mappings&gt;
	 *   &lt;Project fileName=&quot;filename.xfp&quot; isCaching=&quot;true/false&quot; /&gt;
	 *   ...
	 * &lt;/Mappings&gt;
	 * </pre>
	 * 결과문서는 실시간으로 생성되지 않는다. 프로젝트의 등록/변경/삭제 시에만 갱신된다.
	 * 
	 * @return	조회된 DOM Document
	 */
	public Document getProjectMap();
	
	
	/**
	 * 사용자의 프로젝트 목록을 반환한다.<br>
	 * 결과문서의 구조는 다음과 같다.<br>
	 * <pre>
	 * &lt;Mappings&gt;
	 *   &lt;Project fileName=&quot;filename.xfp&quot; isCaching=&quot;true/false&quot; /&gt;
	 *   ...
	 * &lt;/Mappings&gt;
	 * </pre>
	 * 결과문서는 실시간으로 생성되지 않는다. 프로젝트의 등록/변경/삭제 시에만 갱신된다.
	 * 
	 * @param ownername 사용자의 아이디 + '.' + 도메인
	 * @return	조회된 DOM Document
	 */
	public Document getProjectMap(String ownername);

	
	/**
	 * 주어진 ProjectId와 일치하는 프로젝트 ID를 반환한다.<br>
	 * 이를 통해 프로젝트의 isCaching 정보를 얻을 수 있다.
	 * 
	 * @param id 일치하는 ProjectId
	 * @return	프로젝트 아이디
	 */
	public ProjectId getTrueProjectId(ProjectId id);


	/**
	 * 등록된 프로젝트의 ID 배열을 반환한다.
	 * 
	 * @return	등록된 프로젝트의 ID 배열
	 */
	public ProjectId[] getProjectList();


	/**
	 * 주어진 User의 프로젝트의 ID 배열을 반환한다.
	 * 
	 * @return	등록된 프로젝트의 ID 배열
	 */
	public ProjectId[] getProjectList(User user);


	/**
	 * 주어진 사용자 이름의 프로젝트의 ID 배열을 반환한다.
	 * 
	 * @return	등록된 프로젝트의 ID 배열
	 */
	public ProjectId[] getProjectList(String ownername);
	
	
	/**
	 * 프로젝트를 관리하는 저장소관리자에 접근한다.<br>
	 * 저장소를 직접 조작하지 말고 StorageManager 인터페이스를 사용하여야 한다.
	 *
     * @param user
     * @return
     */
	public StorageManager getStorageManager(User user);


	/**
	 * 지정한 프로젝트의 모든 Flow의 이름 배열을 반환한다.
	 * 
	 * @param id	플로우 이름을 구하려는 프로젝트의 ID
	 * @return	해당 프로젝트의 모든 Flow 이름 배열
	 */
	public String[] getFlowNameList(ProjectId id);
	
	
	/**
	 * Same as getFlowNameList(id), carrying the set of project ids already visited.
	 */
	public String[] getFlowNameList(ProjectId id, Set<ProjectId> visited);
	
	
	/**
	 * Returns information on every flow in the project, like getFlowNameList but with FlowInfo
	 * objects.
	 */
	public FlowInfo[] getFlowInfoList(ProjectId id);
	
	
	/**
	 * Same as getFlowInfoList(id), carrying the set of project ids already visited.
	 */
	public FlowInfo[] getFlowInfoList(ProjectId id, Set<ProjectId> visited);


	/**
	 * 지정한 프로젝트에서 지정한 Flow의 정보를 가져온다.
	 * 
	 * @return	해당 Flow의 정보
	 */
    public FlowInfo getFlowInfo(ProjectId id, String flowName);


	/**
	 * Same as getFlowInfo(id, flowName), carrying the set of project ids already visited.
	 */
	public FlowInfo getFlowInfo(ProjectId id, String flowName, Set<ProjectId> visited);


	/**
	 * ProjectId를 해당 유저가 식별할 수 있는 프로젝트명으로 변환한다.<br>
	 * 현재 로그인된 유저가 아닌 경우 소유자 정보를 포함하여 반환한다.
	 * 
	 * @param user		현재 로그인된 유저
	 * @param fileName	프로젝트의 파일명
	 */
	public String getProjectName(User user, String fileName);
	
	
	/**
	 * Looks up the flow for a trigger. There is a separate overload for TriggerObject.
	 */
	public Flow getFlow(Trigger trigger);
	
	
	public Flow getFlow(TriggerObject trigger);
	
	
	/**
	 * Returns nothing, so callers cannot tell from the result whether the change took effect.
	 */
	public void changeFileName(ProjectId id, String fileName);
	
	
	public void beginUpdates();
	
	
	public void endUpdates();
	
	
	/**
	 * Returns an object for callers to synchronize on when they coordinate with this manager.
	 */
	public Object getLockObject();
}
