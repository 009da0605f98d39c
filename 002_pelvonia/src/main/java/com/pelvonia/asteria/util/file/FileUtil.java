/*
 * Static file helpers: separator conversion, whole-file reads and writes in chunks, copying, an
 * update that swaps in a new file and keeps a .bak of the old one, relative paths, recursive
 * deletion and wildcard listing through Ant's DirectoryScanner. readFile, writeFile and copy all
 * take their chunk size from the public, mutable TRANSFER_SIZE. Matching is case-sensitive on
 * systems whose separator is '/'.
 */
package com.pelvonia.asteria.util.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * ファイル処理関連ユーティリティ。
 */
public class FileUtil {
  /** ファイル読み込みの分割サイズ。 */
  public static int TRANSFER_SIZE = 100*1024;
  /** UNIXのパスセパレータ */
  private static final char UNIX_PATH_SEPARATOR = '/';
  /** ファイルシステムに依存した、ワイルドカードのマッチングケース */
  private static final boolean FILESYSTEM_CASE_SENSITIVE = (File.separatorChar == UNIX_PATH_SEPARATOR);

  /**
   * 引数の文字列のパスセパレータを環境依存のセパレータに置換する
   *
   * @param path
   */
  public static String replaceSeparator(String path) {
    // Replaces whichever separator is not native: backslashes become '/' on Unix-style systems,
    // and '/' becomes '\' elsewhere.
    char o = (File.separatorChar == UNIX_PATH_SEPARATOR) ? '\\' : UNIX_PATH_SEPARATOR;
    char n = File.separatorChar;
    return path.replace(o, n);
  }

  /**
   * 引数の文字列に含まれるパスセパレータをUNIX形式に変換する
   *
   * @param path
   */
  public static String normalizeSeparator(String path) {
    return  path.replace('\\', UNIX_PATH_SEPARATOR);
  }

  /**
   * fileの内容をbyte配列にして返す。
   * @param file 読み込むファイル
   * @return ファイルの内容
   * @throws IOException 読み込みに失敗した場合
   */
  public static byte[] readFile(File file) throws IOException {
    // 作成されたbyte[]のサイズが、既にファイルの大きさと判明しているためそれを利用
    InputStream is = new FileInputStream(file);
    try {
      long len = file.length();
      // Fast path: a single read into a buffer of the file's length is accepted only if it returns
      // every byte and the stream is then at end. Otherwise the file is read again from the start.
      if (len <= Integer.MAX_VALUE) {
        byte[] b = new byte[(int)len];
        if (is.read(b) == len && is.read() == -1){
          return b;
        }
      }
    } finally {
      is.close();
    }

    // 一度で読み切れなかったため、再度オープンして分割して読み込む
    is = new FileInputStream(file);
    try {
      // The fallback appends chunk by chunk to a growing buffer, so a file that changed size after
      // length() was read is still read to its end.
      ByteArrayOutputStream os = new ByteArrayOutputStream((int)file.length());
      byte[] b = new byte[TRANSFER_SIZE];
      for (int len = is.read(b); len != -1; len = is.read(b)) {
        os.write(b, 0, len);
      }
      return os.toByteArray();
    } finally {
      is.close();
    }
  }

  public static void writeFile(File file, byte[] data) throws IOException {
    FileOutputStream os = new FileOutputStream(file);
    try {
      int off = 0;
      int maxoff = data.length - 1;
      // Full chunks are written while one fits. For 256000 bytes and a 102400 chunk size that
      // means two full writes, then a final 51200-byte write. Empty data writes nothing and leaves
      // an empty file.
      while (off + TRANSFER_SIZE - 1 <= maxoff) {
        os.write(data, off, TRANSFER_SIZE);
        off += TRANSFER_SIZE;
      }
      if (off <= maxoff) {
        os.write(data, off, maxoff - off + 1);
      }
    } finally {
      os.close();
    }
  }

  public static boolean copy(File src, File dest) throws IOException {
    return copy(src, dest, true, true);
  }

  public static boolean copy(File src, File dest, boolean overwrite) throws IOException {
    return copy(src, dest, overwrite, true);
  }

  public static boolean copy(File src, File dest, boolean overwrite, boolean keepLastModified) throws IOException {
    // A directory destination means copying into it under the source's name.
    if (dest.isDirectory()) {
      dest = new File(dest, src.getName());
    }

    if (!overwrite) {
      if (dest.exists() && dest.isFile()) {
        return false;
      }
    }
    // Comparing canonical paths catches one file reached through two paths, which opening for
    // output would truncate before it is read.
    if (dest.getCanonicalFile().equals(src.getCanonicalFile())) {
      throw new IOException("source and destination are the same file: " + src.getPath());
    }

    File parent = dest.getParentFile();
    // A destination with no parent component, such as a bare relative name, returns false without
    // copying.
    if (parent == null) {
      return false;
    }

    if (!parent.exists()) {
      parent.mkdirs();
    }

    FileInputStream is = new FileInputStream(src);
    try {
      FileOutputStream os = new FileOutputStream(dest);
      try {
        byte[] data = new byte[TRANSFER_SIZE];
        for (int n = is.read(data); n != -1; n = is.read(data)) {
          os.write(data, 0, n);
        }
      } finally {
        os.close();
      }

      // The timestamp is set only after the output stream is closed, so the copy's own writes
      // cannot overwrite it.
      if (keepLastModified) {
        dest.setLastModified(src.lastModified());
      }
      return true;
    } finally {
      is.close();
    }
  }

