/*
 * Serves HTTP requests on one accepted socket. run applies socket options from the processor
 * parameters, then loops over requests. For each request it builds a fresh HttpRequest and
 * HttpResponse, parses the request line and then the headers, dispatches through invoke to
 * HttpProcess, and finishes the response. The loop ends when keep-alive ends, a stop is requested
 * or a step fails. parseRequestLine must run before parseHeaders, because it resets _bhttp11 and
 * _bsendack and sets _absolutePath, which parseHeaders reads. setWorker and setHttpMethodEnableMap
 * should be called before run, since with an empty map every non-null method is answered with 405.
 */
package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.framework.Parameter;
import com.pelvonia.asteria.net.NetException;
import com.pelvonia.asteria.net.SocketWorkInfo;
import com.pelvonia.asteria.net.util.ByteArray;
import com.pelvonia.asteria.net.util.RequestUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

class HttpProcessor 
{
	/**
	 * Receives noticeActivity after every request iteration; when null, no notice is sent.
	 */
	protected HttpWorker _worker = null;

	protected HttpProcess _hprocess = null;
	/**
	 * Read only at the top of each loop pass and in the final cleanup, so a request already being
	 * served is completed before the loop stops.
	 */
	protected boolean _stopRequest = false;
	/**
	 * Set true at the start of run and cleared by a non-HTTP/1.1 request line, a "Connection:
	 * close" request header or a "Connection: close" response header; once cleared it stays
	 * cleared for the socket.
	 */
	protected boolean _keepAlive = true;
	protected boolean _bhttp11 = true;
	/**
	 * Set by an "Expect: 100-continue" header; parseRequestLine clears it again for every request.
	 */
	protected boolean _bsendack = false;
	protected HttpRequest _request = null;
	protected HttpResponse _response = null;
	
	protected boolean _socket_option_enabled = true;
	/**
	 * In seconds; run multiplies it by 1000 for setSoTimeout, and a negative value leaves the
	 * socket timeout unchanged.
	 */
	protected int _socket_connectionTimeout = 60; 
	protected boolean _socket_tcpnodelay_enabled = true;
	protected boolean _socket_tcpnodelay = true;
	protected boolean _socket_keepalive = false;
	/**
	 * Negative leaves linger untouched; zero or more enables SO_LINGER with this many seconds.
	 */
	protected int _socket_linger = -1;
	/**
	 * Zero or less keeps the platform default buffer size, and the same holds for the send buffer
	 * below.
	 */
	protected int _socket_receive_buffersize = 0;
	protected int _socket_send_buffersize = 0;
	/**
	 * When set, replaces the server name taken from the Host header or absolute URI; _proxy_port
	 * does the same for the port when non-zero.
	 */
	protected String _proxy_name = null;
	protected int _proxy_port = 0;
	protected boolean _proxy_secure_use = false;
	/**
	 * Only used when _proxy_secure_use is true, that is when "proxy.secure" is present at all; it
	 * then decides isSecure whatever the socket is.
	 */
	protected boolean _proxy_secure = false;
	/**
	 * Name of an extra header whose value is parsed like Host and overrides it.
	 */
	protected String _proxy_hostheader = null;
	protected int _response_buffersize = 1024;
	protected boolean _debug = false;
	protected boolean _serverHeaderDisabled = true;
	/**
	 * True when the request line carried an absolute URI with a host; Host and proxy host headers
	 * are then ignored.
	 */
	private boolean _absolutePath = false;
	
	private static boolean _blocalonly = false;
	private static String _localaddress = null;

	/**
	 * Methods missing from this map are treated as disabled.
	 */
	private Map<String, Boolean> _methodEnableMap = new HashMap<String, Boolean>();
	
	HttpProcessor(HttpProcess hprocess)
	{
		_hprocess = hprocess;
		
		Parameter params = _hprocess.getProcessorParameter();
		_socket_option_enabled = ! params.getBoolean("socket.option.disabled", false);
		_socket_connectionTimeout = params.getInt("socket.timeout", 60);
		
		// "disable" leaves TCP_NODELAY untouched, "true" in any case enables it, and any other
		// text such as "false" sets it to false.
		String text = params.getString("socket.tcpnodelay", "true");
		if (text.equalsIgnoreCase("disable")) {
			_socket_tcpnodelay_enabled = false;
		} 
		else {
			_socket_tcpnodelay_enabled = true;
			_socket_tcpnodelay = text.equalsIgnoreCase("true");
		}
		_socket_keepalive = params.getBoolean("socket.keepalive", false);
		_socket_linger = params.getInt("socket.linger", -1);
		_socket_receive_buffersize = params.getInt("socket.receivebuffersize", 0);
		_socket_send_buffersize = params.getInt("socket.sendbuffersize", 0);
		_proxy_name = params.getString("proxy.name", null);
		_proxy_port = params.getInt("proxy.port", 0);
		_proxy_secure_use = params.contains("proxy.secure");
		_proxy_secure = params.getBoolean("proxy.secure", false);
		_proxy_hostheader = params.getString("proxy.hostheader", null);
		_response_buffersize = params.getInt("response.buffersize", 1024);
		_debug = params.getBoolean("debug", false);
		_serverHeaderDisabled = params.getBoolean("header.server.disabled", true);
	}
	
