package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.net.NetIOException;
import com.pelvonia.asteria.net.util.CollectionEnumerator;
import com.pelvonia.asteria.net.util.RequestUtil;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;

/**
 * javax.servlet.ServletRequest 정보클래스.
 */
public abstract class Request implements ServletRequest
{
	////////////////////////////////////////
	// properties

	/** Attribute */
	protected Map<String, Object> _attribute = new HashMap<String, Object>();
	/** Parameter */
	protected List<ParameterNameValue> _parameters = null;
	/** Parameter Mutex */
	protected Object _parameters_mutex = new Object();
	/** Client Socket */
	protected Socket _socket = null;
	/** HttpContext */
	protected HttpContext _context = null;
	/** Parameter Encoding */
	protected String _characterEncoding = null; 
	/** Content-Length */ 
	protected long _contentLength = -1L;
	/** Content-Type */
	protected String _contentType = null; 
	/** HttpResponse */
	protected HttpResponse _response = null;
	/** Protocol */
	protected String _protocol = null;
	/** Scheme */
	protected String _scheme = null;
	/** Secure */
	protected boolean _bsecure = false;
	/** HTTP Request Line */
	protected HttpRequestLine _requestLine = null;
	/** HTTP Headers */
	protected HttpHeaders _headers = null;

	/** Server Name */
	protected String _serverName = "localhost";
	/** Server Port */
	protected int _serverPort = 0;
	/** Remote Address */
	protected String _remoteAddr = null;
	/** Remote Host */
	protected String _remoteHost = null;

	/** BufferedReader */
	protected BufferedReader _reader = null; 
	/** ServletInputStream */
	protected ServletInputStream _stream = null;
	/** InputStream */
	protected InputStream _input = null;
	/** Authorization */
	protected String _authorization = null;

	/** Dump OutputStream */
	protected OutputStream _dumpstream = null;
	/** Dump 파일명 날짜 형식 */
	protected static SimpleDateFormat _dumpformat = new SimpleDateFormat("yyyyMMddHHmmssSSS");


	////////////////////////////////////////
	// public methods

	/**
	 * InputStream 을 생성한다.
	 *
	 * @return javax.servlet.ServletInputStream 개체.
	 */
	protected ServletInputStream createInputStream() throws IOException
	{
		// RequestStream takes the content length and the stream set by setStream when it is built,
		// so both must be set before the first getInputStream or getReader call.
		return new RequestStream(this);
	}

	/**
	 * 요청 처리후 정리 기능.
	 */
	void finishRequest()
		throws IOException
	{
		// Closing the reader also closes the stream it wraps, so only one of the two is closed.
		try
		{
			if(_reader != null)
			{
				_reader.close();
			}
			else if(_stream != null)
			{
				_stream.close();
			}
		}
		catch(IOException ioex)
		{
			// RequestStream throws NetIOException when closed a second time, which happens when
			// doGetBodyBuffer has already closed it. That case is ignored here, and any other
			// IOException is passed on.
			if(ioex instanceof NetIOException);
			else throw ioex;
		}
	}

	/**
	 * 입력 스트림을 설정.
	 *
	 * @param input 파라미터 정보.
	 */
	void setStream(InputStream input)
	{
		_input = input;
	}

	/**
	 * 입력 스트림을 반환.
	 *
	 * @return 입력스트림.
	 */
	InputStream getStream()
	{
		return _input;
	}

	/**
	 * 요청 내용을 파일로 기록하는 모니터링 기능을 설정한다.
	 *
	 * @param dir 파일이 생성될 디렉토리.
	 * @return 생성된 파일명의 기본 경로.
	 */
	String setDumpMode(String dir)
	{
		String filenamebase = null;
		int i = 0;
		// SimpleDateFormat keeps state while it formats and this instance is static, so formatting
		// is serialized across requests.
		synchronized(_dumpformat)
		{
			String datestr = _dumpformat.format(new Date());
			filenamebase = dir + File.separator + datestr;
		}
		// Tries suffixes 0, 1, 2, ... until no file of that name exists. If base0.request and
		// base1.request exist, it writes base2.request.
		while(true)
		{
			File file = new File(filenamebase + Integer.toString(i) + ".request");
			if(file.exists());
			else
			{
				try
				{
					// If opening fails, _dumpstream stays as it was, and the dump methods write
					// nothing while it is null.
					_dumpstream = new FileOutputStream(file);
				}
				catch(Exception ex)
				{
				}
				break;
			}
			i++;
		}

		// Returns the base path only, without the numeric suffix or the .request extension.
		return filenamebase;
	}

