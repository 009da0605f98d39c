/*
 * Talks to the kintone REST API through Apache HttpClient. Public methods build an API path with a
 * query string or a JSON body, send it through request or directly through execute, and map the
 * JSON answer with Gson or the _parser field into DTOs, a ResultSet or Response objects. Every
 * request passes through execute, which adds the stored headers, repeats transport failures and
 * turns a non-200 answer into a DBException. getClient builds the HTTP client lazily from the
 * timeout, proxy and certificate settings. The setters of those settings close the client, so the
 * next request builds a new one with the new values.
 */
package com.pelvonia.asteria.connection.kintone;

import com.cybozu.kintone.database.AppDto;
import com.cybozu.kintone.database.Record;
import com.cybozu.kintone.database.exception.DBException;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * Client of the kintone REST API (/k/v1/... or /k/guest/{space}/v1/... on the configured
 * domain). Each call is one HTTP request with JSON bodies; an error answer or a transport error
 * becomes a DBException. close() releases the HTTP client, and a later call opens a new one.
 */
public class Connection {

	/**
	 * A single Gson instance, shared by all connections, is used for DTO mapping.
	 */
	private static final Gson _gson = new Gson();

	private final String _baseUrl;
	/**
	 * Keeps insertion order and is sent with every request; calling addHeader with an existing
	 * name replaces that header's value.
	 */
	private final Map<String, String> _headers = new LinkedHashMap<>();
	/**
	 * A positive value selects the guest space path in apiUrl; the default -1, and 0, use the
	 * normal path.
	 */
	private long _guestSpaceId = -1;
	private int _timeout = 0;
	private int _retryCount = 0;
	private int _retryInterval = 0;
	private String _basicAuth = null;
	private String _certPath = null;
	private String _certPassword = null;
	private HttpHost _proxy = null;
	private UsernamePasswordCredentials _proxyAuth = null;

	/**
	 * Built on first use by getClient and dropped by close.
	 */
	private CloseableHttpClient _client = null;
	private final JsonParser _parser = new JsonParser();

	/** Password authentication. */
	public Connection(String url, String login, String password) {
		_baseUrl = toBaseUrl(url);
		// The header carries the Base64 form of "login:password"; for example, login "u" and
		// password "p" send the encoding of "u:p".
		_headers.put("X-Cybozu-Authorization", base64(login + ":" + password));
	}

	/** API token authentication. */
	public Connection(String url, String apiToken) {
		_baseUrl = toBaseUrl(url);
		// The token is sent as given, without encoding.
		_headers.put("X-Cybozu-API-Token", apiToken);
	}

	/** Keeps scheme, host and port of the URL: "https://x.example.com/k/guest/5/" gives "https://x.example.com". */
	private static String toBaseUrl(String url) {
		try {
			URI uri = new URI(url.trim());
			// A URL without a scheme, such as "x.example.com", parses as a relative URI and is
			// rejected here.
			if (uri.getScheme() == null || uri.getRawAuthority() == null) {
				throw new IllegalArgumentException("Invalid kintone URL: " + url);
			}
			return uri.getScheme() + "://" + uri.getRawAuthority();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Invalid kintone URL: " + url, e);
		}
	}

	private static String base64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	public void setGuestSpaceId(long guestSpaceId) {
		_guestSpaceId = guestSpaceId;
	}

	/** Connect and read timeout in milliseconds; 0 or less waits without limit. */
	public void setTimeout(int timeout) {
		_timeout = timeout;
		// Timeouts are fixed when the client is built, so the client is closed and the next
		// request builds one with the new value.
		close();
	}

	/** How often a request that failed in transport is sent again. */
	public void setRetryCount(int retryCount) {
		// Read on every request, so the client stays open; execute treats a negative count as 0.
		_retryCount = retryCount;
	}

	/** Wait before a retry, in milliseconds. */
	public void setRetryInterval(int retryInterval) {
		_retryInterval = retryInterval;
	}

	/** HTTP Basic authentication in front of kintone; the last call wins. */
	public void setBasicAuth(String user, String password) {
		// Stored as a ready header value and added to each request, so the client does not need
		// rebuilding.
		_basicAuth = "Basic " + base64(user + ":" + password);
	}

