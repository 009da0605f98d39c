/*
 * Adapts a RepositoryManager to the RepositoryClient interface for a user in the same process, and
 * wraps each RepositoryException, AACException or IOException in AsteriaClientException. The
 * client holds the acting user given to the constructor and the manager that connectTo obtains.
 * Every repository call first passes through checkConnect, so connectTo must succeed before any
 * other operation. Mutating calls run the manager operation and then read the file status again,
 * so callers get the state after the change. getDirectoryStatus merges the repository file list
 * with the user's local home directory into one sorted listing of the files and immediate
 * subdirectories of a directory.
 */
package com.pelvonia.asteria.repository.client;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.repository.FileManager;
import com.pelvonia.asteria.repository.FileStatus;
import com.pelvonia.asteria.repository.RepositoryException;
import com.pelvonia.asteria.repository.RepositoryManager;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.session.SessionManager;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class InternalRepositoryClient implements RepositoryClient { // this class is not synchronous
    /**
     * Acting user: the one passed to connect, and whose home directory supplies the local listing
     * in getDirectoryStatus.
     */
    private User _user;
    /**
     * Set by connectTo and null until then; checkConnect turns that null into a
     * RepositoryException.
     */
    private RepositoryManager _rm;
    
    public InternalRepositoryClient(User user) {
        _user = user;
    }
    
    /**
     * Guard called at the start of each repository operation; it rejects any use before connectTo
     * has assigned a manager.
     */
    private void checkConnect() throws RepositoryException {
        if (_rm == null) throw new RepositoryException(2106);
    }

    public boolean connectTo(User user) throws AsteriaClientException {
        try {
            // The manager is looked up by the target user passed in, while connect below is given
            // the acting user from the constructor.
            _rm = RepositoryManager.getInstance(user);
            // A null lookup fails with the target's canonical name in the error, and _rm stays
            // null, so later calls still fail in checkConnect.
            if (_rm == null) throw new RepositoryException(2104, user.getCanonicalName());
            
            _rm.connect(_user);
            return true;
        } catch (RepositoryException e) {
            throw new AsteriaClientException(e);
        }
    }
    
    public boolean connectTo(String username) throws AsteriaClientException {
        // The name is resolved through the session's AAC client, queried on behalf of the acting
        // user, and the resulting User goes through the overload above.
        AACClient aac = SessionManager.getInstance().getAACClient();
        try {
            User user = aac.getUser(_user, username);
            return connectTo(user);
        } catch (AACException e) {
            throw new AsteriaClientException(e);
        }
    }

    @Override
    public FileStatus checkout(String filename) throws AsteriaClientException {
        // Defaults bCopy to true.
        return checkout(filename, true);
    }

    @Override
    public FileStatus checkout(String filename, boolean bCopy) throws AsteriaClientException {
        try {
            checkConnect();
            _rm.checkout(filename, bCopy);
            // Status is read after the operation so it reflects the checkout just performed; the
            // other single-file operations follow the same pattern.
            return _rm.getFileStatus(filename);
        } catch (RepositoryException e) {
            throw new AsteriaClientException(e);
        }
    }
    
    @Override
    public FileStatus checkin(String filename) throws AsteriaClientException {
        try {
            checkConnect();
            _rm.checkin(filename);
            return _rm.getFileStatus(filename);
        } catch (RepositoryException e) {
            throw new AsteriaClientException(e);
        }
    }
    
    @Override
    public FileStatus cancelCheckout(String filename) throws AsteriaClientException {
        return cancelCheckout(filename, true);
    }
    
    @Override
    public FileStatus cancelCheckout(String filename, boolean bReplace) throws AsteriaClientException {
        try {
            checkConnect();
            _rm.cancelCheckout(filename, bReplace);
            return _rm.getFileStatus(filename);
        } catch (RepositoryException e) {
            throw new AsteriaClientException(e);
        }
    }
    
    @Override
    public FileStatus addFile(String filename) throws AsteriaClientException {
        try {
            checkConnect();
            _rm.addFile(filename);
            return _rm.getFileStatus(filename);
        } catch (RepositoryException e) {
            throw new AsteriaClientException(e);
        }
    }
    
    @Override
    public FileStatus addFile(String dir, String filename) throws AsteriaClientException {
        // Joins the parts with java.io.File, so the platform separator is used; a null dir leaves
        // just filename.
        return addFile(new File(dir, filename).toString());
    }
    
    @Override
    public FileStatus addLocalFile(String filename) throws AsteriaClientException {
        try {
            checkConnect();
            _rm.addLocalFile(filename);
            return _rm.getFileStatus(filename);
        } catch (RepositoryException e) {
            throw new AsteriaClientException(e);
        }
    }
    
    @Override
    public FileStatus addLocalFile(String dir, String filename) throws AsteriaClientException {
        return addLocalFile(new File(dir, filename).toString());
    }
    
    @Override
    public FileStatus removeFile(String filename) throws AsteriaClientException {
        try {
            checkConnect();
            _rm.removeFile(filename);
            return _rm.getFileStatus(filename);
        } catch (RepositoryException e) {
            throw new AsteriaClientException(e);
        }
    }
    
    @Override
    public FileStatus getLatest(String filename) throws AsteriaClientException {
        return getLatest(filename, true);
    }

    @Override
    public FileStatus getLatest(String filename, boolean overwrite) throws AsteriaClientException {
        try {
            checkConnect();
            _rm.getLatest(filename, overwrite);
            return _rm.getFileStatus(filename);
        } catch (RepositoryException e) {
            throw new AsteriaClientException(e);
        }
    }
    
    @Override
    public String[] sync(boolean overwrite) throws AsteriaClientException {
        try {
            checkConnect();
            return _rm.sync(overwrite);
        } catch (RepositoryException e) {
            throw new AsteriaClientException(e);
        }
    }
    
    @Override
    public FileStatus[] getFileList() throws AsteriaClientException {
        try {
            checkConnect();
            return _rm.getFileList();
        } catch (RepositoryException e) {
            throw new AsteriaClientException(e);
        }
    }

    @Override
    public FileStatus[] getDirectoryStatus(String dir) throws AsteriaClientException {
        try {
            checkConnect();
            // Separators are normalized first because the repository directories below are split
            // and compared on '/'.
            dir = FileUtil.normalizeSeparator(dir);
            FileStatus[] statuses = _rm.getFileList();
            // dirList gathers immediate child directory names without duplicates; retList gathers
            // the statuses of files directly in dir.
            ArrayList<String> dirList = new ArrayList<String>();
            ArrayListEx retList = new ArrayListEx();
    
            for (int i = 0; i < statuses.length; i++) {
                String statusDir = statuses[i].getDirectory();
    
                // Entries whose directory is exactly dir are files at this level and are returned
                // as they are.
                if (dir.equals(statusDir)) {
                    retList.add(statuses[i]);
                } else {
                    String childDir = null;
                    // For the root ".", the child is the first segment of the entry's directory:
                    // "b/c" gives "b", and "x" gives "x".
                    if (dir.equals(".")) {
                        int idx = statusDir.indexOf('/');
                        if (idx == -1) {
                            childDir = statusDir;
                        } else {
                            childDir = statusDir.substring(0, idx);
                        }
                    } else if (statusDir.startsWith(dir + "/")) {
                        childDir = statusDir.substring(dir.length() + 1);
                        int idx = childDir.indexOf('/');
                        if (idx > 0) childDir = childDir.substring(0, idx);
                    }
                    // Hidden names are dropped, and each child directory is kept once.
                    if (childDir != null && !FileManager.isHideFilename(childDir)) {
                        if (!dirList.contains(childDir)) dirList.add(childDir);
                    }
                }
            }
            
            // Local files under the acting user's home are merged in, so files that are not yet in
            // the repository also appear.
            FileManager fm = new FileManager(new File(_user.getHomeDirectory()));
            FileInfo[] locals = fm.list(dir);
            for (int i = 0; i < locals.length; i++) {
                if (locals[i].isDirectory()) {
                    // Local directories are added by name, without the hidden-name check applied
                    // to repository children.
                    if (!dirList.contains(locals[i].getName())) dirList.add(locals[i].getName());
                } else {
                    // Files already listed from the repository are skipped by relative path; the
                    // others get their status from the manager.
                    if (!retList.containsPath(locals[i].getRelativePath())) {
                        retList.add(_rm.getFileStatus(locals[i].getRelativePath()));
                    }
                }
            }
    
            // Directory entries are built last: under "." the bare name is used, otherwise dir
            // joined with File.separator, so "a" and "b" give "a/b" on Unix.
            for (int i = 0; i < dirList.size(); i++) {
                String path = dirList.get(i);
                if (!dir.equals(".")) path = dir + File.separator + path;
                retList.add(new FileStatus(path, true));
            }
            
            // Files and directories are ordered together by the natural ordering of FileStatus.
            Collections.sort(retList);
            
            FileStatus[] ret = new FileStatus[retList.size()];
            return retList.toArray(ret);
        } catch (IOException e) {
            throw new AsteriaClientException(e);
        } catch (RepositoryException e) {
            throw new AsteriaClientException(e);
        }
    }
    
    @Override
    public FileStatus getFileStatus(String filename) throws AsteriaClientException {
        try {
            checkConnect();
            return _rm.getFileStatus(filename);
        } catch (RepositoryException e) {
            throw new AsteriaClientException(e);
        }
    }
    
    @Override
    public FileStatus getFileStatus(String dir, String filename) throws AsteriaClientException {
        return getFileStatus(new File(dir, filename).toString());
    }
    
    /**
     * Releases the manager; it dereferences _rm without checkConnect, so it applies only after
     * connectTo.
     */
    public void term() {
        _rm.release();
    }
    
    @Override
    public User getMasterUser() throws AsteriaClientException {
        try {
            checkConnect();
            return _rm.getMasterUser();
        } catch (RepositoryException e) {
            throw new AsteriaClientException(e);
        }
    }

    /**
     * ArrayList of statuses with a lookup by relative path, used to keep local files from
     * duplicating repository entries.
     */
    private static class ArrayListEx extends ArrayList<FileStatus> {
        private static final long serialVersionUID = 7652531029581896024L;

        /**
         * Linear scan that compares relative paths with equals; an empty list gives false.
         */
        public boolean containsPath(String path) {
            for (int i = 0; i < size(); i++) {
                FileStatus status = get(i);
                if (status.getRelativePath().equals(path)) return true;
            }
            return false;
        }
    }

}
