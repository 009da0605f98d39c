package com.pelvonia.asteria.flowengine2.soap;

import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.FlowInfo;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.flow.XFPInfo;
import com.pelvonia.asteria.flowengine2.repository.ProjectStatus;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.storage.ProjectManager;
import com.pelvonia.asteria.flowengine2.storage.StorageManager;
import com.pelvonia.asteria.repository.FileStatus;
import com.pelvonia.asteria.repository.RepositoryException;
import com.pelvonia.asteria.repository.RepositoryUtil;
import com.pelvonia.asteria.repository.client.RepositoryClient;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 설계 도구에서 형상관리 시스템을 이용한 워크플로 작업과 관련된 기능을 제공한다.
 * 
 * @see com.pelvonia.asteria.flowengine2.soap.FlowClientInterface
 */
public class FlowRepositoryInterface extends FlowClientInterface {
	/**
	 * Session attribute key for this session's RepositoryClient. Every method here reads it
	 * through getRepositoryClient, so it must be set in the session first or the call fails with
	 * 2106.
	 */
	private static final String REPOSITORY_CLIENT_KEY = "##REPOSITORY_CLIENT##";
	
	
	/***********************************************************
	 * 이 클래스내에서 사용할 메쏘드 
	 ***********************************************************/
	
	private static RepositoryClient getRepositoryClient(String sessionid) throws CommunicationException, RepositoryException {
		FlowSession session = getSession(sessionid);
		// Throws RepositoryException 2106 when the session holds no client, so repository work
		// stops before any file is touched.
		RepositoryClient client = (RepositoryClient) session.get(REPOSITORY_CLIENT_KEY);
		if (client==null) {
			throw new RepositoryException(2106);
		}
		return client;
	}
	
	/**
	 * 워크플로 프로젝트의 파일명을 가져온다. 
	 */
	private static String getXFPName(String sessionid, String project) throws CommunicationException, EngineException {
		try {
			String ret;
			// The login user's project is tried first, then the repository master user's. The
			// first non-null file name wins, and if both are null the call fails with 2126.
			// Repository and client exceptions are rethrown as CommunicationException that keeps
			// only the message.
			ret = getXFPName(getLoginUser(sessionid), project);
			if (ret==null) {
				ret = getXFPName(getRepositoryClient(sessionid).getMasterUser(), project);
			}
			if (ret==null) {
				throw new EngineException(2126, project);
			}
			return ret;
		} catch (RepositoryException e) {
			throw new CommunicationException(e.getMessage());
		} catch (AsteriaClientException e) {
			throw new CommunicationException(e.getMessage());
		}
	}
	
	/**
	 * Returns null when the project manager resolves no true project id for this owner and project
	 * name.
	 */
	private static String getXFPName(User user, String project) {
		ProjectId id = new ProjectId(user.getCanonicalName(), project);
		ProjectManager pm = FlowEngine.getProjectManager();
		id = pm.getTrueProjectId(id);
		return id==null ? null : id.getFileName();		
	}
	
	/**
	 * 프로젝트 파일명에 해당하는 디렉토리 명을 가져온다.
	 * 이 워크플로 프로젝트 관련 파일들을 저장하는 디렉토리는 _xpj/<확장자를 뺀 xfp 파일명> 이다.
	 * 
	 * @param xfpname 프로젝트 파일명
	 */
	private static String getDirectory(String xfpname) {
		StringBuilder buf = new StringBuilder(64);
		buf.append("_xpj").append(File.separator);
		// Everything from the last '.' on is dropped, so xfpname must contain a dot. Example:
		// "a.b.xfp" gives "_xpj" + separator + "a.b".
		buf.append(xfpname.substring(0, xfpname.lastIndexOf('.')));		
		return buf.toString();
	}	
	
	
	/***********************************************************
	 * 설계도구에서 사용하는 메쏘드 
	 ***********************************************************/	
	