	/** Client certificate: a PKCS#12 file and its password. */
	public void setClientCert(String path, String password) {
		_certPath = path;
		_certPassword = password;
		close();
	}

	public void setProxy(String host, int port) {
		_proxy = new HttpHost(host, port);
		close();
	}

	/** The user and password that the proxy of setProxy asks for. */
	public void setProxyAuth(String user, String password) {
		_proxyAuth = new UsernamePasswordCredentials(user, password);
		close();
	}

	public void addHeader(String name, String value) {
		_headers.put(name, value);
	}

	public void close() {
		if (_client != null) {
			try {
				// A failure while closing is ignored; the client is dropped either way.
				_client.close();
			} catch (IOException e) {
				// nothing left to release
			}
			_client = null;
		}
	}

	// ---------------------------------------------------------------- apps and forms

	public AppDto getApp(long appId) throws DBException {
		return fromJson(request("GET", "app.json?id=" + appId, null), AppDto.class);
	}

	/** Apps matching the given conditions; null conditions are left out. */
	public List<AppDto> getApps(List<Long> ids, List<String> codes, String name, List<Long> spaceIds,
			Long limit, long offset) throws DBException {
		// offset is always sent and limit only when it is given; for example, offset 0, limit 100
		// and ids [1, 2] give "apps.json?offset=0&limit=100&ids%5B0%5D=1&ids%5B1%5D=2".
		StringBuilder q = new StringBuilder("apps.json?offset=").append(offset);
		if (limit != null) {
			q.append("&limit=").append(limit);
		}
		appendList(q, "ids", ids);
		appendList(q, "codes", codes);
		appendList(q, "spaceIds", spaceIds);
		if (name != null) {
			q.append("&name=").append(encode(name));
		}
		JsonObject json = parse(request("GET", q.toString(), null));
		return _gson.fromJson(json.get("apps"), new TypeToken<List<AppDto>>() {}.getType());
	}

	/** The form's fields in layout order (form.json); a subtable lists its own fields. */
	public List<FormDto> getForms(long appId) throws DBException {
		JsonObject json = parse(request("GET", "form.json?app=" + appId, null));
		List<FormDto> list = _gson.fromJson(json.get("properties"), new TypeToken<List<FormDto>>() {}.getType());
		// Gson gives null when "properties" is missing, and that null is replaced by an empty list
		// so callers can iterate.
		return list != null ? list : new ArrayList<>();
	}

	/** The form's field settings by field code (app/form/fields.json). */
	public Map<String, com.cybozu.kintone.database.FormDto> getFormFields(long appId) throws DBException {
		JsonObject json = parse(request("GET", "app/form/fields.json?app=" + appId, null));
		Map<String, com.cybozu.kintone.database.FormDto> map = _gson.fromJson(json.get("properties"),
				new TypeToken<LinkedHashMap<String, com.cybozu.kintone.database.FormDto>>() {}.getType());
		return map != null ? map : new LinkedHashMap<>();
	}

	// ---------------------------------------------------------------- records

	/** Selects with the condition in the URL. */
	public ResultSet select(long appId, String query, String[] columns) throws DBException {
		return select(appId, query, columns, false);
	}

	/** Selects with the condition in the URL, asking for the total count when totalCount is set. */
	public ResultSet select(long appId, String query, String[] columns, boolean totalCount) throws DBException {
		return toResultSet(request("GET", recordsQuery(appId, query, columns, totalCount), null));
	}

	/** Selects with the condition in a JSON body, for conditions too long for a URL. */
	public ResultSet selectWithJson(long appId, String query, String[] columns) throws DBException {
		// The body is sent with a GET request, which createRequest builds as an HttpGetWithEntity.
		return toResultSet(request("GET", "records.json", recordsBody(appId, query, columns)));
	}

	/** The records.json answer as it comes. */
	public String selectAsJson(long appId, String query, String[] columns) throws DBException {
		return request("GET", "records.json", recordsBody(appId, query, columns));
	}

