/*
 * Runs the amazon components in flows on the engine against an AwsPeer on this machine, and checks
 * their effect through the peer's own state. start() boots the engine, starts the peer and adds
 * three connections to the main definition file: AwsLocal and AwsWrongKey of the AWS type, and
 * AwsCommon of the common type, which the SDK v1 tests use. Each test registers the component
 * classes it runs, since some parts names are bound to different classes by different tests. It
 * then seeds the peer, builds components with component(), runs them with run() or failure() and
 * reads buckets, queues, topics, tables and job flows back from the peer. pluginCall() covers
 * designer calls, and assertAwsError() checks the shape of API errors.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.connection.CommonConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.amazon.connection.AWSConnectionEntry;
import com.pelvonia.asteria.flowlibrary2.component.amazon.s3.S3DeleteComponent;
import com.pelvonia.asteria.flowlibrary2.component.amazon.s3.S3DownloadComponent;
import com.pelvonia.asteria.flowlibrary2.component.amazon.s3.S3GetComponent;
import com.pelvonia.asteria.flowlibrary2.component.amazon.s3.S3ListComponent;
import com.pelvonia.asteria.flowlibrary2.component.amazon.s3.S3PutComponent;
import com.pelvonia.asteria.flowlibrary2.component.amazon.s3.S3UploadComponent;
import com.pelvonia.asteria.testutil.FlowRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import software.amazon.awssdk.awscore.exception.AwsServiceException;

import standin.aws.AwsPeer;

/**
 * The amazon components in flows run by the engine, against {@link AwsPeer} on this machine: the
 * AWS connection's endPoint setting points the SDK clients at it.
 */
public class AwsComponentsIT {
	/**
	 * Shared by every test; the assertions read its collections (topics, endpoints, domains,
	 * jobFlows, published) directly.
	 */
	private static AwsPeer peer;
	/**
	 * The engine home returned by FlowRunner.start(), under which the upload and download files
	 * are written.
	 */
	private static File root;
	/**
	 * Numbers the compiled projects Aws1, Aws2, ... so that each flow() call gets a new name.
	 */
	private static int flows;

	@BeforeClass
	public static void start() throws Exception {
		root = FlowRunner.start();
		// The peer is started before the connections are made, because their endPoint setting is
		// read from it.
		peer = new AwsPeer(0);
		connection("AwsLocal", AWSConnectionEntry.TYPE, AwsPeer.ACCESS_KEY);
		connection("AwsWrongKey", AWSConnectionEntry.TYPE, "AKIDWRONG");
		connection("AwsCommon", CommonConnectionEntry.TYPE, AwsPeer.ACCESS_KEY);
	}

	@AfterClass
	public static void stop() {
		// peer is still null if start() failed before creating it, and the check keeps that case
		// from raising a NullPointerException here.
		if (peer != null) {
			peer.close();
		}
	}

	/** An AWS connection entry (type AWSConnection or CommonConnection) pointed at the peer. */
	private static void connection(String name, String type, String accessKey) throws Exception {
		// Any type other than AWSConnectionEntry.TYPE gets a common entry.
		ConnectionEntry entry = AWSConnectionEntry.TYPE.equals(type) ? new AWSConnectionEntry(name) : new CommonConnectionEntry(name);
		// Name and value pairs, read two at a time by the loop; both entry types get the same
		// keys, endPoint included.
		String[] values = {"accessKey", accessKey, "secretKey", AwsPeer.SECRET_KEY, "timeout", "20000", "protocol", "HTTP",
				"region", "us-east-1", "endPoint", peer.endPoint()};
		for (int i = 0; i < values.length; i += 2) {
			// a common connection keeps its settings as parameters
			if (entry instanceof CommonConnectionEntry) {
				entry.addParam(CommonConnectionEntry.PROP_PARAM, values[i], values[i + 1]);
			} else {
				entry.setValue(values[i], values[i + 1]);
			}
		}
		// init() runs after all the values are set and before the entry is handed to the
		// connection manager's definition file.
		entry.init();
		// as setConnectionEntry adds a new entry, without saving the definition file
		FlowEngine.getConnectionManager(FlowEngine.getSuperUser()).getMainDefinitionFile().addStruct(entry);
	}

	/** A component element using the given connection, with its other properties. */
	private static String component(String parts, String connection, String... props) {
		// Every component made here has UseConnection true and names its connection. The props are
		// read as name and value pairs, so an odd count throws at props[i + 1].
		StringBuilder sb = new StringBuilder("<Component parts=\"" + parts + "\">"
				+ "<Property name=\"UseConnection\">true</Property><Property name=\"Connection\">" + connection + "</Property>");
		for (int i = 0; i < props.length; i += 2) {
			// "Output" gives the output stream: its type, then the fields (name:Type) if any
			String[] out = props[i + 1].split(",");
			sb.append("Output".equals(props[i]) ? FlowRunner.output(out[0], java.util.Arrays.copyOfRange(out, 1, out.length))
					: "<Property name=\"" + props[i] + "\">" + props[i + 1] + "</Property>");
		}
		return sb.append("</Component>\n").toString();
	}

