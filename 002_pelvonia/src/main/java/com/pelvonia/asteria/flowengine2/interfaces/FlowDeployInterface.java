/*
 * Static entry points that manager tools call to read, compile, save and register flow projects,
 * inspect connections and databases, and manage schedules and triggers for the logged-in user.
 * Nearly every method first resolves the caller's session (via getSession or getLoginUser) to a
 * User. It then hands the work to a FlowEngine-provided manager such as ProjectManager,
 * StorageManager, ConnectionManager, SchedulerClient or TriggerManager. Results become byte arrays
 * of XML or plain arrays. Declared exceptions are mostly logged at debug level and rethrown, while
 * other failures are commonly wrapped as EngineException 2003. Compilation requests go through the
 * private compile overloads into doCompile, which builds an error-report Document. Import takes
 * the ProjectManager lock before the TriggerManager lock.
 */
package com.pelvonia.asteria.flowengine2.interfaces;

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
import com.pelvonia.asteria.flowengine2.aac.AACUtil;
import com.pelvonia.asteria.flowengine2.aspect.AspectMessage;
import com.pelvonia.asteria.flowengine2.aspect.AspectModel;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.compile.DOMErrorHandler;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariablesStatus;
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
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.jobscheduler.SchedulerItem;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.StringUtil;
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
import com.pelvonia.xgrep.XGrepResult;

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
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * フロー作成、システム設定等の処理をマネージャ系列ツールから呼び出すためのインタフェースです。
 */
public class FlowDeployInterface extends FlowClientInterface {

	/**
	 * プロジェクトマップを取得します。
	 * @param sessionid セッションID
	 * @return プロジェクトマップのbyte配列
	 * @throws CommunicationException 通信異常が発生した場合
	 * @throws EngineException エンジン内的なエラーが発生した場合
	 */
	public static byte[] getProjectMap( String sessionid )
		throws CommunicationException, EngineException {
		// The try covers session lookup and XML writing alike, so any failure other than
		// CommunicationException reaches the caller as EngineException 2003.
		try {
			debug( EVENT_SESSION, 203, "getProjectMap" );
			FlowSession session = getSession( sessionid );
			// The project map is fetched by the session user's canonical name, so each user sees
			// only their own map.
			String username = session.getUser().getCanonicalName();
			ProjectManager pm = FlowEngine.getProjectManager();
			Document ret = pm.getProjectMap(username);
			OutputStreamByByte os = new OutputStreamByByte();
			try {
				XMLWriter writer = new XMLWriter(os);
				writer.write(ret);
				// The buffer is taken inside the try, so it is read before the finally block
				// closes the stream.
				return os.getBuffer();
			}
			finally {
				os.close();
			}
		}
		catch( CommunicationException ce ) {
			// Communication errors are only logged at debug level and rethrown unchanged, so the
			// caller sees the original session or transport failure.
			log.debug( ce );
			throw ce;
		}
		catch( Throwable t ) {
			log.error( t );
			// Every other failure is logged at error level and wrapped with code 2003, keeping the
			// original as the cause.
			throw new EngineException(2003, t );
		}
	}
	
	/**
	 * 指定したプロジェクトに登録されている、全てのフロー名の配列を取得します。
	 * @param sessionid セッションID
	 * @param projectname プロジェクト名
	 * @return 指定したプロジェクトに登録されている全てのフロー名配列
	 * @throws CommunicationException 通信異常が発生した場合
	 * @throws EngineException エンジン内的なエラーが発生した場合
	 */
	public static String[] getFlowNameList( String sessionid, String projectname )
		throws CommunicationException, EngineException {
		try {
			debug( EVENT_SESSION, 203, "getFlowNameList" );
			FlowSession session = getSession( sessionid );
			String username = session.getUser().getCanonicalName();
			ProjectManager pm = FlowEngine.getProjectManager();
			// The ProjectId pairs the user's canonical name with the given project name, so the
			// same project name under two users refers to two different projects.
			return pm.getFlowNameList( new ProjectId(username, projectname) );
		}
		catch( CommunicationException ce ) {
			log.debug( ce );
			throw ce;
		}
		catch( Throwable t ) {
			log.error( t );
			throw new EngineException(2003, t );
		}
	}
	
	/**
	 * 指定したプロジェクトに登録されている、全てのフロー情報の配列を取得します。
	 * @param sessionid セッションID
	 * @param projectname プロジェクト名
	 * @return 指定したプロジェクトに登録されている全てのフロー情報配列
	 * @throws CommunicationException 通信異常が発生した場合
	 * @throws EngineException エンジン内的なエラーが発生した場合
	 */
	public static FlowInfo[] getFlowInfoList( String sessionid, String projectname )
		throws CommunicationException, EngineException {
		try {
			debug( EVENT_SESSION, 203, "getFlowInfoList" );
			FlowSession session = getSession( sessionid );
			String username = session.getUser().getCanonicalName();
			ProjectManager pm = FlowEngine.getProjectManager();
			return pm.getFlowInfoList( new ProjectId(username, projectname) );
		}
		catch( CommunicationException ce ) {
			log.debug( ce );
			throw ce;
		}
		catch( Throwable t ) {
			log.error( t );
			throw new EngineException(2003, t );
		}
	}
	
	/**
	 * XFPファイルの一覧を取得します。
	 * @param sessionid セッションID
	 * @return XFPファイルの一覧
	 * @throws CommunicationException 通信異常が発生した場合
	 * @throws EngineException エンジン内的なエラーが発生した場合
	 */
	public static XFPInfo[] getXFPList(String sessionid)
		throws CommunicationException, IOException, EngineException {
		try {
			debug( EVENT_SESSION, 203, "getXFPList" );
			FlowSession session = getSession( sessionid );
			User user = session.getUser();
			StorageManager sm = FlowEngine.getProjectManager().getStorageManager(user);
			XFPInfo[] ret = sm.getXFPList();
			// Each XFP file that matches a registered project by file name gets that ProjectId
			// attached; files that no project uses are left unchanged.
			for (int i = 0; i < ret.length; i++) {
				// getProjectId rescans the user's whole project list for every file, so the cost
				// grows with files times projects.
				ProjectId id = getProjectId(session, ret[i].getFileName());
				if (id != null) {
					ret[i].setProjectId(id);
				}
			}
			return ret;
		}
		catch( CommunicationException ce ) {
			log.debug( ce );
			throw ce;
		}
		catch( IOException ie ) {
			log.debug( ie );
			throw ie;
		}
		catch( Throwable t ) {
			log.error( t );
			throw new EngineException(2003, t );
		}
	}

	/**
	 * フロー定義ファイル(拡張子が.xfp)の内容を取得します。
	 * @param sessionid セッションID
	 * @param xfpname フロー定義ファイルの名前(ホームフォルダからの相対パス)
	 * @return フロー定義ファイルの中身のバイト配列
	 * @throws CommunicationException 通信異常が発生した場合
	 * @throws EngineException エンジン内的なエラーが発生した場合
	 */
	public static byte[] getXFP(String sessionid, String xfpname)
		throws CommunicationException, IOException, EngineException {
		try {
			debug( EVENT_SESSION, 203, "getXFP" );
			FlowSession session = getSession( sessionid );
			User user = session.getUser();
			StorageManager sm = FlowEngine.getProjectManager().getStorageManager(user);
			// The StorageManager is the session user's, so xfpname is resolved inside that user's
			// storage.
			return sm.getXFP(xfpname);
		}
		catch( CommunicationException ce ) {
			log.debug( ce );
			throw ce;
		}
		catch( IOException ie ) {
			log.debug( ie );
			throw ie;
		}
		catch( Throwable t ) {
			log.error( t );
			throw new EngineException(2003, t );
		}
	}

	/**
	 * フロープロジェクトの定義を取得します。
	 * @param sessionid セッションID
	 * @param projectName プロジェクト名
	 * @return プロジェクトの定義ファイルのバイト配列
	 */
	public static byte[] getProjectDocument(String sessionid, String projectName)
		throws CommunicationException, IOException, EngineException {
		// There is no try/catch here: failures from getSession or getTrueProjectId propagate as
		// thrown, and only the getXFP call below does its own wrapping.
		debug( EVENT_SESSION, 203, "getProjectDocument" );
		FlowSession session = getSession(sessionid);
		User user = session.getUser();
		ProjectId pid = new ProjectId(user.getCanonicalName(), projectName);
		// 正式名称を持つプロジェクトIDを取得する
		pid = FlowEngine.getProjectManager().getTrueProjectId(pid);
		if (pid == null) {
			throw new EngineException(
					2126,
					projectName);
		}
		// getXFPにはプロジェクトのファイル名を渡す
		return getXFP(sessionid, pid.getFileName());
	}

	/**
	 * フロー定義ファイル(拡張子が.xfp)を削除します。<br>
	 * 当該ファイルがプロジェクトとして登録されている場合は、登録も解除します。
	 * @param sessionid セッションID
	 * @param xfpname フロー定義ファイルの名前
	 * @return 削除結果
	 * @throws IOException フロー定義ファイルの削除に失敗した場合に発生します。
	 * @throws CommunicationException 通信異常が発生した場合
	 * @throws EngineException エンジン内的なエラーが発生した場合
	 */
	public static boolean deleteXFP(String sessionid, String xfpname)
		throws IOException, CommunicationException, EngineException {
		try {
			// State-changing calls such as this one log through methodCallLog with their own code
			// (310 here) and their arguments, while most read-only calls use debug with code 203.
			methodCallLog( 310, sessionid, xfpname );
			FlowSession session = getSession( sessionid );
			User user = session.getUser();
			ProjectManager pm = FlowEngine.getProjectManager();
			ProjectId[] list = pm.getProjectList(session.getUser());
			// Only the first registered project whose file name equals xfpname is unregistered,
			// which happens before the file itself is deleted.
			for (int i = 0; i < list.length; i++) {
				String filename = list[i].getFileName();
				if (filename.equals(xfpname)) {
					pm.remove(list[i]);
					break;
				}
			}
			StorageManager sm = pm.getStorageManager(user);
			// The returned flag comes from the storage deletion alone; whether a project was
			// unregistered above does not affect it.
			return sm.deleteXFP(xfpname);
		}
		catch( CommunicationException ce ) {
			log.debug( ce );
			throw ce;
		}
		catch( IOException ie ) {
			log.debug( ie );
			throw ie;
		}
		catch( Throwable t ) {
			log.error( t );
			throw new EngineException(2003, t );
		}
	}

