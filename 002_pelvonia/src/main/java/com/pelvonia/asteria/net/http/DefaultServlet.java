/*
 * Serves static files from a document directory for GET, HEAD and POST, and writes or deletes them
 * for PUT and DELETE unless read-only. A request path goes through getPath, which decodes it in
 * the client's charset; getFile, which maps it onto the document directory; and checkAllowPath,
 * which applies the traversal and pattern rules. serveResource then answers a directory with a
 * redirect or listing, and a file with headers and content after the conditional headers pass.
 * init reads every setting once from the context. The shared _formats array is the lock for every
 * date parse and format.
 */
package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.net.util.PathsSelector;
import com.pelvonia.asteria.net.util.RequestUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the files under the request's document directory. The context's init parameters
 * "listing", "welcome", "readonly", "include" and "exclude" (see Configure) control directory
 * listings, the welcome file, PUT/DELETE and which paths may be served.
 */
public class DefaultServlet extends HttpServlet {

	private static final long serialVersionUID = 4313725405637478207L;

	/** The HTTP date formats: RFC 1123, RFC 1036 and asctime. Lock the array to use one. */
	protected static final SimpleDateFormat[] _formats = {
		new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US),
		new SimpleDateFormat("EEEEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US),
		new SimpleDateFormat("EEE MMMM d HH:mm:ss yyyy", Locale.US)
	};

	static {
		// Without GMT each SimpleDateFormat uses the JVM's default zone, so listing dates and
		// parsed If-Modified-Since values would be shifted.
		TimeZone gmt = TimeZone.getTimeZone("GMT");
		for (int i = 0; i < _formats.length; i++) {
			_formats[i].setTimeZone(gmt);
		}
	}

	/**
	 * Chunk size of the copy loop used by PUT and by file downloads.
	 */
	private static final int BUFFER_SIZE = 8192;

	/**
	 * While false, a directory request that gets past the welcome check is answered 403.
	 */
	protected boolean _listing = false;

	/**
	 * While false, hidden files are answered 404, and hidden or dot-named entries are left out of
	 * listings.
	 */
	protected boolean _listing_viewhidden = false;

	/**
	 * True by default, so PUT and DELETE get 403 until "readonly" is set to false.
	 */
	protected boolean _readonly = true;

	protected String _welcome = null;

	/**
	 * Null means no include filter: every path passes that side of checkAllowPath.
	 */
	protected PathsSelector _includes = null;

	protected PathsSelector _excludes = null;

	/** User-Agent prefix to the charset that client uses for %XX escapes in paths. */
	private Map<String, String> _userAgentEncodings = new LinkedHashMap<String, String>();

	/**
	 * Boolean.valueOf is true only for "true" in any case, so a value such as "yes" sets the flag
	 * to false; empty or absent values keep the field defaults.
	 */
	@Override
	public void init() throws ServletException {
		ServletContext context = getServletContext();
		String value = context.getInitParameter("listing");
		if (value != null && value.length() > 0) {
			_listing = Boolean.valueOf(value).booleanValue();
		}
		value = context.getInitParameter("listing.viewhidden");
		if (value != null && value.length() > 0) {
			_listing_viewhidden = Boolean.valueOf(value).booleanValue();
		}
		value = context.getInitParameter("readonly");
		if (value != null && value.length() > 0) {
			_readonly = Boolean.valueOf(value).booleanValue();
		}
		value = context.getInitParameter("welcome");
		if (value != null && value.length() > 0) {
			_welcome = value;
		}
		// Include and exclude can have several values, and only HttpContext offers them, so under
		// another ServletContext no pattern filtering happens.
		if (context instanceof HttpContext) {
			String[] includes = ((HttpContext) context).getInitParameters("include");
			if (includes != null && includes.length > 0) {
				_includes = new PathsSelector();
				for (String include : includes) _includes.addPattern(include.trim());
			}
			String[] excludes = ((HttpContext) context).getInitParameters("exclude");
			if (excludes != null && excludes.length > 0) {
				_excludes = new PathsSelector();
				for (String exclude : excludes) _excludes.addPattern(exclude.trim());
			}
		}
	}