	/**
	 * 워크플로 프로젝트 전체를 checkout 한다.
	 * 
	 * 프로젝트 디렉토리의 xfp 파일을 체크아웃한 뒤, 같은 디렉토리에서 
	 * 아직 체크아웃되지 않은 워크플로 파일들을 체크아웃한다. 
	 * 다른 사용자가 이미 체크아웃 중이면 체크아웃을 거부한다.
	 */
	public static synchronized ProjectStatus checkoutProject(String sessionid, String project, boolean bCopy) 
	throws CommunicationException, EngineException, RepositoryException, AsteriaClientException {
		// Synchronized on the class, so all synchronized methods here run one at a time across
		// every session.
		try {
			debug(EVENT_SESSION, 203, "checkoutProject");
			RepositoryClient client = getRepositoryClient(sessionid);
			String xfpname = getXFPName(sessionid, project);
			String dir = getDirectory(xfpname);
			
			//checkout 중인 사용자 체크
			FileStatus[] files = client.getDirectoryStatus(dir);
			// An empty listing fails with 2001 before anything is checked out.
			if (files.length==0) {
				throw new RepositoryException(2001, project);
			}
			// First pass: any file in status 2 aborts before any checkout and reports that file's
			// checkout user.
			for (int i=0; i<files.length; i++) {
				int cs = files[i].getCheckoutStatus();
				if (cs==2) {
					throw new RepositoryException(2003, project, files[i].getCheckoutUserName());
				}
			}
			
			// The .xfp is checked out first, without a copy. Any status other than 1 afterwards
			// aborts and reports its checkout user.
			FileStatus ps = client.checkout(dir+File.separator+ xfpname, false);
			//xfp 파일의 체크아웃에 실패하면..
			if (ps.getCheckoutStatus()!=1) {
				throw new RepositoryException(2003, project, ps.getCheckoutUserName());
			}
			
			try {
				// The directory is listed again after the .xfp checkout, so a status-2 file that
				// appeared in between is still caught. On that failure the .xfp checkout is
				// cancelled before rethrowing. This fresh listing is the one the flow loop below
				// uses.
				files = client.getDirectoryStatus(dir);
				for (int i=0; i<files.length; i++) {
					int cs = files[i].getCheckoutStatus();
					if (cs==2) {
						throw new RepositoryException(2003, project, files[i].getCheckoutUserName());
					}
				}
			} catch (RepositoryException e) {
				client.cancelCheckout(ps.getRelativePath());
				throw e;
			}
			
			// With bCopy, the latest .xfp is fetched only when its update status is not 1.
			if (bCopy && ps.getUpdateStatus()!=1) {
				//최신 상태가 아니면 최신 파일을 가져온다.
				client.getLatest(ps.getRelativePath());
			}
			
			//각각의 파일의 체크아웃 상태에 따라서...
			FileStatus[] flows = new FileStatus[files.length-1];
			// flows has one slot fewer than the listing, on the rule that the directory holds
			// exactly one .xfp, which the loop skips.
			int index = 0;
			for (int i=0; i<files.length; i++) {
				if (files[i].getRelativePath().endsWith(".xfp")) continue;
				
				// Status 1 is kept as listed. Status 3 is checked out now and replaced by the
				// returned status. Any other status passes through unchanged.
				if (files[i].getCheckoutStatus()==1) {
					flows[index++] = files[i];
					continue;
				} else 
				if (files[i].getCheckoutStatus()==3) {
					flows[index++] = client.checkout(files[i].getRelativePath());
				} else {
					flows[index++] = files[i];
				}
			}
			
			return new ProjectStatus(project, ps, flows);
		} catch (EngineException e) {
			log.debug(e);
			throw e;
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (RepositoryException e) {
			log.debug(e);
			throw e;
		} catch (AsteriaClientException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			// Declared exception types above are logged at debug and rethrown unchanged. Any other
			// throwable is logged as an error and wrapped as EngineException 2003. Every public
			// method here follows this pattern.
			log.error(t);
			throw new EngineException(2003, t);
		}
	}
	
	/**
	 * 워크플로 프로젝트 전체를 checkin 한다. 
	 * 
	 * 파일 시스템의 워크플로 프로젝트 파일 기준으로 동일한 경로에 있는 
	 * 워크플로 파일들 중 형상관리시스템에서 체크아웃된 상태인 파일들을 
	 * 다시 체크인한다. 
	 * 모든 플로들을 체크인하면 _xpj 하위 프로젝트 디렉토리의 
	 * xfp 파일을 체크인한다. 
	 */
	public static synchronized ProjectStatus checkinProject(String sessionid, String project) 
	throws CommunicationException, EngineException, RepositoryException, AsteriaClientException {
		try {
			debug(EVENT_SESSION, 203, "checkinProject");
			User user = getLoginUser(sessionid);
			String xfpname = getXFPName(sessionid, project);
			String dir = getDirectory(xfpname);
			
			//현재 파일 시스템의 체크인할 파일 리스트를 읽어낸다.
			ProjectManager pm = FlowEngine.getProjectManager();
			ProjectId id = new ProjectId(user.getCanonicalName(), project);
			// Only .flow files under the project directory in the login user's home are
			// considered. The .xfp is checked in separately, after all flows.
			File[] localList = new File(user.getHomeDirectory(), dir).listFiles(new FlowFileFilter());
			
			//리포지토리의 flow 파일들의 현재 상태를 가져온다.
			RepositoryClient client = getRepositoryClient(sessionid);
			FileStatus[] repositoryList = client.getDirectoryStatus(dir);
			
			ArrayList ret = new ArrayList();			
			// The repository entry with the same name decides each local flow. Status 1 is checked
			// in, status 4 or no match is added, and any other status is left as is.
			for (int i=0; i<localList.length; i++) {
				String filename = localList[i].getName();
				boolean bCheckin=false;
				boolean bAdd=true;
				for (int j=0; j<repositoryList.length; j++) {
					if (repositoryList[j]==null) continue;
					if (repositoryList[j].getName().equals(filename)) {
						//이 조건에서는 체크아웃 상태라면 당근 체크인해야 한다.
						if (repositoryList[j].getCheckoutStatus()!=4) {
							bAdd=false;
						}
						if (repositoryList[j].getCheckoutStatus()==1) { 
							bCheckin=true;
						}
						//처리한 항목은 아래의 삭제 대상에서 제외한다.
						repositoryList[j] = null;
						break;
					}
				}
				if (bCheckin) {
					ret.add(client.checkin(dir+File.separator+ filename));
				} else 
				if (bAdd) {
					ret.add(client.addFile(dir+File.separator+ filename));
				}				
			}
			
			//로컬에 없는 파일들은 리포지토리에서도 삭제한다.
			for (int i=0; i<repositoryList.length; i++) {
				// Entries still non-null had no local .flow file and are removed from the
				// repository, except the project's own .xfp.
				if (repositoryList[i]!=null) {
					if (repositoryList[i].getName().equals(xfpname)) continue;
					client.removeFile(repositoryList[i].getRelativePath());
				}
			}

			//플로 체크인이 완료되었다면 해당 프로젝트의 
			//캐쉬를 지워준다. 
			FlowEngine.getProjectCache().remove(
					new ProjectId(client.getMasterUser().getCanonicalName(), project));			

			//xfp 파일을 checkin
			FileStatus ps = client.checkin(dir+File.separator+ xfpname);
			
			// By this point the project cache entry under the master user's name has been dropped
			// and the .xfp checked in last. The returned flows hold only checked-in or added
			// files, not removed ones.
			FileStatus[] flows = new FileStatus[ret.size()];
			return new ProjectStatus(project, ps, (FileStatus[])ret.toArray(flows));
		} catch (EngineException e) {
			log.debug(e);
			throw e;
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (RepositoryException e) {
			log.debug(e);
			throw e;
		} catch (AsteriaClientException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}		
	}
	
	/**
	 * Builds the repository path of a flow. Example: project file "sales.xfp" and flow id "f1"
	 * give "_xpj/sales/f1.flow" with '/' as separator. The flow is looked up under the login
	 * user's project id, and an unknown flow fails with 2127 and "<id>.<flowname>".
	 */
	private static String getFlowFileName(String sessionid, String project, String flowname) throws CommunicationException, EngineException {
		try {
			ProjectManager pm = FlowEngine.getProjectManager();
			ProjectId id = new ProjectId(getLoginUser(sessionid).getCanonicalName(), project);
			FlowInfo info = pm.getFlowInfo(id, flowname);
			if (info==null) {
				//플로 정보를 찾을 수 없음.
				throw new EngineException(2127, id + "." + flowname);
			}
			
			String xfpname = getXFPName(sessionid, project);
			return getDirectory(xfpname) + File.separator + 
				info.getId() + ".flow"; 
		} catch (EngineException e) {
			log.debug(e);
			throw e;
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}
	}
	
	/**
	 * 워크플로 파일을 checkout 한다. 
	 * 
	 * 파라미터로 요청 온 플로 이름, 프로젝트 정보 등을 이용해서
	 * 리포지토리의 flow 파일 위치를 알아낸다. 해당 파일에 대해서 체크아웃을 
	 * 수행한다.
	 *  
	 * @param sessionid 설계도구 세션의 아이디
	 * @param project 체크아웃할 프로젝트 이름
	 * @param flowname 프로젝트내의 플로 이름
	 * @param bCopy 복사본 생성을 시도하면 true, 복사본 생성 시도하지 않으면 false.
	 * @return 체크아웃한 파일의 상태
	 * @throws CommunicationException 통신중에 오류 발생시
	 */
	public static synchronized FileStatus checkoutFlow(String sessionid, String project, String flowname, boolean bCopy)
	throws CommunicationException, EngineException, RepositoryException, AsteriaClientException {
		try {
			debug(EVENT_SESSION, 203, "checkoutFlow");
			String filename = getFlowFileName(sessionid, project, flowname);
			RepositoryClient client = getRepositoryClient(sessionid);
			return client.checkout(filename, bCopy);
		} catch (EngineException e) {
			log.debug(e);
			throw e;
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (RepositoryException e) {
			log.debug(e);
			throw e;
		} catch (AsteriaClientException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}
	}
	
	/**
	 * 워크플로 파일을 checkin 한다.
	 * 
	 * 파라미터로 요청 온 플로 이름, 프로젝트 정보 등을 이용해서
	 * 리포지토리의 flow 파일 위치를 알아낸다. 해당 파일에 대해서 체크인을 
	 * 시도한다.
	 * 
	 * @param sessionid 설계도구 세션의 아이디
	 * @param project 체크인할 프로젝트 이름
	 * @param flowname 프로젝트내의 플로 이름
	 * @return 체크인한 파일의 상태
	 * @throws CommunicationException 통신중에 오류 발생시
	 */	
	public static synchronized FileStatus checkinFlow(String sessionid, String project, String flowname)
	throws CommunicationException, EngineException, RepositoryException, AsteriaClientException {
		try {
			debug(EVENT_SESSION, 203, "checkinFlow");
			String filename = getFlowFileName(sessionid, project, flowname);
			RepositoryClient client = getRepositoryClient(sessionid);
			return client.checkin(filename);
		} catch (EngineException e) {
			log.debug(e);
			throw e;
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (RepositoryException e) {
			log.debug(e);
			throw e;
		} catch (AsteriaClientException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}		
	}

	/**
	 * 워크플로 프로젝트에 대한 체크아웃을 취소한다. 
	 * 
	 * @param bReplace 로컬 사본으로 복원하려면 true
	 */	
	public static synchronized ProjectStatus cancelCheckoutProject(String sessionid, String project, boolean bReplace) 
	throws CommunicationException, EngineException, RepositoryException, AsteriaClientException {
		try {
			debug(EVENT_SESSION, 203, "cancelCheckoutProject");
			User user = getLoginUser(sessionid);
			String xfpname = getXFPName(sessionid, project);
			String dir = getDirectory(xfpname);
			RepositoryClient client = getRepositoryClient(sessionid);
			FileStatus[] list = client.getDirectoryStatus(dir);
			
			FileStatus ps = null;
			// Uses the same one-.xfp sizing. Only status-1 flows fill slots, so the remaining
			// slots stay null.
			FileStatus[] flows = new FileStatus[list.length-1];
			int index = 0;
			boolean bDelete = false;
			for (int i=0; i<list.length; i++) {
				// With bReplace, each status-4 entry has its local file deleted from the login
				// user's home and is otherwise skipped.
				if (bReplace && list[i].getCheckoutStatus()==4) {
					new File(user.getHomeDirectory(), list[i].getRelativePath()).delete();
					bDelete = true;
					continue;
				}
				
				//local 파일로 복원해야..
				if (list[i].getCheckoutStatus()==1) {
					// Only status-1 entries are cancelled. ps stays null when the .xfp was not in
					// status 1.
					if (list[i].getName().endsWith(".xfp")) {
						ps = client.cancelCheckout(list[i].getRelativePath(), bReplace);
					} else {
						flows[index++] = client.cancelCheckout(list[i].getRelativePath(), bReplace);
					}
				}
			}
			// Runs only when a local file was deleted above. Any failure here is swallowed, so the
			// cancel result is still returned.
			if (bDelete) {
				//삭제된 파일이 있으면 프로젝트를 다시 등록한다.
				try {
					FlowDeployInterface.regist(sessionid, FlowDeployInterface.getXFP(sessionid, xfpname));
				} catch (Exception e) {
					//재등록 실패는 무시한다.
				}
			}
			return new ProjectStatus(project, ps, flows);
		} catch (EngineException e) {
			log.debug(e);
			throw e;
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (RepositoryException e) {
			log.debug(e);
			throw e;
		} catch (AsteriaClientException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}		
	}
	
	/**
	 * 워크플로 플로에 대한 체크아웃을 취소한다.
	 * 
	 * @param bReplace false이면 로컬 사본에서 복원하지 않는다. 
	 */
	public static synchronized FileStatus cancelCheckoutFlow(String sessionid, String project, String flowname, boolean bReplace) 
	throws CommunicationException, EngineException, RepositoryException, AsteriaClientException {
		try {
			debug(EVENT_SESSION, 203, "cancelCheckoutFlow");
			String filename = getFlowFileName(sessionid, project, flowname);
			RepositoryClient client = getRepositoryClient(sessionid);
			return client.cancelCheckout(filename, bReplace);
		} catch (EngineException e) {
			log.debug(e);
			throw e;
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (RepositoryException e) {
			log.debug(e);
			throw e;
		} catch (AsteriaClientException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}		
	}
	
	/**
	 * 워크플로 프로젝트를 형상관리 시스템에 추가한다.
	 *  
	 * @param sessionid 설계도구 세션의 아이디
	 * @param project 추가할 프로젝트 이름
	 * @return 추가된 프로젝트의 상태
	 * @throws CommunicationException 통신중에 오류 발생시
	 */
	public static synchronized ProjectStatus addProject(String sessionid, String project) 
	throws CommunicationException, AsteriaClientException, EngineException, RepositoryException {

		try {
			debug(EVENT_SESSION, 203, "addProject");			
			User user = getLoginUser(sessionid);
			RepositoryClient client = getRepositoryClient(sessionid);
					
			String xfpname = getXFPName(sessionid, project);
			String dir = getDirectory(xfpname);
			// The .xfp is added before the flows, one file at a time. An exception partway leaves
			// the earlier files added.
			FileStatus ps = client.addFile(dir+File.separator+ xfpname);
			
			File f = new File(user.getHomeDirectory(), dir);
			// The flow list comes from the login user's local project directory, .flow files only.
			String[] files = f.list(new FlowFileFilter());
			FileStatus[] flows = new FileStatus[files.length];
			for (int i=0; i<files.length; i++) {
				flows[i] = client.addFile(dir+File.separator+ files[i]);
			}

			//관리 등록이 완료 되었으면 프로젝트 메니저에서도 등록
			User ruser = RepositoryUtil.getWorkgroupRepositoryMaster(user);
			// Registers the project under the workgroup repository master with this file name.
			// With no master, only the repository add takes effect.
			if (ruser!=null) {
				ProjectId id = new ProjectId(ruser.getCanonicalName(), project);
				id.setFileName(xfpname);
				FlowEngine.getProjectManager().regist(id);							
			}

			return new ProjectStatus(project, ps, flows);
		} catch (EngineException e) {
			log.debug(e);
			throw e;
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (RepositoryException e) {
			log.debug(e);
			throw e;
		} catch (AsteriaClientException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}				
	}
	
	/**
	 * 워크플로 프로젝트를 형상관리 시스템에서 삭제한다. 
	 * 
	 * @param sessionid 설계도구 세션의 아이디
	 * @param project 삭제할 프로젝트 이름
	 * @return 삭제된 프로젝트의 상태
	 * @throws CommunicationException 통신중에 오류 발생시
	 */	
	public static synchronized ProjectStatus removeProject(String sessionid, String project) 
	throws CommunicationException, AsteriaClientException, EngineException, RepositoryException {
		try {
			debug(EVENT_SESSION, 203, "removeProject");			
			User user = getLoginUser(sessionid);
			String xfpname = getXFPName(sessionid, project);
			String dir = getDirectory(xfpname);
			RepositoryClient client = getRepositoryClient(sessionid);
			FileStatus list[] = client.getDirectoryStatus(dir);
			// An empty listing fails with 2001 and the .xfp name.
			if (list.length==0) {
				throw new RepositoryException(2001, xfpname);
			}
			
			FileStatus ps=null;
			// Uses the same one-.xfp sizing.
			FileStatus[] flows = new FileStatus[list.length-1];
			int index = 0;
			for (int i=0; i<list.length; i++) {
				if (list[i].getName().endsWith(".xfp")) {
					ps =  client.removeFile(list[i].getRelativePath());
				} else {
					flows[index++] = client.removeFile(list[i].getRelativePath());
				}
			}
			// With a master user, the project is removed from the project manager and the master's
			// local project directory is deleted recursively. The login user's local copy is left
			// in place.
			User ruser = RepositoryUtil.getWorkgroupRepositoryMaster(user);
			if (ruser!=null) {
				//프로젝트 매니저에서도 제거한다.
				ProjectId id = new ProjectId(ruser.getCanonicalName(), project);
				id.setFileName(xfpname);
				FlowEngine.getProjectManager().remove(id);	
			}
			//마스터 사용자 공간의 로컬 프로젝트 디렉토리를 삭제한다.
			if (ruser!=null) {
				FileUtil.deleteRecursive(new File(ruser.getHomeDirectory(), dir));
			}
			return new ProjectStatus(project, ps, flows);
		} catch (EngineException e) {
			log.debug(e);
			throw e;
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (RepositoryException e) {
			log.debug(e);
			throw e;
		} catch (AsteriaClientException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}				
	}
	
	/**
	 * 형상관리 시스템의 프로젝트 파일을 복사한다.
	 * 
	 * @param bOverwrite true면 체크아웃 상태의 워킹카피같은
	 * 					로컬 파일을 덮어쓴다.
	 */
	public static ProjectStatus getLatestProject(String sessionid, String project, boolean bOverwrite) 
	throws CommunicationException, AsteriaClientException, EngineException, RepositoryException {
		// Not synchronized, unlike the checkout and checkin methods.
		try {
			debug(EVENT_SESSION, 203, "getLatestProject");			
			
			String xfpname = getXFPName(sessionid, project);
			String dir = getDirectory(xfpname);
			RepositoryClient client = getRepositoryClient(sessionid);
			FileStatus list[] = client.getDirectoryStatus(dir);
			if (list.length==0) {
				throw new RepositoryException(2001, xfpname);
			}
			
			FileStatus ps=null;
			// Uses the same one-.xfp sizing. bOverwrite is passed to every getLatest call.
			FileStatus[] flows = new FileStatus[list.length-1];
			int index = 0;
			for (int i=0; i<list.length; i++) {
				if (list[i].getName().endsWith(".xfp")) {
					ps =  client.getLatest(list[i].getRelativePath(), bOverwrite);
				} else {
					flows[index++] = client.getLatest(list[i].getRelativePath(), bOverwrite);
				}
			}
			return new ProjectStatus(project, ps, flows);
		} catch (EngineException e) {
			log.debug(e);
			throw e;
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (RepositoryException e) {
			log.debug(e);
			throw e;
		} catch (AsteriaClientException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}				
	}
	
	/**
	 * 형상관리 시스템의 단일 파일을 복사한다. 
	 * 
	 * @param bOverwrite true면 체크아웃 상태의 워킹카피같은
	 * 					로컬 파일을 덮어쓴다.
	 */	
	public static FileStatus getLatestFlow(String sessionid, String project, String flowname, boolean bOverwrite) 
	throws CommunicationException, AsteriaClientException, EngineException, RepositoryException {
		try {
			debug(EVENT_SESSION, 203, "getLatestFlow");
			String filename = getFlowFileName(sessionid, project, flowname);
			RepositoryClient client = getRepositoryClient(sessionid);
			return client.getLatest(filename, bOverwrite);
		} catch (EngineException e) {
			log.debug(e);
			throw e;
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (RepositoryException e) {
			log.debug(e);
			throw e;
		} catch (AsteriaClientException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}				
	}
	
	
	/**
	 * 워크플로 프로젝트 리스트를 가져온다.
	 * _xpj 디렉토리 하위의 디렉토리들을 검색해서, 디렉토리와 이름이
	 * 동일한 프로젝트 파일을 찾아 그 파일들의 정보를 반환한다. 
	 * 
	 * 로그인 사용자의 설계 공간에 리포지토리에 없는 프로젝트 파일이 
	 * 있다면 이 파일들의 정보도 추가한다.
	 */
	public static ProjectStatus[] getProjectList(String sessionid) 
	throws CommunicationException, IOException, RepositoryException, EngineException {
		try {
			debug(EVENT_SESSION, 203, "getProjectList");
			RepositoryClient client = getRepositoryClient(sessionid);
			User master = client.getMasterUser();
			User user = getLoginUser(sessionid);
			ProjectManager pm = FlowEngine.getProjectManager();
			StorageManager sm = pm.getStorageManager(user);
			
			FileStatus[] files = client.getDirectoryStatus("_xpj");
			
			ArrayList list = new ArrayList();
			
			//1. 리포지토리에 있는 프로젝트를 찾아낸다.
			for (int i=0; i<files.length; i++) {
				// Only status-5 entries under "_xpj" are probed, each for "<entry name>.xfp"
				// inside it. Example: entry "sales" probes "sales.xfp". An entry is listed only if
				// that file exists in the repository, named as the master user's project.
				if (files[i].getCheckoutStatus()==5) {
					FileStatus fs = client.getFileStatus(files[i].getRelativePath(), files[i].getName()+".xfp");
					//리포지토리에 존재하는 프로젝트만 리스트에 추가한다.	
					if (fs.isRepositoryExists()) {
						list.add(new ProjectStatus(pm.getProjectName(master, fs.getName()), fs));
					}					
				}
			}
			
			//2. 리포지토리 목록에 없는 로컬 프로젝트를 
			//로그인 사용자 기준의 프로젝트 이름으로 추가한다.
			XFPInfo[] xfps = sm.getXFPList();			
			// Local .xfp files whose name matches no listed entry are added under the login user's
			// project name. A match keeps the repository entry.
			for (int i=0; i<xfps.length; i++) {
				ProjectStatus ps = getRepositoryStatus(list, xfps[i]);
				if (ps==null) {
					list.add(new ProjectStatus(pm.getProjectName(user, xfps[i].getFileName()), xfps[i].getFileName()));
				}
			}			
						
			ProjectStatus[] ret = new ProjectStatus[list.size()];
			return (ProjectStatus[])list.toArray(ret);
		} catch (IOException e) {
			log.debug(e);
			throw e;
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (RepositoryException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}
	}
	
	/**
	 * Returns the first entry with the same file name, or null. This is a linear scan, so
	 * getProjectList does listed × local comparisons.
	 */
	private static ProjectStatus getRepositoryStatus(List list, XFPInfo info) {
		for (int i=0; i<list.size(); i++) {
			ProjectStatus ps = (ProjectStatus)list.get(i);
			if (ps.getFileName().equals(info.getFileName())) {
				return ps;
			}
		}
		return null;
	}
	
	/**
	 * 형상관리 시스템의 프로젝트의 현재 상태를 가져온다.
	 * 
	 * _xpj 디렉토리 하위의 프로젝트 디렉토리에 있는 파일들중에서
	 * xfp 파일과 그렇지 않은 파일들을 나눈다. xfp파일은 ProjectStatus에 
	 * 그리고 나머지는 모두 FileStatus[] 에 저장한다. 
	 */
	public static ProjectStatus getProjectStatus(String sessionid, String project) 
	throws CommunicationException, EngineException, AsteriaClientException, RepositoryException {
		try {
			debug(EVENT_SESSION, 203, "getProjectStatus");
			String xfpname = getXFPName(sessionid, project);
			RepositoryClient client = getRepositoryClient(sessionid);
			
			String dir = getDirectory(xfpname);
			FileStatus[] files = client.getDirectoryStatus(dir);
			FileStatus ps = null;
			ArrayList list = new ArrayList(files.length);
			
			for (int i=0; i<files.length; i++) {
				// The .xfp is found by relative path suffix, and if several match the last one
				// wins. With none, its status is fetched directly by path.
				if (files[i].getRelativePath().endsWith(".xfp")) {
					ps = files[i];
				} else {
					list.add(files[i]);
				}
			}
			if (ps==null) {
				ps = client.getFileStatus(dir+File.separator+xfpname);
			}
			
			FileStatus[] flows = new FileStatus[list.size()];
			flows = (FileStatus[])list.toArray(flows);
			return new ProjectStatus(project, ps, flows);
		} catch (EngineException e) {
			log.debug(e);
			throw e;
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (RepositoryException e) {
			log.debug(e);
			throw e;
		} catch (AsteriaClientException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}				
	}	

	/**
	 * The project name comes from the last path segment, resolved for the login user.
	 */
	public static ProjectStatus getProjectStatusByPath(String sessionid, String relativePath) 
	throws CommunicationException, EngineException, AsteriaClientException, RepositoryException {
		try {
			debug(EVENT_SESSION, 203, "getProjectStatusByPath");
			RepositoryClient client = getRepositoryClient(sessionid);
			FileStatus status = client.getFileStatus(relativePath);
			User user = getLoginUser(sessionid);
			ProjectManager pm = FlowEngine.getProjectManager();			
			return new ProjectStatus(pm.getProjectName(user, new File(relativePath).getName()) ,status);
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (RepositoryException e) {
			log.debug(e);
			throw e;
		} catch (AsteriaClientException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}		
	}
	/**
	 * 형상관리 시스템의 프로젝트에 포함된 플로 파일의 현재 상태를 가져온다. 
	 */
	public static FileStatus getFlowStatus(String sessionid, String project, String flowname) 
	throws CommunicationException, EngineException, AsteriaClientException, RepositoryException {
		try {
			debug(EVENT_SESSION, 203, "getFlowStatus");
			String filename = getFlowFileName(sessionid, project, flowname);
			RepositoryClient client = getRepositoryClient(sessionid);
			return client.getFileStatus(filename);
		} catch (EngineException e) {
			log.debug(e);
			throw e;
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (RepositoryException e) {
			log.debug(e);
			throw e;
		} catch (AsteriaClientException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}				
	}
	
	/** 프로젝트 디렉토리에서 flow 파일만 골라내기 위한 filter */
	private static class FlowFileFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			// The suffix match is case-sensitive, so "x.FLOW" is not accepted.
			return name.endsWith(".flow");
		}
	}
}
