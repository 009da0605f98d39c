/*
 * Exposes a flow engine's trigger operations as REST actions under the "trigger" controller:
 * listing the current user's triggers, enabling or disabling one by type and name, exporting the
 * user's triggers to an XML file, and importing a file that holds project and trigger maps. Each
 * action reads parameters from the ContentsContext, validates them, and calls the engine's
 * TriggerManager or ProjectManager. It then stores a SuccessResponse back into that context, or
 * throws a RestException carrying an error type. File names are resolved and checked against the
 * user's home directory by getFile before any read or write. Import locks the project manager and
 * then the trigger manager, wraps the work in beginUpdates/endUpdates, and gathers per-item
 * messages or exceptions that become the response details.
 */
package com.pelvonia.asteria.flowservice.rest.controller;

import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectCompiler;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowengine2.storage.ProjectManager;
import com.pelvonia.asteria.flowengine2.storage.StorageManager;
import com.pelvonia.asteria.flowengine2.trigger2.FTPTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerException;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerExporter;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerManager;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerSerializer;
import com.pelvonia.asteria.flowengine2.trigger2.URLTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.polling.POP3Action;
import com.pelvonia.asteria.flowengine2.trigger2.polling.QueueAction;
import com.pelvonia.asteria.flowservice.rest.Const.ErrorType;
import com.pelvonia.asteria.flowservice.rest.response.ResponseArray;
import com.pelvonia.asteria.flowservice.rest.response.ResponseMap;
import com.pelvonia.asteria.flowservice.rest.response.SuccessResponse;
import com.pelvonia.asteria.flowservice.rest.servlet.ContentsContext;
import com.pelvonia.asteria.flowservice.rest.servlet.RestException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 트리거에 관한 처리를 담당한다.
 */
public class TriggerController extends FlowServiceControllerBase {

	private static final String CONTROLLER_NAME = "trigger";
	/**
	 * Pseudo type meaning every trigger of the user; accepted by isValidTriggerType and used as
	 * the default for list's type parameter.
	 */
	private static final String TYPE_ALL = "all";	

	static {
		// Runs once at class load, so all five action names are registered for this controller
		// before any request can reach it.
		addSupportedMethod(CONTROLLER_NAME, "list", 1);
		addSupportedMethod(CONTROLLER_NAME, "enable", 2);
		addSupportedMethod(CONTROLLER_NAME, "disable", 2);
		addSupportedMethod(CONTROLLER_NAME, "export", 2);
		addSupportedMethod(CONTROLLER_NAME, "register", 2);
	}

	/** 트리거 리스트의 취득 */	
	public void list() throws RestException {

		// パラメータのチェック
		ContentsContext context = getContext();
		// A request without a type parameter falls back to "all" and returns every trigger of the
		// current user.
		String type = context.getParameter("type", TYPE_ALL);
		if (!isValidTriggerType(type)) {
			throw new RestException(ErrorType.ERROR_BAD_REQUEST, "Unsupported type. [" +type +"]");			
		}
		
		// 条件に合致したトリガを取得
		TriggerManager tm = getTriggerManager();
		Trigger[] triggers = null;
		// "all" goes through getUserTriggers, while any other accepted type filters by the type
		// string; both are scoped to the user's canonical name.
		if (type.equals(TYPE_ALL)) {
			triggers = tm.getUserTriggers(getUser().getCanonicalName());
		} else {
			triggers = tm.getTriggers(getUser().getCanonicalName(), type);
		}
		
		// レスポンスデータの作成
		ResponseMap data = new ResponseMap();
		ResponseArray triggerList = new ResponseArray();
		data.putResponseArray("trigger", triggerList);

		// Common fields are written first, then setTriggerInfo adds type-specific ones; it throws
		// for an unhandled type, which aborts the whole listing rather than skipping that trigger.
		for (Trigger trigger : triggers) {
			ResponseMap map = new ResponseMap();
			map.putString("type", trigger.getType());
			map.putString("name", trigger.getName());
			TriggerObject to = trigger.getTriggerObject();
			ProjectId projectId = to.getProjectId();
			// A trigger object without a project id yields a null "project" entry instead of
			// failing.
			map.putString("project", projectId == null ? null : projectId.toString());
			map.putString("flow", to.getFlowName());
			map.putString("owner", to.getOwnerName());
			map.putString("executeUser", trigger.getExecuteUserName());
			// Numeric modes 1 to 6 map to labels; any other value is reported as "unknown".
			map.putString("mode", getModeStr(trigger.getMode()));
			map.putBoolean("isEnabled", trigger.isEnabled());
			setTriggerInfo(map, trigger);

			triggerList.add(map);
		}

		getContext().setContents(new SuccessResponse(data));
		return;	
	}


