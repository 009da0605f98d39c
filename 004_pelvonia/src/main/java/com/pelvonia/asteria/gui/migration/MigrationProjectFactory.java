package com.pelvonia.asteria.gui.migration;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.taskdefs.Mkdir;
import org.apache.tools.ant.types.FileSet;

/**
 * Migrationworkflowとtoolを作成する
 */
public abstract class MigrationProjectFactory {

  public static final String DEFAULT_TARGET = "migration";

  /** TargetName initialize */
  public final String TARGET_INIT = "init";

  /** TargetName language setup */
  public final String TARGET_LANGUAGE_SETUP = "langsetup";

  /** directory under $CONC_HOME/user's directory: conf */
  public final String CONF_DIR = "conf/";
  /** directory under $CONF_HOME/user's directory: profile */
  public final String PROFILE_DIR = "profile/";
  /** directory under $CONC_HOME/user's directory: resource */
  public final String RESOUCE_DIR = "resources/";
  /** directory under $CONC_HOME/user's directory: docs */
  public final String DOCS_DIR = "docs/";
  /** language file's directory */
  public final String I18N_DIR = "i18n";

  /** PalettDefine file */
  public final String PALETTE_DEFINE_FILE = "PaletteDefine.xconf";
  /** ConnectionDefine file */
  public final String CONNECTION_DEFINE_FILE = "ConnectionDefine.xconf";
  /** FlowDifftype menu file */
  public final String FLOWDIFF_MENU_FILE = "FlowDiffMenu.xconf";
  /** FlowMergetype menu file */
  public final String FLOWMERGE_MENU_FILE = "FlowMergeMenu.xconf";
  /** HintDefine file */
  public final String HINT_DEFINE_FILE = "HintDefine.xconf";
  /** MenuDefine file */
  public final String MENU_DEFINE_FILE = "MenuDefine.xconf";
  /** FlowBuilder File */
  public final String FLOWBUILD_XCONF_FILE = "flowbuilder.xconf";
  
  private MigrationTool _tool;
  
  public MigrationProjectFactory(MigrationTool tool){
    _tool = tool;
  }

  /** Return tool */
  public MigrationTool getTool() {
    return _tool;
  }

  /**
   * Migrationworkflowを作成し、Projectとして返す
   */
  public static Project getProject(MigrationTool tool) throws BuildException {
    // Every supported type builds a DefaultAntProjectFactory; only types 1, 2 and 3 are accepted.
    // Any other value throws IllegalStateException rather than BuildException.
    if (tool.getMigrationType() == 1) {
      return new DefaultAntProjectFactory(tool).createProject();
    } else if (tool.getMigrationType() == 2) {
      return new DefaultAntProjectFactory(tool).createLanguageProject();
    } else if (tool.getMigrationType() == 3) {
      return new DefaultAntProjectFactory(tool).createConfigCopyProject();
    } else {
      throw new IllegalStateException("Unknown migration type.");
    }
  }

  /**
   * Migrationworkflowを作成し、Projectとして返す
   */
  public abstract Project createProject() throws BuildException;

  /**
   * 言語設定ファイルマイグレーションworkflowを作成し、Projectとして返す
   */
  public abstract Project createLanguageProject() throws BuildException;

  /**
   * 設定ファイルコンバートworkflowを作成し、Projectとして返す
   */
  public abstract Project createConfigCopyProject() throws BuildException;

  /**
   * 設定ファイルを取得する
   */
  public String[] getConfigFiles() {

    // The first entry holds two patterns joined by a comma, which an Ant include string treats as
    // two patterns. Entries are therefore not one file each.
    return new String[] {
        "*.xsc,*.xmf",
        "excelbuilder.properties",
        "ui.properties",
        "xfp-convert.xsl",
        "aspdf.xconf"
    };
  }

  /**
   * ユーザディレクトリを取得する
   */
  public String[] getUserDirectories() {
    // Paths are relative to the user directory and use "/" as the separator.
    return new String[] {
        "conf",
        "lib",
        "lib/flowlib",
        "log",
        "data",
        "work",
        "backup",
        "profile"
    };
  }

  /**
   * 言語設定ファイルのディレクトリを取得する
   */
  public String[] getI18NDirectories() {
    // These are relative paths that hold language-specific files, and "/" is the separator.
    return new String[] {
        "docs",
        "conf/sdk",
        "conf/spec",
        "conf/wizard",
        "conf/sysicons",
        "resources"
    };
  }

  /**
   * 定義IDファイルを取得する
   */
  public String[] getDefinitionFiles() {
    // These are instance constants rather than static ones, so this list needs a factory instance.
    return new String[] {
        PALETTE_DEFINE_FILE,
        CONNECTION_DEFINE_FILE,
        FLOWDIFF_MENU_FILE,
        FLOWMERGE_MENU_FILE,
        HINT_DEFINE_FILE,
        MENU_DEFINE_FILE,
        FLOWBUILD_XCONF_FILE
    };
  }
  
  /**
   * DirectoryをMkdirするのToolを作成する。
   * @param project Project
   * @param mkdir Directory　末尾/付け
   * @return MkdirTool
   * @throws BuildException 
   */
  protected Mkdir createMkdir(Project project, File mkdir) throws BuildException {
    // The task is only configured here, not executed. The caller must run it or add it to a
    // target. The project must be set for the task to log through it.
    Mkdir mk = new Mkdir();
    mk.setTaskType("Mkdir");
    mk.setTaskName("Mkdir");
    mk.setDir(mkdir);
    mk.setProject(project);
    return mk;
  }
  