	/**
	 * 모니터링 기능을 클로즈한다.
	 */
	void closeDumpMode()
	{
		if(_dumpstream != null)
		{
			try
			{
				_dumpstream.close();
			}
			catch(IOException ioex)
			{
			}
		}
	}

	/**
	 * 정보를 모니터링 스트림에 출력
	 */
	void dump(byte[] b)
	{
		if(_dumpstream != null)
		{
			if(b != null && b.length > 0)
			{
				try
				{
					_dumpstream.write(b);
					_dumpstream.flush();
				}
				catch(Exception ex)
				{
				}
			}
		}
	}

	/**
	 * 정보를 모니터링 스트림에 출력
	 */
	void dump(byte[] b, int off, int len)
	{
		if(_dumpstream != null)
		{
			if(b != null && len > 0)
			{
				try
				{
					_dumpstream.write(b, off, len);
					_dumpstream.flush();
				}
				catch(Exception ex)
				{
				}
			}
		}
	}

	/**
	 * 정보를 모니터링 스트림에 출력
	 */
	void dump(int b)
	{
		if(_dumpstream != null)
		{
			try
			{
				_dumpstream.write(b);
				_dumpstream.flush();
			}
			catch(Exception ex)
			{
			}
		}
	}

	/**
	 * HttpContext 정보를 설정.
	 *
	 * @param context 파라미터 정보.
	 */
	void setContext(HttpContext context)
	{
		_context = context;
	}

	/**
	 * HttpContext 정보를 반환.
	 *
	 * @return HttpContext 정보.
	 */
	HttpContext getContext()
	{
		return _context;
	}

	/**
	 * 프로토콜 정보를 설정.
	 *
	 * @param protocol 파라미터 정보.
	 */
	void setProtocol(String protocol)
	{
		_protocol = protocol;
	}

	/**
	 * 스킴정보를 설정.
	 *
	 * @param scheme 파라미터 정보.
	 */
	void setScheme(String scheme)
	{
		_scheme = scheme;
	}

	/**
	 * security 정보를 설정.
	 *
	 * @param bsecure 파라미터 정보.
	 */
	void setSecure(boolean bsecure)
	{
		_bsecure = bsecure;
	}

	/**
	 * 요청 요구정보를 설정.
	 *
	 * @param requestLine 파라미터 정보.
	 */
	void setHttpRequestLine(HttpRequestLine requestLine)
	{
		_requestLine = requestLine;
	}

	/**
	 * 요청 요구정보를 반환.
	 *
	 * @return 요청 요구정보.
	 */
	public HttpRequestLine getHttpRequestLine()
	{
		return _requestLine;
	}

	/**
	 * 요청 헤더 정보를 설정.
	 *
	 * @param headers 파라미터 정보.
	 */
	void setHttpHeaders(HttpHeaders headers)
	{
		_headers = headers;
	}

	/**
	 * 요청 헤더 정보를 반환.
	 *
	 * @return 요청 헤더 정보.
	 */
	public HttpHeaders getHttpHeaders()
	{
		return _headers;
	}

	/**
	 * 응답정보를 반환.
	 *
	 * @return HttpResponse 정보.
	 */
	HttpResponse getReponse()
	{
		return _response;
	}

	/**
	 * 응답정보를 설정.
	 *
	 * @param response 파라미터 정보.
	 */
	void setResponse(HttpResponse response)
	{
		_response = response;
	}

	/**
	 * Content-Length 정보를 설정.
	 *
	 * @param length 파라미터 정보.
	 */
	void setContentLength(long length)
	{
		_contentLength = length;
	}

	/**
	 * Content-Type 정보를 설정.
	 *
	 * @param type 파라미터 정보.
	 */
	void setContentType(String type)
	{
		_contentType = type;
		// The encoding is replaced only when the type has parameters. A bare type such as
		// "text/plain" keeps any encoding set earlier, and null clears it.
		if(type != null)
		{
			if(type.indexOf(';') >= 0)
			{
				_characterEncoding = RequestUtil.parseCharacterEncoding(type);
			}
		}
		else
		{
			_characterEncoding = null;
		}
	}

	/**
	 * 서버명을 설정.
	 *
	 * @param serverName 파라미터 정보.
	 */
	void setServerName(String serverName)
	{
		_serverName = serverName;
	}

	/**
	 * 서버 포트를 설정.
	 *
	 * @param port 파라미터 정보.
	 */
	void setServerPort(int port)
	{
		_serverPort = port;
	}

	/**
	 * 원격지 IP를 설정.
	 *
	 * @param remoteAddr 파라미터 정보.
	 */
	void setRemoteAddr(String remoteAddr)
	{
		_remoteAddr = remoteAddr;
	}

