/*
 * Holds a serializable copy of one HTTP context's settings, which can be edited and then written
 * back. It is built either from a user, with defaults for everything but the paths, or by reading
 * a ContextWrapper's init parameters, attribute, body size and filters. Multi-valued include and
 * exclude parameters are joined with commas here, and setPathSelector splits them again on ',' or
 * ';' when assignTo writes the settings back. The useFlow flag chooses the servlet class, and the
 * authorization flag follows whether an AuthorizeFilter is present. The two port fields are read
 * from the accepters when the object is constructed and never go into the wrapper.
 */
package com.pelvonia.asteria.flowengine2.ashttpd;

import com.pelvonia.asteria.net.http.configure.ContextWrapper;
import com.pelvonia.asteria.net.http.configure.FilterWrapper;
import com.pelvonia.asteria.security.aac.User;

import java.io.Serializable;
import java.util.StringTokenizer;

public class ContextSetting implements Serializable
{

  public static final String FLOW_CLASS_OLD = "com.pelvonia.asteria.flowengine2.ashttpd.FlowExecByURL";
  public static final String FLOW_CLASS     = "com.pelvonia.asteria.trigger.ashttpd.ExecByURL";
  public static final String DEFAULT_CLASS  = "com.pelvonia.asteria.net.http.VelocityServlet";

  private static final String REMOVE_ATTRIBUTE        = "remove";
  public static final String  INITPARAM_LISTING       = "listing";
  public static final String  INITPARAM_WELCOME       = "welcome";
  public static final String  INITPARAM_INCLUDE       = "include";
  public static final String  INITPARAM_EXCLUDE       = "exclude";
  public static final String  INITPARAM_USERNAME      = "USERNAME";
  public static final String  INITPARAM_FLOW_DIRECT_EXECUTE = "FLOW_DIRECT_EXECUTE";
  public static final String INITPARAM_DIRECT_EXECUTE_DEFAULT = "DIRECT_EXECUTE_DEFAULT";
  public static final String INITPARAM_AUTO_REGISTER = "AUTO_REGISTER";
  public static final String  INITPARAM_VELOCITY_MAP  = "velocity.map";

  private String  _username       = null;
  private String  _docBase        = null;
  private String  _context        = null;
  private String  _docRoot        = null;
  
  private boolean _listing        = false;
  private String  _welcome        = null;
  private String  _includes       = null;
  private String  _excludes       = null;
  private boolean _useFlow        = true;
  private boolean _canRemove      = true;
  /**
   * 1048576 bytes; this default survives only in the user-based constructor, since the
   * wrapper-based one always overwrites it.
   */
  private int     _maxBodySize    = 1024 * 1024;
  private boolean _authorization  = false;
  private boolean _bDirectExecute = true;
  /**
   * Kept when the wrapper has no non-empty DIRECT_EXECUTE_DEFAULT parameter.
   */
  private String  _directExecuteDefault = "Flow1";
  private boolean _bAutoRegister  = false;
  /**
   * These field initializers run for both constructors; the values are never copied into the
   * wrapper by assignTo.
   */
  private int     _httpPort       = FlowSocketAccepter.getPort();
  private int     _httpsPort      = SSLAccepter.getPort( "FlowService.FlowService-SSL" );

  static final long serialVersionUID = -2927598197330520230L;

  /**
   * Only the name, document base, context and root are set; listing, flow use, body size and the
   * other flags keep their field defaults.
   */
  public ContextSetting (User user, String context, String docRoot)
  {
    _username = user.getCanonicalName();
    _docBase  = user.getHomeDirectory (true, true);
    _context  = context;
    _docRoot  = docRoot;
  }

