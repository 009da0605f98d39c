/*
 * Backs the builder's abstract file manager with a repository client: listing, locking,
 * downloading, uploading, searching and version-control commands are all handed to one FileClient
 * given at construction. The protected do* hooks receive FileInfo objects and send only their
 * relative paths to the client, while the public methods pass path strings through as given. The
 * file and folder choosers are constructed over the same client. normalizeFilePath is the one
 * method that works on the local java.io.File instead of the client.
 */
package com.pelvonia.asteria.flowbuilder2.server;

import com.pelvonia.asteria.filechooser.AFileChooser;
import com.pelvonia.asteria.filechooser.AFolderChooser;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.repository.client.FileClient;
import com.pelvonia.asteria.repository.search.SearchOption;
import com.pelvonia.asteria.repository.search.SearchResult;
import com.pelvonia.asteria.vc.command.Command;
import com.pelvonia.asteria.vc.command.CommandResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JFileChooser;

public class ServerFileManager extends FileManager
{
	/**
	 * Shared by every operation and by each chooser created here; it is assigned once and never
	 * replaced.
	 */
	private FileClient _client;
	
	public ServerFileManager(FileClient client)
	{
		_client = client;
	}

	@Override
	public FileInfo[] list(String dir) throws IOException
	{
		return _client.list(dir);
	}

	@Override
	public FileInfo[] listAll(String dir) throws IOException
	{
		return _client.listAll(dir);
	}

	@Override
	public FileInfo getFileInfo(String path) throws IOException
	{
		return _client.getFileInfo(path);
	}

	@Override
	protected boolean doMkdir(String path) throws IOException
	{
		return _client.mkdir(path);
	}

	@Override
	public boolean exists(String filepath) throws IOException
	{
		return _client.exists(filepath);
	}

	@Override
	protected boolean doDelete(FileInfo info, boolean recursive) throws IOException
	{
		// Only the relative path of the FileInfo reaches the client; the recursive flag is
		// forwarded unchanged.
		return _client.delete(info.getRelativePath(), recursive);
	}

	@Override
	protected boolean doLockAndDelete(FileInfo info) throws IOException
	{
		return _client.lockAndDelete(info.getRelativePath());
	}

	@Override
	public InputStream load(String filepath) throws IOException
	{
		return _client.download(filepath);
	}

	@Override
	public void downloadToFile(String filepath, String version, File destfile) throws IOException
	{
		_client.downloadToFile(filepath, version, destfile);
	}

	@Override
	public boolean lock(String filepath) throws IOException
	{
		return _client.lock(filepath);
	}

	@Override
	public boolean unlock(String filepath) throws IOException
	{
		return _client.unlock(filepath);
	}

	@Override
	public boolean lockExists(String filepath) throws IOException
	{
		return _client.lockExists(filepath);
	}
	
	@Override
	public String lockExists(String[] filepaths) throws IOException
	{
		// The array form returns a String rather than a boolean, so the client reports the result
		// for the whole batch in one value.
		return _client.lockExists(filepaths);
	}

	@Override
	public SearchResult[] search(String dir, String keyword, SearchOption option) throws IOException
	{
		return _client.search(dir, keyword, option);
	}

	@Override
	protected void doSave(String filepath, InputStream content, int length) throws IOException
	{
		// The stream and its length are passed unchanged; this method does not close the stream.
		_client.upload(filepath, content, length);
	}

	@Override
	protected boolean doCopy(FileInfo src, String destpath) throws IOException
	{
		return _client.copy(src.getRelativePath(), destpath);
	}

	@Override
	protected boolean doRename(FileInfo srcInfo, String destpath, boolean bMove) throws IOException
	{
		// bMove picks the client call: true sends the relative path to move, false sends it to
		// rename, with the same destination in both cases.
		if(bMove)
			return _client.move(srcInfo.getRelativePath(), destpath);
		else
			return _client.rename(srcInfo.getRelativePath(), destpath);
	}

	@Override
	public JFileChooser getFileChooser(String filter)
	{
		return new AFileChooser(_client, filter);
	}

	@Override
	public JFileChooser getFolderChooser(String filter)
	{
		return new AFolderChooser(_client, filter);
	}
	
	@Override
	public String normalizeFilePath(File f) 
	{
		String filename = f.toString();
		// Only files that exist are canonicalized; a missing file keeps its toString form, and if
		// getCanonicalPath throws, that earlier form is returned instead.
		if(f.exists()) {
			try {
				filename = f.getCanonicalPath();
			}
			catch(IOException ex) {}
		}
		return filename;
	}

	@Override
	public CommandResult versionControl(Command command) throws IOException
	{
		return _client.versionControl(command);
	}
}
