/*
 * Exposes repository operations (connect, checkout, checkin, add, remove, fetch, sync, status
 * queries) as calls made through the inherited invokeMethod of AsteriaSessionClientRest. Each call
 * passes the remote operation name, a call type, the class the result is returned as, and the
 * arguments as name/value pairs. All calls share the single DEFAULT context. connectToSystem is
 * the only method here that changes client state, storing the returned user's credentials. The
 * shorter overloads forward to fuller ones with a default flag of true.
 */
package com.pelvonia.asteria.repository.client;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClientRest;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.communication.client.CallHandlerInterface.CallType;
import com.pelvonia.asteria.communication.client.CallHandlerInterface.ContextType;
import com.pelvonia.asteria.repository.FileStatus;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.Pair;

public class ExternalRepositoryClientRest extends AsteriaSessionClientRest
    implements RepositoryClient {

    /**
     * Every invokeMethod call in this class and getContextType use this one value, so changing it
     * moves all repository calls to another context at once.
     */
    private static final ContextType CONTEXT = ContextType.DEFAULT;

    public ExternalRepositoryClientRest(CallHandlerInterface callHandler) {
        super(callHandler);
    }

    /**
     * Builds a repository client from an existing session client; what is carried over is decided
     * by the superclass constructor.
     */
    public ExternalRepositoryClientRest(AsteriaSessionClientRest client) {
        super(client);
    }

    public ContextType getContextType() {
        return CONTEXT;
    }

    /**
     * The returned User's canonical name and password are stored with setUserName and setPassword.
     * The result is always true once invokeMethod returns; failures reach the caller as
     * AsteriaClientException instead.
     */
    public boolean connectToSystem(String systemname) throws AsteriaClientException {
        User user = invokeMethod(CONTEXT, "connectToSystem", 
                                 CallType.PROCESS, User.class,
                                 new Pair<String, Object>("systemName", systemname));
        setUserName(user.getCanonicalName());
        setPassword(user.getPassword());
        return true;
    }

    /**
     * Defaults bCopy to true, so checkout("a.txt") sends the same request as checkout("a.txt",
     * true).
     */
    public FileStatus checkout(String filename) throws AsteriaClientException {
        return checkout(filename, true);
    }

    public FileStatus checkout(String filename, boolean bCopy) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "checkout", 
                            CallType.PROCESS, FileStatus.class,
                            new Pair<String, Object>("filename", filename),
                            new Pair<String, Object>("bCopy", bCopy));
    }

    public FileStatus checkin(String filename) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "checkin", 
                            CallType.PROCESS, FileStatus.class,
                            new Pair<String, Object>("filename", filename));
    }

    /**
     * Defaults bReplace to true, matching the two-argument overload called with true.
     */
    public FileStatus cancelCheckout(String filename) throws AsteriaClientException {
        return cancelCheckout(filename, true);
    }

    public FileStatus cancelCheckout(String filename, boolean bReplace) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "cancelCheckout", 
                            CallType.PROCESS, FileStatus.class,
                            new Pair<String, Object>("filename", filename),
                            new Pair<String, Object>("bReplace", bReplace));
    }

    /**
     * Sends only "filename"; the two-argument overload adds a "dirName" pair under the same
     * operation name.
     */
    public FileStatus addFile(String filename) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "addFile", 
                            CallType.PROCESS, FileStatus.class,
                            new Pair<String, Object>("filename", filename));
    }

    public FileStatus addFile(String dir, String filename) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "addFile", 
                            CallType.PROCESS, FileStatus.class,
                            new Pair<String, Object>("dirName", dir),
                            new Pair<String, Object>("filename", filename));
    }

    /**
     * Same argument shape as addFile, but invokes the separate "addLocalFile" operation.
     */
    public FileStatus addLocalFile(String filename) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "addLocalFile", 
                            CallType.PROCESS, FileStatus.class,
                            new Pair<String, Object>("filename", filename));
    }

    public FileStatus addLocalFile(String dir, String filename) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "addLocalFile", 
                            CallType.PROCESS, FileStatus.class,
                            new Pair<String, Object>("dirName", dir),
                            new Pair<String, Object>("filename", filename));
    }

    /**
     * The only call in this class sent as CallType.DELETE; the queries use GET and the other
     * changes use PROCESS.
     */
    public FileStatus removeFile(String filename) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "removeFile", 
                            CallType.DELETE, FileStatus.class,
                            new Pair<String, Object>("filename", filename));
    }

    public FileStatus getLatest(String filename) throws AsteriaClientException {
        // Boolean.TRUE is unboxed to select the boolean overload below, so this forwards rather
        // than recursing.
        return getLatest(filename, Boolean.TRUE);
    }

    /**
     * The Java parameter is named overwrite, but it is sent under the key "bOverwrite", the same
     * key sync uses.
     */
    public FileStatus getLatest(String filename, boolean overwrite) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "getLatest", 
                            CallType.GET, FileStatus.class,
                            new Pair<String, Object>("filename", filename),
                            new Pair<String, Object>("bOverwrite", overwrite));
    }

    /**
     * Unlike the other operations, the result is read as a String array rather than FileStatus
     * values.
     */
    public String[] sync(boolean overwrite) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "sync", 
                            CallType.PROCESS, String[].class,
                            new Pair<String, Object>("bOverwrite", overwrite));
    }

    /**
     * Sends no named arguments, only the operation name and call type.
     */
    public FileStatus[] getFileList() throws AsteriaClientException {
        return invokeMethod(CONTEXT, "getFileList", 
                            CallType.GET, FileStatus[].class);
    }

    /**
     * Returns one FileStatus per entry, read as an array, for the directory passed as "dirName".
     */
    public FileStatus[] getDirectoryStatus(String dir) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "getDirectoryStatus", 
                            CallType.GET, FileStatus[].class,
                            new Pair<String, Object>("dirName", dir));
    }

    public FileStatus getFileStatus(String filename) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "getFileStatus", 
                            CallType.GET, FileStatus.class,
                            new Pair<String, Object>("filename", filename));
    }

    /**
     * Adds "dirName" to the single-argument form; both use the "getFileStatus" operation.
     */
    public FileStatus getFileStatus(String dir, String filename) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "getFileStatus", 
                            CallType.GET, FileStatus.class,
                            new Pair<String, Object>("dirName", dir),
                            new Pair<String, Object>("filename", filename));
    }

    /**
     * Returns a User like connectToSystem, but leaves the stored user name and password unchanged.
     */
    public User getMasterUser() throws AsteriaClientException {
        return invokeMethod(CONTEXT, "getMasterUser",
                            CallType.GET, User.class);
    }
}
