package com.pelvonia.asteria.repository.client;

import com.pelvonia.asteria.communication.client.AsteriaClientCommunicationException;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.communication.client.SessionClient;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.repository.search.SearchOption;
import com.pelvonia.asteria.repository.search.SearchResult;
import com.pelvonia.asteria.vc.command.Command;
import com.pelvonia.asteria.vc.command.CommandResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * 서버에 있는 파일을 핸들링하는 기능을 제공하는 서비스 클라이언트이다. 파일 경로를 지정할 때는 절대경로를 전제로 한다.
 */
public interface FileClient extends SessionClient {

    /**
     * The context every request of the implementation is sent under. ExternalFileClient always
     * returns its DEFAULT constant, and the same value is used for its invokeMethod, upload and
     * download calls, so the returned value and the context actually used never differ.
     */
    CallHandlerInterface.ContextType getContextType();

    /**
     * 주어진 디렉토리 정보와 파일명을 조합한 후 put 메소드를 호출한다.
     *
     * @param dir 디렉토리명.
     * @param filename 파일명.
     * @param data 파일 내용.
     */
    void put(String dir, String filename, byte[] data) throws AsteriaClientException;

    /**
     * byte[] 데이터를 저장한다.
     *
     * @param filepath 저장할 파일의 경로
     * @param data 파일 데이터
     */
    void put(String filepath, byte[] data) throws AsteriaClientException;

    /**
     * 주어진 디렉토리 정보와 파일명을 조합한 후 exists 메소드를 호출한다.
     *
     * @param dir 디렉토리명.
     * @param filename 파일명.
     * @return 정보에 해당하는 파일이 존재하면 true, 아니면 false.
     */
    boolean exists(String dir, String filename) throws AsteriaClientException;

    /**
     * 주어진 경로의 파일이 존재하는지 여부를 반환한다.
     *
     * @param filepath 파일 경로
     * @return 주어진 경로의 파일이 존재하면 true 아니면 false
     */
    boolean exists(String filepath) throws AsteriaClientException;

    /**
    * 파일을 읽어들인다.
    *
    * @param filepath 파일 전체 이름
    * @return 파일 내용
    *
    * @throws AsteriaClientException 파일 읽어들이기를 실패할 경우.
    */
    byte[] get(String filepath) throws AsteriaClientException;

    /**
     * 주어진 전체 경로명을 이용하여 지정된 파일을 삭제한다.
     *
     * @param filename 전체 파일 이름
     *
     * @return 전체 파일 이름에 해당하는 파일 삭제를 수행하였다면 true (파일이 존재하지 않았더라도 true)
     */
    boolean delete(String filename) throws AsteriaClientException;

    /**
     * 주어진 전체 경로명을 이용하여 지정된 파일 또는 디렉토리 및 안에 있는 파일을 삭제한다.
     *
     * @param filepath 전체 파일(혹은 디렉토리)이름
     * @param bRecursive 디렉토리의 경우, 하위 파일까지 모두 삭제할 지 여부
     * @return 전체 파일 이름에 해당하는 파일 삭제를 수행하였다면 true (파일이 존재하지 않았더라도 true)
     */
    boolean delete(String filepath, boolean bRecursive) throws AsteriaClientException;

    /**
     * 주어진 경로의 파일을 lock을 걸고 삭제한다.
     * 작업 수행 중에 다른 클라이언트에서 접근 불가능하도록 {@linkplain #lock(String)} 과 다르게 서버에서 삭제 수행이
     * 마무리 될 때까지 lock이 걸려 있는 상태가 된다.
     *
     * @param filepath 삭제할 파일 경로
     * @return 파일 삭제 성공시 true
     *
     * @throws AsteriaClientException 파일이 lock 걸려 있는 경우, 디렉토리 삭제의 경우, 파일 삭제 실패 시 등
     */
    boolean lockAndDelete(String filepath) throws AsteriaClientException;
    
