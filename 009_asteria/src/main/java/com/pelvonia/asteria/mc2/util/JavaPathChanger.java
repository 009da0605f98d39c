/*
 * Rewrites the Java executable path, and in some files the install folder path, inside launch and
 * configuration files of an installation. initialize must run first: it checks the Java path and
 * install folder and stores them in the two fields every inner replacer reads. process then visits
 * boot/bin, server/bin and the first Uninstall_ folder, where each ReplaceFile subclass reads its
 * target, rewrites matching lines and writes the file back. A folder or file that does not exist
 * is skipped without error.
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

public class JavaPathChanger {

  private String _javaExePath;
  private String _installDirPath;

  public void initialize() throws IOException { 
    // Takes the working directory's parent as the install folder, so the working directory must be
    // a direct subfolder of it; for example, /opt/as/boot gives /opt/as.
    String currentDirPath = new File(".").getCanonicalPath();

    File installDir = new File(currentDirPath).getParentFile();
    File bootDir = new File(installDir, "boot");

    // bootstrap.propertiesからjava.pathを取得する
    BootstrapProperties props = new BootstrapProperties(bootDir);

    // An absent java.path key gives an empty string, which is passed on to the same checks as any
    // other value.
    initialize(props.getJavaPath(), installDir.getCanonicalPath());
  }

  public void initialize(String javaExePath, String installDir) {
    javaExePath = JvmDllSearcher.normalizePath(javaExePath);

    // javaExePathの妥当性を判定する.
    int index = javaExePath.lastIndexOf('/');
    if (index == -1) {
      throw new IllegalArgumentException("Invalid java path : " + javaExePath);
    }

    String javaExe = javaExePath.substring(index + 1);
    if (!javaExe.equalsIgnoreCase("java.exe") && !javaExe.equalsIgnoreCase("java")) {
      throw new IllegalArgumentException("Invalid java path : " + javaExePath);
    }

    File javaExeFile = new File(javaExePath);
    if (!javaExeFile.exists()) {
      throw new IllegalArgumentException("Java command not found : " + javaExePath);
    }
    // Stored before the install folder check, so a failing install folder still leaves this field
    // set.
    _javaExePath = javaExePath;

    // installDirの妥当性を判定する.
    if (!new File(installDir).exists()) {
      throw new IllegalArgumentException("Install folder not found : " + installDir);
    }
    _installDirPath = JvmDllSearcher.normalizePath(installDir);
  }

  /**
   * Needs a successful initialize first; an IOException in one step stops the run, leaving the
   * files of later steps untouched.
   */
  public void process() throws IOException {
    // bootのファイルを更新
    processBootBinDir();

    // serverのファイルを更新
    processServerBinDir();

    // uninstallのファイルを更新
    processUninstallDir();
  }

  private void processBootBinDir() throws IOException {
    Path bootBinDirPath = Paths.get(_installDirPath, "boot", "bin");
    if (!Files.exists(bootBinDirPath)) {
      return;
    }

    new ReplaceAsenv(bootBinDirPath).replace();
    new ReplaceAsjsConf(bootBinDirPath).replace();
    new ReplaceBootstrapProperties(bootBinDirPath).replace();
    new ReplaceFlowsvcLax(bootBinDirPath).replace();
    new ReplaceFsstopLax(bootBinDirPath).replace();
  }

  private void processServerBinDir() throws IOException {
    Path serverBinDirPath = Paths.get(_installDirPath, "server", "bin");
    if (!Files.exists(serverBinDirPath)) {
      return;
    }

    new ReplaceFlowctrlBat(serverBinDirPath).replace();
    new ReplaceFsctrlLax(serverBinDirPath).replace();
    new ReplaceFsmonLax(serverBinDirPath).replace();
    new ReplaceHsqldbutilLax(serverBinDirPath).replace();
  }

  private void processUninstallDir() throws IOException {
    // インストールフォルダ直下で"Uninstall_"で始まるものを探す
    try (Stream<Path> paths = Files.find(Paths.get(_installDirPath), 1, (p, attr) //
    -> p.getFileName().toString().startsWith("Uninstall_"))) {
      Optional<Path> uninstallDir = paths.findFirst();
      if (!uninstallDir.isPresent()) {
        return;
      }
      try (
          // uninstallディレクトリ内の"***.lax"を探す
          Stream<Path> filePaths = Files.find(uninstallDir.get(), 1, (p, attr) //
          -> p.getFileName().toString().endsWith(".lax"))) {
        Optional<Path> uninstallLaxFile = filePaths.findFirst();
        if (uninstallLaxFile.isPresent()) {
          new ReplaceUninstallLax(uninstallLaxFile.get()).replace();
        }
      }
    }
  }

  /**
   * targetPathの行毎に処理する.
   */
  abstract class ReplaceFile {
    Path _base;

    ReplaceFile(Path base) {
      _base = base;
    }

    abstract Path getTargetPath();

    /**
     * 行毎の処理.
     * @param line 行テキスト
     * @return 行毎に処理し、結果を格納した文字列。返却した文字列を置き換え後の文字列とする。
     * nullを返却する場合，置き換えを行わない
     */
    abstract String replaceLine(String line);

    /**
     * 行取得 → 置き換え → 上書き という一連の処理
     * @throws IOException 
     */
    void replace() throws IOException {
      // getTargetPath is called again for each use, so a subclass must return the same path every
      // time.
      if (!Files.exists(getTargetPath())) {
        return;
      }

      List<String> lines = Files.readAllLines(getTargetPath(), StandardCharsets.UTF_8);

      int n = lines.size();
      for (int i = 0; i < n; i++) {
        String text = lines.get(i);
        // Empty lines never reach replaceLine and are written back as they were.
        if (text.length() != 0) {
          text = replaceLine(text);
          if (text != null) {
            lines.set(i, text);
          }
        }
      }

      // Writes all lines back even when none changed, ending each with the platform line
      // separator, so original line endings may change.
      Files.write(getTargetPath(), lines, StandardCharsets.UTF_8);
    }
  }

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

  class ReplaceAsjsConf extends ReplaceFile {
    /**
     * Per-instance flag; each processBootBinDir call builds a new ReplaceAsjsConf, so every run
     * again replaces only the first end.args line.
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
          // Runs for each jvm.path line; if the search fails, the unchecked wrapper leaves
          // replace() before Files.write, so asjs.conf keeps its old contents.
          dll = new JvmDllSearcher(_javaExePath).search();
        } catch (FileNotFoundException e) {
          throw new UncheckedIOException(e);
        }
        ret = "jvm.path=" + dll;
      } else if (line.startsWith("start.args=")) {
        ret = "start.args=" + _javaExePath;
      } else if (line.startsWith("end.args=")) {
        // 最初に出現した行のみ置き換える
        if (!_doneEndArgs) {
          ret = "end.args=" + _javaExePath;
          _doneEndArgs = true;
        }
      }
      return ret;
    }
  }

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
      String ret=null;
      if (line.startsWith("java.path=")) {
        ret = "java.path=" + _javaExePath;
      }
      return ret;
    }
  }

  abstract class ReplaceLax extends ReplaceFile {
    public ReplaceLax(Path base) {
      super(base);
    }

    @Override
    String replaceLine(String line) {
      String ret=null;
      // The whole value is replaced: lax.nl.current.vm=C:/old/java.exe becomes the key followed by
      // the new Java path, and the rest of the old line is dropped.
      if (line.startsWith("lax.nl.current.vm=")) {
        ret = "lax.nl.current.vm=" + _javaExePath;
      }
      return ret;
    }
  }
  abstract class ReplaceServerBinLax extends ReplaceLax {
    public ReplaceServerBinLax(Path base) {
      super(base);
    }

    @Override
    String replaceLine(String line) {
      // The Java path rule of ReplaceLax comes first; only lines it leaves alone are checked for
      // the install folder keys.
      String ret = super.replaceLine(line);
      if (ret != null) {
        return ret;
      }

      if (line.startsWith("lax.dir=")) {
        // With install folder /opt/as this gives lax.dir=/opt/as/server/bin/, including the
        // trailing slash.
        ret = "lax.dir=" + _installDirPath + "/server/bin/";
      } else if (line.startsWith("lax.root.install.dir=")) {
        ret = "lax.root.install.dir=" + _installDirPath;
      }
      return ret;
    }
  }

  class ReplaceFlowsvcLax extends ReplaceLax {
    public ReplaceFlowsvcLax(Path base) {
      super(base);
    }

    @Override
    Path getTargetPath() {
      return _base.resolve("flowsvc.lax");
    }
  }

  class ReplaceFsstopLax extends ReplaceLax {
    public ReplaceFsstopLax(Path base) {
      super(base);
    }

    @Override
    Path getTargetPath() {
      return _base.resolve("fsstop.lax");
    }
  }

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
      // indexOf > 0 matches only when the text occurs after the first character, so a line
      // starting with it is not changed.
      if (line.indexOf("asteria.data.home") > 0) {
        // The greedy .* spans from the first quote to the last quote followed by a space and -Xmx:
        // "C:/old/bin/java.exe" -Xmx512m becomes the new path in quotes followed by -Xmx512m; a
        // line without that pattern comes back unchanged.
        ret = line.replaceFirst("\".*\" -Xmx", "\"" + _javaExePath + "\" -Xmx");
      }
      return ret;
    }
  }

  class ReplaceFsctrlLax extends ReplaceServerBinLax {
    public ReplaceFsctrlLax(Path base) {
      super(base);
    }

    @Override
    Path getTargetPath() {
      return _base.resolve("fsctrl.lax");
    }
  }

  class ReplaceFsmonLax extends ReplaceServerBinLax {
    public ReplaceFsmonLax(Path base) {
      super(base);
    }

    @Override
    Path getTargetPath() {
      return _base.resolve("fsmon.lax");
    }
  }

  class ReplaceHsqldbutilLax extends ReplaceServerBinLax {
    public ReplaceHsqldbutilLax(Path base) {
      super(base);
    }

    @Override
    Path getTargetPath() {
      return _base.resolve("hsqldbutil.lax");
    }
  }

  class ReplaceUninstallLax extends ReplaceLax {
    public ReplaceUninstallLax(Path base) {
      super(base);
    }

    @Override
    Path getTargetPath() {
      // Built with the .lax file itself rather than a folder, so the path is used as given.
      return _base;
    }
  }
}
