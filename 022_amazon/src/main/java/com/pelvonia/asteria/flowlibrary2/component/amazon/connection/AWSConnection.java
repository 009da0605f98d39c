/*
 * Connection type that wraps an AWSConnectionEntry and forwards its settings. open() creates,
 * once, an AccessInformation built from this connection and a ClientProvider that shares it.
 * close() closes the provider's cached clients. test() checks the settings on its own with a
 * short-lived provider and an S3 listBuckets call, and the transaction hooks do nothing.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.connection;

import com.pelvonia.asteria.connection.AbstractConnection;
import com.pelvonia.asteria.connection.ConnectionContext;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.TestParam;
import com.pelvonia.asteria.connection.TestResult;
import com.pelvonia.asteria.flowlibrary2.component.amazon.AccessInformation;
import com.pelvonia.asteria.flowlibrary2.component.amazon.ClientProvider;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.services.s3.S3Client;

public class AWSConnection extends AbstractConnection {
	private AWSConnectionEntry _awsEntry;
	private ClientProvider _provider = null;
	private AccessInformation _accessInfo = null;
	
	public AWSConnection(ConnectionEntry entry){
		super(entry);
		// The entry must be an AWSConnectionEntry, or the cast throws ClassCastException.
		_awsEntry = (AWSConnectionEntry)entry;
	}
	
	@Override
	public void open() throws ConnectionException {
		// Only the first call builds anything. After close() the same provider is kept, and it
		// rebuilds its clients lazily because clear() emptied its cache.
		if(_accessInfo == null){
			_accessInfo = new AccessInformation(this);
			_provider = new ClientProvider(_accessInfo);
		}
	}

	@Override
	public void close() throws ConnectionException {
		// Closing before open() does nothing, because no provider exists yet.
		if(_provider != null){
			_provider.close();
		}
	}

	@Override
	public boolean isAlive() {
		// True once open() has run; close() does not reset _accessInfo, so it stays true
		// afterwards.
		return (_accessInfo != null);
	}

	@Override
	public void init(ConnectionContext context) throws ConnectionException {
	}

	@Override
	public void term(ConnectionContext context) throws ConnectionException {
	}

	@Override
	public void commit(ConnectionContext context) throws ConnectionException {
	}

	@Override
	public void rollback(ConnectionContext context) throws ConnectionException {
	}

	@Override
	public void reset(ConnectionContext context) throws ConnectionException {
	}
	
	public String getAccessKey(){
		return _awsEntry.getAccessKey();
	}
	
	public String getSecretKey(){
		return _awsEntry.getSecretKey();
	}

	public String getAssumeRoleArn() {
		return _awsEntry.getAssumeRoleArn();
	}

	public int getDurationSeconds() {
		return _awsEntry.getDurationSeconds();
	}

	/***
	 * @deprecated please use {@link AWSConnection#getMilliSecTimeout()}
	 */
	@Deprecated
	public int getTimeout(){
		return getMilliSecTimeout();
	}

	public int getMilliSecTimeout(){
		return _awsEntry.getMilliSecTimeout();
	}

	public int getSecTimeout(){
		return _awsEntry.getSecTimeout();
	}

	/**
	 * Request timeout of the connection entry
	 * @return request timeout
	 */
	public int getRequestTimeout(){
		return _awsEntry.getRequestTimeout();
	}
	
	public String getProtocol(){
		return _awsEntry.getProtocol();
	}
	
	public String getStrRegion(){
		return _awsEntry.getRegion();
	}
	
	public boolean useProxy(){
		return _awsEntry.useProxy();
	}

	public String getEndPoint(){
		return _awsEntry.getEndPoint();
	}

	public AccessInformation getAccessInfomation(){
		return _accessInfo;
	}

	public ClientProvider getClientProvider(){
		return _provider;
	}
	
	private static final String ERROR_CODE_ACCESSDENIED = "AccessDenied";
	private static final String STATUS_LINE_OK = "200 OK";

	/**
	 * Works whether or not open() has run: it builds its own AccessInformation from the entry,
	 * passing the timeout in seconds, and the finally block closes the short-lived provider on
	 * every path.
	 */
	public TestResult test() {
		try {
			AccessInformation info = new AccessInformation(this.getAccessKey()
					, this.getSecretKey(), this.getSecTimeout(), this.getRequestTimeout(), this.getProtocol()
					, this.useProxy(), this.getStrRegion()
					, this.getAssumeRoleArn(), this.getDurationSeconds());
			// The endpoint is set separately because the constructor does not take it.
			info.setEndPoint(this.getEndPoint());
			ClientProvider provider = new ClientProvider(info);
			try {
				S3Client s3Client = provider.getS3Client();
				s3Client.listBuckets();
				
				TestResult ret = new TestResult(true);
				ret.addParam(TestParam.HTTP_STATUS_LINE, STATUS_LINE_OK);
				return ret;
			} catch (AwsServiceException e) {
				// access denied still means the credentials reached AWS
				if (e.statusCode() == 403 && e.awsErrorDetails().errorCode().equals(ERROR_CODE_ACCESSDENIED) ) {
					TestResult ret = new TestResult(true);
					ret.addParam(TestParam.HTTP_STATUS_LINE, STATUS_LINE_OK);
					return ret;

				}
				
				// Any other service error, such as an invalid key or a 403 with a different error
				// code, counts as failure and carries the SDK message.
				TestResult ret = new TestResult(false);
				ret.setException(new ConnectionException(e.getMessage()));
				return ret;
			} catch(ConnectionException e) {
				TestResult ret = new TestResult(false);
				ret.setException(e);
				return ret;
			}finally{
				provider.close();
			}
		} catch (ConnectionException e) {
			TestResult ret = new TestResult(false);
			ret.setException(e);
			return ret;
		}
	}
}