	/**
	 * プロジェクトの登録を解除します。
	 * @param sessionid セッションID
	 * @param projectName プロジェクト名
	 * @return 削除結果
	 * @throws EngineException エンジン内的なエラーが発生した場合
	 */
	public static boolean unregist(String sessionid, String projectName)
		throws CommunicationException, EngineException {
		try {
			methodCallLog( 311, sessionid, projectName );
			FlowSession session = getSession( sessionid );
			// No existence check is made first; the boolean from pm.remove is returned directly to
			// the caller.
			ProjectId id = new ProjectId(AACUtil.getCanonicalName(session.getUser()), projectName );
			ProjectManager pm = FlowEngine.getProjectManager();
			return pm.remove(id);
		}
		catch( CommunicationException ce ) {
			log.debug( ce );
			throw ce;
		}
		catch( Throwable t ) {
			log.error( t );
			throw new EngineException(2003, t );
		}
	}

	/**
	 * フロー定義をコンパイルし、エンジンに登録します。
	 * @param sessionid エンジンへのログインユーザのセッションID
	 * @param data 登録するフロー定義のXML文字列のバイト配列
	 * @return コンパイルの結果
	 * @throws CommunicationException 通信異常が発生した場合
	 * @throws EngineException エンジン内的なエラーが発生した場合
	 * @throws IOException コンパイルに失敗した場合
	 * @throws ProcessorException コンパイルに失敗した場合
	 */
	public static byte[] regist(String sessionid, byte[] data)
		throws CommunicationException, IOException, ProcessorException, EngineException {
		try {
			methodCallLog( 312, sessionid );
			// The inner catches log IOException and ProcessorException at error level, and the
			// outer catches then log the same exception again at debug before rethrowing.
			try {
				// bRegist is true and bSave is false, so the compiled project is registered in the
				// project map but the submitted XML is not written to storage.
				return compile(sessionid, data, true, false);
			}
			catch (CommunicationException ce) {
				throw ce;
			}
			catch (IOException ie) {
				log.error( ie );
				throw ie;
			}
			catch (ProcessorException pe) {
				log.error( pe );
				throw pe;
			}
		}
		catch (ProcessorException pe) {
			log.debug( pe );
			throw pe;
		}
		catch (CommunicationException ce) {
			log.debug( ce );
			throw ce;
		}
		catch (IOException ie) {
			log.debug( ie );
			throw ie;
		}
		catch (Throwable t) {
			log.error( t );
			throw new EngineException(2003, t );
		}
	}

	/**
	 * フロー定義文字列をパースしてコンパイルし、コンパイル結果を返します。<br>
	 * コンパイルに失敗した場合,一部エラー情報は要素の属性に出力されるが、
	 * 致命的エラーは<Fatal>タグに出力されます<br>
	 * @param sessionid セッションID
	 * @param data フロー定義を表すXMLのバイト配列
	 * @return コンパイルの結果
	 * @throws CommunicationException 通信異常が発生した場合
	 * @throws EngineException エンジン内的なエラーが発生した場合
	 * @throws IOException フロー定義ファイルの保存に失敗した場合に発生します。
	 * @throws ProcessorException フロー定義のパースに失敗した場合に発生します。
	 */
	public static byte[] compile(String sessionid, byte[] data)
		throws CommunicationException, IOException, ProcessorException, EngineException {
		try {
			debug( EVENT_SESSION, 203, "compile" );
			// Neither registering nor saving is requested, so this only reports compile results;
			// doCompile still refreshes the cached project if that project is already registered.
			return compile(sessionid, data, false, false);
		}
		catch (ProcessorException pe) {
			log.debug( pe );
			throw pe;
		}
		catch (CommunicationException ce) {
			log.debug( ce );
			throw ce;
		}
		catch (IOException ie) {
			log.debug( ie );
			throw ie;
		}
		catch (Throwable t) {
			log.error( t );
			throw new EngineException(2003, t );
		}
	}

	/**
	 * フロー名を変更します。
	 * @param sessionid セッションID
	 * @param projectName プロジェクト名
	 * @param oldName 旧フロー名
	 * @param newName 新フロー名
	 * @return 変更結果
	 * @throws CommunicationException 通信異常が発生した場合
	 * @throws EngineException エンジン内的なエラーが発生した場合
	 */
	public static boolean renameFlow(String sessionid, String projectName, String oldName, String newName)
		throws CommunicationException, EngineException {
		return rename(sessionid, projectName, oldName, newName);
	}
	
	/**
	 * Shared worker for renameFlow: it logs code 313 and asks ProjectManager to rename the flow
	 * inside the session user's project.
	 */
	private static boolean rename(String sessionid, String projectName, String oldName, String newName)
		throws CommunicationException, EngineException {
		try {
			methodCallLog( 313, sessionid, projectName, oldName, newName );
			FlowSession session = getSession( sessionid );
			ProjectId id = new ProjectId(AACUtil.getCanonicalName(session.getUser()), projectName);
			ProjectManager pm = FlowEngine.getProjectManager();
			return pm.renameFlow(id, oldName, newName);
		}
		catch( CommunicationException ce ) {
			log.debug( ce );
			throw ce;
		}
		catch( Throwable t ) {
			log.error( t );
			throw new EngineException(2003, t );
		}
	}
	
	/**
	 * フロー定義文字列をパースしてコンパイルし、コンパイル結果を返します。
	 * @param sessionid セッションID
	 * @param data フロー定義を表すXMLのバイト配列
	 * @param bRegist コンパイルしたXFPをプロジェクトに登録する場合、true
	 * @param bSave コンパイルしたXFPを保存する場合は、true
	 * @return コンパイルの結果
	 * @throws CommunicationException 通信異常が発生した場合
	 * @throws IOException フロー定義ファイルの保存に失敗した場合に発生します。
	 * @throws ProcessorException フロー定義のパースに失敗した場合に発生します。
	 */
	private static byte[] compile(String sessionid, byte[] data, boolean bRegist, boolean bSave)
		throws CommunicationException, IOException, ProcessorException {

		// The session is resolved before parsing, so an invalid session fails before any XML work
		// is done.
		FlowSession session = getSession(sessionid);

		DOMUtil dom = DOMUtil.newInstance();
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		// Malformed XML surfaces as ProcessorException from dom.parse; compile problems instead
		// come back inside the returned report bytes.
		return compile(session.getUser(), dom.parse(is), bRegist, bSave);
	}

	/**
	 * This overload fixes saveAfterRegist to false, so any requested save happens before
	 * registration is attempted.
	 */
	private static byte[] compile(User user, Document doc, boolean bRegist, boolean bSave)
	throws IOException {
		return compile(user, doc, bRegist, bSave, false);
	}
	
	/*
	*	doCompile.
	*
	*	@param	saveAfterRegist	true to save project file after regist
	*
	*/
	private static Document doCompile(User user, Document doc, boolean bRegist, boolean bSave, boolean saveAfterRegist)
	throws IOException
	{
		// One DOMErrorHandler, named after the root's name attribute, receives both compile errors
		// and order-check reports; its Document is what this method returns, so compile errors
		// come back as a report rather than as an exception.
		ProjectCompiler compiler = new ProjectCompiler();
		DOMErrorHandler eh = new DOMErrorHandler(doc.getDocumentElement().getAttribute("name"));
		compiler.setErrorHandler(eh);
		compiler.setOrderCheckHandler(eh);
		// project stays null unless compiler.compile returns normally.
		Project project = null;

		try {
			project = compiler.compile(doc, user);
			
			ProjectManager pm = FlowEngine.getProjectManager();
			// There are two save points: with saveAfterRegist false the file is written before
			// pm.regist, so a later registration failure still leaves the saved file; with true it
			// is written only after registration succeeds.
			if (!saveAfterRegist && bSave) {
				// ファイルの保存
				StorageManager sm = pm.getStorageManager(user);
				// プロジェクト定義のドキュメントからfilenameは削除する
				doc.getDocumentElement().removeAttribute("filename");
				sm.saveProject(project.getProjectId(), doc);
			}
			if (bRegist) {
				// プロジェクトマップへの登録
				pm.regist(project);
				// マージ、レイアウト結果の保存
				if (compiler.isConverted()) {
					StorageManager sm = pm.getStorageManager(user);
					sm.saveConvertedProject(project.getProjectId(), compiler.getConvertedDocument());
				}
			}
			else {
				// プロジェクトが登録済みなら、キャッシュを更新
				if (pm.exists(project.getProjectId())) {
					FlowEngine.getProjectCache().put(project.getProjectId(), project);
				}
			}
			if (saveAfterRegist && bSave) {
				// ファイルの保存
				StorageManager sm = pm.getStorageManager(user);
				// プロジェクト定義のドキュメントからfilenameは削除する
				doc.getDocumentElement().removeAttribute("filename");
				sm.saveProject(project.getProjectId(), doc);
			}
		}
		// エラーがあった場合はエラー用のDocumentにエラーを出力
		catch (CompileException e) {
			// A compile error is appended as a Fatal element carrying the exception message to the
			// report root, and the method still returns the report normally.
			Element fatal;
			Element root = eh.getDocument().getDocumentElement();
			fatal = eh.getDocument().createElement("Fatal");
			DOMUtil.setChildText(fatal, e.getMessage());
			root.appendChild(fatal);
		}
		catch (EngineException e) {
			// On the save-after-register path, used by regist2 and the public doCompile, a
			// registration failure becomes IOException, and the later save step has not run;
			// otherwise the message is recorded in the registError attribute.
			if (saveAfterRegist) {
				throw new IOException(e.getMessage());
			}
			// コンパイルまでは通っているので、そのDocument ...
			Element root = eh.getDocument().getDocumentElement();
			root.setAttribute("registError", e.getMessage());
		}
		catch (FileNotFoundException e) {
			// If the target file already exists, the original exception is rethrown; otherwise the
			// error names the topmost missing directory through message 2004.
			log.error(e);
			File f = new File(user.getCanonicalHomeDirectory(), project.getProjectId().getFileName());
			if (f.exists()) {
				throw e;
			}
			// 存在しない最上位のディレクトリを探す
			File fParent = f.getParentFile();
			// This walk climbs while the parent is missing; for home /h and file a/b/c.xfp with
			// /h/a absent, it stops with f = /h/a because /h exists.
			while (fParent != null && !fParent.exists()) {
				f = fParent;
				fParent = f.getParentFile();
			}
			String msg = EngineInfo.getInstance().getMessage(2004, f);
			throw new FileNotFoundException(msg);
		}
		catch (Throwable t) {
			// Any other failure, including IOExceptions that are not FileNotFoundException, is
			// logged and reported as a Fatal element holding the text of an EngineException 2003.
			log.error(t);
			Element fatal;
			Element root = eh.getDocument().getDocumentElement();
			fatal = eh.getDocument().createElement("Fatal");
			DOMUtil.setChildText(fatal, new EngineException(2003, t).getMessage());
			root.appendChild(fatal);
		}
		return eh.getDocument();
			
	}
	
/**
 * Public form that compiles, registers and then saves, and returns the report Document without
 * serializing it; a registration failure surfaces as IOException.
 */
public static Document doCompile(User user, Document doc)
	throws IOException
{
	return doCompile(user, doc, true, true, true);
}
	