	/**
	 * 원격지 호스트명을 설정.
	 *
	 * @param remoteHost 파라미터 정보.
	 */
	void setRemoteHost(String remoteHost)
	{
		_remoteHost = remoteHost;
	}

	/**
	 * 클라이언트 소켓을 설정.
	 *
	 * @param socket 파라미터 정보.
	 */
	void setSocket(Socket socket)
	{
		_socket = socket;
	}

	/**
	 * 클라이언트 소켓을 반환.
	 *
	 * @return 클라이언트소켓.
	 */
	Socket getSocket()
	{
		return _socket;
	}

	/**
	 * 요청 파라미터를 파싱한다.
	 * @see parseParametersURLEncoded
	 * @see parseParametersFormData
	 */
	protected abstract void parseParameters();

	/**
	 * 요청 파라미터를 파싱한다.(application/x-www-form-urlencoded)
	 */
	protected abstract void parseParametersURLEncoded(byte[] data);

	/**
	 * 요청 파라미터를 파싱한다.(application/x-www-form-urlencoded)
	 */
	protected abstract void parseParametersURLEncoded(String data);

	/**
	 * 요청 파라미터를 파싱한다.(multipart/form-data)
	 */
	protected abstract void parseParametersFormData(byte[] data);

	///////////////////////////////////////////////////////////////////////////
	//	javax.servlet.ServletRequest 명세.
	///////////////////////////////////////////////////////////////////////////

	/**
	 * 지정된 인코딩으로 파라미터 값을 반환.
	 * @see javax.servlet.ServletRequest#getParameter
	 */
	public String getParameter(String name, String enc)
	{
		return getParameter(name, enc, 0);
	}

	/**
	 * 지정된 인코딩과 인덱스로 파라미터 값을 반환.
	 */
	public String getParameter(String name, String enc, int index)
	{
		// Runs before every lookup, and _parameters must not be null once it returns.
		parseParameters();

		// Encoding precedence is the argument, then the request encoding, then ISO-8859-1. Names
		// and values are stored as bytes and decoded on each call, so the same parameter can be
		// read in different encodings.
		if(enc == null) enc = _characterEncoding;
		if(enc == null) enc = "iso-8859-1";
		Iterator<ParameterNameValue> it = _parameters.iterator();
		while(it.hasNext())
		{
			ParameterNameValue p = it.next();
			// The first entry whose decoded name matches wins. An index past its value count
			// throws ArrayIndexOutOfBoundsException.
			if(p.equalsName(name, enc))
			{
				return p.getValue(index, enc);
			}
		}
		return(null);
	}

	/**
	 * 지정된 인코딩으로 파라미터 값 목록을 반환.
	 * @see javax.servlet.ServletRequest#getParameterValues
	 */
	public String[] getParameterValues(String name, String enc)
	{
		parseParameters();

		if(enc == null) enc = _characterEncoding;
		if(enc == null) enc = "iso-8859-1";
		Iterator<ParameterNameValue> it = _parameters.iterator();
		while(it.hasNext())
		{
			ParameterNameValue p = it.next();
			if(p.equalsName(name, enc))
			{
				int count = p.getValueCount();
				String[] results = new String[count];
				for(int i = 0; i < count; i++)
				{
					results[i] = p.getValue(i, enc);
				}
				return(results);
			}
		}
		return null;
	}

	/**
	 * 지정된 인코딩으로 파라미터 맵을 반환.
	 * @see javax.servlet.ServletRequest#getParameterMap
	 */
	public Map<String, String[]> getParameterMap(String enc)
	{
		parseParameters();

		if(enc == null) enc = _characterEncoding;
		if(enc == null) enc = "iso-8859-1";
		// Capacity equals the entry count and the load factor is 1.0, so the map never rehashes
		// while it is filled.
		Map<String, String[]> result = new HashMap<String, String[]>(_parameters.size(), 1.0f);
		Iterator<ParameterNameValue> it = _parameters.iterator();
		while(it.hasNext())
		{
			ParameterNameValue p = it.next();
			String name = p.getName(enc);
			// Empty names are skipped, including names decoded under an unsupported encoding,
			// which come back as "". Later entries with the same decoded name replace earlier
			// ones.
			if(name != null && name.length() > 0)
			{
				String[] values = new String[p.getValueCount()];
				for(int i = 0; i < values.length; i++)
				{
					values[i] = p.getValue(i, enc);
				}
				result.put(name, values);
			}
		}
		return result;
	}

