/*
 * Provides static, session-checked operations on the HTTP context settings kept in
 * contextpath.xconf. Each operation looks up the session, gets the softly cached ConfigureManager
 * and works on its default host. setContext and removeContext back up the file, save it and then
 * call reloadSetting, which reconfigures each known HTTP process. EngineException,
 * CommunicationException and NetException are logged at debug level and rethrown; any other
 * Throwable is wrapped as EngineException 2003. getContextPath and notifyChangeUser are not
 * synchronized; notifyChangeUser calls the synchronized getContext and setContext one after the
 * other.
 */
package com.pelvonia.asteria.flowengine2.ashttpd;

import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.interfaces.FlowClientInterface;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.net.NetException;
import com.pelvonia.asteria.net.http.HttpManager;
import com.pelvonia.asteria.net.http.HttpProcess;
import com.pelvonia.asteria.net.http.configure.ConfigureManager;
import com.pelvonia.asteria.net.http.configure.ContextWrapper;
import com.pelvonia.asteria.net.http.configure.HostWrapper;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.file.BackupFile;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.StringTokenizer;

public class ContextSettingInterface extends FlowClientInterface
{
  private static final String CONTEXTPATH_FILE = "contextpath.xconf";

  /**
   * A soft reference lets the parsed file be dropped under memory pressure; the next call parses
   * contextpath.xconf again.
   */
  private static SoftReference<ConfigureManager> _ref = null;

  /**
   * Processes that reloadSetting reconfigures; a name with no running process is skipped.
   */
  private static final String[] HTTP_PROCESSES = new String[] {
    "FlowService-HTTPD",
    "FlowService-AJP",
    "FlowService-SSL"
  };

  /**
   * Synchronized so concurrent callers cannot each build a manager; any failure to build one is
   * reported as EngineException 2161.
   */
  private static synchronized ConfigureManager getConfigureManager()
    throws EngineException
  {
    ConfigureManager cm = null;
    if( _ref != null )
      cm = _ref.get();
    if( cm == null )
    {
      try
      {
        cm = new ConfigureManager( CONTEXTPATH_FILE );
        _ref = new SoftReference<ConfigureManager>( cm );
      }
      catch (Exception e)
      {
        throw new EngineException( 2161, CONTEXTPATH_FILE );
      }
    }
    return cm;
  } // getConfigureManager


  /**
   * Called just before each save in setContext and removeContext.
   */
  private static void doBackup()
  {
    File f = new File( PathManager.getDataConfPath(), CONTEXTPATH_FILE );
    BackupFile bf = new BackupFile( f, 5 );
    bf.backup();
  } // doBackup


  /**
   * 設定を書き込む。
   *
   * @param sessionid セッション識別子
   * @param setting   書き込む設定
   * @exception EngineException フローエンジンAPIの例外
   * @exception CommunicationException 通信プロトコル異常
   */
  public synchronized static void setContext( String sessionid, ContextSetting setting )
    throws EngineException, CommunicationException, NetException
  {
    try
    {
      debug(EVENT_SESSION, 203, "setContext");
      // Only the session lookup matters here; the returned session is not used.
      getSession(sessionid);

      ConfigureManager cm = getConfigureManager();
      HostWrapper hw = cm.getDefaultHost();
      if (hw == null)
      {
        throw new EngineException(2161, CONTEXTPATH_FILE);
      }
      ContextWrapper cw = hw.getContext(setting.getContextPath());
      // A missing context is created, so setContext both adds new contexts and updates existing
      // ones.
      if (cw == null)
      {
        try
        {
          cw = hw.createContext(setting.getContextPath());
        }
        catch (Exception e)
        {
          log.error(2162, CONTEXTPATH_FILE, e.getMessage());
          throw new EngineException(2162, CONTEXTPATH_FILE, e.getMessage());
        }
      }
      // assignTo changes only the in-memory wrapper; nothing reaches the file until cm.save.
      setting.assignTo(cw);
      try
      {
        doBackup();
        cm.save();

        log.info(161, CONTEXTPATH_FILE, "update: " + setting.getContextPath());
      }
      catch (Exception e)
      {
        log.error(2162, CONTEXTPATH_FILE, e.getMessage());
        throw new EngineException(2162, CONTEXTPATH_FILE, e.getMessage());
      }
      // The processes are reconfigured only after the file has been saved.
      reloadSetting( sessionid );
    }
    catch(EngineException e)
    {
      log.debug( e );
      throw e;
    }
    catch(CommunicationException e)
    {
      log.debug( e );
      throw e;
    }
    catch(NetException e)
    {
      log.debug( e );
      throw e;
    }
    catch(Throwable t)
    {
      log.error( t );
      throw new EngineException(2003, t);
    }
  } // setContext