	/** トリガのイネーブル */	
	public void enable() throws RestException {

		// パラメータのチェック
		ContentsContext context = getContext();
		String type = getRequiredParameter(context, "type");
		String name = getRequiredParameter(context, "name");
		// Type is validated only after both required parameters have been read, so a missing name
		// is reported before an unsupported type.
		if (!isValidTriggerType(type)) {
			throw new RestException(ErrorType.ERROR_BAD_REQUEST, "Unsupported type. [" +type +"]");			
		}
		
		try {
			// トリガの取得
			Trigger trigger = getTrigger(type, name);

			// トリガのイネーブル処理
			boolean ret = getTriggerManager().resume(trigger);
			// A false result from resume is reported as a server error; a TriggerException from
			// lookup or resume is also turned into a server error with its message.
			if (!ret) {
				throw new RestException(ErrorType.SERVER_ERROR, "Could not enable trigger.");			
			}
		} catch (TriggerException e) {
			throw new RestException(ErrorType.SERVER_ERROR, e.getMessage());
		}
		
		// レスポンスデータの作成
		context.setContents(new SuccessResponse(null));
		return;	
	}
	
	
	/** トリガのディセーブル */	
	public void disable() throws RestException {

		// パラメータのチェック
		ContentsContext context = getContext();
		String type = getRequiredParameter(context, "type");
		String name = getRequiredParameter(context, "name");
		if (!isValidTriggerType(type)) {
			throw new RestException(ErrorType.ERROR_BAD_REQUEST, "Unsupported type. [" +type +"]");			
		}
		
		try {
			// トリガの取得
			Trigger trigger = getTrigger(type, name);

			// トリガーのディセーブル処理
			boolean ret = getTriggerManager().pause(trigger);
			// Mirrors enable, but calls pause; a false result or TriggerException becomes a server
			// error.
			if (!ret) {
				throw new RestException(ErrorType.SERVER_ERROR, "Could not disable trigger.");			
			}
		} catch (TriggerException e) {
			throw new RestException(ErrorType.SERVER_ERROR, e.getMessage());
		}
		
		// レスポンスデータの作成
		context.setContents(new SuccessResponse(null));
		return;	
	}

	/** トリガのエクスポート */	
	public void export() throws RestException {

		// パラメータのチェック
		ContentsContext context = getContext();
		String fileName = getRequiredParameter(context, "fileName");
		// A name containing no dot anywhere gets ".xml" appended: "triggers" becomes
		// "triggers.xml", while "v1.0/out" is kept as is because the dot check covers the whole
		// path.
		if (fileName.indexOf('.') == -1) {
			fileName += ".xml";
		}
		// The target must resolve inside the user's home directory and must not be a directory; it
		// need not exist yet.
		File exportFile = getFile(fileName);

		try {
			// エクスポート処理
			TriggerExporter exporter = new TriggerExporter(getUser());
			Document doc = exporter.exportTriggers(null, 2);
			// The exporter is bound to the current user; the resulting DOM document is written to
			// the resolved file.
			DOMUtil.saveToFile(doc, exportFile, true);

			// レスポンスデータの作成
			ResponseMap data = new ResponseMap();
			// The canonical path is returned so the client learns where the file actually landed.
			data.putString("fileName", exportFile.getCanonicalPath());
			context.setContents(new SuccessResponse(data));	
		} catch (IOException e) {
			throw new RestException(ErrorType.SERVER_ERROR, e.getMessage());
		}
		
		return;	
	}

