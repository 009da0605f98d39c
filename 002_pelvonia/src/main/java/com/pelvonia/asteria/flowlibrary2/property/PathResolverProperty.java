/*
 * Resolves a path string into a File relative to a user's home directory, using a mode that is the
 * property value itself. strToMode converts the value in the constructor and in setString, mapping
 * six names onto three modes. getFile(context, str) picks the executing user for USER_HOME and the
 * project owner otherwise. The three-argument getFile then applies the AllowUpDir and
 * AllowAbsolute flags and prefixes the flow's base directory in RELATIVE mode. For paths
 * containing '..', it checks through canonical paths that the result stays under the home
 * directory; getExistFile and getFilePath build on it.
 */
package com.pelvonia.asteria.flowlibrary2.property;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * ファイルパス処理を行うプロパティです。
 * このクラスの目的はプロパティ値（パス）から実際のファイルシステム上のファイルオブジェクトを解決することです。
 * パス解決のための機能を提供します。
 * 
 * <p>以下のパス処理をサポートします。</p>
 * <table cellspacing="0" cellpadding="0" border="1">
 * <tr><th>Relative</th><td>フローの位置からの相対パス</td></tr>
 * <tr><th>Absolute, ProjectOwner, OwnerHome</th><td>プロジェクトオーナーのホームディレクトリ</td></tr>
 * <tr><th>ExecuteUser, UserHome</th><td>フローを実行したユーザーのホームディレクトリ</td></tr>
 * </table>
 * <p>区切り文字は OS の種類に関わらず Unix形式（'/'）が標準となります。</p>
 * <p>
 * 以下の属性/機能を提供します。
 * <table cellspacing="0" cellpadding="0" border="1">
 * <tr><th>AllowAbsolute</th><td>絶対パスを許可／許可しない（デフォルト＝許可）</td>
 *     <tr><th>AllowUpDir</th><td>親ディレクトリ／親ディレクトリでの位置を許可／許可しない（デフォルト＝許可）</td></tr>
 * </table>
 * 
 */
public class PathResolverProperty extends StringProperty {
	/*======================================================================================
	定数宣言/列挙型宣言
	======================================================================================*/
	public static final int INVALID			= -1;
	/**
	 * Mode codes returned by strToMode and getMode; INVALID marks a name that strToMode does not
	 * recognise.
	 */
	public static final int RELATIVE		= 1;
	public static final int OWNER_HOME		= 2;
	public static final int USER_HOME		= 3;

	public static final String STR_RELATIVE			= "Relative";
	public static final String STR_OWNER_HOME		= "OwnerHome";
	public static final String STR_USER_HOME		= "UserHome";
	/**
	 * Absolute and ProjectOwner are alternate names for OWNER_HOME, and ExecuteUser is an
	 * alternate name for USER_HOME.
	 */
	public static final String STR_ABSOLUTE			= "Absolute";
	public static final String STR_PROJECT_OWNER	= "ProjectOwner";
	public static final String STR_EXECUTE_USER		= "ExecuteUser";

	/*======================================================================================
	インスタンス変数宣言
	======================================================================================*/
	private boolean _bAllowAbsolute = true;
	private boolean _bAllowUpDir = true;
	private int _mode;


	/*======================================================================================
	コンストラクタ
	======================================================================================*/
	/**
	 * コンストラクタです
	 * 
	 * @param name					プロパティ名
	 * @param defValue				ディレクトリ取得モード（RELATIVE / OWNER_HOME / USER_HOME）
	 */
	public PathResolverProperty(String name, String defValue) {
		// Required and not mappable. An unknown default is rejected at construction with
		// IllegalArgumentException.
		super(name, true, false, defValue);
		_mode = strToMode(defValue);
		if (_mode == INVALID) {
			throw new IllegalArgumentException(defValue);
		}
	}
	
	/*======================================================================================
	public メソッド
	======================================================================================*/
	public boolean isAllowAbsolute() {
		return _bAllowAbsolute;
	}
	
	public void setAllowAbsolute(boolean b) {
		_bAllowAbsolute = b;
	}
	
	public boolean isAllowUpDir() {
		return _bAllowUpDir;
	}
	
