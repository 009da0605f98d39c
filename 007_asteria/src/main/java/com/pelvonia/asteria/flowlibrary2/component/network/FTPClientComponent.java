/*
 * Adds a file path and a transfer mode to the FTP base and turns the path into directory changes
 * on the server. initFtp gets a client, sets binary or ASCII mode and enters each directory
 * segment of FilePath, creating missing ones if asked. It returns the client and the final segment
 * in an FtpInfo, which is then handed to termFtp to release the client. A missing directory
 * surfaces as a general FTP error wrapping a DirectoryNotFoundException that names the path walked
 * so far.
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

/****************************************************************
 *
 * ファイルパスを扱うFTP系Component共通部分<BR>
 * <P>
 * 
 *****************************************************************/
abstract class FTPClientComponent extends FTPBaseComponent {
	
	//---------------------------------------------------------------- 定数群

	/** ファイルパスプロパティ名 */
	private static final String FILE_PATH_PROPERTY = "FilePath";
	
	/** 転送モードプロパティ名 */
	private static final String TRANSFER_MODE_PROPERTY = "TransferMode";
	/** 転送モード：BINARY */
	private static final String MODE_BINARY = "Binary";
	/** 転送モード：ASCII */
	private static final String MODE_ASCII  = "Ascii";
	
	
	//---------------------------------------------------------------- インスタンス変数
	
	/** ファイルパスプロパティ */
	protected StringProperty _filePathProp =
			new StringProperty(FILE_PATH_PROPERTY, true, true);
	
	/** 転送モード */
	protected EnumProperty _transferModeProp =
			new EnumProperty(TRANSFER_MODE_PROPERTY, true, true, MODE_BINARY);
	
	
	//---------------------------------------------------------------- コンストラクタ
	
	/**
	 * コンストラクタ<BR>
	 */
	public FTPClientComponent() {
		
		//転送モード
		_transferModeProp.addEnumeration(MODE_BINARY);
		// Binary is the default; initFtp sets ASCII for any value other than Binary.
		_transferModeProp.addEnumeration(MODE_ASCII);
		
		//プロパティを登録
		registerProperty(_filePathProp);
		registerProperty(_transferModeProp);
	}
	
	//---------------------------------------------------------------- 主なメソッド
	
	/**
	 * FTP接続を取得し、転送モードの設定とディレクトリ移動を行う。
	 * 
	 * @param context コンテキスト
	 * @param createDirs 無い場合ディレクトリを作成するか
	 * @return FTP接続とファイル名
	 * @throws FlowException
	 */
	protected FtpInfo initFtp(ExecuteContext context, boolean createDirs)
	throws FlowException {
		
		String path;
		FTPConnection.Client ftp;
		try {
			//FTP接続取得
			ftp = getFtpClient(context);
			//転送モード
			if (_transferModeProp.strValue().equals(MODE_BINARY)) {
				ftp.setBinary();
			} else {
				ftp.setAscii();
			}
			
			//ディレクトリ移動　ファイル名を取得
			path = changeDir(ftp, _filePathProp.strValue(), createDirs);
			
		} //SftpFileNotFoundExceptionがSftpExceptionのサブタイプのため先頭で捕まえる 
		catch (SftpFileNotFoundException e) {
			//指定したディレクトリが無い場合
			throw createGeneralFtpException(new DirectoryNotFoundException(e, e.getFilename()));
		}
		catch (FtpException e) {	//予期せぬエラー
			// Other protocol errors while setting the mode or changing directories become the
			// general FTP error; FlowExceptions from getFtpClient propagate unchanged.
			throw createGeneralFtpException(e);
		}
		catch (SftpException e) {	//予期せぬエラー
			throw createGeneralFtpException(e);
		}
		
		//FTPClient とファイル名を格納して返却
		return new FtpInfo(ftp, path);
	}
	
	/**
	 * FTP環境の開放
	 * 
	 * @param info FTP環境
	 */
	protected void termFtp(FtpInfo info) {
		
		//FTP接続の解放
		releaseFtpClient(info.client);
	}
	
	/**
	 * FTP接続のカレントディレクトリを移動
	 * 
	 * @param ftp FTP接続
	 * @param path パス
	 * @param doCreateDir 無い場合ディレクトリを作成するか
	 * @return ファイル名部分
	 * @throws ComponentException ディレクトリが見つからない時に発生
	 */
	private String changeDir(FTPConnection.Client ftp, String path, boolean doCreateDir)
	throws ComponentException {
		// The last segment is taken as a file name, so only the segments before it are entered.
		return changeDir(ftp, path, false, doCreateDir);
	}

