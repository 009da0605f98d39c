/*
 * Sends one HTTP/1.0 POST per call over a raw socket and reads the reply by hand. Both post
 * overloads get a port from getPort and open a plain or TLS socket through buildSocket, going to
 * the proxy when one is set. They write the request line and Host header, then the body, and read
 * the status line before the rest of the reply. The TransportMessage overload also sends the
 * request's header lines and gives the parsed response headers and the remaining stream to the
 * response message. The Part overload gives every byte after the status line to a Part. Proxy, TLS
 * factory and buffer size are instance fields read at call time, and each call closes its own
 * socket.
 */
package com.pelvonia.asteria.util.transport;

import com.pelvonia.imime.ByteBuffer;
import com.pelvonia.imime.HTTPContentParser;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.Part;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetHeaders;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTPリクエスト送信・レスポンス受信クラス
 */
public class HttpClient {
    
    /**
     * Encodes the request line and header lines to bytes; ISO-8859-1 maps every char below 256 to
     * one byte.
     */
    public static final String HEADERVAL_DEFAULT_CHARSET = "iso-8859-1";
    
    /**
     * Used by getPort only when the URL carries no explicit port.
     */
    private static final int HTTP_DEFAULT_PORT = 80;
    private static final int HTTPS_DEFAULT_PORT = 443;
    
    /** コネクションソケットのSSLSocketFactory */
    private SSLSocketFactory _sslSocketFactory = null;
    /** 出力バッファサイズ */
    private int _outputBufferSize = 512;
    
    /**
     * When non-null, sockets connect to this host, and the request line carries the full URL
     * instead of just the path and query.
     */
    private String _proxyHost = null;
    private int _proxyPort = 0;
    
    public int getOutputBufferSize() {
        return _outputBufferSize;
    }
    /**
     * Sets the capacity of the BufferedOutputStream that each post wraps around the socket output;
     * the value takes effect on the next call.
     */
    public void setOutputBufferSize(int size) {
        _outputBufferSize = size;
    }
    
    public String getProxyHost() {
        return _proxyHost;
    }
    
    public int getProxyPort() {
        return _proxyPort;
    }
    
    public void setProxy(String host, int port) {
        _proxyHost = host;
        _proxyPort = port;
    }
    
    /**
     * SSL接続に使うSSLSocketFactoryの設定.
     * @param factory アプリ毎にカスタムされたSSLSocketFactory
     */
    public void setSSLSocketFactory( javax.net.ssl.SSLSocketFactory factory ) {
        // Required for https URLs; without it, buildSocket throws UnsupportedOperationException
        // before connecting.
        _sslSocketFactory = factory;
    }
    