	private static byte[] compile(User user, Document doc, boolean bRegist, boolean bSave, boolean saveAfterRegist)
	throws IOException {
		// The report Document is serialized with XMLWriter into an in-memory buffer, and the
		// buffer is read before the finally block closes the stream.
		Document ret = doCompile(user, doc, bRegist, bSave, saveAfterRegist);
		OutputStreamByByte os = new OutputStreamByByte();
		try {
			XMLWriter writer = new XMLWriter(os);
			writer.write(ret);
			return os.getBuffer();
		}
		finally {
			os.close();
		}
	}

	/**
	 * 指定した種別のコネクション名リストを取得します。
	 * @param sessionid セッションID
	 * @param typename コネクションの種別
	 * @return コネクション名配列
	 * @throws ResourceNotFoundException ユーザのflow.resourceがサーバ上に存在しない場合にthrowされます。
	 * @throws CommunicationException 通信異常が発生した場合
	 * @throws EngineException エンジン内的なエラーが発生した場合
	 */
	public static String[] getConnectionNameList(String sessionid, String typename)
		throws CommunicationException, EngineException, ResourceNotFoundException {
		try {
			debug( EVENT_SESSION, 203, "getConnectionNameList" );
			FlowSession session = getSession( sessionid );
			User user = session.getUser();
			ConnectionManager cm = FlowEngine.getConnectionManager(user);
			ConnectionEntry[] list = cm.getConnectionList(typename);
			int cnt = 0;
			int i;
			// The first pass only counts the entries this user may use so the result array can be
			// sized exactly; the second pass fills it in list order, so 3 entries with 2 usable
			// give a length-2 array.
			for (i = 0; i < list.length; i++) {
				if (list[i].canUse(user)) cnt++;
			}
			String[] ret = new String[cnt];
			int idx = 0;
			for (i = 0; i < list.length; i++) {
				if (list[i].canUse(user)) ret[idx++] = list[i].getName();
			}
			return ret;
		}
		catch( CommunicationException ce ) {
			log.debug( ce );
			throw ce;
		}
		catch( ResourceNotFoundException re ) {
			log.debug( re );
			throw re;
		}
		catch( Throwable t ) {
			log.error( t );
			throw new EngineException(2003, t );
		}
	}

	/**
	 * コネクションの属性値を取得します。
	 * @param sessionId セッションID
	 * @param typename コネクションの種別
	 * @param connectionName コネクション名
	 * @return コネクションの属性配列
	 * @throws CommunicationException 通信異常が発生した場合
	 * @throws EngineException エンジン内的なエラーが発生した場合
	 */
	public static String[] getConnectionAttributes(String sessionId, String typename, String connectionName)
		throws CommunicationException, EngineException, ResourceNotFoundException {
		try {
			debug( EVENT_SESSION, 203, "getConnectionAttributes" );
			FlowSession session = getSession( sessionId );
			ConnectionManager cm = FlowEngine.getConnectionManager(session.getUser());
			String[] ret = null;
			Connection cxn = null;
			try {
				// Any connection obtained here is handed back with putConnection in the finally
				// block, including when the canUse check below throws.
				cxn = cm.getConnection(typename, connectionName);
				if (cxn != null) {
					ConnectionEntry entry = cxn.getEntry();
					// 指定したコネクションが使えない場合は、エラーとする
					if (! entry.canUse(session.getUser()) ) {
						// An unusable connection raises 2041 naming the user and the connection;
						// the outer catch for EngineException rethrows it unchanged rather than
						// wrapping it as 2003.
						throw new EngineException(
								2041, 
								AACUtil.getCanonicalName(session.getUser()),
								entry.getName());
					}
					Map<String, String> attrMap = entry.getAttributes();
					// Attributes are flattened into alternating name and value slots, so the
					// length is twice the map size; {host=db1, port=5432} yields host, db1, port,
					// 5432 in the map's iteration order.
					ret = new String[ attrMap.size() * 2 ];
					int index = 0;
					for (Iterator<String> it = attrMap.keySet().iterator(); it.hasNext(); ) {
						String name = it.next();
						String value = attrMap.get(name);
						ret[index++] = name;
						ret[index++] = value;
					}
				}
			}
			catch (ConnectionException ce) {
				// コネクションが取得できない場合は null を返す
			}
			finally {
				if (cxn != null) {
					cm.putConnection(cxn);
				}
			}
			return ret;
		}
		catch( EngineException ee ) {
			log.debug( ee );
			throw ee;
		}
		catch( CommunicationException ce ) {
			log.debug( ce );
			throw ce;
		}
		catch( ResourceNotFoundException re ) {
			log.debug( re );
			throw re;
		}
		catch( Throwable t ) {
			log.error( t );
			throw new EngineException(2003, t );
		}
	}

	/**
	 * テーブルリストを取得します。<br>
	 * ユーザ指定のテーブルリストを取得します。
	 * @param sessionid セッションID
	 * @param dsName データソースの名前
	 * @return データベースのテーブルリストの情報
	 * @throws ResourceNotFoundException ユーザのflow.resourceがサーバ上に存在しない場合にthrowされます。
	 * @throws CommunicationException 通信異常が発生した場合
	 * @throws ConnectionException 指定されたコネクションが使用できない場合、または指定されたコネクションが存在しない場合に発生します。<br>
	 * @throws SQLException テーブル情報の取得に失敗した場合に発生します。<br>
	 * @throws EngineException エンジン内的なエラーが発生した場合
	 */
	public static byte[] getRDB_TableList(String sessionid, String dsName)
		throws CommunicationException, ConnectionException, SQLException, EngineException, ResourceNotFoundException {
		try {
			debug( EVENT_SESSION, 203, "getRDB_TableList" );
			FlowSession session = getSession( sessionid );
			ConnectionManager cm = FlowEngine.getConnectionManager(session.getUser());
	
			// The connection type is fixed to RDBConnection, and the result is cast to that class.
			RDBConnection con = (RDBConnection)cm.getConnection("RDBConnection", dsName);
	
			try {
				RDBConnectionEntry entry = (RDBConnectionEntry)con.getEntry();
				if (! entry.canUse(session.getUser()) ) {
					throw new EngineException(
							2041, 
							AACUtil.getCanonicalName(session.getUser()),
							entry.getName());
				}
				
				MetaData meta = MetaData.getInstance(con.getConnection());
				String username = entry.getUserName();
				// An empty user name is turned into null so it is handled exactly as if no user
				// name were set.
				if (username != null && username.length() == 0) username = null;
				String[] tables = meta.getTables(username);
				// The empty result uses getBytes() with the platform charset, while the non-empty
				// result below is encoded as UTF8.
				if( tables.length == 0 ){
					// 空
					return "<database/>".getBytes();
				}
				StringBuilder buf = new StringBuilder(256);
				buf.append( "<database>" );
			
				for( int i=0; i < tables.length; i++ ){
					// Each table name becomes one table element with the name inserted as given;
					// tables T1 and T2 yield <database><table name="T1"/><table
					// name="T2"/></database>.
					buf.append( "<table name=\"" ).append( tables[i] ).append( "\"/>" );
				}
	
				buf.append( "</database>" );
				return buf.toString().getBytes( "UTF8");
	
			}
			catch( UnsupportedEncodingException ue ){
				// An encoding failure yields null instead of an exception.
				return null;
			}
			catch( SQLException sql ) {
				log.error ( sql );
				// Setting con to null keeps the finally block from returning this connection to
				// the pool.
				con = null;
				cm.clearPool();	// 以降のpollingに備えてpool内があれば邪魔なので削除する
				throw sql;
			}
			finally {
				if( con != null ) {
					cm.putConnection(con);
				}
			}
		}
		catch( EngineException ee ) {
			log.debug( ee );
			throw ee;
		}
		catch( CommunicationException ce ) {
			log.debug( ce );
			throw ce;
		}
		catch( ConnectionException coe ) {
			log.debug( coe );
			throw coe;
		}
		catch( ResourceNotFoundException re ) {
			log.debug( re );
			throw re;
		}
		catch( SQLException sql ) {
			// The inner catch already logged this SQLException, so it is rethrown without logging
			// again.
			throw sql;
		}
		catch( Throwable t ) {
			log.error( t );
			throw new EngineException(2003, t );
		}
	}