	/**
	 * FTP接続のカレントディレクトリを移動
	 * 
	 * @param ftp FTP接続
	 * @param path パス
	 * @param doCdLastPath 最後のパスも移動させるか（ディレクトリにのみ使用可）
	 * @param doCreateDir 無い場合ディレクトリを作成するか
	 * @return ファイル名部分
	 * @throws ComponentException ディレクトリが見つからない時に発生
	 */
	protected String changeDir(FTPConnection.Client ftp, String path, boolean doCdLastPath, boolean doCreateDir)
	throws ComponentException {
		
		try {
			// Example with separator '/': "in/sub/data.csv" splits into [in, sub, data.csv]. With
			// doCdLastPath false, data.csv is removed and returned, while in and then sub are
			// entered.
			List<String> dirList = new ArrayList<String>();	//対象パス
			
			//ディレクトリに分解する
			path = FileUtil.replaceSeparator(path);
			
			if (path.indexOf(File.separatorChar) != -1) {	//区切り文字を含む場合
				// StringTokenizer skips empty tokens, so a leading or doubled separator adds no
				// empty segment and the walk starts from the client's current directory.
				StringTokenizer st = new StringTokenizer(path, File.separator);
				while (st.hasMoreTokens()) {
					dirList.add(st.nextToken());
				}
			}
			else if (!StringUtil.isEmpty(path)) {	//区切り文字なし
				// An empty path gives no segments, so no directory is changed and the path is
				// returned unchanged.
				dirList.add(path);
			}
			
			//最後の要素をファイル名として取り出す
			int size = dirList.size();
			if (size > 0 && !doCdLastPath) {
				// With doCdLastPath true every segment is entered, and the value returned is the
				// whole path after separator replacement.
				path = dirList.remove(size - 1);
			}
			
			//FTP/SFTPごとにディレクトリを移動
			if (ftp instanceof FTPConnection.FTPClient) {
				// Any client that is not an FTPClient is cast to SFTPClient.
				changeDirForFtp((FTPConnection.FTPClient)ftp, doCreateDir, dirList);
			} else {
				changeDirForSftp((FTPConnection.SFTPClient)ftp, doCreateDir, dirList);
			}
			
			return path;
			
		}
		catch (SftpException e) {
			throw createGeneralFtpException(e);		//SFTP固有エラー
		}
		catch (FtpException e) {
			throw createGeneralFtpException(e);		//予期せぬエラー
		}
	}
	
	private void changeDirForFtp(FTPConnection.FTPClient client, boolean doCreateDir, List<String> dirList) throws FtpException, SftpException, ComponentException {
		int n = dirList.size();
		for (int i = 0; i < n; i++) {
			String thisDir = dirList.get(i);
			//移動
			try {
				client.setDir(thisDir);
			}
			catch (FtpException | SftpException e) {
				if (!doCreateDir) {
					//指定されたディレクトリが無い場合
					StringBuilder buf = new StringBuilder();
					// The error names the segments up to and including the failing one, joined by
					// '/': failing at b in [a, b, c] gives "a/b".
					for (int j = 0; j <= i; j++) {
						if (j != 0) {
							buf.append("/");
						}
						buf.append(dirList.get(j));
					}
					throw createGeneralFtpException(new DirectoryNotFoundException(e, buf.toString()));
				}
				// With doCreateDir, the missing directory is created in the current directory and
				// then entered.
				client.makeDir(thisDir);
				client.setDir(thisDir);
			}
		}
	}
	
	private void changeDirForSftp(FTPConnection.SFTPClient client, boolean doCreateDir, List<String> dirList) throws FtpException, SftpException, ComponentException {
		String currentDir = client.getDir();
		int n = dirList.size();
		for (int i = 0; i < n; i++) {
			String thisDir = dirList.get(i);
			//移動
			try {
				client.setDir(thisDir);
				//一覧を取得してディレクトリの存在を確認する
				client.getDirListing();
				// Records the last directory that was entered and listed successfully, for the
				// recovery below.
				currentDir = client.getDir();
			}
			catch (FtpException | SftpException e) {
				if (!doCreateDir) {
					//指定されたディレクトリが無い場合
					StringBuilder buf = new StringBuilder();
					for (int j = 0; j <= i; j++) {
						if (j != 0) {
							buf.append("/");
						}
						buf.append(dirList.get(j));
					}
					throw createGeneralFtpException(new DirectoryNotFoundException(e, buf.toString()));
				}
				// The failed step may have changed directory before the listing failed, so the
				// client returns to the last good directory before creating the new one.
				client.setDir(currentDir); /*新規作成前に戻す*/
				client.makeDir(thisDir);
				client.setDir(thisDir);
				currentDir = client.getDir();
			}
		}
	}
	
	/**
	 * 指定したパスが存在しない場合に発生
	 */
	static class DirectoryNotFoundException extends Exception {
		
		private String _dir;
		
		public DirectoryNotFoundException(String dir) {
			_dir = dir;
		}
		
		public DirectoryNotFoundException(Exception e, String dir) {
			// With a cause, the message is the cause's toString, and createGeneralFtpException
			// passes that as its hint; the directory name is available only through
			// getDirectoryName.
			super(e);
			_dir = dir;
		}

		public String getDirectoryName() {
			return _dir;
		}
	}
	
	/**
	 * Result of initFtp: the client to hand back to termFtp and the final path segment left after
	 * the directory changes.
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