    /**
     * 주어진 파일 리스트에서 지정된 파일을 삭제한다. 디렉토리의 하위 파일은 삭제하지 않는다.
     *
     * @param filename 파일 명 리스트
     *
     * @return 파일 삭제 수행 시 true
     */
    boolean deleteFiles(String[] filename) throws AsteriaClientException;

    /**
     * 주어진 경로명 리스트에서 지정된 파일 전부 삭제한다.
     *
     * @param filepath 전체 파일(디렉토리 포함) 경로명 리스트
     * @param bRecursive 디렉토리일 경우, 하위 파일까지 삭제할 지 여부
     * @return 파일이 존재하지 않았더라도 true. 삭제됐거나 존재하지 않는 경우 true, 한 파일이라도 삭제되지 않은 경우 false
     *
     * @throws AsteriaClientException io exception이 발생했을 경우
     */
    boolean deleteFiles(String[] filepath, boolean bRecursive)
            throws AsteriaClientException;

    /**
     * 주어진 전체 경로명을 이용하여 지정된 파일 또는 디렉토리 이름을 변경한다.
     * 
     * @param src 파일 이름
     * @param dest 변경할 파일 이름
     * @return true 파일 이름 변경을 수행하였거나 파일이 존재하지 않았다면 false 파일 이름 변경을 수행하지 않은 경우
     *
     * @throws AsteriaClientException IO exception이 발생한 경우
     */
    boolean rename(String src, String dest) throws AsteriaClientException;

    /**
     * 주어진 전체 원본 파일 이름을 이용하여 지정된 파일을 주어진 전체 대상 파일 이름으로 이동한다.
     *
     * @param src 원본 파일 이름
     * @param dest 대상 파일 이름
     *
     * @return 파일 이동을 수행한 경우 true
     */
    boolean move(String src, String dest) throws AsteriaClientException;

    /**
     * 주어진 배열에 해당하는 파일 리스트를 지정한 디렉토리로 이동한다.
     *
     * @param src 원본 파일 리스트
     * @param dest 대상 디렉토리 이름
     * @return 모든 파일이 성공적으로 이동, 파일이 존재하지 않은 경우도 true, 그 외 false
     */
    boolean moveFiles(String[] src, String dest) throws AsteriaClientException;

    /**
     * 주어진 복사 원본 파일 이름을 이용하여 주어진 복사 대상 파일 이름으로 파일 복사를 한다.
     *
     * @param src 원본 파일 이름
     * @param dest 복사 대상 파일 이름
     * @return 파일 복사를 한 경우 true
     */
    boolean copy(String src, String dest) throws AsteriaClientException;

    /**
     * 주어진 복사 원본 파일 리스트를 주어진 복사 대상 디렉토리로 복사한다.
     *
     * @param src 원본 파일 리스트
     * @param dest 복사 대상 디렉토리 이름
     * @return 모두 성공적으로 복사
     */
    boolean copyFiles(String[] src, String dest) throws AsteriaClientException;

    /**
     * 주어진 기본 디렉토리와 새로 생성할 디렉토리명을 이용하여 디렉토리를 생성한다.
     *
     * @param basedir 디렉토리를 생성할 기본 디렉토리명.
     * @param newdir 생성할 디렉토리명.
     *
     * @return 디렉토리 생성을 수행하였다면 true <br>
     *         이미 주어진 디렉토리가 존재하거나 디렉토리 생성을 수행하지 못한 경우(root에 쓰기 권한이 없는 등) false
     */
    boolean mkdir(String basedir, String newdir) throws AsteriaClientException;

    /**
     * 주어진 전체 디렉토리명을 이용하여 디렉토리를 생성한다.
     *
     * @param dir 전체 디렉토리명.
     *
     * @return 디렉토리 생성을 수행하였다면 true <br>
     *         이미 주어진 디렉토리가 존재하거나 디렉토리 생성을 수행하지 못한 경우(root에 쓰기 권한이 없는 등) false
     */
    boolean mkdir(String dir) throws AsteriaClientException;