	/**
	 * 지정된 인코딩으로 파라미터명 목록을 반환.
	 * @see javax.servlet.ServletRequest#getParameterNames
	 */
	public Enumeration<String> getParameterNames(String enc)
	{
		parseParameters();

		if(enc == null) enc = _characterEncoding;
		if(enc == null) enc = "iso-8859-1";
		List<String> list = new LinkedList<String>();
		Iterator<ParameterNameValue> it = _parameters.iterator();
		while(it.hasNext())
		{
			ParameterNameValue p = it.next();
			String name = p.getName(enc);
			if(name != null && name.length() > 0)
			{
				list.add(name);
			}
		}
		return new CollectionEnumerator<String>(list);
	}

	/**
	 * Content-Type 을 반환.
	 */
	public String getContentTypeType()
	{
		if(_contentType == null)
		{
			return(null);
		}
		// Drops parameters and whitespace: "text/html; charset=UTF-8" gives "text/html".
		int sindex = _contentType.indexOf(';');
		if(sindex >= 0)
		{
			return(_contentType.substring(0, sindex).trim());
		}
		else
		{
			return(_contentType.trim());
		}
	}

	/**
	 * Media-Type 을 반환.
	 */
	public String getContentMediaType()
	{
		String contentType = getContentTypeType();
		if(contentType == null)
		{
			return(null);
		}
		// "text/html" gives "text". A type without '/' is returned whole.
		int sindex = contentType.indexOf('/');
		if(sindex >= 0)
		{
			return(contentType.substring(0, sindex));
		}
		return(contentType);
	}

	/**
	 * Sub Type 을 반환.
	 */
	public String getContentSubType()
	{
		String contentType = getContentTypeType();
		if(contentType == null)
		{
			return(null);
		}
		// "text/html" gives "html". A type without '/' is returned whole, as in
		// getContentMediaType.
		int sindex = contentType.indexOf('/');
		if(sindex >= 0)
		{
			return(contentType.substring(sindex + 1));
		}
		return(contentType);
	}

	/**
	 * Authorization 헤더를 반환.
	 *
	 * @return 헤더.
	 */
	String getAuthorization()
	{
		return(_authorization);
	}

	/**
	 * Authorization 헤더를 설정.
	 *
	 * @param authorization Authorization 값.
	 */
	void setAuthorization(String authorization)
	{
		_authorization = authorization;
	}

	/**
	 * HTTP Request Body 의 바이트 배열을 반환.
	 *
	 * @return Body 정보.
	 * @exception IOException 입력 스트림에서 오류 발생
	 */
	public byte[] getBodyBuffer()
		throws IOException
	{
		return getBodyBuffer(true);
	}

	/**
	 * HTTP Request Body 의 바이트 배열을 반환.
	 *
	 * @param bparse 데이터에 따라 파라미터를 파싱할 것인지를 결정. payload에 따라서만 처리
	 * @return Body 정보.
	 * @exception IOException 입력 스트림에서 오류 발생
	 */
	public byte[] getBodyBuffer(boolean bparse)
		throws IOException
	{
		if(bparse)
		{
			// The body stream can be consumed only once. A second body read finds the stream
			// closed and fails with NetIOException.
			byte[] body = doGetBodyBuffer();
			String contentType = getContentTypeType();
			if(contentType != null)
			{
				if(contentType.equals("application/x-www-form-urlencoded"))
				{
					parseParametersURLEncoded(body);
				}
				else if(contentType.equals("multipart/form-data"))
				{
					// The form-data parser is given the header bytes followed by the body, the
					// same layout doGetHeadersBodyBuffer returns.
					byte[] headers = doGetHeadersBuffer();
					byte[] buffer = new byte[headers.length + body.length];
					System.arraycopy(headers, 0, buffer, 0, headers.length);
					System.arraycopy(body, 0, buffer, headers.length, body.length);
					parseParametersFormData(buffer);
				}
			}
			return body;
		}
		else
		{
			return doGetBodyBuffer();
		}
	}

	/**
	 * HTTP Request Headers 바이트 배열을 반환.
	 *
	 * @return Headers 정보.
	 */
	public byte[] getHeadersBuffer()
	{
		return doGetHeadersBuffer();
	}

	/**
	 * HTTP Request Line 의 바이트 배열을 반환.
	 *
	 * @return Request Line 정보.
	 */
	public byte[] getRequestLineBuffer()
	{
		int length = _requestLine.getLength();
		byte[] result = new byte[length];
		if(length > 0)
		{
			System.arraycopy(_requestLine.getBuffer(), 0, result, 0, length);
		}
		return result;
	}

