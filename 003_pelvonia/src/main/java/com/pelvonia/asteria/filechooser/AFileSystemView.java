package com.pelvonia.asteria.filechooser;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.repository.client.FileClient;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

/**
 * File system view over a repository FileClient. The home directory is its only root, and every
 * File it creates is an AsteriaFile.
 */
public class AFileSystemView
	extends FileSystemView
{
	/**
	 * NewFolder string
	 */
	private String	_newFolderString = null;

	/**
	 * NewFolder string pattern for subsequent folders
	 */
	private String	_newFolderNextString = null;

	private FileClient	_client = null;
	private AsteriaFile	_root = null;

	public AFileSystemView(FileClient client) {
		super();
		_client = client;
	}

	/**
	 * Return true if <code>f</code> is the home directory, which is the only root.
	 */
	@Override
	public boolean isRoot(File f) {
		// Equality compares paths between AsteriaFiles, so any AsteriaFile with the root's path
		// counts as root, not just the cached instance.
		return getHomeDirectory().equals(f);
	}

	/**
	 * Return a file's name, or "&lt;HOME&gt;" for the root.
	 */
	@Override
	public String getSystemDisplayName(File f)  {
		String	name = null;
		if (f != null) {
			name = (isRoot(f) ? "<HOME>" : f.getName());
		}

		return name;
	}


    @Override
    public Icon getSystemIcon(File f) {
		return UIManager.getIcon(f.isDirectory() ? "FileView.directoryIcon" : "FileView.fileIcon");
    }

	/**
	 * Creates a new folder with a default folder name in given containing directory
	 */
    @Override
    public File createNewFolder(File containingDir) throws IOException {
        if (containingDir == null) {
			throw new IOException("Containing directory is null:");
        }

		File	newFolder = null;

		newFolder = createFileObject(containingDir, getNewFolderString());
        int	i = 2;
        // Tries NewFolder, then NewFolder2 and so on up to NewFolder99. Each exists() call on a
        // new object may ask the server.
        while (newFolder.exists() && i < 100) {
			newFolder = createFileObject(containingDir,
				MessageFormat.format(getNewFolderNextString(), new Integer(i)));
            i++;
        }

        // When all 99 names are taken, this throws rather than reusing a name.
        if (newFolder.exists()) {
			throw new IOException("Directory already exists:"	+ newFolder.getAbsolutePath());
        } else {
         	newFolder.mkdirs();
        }

        return newFolder;
    }

	@Override
	public boolean isFileSystemRoot(File dir) {
		return isRoot(dir);
	}

	@Override
	public boolean isComputerNode(File dir) {
		return false;
	}

	/**
	 * Returns the home directory as the only root.
	 */
	@Override
	public File[] getRoots() {
	  return new File[] { getHomeDirectory() };
	}

	/**
	 * Return the user's default starting directory for the file chooser.
	 */
	@Override
	public File getHomeDirectory() {
		// The root is created on first use and then kept, so isRoot, getRoots and
		// getParentDirectory all use one instance.
		if (_root == null) {
			_root = AsteriaFile.createRootDirectory(_client);
		}

		return _root;
	}

	/**
	 * Return the user's default starting directory for the file chooser.
	 */
	@Override
	public File getDefaultDirectory() {
		return getHomeDirectory();
	}

	@Override
	public File createFileObject(File dir, String filename) {
		if (dir == null) {
			return new AsteriaFile(_client, filename);
		}
		return new AsteriaFile(_client, dir, filename);
	}


	/**
	 * Creates a repository file object for the given path.
	 */
	@Override
	public File createFileObject(String path) {
		return createFileObject(null, path);
	}

	public File createFileObject(FileInfo info) {
		return new AsteriaFile(_client, info);
	}

	/**
	 * Gets the list of files in the given directory.
	 */
	@Override
	public File[] getFiles(File dir, boolean useFileHiding) {
		try {
			// A listing error gives an empty directory instead of an exception. useFileHiding has
			// no effect here.
			FileInfo[]	list = _client.list(dir.toString());
			File[]	ret = new File[list.length];
			for (int i = 0; i < list.length; i++) {
				ret[i] = createFileObject(list[i]);
			}
			return ret;
		} catch (AsteriaClientException e) {
			return new File[0];
		}
	}

	/**
	 * Returns the parent directory of <code>dir</code>.
	 */
	@Override
	public File getParentDirectory(File dir) {
		if (dir == null || isRoot(dir)) {
			return null;
		}

		File	ret = dir.getParentFile();
		// A top-level entry has no parent path, so its parent is the root.
		if (ret == null) {
			ret = getHomeDirectory();
		}

		return ret;
	}

	private String getNewFolderString() {
		if (_newFolderString == null) {
			initNewFolderString();
		}
		return _newFolderString;
	}

	private String getNewFolderNextString() {
		if (_newFolderNextString == null) {
			initNewFolderString();
		}
		return _newFolderNextString;
	}

	/**
	 * Both strings are set together, so either getter fills both. {0} receives the MessageFormat
	 * counter, giving, for example, NewFolder3.
	 */
	private void initNewFolderString() {
		_newFolderString = "NewFolder";
		_newFolderNextString = "NewFolder{0}";
	}

}