	private String recordsQuery(long appId, String query, String[] columns, boolean totalCount) {
		StringBuilder q = new StringBuilder("records.json?app=").append(appId);
		// A null or empty query is left out instead of being sent as an empty parameter.
		if (query != null && !query.isEmpty()) {
			q.append("&query=").append(encode(query));
		}
		if (columns != null) {
			for (int i = 0; i < columns.length; i++) {
				// Each column becomes an indexed parameter; for example, columns {"a", "b"} add
				// "&fields%5B0%5D=a&fields%5B1%5D=b".
				q.append('&').append(encode("fields[" + i + "]")).append('=').append(encode(columns[i]));
			}
		}
		if (totalCount) {
			q.append("&totalCount=true");
		}
		return q.toString();
	}

	private String recordsBody(long appId, String query, String[] columns) {
		JsonObject body = new JsonObject();
		body.addProperty("app", appId);
		if (query != null && !query.isEmpty()) {
			body.addProperty("query", query);
		}
		if (columns != null) {
			JsonArray fields = new JsonArray();
			for (String c : columns) {
				fields.add(c);
			}
			body.add("fields", fields);
		}
		return body.toString();
	}

	private ResultSet toResultSet(String json) throws DBException {
		JsonObject o = parse(json);
		JsonElement records = o.get("records");
		// An answer without a records array becomes a DBException that carries the whole answer
		// text.
		if (records == null || !records.isJsonArray()) {
			throw new DBException("Unexpected answer of records.json: " + json);
		}
		return new ResultSet(_parser.jsonToRecords(records.getAsJsonArray()));
	}

	/** Adds the records; gives their new ids in the order sent. */
	public List<Long> insert(long appId, List<Record> records) throws DBException {
		JsonObject body = new JsonObject();
		body.addProperty("app", appId);
		JsonArray array = new JsonArray();
		for (Record r : records) {
			array.add(_parser.recordToJson(r));
		}
		body.add("records", array);
		JsonObject answer = parse(request("POST", "records.json", body.toString()));
		List<Long> ids = new ArrayList<>();
		// Each id is read as a string and then parsed, so a non-numeric id throws
		// NumberFormatException.
		for (JsonElement id : answer.getAsJsonArray("ids")) {
			ids.add(Long.parseLong(id.getAsString()));
		}
		return ids;
	}

	/** Updates the records by their ids (and revisions when set). */
	public List<Response> updateByRecords(long appId, List<Record> records) throws DBException {
		JsonObject body = new JsonObject();
		body.addProperty("app", appId);
		JsonArray array = new JsonArray();
		for (Record r : records) {
			JsonObject o = new JsonObject();
			o.addProperty("id", r.getId());
			// A revision of 0 or less is left out, so no revision is sent for that record.
			if (r.getRevision() > 0) {
				o.addProperty("revision", r.getRevision());
			}
			o.add("record", _parser.recordToJson(r));
			array.add(o);
		}
		body.add("records", array);
		return toResponses(parse(request("PUT", "records.json", body.toString())));
	}

	/** Updates one record by id; the answer lists that record's new revision. */
	public List<Response> update(long appId, long id, Record record) throws DBException {
		JsonObject body = new JsonObject();
		body.addProperty("app", appId);
		body.addProperty("id", id);
		if (record.getRevision() > 0) {
			body.addProperty("revision", record.getRevision());
		}
		body.add("record", _parser.recordToJson(record));
		JsonObject answer = parse(request("PUT", "record.json", body.toString()));
		// The result always holds this one record and is an immutable list.
		return Collections.singletonList(new Response(id, answer.get("revision").getAsLong()));
	}

	/** Deletes the records by their ids (and revisions when set). */
	public void deleteByRecords(long appId, List<Record> records) throws DBException {
		// An empty list sends no request at all.
		if (records.isEmpty()) {
			return;
		}
		JsonObject body = new JsonObject();
		body.addProperty("app", appId);
		JsonArray ids = new JsonArray();
		JsonArray revisions = new JsonArray();
		boolean withRevisions = true;
		for (Record r : records) {
			ids.add(r.getId());
			revisions.add(r.getRevision());
			// This becomes false as soon as one record has a revision of 0 or less; revisions are
			// then sent for none of the records, so the two arrays never differ in length. For
			// example, revisions 3, 0 and 5 send only the ids.
			withRevisions &= r.getRevision() > 0;
		}
		body.add("ids", ids);
		if (withRevisions) {
			body.add("revisions", revisions);
		}
		request("DELETE", "records.json", body.toString());
	}