    /**
     * 지정된 전체 파일명을 이용하여 해당 파일에 대해 lock을 수행한다.
     *
     * @param filepath lock을 걸 파일명.
     *
     * @return 성공적으로 lock을 걸었을 경우엔 true <br> 파일이 존재하지 않거나, 이미 lock이 걸려있는 경우엔 false <br>
     *         그 외, IO 관련 예외가 발생한 경우 false
     */
    boolean lock(String filepath) throws AsteriaClientException;

    /**
     * 지정된 전체 파일명을 이용하여 해당 파일에 대해 unlock을 수행한다.
     *
     * @param filepath unlock을 수행할 파일명
     * @return unlock을 성공한 경우나, 파일이 존재하지 않았던 경우 <br> unlock을 실패한 경우
     *
     * @throws AsteriaClientException 서버 서비스가 초기화 되어있지 않은 경우
     */
    boolean unlock(String filepath) throws AsteriaClientException;

    /**
     * 지정된 전체 파일명을 이용하여 해당 파일에 대한 lock 파일이 존재하는지 조사한다.
     * 
     * @param filepath lock 조사할 전체 파일명
     * @return true이면 lock 파일이 존재, false이면 lock 파일이 존재하지 않음
     */
    boolean lockExists(String filepath) throws AsteriaClientException;

    /**
     * 지정된 리스트의 파일 중 lock이 걸려 있는 파일을 조사한다.
     *
     * @param files lock을 조사할 전체 파일명 리스트
     * @return 리스트의 전체 파일에 대해 lock을 걸수 있다면 null, <br> 이미 lock이 걸려있는
     *         파일에 대해선 그 파일 명을 리스트화해서 반환한다.
     */
    String lockExists(String[] files) throws AsteriaClientException;

    /**
     * Gets the file info object in the given directory.
     *
     * @param dir 디렉토리명
     *
     * @return 해당 위치 및 디렉토리에 해당하는 정보들
     */
    FileInfo[] list(String dir) throws AsteriaClientException;

    /**
     * Gets the file info object in the given directory.
     *
     * @param dir 디렉토리명
     * @param pattern 파일 패턴
     * @return 해당 위치 및 디렉토리에 해당하는 정보들
     */
    FileInfo[] list(String dir, String pattern) throws AsteriaClientException;

    /**
     * 전체 디렉토리를 대상으로 파일 리스트를 가져온다.
     *
     * @param pattern 파일 패턴
     *
     * @return 전체 디렉토리에서 패턴에 맞는 파일 정보 리스트
     */
    FileInfo[] listAll(String pattern) throws AsteriaClientException;
    
    /**
     * Gets the FileInfo object with the given path.
     *
     * @param path the path.
     *
     * @return the FileInfo object.
     *
     * @throws AsteriaClientException if this operation fails.
     */
    FileInfo getFileInfo(String path) throws AsteriaClientException;

    /**
     * 지정된 파일 패턴에 해당하는 파일에서 주어진 문자열을 검색한다.
     *
     * @param filepattern 검색할 전체 파일 패턴
     * @param searchString 검색할 문자열
     * @param option 검색 옵션
     * @return 검색 결과 리스트
     */
    SearchResult[] search(String filepattern, String searchString,
            SearchOption option) throws AsteriaClientException;

    /**
     * 주어진 파일을 지정한 파일명으로 업로드한다.
     *
     * @param filename 전체 파일명(절대주소)
     * @param file 업로드할 파일 객체
     *
     * @throws AsteriaClientException 업로드를 실패한 경우
     * @throws IOException IO 관련 예외가 발생한 경우
     */
    void upload(String filename, File file)
            throws IOException, AsteriaClientException;
    
    /**
     * 주어진 디렉토리명과 파일명을 조합한 경로로 파일을 업로드한다.
     *
     * @param dir 디렉토리명
     * @param filename 업로드할 파일명
     * @param file 업로드할 객체
     *
     * @throws AsteriaClientException 업로드를 실패한 경우
     * @throws IOException IO 관련 예외가 발생한 경우
     */
    void upload(String dir, String filename, File file)
            throws IOException, AsteriaClientException;

