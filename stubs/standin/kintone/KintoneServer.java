/*
 * Stand-in for the kintone REST API (the cloud service, which can't be reached here): a small
 * local HTTP server on 127.0.0.1 that keeps apps, records, uploaded files and process statuses in
 * memory and answers the calls com.pelvonia.asteria.connection.kintone.Connection makes
 * (/k/v1/... and /k/guest/{space}/v1/...: app.json, apps.json, form.json, app/form/fields.json, records.json,
 * record.json, records/status.json, file.json). Errors come back as kintone writes them:
 * a status other than 200 with {"code", "id", "message"}.
 */
package standin.kintone;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.QueryString;

public class KintoneServer implements AutoCloseable {

	/** One app: its form (field code to type, subtables with their own fields), records and process. */
	public static class App {
		final long id;
		final String name;
		final Map<String, String> fields = new LinkedHashMap<>();
		final Map<String, Map<String, String>> subtables = new LinkedHashMap<>();
		/** action name to {from status, to status} */
		final Map<String, String[]> actions = new LinkedHashMap<>();
		String initialStatus;
		final Map<Long, JsonObject> records = new LinkedHashMap<>();
		long nextRecordId = 1;

		App(long id, String name) {
			this.id = id;
			this.name = name;
			fields.put("RecordNumber", "RECORD_NUMBER");
		}

		/** Adds a field of the form. */
		public App field(String code, String type) {
			fields.put(code, type);
			return this;
		}

		/** Adds a subtable with "code:TYPE" fields. */
		public App subtable(String code, String... codeTypes) {
			fields.put(code, "SUBTABLE");
			Map<String, String> sub = new LinkedHashMap<>();
			for (String ct : codeTypes) {
				String[] p = ct.split(":");
				sub.put(p[0], p[1]);
			}
			subtables.put(code, sub);
			return this;
		}

		/** Turns process management on: records start in the given status, fields Status and Assignee. */
		public App process(String initial, String... actionFromTo) {
			initialStatus = initial;
			fields.put("Status", "STATUS");
			fields.put("Assignee", "STATUS_ASSIGNEE");
			for (String a : actionFromTo) {
				String[] p = a.split(":");
				actions.put(p[0], new String[] {p[1], p[2]});
			}
			return this;
		}
	}

	private static class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;
		final String code;