	/** Runs process management actions; a revision of -1 skips the revision check. */
	public List<com.cybozu.kintone.database.Response> updateStatus(long appId, List<Long> ids, List<String> actions,
			List<String> assignees, List<Long> revisions) throws DBException {
		JsonObject body = new JsonObject();
		body.addProperty("app", appId);
		JsonArray array = new JsonArray();
		// The lists are read in parallel by index, so assignees, actions and revisions must each
		// be at least as long as ids.
		for (int i = 0; i < ids.size(); i++) {
			JsonObject o = new JsonObject();
			o.addProperty("id", ids.get(i));
			o.addProperty("action", actions.get(i));
			String assignee = assignees.get(i);
			// A null or empty assignee is left out of that record's entry.
			if (assignee != null && !assignee.isEmpty()) {
				o.addProperty("assignee", assignee);
			}
			o.addProperty("revision", revisions.get(i));
			array.add(o);
		}
		body.add("records", array);
		JsonObject answer = parse(request("PUT", "records/status.json", body.toString()));
		List<com.cybozu.kintone.database.Response> list = new ArrayList<>();
		// Each Response of this package becomes the library's Response with the same id and
		// revision.
		for (Response r : toResponses(answer)) {
			list.add(new com.cybozu.kintone.database.Response(r.getId(), r.getRevision()));
		}
		return list;
	}

	private static List<Response> toResponses(JsonObject answer) {
		List<Response> list = new ArrayList<>();
		// Every entry of "records" must carry both id and revision.
		for (JsonElement e : answer.getAsJsonArray("records")) {
			JsonObject o = e.getAsJsonObject();
			list.add(new Response(o.get("id").getAsLong(), o.get("revision").getAsLong()));
		}
		return list;
	}

	// ---------------------------------------------------------------- files

