/*
 * Keeps one compiled ExternalVariables per definition file and hands the same shared instance to
 * every caller. A definition is recompiled when its file's timestamp no longer matches the cached
 * one, and its application data file is reloaded when that file is newer than the last load or
 * save. Requested paths are resolved under the user's canonical home directory and must stay
 * inside it. checkStatus scans every .xfp project under that home for an External element pointing
 * at a given definition and grades each match 0, 1 or 2 against the current definition.
 */
package com.pelvonia.asteria.flowengine2.exvar;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.CompileInfo;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.DirectoryScanner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A manager class of the external variables definition. This class stores
 * all definition data of a external variables.
 */
public class ExternalVariablesManager {

 private static final String E_EXTERNAL = "External";
 private static final String A_NAME = "name";
 private static final String A_FILEPATH = "filepath";

 /**
  * Shared logger; ExternalVariables.loadDataFile and ExternalVariablesCompiler also write their
  * errors through it.
  */
 public static final Logger log = new Logger ("com.pelvonia.asteria.flow.ExternalVariables", CompileInfo.getInstance ());

 // Implements a map. the key is the definition file of the ExternalVariables,
 // and the value is ExternalVariables and the file timestamp.
 private Map<File, Info> _map = new HashMap<File, Info> ();

 /**
  * Gets an ExternalVariables by the variables name.
  *
  * @param		user - user information
  * @param 		dir - a directory of current definition(relative path), or null.
  * @param		filepath - a location path of external variables.
  * @return		external variables instance.
  */
 public ExternalVariables getVariables (User user, String dir, String filepath) throws IOException, CompileException {
  // Resolves a file of external variables definition.
  String baseDir = user.getCanonicalHomeDirectory ();
  // A null result means neither candidate path exists inside the home directory.
  File file = getTargetFile (baseDir, dir, filepath);
  if (file == null) {
   throw new FileNotFoundException (filepath);
  }

  // Compiles a definition.
  Info info;
  // The lock keeps lookup, timestamp check and compile atomic, so concurrent callers never compile
  // the same file twice. Any timestamp difference, older as well as newer, discards the cached
  // entry.
  synchronized (this) {
   info = _map.get (file);
   if (info != null && info.defTimestamp != file.lastModified ()) {
    info = null;
   }
   if (info == null) {
    info = new Info (new ExternalVariablesCompiler ().compile (file));
    info.defTimestamp = file.lastModified ();
    _map.put (file, info);
   }
  }

  ExternalVariables ret = info.exvar;
  // Runs outside the manager lock; both calls synchronize on the application variable list. The
  // compiler already loaded the data file once when it compiled, so this only picks up later
  // external edits.
  if (ret.isDataFileModified ()) {
   ret.loadDataFile ();
  }

  return ret;
 }

 /**
  * 指定された定義ファイルの拡張域定義を取得します。
  *
  * @param	file	定義ファイルのFileインスタンス。
  * @return		拡張域定義のインスタンス。
  */
 public ExternalVariables getVariables (File file) {
  Info info;
  synchronized (this) {
   // Only reads the cache and never compiles, so it returns null for a file not yet loaded through
   // the user-based overload.
   info = _map.get (file);
  }
  return (info == null) ? null : info.exvar;
 }

 private File getTargetFile (String baseDir, String dir, String filepath) {
  // Example: dir "proj/sub" and filepath "vars.xml" try home/proj/sub/vars.xml first, then fall
  // back to home/vars.xml.
  if (dir !=null && dir.length() > 0) {
   File f = new File (baseDir, dir + File.separator + filepath);
   if (f.exists () && isInsideBase (baseDir, f)) {
    return f;
   }
  }

  File f = new File (baseDir, filepath);
  if (f.exists () && isInsideBase (baseDir, f)) {
   return f;
  }

  return null;
 }

 private static boolean isInsideBase (String baseDir, File f) {
  try {
   String base = new File (baseDir).getCanonicalPath ();
   String path = f.getCanonicalPath ();
   // The trailing separator stops a sibling such as "/home/ab" from passing as inside base
   // "/home/a". The base directory itself is also accepted.
   String prefix = base.endsWith (File.separator) ? base : base + File.separator;
   return path.equals (base) || path.startsWith (prefix);
  }
  catch (IOException e) {
   // A path that cannot be canonicalized is treated as outside the base and rejected.
   return false;
  }
 }

