/*
 * Tracks local working copies of server files and uploads them when they change locally. Each
 * local File maps to the server node, the remote path and the modification time last seen for that
 * file. add records that time as the baseline, and check walks every entry, skipping read-only
 * servers. For each file now newer than its baseline, check asks for confirmation and may upload,
 * then moves the baseline forward. updateFile(File) uploads one file without asking, and
 * closeServer drops every entry of one server.
 */
package com.pelvonia.asteria.flowbuilder2.file;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.repository.client.FileClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class WorkFileMap
{
	
	/**
	 * Once the map holds 50 entries, the next add shows a warning and clears all of them before
	 * inserting, so 50 entries plus one more leaves a map of 1.
	 */
	private static final int MAX_SIZE = 50;
	
	private Map		_map;
	/**
	 * Set only while check runs; a call to check made during that time returns at once without
	 * looking at any file.
	 */
	private boolean	_bInProcess;
	
	private static class Info
	{
		private ServerHomeNode	_server;
		private String			_filepath;
		private long			_lastModified;
		
		public Info(ServerHomeNode server, String filepath, long lastModified)
		{
			_server = server;
			_filepath = filepath;
			_lastModified = lastModified;
		}
		
		public ServerHomeNode getServer()
		{
			return _server;
		}
		
		public String getFilePath()
		{
			return _filepath;
		}
		
		public long lastModified()
		{
			return _lastModified;
		}
		
		public void setLastModified(long lastModified)
		{
			_lastModified = lastModified;
		}
	}
	
	public WorkFileMap()
	{
		_map = new HashMap();
		_bInProcess = false;
	}
	
	public void add(File file, ServerHomeNode server, String filepath)
	{
		if (_map.size() >= MAX_SIZE) {
			MessageDialog.showWarning(1224);
			_map.clear();
		}
		
		// Keyed by File, so adding the same file again replaces its Info and resets the baseline
		// to the file's current time.
		_map
			.put(file,
				new Info(server, filepath, file.lastModified()));
	}
	
	public void closeServer(ServerHomeNode server)
	{
		// Matches are collected first and removed afterwards, because removing keys from the
		// HashMap while iterating its entry set would break the iterator.
		List fileList = new ArrayList();
		
		Set set = _map.entrySet();
		Iterator it = set.iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Entry) it.next();
			File file = (File) entry.getKey();
			WorkFileMap.Info info = (WorkFileMap.Info) entry.getValue();
			
			ServerHomeNode sv = (ServerHomeNode) info.getServer();
			// Compares server nodes by identity, not equals.
			if (sv == server) {
				fileList.add(file);
			}
		}
		
		for (int i = 0; i < fileList.size(); i++) {
			_map.remove(fileList.get(i));
		}
	}
	
	public void check()
	{
		if (_bInProcess) {
			return; // 無限ループ回避のため
		}
		
		_bInProcess = true; // 無限ループ回避のため
		try {
			Set set = _map.entrySet();
			Iterator it = set.iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Entry) it.next();
				File file = (File) entry.getKey();
				Info info = (Info) entry.getValue();
				
				ServerHomeNode server = info.getServer();
				// The baseline is left unchanged here, so the change stays pending and
				// isUpdateTarget still reports it.
				if (server.isReadOnly()) {
					continue; // 更新できないため
				}
				
				if (file.lastModified() > info.lastModified()) {
					// ローカルファイルが更新された場合
					int ret =
						MessageDialog.showConfirm(
							1225,
							file.getName(),
							server.toStringWithoutSpase(),
							info.getFilePath(),
							0);
					if (ret == 0) {
						updateFile(file, info);
					}
					// The baseline advances whether or not the upload was chosen or succeeded, so
					// a declined change is not asked about again until the file changes once more.
					info.setLastModified(file.lastModified());
				}
			}
		} finally {
			_bInProcess = false; // 無限ループ回避のため
		}
	}
	
	/**
	 * Returns false for a file that was never added; otherwise true only if the file is strictly
	 * newer than its baseline.
	 */
	public boolean isUpdateTarget(File file)
	{
		Info info = (Info) _map.get(file);
		if (info == null) {
			return false;
		}
		return file.lastModified() > info.lastModified();
	}
	
	public void updateFile(File file)
	{
		Info info = (Info) _map.get(file);
		// A file that is not registered is ignored.
		if (info != null) {
			updateFile(file, info);
			info.setLastModified(file.lastModified());
		}
	}
	
	private void updateFile(File file, Info info)
	{
		ServerHomeNode server = info.getServer();
		
		FileClient fc = new FileClient(server.getClient());
		try {
			String dstPath = info.getFilePath();
			fc.upload(dstPath, file);
			
			// Version-controlled servers are refreshed at the parent folder of the remote path:
			// "a/b/c.xml" refreshes "a/b", and "c.xml" with no slash refreshes ".".
			if (server.isVersionControl()) {
				int idx = dstPath.lastIndexOf('/');
				String refreshPath = (idx == -1) ? "." : dstPath.substring(0, idx);
				server.refresh(refreshPath);
			}

		} catch (IOException ex) {
			// A failed upload only shows an error here, and callers still move the baseline
			// forward.
			MessageDialog.showError(ex);
		}
	}

}
