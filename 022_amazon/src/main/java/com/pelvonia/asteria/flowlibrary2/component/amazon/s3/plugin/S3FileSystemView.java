/*
 * Adapts Swing's FileSystemView so a file chooser can browse Amazon S3. getRoots turns each bucket
 * returned by the context's sender into an S3File root, and getFiles asks the same sender to list
 * the objects under an S3File's bucket and key name. Both calls wrap IOException in
 * S3FileSystemException, so listing failures reach the chooser as unchecked exceptions. Folder and
 * file-object creation throw UnsupportedOperationException, and getParentDirectory returns null
 * for every file.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.s3.plugin;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.filechooser.FileSystemView;

/**
 * S3ファイルシステムビュー
 */
public class S3FileSystemView extends FileSystemView {
  /** コンテキスト */
  private Context _context = null;

  /**
   * コンストラクタ
   */
  public S3FileSystemView(Context context) {
    // Held for the lifetime of the view; getFiles and getRoots call getSender on it for every
    // listing, so it must be non-null before either runs.
    _context = context;
  }

  /**
   * 引数のディレクトリの新規フォルダを作成して、そのフォルダを表すFileオブジェクトを返します。<br/>
   * <br/>
   * このクラスではサポートしていません。
   */
  @Override
  public File createNewFolder(File containingDir) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * 引数から新しいFileオブジェクトを生成して返します。<br/>
   * <br/>
   * このクラスではサポートしていません。
   */
  @Override
  public File createFileObject(File dir, String filename) {
    throw new UnsupportedOperationException();
  }

  /**
   * 引数から新しいFileオブジェクトを生成して返します。<br/>
   * <br/>
   * このクラスではサポートしていません。
   */
  @Override
  public File createFileObject(String path) {
    throw new UnsupportedOperationException();
  }

  /**
   * 見つかった各ルートの親を表すFileオブジェクトを作成して返します。<br/>
   * <br/>
   * このクラスではサポートしていません。
   */
  @Override
  protected File createFileSystemRoot(File f) {
    throw new UnsupportedOperationException();
  }

  /**
   * parentフォルダ内の名前fileNameの子を表すFileを返します。
   */
  @Override
  public File getChild(File parent, String fileName) {
    return new File(parent, fileName);
  }

  /**
   * 現在のユーザーにとってのデフォルトのディレクトリとして、ホームディレクトリを返します。
   */
  @Override
  public File getDefaultDirectory() {
    // Resolves to the plain File "/" from getHomeDirectory; that is not an S3File, so getFiles on
    // the default directory yields an empty array.
    return getHomeDirectory();
  }

  /**
   * ディレクトリにあるすべてのファイルとサブディレクトリを検出して、それらをFile配列に入れて返します。ディレクトリがS3Fileでない場合には長さゼロのFile配列を返します。
   * 接続など、検出中にエラーが生じたときにはS3FileSystemExceptionをスローします。
   */
  @Override
  public File[] getFiles(File dir, boolean useFileHiding) {
    File[] ret = null;
    // Only an S3File carries a bucket and key name; any other File, including those made by
    // getChild or getHomeDirectory, lists as empty.
    if (dir != null && dir instanceof S3File) {
      try {
        S3File s3file = (S3File)dir;
        List<S3File> list = _context.getSender().listObjects(s3file.getBucketName(), s3file.getKeyName());
        ret = new S3File[list.size()];
        // toArray fills the presized S3File array, so the result's runtime type is S3File[] even
        // though it is returned as File[].
        ret = list.toArray(ret);
      } catch (IOException e) {
        // IO例外をランタイム例外に包んでスローする
        throw new S3FileSystemException(e);
      }
    } else {
      ret = new File[0];
    }
    return ret;
  }

  /**
   * ファイル選択ダイアログのファイルやディレクトリのデフォルトの表示位置として使われるユーザーの”ホームディレクトリ”を返します。
   */
  @Override
  public File getHomeDirectory() {
    return new File("/");
  }

  /**
   * 引数fの親ディレクトリを返します。
   */
  @Override
  public File getParentDirectory(File f) {
    // 親ディレクトリは常にnullとする
    return null;
  }

  /**
   * バケットをルートディレクトリとしてファイルの配列で返します。
   */
  @Override
  public File[] getRoots() {
    S3File[] ret;

    try {
      List<Bucket> buckets = _context.getSender().buckets();
      ret = new S3File[buckets.size()];
      int i = 0;
      for (Bucket b : buckets) {
        // Each root is built from the bucket name with an empty string as the second argument,
        // marked as a bucket rather than a file, and given the bucket's creation date.
        ret[i] = new S3File(b.getName(), "");
        ret[i].setFile(false);
        ret[i].setBucket(true);
        ret[i].setBucketCreateDate(b.getCreateDate());
        i++;
      }
    } catch (IOException e) {
      // IO例外をランタイム例外に包んでスローする
      throw new S3FileSystemException(e);
    }

    return ret;
  }

  /**
   * ファイル選択ダイアログにファイルやディレクトリの名前を表示するために使われる名前を返します。<br>
   * <br>
   * fがnullの場合はnullを返します。
   */
  @Override
  public String getSystemDisplayName(File f) {
    String name = null;
    if (f != null) {
      name = f.getName();
    }
    return name;
  }

  /**
   * 常にfalseを返します。
   */
  @Override
  public boolean isFileSystem(File f) {
    return false;
  }

  /**
   * dirがローカルファイルシステムのルートと一致する場合、trueが返されます。
   */
  @Override
  public boolean isFileSystemRoot(File dir) {
    File[] roots = File.listRoots();
    // Compares absolute paths with the local machine's roots, not with S3 buckets; for example,
    // where File.listRoots returns "/", the home directory File("/") counts as a root.
    if (roots != null && dir != null) {
      String filename = dir.getAbsolutePath();
      for (int i = 0; i < roots.length; i++) {
        if (roots[i].getAbsolutePath().equals(filename)) {
          return true;
        }
      }
      return false;
    } else {
      return false;
    }
  }

  /**
   * ドライブがフロッピードライブであるときはtrueが返されます。このクラスでは常にfalseです。
   */
  @Override
  public boolean isFloppyDrive(File dir) {
    return false;
  }

  /**
   * ファイルが隠しファイルである場合にtrueを返します。
   */
  @Override
  public boolean isHiddenFile(File f) {
    return f.isHidden();
  }

  /**
   * fileの親がfolderと等しければtrueを返します。
   */
  @Override
  public boolean isParent(File folder, File file) {
    File parent = file.getParentFile();

    // A file with no parent path can never have folder as its parent.
    if (parent == null) {
      return false;
    }

    return folder.equals(parent);
  }
}
