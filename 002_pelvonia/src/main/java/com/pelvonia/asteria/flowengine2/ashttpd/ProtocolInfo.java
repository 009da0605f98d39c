/*
 * Holds a URL scheme and port pair that is fixed in the constructor, since there are no setters.
 * The HTTP and HTTPS constants name the schemes.
 */
package com.pelvonia.asteria.flowengine2.ashttpd;

import java.io.Serializable;

/**
 * プロトコル情報
 */
public class ProtocolInfo implements Serializable
{
    /**
     * http スキーム 
     */
    public static final String HTTP = "http";
    
    /**
     * https スキーム
     */
    public static final String HTTPS = "https";
    
    /**
     * スキーム
     */
    private String _scheme;
    
    /**
     * ポート
     */
    private int _port;
    
    /**
     * A fixed serialization id keeps earlier serialized instances readable after compatible class
     * changes.
     */
    static final long serialVersionUID = -7498410774357390779L;
    
    public ProtocolInfo(String scheme, int port)
    {
        _scheme = scheme;
        _port = port;
    }
    
    public String getScheme()
    {
        return _scheme;
    }
    
    public int getPort()
    {
        return _port;
    }
}
