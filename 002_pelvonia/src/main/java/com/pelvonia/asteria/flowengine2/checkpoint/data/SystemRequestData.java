/*
 * Copies selected fields of an HttpRequest into plain String fields when constructed, so the
 * snapshot can be serialized and read later without the request object. The getters return these
 * stored copies unchanged, and toString joins them into one line for display.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.data;

import com.pelvonia.asteria.net.http.HttpRequest;

import java.io.Serializable;

/**
 * CheckPoint 用HttpRequestのデータクラス
 *
 */
public class SystemRequestData implements Serializable {

    /**
     * serialVersionUID
     */
    static final long serialVersionUID = -9199012823566861746L;

    /**
     * requestUri
     */
    private String _requestUri;
    
    /**
     * fullRequestUri
     */
    private String _fullRequestUri;

    /**
     * リモートのアドレス
     */
    private String _remoteAddr;
    
    /**
     * リモートのホスト
     */
    private String _remoteHost;

    /**
     * サーバー名
     */
    private String _serverName;
    
    /**
     * サーバーポート
     */
    private String _serverPort;

    /**
     * HTTPのメソッド
     */
    private String _method;

    /**
     * コンストラクタ
     * 
     * @param request
     */
    public SystemRequestData(final HttpRequest request) {
        // With a null request every field stays null, so each getter returns null and toString
        // prints "null" after each label.
        if (request != null) {
            _requestUri = request.getRequestURI();
            // The URL result is turned into a String here, so only String values are held and
            // serialized.
            _fullRequestUri = request.getRequestURL().toString();        
            _remoteAddr = request.getRemoteAddr();
            _remoteHost = request.getRemoteHost();
            _serverName = request.getServerName();
            // The numeric port is stored in decimal text form, e.g. 8080 becomes "8080", which
            // getServerPort then returns as a String.
            _serverPort = Integer.toString(request.getServerPort());
            _method = request.getMethod();
        }
    }

    /**
     * @return _requestUri
     */
    public String getRequestURI() {
        return _requestUri;
    }

    /**
     * @return _fullRequestUri
     */
    public String getRequestURL() {
        return _fullRequestUri;
    }

    /**
     * @return リモートのアドレス
     */
    public String getRemoteAddr() {
        return _remoteAddr;
    }

    /**
     * @return リモートのホスト
     */
    public String getRemoteHost() {
        return _remoteHost;
    }
    
    /**
     * @return サーバー名
     */
    public String getServerName() {
        return _serverName;
    }
    
    /**
     * @return サーバーポート
     */
    public String getServerPort() {
        return _serverPort;
    }    
    
    /**
     * @return メソッド
     */
    public String getMethod() {
        return _method;
    }

    /*
     * (非 Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("requestUri=").append(_requestUri);
        sBuilder.append("fullRequestUri=").append(_fullRequestUri);
        sBuilder.append("remoteAddr=").append(_remoteAddr);
        sBuilder.append("remoteHost=").append(_remoteHost);
        sBuilder.append("serverName=").append(_serverName);
        sBuilder.append("serverPort=").append(_serverPort);
        sBuilder.append("method=").append(_method);

        return sBuilder.toString();
    }
}
