package com.pelvonia.asteria.webservice.net;

import com.pelvonia.asteria.util.network.ProxyManager;

import java.net.Socket;
import java.util.Hashtable;

import org.apache.axis.components.net.BooleanHolder;
import org.apache.axis.components.net.DefaultSocketFactory;
import org.apache.axis.encoding.Base64;

public class SocketFactory extends DefaultSocketFactory
{
    // 쓰레드 별로 프록시 사용여부를 가지고 있기 위해 사용
    private static ThreadLocal tl = new ThreadLocal();

    /**
     * 쓰레드별로 프록시 사용여부 초기화 true 면 프록시를 사용함. false 면 사용안함.
     * thead pool 사용시, thread local 에 보관된 값이 clear 되지 않으므로 쓰레드 수행전에 매번
     * 반드시 호출해야 함. 호출하지 않을 경우 이전에 worker thread 가 수행하는 값이 반영되는
     * 문제 있음.
     * 
     * @param value 프록시 사용여부
     */
    public static void setUseProxyInThread(boolean value)
    {
        tl.set(Boolean.valueOf(value));
    }

    /**
     * 현 쓰레드에서 프록시를 사용할 것인가? 초기값은 false
     * 
     * @return 프록시 사용여부
     */
    public static boolean isUseProxyInThread()
    {
        Boolean b = (Boolean) tl.get();
        return b == null ? false : b.booleanValue();
    }

    /**
     * 생성자.
     */
    public SocketFactory(Hashtable attributes)
    {
        super(attributes);
    }

    // create 함수에서 Proxy를 사용하는 로직 구현
    public Socket create(String host, int port, StringBuffer otherHeaders,
            BooleanHolder useFullURL) throws Exception
    {
        Socket sock = null;

        boolean bProxy = isUseProxyInThread();
        if (bProxy == true) {
            ProxyManager.ProxyInfo info = ProxyManager.getHttpProxy();
            if (info != null) {
                // Proxy 인증 처리
                // Proxy-Authorization : 프록시 서버에 인증이 필요할 때 사용된다. Basic 방식만 지원된다.
                if (info.proxyUser != null && info.proxyUser.length() > 0
                        && info.proxyPassword != null
                        && info.proxyPassword.length() > 0) {
                    StringBuffer buf = new StringBuffer();
                    buf.append(info.proxyUser).append(":")
                            .append(info.proxyPassword);

                    otherHeaders.append("Proxy-Authorization")
                            .append(": Basic ")
                            .append(Base64.encode(buf.toString().getBytes()))
                            .append("\r\n");
                }

                // ProxyManager.getHttpXXX() 호출시 Null이 발생 가능
                if (info.proxyHost != null && info.proxyHost.length() > 0) {
                    sock = new Socket(info.proxyHost, info.proxyPort);
                    useFullURL.value = true;
                }
            }
        }

        if (sock == null) {
            if (port == -1)
                port = 80;
            sock = new Socket(host, port);
        }

        return sock;
    }
}
