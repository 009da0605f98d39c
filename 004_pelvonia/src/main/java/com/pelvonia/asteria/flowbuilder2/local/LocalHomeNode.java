/*
 * Provides a binder home backed by a local directory, resolving every file path against that base
 * directory. While connected, it creates a connection provider plus project and function-library
 * managers that work on behalf of a user created lazily through the engine's access-control
 * client. The project manager compiles a project by serializing it, compiling the document,
 * registering and caching the compiled result, and handing an error document to a result handler.
 * Both managers listen to their own binder open and close events and forward them to this node.
 * Plugin calls and external-variable checks each create a fresh session under a new UUID, attach
 * the user to it, and call the deploy interface.
 */
package com.pelvonia.asteria.flowbuilder2.local;

import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.compile.CompileResultHandler;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.dnd.FileTransferable;
import com.pelvonia.asteria.flowbuilder2.dnd.LocalFileTransferable;
import com.pelvonia.asteria.flowbuilder2.event.BinderManagerEvent;
import com.pelvonia.asteria.flowbuilder2.event.BinderManagerListener;
import com.pelvonia.asteria.flowbuilder2.execute.FlowExecuter;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectLoadHelper;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectNode;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectParser;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectSerializer;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibManager;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibNode;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibParser;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibSerializer;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.compile.DOMErrorHandler;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariablesStatus;
import com.pelvonia.asteria.flowengine2.flow.ProjectCompiler;
import com.pelvonia.asteria.flowengine2.provider.FunctionLibListProvider;
import com.pelvonia.asteria.flowengine2.provider.ProjectListProvider;
import com.pelvonia.asteria.flowengine2.search.SearchEngine;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;
import com.pelvonia.asteria.flowengine2.soap.FlowDeployInterface;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.session.AsteriaSession;
import com.pelvonia.asteria.session.SessionManager;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

///////////////////////////////////////////////////////////////////////
public class LocalHomeNode extends HomeNode {

	/**
	 * Static, so the counter is shared by every instance in the process. Each user creation
	 * attempt increments it, which yields names /user1, /user2, and so on across all home nodes.
	 */
	private static int USER_INDEX = 0;
	
	/**
	 * Root for all relative paths. equals and hashCode depend only on this directory, so two nodes
	 * on the same directory compare equal.
	 */
	private File _baseDir;
	/**
	 * Cached after the first successful creation; it stays null while creation keeps failing.
	 */
	private User _user = null;

	public LocalHomeNode(File baseDir) {
		_baseDir = baseDir;
	}
	
	protected FileManager createFileManager() {
		return new LocalFileManager(_baseDir);
	}
	
	public ConnectionProvider createConnectionProvider() {
		// The connection provider, project manager and function-library manager are all created
		// only while connected; otherwise each factory returns null.
		return isConnected()
			? new LocalConnectionProvider(getUser())
			: null;
	}

	protected ProjectManager createProjectManager() {
		return isConnected()
			? new MyProjectManager()
			: null;
	}

	protected FunctionLibManager createFunctionLibManager() {
		return isConnected()
			? new MyFunctionLibManager()
			: null;
	}

