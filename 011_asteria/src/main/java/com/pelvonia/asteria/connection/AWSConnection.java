/*
 * Adapts an AWSConnectionEntry to the Connection life cycle for Amazon Web Services. open builds
 * an AccessInformation from this connection once, then a ClientProvider from it.
 * getAmazonWebServiceClient hands out clients through that provider, and close closes it. isAlive
 * only reports whether open has run. test is independent of that state: it builds its own S3
 * client from the entry's settings and calls listBuckets to check that the credentials and
 * endpoint respond, while the init, term, commit, rollback and reset hooks do nothing here.
 */
package com.pelvonia.asteria.connection;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.services.s3.AmazonS3Client;
import com.pelvonia.asteria.connection.amazon.AccessInformation;
import com.pelvonia.asteria.connection.amazon.ClientProvider;

/**
 * AWS 접속 정보.
 */
public class AWSConnection extends AbstractConnection {

    
    /**
     * Error code S3 returns when it answers but refuses the operation; test treats it as a
     * reachable connection.
     */
    private static final String ERROR_CODE_ACCESSDENIED = "AccessDenied";
    private static final String STATUS_LINE_OK = "200 OK";
    
    /**
     * Same object as the entry held by the superclass, kept with its AWS type so the getters below
     * need no cast.
     */
    private AWSConnectionEntry _awsEntry;
    private ClientProvider _provider = null;
    /**
     * Null until open runs; isAlive uses it as the open flag.
     */
    private AccessInformation _accessInfo = null;
    
    /**
     * 생성자.
     * @param entry ConnectionEntry
     */
    public AWSConnection(ConnectionEntry entry) {
        super(entry);
        // The entry must be an AWSConnectionEntry, or this cast throws ClassCastException.
        _awsEntry = (AWSConnectionEntry) entry;
    }
    
    /**
     *  {@inheritDoc}
     */
    @Override
    public void open() throws ConnectionException {
        // Guards against rebuilding, so a second open keeps the existing provider.
        if ( _accessInfo == null ) {
            _accessInfo = new AccessInformation(this);
            _provider = new ClientProvider(_accessInfo);
        }
    }
    
    /**
     *  {@inheritDoc}
     */
    @Override
    public void close() throws ConnectionException {
        // Does nothing when open was never called, since the provider is created only there.
        if ( _provider != null ) {
            _provider.close();
        }
    }
    
    /**
     *  {@inheritDoc}
     */
    @Override
    public boolean isAlive() {
        return _accessInfo != null;
    }
    
    /**
     *  {@inheritDoc}
     */
    @Override
    public void init(ConnectionContext context) throws ConnectionException {
        
    }
    
    /**
     *  {@inheritDoc}
     */
    @Override
    public void term(ConnectionContext context) throws ConnectionException {
        
    }
    
    /**
     *  {@inheritDoc}
     */
    @Override
    public void commit(ConnectionContext context) throws ConnectionException {
        
    }
    
    /**
     *  {@inheritDoc}
     */
    @Override
    public void rollback(ConnectionContext context) throws ConnectionException {
        
    }
    
    /**
     *  {@inheritDoc}
     */
    @Override
    public void reset(ConnectionContext context) throws ConnectionException {
        
    }

    /**
     * 액세스 키를 리턴.
     * @return access key
     */
    public String getAccessKey() {
        return _awsEntry.getAccessKey();
    }

    /**
     * 시크릿 키를 리턴.
     * @return secret key
     */
    public String getSecretKey() {
        return _awsEntry.getSecretKey();
    }

    /**
     * 타임아웃 시간.
     * @return timeout 
     * @deprecated {@link #getMilliSecTimeout()} 또는 {@link #getSecTimeout()}<br> 
     * 을 사용한다.
     */
    @Deprecated
    public int getTimeout() {
        return getMilliSecTimeout();
    }
    
    /**
     * 타임아웃 시간.<br>
     * 단위는 <b>milli-second</b>이다.
     * @return timeout 
     */
    public int getMilliSecTimeout() {
        return _awsEntry.getMilliSecTimeout();
    }
    
    /**
     * 타임아웃 시간.<br>
     * 단위는 <b>second</b>이다.
     * @return timeout 
     */
    public int getSecTimeout() {
        return _awsEntry.getSecTimeout();
    }

    /**
     * 프로토콜을 리턴.
     * @return protocol
     */
    public String getProtocol() {
        return _awsEntry.getProtocol();
    }

    /**
     * 지역을 리턴.
     * @return AWS region
     */
    public String getStrRegion() {
        return _awsEntry.getRegion();
    }
    
    /**
     * proxy 사용 유무.
     * @return use proxy
     */
    public boolean useProxy() {
        return _awsEntry.useProxy();
    }
    
    
    /**
     * 클라이언트 취득.
     * @param clientClass 등록된 클라이언트의 클래스
     * @return AmazonWebServiceClient
     * @throws ConnectionException .
     */
    public AmazonWebServiceClient getAmazonWebServiceClient(Class<? extends AmazonWebServiceClient> clientClass)
            throws ConnectionException {
        // _provider is null until open has run, so open must be called before asking for a client.
        return _provider.getAmazonWebServiceClient(clientClass);
    }
   
    /**
     * 접속 정보 취득.
     * @return AccessInformation
     */
    public AccessInformation getAccessInfomation() {
        return _accessInfo;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public TestResult test() {
        
        try {
            // Built from the entry's values rather than from _accessInfo, so the test works even
            // on a connection that was never opened; the protocol is fixed to https and the
            // timeout is passed in seconds.
            AccessInformation info = new AccessInformation(
                    getAccessKey(), getSecretKey(), 
                    getSecTimeout(), "https", 
                    useProxy(), getStrRegion());
            AmazonS3Client s3Client = new AmazonS3Client(info.getAWSCredentials(), info.getConfiguration());
            // The region is applied only when the access information says one is in use.
            if ( info.useRegion() ) {
                s3Client.setRegion(info.getRegion());
            }
            // Any answer from S3 proves connectivity; listBuckets is used for that and its result
            // is discarded.
            s3Client.listBuckets();
 
            TestResult ret = new TestResult(true);
            ret.addParam(TestParam.HTTP_STATUS_LINE, STATUS_LINE_OK);
            return ret;
            
        } catch (AmazonServiceException e) {
            // A 403 with AccessDenied means S3 answered the request but refused the listing, so
            // the endpoint and keys are taken as reachable and the same success result as a normal
            // listing is returned.
            if ( e.getStatusCode() == 403 && e.getErrorCode().equals(ERROR_CODE_ACCESSDENIED) ) {
                TestResult ret = new TestResult(true); // 접속은 가능
                ret.addParam(TestParam.HTTP_STATUS_LINE, STATUS_LINE_OK);
                return ret;
            }
            TestResult ret = new TestResult(false);
            ret.setException(new ConnectionException(e.getMessage()));
            return ret;
        } catch (ConnectionException e) {
            // Raised while building the access information; passed on unchanged inside a failed
            // result.
            TestResult ret = new TestResult(false);
            ret.setException(e);
            return ret;
        }
    }
}
