/*
 * Rewrites the Java executable path, and for some files the install folder, inside an
 * installation's launcher and configuration files. One of the `initialize` overloads must run
 * first: it checks the java path and install folder and stores them in the two fields that every
 * inner class reads. `process` then visits boot/bin, server/bin and the first `Uninstall_` folder.
 * Each file there is handled by a `ReplaceFile` subclass that names its target and maps one line
 * to a replacement, or to null to keep the line.
 */
package com.pelvonia.asteria.mc2.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * 지정된 java.exe 경로로 변경 Utility 클래스
 */
public class JavaPathChanger {

	/**
	 * Holds the path with forward slashes only. It is set only after the file name and existence
	 * checks pass.
	 */
	private String _javaExePath;
	private String _installDirPath;

	/**
	 * 초기화 (현재 설치된 Asteria bootstrap.properties에서 java.path 참조)
	 * @throws IOException
	 */
	public void initialize() throws IOException {
		// boot is the one beside the install folder, as BootstrapProperties finds it, whatever the
		// working folder; the folder that holds it is taken as the install root.
		File bootDir = BootstrapProperties.getBootDir().getCanonicalFile();
		// The install root is the parent of the boot folder, so a boot folder at /opt/app/boot
		// gives /opt/app.
		File installDir = bootDir.getParentFile();

		BootstrapProperties props = new BootstrapProperties(bootDir);
		initialize(props.getJavaPath(), installDir.getCanonicalPath());
	}

	/**
	 * 초기화
	 * @param javaExePath
	 * @param installDir
	 */
	public void initialize(String javaExePath, String installDir) {
		// java.exe 경로 검증
		javaExePath = JvmDllSearcher.normalizePath(javaExePath);
		// Backslashes were already turned into '/', so `C:\jdk\bin\java.exe` splits at the slash
		// before `java.exe`. A bare `java` with no folder has no slash and is rejected.
		int index = javaExePath.lastIndexOf('/');

		if (index == -1) {
			throw new IllegalArgumentException("Invalid java path : " + javaExePath);
		}

		String javaExe = javaExePath.substring(index + 1);

		// The comparison ignores case, so `JAVA.EXE` passes while `javaw.exe` is rejected.
		if (!(javaExe.equalsIgnoreCase("java.exe") || javaExe.equalsIgnoreCase("java"))) {
			throw new IllegalArgumentException("Invalid java path : " + javaExePath);
		}

		// 지정된 java 존재 여부
		File javaExeFile = new File(javaExePath);

		if (!javaExeFile.exists()) {
			throw new IllegalArgumentException("Java command not found : " + javaExePath);
		}

		// This is stored before the install folder is checked, so a failure on the next check
		// leaves the new java path set beside the old install path.
		_javaExePath = javaExePath;

		// Asteria 설치 folder
		if (!new File(installDir).exists()) {
			throw new IllegalArgumentException("Install folder not found : " + installDir);
		}

		_installDirPath = JvmDllSearcher.normalizePath(installDir);
	}

	/**
	 * 설정 변경 처리
	 * @throws IOException
	 */
	public void process() throws IOException {
		// Needs a successful `initialize` first; while `_installDirPath` is still null,
		// `Paths.get` fails. Files already rewritten stay changed if a later step throws.
		processBootBinDir();
		processServerBinDir();
		processUninstallDir();
	}

	/** boot/bin folder 처리  */
	private void processBootBinDir() throws IOException {
		Path bootBinDirPath = Paths.get(_installDirPath, "boot", "bin");
		// A missing folder is skipped silently rather than treated as an error.
		if (!Files.exists(bootBinDirPath))
			return;

		new ReplaceAsenv(bootBinDirPath).replace();
		new ReplaceAsjsConf(bootBinDirPath).replace();
		new ReplaceBootstrapProperties(bootBinDirPath).replace();
		new ReplaceFlowsvcLax(bootBinDirPath).replace();
		new ReplaceFsstopLax(bootBinDirPath).replace();
	}

	/** server/bin folder 처리 */
	private void processServerBinDir() throws IOException {
		Path serverBinDirPath = Paths.get(_installDirPath, "server", "bin");
		if (!Files.exists(serverBinDirPath))
			return;

		new ReplaceFlowctrlBat(serverBinDirPath).replace();
		new ReplaceFsctrlLax(serverBinDirPath).replace();
		new ReplaceFsmonLax(serverBinDirPath).replace();
		new ReplaceHsqldbutilLax(serverBinDirPath).replace();
	}

