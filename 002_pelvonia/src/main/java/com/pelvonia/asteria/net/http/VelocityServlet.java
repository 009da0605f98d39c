/*
 * Serves template files by running them through an Apache Velocity engine when the request path
 * matches a configured pattern, and hands every other path to the parent servlet's normal file
 * handling. init reads each "velocity.map" value as "pattern;ext;templateEncoding;outputEncoding",
 * registers one Info entry per value through addPattern, and then builds the engine with its file
 * loader rooted at the document position. serveResource walks the Info entries in registration
 * order, renders the first match into memory, and sets the response headers before writing the
 * bytes. init must complete before serveResource runs, since rendering uses _vengine.
 */
package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.net.util.PathSelector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.NullLogChute;

/**
 * HTTP Server 의 Apache Velocity 확장을 지원하는 서블릿
 *
 */
public class VelocityServlet extends DefaultServlet {

	//--------------------------------------------------------------------------
	// 상수 선언
	//--------------------------------------------------------------------------
	private static final long serialVersionUID = 6001782271863482985L;

	/** "velocity.map" 초기화 매개변수 */
	public static final String INITPARAM_MAP = "velocity.map";


	//--------------------------------------------------------------------------
	// 멤버 선언
	//--------------------------------------------------------------------------
	protected Info[] _info = null;
	protected VelocityEngine _vengine = null;


	//--------------------------------------------------------------------------
	// public 메써드 정의
	//--------------------------------------------------------------------------

	/**
	 * VelocityServlet 생성자
	 */
	public VelocityServlet() {
		super();
	}


	//--------------------------------------------------------------------------
	// DefaultServlet 메써드 정의
	//--------------------------------------------------------------------------