	/**
	 * HTTP Request Headers/Body 의 바이트 배열을 반환.
	 *
	 * @return Headers/Body 정보.
	 * @exception IOException 입력 스트림에서 오류 발생
	 */
	public byte[] getHeadersBodyBuffer()
		throws IOException
	{
		return getHeadersBodyBuffer(true);
	}

	/**
	 * HTTP Request Headers/Body 의 바이트 배열을 반환.
	 *
	 * @param bparse 데이터에 따라 파라미터를 파싱할 것인지를 결정. payload에 따라서만 처리
	 * @return Headers/Body 정보.
	 * @exception IOException 입력 스트림에서 오류 발생
	 */
	public byte[] getHeadersBodyBuffer(boolean bparse)
		throws IOException
	{
		byte[] result = null;
		if(bparse)
		{
			String contentType = getContentTypeType();
			if(contentType != null)
			{
				if(contentType.equals("application/x-www-form-urlencoded"))
				{
					// The body is read before the headers are copied, so any IOException from the
					// body read happens before the result array is built.
					byte[] body = doGetBodyBuffer();
					parseParametersURLEncoded(body);

					byte[] headers = doGetHeadersBuffer();
					result = new byte[headers.length + body.length];
					System.arraycopy(headers, 0, result, 0, headers.length);
					System.arraycopy(body, 0, result, headers.length, body.length);
					return result;
				}
				else if(contentType.equals("multipart/form-data"))
				{
					// The combined buffer is built first and the same array is handed to the
					// parser and returned.
					result = doGetHeadersBodyBuffer();
					parseParametersFormData(result);
					return result;
				}
			}
		}
		return doGetHeadersBodyBuffer();
	}

	/**
	 * HTTP Headers 바이트 배열을 반환.
	 *
	 * @return Headers 정보.
	 */
	protected byte[] doGetHeadersBuffer()
	{
		int length = _headers.getLength();
		byte[] result = new byte[length];
		if(length > 0)
		{
			System.arraycopy(_headers.getBuffer(), 0, result, 0, length);
		}
		return(result);
	}

	/**
	 * HTTP Headers/Body 바이트 배열을 반환.
	 *
	 * @return Headers 정보+Body.
	 * @exception IOException 입력 스트림에서 오류 발생
	 */
	protected byte[] doGetHeadersBodyBuffer()
		throws IOException
	{
		if(isChunked())
		{
			byte[] body = doGetBodyBuffer();
			byte[] header = doGetHeadersBuffer();
			if(body.length == 0)
			{
				return header;
			}
			byte[] result = new byte[header.length + body.length];
			System.arraycopy(header, 0, result, 0, header.length);
			System.arraycopy(body, 0, result, header.length, body.length);

			return result;
		}
		else
		{
			// 데이터 길이 체크
			checkContentLength();

			// checkContentLength has already limited the length to getBodyMaxSize, so the int cast
			// cannot overflow. Zero or a negative length means there is no body.
			int contentlength = (_contentLength <= 0L ? 0 : (int)_contentLength);
			int headerslength = _headers.getLength();
			byte[] result = new byte[headerslength + contentlength];
			int pos = 0;
			if(headerslength > 0)
			{
				System.arraycopy(_headers.getBuffer(), 0, result, pos, headerslength);
				pos += headerslength;
			}
			if(contentlength > 0)
			{
				doGetBodyBuffer(result, pos);
			}

			return result;
		}
	}

	/**
	 * HTTP Body 바이트 배열을 반환.
	 *
	 * @return Body.
	 * @exception IOException 입력 스트림에서 오류 발생
	 */
	protected byte[] doGetBodyBuffer()
		throws IOException
	{
		if(isChunked())
		{
			// chunked 일 경우 버퍼에 모두 받고 나서 byte 배열로 반환한다.
			ServletInputStream stream = getInputStream();
			// For chunked bodies the length is unknown. The buffer starts at 4096 bytes and
			// doubles, capped at getBodyMaxSize. With a cap of 10000 it grows 4096, 8192, 10000.
			byte[] buffer = new byte[0x1000];
			int readedsize = 0;
			while(true)
			{
				if(readedsize < buffer.length);
				else
				{
					// The limit is checked only when the buffer is full and before the read that
					// would report end of stream. A body that exactly fills the capped buffer is
					// therefore rejected as well.
					if(buffer.length < _context.getBodyMaxSize());
					else
					{
						if(_context != null)
						{
							HttpLogger logger = _context.getLogger();
							if(logger != null)
							{
								String strLength = Integer.toString(readedsize);
								// Logs under 1005 and uses the logger's formatted text as the
								// message when it is non-empty, otherwise the fixed text below.
								logger.error((HttpRequest)this, 1005, strLength);
								String message = logger.getFormatString(1005, strLength);
								if(message != null && message.length() > 0)
								{
									throw new IOException(message);
								}
							}
						}
						throw new IOException("Body Too Large");
					}

					// 2배씩 증가
					int newsize = (buffer.length * 2 > _context.getBodyMaxSize()
						? _context.getBodyMaxSize() : buffer.length * 2);
					byte[] newbuffer = new byte[newsize];
					System.arraycopy(buffer, 0, newbuffer, 0, buffer.length);
					buffer = newbuffer;
				}

				int readsize = stream.read(buffer, readedsize, buffer.length - readedsize);
				if(readsize < 0)
				{
					break;
				}
				readedsize += readsize;
			}

			if(buffer.length == readedsize)
			{
				return buffer;
			}
			byte[] result = new byte[readedsize];
			System.arraycopy(buffer, 0, result, 0, readedsize);
			return result;
		}
		else
		{
			// body가 없을 경우
			if(_contentLength <= 0L)
			{
				return(new byte[0]);
			}

			// 데이터 길이 체크
			checkContentLength();

			byte[] buffer = new byte[(int)_contentLength];
			doGetBodyBuffer(buffer, 0);
			return(buffer);
		}
	}