  /**
   * fromdir指定のファイルをtodirへコピーするのToolを作成する。
   * 重複の場合は、普通は上書き
   * @param project Project
   * @param fromdir コピー元ディレクトリ
   * @param todir コピー先ディレクトリ
   * @param includes 対象ファイル
   * @param excludes 除外ファイル
   * @return コピー先ディレクトリコピーTool
   * @throws BuildException 
   */
  protected Copy createCopy(Project project, File fromdir, File todir, String includes, String excludes)
      throws BuildException {
    // The default overwrites existing files at the destination.
    return createCopy(project, fromdir, todir, includes, excludes, true);
  }

  /**
   * fromdir指定のファイルをtodirへコピーするのToolを作成する。
   * @param project Project
   * @param fromdir コピー元ディレクトリ
   * @param todir コピー先ディレクトリ
   * @param includes 対象ファイル
   * @param excludes 除外ファイル
   * @param overwrite 重複の場合は上書きフラグ
   * @return コピー先ディレクトリコピーTool
   * @throws BuildException 
   */
  protected Copy createCopy(Project project, File fromdir, File todir, String includes, String excludes, boolean overwrite)
      throws BuildException {
    // Both directories are required. Includes and excludes may each be null or empty.
    if (fromdir == null || todir == null) {
      throw new IllegalArgumentException("File is null !!");
    }

    Copy copy = new Copy();
    copy.setTaskType("Copy");
    copy.setTaskName("Copy");
    copy.setTodir(todir);
    copy.setOverwrite(overwrite);

    // A fileset is made only when includes or excludes are given. With neither, no fileset is
    // added and the task has no source to copy from.
    FileSet fileset = null;
    if (includes != null && !includes.isEmpty()) {
        fileset = new FileSet();
        fileset.setDir(fromdir);
        fileset.setIncludes(includes);
    }
    // With excludes only, the fileset has no include pattern, so it takes everything under fromdir
    // except the excluded files.
    if (excludes != null && !excludes.isEmpty()) {
        if (fileset == null) {
            fileset = new FileSet();
            fileset.setDir(fromdir);
        }
        fileset.setExcludes(excludes);
    }
    if (fileset != null) {
        copy.addFileset(fileset);
    }
    copy.setProject(project);
    return copy;
  }

  /**
   * fromファイルをtofileへコピーするのToolを作成する。
   * 重複の場合は、普通は上書き
   * @param project Project
   * @param from コピー元ファイル
   * @param to コピー先ファイル
   * @return コピー先ファイルコピーTool
   */
  protected Copy createCopyFile(Project project, File from, File to) {
    // The default overwrites an existing destination file.
    return createCopyFile(project, from, to, true);
  }

  /**
   * fromファイルをtofileへコピーするのToolを作成する。
   * @param project Project
   * @param from コピー元ファイル
   * @param to コピー先ファイル
   * @param overwrite 重複の場合は上書きフラグ
   * @return コピー先ファイルコピーTool
   */
  protected Copy createCopyFile(Project project, File from, File to, boolean overwrite) {
    // Unlike createCopy, from and to are not checked for null here.
    Copy cp = new Copy();
    cp.setTaskType("Copy");
    cp.setTaskName("Copy");
    cp.setFile(from);
    cp.setTofile(to);
    cp.setOverwrite(overwrite);
    cp.setProject(project);
    return cp;
  }

  /**
   * fromdirをtodirへコピーするのToolを作成する。
   * 重複の場合は、普通は上書き
   * @param project Project
   * @param from コピー元ディレクトリ
   * @param to コピー先ディレクトリ
   * @return コピー先ディレクトリコピーtool
   */
  protected Copy createCopyDir(Project project, File from, File to) {
    // The default overwrites existing files at the destination.
    return createCopyDir(project, from, to, true);
  }

  /**
   * fromdirをtodirへコピーするのToolを作成する。
   * @param project Project
   * @param from コピー元ディレクトリ
   * @param to コピー先ディレクトリ
   * @param overwrite 重複の場合は上書きフラグ
   * @return コピー先ディレクトリコピーtool
   */
  protected Copy createCopyDir(Project project, File from, File to, boolean overwrite) {
    Copy cp = new Copy();
    cp.setTaskType("Copy");
    cp.setTaskName("Copy");
    cp.setTodir(to);
    cp.setOverwrite(overwrite);
    FileSet fileset = new FileSet();
    fileset.setDir(from);
    fileset.setIncludes("**/*");
    cp.addFileset(fileset);
    cp.setProject(project);
    return cp;
  }

  /**
   * fileを削除のToolを作成する。
   * @param project Project
   * @param file 削除するファイル
   * @return 削除Tool
   */
  protected Delete createDelete(Project project, File file) {
    Delete del = new Delete();
    del.setTaskType("Delete");
    del.setTaskName("Delete");
    // Given as a directory, Ant deletes the directory together with everything inside it.
    del.setDir(file);
    del.setProject(project);
    return del;
  }

  /**
   * fileを削除のToolを作成する。
   * @param project Project
   * @param file 削除するファイル
   * @return 削除Tool
   */
  protected Delete createDeleteFile(Project project, File file) {
    Delete del = new Delete();
    del.setTaskType("Delete");
    del.setTaskName("Delete");
    // Only this single file is removed. Use createDelete for a directory.
    del.setFile(file);
    del.setProject(project);
    return del;
  }
}