  /**
   * ユーザーに対する設定を読み込む。
   *
   * @param sessionid セッション識別子
   * @param user      ユーザー
   * @return コンテキスト情報
   * @exception EngineException フローエンジンAPIの例外
   * @exception CommunicationException 通信プロトコル異常
   */
  public synchronized static ContextSetting getContext( String sessionid, User user )
    throws EngineException, CommunicationException
  {
    try
    {
      debug(EVENT_SESSION, 203, "getContext");
      getSession(sessionid);

      ConfigureManager cm = getConfigureManager();
      HostWrapper hw = cm.getDefaultHost();
      if( hw == null )
        throw new EngineException( 2161, CONTEXTPATH_FILE );
      String[] paths = hw.getContextPaths();
      // Returns the first context whose USERNAME equals the user's canonical name, in the order
      // getContextPaths gives, or null when none matches.
      for( int i=0; i<paths.length; i++ )
      {
        ContextWrapper cw = hw.getContext( paths[i] );
        String username = cw.getInitParameter( ContextSetting.INITPARAM_USERNAME );
        if( username != null  &&  username.equals( user.getCanonicalName() ) )
          return new ContextSetting( cw );
      }
      return null;
    }
    catch(EngineException e)
    {
      log.debug( e );
      throw e;
    }
    catch(CommunicationException e)
    {
      log.debug( e );
      throw e;
    }
    catch(Throwable t)
    {
      log.error( t );
      throw new EngineException(2003, t);
    }
  } // getContext


  /**
   * コンテキストに対する設定を読み込む。
   *
   * @param sessionid セッション識別子
   * @param path      コンテキストパス
   * @return コンテキスト情報
   * @exception EngineException フローエンジンAPIの例外
   * @exception CommunicationException 通信プロトコル異常
   */
  public synchronized static ContextSetting getContext( String sessionid, String path )
    throws EngineException, CommunicationException
  {
    try
    {
      debug(EVENT_SESSION, 203, "getContext");
      getSession(sessionid);

      ConfigureManager cm = getConfigureManager();
      HostWrapper hw = cm.getDefaultHost();
      if( hw == null )
        throw new EngineException( 2161, CONTEXTPATH_FILE );
      ContextWrapper cw = hw.getContext( path );
      // An unknown path returns null rather than throwing.
      if( cw == null )
        return null;
      else
        return new ContextSetting( cw );
    }
    catch(EngineException e)
    {
      log.debug( e );
      throw e;
    }
    catch(CommunicationException e)
    {
      log.debug( e );
      throw e;
    }
    catch(Throwable t)
    {
      log.error( t );
      throw new EngineException(2003, t);
    }
  } // getContext


  /**
   * コンテキスト設定を削除する。
   *
   * @param sessionid セッション識別子
   * @param path      コンテキストパス
   * @exception EngineException フローエンジンAPIの例外
   * @exception CommunicationException 通信プロトコル異常
   */
  public synchronized static void removeContext( String sessionid, String path )
    throws EngineException, CommunicationException, NetException
  {
    try
    {
      debug(EVENT_SESSION, 203, "removeContext");
      getSession(sessionid);

      ConfigureManager cm = getConfigureManager();
      HostWrapper hw = cm.getDefaultHost();
      if( hw == null )
        throw new EngineException( 2161, CONTEXTPATH_FILE );
      ContextWrapper cw = hw.getContext( path );
      // Removing a path that does not exist does nothing: no backup, no save and no reload.
      if( cw == null )
        return;
      // A context marked as not removable fails with 2163 before anything is changed.
      if (!new ContextSetting(cw).canRemove())
        throw new EngineException( 2163, path );
      hw.removeContext( path );
      try
      {
        doBackup();
        cm.save();

        log.info(161, CONTEXTPATH_FILE, "remove: " + path);
      }
      catch (Exception e)
      {
        log.error(2162, CONTEXTPATH_FILE, e.getMessage());
        throw new EngineException(2162, CONTEXTPATH_FILE, e.getMessage());
      }
      reloadSetting( sessionid );
    }
    catch(EngineException e)
    {
      log.debug( e );
      throw e;
    }
    catch(CommunicationException e)
    {
      log.debug( e );
      throw e;
    }
    catch(NetException e)
    {
      log.debug( e );
      throw e;
    }
    catch(Throwable t)
    {
      log.error( t );
      throw new EngineException(2003, t);
    }
  } // removeContext


  /**
   * コンテキスト設定の一覧を取得する。
   *
   * @param sessionid セッション識別子
   * @return コンテキスト設定の一覧
   * @exception EngineException フローエンジンAPIの例外
   * @exception CommunicationException 通信プロトコル異常
   */
  public synchronized static ContextSetting[] listContext( String sessionid )
    throws EngineException, CommunicationException
  {
    try
    {
      debug(EVENT_SESSION, 203, "listContext");
      getSession(sessionid);

      ConfigureManager cm = getConfigureManager();
      HostWrapper hw = cm.getDefaultHost();
      if( hw == null )
        throw new EngineException( 2161, CONTEXTPATH_FILE );
      String[] paths = hw.getContextPaths();
      // The paths are sorted in place so the list comes back in alphabetical order.
      Arrays.sort( paths );
      ContextSetting[] ret = new ContextSetting[paths.length];
      for( int i=0; i<paths.length; i++ )
      {
        ContextWrapper cw = hw.getContext( paths[i] );
        ret[i] = new ContextSetting( cw );
      }
      return ret;
    }
    catch(EngineException e)
    {
      log.debug( e );
      throw e;
    }
    catch(CommunicationException e)
    {
      log.debug( e );
      throw e;
    }
    catch(Throwable t)
    {
      log.error( t );
      throw new EngineException(2003, t);
    }
  } // listContext


