/*
 * Turns an HTTP response into a ResponseResult by choosing a converter from the Content-Type
 * prefix. The body becomes a DOM Document for XML and HTML, a JSONObject for JSON, or a byte
 * buffer for octet streams. The HTTP response code is mapped to a STATUS_ constant, and the
 * response header map is attached to the result. When the type is unrecognised, or parsing fails,
 * the result falls back to STATUS_UNKNOWN with whatever conn.getContent() returns.
 */
package com.pelvonia.asteria.net.http.speaker.client;

import com.pelvonia.asteria.net.http.speaker.json.JSONException;
import com.pelvonia.asteria.net.http.speaker.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DefaultResponseConverterFactory implements ResponseConverterFactory {

	public static final String SYSTEM_ERROR = "SystemErrorResponse";

	public static final String ERROR = "ErrorResponse";

	public static final String CONTENT_TYPE_XML = "text/xml";

	public static final String CONTENT_TYPE_JSON = "text/javascript";

	public static final String CONTENT_TYPE_HTML = "text/html";

	public static final String CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";

	/**
	 * The startsWith tests let parameters pass, so "text/xml; charset=UTF-8" maps to FORMAT_XML.
	 * The match is case-sensitive, and types such as "application/json" or "application/xml" come
	 * out as FORMAT_UNKNOWN.
	 */
	private int getContentType( String contentType ) {
		if( contentType == null ) {
			return ResponseResult.FORMAT_UNKNOWN;
		} else {
			if( contentType.startsWith(CONTENT_TYPE_XML) ) {
				return ResponseResult.FORMAT_XML;
			} else if( contentType.startsWith(CONTENT_TYPE_JSON) ) {
				return ResponseResult.FORMAT_JSON;
			} else if( contentType.startsWith(CONTENT_TYPE_HTML) ) {
				return ResponseResult.FORMAT_HTML;
			} else if( contentType.startsWith(CONTENT_TYPE_OCTET_STREAM) ) {
				return ResponseResult.FORMAT_APPLICATION_OCTET_STREAM;
			} else {
				return ResponseResult.FORMAT_UNKNOWN;
			}
		}
	}

	public ResponseResult convert( HttpURLConnection conn, InputStream inputStream ) throws IOException {
		int ContentType = getContentType( conn.getContentType() );
		ResponseConverter converter = null;
		switch ( ContentType ) {
		case ResponseResult.FORMAT_XML:
			converter = new XMLConverter();
			break;
		case ResponseResult.FORMAT_JSON:
			converter = new JSONConverter();
			break;
		case ResponseResult.FORMAT_HTML:
			converter = new HTMLConverter();
			break;
		case ResponseResult.FORMAT_APPLICATION_OCTET_STREAM:
			converter = new BinaryConverter();
			break;			
			
		case ResponseResult.FORMAT_UNKNOWN:
		default:
			// This path ignores inputStream and returns before the header map is attached. It also
			// never maps the response code, so even a 200 gives STATUS_UNKNOWN.
			Object res = conn.getContent();
			return new DefaultResponseResult( ResponseResult.STATUS_UNKNOWN, ContentType, res, res.toString() );
		}

		// コンバートを実行します。
		ResponseResult result = converter.convert( conn, inputStream );
		// Only results that extend AbstractResponseResult get the header map, and
		// DefaultResponseResult is one of them.
		if (result instanceof AbstractResponseResult) {
			AbstractResponseResult.class.cast(result).setHeaderMap(conn.getHeaderFields());
		}
		return result;
	}

	private class XMLConverter extends ResponseConverter {

		public XMLConverter() {
			super(ResponseResult.FORMAT_XML);
		}

		public ResponseResult convert(HttpURLConnection conn, InputStream inputstream) throws IOException {
			try {
				DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
				builderFactory.setNamespaceAware(true);
				builderFactory.setNamespaceAware(true);
				builderFactory.setIgnoringComments(false);
				builderFactory.setIgnoringElementContentWhitespace(false);
				builderFactory.setValidating(false);
				// Entity references are expanded, but the features below stop external entities
				// and external DTDs from being fetched. A parser that lacks one of these features
				// throws ParserConfigurationException, and the catch returns the fallback result.
				builderFactory.setExpandEntityReferences(true);
				// 外部エンティティと外部DTDを読み込まないようにします。
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

				DocumentBuilder builder = builderFactory.newDocumentBuilder();
				Document doc = builder.parse(inputstream);

				// The status is derived after a successful parse. For example, a 404 with a
				// well-formed XML body gives STATUS_ERROR together with the parsed document.
				int status = getStatus(conn.getResponseCode());
				return createResponseResult(status, getFormat(), doc);
			} catch (SAXException e) {
				// Any parse failure yields STATUS_UNKNOWN whatever the HTTP code was.
				return createUnknownResponseResult(getFormat(), conn);
			} catch (ParserConfigurationException e) {
				return createUnknownResponseResult(getFormat(), conn);
			} catch (IOException e) {
				return createUnknownResponseResult(getFormat(), conn);
			}
		}

	}

	private class JSONConverter extends ResponseConverter {

		public JSONConverter() {
			super(ResponseResult.FORMAT_JSON);
		}

		public ResponseResult convert(HttpURLConnection conn, InputStream inputstream) throws IOException {
			InputStreamReader isr = null;
			BufferedReader br = null;
			try {
				// The body is always decoded as UTF-8, whatever charset the Content-Type names.
				// readLine strips line terminators, so the lines are joined with no separator.
				isr = new InputStreamReader(inputstream, "UTF8");
				br = new BufferedReader(isr);

				String line = null;
				StringBuilder sb = new StringBuilder();
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				JSONObject json = new JSONObject(sb.toString());

				int status = getStatus(conn.getResponseCode());
				return createResponseResult(status, getFormat(), json);
			} catch (JSONException e) {
			} finally {
				// Closing the BufferedReader also closes the InputStreamReader and the caller's
				// stream, so the second close below has nothing left to release.
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
					}
				}
				if (isr != null) {
					try {
						isr.close();
					} catch (IOException e) {
					}
				}
			}

			// This is reached only after a JSONException. An IOException while reading is not
			// caught here and propagates to the caller once the finally block has run.
			return createUnknownResponseResult(getFormat(), conn);
		}
	}

	private class HTMLConverter extends ResponseConverter {

		public HTMLConverter() {
			super(ResponseResult.FORMAT_HTML);
		}

		/**
		 * HTML goes through the same XML parser, so a page that is not well-formed XML fails to
		 * parse and yields the STATUS_UNKNOWN fallback.
		 */
		public ResponseResult convert(HttpURLConnection conn, InputStream inputstream) throws IOException {
			try {
				DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
				builderFactory.setNamespaceAware(true);
				builderFactory.setIgnoringComments(false);
				builderFactory.setIgnoringElementContentWhitespace(false);
				builderFactory.setValidating(false);
				builderFactory.setExpandEntityReferences(true);
				// 外部エンティティと外部DTDを読み込まないようにします。
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

				DocumentBuilder builder = builderFactory.newDocumentBuilder();
				Document doc = builder.parse(inputstream);

				int status = getStatus(conn.getResponseCode());
				return createResponseResult(status, getFormat(), doc);
			} catch (SAXException | ParserConfigurationException | IOException e) {
				return createUnknownResponseResult(getFormat(), conn);
			}
		}
	}

	private class BinaryConverter extends ResponseConverter {

		public BinaryConverter() {
			super(ResponseResult.FORMAT_APPLICATION_OCTET_STREAM);
		}

		public ResponseResult convert(HttpURLConnection conn, InputStream inputstream) throws IOException {
			try {
				int nRead = -1;  
				byte[] data = new byte[8192];  

				// Content-Lengthが不明(-1)の場合は既定の初期サイズを使います。
				int length = conn.getContentLength();
				// The length only sizes the initial buffer, and the buffer grows as needed. For
				// example, Content-Length 100000 preallocates 100000 bytes, while -1 starts at 32.
				ByteArrayOutputStream buffer = new ByteArrayOutputStream( length >= 0 ? length : 32 );
				// The loop reads in 8192-byte chunks until end of stream and writes only the nRead
				// bytes filled on each pass.
				while( (nRead = inputstream.read( data )) != -1 ) {
					buffer.write( data , 0 , nRead );  
				}			

				int status = getStatus(conn.getResponseCode());
				return createResponseResult(status, getFormat(), buffer );
			} catch (IOException e) {
				return createUnknownResponseResult(getFormat(), conn);
			} 
		}
	}
	
	protected ResponseResult createResponseResult(int status, int format, Object response) {
		if( format == ResponseResult.FORMAT_APPLICATION_OCTET_STREAM ) {
			// The octet-stream format requires a ByteArrayOutputStream, and any other object
			// passed with that format throws ClassCastException.
			return new BinaryResponseResult( status , format , ByteArrayOutputStream.class.cast( response ) );
		} else {
			// Text is left null so that DefaultResponseResult.getText builds it lazily from the
			// parsed response.
			return new DefaultResponseResult( status , format , response , null );
		}
	}

	protected ResponseResult createUnknownResponseResult(int format, HttpURLConnection conn) throws IOException {
		// conn.getContent() is called twice: once for the response object and once for its string
		// form.
		return new DefaultResponseResult( ResponseResult.STATUS_UNKNOWN, format, conn.getContent(), conn.getContent().toString());
	}

	/**
	 * For example, 204 gives STATUS_OK, 302 gives STATUS_UNKNOWN, 404 gives STATUS_ERROR, and 503
	 * gives STATUS_SYSTEM_ERROR. A response code of -1 from getResponseCode, meaning no valid HTTP
	 * status, also gives STATUS_UNKNOWN.
	 */
	public static int getStatus( int cd ) {
		if ( 200 <= cd && cd < 300 ) {
			return ResponseResult.STATUS_OK;
		} else if ( 400 <= cd && cd < 500 ) {
			return ResponseResult.STATUS_ERROR;
		} else if ( 500 <= cd && cd < 600 ) {
			return ResponseResult.STATUS_SYSTEM_ERROR;
		} else {
			return ResponseResult.STATUS_UNKNOWN;
		}
	}

}
