/*
 * Value object for one saved server connection: host, port, SSL flag, domain, user, optional
 * password and display name. getAddress and getCanonicalUserName format these for display and
 * login. equals compares everything except the display name, including the password text.
 */
package com.pelvonia.asteria.gui.login;

import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.util.StringUtil;

public class ServerInfo
{
  protected String _host;
  protected int _port;
  protected boolean _isConnectWithSsl=false;
  protected String _domain;
  protected String _username;
  /**
   * A null password means the password is not saved; isSavePassword reports exactly this.
   */
  protected Password _password = null;
  protected String _displayName = null;

  public ServerInfo(String host, int port, boolean isConnectWithSsl, String domain, String username, String displayName)
  {
    _host = host;
    _port = port;
    _isConnectWithSsl = isConnectWithSsl;
    _domain = domain;
    _username = username;
    _displayName = displayName;
  }

  public ServerInfo(String host, int port, boolean isConnectWithSsl, String domain, String username, String displayName, Password password)
  {
    this(host, port, isConnectWithSsl, domain, username, displayName);
    _password = password;
  }

  public String getHost()
  {
    return _host;
  }

  public int getPort()
  {
    return _port;
  }

  public boolean isConnectWithSsl()
  {
    return _isConnectWithSsl;
  }

  public boolean isSavePassword()
  {
    return _password != null;
  }

  public String getUserName()
  {
    return _username;
  }

  public String getDomain()
  {
    return _domain;
  }

  public Password getPassword()
  {
    return _password;
  }

  /**
   * Falls back to the domain when no display name was given.
   */
  public String getDisplayName()
  {
    return StringUtil.isEmpty(_displayName) ? _domain : _displayName;
  }

  /**
   * Omits the port when it equals LoginUtil's current default for the SSL mode, so host "srv" on
   * the default port shows as just "srv". The result therefore shifts if the defaults are
   * reloaded.
   */
  public String getAddress()
  {
    StringBuffer buf = new StringBuffer();
    buf.append(_host);

    int defaultPort = LoginUtil.getDefaultPort(_isConnectWithSsl);
    if(_port != defaultPort)
      buf.append(':').append(_port);

    return buf.toString();
  }

  /**
   * Adds a slash only where one is missing: domain "dom/" and user "/user" give "dom/user" with a
   * leading '/', i.e. "/dom/user". A null domain gives "/user".
   */
  public String getCanonicalUserName()
  {
    StringBuffer buf  = new StringBuffer();
    if(_domain != null)
    {
      if(!_domain.startsWith("/"))
        buf.append('/');

      buf.append(_domain);
    }

    String username = _username;
    if(username.startsWith("/"))
      username = username.substring(1);

    if(buf.length() == 0 || buf.charAt(buf.length()-1) != '/')
    {
        buf.append('/');
    }

    buf.append(username);

    return buf.toString();
  }

  /**
   * Passwords are compared by their string value, and two null passwords count as equal.
   */
  @Override
  public boolean equals(Object o)
  {
    if(o instanceof ServerInfo)
    {
      ServerInfo si = (ServerInfo)o;
      return strEquals(_host, si._host) &&
          _port == si._port &&
          _isConnectWithSsl == si._isConnectWithSsl &&
          strEquals(_domain, si._domain) &&
          strEquals(_username, si._username) &&
          ( (_password == null) ? (si._password==null)
                : ( si._password != null &&
                    strEquals(_password.getPassword(), si._password.getPassword()) ) );
    }
    else
    {
      return false;
    }
  }

  protected boolean strEquals(String str1, String str2)
  {
    return (str1==null) ? (str2==null) : str1.equals(str2);
  }
}
