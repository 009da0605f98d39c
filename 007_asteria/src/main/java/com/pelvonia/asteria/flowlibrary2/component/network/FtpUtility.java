package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.connection.FTPConnection;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.PatternFilenameFilter;
import com.pelvonia.asteria.util.inet.ftp.AS400Parser;
import com.pelvonia.asteria.util.inet.ftp.FtpException;
import com.pelvonia.asteria.util.inet.ftp.FtpFile;
import com.pelvonia.asteria.util.inet.ftp.FtpFileParser;
import com.pelvonia.asteria.util.inet.ftp.NTParser;
import com.pelvonia.asteria.util.inet.ftp.UnixParser;
import com.pelvonia.asteria.util.inet.sftp.SftpException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * FTP utilities working on <code>FTPConnection</code> clients.
 *
 */
class FtpUtility
{
	/**
	 * Extended <code>FtpFile</code> object built from the fields of a parsed listing line.
	 *
	 */
	private static class MyFtpFile extends FtpFile
	{
		private static final long serialVersionUID = -2160488350393348687L;

		/**
		 * Constructs a MyFtpFile. 
		 * Using passed varibale to set extended information. 
		 * @param date 
		 * @param isDirectory 
		 * @param filename 
		 * @param filesize 
		 * @param group 
		 * @param target 
		 * @param owner 
		 * @param permissions 
		 * @param time 
		 * @param ftpFileParser 
		 */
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
			// Date, group, link target, owner and permissions are set only when present. Size and
			// time are always set, the caller supplying "0" and "00:00" as defaults.
			super(filename, null, ftpFileParser);

			if (date != null)
			{
				setDate(date);
			}

			setDirectory(isDirectory);
			setFilesize(filesize);

			if (group != null)
			{
				setGroup(group);
			}

			if (target != null)
			{
				setLinkTarget(target);
			}

			if (owner != null)
			{
				setOwner(owner);
			}

			if (permissions != null)
			{
				setPermission(permissions);
			}

