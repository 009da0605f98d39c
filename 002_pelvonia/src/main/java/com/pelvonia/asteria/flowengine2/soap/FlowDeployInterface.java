/*
 * Static entry points for a remote client that manage a user's flow projects, stored project
 * files, connections, schedules and triggers. Most public methods first resolve the caller's
 * session from the session id, take that session's user, and then delegate to shared engine
 * managers: the project manager, the per-user storage manager, the connection manager, the
 * scheduler client and the trigger manager. Many of them rethrow their declared exception types
 * unchanged and log every other failure before wrapping it in EngineException 2003. Compilation
 * runs through the private compile overloads into doCompile, which reports compile and
 * registration problems inside the error-handler document that is returned, not as exceptions.
 * Trigger import locks the project manager and then the trigger manager, and runs all of its
 * changes inside a begin/endUpdates batch on both.
 */
package com.pelvonia.asteria.flowengine2.soap;

import com.pelvonia.asteria.flowengine2.interfaces.ImportResult;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.connection.Connection;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.GeneralConnectionManager;
import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.flowengine2.aac.AACUtil;
import com.pelvonia.asteria.flowengine2.aspect.AspectMessage;
import com.pelvonia.asteria.flowengine2.aspect.AspectModel;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.compile.DOMErrorHandler;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.FlowInfo;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectCompiler;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.flow.XFPInfo;
import com.pelvonia.asteria.flowengine2.funclib.FunctionLibManager;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerClient;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerException;
import com.pelvonia.asteria.flowengine2.search.SearchEngine;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.storage.ProjectManager;
import com.pelvonia.asteria.flowengine2.storage.StorageManager;
import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerException;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerExporter;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerManager;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerSerializer;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingAccepter;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingWorkInfo;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.Utility;
import com.pelvonia.asteria.jobscheduler.SchedulerItem;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.MetaData;
import com.pelvonia.asteria.util.rdb.RDBUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.ipex.stream.OutputStreamByByte;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * asteria-flowservice SOAPクラス
 * このクラスはSOAPメッセージリスナークラス
 */
public class FlowDeployInterface extends FlowClientInterface {
	/**
	 * プロジェクトマップを取得する
	 * @param sessionid session id
	 * @return プロジェクトマップを表すXMLドキュメントのbyte[]
	 * @throws CommunicationException
	 * @throws EngineException
	 */
	public static byte[] getProjectMap(String sessionid)
		throws CommunicationException, EngineException
	{
		try {
			debug(EVENT_SESSION, 203, "getProjectMap");
			FlowSession session;
			// The session lookup comes first, so an unknown or expired session id fails as
			// CommunicationException before any project data is read.
			session = getSession(sessionid);
			// The project map is scoped by the user's canonical name, so each caller sees only the
			// projects stored under that name.
			String username = session.getUser().getCanonicalName();
			ProjectManager pm = FlowEngine.getProjectManager();
			Document ret = pm.getProjectMap(username);
			// The document is written into an in-memory byte buffer, and the buffer is taken
			// before the stream is closed.
			OutputStreamByByte os = new OutputStreamByByte();
			try {
				XMLWriter writer = new XMLWriter(os);
				writer.write(ret);
				return os.getBuffer();
			} finally {
				// The close runs in finally, so the buffer stream is released even if
				// serialization throws.
				os.close();
			}
		} catch (CommunicationException e) {
			// A CommunicationException passes through unchanged and is logged only at debug level.
			// Any other failure is logged as an error and wrapped in EngineException 2003.
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}
	}
	/**
	 * プロジェクトに登録されているフロー名の一覧を取得する
	 * @param sessionid session id
	 * @param projectname プロジェクト名
	 * @return フロー名一覧
	 * @throws CommunicationException
	 * @throws EngineException
	 */
	public static String[] getFlowNameList(String sessionid, String projectname)
		throws CommunicationException, EngineException
	{
		try {
			debug(EVENT_SESSION, 203, "getFlowNameList");
			FlowSession session;
			session = getSession(sessionid);
			String username = session.getUser().getCanonicalName();
			ProjectManager pm = FlowEngine.getProjectManager();
			// The ProjectId pairs the caller's canonical name with the project name, so only a
			// project owned by the caller is looked up.
			return pm.getFlowNameList(new ProjectId(username, projectname));
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}
	}