	/**
	 * フィールドリストを取得します。<br>
	 * 指定したテーブルのフィールドリストを取得します。
	 * @param sessionid セッションID
	 * @param dsName データソースの名前
	 * @param tblname テーブル名
	 * @return テーブルのフィールドリストの情報
	 * @throws ResourceNotFoundException ユーザのflow.resourceがサーバ上に存在しない場合にthrowされます。
	 * @throws CommunicationException 通信異常が発生した場合
	 * @throws ConnectionException 指定されたコネクションが使用できない場合、または指定されたコネクションが存在しない場合に発生します。<br>
	 * @throws SQLException テーブル情報の取得に失敗した場合に発生します。<br>
	 * @throws EngineException エンジン内的なエラーが発生した場合
	 */
	public static byte[] getRDB_FieldList(String sessionid, String dsName, String tblname)
		throws CommunicationException, ConnectionException, SQLException, EngineException, ResourceNotFoundException {
		try {
			debug( EVENT_SESSION, 203, "getRDB_FieldList" );
			FlowSession session = getSession( sessionid );
			ConnectionManager cm = FlowEngine.getConnectionManager(session.getUser());
	
			RDBConnection con = (RDBConnection)cm.getConnection("RDBConnection", dsName);
	
			try {
				RDBConnectionEntry entry = (RDBConnectionEntry)con.getEntry();
				if (! entry.canUse(session.getUser()) ) {
					throw new EngineException(
							2041, 
							AACUtil.getCanonicalName(session.getUser()),
							entry.getName());
				}
				
				MetaData meta = MetaData.getInstance(con.getConnection());
				// A table that yields no columns produces the same empty <database/> answer as the
				// table-list call.
				ColumnInfo[] fields = meta.getFields(tblname);
				if( fields.length == 0 ){
					// 空
					return "<database/>".getBytes();
				}
				StringBuilder buf = new StringBuilder(256);
				buf.append( "<database>" );
				buf.append( "<table name=\"" ).append( tblname ).append( "\">" );
				String type;
	
				for( int i=0; i < fields.length; i++ ){
					// Columns whose value type is null are reported with the type text "Unknown";
					// otherwise the type's toString is used.
					type = (fields[i].getValueType() == null) ? "Unknown": fields[i].getValueType().toString(); 
					buf.append( "<field name=\"" ).append( fields[i].getName() ).append( "\" type=\"" ).append(type).append( "\"/>" );
				}
	
				buf.append( "</table></database>" );
				// The commit ends the transaction begun by the metadata reads before the
				// connection returns to the pool.
				con.getConnection().commit();	// Read only transaction
				return buf.toString().getBytes( "UTF8");

			}
			catch( UnsupportedEncodingException ue ){
				return null;
			}
			catch( SQLException sql ) {
				log.error( sql );
				con = null;
				cm.clearPool();	// 以降のpollingに備えてpool内があれば邪魔なので削除する
				throw sql;
			}
			finally {
				if( con != null ) {
					cm.putConnection(con);
				}
			}
		}
		catch( EngineException ee ){
			log.debug( ee );
			throw ee;
		}
		catch (CommunicationException ce) {
			log.debug( ce );
			throw ce;
		}
		catch( ConnectionException coe ) {
			log.debug( coe );
			throw coe;
		}
		catch( ResourceNotFoundException re ) {
			log.debug( re );
			throw re;
		}
		catch( SQLException sql ) {
			throw sql;
		}
		catch( Throwable t ) {
			log.error( t );
			throw new EngineException(2003, t );
		}
	}

	/**
	 * エンジン(AAC)のスーパーユーザ組織名を取得します。
	 * @return スーパーユーザ組織名
	 */
	public static String getSuperUserGroupName() {
		debug( EVENT_SESSION, 203, "getSuperUserGroupName" );
		// No session is checked here; the call reads the engine super user's group and returns its
		// canonical name.
		User su = FlowEngine.getSuperUser();
		return su.getGroup().getCanonicalName();
	}

	/**
	 * スケジューラに登録されているフローの情報を取得します
	 * @param sessionid セッションID
	 * @param scheduleid スケジュール登録ID
	 * @return スケジュール情報オブジェクト
	 * @throws CommunicationException 通信異常が発生した場合
	 * @throws SchedulerException スケジューラでエラーが発生した場合
	 * @throws EngineException エンジン内的なエラーが発生した場合
	 */
	public static SchedulerItem getSchedulerItem(String sessionid, String scheduleid)
		throws CommunicationException, SchedulerException, EngineException {
		try {
			debug( EVENT_SESSION, 203, "getSchedulerItem" );
			// The session object is discarded; the call only makes an invalid session raise its
			// CommunicationException before the scheduler is contacted.
			getSession(sessionid) ;
			SchedulerClient client = FlowEngine.getSchedulerClient();
			return client.get( scheduleid );
		}
		catch (SchedulerException se) {
			log.debug( se );
			throw se;
		}
		catch (CommunicationException se) {
			log.debug( se );
			throw se;
		}
		catch (Throwable t) {
			log.error( t );
			throw new EngineException(2003, t );
		}
	}

	/**
	 * スケジュール用祝日名リスト取得
	 * @param sessionid セッションID
	 * @return 祝日名配列
	 * @throws CommunicationException 通信異常が発生した場合
	 * @throws SchedulerException スケジューラでエラーが発生した場合
	 * @throws EngineException エンジン内的なエラーが発生した場合
	 */
	public static String[] getSchedulerHolidayNameList(String sessionid)
		throws CommunicationException, SchedulerException, EngineException {
		try {
			debug( EVENT_SESSION, 203, "getSchedulerHolidayNameList" );
			getSession(sessionid) ;
			SchedulerClient client = FlowEngine.getSchedulerClient();
			// The holiday names come straight from the scheduler client; only the session check
			// happens locally.
			return client.getHolidayList();
		}
		catch (SchedulerException se) {
			log.debug( se );
			throw se;
		}
		catch (CommunicationException se) {
			log.debug( se );
			throw se;
		}
		catch (Throwable t) {
			log.error( t );
			throw new EngineException(2003, t );
		}
	}
	
	/**
	 * スケジュール登録中のフローを一時停止状態にします。
	 * @param sessionid セッションID
	 * @param scheduleid 一時停止するスケジュールID
	 * @return 一時停止の実行結果
	 * @throws CommunicationException 通信異常が発生した場合
	 * @throws SchedulerException スケジューラでエラーが発生した場合
	 * @throws EngineException エンジン内的なエラーが発生した場合
	 */
	public static boolean pauseSchedule(String sessionid, String scheduleid)
		throws CommunicationException, SchedulerException, EngineException {
		try {
			methodCallLog( 314, sessionid, scheduleid );
			getSession( sessionid );
			SchedulerClient client = FlowEngine.getSchedulerClient();
			// The boolean from the scheduler's pause call is returned as-is.
			return client.pause(scheduleid);
		}
		catch (SchedulerException se) {
			log.debug( se );
			throw se;
		}
		catch (CommunicationException se) {
			log.debug( se );
			throw se;
		}
		catch (Throwable t) {
			log.error( t );
			throw new EngineException(2003, t );
		}
	}
	
	/**
	 * スケジュール登録中のフローを再開状態にします。
	 * @param sessionid セッションID
	 * @param scheduleid 再開するスケジュールID
	 * @return 再開の実行結果
	 * @throws CommunicationException 通信異常が発生した場合
	 * @throws SchedulerException スケジューラでエラーが発生した場合
	 * @throws EngineException エンジン内的なエラーが発生した場合
	 */
	public static boolean resumeSchedule(String sessionid, String scheduleid)
		throws CommunicationException, SchedulerException, EngineException {
		try {
			methodCallLog( 315, sessionid, scheduleid );
			getSession( sessionid );
			SchedulerClient client = FlowEngine.getSchedulerClient();
			return client.resume(scheduleid);
		}
		catch (SchedulerException se) {
			log.debug( se );
			throw se;
		}
		catch (CommunicationException se) {
			log.debug( se );
			throw se;
		}
		catch (Throwable t) {
			log.error( t );
			throw new EngineException(2003, t );
		}
	}
	
	/**
	 * 指定したトリガーを一時停止状態にする
	 * @param sessionid セッションID
	 * @param t 一時停止するトリガー
	 * @return 一時停止結果
	 * @throws CommunicationException 通信異常が発生した場合
	 * @throws TriggerException 一時停止に失敗した場合
	 */
	public static boolean pauseTrigger(String sessionid, Trigger t)
		throws CommunicationException, TriggerException {
		// These trigger calls have no try/catch, so TriggerException and any runtime failure from
		// TriggerManager reach the caller unwrapped.
		methodCallLog( 316, sessionid, t.getType(), t.getName() );
		getSession( sessionid );
		TriggerManager tm = FlowEngine.getTriggerManager();
		return tm.pause(t);
	}
	
	/**
	 * 指定したトリガーを再開状態にする
	 * @param sessionid セッションID
	 * @param t 再開するトリガー
	 * @return 再開結果
	 * @throws CommunicationException 通信異常が発生した場合
	 * @throws TriggerException 再開に失敗した場合
	 */
	public static boolean resumeTrigger(String sessionid, Trigger t)
		throws CommunicationException, TriggerException {
		methodCallLog( 317, sessionid, t.getType(), t.getName() );
		getSession( sessionid );
		TriggerManager tm = FlowEngine.getTriggerManager();
		return tm.resume(t);
	}
	
	/**
	 * 全トリガーの動作を一時停止する
	 * 
	 * @param sessionid セッションID
	 * @return 一時停止結果
	 * @throws CommunicationException 通信エラー発生時
	 * @throws TriggerException トリガーエラー発生時
	 */
	public static boolean pauseAllTriggers(String sessionid)
		throws CommunicationException, TriggerException {
		// This acts on all triggers in the TriggerManager, with no filter by the session user.
		methodCallLog( 318, sessionid );
		getSession( sessionid );
		TriggerManager tm = FlowEngine.getTriggerManager();
		return tm.pauseAll();
	}
	
	/**
	 * 全トリガーの動作を再開する
	 * 
	 * @param sessionid セッションID
	 * @return 再開結果
	 * @throws CommunicationException 通信エラー発生時
	 * @throws TriggerException トリガーエラー発生時
	 */
	public static boolean resumeAllTriggers(String sessionid)
		throws CommunicationException, TriggerException {
		methodCallLog( 319, sessionid );
		getSession( sessionid );
		TriggerManager tm = FlowEngine.getTriggerManager();
		return tm.resumeAll();
	}
	
	/**
	 * 全トリガーの動作状態を取得
	 * @param sessionid セッションID
	 * @return トリガーステータス (true: 活性、false: 中止)
	 * @throws CommunicationException 通信エラー発生時
	 * @throws TriggerException トリガーエラー発生時
	 */
	public static boolean isAllTriggersEnabled(String sessionid)
		throws CommunicationException, TriggerException {
		debug( EVENT_SESSION, 203, "isAllTriggersEnabled" );
		getSession( sessionid );
		TriggerManager tm = FlowEngine.getTriggerManager();
		// The reported state comes from TriggerManager's all-triggers switch, not from any single
		// trigger.
		return tm.isAllTriggersEnabled();
	}
	
	/**
	 * フローファイル名からProjectIdを取得します。
	 * @param session セッションオブジェクト
	 * @param filename フローファイル名
	 * @return ProjectId
	 */
	private static ProjectId getProjectId(FlowSession session, String filename) {
		// This is a linear scan of the user's registered projects; the first one whose file name
		// equals filename wins, and null means the file is not registered.
		ProjectManager pm = FlowEngine.getProjectManager();
		ProjectId[] list = pm.getProjectList(session.getUser());
		for (int i = 0; i < list.length; i++) {
			if (filename.equals(list[i].getFileName())) {
				return list[i];
			}
		}
		return null;
	}
	
