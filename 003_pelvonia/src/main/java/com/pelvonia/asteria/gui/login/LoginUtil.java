/*
 * Builds and parses connection addresses and canonical user names for the login screens, and holds
 * process-wide default ports that other classes read. The four port values and the lifetime sit in
 * static fields, so a setter or loadSetting changes what every later caller sees, including
 * ServerInfo.getAddress. getURLfromAddress and getRESTBaseURLfromAddress try LoginAddress first
 * and fall back to parsing "host:port" by hand. getServerNameFromURL and getServerPortFromURL go
 * the other way, from a URL back to its host and port, through getAddressFromURL.
 */
package com.pelvonia.asteria.gui.login;

import com.pelvonia.asteria.gui.login.LoginAddress.PROTOCOL;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.profile.UserProfileParser;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class LoginUtil
{
  /**
   * Profile keys that loadSetting reads; the ".ssl" variants feed the HTTPS ports.
   */
  public static final String LOGINDLG_DEFAULT_PORT = "LoginDialog.defaultPort";
  public static final String LOGINDLG_DEFAULT_PORT_SSL = "LoginDialog.defaultPort.ssl";

  public static final String PROFILE_FSMC_PORT = "FlowService.FSMC.port";
  public static final String PROFILE_FSMC_PORT_SSL = "FlowService.FSMC.port.ssl";

  /**
   * Mutable defaults shared by the whole process, changed through the setters below or by
   * loadSetting.
   */
  private static int DEFAULT_PORT = 21381;
  private static int DEFAULT_PORT_SSL = 21382;

  private static int FSMC_PORT = 28080;
  private static int FSMC_PORT_SSL = 28443;

  private static long DEFAULT_LIFETIME = 604800; //7*24*60*60

  public static void setDefaultPortHttp(int port)
  {
    DEFAULT_PORT = port;
  }

  public static int getDefaultPortHttp()
  {
    return DEFAULT_PORT;
  }

  public static void setDefaultPortHttps(int port)
  {
    DEFAULT_PORT_SSL = port;
  }

  public static int getDefaultPortHttps()
  {
    return DEFAULT_PORT_SSL;
  }

  public static int getDefaultPort(boolean isConnectWithSsl)
  {
    return isConnectWithSsl ? getDefaultPortHttps() : getDefaultPortHttp();
  }

  public static void setDefaultLifetime(int lifetime)
  {
    DEFAULT_LIFETIME = lifetime;
  }

  public static long getDefaultLifetime()
  {
    return DEFAULT_LIFETIME;
  }

  public static void setFSMCPortHttp(int port)
  {
    FSMC_PORT = port;
  }

  public static int getFSMCPortHttp()
  {
    return FSMC_PORT;
  }

  public static void setFSMCPortHttps(int port)
  {
    FSMC_PORT_SSL = port;
  }

  public static int getFSMCPortHttps()
  {
    return FSMC_PORT_SSL;
  }

  public static int getFSMCPort(boolean isConnectWithSsl)
  {
    return isConnectWithSsl ? getFSMCPortHttps() : getFSMCPortHttp();
  }

  /**
   * Any exception from LoginAddress drops to the manual fallback. In that path, "srv:9000" with
   * SSL off gives the HTTP prefix plus "srv:9000/soap". A non-numeric port such as "srv:x" keeps
   * the whole text as the host and adds the default port after it.
   */
  public static String getURLfromAddress(String addr, boolean isConnectWithSsl)
  {
    if(addr!=null && !addr.isEmpty())
    {
      try
      {
        return new LoginAddress(addr, isConnectWithSsl).getSOAPURLString();
      }
      catch(Exception ex) {}
    }

    // The port is only replaced and the host cut when the text after the first ':' parses as an
    // integer.
    int port = isConnectWithSsl ? DEFAULT_PORT_SSL : DEFAULT_PORT;
    int idx = addr.indexOf(':');
    if(idx>=0)
    {
      try
      {
        port = Integer.parseInt(addr.substring(idx+1));
        addr = addr.substring(0, idx);
      }
      catch(NumberFormatException ex) {}
    }

    StringBuffer buf = new StringBuffer(128);
    PROTOCOL protocol = isConnectWithSsl ? PROTOCOL.HTTPS : PROTOCOL.HTTP;

    buf.append(protocol.getProtocolString()).append(addr).append(":").append(port).append("/soap");
    return buf.toString();
  }

  /**
   * Same fallback parsing as getURLfromAddress, but the result ends at the port with no "/soap"
   * path.
   */
  public static String getRESTBaseURLfromAddress(String addr, boolean isConnectWithSsl)
  {
    if(addr!=null && !addr.isEmpty())
    {
      try
      {
        return new LoginAddress(addr, isConnectWithSsl).getRESTBaseURLString();
      }
      catch(Exception ex) {}
    }

    int port = isConnectWithSsl ? DEFAULT_PORT_SSL : DEFAULT_PORT;
    int idx = addr.indexOf(':');
    if(idx>=0)
    {
      try
      {
        port = Integer.parseInt(addr.substring(idx+1));
        addr = addr.substring(0, idx);
      }
      catch(NumberFormatException ex) {}
    }

    StringBuffer buf = new StringBuffer(128);
    PROTOCOL protocol = isConnectWithSsl ? PROTOCOL.HTTPS : PROTOCOL.HTTP;

    buf.append(protocol.getProtocolString()).append(addr).append(":").append(port);
    return buf.toString();
  }

  /**
   * The host part must contain ':'; if it does not, IllegalArgumentException is thrown, so URLs
   * without an explicit port are rejected.
   */
  public static String getServerNameFromURL(String url)
  {
    String addr = getAddressFromURL(url);
    int idx = addr.indexOf(':');
    if(idx==-1) throw new IllegalArgumentException();

    return addr.substring(0, idx);
  }

  /**
   * Needs an explicit ":port" in the host part; a non-numeric port raises NumberFormatException
   * from parseInt.
   */
  public static int getServerPortFromURL(String url)
  {
    String addr = getAddressFromURL(url);
    int idx = addr.indexOf(':');
    if(idx==-1) throw new IllegalArgumentException();

    return Integer.parseInt(addr.substring(idx+1));
  }

  /**
   * Strips the protocol prefix, then keeps everything up to the first '/', so
   * "<prefix>srv:9000/soap" yields "srv:9000". Throws if the URL does not start with a known
   * protocol.
   */
  private static String getAddressFromURL(String url)
  {
    if(!PROTOCOL.startsWith(url)) throw new IllegalArgumentException();
    PROTOCOL protocol = PROTOCOL.from(url);
    url = url.substring(protocol.getProtocolString().length());

    int idx = url.indexOf('/');
    return (idx==-1) ? url : url.substring(0, idx);
  }

  /**
   * Joins the parts with single leading slashes, so ("wg", "dom", "user") gives "/wg/dom/user". A
   * domain of "/" is skipped and a leading '/' on the user name is dropped. A null or empty user
   * name leaves a trailing "/".
   */
  public static String getCanonicalUserName(String workgroup, String domain, String username)
  {
    StringBuffer buf = new StringBuffer();
    if (workgroup != null && workgroup.length() > 0)
    {
      if (workgroup.charAt(0) != '/')
      {
        buf.append('/');
      }
      buf.append(workgroup);
    }
    if (domain != null && domain.length() > 0 && !domain.equals("/"))
    {
      if (domain.charAt(0) != '/')
      {
        buf.append('/');
      }
      buf.append(domain);
    }
    buf.append('/');
    if (username != null && username.length() > 0)
    {
      if (username.charAt(0) == '/')
      {
        username = username.substring(1);
      }
      buf.append(username);
    }
    return buf.toString();
  }

  /**
   * Same rules without the workgroup: ("dom", "/user") gives "/dom/user", and (null, "user") gives
   * "/user".
   */
  public static String getCanonicalUserName(String domain, String username)
  {
    StringBuffer buf = new StringBuffer();
    if (domain != null && domain.length() > 0 && !domain.equals("/"))
    {
      if (domain.charAt(0) != '/')
      {
        buf.append('/');
      }
      buf.append(domain);
    }
    buf.append('/');
    if (username != null && username.length() > 0)
    {
      if (username.charAt(0) == '/')
      {
        username = username.substring(1);
      }
      buf.append(username);
    }
    return buf.toString();
  }

  public static String toString(ServerInfo si)
  {
    StringBuffer sb = new StringBuffer(si.getAddress());
    sb.append(" - ").append(getCanonicalUserName(si.getDomain(), si.getUserName()));
    return sb.toString();
  }

  /**
   * A missing file leaves every port as it is. Each key falls back to the current value, so keys
   * absent from the profile change nothing. If loading throws IOException, no port is set.
   */
  public static void loadSetting(File f)
  {
    if(!f.exists()) return;

    UserProfileParser parser = new UserProfileParser("http://www.pelvonia.com/asteria/flowengine/definition");
    try
    {
      UserProfile profile = parser.loadFromFile(f);

      setDefaultPortHttp(profile.getInt(LOGINDLG_DEFAULT_PORT, getDefaultPort(false)));
      setFSMCPortHttp(profile.getInt(PROFILE_FSMC_PORT, getFSMCPort(false)));

      setDefaultPortHttps(profile.getInt(LOGINDLG_DEFAULT_PORT_SSL, getDefaultPort(true)));
      setFSMCPortHttps(profile.getInt(PROFILE_FSMC_PORT_SSL, getFSMCPort(true)));
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Only "/" or a non-empty name that does not end in '/' is accepted: "dom" and "/" pass, while
   * "", null and "dom/" fail.
   */
  public static boolean isValidDomain(String domain)
  {
    if(domain==null || domain.length()==0)
    {
      return false;
    }

    if(domain.equals("/"))
    {
      return true;
    }
    else
    {
      if(domain.charAt(domain.length()-1) == '/')
      {
        return false;
      }
    }

    return true;
  }

  /**
   * For a LoginAddress the URL comes from its own builder with the FSMC port. For other ServerInfo
   * objects it is assembled by hand, and the FSMC port is appended only when the server's own port
   * is not 80. Returns null if the text is not a valid URL.
   */
  public static URL getFSMCURL(ServerInfo serverInfo)
  {
    String fsmcurl = null;

    if(serverInfo instanceof LoginAddress)
    {
      LoginAddress addr = (LoginAddress)serverInfo;
      fsmcurl = addr.getURLString(getFSMCPort(serverInfo.isConnectWithSsl()), null);
    }
    else
    {
      StringBuilder url = new StringBuilder();
      url.append(serverInfo.isConnectWithSsl() ? PROTOCOL.HTTPS.getProtocolString() : PROTOCOL.HTTP.getProtocolString());
      url.append(serverInfo.getHost());
      if(serverInfo.getPort() != 80)
        url.append(':').append(getFSMCPort(serverInfo.isConnectWithSsl()));

      url.append('/');
      fsmcurl = url.toString();
    }

    try
    {
      return new URL(fsmcurl);
    }catch(Exception ex) {}

    return null;
  }
}
