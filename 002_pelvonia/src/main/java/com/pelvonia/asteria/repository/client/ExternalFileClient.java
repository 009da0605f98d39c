package com.pelvonia.asteria.repository.client;

import com.pelvonia.asteria.communication.client.AsteriaClientCommunicationException;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClient;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.httpclient.HttpHeaders;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.repository.search.SearchOption;
import com.pelvonia.asteria.repository.search.SearchResult;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.vc.command.Command;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.serializer.CommandWrapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * 파일 repository 서비스에 대한 외부 클라이언트 구현클래스.
 * 
 */
public class ExternalFileClient extends AsteriaSessionClient implements
        FileClient {

    /**
     * Every call from this client, including uploads and downloads, uses this one context.
     */
    private static final CallHandlerInterface.ContextType CONTEXT = CallHandlerInterface.ContextType.DEFAULT;
    
    /**
     * Sent as bHideSystemFiles with every list and listAll request. It is fixed at construction
     * and true unless the two-argument constructor is used with false.
     */
    private Boolean _hideSystemFiles;
    
    /**
     * 기본 생성자
     *
     * @param client 연결 정보를 복사할 클라이언트
     */
    public ExternalFileClient(AsteriaSessionClient client) {
        // System files are hidden by default.
        this(client, true);
    }

    /**
     * 내부에서 사용될 생성자
     *
     * @param client 연결 정보를 복사할 클라이언트
     * @param hideSystemFiles 시스템 파일 숨김 여부
     */
    public ExternalFileClient(AsteriaSessionClient client, boolean hideSystemFiles) {
        super(client);
        _hideSystemFiles = hideSystemFiles;
    }

    @Override
    public CallHandlerInterface.ContextType getContextType() {
        return CONTEXT;
    }
    
    /**
     * 주어진 디렉토리 정보와 파일명을 조합한 후 put 메소드를 호출한다.
     *
     * @param dir 디렉토리명.
     * @param filename 파일명.
     * @param data 파일 내용.
     */
    @Override
    public void put(String dir, String filename, byte[] data)
    throws AsteriaClientException {
        // A directory of exactly "." passes filename through unchanged rather than building
        // "./filename". Any other dir is joined with File.separatorChar, which is the client
        // platform's separator, so "conf" and "a.xml" give "conf\a.xml" on Windows and
        // "conf/a.xml" elsewhere.
        if (".".equals(dir)) {
            put(filename, data);
        } else {
            put(dir+File.separatorChar+filename, data);
        }
    }
    
    /**
     * byte[] 데이터를 저장한다.
     *
     * @param filepath 저장할 파일의 경로
     * @param data 파일 데이터
     */
    @Override
    public void put(String filepath, byte[] data) throws AsteriaClientException {
        // The remote method name and argument names are string literals matched on the server
        // side. Renaming the Java method does not rename the call.
        invokeMethod(CONTEXT, "putFile", CallHandlerInterface.CallType.SET, Void.class,
                new Pair<String, Object>("filepath", filepath),
                new Pair<String, Object>("data", data));
    }

    /**
     * 주어진 디렉토리 정보와 파일명을 조합한 후 exists 메소드를 호출한다.
     *
     * @param dir 디렉토리명.
     * @param filename 파일명.
     * @return 정보에 해당하는 파일이 존재하면 true, 아니면 false.
     */
    @Override
    public boolean exists(String dir, String filename) throws AsteriaClientException {
        if (".".equals(dir)) {
            return exists(filename);
        }
        return exists(dir+File.separatorChar+filename);
    }

    /**
     * 주어진 경로의 파일이 존재하는지 여부를 반환한다.
     *
     * @param filepath 파일 경로
     * @return 주어진 경로의 파일이 존재하면 true 아니면 false
     */
    @Override
    public boolean exists(String filepath) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "fileExists", CallHandlerInterface.CallType.GET, Boolean.class,
                new Pair<String, Object>("filepath", filepath)).booleanValue();
    }

    /**
    * 파일을 읽어들인다.
    *
    * @param filepath 파일 전체 이름
    * @return 파일 내용
    *
    * @throws AsteriaClientException 파일 읽어들이기를 실패할 경우.
    */
    @Override
    public byte[] get(String filepath) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "getFile", CallHandlerInterface.CallType.GET, byte[].class, 
                new Pair<String, Object>("filepath", filepath));
    }

    /**
     * 주어진 전체 경로명을 이용하여 지정된 파일을 삭제한다.
     *
     * @param filename 전체 파일 이름
     *
     * @return 전체 파일 이름에 해당하는 파일 삭제를 수행하였다면 true (파일이 존재하지 않았더라도 true)
     */
    @Override
    public boolean delete(String filename) throws AsteriaClientException {
        // The single-argument form is never recursive.
        return this.delete(filename, false);
    }

    /**
     * 주어진 전체 경로명을 이용하여 지정된 파일 또는 디렉토리 및 안에 있는 파일을 삭제한다.
     *
     * @param filepath 전체 파일(혹은 디렉토리)이름
     * @param bRecursive 디렉토리의 경우, 하위 파일까지 모두 삭제할 지 여부
     * @return 전체 파일 이름에 해당하는 파일 삭제를 수행하였다면 true (파일이 존재하지 않았더라도 true)
     */
    @Override
    public boolean delete(String filepath, boolean bRecursive) throws AsteriaClientException {
        // The call type is DELETE, unlike removeFiles, which goes out as PROCESS.
        return invokeMethod(CONTEXT, "deleteFile", CallHandlerInterface.CallType.DELETE, Boolean.class, 
                new Pair<String, Object>("filepath", filepath),
                new Pair<String, Object>("bRecursive", bRecursive)).booleanValue();
    }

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
    @Override
    public boolean lockAndDelete(String filepath) throws AsteriaClientException {
        String host = getLocalHostAddress();
        return invokeMethod(CONTEXT, "lockAndDelete", CallHandlerInterface.CallType.DELETE, Boolean.class,
                new Pair<String, Object>("filepath", filepath),
                new Pair<String, Object>("host", host)).booleanValue();
    }
    
    /**
     * 주어진 파일 리스트에서 지정된 파일을 삭제한다. 디렉토리의 하위 파일은 삭제하지 않는다.
     *
     * @param filename 파일 명 리스트
     *
     * @return 파일 삭제 수행 시 true
     */
    @Override
    public boolean deleteFiles(String[] filename) throws AsteriaClientException {
        // The array form is never recursive either.
        return this.deleteFiles(filename, false);
    }

    /**
     * 주어진 경로명 리스트에서 지정된 파일 전부 삭제한다.
     *
     * @param filepath 전체 파일(디렉토리 포함) 경로명 리스트
     * @param bRecursive 디렉토리일 경우, 하위 파일까지 삭제할 지 여부
     * @return 파일이 존재하지 않았더라도 true. 삭제됐거나 존재하지 않는 경우 true, 한 파일이라도 삭제되지 않은 경우 false
     *
     * @throws AsteriaClientException io exception이 발생했을 경우
     */
    @Override
    public boolean deleteFiles(String[] filepath, boolean bRecursive)
            throws AsteriaClientException {
        // The server method is "removeFiles", not "deleteFiles".
        return invokeMethod(CONTEXT, "removeFiles", CallHandlerInterface.CallType.PROCESS, Boolean.class,
                new Pair<String, Object>("filepath", filepath),
                new Pair<String, Object>("bRecursive", bRecursive)).booleanValue();
    }

    /**
     * 주어진 전체 경로명을 이용하여 지정된 파일 또는 디렉토리 이름을 변경한다.
     * 
     * @param src 파일 이름
     * @param dest 변경할 파일 이름
     * @return true 파일 이름 변경을 수행하였거나 파일이 존재하지 않았다면 false 파일 이름 변경을 수행하지 않은 경우
     *
     * @throws AsteriaClientException IO exception이 발생한 경우
     */
    @Override
    public boolean rename(String src, String dest) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "renameFile", CallHandlerInterface.CallType.PROCESS, Boolean.class,
                new Pair<String, Object>("src", src),
                new Pair<String, Object>("dest", dest)).booleanValue();
    }

    /**
     * 주어진 전체 원본 파일 이름을 이용하여 지정된 파일을 주어진 전체 대상 파일 이름으로 이동한다.
     *
     * @param src 원본 파일 이름
     * @param dest 대상 파일 이름
     *
     * @return 파일 이동을 수행한 경우 true
     */
    @Override
    public boolean move(String src, String dest) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "moveFile", CallHandlerInterface.CallType.PROCESS, Boolean.class, 
                new Pair<String, Object>("src", src),
                new Pair<String, Object>("dest", dest)).booleanValue();
    }

    /**
     * 주어진 배열에 해당하는 파일 리스트를 지정한 디렉토리로 이동한다.
     *
     * @param src 원본 파일 리스트
     * @param dest 대상 디렉토리 이름
     * @return 모든 파일이 성공적으로 이동, 파일이 존재하지 않은 경우도 true, 그 외 false
     */
    @Override
    public boolean moveFiles(String[] src, String dest) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "moveFiles", CallHandlerInterface.CallType.PROCESS, Boolean.class,
                new Pair<String, Object>("src", src),
                new Pair<String, Object>("dest", dest)).booleanValue();
    }

    /**
     * 주어진 복사 원본 파일 이름을 이용하여 주어진 복사 대상 파일 이름으로 파일 복사를 한다.
     *
     * @param src 원본 파일 이름
     * @param dest 복사 대상 파일 이름
     * @return 파일 복사를 한 경우 true
     */
    @Override
    public boolean copy(String src, String dest) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "copyFile", CallHandlerInterface.CallType.PROCESS, Boolean.class,
                new Pair<String, Object>("src", src),
                new Pair<String, Object>("dest", dest)).booleanValue();
    }
    
    /**
     * 주어진 복사 원본 파일 리스트를 주어진 복사 대상 디렉토리로 복사한다.
     *
     * @param src 원본 파일 리스트
     * @param dest 복사 대상 디렉토리 이름
     * @return 모두 성공적으로 복사
     */
    @Override
    public boolean copyFiles(String[] src, String dest) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "copyFiles", CallHandlerInterface.CallType.PROCESS, Boolean.class,
                new Pair<String, Object>("src", src),
                new Pair<String, Object>("dest", dest)).booleanValue();
    }
    
    /**
     * 주어진 기본 디렉토리와 새로 생성할 디렉토리명을 이용하여 디렉토리를 생성한다.
     *
     * @param basedir 디렉토리를 생성할 기본 디렉토리명.
     * @param newdir 생성할 디렉토리명.
     *
     * @return 디렉토리 생성을 수행하였다면 true <br>
     *         이미 주어진 디렉토리가 존재하거나 디렉토리 생성을 수행하지 못한 경우(root에 쓰기 권한이 없는 등) false
     */
    @Override
    public boolean mkdir(String basedir, String newdir) throws AsteriaClientException {
        if (".".equals(basedir)) {
            return mkdir(newdir);
        }
        return mkdir(basedir+File.separatorChar+newdir);
    }
    
    /**
     * 주어진 전체 디렉토리명을 이용하여 디렉토리를 생성한다.
     *
     * @param dir 전체 디렉토리명.
     *
     * @return 디렉토리 생성을 수행하였다면 true <br>
     *         이미 주어진 디렉토리가 존재하거나 디렉토리 생성을 수행하지 못한 경우(root에 쓰기 권한이 없는 등) false
     */
    @Override
    public boolean mkdir(String dir) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "mkdir", CallHandlerInterface.CallType.PROCESS, Boolean.class,
                new Pair<String, Object>("dir", dir)).booleanValue();
    }

    /**
     * 지정된 전체 파일명을 이용하여 해당 파일에 대해 lock을 수행한다.
     *
     * @param filepath lock을 걸 파일명.
     *
     * @return 성공적으로 lock을 걸었을 경우엔 true <br> 파일이 존재하지 않거나, 이미 lock이 걸려있는 경우엔 false <br>
     *         그 외, IO 관련 예외가 발생한 경우 false
     */
    @Override
    public boolean lock(String filepath) throws AsteriaClientException {
        // The lock is requested together with this client's address.
        String host = getLocalHostAddress();
        return invokeMethod(CONTEXT, "lockFile", CallHandlerInterface.CallType.PROCESS, Boolean.class,
                new Pair<String, Object>("filepath", filepath),
                new Pair<String, Object>("host", host)).booleanValue();
    }

    /**
     * 지정된 전체 파일명을 이용하여 해당 파일에 대해 unlock을 수행한다.
     *
     * @param filepath unlock을 수행할 파일명
     * @return unlock을 성공한 경우나, 파일이 존재하지 않았던 경우 <br> unlock을 실패한 경우
     *
     * @throws AsteriaClientException 서버 서비스가 초기화 되어있지 않은 경우
     */
    @Override
    public boolean unlock(String filepath) throws AsteriaClientException {
        String host = getLocalHostAddress();
        return invokeMethod(CONTEXT, "unlockFile", CallHandlerInterface.CallType.PROCESS, Boolean.class,
                new Pair<String, Object>("filepath", filepath),
                new Pair<String, Object>("host", host)).booleanValue();
    }

    /**
     * 지정된 전체 파일명을 이용하여 해당 파일에 대한 lock 파일이 존재하는지 조사한다.
     * 
     * @param filepath lock 조사할 전체 파일명
     * @return true이면 lock 파일이 존재, false이면 lock 파일이 존재하지 않음
     */
    @Override
    public boolean lockExists(String filepath) throws AsteriaClientException {
        String host = getLocalHostAddress();
        return invokeMethod(CONTEXT, "isLocked", CallHandlerInterface.CallType.GET, Boolean.class,
                new Pair<String, Object>("filepath", filepath),
                new Pair<String, Object>("host", host)).booleanValue();
    }

    /**
     * 지정된 리스트의 파일 중 lock이 걸려 있는 파일을 조사한다.
     *
     * @param files lock을 조사할 전체 파일명 리스트
     * @return 리스트의 전체 파일에 대해 lock을 걸수 있다면 null, <br> 이미 lock이 걸려있는
     *         파일에 대해선 그 파일 명을 리스트화해서 반환한다.
     */
    @Override
    public String lockExists(String[] files) throws AsteriaClientException {
        String host = getLocalHostAddress();
        // The whole array goes under the single name "filepath". The result is null when none of
        // the files is locked.
        return invokeMethod(CONTEXT, "lockExists", CallHandlerInterface.CallType.PROCESS, String.class,
                new Pair<String, Object>("filepath", files),
                new Pair<String, Object>("host", host));
    }

    /**
     * Gets the file info object in the given directory.
     *
     * @param dir 디렉토리명
     *
     * @return 해당 위치 및 디렉토리에 해당하는 정보들
     */
    @Override
    public FileInfo[] list(String dir) throws AsteriaClientException {
        // "*" is the pattern used when no pattern is given.
        return list(dir, "*");
    }

    /**
     * Gets the file info object in the given directory.
     *
     * @param dir 디렉토리명
     * @param pattern 파일 패턴
     * @return 해당 위치 및 디렉토리에 해당하는 정보들
     */
    @Override
    public FileInfo[] list(String dir, String pattern) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "listFiles", CallHandlerInterface.CallType.GET, FileInfo[].class,
                new Pair<String, Object>("bHideSystemFiles", this._hideSystemFiles),
                new Pair<String, Object>("dir", dir),
                new Pair<String, Object>("pattern", pattern));
    }

    /**
     * 전체 디렉토리를 대상으로 파일 리스트를 가져온다.
     *
     * @param pattern 파일 패턴
     *
     * @return 전체 디렉토리에서 패턴에 맞는 파일 정보 리스트
     */
    @Override
    public FileInfo[] listAll(String pattern) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "listAll", CallHandlerInterface.CallType.GET, FileInfo[].class, 
                new Pair<String, Object>("bHideSystemFiles", this._hideSystemFiles),
                new Pair<String, Object>("pattern", pattern));
    }
    
    /**
     * Gets the FileInfo object with the given path.
     *
     * @param path the path.
     *
     * @return the FileInfo object.
     *
     * @throws AsteriaClientException if this operation fails.
     */
    @Override
    public FileInfo getFileInfo(String path) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "getFileInfo", CallHandlerInterface.CallType.GET, FileInfo.class, 
                new Pair<String, Object>("filepath", path));
    }

    /**
     * 지정된 파일 패턴에 해당하는 파일에서 주어진 문자열을 검색한다.
     *
     * @param filepattern 검색할 전체 파일 패턴
     * @param searchString 검색할 문자열
     * @param option 검색 옵션
     * @return 검색 결과 리스트
     */
    @Override
    public SearchResult[] search(String filepattern, String searchString,
            SearchOption option) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "search", CallHandlerInterface.CallType.PROCESS, SearchResult[].class, 
                new Pair<String, Object>("pattern", filepattern),
                new Pair<String, Object>("searchString", searchString),
                new Pair<String, Object>("option", option));
    }

    /**
     * 주어진 파일을 지정한 파일명으로 업로드한다.
     *
     * @param filename 전체 파일명(절대주소)
     * @param file 업로드할 파일 객체
     *
     * @throws AsteriaClientException 업로드를 실패한 경우
     * @throws IOException IO 관련 예외가 발생한 경우
     */
    @Override
    public void upload(String filename, File file)
            throws IOException, AsteriaClientException {
        // The stream length is taken from file.length() at call time and narrowed to int.
        this.upload(filename, new BufferedInputStream(new FileInputStream(file)), 
                (int) file.length());
    }
    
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
    @Override
    public void upload(String dir, String filename, File file)
            throws IOException, AsteriaClientException {
        if (".".equals(dir)) {
            upload(filename, file);
        } else {
            upload(dir+File.separatorChar+filename, file);
        }
    }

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
    @Override
    public void upload(String dir, String filename, InputStream stream, int length) 
            throws IOException, AsteriaClientException {
        if (".".equals(dir)) {
            upload(filename, stream, length);
        } else {
            upload(dir+File.separatorChar+filename, stream, length);
        }
    }
    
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
    @Override
    public void upload(String filename, InputStream stream, int length) 
            throws IOException, AsteriaClientException, AsteriaClientCommunicationException {
        // The upload goes through the call handler's streaming path with this session's id, not
        // through invokeMethod.
        getCallHandler().upload(CONTEXT, _sessionId, "upload", filename, stream, length);
    }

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
    @Override
    public InputStream download(String filename) 
            throws IOException, AsteriaClientException, AsteriaClientCommunicationException {
        // The caller owns the returned stream and must close it. downloadToFile does this in a
        // finally block.
        CallHandlerInterface.HttpClientInputStreamWrapper isWrapper = 
                getCallHandler().download(CONTEXT, _sessionId, "download", filename);
        // The subclass hook sees the raw stream together with the response headers.
        return downloadInputStream(isWrapper.getInputStream(), isWrapper.getHeaders());
    }

    /**
     * 다운로드 스트림에 대한 처리를 수행한다.
     *
     * @param is 다운로드 인풋스트림
     * @param headers HTTP 헤더
     *
     * @return 후처리된 인풋스트림
     */
    protected InputStream downloadInputStream(InputStream is, HttpHeaders headers) {
        // Returns the stream unchanged and ignores the headers. Subclasses can override this to
        // wrap or post-process the stream.
        return is;
    }

    /**
     * 주어진 파일 명을 가진 파일 경로 정보를 주어진 로컬 파일 명을 가진 파일로 다운로드한다.
     *
     * @param filepath 원격 서버의 파일 명
     * @param localFile 다운받을 로컬 파일 명
     * 
     * @throws AsteriaClientException 다운로드를 실패한 경우
     * @throws IOException IO 관련 예외가 발생한 경우
     */
    @Override
    public void downloadToFile(String filepath, File localFile)
            throws IOException, AsteriaClientException {
        // The remote stream is opened before the local file, so a failed download leaves localFile
        // untouched.
        InputStream is = download(filepath);
        try {
            // FileOutputStream truncates an existing localFile, so it is overwritten, not appended
            // to.
            FileOutputStream os = new FileOutputStream(localFile);
            try {
                byte[] buf = new byte[4096];
                // Copies in 4096-byte chunks until read returns -1. Only the bytes actually read
                // are written.
                for (int len = is.read(buf); len != -1; len = is.read(buf)) {
                    os.write(buf, 0, len);
                }
            } finally {
                // The local file is closed before the remote stream. The remote stream is closed
                // even if the local file could not be opened.
                os.close();
            }
        } finally {
            is.close();
        }
    }
    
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
    @Override
    public void downloadToFile(String filepath, String revision, File localFile) 
            throws IOException, AsteriaClientException {
        // The revision "-5" skips prepareRevision and downloads filepath directly, so no temporary
        // copy is created or deleted on this path.
        if (revision == "-5" || 
                "-5".equals(revision)) {
            downloadToFile(filepath, localFile);
            return;
        }
        // The server returns the name of a temporary file holding the requested revision. That
        // name, not filepath, is what gets downloaded and then removed.
        String tempName = invokeMethod(CONTEXT, "prepareRevision", CallHandlerInterface.CallType.PROCESS, String.class,
                new Pair<String, Object>("filepath", filepath), 
                new Pair<String, Object>("revision", revision));
        // This try only starts after prepareRevision succeeds, so there is no temporary name to
        // clean up if that call fails.
        try {
            InputStream is = download(tempName);
            try {
                FileOutputStream os = new FileOutputStream(localFile);
                try {
                    byte[] buf = new byte[4096];
                    for (int len = is.read(buf); len != -1; len = is.read(buf)) {
                        os.write(buf, 0, len);
                    }
                } finally {
                    os.close();
                }
            } finally {
                is.close();
            }
        } finally {
            // The temporary revision file is deleted even when the download or the local write
            // fails. If the delete call itself throws, that exception replaces any earlier one.
            delete(tempName);
        }
    }

    /**
     * 한글 파일 명을 URL 인코딩한다.
     *
     * @param filename 한글 포함 파일 명.
     *
     * @return 인코딩된 파일 명.
     *
     * @throws IOException 인코딩하지 못한 경우.
     */
    public static String getEncodedFilename(String filename)
            throws IOException {
        // Splits on both '\\' and '/' and joins with '/'. Leading and repeated separators are
        // dropped, so "\\dir//a b.txt" becomes "dir/a+b.txt". An empty name gives "". A null name
        // throws before any encoding.
        StringBuilder buf = new StringBuilder(filename.length() * 2);
        StringTokenizer st = new StringTokenizer(filename, "\\/");
        while (st.hasMoreTokens()) {
            // Each segment is encoded separately so the joining '/' stays literal. URLEncoder
            // turns a space into '+', not "%20".
            buf.append(URLEncoder.encode(st.nextToken(), "utf-8"));
            // A separator is added only between segments, never at the end, so "dir/" becomes
            // "dir".
            if (st.hasMoreTokens()) {
                buf.append('/');
            }
        }
        return buf.toString();
    }

    /**
     * 현재 서비스에서 버전 컨트롤을 사용하고 있는지 여부를 반환한다.
     *
     * @return 버전 컨트롤 사용 시 true, 그 외 false
     */
    @Override
    public boolean isVersionControlEnabled() throws AsteriaClientException {
        return invokeMethod(CONTEXT, "isVersionControlEnabled", CallHandlerInterface.CallType.GET, Boolean.class)
                .booleanValue();
    }
    
    /**
     * 버전 컨트롤 설정을 반환한다.
     *
     * @return 버전 컨트롤 설정
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getVersionControlOption() throws AsteriaClientException {
        // The Type array tells the call handler the key and value types, String and Object, for
        // the returned Map. This is why the raw Map.class result is cast without a check.
        return invokeMethod(CONTEXT, "getVersionControlOption", CallHandlerInterface.CallType.GET, Map.class,
                new Type[] { String.class, Object.class });
    }
    
    /**
     * 버전 컨트롤 서비스의 클라이언트 API를 수행한다.
     *
     * @param command 수행할 커맨드
     * @return 커맨드 수행 결과
     *
     * @throws AsteriaClientException 버전 컨트롤 클라이언트 수행 시 오류 발생
     */
    @Override
    public CommandResult versionControl(Command command) throws AsteriaClientException {
        // The command goes to the server inside a CommandWrapper, not as the bare Command.
        return invokeMethod(CONTEXT, "versionControl", CallHandlerInterface.CallType.PROCESS, CommandResult.class, 
                new Pair<String, Object>("command", new CommandWrapper(command)));
    }
    
    /**
     * This address is sent as "host" by lock, unlock, lockAndDelete and both lockExists calls. All
     * lock calls from this client must therefore produce the same value.
     */
    private String getLocalHostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // If the local host name cannot be resolved, every lock-related call sends the
            // loopback address instead.
            return "127.0.0.1";
        }
    }
}