	/** {@inheritDoc} */
	@Override
    public void init() throws ServletException {
		super.init();

		String[] values = ((HttpContext)getServletContext()).getInitParameters(INITPARAM_MAP);
		if ( values != null && values.length > 0 ) {
			for ( int i = 0; i < values.length; i++ ) {

				// StringTokenizer does not return empty fields, so "*.vm;;euc-kr" yields only two
				// tokens, and "euc-kr" lands in ext.
				StringTokenizer tokenizer = new StringTokenizer(values[i], ";");
				// A value that is empty or made only of semicolons has no tokens and is skipped.
				if ( tokenizer.countTokens() < 1 )
					continue;

				String pattern = tokenizer.nextToken();
				if ( pattern.length() <= 0 )
					continue;

				String ext = null;
				if ( tokenizer.hasMoreTokens() )
					ext = tokenizer.nextToken();

				String templateEncoding = null;
				String outputEncoding = null;
				if ( tokenizer.hasMoreTokens() )
					templateEncoding = tokenizer.nextToken();
				if ( tokenizer.hasMoreTokens() )
					outputEncoding = tokenizer.nextToken();

				addPattern(pattern, ext, templateEncoding, outputEncoding);
			}
		}

		// Velocity Engine 초기화
		try {
			_vengine = new VelocityEngine();

	        // NullLogChute discards all of the engine's own log output.
	        _vengine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM, new NullLogChute()); /* no logging */
	  		// Template names are resolved under the document position, so the request path passed
	  		// to getTemplate is looked up relative to it.
	  		_vengine.setProperty(RuntimeConstants.FILE_RESOURCE_LOADER_PATH, ((HttpContext)getServletContext()).getDocumentPos());
			_vengine.init();
		}
		catch ( Exception ex ) {
			// The engine is cleared before the failure is reported, so a half-initialised engine
			// is never kept.
			_vengine = null;
			throw new ServletException(ex);
		}
	}

	/** {@inheritDoc} */
	@Override
    public void destroy() {
	}


	/**
	 * 파일 대치에 사용될 Velocity 처리를 추가한다.<br>
	 * <pre>
	 * pattern : 대상 파일 패턴
	 * ext : 대치된 후의 파일 확장자 (default: pattern)
	 * </pre>
	 */
	protected void addPattern(String pattern, String ext) {
		// Both encodings default to "utf-8".
		addPattern(pattern, ext, "utf-8", "utf-8");
	}

	/**
	 * 파일 대치에 사용될 Velocity 처리를 추가한다.<br>
	 * <pre>
	 * pattern : 대상 파일 패턴
	 * ext : 대치된 후의 파일 확장자 (default: pattern)
	 * templateEncoding : 템플릿 파일의 Encoding (default: utf-8)
	 * outputEncoding : 처리 후의 Encoding (default: utf-8)
	 * </pre>
	 */
	protected void addPattern(String pattern, String ext, String templateEncoding, String outputEncoding) {

		// An empty ext is treated as absent, so the MIME type is later looked up from the request
		// path itself.
		if ( ext != null && ext.length() == 0 )
			ext = null;

		if ( templateEncoding == null || templateEncoding.length() == 0 )
			templateEncoding = "utf-8";

		if ( outputEncoding == null || outputEncoding.length() == 0 )
			outputEncoding = "utf-8";

		// "html" becomes ".html", while ".html" and "page.html" are kept unchanged because they
		// already contain a dot.
		if ( ext != null && ext.indexOf('.') < 0 )
			ext = "." + ext;

		if ( _info == null ) {
			_info = new Info[1];
			_info[0] = new Info(pattern, ext, templateEncoding, outputEncoding);
		}
		else {
			// The array grows by one entry per call and keeps earlier entries first, which gives
			// them priority during matching.
			Info[] info = new Info[_info.length + 1];

			System.arraycopy(_info, 0, info, 0, _info.length);

			info[_info.length] = new Info(pattern, ext, templateEncoding, outputEncoding);

			_info = info;
		}
	}

	/** {@inheritDoc} */
	@Override
    protected void serveResource(HttpServletRequest request, HttpServletResponse response,
			boolean bcontent, String path, File file) throws IOException, ServletException {

		// Velocity 사용을 지정한 파일인지 검사한다.

		if ( _info != null ) {
			for ( int i = 0; i < _info.length; i++ ) {
				// Only the first matching entry is used, even when later patterns would also
				// match.
				if ( _info[i].selector.matchPath(path) ) {

					try {
						// A new context is created for each request, so values put by
						// setupVelocityContext do not carry over between requests.
						VelocityContext vcontext = new VelocityContext();
						setupVelocityContext(vcontext, request, response);

						Template template = _vengine.getTemplate(path, _info[i].templateEncoding);
						// The whole output is buffered so that Content-Length is known before any
						// byte is sent.
						ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
						Writer writer = new OutputStreamWriter(bos, _info[i].outputEncoding);
						template.merge(vcontext, writer);
						// Closing flushes the encoder's pending bytes into bos, and this must
						// happen before toByteArray is called.
						writer.close();

						byte[] result = bos.toByteArray();
						// For example, ext ".html" is looked up as ".html"; with no ext, a path
						// such as "/a/page.vm" is looked up as the path itself.
						String ext = (_info[i].ext == null) ? path : _info[i].ext;
						String contentType = getServletContext().getMimeType(ext);

						// When no MIME type is known, no Content-Type header is set.
						if ( contentType != null ) {
							response.setContentType(contentType + "; charset=" + _info[i].outputEncoding);
						}
						response.setContentLength(result.length);
						// ETag and Last-Modified are taken from the template file, not from the
						// rendered bytes.
						response.setHeader("ETag", getETag(file));
						response.setDateHeader("Last-Modified", file.lastModified());
						response.getOutputStream().write(result);

						// 처리가 완료되었으므로 Return 한다.
						return;
					}
					catch ( IOException ex ) {
						// IOException and ServletException pass through unchanged, and only other
						// throwables are wrapped.
						throw ex;
					}
					catch ( ServletException ex ) {
						throw ex;
					}
					catch ( Throwable ex ) {
						throw new ServletException(ex);
					}
				}
			}
		}

		// This is reached when no patterns are registered or none of them matches the path.
		super.serveResource(request, response, bcontent, path, file);
	}

	/**
	 * Velocity 컨텍스트를 초기화한다. (Override 해서 사용)<br>
	 * <pre>
	 * "request" : javax.servlet.http.HttpServletRequest
	 * "response" : javax.servlet.http.HttpServletResponse
	 * "context" : javax.servlet.ServletContext
	 * </pre>
	 */
	protected void setupVelocityContext(VelocityContext vcontext, HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		// Templates can refer to these objects as $request, $response and $context.
		vcontext.put("request", request);
		vcontext.put("response", response);
		vcontext.put("context", getServletContext());
	}


	//--------------------------------------------------------------------------
	// 내부 클래스 정의
	//--------------------------------------------------------------------------

	/**
	 * 내부 처리를 위한 클래스
	 *
	 */
	private static class Info {

		/**
		 * The matcher that decides whether a request path is rendered through this entry.
		 */
		public PathSelector selector;
		public String ext;
		public String templateEncoding;
		public String outputEncoding;

		/**
		 * The ext and encodings arrive already normalised by addPattern.
		 */
		public Info(String pattern, String ext, String t_encoding, String o_encoding) {
			selector = new PathSelector(pattern);
			this.ext = ext;
			templateEncoding = t_encoding;
			outputEncoding = o_encoding;

		}
	}
}
