package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.connection.FTPConnection;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.PatternFilenameFilter;
import com.elrorio.inet.ftp.AS400Parser;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.ftp.FtpFileParser;
import com.elrorio.inet.ftp.NTParser;
import com.elrorio.inet.ftp.UnixParser;
import com.elrorio.inet.sftp.SftpException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.oro.text.regex.MalformedPatternException;

/**
 * FTP ユーティリティクラスです。
 * 
 */
class FtpUtility
{
	/**
	 * Separates a link name from its target in Unix-style listings.
	 */
	private static final String LINK_TOKEN = "->";

	/**
	 * Builds an FtpFile from fields parsed here. Null date, group, target, owner and permissions
	 * are left unset. Size and time are always set.
	 */
	private static class MyFtpFile
		extends FtpFile
	{
		public MyFtpFile(
			String date,
			boolean isDirectory,
			String filename,
			String filesize,
			String group,
			String target,
			String owner,
			String permissions,
			String time,
			FtpFileParser ftpFileParser)
		{
			super(filename, ftpFileParser);
			if (date != null) {
				setDate(date);
			}
			setDirectory(isDirectory);
			setFilesize(filesize);
			if (group != null) {
				setGroup(group);
			}
			if (target != null) {
				setLinkTarget(target);
			}
			if (owner != null) {
				setOwner(owner);
			}
			if (permissions != null) {
				setPermission(permissions);
			}
			setTime(time);
		}
	}

	/**
	 * サーバディレクトリに含まれるファイル/ディレクトリのリストを取得します。
	 * 
	 * @param ftp
	 *            FTP接続。
	 * @param includeFiles
	 *            このパラメータが <code>true</code> の場合、結果リストにファイルエントリを含みます。
	 * @param includeDirectories
	 *            このパラメータが <code>true</code> の場合、結果リストにディレクトリエントリを含みます。
	 * @return ディレクトリに含まれるファイル/ディレクトリエントリのリスト。各要素は {@link com.elrorio.inet.ftp.FtpFile}
	 *         の実体です。
	 * @exception ComponentException
	 */
	public static List getFileList(
		FTPConnection.Client ftp,
		boolean includeFiles,
		boolean includeDirectories,
		String wildcard)
		throws FtpException, SftpException, FlowException
	{
		return getFileList(ftp, includeFiles, includeDirectories, wildcard, null);
	}