    /**
     * 주어진 InputStream 이 가진 정보를 업로드하여 전체명 파일명을 가진 파일을 생성한다.
     *
     * @param dir 디렉토리명
     * @param filename 전체 파일명
     * @param stream 업로드할 파일에 대한 InputStream
     * @param length 업로드할 파일의 길이
     *
     * @throws AsteriaClientException 업로드가 실패한 경우
     * @throws IOException IO 관련 예외가 발생한 경우
     */
    void upload(String dir, String filename, InputStream stream, int length) 
            throws IOException, AsteriaClientException;
    
    /**
     * 주어진 InputStream 이 가진 정보를 업로드하여 전체명 파일명을 가진 파일을 생성한다.
     *
     * @param filename 전체 파일명
     * @param stream 업로드할 파일에 대한 InputStream
     * @param length 업로드할 파일의 길이
     *
     * @throws AsteriaClientException 업로드가 실패한 경우
     * @throws AsteriaClientCommunicationException IO 관련 예외가 발생한 경우
     */
    void upload(String filename, InputStream stream, int length) 
            throws IOException, AsteriaClientException, AsteriaClientCommunicationException;

    /**
     * 지정된 전체 파일명을 가진 파일의 InputStream을 반환한다. <br> 파일을 다운로드할 수 없는 경우 예외를 발생시킨다.
     * 예를 들어 파일이 존재하지 않는 경우나, 파일의 read 권한이 없는 경우 등.
     *
     * @param filename 파일명(전체 디렉토리 명 & 절대 주소)
     *
     * @return 해당 위치의 파일에 대한 InputStream.
     *
     * @throws AsteriaClientException 다운로드가 실패한 경우
     * @throws AsteriaClientCommunicationException IO 관련 예외가 발생한 경우
     */
    InputStream download(String filename) 
            throws IOException, AsteriaClientException, AsteriaClientCommunicationException;

    /**
     * 주어진 파일 명을 가진 파일 경로 정보를 주어진 로컬 파일 명을 가진 파일로 다운로드한다.
     *
     * @param filepath 원격 서버의 파일 명
     * @param localFile 다운받을 로컬 파일 명
     * 
     * @throws AsteriaClientException 다운로드를 실패한 경우
     * @throws IOException IO 관련 예외가 발생한 경우
     */
    void downloadToFile(String filepath, File localFile) 
            throws IOException, AsteriaClientException;
    
    /**
     * 파일을 다운로드 한다. downloadToFile(String filepath, File localFile)와 기능은 동일하지만 
     * revision 정보를 사용할 수 있다.
     *
     * @param filepath 원격 서버의 파일 경로
     * @param revision 리파지터리 파일의 특정 revision
     * @param localFile 다운로드 받은 파일을 저장할 로컬 파일 주소
     *
     * @throws IOException IO 관련 예외가 발생한 경우
     * @throws AsteriaClientException 다운로드 실패시
     *
     * @see #downloadToFile(String, File)
     */
    void downloadToFile(String filepath, String revision, File localFile)
            throws IOException, AsteriaClientException;

    /**
     * 현재 서비스에서 버전 컨트롤을 사용하고 있는지 여부를 반환한다.
     *
     * @return 버전 컨트롤 사용 시 true, 그 외 false
     */
    boolean isVersionControlEnabled() throws AsteriaClientException;

    /**
     * 버전 컨트롤 설정을 반환한다.
     *
     * @return 버전 컨트롤 설정
     */
    Map<String, Object> getVersionControlOption() throws AsteriaClientException;

    /**
     * 버전 컨트롤 서비스의 클라이언트 API를 수행한다.
     *
     * @param command 수행할 커맨드
     * @return 커맨드 수행 결과
     *
     * @throws AsteriaClientException 버전 컨트롤 클라이언트 수행 시 오류 발생
     */
    CommandResult versionControl(Command command) throws AsteriaClientException;
}