	/**
	 * Paths from clients whose User-Agent starts with the prefix are decoded with the charset.
	 */
	protected void addUserAgentEncoding(String userAgent, String encoding) {
		_userAgentEncodings.put(userAgent, encoding);
	}

	/**
	 * Prefixes are tried in insertion order and the first match wins, so a more specific prefix
	 * must be added before a shorter one; "utf-8" is used with no header or no match.
	 */
	protected String getUserAgentEncoding(HttpServletRequest request) {
		String agent = request.getHeader("User-Agent");
		if (agent != null) {
			for (Map.Entry<String, String> entry : _userAgentEncodings.entrySet()) {
				if (agent.startsWith(entry.getKey())) return entry.getValue();
			}
		}
		return "utf-8";
	}

	// ---------------------------------------------------------------- paths

	/**
	 * The servlet path, %XX-decoded in the client's charset. "/" when empty.
	 */
	protected String getPath(HttpServletRequest request) {
		String path = request.getServletPath();
		// An empty servlet path, as for a request to the context root, is treated as "/".
		if (path == null || path.length() == 0) path = "/";
		return getPath(request, RequestUtil.URLDecode(path));
	}

	/**
	 * Reads a path whose chars are the decoded bytes (as RequestUtil.URLDecode(String) gives them)
	 * with the client's charset.
	 */
	protected String getPath(HttpServletRequest request, String path) {
		if (path == null) return null;
		try {
			return new String(path.getBytes("iso-8859-1"), getUserAgentEncoding(request));
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name leaves the path in its one-char-per-byte form.
			return path;
		}
	}

	protected File getFile(HttpServletRequest request, String path) {
		// An HttpRequest carries its context's document directory; any other request falls back to
		// the container's real path.
		if (request instanceof HttpRequest) {
			return new File(((HttpRequest) request).getDocumentPos(), path);
		}
		return new File(getServletContext().getRealPath(path));
	}

	/**
	 * Refuses paths that leave the document directory, then applies the include and exclude
	 * patterns (all paths are included when none is set).
	 */
	protected boolean checkAllowPath(String path) {
		if (path == null) return false;
		// Backslashes are turned into slashes so "..\\etc" is caught as "../etc".
		String p = path.replace('\\', '/');
		// Only whole ".." segments are refused; names like "a..b" or "..x" pass.
		if (p.equals("..") || p.startsWith("../") || p.contains("/../") || p.endsWith("/..")) return false;
		if (_includes != null && !_includes.matchPath(p)) return false;
		// Exclude is checked after include, so a path matching both is refused.
		if (_excludes != null && _excludes.matchPath(p)) return false;
		return true;
	}

	/**
	 * URL-encodes each segment of the path in the client's charset, keeping the slashes.
	 */
	protected String rewriteUrl(HttpServletRequest request, String path) {
		String enc = getUserAgentEncoding(request);
		StringBuilder sb = new StringBuilder(path.length() + 16);
		int start = 0;
		while (true) {
			int slash = path.indexOf('/', start);
			// With no slash left, the remainder is the last segment; a trailing slash gives an
			// empty last segment, so "dir/" stays "dir/".
			String segment = (slash < 0) ? path.substring(start) : path.substring(start, slash);
			try {
				// URLEncoder writes a space as "+", which in a path is a literal plus, so it is
				// changed to "%20": "a b/c" becomes "a%20b/c".
				sb.append(URLEncoder.encode(segment, enc).replace("+", "%20"));
			} catch (UnsupportedEncodingException e) {
				sb.append(segment);
			}
			if (slash < 0) break;
			sb.append('/');
			start = slash + 1;
		}
		return sb.toString();
	}

