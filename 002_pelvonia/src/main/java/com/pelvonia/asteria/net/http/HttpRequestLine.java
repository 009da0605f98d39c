package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.net.NetException;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletException;

/**
 * HTTP request line (request method, Request-URI and protocol version).
 * 
 * <p>
 * The Request line begins with a method token, followed by the Request-URI
 * and the protocol version, and ending with CRLF.
 * The elements are separated by SP characters.
 * No CR or LF is allowed except in the final CRLF sequence.
 * 
 * <pre>
 * 
 *  Request-Line = Method SP Request-URI SP HTTP-Version CRLF
 * 
 * </pre>
 * 
 */
public class HttpRequestLine extends HttpInputBuffer
{
    private String _method;
    private byte[] _uri;
    private String _protocol;

    private String _uriString;

    /**
     * Constructor.
     */
    HttpRequestLine()
    {
        super();
    }

    /**
     * Constructor.
     *
     * @param stream HttpInputStream object
     * @param initialsize initial buffer size
     * @param maxsize maximum buffer size
     */
    HttpRequestLine(HttpInputStream stream, int initialsize, int maxsize)
    {
        super(stream, initialsize, maxsize);
    }

    static void throwInvalidRequestLine()
        throws ServletException
    {
        throw new ServletException("Invalid Request-Line. See RFC2616(5.1)");
    }

    void preParse()
        throws IOException, NetException
    {
        int c;
        for(;;)
        {
            try
            {
                c = peek();
            }
            catch(IOException e)
            {
                c = -1;
            }

            // Blank lines before the Request-Line are skipped. A read error while peeking is
            // treated like end of stream, so both end in EOFException.
            if((c == 13) || (c == 10))
            {
                read();
            }
            else if(c == -1)
            {
                throw new EOFException();
            }
            else
            {
                break;
            }
        }
    }

    void parse()
        throws IOException, ServletException, NetException
    {
        getNextLine();
        int lstart = _next_start;

        int pos;
        int start;
        _method = null;
        _uri = null;
        _protocol = null;    // For HTTP/0.9

        pos = lstart;
        start = lstart;
        // There is no bound check: the loop ends only at a CR or LF, so the buffered line from
        // _next_start must end with one. Tokens are split on runs of spaces or tabs.
        for( ; ; pos++)
        {
            switch(_buffer[pos])
            {
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                    // An empty token is rejected. This covers a line starting with a space, and
                    // trailing blanks after the URI as in "GET / \r".
                    if(pos - start <= 0)
                    {
                        throwInvalidRequestLine();
                    }

                    if(_method == null)
                    {
                        _method = new String(_buffer, start, pos - start);
                    }
                    else if(_uri != null)
                    {
                        _protocol = new String(_buffer, start, pos - start);
                        // The third token ends parsing; anything after the protocol is ignored.
                        return;
                    }
                    else
                    {
                        _uri = new byte[pos - start];
                        System.arraycopy(_buffer, start, _uri, 0, pos - start);
                    }

                    if((_buffer[pos] == '\r') || (_buffer[pos] == '\n'))
                    {
                        if(_uri == null)
                        {
                            throwInvalidRequestLine();
                        }
                        // A line with only a method and URI is taken as HTTP/0.9; a method alone
                        // is rejected.
                        if(_protocol == null)
                        {
                            _protocol = "HTTP/0.9";
                        }

                        return;
                    }

                    while((_buffer[pos] == ' ') || (_buffer[pos] == '\t'))
                    {
                        pos++;
                    }

                    // Steps back one so the loop's increment lands on the first character of the
                    // next token, which start then marks.
                    pos--;
                    start = pos + 1;
                    break;
            }
        }
    }

    void setMethod(String method)
    {
        _method = method;
    }

    void setURI(byte[] uri)
    {
        _uri = uri;
    }

    void setProtocol(String protocol)
    {
        _protocol = protocol;
    }

    /**
     * Returns HTTP request method.
     *
     * @return HTTP request method
     */
    public String getMethod()
    {
        return _method;
    }

    /**
     * Returns HTTP request-URI.
     * It is URI-encoded UTF-8 string.
     *
     * @return HTTP request-URI
     */
    public String getURI()
    {
        if(_uriString == null)
        {
            // Decoded once and cached.
            try
            {
                _uriString = new String(_uri, "utf-8");
            }
            catch(UnsupportedEncodingException e)
            {
            }
        }

        return _uriString;
    }

    /**
     * Returns buffer of HTTP Request-URI.
     *
     * @return buffer of (Request-URI)'s bytes.
     */
    public byte[] getRawURI()
    {
        return _uri;
    }

    /**
     * Returns protocol version of HTTP request.
     */
    public String getProtocol()
    {
        return _protocol;
    }
}