	/** Uninstall folder 처리 */
	private void processUninstallDir() throws IOException {

		// Depth 1 also tests the start folder itself. If several `Uninstall_` entries match, the
		// one taken depends on the order of the folder listing.
		try (Stream<Path> paths = Files.find(Paths.get(_installDirPath), 1,
				(path, attrs) -> path.getFileName().toString().startsWith("Uninstall_") )) {

			Optional<Path> uninstallDir = paths.findFirst();

			if (uninstallDir.isPresent()) {

				// Only the first `.lax` file found in that folder is rewritten.
				try (Stream<Path> filePaths = Files.find(uninstallDir.get(), 1,
						(path, attrs) -> path.getFileName().toString().endsWith(".lax") ) ) {

					Optional<Path> uninstallLaxFile = filePaths.findFirst();

					if (uninstallLaxFile.isPresent()) {
						new ReplaceUninstallLax(uninstallLaxFile.get()).replace();
					}
				}
			}
		}
	}


	/** 파일 수정 추상 클래스 */
	abstract class ReplaceFile {
		Path _base;

		ReplaceFile(Path base) {
			_base = base;
		}

		abstract Path getTargetPath();
		abstract String replaceLine(String line);

		/** 파일 수정 */
		void replace() throws IOException {
			// Every target file is optional; an absent one is left absent.
			if (!Files.exists(getTargetPath()))
				return;

			// The file is decoded as UTF-8, so bytes that are not valid UTF-8 make this throw
			// before anything is written. `Files.write` joins lines with the platform line
			// separator.
			List<String> lines = Files.readAllLines(getTargetPath(), StandardCharsets.UTF_8);

			int n = lines.size();

			for (int i = 0; i < n; i++) {
				String text = lines.get(i);

				// Empty lines are never passed to `replaceLine`, so subclasses can assume at least
				// one character.
				if (text.length() == 0) {
					continue;
				}

				// A null result keeps the original line.
				text = replaceLine(text);
				if (text != null) {
					lines.set(i, text);
				}
			}

			Files.write(getTargetPath(), lines, StandardCharsets.UTF_8);
		}
	}


	/** asenv 수정 (bin/asenv) */
	class ReplaceAsenv extends ReplaceFile {
		public ReplaceAsenv(Path base) {
			super(base);
		}

		@Override
		Path getTargetPath() {
			return _base.resolve("asenv");
		}

		@Override
		String replaceLine(String line) {
			String ret = null;

			if (line.startsWith("JAVAPATH=")) {
				ret = "JAVAPATH=" + _javaExePath;
			}

			return ret;
		}
	}


	/** asjs.conf 수정 (bin/asjs.conf) */
	class ReplaceAsjsConf extends ReplaceFile {
		/**
		 * Per-instance flag, so only the first `end.args=` line is rewritten and any later ones
		 * are kept as they are.
		 */
		private boolean _doneEndArgs = false;

		public ReplaceAsjsConf(Path base) {
			super(base);
		}

		@Override
		Path getTargetPath() {
			return _base.resolve("asjs.conf");
		}

		@Override
		String replaceLine(String line) {
			String ret = null;

			if (line.startsWith("jvm.path=")) {
				String dll = null;

				try {
					// `replaceLine` cannot throw checked exceptions, so the failure is wrapped. It
					// leaves `replace()` before `Files.write`, and asjs.conf is then left
					// unchanged.
					dll = new JvmDllSearcher(_javaExePath).search();
				} catch (FileNotFoundException e) {
					throw new UncheckedIOException(e);
				}

				ret = "jvm.path=" + dll;
			}
			else if (line.startsWith("start.args=")) {
				ret = "start.args=" + _javaExePath;
			}
			else if (line.startsWith("end.args=") && !_doneEndArgs ) {
				ret = "end.args=" + _javaExePath;
				_doneEndArgs = true;
			}

			return ret;
		}
	}


	/** bootstrap.properties 수정 (bin/bootstrap.properties) */
	class ReplaceBootstrapProperties extends ReplaceFile {
		public ReplaceBootstrapProperties(Path base) {
			super(base);
		}

		@Override
		Path getTargetPath() {
			return _base.resolve("bootstrap.properties");
		}

		@Override
		String replaceLine(String line) {
			String ret = null;

			if (line.startsWith("java.path=")) {
				ret = "java.path=" + _javaExePath;
			}

			return ret;
		}
	}