	void setWorker(HttpWorker worker)
	{
		_worker = worker;
	}
	
        /**
         * putAll copies the entries, so later changes to the caller's map are not seen here.
         */
        void setHttpMethodEnableMap(Map<String, Boolean> enbaleMap)
        {
            _methodEnableMap.clear();
            _methodEnableMap.putAll(enbaleMap);
        }

        /**
         * Lookup is case-sensitive: with only "GET" enabled, "get" returns false, as does any
         * method with no entry.
         */
        public boolean isMethodEnable(String method)
        {
            Boolean value = _methodEnableMap.get(method);

            if (value != null)
                return value.booleanValue();
            return false;
        }
        
	/**
	 * Walks each header in list order with case-insensitive names, copying the recognised ones
	 * into _request. Errors surface as ServletException, which run answers with 400.
	 */
	private void parseHeaders(HttpHeaders hh) throws ServletException
	{
		boolean bproxyhostparse = false;

		Iterator<HttpHeader> it = hh.getHeadersList().iterator();

		while (it.hasNext()) {
			HttpHeader h = it.next();
			String name = h.getName();
			String value = h.getStringValue();

			if (name.equalsIgnoreCase("Authorization")) {
				_request.setAuthorization(value);
			}
			else if (name.equalsIgnoreCase("Cookie")) {
				Cookie[] cookies = RequestUtil.parseCookieHeader(value);
				
				for (int i = 0; i < cookies.length; i++) {
					// The flag is set on the first match, so only the first SESSIONID cookie
					// across all Cookie headers becomes the session id. It replaces any id taken
					// from the URI, while every cookie is still added to the request.
					if (cookies[i].getName().equals("SESSIONID") 
							&& !_request.isRequestedSessionIdFromCookie()) {
						_request.setRequestedSessionId(cookies[i].getValue());
						_request.setRequestedSessionCookie(true);
						_request.setRequestedSessionURL(false);
					}
					_request.addCookie(cookies[i]);
				}
			}
			// Set the corresponding request headers
			else if (name.equalsIgnoreCase("Content-Length")) {
				try {
					_request.setContentLength(Long.parseLong(value));
				} 
				catch (NumberFormatException e) {
					// For example "Content-Length: 12a" ends here and the client gets 400.
					throw new ServletException("Invalid 'Content-Length' header value: " + value);
				}
			} 
			else if (name.equalsIgnoreCase("Content-Type")) {
				_request.setContentType(value);
			} 
			else if (! _absolutePath && name.equalsIgnoreCase("Host")) {
				// If the proxy host header comes first, later Host headers are skipped; if Host
				// comes first, the proxy header is parsed afterwards and overwrites the name and
				// port.
				if (! bproxyhostparse)
					parseHostHeader(value);
			} 
			else if (! _absolutePath && _proxy_hostheader != null 
					&& name.equalsIgnoreCase(_proxy_hostheader)) {
				bproxyhostparse = true;
				parseHostHeader(value);
			} 
			else if (name.equalsIgnoreCase("Connection")) {
				// Match is case-sensitive, so "Connection: Close" keeps the connection alive.
				if (value.equals("close"))
					_keepAlive = false;
			} 
			else if (name.equalsIgnoreCase("Expect")) {
				// Any Expect value other than 100-continue fails the request with 400.
				if (value.equalsIgnoreCase("100-continue"))
					_bsendack = true;
				else
					throw new ServletException("Invalid 'Expect' header value: " + value);
			}
		}
	}
	
