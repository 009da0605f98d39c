/*
 * Reads an HTTP connection definition from its string properties into typed fields, filling in
 * empty defaults for optional strings, and checks that the timeout and URL encoding are present.
 * The superclass's initOAuth loads the OAuth settings within the same doInit. isSupportProperty
 * adds this class's version 1 property names to those the superclass accepts.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.connection.oauth.HttpOAuthConnectionEntryBase;

/**
 * HTTPコネクションの設定情報格納クラス
 */
public class HTTPConnectionEntry extends HttpOAuthConnectionEntryBase
{
	// プロパティ定義
    public static final String TYPE = "HTTPConnection";
    public static final String PROP_URL = "url";					// URL
    public static final String PROP_TIMEOUT = "timeout";			// タイムアウト
    public static final String PROP_URLENCODING = "urlencoding";	// URLエンコーディング
    public static final String PROP_DONT_PROXY = "dontProxy";		// システムのProxy設定を使用しない
    public static final String PROP_USER = "user";					// ユーザー名
    public static final String PROP_PASSWORD = "password";			// パスワード
    public static final String PROP_USE_USER_CLIENT_CERT = "useUserClientCert";	// ユーザクライアント証明書を使用
    public static final String PROP_CLIENT_CERT_ALIAS = "clientCertAlias";		// ユーザクライアント証明書名

    private String _url;					// URL
    private String _urlEncoding;			// URLエンコーディング
    private int _timeout;					// タイムアウト
    private boolean _dontUseSystemProxySettings;	// システムのProxy設定を使用しない
    private String _username;				// ユーザー名
    private String _password;				// パスワード
    private boolean _useUserClientCert;	    // ユーザクライアント証明書を使用	
    private String _clientCertAlias;	    // ユーザクライアント証明書名
    
    private static final long serialVersionUID = 1258023814890231531L;

    public HTTPConnectionEntry()
    {
    }

    public HTTPConnectionEntry( final String strName )
    {
    	super( TYPE, strName );
    }

    public boolean needsConvertTimeout() {
    	return true;
    }

    protected void doInit() throws ConnectionException
    {
        // URLを取得
        _url = getValue( PROP_URL );
        
        // URLが指定されていない場合は空文字列を設定する
        if ( _url == null )
        {
            // An absent URL becomes empty rather than failing, so HTTPConnection treats it as
            // plain HTTP because it has no https prefix.
            _url = "";
        }
        
        _urlEncoding = getValue( PROP_URLENCODING );
        // Boolean.valueOf accepts only "true" in any case, so absent or other text keeps the
        // system proxy in use.
        _dontUseSystemProxySettings = Boolean.valueOf(getValue(PROP_DONT_PROXY)).booleanValue();
        
        // ユーザ名を取得
        _username = getValue( PROP_USER );
        if( _username == null)
        {
            _username = "";
        }
        
        // パスワードを取得
        _password = getValue( PROP_PASSWORD );
        
        if( _password == null)
        {
            _password = "";
        }

        _useUserClientCert = Boolean.valueOf(getValue(PROP_USE_USER_CLIENT_CERT)).booleanValue();

        _clientCertAlias = getValue(PROP_CLIENT_CERT_ALIAS);
        // An absent alias becomes empty, so after doInit getClientCertAlias does not return null.
        if( _clientCertAlias == null) {
            _clientCertAlias = "";
        }
        
        // Runs before the timeout and encoding checks below, so any error it raises is reported
        // ahead of theirs.
        initOAuth();
        
        // Timeout
        String timeout = getValue( PROP_TIMEOUT );
        // A missing timeout throws 2001, and a non-numeric or empty value such as "" or "10s"
        // throws 2004 with the bad text.
        if ( timeout == null )
        {
            throw new ConnectionException( 2001, PROP_TIMEOUT );
        }
        
        try
        {
        	_timeout = Integer.parseInt( timeout );
        }
        catch ( NumberFormatException e )
        {
            throw new ConnectionException( 2004, PROP_TIMEOUT, timeout );
        }

    	// 各プロパティを取得/チェック

        if ( _urlEncoding == null || _urlEncoding.length() == 0 )
        {
            throw new ConnectionException( 2001, PROP_URLENCODING );
        }
    }

    public String getURL() { return _url; }
    public int getTimeout() { return _timeout; }
    public String getURLEncoding() { return _urlEncoding; }
    public boolean isDontUseSystemProxySettings() { return _dontUseSystemProxySettings; }
    public String getPassword(){ return _password; }
    public String getUsername(){ return _username; }
    public boolean useUserClientCert(){ return _useUserClientCert; }
    public String getClientCertAlias(){ return _clientCertAlias; }

    protected boolean isSupportProperty( final String strPropName, final int nVersion )
    {
    	// Any version other than 1 accepts only superclass properties.
    	if( super.isSupportProperty( strPropName, nVersion ) )
    		return true;
    
        switch ( nVersion )    
        {
            case 1:
              if( PROP_URL.equals( strPropName ) == true
                || PROP_TIMEOUT.equals( strPropName ) == true
                || PROP_URLENCODING.equals( strPropName ) == true
                || PROP_DONT_PROXY.equals( strPropName ) == true
                || PROP_USER.equals( strPropName ) == true
                || PROP_PASSWORD.equals( strPropName ) == true
                || PROP_USE_USER_CLIENT_CERT.equals(strPropName) == true
                || PROP_CLIENT_CERT_ALIAS.equals(strPropName) == true)
                return true;
          
              return false;

           // SWITCH VERSION_1
        default:
              return false;
        }
        
    
    }    
}