	/**
	 * HTTP Body 를 지정된 버퍼의 위치부터 읽어들인다.
	 *
	 * @param buffer 저장할 버퍼.
	 * @param pos 저장 시작 위치.
	 * @exception IOException 입력 스트림에서 오류 발생
	 */
	protected void doGetBodyBuffer(byte[] buffer, int pos)
		throws IOException
	{
		if(_contentLength > 0L)
		{
			long max = _contentLength;
			long len = 0;
			int next = 0;
			ServletInputStream stream = getInputStream();
			// Fills buffer[pos .. pos+length) and stops early only at end of stream. The caller
			// must provide room for _contentLength bytes after pos.
			while(len < max && (next = stream.read(buffer, (int)(pos + len),
				(int)(max - len))) >= 0)
			{
				len += next;
			}
			// After close, any later read or close on this stream throws NetIOException.
			stream.close();
			// A body shorter than Content-Length fails with both sizes in the message, after the
			// stream has been closed.
			if(len < max)
			{
				throw new EOFException("Body Too Small"
					+ " : Content-Length=" + _contentLength
					+ " : Actual body length=" + len);
			}
		}
	}

	/**
	 * 요청 길이를 체크한다.
	 *
	 * @exception IOException 데이터 길이가 지나치게 큼.
	 */
	protected void checkContentLength()
		throws IOException
	{
		// Only positive lengths are checked, and zero or unknown lengths pass.
		if(_contentLength > 0L)
		{
			if(_contentLength > _context.getBodyMaxSize())
			{
				if(_context != null)
				{
					HttpLogger logger = _context.getLogger();
					if(logger != null)
					{
						String strLength = Long.toString(_contentLength);
						logger.error((HttpRequest)this, 1005, strLength);
						String message = logger.getFormatString(1005, strLength);
						if(message != null && message.length() > 0)
						{
							throw new IOException(message);
						}
					}
				}
				throw new IOException("Body Too Large"
					+ " : Content-Length=" + _contentLength);
			}
		}
	}

	/**
	 * Chunked 인지 여부.
	 *
	 * @return Chunked 이면 true.
	 */
	protected boolean isChunked()
	{
		if(_headers != null)
		{
			String transferEncoding = _headers.getHeader("Transfer-Encoding");
			// Substring match, so "gzip, chunked" counts as chunked. The comparison is
			// case-sensitive.
			return(transferEncoding != null && transferEncoding.indexOf("chunked") >= 0);
		}
		return(false);
	}

	/**
	 * 헤더 'Content-Length' 값을 long 형태로 반환.
	 */
	public long getLongContentLength()
	{
		return(_contentLength);
	}

	/**
	 * 속성값 반환.
	 * @see javax.servlet.ServletRequest#getAttribute
	 */
	public Object getAttribute(String name)
	{
		synchronized(_attribute)
		{
			return(_attribute.get(name));
		}
	}

	/**
	 * 대응되는 인터페이스 참조.
	 * @see javax.servlet.ServletRequest#getAttributeNames
	 */
	public Enumeration<String> getAttributeNames()
	{
		synchronized(_attribute)
		{
			return(new CollectionEnumerator<String>(_attribute.keySet()));
		}
	}

	/**
	 * 대응되는 인터페이스 참조.
	 * @see javax.servlet.ServletRequest#getCharacterEncoding
	 */
	public String getCharacterEncoding()
	{
		return(_characterEncoding);
	}