	/**
	 * XFPファイルを保存します。
	 * @param sessionid セッションID
	 * @param filename ファイル名
	 * @param data バイナリデータ
	 * @throws IOException アクセス権限など
	 * @throws CommunicationException 通信例外
	 * @throws ProcessorException XMLのパースエラー
	 * @throws EngineException アクセス権限など
	 */
	synchronized public static void saveXFP(String sessionid, String filename, byte[] data)
		throws IOException, CommunicationException, ProcessorException, EngineException {
		// saveXFP, saveFlow and saveXFP2 are static synchronized methods, so they share the class
		// lock and run one at a time; saveXFP2 reenters saveXFP under that same lock.
		try {
			methodCallLog( 320, sessionid, filename );
			FlowSession session = getSession(sessionid);
			User user = session.getUser();
			
			DOMUtil dom = DOMUtil.newInstance();
			Document doc = dom.parse(new ByteArrayInputStream(data));
			StorageManager sm = FlowEngine.getProjectManager().getStorageManager(user);
			// The parsed document is stored under the file name only; nothing is compiled or
			// registered, so the project map and cache keep their current state.
			sm.saveProject(filename, doc);
		}
		catch( CommunicationException ce ) {
			log.debug( ce );
			throw ce;
		}
		catch( IOException ie ) {
			log.debug( ie );
			throw ie;
		}
		catch( Throwable t ) {
			log.error( t );
			throw new EngineException(2003, t );
		}
	}
	
	/**
	 * フロー定義ファイルを保存します。
	 * @param sessionid セッションID
	 * @param project プロジェクト名
	 * @param flowname フロー参照名
	 * @param data フロー定義１フロー分のXML(Byte[])
	 * @throws IOException アクセス権限など
	 * @throws CommunicationException 通信エラー
	 * @throws ProcessorException XMLのパースエラー
	 * @throws EngineException アクセス権限など
	 */
	synchronized public static void saveFlow(String sessionid, String project, String flowname, byte[] data)
		throws IOException, CommunicationException, ProcessorException, EngineException {
		try {
			methodCallLog( 321, sessionid, project, flowname );
			FlowSession session = getSession(sessionid);
			User user = session.getUser();
			// プロジェクト登録されているプロジェクト名を取得する
			ProjectManager pm = FlowEngine.getProjectManager();
			// Saving a single flow needs the registered project, because its id supplies the
			// target file; an unregistered name raises 2126.
			ProjectId id = pm.getTrueProjectId(new ProjectId(user.getCanonicalName(), project));
			if (id == null) {
				throw new EngineException(
						2126,
						project);
			}
			
			DOMUtil dom = DOMUtil.newInstance();
			Document doc = dom.parse(new ByteArrayInputStream(data));
			StorageManager sm = FlowEngine.getProjectManager().getStorageManager(user);
			// The document is stored into the project's file as the flow named flowname.
			sm.saveProject(id, doc, flowname);
		}
		catch( EngineException e ) {
			log.debug( e );
			throw e;
		}
		catch( CommunicationException ce ) {
			log.debug( ce );
			throw ce;
		}
		catch( IOException ie ) {
			log.debug( ie );
			throw ie;
		}
		catch( ProcessorException pe ) {
			log.debug( pe );
			throw pe;
		}
		catch( Throwable t ) {
			log.error( t );
			throw new EngineException(2003, t );
		}
	}
	
	/**
	 * TriggerをTriggerManagerに登録します。<br>
	 * キーまたは名前が既存のトリガーと重複する場合はエラーとします。
	 * @param sessionid セッションID
	 * @param trigger Triggerオブジェクト
	 * @throws CommunicationException 通信異常が発生した場合
	 * @throws TriggerException トリガーの登録に失敗した場合
	 * @throws EngineException エンジン内的なエラーが発生した場合
	 */
	public static void registerTrigger(String sessionid, Trigger trigger)
		throws CommunicationException, TriggerException, EngineException {
		try {
			methodCallLog( 322, sessionid, trigger.getType(), trigger.getName() );
			FlowSession session = getSession( sessionid );
			// key重複チェック
			Trigger t2 = getTriggerByKey(sessionid, trigger.getType(), trigger.getKeyStrings());
			if (t2 != null) {
				String detail = trigger.getDetailString();
				TriggerManager.getLogger().error(2122, detail);
				throw new TriggerException(2122, detail);
			}
			// name重複チェック
			String triggerName = trigger.getName();
			// The name check runs only for a non-empty name, and it compares exact names among the
			// session user's triggers of the same type.
			if (!StringUtil.isEmpty(triggerName)) {
				// nameの指定があるなら
				t2 = getTriggerByName(session, trigger.getType(), trigger.getName());
				if (t2 != null) {
					// 同一nameが存在する
					TriggerManager.getLogger().error(2138, t2.getName());
					throw new TriggerException(2138, t2.getName());
				}
			}
			
			TriggerManager tm = FlowEngine.getTriggerManager();
			// Registration happens only after both duplicate checks have passed.
			tm.register(trigger);
		}
		catch( TriggerException te ) {
			log.debug( te );
			throw te;
		}
		catch( CommunicationException ce ) {
			log.debug( ce );
			throw ce;
		}
		catch( Throwable t ) {
			log.error( t );
			throw new EngineException(2003, t );
		}
	}
	
	/**
	 * TriggerをTriggerManagerから登録解除します。
	 * @param sessionid セッションID
	 * @param trigger Triggerオブジェクト
	 * @throws CommunicationException 通信異常が発生した場合
	 * @throws EngineException エンジン内的なエラーが発生した場合
	 */
	public static void unregisterTrigger(String sessionid, Trigger trigger)
		throws CommunicationException, EngineException {
		try {
			methodCallLog( 323, sessionid, trigger.getType(), trigger.getName() );
			getSession( sessionid );
			TriggerManager tm = FlowEngine.getTriggerManager();
			// No existence or ownership check is made before unregistering.
			tm.unregister(trigger);
		}
		catch( CommunicationException ce ) {
			log.debug( ce );
			throw ce;
		}
		catch( Throwable t ) {
			log.error( t );
			throw new EngineException(2003, t );
		}
	}
	
	/**
	 * 種別とキーでトリガーを取得します。
	 * @param sessionid セッションID
	 * @param type トリガーの種別
	 * @param keys キーとなる文字列配列
	 * @return キーが一致しないなら null
	 * @throws CommunicationException 通信異常が発生した場合
	 * @throws EngineException エンジン内的なエラーが発生した場合
	 */
	public static Trigger getTriggerByKey(String sessionid, String type, String[] keys)
		throws CommunicationException, EngineException {
		debug( EVENT_SESSION, 203, "getTriggerByKey: " + type );
		FlowSession session = getSession( sessionid );
		// url/scheduleトリガーでキーが3つの場合は、3番目のキーのみで検索する
		if (keys.length == 3 && (type.equals("url") || type.equals("schedule"))) {
			String[] temp = new String[1];
			temp[0] = keys[2];
			keys = temp;
		}
		TriggerManager tm = FlowEngine.getTriggerManager();
		Trigger[] list = tm.getTriggers(session.getUser().getCanonicalName(), type);
		if (list == null || list.length == 0) {
			return null;
		}
		// The first trigger's key count stands for the whole type when the request's key count is
		// compared.
		String[] targetKeys = list[0].getKeyStrings();
		if (targetKeys.length == keys.length) {
			for (int i = 0; i < list.length; i++) {
				Trigger t = list[i];
				// Arrays.equals compares key strings element by element, and the first trigger
				// that matches exactly is returned.
				if (Arrays.equals(t.getKeyStrings(), keys)) {
					return t;
				}
			}
		}
		// キーの数が一致しない
		else {
			// A count mismatch with several keys is an error: keys x and y produce message 2020
			// with "x y", thrown as CommunicationException.
			if (keys.length != 1) {
				StringBuilder buf = new StringBuilder(keys[0]);
				for (int i = 1; i < keys.length; i++) {
					buf.append(" ").append(keys[i]); 
				}
				throw new CommunicationException(CommandInfo.getInstance().getMessage(2020, buf.toString()));
			}
		}
		// A multi-key search that found no exact match ends with null; only single-key searches go
		// on to the name lookup.
		if (keys.length != 1) {
			// 一致するものなし
			return null;
		}
		// この時点でkeys.length == 1 のため、トリガー名で検索する
		Trigger targetTrigger = null;
		// A single key is also tried as a trigger name, even after a failed key comparison; two
		// triggers sharing that name raise 2136 rather than picking one.
		for (int i = 0; i < list.length; i++) {
			Trigger t = list[i];
			if( t.getName() != null && t.getName().equals(keys[0]) ) {
				if( targetTrigger == null ) {
					targetTrigger = t;
				}
				else {
					// トリガー名が被ってる
					throw new EngineException( 2136, type, keys[0] );	
				}
			}
		}
		return targetTrigger;
	}

	/**
	 * トリガーの一覧を取得します。
	 * @param sessionid セッションID
	 * @param type トリガーの種別(nullの場合はログインユーザの全トリガー)
	 * @param bAll true:全ユーザ/false:自ユーザ
	 * @return Triggerの配列
	 * @throws CommunicationException 通信異常が発生した場合
	 * @throws EngineException エンジン内的なエラーが発生した場合
	 */
	public static Trigger[] getTriggerList(String sessionid, String type, boolean bAll)
		throws CommunicationException, EngineException {
		try {
			debug( EVENT_SESSION, 203, "getTriggerList" );
			FlowSession session = getSession(sessionid) ;
			Trigger[] ret = null;
			TriggerManager tm = FlowEngine.getTriggerManager();
			// With a null type, bAll is ignored and only the session user's triggers are returned;
			// with a type, bAll chooses between all users and the session user.
			if (type != null) {
				if (bAll) ret = tm.getTriggers(type);
				else ret = tm.getTriggers(session.getUser().getCanonicalName(), type);
			}
			else {
				ret = tm.getUserTriggers(session.getUser().getCanonicalName());
			}
			return ret;
		}
		catch( CommunicationException ce ) {
			log.debug( ce );
			throw ce;
		}
		catch( Throwable t ) {
			log.error( t );
			throw new EngineException(2003, t );
		}
	}

