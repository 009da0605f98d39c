/*
 * Builds AWS SDK v2 clients for S3 (plain, async and multipart async), EC2, SNS, SQS and DynamoDB
 * from one AccessInformation, and caches each so repeated calls return the same instance. Every
 * getter is synchronized and checks the cache first. On a miss it applies the override
 * configuration, region, HTTP client builder and credentials provider from the AccessInformation,
 * adds the optional endpoint override, then builds, stores and returns the client. clear(), which
 * close() calls, closes every cached client and empties the map, so the next getter call builds a
 * new client.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon;

import com.pelvonia.asteria.connection.Closable;
import com.pelvonia.asteria.connection.ConnectionException;

import java.util.HashMap;
import java.util.Map;

import software.amazon.awssdk.awscore.AwsClient;
import software.amazon.awssdk.core.client.builder.SdkClientBuilder;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.DynamoDbClientBuilder;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.Ec2ClientBuilder;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3AsyncClientBuilder;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.multipart.MultipartConfiguration;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sns.SnsClientBuilder;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.SqsClientBuilder;

/**
 * AWSのクライアントを生成する際の簡易メソッドを提供します。<br>
 */
public class ClientProvider implements Closable {
    private AccessInformation _info = null;
    /**
     * Keyed by the client class name, except the multipart async client, which has its own key so
     * it can live beside the plain S3AsyncClient; reads and writes happen only inside the
     * synchronized getters and clear().
     */
    private final Map<String, AwsClient> _clientMapV2 = new HashMap<>();
    
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes, given to the multipart client as its minimum part size.
	 */
	private static long AWS_MIN_PART_SIZE = 5 * 1024 * 1024; //5MB
	/**
	 * A separate key keeps the multipart-enabled async client from being returned by, or
	 * replacing, the plain client cached under the S3AsyncClient class name.
	 */
	private static final String S3_MULTIPARTUPLOAD_ASYNC_CLIENT_KEY = "S3MultipartUploadAsyncClientKey";

	public ClientProvider(AccessInformation info){
		_info = info;
	}

	public synchronized S3Client getS3Client() throws ConnectionException{
		AwsClient client = _clientMapV2.get(S3Client.class.getName());
		// A null entry fails the instanceof test, so a miss falls through to building and caching
		// a new client.
		if (client != null && client instanceof S3Client) {
			return (S3Client)client;
		}
		
		AccessInformation info = this.getAccessInformation();
		
		S3ClientBuilder s3Builder = S3Client.builder();
		s3Builder
			.overrideConfiguration(info.getClientOverrideConfigurationV2())
			.region(_info.getRegionV2())
			.httpClientBuilder(info.getSdkHttpClientBuilderV2())
			.credentialsProvider(info.getAwsCredentialsProviderV2())
			;
		// Path-style addressing puts the bucket in the URL path instead of the host name, and it
		// is switched on only when an endpoint override exists.
		endPoint(s3Builder).forcePathStyle(info.getEndPoint() != null);
		S3Client s3 = s3Builder.build();
		_clientMapV2.put(S3Client.class.getName(), s3);
		return s3;
	}
	
	public synchronized S3AsyncClient getS3AsyncClient() throws ConnectionException{
		AwsClient client = _clientMapV2.get(S3AsyncClient.class.getName());
		if (client != null && client instanceof S3AsyncClient) {
			return (S3AsyncClient)client;
		}
		
		AccessInformation info = this.getAccessInformation();

		S3AsyncClientBuilder s3Builder = S3AsyncClient.builder();
		s3Builder
			.overrideConfiguration(info.getClientOverrideConfigurationV2())
			.region(_info.getRegionV2())
			.httpClientBuilder(info.getSdkAsyncHttpClientBulderV2())
			.credentialsProvider(info.getAwsCredentialsProviderV2())
			;
		endPoint(s3Builder).forcePathStyle(info.getEndPoint() != null);
		S3AsyncClient s3 = s3Builder.build();
		_clientMapV2.put(S3AsyncClient.class.getName(), s3);
		return s3;
	}
	
	public synchronized S3AsyncClient getS3MultipartUploadAsyncClient() throws ConnectionException{
		AwsClient client = _clientMapV2.get(S3_MULTIPARTUPLOAD_ASYNC_CLIENT_KEY);
		if (client != null && client instanceof S3AsyncClient) {
			return (S3AsyncClient)client;
		}
		
		AccessInformation info = this.getAccessInformation();

		S3AsyncClientBuilder s3Builder = S3AsyncClient.builder();
		// Same setup as getS3AsyncClient, plus multipart transfers with the 5 MB minimum part
		// size; the result is cached under S3_MULTIPARTUPLOAD_ASYNC_CLIENT_KEY.
		s3Builder
			.overrideConfiguration(info.getClientOverrideConfigurationV2())
			.region(_info.getRegionV2())
			.multipartEnabled(true)
			.httpClientBuilder(info.getSdkAsyncHttpClientBulderV2())
			.credentialsProvider(info.getAwsCredentialsProviderV2())
			.multipartConfiguration((MultipartConfiguration.Builder b) -> b.minimumPartSizeInBytes(AWS_MIN_PART_SIZE))
			;
		endPoint(s3Builder).forcePathStyle(info.getEndPoint() != null);
		S3AsyncClient s3 = s3Builder.build();
		_clientMapV2.put(S3_MULTIPARTUPLOAD_ASYNC_CLIENT_KEY, s3);
		return s3;
	}