	/** Compiles a one-flow project of Start (text input) and the components. */
	private static Project flow(String... components) throws Exception {
		// Start's output is a Text stream, fed by the input given to run() or failure().
		String name = "Aws" + (++flows);
		return FlowRunner.compile(name, FlowRunner.chain("Main", "<Output stream=\"Text\"/>", components));
	}

	private static String run(String input, String... components) throws Exception {
		// Returns the text of the run's result stream.
		return FlowRunner.text(FlowRunner.run(flow(components), "Main", input, null));
	}

	private static Exception failure(String... components) throws Exception {
		// Runs the flow with the input x and returns the exception the run ends with.
		return FlowRunner.failure(flow(components), "Main", "x", null);
	}

	@Test
	public void s3PutThenGet() throws Exception {
		// Parts names bound to the SDK v2 classes of the s3 package, which take the AWS-type
		// connection.
		FlowRunner.register("AWS_S3(Put)", S3PutComponent.class);
		FlowRunner.register("AWS_S3(Get)", S3GetComponent.class);
		assertPutThenGet("AwsLocal", "put-get", "dir/a.txt", "hello s3");
	}

	/** AWS_S3(Put) over the connection stores text as the object of a new bucket, AWS_S3(Get) reads it back. */
	private static void assertPutThenGet(String connection, String bucket, String object, String text) throws Exception {
		// The bucket is made on the peer first, because a put to a bucket that does not exist
		// fails with NoSuchBucket, as s3WrongKeyAndMissingBucket checks.
		peer.createBucket(bucket);
		run(text, component("AWS_S3(Put)", connection, "BucketName", bucket, "ObjectName", object));
		// The object is read from the peer directly before the Get flow reads it back, so the put
		// is checked apart from the get.
		assertEquals(text, peer.text(bucket, object));
		assertEquals(text, run("", component("AWS_S3(Get)", connection, "BucketName", bucket, "ObjectName", object, "Output", "Text")));
	}

	@Test
	public void s3ListAndDelete() throws Exception {
		FlowRunner.register("AWS_S3List", S3ListComponent.class);
		FlowRunner.register("AWS_S3Delete", S3DeleteComponent.class);
		peer.createBucket("list-del");
		peer.putObject("list-del", "in/a.csv", "1,2");
		peer.putObject("list-del", "in/b.txt", "three");
		peer.putObject("list-del", "in/c.csv", "4");
		peer.putObject("list-del", "out/d.csv", "5");
		// Prefix in leaves out out/d.csv, and the pattern .*\.csv leaves out in/b.txt, so only
		// in/a.csv and in/c.csv are listed.
		String list = run("", component("AWS_S3List", "AwsLocal", "BucketName", "list-del", "Prefix", "in", "ObjectName", ".*\\.csv",
				"Output", "Record,Key:String,Size:Integer,LastModified:DateTime"));
		assertTrue(list, list.contains("in/a.csv") && list.contains("in/c.csv") && !list.contains("b.txt") && !list.contains("d.csv"));
		// The delete takes the same Prefix and pattern, so it removes the two listed objects and
		// leaves in/b.txt with its text.
		String deleted = run("", component("AWS_S3Delete", "AwsLocal", "BucketName", "list-del", "Prefix", "in", "ObjectName", ".*\\.csv",
				"Output", "Record,Key:String,Result:Boolean,Message:String"));
		assertTrue(deleted, deleted.contains("in/a.csv") && deleted.contains("in/c.csv"));
		assertNull(peer.text("list-del", "in/a.csv"));
		assertNull(peer.text("list-del", "in/c.csv"));
		assertEquals("three", peer.text("list-del", "in/b.txt"));
	}

