/*
 * Creates AWS SDK clients on demand and caches one per service type code: 1 S3, 2 SQS, 3 SimpleDB,
 * 4 EMR. newInstance returns the cached client if there is one. Otherwise it builds credentials
 * and a client configuration from AccessInformation, applies region and endpoint settings, and
 * stores the client through setInterface. getInterface, isActiveInterface and hasActiveInterface
 * read the same four fields. clear shuts down and drops every cached client, and close calls it
 * only when at least one exists.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.communicate;

import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduceClient;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.simpledb.AmazonSimpleDBClient;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.pelvonia.asteria.connection.Closable;
import com.pelvonia.asteria.flowlibrary2.component.amazon.AWSConst;
import com.pelvonia.asteria.flowlibrary2.component.amazon.emr.EMRUtil;
import com.pelvonia.asteria.util.StringUtil;

/**
 * AmazonAWSのサービスインターフェースを管理するクラス.
 * タイプ: 1=S3, 2=SQS, 3=SimpleDB, 4=EMR
 */
public class ServiceInterfaceProvider implements Closable {

	/**
	 * Cached clients, one per type code; each is null until newInstance creates it and again after
	 * clear.
	 */
	private AmazonS3Client _s3 = null;
	private AmazonSQSClient _sqs = null;
	private AmazonSimpleDBClient _simpledb = null;
	private AmazonElasticMapReduceClient _emr = null;

	private AWSCredentials getAWSCredentials(AccessInformation info) {
		return new BasicAWSCredentials(info.getAccessKey(), info.getSecretKey());
	}

	private ClientConfiguration getConfiguration(AccessInformation info) {
		ClientConfiguration config = new ClientConfiguration();
		// The timeout is in seconds; for example, 30 becomes a 30000 ms socket timeout.
		config.setSocketTimeout(info.getTimeout() * 1000);
		// Protocol code 2 selects HTTPS; any other value gives HTTP.
		if (info.getProtocol() == 2) {
			config.setProtocol(Protocol.HTTPS);
		}
		else {
			config.setProtocol(Protocol.HTTP);
		}

		if (info.useProxy()) {
			config.setProxyHost(info.getString("proxy.Host"));
			config.setProxyPort(info.getInt("proxy.Port"));
			String username = info.getString("proxy.Username");
			// Proxy credentials are set only for a non-empty user name; the password then falls
			// back to an empty string when unset.
			if (username != null && username.length() > 0) {
				String pass = info.getString("proxy.Password", "");
				config.setProxyUsername(username);
				config.setProxyPassword(pass);
			}
		}
		return config;
	}

	/**
	 *
	 * @param type サービスインターフェースタイプ
	 * @param information AWSアクセス情報
	 * @return サービスインターフェース
	 */
	public Object newInstance(int type, AccessInformation information) {
		// A cached client is returned as is, so the access information of later calls is not
		// applied to it.
		Object obj = getInterface(type);
		if (obj == null) {
			if (type == 1) {
				obj = new AmazonS3Client(getAWSCredentials(information), getConfiguration(information));
				// getRegion throws IllegalArgumentException for a name that matches no Regions
				// entry, so no client is cached in that case.
				if (!StringUtil.isEmpty(information.getRegion())) {
					((AmazonS3Client) obj).setRegion(getRegion(information.getRegion()));
				}
			}
			else if (type == 2) {
				obj = new AmazonSQSClient(getAWSCredentials(information), getConfiguration(information));
			}
			else if (type == 3) {
				obj = new AmazonSimpleDBClient(getAWSCredentials(information), getConfiguration(information));
			}
			else if (type == 4) {
				obj = new AmazonElasticMapReduceClient(getAWSCredentials(information), getConfiguration(information));
				if (!StringUtil.isEmpty(information.getRegion())) {
					// For example, region us-west-2 gives the endpoint
					// elasticmapreduce.us-west-2.amazonaws.com.
					String endPoint = EMRUtil.getEndPoint(information.getRegion());
					if (endPoint != null) {
						((AmazonWebServiceClient) obj).setEndpoint(endPoint);
					}
				}
			}
			// An explicit endpoint is applied after the region handling, so it overrides the
			// region for every type; S3 additionally switches to path-style access.
			String endPoint = information.getString(AWSConst.KEY_END_POINT);
			if (obj != null && !StringUtil.isEmpty(endPoint)) {
				((AmazonWebServiceClient) obj).setEndpoint(endPoint);
				if (obj instanceof AmazonS3Client) {
					((AmazonS3Client) obj).setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
				}
			}
			// An unknown type code leaves obj null, setInterface ignores it, nothing is cached and
			// null is returned.
			setInterface(type, obj);
		}
		return obj;
	}

