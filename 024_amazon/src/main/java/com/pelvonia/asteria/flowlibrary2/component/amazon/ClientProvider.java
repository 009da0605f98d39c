/*
 * Lazily builds AWS SDK v2 clients for S3 (sync and async), EC2, SNS, SQS and DynamoDB from one
 * AccessInformation, and caches each one so later calls return the same instance. Each build takes
 * four things from AccessInformation: the request-timeout override, the region, an HTTP client
 * builder and a credentials provider. Because the getters and clear are synchronized on this
 * provider, only one client is built at a time. close and clear close every cached client and
 * empty the cache, so the next getter call builds a fresh client.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon;

import com.pelvonia.asteria.connection.Closable;
import com.pelvonia.asteria.connection.ConnectionException;

import java.util.HashMap;
import java.util.Map;

import software.amazon.awssdk.awscore.AwsClient;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.DynamoDbClientBuilder;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.Ec2ClientBuilder;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3AsyncClientBuilder;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sns.SnsClientBuilder;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.SqsClientBuilder;

public class ClientProvider implements Closable {
	private AccessInformation _info = null;
	/**
	 * Keyed by the fully qualified name of the client interface, so it holds at most one client
	 * per service type; clear closes every client stored here.
	 */
	private final Map<String, AwsClient> _clientMapV2 = new HashMap<>();
	
	public ClientProvider(AccessInformation info) {
		_info = info;
	}
	
	public synchronized S3Client getS3Client() throws ConnectionException {
		// A missing key gives null, which sends control on to build a new client; the instanceof
		// check guards the cast below.
		AwsClient client = _clientMapV2.get(S3Client.class.getName());
		if (client != null && client instanceof S3Client) {
			return (S3Client)client;
		}
		
		AccessInformation info = getAccessInformation();
		S3ClientBuilder s3Builder = S3Client.builder();
		// The arguments are evaluated in order, and getAwsCredentialsProviderV2 may call STS
		// AssumeRole here. If any step throws ConnectionException, nothing is put in the map, so
		// the next call tries the whole build again.
		s3Builder.overrideConfiguration(info.getClientOverrideConfigurationV2()).
				region(_info.getRegionV2()).
				httpClientBuilder(info.getSdkHttpClientBuilderV2()).
				credentialsProvider(info.getAwsCredentialsProviderV2());
 
		S3Client s3 = s3Builder.build();
		_clientMapV2.put(S3Client.class.getName(), s3);
		return s3;
	}
	
	public synchronized S3AsyncClient getS3AsyncClient() throws ConnectionException {
		AwsClient client = _clientMapV2.get(S3AsyncClient.class.getName());
		if (client != null && client instanceof S3AsyncClient) {
			return (S3AsyncClient)client;
		}
		
		AccessInformation info = getAccessInformation();
		S3AsyncClientBuilder s3Builder = S3AsyncClient.builder();
		// The async client gets its Netty builder from getSdkAsyncHttpClientBulderV2, which sets
		// connect, read and write timeouts but no SSL socket factory, unlike the Apache builder
		// used by the sync clients.
		s3Builder.overrideConfiguration(info.getClientOverrideConfigurationV2()).
				region(_info.getRegionV2()).
				httpClientBuilder(info.getSdkAsyncHttpClientBulderV2()).
				credentialsProvider(info.getAwsCredentialsProviderV2());
 
		S3AsyncClient s3 = s3Builder.build();
		_clientMapV2.put(S3AsyncClient.class.getName(), s3);
		return s3;
	}

	public synchronized Ec2Client getEC2Client() throws ConnectionException {
		AwsClient client = _clientMapV2.get(Ec2Client.class.getName());
		if (client != null && client instanceof Ec2Client) {
			return (Ec2Client)client;
		}
		
		AccessInformation info = getAccessInformation();
		// Same build-then-cache steps as getS3Client, so a failed credential lookup leaves no EC2
		// entry behind.
		Ec2Client ec2 = Ec2Client.builder().
				overrideConfiguration(info.getClientOverrideConfigurationV2()).
				region(_info.getRegionV2()).
				httpClientBuilder(info.getSdkHttpClientBuilderV2()).
				credentialsProvider(info.getAwsCredentialsProviderV2()).build();
		_clientMapV2.put(Ec2Client.class.getName(), ec2);
		return ec2;
	}

	public synchronized SnsClient getSnsClient() throws ConnectionException {
		AwsClient client = _clientMapV2.get(SnsClient.class.getName());
		if (client != null && client instanceof SnsClient) {
			return (SnsClient)client;
		}
		
		AccessInformation info = getAccessInformation();
		SnsClient sns = SnsClient.builder().
				overrideConfiguration(info.getClientOverrideConfigurationV2()).
				region(_info.getRegionV2()).
				httpClientBuilder(info.getSdkHttpClientBuilderV2()).
				credentialsProvider(info.getAwsCredentialsProviderV2()).build();
		_clientMapV2.put(SnsClient.class.getName(), sns);
		return sns;
	}

	public synchronized SqsClient getSqsClient() throws ConnectionException {
		AwsClient client = _clientMapV2.get(SqsClient.class.getName());
		if (client != null && client instanceof SqsClient) {
			return (SqsClient)client;
		}
		
		AccessInformation info = getAccessInformation();
		SqsClient sqs = SqsClient.builder().
				overrideConfiguration(info.getClientOverrideConfigurationV2()).
				region(_info.getRegionV2()).
				httpClientBuilder(info.getSdkHttpClientBuilderV2()).
				credentialsProvider(info.getAwsCredentialsProviderV2()).build();
		_clientMapV2.put(SqsClient.class.getName(), sqs);
		return sqs;
	}

	public synchronized DynamoDbClient getDynamoDbClient() throws ConnectionException {
		AwsClient client = _clientMapV2.get(DynamoDbClient.class.getName());
		if (client != null && client instanceof DynamoDbClient) {
			return (DynamoDbClient)client;
		}
		
		AccessInformation info = getAccessInformation();
		DynamoDbClient dynamoDb = DynamoDbClient.builder().
				overrideConfiguration(info.getClientOverrideConfigurationV2()).
				region(_info.getRegionV2()).
				httpClientBuilder(info.getSdkHttpClientBuilderV2()).
				credentialsProvider(info.getAwsCredentialsProviderV2()).build();
		_clientMapV2.put(DynamoDbClient.class.getName(), dynamoDb);
		return dynamoDb;
	}
	
	/**
	 * Returns the instance given to the constructor; each client build reads its settings from
	 * this object at that moment.
	 */
	public AccessInformation getAccessInformation() {
		return _info;
	}
	
	public void close() {
		clear();
	}
	
	/**
	 * Each cached client is closed before the map is emptied, which releases its HTTP resources;
	 * after that, the getters rebuild clients on demand.
	 */
	public synchronized void clear() {
		for (AwsClient c : _clientMapV2.values()) {
			c.close();
		}
		_clientMapV2.clear();
	}
}