	public void setAllowUpDir(boolean b) {
		_bAllowUpDir = b;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setString(String str) throws PropertyException {
		// The name is converted before super.setString runs, so an unknown name throws
		// PropertyException without the new string being stored.
		_mode = strToMode(str);
		if (_mode == INVALID) {
			throw new PropertyException(str);
		}
		super.setString(str);
	}
	
	/**
	 * ディレクトリ取得モードを返します。
	 * 
	 * @return						RELATIVE / OWNER_HOME / USER_HOME のいずれかを返します。
	 */
	public int getMode() {
		return _mode;
	}
	
	/**
	 * プロパティの設定値に指定されたパスのファイルオブジェクトを取得します。
	 * 
	 * @param context				実行コンテキスト
	 * @param str					パス
	 * @return						ファイルオブジェクトを返します。
	 * @throws PropertyException	パス指定が不正な場合に発生します。
	 */
	public File getFile(ExecuteContext context, String str) throws PropertyException {
		User user;
		if (_mode == USER_HOME) {
			user = context.getUser();
		} else {
			user = context.getProjectOwner();
		}
		// The base directory is used only in RELATIVE mode.
		String dir = context.getBaseDirectory();
		
		return getFile(user, dir, str);
	}
	
	public File getFile(User user, String dir, String str) throws PropertyException {
		ExecuteInfo mf = ExecuteInfo.getInstance();
		// A null path counts as empty and resolves to the home directory itself, or to dir in
		// RELATIVE mode.
		String path = str == null ? "" : str;
		
		// 親ディレクトリチェック
		boolean bUp = false;
		if (path.length() > 0) {
			path = FileUtil.normalizeSeparator(path);
			
			// Matches '..' only as a whole segment: "..", "../x", "x/.." and "x/../y" count, but
			// "..x" and "x..y" do not.
			bUp = ((path.equals("..") || path.startsWith("../") || path.endsWith("/..") || path.indexOf("/../") != -1));
			if (bUp == true && _bAllowUpDir == false) {
				throw new PropertyException(mf.getMessage(2302, strValue(), str));
			}
			
			path = FileUtil.replaceSeparator(path);
			File ret = new File(path);
			
			// 絶対パスのパスチェック
			if (ret.isAbsolute()) {
				if (_bAllowAbsolute == false) {
					throw new PropertyException(mf.getMessage(2303, strValue(), str));
				}
				return ret;
			}
		}
		
		// Reached by every relative or empty path, which has nothing to resolve against without a
		// user.
		if (user == null) {
			throw new PropertyException(mf.getMessage(2022));
		}
		File baseDir = new File(FileUtil.normalizeSeparator(user.getHomeDirectory()));
		
		if (_mode == RELATIVE) {
			if (dir != null) {
				if (path.length() > 0) {
					// For example, dir "flows/a" and path "in.txt" give "flows/a/in.txt" under the
					// home. A null dir leaves the path unchanged.
					path = dir + "/" + path;
				} else {
					path = dir;
				}
			}
		}
		
		File ret = new File(baseDir, path);
		
		// 親ディレクトリ指定の場合のホームディレクトリの上位へのアクセスをチェック
		if (bUp == true) {
			try {
				// Both sides are canonicalised, resolving '..', before they are compared.
				String basePath = FileUtil.replaceSeparator(baseDir.getCanonicalPath());
				String retPath = getNormalizedBasePathWithoutWildcards(ret);
				// The separator-terminated prefix keeps a sibling such as "/home/ab" from matching
				// the base "/home/a", while the equals test admits the home directory itself.
				String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
				if (!retPath.equals(basePath) && !retPath.startsWith(basePrefix)) {
					throw new PropertyException(mf.getMessage(2302, strValue(), str));
				}
			} catch (java.io.IOException e) {
				throw new PropertyException(mf.getMessage(2302, strValue(), str));
			}
		}
		
		return ret;
	}

	/**
	 * ワイルドカードを除去したパスを取得します。
	 * この値を使用しパスのチェックを行います。
	 * 
	 * @param file ファイル
	 * @return ワイルドカードを除去した（正規化された）絶対パス
	 */
	private static String getNormalizedBasePathWithoutWildcards(File file) throws IOException {
		String s = FileUtil.replaceSeparator(file.toString());
		
		int idx = getWildcardIndex(s);
		if (idx >= 0) {
			idx = s.lastIndexOf(File.separatorChar, idx);
			s = s.substring(0, idx + 1);
		}
		
		return new File(s).getCanonicalPath();
	}
	
	private static int getWildcardIndex(String str) {
		for (int i=0 ; i<str.length() ; i++) {
			char c = str.charAt(i);
			if (c == '*' || c == '?') {
				return i;
			}
		}
		
		return -1;
	}

	/**
	 * Resolves the path as getFile does, then throws FileNotFoundException carrying the original
	 * path string when nothing exists there.
	 */
	public File getExistFile(ExecuteContext context, String path) throws PropertyException, FileNotFoundException {
		File ret = getFile(context, path);
		if (ret.exists() == false) {
			throw new FileNotFoundException(path);
		}
		return ret;
	}
	
	/**
	 * プロパティの設定値に指定されたパスのファイルの絶対パスを取得します。
	 * 
	 * @param context				実行コンテキスト
	 * @param path					パス
	 * @return						絶対パス文字列を返します。
	 * @throws PropertyException	パス指定が不正な場合に発生します。
	 */
	public String getFilePath(ExecuteContext context, String path) throws PropertyException {
		File f = getFile(context, path);
		String ret = f.getAbsolutePath();
		return FileUtil.replaceSeparator(ret);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void assign(Property prop) {
		// Copies the mode and both flags, so this property resolves paths exactly as the source
		// does; the cast assumes a PathResolverProperty.
		super.assign(prop);
		PathResolverProperty pp = (PathResolverProperty)prop;
		_mode = pp._mode;
		_bAllowAbsolute = pp._bAllowAbsolute;
		_bAllowUpDir = pp._bAllowUpDir;
	}
	
	/*======================================================================================
	static メソッド
	======================================================================================*/
	public static int strToMode(String s) {
		// Exact, case-sensitive comparison; null or any other text gives INVALID.
		if (STR_RELATIVE.equals(s)) {
			return RELATIVE;
		}
		if (STR_OWNER_HOME.equals(s)) {
			return OWNER_HOME;
		}
		if (STR_USER_HOME.equals(s)) {
			return USER_HOME;
		}
		if (STR_ABSOLUTE.equals(s)) {
			return OWNER_HOME;
		}
		if (STR_PROJECT_OWNER.equals(s)) {
			return OWNER_HOME;
		}
		if (STR_EXECUTE_USER.equals(s)) {
			return USER_HOME;
		}
		return INVALID;
	}
}
// End of PathResolverProperty.java