	public static List getFileList(
		FTPConnection.Client ftp,
		boolean includeFiles,
		boolean includeDirectories,
		String wildcard,
		String systemType)
		throws FtpException, SftpException, FlowException
	{
		String listing = null;
		if (wildcard == null) {
			listing = ftp.getDirListingAsString();
		} else {
			listing = ftp.getDirListingAsString(wildcard);
		}
		// The server listing is filtered by wildcard when one is given.
		BufferedReader reader = new BufferedReader(new StringReader(listing));
		String line = null;
		List results = new ArrayList();

		try {
			// OS/400 はトークナイザーでは処理できない
			if (systemType != null && systemType.equalsIgnoreCase("OS/400")) {
				// OS/400 listings go to AS400Parser and are returned directly.
				Enumeration entries = new AS400Parser().parse(reader);
				while (entries.hasMoreElements()) {
					FtpFile ff = (FtpFile) entries.nextElement();
					if (includeFiles && !ff.isDirectory()) {
						results.add(ff);
					} else if (includeDirectories && ff.isDirectory()) {
						results.add(ff);
					}
				}
				// パースはここで終わり
				return results;
			}

			while ((line = reader.readLine()) != null) {
				StringTokenizer tok = new StringTokenizer(line);
				// Lines with two tokens or fewer are skipped, such as "total 12".
				if (tok.countTokens() > 2) {

					// Standard in the following order:
					// 1. File/Directory Date - general dependent on flavour and optional
					// 2. isDirectory - general
					// 3. File/Directory Name - general
					// 4. File Size/Directory Listing - general dependent on flavour
					// 5. Group Name - optional dependent on flavour
					// 6. Link Target - optional dependent on flavour
					// 7. Owner - optional dependent on flavour
					// 8. Rights - optional dependent on flavour
					// 9. File Creation Time/Week Day - optional dependent on flavour

					String firstToken = tok.nextToken();
					String date = null;
					boolean isDirectory = false;
					String filename = null;
					String filesize = "0";
					String group = null;
					String target = null;
					String owner = null;
					String permissions = null;
					String time = "00:00";

					// if most likely flavour has a 10 character rights structure
					FtpFileParser ftpFileParser = null;
					// A 10-character first token is taken as a Unix mode such as "drwxr-xr-x". A
					// leading 'd' marks a directory and the other nine characters are kept as
					// permissions.
					if (firstToken.length() == 10) {
						if (!isSftp(ftp)) {
							// it looks like our best guess of system is UNIX style
							isDirectory = firstToken.charAt(0) == 'd';
							permissions = firstToken.substring(1);

							// throw away number of links as we do not need this information
							tok.nextToken();

							owner = tok.nextToken();
							// Group may be absent. For "-rw-r--r-- 1 ftp ftp 120 Jan 5 10:30 a",
							// token5 "120" is numeric, so the group is "ftp". Without a group,
							// token5 is "Jan", so the size is token4 and the group is "".
							String token4 = tok.nextToken();
							String token5 = tok.nextToken();
							String month;
							try {
								// UNIX style have group or shown as '' if unavailable
								Long.parseLong(token5);
								group = token4;
								filesize = token5;
								month = tok.nextToken();
							} catch (NumberFormatException e) {
								group = "";
								filesize = token4;
								month = token5;
							}

							String day = tok.nextToken();
							String yearOrTime = tok.nextToken();

							// A token with ':' is a time, and the date then has no year. Otherwise
							// it is a year, and the time stays "00:00".
							if (yearOrTime.indexOf(':') == -1) {
								date = month + " " + day + " " + yearOrTime;
							} else {
								date = month + " " + day;
								time = yearOrTime;
							}

							// put back the remainder of the string for multi-token
							// filenames
							String remainder = tok.nextToken("");

							int linkIndex = remainder.indexOf(LINK_TOKEN);
							if (linkIndex == -1) {
								filename = remainder.substring(1, remainder.length());
							} else {
								filename = remainder.substring(1, linkIndex - 1);
								target = remainder.substring(
									linkIndex + LINK_TOKEN.length() + 1,
									remainder.length());

							}

						} else {

							// it looks like our best guess of system is UNIX style
							isDirectory = firstToken.charAt(0) == 'd';
							permissions = firstToken.substring(1);

							// The SFTP layout has no link count and always has owner, group, size,
							// month, day, year and time.
							owner = tok.nextToken();
							group = tok.nextToken();
							filesize = tok.nextToken();
							String month = tok.nextToken();
							String day = tok.nextToken();
							String year = tok.nextToken();

							date = month + " " + day + " " + year;
							time = tok.nextToken();

							// put back the remainder of the string for multi-token
							// filenames
							String remainder = tok.nextToken("");

							int linkIndex = remainder.indexOf(LINK_TOKEN);
							if (linkIndex == -1) {
								filename = remainder.substring(1, remainder.length());
							} else {
								filename = remainder.substring(1, linkIndex - 1);
								target = remainder.substring(
									linkIndex + LINK_TOKEN.length() + 1,
									remainder.length());

							}
						}
						ftpFileParser = new UnixParser();

					} else if (firstToken.length() == 8) {
						// it looks like our best guess of system is NT style
						date = firstToken;
						// An 8-character first token is taken as an NT-style date, followed by the
						// time, then "<DIR>" or a size. The trimmed rest of the line is the name,
						// so names with spaces survive.
						time = tok.nextToken();
						String dirOrSize = tok.nextToken();
						if (dirOrSize.equals("<DIR>")) {
							isDirectory = true;
						} else {
							filesize = dirOrSize;
						}
						// get the remainder of the StringBuffer (to handle names with
						// spaces)
						filename = tok.nextToken("").trim();

						ftpFileParser = new NTParser();
					} else {
						// whatever is returned by the connection cannot be
						// understood
						// parse failure
						throw new FileListParseException(
							"Unrecognized FTP directory listing style: " + line,
							line);
					}

					//
					// Skip entries excluded from list
					//
					if (!(isDirectory && includeDirectories || !isDirectory && includeFiles)) {
						// The include flags apply only after parsing, so an unrecognized line
						// still throws.
						continue;
					}

					//
					// ファイル名が空白になる場合あり
					//
					if (filename != null) {
						// Trimming comes before the "." and ".." check so that padded entries are
						// still dropped.
						filename = filename.trim();
					}
					// '.' と '..' は除外する
					if (filename.equals(".") || filename.equals("..")) {
						continue;
					}
					if (target != null) {
						target = target.trim();
					}

					// create the file entry
					results.add(new MyFtpFile(date, isDirectory, filename, filesize, group, target, owner, permissions, time, ftpFileParser));
				}
			}
		} catch (IOException e) {
			// The reader wraps a String, and its IOException is rethrown as a ComponentException.
			throw new ComponentException(e);
		}
		return results;
	}

	public static List getFileList(FTPConnection.Client ftp, boolean includeFiles, boolean includeDirectories)
		throws FtpException, SftpException, FlowException
	{
		return getFileList(ftp, includeFiles, includeDirectories, null);
	}
	
	public static List getFileList(FTPConnection.Client ftp, String wildcard, boolean includeFiles, boolean includeDirectories)
		throws FtpException, SftpException, FlowException
	{
		return getFileList(ftp, wildcard, includeFiles, includeDirectories, null);
	}

