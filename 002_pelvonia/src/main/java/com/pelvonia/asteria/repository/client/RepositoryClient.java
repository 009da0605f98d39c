/*
 * Declares what a client can do to move files between a workspace and a repository and to query
 * their state. Single-file operations return the resulting FileStatus, and all failures surface as
 * AsteriaClientException. Overloads either add a behaviour flag or take the path as separate
 * directory and name.
 */
package com.pelvonia.asteria.repository.client;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.repository.FileStatus;
import com.pelvonia.asteria.security.aac.User;

public interface RepositoryClient {

    FileStatus checkout(String filename) throws AsteriaClientException;

    /**
     * In InternalRepositoryClient the one-argument checkout passes true for bCopy.
     */
    FileStatus checkout(String filename, boolean bCopy) throws AsteriaClientException;

    FileStatus checkin(String filename) throws AsteriaClientException;

    FileStatus cancelCheckout(String filename) throws AsteriaClientException;

    /**
     * There the one-argument form passes true for bReplace, and getLatest likewise defaults
     * overwrite to true.
     */
    FileStatus cancelCheckout(String filename, boolean bReplace) throws AsteriaClientException;

    FileStatus addFile(String filename) throws AsteriaClientException;

    FileStatus addFile(String dir, String filename) throws AsteriaClientException;

    FileStatus addLocalFile(String filename) throws AsteriaClientException;

    FileStatus addLocalFile(String dir, String filename) throws AsteriaClientException;

    FileStatus removeFile(String filename) throws AsteriaClientException;

    FileStatus getLatest(String filename) throws AsteriaClientException;

    FileStatus getLatest(String filename, boolean overwrite) throws AsteriaClientException;

    String[] sync(boolean overwrite) throws AsteriaClientException;

    FileStatus[] getFileList() throws AsteriaClientException;

    /**
     * In InternalRepositoryClient this merges repository entries with the user's local files and
     * adds entries for immediate subdirectories.
     */
    FileStatus[] getDirectoryStatus(String dir) throws AsteriaClientException;

    FileStatus getFileStatus(String filename) throws AsteriaClientException;

    FileStatus getFileStatus(String dir, String filename) throws AsteriaClientException;

    User getMasterUser() throws AsteriaClientException;

}