	@Test
	public void s3UploadThenDownload() throws Exception {
		FlowRunner.register("AWS_S3Upload", S3UploadComponent.class);
		FlowRunner.register("AWS_S3Download", S3DownloadComponent.class);
		peer.createBucket("up-down");
		// The source file is written under the engine home, and its path is passed to the
		// component as UploadFilePath.
		File src = new File(root, "s3-upload.txt");
		Files.write(src.toPath(), "uploaded text".getBytes(StandardCharsets.UTF_8));
		run("", component("AWS_S3Upload", "AwsLocal", "BucketName", "up-down", "ObjectName", "files/u.txt", "UploadFilePath", src.getPath()));
		assertEquals("uploaded text", peer.text("up-down", "files/u.txt"));
		File dest = new File(root, "s3-download.txt");
		// The download writes the object to DestFilePath, whose bytes are read back as UTF-8.
		run("", component("AWS_S3Download", "AwsLocal", "BucketName", "up-down", "ObjectName", "files/u.txt", "DestFilePath", dest.getPath()));
		assertEquals("uploaded text", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void s3WrongKeyAndMissingBucket() throws Exception {
		FlowRunner.register("AWS_S3(Put)", S3PutComponent.class);
		peer.createBucket("keyed");
		// AwsWrongKey differs from AwsLocal only in its access key, so the peer refuses the
		// request with InvalidAccessKeyId.
		assertAwsError("201", "InvalidAccessKeyId", failure(component("AWS_S3(Put)", "AwsWrongKey", "BucketName", "keyed", "ObjectName", "a.txt")));
		// No test creates no-such-bucket, so the put gets NoSuchBucket.
		assertAwsError("201", "NoSuchBucket", failure(component("AWS_S3(Put)", "AwsLocal", "BucketName", "no-such-bucket", "ObjectName", "a.txt")));
	}

	/** AllowOverwrite off: an object whose key only begins with the name does not refuse the put, the name itself does. */
	@Test
	public void s3PutWithoutOverwriteBesideALongerKey() throws Exception {
		FlowRunner.register("AWS_S3(Put)", S3PutComponent.class);
		peer.createBucket("no-overwrite");
		peer.putObject("no-overwrite", "a.txt.bak", "old");
		String put = component("AWS_S3(Put)", "AwsLocal", "BucketName", "no-overwrite", "ObjectName", "a.txt", "AllowOverwrite", "false");
		// The first put succeeds even though a.txt.bak is present.
		run("new", put);
		assertEquals("new", peer.text("no-overwrite", "a.txt"));
		assertEquals(5, ((FlowException) failure(put)).getState()); // already exists
	}

	/** AWS_S3(Put) stores its ContentType as the object's content type, as AWS_S3(Get) reads it back. */
	@Test
	public void s3PutSetsTheContentType() throws Exception {
		FlowRunner.register("AWS_S3(Put)", S3PutComponent.class);
		FlowRunner.register("AWS_S3(Get)", S3GetComponent.class);
		peer.createBucket("typed");
		run("1,2", component("AWS_S3(Put)", "AwsLocal", "BucketName", "typed", "ObjectName", "t.csv", "ContentType", "text/csv"));
		String get = component("AWS_S3(Get)", "AwsLocal", "BucketName", "typed", "ObjectName", "t.csv", "Output", "Text");
		// ContentType comes back as a property of the Get's result stream. String.valueOf turns a
		// property that is not there into "null", so the assert reports a mismatch instead of
		// throwing.
		assertEquals("text/csv", String.valueOf(FlowRunner.run(flow(get), "Main", "", null).getStream().getStreamProperty("ContentType")));
	}

	@Test
	public void s3PutThenGetOnSdkV1() throws Exception {
		// The same parts names, now bound to the SDK v1 classes of the amazon package, which take
		// the common connection AwsCommon.
		FlowRunner.register("AWS_S3(Put)", com.pelvonia.asteria.flowlibrary2.component.amazon.S3PutComponent.class);
		FlowRunner.register("AWS_S3(Get)", com.pelvonia.asteria.flowlibrary2.component.amazon.S3GetComponent.class);
		assertPutThenGet("AwsCommon", "v1-put-get", "v1.txt", "hello v1");
	}

	/** Without overwrite, a key that only begins with the object name does not count as the object. */
	@Test
	public void s3PutWithoutOverwriteBesideALongerKeyOnSdkV1() throws Exception {
		FlowRunner.register("AWS_S3(Put)", com.pelvonia.asteria.flowlibrary2.component.amazon.S3PutComponent.class);
		peer.createBucket("v1-no-overwrite");
		peer.putObject("v1-no-overwrite", "data.csv.bak", "old");
		// data.csv.bak does not stop the put of data.csv, which then holds new.
		run("new", component("AWS_S3(Put)", "AwsCommon", "BucketName", "v1-no-overwrite", "ObjectName", "data.csv", "AllowOverwrite", "false"));
		assertEquals("new", peer.text("v1-no-overwrite", "data.csv"));
	}

	/** An HTML stream put without a ContentType is stored as text/html, as the S3 browser shows it. */
	@Test
	public void s3PutOfHtmlOnSdkV1() throws Exception {
		FlowRunner.register("AWS_S3(Put)", com.pelvonia.asteria.flowlibrary2.component.amazon.S3PutComponent.class);
		peer.createBucket("v1-html");
		// The Start stream type is HTML, and no ContentType is set on the put.
		FlowRunner.run(FlowRunner.compile("S3PutHtml", FlowRunner.chain("Main", FlowRunner.output("HTML"),
				component("AWS_S3(Put)", "AwsCommon", "BucketName", "v1-html", "ObjectName", "page.html"))), "Main", "<p>hi</p>", null);
		// The browser's getContents call reads the object back, and its answer must mention
		// text/html.
		String object = pluginCall("AWS_S3(Put)", "getContents", "connection", "AwsCommon", "id", "140", "owner", "v1-html", "name", "page.html");
		assertTrue(object, object.contains("text/html"));
	}

	@Test
	public void sqsPutThenGet() throws Exception {
		FlowRunner.register("AWS_SQS(Put)", com.pelvonia.asteria.flowlibrary2.component.amazon.sqs.SQSPutComponent.class);
		FlowRunner.register("AWS_SQS(Get)", com.pelvonia.asteria.flowlibrary2.component.amazon.sqs.SQSGetComponent.class);
		// createQueue's result is passed as QueueName, in the same form as the name built for the
		// queue that does not exist below.
		String queue = peer.createQueue("v2-queue");
		run("hello sqs", component("AWS_SQS(Put)", "AwsLocal", "QueueName", queue));
		assertEquals(1, peer.messages(queue).size());
		// GetCount 1 receives one message and CommitDelete true removes it, so the peer's count
		// drops from 1 to 0.
		assertEquals("hello sqs", run("", component("AWS_SQS(Get)", "AwsLocal", "QueueName", queue, "GetCount", "1", "CommitDelete", "true",
				"Output", "Text")));
		assertEquals(0, peer.messages(queue).size());
		// A queue name in the peer's form for a queue that was never created, so the put fails
		// with NonExistentQueue.
		assertAwsError("201", "AWS.SimpleQueueService.NonExistentQueue", failure(component("AWS_SQS(Put)", "AwsLocal", "QueueName", peer.endPoint() + "/000000000000/none")));
	}

	@Test
	public void sqsPutThenGetOnSdkV1() throws Exception {
		FlowRunner.register("AWS_SQS(Put)", com.pelvonia.asteria.flowlibrary2.component.amazon.SQSPutComponent.class);
		FlowRunner.register("AWS_SQS(Get)", com.pelvonia.asteria.flowlibrary2.component.amazon.SQSGetComponent.class);
		String queue = peer.createQueue("v1-queue");
		run("hello v1 sqs", component("AWS_SQS(Put)", "AwsCommon", "QueueName", queue));
		assertEquals(1, peer.messages(queue).size());
		assertEquals("hello v1 sqs", run("", component("AWS_SQS(Get)", "AwsCommon", "QueueName", queue, "GetCount", "1", "Output", "Text")));
	}

	@Test
	public void snsTopicsSubscriptionsEndpointsAndPublish() throws Exception {
		String sns = "com.pelvonia.asteria.flowlibrary2.component.amazon.sns.SNS";
		// Each short name c gives the parts name AWS_SNS plus c and the class SNS plus c plus
		// Component in the sns package, loaded by Class.forName.
		for (String c : new String[] {"CreateTopic", "DeleteTopic", "Subscribe", "UnSubscribe", "Publish", "ListTopic", "ListSubscription",
				"CreateEndpoint", "DeleteEndpoint", "ListEndpoint"}) {
			FlowRunner.register("AWS_SNS" + c, Class.forName(sns + c + "Component"));
		}
		// The ARN the peer gives the topic news; CreateTopic is checked by looking that ARN up in
		// peer.topics.
		String topic = "arn:aws:sns:us-east-1:000000000000:news";
		run("", component("AWS_SNSCreateTopic", "AwsLocal", "TopicName", "news"));
		assertTrue(peer.topics.containsKey(topic));
		assertTrue(run("", component("AWS_SNSListTopic", "AwsLocal", "Output", "Record,Name:String,TopicArn:String")).contains(topic));
		run("", component("AWS_SNSSubscribe", "AwsLocal", "TopicArn", topic, "SnsProtocol", "email", "Endpoint", "ada@example.com"));
		// The subscription's ARN is taken from the peer's map for this topic, which holds only the
		// subscription just made.
		String subscription = peer.topics.get(topic).keySet().iterator().next();
		String subs = run("", component("AWS_SNSListSubscription", "AwsLocal", "TopicArn", topic,
				"Output", "Record,SubscriptionArn:String,Protocol:String,Endpoint:String"));
		assertTrue(subs, subs.contains(subscription) && subs.contains("ada@example.com"));
		run("breaking", component("AWS_SNSPublish", "AwsLocal", "TopicArn", topic, "Subject", "today"));
		// The peer records each publish as topic, subject and message joined by |, so the list
		// holds exactly one entry.
		assertEquals(List.of(topic + "|today|breaking"), peer.published);
		run("", component("AWS_SNSUnSubscribe", "AwsLocal", "SubscriptionArn", subscription));
		assertTrue(peer.topics.get(topic).isEmpty());
		// The platform application ARN in the peer's form; endpoints are checked through
		// peer.endpoints, which is empty after the delete.
		String app = "arn:aws:sns:us-east-1:000000000000:app/GCM/phones";
		run("", component("AWS_SNSCreateEndpoint", "AwsLocal", "PlatformApplicationArn", app, "Token", "device-1"));
		String endpoint = peer.endpoints.keySet().iterator().next();
		String eps = run("", component("AWS_SNSListEndpoint", "AwsLocal", "PlatformApplicationArn", app, "Output", "Record,Endpoint:String,Token:String"));
		assertTrue(eps, eps.contains(endpoint) && eps.contains("device-1"));
		run("", component("AWS_SNSDeleteEndpoint", "AwsLocal", "EndpointArn", endpoint));
		assertTrue(peer.endpoints.isEmpty());
		run("", component("AWS_SNSDeleteTopic", "AwsLocal", "TopicArn", topic));
		assertTrue(peer.topics.isEmpty());
		// The topic has been deleted, so publishing to it fails, and the wrapped original
		// exception carries the service's NotFound code.
		Exception e = FlowRunner.failure(flow(component("AWS_SNSPublish", "AwsLocal", "TopicArn", topic, "Subject", "late")), "Main", "gone", null);
		assertEquals("NotFound", ((AwsServiceException) ((FlowException) e).getOriginalException()).awsErrorDetails().errorCode());
	}

	@Test
	public void dynamoDbPutGetSearchScanDelete() throws Exception {
		String d = "com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.DynamoDB";
		// Same pattern as the SNS loop: AWS_DynamoDB plus c maps to DynamoDB plus c plus
		// Component.
		for (String c : new String[] {"Put", "Get", "Scan", "Delete"}) {
			FlowRunner.register("AWS_DynamoDB" + c, Class.forName(d + c + "Component"));
		}
		// The table has team as its hash key and member as its range key.
		peer.createTable("scores", "team", "member");
		String record = "Record,team:String,member:String,score:Integer";
		Project put = FlowRunner.compile("DynamoPut", FlowRunner.chain("Main", FlowRunner.output("CSV", "team:String", "member:String", "score:Integer"),
				component("AWS_DynamoDBPut", "AwsLocal", "TableName", "scores", "Output", record)));
		// Three CSV rows become three items: two under team red and one under blue.
		FlowRunner.run(put, "Main", "red,ada,10\nred,alan,20\nblue,grace,30\n", null);
		assertEquals(3, peer.items("scores").size());
		assertTrue(peer.items("scores").get(2).contains("\"score\":{\"N\":\"20\"}"));
		// The key given as name and value pairs: hash team of type S with value red, and range
		// member of type S. RangeValue is added only for the single Get.
		String key = "HashName,team,HashType,S,HashValue,red,RangeName,member,RangeType,S";
		// With range value alan only that one item comes back. Values sit between tags in the
		// output text, hence the >alan< and >20< checks.
		String got = run("", component("AWS_DynamoDBGet", "AwsLocal", props("SearchType,Get,TableName,scores," + key + ",RangeValue,alan,Output," + record)));
		assertTrue(got, got.contains(">alan<") && got.contains(">20<") && !got.contains("ada"));
		// A Query without a range value returns both red items and not the blue one.
		String search = run("", component("AWS_DynamoDBGet", "AwsLocal", props("SearchType,Query,TableName,scores," + key + ",Output," + record)));
		assertTrue(search, search.contains("ada") && search.contains("alan") && !search.contains("grace"));
		String scan = run("", component("AWS_DynamoDBScan", "AwsLocal", "TableName", "scores", "Output", record));
		assertTrue(scan, scan.contains("ada") && scan.contains("alan") && scan.contains("grace"));
		// The delete uses the same Query, so it removes the two red items and leaves only the blue
		// one.
		run("", component("AWS_DynamoDBDelete", "AwsLocal", props("SearchType,Query,TableName,scores," + key + ",Output," + record)));
		assertEquals(1, peer.items("scores").size());
		assertTrue(peer.items("scores").get(0).contains("grace"));
		Exception e = failure(component("AWS_DynamoDBScan", "AwsLocal", "TableName", "no-table", "Output", record));
		// A table that does not exist gives component code 204 and ResourceNotFoundException.
		assertAwsError("204", "ResourceNotFoundException", e);
	}

	/** AWS_DynamoDBScan reads a NULL attribute into a Binary field as null. */
	@Test
	public void dynamoDbScanNullIntoBinaryField() throws Exception {
		FlowRunner.register("AWS_DynamoDBPut", com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.DynamoDBPutComponent.class);
		FlowRunner.register("AWS_DynamoDBScan", com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.DynamoDBScanComponent.class);
		// This table has only the hash key id and no range key.
		peer.createTable("notes", "id", null);
		Project put = FlowRunner.compile("DynamoPutNull", FlowRunner.chain("Main", FlowRunner.output("CSV", "id:String", "data:String"),
				component("AWS_DynamoDBPut", "AwsLocal", "TableName", "notes", "Output", "Record,id:String")));
		// The empty second CSV field is stored as a NULL attribute, which the next line checks in
		// the peer's JSON.
		FlowRunner.run(put, "Main", "n1,\n", null);
		assertTrue(peer.items("notes").get(0).contains("\"data\":{\"NULL\":true}"));
		// data is declared Binary, and the scan must still return the row n1.
		String scan = run("", component("AWS_DynamoDBScan", "AwsLocal", "TableName", "notes", "Output", "Record,id:String,data:Binary"));
		assertTrue(scan, scan.contains(">n1<"));
	}

	/** "name,value,..." with an Output value of "Type,field:Type..." last. */
	private static String[] props(String list) {
		// ",Output," is eight characters long, so out + 8 starts at the Output value. For example,
		// "SearchType,Query,Output,Record,team:String" gives {"SearchType", "Query", "Output",
		// "Record,team:String"}, which keeps the commas of the last value for component() to
		// split. A list without ",Output," gives out = -1, and substring throws.
		int out = list.indexOf(",Output,");
		String[] head = list.substring(0, out).split(",");
		String[] all = java.util.Arrays.copyOf(head, head.length + 2);
		all[head.length] = "Output";
		all[head.length + 1] = list.substring(out + 8);
		return all;
	}

	@Test
	public void simpleDbPutThenGet() throws Exception {
		// SimpleDBPutComponent and SimpleDBGetComponent come from this test's own package and take
		// the common connection.
		FlowRunner.register("AWS_SimpleDB(Put)", SimpleDBPutComponent.class);
		FlowRunner.register("AWS_SimpleDB(Get)", SimpleDBGetComponent.class);
		peer.createDomain("people");
		Project put = FlowRunner.compile("SdbPut", FlowRunner.chain("Main", FlowRunner.output("CSV", "id:String", "name:String", "city:String"),
				component("AWS_SimpleDB(Put)", "AwsCommon", "DomainName", "people", "ItemName", "id")));
		FlowRunner.run(put, "Main", "p1,Ada,London\np2,Alan,Wilmslow\n", null);
		assertEquals("Wilmslow", peer.domains.get("people").get("p2").get("city"));
		String record = "Record,name:String,city:String";
		// GetAttributes fetches the single item p1 by name.
		String one = run("", component("AWS_SimpleDB(Get)", "AwsCommon", "Mode", "GetAttributes", "DomainName", "people", "ItemName", "p1", "Output", record));
		assertTrue(one, one.contains(">Ada<") && one.contains(">London<") && !one.contains("Alan"));
		// Here the SelectExpression chooses the item whose city matches, so only the second row
		// comes back.
		String selected = run("", component("AWS_SimpleDB(Get)", "AwsCommon", "SelectExpression", "select * from `people` where `city` = 'Wilmslow'",
				"Output", record));
		assertTrue(selected, selected.contains(">Alan<") && !selected.contains("Ada"));
		Exception e = failure(component("AWS_SimpleDB(Get)", "AwsCommon", "SelectExpression", "select * from `nobody`", "Output", record));
		// A select on a domain that was never created fails with a message starting with
		// Code:NoSuchDomain.
		assertTrue(e.toString(), e.getMessage().startsWith("Code:NoSuchDomain,"));
	}

	@Test
	public void redshiftCopyTable() throws Exception {
		// Redshift speaks PostgreSQL: the local PostgreSQL stands in for the cluster
		FlowRunner.register("AWS_RedshiftCopyTable", com.pelvonia.asteria.flowlibrary2.component.amazon.redshift.RedshiftCopyTableComponent.class);
		// An RDB connection to the local PostgreSQL, added to the main definition file in the same
		// way as connection().
		RDBConnectionEntry entry = new RDBConnectionEntry("RedshiftLocal");
		entry.setValue("driver", "org.postgresql.Driver");
		entry.setValue("url", PG_URL);
		entry.setValue("username", "asteria");
		entry.setValue("password", "asteria");
		entry.setValue("pool", "false");
		entry.init();
		FlowEngine.getConnectionManager(FlowEngine.getSuperUser()).getMainDefinitionFile().addStruct(entry);
		// The process id in the table name keeps runs from different processes apart on the shared
		// database.
		String table = "aws_it_copy_" + ProcessHandle.current().pid();
		// IsTempTable false asks for an ordinary table, which the separate JDBC connection below
		// then reads.
		String copy = "<Component parts=\"AWS_RedshiftCopyTable\"><Property name=\"Connection\">RedshiftLocal</Property>"
				+ "<Property name=\"TableName\">" + table + "</Property><Property name=\"IsTempTable\">false</Property>"
				+ "<Property name=\"SQL\">select 7 as n, 'seven' as word</Property></Component>";
		try (java.sql.Connection db = java.sql.DriverManager.getConnection(PG_URL, "asteria", "asteria")) {
			try {
				run("", copy);
				try (java.sql.ResultSet rs = db.createStatement().executeQuery("select n, word from " + table)) {
					assertTrue(rs.next());
					assertEquals(7, rs.getInt(1));
					assertEquals("seven", rs.getString(2));
				}
				// the table exists now: the component's own error (state 2, "table exists")
				assertEquals(2, ((FlowException) failure(copy)).getState());
			} finally {
				// The table is dropped in finally, whether or not the asserts passed.
				db.createStatement().execute("drop table if exists " + table);
			}
		}
	}

	private static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/asteria";

	@Test
	public void emrStartRunJobWaitTerminate() throws Exception {
		// AWS_EMR plus c maps to EMR plus c plus Component in the amazon package.
		for (String c : new String[] {"Start", "RunJob", "WaitJob", "Terminate"}) {
			FlowRunner.register("AWS_EMR" + c, Class.forName("com.pelvonia.asteria.flowlibrary2.component.amazon.EMR" + c + "Component"));
		}
		run("", component("AWS_EMRStart", "AwsCommon", "JobFlowName", "nightly", "InstanceType", "m5.xlarge", "InstanceNumber", "3", "KeepAlive", "true"));
		// j-LOCAL1 is the id the peer gives this job flow. The peer records each request body, and
		// the test checks these bodies as text.
		AwsPeer.JobFlow flow = peer.jobFlows.get("j-LOCAL1");
		assertEquals("nightly", flow.name);
		assertTrue(flow.requests.get(0), flow.requests.get(0).contains("\"InstanceCount\":3") && flow.requests.get(0).contains("m5.xlarge"));
		run("", component("AWS_EMRRunJob", "AwsCommon", "JobFlowId", flow.id, "JobName", "count-words", "JobType", "CUSTOM_JAR",
				"MapReduceJar", "s3://jobs/wordcount.jar", "Arg1", "in/", "ActionOnFailure", "CONTINUE"));
		// RunJob leaves the step PENDING on the peer.
		assertEquals("PENDING", flow.steps.get("count-words"));
		assertTrue(flow.requests.get(1), flow.requests.get(1).contains("s3://jobs/wordcount.jar"));
		// With PollingInterval 0, the wait returns once the peer reports the step COMPLETED.
		run("", component("AWS_EMRWaitJob", "AwsCommon", "JobFlowId", flow.id, "JobName", "count-words", "PollingInterval", "0"));
		assertEquals("COMPLETED", flow.steps.get("count-words"));
		FlowException e = (FlowException) failure(component("AWS_EMRWaitJob", "AwsCommon", "JobFlowId", flow.id, "JobName", "no-such-job",
				"PollingInterval", "0"));
		assertEquals(e.toString(), 2, e.getState()); // job not found
		run("", component("AWS_EMRTerminate", "AwsCommon", "JobFlowId", flow.id));
		// Terminate sets the job flow's state on the peer to TERMINATED.
		assertEquals("TERMINATED", flow.state);
	}

	/** A step still running when the Timeout (minutes) has passed ends the wait with an error. */
	@Test
	public void emrWaitJobEndsAtItsTimeout() throws Exception {
		for (String c : new String[] {"Start", "RunJob", "WaitJob"}) {
			FlowRunner.register("AWS_EMR" + c, Class.forName("com.pelvonia.asteria.flowlibrary2.component.amazon.EMR" + c + "Component"));
		}
		run("", component("AWS_EMRStart", "AwsCommon", "JobFlowName", "slow", "InstanceType", "m5.xlarge", "InstanceNumber", "1"));
		// The job flow is found by its name, because other tests add job flows to the same peer.
		String id = peer.jobFlows.values().stream().filter(f -> f.name.equals("slow")).findFirst().get().id;
		run("", component("AWS_EMRRunJob", "AwsCommon", "JobFlowId", id, "JobName", "sort", "JobType", "CUSTOM_JAR",
				"MapReduceJar", "s3://jobs/sort.jar", "ActionOnFailure", "CONTINUE"));
		// the first look, after 61 s, finds the step running
		FlowException e = (FlowException) failure(component("AWS_EMRWaitJob", "AwsCommon", "JobFlowId", id, "JobName", "sort",
				"Timeout", "1", "PollingInterval", "61"));
		// The timeout ends the wait with error code 3, and the peer still holds the step as
		// RUNNING.
		assertEquals(e.toString(), "3", e.getErrorCode());
		assertEquals("RUNNING", peer.jobFlows.get(id).steps.get("sort"));
	}

	@Test
	public void emrComponents2AreDeprecated() throws Exception {
		FlowRunner.register("AWS_EMRStart2", com.pelvonia.asteria.flowlibrary2.component.amazon.emr.EMRStartComponent2.class);
		// Start2 fails, with a message that mentions Deprecated.
		Exception e = failure(component("AWS_EMRStart2", "AwsLocal", "ClusterName", "c", "InstanceType", "m5.xlarge", "Network", "default",
				"Release", "emr-6.0.0"));
		assertTrue(String.valueOf(e), String.valueOf(e).contains("Deprecated"));
	}

	@Test
	public void pluginCallsListBucketsQueuesTopicsAndTables() throws Exception {
		// Registered here because pluginCall() looks up each component instance by its parts name.
		FlowRunner.register("AWS_S3List", S3ListComponent.class);
		FlowRunner.register("AWS_SQS(Put)", com.pelvonia.asteria.flowlibrary2.component.amazon.sqs.SQSPutComponent.class);
		FlowRunner.register("AWS_SNSListTopic", com.pelvonia.asteria.flowlibrary2.component.amazon.sns.SNSListTopicComponent.class);
		FlowRunner.register("AWS_DynamoDBScan", com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.DynamoDBScanComponent.class);
		peer.createBucket("plugin-bucket");
		peer.createQueue("plugin-queue");
		peer.createTable("plugin-table", "id", null);
		// Each call asks a component for a designer listing: buckets, queue names, DynamoDB tables
		// and SNS topics.
		assertTrue(pluginCall("AWS_S3List", "listBuckets").contains("plugin-bucket"));
		assertTrue(pluginCall("AWS_SQS(Put)", "getQueues").contains(peer.endPoint() + "/000000000000/plugin-queue"));
		assertTrue(pluginCall("AWS_DynamoDBScan", "getTableList").contains("plugin-table"));
		// The topic goes straight into the peer's map with an empty subscription map, without
		// going through CreateTopic.
		peer.topics.put("arn:aws:sns:us-east-1:000000000000:plugin-topic", new java.util.concurrent.ConcurrentSkipListMap<>());
		assertTrue(pluginCall("AWS_SNSListTopic", "getTopics").contains("plugin-topic"));
	}

	/** The S3/SQS/SimpleDB browser shows a SimpleDB item whose attribute name is no XML name. */
	@Test
	public void pluginCallGetsASimpleDbItemWithASpaceInAnAttributeName() throws Exception {
		FlowRunner.register("AWS_SimpleDB(Get)", SimpleDBGetComponent.class);
		peer.createDomain("plugin-domain");
		// The attribute name first name contains a space, which no XML element name can hold.
		peer.domains.get("plugin-domain").put("p1", new java.util.TreeMap<>(java.util.Map.of("first name", "Ada")));
		// getContents over AwsCommon for the item p1 of plugin-domain; the answer must hold the
		// attribute's value.
		String item = pluginCall("AWS_SimpleDB(Get)", "getContents", "connection", "AwsCommon", "id", "142", "owner", "plugin-domain", "name", "p1");
		assertTrue(item, item.contains("Ada"));
	}

	/** A designer plugin call on a component, as the engine's plugin interface makes it, with more parameters (name, value, ...); the answer's text. */
	private static String pluginCall(String componentName, String method, String... params) throws Exception {
		// The component instance comes from the engine's component manager under its registered
		// parts name.
		com.pelvonia.asteria.flowengine2.flow.Component c = FlowEngine.getComponentManager().getComponentInstance(componentName);
		com.pelvonia.asteria.flowengine2.interfaces.PluginRequest request = new com.pelvonia.asteria.flowengine2.interfaces.PluginRequest(componentName);
		request.setParamString("method.name", method);
		// AwsLocal is the default connection. The params loop runs after it, so a caller's own
		// connection pair is set last.
		request.setParamString("connection", "AwsLocal");
		for (int i = 0; i < params.length; i += 2) {
			request.setParamString(params[i], params[i + 1]);
		}
		com.pelvonia.asteria.flowengine2.interfaces.PluginResponse response = c.pluginCall(
				new com.pelvonia.asteria.flowengine2.execute.TestContext(FlowEngine.getSuperUser(), c), request);
		// The answer's text comes from its XML document if there is one, otherwise from its items
		// joined with commas, otherwise from its string.
		return response.getDocument() != null ? response.getDocument().getDocumentElement().getTextContent()
				: response.getItems() != null ? String.join(",", response.getItems()) : response.getString();
	}

	/** A component's API error (state 1) carrying the service's error code. */
	private static void assertAwsError(String componentCode, String awsCode, Exception e) {
		// The cast fails the test with ClassCastException if the run ended with any other kind of
		// exception.
		FlowException fe = (FlowException) e;
		assertEquals(e.toString(), 1, fe.getState());
		// The component code, such as 201 or 204, must appear in the message.
		assertTrue(e.toString(), fe.getMessage().contains(componentCode));
		// The service's own error code is read from the AwsServiceException that the FlowException
		// wraps.
		assertEquals(awsCode, ((AwsServiceException) fe.getOriginalException()).awsErrorDetails().errorCode());
	}
}