	/** トリガの同期 */	
	public void register() throws RestException {

		// パラメータのチェック
		ContentsContext context = getContext();
		String fileName = getRequiredParameter(context, "fileName");
		// All four flags default to false; replace wins over overwrite and enableAll wins over
		// disableAll, because the option helpers test them in that order.
		boolean isReplace = context.getBooleanParameter("replace", false);
		boolean isOverwrite = context.getBooleanParameter("overwrite", false);
		boolean isEnableAll = context.getBooleanParameter("enableAll", false);
		boolean isDisableAll = context.getBooleanParameter("disableAll", false);
		File importFile = getFile(fileName);
		int updateOption = getUpdateOption(isReplace, isOverwrite);
		int enableOption = getEnableOption(isEnableAll, isDisableAll);

		try {
			// 登録ファイルのロード
			Document doc = DOMUtil.newInstance().parse(importFile);
			Element root = doc.getDocumentElement();
	
			// 同期処理
			User user = getUser();
			int projectCnt = 0;
			int triggerCnt = 0;
			// Each list holds, in processing order, either a success message object or an
			// Exception for one item.
			List<Object> detailProjectList = new ArrayList<Object>();
			List<Object> detailTriggerList = new ArrayList<Object>();

			ProjectManager pm = FlowEngine.getProjectManager();
			TriggerManager tm = FlowEngine.getTriggerManager();
			// プロジェクトの排他処理
			synchronized (pm) {
				// トリガーの排他処理
				synchronized (tm) {
					// プロジェクトの更新開始処理
					pm.beginUpdates();
					// Both managers enter update mode inside the locks; the finally block ends
					// them in reverse order, trigger manager first, even when an import throws.
					tm.beginUpdates();
					try {
						// コンポーネントの分類処理
						for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
							// プロジェクトの同期処理
							if (DOMUtil.isQName(
									node,
									"http://www.pelvonia.com/asteria/flowengine/projectmap",
									"ProjectMap")) {
								projectCnt += importProjects((Element) node, user, detailProjectList, updateOption);
							// トリガーの同期処理
							} else if (DOMUtil.isQName(
									node,
									"http://www.pelvonia.com/asteria/flowengine/triggers",
									"TriggerMap")) {
								triggerCnt += importTriggers(
										(Element) node,
										user,
										detailTriggerList,
										updateOption,
										enableOption);
							}
						}							
					} catch (Throwable t) {
						// Any throwable escaping the loop, including runtime errors, is reported
						// as a server error with its message.
						throw new RestException(ErrorType.SERVER_ERROR, t.getMessage());						
					} finally {
						tm.endUpdates(true);
						pm.endUpdates();
					}
				}
			}
	
			// レスポンスデータの作成
			ResponseMap data = new ResponseMap();
			// Each detail entry that is an Exception adds one error and its message; any other
			// entry contributes its toString. For example, two imported projects and one missing
			// file give count 2, error 1 and three details.
			int exceptionCount = 0;
			String message = null;
			data.putString("fileName", importFile.getCanonicalPath());
			ResponseMap projectMap = new ResponseMap();
			projectMap.putNumber("count", projectCnt);
			ResponseArray projectDetails = new ResponseArray("detail");
			for (Object obj : detailProjectList) {
				ResponseMap map = new ResponseMap();
				if (obj instanceof Exception) {
					Exception e = (Exception) obj;
					message = e.getMessage();
					exceptionCount++;
				} else {
					message = obj.toString();
				}
				map.putString("message", message);
				projectDetails.add(map);
			}
			projectMap.putNumber("error", exceptionCount);
			projectMap.putResponseArray("details", projectDetails);
			data.putResponseMap("project", projectMap);

			ResponseMap triggerMap = new ResponseMap();
			triggerMap.putNumber("count", triggerCnt);
			ResponseArray triggerDetails = new ResponseArray("detail");
			// Reset so the trigger error count does not include project errors.
			exceptionCount = 0;
			for (Object obj : detailTriggerList) {
				ResponseMap map = new ResponseMap();
				if (obj instanceof Exception) {
					Exception e = (Exception) obj;
					message = e.getMessage();
					exceptionCount++;
				} else {
					message = obj.toString();
				}
				map.putString("message", message);
				triggerDetails.add(map);
			}
			triggerMap.putNumber("error", exceptionCount);
			triggerMap.putResponseArray("details", triggerDetails);
			data.putResponseMap("trigger", triggerMap);

			context.setContents(new SuccessResponse(data));
		} catch (IOException e) {
			// Read or parse failures of the import file are reported as bad requests rather than
			// server errors.
			throw new RestException(ErrorType.ERROR_BAD_REQUEST, "Invalid file. [" + e.getMessage() +"]");			
		} catch (ProcessorException e) {
			throw new RestException(ErrorType.ERROR_BAD_REQUEST, "Invalid file. [" + e.getMessage() +"]");			
		}