			setTime(time);
		}
	}

	/**
	 * Separates a symbolic link's name from its target, as in "name -> target".
	 */
	private static final String LINK_TOKEN = "->";

	/**
	 * Retrieves a directory listing from the current Ftp connection.
	 * The current Ftp connection can be any UNIX like platform.
	 * 
	 * For those systems that send a fifth token which is a number,
	 * that is assumed to be the file size and grouping is set to
	 * blank.
	 * 
	 * @param ftp Ftp client class.
	 * @param includeFiles  If true add all files.
	 * @param includeDirectories If true then add directories.
	 * @param wildcard File pattern string. Not to be used if null.
	 *
	 * @return A list of the files and directories.
	 *  	
	 * @throws FtpException
	 * @throws SftpException
	 * @throws FlowException
	 */
	public static List<FtpFile> getFileList(FTPConnection.Client ftp, boolean includeFiles, boolean includeDirectories, String wildcard) throws FtpException, SftpException, FlowException
	{
		return getFileList(ftp, includeFiles, includeDirectories, wildcard, null);
	}

	/**
	 * Retrieves a directory listing from the current Ftp connection.
	 * The current Ftp connection can be any UNIX like platform.
	 *  
	 * For those systems that send a fifth token which is a number,
	 * that is assumed to be the file size and grouping is set to
	 * blank.
	 * 
	 * @param ftp Ftp client class.
	 * @param includeFiles If true add all files.
	 * @param includeDirectories If true then add directories.
	 * @param wildcard File pattern string. Not to be used if null.
	 * @param systemType System type.
	 *
	 * @return A list of the files and directories.
	 *  
	 * @throws FtpException
	 * @throws SftpException
	 * @throws FlowException
	 */
	public static List<FtpFile> getFileList(FTPConnection.Client ftp, boolean includeFiles, boolean includeDirectories, String wildcard, String systemType)
		throws FtpException, SftpException, FlowException
	{
		String listing;
		// A null wildcard lists the current remote directory. Otherwise the wildcard is passed to
		// the server's listing command.
		if (wildcard == null)
		{
			listing = ftp.getDirListingAsString();
		}
		else
		{
			listing = ftp.getDirListingAsString(wildcard);
		}

		String line = null;
		List<FtpFile> results = new ArrayList<FtpFile>();

		try
		{
			BufferedReader reader = new BufferedReader(new StringReader(listing));

			try
			{
				// AS400 use original parser
				if (systemType != null && systemType.equalsIgnoreCase("OS/400"))
				{
					Iterator<FtpFile> fileListIter = (new AS400Parser()).parse(reader).iterator();

					while (fileListIter.hasNext())
					{
						FtpFile ff = fileListIter.next();
						if (includeFiles && !ff.isDirectory())
						{
							results.add(ff);
						}
						else if (includeDirectories && ff.isDirectory())
						{
							results.add(ff);
						}
					}

					return results;
				}

				while ((line = reader.readLine()) != null)
				{
					StringTokenizer tok = new StringTokenizer(line);

					// Lines with less than 3 tokens are skipped
					if (tok.countTokens() > 2)
					{
						String firstToken = tok.nextToken();

						// Define all of the possible info
						String date = null;
						boolean isDirectory = false;
						String filename = null;
						String filesize = "0";
						String group = null;
						String target = null;
						String owner = null;
						String permissions = null;
						String time = "00:00";
						FtpFileParser parser = null;

						// The listing style is chosen by the first token's length. 10 is a Unix
						// mode such as drwxr-xr-x, 8 is an NT date in MM-dd-yy form, 9 is a mode
						// without the type character.
						if (firstToken.length() == 10)
						{
							// A UNIX-type directory listing
							if (!isSftp(ftp))
							{
								isDirectory = (firstToken.charAt(0) == 'd');
								permissions = firstToken.substring(1);
								tok.nextToken(); //number of links
								owner = tok.nextToken();
								String token4 = tok.nextToken();
								String token5 = tok.nextToken();

								// Figure out if the 4th token is the group and the
								// next int is the filesize
								String month;
								try
								{
									// With a group, "-rw-r--r-- 1 u g 1024 Jan 5 12:00 a" has
									// token5 = 1024. Without one, "-rw-r--r-- 1 u 1024 Jan 5 12:00
									// a" has token5 = Jan, so the size is token4.
									Long.parseLong(token5); // If this fails, go to the next block
									group = token4;
									filesize = token5;
									month = tok.nextToken();
								}
								// Listings which do not display group info
								catch (NumberFormatException e)
								{
									group = "";
									filesize = token4;
									month = token5;
								}

								String day = tok.nextToken();
								String yearOrTime = tok.nextToken();
								// No colon means the token is a year and time stays "00:00". With
								// a colon the date carries no year.
								if (yearOrTime.indexOf(':') == -1)
								{
									date = month + ' ' + day + ' ' + yearOrTime;
								}
								else
								{
									date = month + ' ' + day;
									time = yearOrTime;
								}

								//Stuff for Symbolic Links
								String remainder = tok.nextToken(""); //The remainder of the line
								int linkIndex = remainder.indexOf(LINK_TOKEN); //find the symbolic link token
								if (linkIndex == -1)
								{ //didn't find a symbolic link
									filename = remainder.substring(1, remainder.length()); //strip leading space
								}
								else
								{
									filename = remainder.substring(1, linkIndex - 1);
									target = remainder.substring((linkIndex + LINK_TOKEN.length() + 1), remainder.length());
								}

								parser = new UnixParser();
							}
							// SFTP listing: no link count, group column always present
							else
							{
								isDirectory = (firstToken.charAt(0) == 'd');
								permissions = firstToken.substring(1);
								// An SFTP listing has no link count, and the group column is
								// always read.
								owner = tok.nextToken();
								group = tok.nextToken();
								filesize = tok.nextToken();
								String month = tok.nextToken();
								String day = tok.nextToken();
								String year = tok.nextToken();
								date = month + ' ' + day + ' ' + year;
								time = tok.nextToken();

								//Stuff for Symbolic Links
								String remainder = tok.nextToken(""); //The remainder of the line
								int linkIndex = remainder.indexOf(LINK_TOKEN); //find the symbolic link token
								if (linkIndex == -1)
								{ //didn't find a symbolic link
									filename = remainder.substring(1, remainder.length()); //strip leading space
								}
								else
								{
									filename = remainder.substring(1, linkIndex - 1);
									target = remainder.substring((linkIndex + LINK_TOKEN.length() + 1), remainder.length());
								}

								parser = new UnixParser();
							}

						}
						else if (firstToken.length() == 8)
						{
							//its NT-style
							date = firstToken;
							time = tok.nextToken();
							String dirOrSize = tok.nextToken();
							if (dirOrSize.equals("<DIR>"))
							{ //it's a directory
								isDirectory = true;
							}
							else
							{
								filesize = dirOrSize;
							}
							// The rest of the line is taken whole, so NT names with spaces stay
							// intact.
							filename = tok.nextToken("").trim(); //what's left is the filename

							parser = new NTParser();
						}
						// Listing whose first token is a 9-character permission string
						else if (firstToken.length() == 9)
						{
							try
							{
								// Entries of this style are never directories and keep no parser.
								// The name is a single token, so it ends at its first space.
								isDirectory = false;
								permissions = firstToken;
								owner = tok.nextToken();
								group = tok.nextToken();
								filesize = tok.nextToken();
								String month = tok.nextToken();
								String day = tok.nextToken();
								String year = tok.nextToken();
								date = month + ' ' + day + ' ' + year;
								time = tok.nextToken();
								filename = tok.nextToken();
							}
							catch (NoSuchElementException e)
							{
								throw new FileListParseException("Unrecognized FTP directory listing style: " + line, line);
							}
						}
						else
						{
							// Any other first-token length fails the whole listing, not just this
							// line.
							throw new FileListParseException("Unrecognized FTP directory listing style: " + line, line);
						}

						//Determine if we should ad the entry and do so if we should
						if ((isDirectory && includeDirectories) || (!isDirectory && includeFiles))
						{
							if (filename != null)
							{
								filename = filename.trim();
							}

							// The current and parent directory entries are never returned.
							if (!filename.equals(".") && !filename.equals(".."))
							{
								if (target != null)
								{
									target = target.trim();
								}

								results.add(new MyFtpFile(date, isDirectory, filename, filesize, group, target, owner, permissions, time, parser));

							}
						}
					}
				}

				return results;
			}
			finally
			{
				reader.close();
			}
		}
		catch (IOException e)
		{
			// The listing is read from a string, and any IOException is rethrown as a
			// ComponentException.
			ComponentException ex = new ComponentException(e);
			throw ex;
		}
	}

	/**
	 * Retrieves a directory listing from the current Ftp connection.
	 * The current Ftp connection can be any UNIX like platform.
	 *  
	 * For those systems that send a fifth token which is a number,
	 * that is assumed to be the file size and grouping is set to
	 * blank.
	 * 
	 * @param includeFiles If true add all files.
	 * @param includeDirectories If true then add directories.
	 *
	 * @return A list of the files and directories.
	 *  
	 * @throws FtpException
	 * @throws SftpException
	 * @throws FlowException
	 */

	public static List<FtpFile> getFileList(FTPConnection.Client ftp, boolean includeFiles, boolean includeDirectories)
		throws FtpException, SftpException, FlowException
	{
		return getFileList(ftp, includeFiles, includeDirectories, null);
	}


	/**
	 * Retrieves a directory listing from the current Ftp connection.
	 * The current Ftp connection can be any UNIX like platform.
	 * 
	 * For those systems that send a fifth token which is a number,
	 * that is assumed to be the file size and grouping is set to
	 * blank.
	 * 
	 * @param ftp Ftp client class.
	 * @param wildcard File pattern string.
	 * @param includeFiles If true add all files.
	 * @param includeDirectories If true then add directories.
	 *
	 * @return A list of the files and directories.
	 *  	
	 * @throws FtpException
	 * @throws SftpException
	 * @throws FlowException
	 */
	public static List<FtpFile> getFileList(FTPConnection.Client ftp, String wildcard, boolean includeFiles, boolean includeDirectories)
		throws FtpException, SftpException, FlowException
	{
		return getFileList(ftp, wildcard, includeFiles, includeDirectories, null);
	}


	public static List<FtpFile> getFileList(
		FTPConnection.Client ftp,
		String wildcard,
		boolean includeFiles,
		boolean includeDirectories,
		String systemType)
		throws FtpException, SftpException, FlowException
	{
		List<FtpFile> results = new ArrayList<FtpFile>();

		// Without '*' or '?', the name goes to the server listing. Otherwise the whole current
		// directory is listed and matched locally against the pattern.
		if (wildcard.indexOf('*') == -1 && wildcard.indexOf('?') == -1)
		{
			results = getFileList(ftp, includeFiles, includeDirectories, wildcard, systemType);
		}
		else
		{
			PatternFilenameFilter filter = new PatternFilenameFilter();
			filter.addIncludes(wildcard);

			List<FtpFile> allFiles = getFileList(ftp, includeFiles, includeDirectories, null, systemType);

			File dir = new File(ftp.getDir());

			Iterator<FtpFile> iter = allFiles.iterator();
			while (iter.hasNext())
			{
				FtpFile thisFile = iter.next();

				if (filter.accept(dir, thisFile.getFilename()))
				{
					results.add(thisFile);
				}
			}
		}

		return results;
	}

	/**
	 * Returns a list of file paths that match the passed in path that is in an ftp server.
	 * Unlike getFileList, the elements in the returned list are not file objects but 
	 * just String values of full paths.
	 * 
	 * If no file matches the specified wildcard, an empty list is returned.
	 * @param ftp Ftp client class.
	 * @param path file path, may contain a wildcard
	 * @return files path list
	 * @throws FtpException
	 * @throws SftpException
	 * @throws FlowException if the listing cannot be parsed and the path uses a wildcard
	 */
	public static List<String> getSimpleFileList(FTPConnection.Client ftp, String path) throws FtpException, SftpException, FlowException
	{
		List<String> results = new ArrayList<String>();

		// This flag is used for AS400 directory style
		String systemType = getSystemType(ftp);
		boolean isAS400 = ((systemType != null) && (systemType.equalsIgnoreCase("OS/400")));

		// On OS/400 a path without a wildcard is returned unchanged, without any listing.
		if (isAS400 && !isUseWildcard(path))
		{
			// AS400 mode using single path...
			results.add(path);
		}
		else
		{
			path = path.replace('\\', '/');
			String dir = null;

			// branch path and wildcard and directory
			int idx = path.lastIndexOf('/');
			// Splitting at the last '/' moves the client into dir as a side effect, and only the
			// name part is matched.
			if (idx != -1)
			{
				// set directory and update path
				dir = path.substring(0, idx);
				path = path.substring(idx + 1);

				ftp.setDir(dir);
			}

			// get file list
			try
			{
				List<FtpFile> list = getFileList(ftp, path, true, false, systemType);
				for (int i = 0; i < list.size(); ++i)
				{
					FtpFile thisFile = list.get(i);

					// Names are prefixed with dir so results keep the caller's directory part.
					if (dir == null)
					{
						results.add(thisFile.getFilename());
					}
					else
					{
						results.add(dir + '/' + thisFile.getFilename());
					}
				}
			}
			catch (FileListParseException e)
			{
				// Without a wildcard the path is used as it is even if the listing cannot be parsed
				if (isUseWildcard(path))
				{
					throw e;
				}

				// path here is only the name part after the last '/'.
				results.add(dir == null ? path : dir + '/' + path);
			}
		}

		return results;
	}

	/**
	 * Gets FTP server system type.
	 * 
	 * @param ftp
	 * @return system type
	 */
	public static String getSystemType(FTPConnection.Client ftp) throws SftpException, FtpException
	{
		return ftp.getSystemType();
	}

	private static boolean isSftp(FTPConnection.Client ftp)
	{
		return (ftp instanceof FTPConnection.SFTPClient);
	}

	/**
	 * Gets whether ends with path separator.
	 * If specified character sequence ends with '\' or '/', return true.
	 * @param str character sequence
	 * @return whether ends with path separator
	 */
	public static boolean isEndWithPathSeparator(String str)
	{
		// An empty string never ends with a separator.
		if (StringUtil.isEmpty(str))
		{
			return false;
		}

		char c = str.charAt(str.length() - 1);

		return  ((c == '\\') || (c == '/'));
	}

	/**
	 * Gets whether use a wild card in specified character sequence.
	 * @param str character sequence
	 * @return whether use a wild card in specified character sequence
	 */
	public static boolean isUseWildcard(String str)
	{
		return ((getWildcardIndex(str) != -1));
	}

	/**
	 * Gets wild card index (first index) of specified character sequence.
	 * When non-use wild card -1, is returned.
	 * @param str character sequence
	 * @return wild card index
	 */
	public static int getWildcardIndex(String str)
	{
		// str must be non-null. Only '*' and '?' count as wildcard characters.
		int len = str.length();

		for (int i = 0; i < len; i++)
		{
			char c = str.charAt(i);

			// '*' or '?' is wildcard
			if ((c == '*') || (c == '?'))
			{
				return i;
			}
		}

		return -1;
	}
}