	/**
	 * プロジェクトに登録されているフロー情報の一覧を取得する。
	 * @param sessionid
	 * @param projectname
	 * @return {@link FlowInfo}の配列
	 * @throws CommunicationException
	 * @throws EngineException
	 */
	public static FlowInfo[] getFlowInfoList(String sessionid, String projectname)
		throws CommunicationException, EngineException
	{
		try {
			debug(EVENT_SESSION, 203, "getFlowInfoList");
			FlowSession session;
			session = getSession(sessionid);
			String username = session.getUser().getCanonicalName();
			ProjectManager pm = FlowEngine.getProjectManager();
			// Uses the same owner-scoped ProjectId as getFlowNameList, but returns FlowInfo
			// objects instead of bare names.
			return pm.getFlowInfoList(new ProjectId(username, projectname));
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}
	}
	/**
	 * フロー管理下のディレクトリに存在するxfp型式のファイル一覧を取得する
	 * @param sessionid session id
	 * @return　xfpファイルの一覧
	 * @throws CommunicationException
	 * @throws IOException
	 * @throws EngineException
	 */
	public static XFPInfo[] getXFPList(String sessionid)
		throws CommunicationException, IOException, EngineException
	{
		try {
			debug(EVENT_SESSION, 203, "getXFPList");
			FlowSession session;
			session = getSession(sessionid);
			User user = session.getUser();
			// The storage manager is obtained for this user, so the listing covers only that
			// user's stored XFP files.
			StorageManager sm = FlowEngine.getProjectManager().getStorageManager(user);
			XFPInfo[] ret = sm.getXFPList();

			// プロジェクト情報を取得する
			FlowEngine.getProjectManager();
			// Each listed file is matched by file name against the user's registered projects. A
			// file that no project uses keeps no project id. getProjectId rescans the whole
			// project list for every file.
			for (int i = 0; i < ret.length; i++) {
				ProjectId id = getProjectId(session, ret[i].getFileName());
				if (id != null) ret[i].setProjectId(id);
			}
			return ret;
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (IOException e){
			// An IOException is rethrown as it is, so file errors stay apart from the generic
			// EngineException 2003 wrapping.
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}
	}
	/**
	 * xfp型式のファイルの中身(byte[])を取得する
	 * @param sessionid session id
	 * @param xfpname フローファイル名
	 * @return xfpファイルのコンテンツ
	 * @throws CommunicationException
	 * @throws IOException
	 * @throws EngineException
	 */
	public static byte[] getXFP(String sessionid, String xfpname)
		throws CommunicationException, IOException, EngineException
	{
		try {
			debug(EVENT_SESSION, 203, "getXFP");
			FlowSession session;
			session = getSession(sessionid);
			User user = session.getUser();
			StorageManager sm = FlowEngine.getProjectManager().getStorageManager(user);
			// The file is read through the user's storage manager, so the name is resolved within
			// that user's storage.
			return sm.getXFP(xfpname);
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (IOException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}
	}
	/**
	 * xfp型式のファイルの中身(byte[])を、xfpファイル名のかわりにプロジェクト名で取得する。
	 * @param sessionid session id
	 * @param projectName プロジェクト名
	 * @return xfpファイルの中身
	 * @throws CommunicationException
	 * @throws IOException
	 * @throws EngineException
	 */
	public static byte[] getProjectDocument(String sessionid, String projectName)
		throws CommunicationException, IOException, EngineException
	{
		// There is no try block here, so failures from the session lookup or the project manager
		// reach the caller unwrapped.
		debug(EVENT_SESSION, 203, "getProjectDocument");
		FlowSession session = getSession(sessionid);
		User user = session.getUser();
		ProjectId pid = new ProjectId(user.getCanonicalName(), projectName);
		// getTrueProjectId resolves the registered id, which carries the file name. A null result
		// means the project is not registered, and that is reported as EngineException 2126 with
		// the requested name.
		pid = FlowEngine.getProjectManager().getTrueProjectId(pid);
		if (pid == null)
			throw new EngineException(2126, projectName);
		// Delegates to getXFP with the resolved file name. The session is looked up again there,
		// and getXFP's own exception handling applies to the read.
		return getXFP(sessionid, pid.getFileName());
	}
	/**
	 * xfp型式のファイルを削除する。
	 * 同じファイル名で登録されているプロジェクトはプロジェクトマップから削除される。
	 *@param sessionid session id
	 *@param xfpname フローファイル名
	 *@return 成功して true, 失敗して falseが帰る。
	 *@throws CommunicationException
	 *@throws IOException
	 *@throws EngineException
	 */
	public static boolean deleteXFP(String sessionid, String xfpname)
		throws IOException, CommunicationException, EngineException
	{
		try {
			debug(EVENT_SESSION, 203, "deleteXFP");
			FlowSession session;
			session = getSession(sessionid);
			User user = session.getUser();
			ProjectManager pm = FlowEngine.getProjectManager();
			// プロジェクトマップからXFP名を含むプロジェクトを削除
			ProjectId[] list = pm.getProjectList(session.getUser());
			for (int i=0; i<list.length; i++) {
				String filename = list[i].getFileName();
				if (filename.equals(xfpname)) {
					pm.remove(list[i]);
					break;
				}
			}
			// The project map entry is removed before the file is deleted. The returned value
			// reflects only the file deletion.
			StorageManager sm = pm.getStorageManager(user);
			boolean ret = sm.deleteXFP(xfpname);
			if (ret){
				// Message 204 is logged only when the storage manager reports that the file was
				// deleted.
				log.info(204, xfpname);
			}
			return ret;
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (IOException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}
	}
	/**
	 * プロジェクトを削除
	 *@param sessionid session id
	 *@param projectName プロジェクト名
	 *@return 成功して true, 失敗したら false
	 *@throws CommunicationException
	 *@throws EngineException
	 */
	public static boolean unregist(String sessionid, String projectName)
		throws CommunicationException, EngineException
	{
		try {
			debug(EVENT_SESSION, 203, "unregist");
			FlowSession session;
			session = getSession(sessionid);
			// The owner is taken through AACUtil.getCanonicalName, and remove reports whether a
			// registered project matched that id.
			ProjectId id = new ProjectId(AACUtil.getCanonicalName(session.getUser()), projectName);
			ProjectManager pm = FlowEngine.getProjectManager();
			return pm.remove(id);
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}
	}
	/**
	 * xfp型式のファイルをコンパイルして登録する
	 * @param sessionid
	 * @param data xfpの内容
	 * @return byte[]
	 * @throws CommunicationException 通信エラー
	 * @throws IOException I/Oエラー
	 * @throws ProcessorException
	 * @throws EngineException
	 */
	public static byte[] regist(String sessionid, byte[] data)
		throws CommunicationException, IOException,
						ProcessorException, EngineException
	{
		try {
			debug(EVENT_SESSION, 203, "regist");
			try {
				// Registration means compiling with bRegist true and bSave false. The inner
				// catches log IO and parse failures at error level, then the outer catches log
				// them again at debug level and rethrow them.
				return compile(sessionid, data, true, false);
			} catch (CommunicationException e) {
				throw e;
			} catch (IOException e) {
				log.error(e);
				throw e;
			} catch (ProcessorException e) {
				log.error(e);
				throw e;
			}
		} catch (ProcessorException e) {
			log.debug(e);
			throw e;
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (IOException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}
	}
	/**
	 * プロジェクトをコンパイルする（登録されない）
	 * @param sessionid
	 * @param data xfpのデータ
	 * @return byte[] コンパイル結果
	 * @throws CommunicationException
	 * @throws IOException
	 * @throws ProcessorException
	 * @throws EngineException
	 */
	public static byte[] compile(String sessionid, byte[] data)
			throws CommunicationException, IOException, ProcessorException, EngineException
	{
		try {
			debug(EVENT_SESSION, 203, "compile");
			// bRegist is false here, so the project is compiled and diagnosed but never added to
			// the map. doCompile still refreshes the cached compiled project if one is already
			// registered under the same id.
			return compile(sessionid, data, false, false);
		} catch (ProcessorException e) {
			log.debug(e);
			throw e;
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (IOException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}
	}
	/**
	 * プロジェクト内のフローの名前を変更する
	 * @param sessionid 接続ID
	 * @param projectName プロジェクト名
	 * @param oldName 変更されるフローの名前
	 * @param newName 変更後のフローの名前
	 * @return boolean 変更の成否
	 * @throws CommunicationException
	 * @throws EngineException
	 */
	public static boolean renameFlow(String sessionid, String projectName,
											String oldName, String newName)
			throws CommunicationException, EngineException
	{
		try {
			debug(EVENT_SESSION, 203, "rename");
			FlowSession session;
			session = getSession(sessionid);
			ProjectId id = new ProjectId(AACUtil.getCanonicalName(session.getUser()), projectName);
			ProjectManager pm = FlowEngine.getProjectManager();
			// The rename is scoped to the caller's project id, and the boolean comes straight from
			// the project manager.
			return pm.renameFlow(id, oldName, newName);
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}
	}
	/**
	 * コンパイル処理
	 * @param sessionid session id
	 * @param data xfpの内容
	 * @param bRegist プロジェクトマップに登録するならtrue
	 * @param bSave 成功したプロジェクトをそのまま保存する時はtrue
	 * @return コンパイルチェック結果
	 * @throws CommunicationException
	 * @throws IOException
	 * @throws ProcessorException
	 */
	private static byte[] compile(String sessionid, byte[] data, boolean bRegist, boolean bSave)
			throws CommunicationException, IOException, ProcessorException
	{
		// The session is checked before parsing. Malformed XML stops here as ProcessorException or
		// IOException, before any compilation starts.
		FlowSession session = getSession(sessionid);
		DOMUtil dom = DOMUtil.newInstance();
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		return compile(session.getUser(), dom.parse(is), bRegist, bSave);
	}
	private static byte[] compile(User user, Document doc, boolean bRegist, boolean bSave)
		throws IOException
	{
		// bSaveAfterRegist is false on this path, so any requested save happens before
		// registration is attempted.
		return compile(user, doc, bRegist, bSave, false);
	}
	/**
	 * Builds the diagnostics for one compile and, depending on the flags, registers and saves the
	 * project. The error handler's document is the result on every path that does not throw.
	 * CompileException and other unexpected failures add a Fatal element to it. A registration
	 * EngineException sets a registError attribute, or becomes an IOException when
	 * bSaveAfterRegist is true. A FileNotFoundException always propagates.
	 */
	private static Document doCompile(User user, Document doc, boolean bRegist, boolean bSave,
															boolean bSaveAfterRegist)
			throws IOException
	{
		ProjectCompiler compiler = new ProjectCompiler();
		// The handler is named after the root element's name attribute. It collects both compile
		// errors and order-check findings, and its document becomes the returned report.
		DOMErrorHandler eh = new DOMErrorHandler(
			doc.getDocumentElement().getAttribute("name"));
		compiler.setErrorHandler(eh);
		compiler.setOrderCheckHandler(eh);
		Project project = null;
		try {
			// CompileException leaves here when the document cannot be compiled, so project stays
			// null and no register or save step runs.
			project = compiler.compile(doc, user);
			ProjectManager pm = FlowEngine.getProjectManager();

			// Save-before-register: the file is written even if the following registration fails.
			if (!bSaveAfterRegist && bSave) {
				StorageManager sm = pm.getStorageManager(user);
				// 保存に先だってfilename属性を消す。
				doc.getDocumentElement().removeAttribute("filename");
				sm.saveProject(project.getProjectId(), doc);
			}

			if (bRegist) {
				// When the compiler converted the document during compilation, the converted form
				// is also written to storage, but only after registration succeeded.
				pm.regist(project);
				if (compiler.isConverted()) {
					StorageManager sm = pm.getStorageManager(user);
					sm.saveConvertedProject(project.getProjectId(), compiler.getConvertedDocument());
				}
			} else {
				// A compile-only request replaces the cached compiled form of a project that is
				// already registered. A project that is not registered is not put into the cache.
				if (pm.exists(project.getProjectId()))
					FlowEngine.getProjectCache().put(project.getProjectId(),
														project);
			}

			// Save-after-register: this line is reached only if regist did not throw, so a failed
			// registration leaves the stored file untouched.
			if (bSaveAfterRegist && bSave) {
				StorageManager sm = pm.getStorageManager(user);
				// 保存に先だってfilename属性を消す。
				doc.getDocumentElement().removeAttribute("filename");
				sm.saveProject(project.getProjectId(), doc);
			}
		} catch (CompileException e) {
			// A compile failure is reported inside the result document as a Fatal child of its
			// root, carrying the exception message, and the method still returns normally.
			Element root = eh.getDocument().getDocumentElement();
			Element fatal = eh.getDocument().createElement("Fatal");
			DOMUtil.setChildText(fatal, e.getMessage());
			root.appendChild(fatal);
		} catch (EngineException e) {
			// With bSaveAfterRegist true, which covers the public doCompile and regist2, the
			// registration error becomes an IOException. Otherwise it is recorded as a registError
			// attribute on the report root.
			if (bSaveAfterRegist)
				throw new IOException(e.getMessage());

			Element root = eh.getDocument().getDocumentElement();
			root.setAttribute("registError", e.getMessage());
		} catch (FileNotFoundException e) {
			// If the project compiled, the message names the file path only when the file exists.
			// Otherwise it names the outermost missing directory on the path below the user's
			// home.
			log.error(e);
			if (project != null) {
				File f = new File(user.getCanonicalHomeDirectory(),
						project.getProjectId().getFileName());
				if (f.exists()) {
					throw e;
				} else {
					// 存在する最も近い親ディレクトリの直下まで遡る
					File fParent = f.getParentFile();
					while (fParent != null && !fParent.exists()) {
						f = fParent;
						fParent = f.getParentFile();
					}
					String msg = EngineInfo.getInstance().getMessage(2004,
							f);
					throw new FileNotFoundException(msg);
				}
			} else {
				// A null project means the failure happened before compilation finished, so the
				// original exception is rethrown unchanged.
				throw e;
			}

		} catch (Throwable t) {
			// Any other failure is logged and recorded as a Fatal element that carries the
			// EngineException 2003 message built from it.
			log.error(t);
			Element root = eh.getDocument().getDocumentElement();
			Element fatal = eh.getDocument().createElement("Fatal");
			DOMUtil.setChildText(fatal,
				new EngineException(2003, t).getMessage());
			root.appendChild(fatal);
		}
		return eh.getDocument();
	}
	/**
	 * 指定されたユーザーの環境でコンパイルする
	 * @param user ユーザー
	 * @param doc 読み込み済み、メモリ上のプロジェクトドキュメント
	 * @return コンパイル結果のドキュメント
	 * @throws IOException
	 */
	public static Document doCompile(User user, Document doc)
			throws IOException
	{
		// Public form used by other engine code. It registers and saves, saves only after a
		// successful registration, and turns a registration EngineException into IOException.
		return doCompile(user, doc, true, true, true);
	}
	/**
	 * 指定されたユーザーの環境でコンパイルする
	 * @param user ユーザー
	 * @param doc 読み込み済み、メモリ上のプロジェクトドキュメント
	 * @param bRegist 登録をするならtrue
	 * @param bSave 保存するならtrue
	 * @param bSaveAfterRegist 保存は登録後のプロジェクトにするならtrue
	 * @return コンパイル結果のXML
	 * @throws IOException
	 */
	private static byte[] compile(User user, Document doc, boolean bRegist, boolean bSave,
			boolean bSaveAfterRegist) throws IOException
	{
		// The report document is serialized to bytes in the same way as getProjectMap, with the
		// stream closed in finally.
		Document ret = doCompile(user, doc, bRegist, bSave, bSaveAfterRegist);
		OutputStreamByByte os = new OutputStreamByByte();
		try {
			XMLWriter writer = new XMLWriter(os);
			writer.write(ret);
			return os.getBuffer();
		} finally {
			os.close();
		}
	}
	/**
	 * 指定された種類の接続定義名一覧を取得する。
	 * @param sessionid session id
	 * @param typename 接続型式名
	 * @return 接続定義名の配列
	 * @throws CommunicationException 通信エラー
	 * @throws EngineException
	 */
	public static String[] getConnectionNameList(String sessionid, String typename)
		throws CommunicationException, EngineException
	{
		try {
			debug(EVENT_SESSION, 203, "getConnectionNameList");
			FlowSession session = getSession(sessionid);
			User user = session.getUser();
			// The connection manager is obtained per user, and the list is then filtered by canUse
			// for that same user.
			ConnectionManager cm = FlowEngine.getConnectionManager(user);
			ConnectionEntry[] list = cm.getConnectionList(typename);
			// Two passes over the entries: the first counts the usable ones, so the array has
			// exactly that size; the second fills it in list order. Example: three entries where
			// only the second is not usable give a two-element array holding the first and third
			// names.
			int cnt = 0;
			for (int i=0; i<list.length; i++) {
				if (list[i].canUse(user))
					cnt++;
			}
			String[] ret = new String[cnt];
			int idx = 0;
			for (int i=0; i<list.length; i++) {
				if (list[i].canUse(user))
					ret[idx++] = list[i].getName();
			}
			return ret;
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}
	}
	/**
	 * 指定されたコネクションの定義をとってくる
	 * @param sessionId
	 * @param typename
	 * @param connectionName
	 * @return 定義をString[]にしたもの（key/value/...。属性なしはnull）
	 * @throws CommunicationException
	 * @throws EngineException
	 */
	public static String[] getConnectionAttributes(String sessionId, String typename, String connectionName)
			throws CommunicationException, EngineException
	{
		try {
			debug(EVENT_SESSION, 203, "getConnectionAttributes");
			FlowSession session = getSession(sessionId);
			ConnectionManager cm = FlowEngine.getConnectionManager(session.getUser());
			// ret stays null when getConnection returns null or throws a ConnectionException. That
			// exception is swallowed by the empty catch, so the caller receives null.
			String[] ret = null;
			Connection cxn = null;
			try {
				cxn = cm.getConnection(typename, connectionName);
				if (cxn != null) {
					ConnectionEntry entry = cxn.getEntry();
					// If the caller may not use the entry, EngineException 2041 is thrown with the
					// user's name and the entry name. The outer EngineException catch rethrows it
					// without rewrapping.
					if (!entry.canUse(session.getUser()))
						throw new EngineException(2041,
							AACUtil.getCanonicalName(session.getUser()),
							entry.getName());

					Map attrMap = entry.getAttributes();
					// Attributes are flattened into name/value pairs at even/odd indexes, in the
					// map's key iteration order. Example: {host=h, port=p} gives [host, h, port,
					// p] or [port, p, host, h]. The casts assume that keys and values are Strings;
					// anything else is wrapped as 2003.
					ret = new String[attrMap.size() * 2];
					int index = 0;
					for(Iterator keyIter = attrMap.keySet().iterator(); keyIter.hasNext(); ) {
						String name = (String)keyIter.next();
						String value = (String)attrMap.get(name);
						ret[index++] = name;
						ret[index++] = value;
					}
				}
			} catch (ConnectionException e) {} finally {
				// The connection is handed back to the manager in every case where one was
				// obtained, including after the permission failure.
				if (cxn != null)
					cm.putConnection(cxn);
			}
			return ret;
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
	 * 指定されたコネクションに存在するテーブル一覧を取得する。
	 * @param sessionid session id
	 * @param dsName DataSource名
	 * @return XML型式のテーブル一覧
	 * @throws CommunicationException 通信エラー
	 * @throws EngineException 接続定義を利用する権限がない
	 */
	public static byte[] getRDB_TableList(String sessionid, String dsName)
		throws CommunicationException, ConnectionException, SQLException, EngineException
	{
		try {
			debug(EVENT_SESSION, 203, "getRDB_TableList");
			FlowSession session = getSession(sessionid);
			ConnectionManager cm = FlowEngine.getConnectionManager(session.getUser());
			// Only connections of the RDBConnection type are looked up. The result is cast without
			// a check, so a different type fails as EngineException 2003.
			RDBConnection con = (RDBConnection) cm.getConnection("RDBConnection", dsName);
			try {
				RDBConnectionEntry entry =(RDBConnectionEntry) con.getEntry();
				// The permission check is made before any metadata query, and a refusal still
				// returns the connection through the finally block.
				if (!entry.canUse(session.getUser()))
					throw new EngineException(2041,
						AACUtil.getCanonicalName(session.getUser()),
						entry.getName());
	
				MetaData meta = MetaData.getInstance(con.getConnection());
				String username = entry.getUserName();
				// An empty user name on the entry is passed to getTables as null, not as an empty
				// string.
				if (username != null && username.length() == 0) username = null;
				String tables[] = meta.getTables(username);
				// When there are no tables, a bare database element is returned.
				if (tables.length == 0)
					return "<database/>".getBytes();
				StringBuilder buf = new StringBuilder(256);
				buf.append("<database>");
				for (int i=0; i<tables.length; i++) {
					// Each table becomes one empty element. Example: tables A and B give
					// <database><table name="A"/><table name="B"/></database>, encoded as UTF-8.
					buf.append("<table name=\"").append(tables[i]).append("\"/>");
				}
				buf.append("</database>");
				return buf.toString().getBytes("UTF8");
			} catch (UnsupportedEncodingException e) {
				return null;
			}  catch (SQLException e) {
				log.error(e);
				// After a SQL failure the connection is not returned: con is nulled so that
				// finally skips putConnection, and the manager's pool is cleared before the
				// exception is rethrown.
				con = null;
				cm.clearPool();
				throw e;
			} finally {
				if (con != null) cm.putConnection(con);
			}
		} catch (EngineException e) {
			log.debug(e);
			throw e;
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (ConnectionException e) {
			log.debug(e);
			throw e;
		} catch (SQLException e) {
			// SQLException is rethrown without logging here, because the inner handler has already
			// logged it.
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}
	}
	/**
	 * 指定されたテーブル内のフィールド一覧を返す
	 * @param sessionid session id
	 * @param dsName DataSource名
	 * @param tblname テーブル名
	 * @return XML型式のテーブル内のフィールド一覧
	 * @throws CommunicationException 通信エラー
	 * @throws EngineException 接続定義を利用する権限がない
	 */
	public static byte[] getRDB_FieldList(String sessionid, String dsName, String tblname)
		throws CommunicationException, ConnectionException, SQLException, EngineException
	{
		try {
			debug(EVENT_SESSION, 203, "getRDB_FieldList");
			FlowSession session = getSession(sessionid);
			ConnectionManager cm = FlowEngine.getConnectionManager(session.getUser());
			RDBConnection con = (RDBConnection) cm.getConnection("RDBConnection", dsName);
			try {
				RDBConnectionEntry entry = (RDBConnectionEntry) con.getEntry();
				if (!entry.canUse(session.getUser()))
					throw new EngineException(2041,
						AACUtil.getCanonicalName(session.getUser()),
						entry.getName());

				MetaData meta = MetaData.getInstance(con.getConnection());
				// Fields are read from the named table. If there are none, a bare database element
				// is returned, with no table element.
				ColumnInfo fields[] = meta.getFields(tblname);
				if (fields.length == 0)
					return "<database/>".getBytes();
				StringBuilder buf = new StringBuilder(256);
				buf.append("<database><table name=\"").append(tblname).append("\">");
				for (int i=0; i<fields.length; i++) {
					// A column whose value type is null is reported with the type Unknown, not
					// omitted.
					String type = "Unknown";
					if (fields[i].getValueType() != null)
						type = fields[i].getValueType().toString();
					// Example: a table T with an id column and an unknown-typed note column gives
					// <database><table name="T"><field name="id" type="…"/><field name="note"
					// type="Unknown"/></table></database>.
					buf.append("<field name=\"").append(fields[i].getName())
						.append("\" type=\"").append(type)
						.append("\"/>");
				}
				buf.append("</table></database>");
				// The connection's transaction is committed after the metadata reads, before the
				// connection goes back to the pool.
				con.getConnection().commit();
				return buf.toString().getBytes("UTF8");
			} catch (UnsupportedEncodingException e) {
				return null;
			}  catch (SQLException e) {
				log.error(e);
				con = null;
				cm.clearPool();
				throw e;
			} finally {
				if (con != null) cm.putConnection(con);
			}
		} catch (EngineException e) {
			log.debug(e);
			throw e;
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (ConnectionException e) {
			log.debug(e);
			throw e;
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}
	}
	/**
	 * superuserグループの名前を返します。
	 * @return super user group name
	 */
	public static String getSuperUserGroupName() {
		// No session id is taken, so any caller gets the canonical name of the super user's group.
		debug(EVENT_SESSION, 203, "getSuperUserGroupName");
		User su = FlowEngine.getSuperUser();
		return su.getGroup().getCanonicalName();
	}

	/**
	 * スケジュールをとってくる。
	 * @param sessionid session id
	 * @param scheduleid スケジュールID
	 * @return SchedulerItem
	 * @throws CommunicationException
	 * @throws SchedulerException
	 */
	public static SchedulerItem getSchedulerItem(String sessionid, String scheduleid)
		throws CommunicationException, SchedulerException,EngineException
	{
		try {
			debug(EVENT_SESSION, 203, "getSchedulerItem");
			// The session is resolved only to reject invalid ids. The scheduler call itself is not
			// filtered by the caller's user.
			getSession(sessionid);
			SchedulerClient client = FlowEngine.getSchedulerClient();
			return client.get(scheduleid);
		} catch (SchedulerException e) {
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
	 * システムデータベースに登録されている休日の一覧を取得する。
	 * @param sessionid
	 * @return 休日名の配列
	 * @throws CommunicationException
	 * @throws SchedulerException
	 */
	public static String[] getSchedulerHolidayNameList(String sessionid)
		throws CommunicationException, SchedulerException,EngineException
	{
		try {
			debug(EVENT_SESSION, 203, "getSchedulerHolidayNameList");
			getSession(sessionid);
			SchedulerClient client = FlowEngine.getSchedulerClient();
			// As with getSchedulerItem, the session only gates access, and the holiday list
			// returned is the scheduler client's full list.
			return client.getHolidayList();
		} catch (SchedulerException e) {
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
	 * スケジュールを一時停止する。
	 * @param sessionid session id
	 * @param scheduleid スケジュールID
	 * @return 停止結果
	 * @throws CommunicationException
	 * @throws SchedulerException
	 */
	public static boolean pauseSchedule(String sessionid, String scheduleid)
		throws CommunicationException, SchedulerException, EngineException
	{
		try {
			debug(EVENT_SESSION, 203, "pauseSchedule");
			getSession(sessionid);
			SchedulerClient client = FlowEngine.getSchedulerClient();
			// Returns the scheduler client's result for the given id. SchedulerException keeps its
			// type, and everything else becomes EngineException 2003.
			return client.pause(scheduleid);
		} catch (SchedulerException e) {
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
	 * スケジュールを再開する。
	 * @param sessionid session id
	 * @param scheduleid スケジュールID
	 * @return 再開結果
	 * @throws CommunicationException
	 * @throws SchedulerException
	 */
	public static boolean resumeSchedule(String sessionid, String scheduleid)
		throws CommunicationException, SchedulerException, EngineException
	{
		try {
			debug(EVENT_SESSION, 203, "resumeSchedule");
			getSession(sessionid);
			SchedulerClient client = FlowEngine.getSchedulerClient();
			return client.resume(scheduleid);
		} catch (SchedulerException e) {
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
	 * トリガーを一時停止する
	 * @param sessionid session id
	 * @param t Trigger
	 * @return 一時停止結果
	 * @throws CommunicationException
	 * @throws TriggerException
	 */
	public static boolean pauseTrigger(String sessionid, Trigger t)
		throws CommunicationException, TriggerException
	{
		// Unlike the schedule calls, there is no wrapping here: TriggerException and
		// CommunicationException reach the caller directly.
		debug(EVENT_SESSION, 203, "pauseTrigger");
		getSession(sessionid);
		TriggerManager tm = FlowEngine.getTriggerManager();
		return tm.pause(t);
	}
	/**
	 * トリガーを再開する
	 * @param sessionid session id
	 * @param t Trigger
	 * @return 再開結果
	 * @throws CommunicationException
	 * @throws TriggerException
	 */
	public static boolean resumeTrigger(String sessionid, Trigger t)
		throws CommunicationException, TriggerException
	{
		// Same pattern as pauseTrigger: the session only gates access, and the trigger manager
		// performs the resume.
		debug(EVENT_SESSION, 203, "resumeTrigger");
		getSession(sessionid);
		TriggerManager tm = FlowEngine.getTriggerManager();
		return tm.resume(t);
	}

	/**
	 * Linear search of the caller's registered projects that returns the first id whose file name
	 * equals filename, or null when none matches.
	 */
	private static ProjectId getProjectId(FlowSession session, String filename) {
		ProjectManager pm = FlowEngine.getProjectManager();
		ProjectId[] list = pm.getProjectList(session.getUser());
		for (int i=0; i<list.length; i++) {
			if (filename.equals(list[i].getFileName()))
				return list[i];
		}
		return null;
	}

	/**
	 * byte[]データからフローファイルを保存
	 * @param sessionid session id
	 * @param filename ファイル名
	 * @param data byte[]
	 * @throws CommunicationException 通信エラー
	 * @throws IOException I/Oエラー
	 * @throws ProcessorException
	 * @throws EngineException
	 */
	public synchronized static void saveXFP(String sessionid, String filename, byte[] data)
		throws IOException, CommunicationException, ProcessorException, EngineException
	{
		try {
			debug(EVENT_SESSION, 203, "saveXFP");
			// The method is static synchronized, so saveXFP, saveFlow and saveXFP2 all take the
			// class lock and never run at the same time.
			FlowSession session = getSession(sessionid);
			User user = session.getUser();
			DOMUtil dom = DOMUtil.newInstance();
			// The data is parsed before saving, so malformed XML is never written. A
			// ProcessorException is not caught separately here and reaches the caller as
			// EngineException 2003.
			Document doc = dom.parse(new ByteArrayInputStream(data));

			StorageManager sm = FlowEngine.getProjectManager().getStorageManager(user);
			// The document is saved under the given file name whether or not any project is
			// registered with it.
			sm.saveProject(filename, doc);
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (IOException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}
	}
	/**
	 * 既存の名称のフローに対してデータ上書き保存する。プロジェクト名とフロー名をもとに、
	 * データを保存します。
	 *
	 * @param sessionid session id
	 * @param project プロジェクト名
	 * @param flowname フロー名
	 * @param data
	 * @throws IOException
	 * @throws CommunicationException
	 * @throws ProcessorException
	 * @throws EngineException
	 */
	public synchronized static void saveFlow(String sessionid, String project, String flowname, byte[] data)
		throws IOException, CommunicationException, ProcessorException, EngineException
	{
		try {
			debug(EVENT_SESSION, 203, "saveFlow");
			FlowSession session = getSession(sessionid);
			User user = session.getUser();
			ProjectManager pm = FlowEngine.getProjectManager();
			// The project must already be registered for the caller, otherwise EngineException
			// 2126 is thrown before the data is parsed.
			ProjectId id = pm.getTrueProjectId(new ProjectId(user.getCanonicalName(), project));
			if (id == null)
				throw new EngineException(2126, project);
			
			DOMUtil dom = DOMUtil.newInstance();
			Document doc = dom.parse(new ByteArrayInputStream(data));

			StorageManager sm = FlowEngine.getProjectManager().getStorageManager(user);
			// The parsed document is saved into the resolved project's file, addressed by flow
			// name.
			sm.saveProject(id, doc, flowname);
		} catch (EngineException e) {
			log.debug(e);
			throw e;
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (IOException e) {
			log.debug(e);
			throw e;
		} catch (ProcessorException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}
	}

	/**
	 * トリガー登録
	 * @param sessionid session id
	 * @param trigger Trigger
	 * @throws CommunicationException 通信エラー
	 * @throws TriggerException キー重複
	 */
	public static void registerTrigger(String sessionid, Trigger trigger)
		throws CommunicationException, TriggerException, EngineException
	{
		try {
			debug(EVENT_SESSION, 203, "registerTrigger");
			getSession(sessionid);
			// The duplicate check runs through getTriggerByKey with the new trigger's type and key
			// strings. Any match is logged through the trigger manager's logger and rejected as
			// TriggerException 2122 with the trigger's detail string.
			Trigger t2 = getTriggerByKey(sessionid, trigger.getType(), trigger.getKeyStrings());
			if (t2 != null) {
				String detail = trigger.getDetailString();
				TriggerManager.getLogger().error(2122, detail);
				throw new TriggerException(2122, detail);
			}
			TriggerManager tm = FlowEngine.getTriggerManager();
			tm.register(trigger);
		} catch (TriggerException e) {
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
	 * トリガー削除
	 * @param sessionid session id
	 * @param trigger Trigger
	 * @throws CommunicationException 通信エラー
	 */
	public static void unregisterTrigger(String sessionid, Trigger trigger)
		throws CommunicationException, EngineException
	{
		try {
			debug(EVENT_SESSION, 203, "unregisterTrigger");
			getSession(sessionid);
			TriggerManager tm = FlowEngine.getTriggerManager();
			tm.unregister(trigger);
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}
	}

	/**
	 * キーを使ってトリガーを取得する
	 * @param sessionid
	 * @param type
	 * @param keys
	 * @return 外から指定されたキーに合致するトリガー、または合致するトリガーがなければnull
	 * @throws CommunicationException
	 */
	public static Trigger getTriggerByKey(String sessionid, String type, String[] keys)
		throws CommunicationException, EngineException
	{
		// Looks up one trigger of the caller's own triggers of this type, either by exact key
		// array or, for a single key, by trigger name.
		debug(EVENT_SESSION, 203, "getTriggerByKey: "+type);
		FlowSession session = getSession(sessionid);
		// for schedule & url, contains length
		if (keys.length == 3) {
			if (type.equals("url") || type.equals("schedule"))
				keys = new String[] { keys[2] };
			else if (type.equals("soap"))
				keys = new String[] { "urn:asteria-service-flowservice", keys[2] };
		}

		TriggerManager tm = FlowEngine.getTriggerManager();
		Trigger[] list = tm.getTriggers(session.getUser().getCanonicalName(), type);
		// Returns null when the caller has no triggers of this type.
		if (list == null || list.length == 0)
			return null;
		// The first trigger's key count is taken as the count for every trigger of this type.
		String[] targetKeys = list[0].getKeyStrings();
		// When the counts agree, the first trigger whose key strings are element-wise equal to
		// keys is returned.
		if (targetKeys.length == keys.length) {
			for (int i=0; i<list.length; i++) {
				Trigger t = list[i];
				if (Arrays.equals(t.getKeyStrings(), keys))
					return t;
			}
		} else {
			if (keys.length != 1) {
				// A key array of a different length, other than a single key, is rejected with
				// message 2020, which carries the keys joined by spaces. Example: [a, b] gives "a
				// b".
				StringBuilder buf = new StringBuilder(keys[0]);
				for (int i=1; i<keys.length; i++)
					buf.append(" ").append(keys[i]);
				throw new CommunicationException(CommandInfo.getInstance().
									getMessage(2020, buf.toString()));
			}
		}
		// キーが1つの場合はトリガー名で検索する
		if (keys.length != 1) return null;
		Trigger targetTrigger = null;
		for (int i=0; i<list.length; i++) {
			Trigger t = list[i];
			// Triggers without a name are skipped in the name search.
			if (t.getName() == null)
				continue;
			if (t.getName().equals(keys[0])) {
				// Two triggers with the same name make the lookup ambiguous, and that is reported
				// as EngineException 2136 with the type and name.
				if (targetTrigger != null)
					throw new EngineException(2136, type, keys[0]);
				targetTrigger = t;
			}
		}
		return targetTrigger;
	}
	/**
	 * トリガーリストを取得する
	 * @param sessionid session id
	 * @param type trigger種別
	 * @param bAll すべてのユーザーのトリガーを取得
	 * @return トリガーの配列
	 * @throws CommunicationException
	 * @throws EngineException
	 */
	public static Trigger[] getTriggerList(String sessionid, String type, boolean bAll)
			throws CommunicationException, EngineException
	{
		try {
			debug(EVENT_SESSION, 203, "getTriggerList");
			FlowSession session = getSession(sessionid);
			Trigger[] ret = null;
			TriggerManager tm = FlowEngine.getTriggerManager();
			// With a type, bAll picks between every user's triggers and the caller's own. Without
			// a type, bAll is ignored and all of the caller's triggers are returned.
			if (type != null) {
				if (bAll)
					ret = tm.getTriggers(type);
				else
					ret = tm.getTriggers(session.getUser().getCanonicalName(), type);
			} else {
				ret = tm.getUserTriggers(session.getUser().getCanonicalName());
			}
			return ret;
		} catch (CommunicationException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}
	}
	/**
	 * トリガーの更新を行う
	 * @param sessionid session id
	 * @param ot 旧トリガー
	 * @param nt 新トリガー
	 * @throws CommunicationException 通信エラー
	 * @throws TriggerException キーが重複した
	 * @throws EngineException
	 */
	public static Trigger updateTrigger(String sessionid, Trigger ot, Trigger nt)
		throws CommunicationException, TriggerException, EngineException
	{
		try {
			debug(EVENT_SESSION, 203, "updateTrigger");
			getSession(sessionid);
			TriggerManager tm = FlowEngine.getTriggerManager();

			// check key duplicated
			if (!ot.getKey().equals(nt.getKey())) {
				if (getTriggerByKey(sessionid, nt.getType(), nt.getKeyStrings()) != null) {
					String detail = nt.getDetailString();
					TriggerManager.getLogger().error(2122, detail);
					throw new TriggerException(2122, detail);
				}
			}

			// The updated trigger nt is returned as given, after the manager applies the update.
			tm.update(ot, nt);
			return nt;
		} catch (TriggerException e) {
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
	 * ユーザー環境でコンパイルし、プロジェクトマップに登録する。
	 * @param sessionid session id
	 * @param data xfp型式のファイル内容のXML.
	 * @param filepath XFPファイルのパス
	 * @param bSave コンパイル結果をもとに、filepathに保存するならtrue
	 * @return コンパイル後のXML
	 * @throws CommunicationException
	 * @throws IOException
	 * @throws EngineException
	 */
	public static byte[] regist2(String sessionid, byte[] data,
							String filepath, boolean bSave)
		throws CommunicationException, IOException, ProcessorException, EngineException
	{
		debug(EVENT_SESSION, 203, "regist2");
		// The session is looked up outside the try, so an invalid session raises its own
		// CommunicationException. Later failures other than IO or parse errors become
		// CommunicationException carrying the failure's toString text.
		FlowSession session = getSession(sessionid);
		try {
			DOMUtil dom = DOMUtil.newInstance();
			ByteArrayInputStream is = new ByteArrayInputStream(data);
			Document doc = dom.parse(is);
			Element root = doc.getDocumentElement();
			// The file path travels to the compiler on the root element. doCompile removes it
			// again before saving.
			root.setAttribute("filename", filepath);
			// Compile, register and optionally save, with the save made only after a successful
			// registration. A registration error therefore arrives as IOException.
			return compile(session.getUser(), doc, true, bSave, true);
		} catch (IOException e) {
			log.error(e.getMessage());
			log.debug(e);
			throw e;
		} catch (ProcessorException e) {
			log.error(e.getMessage());
			log.debug(e);
			throw e;
		} catch (Throwable e) {
			log.debug(e);
			throw new CommunicationException(e.toString());
		}
	}

	/**
	 * プロジェクト名とファイル名と、コンパイル済みのdocument(byte[])で
	 * 保存対応します。
	 * @param sessionid session id
	 * @param projectName プロジェクト名
	 * @param filepath ファイルパス
	 * @param data xfp型式のファイル内容のXML. regist2のbSave=true でコンパイル
	 *             した時に返されたXML
	 * @throws IOException
	 * @throws CommunicationException
	 * @throws ProcessorException
	 * @throws EngineException
	 */
	public synchronized static void saveXFP2(String sessionid, String projectName,
			String filepath, byte[] data)
		throws IOException, CommunicationException, ProcessorException, EngineException
	{
		FlowSession session = getSession(sessionid);
		String username = session.getUser().getCanonicalName();
		ProjectManager pm = FlowEngine.getProjectManager();
		// An already registered project must keep its file: a different filepath is refused with
		// EngineException 2106.
		ProjectId id = pm.getTrueProjectId(new ProjectId(username, projectName));
		if (id != null) {
			if (!id.getFileName().equals(filepath)) {
				throw new EngineException(2106, projectName);
			}

			// A registered project is saved as raw data with no recompile. Otherwise regist2
			// compiles, registers and saves it, and the report it returns is discarded.
			saveXFP(sessionid, filepath, data);
		} else {
			regist2(sessionid, data, filepath, true);
		}
	}
	/**
	 * 指定されたユーザーのファンクションライブラリファイルを読み込む。
	 * @param sessionid session id
	 * @param user ユーザーID
	 * @param filepath サーバーのホームディレクトリからの相対パス （RelativeFilePath）
	 * @return ファイルの内容。ファイルが特定できない場合はnull
	 * @throws CommunicationException
	 * @throws IOException
	 * @throws EngineException
	 */
	public static byte[] loadFunctionLib(String sessionid, String user,
			String filepath)
		throws CommunicationException, IOException, EngineException
	{
		debug(EVENT_SESSION, 203, "loadFunctionLib");
		getSession(sessionid);
		try {
			// The library owner is the user named by the argument, not the session's user. When
			// that user is unknown, the 2129 EngineException is caught below and converted, so the
			// caller sees CommunicationException.
			User funcuser = FlowEngine.getUser(user);
			if (funcuser == null) throw new EngineException(2129, user);
			File file = FunctionLibManager.getTargetFile(funcuser.getHomeDirectory(), ".", filepath);
			// getTargetFile resolves the path relative to the owner's home directory, and a null
			// file means no readable target, so null is returned.
			if (file == null) return null;
			return FileUtil.readFile(file);
		} catch (AACException e) {
			log.debug(e);
			throw new CommunicationException(e.toString());
		} catch (Throwable e) {
			log.debug(e);
			throw new CommunicationException(e.toString());
		}
	}
	/**
	 * 親子フロー検索
	 * @param sessionid
	 * @param project プロジェクト名
	 * @param flow フロー名
	 * @param option search option
	 * @return サブフローの使われ方を表すList
	 * @throws CommunicationException
	 * @throws IOException
	 */
	public static List searchSubFlow(String sessionid, String project, String flow, SearchOptionEx option)
			throws CommunicationException, IOException
	{
		debug(EVENT_SESSION, 203, "searchSubFlow");
		FlowSession session = getSession(sessionid);
		// Each search builds a new SearchEngine rooted at the session user's home directory, so
		// only that user's files are searched.
		File dir = new File(session.getUser().getHomeDirectory());
		SearchEngine engine = new SearchEngine(dir);
		return engine.searchSubFlow(project, flow, option);
	}
	/**
	 * ファンクション利用先検索
	 * @param sessionid
	 * @param libFileName
	 * @param func
	 * @param option
	 * @return 検索結果
	 * @throws CommunicationException
	 * @throws IOException
	 */
	public static List searchSubFunction(String sessionid, String libFileName, String func, SearchOptionEx option)
			throws CommunicationException, IOException
	{
		debug(EVENT_SESSION, 203, "searchSubFunction");
		FlowSession session = getSession(sessionid);
		File dir = new File(session.getUser().getHomeDirectory());
		// Same scoping as searchSubFlow: the function-usage search covers only the caller's home
		// directory.
		SearchEngine engine = new SearchEngine(dir);
		return engine.searchSubFunction(libFileName, func, option);
	}
	/**
	 * 外部変数利用先検索
	 * @param sessionid
	 * @param filename
	 * @param varid
	 * @param option
	 * @return 検索結果
	 * @throws CommunicationException
	 * @throws IOException
	 */
	public static List searchExternalVariables(String sessionid, String filename, String varid, SearchOptionEx option)
			throws CommunicationException, IOException
	{
		debug(EVENT_SESSION, 203, "searchExternalVariables");
		FlowSession session = getSession(sessionid);
		File dir = new File(session.getUser().getHomeDirectory());
		// Same scoping again: the external-variable search is rooted at the caller's home.
		SearchEngine engine = new SearchEngine(dir);
		return engine.searchExternalVariables(filename, varid, option);
	}
	/**
	 * コンポーネントプロパティ利用先検索
	 * @param sessionid
	 * @param value
	 * @param option
	 * @return 検索結果
	 * @throws CommunicationException
	 * @throws IOException
	 */
	public static List searchProperty(String sessionid, String value, SearchOptionEx option)
			throws CommunicationException, IOException
	{
		debug(EVENT_SESSION, 203, "searchProperty");
		FlowSession session = getSession(sessionid);
		File dir = new File(session.getUser().getHomeDirectory());
		// Same scoping again: the property-value search is rooted at the caller's home.
		SearchEngine engine = new SearchEngine(dir);
		return engine.searchProperty(value, option);
	}
	/**
	 * プロジェクトのファイル名を変更
	 * @param sessionid session id
	 * @param projectname プロジェクト名
	 * @param newfilename 新しいファイル名
	 * @throws CommunicationException
	 */
	public static void changeProjectFileName(String sessionid, String projectname, String newfilename)
		throws CommunicationException
	{
		debug(EVENT_SESSION, 203, "changeProjectFileName");
		FlowSession session = getSession(sessionid);
		String username = session.getUser().getCanonicalName();
		// The id is built from the caller's name and the project name without checking that the
		// project exists. The project manager handles that case.
		ProjectId id = new ProjectId(username, projectname);
		FlowEngine.getProjectManager().changeFileName(id, newfilename);
	}

	/**
	 * 全トリガーをエクスポートする。
	 * @param sessionid
	 * @return XMLドキュメント
	 * @throws CommunicationException
	 */
	public static byte[] exportTriggers(String sessionid)
			throws CommunicationException {
		// Passes a null trigger array and option 2 to the general export.
		return exportTriggers(sessionid, null, 2);
	}
	/**
	 * 指定されたトリガーをエクスポートする。
	 * @param sessionid
	 * @param triggers
	 * @param option
	 * @return XMLドキュメント
	 * @throws CommunicationException
	 */
	public static byte[] exportTriggers(String sessionid, Trigger[] triggers, int option)
			throws CommunicationException
	{
		debug(EVENT_SESSION, 203, "exportTriggers");
		FlowSession session = getSession(sessionid);
		// The exporter is built for the session's user. Its document is serialized like the other
		// XML results, closing the stream in finally.
		TriggerExporter exporter = new TriggerExporter(session.getUser());
		Document doc = exporter.exportTriggers(triggers, option);
		OutputStreamByByte os = new OutputStreamByByte();
		try {
			XMLWriter writer = new XMLWriter(os);
			writer.write(doc);
			return os.getBuffer();
		} finally {
			os.close();
		}
	}
	/**
	 * エクスポートしたトリガーをインポートする。
	 * @param sessionid
	 * @param data
	 * @param updateOption
	 * @param enableOption
	 * @return サマリー情報
	 * @throws CommunicationException
	 * @throws IOException
	 * @throws ProcessorException
	 */
	public static ImportResult importTriggers(String sessionid, byte[] data, int updateOption, int enableOption)
			throws CommunicationException, IOException, ProcessorException
	{
		debug(EVENT_SESSION, 203, "importTriggers");
		FlowSession session = getSession(sessionid);
		User user = session.getUser();
		// Parse errors in the uploaded data stop the import before any manager is locked.
		Document doc = DOMUtil.newInstance().parse(new ByteArrayInputStream(data));
		Element root = doc.getDocumentElement();

		int projectCnt = 0;
		int triggerCnt = 0;
		List detailList = new ArrayList();
		ProjectManager pm = FlowEngine.getProjectManager();
		TriggerManager tm = FlowEngine.getTriggerManager();
		// The project manager is locked before the trigger manager, and both are put into
		// batched-update mode. endUpdates runs in finally in the reverse order, so each batch ends
		// even when an import step throws.
		synchronized (pm) {
			synchronized (tm) {
				pm.beginUpdates();
				tm.beginUpdates();
				try {
					// Root children are handled in document order: ProjectMap elements import
					// projects, TriggerMap elements import triggers, and other nodes are ignored.
					// Projects listed before the trigger map are registered before its triggers.
					for (Node node=root.getFirstChild(); node!=null; node=node.getNextSibling()) {
						if (DOMUtil.isQName(node,
							"http://www.pelvonia.com/asteria/flowengine/projectmap", "ProjectMap"))
						{
							projectCnt += importProjects((Element)node, user, detailList, updateOption);
						} else if (DOMUtil.isQName(node,
							"http://www.pelvonia.com/asteria/flowengine/triggers", "TriggerMap"))
						{
							triggerCnt += importTriggers((Element)node, user, detailList, updateOption, enableOption);
						}
					}
				} catch (Throwable t) {
					// A failure is printed and not rethrown, so the counts and details returned
					// cover only what finished before it.
					t.printStackTrace();
				} finally {
					tm.endUpdates(true);
					pm.endUpdates();
				}
			}
		}
		return new ImportResult(projectCnt, triggerCnt, detailList);
	}

	private static int importProjects(Element el, User user, List detailList, int option) {
		ProjectManager pm = FlowEngine.getProjectManager();
		// 11: 既存のプロジェクトをすべて削除してからインポートする
		if (option == 11) {
			ProjectId[] ids = pm.getProjectList(user);
			for (int i=0; i<ids.length; i++) {
				pm.remove(ids[i]);
			}
		}
		String username = user.getCanonicalName();
		int ret = 0;
		for (Node node=el.getFirstChild(); node!=null; node=node.getNextSibling()) {
			if (DOMUtil.isQName(node, "http://www.pelvonia.com/asteria/flowengine/projectmap", "Project")) {
				Element elProject = (Element) node;
				String name = elProject.getAttribute("name");
				String filename = elProject.getAttribute("filename");

				// The registered id found by project name supplies the current file name for
				// option 12.
				ProjectId id = FlowEngine.getProjectManager().getTrueProjectId(new ProjectId(username, name));
				boolean bImport = true;
				// 12: 同じファイル名で登録済みのプロジェクトはインポートしない
				if (option == 12) {
					// Option 12 skips a project already registered under the same file. Example: p
					// registered with a.xfp is skipped when imported with a.xfp and imported again
					// with b.xfp; an unregistered p is always imported.
					bImport = (id == null) ? true : !filename.equals(id.getFileName());
				}

				if (bImport) {
					// The file name is taken relative to the user's home directory, and a missing
					// file is recorded as EngineException 2126.
					File f = new File(user.getHomeDirectory(), filename);
					if (f.exists()) {
						try {
							// The canonical path must lie below the canonical home directory plus
							// a separator. A name such as ../x resolves elsewhere, so it is
							// recorded as 2126 and skipped.
							if (!f.getCanonicalPath().startsWith(new File(user.getHomeDirectory()).getCanonicalPath() + File.separator)) {
								detailList.add(new EngineException(2126, filename));
								continue;
							}
							Document doc = DOMUtil.newInstance().parse(f);
							// Like regist2, the file name is put on the root before compiling so
							// that the project keeps its file path.
							doc.getDocumentElement().setAttribute("filename", filename);

							ProjectCompiler compiler = new ProjectCompiler();
							Project project = compiler.compile(doc, user);
							FlowEngine.getProjectManager().regist(project);
							if (compiler.isConverted()) {
								StorageManager sm = pm.getStorageManager(user);
								sm.saveConvertedProject(project.getProjectId(), compiler.getConvertedDocument());
							}

							// Only a successful registration counts. Detail message 110 names the
							// registered file.
							ret++;
							detailList.add(EngineInfo.getInstance().getMessage(110, project.getProjectId().getFileName()));
						} catch (IOException e) {
							// A per-project failure is added to the detail list and the loop goes
							// on with the next project.
							detailList.add(e);
						} catch (EngineException e) {
							detailList.add(e);
						}  catch (ProcessorException e) {
							detailList.add(e);
						}
					} else {
						detailList.add(new EngineException(2126, filename));
					}
				}
			}
		}
		return ret;
	}
	private static int importTriggers(Element el, User user, List detailList, int updateOption, int enableOption) {
		String username = user.getCanonicalName();
		TriggerManager tm = FlowEngine.getTriggerManager();
		int ret = 0;
		for (Node node=el.getFirstChild(); node!=null; node=node.getNextSibling()) {
			if (DOMUtil.isQName(node, "http://www.pelvonia.com/asteria/flowengine/triggers", "Trigger")) {
				Element elTrigger = (Element) node;
				String type = elTrigger.getAttribute("type");
				// If a serializer exists for the type, it prepares the element for the importing
				// user before the trigger is parsed. Elements that fail to parse are skipped.
				TriggerSerializer ser = tm.getTriggerSerializer(type);
				if (ser != null)
					ser.prepareImport(elTrigger, username);
				Trigger t = tm.parseTrigger(elTrigger);
				if (t != null) {
					boolean bEnabled = t.isEnabled();
					// 21: 有効/無効をそのまま, 22: 有効にする
					if (enableOption != 21) {
						bEnabled = (enableOption == 22);
						t.setEnabled(bEnabled);
					}
					// An existing trigger is found by type and key. For a schedule trigger that
					// has no key match, the manager looks for one by original id.
					Trigger old = tm.getTrigger(t.getType(), t.getKey());
					if (old != null) {
						// nop
					} else if (t instanceof ScheduleTrigger) {
						old = tm.getTriggerByOriginalId(t.getType(), (ScheduleTrigger)t);
					}
					try {
						boolean bRegist = true;
						// A new trigger is registered. An existing one is replaced only when the
						// update option is 13, and otherwise it is left as it is and not counted.
						if (old == null)
							tm.register(t);
						else if (updateOption == 13)
							tm.update(old, t);
						else
							bRegist = false;

						if (bRegist) {
							// After a register or update, resume or pause is applied so that the
							// running state matches bEnabled. Only then is the trigger counted and
							// message 126 recorded.
							if (bEnabled)
								tm.resume(t);
							else
								tm.pause(t);
							ret++;
							detailList.add(EngineInfo.getInstance().getMessage(126, t));
						}
					} catch (TriggerException e) {
						detailList.add(e);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Selectのテストを行う
	 * @param sessionid this session
	 * @param dsName DataSource name
	 * @param sql SQL statement
	 * @param flowParams フロー変数
	 * @param max 取得データ件数
	 * @param bHeader ヘッダー追加
	 * @param sqlTypeMap  過去にsql文が正常に実行されたときにcache したQuery Paraeter の SQL Type
	 * @return 実行結果
	 * @throws CommunicationException
	 * @throws SQLException
	 * @throws ConnectionException
	 * @throws FlowException
	 */
	public static List selectTest(String sessionid, String dsName, String sql,
			VariableList flowParams, int max, boolean bHeader, Map sqlTypeMap)
			throws CommunicationException, SQLException, ConnectionException, FlowException, ResourceNotFoundException
	{
		// The default connection type for a select test is RDBConnection.
		return selectTest(sessionid, "RDBConnection", dsName, sql, flowParams, max, bHeader, sqlTypeMap);
	}

	/**
	 * Selectのテストを、指定した種別のコネクションで行う
	 * @param connectionType Connectionの種別
	 */
	public static List selectTest(String sessionid, String connectionType, String dsName, String sql,
			VariableList flowParams, int max, boolean bHeader, Map sqlTypeMap)
			throws CommunicationException, SQLException, ConnectionException, FlowException, ResourceNotFoundException
	{
		debug(EVENT_SESSION, 203, "selectTest");
		getSession(sessionid);
		// The connection manager comes from GeneralConnectionManager for the logged-in user, and
		// the result is cast to RDBConnection.
		User user = getLoginUser(sessionid);
		ConnectionManager cm = GeneralConnectionManager.getInstance().getConnectionManager(user);
		RDBConnection con = (RDBConnection) cm.getConnection(connectionType, dsName);
		Statement stmt = null;
		ResultSet rs = null;
		try {
			ConnectionEntry entry = con.getEntry();
			// A refused connection is reported as CommunicationException carrying the 2041
			// message, and finally still releases the connection.
			if (!entry.canUse(user))
				throw new CommunicationException(new EngineException(2041,
					AACUtil.getCanonicalName(user),
					entry.getName()).getMessage());
			List sqlParams = new ArrayList();
			// parseSQL rewrites the statement and fills sqlParams with the flow-variable names to
			// bind, in placeholder order.
			sql = Utility.parseSQL(sql, sqlParams, flowParams);
			// A statement without parameters runs as a plain Statement. Otherwise each named value
			// is bound at positions 1 to n of a PreparedStatement.
			if (sqlParams.size() == 0) {
				stmt = con.getConnection().createStatement();
				rs = stmt.executeQuery(sql);
			} else {
				PreparedStatement pstmt = con.getConnection().prepareStatement(sql);
				stmt = pstmt;
				boolean bAccess = con.getConnection().getMetaData().getDatabaseProductName().startsWith("ACCESS");
				pstmt.clearParameters();
				for (int i=0; i<sqlParams.size(); i++) {
					int idx = i+1;
					String key = (String) sqlParams.get(i);
					Value v = flowParams.getValue(key);

					// Without a type map, the SQL type is derived from the value. With a map, the
					// cached type for the key is used, and a key missing from the map defaults to
					// VARCHAR.
					if (sqlTypeMap == null) {
						RDBUtil.setValueTypeParameter(pstmt, idx, v);
					} else {
						int sqlType = Types.VARCHAR;
						Integer typeInt = (Integer) sqlTypeMap.get(key);
						if (typeInt != null)
							sqlType = typeInt.intValue();

						RDBUtil.setSQLTypeParameter(pstmt, idx, sqlType, v);
					}
				}
				rs = pstmt.executeQuery();
			}
			int fcnt = rs.getMetaData().getColumnCount();
			List ret = new ArrayList();
			// With bHeader, the first list entry is an array of column labels, followed by the
			// data rows.
			if (bHeader) {
				String[] labels = new String[fcnt];
				for (int i=0; i<fcnt; i++) {
					labels[i] = rs.getMetaData().getColumnLabel(i+1);
				}
				ret.add(labels);
			}
			// rs.next() is evaluated before the count test, so at most max rows are read, and a
			// max of zero or less returns no data rows. Example: max 2 against five rows gives two
			// field arrays.
			for (int cnt = 0; rs.next() && cnt < max; cnt++) {
				String[] fields = new String[fcnt];
				for (int i=0; i<fcnt; i++) {
					fields[i] = rs.getString(i+1);
				}
				ret.add(fields);
			}
			// The transaction is committed after reading, before the result is returned.
			con.getConnection().commit();
			return ret;
		} catch (SQLException e) {
			// After a SQL failure the connection is dropped and the manager's pool is cleared.
			// Errors from closing the result set and statement are ignored, and con.release runs
			// only when con is still set.
			con = null;
			cm.clearPool();
			throw e;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {}
			}
			if (con != null) con.release();
		}
	}

	/**
	 * ポーリングのキックを行う
	 * @param sessionid
	 * @param t PollingTrigger
	 * @throws CommunicationException
	 */
	public static void kickPolling(String sessionid, PollingTrigger t)
			throws CommunicationException
	{
		debug(EVENT_SESSION, 203, "kickPolling");
		getSession(sessionid);
		// The trigger is wrapped as polling work and queued, and the call returns once it is
		// enqueued.
		PollingAccepter.getQueue().add(new PollingWorkInfo(t));
	}

	/**
	 * 指定したフローが外部変数を利用している場合、その外部変数の状態を返す。
	 */
	public static List checkExvarStatus(String sessionid, String filepath)
		throws CommunicationException, IOException, CompileException
	{
		debug(EVENT_SESSION, 203, "checkExvarStatus");
		// Only getLoginUser validates the session here, and the status check is done for that user
		// and file path.
		User user = getLoginUser(sessionid);
		return FlowEngine.getExternalVariablesManager().checkStatus(user, filepath);
	}
	
	/**
	 * 指定したコンポーネントのプラグインを呼び出す。
	 */
	public static PluginResponse pluginCall(String sessionid, PluginRequest request)
	throws CommunicationException, EngineException, FlowException
	{
		debug(EVENT_SESSION, 203, "pluginCall");
		User user = getLoginUser(sessionid);
		// The component is looked up by the name in the request, and an unknown name gives
		// EngineException 2064. The plugin call runs in a TestContext built from the user and the
		// component. FlowException keeps its type, and other failures become 2003.
		Component c = FlowEngine.getComponentManager().getComponentInstance(request.getComponentName());
		if (c == null)
			throw new EngineException(2064, request.getComponentName());
		TestContext context = new TestContext(user, c);
		try {
			return c.pluginCall(context, request);
		} catch (FlowException e) {
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}
	}

	/**
	 * Asteriaアスペクト制御
	 * @param sessionId
	 * @param message
	 * @return 応答メッセージ
	 * @throws CommunicationException
	 */
	public static AspectMessage communicateAspect(String sessionId, AspectMessage message)
		throws CommunicationException
	{
		debug(EVENT_SESSION, 203, "communicateAspect");
		// The command runs for the logged-in user through a new AspectModel that shares this
		// class's logger.
		return new AspectModel(log).runCommand(getLoginUser(sessionId), message);
	}
}
