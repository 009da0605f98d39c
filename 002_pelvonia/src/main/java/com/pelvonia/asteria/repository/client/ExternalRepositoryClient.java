package com.pelvonia.asteria.repository.client;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClient;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.repository.FileStatus;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.Pair;

public class ExternalRepositoryClient extends AsteriaSessionClient implements RepositoryClient {

    private static final CallHandlerInterface.ContextType CONTEXT = CallHandlerInterface.ContextType.DEFAULT;
    
    /**
     * This constructor builds the client straight from a call handler instead of copying an
     * existing client's connection.
     */
    public ExternalRepositoryClient(CallHandlerInterface callHandler) {
        super(callHandler);
    }

    /**
     * 기본 생성자
     *
     * @param client 연결 정보를 복사할 클라이언트
     */
    public ExternalRepositoryClient(AsteriaSessionClient client) {
        super(client);
    }
    
    @Override
    public CallHandlerInterface.ContextType getContextType() {
        return CONTEXT;
    }
    
    /**
     * 주어진 이름의 시스템에 연결하고, 반환된 사용자 정보로 인증 정보를 설정한다.
     *
     * @param systemname 시스템 이름
     *
     * @return 항상 true
     */
    public boolean connectToSystem(String systemname) throws AsteriaClientException {
        // A null user from the server would fail at getCanonicalName before any credential
        // changes.
        User user = invokeMethod(CONTEXT, "connectToSystem", CallHandlerInterface.CallType.PROCESS, User.class, 
                new Pair<String, Object>("systemName", systemname));
        // The user name and password of this client are replaced by those of the returned user, so
        // every later call on this session authenticates as that user.
        setUserName(user.getCanonicalName());
        setPassword(user.getPassword());
        // Failure is reported only through the exception, so a normal return always yields true.
        return true;
    }
    
    /**
     * Checkout a file from the repository to the local file.
     *
     * @param filename checkout할 파일명
     * @return Information of the checkout file.
     */
    @Override
    public FileStatus checkout(String filename) throws AsteriaClientException {
        // The single-argument checkout always keeps a backup copy so that cancelCheckout can
        // restore the file.
        return checkout(filename, true);
    }

