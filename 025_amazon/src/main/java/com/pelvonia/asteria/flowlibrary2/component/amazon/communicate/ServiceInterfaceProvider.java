/*
 * Creates and caches one AWS client per service code: 1 for S3, 2 for SQS and 3 for SimpleDB, each
 * built from an AccessInformation. newInstance returns the cached client when one exists;
 * otherwise it builds one with credentials and a ClientConfiguration from getConfiguration and
 * stores it through setInterface. clear and close shut the cached clients down and forget them,
 * after which newInstance builds new ones.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.communicate;

import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.simpledb.AmazonSimpleDBClient;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.pelvonia.asteria.connection.Closable;
import com.pelvonia.asteria.util.StringUtil;

public class ServiceInterfaceProvider implements Closable {
	
	
	private AmazonS3Client _s3 = null;
	private AmazonSQSClient _sqs = null;
	private AmazonSimpleDBClient _simpledb = null;
	

	private AWSCredentials getAWSCredentials(AccessInformation info) {
		return new BasicAWSCredentials(info.getAccessKey(), info.getSecretKey());
	}
	
	
	/**
	 * 設定情報のタイムアウト値の設定を行う
	 */
	private ClientConfiguration getConfiguration(AccessInformation info) {		
		ClientConfiguration config = new ClientConfiguration();
		// The timeout is held in seconds and the SDK takes milliseconds, so 30 becomes 30000.
		config.setSocketTimeout(info.getTimeout()*1000);
		
		if (info.getProtocol() == 2) {
			config.setProtocol(Protocol.HTTPS);
		} else {
			config.setProtocol(Protocol.HTTP);
		}
		
		if (info.useProxy()) {
			// Proxy host, port and credentials come from the extra map; a port stored as anything
			// other than a Number reads as 0. Credentials are set only for a non-empty username,
			// and the password defaults to empty.
			config.setProxyHost(info.getString("proxy.Host"));
			config.setProxyPort(info.getInt("proxy.Port"));
			
			String username = info.getString("proxy.Username");
			if (username != null && username.length() > 0) {
				String pass = info.getString("proxy.Password", "");
				
				config.setProxyUsername(username);
				config.setProxyPassword(pass);
			}
		}
		
		return config;
	}
	
	
	public Object newInstance(int type, AccessInformation information) {
		// Once a client exists for a type it is returned as is, even if a different
		// AccessInformation is passed later; an unknown type yields null and nothing is stored.
		Object obj = getInterface(type);
		
		if (obj == null) {
			if (type == 1) {
				obj = new AmazonS3Client(
						getAWSCredentials(information),
						getConfiguration(information));
				
				// Only the S3 client gets a region; the SQS and SimpleDB clients are built without
				// one.
				if (!StringUtil.isEmpty(information.getRegion())) {
					((AmazonS3Client)obj).setRegion(getRegion(information.getRegion()));
				}
				
			} else if (type == 2) {
				obj = new AmazonSQSClient(
						getAWSCredentials(information),
						getConfiguration(information));

			} else if (type == 3) {
				obj = new AmazonSimpleDBClient(
						getAWSCredentials(information),
						getConfiguration(information));
			}
			
			setInterface(type, obj);
		}
		
		return obj;
	}
	
	
	private Region getRegion(String region) {
		// Matches case-insensitively against the SDK's Regions names, so "US-WEST-2" finds
		// us-west-2; an unknown name throws IllegalArgumentException out of newInstance.
		for (Regions regions : Regions.values()) {
			if (regions.getName().equalsIgnoreCase(region)) {
				return Region.getRegion(regions);
			}
		}
		
		throw new IllegalArgumentException("Specified region is invalid: " + region);
	}
	
	
	public Object getInterface(int type) {
		if (type == 1) {
			return _s3;
			
		} else if (type == 2) {
			return _sqs;

		} else if (type == 3) {
			return _simpledb;
		}
		
		return null;
	}
	
	
	public boolean isActiveInterface(int type) {
		if (type == 1) {
			return _s3 != null;
			
		} else if (type == 2) {
			return _sqs != null;

		} else if (type == 3) {
			return _simpledb != null;
		}		
		
		return false;
	}
	
	
	public boolean hasActiveInterface() {
		return _s3 != null || _sqs != null || _simpledb != null;
	}
	
	
	private void setInterface(int type, Object object) {
		if (type == 1) {
			_s3 = (AmazonS3Client)object;
			
		} else if (type == 2) {
			_sqs = (AmazonSQSClient)object;

		} else if (type == 3) {
			_simpledb = (AmazonSimpleDBClient)object;
		}		
	}
	
	
	public void clear() {
		// Each non-null client is shut down before the fields are reset, so a later newInstance
		// never hands back a shut-down client.
		for (AmazonWebServiceClient client
				: new AmazonWebServiceClient[] {_s3, _sqs, _simpledb}) {
			if (client != null) {
				client.shutdown();
			}
		}
		
		_s3 = null;
		_sqs = null;
		_simpledb = null;
	}
	
	
	public void close() {
		if (hasActiveInterface()) {
			clear();
		}
	}
	
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("S3[").append(_s3 != null);
		s.append("] SQS[").append(_sqs != null);
		s.append("] SimpleDB[").append(_simpledb != null).append(']');
		
		return s.toString();
	}
	
}
