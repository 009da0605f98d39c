/*
 * Wraps a server's file repository behind a REST session client, so each operation becomes one
 * invokeMethod call that names a server method, a call type, the expected result class and named
 * parameters. Uploads and downloads skip invokeMethod and stream bytes through the call handler,
 * together with the session id. The hide-system-files flag is fixed at construction and sent with
 * every listing. Lock calls send this machine's address as "host". Downloading a revision runs in
 * a fixed order: prepareRevision, then download of the temporary file it names, then deletion of
 * that file in a finally block.
 */
package com.pelvonia.asteria.repository.client;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClientRest;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.repository.search.SearchOption;
import com.pelvonia.asteria.repository.search.SearchResult;
import com.pelvonia.asteria.rest.RestCallHandler;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.vc.command.Command;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.serializer.CommandWrapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Provides access to the files deployed on the server over REST.
 */
public class FileClientRest extends AsteriaSessionClientRest {
	
	/**
	 * Passed to every call and returned by getContextType, so all operations of this client go to
	 * the same server context.
	 */
	private static final CallHandlerInterface.ContextType CONTEXT = CallHandlerInterface.ContextType.DEFAULT;
	
	/**
	 * Set once in a constructor and sent as "bHideSystemFiles" by list and listAll. The
	 * constructors without the flag set it to true.
	 */
	private Boolean _hideSystemFiles; 
	
	/**
	 * Delegates with hideSystemFiles = true.
	 */
	public FileClientRest(CallHandlerInterface callHandler) {
		this(callHandler, true);
	}
	
	public FileClientRest(CallHandlerInterface callHandler, boolean hideSystemFiles) {
		super(callHandler);
		_hideSystemFiles = hideSystemFiles;
	}
	
	/**
	 * Builds on an existing session client, which is handed to super. System files stay hidden by
	 * default.
	 */
	public FileClientRest(AsteriaSessionClientRest client) {
		this(client, true);
	}
	
	public FileClientRest(AsteriaSessionClientRest client, boolean hideSystemFiles) {
		super(client);
		_hideSystemFiles = hideSystemFiles;
	}
	
	@Override
	public CallHandlerInterface.ContextType getContextType() {
		return CONTEXT;
	}
	
	/**
	 * A dir of "." means the name is sent alone. Otherwise the path is joined with the client
	 * platform's File.separatorChar, e.g. "conf" and "a.xml" give "conf/a.xml" on Unix but
	 * "conf\a.xml" on Windows.
	 */
	public void put(String dir, String filename, byte[] data) throws AsteriaClientException {
		if(".".equals(dir)) put(filename, data);
		else put(dir+ File.separatorChar + filename, data);
	}
	
	/**
	 * The whole array goes in one SET call as "data". The expected class is Void, so no result is
	 * used.
	 */
	public void put(String filepath, byte[] data) throws AsteriaClientException {
		invokeMethod(CONTEXT, "putFile", CallHandlerInterface.CallType.SET, Void.class, 
													new Pair<String, Object>("filepath", filepath), 
													new Pair<String, Object>("data", data));
	}

	public boolean exists(String dir, String filename) throws AsteriaClientException {
		if(".".equals(dir)) return exists(filename);
		return exists(dir+ File.separatorChar + filename);
	}
	
