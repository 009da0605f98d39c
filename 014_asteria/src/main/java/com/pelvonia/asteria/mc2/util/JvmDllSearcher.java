package com.pelvonia.asteria.mc2.util;

import java.io.File;
import java.io.FileNotFoundException;

public class JvmDllSearcher {

	private String _javaExePath;

	/** 생성자 */
	public JvmDllSearcher(String javaExePath) {
		_javaExePath = normalizePath(javaExePath);
	}

	/**
	 * jvm.dll 을 찾음
	 *  - jdk folder 먼저 검색
	 *  - jdk에서 찾지 못하면 jre 검색
	 *
	 * @return jvm.dll 파일 full path
	 * @throws FileNotFoundException
	 */
	public String search() throws FileNotFoundException {
		// basePath is java's own folder, e.g. C:/jdk/bin for C:/jdk/bin/java.exe, and is searched
		// first.
		int index = _javaExePath.lastIndexOf('/');
		String basePath = _javaExePath.substring(0, index);

		String jvmPath = basePath + "/server/jvm.dll";
		if (new File(jvmPath).exists())
			return jvmPath;

		File jdkDir = new File(basePath).getParentFile();
		File jreDir = new File(jdkDir, "jre");

		// Only the jre folder's existence is checked, not the jvm.dll inside it.
		if (jreDir.exists()) {
			return normalizePath(jreDir.getAbsolutePath() + "/bin/server/jvm.dll");
		}
		else {
			throw new FileNotFoundException("Not found jvm.dll");
		}
	}

	public static String normalizePath(String path) {
		return path.replace('\\', '/');
	}
}
