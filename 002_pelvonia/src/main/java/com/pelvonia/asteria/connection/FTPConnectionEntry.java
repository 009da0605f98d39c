/*
 * Reads an FTP or SFTP connection definition from its string properties, checks it and caches the
 * typed values for callers. doInit fills every field from getValue, writes the default protocol
 * back to the property set, and rejects a definition whose protocol, host, timeout or filename
 * encoding is missing or unusable. The getters are only meaningful after it has run. isEncrypt and
 * isSupportProperty extend the superclass lists with the key file passphrase and with the version
 * 1 property names.
 */
package com.pelvonia.asteria.connection;

public class FTPConnectionEntry extends ConnectionEntry
{
   // プロパティ定義
   public static final String TYPE = "FTPConnection";
   public static final String PROP_PROTOCOL = "protocol";      // プロトコル種別
   public static final String PROTOCOL_FTP = "ftp";
   public static final String PROTOCOL_SFTP = "sftp";
   public static final String PROP_HOST = "host";              // ホスト名
   public static final String PROP_PORT = "port";              // ポート番号
   public static final String PROP_PASSIVEMODE = "passivemode";            // パッシブモード
   public static final String PROP_FILENAME_ENCODING = "filenameencoding"; // ファイル名エンコーディング
   public static final String PROP_USER = "user";              // ユーザー名
   public static final String PROP_PASSWORD = "password";      // ユーザーのパスワード
   public static final String PROP_KEYFILE = "keyfile";							// 鍵ファイル名
   public static final String PROP_KEYFILE_PASSPHRASE = "keyfilepassphrase"; // 鍵ファイルのパスフレーズ
   public static final String PROP_TIMEOUT = "timeout";        // タイムアウト
   public static final String PROP_USE_PROXY = "useProxy";		// プロキシを使用する

   private String _protocol;
   private String _host;
   /**
    * Stays 21 when the port property is absent or empty; doInit overwrites it only with text that
    * parses as an int.
    */
   private int _port = 21;
   private boolean _bPASV = false;
   private String _filenameEncoding;
   private String _username;
   private String _password;
   private String _keyfileName;
   private String _keyfilePassphrase;
   private long _timeout;
   private boolean _useProxy = false;

   private static final long serialVersionUID = -5171981298165433736L;

   public FTPConnectionEntry()
   {
   }

   public FTPConnectionEntry( final String strName )
   {
      super( TYPE, strName );
   }

   public boolean needsConvertTimeout() {
   	return true;
   }

   protected void doInit() throws ConnectionException
   {
      _protocol = getValue(PROP_PROTOCOL);
      // An absent or empty protocol defaults to ftp, and setValue stores that default so later
      // reads of the property also see ftp.
      if (_protocol == null || _protocol.length() == 0)
      {
      	_protocol = PROTOCOL_FTP;
        setValue(PROP_PROTOCOL, PROTOCOL_FTP);
      }
      _host = getValue(PROP_HOST);
      // Boolean.valueOf is true only for "true" in any letter case, so absent or other text turns
      // passive mode off; _useProxy below follows the same rule.
      _bPASV = Boolean.valueOf( getValue(PROP_PASSIVEMODE ));
      _filenameEncoding = getValue(PROP_FILENAME_ENCODING);
      _username = getValue(PROP_USER);
      // ユーザ名が無指定の場合は空文字列を設定する
      if (_username == null)
      {
      	_username = "";
      }
      _password = getValue(PROP_PASSWORD);
      // パスワードが無指定の場合は空文字列を設定する
      if (_password == null)
      {
        _password = "";
      }
      _keyfileName = getValue(PROP_KEYFILE);
      // 鍵ファイル名が無指定の場合は空文字列を設定する
      if (_keyfileName == null)
      {
      	_keyfileName = "";
      }
      _keyfilePassphrase = getValue(PROP_KEYFILE_PASSPHRASE);
      // 鍵ファイルのパスフレーズが無指定の場合は空文字列を設定する
      if (_keyfilePassphrase == null)
      {
      	_keyfilePassphrase = "";
      }
      String value = getValue(PROP_PORT);
      // An absent or empty port keeps the default 21, while text such as "abc" throws 2004
      // carrying the property name and the bad value.
      if (value != null && value.length() > 0)
      {
         try
         {
            _port = Integer.parseInt(value);
         }
         catch (NumberFormatException e)
         {
            throw new ConnectionException(2004,
                PROP_PORT, value);
         }
      }
      value = getValue(PROP_TIMEOUT);
      // Unlike the port, the timeout has no default: an absent property throws 2001, and an empty
      // string reaches parseInt and throws 2004. Example: "30" gives 30, while "3000000000"
      // overflows int and also throws 2004 even though the field is a long.
      if (value == null)
      {
         throw new ConnectionException(2001,
             PROP_TIMEOUT);
      }
      else
      {
         try
         {
            _timeout = Integer.parseInt(value);
         }
         catch (NumberFormatException e)
         {
            throw new ConnectionException(2004,
                PROP_TIMEOUT, value);
         }
      }
      _useProxy = Boolean.valueOf( getValue(PROP_USE_PROXY) );

      // チェック
      if (!_protocol.equalsIgnoreCase(PROTOCOL_FTP) && !_protocol.equalsIgnoreCase(PROTOCOL_SFTP))
         throw new ConnectionException(2004, PROP_PROTOCOL, _protocol);

      if (_host == null || _host.length() == 0)
         throw new ConnectionException(2001, PROP_HOST);

      // Only null is rejected here; an empty encoding passes this check.
      if (_filenameEncoding == null)
         throw new ConnectionException(2001, PROP_FILENAME_ENCODING);
   }

   protected boolean isEncrypt( final String strPropName )
   {
      // Whatever the superclass encrypts stays encrypted, and the key file passphrase is added on
      // top; the password is not added here.
      if (super.isEncrypt(strPropName) == true)
         return true;

      if (PROP_KEYFILE_PASSPHRASE.equals(strPropName) == true)
         return true;

      return false;
   }

   public String getProtocol() { return _protocol; }
   public String getHostName() { return _host; }
   public int getPort() { return _port; }
   public boolean isPassiveMode() { return _bPASV; }
   public String getFileNameEncoding() { return _filenameEncoding; }
   public String getUserName() { return _username; }
   public String getPassword() { return _password; }
   public String getKeyfileName() { return _keyfileName; }
   public String getKeyfilePassphrase() { return _keyfilePassphrase; }
   public long getTimeout() { return _timeout; }
   public boolean isUseProxy() { return _useProxy; }
   
	protected boolean isSupportProperty(String propName, int version) {
      if( super.isSupportProperty( propName, version ) )
         return true;

      // Any version other than 1 supports only the properties the superclass accepts.
      switch ( version )
      {
         case 1:
            if ( PROP_PROTOCOL.equals( propName )
               || PROP_HOST.equals( propName )
               || PROP_PORT.equals( propName )
               || PROP_PASSIVEMODE.equals( propName )
               || PROP_FILENAME_ENCODING.equals( propName )
               || PROP_USER.equals( propName )
               || PROP_PASSWORD.equals( propName )
               || PROP_KEYFILE.equals( propName )
               || PROP_KEYFILE_PASSPHRASE.equals( propName )
               || PROP_TIMEOUT.equals( propName )
               || PROP_USE_PROXY.equals(propName) )
               return true;

            return false;
               // SWITCH VERSION_1
         default:
                  return false;
      }

   }
}
