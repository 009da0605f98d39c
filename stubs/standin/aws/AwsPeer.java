/*
 * Stand-in for the AWS services (cloud services, which can't be reached here): a local HTTP server
 * for the calls the amazon components make; see the class comment below.
 */
package standin.aws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A local stand-in for the AWS services the amazon components call, on a 127.0.0.1 port (the
 * connection's endPoint points here), with only the calls the components make. It keeps what is
 * put and answers what is asked; requests signed with another access key than {@link #ACCESS_KEY}
 * get the service's invalid-key answer. S3 (path style REST: buckets, put / get / head / list /
 * delete objects, multi-object delete, multipart uploads), SQS, SNS, DynamoDB, SimpleDB; EMR only
 * records the job flows and steps asked for and answers their state.
 */
public final class AwsPeer implements AutoCloseable {
	public static final String ACCESS_KEY = "AKIDLOCALPEER", SECRET_KEY = "local-secret";

	/** A non-S3 service: answers one request (path, query, headers, body) with status and body. */
	public interface Service {
		Reply handle(HttpExchange ex, Map<String, String> query, byte[] body) throws IOException;
	}

	public static final class Reply {
		final int status;
		final String contentType;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		public Reply(int status, String contentType, String body) {
			this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
		}

		Reply(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		/** The same answer without the (empty) result element, as actions without a result give. */
		Reply replaceResult(String action) {
			String text = new String(body, StandardCharsets.UTF_8).replace("<" + action + "Result></" + action + "Result>", "");
			return new Reply(status, contentType, text);
		}

		Reply header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}

	private static final class Obj {
		final byte[] data;
		final String contentType;
		final Map<String, String> meta;

		Obj(byte[] data, String contentType, Map<String, String> meta) {
			this.data = data;
			this.contentType = contentType;
			this.meta = meta;
		}
	}

	/** bucket name -> key -> object */
	public final Map<String, TreeMap<String, Obj>> buckets = new ConcurrentHashMap<>();
	private final Map<String, TreeMap<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
	private final Map<String, Service> services = new ConcurrentHashMap<>();
	private final HttpServer server;

	/** Starts the peer on the port (0: a free one). */
	public AwsPeer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::exchange);
		server.start();
		handle("AmazonSQS", this::sqs);
		handle("sns", this::sns);
		handle("DynamoDB_20120810", this::dynamoDb);
		handle("sdb", this::simpleDb);
		handle("ElasticMapReduce", this::emr);
	}

	/** Run alone: PORT [s3:BUCKET | sqs:QUEUE | dynamodb:TABLE:HASH[:RANGE] | sdb:DOMAIN]...; prints the endPoint and the queue URLs. */
	public static void main(String[] args) throws IOException {
		AwsPeer peer = new AwsPeer(Integer.parseInt(args[0]));
		System.out.println(peer.endPoint());
		for (int i = 1; i < args.length; i++) {
			String[] a = args[i].split(":");
			switch (a[0]) {
			case "s3":
				peer.createBucket(a[1]);
				break;
			case "sqs":
				System.out.println(peer.createQueue(a[1]));
				break;
			case "dynamodb":
				peer.createTable(a[1], a[2], a.length > 3 ? a[3] : null);
				break;
			default:
				peer.createDomain(a[1]);
			}
		}
	}

	// ---- EMR (JSON protocol): records the job flows and steps asked for and answers their state;
	// each DescribeJobFlows moves every step one state on (PENDING, RUNNING, COMPLETED)
	public static final class JobFlow {
		public final String id, name;
		public String state = "STARTING";
		/** step name -> state */
		public final Map<String, String> steps = new LinkedHashMap<>();
		/** the requests (operation and JSON) that concerned this job flow */
		public final List<String> requests = new ArrayList<>();

		JobFlow(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	public final Map<String, JobFlow> jobFlows = new java.util.concurrent.ConcurrentSkipListMap<>();

	private Reply emr(HttpExchange ex, Map<String, String> query, byte[] body) throws IOException {
		JsonNode in = JSON.readTree(body);
		String op = operation(ex);
		if ("RunJobFlow".equals(op)) {
			JobFlow f = new JobFlow("j-LOCAL" + (jobFlows.size() + 1), in.path("Name").asText());
			f.requests.add(op + " " + in);
			jobFlows.put(f.id, f);
			return json(Map.of("JobFlowId", f.id));
		}
		List<JobFlow> flows = new ArrayList<>();
		for (JsonNode id : in.has("JobFlowIds") ? in.path("JobFlowIds") : JSON.createArrayNode().add(in.path("JobFlowId"))) {
			JobFlow f = jobFlows.get(id.asText());
			if (f == null) {
				return jsonError(400, "ValidationException", "Specified job flow ID not valid: " + id.asText());
			}
			flows.add(f);
		}
		List<Object> out = new ArrayList<>();
		for (JobFlow f : flows) {
			synchronized (f) {
				f.requests.add(op + " " + in);
				switch (op) {
				case "AddJobFlowSteps":
					// Steps are kept by name, so a second step with the same name replaces the
					// first, and they never run; they only move on when DescribeJobFlows is
					// called.
					in.path("Steps").forEach(st -> f.steps.put(st.path("Name").asText(), "PENDING"));
					f.state = "RUNNING";
					// One step ID is returned however many steps were added, unlike EMR, which
					// returns one ID for each step.
					return json(Map.of("StepIds", List.of("s-" + f.steps.size())));
				case "TerminateJobFlows":
					f.state = "TERMINATED";
					break;
				case "DescribeJobFlows":
					List<Object> steps = new ArrayList<>();
					f.steps.replaceAll((n, st) -> st.equals("PENDING") ? "RUNNING" : "COMPLETED");
					f.steps.forEach((n, st) -> steps.add(Map.of("StepConfig", Map.of("Name", n, "HadoopJarStep", Map.of("Jar", "local.jar")),
							"ExecutionStatusDetail", Map.of("State", st, "CreationDateTime", 0))));
					out.add(Map.of("JobFlowId", f.id, "Name", f.name, "Steps", steps,
							"ExecutionStatusDetail", Map.of("State", f.state, "CreationDateTime", 0)));
					break;
				default:
					return jsonError(400, "ValidationException", "Unsupported operation " + op);
				}
			}
		}
		return json("DescribeJobFlows".equals(op) ? Map.of("JobFlows", out) : Map.of());
	}

	// ---- SimpleDB (query protocol, signature version 2): domain -> item name -> attribute -> value
	private static final String SDB_NS = "http://sdb.amazonaws.com/doc/2009-04-15/";
	public final Map<String, Map<String, Map<String, String>>> domains = new ConcurrentHashMap<>();

	public void createDomain(String name) {
		domains.putIfAbsent(name, new TreeMap<>());
	}

	/**
	 * Only "select * from domain" with at most one "where attribute = 'value'" clause is
	 * understood here; SimpleDB accepts much richer select expressions.
	 */
	private static final Pattern SELECT = Pattern.compile("(?i)select\\s+\\*\\s+from\\s+`?([^`\\s]+)`?(?:\\s+where\\s+`?([^`\\s=]+)`?\\s*=\\s*'([^']*)')?\\s*");

	private Reply simpleDb(HttpExchange ex, Map<String, String> query, byte[] body) {
		Map<String, String> in = form(body);
		String action = in.getOrDefault("Action", "");
		String domainName = in.get("DomainName");
		Matcher select = SELECT.matcher(in.getOrDefault("SelectExpression", ""));
		switch (action) {
		case "ListDomains": {
			StringBuilder sb = new StringBuilder();
			new TreeMap<>(domains).keySet().forEach(d -> sb.append("<DomainName>").append(xml(d)).append("</DomainName>"));
			return queryResult(action, SDB_NS, sb.toString());
		}
		case "CreateDomain":
			createDomain(domainName);
			return queryResult(action, SDB_NS, "").replaceResult(action);
		case "DeleteDomain":
			domains.remove(domainName);
			return queryResult(action, SDB_NS, "").replaceResult(action);
		default:
		}
		if ("Select".equals(action)) {
			if (!select.matches()) {
				return sdbError("InvalidQueryExpression", "The specified query expression syntax is not valid.");
			}
			domainName = select.group(1);
		}
		Map<String, Map<String, String>> domain = domains.get(domainName);
		if (domain == null) {
			return sdbError("NoSuchDomain", "The specified domain does not exist.");
		}
		synchronized (domain) {
			StringBuilder sb = new StringBuilder();
			switch (action) {
			case "PutAttributes":
			case "BatchPutAttributes":
				for (int i = 1; in.containsKey("Item." + i + ".ItemName") || (i == 1 && in.containsKey("ItemName")); i++) {
					String prefix = in.containsKey("ItemName") ? "" : "Item." + i + ".";
					Map<String, String> item = domain.computeIfAbsent(in.get(prefix + "ItemName"), k -> new TreeMap<>());
					for (int a = 1; in.containsKey(prefix + "Attribute." + a + ".Name"); a++) {
						// Each value overwrites the attribute whatever the Replace flag says,
						// unlike SimpleDB, which adds a further value to a multi-valued attribute
						// unless Replace is true.
						item.put(in.get(prefix + "Attribute." + a + ".Name"), in.get(prefix + "Attribute." + a + ".Value"));
					}
				}
				return queryResult(action, SDB_NS, "").replaceResult(action);
			case "DeleteAttributes":
				// The whole item is removed even when attributes are named, unlike SimpleDB, which
				// then deletes only the listed attributes.
				domain.remove(in.get("ItemName"));
				return queryResult(action, SDB_NS, "").replaceResult(action);
			case "GetAttributes":
				domain.getOrDefault(in.get("ItemName"), Map.of()).forEach((n, v) -> sb.append(attribute(n, v)));
				return queryResult(action, SDB_NS, sb.toString());
			case "Select":
				domain.forEach((name, item) -> {
					if (select.group(2) == null || select.group(3).equals(item.get(select.group(2)))) {
						sb.append("<Item><Name>").append(xml(name)).append("</Name>");
						item.forEach((n, v) -> sb.append(attribute(n, v)));
						sb.append("</Item>");
					}
				});
				return queryResult(action, SDB_NS, sb.toString());
			default:
				return sdbError("InvalidAction", action);
			}
		}
	}

	private static String attribute(String name, String value) {
		return "<Attribute><Name>" + xml(name) + "</Name><Value>" + xml(value) + "</Value></Attribute>";
	}

	private static Reply sdbError(String code, String message) {
		return new Reply(400, "text/xml", "<?xml version=\"1.0\"?><Response><Errors><Error><Code>" + code + "</Code><Message>" + xml(message)
				+ "</Message><BoxUsage>0</BoxUsage></Error></Errors><RequestID>local</RequestID></Response>");
	}

	// ---- DynamoDB (JSON protocol): tables of items; key and filter expressions of "a op b" clauses joined by AND
	private static final class Table {
		final String hash, range;
		final Map<String, Map<String, JsonNode>> items = new TreeMap<>();

		Table(String hash, String range) {
			this.hash = hash;
			this.range = range;
		}

		String key(JsonNode item) {
			return item.path(hash).toString() + (range == null ? "" : "|" + item.path(range).toString());
		}
	}

	private final Map<String, Table> tables = new ConcurrentHashMap<>();

	/** Creates a table with a hash key and an optional range key. */
	public void createTable(String name, String hash, String range) {
		tables.put(name, new Table(hash, range));
	}

	/** The items of a table as JSON text, in key order. */
	public List<String> items(String table) {
		List<String> out = new ArrayList<>();
		synchronized (tables.get(table)) {
			tables.get(table).items.values().forEach(i -> out.add(JSON.valueToTree(i).toString()));
		}
		return out;
	}

	private Reply dynamoDb(HttpExchange ex, Map<String, String> query, byte[] body) throws IOException {
		JsonNode in = JSON.readTree(body);
		String op = operation(ex);
		if ("BatchWriteItem".equals(op)) {
			for (java.util.Iterator<Map.Entry<String, JsonNode>> it = in.path("RequestItems").fields(); it.hasNext();) {
				Map.Entry<String, JsonNode> e = it.next();
				Table t = tables.get(e.getKey());
				if (t == null) {
					return jsonError(400, "com.amazonaws.dynamodb.v20120810#ResourceNotFoundException", "Requested resource not found");
				}
				synchronized (t) {
					for (JsonNode w : e.getValue()) {
						if (w.has("PutRequest")) {
							JsonNode item = w.path("PutRequest").path("Item");
							Map<String, JsonNode> m = new TreeMap<>();
							item.fields().forEachRemaining(f -> m.put(f.getKey(), f.getValue()));
							t.items.put(t.key(item), m);
						} else {
							t.items.remove(t.key(w.path("DeleteRequest").path("Key")));
						}
					}
				}
			}
			return json(Map.of("UnprocessedItems", Map.of()));
		}
		if ("ListTables".equals(op)) {
			return json(Map.of("TableNames", new ArrayList<>(new java.util.TreeSet<>(tables.keySet()))));
		}
		Table t = tables.get(in.path("TableName").asText());
		if (t == null) {
			return jsonError(400, "com.amazonaws.dynamodb.v20120810#ResourceNotFoundException", "Requested resource not found");
		}
		synchronized (t) {
			switch (op) {
			case "DescribeTable": {
				List<Object> schema = new ArrayList<>();
				schema.add(Map.of("AttributeName", t.hash, "KeyType", "HASH"));
				if (t.range != null) {
					schema.add(Map.of("AttributeName", t.range, "KeyType", "RANGE"));
				}
				return json(Map.of("Table", Map.of("TableName", in.path("TableName").asText(), "KeySchema", schema,
						"TableStatus", "ACTIVE", "ItemCount", t.items.size())));
			}
			case "GetItem": {
				Map<String, JsonNode> item = t.items.get(t.key(in.path("Key")));
				return json(item == null ? Map.of() : Map.of("Item", item));
			}
			case "Scan":
			case "Query": {
				List<Object> out = new ArrayList<>();
				// Limit here caps the matching items returned, and no LastEvaluatedKey is given.
				// In DynamoDB, Limit caps the items read before the filter is applied, and a
				// LastEvaluatedKey is returned for paging.
				int limit = in.path("Limit").asInt(Integer.MAX_VALUE);
				for (Map<String, JsonNode> item : t.items.values()) {
					if (out.size() < limit && matches(in.path("KeyConditionExpression").asText(""), item, in)
							&& matches(in.path("FilterExpression").asText(""), item, in)) {
						out.add(item);
					}
				}
				// ScannedCount is always the whole table's size, whatever Limit or the key
				// condition would have read in DynamoDB.
				return json(Map.of("Items", out, "Count", out.size(), "ScannedCount", t.items.size()));
			}
			default:
				return jsonError(400, "com.amazonaws.dynamodb.v20120810#ValidationException", "Unsupported operation " + op);
			}
		}
	}

	private static final Pattern CLAUSE = Pattern.compile(
			"\\s*(?:begins_with\\(\\s*(\\S+?)\\s*,\\s*(\\S+?)\\s*\\)|(\\S+)\\s+(?i:between)\\s+(\\S+)\\s+(?i:and)\\s+(\\S+)|(\\S+)\\s*(<>|<=|>=|=|<|>)\\s*(\\S+))\\s*");

	/** Whether an item meets every clause of an expression (empty: all items). */
	private static boolean matches(String expression, Map<String, JsonNode> item, JsonNode in) {
		if (expression.isBlank()) {
			return true;
		}
		List<String> clauses = new ArrayList<>();
		for (String part : expression.split("(?i)\\s+and\\s+")) {
			int last = clauses.size() - 1;
			// "x BETWEEN :a AND :b" was cut at its AND: join it again
			if (last >= 0 && clauses.get(last).matches("(?i).*\\sbetween\\s+\\S+\\s*")) {
				clauses.set(last, clauses.get(last) + " and " + part);
			} else {
				clauses.add(part);
			}
		}
		for (String clause : clauses) {
			Matcher m = CLAUSE.matcher(clause);
			if (!m.matches()) {
				throw new IllegalArgumentException("expression not handled: " + clause);
			}
			if (m.group(1) != null) {
				String v = text(item.get(name(m.group(1), in)));
				if (v == null || !v.startsWith(text(in.path("ExpressionAttributeValues").path(m.group(2))))) {
					return false;
				}
			} else if (m.group(3) != null) {
				JsonNode a = item.get(name(m.group(3), in));
				if (compare(a, in.path("ExpressionAttributeValues").path(m.group(4))) < 0
						|| compare(a, in.path("ExpressionAttributeValues").path(m.group(5))) > 0) {
					return false;
				}
			} else {
				int c = compare(item.get(name(m.group(6), in)), in.path("ExpressionAttributeValues").path(m.group(8)));
				String o = m.group(7);
				if (!(o.equals("=") ? c == 0 : o.equals("<>") ? c != 0 : o.equals("<") ? c < 0 : o.equals("<=") ? c <= 0 : o.equals(">") ? c > 0 : c >= 0)) {
					return false;
				}
			}
		}
		return true;
	}

	private static String name(String token, JsonNode in) {
		return token.startsWith("#") ? in.path("ExpressionAttributeNames").path(token).asText() : token;
	}

	private static String text(JsonNode attribute) {
		if (attribute == null || attribute.isMissingNode()) {
			return null;
		}
		JsonNode v = attribute.has("S") ? attribute.get("S") : attribute.has("N") ? attribute.get("N") : attribute.elements().next();
		return v.asText();
	}

	private static int compare(JsonNode a, JsonNode b) {
		String x = text(a), y = text(b);
		if (x == null || y == null) {
			return x == null && y == null ? 0 : Integer.MIN_VALUE;
		}
		if (a.has("N") && b.has("N")) {
			return new java.math.BigDecimal(x).compareTo(new java.math.BigDecimal(y));
		}
		return Integer.signum(x.compareTo(y));
	}

	/** The form parameters of a query protocol request. */
	public static Map<String, String> form(byte[] body) {
		return parseQuery(new String(body, StandardCharsets.UTF_8));
	}

	/** A query protocol answer: the result element of an action. */
	public static Reply queryResult(String action, String xmlns, String result) {
		return new Reply(200, "text/xml", "<?xml version=\"1.0\"?><" + action + "Response xmlns=\"" + xmlns + "\"><" + action + "Result>"
				+ result + "</" + action + "Result><ResponseMetadata><RequestId>local</RequestId></ResponseMetadata></" + action + "Response>");
	}

	/** A query protocol error. */
	public static Reply queryError(int status, String code, String message) {
		return new Reply(status, "text/xml", "<?xml version=\"1.0\"?><ErrorResponse><Error><Type>Sender</Type><Code>" + code + "</Code><Message>"
				+ xml(message) + "</Message></Error><RequestId>local</RequestId></ErrorResponse>");
	}

	// ---- SNS (query protocol): topics -> subscriptions, platform applications -> endpoints, published messages
	private static final String SNS_NS = "http://sns.amazonaws.com/doc/2010-03-31/";
	private static final String ARN = "arn:aws:sns:us-east-1:000000000000:";
	/** topic ARN -> subscription ARN -> {protocol, endpoint} */
	public final Map<String, Map<String, String[]>> topics = new java.util.concurrent.ConcurrentSkipListMap<>();
	/** platform application ARN -> its PlatformCredential */
	public final Map<String, String> applications = new java.util.concurrent.ConcurrentSkipListMap<>();
	/** endpoint ARN -> {application ARN, token} */
	public final Map<String, String[]> endpoints = new java.util.concurrent.ConcurrentSkipListMap<>();
	/** published messages: "topic ARN|subject|message" */
	public final List<String> published = java.util.Collections.synchronizedList(new ArrayList<>());

	private Reply sns(HttpExchange ex, Map<String, String> query, byte[] body) {
		Map<String, String> in = form(body);
		String action = in.getOrDefault("Action", "");
		String topic = in.get("TopicArn");
		if (topic != null && !topics.containsKey(topic) && !"CreateTopic".equals(action)) {
			return queryError(404, "NotFound", "Topic does not exist");
		}
		StringBuilder sb = new StringBuilder();
		switch (action) {
		case "CreateTopic":
			String arn = ARN + in.get("Name");
			topics.putIfAbsent(arn, new java.util.concurrent.ConcurrentSkipListMap<>());
			return queryResult(action, SNS_NS, "<TopicArn>" + arn + "</TopicArn>");
		case "DeleteTopic":
			topics.remove(topic);
			return queryResult(action, SNS_NS, "");
		case "ListTopics":
			topics.keySet().forEach(t -> sb.append("<member><TopicArn>").append(xml(t)).append("</TopicArn></member>"));
			return queryResult(action, SNS_NS, "<Topics>" + sb + "</Topics>");
		case "GetTopicAttributes":
			return queryResult(action, SNS_NS, "<Attributes><entry><key>TopicArn</key><value>" + xml(topic) + "</value></entry>"
					+ "<entry><key>SubscriptionsConfirmed</key><value>" + topics.get(topic).size() + "</value></entry></Attributes>");
		case "Subscribe":
			String sub = topic + ":" + java.util.UUID.randomUUID();
			// The subscription is confirmed at once and counted in SubscriptionsConfirmed, unlike
			// SNS, which leaves http and email subscriptions pending until the endpoint confirms.
			topics.get(topic).put(sub, new String[] {in.get("Protocol"), in.get("Endpoint")});
			return queryResult(action, SNS_NS, "<SubscriptionArn>" + xml(sub) + "</SubscriptionArn>");
		case "Unsubscribe":
			String u = in.get("SubscriptionArn");
			if (topics.values().stream().noneMatch(m -> m.remove(u) != null)) {
				return queryError(404, "NotFound", "Subscription does not exist");
			}
			return queryResult(action, SNS_NS, "");
		case "ListSubscriptionsByTopic":
			topics.get(topic).forEach((a, pe) -> sb.append("<member><SubscriptionArn>").append(xml(a)).append("</SubscriptionArn><Owner>000000000000</Owner><Protocol>")
					.append(xml(pe[0])).append("</Protocol><Endpoint>").append(xml(pe[1])).append("</Endpoint><TopicArn>").append(xml(topic)).append("</TopicArn></member>"));
			return queryResult(action, SNS_NS, "<Subscriptions>" + sb + "</Subscriptions>");
		case "Publish":
			// Published messages are only recorded and never delivered to the topic's
			// subscriptions, unlike SNS.
			published.add(topic + "|" + in.get("Subject") + "|" + in.get("Message"));
			return queryResult(action, SNS_NS, "<MessageId>" + java.util.UUID.randomUUID() + "</MessageId>");
		case "CreatePlatformApplication":
			String application = ARN + "app/" + in.get("Platform") + "/" + in.get("Name");
			applications.put(application, String.valueOf(in.get("Attributes.entry.1.value")));
			return queryResult(action, SNS_NS, "<PlatformApplicationArn>" + xml(application) + "</PlatformApplicationArn>");
		case "DeletePlatformApplication":
			applications.remove(in.get("PlatformApplicationArn"));
			return queryResult(action, SNS_NS, "");
		case "ListPlatformApplications":
			applications.keySet().forEach(a -> sb.append("<member><PlatformApplicationArn>").append(xml(a))
					.append("</PlatformApplicationArn><Attributes><entry><key>Enabled</key><value>true</value></entry></Attributes></member>"));
			return queryResult(action, SNS_NS, "<PlatformApplications>" + sb + "</PlatformApplications>");
		case "CreatePlatformEndpoint":
			String app = in.get("PlatformApplicationArn");
			String ep = app.replace(":app/", ":endpoint/") + "/" + java.util.UUID.randomUUID();
			endpoints.put(ep, new String[] {app, in.get("Token")});
			return queryResult(action, SNS_NS, "<EndpointArn>" + xml(ep) + "</EndpointArn>");
		case "DeleteEndpoint":
			endpoints.remove(in.get("EndpointArn"));
			return queryResult(action, SNS_NS, "");
		case "ListEndpointsByPlatformApplication":
			endpoints.forEach((a, at) -> {
				if (at[0].equals(in.get("PlatformApplicationArn"))) {
					sb.append("<member><EndpointArn>").append(xml(a)).append("</EndpointArn><Attributes><entry><key>Token</key><value>")
							.append(xml(at[1])).append("</value></entry><entry><key>Enabled</key><value>true</value></entry></Attributes></member>");
				}
			});
			return queryResult(action, SNS_NS, "<Endpoints>" + sb + "</Endpoints>");
		default:
			return queryError(400, "InvalidAction", action);
		}
	}

	static final ObjectMapper JSON = new ObjectMapper();

	/** A JSON protocol answer. */
	public static Reply json(Object body) throws IOException {
		return new Reply(200, "application/x-amz-json-1.0", JSON.writeValueAsBytes(body));
	}

	/** A JSON protocol error. */
	public static Reply jsonError(int status, String type, String message) {
		return new Reply(status, "application/x-amz-json-1.0", "{\"__type\":\"" + type + "\",\"message\":\"" + message.replace("\"", "'") + "\"}")
				.header("x-amzn-ErrorType", type);
	}

	/** The operation a JSON protocol request names (X-Amz-Target after the dot). */
	public static String operation(HttpExchange ex) {
		String t = ex.getRequestHeaders().getFirst("X-Amz-Target");
		return t == null ? "" : t.substring(t.indexOf('.') + 1);
	}

	// ---- SQS (JSON protocol): queue URL -> messages in order
	private static final class Message {
		final String id = java.util.UUID.randomUUID().toString();
		final String body;
		final long sent = System.currentTimeMillis();
		int receiveCount;
		boolean hidden;

		Message(String body) {
			this.body = body;
		}
	}

	private final Map<String, List<Message>> queues = new ConcurrentHashMap<>();
	/** queue URL -> when it was made (epoch seconds) */
	private final Map<String, Long> queueCreated = new ConcurrentHashMap<>();

	/** Creates a queue; returns its URL (the QueueName property of the SQS components). */
	public String createQueue(String name) {
		String url = endPoint() + "/000000000000/" + name;
		queues.putIfAbsent(url, new ArrayList<>());
		queueCreated.putIfAbsent(url, System.currentTimeMillis() / 1000);
		return url;
	}

	/** The bodies of the messages in a queue, received ones included. */
	public List<String> messages(String url) {
		List<String> bodies = new ArrayList<>();
		synchronized (queues.get(url)) {
			queues.get(url).forEach(m -> bodies.add(m.body));
		}
		return bodies;
	}

	private Reply sqs(HttpExchange ex, Map<String, String> query, byte[] body) throws IOException {
		JsonNode in = JSON.readTree(body.length == 0 ? "{}".getBytes() : body);
		String op = operation(ex);
		if ("CreateQueue".equals(op)) {
			return json(Map.of("QueueUrl", createQueue(in.path("QueueName").asText())));
		}
		if ("ListQueues".equals(op)) {
			return json(Map.of("QueueUrls", new ArrayList<>(new java.util.TreeSet<>(queues.keySet()))));
		}
		String url = in.path("QueueUrl").asText();
		List<Message> queue = queues.get(url);
		if (queue == null) {
			return jsonError(400, "com.amazonaws.sqs#QueueDoesNotExist", "The specified queue does not exist.")
					.header("x-amzn-query-error", "AWS.SimpleQueueService.NonExistentQueue;Sender");
		}
		synchronized (queue) {
			switch (op) {
			case "SendMessage": {
				Message m = new Message(in.path("MessageBody").asText());
				queue.add(m);
				return json(Map.of("MessageId", m.id, "MD5OfMessageBody", md5(m.body.getBytes(StandardCharsets.UTF_8)).replace("\"", "")));
			}
			case "ReceiveMessage": {
				// Values above 10 are accepted here and 0 counts as 1, unlike SQS, which rejects a
				// MaxNumberOfMessages outside 1 to 10.
				int max = in.path("MaxNumberOfMessages").asInt(1);
				// Hiding has no timer. A message hidden here stays hidden until it is deleted,
				// unlike SQS, which makes it visible again once its visibility timeout runs out.
				boolean hide = in.path("VisibilityTimeout").asInt(30) != 0;
				List<Object> out = new ArrayList<>();
				for (Message m : queue) {
					if (out.size() >= Math.max(max, 1)) {
						break;
					}
					if (!m.hidden) {
						m.hidden = hide;
						m.receiveCount++;
						Map<String, Object> o = new LinkedHashMap<>();
						o.put("MessageId", m.id);
						// The receipt handle is the message ID and stays the same on every
						// receive, unlike SQS, which issues a new handle for each receive.
						o.put("ReceiptHandle", m.id);
						o.put("MD5OfBody", md5(m.body.getBytes(StandardCharsets.UTF_8)).replace("\"", ""));
						o.put("Body", m.body);
						o.put("Attributes", Map.of("SenderId", ACCESS_KEY, "SentTimestamp", String.valueOf(m.sent),
								"ApproximateReceiveCount", String.valueOf(m.receiveCount), "ApproximateFirstReceiveTimestamp", String.valueOf(m.sent)));
						out.add(o);
					}
				}
				return json(Map.of("Messages", out));
			}
			case "DeleteMessage":
				queue.removeIf(m -> m.id.equals(in.path("ReceiptHandle").asText()));
				return json(Map.of());
			case "DeleteMessageBatch": {
				List<Object> ok = new ArrayList<>();
				for (JsonNode e : in.path("Entries")) {
					queue.removeIf(m -> m.id.equals(e.path("ReceiptHandle").asText()));
					ok.add(Map.of("Id", e.path("Id").asText()));
				}
				return json(Map.of("Successful", ok, "Failed", List.of()));
			}
			case "DeleteQueue":
				queues.remove(url);
				return json(Map.of());
			case "GetQueueAttributes": {
				// the attributes asked for ("All": every one the service keeps)
				long hidden = queue.stream().filter(m -> m.hidden).count();
				String created = String.valueOf(queueCreated.get(url));
				Map<String, String> all = new LinkedHashMap<>();
				all.put("QueueArn", "arn:aws:sqs:us-east-1:000000000000:" + url.substring(url.lastIndexOf('/') + 1));
				all.put("CreatedTimestamp", created);
				all.put("LastModifiedTimestamp", created);
				// These queue attributes are fixed values. Attributes set when a queue is created
				// are not kept.
				all.put("VisibilityTimeout", "30");
				all.put("MessageRetentionPeriod", "345600");
				all.put("MaximumMessageSize", "262144");
				all.put("ReceiveMessageWaitTimeSeconds", "0");
				all.put("ApproximateNumberOfMessages", String.valueOf(queue.size() - hidden));
				all.put("ApproximateNumberOfMessagesNotVisible", String.valueOf(hidden));
				List<String> names = new ArrayList<>();
				in.path("AttributeNames").forEach(n -> names.add(n.asText()));
				if (!names.contains("All")) {
					all.keySet().retainAll(names);
				}
				return json(Map.of("Attributes", all));
			}
			default:
				return jsonError(400, "InvalidAction", op);
			}
		}
	}

	public String endPoint() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Serves requests whose X-Amz-Target starts with target, or whose Action / signing service is it. */
	public void handle(String target, Service service) {
		services.put(target, service);
	}

	public void createBucket(String bucket) {
		buckets.putIfAbsent(bucket, new TreeMap<>());
	}

	public void putObject(String bucket, String key, String text) {
		buckets.get(bucket).put(key, new Obj(text.getBytes(StandardCharsets.UTF_8), "text/plain", new TreeMap<>()));
	}

	/** The text of a stored object, or null. */
	public String text(String bucket, String key) {
		TreeMap<String, Obj> b = buckets.get(bucket);
		Obj o = b == null ? null : b.get(key);
		return o == null ? null : new String(o.data, StandardCharsets.UTF_8);
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/]+)/[^/]*/[^/]*/([^/]+)/|^AWS ([^:]+):");

	private void exchange(HttpExchange ex) throws IOException {
		try {
			Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
			byte[] body = readBody(ex);
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			Matcher m = CREDENTIAL.matcher(auth == null ? "" : auth);
			String key = null, service = null;
			if (m.find()) {
				key = m.group(1) != null ? m.group(1) : m.group(3);
				service = m.group(2);
			}
			if (key == null && ex.getRequestHeaders().getFirst("Authorization") == null) {
				// signature version 2 (SimpleDB): the key is a form parameter
				Map<String, String> f = form(body);
				key = f.get("AWSAccessKeyId");
				service = "2009-04-15".equals(f.get("Version")) ? "sdb" : null;
			}
			String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
			Service s = null;
			for (Map.Entry<String, Service> e : services.entrySet()) {
				if ((target != null && target.startsWith(e.getKey())) || e.getKey().equals(service)) {
					s = e.getValue();
				}
			}
			Reply reply;
			if (!ACCESS_KEY.equals(key)) {
				reply = s == null
						? error(403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.")
						: "sdb".equals(service) ? sdbError("InvalidClientTokenId", "The AWS Access Key Id you provided does not exist in our records.")
						: target == null ? queryError(403, "InvalidClientTokenId", "The security token included in the request is invalid.")
						: new Reply(403, "application/x-amz-json-1.0", "{\"__type\":\"UnrecognizedClientException\",\"message\":\"The security token included in the request is invalid.\"}")
								.header("x-amzn-ErrorType", "UnrecognizedClientException");
			} else if (s != null) {
				reply = s.handle(ex, query, body);
			} else {
				reply = s3(ex.getRequestMethod(), ex, query, body);
			}
			reply.headers.forEach((n, v) -> ex.getResponseHeaders().add(n, v));
			if (reply.contentType != null) {
				ex.getResponseHeaders().set("Content-Type", reply.contentType);
			}
			boolean head = "HEAD".equals(ex.getRequestMethod());
			ex.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
			if (!head && reply.body.length > 0) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(reply.body);
				}
			}
		} catch (RuntimeException | IOException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	/** Reads the body, undoing the aws-chunked content encoding the SDKs use for streamed uploads. */
	private static byte[] readBody(HttpExchange ex) throws IOException {
		byte[] raw;
		try (InputStream in = ex.getRequestBody()) {
			raw = in.readAllBytes();
		}
		String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
		String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
		if ((sha == null || !sha.startsWith("STREAMING-")) && (enc == null || !enc.contains("aws-chunked"))) {
			return raw;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		while (pos < raw.length) {
			int eol = indexOf(raw, pos);
			String head = new String(raw, pos, eol - pos, StandardCharsets.US_ASCII);
			int size = Integer.parseInt(head.split(";")[0].trim(), 16);
			if (size == 0) {
				break;
			}
			out.write(raw, eol + 2, size);
			pos = eol + 2 + size + 2;
		}
		return out.toByteArray();
	}

	private static int indexOf(byte[] b, int from) {
		for (int i = from; i < b.length - 1; i++) {
			if (b[i] == '\r' && b[i + 1] == '\n') {
				return i;
			}
		}
		return b.length;
	}

	static Map<String, String> parseQuery(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String p : raw.split("&")) {
				int eq = p.indexOf('=');
				q.put(decode(eq < 0 ? p : p.substring(0, eq)), eq < 0 ? "" : decode(p.substring(eq + 1)));
			}
		}
		return q;
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static Reply error(int status, String code, String message) {
		return new Reply(status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code
				+ "</Code><Message>" + xml(message) + "</Message><RequestId>local</RequestId></Error>");
	}

	private static Reply ok(String xmlBody) {
		return new Reply(200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xmlBody);
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder("\"");
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b));
			}
			return sb.append('"').toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private Reply s3(String method, HttpExchange ex, Map<String, String> query, byte[] body) {
		String path = ex.getRequestURI().getPath();
		String[] parts = path.substring(1).split("/", 2);
		String bucketName = decode(parts[0]);
		String key = parts.length > 1 && !parts[1].isEmpty() ? parts[1] : null;
		if (bucketName.isEmpty()) {
			StringBuilder sb = new StringBuilder("<ListAllMyBucketsResult><Owner><ID>local</ID></Owner><Buckets>");
			for (String b : new TreeMap<>(buckets).keySet()) {
				sb.append("<Bucket><Name>").append(xml(b)).append("</Name><CreationDate>2020-01-01T00:00:00.000Z</CreationDate></Bucket>");
			}
			return ok(sb.append("</Buckets></ListAllMyBucketsResult>").toString());
		}
		if (key == null && "PUT".equals(method)) {
			createBucket(bucketName);
			return new Reply(200, null, new byte[0]);
		}
		TreeMap<String, Obj> bucket = buckets.get(bucketName);
		if (bucket == null) {
			return error(404, "NoSuchBucket", "The specified bucket does not exist");
		}
		synchronized (bucket) {
			if (key == null) {
				switch (method) {
				case "GET":
					return list(bucketName, bucket, query);
				case "HEAD":
					return new Reply(200, null, new byte[0]);
				case "DELETE":
					// The bucket is removed even when it still holds objects, unlike S3, which
					// answers BucketNotEmpty.
					buckets.remove(bucketName);
					return new Reply(204, null, new byte[0]);
				case "POST":
					if (query.containsKey("delete")) {
						StringBuilder sb = new StringBuilder("<DeleteResult>");
						Matcher m = Pattern.compile("<Key>(.*?)</Key>").matcher(new String(body, StandardCharsets.UTF_8));
						while (m.find()) {
							String k = m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
							bucket.remove(k);
							sb.append("<Deleted><Key>").append(xml(k)).append("</Key></Deleted>");
						}
						return ok(sb.append("</DeleteResult>").toString());
					}
					break;
				default:
					break;
				}
				return error(400, "NotImplemented", method + " " + path);
			}
			key = decode(key);
			String uploadId = query.get("uploadId");
			switch (method) {
			case "PUT":
				if (uploadId != null) {
					// An unknown uploadId has no entry, so the lookup fails and the request ends
					// in a 500, unlike S3, which answers NoSuchUpload.
					uploads.get(uploadId).put(Integer.valueOf(query.get("partNumber")), body);
					return new Reply(200, null, new byte[0]).header("ETag", md5(body));
				}
				bucket.put(key, new Obj(body, ex.getRequestHeaders().getFirst("Content-Type"), meta(ex)));
				return new Reply(200, null, new byte[0]).header("ETag", md5(body));
			case "POST":
				if (query.containsKey("uploads")) {
					String id = "up" + uploads.size() + "-" + System.nanoTime();
					uploads.put(id, new TreeMap<>());
					return ok("<InitiateMultipartUploadResult><Bucket>" + xml(bucketName) + "</Bucket><Key>" + xml(key)
							+ "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
				}
				if (uploadId != null) {
					ByteArrayOutputStream all = new ByteArrayOutputStream();
					// Every part stored for the upload is joined in part-number order, and the
					// part list in the request body is ignored, unlike S3, which assembles only
					// the listed parts.
					uploads.remove(uploadId).values().forEach(all::writeBytes);
					byte[] data = all.toByteArray();
					bucket.put(key, new Obj(data, ex.getRequestHeaders().getFirst("Content-Type"), meta(ex)));
					return ok("<CompleteMultipartUploadResult><Bucket>" + xml(bucketName) + "</Bucket><Key>" + xml(key)
							+ "</Key><ETag>" + md5(data) + "</ETag></CompleteMultipartUploadResult>");
				}
				break;
			case "GET":
			case "HEAD":
				Obj o = bucket.get(key);
				if (o == null) {
					return error(404, "NoSuchKey", "The specified key does not exist.");
				}
				Reply r = new Reply(200, o.contentType == null ? "binary/octet-stream" : o.contentType, o.data)
						.header("ETag", md5(o.data)).header("Last-Modified", "Wed, 01 Jan 2020 00:00:00 GMT");
				if ("HEAD".equals(method)) {
					r.header("Content-Length", String.valueOf(o.data.length));
				}
				o.meta.forEach(r::header);
				return r;
			case "DELETE":
				bucket.remove(key);
				return new Reply(204, null, new byte[0]);
			default:
				break;
			}
			return error(400, "NotImplemented", method + " " + path);
		}
	}

	private static Map<String, String> meta(HttpExchange ex) {
		Map<String, String> meta = new TreeMap<>();
		ex.getRequestHeaders().forEach((n, v) -> {
			if (n.toLowerCase().startsWith("x-amz-meta-")) {
				meta.put(n.toLowerCase(), v.get(0));
			}
		});
		return meta;
	}

	private Reply list(String bucketName, TreeMap<String, Obj> bucket, Map<String, String> query) {
		boolean v2 = "2".equals(query.get("list-type"));
		String prefix = query.getOrDefault("prefix", "");
		String delimiter = query.get("delimiter");
		String after = v2 ? query.getOrDefault("continuation-token", query.getOrDefault("start-after", "")) : query.getOrDefault("marker", "");
		int max = Integer.parseInt(query.getOrDefault("max-keys", "1000"));
		if (max <= 0) {
			max = 1000;
		}
		StringBuilder contents = new StringBuilder();
		java.util.Set<String> prefixes = new java.util.TreeSet<>();
		int count = 0;
		String last = null;
		boolean truncated = false;
		for (Map.Entry<String, Obj> e : bucket.tailMap(after, false).entrySet()) {
			String k = e.getKey();
			if (!k.startsWith(prefix)) {
				continue;
			}
			if (count >= max) {
				truncated = true;
				break;
			}
			int d = delimiter == null || delimiter.isEmpty() ? -1 : k.indexOf(delimiter, prefix.length());
			if (d >= 0) {
				if (prefixes.add(k.substring(0, d + delimiter.length()))) {
					count++;
				}
			} else {
				// LastModified is a fixed time, whatever the object's real upload time.
				contents.append("<Contents><Key>").append(xml(k)).append("</Key><LastModified>2020-01-01T00:00:00.000Z</LastModified><ETag>")
						.append(xml(md5(e.getValue().data))).append("</ETag><Size>").append(e.getValue().data.length)
						.append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
				count++;
			}
			last = k;
		}
		StringBuilder sb = new StringBuilder("<ListBucketResult><Name>").append(xml(bucketName)).append("</Name><Prefix>")
				.append(xml(prefix)).append("</Prefix><MaxKeys>").append(max).append("</MaxKeys><IsTruncated>").append(truncated)
				.append("</IsTruncated>");
		if (v2) {
			sb.append("<KeyCount>").append(count).append("</KeyCount>");
			if (truncated) {
				sb.append("<NextContinuationToken>").append(xml(last)).append("</NextContinuationToken>");
			}
		} else if (truncated) {
			sb.append("<NextMarker>").append(xml(last)).append("</NextMarker>");
		}
		sb.append(contents);
		for (String p : prefixes) {
			sb.append("<CommonPrefixes><Prefix>").append(xml(p)).append("</Prefix></CommonPrefixes>");
		}
		return ok(sb.append("</ListBucketResult>").toString());
	}
}
