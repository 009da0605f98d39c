/*
 * Adds a remote file path and a Binary or Ascii transfer mode on top of the FTP base. initFtp gets
 * a client, sets the mode, and walks the client into the directories of the FilePath value,
 * creating missing ones when asked. It returns the client and the last path segment together in an
 * FtpInfo. Subclasses run their transfer with that info and then call termFtp to release the
 * client; if initFtp fails, it releases the client before the exception leaves. FTP and SFTP
 * clients walk directories differently, and a missing directory is reported as the slash-joined
 * path up to the failing segment.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.connection.FTPConnection;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.inet.ftp.FtpException;
import com.pelvonia.asteria.util.inet.sftp.SftpException;
import com.pelvonia.asteria.util.inet.sftp.SftpFileNotFoundException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 파일 경로와 전송 모드를 사용하는 FTP 컴포넌트의 Base 클래스.
 */
abstract class FTPClientComponent extends FTPBaseComponent {
	//For properties
	private static final String FILE_PATH_PROPERTY = "FilePath";
	private static final String TRANSFER_MODE_PROPERTY = "TransferMode";

	private static final String MODE_BINARY = "Binary";
	private static final String MODE_ASCII = "Ascii";

	//For property
	protected StringProperty _filePathProp = new StringProperty(FILE_PATH_PROPERTY, true, true);
	protected EnumProperty _transferModeProp = new EnumProperty(TRANSFER_MODE_PROPERTY, true, true, MODE_BINARY);

	public FTPClientComponent() {
		this._transferModeProp.addEnumeration(MODE_BINARY);
		this._transferModeProp.addEnumeration(MODE_ASCII);

		registProperty(this._filePathProp);
		registProperty(this._transferModeProp);
	}

	/**
	 * When createDirs is true, missing directories are made instead of reported. The returned
	 * FtpInfo holds the client until termFtp is called with it.
	 */
	protected FtpInfo initFtp(ExecuteContext context, boolean createDirs) throws FlowException {
		FTPConnection.Client ftp = null;
		boolean succeeded = false;
		try {
			ftp = getFtpClient(context);
			// Only the exact value Binary selects binary mode; any other value means ASCII.
			if (this._transferModeProp.strValue().equals(MODE_BINARY)) {
				ftp.setBinary();
			} else {
				ftp.setAscii();
			}
			String path = changeDir(ftp, this._filePathProp.strValue(), createDirs);
			FtpInfo info = new FtpInfo(ftp, path);
			// Set only once every step has succeeded, so finally releases the client on every
			// exception path but leaves it open for the caller on success.
			succeeded = true;
			return info;
		} catch(SftpFileNotFoundException e) {
			// Reports the file name carried by the SFTP exception as the missing directory.
			throw createGeneralFtpException(new DirectoryNotFoundException(e, e.getFilename()));
		} catch(FtpException e) {
			throw createGeneralFtpException(e);
		} catch(SftpException e) {
			throw createGeneralFtpException(e);
		} finally {
			if (!succeeded && ftp != null) {
				releaseFtpClient(ftp);
			}
		}
	}

	protected void termFtp(FtpInfo info) {
		releaseFtpClient(info.client);
	}

	private String changeDir(FTPConnection.Client ftp, String path, boolean createDir) throws ComponentException {
		return changeDir(ftp, path, false, createDir);
	}

	/**
	 * Example: out/daily/report.csv with changeLast false enters out, then daily, and returns
	 * report.csv. With changeLast true it also tries to enter report.csv and returns the
	 * normalized full path. A path with no separator is a single segment, and an empty path gives
	 * no segments and is returned as it is.
	 */
	protected String changeDir(FTPConnection.Client ftp, String path, boolean changeLast, boolean createDir) throws ComponentException {
		try {
			List<String> dirList = new ArrayList<String>();
			path = FileUtil.replaceSeparator(path);
			if (path.indexOf(File.separatorChar) != -1) {
				// 파일 구분자로 토큰 생성한다.
				StringTokenizer st = new StringTokenizer(path, File.separator);
				// StringTokenizer skips empty tokens, so leading, trailing or doubled separators
				// add no empty segments.
				while(st.hasMoreTokens()) {
					dirList.add(st.nextToken());
				}
			} else if (!StringUtil.isEmpty(path)) {
				dirList.add(path);
			}

			int size = dirList.size();
			if ( (size > 0) && (!changeLast) ) {
				// 마지막 토큰은 디렉토리로 이동하지 않고 이름으로 돌려준다
				path = dirList.remove(size - 1);
			}

			// Every client that is not an FTPClient is cast to SFTPClient.
			if (ftp instanceof FTPConnection.FTPClient) {
				changeDirForFtp((FTPConnection.FTPClient)ftp, createDir, dirList);
			} else {
				changeDirForSftp((FTPConnection.SFTPClient)ftp, createDir, dirList);
			}

			return path;
		} catch(SftpException e) {
			throw createGeneralFtpException(e);
		} catch(FtpException e) {
			throw createGeneralFtpException(e);
		}
	}