  /**
   * ファイルに書き込む。
   * 途中で失敗してもファイルが壊れないように
   * 新ファイルに書き込み、古いファイルを削除し、
   * ファイルを入れ替えている。
   *
   * @param filename   ファイル名
   * @param data   ファイルの内容
   */
  public static void updateFile(String filename, byte[] data) throws IOException {
    File oldFile = new File(filename + ".bak");
    File orgFile = new File(filename);
    File newFile = new File(filename + ".new");
    // With no existing file, the data is written in place and no .new or .bak is made.
    if (!orgFile.exists()) {
      writeFile(orgFile, data);

    } else {
      // 新ファイル作成
      writeFile(newFile, data);

      // 古いファイル削除
      if (oldFile.exists()) {
        if (!oldFile.delete()) {
          throw new IOException("failed to delete " + oldFile.getPath());
        }
      }

      // 入れ替え
      if (!orgFile.renameTo(new File(filename + ".bak"))) {
        throw new IOException("failed to rename " + orgFile.getPath());
      }

      if (!newFile.renameTo(new File(filename))) {
        throw new IOException("failed to rename " + newFile.getPath());
      }
    }
  }

  public static String getRelativePath(File base, File file) {
    ArrayList<String> list = new ArrayList<String>();
    list.add(file.getName());
    File parent = file.getParentFile();
    // Walks up from the file to base, collecting names. For base /a and file /a/b/c.txt the result
    // is b/c.txt with the native separator. A base that is not an ancestor throws
    // IllegalStateException.
    while (!base.equals(parent)) {
      list.add(parent.getName());
      parent = parent.getParentFile();
      if (parent == null) {
        throw new IllegalStateException();
      }
    }

    StringBuilder buf = new StringBuilder(64);
    for (int i = list.size() - 1; i > 0; i--) {
      buf.append(list.get(i)).append(File.separatorChar);
    }
    buf.append(list.get(0));

    return buf.toString();
  }

  /**
   * ファイルを削除する.<br>
   * ディレクトリの配下にあるファイルも削除する
   * @param file
   * @return 成功した場合true、失敗した場合false。
   */
  public static boolean deleteRecursive(File file) {
    boolean ret = true;
    // Symbolic links to directories are deleted as links, without entering their targets. The
    // result is false if any delete failed, but deletion carries on past failures.
    if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
      File[] list =file.listFiles();
      if (!(list == null || list.length <= 0)) {
        for (int i = 0; i < list.length; i++) {
          ret &= deleteRecursive(list[i]);
        }
      }
    }
    ret &= file.delete();

    return ret;
  }

  public static String getExt(File f) {
    // The extension keeps its dot and only the last dot counts, so a.tar.gz gives .gz. A name with
    // no dot gives "".
    int idx = f.getName().lastIndexOf('.');
    if (idx == -1) {
      return "";
    }
    return f.getName().substring(idx);
  }

  public static boolean isEmptyDirectory(File dir) {
    if (dir != null) {
      // Null, missing paths and regular files all return false.
      if (dir.exists() && dir.isDirectory()) {
        if (dir.list().length == 0) {
          return true;
        }
      }
    }
    return false;
  }

  public static List<File> getFileList(File path) throws IllegalStateException {
    if (path.isAbsolute() == false) {
      // 相対パスは絶対パスに変換する
      path = path.getAbsoluteFile();
    }
    // Without * or ?, the path comes back as a one-element list if it exists and as an empty list
    // otherwise.
    if (hasWildcards(path) == false) {
      List<File> result = new ArrayList<File>();
      if (path.exists()) {
        result.add(path);
      }
      return result;
    }

    // ワイルドカードが含まれるので、パターンとしてファイルを検索する
    org.apache.tools.ant.DirectoryScanner ds = new org.apache.tools.ant.DirectoryScanner();
    ds.setCaseSensitive(isFileSystemCaseSensitive());
    ds.setIncludes(new String[]{path.toString()});
    ds.setErrorOnMissingDir(true);
    ds.scan();

    // Files come before directories, and each name Ant reports is wrapped in a File unchanged.
    return Stream.concat(Stream.of(ds.getIncludedFiles()), 
                         Stream.of(ds.getIncludedDirectories()))
        .map(s -> new File(s))
        .collect(Collectors.toList());
  }

  public static List<File> getFileList(String[] paths) {
    // The patterns go to Ant unchanged, so relative ones are not made absolute here.
    org.apache.tools.ant.DirectoryScanner ds = new org.apache.tools.ant.DirectoryScanner();
    ds.setCaseSensitive(isFileSystemCaseSensitive());
    ds.setIncludes(paths);
    ds.setErrorOnMissingDir(true);
    ds.scan();

    return Stream.concat(Stream.of(ds.getIncludedFiles()), 
                         Stream.of(ds.getIncludedDirectories()))
        .map(s -> new File(s))
        .collect(Collectors.toList());
  }

  public static boolean isFileSystemCaseSensitive() {
    return FILESYSTEM_CASE_SENSITIVE;
  }

  /**
   * 指定されたパスに*、?といったワイルドカードを含むか否かを返す
   *
   * @param file
   * @return ワイルドカードを含む場合 true, 含まない場合 false
   */
  public static boolean hasWildcards(File file) {
    return hasWildcards(file.getAbsolutePath());
  }

  public static boolean hasWildcards(String path) {
    return path.indexOf('*') != -1 || path.indexOf('?') != -1;
  }
}