  /**
   * サーバーにコンテキストパスの設定ファイルの再読み込みを要求する
   *
   * @param sessionid セッション識別子
   * @exception CommunicationException 通信プロトコル異常
   * @exception NetException HTTPサーバーでの異常
   */
  public synchronized static void reloadSetting( String sessionid )
    throws CommunicationException, NetException, EngineException
  {
    try
    {
      debug(EVENT_SESSION, 203, "reloadSetting");
      getSession(sessionid);

      HttpProcess hp;
      // Each named process that exists is reconfigured; missing ones are skipped.
      for( int i=0; i<HTTP_PROCESSES.length; i++ )
      {
        hp = HttpManager.getProcess( HTTP_PROCESSES[i] );
        if( hp != null )
          hp.configure();
      }
      log.info(162, CONTEXTPATH_FILE);
    }
    catch(CommunicationException e)
    {
      log.debug( e );
      throw e;
    }
    catch(NetException e)
    {
      log.debug( e );
      throw e;
    }
    catch(Throwable t)
    {
      log.error( t );
      throw new EngineException(2003, t);
    }
  } // reloadSetting

  /**
   *概要:コンテキストパスの設定ファイルからセッションのユーザーのコンテキストパスを取得する<br>
   *
   * @param sessionid セッション識別子
   * @return String コンテキストパス
   * @exception EngineException フローエンジンAPIの例外
   * @exception CommunicationException 通信プロトコル異常
   */
  public static String getContextPath( String sessionid )
    throws EngineException, CommunicationException
  {
    try
    {
      debug( EVENT_SESSION, 203, "getContextPath" );
      FlowSession session = getSession( sessionid );
      String username = session.getUser().getCanonicalName();

      ConfigureManager cm = getConfigureManager();
      HostWrapper hw = cm.getDefaultHost();
      if( hw == null )
        throw new EngineException( 2161, CONTEXTPATH_FILE );
      String paths[] = hw.getContextPaths();

      // Holds the fallback path, returned only when no flow context names this user; a later match
      // overwrites an earlier one, and the result is null when nothing matches.
      String def = null;
      for( int i = 0; i < paths.length; i++ )
      {
        ContextWrapper cw = hw.getContext( paths[i] );
        String classname = cw.getClassname();
        // For flow contexts, new or old class, a matching USERNAME returns at once, while a
        // context without a username becomes the fallback. For example, with "/a" having no user
        // and "/b" owned by bob, bob gets "/b" and carol gets "/a".
        if(ContextSetting.FLOW_CLASS.equals( classname ) || ContextSetting.FLOW_CLASS_OLD.equals( classname ) )
        {
          String uname = cw.getInitParameter ( ContextSetting.INITPARAM_USERNAME );
          if( uname != null  &&  uname.length() != 0 )
          {
            if( uname.equals( username ) )
              return paths[i];
          }
          else
          {
            def = paths[i];
          }
        }

        //FlowExecByURLForOldはSUPPORT_USERSで所有者を管理しているので
        //見に行く
        if( FlowExecByURLForOld.class.getName().equals( classname ))
        {
           String unames = cw.getInitParameter( "SUPPORT_USERS" );
           if( unames != null )
           {
               // SUPPORT_USERS is split on ';' and compared exactly, without trimming.
               StringTokenizer st = new StringTokenizer( unames, ";" );
               while( st.hasMoreTokens() )
               {
                   String uname = st.nextToken();
                   if( uname != null && uname.equals( username ))
                   {
                       def = paths[i];
                       break;
                   }
               }
           }
        }

      }
      return def;
    }
    catch( EngineException e )
    {
      log.debug( e );
      throw e;
    }
    catch( CommunicationException e )
    {
      log.debug( e );
      throw e;
    }
    catch( Throwable t )
    {
      log.error( t );
      throw new EngineException( 2003, t );
    }
  } // getContextPath


  public static void notifyChangeUser( String sessionid, User user )
    throws CommunicationException, NetException, EngineException
  {
    ContextSetting context = getContext( sessionid, user );
    // A user with no context is left unchanged.
    if( context == null ) return;
    // A null on either side counts as "", so null and "" are treated as equal; only a real change
    // in the home directory saves the file and reloads the processes through setContext.
    String s1 = ( user.getHomeDirectory (true, true) == null ) ? "" : user.getHomeDirectory (true, true);
    String s2 = ( context.getDocumentBase() == null ) ? "" : context.getDocumentBase();
    if( !s1.equals( s2 ) )
    {
      context.setDocumentBase( s1 );
      setContext( sessionid, context );
    }
  } // notifyChangeUser

} // ContextSettingInterface