	public synchronized Ec2Client getEC2Client() throws ConnectionException{
		AwsClient client = _clientMapV2.get(Ec2Client.class.getName());
		if (client != null && client instanceof Ec2Client) {
			return (Ec2Client)client;
		}

		AccessInformation info = this.getAccessInformation();

		Ec2ClientBuilder builder = Ec2Client.builder();
		builder
				.overrideConfiguration(info.getClientOverrideConfigurationV2())
				.region(_info.getRegionV2())
				.httpClientBuilder(info.getSdkHttpClientBuilderV2())
				.credentialsProvider(info.getAwsCredentialsProviderV2())
		;
		// Only the endpoint override is applied here, because forcePathStyle exists only on the S3
		// builders.
		endPoint(builder);
		Ec2Client ec2 = builder.build();
		_clientMapV2.put(Ec2Client.class.getName(), ec2);
		return ec2;
	}
	
	public synchronized SnsClient getSnsClient() throws ConnectionException{
		AwsClient client = _clientMapV2.get(SnsClient.class.getName());
		if (client != null && client instanceof SnsClient) {
			return (SnsClient)client;
		}
		
		AccessInformation info = this.getAccessInformation();
		
		SnsClientBuilder builder = SnsClient.builder();
		builder
			.overrideConfiguration(info.getClientOverrideConfigurationV2())
			.region(_info.getRegionV2())
			.httpClientBuilder(info.getSdkHttpClientBuilderV2())
			.credentialsProvider(info.getAwsCredentialsProviderV2())
			;
		endPoint(builder);
		SnsClient sns = builder.build();
		_clientMapV2.put(SnsClient.class.getName(), sns);
		return sns;

	}
	
	public synchronized SqsClient getSqsClient() throws ConnectionException{

		AwsClient client = _clientMapV2.get(SqsClient.class.getName());
		if (client != null && client instanceof SqsClient) {
			return (SqsClient)client;
		}
		
		AccessInformation info = this.getAccessInformation();
		
		SqsClientBuilder builder = SqsClient.builder();
		builder
			.overrideConfiguration(info.getClientOverrideConfigurationV2())
			.region(_info.getRegionV2())
			.httpClientBuilder(info.getSdkHttpClientBuilderV2())
			.credentialsProvider(info.getAwsCredentialsProviderV2())
			;
		endPoint(builder);
		SqsClient sqs = builder.build();
		_clientMapV2.put(SqsClient.class.getName(), sqs);
		return sqs;
	}


	public synchronized DynamoDbClient getDynamoDbClient() throws ConnectionException {
		AwsClient client = _clientMapV2.get(DynamoDbClient.class.getName());
		if (client != null && client instanceof DynamoDbClient) {
			return (DynamoDbClient) client;
		}

		AccessInformation info = this.getAccessInformation();
		
		DynamoDbClientBuilder builder = DynamoDbClient.builder();
		builder
			.overrideConfiguration(info.getClientOverrideConfigurationV2())
			.region(_info.getRegionV2())
			.httpClientBuilder(info.getSdkHttpClientBuilderV2())
			.credentialsProvider(info.getAwsCredentialsProviderV2())
			;
		endPoint(builder);
		DynamoDbClient dynamoDb = builder.build();
		_clientMapV2.put(DynamoDbClient.class.getName(), dynamoDb);
		return dynamoDb;
	}

	
	/**
	 * Points the builder at the connection's endPoint setting, if one is given.
	 */
	private <B extends SdkClientBuilder<B, ?>> B endPoint(B builder) {
		// With no endpoint set, the builder keeps the SDK's default endpoint for the configured
		// region.
		if (_info.getEndPoint() != null) {
			builder.endpointOverride(_info.getEndPoint());
		}
		return builder;
	}

	/**
	 * Returns the AccessInformation given to the constructor; every getter builds its client from
	 * it.
	 */
	public AccessInformation getAccessInformation(){
		return _info;
	}

	/**
	 * Delegates to clear(), so the provider can still be used afterwards and will build new
	 * clients on demand.
	 */
	@Override
	public void close(){
		clear();
	}
	
	public synchronized void clear(){
		// Each cached client is closed before the map is emptied, so no client is dropped while
		// still open.
		for(AwsClient c : _clientMapV2.values()){
			c.close();
		}
		_clientMapV2.clear();
	}
}