	/**
	 * 대응되는 인터페이스 참조.
	 * @see javax.servlet.ServletRequest#getContentLength
	 */
	public int getContentLength()
	{
		return((int)_contentLength);
	}

	/**
	 * 대응되는 인터페이스 참조.
	 * @see javax.servlet.ServletRequest#getContentType
	 */
	public String getContentType()
	{
		return(_contentType);
	}

	/**
	 * 대응되는 인터페이스 참조.
	 * @see javax.servlet.ServletRequest#getInputStream
	 */
	public ServletInputStream getInputStream()
		throws IOException
	{
		// getReader calls this before it sets _reader, so the check only refuses calls made after
		// a reader exists.
		if(_reader != null)
		{
			throw new IllegalStateException("getReader() has already been called for this request");
		}
		if(_stream == null)
		{
			_stream = createInputStream();
		}
		return(_stream);
	}

	/**
	 * 대응되는 인터페이스 참조.
	 * @see javax.servlet.ServletRequest#getLocale
	 */
	public Locale getLocale()
	{
		return null;
	}

	/**
	 * 대응되는 인터페이스 참조.
	 * @see javax.servlet.ServletRequest#getLocales
	 */
	public Enumeration<?> getLocales()
	{
		return null;
	}

	/**
	 * 대응되는 인터페이스 참조.
	 * @see javax.servlet.ServletRequest#getParameter
	 */
	public String getParameter(String name)
	{
		return(getParameter(name, null, 0));
	}

	/**
	 * 대응되는 인터페이스 참조.
	 * @see javax.servlet.ServletRequest#getParameterMap
	 */
	public Map<String, String[]> getParameterMap()
	{
		return getParameterMap(null);
	}

	/**
	 * 대응되는 인터페이스 참조.
	 * @see javax.servlet.ServletRequest#getParameterNames
	 */
	public Enumeration<String> getParameterNames()
	{
		return getParameterNames(null);
	}

	/**
	 * 대응되는 인터페이스 참조.
	 * @see javax.servlet.ServletRequest#getParameterValues
	 */
	public String[] getParameterValues(String name)
	{
		return getParameterValues(name, null);
	}

	/**
	 * 대응되는 인터페이스 참조.
	 * @see javax.servlet.ServletRequest#getProtocol
	 */
	@Override
	public String getProtocol()
	{
		return(_protocol);
	}

	/**
	 * 대응되는 인터페이스 참조.
	 * @see javax.servlet.ServletRequest#getReader
	 */
	public BufferedReader getReader()
		throws IOException
	{
		if(_reader == null)
		{
			String encoding = _characterEncoding;
			if(encoding == null) encoding = "iso-8859-1";
			// An unsupported encoding name makes InputStreamReader throw
			// UnsupportedEncodingException here, and _reader stays null.
			_reader = new BufferedReader(new InputStreamReader(getInputStream(), encoding));
		}
		return(_reader);
	}

	/**
	 * 대응되는 인터페이스 참조. 지원하지 않는 기능.
	 * @see javax.servlet.ServletRequest#getRealPath
	 */
	@Deprecated
	public String getRealPath(String path)
	{
		return null;
	}

	/**
	 * 대응되는 인터페이스 참조.
	 * @see javax.servlet.ServletRequest#getRemoteAddr
	 */
	public String getRemoteAddr()
	{
		return(_remoteAddr);
	}

	/**
	 * 대응되는 인터페이스 참조.
	 * @see javax.servlet.ServletRequest#getRemoteHost
	 */
	public String getRemoteHost()
	{
		return(_remoteHost);
	}

	/**
	 * 대응되는 인터페이스 참조. 지원하지 않는 기능.
	 * @see javax.servlet.ServletRequest#getRequestDispatcher
	 */
	public RequestDispatcher getRequestDispatcher(String path)
	{
		return null;
	}

	/**
	 * 대응되는 인터페이스 참조.
	 * @see javax.servlet.ServletRequest#getScheme
	 */
	public String getScheme()
	{
		return(_scheme);
	}

	/**
	 * 대응되는 인터페이스 참조.
	 * @see javax.servlet.ServletRequest#getServerName
	 */
	public String getServerName()
	{
		return(_serverName);
	}

	/**
	 * 대응되는 인터페이스 참조.
	 * @see javax.servlet.ServletRequest#getServerPort
	 */
	public int getServerPort()
	{
		return(_serverPort);
	}

	/**
	 * 대응되는 인터페이스 참조.
	 * @see javax.servlet.ServletRequest#isSecure
	 */
	public boolean isSecure()
	{
		return(_bsecure);
	}