	/** lax파일 수정 추상 클래스 */
	abstract class ReplaceLax extends ReplaceFile {
		public ReplaceLax(Path base) {
			super(base);
		}

		/** lax.nl.current.vm 변경 및 기타 추상 methods 의 결과 */
		@Override
		String replaceLine(String line) {
			String ret = null;

			// This rule is shared by every `.lax` target; subclasses add their keys only when this
			// returns null.
			if (line.startsWith("lax.nl.current.vm=")) {
				ret = "lax.nl.current.vm=" + _javaExePath;
			}

			return ret;
		}
	}

	/** server/bin의 lax 파일 수정 추상 클래스 */
	abstract class ReplaceServerBinLax extends ReplaceLax {
		public ReplaceServerBinLax(Path base) {
			super(base);
		}

		/** lax.dir 변경 및 기타 추상 methods 의 결과 */
		@Override
		String replaceLine(String line) {
			String ret = super.replaceLine(line);

			if (ret != null)
				return ret;

			if (line.startsWith("lax.dir=")) {
				// For install path `C:/app` this gives `lax.dir=C:/app/server/bin/`, with the
				// trailing slash.
				ret = "lax.dir=" + _installDirPath + "/server/bin/";
			}
			else if (line.startsWith("lax.root.install.dir=")) {
				ret = "lax.root.install.dir=" + _installDirPath;
			}

			return ret;
		}
	}


	/** flowsvc.lax 수정 (boot/bin/flowsvc.lax) */
	class ReplaceFlowsvcLax extends ReplaceLax {
		public ReplaceFlowsvcLax(Path base) {
			super(base);
		}

		@Override
		Path getTargetPath() {
			return _base.resolve("flowsvc.lax");
		}
	}


	/** fsstop.lax 수정 (boot/bin/fsstop.lax) */
	class ReplaceFsstopLax extends ReplaceLax {
		public ReplaceFsstopLax(Path base) {
			super(base);
		}

		@Override
		Path getTargetPath() {
			return _base.resolve("fsstop.lax");
		}
	}


	/** flow-ctrl.bat 수정 (server/bin/flow-ctrl.bat) */
	class ReplaceFlowctrlBat extends ReplaceFile {
		public ReplaceFlowctrlBat(Path base) {
			super(base);
		}

		@Override
		Path getTargetPath() {
			return _base.resolve("flow-ctrl.bat");
		}

		@Override
		String replaceLine(String line) {
			String ret = null;

			// The test is `> 0`, so a line that begins with this text is not matched.
			if (line.indexOf("asteria.data.home") > 0) {
				// The greedy pattern spans from the first quote to the last `" -Xmx`. For example,
				// `"C:/old/java.exe" -Xmx512m -Dasteria.data.home=x` becomes `"<new path>"
				// -Xmx512m -Dasteria.data.home=x`. A line without `" -Xmx` is returned unchanged.
				ret = line.replaceFirst("\".*\" -Xmx" , "\"" + _javaExePath + "\" -Xmx");
			}

			return ret;
		}
	}


	/** fsctrl.lax 수정 (server/bin/fsctrl.lax) */
	class ReplaceFsctrlLax extends ReplaceServerBinLax {
		public ReplaceFsctrlLax(Path base) {
			super(base);
		}

		@Override
		Path getTargetPath() {
			return _base.resolve("fsctrl.lax");
		}
	}


	/** fsmon.lax 수정 (server/bin/fsmon.lax) */
	class ReplaceFsmonLax extends ReplaceServerBinLax {
		public ReplaceFsmonLax(Path base) {
			super(base);
		}

		@Override
		Path getTargetPath() {
			return _base.resolve("fsmon.lax");
		}
	}


	/** hsqldbutil.lax 수정 (server/bin/hsqldbutil.lax) */
	class ReplaceHsqldbutilLax extends ReplaceServerBinLax {
		public ReplaceHsqldbutilLax(Path base) {
			super(base);
		}

		@Override
		Path getTargetPath() {
			return _base.resolve("hsqldbutil.lax");
		}
	}


	/** Uninstall*.lax 수정 */
	class ReplaceUninstallLax extends ReplaceLax {
		public ReplaceUninstallLax(Path base) {
			super(base);
		}

		@Override
		Path getTargetPath() {
			// `_base` here is the `.lax` file itself, not a folder.
			return _base;
		}
	}


}