	protected String appendParameters(HttpServletRequest request, String location) {
		return appendParameters(request, location, false);
	}

	/**
	 * Appends the request's query string to the location. With bencode the location's path
	 * segments are URL-encoded first.
	 */
	protected String appendParameters(HttpServletRequest request, String location, boolean bencode) {
		if (bencode) location = rewriteUrl(request, location);
		String query = request.getQueryString();
		if (query == null || query.length() == 0) return location;
		// "&" is used when the location already has a query: "x?a=1" plus "b=2" gives "x?a=1&b=2".
		return location + ((location.indexOf('?') >= 0) ? "&" : "?") + query;
	}

	protected String getETag(File file) {
		// A weak tag built from size and modification time, e.g. W/"120-5000"; it changes when
		// either value changes.
		return "W/\"" + file.length() + "-" + file.lastModified() + "\"";
	}

	// ---------------------------------------------------------------- HTTP methods

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		serveResource(request, response, true);
	}

	@Override
	protected void doHead(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		serveResource(request, response, false);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// POST is answered like GET; the body is not read.
		doGet(request, response);
	}

	/**
	 * Writes the body to the file, 201 if it was created and 204 if it was replaced.
	 */
	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		if (_readonly) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		String path = getPath(request);
		// A path ending in "/" names a directory and cannot be written.
		if (!checkAllowPath(path) || path.endsWith("/")) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		File file = getFile(request, path);
		if (file.isDirectory()) {
			response.sendError(HttpServletResponse.SC_CONFLICT);
			return;
		}
		File parent = file.getParentFile();
		// Parent directories are not created; a missing parent gives 409.
		if (parent != null && !parent.isDirectory()) {
			response.sendError(HttpServletResponse.SC_CONFLICT);
			return;
		}
		// Read before writing because FileOutputStream creates the file, which would make every
		// PUT look like a replacement.
		boolean exists = file.exists();
		InputStream in = request.getInputStream();
		try (OutputStream out = new FileOutputStream(file)) {
			copy(in, out);
		} catch (IOException e) {
			response.sendError(HttpServletResponse.SC_CONFLICT);
			return;
		}
		response.setStatus(exists ? HttpServletResponse.SC_NO_CONTENT : HttpServletResponse.SC_CREATED);
	}

	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		if (_readonly) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		String path = getPath(request);
		if (!checkAllowPath(path)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		File file = getFile(request, path);
		if (!file.exists()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// File.delete fails on a non-empty directory, among other cases, which is answered 409.
		if (!file.delete()) {
			response.sendError(HttpServletResponse.SC_CONFLICT);
			return;
		}
		response.setStatus(HttpServletResponse.SC_NO_CONTENT);
	}

	// ---------------------------------------------------------------- serving

	/**
	 * Serves the file named by the request path: a directory gets its welcome file or a listing,
	 * a file its content (only the headers when bcontent is false).
	 */
	protected void serveResource(HttpServletRequest request, HttpServletResponse response, boolean bcontent)
			throws IOException, ServletException {
		String path = getPath(request);
		File file = getFile(request, path);
		// The existence test comes before the path rules, so a missing file is 404 whatever the
		// patterns say.
		if (!file.exists()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		if (file.isDirectory()) {
			// The welcome check may already have sent a redirect, which ends the request.
			if (!checkWelcome(request, response)) return;
			if (!_listing) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			// Directories are checked as "path." so patterns can tell them from files, e.g.
			// "/docs/" is checked as "/docs/."; buildDirectory uses the same form for
			// subdirectories.
			if (!checkAllowPath(path + ".")) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			buildDirectory(request, response, path, file);
			return;
		}
		// A refused or hidden file gets 404, the same answer as a missing file.
		if (!checkAllowPath(path) || (!_listing_viewhidden && file.isHidden())) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		if (checkIfHeaders(request, response, file)) {
			serveResource(request, response, bcontent, path, file);
		}
	}

	protected void serveResource(HttpServletRequest request, HttpServletResponse response,
			boolean bcontent, String path, File file) throws IOException, ServletException {
		if (!file.canRead()) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		// a file served after sendError (a subclass's fallback) replaces the error page and status
		response.resetBuffer();
		response.setStatus(HttpServletResponse.SC_OK);
		String contentType = getServletContext().getMimeType(path);
		// The MIME type is looked up by the full path first, then by the bare file name.
		if (contentType == null) contentType = getServletContext().getMimeType(file.getName());
		if (contentType != null) response.setContentType(contentType);
		response.setHeader("ETag", getETag(file));
		response.setDateHeader("Last-Modified", file.lastModified());
		long length = file.length();
		// Response takes a long length; through the plain servlet API a file over
		// Integer.MAX_VALUE bytes is sent without Content-Length.
		if (response instanceof Response) {
			((Response) response).setContentLength(length);
		} else if (length <= Integer.MAX_VALUE) {
			response.setContentLength((int) length);
		}
		// HEAD stops here, after all headers are set.
		if (!bcontent) return;
		ServletOutputStream out = response.getOutputStream();
		try (InputStream in = new FileInputStream(file)) {
			copy(in, out);
		}
	}

	/**
	 * Returns false when the request has been answered: a directory URI without its trailing
	 * slash is redirected to the one with it, and a directory holding the welcome file is
	 * redirected to that file. Returns true when the caller goes on with the directory itself.
	 */
	protected boolean checkWelcome(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		String uri = request.getRequestURI();
		if (uri == null || !uri.endsWith("/")) {
			// "/docs" is redirected to "/docs/" with the query kept, so relative links in listings
			// resolve inside the directory; a null URI becomes "/".
			response.sendRedirect(appendParameters(request, ((uri == null) ? "" : uri) + "/"));
			return false;
		}
		if (_welcome != null && _welcome.length() > 0) {
			File welcome = getFile(request, getPath(request) + "/" + _welcome);
			if (welcome.isFile()) {
				// The redirect is relative to the directory URI, with the welcome name's segments
				// encoded and the query appended, e.g. "index.html?x=1".
				response.sendRedirect(appendParameters(request, _welcome, true));
				return false;
			}
		}
		return true;
	}

	/**
	 * Answers 304 (GET/HEAD) or 412 for the conditional headers and returns false in that case.
	 */
	protected boolean checkIfHeaders(HttpServletRequest request, HttpServletResponse response, File file)
			throws IOException {
		String etag = getETag(file);
		long lastModified = file.lastModified();
		String method = request.getMethod();
		boolean safe = "GET".equals(method) || "HEAD".equals(method);

		String ifMatch = request.getHeader("If-Match");
		// "*" always passes If-Match; otherwise a tag must equal ours exactly, including its W/
		// prefix.
		if (ifMatch != null && !ifMatch.trim().equals("*") && !matchesETag(ifMatch, etag)) {
			response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
			return false;
		}
		long ifUnmodifiedSince = parseDate(request.getHeader("If-Unmodified-Since"));
		// Whole seconds are compared because HTTP dates carry none below that: a modification time
		// of 5999 ms against a header of 5000 ms gives 5 against 5, which passes.
		if (ifUnmodifiedSince != -1 && lastModified / 1000 > ifUnmodifiedSince / 1000) {
			response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
			return false;
		}
		String ifNoneMatch = request.getHeader("If-None-Match");
		// When If-None-Match is present it alone decides, and If-Modified-Since is not looked at.
		if (ifNoneMatch != null) {
			if (ifNoneMatch.trim().equals("*") || matchesETag(ifNoneMatch, etag)) {
				if (safe) {
					// A matching tag is 304 with the ETag for GET and HEAD, and 412 for other
					// methods.
					response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					response.setHeader("ETag", etag);
				} else {
					response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
				}
				return false;
			}
			return true;
		}
		long ifModifiedSince = parseDate(request.getHeader("If-Modified-Since"));
		// If-Modified-Since counts only for GET and HEAD.
		if (safe && ifModifiedSince != -1 && lastModified / 1000 <= ifModifiedSince / 1000) {
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			response.setHeader("ETag", etag);
			return false;
		}
		return true;
	}

	private static boolean matchesETag(String header, String etag) {
		// The header's tags are split on commas and trimmed before the exact comparison.
		String[] tags = header.split(",");
		for (String tag : tags) {
			if (tag.trim().equals(etag)) return true;
		}
		return false;
	}

	/**
	 * Parses an HTTP date in any of the three formats, or -1.
	 */
	protected static long parseDate(String value) {
		if (value == null) return -1;
		// SimpleDateFormat holds parse state, so all three formats share this one lock; the first
		// format that parses wins, and a failure moves on to the next.
		synchronized (_formats) {
			for (SimpleDateFormat format : _formats) {
				try {
					return format.parse(value.trim()).getTime();
				} catch (Exception e) {
					// try the next format
				}
			}
		}
		return -1;
	}

	/**
	 * Writes an HTML listing of the directory, folders first, hidden entries only when
	 * listing.viewhidden is set.
	 */
	protected void buildDirectory(HttpServletRequest request, HttpServletResponse response, String path, File dir)
			throws IOException, ServletException {
		File[] files = dir.listFiles();
		// listFiles returns null on an I/O error, which is shown as an empty listing.
		if (files == null) files = new File[0];
		// Directories come first, then names in case-sensitive order, so "B" sorts before "a".
		Arrays.sort(files, (a, b) -> {
			if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
			return a.getName().compareTo(b.getName());
		});
		String base = path.endsWith("/") ? path : path + "/";
		StringBuilder sb = new StringBuilder(1024);
		sb.append("<html>\r\n<head><meta charset=\"utf-8\"><title>Index of ").append(escape(base))
			.append("</title></head>\r\n<body>\r\n<h1>Index of ").append(escape(base)).append("</h1>\r\n<table>\r\n");
		// No "../" link at the root.
		if (!base.equals("/")) {
			sb.append("<tr><td><a href=\"../\">../</a></td><td></td><td></td></tr>\r\n");
		}
		for (File file : files) {
			// Dot-names are hidden here even where the file system does not mark them hidden.
			if (!_listing_viewhidden && (file.isHidden() || file.getName().startsWith("."))) continue;
			String name = file.getName() + (file.isDirectory() ? "/" : "");
			if (!checkAllowPath(base + (file.isDirectory() ? name + "." : name))) continue;
			// The href is URL-encoded first and then HTML-escaped; relative names resolve because
			// directory URIs always end in "/".
			sb.append("<tr><td><a href=\"").append(escape(rewriteUrl(request, name))).append("\">")
				.append(escape(name)).append("</a></td><td align=\"right\">")
				.append(file.isDirectory() ? "-" : Long.toString(file.length())).append("</td><td>");
			synchronized (_formats) {
				sb.append(_formats[0].format(new Date(file.lastModified())));
			}
			sb.append("</td></tr>\r\n");
		}
		sb.append("</table>\r\n</body>\r\n</html>\r\n");
		// Content-Length counts the UTF-8 bytes, not chars.
		byte[] body = sb.toString().getBytes("utf-8");
		response.setContentType("text/html; charset=utf-8");
		response.setContentLength(body.length);
		// HEAD requests for a directory reach here through doHead and get only the headers.
		if (!"HEAD".equals(request.getMethod())) {
			response.getOutputStream().write(body);
		}
	}

	/**
	 * Only these four characters are escaped; single quotes pass through, and all attributes here
	 * use double quotes.
	 */
	private static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	protected static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int n;
		// read returns -1 at end of stream; a zero-length read writes nothing and the loop goes
		// on.
		while ((n = in.read(buffer)) >= 0) {
			if (n > 0) out.write(buffer, 0, n);
		}
	}
}