	private Region getRegion(String region) {
	    // Matching ignores case, so US-WEST-2 finds the us-west-2 region.
	    for (Regions regions : Regions.values()) {
	        if (regions.getName().equalsIgnoreCase(region)) {
	            return Region.getRegion(regions);
	        }
	    }
	    throw new IllegalArgumentException("Specified region is invalid: " + region);
	}

	/**
	 * @param type サービスインターフェースタイプ
	 * @return サービスインターフェース
	 */
	public Object getInterface(int type) {
		if (type == 1) {
			return _s3;
		}
		else if (type == 2) {
			return _sqs;
		}
		else if (type == 3) {
			return _simpledb;
		}
		else if (type == 4) {
			return _emr;
		}
		return null;
	}

	/**
	 * 生成済みかチェックする.
	 * @param type サービスインターフェースタイプ
	 * @return 生成済みの場合、trueを返す
	 */
	public boolean isActiveInterface(int type) {
		if (type == 1) {
			return _s3 != null;
		}
		else if (type == 2) {
			return _sqs != null;
		}
		else if (type == 3) {
			return _simpledb != null;
		}
		else if (type == 4) {
			return _emr != null;
		}
		return false;
	}

	/**
	 * いずれかのインターフェースが生成済みか否か.
	 * @return trueの場合、生成済み
	 */
	public boolean hasActiveInterface() {
		return (_s3 != null) || (_sqs != null) || (_simpledb != null) || (_emr != null);
	}

	/**
	 * @param type interface-type(S3,SQS,SimpleDB,EMR)
	 * @param object I/F instance
	 */
	private void setInterface(int type, Object object) {
		// Each cast needs the type code paired with its own client class, a pairing that
		// newInstance keeps.
		if (type == 1) {
			_s3 = (AmazonS3Client)object;
		}
		else if (type == 2) {
			_sqs = (AmazonSQSClient)object;
		}
		else if (type == 3) {
			_simpledb = (AmazonSimpleDBClient)object;
		}
		else if (type == 4) {
			_emr = (AmazonElasticMapReduceClient) object;
		}
	}

	/**
	 * 生成済みのすべてのインターフェースを破棄します。
	 */
	public void clear() {
		// The array snapshots the four fields so that each created client is shut down before its
		// reference is dropped; a later newInstance then builds fresh clients.
		for (AmazonWebServiceClient awsClient : new AmazonWebServiceClient[]{_s3, _sqs, _simpledb, _emr}) {
			if (awsClient != null) {
				awsClient.shutdown();
			}
		}
		_s3 = null;
		_sqs = null;
		_simpledb =null;
		_emr = null;
	}

	public void close() {
		if (hasActiveInterface()) {
			clear();
		}
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		// For example, with only an EMR client created this gives S3[false] SQS[false]
		// SimpleDB[false] EMR[true].
		s.append("S3[").append(_s3 != null);
		s.append("] SQS[").append(_sqs != null);
		s.append("] SimpleDB[").append(_simpledb != null);
		s.append("] EMR[").append(_emr != null).append(']');
		return s.toString();
	}
}
