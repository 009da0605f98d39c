/*
 * Builds HTML form payloads from name/value fields collected with addField and from optional file
 * attachments. The fields can be rendered as a URL-encoded query string, which is also reused as
 * an application/x-www-form-urlencoded POST body. They can also be rendered as
 * multipart/form-data, returned as body bytes together with the matching Content-Type header in a
 * PostFormData. characterEncoding is read when a payload is built, for URL encoding and for
 * multipart text, including the attachment part headers. Attachments are read into memory when
 * they are added, and only the attachments variant emits them.
 */
package com.pelvonia.asteria.httpclient;

import com.pelvonia.asteria.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;

public class FormHelper {
	private NameValuePairList fieldList;
	/**
	 * Charset name used for URL encoding and multipart byte conversion; setCharacterEncoding maps
	 * null back to UTF-8.
	 */
	private String characterEncoding;

	public FormHelper() {
		fieldList = new NameValuePairList();
		characterEncoding = "UTF-8";
	}

	public void addField(NameValuePair nvPair) {
		fieldList.addPair(nvPair);
	}

	/**
	 * Wraps URIUtil.encodeWithinQuery so that the library's URIException surfaces as this
	 * package's checked EncodingException.
	 */
	private String urlEncode(String data) throws EncodingException {
		try {
			return URIUtil.encodeWithinQuery(data, characterEncoding);
		} catch (URIException e) {
			throw new EncodingException();
		}
	}

	/**
	 * Joins fields in iteration order as name=value pairs separated by '&', encoding both sides.
	 * For example, fields a=1 and b=2 give a=1&b=2, and an empty field list gives an empty string.
	 */
	public String getFormDataForGet() throws EncodingException {
		StringBuilder buf = new StringBuilder();
		Iterator<NameValuePair> iter = fieldList.iterator();
		while (iter.hasNext()) {
			NameValuePair nvPair = iter.next();

			// A separator is written only when the buffer already holds a pair, so there is no
			// leading '&'.
			if (buf.length() > 0)
				buf.append('&');
			buf.append(urlEncode(nvPair.getName()));
			buf.append('=');
			buf.append(urlEncode(nvPair.getValue()));
		}
		return buf.toString();
	}

	public static class PostFormData {
		public HttpHeaders headers;
		public byte[] body;

		PostFormData(HttpHeaders headers, byte[] body) {
			this.body = body;
			this.headers = headers;
		}
	}

	public PostFormData getFormDataForSinglePartPost() throws EncodingException {
		HttpHeaders headers = new HttpHeaders();
		headers.addHeader(new HttpHeader("Content-Type", "application/x-www-form-urlencoded"));
		// The body is the same text as getFormDataForGet, converted with the platform default
		// charset rather than characterEncoding.
		return new PostFormData(headers, getFormDataForGet().getBytes());
	}

	public PostFormData getFormDataForMultipartPost() throws EncodingException {
		HttpHeaders headers = new HttpHeaders();
		// The header's boundary parameter equals BOUNDARY, so each delimiter line below is '--'
		// plus BOUNDARY, and the closing line adds a trailing '--'.
		headers.addHeader(new HttpHeader("Content-Type", "multipart/form-data; boundary=--NextFormField"));
		StringBuilder buf = new StringBuilder();
		Iterator<NameValuePair> iter = fieldList.iterator();
		while (iter.hasNext()) {
			NameValuePair nvPair = iter.next();
			buf.append("--" + BOUNDARY);
			buf.append(CRLF);
			buf.append("Content-Disposition: form-data; name=\"");
			buf.append(nvPair.getName());
			buf.append("\"");
			buf.append(CRLF);
			buf.append(CRLF);
			// Names and values are written as they are, without URL encoding; only the final byte
			// conversion applies characterEncoding.
			buf.append(nvPair.getValue());
			buf.append(CRLF);
		}
		buf.append("--" + BOUNDARY);
		buf.append("--");
		try {
			return new PostFormData(headers, buf.toString().getBytes(characterEncoding));
		} catch (UnsupportedEncodingException e) {
			throw new EncodingException(e.getMessage());
		}
	}