    /**
     * Checkout a file from the repository to the local file.
     *
     * @param filename checkout할 파일명
     * @param bCopy    checkin 이전에 상태를 롤백할 수 있도록 별도의 파일로 백업할지 여부.
     * @return Information of the checkout file.
     */
    @Override
    public FileStatus checkout(String filename, boolean bCopy) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "checkout", CallHandlerInterface.CallType.PROCESS, FileStatus.class, 
                new Pair<String, Object>("filename", filename),
                new Pair<String, Object>("bCopy", bCopy));
    }

    /**
     * Checkin a file from the local file to the repository.
     *
     * @param filename checkin할 파일명
     * @return Information of the checked in file. <code>null</code> if a file
     *         does not exists or the file was updated in the repository
     */
    @Override
    public FileStatus checkin(String filename) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "checkin", CallHandlerInterface.CallType.PROCESS, FileStatus.class, 
                new Pair<String, Object>("filename", filename));
    }
    
    /**
     * 지정된 파일을 체크아웃하기 전으로 롤백한다.
     * 
     * @throws AsteriaClientException checkout되지 않았거나 존재하지 않는 파일의 경우
     */
    @Override
    public FileStatus cancelCheckout(String filename) throws AsteriaClientException {
        // The single-argument form always overwrites the existing file with the rolled-back one.
        return this.cancelCheckout(filename, true);
    }
    
    /**
     * 지정된 파일을 체크아웃하기 전으로 롤백한다.
     * 
     * @param bReplace 롤백할 파일을 기존의 파일에 덮어씌울지 여부.
     * @throws AsteriaClientException checkout되지 않았거나 존재하지 않는 파일의 경우
     */
    @Override
    public FileStatus cancelCheckout(String filename, boolean bReplace) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "cancelCheckout", CallHandlerInterface.CallType.PROCESS, FileStatus.class,
                new Pair<String, Object>("filename", filename), 
                new Pair<String, Object>("bReplace", bReplace));
    }

    /**
     * 새로운 파일을 저장소에 추가한다.
     * 
     * @param filepath 서버의 새로운 파일명(path+filename)
     * @return 추가된 파일의 상태 정보.
     */
    @Override
    public FileStatus addFile(String filepath) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "addFile", CallHandlerInterface.CallType.PROCESS, FileStatus.class,
                new Pair<String, Object>("filename", filepath));
    }

    /**
     * 새로운 파일을 저장소에 추가한다.
     *
     * @param dir 파일이 위치한 디렉토리명.
     * @param filename 서버의 새로운 파일명
     * @return 추가된 파일의 상태 정보.
     * @throws AsteriaClientException 추가에 실패한 경우.
     */
    @Override
    public FileStatus addFile(String dir, String filename) throws AsteriaClientException {
        // This uses the same server method as addFile(String), told apart only by the extra
        // "dirName" argument. The path goes under "filename" in both cases.
        return invokeMethod(CONTEXT, "addFile", CallHandlerInterface.CallType.PROCESS, FileStatus.class,
                new Pair<String, Object>("dirName", dir),
                new Pair<String, Object>("filename", filename));
    }

    /**
     * 로컬 파일을 저장소에 추가한다.
     *
     * @param filepath 서버의 새로운 파일명(path+filename)
     * @return 추가된 파일의 상태 정보.
     * @throws AsteriaClientException 추가에 실패한 경우.
     */
    @Override
    public FileStatus addLocalFile(String filepath) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "addLocalFile", CallHandlerInterface.CallType.PROCESS, FileStatus.class,
                new Pair<String, Object>("filename", filepath));
    }

    /**
     * 로컬 파일을 저장소에 추가한다.
     *
     * @param dir 파일이 위치한 디렉토리명.
     * @param filename 서버의 새로운 파일명
     * @return 추가된 파일의 상태 정보.
     * @throws AsteriaClientException 추가에 실패한 경우.
     */
    @Override
    public FileStatus addLocalFile(String dir, String filename) throws AsteriaClientException {
        // Like addFile, both overloads call "addLocalFile", and only the presence of "dirName"
        // distinguishes them.
        return invokeMethod(CONTEXT, "addLocalFile", CallHandlerInterface.CallType.PROCESS, FileStatus.class,
                new Pair<String, Object>("dirName", dir),
                new Pair<String, Object>("filename", filename));
    }

    /**
     * 지정된 파일을 저장소에서 삭제한다.
     *
     * @param filename the file to remove.
     * @return the file which status is deleted.
     */
    @Override
    public FileStatus removeFile(String filename) throws AsteriaClientException {
        // Removal goes out as a DELETE call, and the returned status describes the file as
        // removed.
        return invokeMethod(CONTEXT, "removeFile", CallHandlerInterface.CallType.DELETE, FileStatus.class,
                new Pair<String, Object>("filename", filename));
    }

    /**
     * 파일을 최신버전으로 업데이트한다. 로컬파일과 server의 최신버전과의 체크를 수행한다.
     *
     * @param filepath server상의 파일명(path+filename)
     * @return 업데이트 할 파일의 상태 정보.
     * @throws AsteriaClientException 업데이트하지 못한 경우.
     */
    @Override
    public FileStatus getLatest(String filepath) throws AsteriaClientException {
        // The local changed file is overwritten by default.
        return getLatest(filepath, Boolean.TRUE);
    }

    /**
     * 파일을 최신버전으로 업데이트한다. 로컬파일과 server의 최신버전과의 체크를 수행한다.
     *
     * @param filepath server상의 파일명(path+filename)
     * @param overwrite 로컬의 변경된 파일을 최신버전 파일로 교체할 지 여부.
     * @return 업데이트 할 파일의 상태 정보.
     * @throws AsteriaClientException 업데이트하지 못한 경우.
     */
    @Override
    public FileStatus getLatest(String filepath, boolean overwrite) throws AsteriaClientException {
        // The flag is sent as "bOverwrite", the same name sync uses.
        return invokeMethod(CONTEXT, "getLatest", CallHandlerInterface.CallType.GET, FileStatus.class,
                new Pair<String, Object>("filename", filepath), 
                new Pair<String, Object>("bOverwrite", overwrite));
    }

    /**
     * 저장소와 동기화한다.
     *
     * @param overwrite 로컬의 변경된 파일을 덮어쓸 지 여부.
     * @return 서버가 반환한 파일명 리스트.
     */
    @Override
    public String[] sync(boolean overwrite) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "sync", CallHandlerInterface.CallType.PROCESS, String[].class,
                new Pair<String, Object>("bOverwrite", overwrite));
    }

    /**
     * Gets the current file status list in the repository.
     *
     * @return all file status list.
     * @throws AsteriaClientException 파일 상태를 가져오지 못한 경우.
     */
    @Override
    public FileStatus[] getFileList() throws AsteriaClientException {
        return invokeMethod(CONTEXT, "getFileList", CallHandlerInterface.CallType.GET, FileStatus[].class);
    }

    /**
     * Gets the current file status list in the repository.
     *
     * @param dir beginning directory.
     * @return file status list.
     * @throws AsteriaClientException 파일 상태를 가져오지 못한 경우.
     */
    @Override
    public FileStatus[] getDirectoryStatus(String dir) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "getDirectoryStatus", CallHandlerInterface.CallType.GET, FileStatus[].class,
                new Pair<String, Object>("dirName", dir));
    }

    /**
     * Gets the current file status list in the repository with the given file
     * name.
     *
     * @param filename file to get the status.
     * @return file status list. null if the file does not exist.
     * @throws AsteriaClientException 가져오지 못한 경우
     */
    @Override
    public FileStatus getFileStatus(String filename) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "getFileStatus", CallHandlerInterface.CallType.GET, FileStatus.class,
                new Pair<String, Object>("filename", filename));
    }

    /**
     * Gets the current file status list in the repository with the given file
     * name.
     *
     * @param dir 디렉토리명
     * @param filename file to get the status.
     * @return file status list. null if the file does not exist.
     * @throws AsteriaClientException 가져오지 못한 경우.
     */
    @Override
    public FileStatus getFileStatus(String dir, String filename) throws AsteriaClientException {
        // The same server method as getFileStatus(String), with "dirName" added. The result is
        // null when the file does not exist.
        return invokeMethod(CONTEXT, "getFileStatus", CallHandlerInterface.CallType.GET, FileStatus.class,
                new Pair<String, Object>("dirName", dir),
                new Pair<String, Object>("filename", filename));
    }

    /**
     * Repository master user 정보를 반환한다.
     *
     * @return master user 정보
     *
     * @throws AsteriaClientException 정보를 가져오지 못한 경우.
     */
    @Override
    public User getMasterUser() throws AsteriaClientException {
        return invokeMethod(CONTEXT, "getMasterUser", CallHandlerInterface.CallType.GET, User.class);
    }
}