        /**
         * Splits at the last colon: "example.com:8080" gives name "example.com" and port 8080.
         * "example.com" gives port 443 or 80 depending on isSecure, so setSecure must already have
         * been called. Proxy name and port override the parsed values.
         */
        private void parseHostHeader(String hostheader) throws ServletException
        {
                int n = hostheader.lastIndexOf(':');

                if (n < 0) {
                        if (_proxy_port == 0)
                                _request.setServerPort(_request.isSecure() ? 443 : 80);
                        else
                                _request.setServerPort(_proxy_port);
                        _request.setServerName((_proxy_name == null) ? hostheader : _proxy_name);
                } 
                else {
                        _request.setServerName((_proxy_name == null) ? hostheader.substring(0, n).trim() : _proxy_name);

                        if (_proxy_port != 0) {
                                _request.setServerPort(_proxy_port);
                        } 
                        else {
                                try {
                                        _request.setServerPort(Integer.parseInt(hostheader.substring(n + 1).trim()));
                                } catch (NumberFormatException e) {
                                        // A non-numeric port such as "host:abc" becomes a 400
                                        // response.
                                        throw new ServletException("Invalid 'Host' header value: " + hostheader);
                                }
                        }
                }
        }

        private void parseRequestLine(HttpRequestLine requestLine) throws ServletException
        {
                // Only the exact string "HTTP/1.1" counts as HTTP/1.1; anything else disables
                // keep-alive for the rest of the socket.
                if (requestLine.getProtocol().equals("HTTP/1.1")) {
                        _bhttp11 = true;
                        _bsendack = false;
                } else {
                        _bhttp11 = false;
                        _bsendack = false;
                        _keepAlive = false;
                }

                ByteArray uri = new ByteArray(requestLine.getRawURI());

                // Splits at the first '?': "/a/b?x=1&y=2" gives query bytes "x=1&y=2" and URI
                // "/a/b".
                int qindex = uri.indexOf((byte) '?');
                if (qindex >= 0) {
                        _request.setQueryString(uri.subbyte(qindex + 1).toByteArray());
                        uri = uri.subbyte(0, qindex);
                } 
                else {
                        _request.setQueryString(null);
                }
                
                // absolute URI: take the host part from the request line
                _absolutePath = false;
                if (uri.byteAt(0) != '/') {
                    int index1 = uri.indexOf(HttpConstants.COLONSLASHSLASH);
                    if (index1 != -1)  {
                        int index2 = uri.indexOf((byte)'/', (index1 + 3));
                        if (index2 == -1)
                            uri = ByteArray.NullByteArray;
                        else {
                            String s = uri.substring((index1 + 3), index2, "utf-8");
                            if (s.length() > 0) {
                                parseHostHeader(s);
                                _absolutePath = true;
                            }
                            uri = uri.subbyte(index2);
                        }
                    }
                }

                // strip the session id path parameter from the URI
                int sindex = uri.indexOf(HttpConstants.SESSIONID);

                // The id runs from after the marker to the next ';' or the end. For "/a" + marker
                // + "abc;v=1", the id is "abc" and the URI becomes "/a;v=1".
                if (sindex >= 0) {
                        ByteArray rest = uri.subbyte(sindex + HttpConstants.SESSIONID.length);
                        int sindex2 = rest.indexOf((byte) ';');
                        if (sindex2 >= 0) {
                                _request.setRequestedSessionId(rest.subbyte(0, sindex2).toString());
                                rest = rest.subbyte(sindex2);
                        } else {
                                _request.setRequestedSessionId(rest.toString());
                                rest = ByteArray.NullByteArray;
                        }

                        _request.setRequestedSessionURL(true);
                        uri = uri.subbyte(0, sindex).add(rest);
                } 
                else {
                        _request.setRequestedSessionId(null);
                        _request.setRequestedSessionURL(false);
                }

                ByteArray normalizeUri = RequestUtil.normalizePath(uri);

                _request.setMethod(requestLine.getMethod());
                _request.setProtocol(requestLine.getProtocol());
                // The URI is stored even when normalisation fails, so the request still carries it
                // when the exception below leads to a 400.
                _request.setRequestURI((normalizeUri == null) ? uri.toByteArray() : normalizeUri.toByteArray());

                if (normalizeUri == null)
                    throw new ServletException("Invalid URI: '" + uri + "'");
        }
   

