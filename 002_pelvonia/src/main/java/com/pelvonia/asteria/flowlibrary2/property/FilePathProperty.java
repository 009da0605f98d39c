package com.pelvonia.asteria.flowlibrary2.property;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * ファイルシステムの絶対パスもしくは相対パスを保持するクラスです。
 */
@Deprecated
public class FilePathProperty extends StringProperty
{
  /**
   * 相対パスのルートがプロジェクトのオーナディレクトリである場合の値です。
   */
  public static final int HOME_OWNER = 1;

  /**
   * 相対パスのルートが実行ユーザのホームディレクトリである場合の値です。
   */
  public static final int HOME_USER = 2;

  /**
   * プロジェクトのオーナディレクトリの識別文字列です。
   */
  public static final String STR_HOME_OWNER = "ProjectOwner";

  /**
   * 実行ユーザのホームディレクトリの識別文字列です。
   */
  public static final String STR_HOME_USER = "ExecuteUser";

  /**
   * Any value other than HOME_OWNER, including an unknown int passed to setHomeMode(int), resolves
   * relative paths against the executing user.
   */
  private int _homeMode = HOME_OWNER;

  /**
   * コンストラクタ。
   * 
   * @param name 属性名
   */
  public FilePathProperty(String name)
  {
    this(name, false, true, null);
  }

  /**
   * コンストラクタ。
   * 
   * @param name 属性名
   * @param required 必須フラグ
   */
  public FilePathProperty(String name, boolean required)
  {
    this(name, required, true, null);
  }

  /**
   * コンストラクタ。
   * 
   * @param name 属性名
   * @param required 必須フラグ
   * @param mapable マッピングを許可する場合true
   */
  public FilePathProperty(String name, boolean required, boolean mapable)
  {
    this(name, required, mapable, null);
  }

  /**
   * コンストラクタ。
   * 
   * @param name 属性名
   * @param required 必須フラグ
   * @param mapable マッピングを許可する場合true
   * @param value 属性値
   */
  public FilePathProperty(String name, boolean required, boolean mapable,
      String value)
  {
    super(name, required, mapable, value);
  }

  /** 
   * 相対パスのルートとする場所の指定を取得します。
   * 
   * @return HOME_*
   */
  public int getHomeMode()
  {
    return _homeMode;
  }

  /** 
   * 相対パスのルートとする場所の指定を設定します。
   * 
   * @param value HOME_*
   */
  public void setHomeMode(int value)
  {
    _homeMode = value;
  }

  /** 
   * 相対パスのルートとする場所の指定を設定します。
   * 
   * @param str STR_HOME_*
   */
  public void setHomeMode(String str)
  {
    _homeMode = getHomeModeFromString(str);
  }

  /**
   * 指定した文字列から、相対パスのルートとする場所の指定値を取得します。
   * 
   * @param str STR_HOME_*
   * @return HOME_*
   */
  public static int getHomeModeFromString(String str)
  {
    if(str.equals(STR_HOME_OWNER))
    {
      return HOME_OWNER;
    }
    if(str.equals(STR_HOME_USER))
    {
      return HOME_USER;
    }
    throw new IllegalStateException();
  }

  /**
	 * ファイル名を取得します。
   * 相対パスの場合はルートからの絶対パスの文字列を返します。
   * 絶対パスの場合はパス自体の文字列を返します。
   * 
   * @param ctx 実行コンテキスト
	 * @return ファイル名
   * @throws PropertyException パスの取得に失敗した場合
	 */
  public String getFileName( ExecuteContext ctx ) throws PropertyException
  {
    // Separators are normalised before the absolute-path check, so the check sees the same form
    // that is returned.
    String path = FileUtil.replaceSeparator(this.strValue());
    File ret = new File(path);
    if(ret.isAbsolute())
    {
      return path;
    }
    // The owner is looked up only for relative paths, so an absolute path needs no user in the
    // context.
    User owner = (_homeMode == HOME_OWNER)
        ? ctx.getProjectOwner()
        : ctx.getUser();
    if(owner == null)
    {
      throw new PropertyException(ExecuteInfo.getInstance().getMessage(
          2022));
    }
    // Joins the paths with File.separator by string concatenation, whereas getFile uses the
    // File(parent, child) constructor.
    return FileUtil.replaceSeparator(owner.getHomeDirectory()) + File.separator + path;
  }

  /**
	 * ファイルを取得します。
   * 相対パスの場合はルートとの相対パスからファイルオブジェクトを生成し、返します。
   * 絶対パスの場合は絶対パス自体からファイルオブジェクトを生成し、返します。
   * 
   * @param ctx 実行コンテキスト
	 * @return ファイル
   * @throws PropertyException パスの取得に失敗した場合
	 */
  public File getFile( ExecuteContext ctx ) throws PropertyException
  {
    String path = FileUtil.replaceSeparator(this.strValue());
    File ret = new File(path);
    if(!ret.isAbsolute())
    {
      final User owner = (_homeMode == HOME_OWNER)
          ? ctx.getProjectOwner()
          : ctx.getUser();
      if(owner == null)
      {
        throw new PropertyException(ExecuteInfo.getInstance().getMessage(
            2022));
      }
      ret = new File(owner.getHomeDirectory(), path);
    }
    return ret;
  }

  /**
	 * 存在するファイルを取得します。
   * getFileメソッドによる取得を行い、そのファイルが存在しなければ例外を送出します。
   * 
   * @param ctx 実行コンテキスト
	 * @return ファイル
   * @throws PropertyException 対象のファイルが存在しない場合
	 */
  public File getExistFile( ExecuteContext ctx ) throws PropertyException
  {
    File ret = this.getFile(ctx);
    if(!ret.exists())
    {
      // The message carries the configured value, not the resolved path.
      throw new PropertyException(new FileNotFoundException(this.strValue()));
    }
    return ret;
  }

  /**
   * 属性値を割り当てます。
   * 
   * @param prop  割り当て元の属性値
   * @see Property#assign(com.pelvonia.asteria.flowlibrary2.property.Property )
   */
  public void assign(Property prop)
  {
    super.assign(prop);
    FilePathProperty fpp = (FilePathProperty) prop;
    // The home mode is copied together with the value, so a relative path keeps the same root.
    this._homeMode = fpp._homeMode;
  }
}