		Failure(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	private final HttpServer server;
	private final String login;
	private final String password;
	private final Map<Long, App> apps = new LinkedHashMap<>();
	private final Map<String, JsonObject> files = new LinkedHashMap<>();
	private final Map<String, byte[]> fileData = new LinkedHashMap<>();
	private long nextSubtableRowId = 1000;

	/** Starts the server on the port (0: a free one); requests must authenticate as login / password. */
	public KintoneServer(int port, String login, String password) throws IOException {
		this.login = login;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/k/", this::handle);
		server.start();
	}

	/** Run alone: PORT LOGIN PASSWORD [APP_ID,NAME,CODE:TYPE,...]...; prints the URL. */
	public static void main(String[] args) throws IOException {
		KintoneServer server = new KintoneServer(Integer.parseInt(args[0]), args[1], args[2]);
		for (int i = 3; i < args.length; i++) {
			String[] a = args[i].split(",");
			App app = server.addApp(Long.parseLong(a[0]), a[1]);
			for (int f = 2; f < a.length; f++) {
				app.field(a[f].split(":")[0], a[f].split(":")[1]);
			}
		}
		System.out.println(server.getUrl());
	}

	/** The URL a kintone connection points at. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public synchronized App addApp(long id, String name) {
		App app = new App(id, name);
		apps.put(id, app);
		return app;
	}

	/** The stored records of an app, as records.json gives them. */
	public synchronized List<JsonObject> records(long appId) {
		return new ArrayList<>(apps.get(appId).records.values());
	}

	/** The content of an uploaded file. */
	public synchronized byte[] file(String fileKey) {
		return fileData.get(fileKey);
	}

	/** Stores a file as if uploaded; gives its key. */
	public synchronized String putFile(String name, byte[] data) {
		String key = UUID.randomUUID().toString();
		JsonObject f = new JsonObject();
		f.addProperty("fileKey", key);
		f.addProperty("name", name);
		// The content type is always application/octet-stream here, whatever the upload's part
		// declared, and downloads answer with it. kintone keeps the uploaded file's own content
		// type.
		f.addProperty("contentType", "application/octet-stream");
		f.addProperty("size", String.valueOf(data.length));
		files.put(key, f);
		fileData.put(key, data);
		return key;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	// ------------------------------------------------------------------ dispatch

	private void handle(HttpExchange ex) throws IOException {
		byte[] answer;
		int status = 200;
		String contentType = "application/json; charset=utf-8";
		try {
			checkAuth(ex);
			String path = ex.getRequestURI().getPath().replaceFirst("^/k/(guest/\\d+/)?v1/", "");
			Map<String, String> query = QueryString.parse(ex.getRequestURI().getRawQuery());
			String method = ex.getRequestMethod();
			byte[] body = ex.getRequestBody().readAllBytes();
			synchronized (this) {
				if (path.equals("file.json") && method.equals("GET")) {
					byte[] data = fileData.get(query.get("fileKey"));
					if (data == null) {
						throw new Failure(404, "GAIA_BL01", "The file was not found.");
					}
					answer = data;
					contentType = files.get(query.get("fileKey")).get("contentType").getAsString();
				} else if (path.equals("file.json") && method.equals("POST")) {
					answer = upload(ex.getRequestHeaders().getFirst("Content-Type"), body).toString()
							.getBytes(StandardCharsets.UTF_8);
				} else {
					JsonObject in = body.length == 0 ? new JsonObject()
							: JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
					for (Map.Entry<String, String> q : query.entrySet()) {
						if (!in.has(q.getKey())) {
							in.addProperty(q.getKey(), q.getValue());
						}
					}
					answer = api(method, path, in).toString().getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Failure f) {
			status = f.status;
			JsonObject o = new JsonObject();
			o.addProperty("code", f.code);
			o.addProperty("id", UUID.randomUUID().toString());
			o.addProperty("message", f.getMessage());
			answer = o.toString().getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			status = 400;
			JsonObject o = new JsonObject();
			o.addProperty("code", "CB_IJ01");
			o.addProperty("message", "Invalid request: " + e);
			answer = o.toString().getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, answer.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(answer);
		}
	}

	private void checkAuth(HttpExchange ex) throws Failure {
		// Only password authentication in X-Cybozu-Authorization is accepted here. kintone also
		// takes API tokens in X-Cybozu-API-Token and Basic authentication, so a request carrying
		// only a token gets 401 from this stub.
		String given = ex.getRequestHeaders().getFirst("X-Cybozu-Authorization");
		String expected = Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(given)) {
			throw new Failure(401, "CB_WA01", "Password authentication failed.");
		}
	}

	private JsonObject api(String method, String path, JsonObject in) throws Failure {
		String key = method + " " + path;
		switch (key) {
			case "GET app.json":
				return appJson(app(in.get("id")));
			case "GET apps.json": {
				JsonArray list = new JsonArray();
				// Every app is listed, and ids, codes, name, limit and offset in the request are
				// ignored. kintone filters by these and pages the list.
				for (App a : apps.values()) {
					list.add(appJson(a));
				}
				JsonObject o = new JsonObject();
				o.add("apps", list);
				return o;
			}
			case "GET form.json":
				return form(app(in.get("app")), false);
			case "GET app/form/fields.json":
				return form(app(in.get("app")), true);
			case "GET records.json":
				return select(app(in.get("app")), in);
			case "POST records.json":
				return insert(app(in.get("app")), in.getAsJsonArray("records"));
			case "PUT records.json":
				return update(app(in.get("app")), in.getAsJsonArray("records"));
			case "PUT record.json": {
				JsonArray one = new JsonArray();
				one.add(in);
				JsonObject r = update(app(in.get("app")), one).getAsJsonArray("records").get(0).getAsJsonObject();
				JsonObject o = new JsonObject();
				o.add("revision", r.get("revision"));
				return o;
			}
			case "DELETE records.json":
				return delete(app(in.get("app")), in);
			case "PUT records/status.json":
				return status(app(in.get("app")), in.getAsJsonArray("records"));
			default:
				throw new Failure(404, "CB_NO01", "No such API: " + key);
		}
	}

	private App app(JsonElement id) throws Failure {
		App app = id == null ? null : apps.get(id.getAsLong());
		if (app == null) {
			throw new Failure(404, "GAIA_AP01", "The app (id: " + id + ") was not found.");
		}
		return app;
	}

	private static JsonObject appJson(App a) {
		JsonObject o = new JsonObject();
		// Only appId, name, an empty code and an empty description are given. kintone also returns
		// space, creator and time properties.
		o.addProperty("appId", String.valueOf(a.id));
		o.addProperty("code", "");
		o.addProperty("name", a.name);
		o.addProperty("description", "");
		return o;
	}

	/**
	 * The form's fields (form.json: a list; app/form/fields.json, byCode: an object by field code),
	 * a subtable's own fields inside it the same way.
	 */
	private static JsonObject form(App app, boolean byCode) {
		JsonObject o = new JsonObject();
		o.add("properties", fields(app.fields, app.subtables, byCode));
		return o;
	}

	private static JsonElement fields(Map<String, String> fields, Map<String, Map<String, String>> subtables, boolean byCode) {
		JsonArray list = new JsonArray();
		JsonObject map = new JsonObject();
		for (Map.Entry<String, String> f : fields.entrySet()) {
			// Each property holds only code and type. kintone's form APIs also give label,
			// required, options and other settings.
			JsonObject p = new JsonObject();
			p.addProperty("code", f.getKey());
			p.addProperty("type", f.getValue());
			Map<String, String> sub = subtables.get(f.getKey());
			if (sub != null) {
				p.add("fields", fields(sub, Map.of(), byCode));
			}
			list.add(p);
			map.add(f.getKey(), p);
		}
		return byCode ? map : list;
	}

	// ------------------------------------------------------------------ records

	private JsonObject insert(App app, JsonArray records) throws Failure {
		JsonArray ids = new JsonArray();
		JsonArray revisions = new JsonArray();
		List<JsonObject> made = new ArrayList<>();
		// No limit on the number of records is checked here. kintone refuses more than 100 records
		// in one call.
		for (int i = 0; i < records.size(); i++) {
			JsonObject r = new JsonObject();
			long id = app.nextRecordId + i;
			r.add("$id", field("__ID__", String.valueOf(id)));
			r.add("$revision", field("__REVISION__", "1"));
			r.add("RecordNumber", field("RECORD_NUMBER", String.valueOf(id)));
			if (app.initialStatus != null) {
				r.add("Status", field("STATUS", app.initialStatus));
				r.add("Assignee", field("STATUS_ASSIGNEE", new JsonArray()));
			}
			// CREATOR, MODIFIER, CREATED_TIME and UPDATED_TIME fields start empty and are never
			// filled in by the stub. kintone sets them itself on every add and update.
			for (Map.Entry<String, String> f : app.fields.entrySet()) {
				if (!r.has(f.getKey())) {
					r.add(f.getKey(), field(f.getValue(), emptyValue(f.getValue())));
				}
			}
			apply(app, r, records.get(i).getAsJsonObject(), "records[" + i + "]");
			made.add(r);
		}
		for (JsonObject r : made) {
			long id = r.getAsJsonObject("$id").get("value").getAsLong();
			app.records.put(id, r);
			ids.add(String.valueOf(id));
			revisions.add("1");
		}
		app.nextRecordId += records.size();
		JsonObject o = new JsonObject();
		o.add("ids", ids);
		o.add("revisions", revisions);
		return o;
	}

	private JsonObject update(App app, JsonArray records) throws Failure {
		List<JsonObject[]> changes = new ArrayList<>();
		for (int i = 0; i < records.size(); i++) {
			JsonObject u = records.get(i).getAsJsonObject();
			JsonObject r = record(app, u.get("id").getAsLong());
			checkRevision(r, u.get("revision"));
			JsonObject copy = r.deepCopy();
			apply(app, copy, u.getAsJsonObject("record"), "records[" + i + "].record");
			changes.add(new JsonObject[] {r, copy});
		}
		JsonArray out = new JsonArray();
		for (JsonObject[] c : changes) {
			long id = c[0].getAsJsonObject("$id").get("value").getAsLong();
			bump(c[1], 1);
			app.records.put(id, c[1]);
			out.add(idRevision(c[1]));
		}
		JsonObject o = new JsonObject();
		o.add("records", out);
		return o;
	}

	private JsonObject delete(App app, JsonObject in) throws Failure {
		JsonArray ids = in.getAsJsonArray("ids");
		JsonArray revisions = in.getAsJsonArray("revisions");
		for (int i = 0; i < ids.size(); i++) {
			JsonObject r = record(app, ids.get(i).getAsLong());
			checkRevision(r, revisions == null ? null : revisions.get(i));
		}
		for (JsonElement id : ids) {
			app.records.remove(id.getAsLong());
		}
		return new JsonObject();
	}

	/** Runs process actions; each moves a record from the action's status to its next one. */
	private JsonObject status(App app, JsonArray records) throws Failure {
		List<Object[]> changes = new ArrayList<>();
		for (int i = 0; i < records.size(); i++) {
			JsonObject u = records.get(i).getAsJsonObject();
			JsonObject r = record(app, u.get("id").getAsLong());
			checkRevision(r, u.get("revision"));
			String[] fromTo = app.actions.get(u.get("action").getAsString());
			String current = r.getAsJsonObject("Status").get("value").getAsString();
			if (fromTo == null || !fromTo[0].equals(current)) {
				throw new Failure(400, "GAIA_IL03",
						"records[" + i + "]: the action \"" + u.get("action").getAsString() + "\" cannot be run in status \"" + current + "\".");
			}
			changes.add(new Object[] {r, fromTo[1], u.get("assignee")});
		}
		JsonArray out = new JsonArray();
		for (Object[] c : changes) {
			JsonObject r = (JsonObject) c[0];
			r.getAsJsonObject("Status").addProperty("value", (String) c[1]);
			JsonArray assignees = new JsonArray();
			if (c[2] != null && !((JsonElement) c[2]).isJsonNull()) {
				JsonObject user = new JsonObject();
				user.addProperty("code", ((JsonElement) c[2]).getAsString());
				user.addProperty("name", ((JsonElement) c[2]).getAsString());
				assignees.add(user);
			}
			r.getAsJsonObject("Assignee").add("value", assignees);
			// an action and its status change count as two revisions, as kintone counts them
			bump(r, 2);
			out.add(idRevision(r));
		}
		JsonObject o = new JsonObject();
		o.add("records", out);
		return o;
	}

	private JsonObject record(App app, long id) throws Failure {
		JsonObject r = app.records.get(id);
		if (r == null) {
			throw new Failure(404, "GAIA_RE01", "The record (id: " + id + ") was not found.");
		}
		return r;
	}

	private static void checkRevision(JsonObject r, JsonElement revision) throws Failure {
		if (revision == null || revision.isJsonNull() || revision.getAsLong() == -1) {
			return;
		}
		String current = r.getAsJsonObject("$revision").get("value").getAsString();
		if (!current.equals(revision.getAsString())) {
			throw new Failure(409, "GAIA_CO02", "The revision is not the latest. Someone may update a record.");
		}
	}

	private static void bump(JsonObject r, int by) {
		JsonObject rev = r.getAsJsonObject("$revision");
		rev.addProperty("value", String.valueOf(rev.get("value").getAsLong() + by));
	}

	private static JsonObject idRevision(JsonObject r) {
		JsonObject o = new JsonObject();
		o.add("id", r.getAsJsonObject("$id").get("value"));
		o.add("revision", r.getAsJsonObject("$revision").get("value"));
		return o;
	}

	/** Writes the given {code: {"value": ...}} fields into the stored record, checked by the form. */
	private void apply(App app, JsonObject stored, JsonObject given, String where) throws Failure {
		for (Map.Entry<String, JsonElement> e : given.entrySet()) {
			String code = e.getKey();
			String type = app.fields.get(code);
			if (type == null) {
				throw new Failure(400, "GAIA_IQ11", where + "." + code + ": the field does not exist in the app.");
			}
			JsonElement value = e.getValue().getAsJsonObject().get("value");
			if (type.equals("SUBTABLE")) {
				stored.add(code, field(type, subtable(app.subtables.get(code), value, where + "." + code)));
			} else {
				stored.add(code, field(type, normalize(type, value, where + "." + code)));
			}
		}
	}

	private JsonArray subtable(Map<String, String> form, JsonElement rows, String where) throws Failure {
		JsonArray out = new JsonArray();
		if (rows == null || rows.isJsonNull()) {
			return out;
		}
		for (int i = 0; i < rows.getAsJsonArray().size(); i++) {
			JsonObject row = rows.getAsJsonArray().get(i).getAsJsonObject();
			JsonObject values = new JsonObject();
			for (Map.Entry<String, String> f : form.entrySet()) {
				values.add(f.getKey(), field(f.getValue(), emptyValue(f.getValue())));
			}
			JsonObject given = row.has("value") ? row.getAsJsonObject("value") : new JsonObject();
			for (Map.Entry<String, JsonElement> e : given.entrySet()) {
				String type = form.get(e.getKey());
				if (type == null) {
					throw new Failure(400, "GAIA_IQ11", where + ".value[" + i + "]." + e.getKey() + ": the field does not exist in the subtable.");
				}
				values.add(e.getKey(), field(type, normalize(type, e.getValue().getAsJsonObject().get("value"),
						where + ".value[" + i + "]." + e.getKey())));
			}
			JsonObject r = new JsonObject();
			boolean hasId = row.has("id") && !row.get("id").isJsonNull() && !row.get("id").getAsString().isEmpty();
			r.addProperty("id", hasId ? row.get("id").getAsString() : String.valueOf(nextSubtableRowId++));
			r.add("value", values);
			out.add(r);
		}
		return out;
	}

	private JsonElement normalize(String type, JsonElement value, String where) throws Failure {
		if (value == null || value.isJsonNull()) {
			return emptyValue(type);
		}
		switch (type) {
			case "NUMBER":
				String text = value.getAsString();
				if (!text.isEmpty() && !text.matches("-?\\d+(\\.\\d+)?")) {
					throw new Failure(400, "CB_VA01", where + ".value: must be a number.");
				}
				return value;
			case "FILE": {
				JsonArray out = new JsonArray();
				for (JsonElement f : value.getAsJsonArray()) {
					String key = f.getAsJsonObject().get("fileKey").getAsString();
					JsonObject stored = files.get(key);
					if (stored == null) {
						throw new Failure(400, "GAIA_BL01", where + ": the file (fileKey: " + key + ") was not found.");
					}
					out.add(stored.deepCopy());
				}
				return out;
			}
			case "USER_SELECT":
			case "ORGANIZATION_SELECT":
			case "GROUP_SELECT":
			case "STATUS_ASSIGNEE": {
				JsonArray out = new JsonArray();
				for (JsonElement u : value.getAsJsonArray()) {
					String code = u.getAsJsonObject().get("code").getAsString();
					JsonObject user = new JsonObject();
					user.addProperty("code", code);
					// The display name is simply the code here. kintone answers with the user's,
					// organization's or group's real name.
					user.addProperty("name", code);
					out.add(user);
				}
				return out;
			}
			case "CREATOR":
			case "MODIFIER": {
				String code = value.getAsJsonObject().get("code").getAsString();
				JsonObject user = new JsonObject();
				user.addProperty("code", code);
				// The creator or modifier is taken as written, and its name is its code. kintone
				// fills these fields itself and gives the user's real name.
				user.addProperty("name", code);
				return user;
			}
			default:
				return value;
		}
	}

	private static JsonElement emptyValue(String type) {
		switch (type) {
			case "CHECK_BOX":
			case "MULTI_SELECT":
			case "CATEGORY":
			case "FILE":
			case "USER_SELECT":
			case "ORGANIZATION_SELECT":
			case "GROUP_SELECT":
			case "STATUS_ASSIGNEE":
			case "SUBTABLE":
				return new JsonArray();
			default:
				return JsonNull.INSTANCE;
		}
	}

	private static JsonObject field(String type, JsonElement value) {
		JsonObject o = new JsonObject();
		o.addProperty("type", type);
		o.add("value", value);
		return o;
	}

	private static JsonObject field(String type, String value) {
		JsonObject o = new JsonObject();
		o.addProperty("type", type);
		o.addProperty("value", value);
		return o;
	}

	// ------------------------------------------------------------------ select

	private JsonObject select(App app, JsonObject in) throws Failure {
		String query = in.has("query") ? in.get("query").getAsString() : "";
		Query q = new Query(query);
		List<JsonObject> hits = new ArrayList<>();
		for (JsonObject r : app.records.values()) {
			if (q.condition == null || q.condition.test(r)) {
				hits.add(r);
			}
		}
		if (q.orderBy != null) {
			Comparator<JsonObject> c = (a, b) -> compare(valueOf(a, q.orderBy), valueOf(b, q.orderBy));
			hits.sort(q.descending ? c.reversed() : c);
		} else {
			hits.sort(Comparator.comparing((JsonObject r) -> r.getAsJsonObject("$id").get("value").getAsLong()).reversed());
		}
		int from = Math.min(q.offset, hits.size());
		int to = Math.min(from + q.limit, hits.size());
		List<String> columns = columns(in);
		JsonArray out = new JsonArray();
		for (JsonObject r : hits.subList(from, to)) {
			if (columns.isEmpty()) {
				out.add(r.deepCopy());
			} else {
				JsonObject picked = new JsonObject();
				for (String c : columns) {
					if (r.has(c)) {
						picked.add(c, r.get(c).deepCopy());
					}
				}
				out.add(picked);
			}
		}
		JsonObject o = new JsonObject();
		o.add("records", out);
		// totalCount is null even when the request asks for totalCount=true. kintone then gives
		// the number of matching records.
		o.add("totalCount", JsonNull.INSTANCE);
		return o;
	}

	private static List<String> columns(JsonObject in) {
		List<String> list = new ArrayList<>();
		if (in.has("fields") && in.get("fields").isJsonArray()) {
			for (JsonElement e : in.getAsJsonArray("fields")) {
				list.add(e.getAsString());
			}
		}
		for (int i = 0; in.has("fields[" + i + "]"); i++) {
			list.add(in.get("fields[" + i + "]").getAsString());
		}
		return list;
	}

	private static String valueOf(JsonObject r, String code) {
		JsonObject f = r.getAsJsonObject(code);
		if (f == null || f.get("value").isJsonNull()) {
			return "";
		}
		JsonElement v = f.get("value");
		return v.isJsonPrimitive() ? v.getAsString() : v.toString();
	}

	private static int compare(String a, String b) {
		if (a.matches("-?\\d+(\\.\\d+)?") && b.matches("-?\\d+(\\.\\d+)?")) {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		}
		return a.compareTo(b);
	}

	private interface Condition {
		boolean test(JsonObject record);
	}

	/** The kintone query subset the components write: and/or, parentheses, = != < > <= >= in, order by, limit, offset. */
	private static class Query {
		final List<String> tokens = new ArrayList<>();
		int pos;
		Condition condition;
		String orderBy;
		boolean descending;
		int limit = 100;
		int offset;

		Query(String text) throws Failure {
			tokenize(text);
			if (pos < tokens.size() && !isWord("order") && !isWord("limit") && !isWord("offset")) {
				condition = or();
			}
			while (pos < tokens.size()) {
				String t = tokens.get(pos++).toLowerCase();
				if (t.equals("order")) {
					expect("by");
					orderBy = tokens.get(pos++);
					if (pos < tokens.size() && (isWord("asc") || isWord("desc"))) {
						descending = tokens.get(pos++).equalsIgnoreCase("desc");
					}
				} else if (t.equals("limit")) {
					limit = Integer.parseInt(tokens.get(pos++));
					if (limit > 500) {
						throw new Failure(400, "GAIA_QL01", "limit must be 500 or less.");
					}
				} else if (t.equals("offset")) {
					// Any offset is taken. kintone rejects an offset over 10000.
					offset = Integer.parseInt(tokens.get(pos++));
				} else {
					throw new Failure(400, "GAIA_IQ03", "Invalid query near \"" + t + "\".");
				}
			}
		}

		private boolean isWord(String w) {
			return tokens.get(pos).equalsIgnoreCase(w);
		}

		private void expect(String w) throws Failure {
			if (pos >= tokens.size() || !isWord(w)) {
				throw new Failure(400, "GAIA_IQ03", "Invalid query: \"" + w + "\" expected.");
			}
			pos++;
		}

		private Condition or() throws Failure {
			Condition left = and();
			while (pos < tokens.size() && isWord("or")) {
				pos++;
				Condition a = left;
				Condition b = and();
				left = r -> a.test(r) || b.test(r);
			}
			return left;
		}

		private Condition and() throws Failure {
			Condition left = term();
			while (pos < tokens.size() && isWord("and")) {
				pos++;
				Condition a = left;
				Condition b = term();
				left = r -> a.test(r) && b.test(r);
			}
			return left;
		}

		private Condition term() throws Failure {
			if (tokens.get(pos).equals("(")) {
				pos++;
				Condition c = or();
				expect(")");
				return c;
			}
			String code = tokens.get(pos++);
			String op = tokens.get(pos++).toLowerCase();
			if (op.equals("not")) {
				expect("in");
				List<String> values = list();
				return r -> !values.contains(valueOf(r, code));
			}
			if (op.equals("in")) {
				List<String> values = list();
				return r -> values.contains(valueOf(r, code));
			}
			String v = unquote(tokens.get(pos++));
			switch (op) {
				case "=": return r -> valueOf(r, code).equals(v);
				case "!=": return r -> !valueOf(r, code).equals(v);
				case "<": return r -> compare(valueOf(r, code), v) < 0;
				case ">": return r -> compare(valueOf(r, code), v) > 0;
				case "<=": return r -> compare(valueOf(r, code), v) <= 0;
				case ">=": return r -> compare(valueOf(r, code), v) >= 0;
				// kintone applies like only to text-type fields. This stub does a plain substring
				// test on the stored value of any field.
				case "like": return r -> valueOf(r, code).contains(v);
				default: throw new Failure(400, "GAIA_IQ03", "Invalid operator: " + op);
			}
		}

		private List<String> list() throws Failure {
			expect("(");
			List<String> values = new ArrayList<>();
			while (!tokens.get(pos).equals(")")) {
				if (!tokens.get(pos).equals(",")) {
					values.add(unquote(tokens.get(pos)));
				}
				pos++;
			}
			pos++;
			return values;
		}

		private static String unquote(String t) {
			if (t.startsWith("\"")) {
				return t.substring(1, t.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
			}
			return t;
		}

		private void tokenize(String s) {
			int i = 0;
			while (i < s.length()) {
				char c = s.charAt(i);
				if (Character.isWhitespace(c)) {
					i++;
				} else if (c == '"') {
					int j = i + 1;
					while (j < s.length() && s.charAt(j) != '"') {
						j += s.charAt(j) == '\\' ? 2 : 1;
					}
					tokens.add(s.substring(i, Math.min(j + 1, s.length())));
					i = j + 1;
				} else if (c == '(' || c == ')' || c == ',') {
					tokens.add(String.valueOf(c));
					i++;
				} else if ("=!<>".indexOf(c) >= 0) {
					int j = i + 1;
					if (j < s.length() && s.charAt(j) == '=') {
						j++;
					}
					tokens.add(s.substring(i, j));
					i = j;
				} else {
					int j = i;
					while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "()\",=!<>".indexOf(s.charAt(j)) < 0) {
						j++;
					}
					tokens.add(s.substring(i, j));
					i = j;
				}
			}
		}
	}

	// ------------------------------------------------------------------ files

	/** Keeps the "file" part of a multipart/form-data upload; gives {"fileKey": ...}. */
	private JsonObject upload(String contentType, byte[] body) throws Failure {
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0) {
			throw new Failure(400, "CB_IJ01", "multipart/form-data expected.");
		}
		String boundary = "--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf(boundary);
		int headEnd = text.indexOf("\r\n\r\n", start);
		int end = text.indexOf("\r\n" + boundary, headEnd);
		if (start < 0 || headEnd < 0 || end < 0) {
			throw new Failure(400, "CB_IJ01", "Invalid multipart body.");
		}
		String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
		String name = head.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1");
		byte[] data = new byte[end - headEnd - 4];
		System.arraycopy(body, headEnd + 4, data, 0, data.length);
		JsonObject o = new JsonObject();
		// The same key is used to attach the file to a record and to download it later. kintone
		// gives a temporary key on upload and a different key once the file is attached to a
		// record.
		o.addProperty("fileKey", putFile(name, data));
		return o;
	}
}