		return;	
	}
	
	private boolean isValidTriggerType(String type) {
		// Comparison is exact and case-sensitive, so "URL" is rejected.
		return (type.equals("url")
				|| type.equals("ftp")
				|| type.equals("schedule")
				|| type.equals("pop")
				|| type.equals("queue")
				|| type.equals(TYPE_ALL));
	}
	
	private String getModeStr(int mode) {
		switch (mode) {
		case 1:
			return "normal";
		case 2:
			return "debug";
		case 3:
			return "profile";
		case 4:
			return "trace";
		case 5:
			return "breakable";
		case 6:
			return "high";
		default:
			return "unknown";
		}
	}

	/**
	 * The type string decides the cast: url, ftp and schedule details live on the trigger
	 * subclass, while pop and queue details live on the trigger's related action object.
	 */
	private void setTriggerInfo(ResponseMap map, Trigger trigger)  throws RestException {
		String type = trigger.getType();
		if (type.equals("url")) {
			URLTrigger t = (URLTrigger) trigger;
			map.putString("url", t.getURL());
		} else if (type.equals("ftp")) {
			FTPTrigger t = (FTPTrigger) trigger;
			map.putString("folder", t.getDir());
			map.putBoolean("subfolder", t.isRunWithSubDirectory());
		} else if (type.equals("schedule")) {
			ScheduleTrigger t = (ScheduleTrigger) trigger;
			map.putString("scheduleId", t.getScheduleId());
		} else if (type.equals("pop")) {
			POP3Action a = (POP3Action) trigger.getRelatedObject();
			map.putString("connection", a.getConnectionName());
		} else if (type.equals("queue")) {
			QueueAction a = (QueueAction) trigger.getRelatedObject();
			map.putString("connection", a.getConnectionName());
			map.putString("queue", a.getQueueName());
			map.putString("selector", a.getSelection());
		} else {
			throw new RestException(ErrorType.SERVER_ERROR, "Unsupported trigger. [" + trigger.getName() +"]");
		}
	}

	private Trigger getTrigger(String type, String name) throws RestException {
		// Linear search among the user's triggers of that type; the first whose name equals the
		// given one is returned.
		Trigger[] triggers = getTriggerManager().getTriggers(getUser().getCanonicalName(), type);
		for (Trigger trigger : triggers) {
			if(name.equals(trigger.getName())) return trigger;
		}

		throw new RestException(ErrorType.ERROR_NOT_FOUND, "Trigger not found.");
	}

	private File getFile(String path) throws RestException {
		File home = new File(getUser().getHomeDirectory(true));
		File file = new File(path);
		// Relative paths are resolved under the home directory and absolute paths are kept. The
		// canonical path must start with the home path plus a separator, so with home /h/u,
		// "a/../b.xml" becomes /h/u/b.xml and is accepted, while "../x.xml" or the home directory
		// itself is rejected.
		if (!file.isAbsolute()) file = new File(home, path);
		try {
			String base = home.getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(base)) {
				throw new RestException(ErrorType.ERROR_BAD_REQUEST, "Invalid file. [" + path + "]");
			}
		} catch (IOException e) {
			throw new RestException(ErrorType.ERROR_BAD_REQUEST, "Invalid file. [" + e.getMessage() + "]");
		}
		// Checked after the containment test; a nonexistent file passes both checks.
		if (file.isDirectory()) {
			throw new RestException(ErrorType.ERROR_BAD_REQUEST, "Specified file is a directory.");
		}
		
		return file;	
	}

	// 11: replace, 13: overwrite, 12: skip
	private int getUpdateOption(boolean isReplace, boolean isOverwrite) {
		if (isReplace) return 11;
		if (isOverwrite) return 13;
		return 12;
	}
	
	// 22: enable all, 23: disable all, 21: keep current
	private int getEnableOption(boolean isEnableAll, boolean isDisableAll) {
		if (isEnableAll) return 22;
		if (isDisableAll) return 23;
		return 21;
	}
	
	private int importProjects(Element el, User user, List<Object> detailList, int option) {
		ProjectManager pm = FlowEngine.getProjectManager();
		// Replaceの場合は一度すべて削除する
		if (option == 11) {
			// 存在するものをすべて削除
			ProjectId[] ids = pm.getProjectList(user);
			for (int i = 0; i < ids.length; i++) {
				pm.remove(ids[i]);
			}
		}
		
		String username = user.getCanonicalName();		
		int ret = 0;
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			// projectmap:Projectのノードのみ処理
			if (!DOMUtil.isQName(
					node,
					"http://www.pelvonia.com/asteria/flowengine/projectmap",
					"Project")) {
				continue;
			}
				
			Element elProject = (Element) node;
			String name = elProject.getAttribute("name");
			String filename = elProject.getAttribute("filename");

			// プロジェクトを取得
			ProjectId id = FlowEngine.getProjectManager().getTrueProjectId(new ProjectId(username, name));
			// すでに同一ファイルが登録済みかのチェック
			boolean bImport = true;
			// Under skip, a project is imported only if it is unknown or registered from a
			// different file name; replace and overwrite always import.
			if (option == 12) {
				bImport = ((id == null) || !filename.equals(id.getFileName()));
			}
			// プロジェクトのインポート
			if (bImport) {
				// The project file is resolved against the home directory and must stay inside it;
				// a missing or outside file adds an EngineException detail and is not counted.
				File f = new File(user.getHomeDirectory(), filename);
				if (f.exists()) {
					try {
						if (!f.getCanonicalPath().startsWith(new File(user.getHomeDirectory()).getCanonicalPath() + File.separator)) {
							detailList.add(new EngineException(2126, filename));
							continue;
						}
						Document doc = DOMUtil.newInstance().parse(f);
						doc.getDocumentElement().setAttribute("filename", filename);
						ProjectCompiler compiler = new ProjectCompiler();
						Project project = compiler.compile(doc, user);
						
						FlowEngine.getProjectManager().regist(project);
			    		// When the compiler converted the document, the converted form is saved
			    		// through the user's storage manager after registration.
			    		if (compiler.isConverted()) {
			        		StorageManager sm = pm.getStorageManager(user);
			        		sm.saveConvertedProject(project.getProjectId(), compiler.getConvertedDocument());
			        	}
			    		ret++;
						detailList.add(EngineInfo.getInstance().getMessage(110, project.getProjectId().getFileName()));
					} catch (IOException e) {
						detailList.add(e);
					} catch (EngineException e) {
						detailList.add(e);
					} catch (ProcessorException e) {
						detailList.add(e);
					}
				} else {
					detailList.add(new EngineException(2126, filename));
				}
			}
		}
		return ret;
	}

	private int importTriggers(
			Element el, User user, List<Object> detailList, int updateOption, int enableOption) {
		String username = user.getCanonicalName();
		TriggerManager tm = FlowEngine.getTriggerManager();
		int ret = 0;
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			// ノードタイプのチェック
			if (DOMUtil.isQName(
					node,
					"http://www.pelvonia.com/asteria/flowengine/triggers",
					"Trigger")) {
				Element elTrigger = (Element) node;
				String type = elTrigger.getAttribute("type");
				// 事前処理
				TriggerSerializer ser = tm.getTriggerSerializer(type);
				if (ser != null) {
					ser.prepareImport(elTrigger, username);
				}
				// トリガーの解析
				Trigger t = tm.parseTrigger(elTrigger);		
				if (t == null) continue;
				
				// オプション付きで登録
				boolean bEnabled = t.isEnabled();
				// Option 21 keeps the enabled flag read from the file; 22 forces it on and 23
				// forces it off.
				if (enableOption != 21) {
					bEnabled = (enableOption == 22);
					t.setEnabled(bEnabled);
				}
				// すでに存在しているトリガーか否かの確認
				Trigger old = tm.getTrigger(t.getType(), t.getKey());
				if (old == null && t instanceof ScheduleTrigger) { // 同じ実行ユーザの同じスケジューラのトリガーが存在するかを調べる
					old = tm.getTriggerByOriginalId(t.getType(), (ScheduleTrigger) t);
				}
				// トリガーの登録
				try {					
					boolean bRegist = true;
					// New triggers are always registered; an existing one is replaced only under
					// overwrite (13), and under replace or skip it is kept and nothing is counted.
					if (old == null) {
						tm.register(t);
					} else {
						if (updateOption == 13) {
							tm.update(old, t);
						} else {
							bRegist = false;
						}
					}
					
					if (bRegist) {
						// After registration or update, resume or pause applies the chosen enabled
						// state, then the trigger is counted and a success message is recorded.
						if (bEnabled) {
							tm.resume(t);
						} else {
							tm.pause(t);
						}
			    		ret++;
						detailList.add(EngineInfo.getInstance().getMessage(126, t));
					}
				} catch (TriggerException e) {
					detailList.add(e);
				}
			}
		}
		return ret;
	}
}
