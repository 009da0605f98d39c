/*
 * Stand-in for Tableau Server's REST API (the server can't be had here): a small local HTTP
 * server on 127.0.0.1 that keeps one site, its projects, upload sessions and published data
 * sources in memory, and answers the calls the tableau.rest classes and the Server SDK stand-in
 * make: /api/{version}/auth/signin and signout, sites/{site}/projects,
 * sites/{site}/fileUploads[/{session}] and sites/{site}/datasources (multipart/mixed with a
 * request_payload part and, without an upload session, a tableau_datasource part). Errors come
 * back as the server writes them: {"error": {"code", "summary", "detail"}}.
 */
package standin.tableau;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import standin.QueryString;

/**
 * Everything is kept in memory under one lock, so all state is lost on close. Unlike Tableau
 * Server, which answers in XML unless the request asks for JSON, every answer here is JSON
 * whatever the Accept header says. Sign-in tokens here never expire.
 */
public class TableauServer implements AutoCloseable {

	private static class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;
		final String code;
		final String summary;

		Failure(int status, String code, String summary, String detail) {
			super(detail);
			this.status = status;
			this.code = code;
			this.summary = summary;
		}
	}

	/** A published data source: its answer object and its file. */
	public static class Datasource {
		public final JsonObject json;
		public final byte[] data;

		Datasource(JsonObject json, byte[] data) {
			this.json = json;
			this.data = data;
		}
	}

	private final HttpServer server;
	private final String user;
	private final String password;
	private final String siteContentUrl;
	private final String siteId = UUID.randomUUID().toString();
	private final Map<String, JsonObject> projects = new LinkedHashMap<>();
	private final Map<String, String> tokens = new LinkedHashMap<>();
	private final Map<String, ByteArrayOutputStream> uploads = new LinkedHashMap<>();
	private final Map<String, Datasource> datasources = new LinkedHashMap<>();

	/** Starts the server on the port (0: a free one) with one user and one site (contentUrl "" is the default site). */
	public TableauServer(int port, String user, String password, String siteContentUrl) throws IOException {
		this.user = user;
		this.password = password;
		this.siteContentUrl = siteContentUrl;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/", this::handle);
		server.start();
	}

	/** Run alone: PORT USER PASSWORD SITE [PROJECT | PARENT/PROJECT]...; prints the URL. */
	public static void main(String[] args) throws IOException {
		TableauServer server = new TableauServer(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		for (int i = 4; i < args.length; i++) {
			String[] p = args[i].split("/");
			server.addProject(p[p.length - 1], p.length > 1 ? p[p.length - 2] : null);
		}
		System.out.println(server.getUrl());
	}

	/** The server's URL, as a connection or a component gives it. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Adds a project, under the project named parent (or at the top for null); gives its id. */
	public synchronized String addProject(String name, String parent) {
		JsonObject p = new JsonObject();
		String id = UUID.randomUUID().toString();
		p.addProperty("id", id);
		p.addProperty("name", name);
		p.addProperty("description", "");
		for (JsonObject q : projects.values()) {
			if (q.get("name").getAsString().equals(parent)) {
				p.addProperty("parentProjectId", q.get("id").getAsString());
			}
		}
		projects.put(id, p);
		return id;
	}

	/** The data source published under that name in that project, or null. */
	public synchronized Datasource datasource(String projectName, String name) {
		for (Datasource d : datasources.values()) {
			JsonObject project = projects.get(d.json.getAsJsonObject("project").get("id").getAsString());
			if (d.json.get("name").getAsString().equals(name) && project.get("name").getAsString().equals(projectName)) {
				return d;
			}
		}
		return null;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		JsonObject answer;
		try {
			String path = ex.getRequestURI().getPath().replaceFirst("^/api/[^/]+/", "");
			Map<String, String> query = QueryString.parse(ex.getRequestURI().getRawQuery());
			ByteArrayOutputStream in = new ByteArrayOutputStream();
			ex.getRequestBody().transferTo(in);
			synchronized (this) {
				if (path.equals("auth/signin") && ex.getRequestMethod().equals("POST")) {
					answer = signIn(JsonParser.parseString(in.toString(StandardCharsets.UTF_8)).getAsJsonObject());
				} else {
					String token = ex.getRequestHeaders().getFirst("X-Tableau-Auth");
					if (token == null || !tokens.containsKey(token)) {
						throw new Failure(401, "401002", "Unauthorized Access", "Invalid authentication credentials were provided.");
					}
					String key = ex.getRequestMethod() + " " + path.replace(siteId, "{site}");
					if (key.equals("POST auth/signout")) {
						tokens.remove(token);
						answer = null;
						status = 204;
					} else if (key.equals("GET sites/{site}/projects")) {
						answer = projects(query);
					} else if (key.equals("POST sites/{site}/fileUploads")) {
						String session = UUID.randomUUID().toString();
						uploads.put(session, new ByteArrayOutputStream());
						answer = fileUpload(session);
						status = 201;
					} else if (key.startsWith("PUT sites/{site}/fileUploads/")) {
						String session = path.substring(path.lastIndexOf('/') + 1);
						ByteArrayOutputStream upload = uploads.get(session);
						if (upload == null) {
							throw new Failure(404, "404003", "Upload session not found", "No upload session " + session);
						}
						byte[] part = parts(ex, in.toByteArray()).get("tableau_file");
						if (part == null) {
							throw new Failure(400, "400000", "Bad Request", "No tableau_file part");
						}
						upload.writeBytes(part);
						answer = fileUpload(session);
					} else if (key.equals("POST sites/{site}/datasources")) {
						answer = publish(query, parts(ex, in.toByteArray()));
						status = 201;
					} else {
						throw new Failure(404, "404000", "Resource Not Found", "No such call: " + key);
					}
				}
			}
		} catch (Failure f) {
			status = f.status;
			JsonObject error = new JsonObject();
			error.addProperty("code", f.code);
			error.addProperty("summary", f.summary);
			error.addProperty("detail", f.getMessage());
			answer = new JsonObject();
			answer.add("error", error);
		} catch (RuntimeException e) {
			status = 400;
			JsonObject error = new JsonObject();
			error.addProperty("code", "400000");
			error.addProperty("summary", "Bad Request");
			error.addProperty("detail", e.toString());
			answer = new JsonObject();
			answer.add("error", error);
		}
		byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private JsonObject signIn(JsonObject request) throws Failure {
		// Only name and password credentials are read. A personal access token sign-in, which
		// Tableau Server accepts, has no name field, so it fails here as a 400 through the
		// RuntimeException handler.
		JsonObject c = request.getAsJsonObject("credentials");
		String contentUrl = c.has("site") && c.getAsJsonObject("site").has("contentUrl")
				? c.getAsJsonObject("site").get("contentUrl").getAsString() : "";
		if (!user.equals(c.get("name").getAsString()) || !password.equals(c.get("password").getAsString())
				|| !siteContentUrl.equals(contentUrl)) {
			throw new Failure(401, "401001", "Signin Error", "Error signing in to Tableau Server");
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, user);
		JsonObject site = new JsonObject();
		site.addProperty("id", siteId);
		site.addProperty("contentUrl", siteContentUrl);
		JsonObject u = new JsonObject();
		u.addProperty("id", UUID.nameUUIDFromBytes(user.getBytes(StandardCharsets.UTF_8)).toString());
		JsonObject credentials = new JsonObject();
		credentials.add("site", site);
		credentials.add("user", u);
		credentials.addProperty("token", token);
		JsonObject o = new JsonObject();
		o.add("credentials", credentials);
		return o;
	}

	/**
	 * Only pageSize and pageNumber are read. A filter parameter, which Tableau Server applies to
	 * the project list, is ignored here, so every project is paged through.
	 */
	private JsonObject projects(Map<String, String> query) {
		int size = Integer.parseInt(query.getOrDefault("pageSize", "100"));
		int number = Integer.parseInt(query.getOrDefault("pageNumber", "1"));
		JsonArray list = new JsonArray();
		int i = 0;
		for (JsonObject p : projects.values()) {
			if (i >= (number - 1) * size && i < number * size) {
				list.add(p);
			}
			i++;
		}
		JsonObject pagination = new JsonObject();
		pagination.addProperty("pageNumber", String.valueOf(number));
		pagination.addProperty("pageSize", String.valueOf(size));
		pagination.addProperty("totalAvailable", String.valueOf(projects.size()));
		JsonObject wrapped = new JsonObject();
		wrapped.add("project", list);
		JsonObject o = new JsonObject();
		o.add("pagination", pagination);
		o.add("projects", wrapped);
		return o;
	}

	private JsonObject fileUpload(String session) {
		JsonObject f = new JsonObject();
		f.addProperty("uploadSessionId", session);
		f.addProperty("fileSize", String.valueOf(uploads.get(session).size() / (1024 * 1024)));
		JsonObject o = new JsonObject();
		o.add("fileUpload", f);
		return o;
	}

	private JsonObject publish(Map<String, String> query, Map<String, byte[]> parts) throws Failure {
		byte[] payload = parts.get("request_payload");
		if (payload == null) {
			throw new Failure(400, "400000", "Bad Request", "No request_payload part");
		}
		JsonObject ds = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject()
				.getAsJsonObject("datasource");
		String name = ds.get("name").getAsString();
		JsonObject project = projects.get(ds.getAsJsonObject("project").get("id").getAsString());
		if (project == null) {
			throw new Failure(404, "404005", "Project not found", "The project " + ds.getAsJsonObject("project").get("id") + " does not exist.");
		}
		String type = query.getOrDefault("datasourceType", "");
		if (!type.equals("hyper") && !type.equals("tde") && !type.equals("tds") && !type.equals("tdsx")) {
			throw new Failure(400, "400011", "Bad Request", "Invalid datasourceType: " + type);
		}
		byte[] data;
		String session = query.get("uploadSessionId");
		if (session != null) {
			ByteArrayOutputStream upload = uploads.remove(session);
			if (upload == null) {
				throw new Failure(404, "404003", "Upload session not found", "No upload session " + session);
			}
			data = upload.toByteArray();
		} else if (parts.containsKey("tableau_datasource")) {
			data = parts.get("tableau_datasource");
		} else {
			throw new Failure(400, "400000", "Bad Request", "No data source file");
		}
		Datasource old = datasource(project.get("name").getAsString(), name);
		boolean append = Boolean.parseBoolean(query.get("append"));
		if (old != null && !append && !Boolean.parseBoolean(query.get("overwrite"))) {
			throw new Failure(409, "409004", "Conflict", "A data source named " + name + " already exists in the project.");
		}
		String now = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
		JsonObject json = new JsonObject();
		String id = old != null ? old.json.get("id").getAsString() : UUID.randomUUID().toString();
		json.addProperty("id", id);
		json.addProperty("name", name);
		json.addProperty("contentUrl", name.replaceAll("[^A-Za-z0-9]", ""));
		json.addProperty("webpageUrl", getUrl() + "/#/datasources/" + id);
		json.addProperty("type", type);
		json.addProperty("createdAt", old != null ? old.json.get("createdAt").getAsString() : now);
		json.addProperty("updatedAt", now);
		JsonObject p = new JsonObject();
		p.addProperty("id", project.get("id").getAsString());
		p.addProperty("name", project.get("name").getAsString());
		json.add("project", p);
		if (old != null) {
			datasources.remove(old.json.get("id").getAsString());
			if (append) {
				ByteArrayOutputStream both = new ByteArrayOutputStream();
				both.writeBytes(old.data);
				both.writeBytes(data);
				data = both.toByteArray();
			}
		}
		datasources.put(id, new Datasource(json, data));
		JsonObject o = new JsonObject();
		o.add("datasource", json);
		return o;
	}

	/** The parts of a multipart body by the name their Content-Disposition gives. */
	private static Map<String, byte[]> parts(HttpExchange ex, byte[] body) throws Failure {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0) {
			throw new Failure(415, "415000", "Unsupported Media Type", "multipart/mixed expected");
		}
		String boundary = "--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		Map<String, byte[]> parts = new LinkedHashMap<>();
		int at = text.indexOf(boundary);
		while (at >= 0) {
			int start = at + boundary.length();
			if (text.startsWith("--", start)) {
				break;
			}
			int next = text.indexOf("\r\n" + boundary, start);
			if (next < 0) {
				break;
			}
			int headEnd = text.indexOf("\r\n\r\n", start);
			String head = headEnd < 0 || headEnd > next ? text.substring(start, next) : text.substring(start, headEnd);
			int dataStart = headEnd < 0 || headEnd > next ? next : headEnd + 4;
			String name = head.replaceFirst("(?is).*content-disposition:[^\r\n]*?name=\"([^\"]*)\".*", "$1");
			byte[] data = new byte[next - dataStart];
			System.arraycopy(body, dataStart, data, 0, data.length);
			parts.put(name, data);
			at = next + 2;
		}
		return parts;
	}
}