    /**
     * HTTPのPOSTを発行します。
     * 
     * @param url POST送信先のURL. 
     * @param request 送信するHTTPリクエスト
     * @param response 受信したHTTPレスポンスの格納先
     * @param timeout 受信時のタイムアウト値
     * @return HTTPステータスコード
     */
    public int post(URL url, TransportMessage request, TransportMessage response, int timeout)
    throws UnknownHostException, IOException {
        
        int statusCode = 0;
        int port;
        
        OutputStream outStream = null;
        InputStream inStream = null;
        BufferedInputStream bInStream = null;
        BufferedOutputStream bOutStream = null;
        
        // The connect timeout is the same value as the read timeout, and a timeout of 0 passed to
        // Socket.connect waits without limit.
        port = getPort(url);
        Socket s = buildSocket(url, port, _proxyHost, _proxyPort, timeout);
        if (timeout > 0) {
            s.setSoTimeout(timeout);
        }
        outStream = s.getOutputStream();
        inStream = s.getInputStream();
        
        try {
            // use StringBuilder
            StringBuilder headerbuf = new StringBuilder();
            headerbuf.append("POST").
            append(' ').
            append( (_proxyHost == null) ? url.getFile() : url.toString()).
            append(" HTTP/1.0\r\n").
            append("Host: ").append(url.getHost()).append("\r\n");
            
            // Besides Host, only the header lines held by the request are sent, each copied
            // verbatim and ended with CRLF; nothing computes Content-Length here.
            InternetHeaders headers = request.getHeaders();
            if (headers != null) {
                Enumeration<String> e = headers.getAllHeaderLines();
                while (e.hasMoreElements()) {
                    String header = e.nextElement();
                    headerbuf.append(header).append("\r\n");
                }
            }
            
            // The empty line ends the header block, so the body written next is not read as
            // headers.
            headerbuf.append("\r\n");
            
            bOutStream = new BufferedOutputStream(outStream, _outputBufferSize);
            bOutStream.write(headerbuf.toString().getBytes(HEADERVAL_DEFAULT_CHARSET));
            request.writeContent(bOutStream);
            // Both flushes push the whole request out before the blocking read of the reply
            // starts.
            bOutStream.flush();
            outStream.flush();
            
            // The status line, headers and body are all read through this one buffered stream, so
            // bytes it has already buffered are not lost between the steps.
            bInStream = new BufferedInputStream(inStream);
            
            // read status code
            StringBuilder linebuf = new StringBuilder();
            int b = 0;
            // Reads one byte at a time up to LF, dropping CR and treating each byte as a Latin-1
            // char; end of stream also ends the line.
            while (b != '\n' && b != -1) {
                b = bInStream.read();
                if (b != '\n' && b != '\r' && b != -1) {
                    linebuf.append((char)b);
                }
            }
            
            String line = linebuf.toString();
            
            try {
                // The first token, the protocol version, is skipped, and the second is the code,
                // so "HTTP/1.1 404 Not Found" gives 404. A missing token or a non-numeric one
                // becomes an IllegalArgumentException that shows the line.
                StringTokenizer st = new StringTokenizer(line);
                st.nextToken();
                statusCode =  Integer.parseInt(st.nextToken());
                StringBuilder sb = new StringBuilder();
                while (st.hasMoreTokens()) {
                    sb.append(st.nextToken());
                    if (st.hasMoreTokens()) {
                        sb.append(" ");
                    }
                }
            } catch (Exception e) {
                throw new IllegalArgumentException("Error parsing HTTP status line \"" + line + "\": " + e);
            }
            
            // read response headers.
            InternetHeaders respHeaders = new InternetHeaders();
            try {
                // load reads header lines up to the blank line, which leaves the stream at the
                // start of the body.
                respHeaders.load(bInStream);
            } catch (MessagingException e) {
                e.printStackTrace();
                throw new IllegalArgumentException("Error parsing HTTP response headers: " + e.getMessage());
            }
            // Headers are set before readContent because SimpleTransportMessage.readContent takes
            // the body length from them and fails when they are null.
            response.setHeaders(respHeaders);
            // read content
            response.readContent(bInStream);
            
        } catch (SocketTimeoutException ste) {
            // SO_LINGER with a zero time makes close() reset the connection instead of shutting it
            // down normally; the exception is then rethrown unchanged.
            s.setSoLinger(true, 0);
            throw ste;
        } catch (IllegalArgumentException ie) {
            s.setSoLinger(true, 0);
            throw ie;
        } catch (IOException e) {
            s.setSoLinger(true, 0);
            throw e;
        } finally {
            // Runs on success and failure alike, so once the try has been entered the socket is
            // closed on every path.
            if (bOutStream != null) {
                bOutStream.close();
            }
            outStream.close();
            
            if (bInStream != null) {
                bInStream.close();
            }
            inStream.close();
            s.close();
        }
        
        return statusCode;
    }
    
    
    
    
    /**
     * HTTPのPOSTを発行します。
     * 
     * @param url POST送信先のURL. 
     * @param request 送信するリクエストのパート
     * @param response 受信したレスポンスのパートの格納先
     * @param timeout 受信時のタイムアウト値
     * @return HTTPステータスコード
     */
    public int post(URL url, Part request, PartHolder response, int timeout)
    throws IOException {
        
        int retStatusCode = 0;
        int port;
        // The same parser serializes the request Part and parses the response into a Part.
        HTTPContentParser parser = new HTTPContentParser();
        ByteBuffer buff;
        String statusString = new String();
        
        port = getPort(url);
        // This overload connects without a connect timeout; the timeout only limits reads.
        Socket s = buildSocket(url, port, _proxyHost, _proxyPort);
        if (timeout > 0) {
        	s.setSoTimeout(timeout);
        }
        
        OutputStream outStream = s.getOutputStream();
        InputStream inStream = s.getInputStream();
        BufferedOutputStream bOutStream = new BufferedOutputStream( outStream, _outputBufferSize);
        BufferedInputStream bInStream = new BufferedInputStream(inStream);
        
        try {
            // write request header.
            writeHttpHeader(bOutStream, url);
            // write request content
            try {
                // writeHttpHeader adds no blank line, so everything after the Host line, including
                // any further headers, comes from these bytes.
                buff = request.getContent(parser);
                bOutStream.write(buff.toByteArray());
                bOutStream.flush();
            } catch ( MIMEException me) {
                // 何も起こらないはず
            }
            
            // read response status line
            try {
                // Any failure while reading the status line is discarded, which leaves the code at
                // 0.
                retStatusCode = readHttpStatusLine(bInStream, statusString);
            } catch (Exception iae) { }
            
            // read all response content into the ByteBuffer
            buff = new ByteBuffer();
            
            // Reads until end of stream in 2048-byte chunks, so the call ends only when the server
            // closes the connection or the read timeout fires. Response headers stay in buff
            // together with the body.
            byte[] bres = new byte[2048];
            int ires = 0;
            ires = bInStream.read(bres);
            while( ires != -1 ) {
                buff.append(bres, 0, ires);
                ires = bInStream.read(bres);
            }
            
            try {
                // The result reaches the caller through the holder's part field; on MIMEException,
                // the field is left as it was.
                response.part = new Part(buff, parser);
            } catch ( MIMEException me) {
                // 何も起こらないはず
            }
            
        } catch (SocketTimeoutException ste) {
            s.setSoLinger(true, 0);
            throw ste;
        } catch (IllegalArgumentException ie) {
            s.setSoLinger(true, 0);
            throw ie;
        } catch (IOException e) {
            s.setSoLinger(true, 0);
            throw e;
        } finally {
            if (bOutStream != null) bOutStream.close();
            outStream.close();
            
            if (bInStream != null) bInStream.close();
            inStream.close();
            s.close();
        }
        
        return retStatusCode;
    }
    
    
    