	private User getUser() {
		// Creates the user with the canonical path of the base directory as its home, then reads
		// the user back under the super user. Failures are only printed and _user stays null, so
		// the next call retries under a new name: if "/user1" fails, the retry uses "/user2".
		if (_user == null) {
			AACClient aac = FlowEngine.getAACClient();
			try {
				String username = "/user" + (++USER_INDEX);
				String homedir = _baseDir.getCanonicalPath();
				_user = aac.createUser(FlowEngine.getSuperUser(), username, new Password("".toCharArray()), homedir);
				_user = aac.getUser(FlowEngine.getSuperUser(), username);
			} catch (AACException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return _user;
	}
	
	public String getUserName() {
		return getUser().getCanonicalName();
	}

	public FlowExecuter getFlowExecuter() {
		// Returns null unless the engine is initialized and the node is connected. Otherwise each
		// call builds a new executer named after the user's canonical name.
		if (!FlowEngine.isInitialized())
			return null;
		if (!isConnected())
			return null;
		return new LocalFlowExecuter(getUser().getCanonicalName());
	}

	public File getBaseDir() {
		return _baseDir;
	}
	
	public String toString() {
		return _baseDir.toString();
	}
	
	public boolean equals(Object o) {
		if (o == this)
			return true;
		else if (o instanceof LocalHomeNode) {
			LocalHomeNode lhn = (LocalHomeNode)o;
			// Compares base directories as File objects, matching hashCode below, so equal nodes
			// hash alike.
			return _baseDir.equals(lhn._baseDir);
		} else {
			return false;
		}
	}
	
	protected BinderNode createBinderNode(FileInfo info, int fileType) {
		// Type 1 gives a project node marked as registered and type 2 a function-library node,
		// both with a null parent; any other type throws IllegalStateException.
		switch (fileType) {
			case 1: // project
				ProjectNode pn = new ProjectNode(null, info);
				pn.setRegistered(true);
				return pn;
			case 2: // function library
				return new FunctionLibNode(null, info);
			default:
				throw new IllegalStateException();
		}
	}
	
	public FileTransferable getTransferable(FileInfo[] files) {
		return new LocalFileTransferable(this, files);
	}

	public int hashCode() {
		return _baseDir.hashCode();
	}

	public File getLocalFile(FileInfo info) throws IOException {
		// The file info's relative path is resolved under the base directory.
		return new File(_baseDir, info.getRelativePath());
	}
	
	///////////////////////////////////////////////////////////////////////
	
	private void doCompileProject(Project project, boolean bSave, CompileResultHandler h) throws IOException {
		// The document is saved first when bSave is set. The filename attribute is added only
		// afterward, so the saved file does not carry it, while the compiler does see it.
		ProjectSerializer ser = new ProjectSerializer();
		Document doc = ser.serialize(project);
		// 컴파일 전에 프로젝트를 먼저 저장한다.
		if (bSave) {
			ser.saveToFile(doc, new File(_baseDir, project.getFilePath()));
		}
		
		// 컴파일한 프로젝트를 등록하고 캐쉬에 넣는다.
		doc.getDocumentElement().setAttribute("filename", project.getFilePath());
		ProjectCompiler compiler = new ProjectCompiler();
		DOMErrorHandler eh = new DOMErrorHandler(project.getName());
		compiler.setErrorHandler(eh);
		compiler.setOrderCheckHandler(eh);
		// Registering and caching happen only when compilation succeeds; a registration failure
		// also skips the cache put. A CompileException adds a Fatal element with its message to
		// the error document, and an EngineException from registration sets the registError
		// attribute on it.
		try {
			com.pelvonia.asteria.flowengine2.flow.Project compiledProject = compiler.compile(doc, getUser());
			FlowEngine.getProjectManager().regist(compiledProject);
			FlowEngine.getProjectCache().put(compiledProject.getProjectId(), compiledProject);
		} catch (CompileException e) {
			Element root = eh.getDocument().getDocumentElement();
			Element fatal = eh.getDocument().createElement("Fatal");
			DOMUtil.setChildText(fatal, e.getMessage());
			root.appendChild(fatal);
		} catch (EngineException e) {
			Element root = eh.getDocument().getDocumentElement();
			root.setAttribute("registError", e.getMessage());
		}
		// The handler always receives the error handler's document as a string, on success as well
		// as on failure.
		processCompileResult(h, DOMUtil.getAsString(eh.getDocument()));
	}

	// 존재하지 않는 파일 이름이 나올 때까지 번호를 늘려간다.
	private String doGetNameDefault(String dir, String prefix, String ext) {
		// Counts up from 1 until the path is free. For example, with dir "a", prefix "P" and ext
		// ".xfp", it tries "a/P1.xfp" and then "a/P2.xfp"; if the second path is free it returns
		// "P2", with no directory and no extension.
		int idx = 1;
		String name = null;
		String filepath = null;
		do {
			name = prefix + (idx++);
			filepath = name + ext;
			if (dir != null && dir.length() > 0)
				filepath = dir + "/" + filepath;
		} while (isFileNameExists(filepath));
		return name;
	}
	
	///////////////////////////////////////////////////////////////////////

	private class MyProjectManager extends ProjectManager implements BinderManagerListener {

		public MyProjectManager() {
			super(LocalHomeNode.this);
			// The manager listens to its own binder events so that opens and closes reach the home
			// node.
			addBinderManagerListener(this);
		}
	
		public boolean isCompileSupport() {
			return FlowEngine.isInitialized();
		}

		/**
		 * Exact, case-sensitive match against the names of active projects only, not against files
		 * on disk.
		 */
		public boolean isNameExists(String name) {
			Iterator it = getActiveProjects();
			while (it.hasNext()) {
				Project project = (Project)it.next();
				if (project.getName().equals(name))
					return true;
			}
			return false;
		}

		public boolean isFileNameExists(String dir, String name) {
			// The extension is added only when missing, and the directory is prefixed only when
			// non-empty, before the home node checks the path.
			if (!name.endsWith(".xfp"))
				name += ".xfp";
				
			if (dir != null && dir.length() > 0)
				name = dir + "/" + name;
			return LocalHomeNode.this.isFileNameExists(name);
		}

		public String getNameDefault(String dir) {
			return LocalHomeNode.this.doGetNameDefault(dir, getNamePrefix(), ".xfp");
		}

		public void binderOpened(BinderManagerEvent e) {
			Project project = (Project)e.getBinder();
			LocalHomeNode.this.doBinderOpened(project);
		}
	
		public void binderClosed(BinderManagerEvent e) {
			Project project = (Project)e.getBinder();
			String filepath = project.getFilePath();

			// 파일이 아직 존재하는지 확인한다.
			boolean bExist = isFileNameExists(null, filepath);

			
			// The existence check passes the project's full relative path with a null directory,
			// so no prefix is added.
			LocalHomeNode.this.doBinderClosed(e.getBinder(), bExist);
		}

		public Project loadProject(String filepath) throws IOException, ParseException {
			// The directory part is everything before the last slash, or null when there is none:
			// "a/b/p.xfp" gives "a/b". The load helper uses it, and the file's timestamp on disk
			// becomes the project's last-modified value.
			int idx = filepath.lastIndexOf('/');
			String dir = (idx == -1 ? null : filepath.substring(0, idx));
			ProjectParser parser = new ProjectParser(new ProjectLoadHelper(LocalHomeNode.this, dir));
			parser.addParserListener(Application.getInstance());
			Project project = parser.parse(LocalHomeNode.this.doLoadDocument(filepath), filepath);
			project.setLastModified(new File(_baseDir, filepath).lastModified());
			return project;
		}

		/**
		 * Serializes the in-memory project and parses it again, copying only the new parser result
		 * onto the existing project. A ParseException surfaces as IOException.
		 */
		private void reParse(Project project) throws IOException {
			ProjectSerializer ser = new ProjectSerializer();
			Document doc = ser.serialize(project);
			String filepath = project.getFilePath();
			String dir = project.getBaseDirectory();

			ProjectParser parser = new ProjectParser(new ProjectLoadHelper(LocalHomeNode.this, dir));
			try {
				Project p = parser.parse(doc, filepath);
				project.setParserResult(p.getParserResult());
			} catch (ParseException e) {
				throw new IOException(e);
			}
		}
		
		protected void doSaveProject(Project project) throws IOException {
			// Project 의 filePath 를 이용해 바로 File 객체를 만들어서 저장한다.
			File f = new File(_baseDir, project.getFilePath());
			ProjectSerializer ser = new ProjectSerializer();
			ser.saveToFile(project, f);
		}

		/**
		 * Compiles without saving, then reparses if the project was parsed with unknown-item
		 * errors.
		 */
		public void compileProject(Project project, CompileResultHandler h) throws IOException {
			LocalHomeNode.this.doCompileProject(project, false, h);
			if (project.hasParsedUnknownItemError()) {
				reParse(project);
			}
		}
		
        /**
         * Passes bSave as true, so the project is written to disk before it is compiled.
         */
        protected void doCompileAndSave(Project project, CompileResultHandler h) throws IOException {
			LocalHomeNode.this.doCompileProject(project, true, h);
        }

		public void deleteProject(String filepath) throws IOException {
			FileInfo info = LocalHomeNode.this.getFileManager().getFileInfo(filepath);
			// Nothing is deleted and no error is raised when the file manager has no info for the
			// path.
			if (info == null)
				return;
			LocalHomeNode.this.getFileManager().lockAndDelete(info);
		}

		public String getProjectFilePath(String name) {
			// Returns the file path of the first active project whose name matches exactly, or
			// null when none matches.
			Iterator it = getActiveProjects();
			while (it.hasNext()) {
				Project project = (Project)it.next();
				if (project.getName().equals(name))
					return project.getFilePath();
			}
			return null;
		}

		public List searchProperty(String str, SearchOptionEx option) throws IOException {
			// search XFP files only
			option.setTargetExt(1);
			// The caller's option object is modified in place. A new search engine rooted at the
			// base directory is created for each call.
			return new SearchEngine(_baseDir).searchProperty(str, option);
		}

		public List searchSubFlow(String projectName, String flowName, SearchOptionEx option) throws IOException {
			return new SearchEngine(_baseDir).searchSubFlow(projectName, flowName, option);
		}

		public List searchExternalVariables(ExternalVariables ev, Variable v, SearchOptionEx option) throws IOException {
			// External variables are searched by their file path and the variable's id.
			return new SearchEngine(_baseDir).searchExternalVariables(ev.getFilePath(), v.getId(), option);
		}

		public List searchSubFunction(String libFileName, String funcName, SearchOptionEx option) throws IOException {
			return new SearchEngine(_baseDir).searchSubFunction(libFileName, funcName, option);
		}
		
		public ProjectListProvider getProjectListProvider() {
			return null;
		}

		public Document loadDocument(String filepath) throws IOException, ParseException {
			return LocalHomeNode.this.doLoadDocument(filepath);
		}
	}
	
	///////////////////////////////////////////////////////////////////////

	private class MyFunctionLibManager extends FunctionLibManager implements BinderManagerListener {

		public MyFunctionLibManager() {
			super(LocalHomeNode.this);
			addBinderManagerListener(this);
		}
	
		public boolean isNameExists(String name) {
			// Exact, case-sensitive match against active function libraries only.
			Iterator it = getActiveFunctionLibs();
			while (it.hasNext()) {
				FunctionLib lib = (FunctionLib)it.next();
				if (lib.getName().equals(name))
					return true;
			}
			return false;
		}

		public boolean isFileNameExists(String dir, String name) {
			// Same path building as for projects, but with the ".xmp" extension.
			if (!name.endsWith(".xmp"))
				name += ".xmp";
			if (dir != null && dir.length() > 0)
				name = dir + "/" + name;
			return LocalHomeNode.this.isFileNameExists(name);
		}

		public String getNameDefault(String dir) {
			return LocalHomeNode.this.doGetNameDefault(dir, getNamePrefix(), ".xmp");
		}

		public void binderOpened(BinderManagerEvent e) {
			FunctionLib lib = (FunctionLib)e.getBinder();
			LocalHomeNode.this.doBinderOpened(lib);
		}
	
		public void binderClosed(BinderManagerEvent e) {
			FunctionLib lib = (FunctionLib)e.getBinder();
			String filepath = lib.getFilePath();
			// As with projects, the library's relative path is checked with a null directory.
			boolean bExist = isFileNameExists(null, filepath);
			LocalHomeNode.this.doBinderClosed(lib, bExist);
		}

		/**
		 * Unlike project loading, no load helper or directory is passed to the parser.
		 */
		public FunctionLib loadFunctionLib(String filepath) throws IOException, ParseException {
			FunctionLibParser parser = new FunctionLibParser();
			parser.addParserListener(Application.getInstance());
			FunctionLib flib = parser.parse(LocalHomeNode.this.doLoadDocument(filepath), filepath);
			flib.setLastModified(new File(_baseDir, filepath).lastModified());
			return flib;
		}

		protected void doSaveFunctionLib(FunctionLib lib) throws IOException {
			File f = new File(_baseDir, lib.getFilePath());
			FunctionLibSerializer ser = new FunctionLibSerializer();
			ser.saveToFile(lib, f);
		}

		public void deleteFunctionLib(String filepath) throws IOException {
			FileManager fm = LocalHomeNode.this.getFileManager();
			// The file info is looked up and deleted in one step, with no check for a missing
			// entry.
			fm.lockAndDelete(fm.getFileInfo(filepath));
		}

		public String getFunctionLibFilePath(String name) {
			Iterator it = getActiveFunctionLibs();
			while (it.hasNext()) {
				FunctionLib lib = (FunctionLib)it.next();
				if (lib.getName().equals(name))
					return lib.getFilePath();
			}
			return null;
		}

		public FunctionLibListProvider getFunctionLibListProvider() {
			return null;
		}

		public Document loadDocument(String filepath) throws IOException, ParseException {
			return LocalHomeNode.this.doLoadDocument(filepath);
		}

		public List searchProperty(String str, SearchOptionEx option) throws IOException {
			// search XMP files only
			option.setTargetExt(2);
			// The target extension set just above remains on the caller's option object after the
			// call.
			return new SearchEngine(_baseDir).searchProperty(str, option);
		}
	}

	///////////////////////////////////////////////////////////////////////
	
	protected LicenseInfo createLicenseInfo() {
		return null;
	}
	
	///////////////////////////////////////////////////////////////////////

    public PluginResponse pluginCall(PluginRequest request)
			throws IOException {
        // Each call creates a new session under a fresh UUID and attaches the user before the
        // deploy interface runs. Engine, communication and flow errors all reach the caller as
        // IOException.
        String sessionid = new UUID().toString();
		SessionManager sm = FlowEngine.getSessionManager();
		AsteriaSession session
			= (AsteriaSession)sm.getOrCreateSession(sessionid);
		session.setUser(getUser());
		try {
			return FlowDeployInterface.pluginCall(sessionid, request);
		} catch (EngineException e) {
			throw new IOException(e);
		} catch (CommunicationException e) {
			throw new IOException(e);
		} catch (FlowException e) {
			throw new IOException(e);
		}
    }
    
    public List<ExternalVariablesStatus> checkExvarStatus(String filepath)
    								throws IOException {
		// Uses a fresh session with the user attached, just like pluginCall; compile and
		// communication errors are rethrown as IOException.
		String sessionid = new UUID().toString();
		SessionManager sm = FlowEngine.getSessionManager();
		AsteriaSession session
			= (AsteriaSession)sm.getOrCreateSession(sessionid);
		session.setUser(getUser());
		try {
			return FlowDeployInterface.checkExvarStatus(sessionid, filepath);
		} catch (CompileException e) {
			throw new IOException(e);
		} catch (CommunicationException e) {
			throw new IOException(e);
		}
    }    
}