	/**
	 * Unlike the other builders, this one makes a fresh random UUID boundary on each call and
	 * places every added attachment after the plain fields.
	 */
	public PostFormData getFormDataForMultipartPostWithAttachments() throws EncodingException {
		String boundaryString = createBoundaryString();
		HttpHeaders headers = new HttpHeaders();
		headers.addHeader(new HttpHeader("Content-Type", "multipart/form-data; boundary=" + boundaryString));
		try {
			StringBuilder buf = new StringBuilder();
			Iterator<NameValuePair> iter = fieldList.iterator();
			while (iter.hasNext()) {
				NameValuePair nvPair = iter.next();
				buf.append("--" + boundaryString);
				buf.append(CRLF);
				buf.append("Content-Disposition: form-data; name=\"");
				buf.append(nvPair.getName());
				buf.append("\"");
				buf.append(CRLF);
				buf.append(CRLF);
				buf.append(nvPair.getValue());
				buf.append(CRLF);
			}
			byte[] paramData = buf.toString().getBytes(characterEncoding);
			// バイト数を計算
			int size = paramData.length;
			// Each attachment is rendered to bytes once and kept, so its length can be added to
			// size before the final array is allocated.
			List<byte[]> attachmentsData = new ArrayList<byte[]>();
			for (FilePart part : _attachments) {
				byte[] partData = part.getPartData("--" + boundaryString);
				size += partData.length;
				attachmentsData.add(partData);
			}
			// The buffer is reused for the closing delimiter, which here ends with CRLF.
			buf.setLength(0);
			buf.append("--" + boundaryString + "--");
			buf.append(CRLF);
			byte[] tailData = buf.toString().getBytes(characterEncoding);
			size += tailData.length;
			// size is exactly the field bytes plus all part bytes plus the closing bytes, so the
			// puts below fill the wrapped array completely and array() returns it whole.
			byte[] allByteArray = new byte[size];
			ByteBuffer allbuff = ByteBuffer.wrap(allByteArray);
			allbuff.put(paramData);
			for (byte[] data : attachmentsData)
				allbuff.put(data);
			allbuff.put(tailData);

			return new PostFormData(headers, allbuff.array());
		} catch (UnsupportedEncodingException e) {
			throw new EncodingException(e.getMessage());
		}
	}


	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding) {
		this.characterEncoding = (characterEncoding != null) ? characterEncoding : DEFAULT_CHARACTER_ENCODING;
	}

	/**
	 * Reads the whole file now, so later changes to the file are not seen; if the read throws
	 * IOException, nothing is added.
	 */
	public void addAttachment(String name, String fileName, File file) throws IOException {
		String contentType = getContentType(file);
		byte[] fileData = Files.readAllBytes(file.toPath());
		// Falls back to the file's own name when StringUtil.isEmpty accepts fileName.
		FilePart part = new FilePart(name, StringUtil.isEmpty(fileName) ? file.getName() : fileName, contentType, fileData);
		_attachments.add(part);
	}


	private String createBoundaryString() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Attachments in the order they were added; only getFormDataForMultipartPostWithAttachments
	 * reads them.
	 */
	private List<FilePart> _attachments = new ArrayList<FilePart>();
	private static final String BOUNDARY = "--NextFormField";
	private static final String CRLF = "\r\n";
	private static final String DEFAULT_CHARACTER_ENCODING = "UTF-8";

	/**
	 * Non-static inner class, so getPartData encodes its text with the enclosing helper's current
	 * characterEncoding while the file bytes go in unchanged.
	 */
	private class FilePart {
		private String _name;
		private String _fileName;
		private String _contentType;
		private byte[] _data;

		FilePart(String name, String fileName, String contentType, byte[] data) {
			_name = name;
			_fileName = fileName;
			_contentType = contentType;
			_data = data;
		}

		/**
		 * Emits the boundary, CRLF, a Content-Disposition line with name and filename,
		 * Content-Type, a blank line, the raw data and a final CRLF; the caller passes the
		 * boundary already prefixed with '--'.
		 */
		byte[] getPartData(String boundary) throws UnsupportedEncodingException {
			StringBuilder buf = new StringBuilder();
			buf.append(boundary);
			buf.append(CRLF);
			buf.append("Content-Disposition: form-data; name=\"");
			buf.append(_name);
			buf.append("\"; filename=\"");
			buf.append(_fileName);
			buf.append("\"");
			buf.append(CRLF);
			buf.append("Content-Type: ");
			buf.append(_contentType);
			buf.append(CRLF);
			buf.append(CRLF);
			byte[] bufHead = buf.toString().getBytes(characterEncoding);
			buf.setLength(0);
			buf.append(CRLF);
			byte[] bufTail = buf.toString().getBytes(characterEncoding);
			byte[] allByteArray = new byte[bufHead.length + _data.length + bufTail.length];
			ByteBuffer allbuf = ByteBuffer.wrap(allByteArray);
			allbuf.put(bufHead);
			allbuf.put(_data);
			allbuf.put(bufTail);
			return allbuf.array();
		}
	}


	private static final String CONTENT_TYPE_DEFAULT = "application/octet-stream";

	/**
	 * Returns the type that Files.probeContentType detects, or application/octet-stream when
	 * probing gives null or throws IOException.
	 */
	public static String getContentType(File file) {
		try {
			String contentType = Files.probeContentType(file.toPath());
			if (contentType != null)
				return contentType;
		} catch (IOException e) {}

		return CONTENT_TYPE_DEFAULT;
	}
}