	/**
	 * サーバディレクトリに含まれるワイルドカード文字を含むファイル名に対してフィルターをかけたファイル/ディレクトリのリストを取得します。
	 * 
	 * @param ftp
	 *            FTP接続。
	 * @param wildcard
	 *            ファイルを特定するワイルドカードを含む文字列
	 * @param includeFiles
	 *            このパラメータが <code>true</code> の場合、結果リストにファイルエントリを含みます。
	 * @param includeDirectories
	 *            このパラメータが <code>true</code> の場合、結果リストにディレクトリエントリを含みます。
	 * @return ディレクトリに含まれるファイル/ディレクトリエントリのリスト。各要素は {@link com.elrorio.inet.ftp.FtpFile}
	 *         の実体です。
	 * @exception ComponentException
	 */
	public static List getFileList(FTPConnection.Client ftp, String wildcard, boolean includeFiles, boolean includeDirectories, String systemType)
		throws FtpException, SftpException, FlowException
	{
		List results = new ArrayList();
		
		// Without '*' or '?', the name is passed to the server listing. Otherwise the full listing
		// is filtered locally against the current remote directory.
		if (wildcard.indexOf('*') == -1 && wildcard.indexOf('?') == -1) {
			results = getFileList(ftp, includeFiles, includeDirectories, wildcard, systemType);
		} else {
			PatternFilenameFilter filter = new PatternFilenameFilter();

			try {
				filter.addIncludes(wildcard);
			} catch (MalformedPatternException e) {
				throw new ComponentException(e);
			}

			List allFiles = getFileList(ftp, includeFiles, includeDirectories, null, systemType);

			File dir = new File(ftp.getDir());
			for (Iterator iter = allFiles.iterator(); iter.hasNext();) {
				FtpFile thisFile = (FtpFile) iter.next();
				if (filter.accept(dir, thisFile.getFilename())) {
					results.add(thisFile);
				}
			}
		}

		return results;
	}

	/**
	 * ディレクトリ、ワイルドカードの有無に関らず FTPFile ようなデータをもたないファイル名のリストを取得します。
	 * <p>
	 * ワイルドカードを含む場合、指定された名前からワイルドカードを含むファイル名をリストアップし、
	 * 含まない場合は、文字列をそのまま返します。
	 * 
	 * @param ftp
	 *            FTP Connection.
	 * @param path
	 *            アップロードファイルパスまたはワイルドカードを含むアップロードファイルの名前を含む場合があります。
	 * @throws FlowException
	 *             FTPのファイルリスト出力のパースに失敗した場合。
	 */
	public static List getSimpleFileList(FTPConnection.Client ftp, String path)
		throws FtpException, SftpException, FlowException
	{
		List results = new ArrayList();

		// On AS/400, a path without a wildcard is returned as is and no listing is fetched.
		String systemType = getSystemType(ftp);
		boolean isAS400 = (systemType != null && systemType.equalsIgnoreCase("OS/400"));

		// AS/400 でワイルドカード指定が無い場合
		if (isAS400 && !isUseWildcard(path)) {
			results.add(path);
		} else {
			// ディレクトリ文字をＵＮＩＸ文字に変換
			path = path.replace('\\', '/');

			String dir = null;
			int idx = path.lastIndexOf('/');
			if (idx != -1) {
				dir = path.substring(0, idx);
				path = path.substring(idx + 1);

				ftp.setDir(dir);
			}

			try {
				List list = getFileList(ftp, path, true, false, systemType);
				for (int i = 0; i < list.size(); i++) {
					FtpFile thisFile = (FtpFile) list.get(i);
					if (dir == null) {
						results.add(thisFile.getFilename());
					} else {
						results.add(dir + '/' + thisFile.getFilename());
					}
				}
			} catch (FileListParseException e) {
				// ワイルドカードなしの場合リストの取得に失敗するのを回避
				if (isUseWildcard(path)) {
					throw e;
				} else if (dir == null) {
					results.add(path);
				} else {
					results.add(dir + '/' + path);
				}
			}
		}

		return results;
	}

	/**
	 * ＦＴＰサーバのシステムタイプを返します。
	 * 
	 * @param ftp
	 *            ＦＴＰ接続
	 * @return ＦＴＰサーバのシステムタイプ
	 */
	public static String getSystemType(FTPConnection.Client ftp)
		throws SftpException, FtpException
	{
		return ftp.getSystemType();
	}

	private static boolean isSftp(FTPConnection.Client ftp)
	{
		return ftp instanceof FTPConnection.SFTPClient;
	}

	/**
	 * Returns <code>true</code> if the specified text ends with a path separator character (「¥」or「／」).
	 */

	public static boolean isEndWithPathSeparator(String text)
	{
		// Empty text returns false.
		if (StringUtil.isEmpty(text)) {
			return false;
		}

		char c = text.charAt(text.length() - 1);
		return (c == '\\' || c == '/');
	}

	/**
	 * Returns <code>true</code> if the specified text includes [*] or [?].
	 */
	
	public static boolean isUseWildcard(String text)
	{
		return getWildcardIndex(text) != -1;
	}

	/**
	 * Returns index of first of [*] or [?] in the specified text.
	 */
	
	public static int getWildcardIndex(String text)
	{
		// Returns the first '*' or '?'. For example, "a/b*?.txt" gives 3. The text must not be
		// null.
		int len = text.length();
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			if (c == '*' || c == '?') {
				return i;
			}
		}

		return -1;
	}
}
