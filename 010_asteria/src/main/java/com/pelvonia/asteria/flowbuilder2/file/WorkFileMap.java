/*
 * Tracks local files mapped to file paths on server homes, with the modification time last seen
 * for each, and uploads them back when they change. add registers a file, check asks the user
 * about each changed file on a writable server, and closeServer drops one server's entries.
 * Uploads go through an ExternalFileClient. For a version-controlled server, the file's directory
 * is refreshed after the upload.
 */
package com.pelvonia.asteria.flowbuilder2.file;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.repository.client.ExternalFileClient;
import com.pelvonia.asteria.repository.client.FileClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JOptionPane;

public class WorkFileMap {

	private static final int MAX_SIZE = 50;
	
	private Map _map = new HashMap();

	private boolean _bInProcess = false;
	
	public WorkFileMap()
	{
	}
	public void add(File f, ServerHomeNode shn, String filepath)
	{
		// When the map already holds MAX_SIZE (50) entries, a warning is shown and every entry is
		// dropped before adding, so adding a 51st file leaves a map of one. Keys are Files, so
		// re-adding a file replaces its entry.
		if (_map.size() >= MAX_SIZE) {
			MessageDialog.showWarning(1224);
			_map.clear();
		} else {
		}
		_map.put(f, new Info(shn, filepath, f.lastModified()));
	}
	public void closeServer(ServerHomeNode shn)
	{
		ArrayList list = new ArrayList();
		Iterator it = _map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			File f = (File)entry.getKey();
			Info info = (Info)entry.getValue();
			// Servers are compared by identity. Keys are gathered first and removed afterwards,
			// because removing from the map while iterating its entry set would fail.
			if (info.getServer() == shn) {
				list.add(f);
			}
		}
		int i;
		for (i=0; i<list.size(); i++) {
			_map.remove(list.get(i));
		}
	}
	public void check()
	{
		// Makes a nested call return at once while a check is running, for example one made while
		// the confirmation dialog is open. The finally block clears the flag even if a dialog or
		// upload throws.
		if (_bInProcess) {
			return;
		}
		_bInProcess = true;
		try {
			Iterator it = _map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry)it.next();
				File f = (File)entry.getKey();
				Info info = (Info)entry.getValue();
				// Read-only servers are skipped without updating the timestamp, so the change is
				// still found by a later check.
				if (info.getServer().isReadOnly()) {
					continue;
				}
				if (f.lastModified() > info.lastModified()) {
				} else {
					continue;
				}
				int ret = MessageDialog.showConfirm(
					1225,
					f.getName(),
					info.getServer(),
					info.getFilePath(),
					JOptionPane.YES_NO_OPTION);
				if (ret == JOptionPane.YES_OPTION) {
					updateFile(f, info);
				} else {
				}
				// 回答にかかわらず、ファイルの現在のタイムスタンプを記録する。
				info.setLastModified(f.lastModified());
						
			}
		} finally {
			_bInProcess = false;
		}
	}
	/**
	 * True only for a registered file modified after its recorded time; an unregistered file gives
	 * false.
	 */
	public boolean isUpdateTarget(File f)
	{
		Info info = (Info)_map.get(f);
		if (info == null) {
			return false;
		} else {
			return (f.lastModified() > info.lastModified());
		}
	}
	/**
	 * Uploads without asking the user and records the new timestamp; an unregistered file is
	 * ignored.
	 */
	public void updateFile(File f)
	{
		Info info = (Info)_map.get(f);
		if (info != null) {
		} else {
			return;
		}
		updateFile(f, info);
		info.setLastModified(f.lastModified());
	}
	/**
	 * Errors are shown here and not rethrown, so callers record the new timestamp either way. For
	 * path "proj/a.xml" the refreshed directory is "proj"; for "a.xml", which has no slash, it is
	 * ".".
	 */
	private void updateFile(File f, Info info)
	{
		FileClient client = new ExternalFileClient(info.getServer().getClient());
		try {
			String path = info.getFilePath();
			client.upload(path, f);
			if (info.getServer().isVersionControl()) {
				// リフレッシュ
				int idx = path.lastIndexOf('/');
				String dir = (idx == -1) ? "." : path.substring(0, idx);
				info.getServer().refresh(dir);
			} else {
			}
		} catch (IOException ex) {
			MessageDialog.showError(ex);
		}
	}
	private static class Info
	{
		private ServerHomeNode _server;
		private String _filepath;
		private long _lastModified;
		
		public Info(ServerHomeNode shn, String filepath, long lastModified)
		{
			_server = shn;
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
		public void setLastModified(long time)
		{
			_lastModified = time;
		}
	}
}