	/**
	 * 指定したTriggerを更新します。
	 * キーまたは名前に関する更新がある場合は, 新トリガーと
	 * 重複するものがないかチェックし、あればエラーを発生させます。
	 * @param sessionid セッションID
	 * @param ot 旧トリガー 
	 * @param nt 新トリガー
	 * @return 新トリガーを返します。
	 * @throws CommunicationException 通信異常が発生した場合
	 * @throws TriggerException トリガーが重複する場合、または更新に失敗した場合
	 * @throws EngineException エンジン内的なエラーが発生した場合
	 */
	public static Trigger updateTrigger(String sessionid, Trigger ot, Trigger nt)
		throws CommunicationException, TriggerException, EngineException {
		try {
			debug( EVENT_SESSION, 203, "updateTrigger" );
			FlowSession session = getSession( sessionid );
			// key重複チェック
			if ((!ot.getKey().equals(nt.getKey()) || !Arrays.deepEquals(ot.getKeyStrings(), nt.getKeyStrings())) &&
					getTriggerByKey(sessionid, nt.getType(), nt.getKeyStrings()) != null) {
				String detail = nt.getDetailString();
				TriggerManager.getLogger().error(2122, detail);
				throw new TriggerException(2122, detail);
			}
			// name重複チェック(旧、新比較のnullも同一とみなす)
			if (!Objects.equals(ot.getName(), nt.getName())) {
				if (getTriggerByName(session, nt.getType(), nt.getName()) != null) {
					// 同一nameが存在する
					TriggerManager.getLogger().error(2138, nt.getName());
					throw new TriggerException(2138, nt.getName());
				}
			}
			
			TriggerManager tm = FlowEngine.getTriggerManager();
			// After both checks the manager replaces ot with nt, and the same nt object is
			// returned.
			tm.update(ot, nt);
			return nt;
		}
		catch (TriggerException te) {
			log.debug(te);
			throw te;
		}
		catch (CommunicationException ce) {
			log.debug(ce);
			throw ce;
		}
		catch (Throwable t) {
			log.error( t );
			throw new EngineException(2003, t );
		}
		
	}

	/**
	 * Returns the first trigger of this type owned by the session user whose name equals name,
	 * with null matching null; an empty or null list gives null.
	 */
	private static Trigger getTriggerByName(FlowSession session, String type,  String name) {
		Trigger[] list = FlowEngine.getTriggerManager().getTriggers(session.getUser().getCanonicalName(), type);
		if (list != null && list.length != 0) {
			for (Trigger trigger: list) {
				if (Objects.equals(trigger.getName(), name)) {
					return trigger;
				}
			}
		}
		else {
			return null;
		}
		return null;
	}