	/**
	 * The Boolean result is unboxed with booleanValue, so a null result would throw
	 * NullPointerException. The other boolean methods here do the same.
	 */
	public boolean exists(String filepath) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "fileExists", CallHandlerInterface.CallType.GET, Boolean.class, 
													new Pair<String, Object>("filepath", filepath)).booleanValue();
	}
	
	public byte[] get(String filepath) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getFile", CallHandlerInterface.CallType.GET, byte[].class, 
													new Pair<String, Object>("filepath", filepath));
	}

	/**
	 * Non-recursive delete.
	 */
	public boolean delete(String filename) throws AsteriaClientException {
		return delete(filename, false);
	}
	
	public boolean delete(String filepath, boolean recursive) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "deleteFile", CallHandlerInterface.CallType.DELETE, Boolean.class, 
													new Pair<String, Object>("filepath", filepath),
													new Pair<String, Object>("bRecursive", recursive)).booleanValue();
	}
	
	/**
	 * Sends the same host value that lock and unlock send, so the server sees the same address for
	 * all three.
	 */
	public boolean lockAndDelete(String filepath) throws AsteriaClientException {
		String host = getLocalHostAddress();
		
		return invokeMethod(CONTEXT, "lockAndDelete", CallHandlerInterface.CallType.DELETE, Boolean.class, 
													new Pair<String, Object>("filepath", filepath),
													new Pair<String, Object>("host", host)).booleanValue();
	}
	
	public boolean deleteFiles(String[] filename) throws AsteriaClientException {
		return deleteFiles(filename, false);
	}
	
	/**
	 * The whole array is sent in one PROCESS call, and one boolean comes back for all the paths
	 * together.
	 */
	public boolean deleteFiles(String[] filepath, boolean recursive) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "removeFiles", CallHandlerInterface.CallType.PROCESS, Boolean.class, 
													new Pair<String, Object>("filepath", filepath),
													new Pair<String, Object>("bRecursive", recursive)).booleanValue();
	}
	
	public boolean rename(String src, String dest) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "renameFile", CallHandlerInterface.CallType.PROCESS, Boolean.class, 
													new Pair<String, Object>("src", src),
													new Pair<String, Object>("dest", dest)).booleanValue();
	}

	public boolean move(String src, String dest) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "moveFile", CallHandlerInterface.CallType.PROCESS, Boolean.class, 
													new Pair<String, Object>("src", src),
													new Pair<String, Object>("dest", dest)).booleanValue();
	}
	
	public boolean moveFiles(String[] src, String dest) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "moveFiles", CallHandlerInterface.CallType.PROCESS, Boolean.class, 
													new Pair<String, Object>("src", src),
													new Pair<String, Object>("dest", dest)).booleanValue();
	}
	
	public boolean copy(String src, String dest) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "copyFile", CallHandlerInterface.CallType.PROCESS, Boolean.class, 
													new Pair<String, Object>("src", src),
													new Pair<String, Object>("dest", dest)).booleanValue();
	}
	
	public boolean copyFiles(String[] src, String dest) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "copyFiles", CallHandlerInterface.CallType.PROCESS, Boolean.class, 
													new Pair<String, Object>("src", src),
													new Pair<String, Object>("dest", dest)).booleanValue();
	}
	
	/**
	 * Same "." rule as put: "." creates newdir directly, otherwise basedir and newdir are joined
	 * with the local separator.
	 */
	public boolean mkdir(String basedir, String newdir) throws AsteriaClientException {
		if(".".equals(basedir)) return mkdir(newdir);
		return mkdir(basedir+ File.separatorChar + newdir);
	}
	
	public boolean mkdir(String dir) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "mkdir", CallHandlerInterface.CallType.PROCESS, Boolean.class, 
													new Pair<String, Object>("dir", dir)).booleanValue();
	}

	/**
	 * lock, unlock and both lockExists variants all take their host from getLocalHostAddress, so
	 * they agree on the address when resolution behaves the same.
	 */
	public boolean lock(String filepath) throws AsteriaClientException {
		String host = getLocalHostAddress();
		return invokeMethod(CONTEXT, "lockFile", CallHandlerInterface.CallType.PROCESS, Boolean.class, 
													new Pair<String, Object>("filepath", filepath),
													new Pair<String, Object>("host", host)).booleanValue();
	}
	
	public boolean unlock(String filepath) throws AsteriaClientException {
		String host = getLocalHostAddress();
		return invokeMethod(CONTEXT, "unlockFile", CallHandlerInterface.CallType.PROCESS, Boolean.class, 
				new Pair<String, Object>("filepath", filepath),
				new Pair<String, Object>("host", host)).booleanValue();
	}
	
	public boolean lockExists(String filepath) throws AsteriaClientException {
		String host = getLocalHostAddress();
		return invokeMethod(CONTEXT, "isLocked", CallHandlerInterface.CallType.GET, Boolean.class, 
													new Pair<String, Object>("filepath", filepath),
													new Pair<String, Object>("host", host)).booleanValue();
	}
	
	/**
	 * Unlike the single-path variant, this one calls the server's "lockExists" method and returns
	 * its String result as is. The text format is decided by the server.
	 */
	public String lockExists(String[] files) throws AsteriaClientException {
		String host = getLocalHostAddress();
		return invokeMethod(CONTEXT, "lockExists", CallHandlerInterface.CallType.PROCESS, String.class, 
													new Pair<String, Object>("filepath", files),
													new Pair<String, Object>("host", host));
	}
	
	public FileInfo[] list(String dir) throws AsteriaClientException {
		return list(dir, "*");
	}
	
	/**
	 * The pattern is passed through unchanged; list(dir) sends "*".
	 */
	public FileInfo[] list(String dir, String pattern) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "listFiles", CallHandlerInterface.CallType.GET, FileInfo[].class, 
													new Pair<String, Object>("bHideSystemFiles", _hideSystemFiles),
													new Pair<String, Object>("dir", dir), 
													new Pair<String, Object>("pattern", pattern));
	}
	
	public FileInfo[] listAll(String pattern) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "listAll", CallHandlerInterface.CallType.GET, FileInfo[].class, 
													new Pair<String, Object>("bHideSystemFiles", _hideSystemFiles),
													new Pair<String, Object>("pattern", pattern));
	}
	
	public FileInfo getFileInfo(String path) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getFileInfo", CallHandlerInterface.CallType.GET, FileInfo.class, 
				new Pair<String, Object>("filepath", path));
	}

	public SearchResult[] search(String filepattern, String searchString, 
																	SearchOption option) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "search", CallHandlerInterface.CallType.PROCESS, SearchResult[].class, 
														new Pair<String, Object>("pattern", filepattern), 
														new Pair<String, Object>("searchString", searchString), 
														new Pair<String, Object>("option", option));
	}
	
	/**
	 * Only a RestCallHandler exposes a base URL; "/aachome" is appended to it, so base "B" gives
	 * "B/aachome". Any other handler prints a message to stderr and returns null, which callers
	 * must handle.
	 */
	protected String getAACHomeURL() {
		if(_callHandler instanceof RestCallHandler) {
			String resturl = ((RestCallHandler)_callHandler).getBaseUrl();
			return resturl+"/aachome";
		} else {
			System.err.println("rest url not set");
			return null;
		}
	}
	
	/**
	 * Uploads the given file.
	 */
	public void upload(String filename, File file) 
			throws IOException, AsteriaClientException {
		// file.length() is a long but is narrowed to int for the length argument. The file stream
		// is wrapped in a BufferedInputStream before being handed on.
		upload(filename, new BufferedInputStream(new FileInputStream(file)), (int)file.length());
	}
	
	/**
	 * Uploads the given file into the given directory.
	 */
	public void upload(String dir, String filename, File file)
			throws IOException, AsteriaClientException {
		if(".".equals(dir)) upload(filename, file);
		else upload(dir+File.separatorChar+filename, file);
	}
	
	/**
	 * Uploads the content of the given stream into the given directory.
	 */
	public void upload(String dir, String filename, InputStream stream, int length) 
			throws IOException, AsteriaClientException {
		// Same "." rule as the File variant.
		if(".".equals(dir)) upload(filename, stream, length);
		else upload(dir+File.separatorChar+filename, stream, length);
	}
	
	/**
	 * Uploads the content of the given stream.
	 */
	public void upload(String filename, InputStream stream, int length) 
			throws IOException, AsteriaClientException {
		// Streams the content through the call handler with the current _sessionId instead of
		// sending a byte-array parameter, as put does.
		_callHandler.upload(CONTEXT, _sessionId, "upload", filename, stream, length);
	}
	
	/**
	 * Returns the given file as an InputStream.
	 */
	public InputStream download(String filename) 
			throws IOException, AsteriaClientException {
		// The caller receives the open stream and must close it. downloadToFile does this in its
		// finally blocks.
		return _callHandler.download(CONTEXT, _sessionId, "download", filename).getInputStream();
	}
	
	/**
	 * Downloads the given file and writes it to the given local file.
	 */
	public void downloadToFile(String filepath, File localFile) 
			throws IOException, AsteriaClientException {
		// Copies in 4096-byte chunks until read returns -1. The nested finally blocks close the
		// output and then the input, even when a read or write throws.
		InputStream is = download(filepath);
		try {
			FileOutputStream os = new FileOutputStream(localFile);
			try {
				byte[] buf = new byte[4096];
				for(int len = is.read(buf); len != -1; len = is.read(buf)) {
					os.write(buf, 0, len);
				}
				
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
	}
	
	/**
	 * Downloads the given revision of the file and writes it to the given local file.
	 * <p>The server prepares a temporary file for the revision, which is deleted afterwards.
	 */
	public void downloadToFile(String filepath, String revision, File localFile) 
			throws IOException, AsteriaClientException {
		// A revision of "-5" skips server-side preparation and downloads the current file
		// directly. The check tests reference identity first and then equals.
		if(revision == "-5" || "-5".equals(revision)) {
			downloadToFile(filepath, localFile);
			return;
		}
		// The server returns the name of a temporary file holding that revision, and the name is
		// then downloaded like any other path.
		String tempName = invokeMethod(CONTEXT, "prepareRevision", CallHandlerInterface.CallType.PROCESS, String.class,
						new Pair<String, Object>("filepath", filepath),
						new Pair<String, Object>("revision", revision));
		
		try {
			InputStream is = download(tempName);
			try {
				FileOutputStream os = new FileOutputStream(localFile);
				try {
					byte[] buf = new byte[4096];
					for(int len = is.read(buf); len != -1; len = is.read(buf)) {
						os.write(buf, 0, len);
					}
					
				} finally {
					os.close();
				}
			} finally {
				is.close();
			}
		} finally {
			// Runs whether the copy succeeded or threw, using a non-recursive delete. If delete
			// itself throws, its exception replaces any exception from the copy.
			delete(tempName);
		}
	}
	
	/**
	 * Converts the file name into the form needed in a URI.
	 */
	public static String getEncodedFilename(String filename) throws IOException {
		// Starts with twice the input length as capacity, because encoding can lengthen segments.
		StringBuilder buf = new StringBuilder(filename.length()*2);
		// Both backslash and slash act as delimiters, and empty tokens are never produced. So "a
		// b\c/d.txt" becomes "a+b/c/d.txt", and "/a//b/" becomes "a/b". An empty name returns "".
		StringTokenizer st = new StringTokenizer(filename, "\\/");
		while(st.hasMoreTokens()) {
			// Each segment is encoded on its own, so the '/' separators stay literal. The UTF-8
			// charset is named as a string, which is why UnsupportedEncodingException, an
			// IOException, is declared.
			buf.append(URLEncoder.encode(st.nextToken(), "utf-8"));
			if(st.hasMoreTokens()) buf.append('/');
		}
		return buf.toString();
	}
	
	public boolean isVersionControlEnabled() throws AsteriaClientException {
		return invokeMethod(CONTEXT, "isVersionControlEnabled", CallHandlerInterface.CallType.GET, Boolean.class).booleanValue();
	}
	
	/**
	 * Returns the raw Map exactly as the server decoded it, with no key or value types checked.
	 */
	public Map getVersionControlOption() throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getVersionControlOption", CallHandlerInterface.CallType.GET, Map.class);
	}
	
	/**
	 * The Command is wrapped in a CommandWrapper before sending, so the server receives the
	 * wrapper rather than the bare command.
	 */
	public CommandResult versionControl(Command command) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "versionControl", CallHandlerInterface.CallType.PROCESS, CommandResult.class,
						new Pair<String, Object>("command", new CommandWrapper(command)));
	}
	
	private String getLocalHostAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
		}
		return "127.0.0.1";
	}
}