	/**
	 * 대응되는 인터페이스 참조.
	 * @see javax.servlet.ServletRequest#removeAttribute
	 */
	public void removeAttribute(String name)
	{
		synchronized(_attribute)
		{
			_attribute.remove(name);
		}
	}

	/**
	 * 대응되는 인터페이스 참조.
	 * @see javax.servlet.ServletRequest#setAttribute
	 */
	public void setAttribute(String name, Object o)
	{
		if(name == null)
		{
			// A null value means removal, so setAttribute(name, null) never stores null.
			throw new IllegalArgumentException();
		}
		if(o == null)
		{
			removeAttribute(name);
			return;
		}

		synchronized(_attribute)
		{
			_attribute.put(name, o);
		}
	}

	/**
	 * 대응되는 인터페이스 참조.
	 * @see javax.servlet.ServletRequest#setCharacterEncoding
	 */
	public void setCharacterEncoding(String enc)
		throws UnsupportedEncodingException
	{
		// Stored without validation. It affects later parameter decoding, and getReader only if no
		// reader exists yet. An unsupported name makes every parameter name decode to "" and no
		// lookup matches.
		_characterEncoding = enc;
	}


	////////////////////////////////////////
	// nested classes

	/**
	 * 파라미터 정보 컨테이너.
	 */	
	protected static class ParameterNameValue
	{
		////////////////////////////////////////
		// properties

		/** 파라미터명 */
		private byte[] _name = null;
		/** 파라미터값 */
		private byte[][] _values = null;


		////////////////////////////////////////
		// constructors

		/**
		 * 기본 개체 생성자.
		 *
		 * @param name 파라미터명.
		 * @param value 값.
		 */
		public ParameterNameValue(byte[] name, byte[] value)
		{
			_name = name;
			_values = new byte[1][];
			_values[0] = value;
		}


		////////////////////////////////////////
		// public methods

		/**
		 * 파라미터 값 추가.
		 *
		 * @param value 값.
		 */
		public void addValue(byte[] value)
		{
			// Grows by one slot per value and keeps arrival order, so the first value stays at
			// index 0.
			byte[][] values = new byte[_values.length + 1][];
			System.arraycopy(_values, 0, values, 0, _values.length);
			values[_values.length] = value;
			_values = values;
		}

		/**
		 * 파라미터명을 비교한다.
		 *
		 * @param name 파라미터명.
		 * @return 결과.
		 */
		public boolean equalsName(byte[] name)
		{
			return byteCompare(_name, name);
		}

		/**
		 * 파라미터명을 비교한다.
		 *
		 * @param name 파라미터명.
		 * @param encoding 인코딩.
		 * @return 결과.
		 */
		public boolean equalsName(String name, String encoding)
		{
			// A null name never matches.
			return getName(encoding).equals(name);
		}

		/**
		 * 파라미터명을 반환한다.
		 *
		 * @return 파라미터명.
		 */
		public byte[] getName()
		{
			return(_name);
		}

		/**
		 * 파라미터명을 반환한다.
		 *
		 * @return 파라미터명.
		 */
		public String getName(String encoding)
		{
			try
			{
				return new String(_name, encoding);
			}
			catch(UnsupportedEncodingException ex)
			{
				// An unsupported encoding yields "" instead of an exception, and callers skip or
				// fail to match that name.
				return("");
			}
		}

		/**
		 * 파라미터값 개수를 반환한다.
		 *
		 * @return 파라미터값 개수.
		 */
		public int getValueCount()
		{
			return(_values.length);
		}

		/**
		 * 파라미터값을 반환한다.
		 *
		 * @return 파라미터값.
		 */
		public byte[] getValue(int index)
		{
			return(_values[index]);
		}

		/**
		 * 파라미터값을 반환한다.
		 *
		 * @return 파라미터값.
		 */
		public String getValue(int index, String encoding)
		{
			try
			{
				return new String(_values[index], encoding);
			}
			catch(UnsupportedEncodingException ex)
			{
				// An unsupported encoding yields "" for the value.
				return("");
			}
		}

		/**
		 * 바이트 단위 비교.
		 *
		 * @param b1 byte 배열.
		 * @param b2 byte 배열.
		 * @return 결과.
		 */
		public static boolean byteCompare(byte[] b1, byte[] b2)
		{
			// Both arrays must be non-null, since reading length from null throws
			// NullPointerException.
			if(b1.length != b2.length)
			{
				return false;
			}
			for(int i = 0; i < b1.length; i++)
			{
				if(b1[i] != b2[i])
				{
					return false;
				}
			}
			return true;
		}
	}
}