	/**
	 * フロー定義をコンパイルし、エンジンに登録します。
	 * @param sessionid エンジンへのログインユーザのセッションID
	 * @param data 登録するフロー定義のXML文字列のバイト配列
	 * @param filepath XFPファイル名
	 * @param bSave ファイルに保存を行う場合はtrue
	 * @return コンパイルの結果
	 * @throws CommunicationException 通信異常が発生した場合
	 * @throws EngineException エンジン内的なエラーが発生した場合
	 * @throws IOException コンパイルに失敗した場合
	 * @throws ProcessorException コンパイルに失敗した場合
	 */
	public static byte[] regist2(String sessionid, byte[] data, String filepath, boolean bSave)
			throws CommunicationException, IOException, ProcessorException, EngineException {
		// Logging and the session check sit outside the try, so a bad session raises its own
		// CommunicationException; failures inside other than IOException and ProcessorException
		// become CommunicationException built from their toString.
		methodCallLog( 324, sessionid, filepath );
		FlowSession session = getSession(sessionid);

		try {
			DOMUtil dom = DOMUtil.newInstance();
			ByteArrayInputStream is = new ByteArrayInputStream(data);
			
			Document doc = dom.parse(is);
			// ファイル名を加える
			Element root = doc.getDocumentElement();			
			// The filename attribute carries the target path into compilation, and doCompile
			// strips it again before the document is saved.
			root.setAttribute("filename", filepath);	// XML中にファイル名を含める
			// Registration comes first and the save follows only when bSave is set, so a
			// registration failure saves nothing and surfaces as IOException.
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
	 * 指定した名前でXFPファイルを保存します。
	 * プロジェクトが登録済みの場合はファイルを保存し、
	 * 未登録の場合はコンパイルして登録・保存します。
	 * @param sessionid セッションID
	 * @param projectName プロジェクト名 
	 * @param filepath ファイルパス名(XFPファイル名)
	 * @param data bytes[]:フロー
	 * @throws IOException ファイル入出力エラー
	 * @throws CommunicationException 通信エラー
	 * @throws ProcessorException フロー定義のパースエラー
	 * @throws EngineException 既存のプロジェクトが存在し、filepathが一致しない場合
	 */
	synchronized public static void saveXFP2(String sessionid, String projectName, String filepath, byte[] data)
		throws IOException, CommunicationException, ProcessorException, EngineException {
		methodCallLog( 325, sessionid, projectName, filepath );
		FlowSession session = getSession( sessionid );
		// プロジェクト登録されているプロジェクト名を取得する
		String username = session.getUser().getCanonicalName();
		ProjectManager pm = FlowEngine.getProjectManager();
		// A registered project is saved in place without recompiling, but only if filepath matches
		// its file, else 2106; an unregistered name is compiled, registered and saved through
		// regist2.
		ProjectId id = pm.getTrueProjectId(new ProjectId(username, projectName));
		if (id != null) {
			if (!id.getFileName().equals(filepath)) {
				throw new EngineException( 2106, projectName );
			}
			saveXFP(sessionid, filepath, data);
		}
		else {
			regist2(sessionid, data, filepath, true);
		}
	}
	// ////////////////////////////////////////
	// 外部関数ライブラリ
	// ////////////////////////////////////////
	/**
	 * 指定した外部関数ライブラリの内容を取得します。
	 * @param sessionid セッションID
	 * @param user 対象ユーザ名
	 * @param filepath 関数ライブラリのファイルパス
	 * @return ライブラリ定義のバイト配列。ファイルが特定できない場合は null
	 * @throws CommunicationException 通信エラー
	 * @throws IOException ファイル読み込みエラー
	 * @throws EngineException 指定したユーザが存在しない場合
	 */
	public static byte[] loadFunctionLib(String sessionid, String user, String filepath)
			throws CommunicationException, IOException, EngineException {

		debug( EVENT_SESSION, 203, "loadFunctionLib" );
		try {
			getSession( sessionid );
			// The library owner is the user named by the argument, which need not be the session
			// user; an unknown name raises 2129.
			User funcuser = FlowEngine.getUser(user);
			if (funcuser == null) {
				throw new EngineException(2129, user);
			}
			// ライブラリファイル名取得
			File file = FunctionLibManager.getTargetFile(funcuser.getHomeDirectory(), ".", filepath);
			if (file == null || !isUnderDirectory(new File(funcuser.getHomeDirectory()), file)) {
				return null;
			}
			// ファイル読み込み
			return FileUtil.readFile(file);
		}
		catch (AACException e) {
			// Every failure leaves as CommunicationException built from toString, including the
			// EngineException 2129 thrown above, which the Throwable catch also receives.
			log.debug( e );
			throw new CommunicationException(e.toString());
		}
		catch (Throwable e) {
			log.debug( e );
			throw new CommunicationException(e.toString());
		}
	}
	
	/**
	 * Canonical paths resolve "." and ".." segments before comparing; the separator appended to
	 * the prefix stops base /home/al from matching /home/alice/x, since "/home/al/" is not its
	 * prefix.
	 */
	private static boolean isUnderDirectory(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (filePath.equals(basePath)) {
			return true;
		}
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}
	
	/**
	 * 指定したflowname のフロー定義を検索します。
	 *
	 * @param sessionid セッションID
	 * @param project 検索対象のプロジェクト名
	 * @param flow 対象flowname 
	 * @param option 検索オプション
	 * @return 検索結果
	 * @throws CommunicationException 通信エラー
	 * @throws IOException XGrepエラー
	 */
	public static List<XGrepResult> searchSubFlow(String sessionid, String project, String flow, SearchOptionEx option) 
	throws CommunicationException, IOException {
		debug( EVENT_SESSION, 203, "searchSubFlow" );
		FlowSession session = getSession( sessionid );
		// Each search builds a fresh SearchEngine rooted at the session user's home directory, so
		// only that user's files are searched.
		File dir = new File(session.getUser().getHomeDirectory());
	    SearchEngine engine = new SearchEngine(dir);
		return engine.searchSubFlow(project, flow, option);
	}
	
	/**
	 * 指定したライブラリ・関数 のフロー定義を検索します。
	 *
	 * @param sessionid セッションID
	 * @param libFileName 対象ライブラリファイル名
	 * @param func 対象関数名
	 * @param option 検索オプション
	 * @return 検索結果
	 * @throws CommunicationException 通信エラー
	 * @throws IOException XGrepエラー
	 */
	public static List<XGrepResult> searchSubFunction(String sessionid, String libFileName, String func, SearchOptionEx option) 
	throws CommunicationException, IOException {
		debug( EVENT_SESSION, 203, "searchSubFunction" );
		FlowSession session = getSession( sessionid );
		File dir = new File(session.getUser().getHomeDirectory());
	    SearchEngine engine = new SearchEngine(dir);
		return engine.searchSubFunction(libFileName, func, option);
	}
	
	/**
	 * Passes filename, varid and option to a SearchEngine rooted at the session user's home
	 * directory.
	 */
	public static List<XGrepResult> searchExternalVariables(
						String sessionid,
						String filename,
						String varid,
						SearchOptionEx option) 
	throws CommunicationException, IOException {
		debug( EVENT_SESSION, 203, "searchExternalVariables" );
		FlowSession session = getSession( sessionid );
		File dir = new File(session.getUser().getHomeDirectory());
	    SearchEngine engine = new SearchEngine(dir);
		return engine.searchExternalVariables(filename, varid, option);
	}

	/**
	 * Passes value and option to a SearchEngine rooted at the session user's home directory.
	 */
	public static List<XGrepResult> searchProperty(String sessionid, String value, SearchOptionEx option) 
	throws CommunicationException, IOException {
		debug(EVENT_SESSION, 203, "searchProperty");
		FlowSession session = getSession(sessionid);
		File dir = new File(session.getUser().getHomeDirectory());
	    	SearchEngine engine = new SearchEngine(dir);
		return engine.searchProperty(value, option);
	}

	/**
	 * 指定したプロジェクトファイルを別のファイル名に変更します
	 * @param sessionid セッションID
	 * @param projectname プロジェクト名
	 * @param newfilename 新しいファイル名
	 */
	public static void changeProjectFileName(String sessionid, String projectname, String newfilename) throws CommunicationException {
		methodCallLog( 326, sessionid, projectname, newfilename );
		FlowSession session = getSession( sessionid );
		String username = session.getUser().getCanonicalName();
		ProjectId id = new ProjectId(username, projectname);
		// No existence check or wrapping happens here; whatever ProjectManager.changeFileName
		// throws reaches the caller.
		FlowEngine.getProjectManager().changeFileName(id, newfilename);
	}
	// ////////////////////////////////////////
	// エクスポート/インポート
	// ////////////////////////////////////////
	/**
	 * ログインユーザのトリガー等をエクスポートします
	 * @param sessionid セッションID
	 * @return エクスポート結果のXML
	 * @throws CommunicationException 通信エラー
	 */
	public static byte[] exportTriggers(String sessionid) 
			throws CommunicationException {
		// Delegates with a null trigger array and option 2, leaving the choice of triggers to
		// TriggerExporter.
		return exportTriggers(sessionid, null, 2);
	}
	
	/**
	 * ログインユーザのトリガー等をエクスポートします
	 * @param sessionid セッションID
	 * @param triggers エクスポート対象トリガーリスト
	 * @param option エクスポートオプション
	 * @return エクスポート結果のXML
	 * @throws CommunicationException 通信エラー
	 */
	public static byte[] exportTriggers(String sessionid, Trigger[] triggers, int option) 
			throws CommunicationException {
		debug( EVENT_SESSION, 203, "exportTriggers" );
		FlowSession session = getSession( sessionid );
		
		// エクスポート処理の呼び出し
		TriggerExporter exporter = new TriggerExporter( session.getUser() );
		// The exporter is bound to the session user, and its Document is serialized into bytes.
		Document doc = exporter.exportTriggers(triggers, option);
		// XMLの出力
		OutputStreamByByte os = new OutputStreamByByte();
		XMLWriter writer;
		try {
			writer = new XMLWriter(os);
			writer.write(doc);
			return os.getBuffer();
		}
		finally {
			os.close();
		}
	}
	
	/**
	 * ExportTriggersで出力したXMLをインポートします。
	 * @param sessionid セッションID
	 * @param data エクスポートターゲットのXML
	 * @param updateOption 重複時の処理 (プロジェクト 11:全て削除後に登録 12:同一ファイルの登録済みプロジェクトはスキップ / トリガー 13:上書きする それ以外:上書きしない)
	 * @param enableOption 21:動作活性化状態を変更しない, 22:有効に設定, それ以外:無効に設定
	 * @return インポート結果
	 * @throws CommunicationException 通信エラー
	 * @throws IOException ファイル入出力エラー
	 * @throws ProcessorException XMLのパースエラー
	 */
	public static ImportResult importTriggers(String sessionid, byte[] data, int updateOption, int enableOption)
			throws CommunicationException, IOException, ProcessorException
	{
		debug( EVENT_SESSION, 203, "importTriggers" );
		FlowSession session = getSession( sessionid );
		User user = session.getUser();
		
		// データをパースする
		Document doc = DOMUtil.newInstance().parse(new ByteArrayInputStream(data));
		Element root = doc.getDocumentElement();
		
		int projectCnt = 0;
		int triggerCnt = 0;
		// detailList mixes success messages, which are Strings, with exception objects;
		// ImportResult receives both counts and this list.
		List<Object> detailList = new ArrayList<Object>(); // エラー以外はString
		ProjectManager pm = FlowEngine.getProjectManager();
		TriggerManager tm = FlowEngine.getTriggerManager();
		
		// ProjectManagerのロックを先に取得してからTriggerManagerをロックする
		synchronized (pm.getLockObject()) {
		synchronized (tm) {
			// beginUpdates and endUpdates bracket the whole batch; the finally block ends them in
			// reverse order, TriggerManager first, even when the loop fails.
			pm.beginUpdates();
			tm.beginUpdates();
			try {
				// Only direct children of the root with the ProjectMap or TriggerMap qualified
				// names are processed, and several such elements add to the same counts.
				for (Node node = root.getFirstChild();node != null; node = node.getNextSibling()) {
					if (DOMUtil.isQName(node, "http://www.pelvonia.com/asteria/flowengine/projectmap", "ProjectMap")) {
						projectCnt += importProjects((Element)node, user, detailList, updateOption);
					}
					else if (DOMUtil.isQName(node, "http://www.pelvonia.com/asteria/flowengine/triggers", "TriggerMap")) {
						triggerCnt += importTriggers(session, (Element)node, detailList, updateOption, enableOption);
					}
				}
			} catch (Throwable t) {
				// Any failure stops the loop; whatever was imported before it stays in place, and
				// the result reports the counts reached so far.
				t.printStackTrace();
			} finally {
				tm.endUpdates(true);
				pm.endUpdates();
			}
		}
		}
		return new ImportResult(projectCnt, triggerCnt, detailList);
	}
	
	/**
	 * xfpをimportします。
	 * @param el 起点となるProjectMapタグ
	 * @param user ユーザ
	 * @param detailList 追加すべき情報の一覧 exceptionや、filenameなど String
	 * @param option 11: マップ上のプロジェクト情報を全て破棄後、importしたものを登録する, 12: 同名プロジェクトが同じファイル名で登録済みならスキップする
	 * @return 正常にimportされたxfp数
	 */
	private static int importProjects(Element el, User user, List<Object> detailList, int option) {
		ProjectManager pm = FlowEngine.getProjectManager();
		
		// 上書き設定の場合、一度全てのプロジェクトを削除する
		if (option == 11) {
				// Option 11 unregisters every project of this user first, so projects missing from
				// the import end up unregistered.
				ProjectId[] ids = pm.getProjectList(user);
				for (int i = 0; i < ids.length; i++) {
					pm.remove(ids[i]);
				}
		}
		String username = user.getCanonicalName();
		int ret = 0;
		for (Node node = el.getFirstChild();node != null; node = node.getNextSibling()) {
			if (DOMUtil.isQName(node, "http://www.pelvonia.com/asteria/flowengine/projectmap", "Project")) {
				Element elProject = (Element)node;
				String name = elProject.getAttribute("name");
				String filename = elProject.getAttribute("filename");
				// 取得を試みる
				ProjectId id = FlowEngine.getProjectManager().getTrueProjectId(new ProjectId(username, name));
				// ProjectMap上に既に登録されているか。ファイル名で比較する。
				boolean bImport = true;
				if (option == 12) {
					// Option 12 skips a project registered under the same name and file;
					// registered "orders" at a.xfp is skipped if the import says a.xfp but
					// re-imported if it says b.xfp.
					bImport = (id == null || !filename.equals(id.getFileName()));
				}
				if (bImport) {
					// ファイルが存在するか確認する
					File f = new File(user.getHomeDirectory(), filename);
					// The file is taken relative to the user's home; a missing file is recorded as
					// 2126 and the project is skipped.
					if (f.exists()) {
						try {
							// A file path that resolves outside the home directory is recorded as
							// 2126 and skipped.
							if (!isUnderDirectory(new File(user.getHomeDirectory()), f)) {
								detailList.add(new EngineException(2126, filename));
								continue;
							}
							// XML parse
							Document doc = DOMUtil.newInstance().parse(f);
							// ファイル名を付ける
							doc.getDocumentElement().setAttribute("filename", filename);
							ProjectCompiler compiler = new ProjectCompiler();
							Project project = compiler.compile(doc, user);
							// プロジェクトマップへの登録
							FlowEngine.getProjectManager().regist(project);
							// コンパイルの過程でマージ,レイアウトの初回適用を行った場合は
							// マージ、レイアウト後のファイルで置き換え
							if( compiler.isConverted() ) {
								StorageManager sm = pm.getStorageManager(user);
								sm.saveConvertedProject(project.getProjectId(), compiler.getConvertedDocument());
							}
							// Only projects that compile and register are counted, each with
							// message 110 naming its file.
							ret++;
							detailList.add(EngineInfo.getInstance().getMessage(110, project.getProjectId().getFileName()));
						}
						catch (IOException e) {
							// These errors are recorded per project and the loop moves on;
							// exceptions of other types leave this method.
							detailList.add(e);
						}
						catch (EngineException e) {
							detailList.add(e);
						}
						catch (ProcessorException e) {
							detailList.add(e);
						}
					}
					else {
						detailList.add(new EngineException(2126, filename));
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * triggerをimportします。
	 * @param session セッションオブジェクト
	 * @param el 起点となるtriggerの親タグ
	 * @param detailList 追加すべき情報の一覧exception等
	 * @param updateOption 13: 既存トリガーを上書き, それ以外: スキップする
	 * @param enableOption 21:動作活性化状態を変更しない, 22:有効に設定, それ以外:無効に設定
	 * @return 正常にimportされたtrigger数
	 */
	private static int importTriggers(FlowSession session, Element el, List<Object> detailList, int updateOption, int enableOption) {
		String username = session.getUser().getCanonicalName();
		TriggerManager tm = FlowEngine.getTriggerManager();
		int ret = 0;
		for (Node node = el.getFirstChild();node != null; node = node.getNextSibling()) {
			if (DOMUtil.isQName(node, "http://www.pelvonia.com/asteria/flowengine/triggers", "Trigger")) {
				Element elTrigger = (Element)node;
				String type = elTrigger.getAttribute("type");
				TriggerSerializer ser = tm.getTriggerSerializer(type);
				if (ser != null) {
					// When a serializer exists for the type, it receives the importing user's name
					// before parsing.
					ser.prepareImport(elTrigger, username);
				}
				Trigger t = tm.parseTrigger(elTrigger);
				// Elements that do not parse into a trigger are skipped without being counted or
				// reported.
				if (t != null) {
					boolean bEnabled = t.isEnabled();
					// bEnabled ends up as the state that the resume or pause call below applies;
					// for example, enableOption 0 disables the trigger.
					if (enableOption != 21) {
						bEnabled = (enableOption == 22);
						t.setEnabled(bEnabled);
					}
					// An existing trigger is matched by type and key; schedule triggers are also
					// matched by their original id.
					Trigger old = tm.getTrigger(t.getType(), t.getKey());
					// スケジュールトリガーは元のIDで既存トリガーを探す
					if (old == null && t instanceof ScheduleTrigger) {
						old = tm.getTriggerByOriginalId(
								t.getType(),
								(ScheduleTrigger)t);
					}
					try {
						// A new trigger is registered, an existing one is replaced only under
						// option 13, and otherwise the element is skipped without being counted.
						boolean bRegist = true;
						// 更新対象なし
						if (old == null) {
							tm.register(t);
						}
						// 上書き
						else if (updateOption == 13) {
							tm.update(old, t);
						}
						else { // 上書きなし
							bRegist = false;
						}
						if (bRegist) {
							// After a register or update, resume or pause applies the chosen
							// state, and only then is the trigger counted with message 126.
							if (bEnabled) {
								tm.resume(t);
							}
							else {
								tm.pause(t);
							}
							ret++;
							detailList.add(EngineInfo.getInstance().getMessage(126, t));
						}
					}
					catch (TriggerException e) {
						// A TriggerException is recorded, and the loop continues with the next
						// element.
						detailList.add(e);
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * 
	 * @param sessionid セッションID
	 * @param dsName コネクション名
	 * @param sql SQL文
	 * @param flowParams 変数リスト (VariableList)
	 * @param max 最大取得件数
	 * @param bHeader 先頭行に列名を返す指定
	 * @param sqlTypeMap パラメータ名とjava.sql.Typesの値のマッピング
	 * @return 先頭行には、selectしたレコードのカラムラベル,
	 * 2行から検索したデータを返却します。
	 * @throws CommunicationException 通信エラー
	 * @throws SQLException データベースエラー
	 * @throws ConnectionException コネクションプール取得エラー
	 * @throws FlowException params展開エラー
	 */
	public static List<String[]> selectTest(String sessionid, String dsName, String sql, VariableList flowParams, int max, boolean bHeader, Map<String, Integer> sqlTypeMap) 
	throws CommunicationException, SQLException, ConnectionException, FlowException, ResourceNotFoundException {
		// Uses the RDBConnection type by default.
		return selectTest(sessionid, "RDBConnection", dsName, sql, flowParams, max, bHeader, sqlTypeMap);
	}

	/**
	 * 
	 * @param sessionid セッションID
	 * @param connectionType Connectionの種別
	 * @param dsName コネクション名
	 * @param sql SQL文
	 * @param flowParams 変数リスト (VariableList)
	 * @param max 最大取得件数
	 * @param bHeader 先頭行に列名を返す指定
	 * @param sqlTypeMap パラメータ名とjava.sql.Typesの値のマッピング
	 * @return 先頭行には、selectしたレコードのカラムラベル,
	 * 2行から検索したデータを返却します。
	 * @throws CommunicationException 通信エラー
	 * @throws SQLException データベースエラー
	 * @throws ConnectionException コネクションプール取得エラー
	 * @throws FlowException params展開エラー
	 */
	public static List<String[]> selectTest(String sessionid,
												String connectionType,
												String dsName,
												String sql,
												VariableList flowParams,
												int max,
												boolean bHeader,
												Map<String,Integer> sqlTypeMap) 
	throws CommunicationException, SQLException, ConnectionException, FlowException, ResourceNotFoundException {
		
		debug( EVENT_SESSION, 203, "selectTest" );
		getSession( sessionid );
		
		// The user comes from getLoginUser, while getSession above only checks the session.
		User user = getLoginUser(sessionid);
		// インスタンス取得
		ConnectionManager cm = GeneralConnectionManager.getInstance().getConnectionManager(user);
		RDBConnection con = (RDBConnection)cm.getConnection(connectionType, dsName);
		// The NVARCHAR support flag is read once and later passed to typed parameter binding.
		boolean supportNvarchar = con.supportNvarchar();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			ConnectionEntry entry = con.getEntry();
			if (! entry.canUse(user) ) {
				// An unusable connection is reported as CommunicationException carrying the text
				// of EngineException 2041.
				throw new CommunicationException(new EngineException(
						2041, 
						AACUtil.getCanonicalName(user),
						entry.getName()).getMessage());
			}
			List<String> sqlParams = new ArrayList<String>();
			// parseSQL rewrites the SQL and collects parameter names into sqlParams in the order
			// they appear; with none, a plain Statement runs the query.
			sql =Utility.parseSQL(sql, sqlParams, flowParams);
			
			if(sqlParams.size() == 0) {
				// パラメータなしのステートメントで実行
				stmt = con.getConnection().createStatement();
				rs = stmt.executeQuery(sql);
			} else {
				// SQLパラメータ処理用のステートメントで実行
				PreparedStatement pstmt = con.getConnection().prepareStatement(sql);
				stmt = pstmt;
				
				boolean bisAccess = con.getConnection().getMetaData().getDatabaseProductName().startsWith("ACCESS"); 
				
				// Parameters bind at 1-based positions; without a type map the value's own type
				// decides, and with one, names missing from the map default to VARCHAR, so map
				// {id=INTEGER} with params id and name binds INTEGER then VARCHAR.
				pstmt.clearParameters();
				for( int i = 0; i < sqlParams.size(); i ++ ) {
					int idx = i+1;
					String key = sqlParams.get(i);
					Value v = flowParams.getValue(key);
					// SQL型の指定がない場合は値の型で設定する
					if (sqlTypeMap == null) {
						RDBUtil.setValueTypeParameter(pstmt, idx, v);
					}
					else {
						int sqlType = Types.VARCHAR;
						Integer typeInt = sqlTypeMap.get(key);
						if (typeInt != null) {
							sqlType = typeInt;
						}
						RDBUtil.setSQLTypeParameter(pstmt, idx, sqlType, v, supportNvarchar);
					}
				}
				rs = pstmt.executeQuery();
			}
	
			int fcnt = rs.getMetaData().getColumnCount();
			List<String[]> ret = new ArrayList<String[]>();
			// The header row is not counted against max, so with bHeader the list holds up to
			// max+1 rows.
			if( bHeader ){
				String[] labels = new String[ fcnt ];
				for( int i=0; i < fcnt; i ++ ){
					labels[ i ] = rs.getMetaData().getColumnLabel( i+1 );
				}
				ret.add( labels );
			}
			// rs.next() runs before the cnt check; max 0 returns no data rows, and max 2 over 5
			// rows returns 2.
			for( int cnt=0; rs.next() && cnt < max; cnt ++ ){
				String[] fields = new String[ fcnt ];
				for( int i=0; i < fcnt; i++ ){
					try{
						fields[ i ] = rs.getString( i + 1 );
					}
					// とりあえずBLOBのみの例外処理
					catch( Exception ex ){
						// If a BLOB column cannot be read as a string it is returned as an empty
						// string; any other read failure is rethrown.
						if( rs.getMetaData().getColumnType( i + 1 ) == Types.BLOB ){
							fields[ i ] = "";
						}
						else{
							throw ex;
						}
					}
				}
				ret.add( fields );
			}
	
			return ret;
		}
		catch (SQLException e) {
			// Nulling con keeps the finally block from releasing a failed connection.
			con = null;
			cm.clearPool(); // 以降のpollingに備えてpool内があれば邪魔なので削除する
			throw e; 
		} 
		finally {
			// The result set closes before the statement, errors while closing are ignored, and
			// then a surviving connection is released.
			if( rs != null )
				try{ rs.close(); } catch( SQLException se ){}
			if( stmt != null )
				try{ stmt.close(); } catch( SQLException se ){}
			if (con != null) {
				con.release();
			}
		}
	}

	/**
	 * ポーリングを今すぐ動作させます。
	 * @param sessionid セッションID
	 * @param t 開始するポーリングのトリガーオブジェクト
	 * @exception CommunicationException リモートリンク例外
	 */
	public static void kickPolling(String sessionid, PollingTrigger t)
			throws CommunicationException {
		debug(EVENT_SESSION, 203, "kickPolling");
		getSession(sessionid);
		// add queue for polling
		PollingAccepter.getQueue().add(new PollingWorkInfo(t));

	}
	
	/**
	 * 外部変数定義のステータスチェックを行います
	 * @param sessionid セッションID
	 * @param filepath プロジェクトファイル名
	 * @return ステータスチェック結果(externalVariablesごとの配列)
	 * @throws CommunicationException 通信エラー
	 * @throws IOException ファイル操作関係
	 * @throws CompileException コンパイルエラー
	 */
	public static List<ExternalVariablesStatus> checkExvarStatus(String sessionid, String filepath)
				throws CommunicationException, IOException, CompileException {

		debug(EVENT_SESSION, 203, "checkExvarStatus");
		// Only getLoginUser checks the session here; the status check itself belongs to the
		// external variables manager.
		User user = getLoginUser(sessionid);
		return FlowEngine.getExternalVariablesManager().checkStatus(user, filepath);
	}

	/**
	 * プラグインファンクションのリモート実行メソッドです。
	 * @param sessionid セッションID
	 * @param request プラグインリクエスト
	 * @return プラグインレスポンス
	 * @throws CommunicationException
	 * @throws EngineException
	 */
	public static PluginResponse pluginCall(String sessionid, PluginRequest request)
		throws CommunicationException, EngineException, FlowException {
		debug(EVENT_SESSION, 203, "pluginCall");
		User user = getLoginUser(sessionid);
		// The component is looked up by the request's name, and an unknown name raises 2064 before
		// any context is built.
		Component c = FlowEngine.getComponentManager().getComponentInstance(request.getComponentName());
		if (c == null) {
			throw new EngineException(
					2064,
					request.getComponentName());
		}
		// The TestContext pairs the login user with the component; FlowException from the plugin
		// passes through, and anything else becomes 2003.
		TestContext context = new TestContext(user, c); 
		try {
			return c.pluginCall(context, request);
		}
		catch (FlowException fe) {
			log.debug(fe);
			throw fe;
		}
		catch (Throwable t) {
			log.error(t);
			throw new EngineException(2003, t);
		}
	}
	
	public static AspectMessage<String, ?> communicateAspect(String sessionId, AspectMessage<String, Object> message)
	throws CommunicationException {
		debug(EVENT_SESSION, 203, "communicateAspect");
		// A new AspectModel sharing this class's logger is created for every call, and the command
		// runs as the login user.
		AspectModel model = new AspectModel(log);
		return model.runCommand(getLoginUser(sessionId), message);
	}

}