        /**
         * Applies the local-only check, the method check and the OPTIONS * shortcut in that order,
         * and hands the request to HttpProcess only if all pass. Each rejection writes its own
         * response and returns normally.
         */
        protected void invoke() throws Exception
        {
                if (_blocalonly) {
                    String s = _request.getRemoteAddr();
                    // Only the literal loopback addresses or the configured local address pass;
                    // others are logged with code 1014 and get the error template, or a bare 500
                    // if rendering it fails.
                    if (! s.equals("127.0.0.1") && ! s.equals("0::1") && 
                       (_localaddress == null || ! s.equals(_localaddress))) {
                        try {
                            _hprocess.getLogger().error(_request, 1014);
                            ErrorPageFilter filter = new ErrorPageFilter();
                            filter.process(_request, _response, "licenseerror.template");
                        }
                        catch (Exception e) {
                            try {
                                _response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                            } 
                            catch (Throwable t) { }	
                        }
                        return;
                    }
                }

                String method = _request.getMethod();

                if (method != null && !isMethodEnable(method)) {
                    _response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                    return;
                }
                
                // The Allow list is fixed and does not follow the method enable map.
                if (method != null && method.charAt(0) == 'O' && method.equals("OPTIONS") && _request.getRequestURI().equals("/*")) {
                    _response.setHeader("Allow", "GET, HEAD, POST, PUT, DELETE, TRACE, OPTIONS");
                    _response.setContentLength(0);
                    return;
                }

                // The worker is attached only to requests that reach the HttpProcess.
                _request.setWorker(_worker);
                _hprocess.invoke(_request, _response);
        }