	/**
	 * Each segment is entered relative to the directory reached by the one before it.
	 */
	private void changeDirForFtp(FTPConnection.FTPClient ftp, boolean createDir, List<String> dirList) throws FtpException, SftpException, ComponentException {
		int n = dirList.size();
		for(int i = 0; i < n; i++) {
			String thisDir = dirList.get(i);
			try {
				ftp.setDir(thisDir);
			} catch(FtpException e) {
				if (createDir == false) {
					// Rebuilds the path up to the failing segment; for example, [out, daily]
					// failing at daily gives out/daily.
					StringBuilder buf = new StringBuilder();
					for(int j = 0; j <= i; j++) {
						if (j != 0) buf.append("/");
						buf.append(dirList.get(j));
					}
					throw createGeneralFtpException(new DirectoryNotFoundException(e, buf.toString()));
				} else {
					ftp.makeDir(thisDir);
					ftp.setDir(thisDir);
				}
			} catch(SftpException e) {
				if (createDir == false) {
					StringBuilder buf = new StringBuilder();
					for(int j = 0; j <= i; j++) {
						if (j != 0) buf.append("/");
						buf.append(dirList.get(j));
					}
					throw createGeneralFtpException(new DirectoryNotFoundException(e, buf.toString()));
				} else {
					ftp.makeDir(thisDir);
					ftp.setDir(thisDir);
				}
			}
		}
	}

	private void changeDirForSftp(FTPConnection.SFTPClient ftp, boolean createDir, List<String> dirList) throws FtpException, SftpException, ComponentException {
		// Holds the last directory entered successfully, so a failed step can go back there before
		// making the new directory.
		String currentDir = ftp.getDir();
		int n = dirList.size();
		for(int i = 0; i < n; i++) {
			String thisDir = dirList.get(i);
			try {
				ftp.setDir(thisDir);
				// The listing is fetched after each setDir, so a segment counts as entered only if
				// it can also be listed.
				ftp.getDirListing();
				currentDir = ftp.getDir();
			} catch(FtpException e) {
				if (createDir == false) {
					StringBuilder buf = new StringBuilder();
					for(int j = 0; j <= i; j++) {
						if (j != 0) buf.append("/");
						buf.append(dirList.get(j));
					}
					throw createGeneralFtpException(new DirectoryNotFoundException(e, buf.toString()));
				} else {
					// Goes back to the last good directory so the new directory is made under it.
					ftp.setDir(currentDir);
					ftp.makeDir(thisDir);
					ftp.setDir(thisDir);
				}
			} catch(SftpException e) {
				if (createDir == false) {
					StringBuilder buf = new StringBuilder();
					for(int j = 0; j <= i; j++) {
						if (j != 0) buf.append("/");
						buf.append(dirList.get(j));
					}
					throw createGeneralFtpException(new DirectoryNotFoundException(e, buf.toString()));
				} else {
					ftp.setDir(currentDir);
					ftp.makeDir(thisDir);
					ftp.setDir(thisDir);
				}
			}
		}
	}

	/**
	 * Carries the missing directory's name, and is always wrapped in the general FTP exception
	 * before it is thrown.
	 */
	static class DirectoryNotFoundException extends Exception {
		private String _dir;
		public DirectoryNotFoundException(String dir) { this._dir = dir; }
		public DirectoryNotFoundException(Exception e, String dir) { super(e); this._dir = dir; }
		public String getDirectoryName() { return this._dir; }
	}

	/**
	 * Holds the client and the file name left over by changeDir; the private constructor means it
	 * is built only inside this class, by initFtp.
	 */
	protected static class FtpInfo {
		public FTPConnection.Client client;
		public String path;
		private FtpInfo(FTPConnection.Client client, String path) {
			this.client = client;
			this.path = path;
		}
	}
}