  /**
   * Missing or empty parameters keep the field defaults.
   */
  public ContextSetting (ContextWrapper cw)
  {
    _username = cw.getInitParameter ( INITPARAM_USERNAME );
    _docBase  = cw.getDocumentBase();
    _context  = cw.getPath();
    _docRoot  = cw.getDocumentRoot();

    // create listing boolean
    String value = cw.getInitParameter ( INITPARAM_LISTING );
    if( value != null  &&  value.length() > 0 )
      _listing = Boolean.valueOf( value );

    _welcome = cw.getInitParameter ( INITPARAM_WELCOME );

    // INCLUDE
    String[] values = cw.getInitParameters ( INITPARAM_INCLUDE );
    // Joined with commas; for example the values ["a","b"] give "a,b".
    if( values != null  &&  values.length > 0 )
    {
      StringBuilder buf = new StringBuilder();
      for( int i=0; i<values.length; i++ )
      {
        if( i != 0 )
          buf.append ( ',' );
        buf.append ( values[i] );
      }
      _includes = buf.toString();
    }
    // EXCLUDE
    values = cw.getInitParameters ( INITPARAM_EXCLUDE );
    if( values != null  &&  values.length > 0 )
    {
      StringBuilder buf = new StringBuilder();
      for( int i=0; i<values.length; i++ )
      {
        if( i != 0 )
          buf.append ( ',' );
        buf.append ( values[i] );
      }
      _excludes = buf.toString();
    }

    // Any other class, including FLOW_CLASS_OLD, makes useFlow false.
    _useFlow = FLOW_CLASS.equals( cw.getClassname() );

    // The remove flag is an attribute in this namespace, not an init parameter.
    value = cw.getAttribute ( REMOVE_ATTRIBUTE, "http://www.pelvonia.com/asteria/flowengine" );
    if( value != null  &&  value.length() > 0 )
      _canRemove = Boolean.valueOf( value );


    // MaxBodySize
    try
    {
      _maxBodySize = cw.getMaxBodySize();
    }
    catch( java.lang.NumberFormatException e )
    {
      // An unparsable body size becomes 0, not the 1 MiB default.
      _maxBodySize = 0;
    }
    
    value = cw.getInitParameter( INITPARAM_FLOW_DIRECT_EXECUTE );
    if( value != null && value.length() > 0 )
    {
      _bDirectExecute = Boolean.valueOf( value );
    }

    value = cw.getInitParameter( INITPARAM_AUTO_REGISTER );
    if( value != null && value.length() > 0 ) _bAutoRegister = Boolean.valueOf( value );

    value = cw.getInitParameter( INITPARAM_DIRECT_EXECUTE_DEFAULT );
    if( value != null && value.length() > 0 )
    {
      _directExecuteDefault = value;
    }

    // AuthorizeFilterの設定の有無
    FilterWrapper[] filters = cw.getFilters();
    // Authorization is set only when a filter's class name exactly matches AuthorizeFilter.
    for( int i = 0, n = filters.length; i < n; i++ )
    {
      if( filters[i].getClassname().equals( "com.pelvonia.asteria.net.http.AuthorizeFilter" ) )
      {
        _authorization = true;
        break;
      }
    } // for

  } // ContextSetting

  public String getUserName()
  {
    return _username;
  }

  public String getDocumentBase()
  {
    return _docBase;
  }

  public void setDocumentBase (String v)
  {
    _docBase      = v;
  }

  public String getContextPath()
  {
    return _context;
  }

  public void setContextPath (String v)
  {
    _context = v;
  }

  public String getDocumentRoot()
  {
    return _docRoot;
  }

  public void setDoccumentRoot (String v)
  {
    _docRoot = v;
  }

  public boolean isListing()
  {
    return _listing;
  }

  public void setListing (boolean v)
  {
    _listing = v;
  }

  public String getWelcomePage()
  {
    return _welcome;
  }

  public void setWelcomePage (String v)
  {
    _welcome = v;
  }

  public String getIncludes()
  {
    return _includes;
  }

  public void setIncludes( String v )
  {
    _includes = v;
  }

  public String getExcludes()
  {
    return _excludes;
  }

  public void setExcludes( String v )
  {
    _excludes = v;
  }


  public boolean isUseFlow()
  {
    return _useFlow;
  }

  public void setUseFlow (boolean v)
  {
    _useFlow = v;
  }

  public int getMaxBodySize()
  {
    return _maxBodySize;
  }

  public void setMaxBodySize (int v)
  {
    _maxBodySize = v;
  }

  public boolean isAuthorization()
  {
    return _authorization;
  }

  public void setAuthorization (boolean v)
  {
    _authorization = v;
  }

  public boolean canRemove()
  {
    return _canRemove;
  }

  /**
   * ダイレクト実行を許可するかどうかを取得します。
   * @return boolean
   */
  public boolean allowDirectExecute()
  {
    return _bDirectExecute;
  }

  /**
   * ダイレクト実行を許可するかどうかを設定します。
   * @param b
   */
  public void setDirectExecute( boolean b )
  {
    _bDirectExecute = b;
  }

  /**
   * 未登録フローの自動登録を許可するかどうかを取得します。
   * @return boolean
   */
  public boolean allowAutoRegister()
  {
    return _bAutoRegister;

  } // allowAutoRegister

  /**
   * 未登録フローの自動登録を許可するか設定します。
   * @param b
   */
  public void setAutoRegister( boolean b )
  {
    _bAutoRegister = b;

  } // setAutoRegister

  /**
   * デフォルトで実行するフロー名を取得します。
   * @return String 文字列
   */
  public String getDirectExecuteDefaultFlowName()
  {
    return _directExecuteDefault;
  }