	/** Uploads the file (multipart, part "file"); gives the file key for a FILE field. */
	public String uploadFile(File file) throws DBException {
		// A new random boundary is made for each upload, from a UUID with its hyphens removed.
		final String boundary = "----kintone" + UUID.randomUUID().toString().replace("-", "");
		// A double quote would end the quoted filename early, so it is percent-encoded.
		String name = file.getName().replace("\"", "%22");
		final byte[] head = ("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		final byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		// The exact body length, so the entity is sent with a Content-Length; for a 1000-byte file
		// it is head.length + 1000 + tail.length.
		final long length = head.length + file.length() + tail.length;
		// The request, and with it the file stream, is built inside the factory so that every
		// retry reads the file from its start.
		String json = execute(() -> {
			HttpPost post = new HttpPost(apiUrl("file.json"));
			InputStream in = new SequenceInputStream(new ByteArrayInputStream(head),
					new SequenceInputStream(new FileInputStream(file), new ByteArrayInputStream(tail)));
			post.setEntity(new InputStreamEntity(in, length,
					ContentType.create("multipart/form-data").withParameters(
							new org.apache.http.message.BasicNameValuePair("boundary", boundary))));
			return post;
		}, null);
		return parse(json).get("fileKey").getAsString();
	}

	// ---------------------------------------------------------------- raw requests

	/**
	 * Sends one request to the API path (e.g. "form.json?app=1") with an optional JSON body and
	 * gives the answer's text.
	 */
	public String request(String method, String api, String body) throws DBException {
		return execute(() -> createRequest(method, api, body), null);
	}

	/** Like request, but writes the answer's content to dest. */
	public void request(String method, String api, String body, File dest) throws DBException {
		execute(() -> createRequest(method, api, body), dest);
	}

	private HttpRequestBase createRequest(final String method, String api, String body) {
		String url = apiUrl(api);
		HttpRequestBase req;
		// The method name is case-insensitive; "get" works the same as "GET".
		String m = method.toUpperCase();
		// Without a body, each of the four methods uses its plain request class.
		if (body == null) {
			switch (m) {
				case "GET": req = new HttpGet(url); break;
				case "DELETE": req = new HttpDelete(url); break;
				case "POST": req = new HttpPost(url); break;
				case "PUT": req = new HttpPut(url); break;
				default: throw new IllegalArgumentException("Unsupported method: " + method);
			}
			return req;
		}
		HttpEntityEnclosingRequestBase withBody;
		switch (m) {
			case "GET": withBody = new HttpGetWithEntity(url); break;
			case "POST": withBody = new HttpPost(url); break;
			case "PUT": withBody = new HttpPut(url); break;
			case "DELETE":
				// HttpDelete cannot carry an entity, so a DELETE with a body uses an anonymous
				// entity-enclosing request that reports DELETE as its method; it has no URL
				// constructor, so setURI is needed.
				withBody = new HttpEntityEnclosingRequestBase() {
					@Override
					public String getMethod() {
						return "DELETE";
					}
				};
				withBody.setURI(URI.create(url));
				break;
			default: throw new IllegalArgumentException("Unsupported method: " + method);
		}
		// Every body is sent as JSON; the APPLICATION_JSON content type encodes the string as
		// UTF-8.
		withBody.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
		return withBody;
	}

	private String apiUrl(String api) {
		// For example, guest space 5 and api "/form.json?app=1" give the base URL +
		// "/k/guest/5/v1/form.json?app=1"; one leading slash is stripped, so both forms of api
		// work.
		String prefix = (_guestSpaceId > 0) ? "/k/guest/" + _guestSpaceId + "/v1/" : "/k/v1/";
		return _baseUrl + prefix + (api.startsWith("/") ? api.substring(1) : api);
	}

	private interface RequestFactory {
		/**
		 * IOException is allowed so that a failure to open the upload file counts as a transport
		 * failure and is retried.
		 */
		HttpRequestBase create() throws IOException;
	}

	/**
	 * Sends the request, again up to the retry count when it fails in transport. A 200 answer
	 * gives its text (or is written to dest); any other status is a DBException with kintone's
	 * error message.
	 */
	private String execute(RequestFactory factory, File dest) throws DBException {
		IOException last = null;
		// The number of sends is max(0, retryCount) + 1; a retry count of 2 gives three sends,
		// with the interval waited before the second and third. A negative count sends once.
		for (int attempt = 0; attempt <= Math.max(0, _retryCount); attempt++) {
			if (attempt > 0 && _retryInterval > 0) {
				try {
					Thread.sleep(_retryInterval);
				} catch (InterruptedException e) {
					// The interrupt flag is restored for the caller before giving up.
					Thread.currentThread().interrupt();
					throw new DBException("Interrupted", e);
				}
			}
			HttpRequestBase req = null;
			try {
				req = factory.create();
				// Headers are set on each newly built request; setHeader replaces any header of
				// the same name.
				for (Map.Entry<String, String> h : _headers.entrySet()) {
					req.setHeader(h.getKey(), h.getValue());
				}
				if (_basicAuth != null) {
					// Set after the stored headers, so it wins over an "Authorization" header
					// added with addHeader.
					req.setHeader("Authorization", _basicAuth);
				}
				try (CloseableHttpResponse res = getClient().execute(req)) {
					int status = res.getStatusLine().getStatusCode();
					HttpEntity entity = res.getEntity();
					if (status != 200) {
						// The error body is read as UTF-8 and formatted by errorMessage.
						String text = (entity != null) ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : "";
						throw new DBException(errorMessage(status, text));
					}
					if (dest != null) {
						// Files.newOutputStream creates dest or truncates it, so a 200 answer
						// without content leaves an empty file.
						try (OutputStream out = Files.newOutputStream(dest.toPath())) {
							if (entity != null) {
								entity.writeTo(out);
							}
						}
						return null;
					}
					return (entity != null) ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : "";
				}
			} catch (IOException e) {
				// Only the last transport failure is kept, and it is the one reported.
				last = e;
			} finally {
				if (req != null) {
					// Releases the connection even when the answer was not read to its end or an
					// exception was thrown.
					req.releaseConnection();
				}
			}
		}
		// Reached only after every attempt failed with an IOException, so last is set.
		throw new DBException(last.toString(), last);
	}

	private static String errorMessage(int status, String text) {
		try {
			// For example, status 400 with {"code":"X","message":"m","id":"7"} gives "HTTP 400 [X]
			// m (id: 7)".
			JsonObject o = com.google.gson.JsonParser.parseString(text).getAsJsonObject();
			StringBuilder sb = new StringBuilder();
			sb.append("HTTP ").append(status);
			if (o.has("code")) {
				sb.append(" [").append(o.get("code").getAsString()).append(']');
			}
			if (o.has("message")) {
				sb.append(' ').append(o.get("message").getAsString());
			}
			if (o.has("errors")) {
				sb.append(' ').append(o.get("errors").toString());
			}
			if (o.has("id")) {
				sb.append(" (id: ").append(o.get("id").getAsString()).append(')');
			}
			return sb.toString();
		} catch (RuntimeException e) {
			// Text that is not a JSON object falls back to the raw text, e.g. "HTTP 502 Bad
			// Gateway".
			return "HTTP " + status + " " + text;
		}
	}

	private CloseableHttpClient getClient() throws IOException {
		if (_client == null) {
			RequestConfig.Builder config = RequestConfig.custom();
			if (_timeout > 0) {
				// One value serves as the connect, socket read and pool wait timeout.
				config.setConnectTimeout(_timeout).setSocketTimeout(_timeout).setConnectionRequestTimeout(_timeout);
			}
			if (_proxy != null) {
				config.setProxy(_proxy);
			}
			HttpClientBuilder builder = HttpClientBuilder.create()
					.setDefaultRequestConfig(config.build())
					.disableAutomaticRetries();
			if (_certPath != null) {
				builder.setSSLContext(createSSLContext());
			}
			// Proxy credentials are used only when a proxy is set, and they are scoped to that
			// proxy's host and port.
			if (_proxy != null && _proxyAuth != null) {
				BasicCredentialsProvider credentials = new BasicCredentialsProvider();
				credentials.setCredentials(new AuthScope(_proxy), _proxyAuth);
				builder.setDefaultCredentialsProvider(credentials);
			}
			_client = builder.build();
		}
		return _client;
	}

	private SSLContext createSSLContext() throws IOException {
		// Without a password, the keystore and its key are opened with an empty one.
		char[] password = (_certPassword != null) ? _certPassword.toCharArray() : new char[0];
		try (InputStream in = new FileInputStream(_certPath)) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, password);
			return SSLContexts.custom().loadKeyMaterial(keyStore, password).build();
		} catch (IOException e) {
			// I/O errors, such as an unreadable file, pass unchanged; keystore and key errors are
			// wrapped with the file path.
			throw e;
		} catch (Exception e) {
			throw new IOException("Cannot load the client certificate " + _certPath + ": " + e, e);
		}
	}

	// ---------------------------------------------------------------- helpers

	private static JsonObject parse(String json) throws DBException {
		try {
			// An answer that is not a JSON object, such as an array or plain text, becomes a
			// DBException that carries the text.
			return com.google.gson.JsonParser.parseString(json).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new DBException("Invalid JSON answer: " + json, e);
		}
	}

	private static <T> T fromJson(String json, Class<T> type) throws DBException {
		try {
			return _gson.fromJson(json, type);
		} catch (RuntimeException e) {
			throw new DBException("Invalid JSON answer: " + json, e);
		}
	}

	private static void appendList(StringBuilder q, String name, List<?> values) {
		if (values == null) {
			return;
		}
		for (int i = 0; i < values.size(); i++) {
			q.append('&').append(encode(name + "[" + i + "]")).append('=').append(encode(String.valueOf(values.get(i))));
		}
	}

	private static String encode(String s) {
		// URLEncoder writes a space as "+", which is replaced by "%20"; for example, "a b" gives
		// "a%20b", while a literal plus is already "%2B".
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