    /**
     * ＨＴＴＰヘッダの書き込みを行う
     * 
     * @param os 送信ストリーム
     * @param url 送信先URL
     */
    private void writeHttpHeader(OutputStream os, URL url)
    throws IOException {
        
        // Builds the same request line and Host header as the TransportMessage overload, with no
        // blank line after them.
        StringBuilder headerbuf = new StringBuilder();
        
        headerbuf.append("POST").
        append(' ').
        append( ((_proxyHost == null)? url.getFile() : url.toString())).
        append(" HTTP/1.0\r\n").
        append("Host: ").append(url.getHost()).append("\r\n");
        
        // ISO-8859-1 is a charset that every Java platform must support, so the encoding exception
        // is not expected here.
        try {
            os.write(headerbuf.toString().getBytes(HEADERVAL_DEFAULT_CHARSET));
        } catch (UnsupportedEncodingException e) {
            // unreachable stmt.
        }
        
        os.flush();
        
        return;
    }
    
    
    /**
     * ＨＴＴＰのステータスラインを読み込む
     * 
     * @param is 受信ストリーム
     * @param statusString ステータス文字列
     * @return ＨＴＴＰのステータスコード
     */
    public int readHttpStatusLine( InputStream is, String statusString)
    throws IOException {
        
        int  status = 0;
        
        
        // read status line
        StringBuilder linebuf = new StringBuilder();
        int b = 0;
        while (b != '\n' && b != -1) {
            b = is.read();
            if (b != '\n' && b != '\r' && b != -1) {
                linebuf.append((char)b);
            }
        }
        
        String line = linebuf.toString();
        
        // A line with no tokens ends here in NoSuchElementException; only the parse of the second
        // token is wrapped in IllegalArgumentException.
        StringTokenizer st = new StringTokenizer(line);
        st.nextToken();
        try {
            status =  Integer.parseInt(st.nextToken());
        } catch (Exception e) {
            throw new IllegalArgumentException("Error parsing HTTP status line \"" + line + "\": " + e);
        }
        StringBuilder sb = new StringBuilder();
        while (st.hasMoreTokens()) {
            sb.append(st.nextToken());
            if (st.hasMoreTokens()) {
                sb.append(" ");
            }
        }
        statusString = sb.toString();
        
        return status;
    }
    
    
    