  /**
   * デフォルトで実行するフロー名を設定します。
   * @param s 文字列
   */
  public void setDirectExecuteDefaultFlowName( String s )
  {
    _directExecuteDefault = s;
  }

  /**
   * httpポート番号を取得
   * @return int Httpポート番号
   */
  public int getHttpPort()
  {
    return _httpPort;
  }

  /**
   * httpsポート番号を取得
   * @return int httpsポート番号
   */
  public int getHttpsPort()
  {
    return _httpsPort;
  }


  /**
   * Writes every setting into cw; changes stay in memory until the caller saves the
   * ConfigureManager.
   */
  public void assignTo (ContextWrapper cw)
  {
    // The username and document base are written only for user contexts; a null base is stored as
    // "".
    if (_username != null)
    {
      cw.setInitParameter (INITPARAM_USERNAME, _username);
      cw.setDocumentBase ((_docBase == null) ? "" : _docBase);
    }
    cw.setDocumentRoot ((_docRoot == null) ? "" : _docRoot);
    
    // The class is always overwritten, so a context on FLOW_CLASS_OLD is moved to FLOW_CLASS
    // whenever useFlow is true.
    if( _useFlow )
    {
      cw.setClassname ( FLOW_CLASS );
    }
    else
    {
      cw.setClassname( DEFAULT_CLASS );
    }
    
    if( _listing )
    {
      cw.setInitParameter ( INITPARAM_LISTING, Boolean.TRUE.toString() );
    }
    else
    {
      // A false listing flag removes the parameter rather than writing "false".
      cw.removeInitParameter ( INITPARAM_LISTING );
    }

    if( _welcome != null )
    {
      cw.setInitParameter ( INITPARAM_WELCOME, _welcome );
    }
    else
    {
      cw.removeInitParameter ( INITPARAM_WELCOME );
    }

    // Authorization
    if( _authorization )
    {
      // The filter is added only when none exists yet, so repeated calls don't stack duplicate
      // filters.
      FilterWrapper[] filters = cw.getFilters();
      boolean isAuthFilterExist = false;
      for( int i = 0, n = filters.length; i < n; i++ )
      {
        if( filters[i].getClassname().equals( "com.pelvonia.asteria.net.http.AuthorizeFilter" ) )
        {
          isAuthFilterExist = true;
          break;
        }
      }

      if( !isAuthFilterExist )
      {
        cw.createFilter( "com.pelvonia.asteria.net.http.AuthorizeFilter" );
      }
    }
    else
    {
      // Every matching filter is removed, not just the first one.
      FilterWrapper[] filters = cw.getFilters();
      for( int i = 0, n = filters.length; i < n; i++ )
      {
        if( filters[i].getClassname().equals( "com.pelvonia.asteria.net.http.AuthorizeFilter" ) )
          cw.removeFilter( filters[i] );
      }
    }

    setPathSelector( cw, INITPARAM_INCLUDE, _includes );
    setPathSelector( cw, INITPARAM_EXCLUDE, _excludes );

    // The body size is written only for flow contexts; otherwise the wrapper's existing value
    // stays.
    if( _useFlow )
      cw.setMaxBodySize (_maxBodySize);
    
    // velocity.map
    if( cw.getInitParameter( INITPARAM_VELOCITY_MAP ) == null )
    {
      cw.addInitParameter( INITPARAM_VELOCITY_MAP, "**/*.vhtml;.html;utf-8;utf-8" );
      cw.addInitParameter( INITPARAM_VELOCITY_MAP, "**/*.vxml;.xml;utf-8;utf-8" );
      cw.addInitParameter( INITPARAM_VELOCITY_MAP, "**/*.vtxt;.txt;utf-8;utf-8" );
    }
    
    // Both flags are always written explicitly as "true" or "false".
    cw.setInitParameter( INITPARAM_FLOW_DIRECT_EXECUTE, Boolean.valueOf( _bDirectExecute ).toString() );

    cw.setInitParameter( INITPARAM_AUTO_REGISTER       , Boolean.valueOf( _bAutoRegister ).toString()  );

    if( _directExecuteDefault != null )
      cw.setInitParameter( INITPARAM_DIRECT_EXECUTE_DEFAULT, _directExecuteDefault );
    
  } // assignTo

  /**
   * Replaces every value of name with one value per token, each trimmed. For example "a; b,c"
   * gives "a", "b" and "c". A null value, or one holding only separators, leaves the parameter
   * removed.
   */
  private void setPathSelector( ContextWrapper cw, String name, String value )
  {
    cw.removeInitParameter( name );
    if( value != null )
    {
      StringTokenizer st = new StringTokenizer( value, ",;" );
      while( st.hasMoreTokens() )
      {
        cw.addInitParameter ( name, st.nextToken().trim() );
      }
    }
  }

} // ContextSetting
