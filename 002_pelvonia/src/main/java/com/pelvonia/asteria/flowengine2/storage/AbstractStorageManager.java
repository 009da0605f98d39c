/*
 * Base for storage managers that are bound to one User: it resolves relative file names inside
 * that user's home directory and implements reading, writing and deleting raw file bytes there. It
 * also shares the flow XML namespace, names and extensions with subclasses, along with a test for
 * Flow elements.
 */
package com.pelvonia.asteria.flowengine2.storage;

import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Node;

/**
 * 구현체 클래스에서 사용하는 내부변수 및 기능 정의
 */
public abstract class AbstractStorageManager implements StorageManager {

	protected static final Logger log = new Logger(
			"com.pelvonia.asteria.flow.StorageManager", EngineInfo.getInstance());

	// 플로우 구성정보 스키마 관련 상수
	protected static final String NSURI = "http://www.pelvonia.com/asteria/flowbuilder";
	protected static final String A_NAME = "name";
	protected static final String A_MODIFIED = "modified";
	protected static final String A_ID = "id";
	protected static final String A_REF = "ref";
	protected static final String E_FLOW = "Flow";
	protected static final String E_FLOWREF = "FlowRef";

	protected static final String FLOW_EXT = ".flow";
	protected static final String XFP2_EXT = ".xfp2";
	
	private User _user = null;

	protected AbstractStorageManager(User user) {
		_user = user;
	}

	@Override
	public User getUser() {
		return _user;
	}
	
	/**
	 * The canonical path must lie under the canonical home directory, so a name such as "../x"
	 * that escapes it raises an IOException; Path.startsWith compares whole path components. The
	 * non-canonical file is returned.
	 */
	private File resolveFile(String filename) throws IOException {
		File f = new File(_user.getHomeDirectory(), filename);
		File base = new File(_user.getHomeDirectory(), ".").getCanonicalFile();
		if (!f.getCanonicalFile().toPath().startsWith(base.toPath())){
			throw new IOException("Invalid file name: " + filename);
		}
		return f;
	}

	@Override
	public byte[] loadFile(String filename) throws IOException {
		File f = resolveFile(filename);
		// A missing file yields null rather than an exception.
		if (!f.exists()){
			return null;
		}
		return FileUtil.readFile(f);
	}

	@Override
	public void saveFile(String filename, byte[] data) throws IOException {
	    File f = resolveFile(filename);
		File dir = f.getParentFile(); // filename이 path로 들어오는 경우 대비
		// Missing parent directories are created first, for names that contain subdirectories.
		if (dir != null && !dir.exists()){
			dir.mkdirs();
		}
		FileUtil.writeFile(f, data);
	}
	
	@Override
	public boolean deleteFile(String filename) throws IOException {
		File f = resolveFile(filename);
		if (!f.exists()){
			return false;
		}
		boolean ret = f.delete();
		// Logs 204 when the delete succeeds and 206 when it fails.
		log.info(ret ? 204 : 206, f.getAbsolutePath());
		return ret;
	}
	
	protected static boolean isFlowElement(Node node) {
		// The node must be an element in the flowbuilder namespace with the local name Flow.
		return node.getNodeType() == Node.ELEMENT_NODE && DOMUtil.isQName(node, NSURI, E_FLOW);
	}

}