    /** 
     * コネクション用ソケットを作成する。
     *
     * @param url コネクションを使用するＵＲＬ
     * @param targetPort 指定したＵＲＬの接続先のポート
     * @param httpProxyHost 接続に使用するproxyのホスト名。ない場合はnull
     * @param httpProxyPort 接続に使用するproxyのポート。httpProxyHostがnullの場合は無視される
     * @return ＨＴＴＰの接続用ソケット
     */
    private Socket buildSocket(URL url, int targetPort,
            String httpProxyHost,
            int httpProxyPort)
    throws UnknownHostException, IOException {

        Socket s = null;
        int port;
        String host = null;

        // With a proxy, the socket goes to the proxy's host and port, and the URL's host is used
        // only in the request text.
        if (httpProxyHost == null) {
            host = url.getHost();
            port = targetPort;
        } else {
            host =httpProxyHost; 
            port = httpProxyPort;       
        }

        // The protocol match is case-insensitive. The HTTPS endpoint identification algorithm
        // makes the handshake check the server certificate against the host connected to, and
        // startHandshake makes TLS failures surface here rather than on the first write.
        if (url.getProtocol().equalsIgnoreCase("HTTPS")) {
            if( _sslSocketFactory == null ) {
                throw new UnsupportedOperationException("SSLSocketFactory is not set.");
            }
            s = _sslSocketFactory.createSocket(host, port);
            SSLParameters sslParams = ((SSLSocket)s).getSSLParameters();
            sslParams.setEndpointIdentificationAlgorithm("HTTPS");
            ((SSLSocket)s).setSSLParameters(sslParams);
            ((SSLSocket)s).startHandshake();
        } else {
            //http/https以外はhttpとして接続する
            s = new Socket(host, port);
        }
        return s;
    }



    /**
     * コネクション用ソケットを作成する。
     *
     * @param url コネクションを使用するＵＲＬ
     * @param targetPort 指定したＵＲＬの接続先のポート
     * @param httpProxyHost 接続に使用するproxyのホスト名。ない場合はnull
     * @param httpProxyPort 接続に使用するproxyのポート。httpProxyHostがnullの場合は無視される
     * @param timeout タイムアウト値
     * @return ＨＴＴＰの接続用ソケット
     */
    private Socket buildSocket(URL url, int targetPort,
            String httpProxyHost,
            int httpProxyPort, int timeout)
    throws UnknownHostException, IOException {

        Socket s = null;
        int port;
        String host = null;

        if (httpProxyHost == null) {
            host = url.getHost();
            port = targetPort;
        } else {
            host =httpProxyHost; 
            port = httpProxyPort;
        }

        if (url.getProtocol().equalsIgnoreCase("HTTPS")) {
            if( _sslSocketFactory == null ) {
                throw new UnsupportedOperationException("SSLSocketFactory is not set.");
            }
            //タイムアウトを設定するのはsocket生成後なのでそのための処理
            s = _sslSocketFactory.createSocket();
            // The socket is created unconnected so that connect can take the timeout; a timeout of
            // 0 waits without limit.
            s.connect(new InetSocketAddress(host, port),timeout);
            SSLParameters sslParams = ((SSLSocket)s).getSSLParameters();
            sslParams.setEndpointIdentificationAlgorithm("HTTPS");
            ((SSLSocket)s).setSSLParameters(sslParams);
            ((SSLSocket)s).startHandshake();
        } else {
            //http/https以外はhttpとして接続する
            s = new Socket();
            //タイムアウトをつける
            s.connect(new InetSocketAddress(host, port),timeout);
        }
        return s;
    }

    private static int getPort(URL url) {
        int port = url.getPort();

        if (port < 0) {
            if (url.getProtocol().equalsIgnoreCase("HTTPS")) {
                port = HTTPS_DEFAULT_PORT;
            } else {
                port = HTTP_DEFAULT_PORT;
            }
        }

        return port;
    }
}
