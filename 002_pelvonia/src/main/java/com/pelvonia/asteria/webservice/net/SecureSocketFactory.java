/*
 * Creates TLS client sockets for Axis, either connecting directly or tunnelling through the
 * configured HTTPS proxy with an HTTP CONNECT request. The constructor picks the SSL factory from
 * SSLManager's client manager, and falls back to the JVM default when that fails. Whether a proxy
 * is used is read from the per-thread flag inherited from SocketFactory, so the calling thread
 * must set it before create. The TLS handshake is started before a socket is returned.
 */
package com.pelvonia.asteria.webservice.net;

import com.pelvonia.asteria.security.ssl.SSLClientManager;
import com.pelvonia.asteria.util.network.ProxyManager;
import com.pelvonia.asteria.util.network.SSLManager;
import com.pelvonia.asteria.util.network.SSLManagerException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Hashtable;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.axis.components.net.BooleanHolder;
import org.apache.axis.encoding.Base64;
import org.apache.axis.utils.Messages;

public class SecureSocketFactory extends SocketFactory implements
        org.apache.axis.components.net.SecureSocketFactory
{
    /**
     * Chosen once in the constructor and used for both direct and tunnelled connections.
     */
    private SSLSocketFactory sslFactory = null;

    public SecureSocketFactory(Hashtable attributes)
    {
        super(attributes);
        try {

            SSLClientManager mgr = SSLManager.getSSLClientManager();
            if (mgr != null) {
                sslFactory = mgr.getSSLSocketFactory();
            }
        } catch (SSLManagerException e) {
            // Any SSLManagerException falls back to the JVM's default SSL socket factory.
            sslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
    }

    /**
     * Check if we have a valid proxy host
     * 
     * @return true if we have a valid proxy host
     */
    private boolean isUseProxy()
    {
        // True only when the current thread enabled proxying and an HTTPS proxy with a non-empty
        // host is configured; a thread flag of true with proxyHost "" gives false.
        boolean bProxy = isUseProxyInThread();
        if (bProxy == false) {
            return false;
        } else {
            ProxyManager.ProxyInfo info = ProxyManager.getHttpsProxy();
            return info != null && info.proxyHost != null
                    && info.proxyHost.length() > 0;
        }
    }

    // create 함수에서 Proxy를 사용하는 로직 구현
    @Override
    public Socket create(String host, int port, StringBuffer otherHeaders,
            BooleanHolder useFullURL) throws Exception
    {
        // -1 means no port was given, so the HTTPS default is used.
        if (port == -1) {
            port = 443;
        }

        Socket sslSocket = null;
        if (isUseProxy() == false) {
            sslSocket = sslFactory.createSocket(host, port);
        } else {
            ProxyManager.ProxyInfo info = ProxyManager.getHttpsProxy();

            // Proxy 경유하게 소켓 생성 후, Proxy 에 대한 세션을 생성하기 위해 CONNECT 메소드를
            // 사용하여 서비스 엔드포인트를 알려주어야 함.
            Socket tunnel = new Socket(info.proxyHost, info.proxyPort);

            OutputStream tunnelOutputStream = tunnel.getOutputStream();
            PrintWriter out = new PrintWriter(new BufferedWriter(
                    new OutputStreamWriter(tunnelOutputStream)));
            // Request line and headers are joined with CRLF; the blank line written below ends the
            // request.
            out.print("CONNECT " + host + ":" + port + " HTTP/1.1"
                    + "\r\nUser-Agent: ASTERIA.SoapClient");

            // Proxy-Authorization : 프록시 서버에 인증이 필요할 때 사용된다. Basic 방식만 지원된다.
            if (info.proxyUser != null && info.proxyUser.length() > 0
                    && info.proxyPassword != null
                    && info.proxyPassword.length() > 0) {
                // Basic credentials are the Base64 of "user:password", sent only when both parts
                // are non-empty.
                String encodedPassword = Base64.encode((info.proxyUser + ":"
                        + info.proxyPassword).getBytes());
                out.print("\r\nProxy-Authorization: Basic " + encodedPassword);
            }

            // host 헤더에는 기본 포트(443)가 아닐 때만 포트 번호를 붙임
            String hostHeader = host;
            // Port 8443 gives "host:8443", while port 443 gives just "host".
            if (port != 443) {
                hostHeader += ":" + Integer.toString(port);
            }

            out.print("\r\nHost: " + hostHeader);
            out.print("\r\nContent-Length: 0");
            out.print("\r\nPragma: no-cache");
            out.print("\r\n\r\n");
            // The writer is buffered, so without this flush the proxy would never receive the
            // request.
            out.flush();

            // Read reply handshake from the Proxy
            InputStream tunnelInputStream = tunnel.getInputStream();
            StringBuffer replyStrBuf = new StringBuffer();
            boolean Is1200Requested = false;
            int newlinesSeen = 0;
            boolean headerDone = false; // Done on first newline

            // Reads until a blank line, meaning two '\n' with only '\r' between them, and keeps
            // only the status line; "HTTP/1.1 200 OK\r\n\r\n" stores "HTTP/1.1 200 OK".
            while (newlinesSeen < 2) {
                int i = tunnelInputStream.read();
                if (i < 0)
                    throw new IOException("Unexpected EOF from proxy");
                if (i == '\n') {
                    headerDone = true;
                    ++newlinesSeen;
                } else if (i != '\r') {
                    newlinesSeen = 0;
                    if (!headerDone)
                        replyStrBuf.append((char) i);
                }
            }
            String replyStr = replyStrBuf.toString();
            // Any other status fails with an error naming the proxy host, port and reply line.
            Is1200Requested = replyStr.startsWith("HTTP/1.0 200")
                    || replyStr.startsWith("HTTP/1.1 200");
            if (!Is1200Requested) {
                throw new IOException(Messages.getMessage("cantTunnel00",
                        new String[] { info.proxyHost,
                                Integer.toString(info.proxyPort), replyStr }));
            }

            // tunneling over, create a Secure Socket - talk securely
            sslSocket = sslFactory.createSocket(tunnel, host, port, true);
        }

        // Pre-handshake
        ((SSLSocket) sslSocket).startHandshake();

        // The handshake has already been started, so TLS failures surface here rather than on
        // first write.
        return sslSocket;
    }
}