	void run(Socket socket, int port, boolean bsecure)
	{
		boolean bok = true;
		boolean bfinish = true;
		HttpInputStream input = null;

		try {
			// All socket options are skipped when "socket.option.disabled" is true.
			if (_socket_option_enabled) {
				if (_socket_receive_buffersize > 0)
					socket.setReceiveBufferSize(_socket_receive_buffersize);
				if (_socket_send_buffersize > 0)
					socket.setSendBufferSize(_socket_send_buffersize);
				if (_socket_connectionTimeout >= 0)
					socket.setSoTimeout(_socket_connectionTimeout * 1000);
				if (_socket_tcpnodelay_enabled)
					socket.setTcpNoDelay(_socket_tcpnodelay);
				socket.setKeepAlive(_socket_keepalive);
				if (_socket_linger >= 0)
					socket.setSoLinger(true, _socket_linger);
			}

			input = new HttpInputStream(socket.getInputStream());

			for (_keepAlive = true; bok && _keepAlive && ! _stopRequest; ) {
			    bfinish = true;
			     
				// New request and response objects per pass keep state from leaking between
				// keep-alive requests.
				_request = new HttpRequest();
				_response = new HttpResponse(_response_buffersize);

				try {
					OutputStream output = null;

					try {
						_request.setStream(input);
						_request.setResponse(_response);
						// Default port for the request, later overwritten by parseHostHeader when
						// a Host header or absolute URI is seen.
						_request.setServerPort((_proxy_port == 0) ? port : _proxy_port);
						_request.setSocket(socket);
						_request.setInetAddress(socket.getInetAddress());
						_response.setRequest(_request);

						output = socket.getOutputStream();
						_response.setStream(output);

						if (!_serverHeaderDisabled)
						    _response.setHeader("Server", "ASTERIA HTTP Daemon/1.01");
					} 
					catch (Exception e) {
						// A failure here skips parsing and invoke, but the response is still
						// finished and the loop then ends.
						bok = false;
						_hprocess.getLogger().error(_request, 1002, e);
					}

					HttpRequestLine requestLine = null;
					HttpHeaders headers = null;

					try {
						if (bok) {
                            requestLine = new HttpRequestLine(input, _hprocess.getRequestLineInitialSize(),
                                    _hprocess.getRequestLineMaxSize());
                            // Dump mode is set up between preParse and parse, and the finally
                            // block below writes the raw request line and header buffers to it.
                            requestLine.preParse();

                            if (_hprocess.getDumpMode()) {
                                _response.setDumpMode(_request.setDumpMode(_hprocess.getDumpDirectory()));
                            }
                            requestLine.parse();
                            _request.setHttpRequestLine(requestLine);
							
							// Secure and scheme must be known before parseRequestLine, because a
							// host without a port takes its default port from isSecure.
							_request.setSecure((_proxy_secure_use) ? _proxy_secure : bsecure);
							_request.setScheme((_request.isSecure()) ? "https" : "http");

							parseRequestLine(requestLine);

							headers = new HttpHeaders(input, _hprocess.getHeadersInitialSize(),
									_hprocess.getHeadersMaxSize());
							headers.parse();
							_request.setHttpHeaders(headers);
							parseHeaders(headers);

							if (_bhttp11 && ! headers.hasHeader("Host")) 
								throw new ServletException("There is no 'Host' header");
							if (! _keepAlive)
								_response.setConnectionClose();
							// 100 Continue is sent only after the headers have passed validation
							// and before the application reads the body.
							if (_bhttp11 && _bsendack) {
								output.write(HttpConstants.ACK);
								output.flush();
							}
						}
					} catch (NetException e) {
						bok = false;
						// Code 1003 means the failure came while reading the request line, because
						// headers are not yet created; 1004 means it came during header parsing.
						_hprocess.getLogger().error(_request, ((headers == null) ? 1003 : 1004));
                        bok = false;
						
						try {
                            _response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                        } catch (Throwable t) { }
					} catch (EOFException e) {
						// The client closed the stream, so bfinish stays false: no response is
						// written and the final cleanup skips the drain.
						bok = false;
                        bfinish = false;
					} catch (ServletException e) {
						bok = false;

						try {
							_response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						} catch (Throwable f) { }
					} catch (InterruptedIOException e) {
						// Read timeouts end the loop without an error response, but the response
						// is still finished.
						bok = false;
					} catch (Exception e) {
						_hprocess.getLogger().error(_request, 1010, e);
                        bok = false;

						try {
							_response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						} 
						catch (Throwable f) { }
					} 
                    finally {
                        if (_hprocess.getDumpMode()) {
                            if (requestLine != null)
                                _request.dump(requestLine.getBuffer(), 0, requestLine.getLength());
                            if (headers != null)
                                _request.dump(headers.getBuffer(), 0, headers.getLength());
                        }
					}

					// Every response, error responses included, gets a Date header.
					_response.setDateHeader("Date", System.currentTimeMillis());

					if (bok) {
						try {
							invoke();
						} catch (ServletException e) {
							bok = false;

							_hprocess.getLogger().error(_request, 1001, e);
							
							try {
		                        _response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		                    } catch (Throwable t) { }
						} catch (InterruptedIOException e) {
							bok = false;
						} catch (Throwable e) {
							bok = false;
							_hprocess.getLogger().error(_request, 1001, e);
							
							try {
                                _response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                            } catch (Throwable t) { }
						}
					}

					// Header merge, finishResponse, finishRequest and flush run in this order. A
					// failure in one ends the loop, but the later steps are still attempted.
					if (bfinish) {
    					try {
    						_response.setHeaders(_hprocess.getCombinedHeaders(_response.getHeaders()));
    						_response.finishResponse();
    					} catch (IOException e) {
    						bok = false;
    					} catch (Throwable t) {
    					    bok = false;
                            _hprocess.getLogger().error(_request, 1001, t);
    					}
    					
    					try {
    						_request.finishRequest();
    					} catch (IOException e) {
    						bok = false;
    					} catch (Throwable t) {
                            bok = false;
                            _hprocess.getLogger().error(_request, 1001, t);
                        }
    
    					try {
    						if (output != null)
    							output.flush();
    					} catch (IOException e) {
    						bok = false;
    					}
					}

					// The handler or setConnectionClose can end keep-alive by setting "Connection:
					// close" on the response.
					String connectionHeader = _response.getHeader("Connection");
					
					if (connectionHeader != null && connectionHeader.equals("close"))
						_keepAlive = false;
				} 
				finally {
					// Runs even on unchecked errors, so dump output is closed and the worker is
					// notified for every pass.
					_request.closeDumpMode();
					_response.closeDumpMode();
					
					if (_worker != null)
						_worker.noticeActivity();
				}

				_request = null;
				_response = null;				
			}
		} 
		catch(IOException e) {
			// Reached when setting socket options or opening the input stream fails.
			_hprocess.getLogger().error(1002, e);
		} 
		finally {
		    // Half-closes the output and reads the input to end of stream before closing, so the
		    // client can read the whole response. The read is bounded by the socket timeout. It is
		    // skipped after EOF, after a stop request, or when the input stream was never opened.
		    if (bfinish && input != null && ! _stopRequest) {
    			try {
    				// Sockets such as SSL sockets throw UnsupportedOperationException here, which
    				// is ignored.
    				socket.shutdownOutput();
    				while (input.read() >= 0)
    					;
    			} catch(UnsupportedOperationException e) {		
    			} catch(IOException e) {
    				_hprocess.getLogger().debug(1015, e);
    			}
		    }

			try {
				socket.close();
			} catch(IOException e) {}

		    _request = null;
			_response = null;
		}
	}
	
	void run(SocketWorkInfo winfo)
	{
		run(winfo.getSocket(), winfo.getPort(), winfo.isSecure());
	}

	/**
	 * Only sets the flag and does not interrupt a blocked read; the loop stops before the next
	 * request.
	 */
	void stopRequest()
	{
		_stopRequest = true;
	}

	void terminate()
	{
	}
}