 /**
  * ユーザのホームディレクトリ上の全定義ファイルを走査し、拡張域定義の状態を調査します。
  *
  * @param filepath 拡張域定義のファイル位置です。
  */
 public List<ExternalVariablesStatus> checkStatus (User user, String filepath) throws IOException, CompileException {

  // filepathにて指定された対象ファイルの拡張域定義をコンパイルします。
  // 対象ファイルの拡張域定義の存在確認も兼ねています。
  ExternalVariables exvar = getVariables (user, null, filepath);

  // ExternalDefinitionへの参照について全プロジェクトをスキャンします。
  File baseDir = new File (user.getCanonicalHomeDirectory ());
  DirectoryScanner ds = new DirectoryScanner ();
  ds.setBasedir (baseDir);
  ds.setIncludes (new String[] { "**/*.xfp" });
  ds.scan ();

  // 個々のプロジェクトの拡張域定義について
  // 指定された拡張域定義にて作成された定義と同一かどうかを確認します。
  DOMUtil dom = DOMUtil.newInstance ();
  List<ExternalVariablesStatus> ret = new ArrayList<ExternalVariablesStatus> ();
  String[] files = ds.getIncludedFiles ();
  for (int i = 0; i < files.length; i++) {
   try {
    // A project that fails to parse is logged and skipped; a CompileException from its External
    // element aborts the whole scan.
    ExternalVariablesStatus status = processCheckStatus (user, files[i], dom.parse (new File (baseDir, files[i])), exvar);
    if (status != null) {
     ret.add (status);
    }
   }
   catch (ProcessorException e) {
    log.error (e);
   }
  }

  return ret;
 }

 /**
  * 個々のプロジェクト上の拡張域定義が対象拡張域定義を参照しているかどうかを確認します。
  *
  * @param user		ユーザ情報です。
  * @param filepath	現在チェックしているプロジェクトのファイル位置です。
  * @param doc		現在チェックしているプロジェクトの定義データです。
  * @param exvar		対象の拡張域定義です。
  * @return		ExternalVariablesStatusのインスタンス。または、null。
  */
 private ExternalVariablesStatus processCheckStatus (User user, String filepath, Document doc, ExternalVariables exvar) throws CompileException {
  // Only direct children of the project root are examined, and the first External element that
  // targets the definition decides the result.
  for (Node node = doc.getDocumentElement().getFirstChild (); node != null; node = node.getNextSibling ()) {
   if (DOMUtil.isQName (node, "http://www.pelvonia.com/asteria/flowengine", E_EXTERNAL)) {
    Element elExternal = (Element) node;
    if (isTargetExternalElement (elExternal, user, filepath, exvar)) {
     String project = doc.getDocumentElement().getAttribute (A_NAME);
     ExternalVariables exvar2 = new ExternalVariablesCompiler ().compile (elExternal);
     int status = compare (exvar, exvar2);
     return new ExternalVariablesStatus (filepath, project, status);
    }
   }
  }

  return null;
 }

 private static boolean isTargetExternalElement (Element elExternal, User user, String filepath, ExternalVariables exvar) {
  try {
   String filepath2 = elExternal.getAttribute (A_FILEPATH);

   // プロジェクト相対で解決
   String dir = getDirectory (filepath);
   if (dir != null) {
    // Matches with File.equals, which compares pathnames as written, so the path built here must
    // have the same form as the one getTargetFile produced.
    File f = new File (user.getCanonicalHomeDirectory (), dir + "/" + filepath2);
    if (f.equals (exvar.getFile ())) {
     return true;
    }
   }

   // ホーム直下で解決
   {
    File f = new File (user.getCanonicalHomeDirectory (), filepath2);
    if (f.equals (exvar.getFile ())) {
     return true;
    }
   }

   return false;
  }
  catch (IOException e) {
   e.printStackTrace ();
   throw new IllegalStateException ();
  }
 }

 private static String getDirectory (String filepath) {
  // Backslashes are normalized first, so "proj\\main.xfp" gives "proj". A path with no separator
  // gives null, and only the home-level match is tried.
  filepath = filepath.replace ('\\', '/');
  int idx = filepath.lastIndexOf ('/');
  if (idx == -1) {
   return null;
  }
  return filepath.substring (0, idx);
 }

 /**
  * Returns 0 when compare finds identical names and types, 1 when
  * ExternalVariablesUtil.isExecutable accepts the copy, and 2 otherwise.
  */
 private static int compare (ExternalVariables origin, ExternalVariables copy) {
  // 拡張域定義は同一です。
  if (origin.compare (copy)) {
   return 0;
  }

  // 互換性があるかどうかです
  if (ExternalVariablesUtil.isExecutable (origin, copy)) {
   return 1;
  }

  // 拡張域定義は同一ではなく互換性もとれません
  return 2;
 }
 
 
 private static class Info {
  public ExternalVariables exvar;
  /**
   * Set by the caller right after construction, from the definition file's lastModified.
   */
  public long defTimestamp;
  
  public Info (ExternalVariables exvar) {
   this.exvar = exvar;
  }
 }

}
