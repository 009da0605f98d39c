/*
 * Represents one logged-in server session as a node in the designer's file tree, and routes
 * project, function-library, file, trigger and search work through one shared FlowDeployClient.
 * connect() shows the login dialog, logs in, checks the server version, then calls
 * connect(client), which reads the version-control options and the user's read-only flag before
 * the base class connects. The base class calls doConnect, which fills two path-to-name maps from
 * the server; the inner project and library managers, the list providers and the file
 * rename/delete handlers keep those maps current. disconnect() logs out and clears every cached
 * value so the next connect starts from scratch.
 */
package com.pelvonia.asteria.flowbuilder2.server;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.rest.RestCallHandler;
import com.pelvonia.asteria.communication.client.AsteriaClient;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClient;
import com.pelvonia.asteria.communication.client.VersionMismatchException;
import com.pelvonia.asteria.connection.client.ConnectionClient;
import com.pelvonia.asteria.connection.client.ExternalConnectionClient;
import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectUtil;
import com.pelvonia.asteria.flowbuilder2.binder.BinderManager;
import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.compile.CompileResultHandler;
import com.pelvonia.asteria.flowbuilder2.compile.FunctionLibCompileHandler;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.dnd.FileTransferable;
import com.pelvonia.asteria.flowbuilder2.dnd.ServerFileTransferable;
import com.pelvonia.asteria.flowbuilder2.event.BinderManagerEvent;
import com.pelvonia.asteria.flowbuilder2.event.BinderManagerListener;
import com.pelvonia.asteria.flowbuilder2.event.FileManagerEvent;
import com.pelvonia.asteria.flowbuilder2.execute.FlowExecuter;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.file.DirectoryNode;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectLoadHelper;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectNode;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectParser;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectSerializer;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibManager;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibNode;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibParser;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibSerializer;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowengine2.ashttpd.ContextSetting;
import com.pelvonia.asteria.flowengine2.ashttpd.ContextSettingClient;
import com.pelvonia.asteria.flowengine2.ashttpd.ExternalContextSettingClient;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.flowengine2.client.FlowExecuteClient;
import com.pelvonia.asteria.flowengine2.client.FunctionLibClient;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariablesStatus;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.funclib.FunctionLibInfo;
import com.pelvonia.asteria.flowengine2.provider.FunctionLibListProvider;
import com.pelvonia.asteria.flowengine2.provider.ProjectListProvider;
import com.pelvonia.asteria.flowengine2.provider.SourceInfo;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.login.LoginAddress;
import com.pelvonia.asteria.gui.login.LoginDialog;
import com.pelvonia.asteria.gui.login.LoginUtil;
import com.pelvonia.asteria.gui.login.ServerInfo;
import com.pelvonia.asteria.gui.resource.Resource;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.repository.client.ExternalFileClient;
import com.pelvonia.asteria.repository.client.FileClient;
import com.pelvonia.asteria.httpclient.HttpHeader;
import com.pelvonia.asteria.httpclient.HttpHeaders;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.tm.trigger.TriggerComparator;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.PatternFilenameFilter;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.Stash;
import com.pelvonia.asteria.vc.command.Status;
import com.pelvonia.ipex.stream.OutputStreamByStream;
import com.pelvonia.swing.tree.NodeIconProvider;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * サーバーノード
 */
public class ServerHomeNode extends HomeNode implements NodeIconProvider {
    
    /** デフォルトの背景色 */
    public static final String DEFAULT_COLOR = "#ffffffff";
    
    /** デフォルトの色にセットされる透明度 */
    private static final int DEFAULT_ALPHA_VALUE = 65;
    
    /** オンラインアイコン */
    private static final Icon ONLINE_ICON = IconConstants.getImageIcon("server_online.png");
    /** オフラインアイコン */
    private static final Icon OFFLINE_ICON = IconConstants.getImageIcon("server_offline.png");

    /** サーバ設定が取得できなかった時に、Dummyをセットするためのオブジェクト */
    private static final Object DUMMY_CONTEXT_SETTING = new Object();
    
    /** クライアント */
    private FlowDeployClient    _client = null;
    
    /** ホスト名 (ポート番号が付く場合もあり) */
    private String              _host = null;
    /**  SSLを使用か */
    private boolean             _isSsl = false;
    /**  ユーザ名 */
    private String              _username = null;
    /**  ワークグループ */
    private String              _workgroup = null;
    /**  パスワード */
    private Password            _password = null;
    
    /**  サーバー表示名 */
    private String _displayName = null;
    
    /** 背景色 */
    private Color               _backgroundColor = Color.WHITE;
    
    /**  サーバ設定 */
    private Object              _contextSetting = null;
    
    /**
     * Trigger cache, sorted with TriggerComparator. It is loaded lazily by
     * getTriggers/getAllTriggers, edited in place by addTrigger/removeTrigger, and reset to null
     * on refresh, refreshTriggers and disconnect.
     */
    private Trigger[]           _triggers = null;
    /**
     * True only when the server returned version-control options during connect(client); it stays
     * false otherwise.
     */
    private boolean             _bVersionControl = false;
    /**
     * Holds "GIT" when the server option asteria.vc.type is GIT, "SVN" for any other value, and
     * null while version control is off.
     */
    private String _versionControlType = null;
    /**
     * Built from the server's asteria.vc.needsLockFiles pattern; it stays null when that option is
     * empty, missing or rejected, and then isNeedsLock answers false for every path.
     */
    private PatternFilenameFilter _needsLockFilter = null;
    /**
     * Three states: null means the stash-exists query did not succeed or has not run, and
     * TRUE/FALSE record whether a stash is present. Only callStashExists writes it.
     */
    private Boolean _stashExists = null;
    /**
     * Revision shown in toString; setRevision only replaces it with a non-empty GIT revision other
     * than "0", and disconnect resets it to "".
     */
    private String _revision = "";

    /** プロジェクトファイル名→情報のマップ */
    private Map          _projectMap = null;
    /** ファンクションライブラリ */
    private Map          _funclibMap = null;
    
    /**
     * コンストラクタ
     *
     *  @param host      ホスト名
     *  @param isSsl     SSL使用か
     *  @param username  ユーザ名
     *  @param workgroup ワークグループ/ドメイン
     */
    public ServerHomeNode( String host, boolean isSsl, String username, String workgroup ) {
        // The constructor stores only identity data; no client exists until connect runs, so
        // isConnected is false after construction.
        _username = username;
        _host = host;
        _isSsl = isSsl;
        _workgroup = workgroup;
    }
    
    /**
     * ホスト名を取得
     * @return ホスト名 ポート番号が付く場合もあり
     */
    public String getHost() {
        return _host;
    }
    
    /**
     * SSLか判定
     * @return 判定結果
     */
    public boolean isSsl() {
        return _isSsl;
    }
    /**
     * ユーザ名を取得
     * @return ユーザ名
     */
    public String getUserName() {
        return _username;
    }
    /**
     * ワークグループを取得
     * @return ワークグループ
     */
    public String getWorkgroup() {
        return _workgroup;
    }
    /**
     * パスワードを設定
     * @param password パスワード
     */
    public void setPassword( Password password ) {
        _password = password;
    }
    /**
     * パスワードを取得
     * @return パスワード
     */
    public Password getPassword() {
        return _password;
    }
    
    /**
     * サーバー表示名を設定
     * @param displayName サーバー表示名
     */
    public void setDisplayName(String displayName) {
        _displayName = displayName;
    }
    

    
    /**
     * サーバー表示名を取得
     * @return サーバー表示名
     */
    public String getDisplayName() {
        return _displayName;
    }

    /**
     * 背景色を設定
     * @param color 背景色
     */
    public void setBackgroundColor(Color color) {
        _backgroundColor = color;
    }
    
    /**
     * 背景色を取得
     * @return 背景色の文字列
     */
    public String getBackgroundColorString() {
        // Gives the stored color as hex text, or null when no color is set, so a null color
        // round-trips as "no setting" and is not turned into white.
        return _backgroundColor != null ? ParserUtil.colorToHexString(_backgroundColor) : null;
    }
    
    /**
     * 背景色を取得
     * @return 背景色
     */
    public Color getBackgroundColor() {
        // Plain white and a null color both come back as white with alpha 65, so the default
        // background is partly see-through; any other stored color is returned unchanged.
        return _backgroundColor != null ? ( _backgroundColor.equals(Color.WHITE) ? addAlpha65(Color.WHITE) : _backgroundColor)  : addAlpha65(Color.WHITE);
    }

    /**
     * 透明度65を付けた色を取得
     * @param color オリジナルカラー
     * @return 透明度を追加した色
     */
    private Color addAlpha65(Color color) {
        // Keeps the red, green and blue of the given color and replaces its alpha with
        // DEFAULT_ALPHA_VALUE. For example, white gives (255, 255, 255, 65).
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), DEFAULT_ALPHA_VALUE);        
    }
    
    /**
     * 比較用のユーザ名を取得
     * @return ユーザ名
     */
    public String getCanonicalUserName() {
        // The workgroup is prepended with no separator: workgroup "wg" and user "bob" give
        // "wgbob". A null workgroup returns the bare user name.
        if ( _workgroup == null ) {
            return _username;
        }
        return _workgroup + _username;
    }
    
    /**
     * ファイルマネージャを生成
     * @return ファイルマネージャ
     */
    protected FileManager createFileManager() {
        // A file manager needs a live client, so calling this before connect(client) has stored
        // one throws IllegalStateException.
        if ( _client == null ) {
            throw new IllegalStateException();
        }
        // The file client is a MyFileClient, so every downloaded stream is an HttpInputStream;
        // doLoadDocument depends on this when it casts the stream to read Last-Modified.
        return new ServerFileManager( new MyFileClient( _client ) );
    }
    
    /**
     * プロジェクトマネージャを生成
     * 接続時のみ有効
     * @return プロジェクトマネージャ
     */
    protected ProjectManager createProjectManager() {
        // Returns null while disconnected; the inner manager reads _projectMap and _client
        // directly.
        return isConnected() ? new MyProjectManager() : null;
    }
    
    /**
     * ファンクションライブラリマネージャを生成
     * 接続時のみ有効
     * @return ファンクションライブラリマネージャ
     */
    protected FunctionLibManager createFunctionLibManager() {
        // Returns null while disconnected; the inner manager reads _funclibMap and _client
        // directly.
        return isConnected() ? new MyFunctionLibManager() : null;
    }
    /**
     * フロー実行オブジェクト生成
     * @return フロー実行オブジェクト
     */
    public FlowExecuter getFlowExecuter() {
        // Each call wraps the current client in a new execute client, and returns null when no
        // session is open.
        return isConnected() ? new ServerFlowExecuter( new FlowExecuteClient( _client ) ) : null;
    }
    
    /**
     * コネクションプロバイダ生成
     * @return コネクションプロバイダ
     */
    public ConnectionProvider createConnectionProvider() {
        // Returns a fresh provider on each call while connected, and null otherwise.
        return isConnected() ? new ServerConnectionProvider( new ExternalConnectionClient( _client ) ) : null;
    }
    
    /**
     * サーバに接続
     * @return 接続結果
     * @throws IOException 通信例外
     */
    public boolean connect() throws IOException {
        // An open session is reused as is, so the login dialog is never shown twice for the same
        // node.
        if ( isConnected() ) {
            return true;
        }
        String  addr = getHost();
        boolean isSsl = isSsl();
        
        String      username = getUserName();
        // Splits a domain-qualified name at its last slash: "dom/bob" gives domain "dom" and user
        // "bob"; "/bob" has idx 0 and gives domain "/" and user "bob"; "bob" has idx -1 and gives
        // domain null with the name unchanged, because substring(0) returns the whole string.
        int         idx = getUserName().lastIndexOf( '/' );
        String      domain = ((idx == 0) ? "/" : ((idx == -1) ? null : username.substring( 0, idx )));        
        username = username.substring( idx + 1 );

        String      workgroup = getWorkgroup();
        
        Password    password = getPassword();
        String      displayName = getDisplayName();
        
        // The cached dialog is put in fixed mode and filled with this node's address, user,
        // password, domain and display name, so the user mostly confirms or types the password.
        LoginDialog dlg = LoginDialog.getCachedInstance();
        dlg.setFixedMode(true);
        dlg.setAddress( addr, isSsl );
        dlg.setUserName( username );
        dlg.setPassword( password );
        dlg.setDomain( domain );
        dlg.setDisplayName( displayName );  
        
        
        FlowDeployClient client = null;
        
        UIUtil.showWindowFitOntoScreen(dlg);
        // Cancelling the dialog returns false without creating a client, and the stored password
        // and display name are left unchanged.
        if ( dlg.isOK() == false ) {
            return false;
        }
        
        // Whatever was typed in the dialog is used for this login, whether or not it is saved;
        // whether it is kept on the node is decided after a successful login.
        password = dlg.getPassword();
        _displayName = dlg.getDisplayName();
            
        // The REST base URL comes from the dialog's server info, so an address edited in the
        // dialog is used here and not _host.
        client  = new FlowDeployClient( new RestCallHandler( ((LoginAddress)dlg.getServerInfo()).getRESTBaseURLString() ) );
        
        // プロキシ設定をセット
        Application.getInstance().getProxySetting().applyTo(client);
        
        // Login uses the canonical user built from workgroup, domain and user name, with the
        // default session lifetime.
        try {
            client.login(
                LoginUtil.getCanonicalUserName(workgroup, domain, username), 
                password, 
                LoginUtil.getDefaultLifetime() );
    
            String version = client.getProductVersion();
            // Servers whose product version starts with "4." are refused: an error is shown, the
            // session just opened is logged out, and false is returned.
            if ( version.startsWith("4.") ) {
                MessageDialog
                        .showError(Resource
                                .getString("LoginDialog.VERSION.OLD"));
            	interruptConnect(client);
            	return false;
            }
            // A validateVersion result of -1 is treated the same as a "4." version: show the
            // old-version message, log out, and return false.
            if ( client.validateVersion(version) == -1 ) {
                MessageDialog
                        .showError(Resource
                                .getString("LoginDialog.VERSION.OLD"));
            	interruptConnect(client);
            	return false;
            }
        } catch ( VersionMismatchException e ) {
            // Each mismatch status maps to its own message key (SERVER_OLD to OLD, SERVER_NEW to
            // NEW, anything else to UNKNOWN), and the method returns false.
            VersionMismatchException.STATUS status = e.getStatus();
            if ( status == VersionMismatchException.STATUS.SERVER_OLD ) {
                MessageDialog.showError( Resource.getString( "LoginDialog.VERSION.OLD" ) );
            } else if ( status == VersionMismatchException.STATUS.SERVER_NEW ) {
                MessageDialog.showError( Resource.getString( "LoginDialog.VERSION.NEW" ) );
            } else {
                MessageDialog.showError( Resource.getString( "LoginDialog.VERSION.UNKNOWN" ) );
            }
            return false;
        } catch (IOException e) {
            // Other I/O failures during login or the version query are shown to the user and
            // reported as a failed connect, not rethrown.
            MessageDialog.showError( e );
            return false;
        }
        
        // This point is reached only after a successful login and version check: the dialog's
        // history list is updated and a retry handler is attached to the client.
        dlg.updateComboItems();
        client.setRetryHandler(new ReconnectHandlerEx(AppConstants.APPLICATION_NAME, LoginUtil.getDefaultLifetime()));
        
        // The password stays on the node only when the user ticked save; otherwise it is cleared,
        // so the next connect asks for it again.
        if ( dlg.isSavePassword() ) {
            _password = password;
        } else {
            _password = null;
        }
        
        // Handing over to connect(client) finishes setup: version-control options, the read-only
        // flag and the base-class connect.
        return connect( client );
    }
    
    /**
     * Logs out a client that was rejected after login; logout errors are swallowed because a
     * failed connect is being reported anyway.
     */
    private void interruptConnect(FlowDeployClient client) {
    	if (client != null) {
    		try {
				client.logout();
			} catch (AsteriaClientException e) {
			}	
    	}
    }
    

    /**
     * バージョン管理が有効であることを確認
     * @return true のとき、有効 
     */
    public boolean isVersionControl() {
        return _bVersionControl;
    }
    
    public String getVersionControlType() {
        return _versionControlType;
    }
    /**
     * ロックが必要なファイルか
     * @param filepath ファイルパス
     * @return true のとき necessary of lock
     */
    public boolean isNeedsLock(String filepath) {
        // With no lock pattern every file is treated as not needing a lock.
        if (_needsLockFilter == null) {
            return false;
        }
        // Only the last path segment is matched: "dir/sub/book.xls" is tested as "book.xls", and a
        // path without a slash is tested whole.
        String name = filepath;
        int idx = filepath.lastIndexOf('/');
        if (idx != -1) {
            name = filepath.substring(idx + 1);
        }
        return _needsLockFilter.accept( name );
    }
    
    public boolean isStashSupported() {
        // Support is inferred from the last stash-exists query having succeeded; that query only
        // runs for GIT repositories.
        return _stashExists != null;     
    }
    
    public boolean stashExists() {
        return Boolean.TRUE.equals(_stashExists);
    }

    public void createStash() throws IOException {
        // Creates a stash only when support is known and none exists yet. The finally block
        // re-queries the state even if the command throws, so _stashExists follows the server.
        if ( _stashExists != null && !_stashExists ) {
            try {
                Stash stashCommand = new Stash( Stash.StashMode.STASH_CREATE );
                FileManager fm = getFileManager();
                fm.versionControl(stashCommand);                
            }
            finally {
                callStashExists();
            }           
        }
    }
    
    public CommandResult applyStash() throws IOException {
        // Applies only when a stash is known to exist, and returns null otherwise. As in
        // createStash, the state is re-queried whether or not the command throws.
        if ( _stashExists != null && _stashExists ) {
            try {
                Stash stashCommand = new Stash( Stash.StashMode.STASH_APPLY );
                FileManager fm = getFileManager();
                return fm.versionControl(stashCommand);  
            }
            finally {
                callStashExists();
            }
        }
        return null;
    }
    
    private void callStashExists() throws IOException {
        Stash stashCommand = new Stash( Stash.StashMode.STASH_EXISTS );
        FileManager fm = getFileManager();
        // The first list element of a successful result is read as the Boolean answer; a failed
        // command sets the state back to null, which isStashSupported reports as unsupported.
        CommandResult stashRes = fm.versionControl(stashCommand);
        if (stashRes.isSucceed()) {
            _stashExists = (Boolean)stashRes.getList().get(0);
        } else {
            _stashExists = null;
        }
    }
    
    public void setRevision(String revision) {
        // Only GIT revisions are stored, and an empty value or "0" leaves the previous revision in
        // place, so the label does not blank out on a missing value.
        if (this.getVersionControlType() == "GIT" && !StringUtil.isEmpty(revision) && !revision.equals("0")) {
            _revision = revision;
        }
    }
    
    /**
     * サーバに接続
     * 
     * @param client
     *            クライアント
     * @return 接続結果
     * @throws IOException
     *             通信例外
     */
    public boolean connect( FlowDeployClient client ) throws IOException {
        // Any open session is logged out and cleared first, so caches from the previous client
        // never mix with the new one.
        if ( isConnected() ) {
            disconnect();
        }
        _client = client;
        // A null client or one that is not logged in leaves _client set to that value and returns
        // false without calling the base connect.
        if ( _client != null && _client.isLoggedIn() ) {
            // A non-null option map is what turns version control on; the type and lock pattern
            // are read from it only in that case.
            Map map = new ExternalFileClient(_client).getVersionControlOption();
            _bVersionControl = ( map != null );
            if ( map != null ) {
                String type = (String) map.get("asteria.vc.type");
                if (type != null && type.equals("GIT")) {
                    _versionControlType = "GIT";
                }
                else {
                    // default
                    _versionControlType = "SVN";
                }
                String needsLock = (String) map.get("asteria.vc.needsLockFiles");
                if ( needsLock != null && needsLock.length() > 0 ) {
                    try {
                        // A pattern that PatternFilenameFilter rejects is printed and skipped,
                        // leaving the filter null so no file needs a lock.
                        _needsLockFilter = new PatternFilenameFilter( needsLock );
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
            User user = _client.getLoginUser();
            // The user attribute is parsed with Boolean.valueOf, so only "true" (any case) makes
            // the node read-only; a missing attribute means writable.
            String strReadOnly = (String)user.getAttribute( "asteria.flowengine.designerReadOnly" );
            setReadOnly( strReadOnly != null ? Boolean.valueOf(strReadOnly) : false );
                    
            // The base connect runs before the GIT queries because those go through
            // getFileManager.
            boolean res = super.connect();
            // For GIT, the stash state is read first, then the working-copy status supplies the
            // revision shown in the node label.
            if (_bVersionControl && _versionControlType == "GIT") {
                this.callStashExists();              
                FileManager fm = getFileManager();  
                CommandResult result =fm.versionControl(new Status());
                this.setRevision(result.getRevision());
            }
            // For the user "/asu" the session is kept only if hasProjetNode() holds; otherwise it
            // disconnects, shows an error and returns false.
            if ( user.getCanonicalName().equals( "/asu" ) ) {
                if (hasProjetNode()) {
                    return res;
                }
                this.disconnect();
                MessageDialog.showError( Resource.getString( "LoginDialog.ASU_USER.MSG" ) );
                return false;
            }
            return res;
        }
        return false;
    }
        
    /**
     * サーバから切断
     */
    public void disconnect() {
        if ( isConnected() ) {
            
            // Logout failures are ignored so local state is still cleared.
            try {
                _client.logout();
            } catch ( AsteriaClientException e ) {
                // ignore
            }
            // Every per-session cache is cleared here, so getters that fill lazily, such as
            // getContextSetting and getTriggers, fetch again after the next connect.
            _client = null;
            _projectMap = null;
            _funclibMap = null;
            _contextSetting = null;
            _triggers = null;
            _needsLockFilter = null;
            DesignerApp app = (DesignerApp)Application.getInstance();
            // Work files downloaded from this server are closed through the application's
            // work-file map before the base class disconnects.
            app.getWorkFileMap().closeServer(this);
            
            setReadOnly( false );
            
            _revision = "";
            _projectCache.clear();
            _cannotReadList.clear();
            
            super.disconnect();
            
        }
        
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer    buf = new StringBuffer();
        
        // The label is display name (or host when that is empty), " - ", user, then either " -
        // revision" or a run of spaces, then "(workgroup)" when one is set. Example: "dev - bob -
        // a1b2(wg)".
        buf.append(StringUtil.isEmpty(_displayName) ? _host : _displayName )  
            .append(" - ").append( _username );
        
        if (!StringUtil.isEmpty(_revision)) {
            buf.append(" - ").append( _revision );
        } else {
        	buf.append( "                  " );
        }
        if ( _workgroup != null && _workgroup.length() > 0 ) {
            buf.append( '(' ).append( _workgroup ).append( ')' );
        }
        return buf.toString();
    }
    
    /**
     * Builds the same label as toString but without the padding used when there is no revision:
     * "dev - bob" instead of "dev - bob" plus spaces.
     */
    public String toStringWithoutSpase() {
        StringBuilder sb = new StringBuilder();
        sb.append(StringUtil.isEmpty(_displayName) ? _host : _displayName).append(" - ").append(_username);
        if (!StringUtil.isEmpty(_revision)) { sb.append(" - ").append( _revision ); }
        if ( _workgroup != null && _workgroup.length() > 0 ) { sb.append( '(' ).append( _workgroup ).append( ')' ); }
        return sb.toString();
    }
    
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals( Object o ) {
        // Two nodes are equal when host, user name and workgroup match, with two null workgroups
        // counting as equal. Display name, SSL flag and connection state are ignored.
        if ( o instanceof ServerHomeNode ) {
            ServerHomeNode  shn = (ServerHomeNode)o;
            return ( shn._host.equals( _host ) && 
                    shn._username.equals( _username ) &&
                    (( shn._workgroup == null && _workgroup == null ) | ( shn._workgroup != null && shn._workgroup.equals( _workgroup ) )) );                    
        }
        return false;
    }
    
    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Adds the hash codes of the same fields equals compares, so equal nodes always hash
        // alike; a null workgroup adds nothing.
        int   ret = _host.hashCode() + _username.hashCode();
        if ( _workgroup != null ) {
            ret += _workgroup.hashCode();
        }
        return ret;
    }
    
    /**
     * クライアントを取得
     * @return クライアント
     */
    public FlowDeployClient getClient() {
        return _client;
    }
    
    /**
     * ドキュメントを読み込む
     * 
     * @param filepath
     *            ファイルパス
     * @param mgr
     *            バインダマネージャ
     * @return ドキュメント
     * @throws IOException
     *             IO例外
     * @throws ParseException
     *             パース例外
     */
    public Document doLoadDocument(String filepath, BinderManager mgr) throws IOException, ParseException {
        // Uses the node's current file manager, so it needs a connected session.
        return doLoadDocument(getFileManager(), filepath, mgr);
    }
    
    protected Document doLoadDocument(FileManager fmgr, String filepath, BinderManager mgr) throws IOException, ParseException {
        // A null stream from the file manager is passed on as a null document.
        InputStream     is = fmgr.load( filepath );
        if ( is == null ) {
            return null;
        }
        try {
            // The cast is valid because the file manager was built over MyFileClient, which wraps
            // each download in HttpInputStream.
            Date            d = ((HttpInputStream)is).lastModified();
            Document        doc = DOMUtil.newInstance().parse( is );
            
            if ( mgr instanceof ProjectManager ) {
                // Projects are stamped with the server's Last-Modified time as an fb:modified
                // attribute on the root element.
                doc.getDocumentElement().setAttributeNS( "http://www.pelvonia.com/asteria/flowbuilder", "fb:modified", new Value( d ).toString() );
            }
            else if ( mgr instanceof FunctionLibManager ) {
                // ファンクションライブラリの場合、UpdateDateがなければ追加
                Element root = doc.getDocumentElement();
                root.setAttributeNS( "http://www.pelvonia.com/asteria/flowbuilder", "fb:modified", new Value( d ).toString() );
                // UpdateDateを検索
                Node            child = root.getFirstChild();
                Element         updateDate = null;
                
                while (child != null) {
                    // Looks only at the root's direct element children for an fb:Property whose
                    // name attribute is "UpdateDate", stopping at the first match.
                    if ( child.getNodeType() == Node.ELEMENT_NODE && DOMUtil.isQName( child, "http://www.pelvonia.com/asteria/flowbuilder", "Property" ) ) {
                        Element     el = (Element)child;
                        if ( "UpdateDate".equals( el.getAttribute( "name" ) ) ) {
                            updateDate = el;
                            break;
                        }
                    }

                    child = child.getNextSibling();
                }
                
                // When no such property exists, an fb:UpdateDate element holding the Last-Modified
                // time is appended to the root. An existing property is left as it is.
                if ( updateDate == null ) {
                    updateDate = doc.createElementNS( "http://www.pelvonia.com/asteria/flowbuilder", "fb:UpdateDate" );
                    updateDate.appendChild( doc.createTextNode( new Value( d ).toString() ) );
                    root.appendChild( updateDate );
                }
            }
            
            return doc;
        }
        catch ( ProcessorException e ) {
            // XML processing errors come out as the designer's ParseException; the finally block
            // closes the stream on every path.
            throw new ParseException( e );
        }
        finally {
            is.close();
        }
    }
    
    /**
     * 接続して初期化
     * @throws IOException IO例外
     */
    protected void doConnect() throws IOException {
        // Both name maps are filled before the base connect runs, because createBinderNode reads
        // them to name project and library nodes.
        initProjectMap();
        initFunctionLibMap();
        
        super.doConnect();
    }
    
    private void initProjectMap() {
        // A new map replaces the old one on each call, so projects removed from the server
        // disappear on refresh.
        _projectMap = new HashMap();
        
        FlowAdminClient ac = new FlowAdminClient( _client );
        
        try {
            ProjectId[]     idList = ac.getProjectList();
            for ( int i = 0; i < idList.length; i++ ) {
                ProjectId   id = idList[ i ];
                _projectMap.put( id.getFileName(), id );
            }
        } catch ( AsteriaClientException e ) {
            // If the server list cannot be read, the error is printed and the map holds only the
            // open projects added below.
            e.printStackTrace();
        }
        
        Iterator        it = getProjectManager().getActiveProjects();
        Project         project;
        
        while ( it.hasNext() ) {
            project = (Project)it.next();
            String      filepath = project.getFilePath();
            // Open projects that the server list lacks, such as ones not yet saved, are added with
            // the current user as owner, so name lookups still find them.
            if ( _projectMap.get( filepath ) == null ) {
                // アクティブだが、まだ保存されていないものをここで登録
                ProjectId   id = new ProjectId( _username, project.getName() );
                id.setFileName( filepath );
                _projectMap.put( filepath, id );
            }
        }
    }

    private void initFunctionLibMap() {
        // Maps library file path to library name, and is rebuilt on each connect and refresh.
        _funclibMap = new HashMap();
        
        FunctionLibClient   fc = new FunctionLibClient( _client );
        
        try {
            FunctionLibInfo[]   files = fc.getFunctionLibList( false );
            for ( int i = 0; i < files.length; i++ ) {
                _funclibMap.put( files[ i ].getFilePath(), files[ i ].getName() );
            }
        } catch ( AsteriaClientException e ) {
            e.printStackTrace();
        }
        
        // As with projects, open libraries missing from the server list are added so their names
        // resolve.
        Iterator        it = getFunctionLibManager().getActiveFunctionLibs();
        FunctionLib     lib;
        
        while ( it.hasNext() ) {
            lib = (FunctionLib)it.next();
            String      filepath = lib.getFilePath();
            if ( _funclibMap.get( filepath ) == null ) {
                // アクティブだが、まだ保存されていないものをここで登録
                _funclibMap.put( filepath, lib.getName() );
            }
        }
    }
    
    protected BinderNode createBinderNode(FileInfo info, int fileType) {
        // The file type selects the node class; a type other than 1 or 2 throws
        // IllegalStateException.
        switch ( fileType ) {
        case 1:
            // プロジェクト
            String      projectName = null;
            // The project name comes from _projectMap by relative path, and is null when the map
            // is not built yet or the file is not listed.
            if ( _projectMap != null ) {
                ProjectId   id = (ProjectId)_projectMap.get( info.getRelativePath() );
                if ( id != null ) {
                    projectName = id.getName();
                }
            }
            return new ProjectNode( projectName, info );
        case 2:
            // ファンクションライブラリ
            String      funclibName = null;
            if ( _funclibMap != null ) {
                // The library name is looked up the same way in _funclibMap, and stays null when
                // the map or the entry is missing.
                funclibName = (String)_funclibMap.get( info.getRelativePath() );
            }
            return new FunctionLibNode( funclibName, info );
        default:
            throw new IllegalStateException();
        }
    }
    
    protected void doRefresh( FlowTreeNode ftnode, String rootPath, boolean bRefresh ) throws IOException {
        // On a full refresh the name maps are rebuilt before the base refresh, and the context
        // setting and trigger caches are dropped after it, so both are fetched again on next use.
        if ( bRefresh ) {
            initProjectMap();
            initFunctionLibMap();
        }
        super.doRefresh( ftnode, rootPath, bRefresh );
        if ( bRefresh ) {
            // コンテキストとトリガーを初期化しておく
            _contextSetting = null;
            _triggers = null;
        }
    }

    /**
     * プロジェクトを直列化してDocumentを生成
     * @param project プロジェクト
     * @return Documentオブジェクト
     */
    private Document serializeProject( Project project ) {
        // Each call uses a new serializer and produces a fresh DOM of the project's current state.
        ProjectSerializer   ser = new ProjectSerializer();
        Document    doc = ser.serialize( project );
        return doc;
    }
    
    private void doCompileProject( Project project, boolean bSave, CompileResultHandler h ) throws IOException {
        Document                doc = serializeProject( project );
        // The project is written as indented XML into memory, and the stream is closed in finally
        // before its bytes are read.
        ByteArrayOutputStream   bos = new ByteArrayOutputStream();
        OutputStreamByStream    os = new OutputStreamByStream( bos );
        
        try {
            XMLWriter   writer = new XMLWriter( os );
            writer.setIndent( true );
            writer.write( doc );
        }
        finally {
            os.close();
        }
        byte[]  data = bos.toByteArray();
        // regist2 gets the XML bytes, the project path and the save flag; its answer is decoded as
        // UTF-8 and handed to the compile-result handler.
        byte[]  ret = _client.regist2( data, project.getFilePath(), bSave );
        
        processCompileResult( h, new String( ret, "utf-8" ) );
    }
    
    private void doCompileFunctionLib( FunctionLib lib, boolean bSave ) throws IOException {
        FunctionLibSerializer   ser = new FunctionLibSerializer();
        Document                doc = ser.serialize( lib );
        doc.getDocumentElement();
        ByteArrayOutputStream   bos = new ByteArrayOutputStream();
        OutputStreamByStream    os = new OutputStreamByStream( bos );
        
        
        try {
            XMLWriter   writer = new XMLWriter( os );
            writer.setIndent( true );
            writer.write( doc );
        }
        finally {
            os.close();
            
        }
        byte[]  data = bos.toByteArray();
        // When saving, the XML is uploaded to the library's path before compiling, so the stored
        // file matches what was compiled.
        if ( bSave ) {
            new ExternalFileClient( _client ).upload( lib.getFilePath(), new ByteArrayInputStream( data ), data.length );
            
        }
        FunctionLibClient   client = new FunctionLibClient( _client );
        // The compile result string is handled by a FunctionLibCompileHandler for this library;
        // the caller gets no handler choice.
        String              ret = client.compile( lib.getFilePath(), data, "utf-8" );
        
        processCompileResult( new FunctionLibCompileHandler(lib), ret );
        
    }
    
    
    /**
     * @see com.pelvonia.swing.tree.NodeIconProvider#getLeafIcon()
     */
    public Icon getLeafIcon() {
        // Leaf, open and closed states share one icon, which shows only whether the node is
        // online.
        return getClosedIcon();
    }

    /**
     * @see com.pelvonia.swing.tree.NodeIconProvider#getOpenIcon()
     */
    public Icon getOpenIcon() {
        return getClosedIcon();
    }

    /**
     * @see com.pelvonia.swing.tree.NodeIconProvider#getClosedIcon()
     */
    public Icon getClosedIcon() {
        return isConnected() ? ONLINE_ICON : OFFLINE_ICON;
    }

    
    /**
     * ダウンロード時にHTTPレスポンスヘッダを参照できるファイルクライアント
     */
    public static class MyFileClient extends ExternalFileClient {
        /**
         * A file client whose downloads carry their HTTP response headers, so headers such as
         * Last-Modified can be read afterwards.
         */
        public MyFileClient( AsteriaSessionClient client ) {
            // Hides system files by default.
            this( client, true );
        }
        
        public MyFileClient( AsteriaSessionClient client, boolean hideSystemFiles ) {
            super( client, hideSystemFiles );
        }
        
        /**
         * Wrapping keeps the download's response headers with the stream, and a null stream passes
         * through as null.
         */
        protected InputStream downloadInputStream( InputStream is, HttpHeaders headers ) {
            return ( is == null ? null : new HttpInputStream( headers, is ) );
        }
    }
    /**
     * Offers project and flow names to pickers, taking open projects from the manager and the rest
     * from _projectMap and the server.
     */
    private class ProjectListProviderImpl implements ProjectListProvider {
        private String[] _projectNames = null;
        private String _cachedProjectName = null;
        private String[] _cachedFlowNames = null;
        
        
        /**
         * コンストラクタ
         * @param current 現在のプロジェクト名
         */
        public ProjectListProviderImpl( String current ) {
            // The TreeSet sorts names and drops duplicates. The given current name goes first and
            // the rest follow in sorted order: names {b, a, c} with current "b" give [b, a, c].
            TreeSet     list = new TreeSet();
            Iterator    it = _projectMap.values().iterator();
            ProjectId   id;
            
            while ( it.hasNext() ) {
                id = (ProjectId)it.next();
                list.add( id.getName() );
            }
            _projectNames = new String[ list.size() ];
            int     idx = 0;
            if ( current != null ) {
                _projectNames[ idx++ ] = current;
            }
            String  name;
            for ( it = list.iterator(); it.hasNext(); ) {
                name = (String)it.next();
                if ( name.equals( current ) == false ) {
                    _projectNames[ idx++ ] = name;
                }
            }
            
        }
        
        /**
         * @see ProjectListProvider#getProjectNames()
         */
        public String[] getProjectNames() {
            return _projectNames;
        }

        /**
         * @see ProjectListProvider#getFlowNames(String)
         */
        public String[] getFlowNames(String project) {
            // One-entry cache: asking again for the same project returns the previous array
            // without going to the server.
            if ( project.equals( _cachedProjectName ) ) {
                return _cachedFlowNames;
            }
            Project     p = getProjectManager().getActiveProject( project );
            String[]    ret = null;
            // An open project answers from memory, in flow order; otherwise the server list is
            // used, and a failed or null reply becomes an empty array, so callers never get null
            // here.
            if ( p != null ) {
                ret = new String[ p.getFlowCount() ];
                for ( int i = 0; i < ret.length; i++ ) {
                    ret[ i ] = p.getFlow( i ).getName();
                }
            } else {
                try {
                    ret = _client.getFlowNameList( project );
                }
                catch ( AsteriaClientException e ){}
                
                if ( ret == null ) {
                    ret = new String[ 0 ];
                }
            }
            _cachedProjectName = project;
            _cachedFlowNames = ret;
            
            return ret;
        }
        
        /**
         * @see ProjectListProvider#getProjectFileName(String)
         */
        public String getProjectFileName(String project) {
            return getFilePathByProjectName( project );
        }
        
        public VariableList getFlowArguments(String project, String flow) {
            Project     p = getProjectManager().getActiveProject( project );
            // Open projects answer from their own context; others ask the server, and any client
            // error gives null.
            if ( p != null ) {
                return p.getContext().getFlowArguments( project, flow );
            }
            
            // アクティブでないプロジェクトの引数はサーバーから取得
            try {
                return new FlowAdminClient( _client ).getFlowArguments( null, project, flow );
            } catch ( AsteriaClientException e ) {
                return null;
            }
        }
        
    }
    
    /**
     * Lists library files and folders one directory level at a time, joining open libraries with
     * the server map.
     */
    private class FunctionLibListProviderImpl implements FunctionLibListProvider {
        /**
         * @see FunctionLibListProvider#getFunctionLibList(String)
         */
        public SourceInfo[] getFunctionLibList(String dir) {
            // "." and null both mean the top level; any other dir gets a trailing slash so prefix
            // matching stays within that folder: "lib" becomes "lib/", and "library/x.xmp" then
            // does not match.
            if ( dir != null ) {
                if ( dir.equals( "." ) ) {
                    dir = null;
                } else {
                    dir = dir + "/";
                }
            }
            TreeSet     list = new TreeSet();
            // SourceInfoの種別 2: ファイル, 0: ディレクトリ
            // まず、アクティブなライブラリを取得
            Iterator    it = getFunctionLibManager().getActiveFunctionLibs();
            FunctionLib lib;
            String      filepath, name;
            int         idx;
            
            while ( it.hasNext() ) {
                lib = (FunctionLib)it.next();
                filepath = lib.getFilePath();
                name = lib.getName();
                // At the top level a path with no slash is a file entry (2); otherwise its first
                // segment becomes a folder entry (0). Example: "a/b/x.xmp" adds folder "a".
                if ( dir == null ) {
                    idx = filepath.indexOf( '/' );
                    if ( idx == -1 ) {
                        list.add( new SourceInfo( 2, filepath, name ) );
                    } else {
                        list.add( new SourceInfo( 0, filepath.substring( 0, idx ) ) );
                    }
                } else {
                    if ( filepath.startsWith( dir ) ) {
                        // サブディレクトリのみ対象
                        idx = filepath.indexOf( '/', dir.length() );
                        if ( idx == -1 ) {
                            list.add( new SourceInfo( 2, filepath, name ) );
                        } else {
                            list.add( new SourceInfo( 0, filepath.substring( 0, idx ) ) );
                        }
                    }
                }
            }
            // サーバー上のライブラリを取得
            // アクティブなライブラリとして取得済みのものはスキップ
            if ( _funclibMap != null ) {
                for ( it = _funclibMap.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry   entry = (Map.Entry)it.next();
                    filepath = (String)entry.getKey();
                    name = (String)entry.getValue();
                    // A server entry is skipped when a library with that name is already open, so
                    // the open copy is the one listed.
                    if ( getFunctionLibManager().getActiveFunctionLib( name ) != null ) {
                        // すでにキャッシュされているので追加しない
                        continue;
                    }
                    if ( dir == null ) {
                        idx = filepath.indexOf( '/' );
                        if ( idx == -1 ) {
                            list.add( new SourceInfo( 2, filepath, name ) );
                        } else {
                            list.add( new SourceInfo( 0, filepath.substring( 0, idx ) ) );
                        }
                    } else {
                        if ( filepath.startsWith( dir ) ) {
                            // サブディレクトリのみ対象
                            idx = filepath.indexOf( '/', dir.length() );
                            if ( idx == -1 ) {
                                list.add( new SourceInfo( 2, filepath, name ) );
                            } else {
                                list.add( new SourceInfo( 0, filepath.substring( 0, idx ) ) );
                            }
                        }
                    }
                }
            }
            // Entries come out in the TreeSet's order, with duplicate folders merged according to
            // SourceInfo's comparison.
            SourceInfo[]    ret = new SourceInfo[ list.size() ];
            list.toArray( ret );
            
            return ret;
        }
        
        /**
         * ライブラリ内のファンクションリストを取得
         * @param source ライブラリ
         * @return ファンクションリスト
         */
        public String[] getFunctionList( SourceInfo source ) {
            try {
                FunctionLibClient   client = new FunctionLibClient( _client );
                // Function names come from the server's info for that file; any client error gives
                // an empty array, not null.
                FunctionLibInfo     info = client.getFunctionLibInfo( source.getFilePath() );
                String[]            ret = new String[ info.getFunctionCount() ];
                for ( int i = 0; i < info.getFunctionCount(); i++ ) {
                    ret[ i ] = info.getFunctionName( i );
                }
                return ret;
            } catch ( AsteriaClientException e ) {
                return new String[ 0 ];
            }
        }
    }
    
    public FileTransferable getTransferable(FileInfo[] files) {
        return new ServerFileTransferable( this, files );
    }

    public List<ExternalVariablesStatus> checkExvarStatus(String filepath) throws IOException {
        FlowDeployClient client = getClient();
        // Returns null when disconnected; otherwise the server's status list for the file is
        // returned as is.
        if (client == null) return null;
      return client.checkExvarStatus(filepath);
    }
    
    public File getLocalFile(FileInfo info) throws IOException {
        DesignerApp app = (DesignerApp)Application.getInstance();
        // The local copy is named after the file alone and lives in the work directory; an older
        // copy with that name is deleted first.
        File workFile = new File( app.getWorkDir(), info.getName() );
        if ( workFile.exists() ) {
            workFile.delete();
        }
        FileClient client = new ExternalFileClient( getClient() );
        InputStream is = client.download( info.getRelativePath() );
        try {
            FileOutputStream    os = new FileOutputStream( workFile );
            try {
                // Copies in 4 KB chunks until end of stream; both streams are closed in finally.
                byte[]  buf = new byte[ 4096 ];
                int     len = is.read( buf );
                while ( len != -1 ) {
                    os.write( buf, 0, len );
                    len = is.read( buf );
                }
            }
            finally {
                os.close();
            }
        }
        finally {
            is.close();
        }
        // A file the repository marks READONLY is made read-only on disk, and the copy is then
        // recorded in the work-file map against this server and path.
        if ( VersionStatus.READONLY.equals( info.getVersionStatus() ) ) {
            workFile.setWritable( false );
        }
        app.getWorkFileMap().add( workFile, this, info.getRelativePath() );

        return workFile;
    }
    
    /**
     * プロジェクト名からファイルパスを取得
     * @param name プロジェクト名
     * @return ファイルパス
     */
    private String getFilePathByProjectName(String name) {
        // Returns the key of the first entry whose project name matches; there is no ordering,
        // since _projectMap is a HashMap, and the result is null before the map is built.
        if ( _projectMap == null ) {
            return null;
        }
        ProjectId   id;
        String      filename;
        for ( Iterator it = _projectMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry   entry = (Map.Entry)it.next();
            filename = (String)entry.getKey();
            id = (ProjectId)entry.getValue();
            if ( id.getName().equals( name ) ) {
                return filename;
            }
        }
        return null;
    }

    /**
     * ファイルパスとプロジェクトオブジェクトのキャッシュ
     */
    private Map<String,Project> _projectCache = new HashMap<String,Project>(); 
 
    /**
     * キャッシュされたプロジェクトオブジェクトを取得
     * 
     * @param filePath ファイルパス
     * @return プロジェクトオブジェクト
     */
    public Project getCachedProject( String filePath ) {
        // Keyed by file path; entries are removed when a project is saved and all are cleared on
        // disconnect.
        return _projectCache.get( filePath );
    }

    /**
     * プロジェクトオブジェクトをキャッシュに登録
     * 
     * @param project プロジェクト
     */
    public void registerIntoProjectCache( Project project ) {
        _projectCache.put( project.getFilePath(), project );
    }

    /**
     * プロジェクトオブジェクトをキャッシュから削除
     * 
     * @param filePath プロジェクトファイルパス
     */
    public void unregisterFromProjectCache(String filePath ) {
        _projectCache.remove( filePath );
    }

    /**
     * 読み込み不可なプロジェクトリスト
     */
    private List<String> _cannotReadList = new ArrayList<String>();

    /**
     * 読み込み不可のファイルパスを追加
     * 
     * @param file ファイルパス
     */
    public void addCannotRead(String file) {
        // Duplicates are allowed; the list only ever grows until disconnect clears it.
        _cannotReadList.add( file );
    }

    /**
     * 読み込み不可のファイルパスか判断
     * 
     * @param file ファイルパス
     * @return true: 判断結果
     */
    public boolean isCannotRead(String file) {
        return _cannotReadList.contains( file );
    }

    /**
     * Carries the HTTP response headers alongside the body stream, so loaders can read metadata
     * after downloading.
     */
    private static class HttpInputStream extends FilterInputStream {
        private HttpHeaders _headers = null;
        
        public HttpInputStream( HttpHeaders headers, InputStream stream ) {
            super( stream );
            _headers = headers;
        }
        
        public String getHeader( String h ) {
            // Returns the named header's value, or null when there are no headers or the header is
            // missing.
            if ( _headers != null ) {
                HttpHeader  head = _headers.getHeader( h );
                if ( head != null ) {
                    return head.getValue();
                }
            }
            return null;
        }
        
        public Date lastModified() {
            // Parses Last-Modified in HTTP date form such as "Sun, 06 Nov 1994 08:49:37 GMT" with
            // the US locale. A missing header yields the current time; a header that fails to
            // parse yields null.
            String  ld = getHeader( "Last-Modified" );
            Date    dt = null;
            if ( ld != null ) {
                SimpleDateFormat    format = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US );
                try {
                    dt = format.parse( ld );
                }
                catch ( Exception e ){}
            } else {
                dt = new Date();
            }
            return dt;
        }
    }
    
    /**
     * Server-backed project manager; it listens to its own open/close events to keep _projectMap
     * in step.
     */
    private class MyProjectManager extends ProjectManager implements BinderManagerListener {
        public MyProjectManager() {
            super( ServerHomeNode.this );
            addBinderManagerListener( this );
        }
        
        /**
         * @see ProjectManager#isCompileSupport()
         */
        public boolean isCompileSupport() {
            // サポートする
            return true;
        }
        
        public boolean isNameExists(String name) {
            // A name counts as taken if any project in _projectMap has it, including open but
            // unsaved ones.
            return ( getFilePathByProjectName( name ) != null );
        }
        
        public boolean isFileNameExists(String dir, String name) {
            try {
                // Any I/O error is answered as "does not exist".
                return isFileNameExistsAndThrowExceptionIfNeeded(dir, name);
            } catch (IOException e) {
                return false;
            }
        }
        
        public boolean isFileNameExistsAndThrowExceptionIfNeeded(String dir, String name) throws IOException {
            // Adds ".xfp" when missing and prefixes a non-empty dir: dir "a", name "p" gives
            // "a/p.xfp".
            if ( name.endsWith( ".xfp" ) == false ) {
                name += ".xfp";
            }
            if ( dir != null && dir.length() > 0 ) {
                name = dir + "/" + name;
            }
            return ServerHomeNode.this.isFileNameExistsAndThrowExceptionIfNeeded(name);
            
        }
        
        protected void binderNameChanged(String filepath, String newName) {
            if ( filepath != null ) {
                // A rename replaces the map entry with a new ProjectId under the current user; a
                // null path (not saved yet) is ignored.
                ProjectId   id = new ProjectId( _username, newName );
                id.setFileName( filepath );
                _projectMap.put( filepath, id );
            }
        }
        
        public void binderOpened(BinderManagerEvent e) {
            Project project = (Project)e.getBinder();
            String  filepath = project.getFilePath();
            // An opened project is added to the map only if its path is not there yet, so an entry
            // loaded from the server is kept.
            if ( _projectMap.get( filepath ) == null ) {
                ProjectId   id = new ProjectId( _username, project.getName() );
                id.setFileName( filepath );
                _projectMap.put( filepath, id );
            }
            ServerHomeNode.this.doBinderOpened( project );
        }
        
        public void binderClosed(BinderManagerEvent e) {
            Project project = (Project)e.getBinder();
            String  filepath = project.getFilePath();
            
            boolean     bExist = true;
            try {
                // The full path is passed as the name with no dir. If the check throws, bExist
                // stays true and the entry is kept.
                bExist = isFileNameExistsAndThrowExceptionIfNeeded(null, filepath);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            boolean     registered = true;
            // Projects count as registered unless the tree node says otherwise; a missing node or
            // one that is not a ProjectNode keeps the default true.
            FileNode    node = ServerHomeNode.this.getFileNode( filepath );
            if ( node instanceof ProjectNode ) {
                registered = ((ProjectNode)node).isRegistered();
            }
            // A file gone from the server leaves the map and, if it was registered, is
            // unregistered by name; a file that still exists but was never registered also leaves
            // the map.
            if ( bExist == false ) {
                _projectMap.remove( filepath );
                if ( registered ) {
                    try {
                        _client.unregist( project.getName() );
                    }
                    catch ( IOException e1 ) {
                        e1.printStackTrace();
                    }
                }
            } else {
                if ( registered == false ) {
                    // 未登録のプロジェクトはプロジェクト用登録リストから削除
                        _projectMap.remove( filepath );
                }
            }
            
            ServerHomeNode.this.doBinderClosed( project, bExist );
        }
        
        /**
         * プロジェクトを読み込む
         * @see ProjectManager#loadProject(String)
         */
        public Project loadProject(String filepath) throws IOException,
                ParseException {
            // The parent folder, or null for a top-level file, is passed to the load helper:
            // "a/b/p.xfp" gives "a/b".
            int                 idx = filepath.lastIndexOf( '/' );
            String              dir = ( ( idx == -1 ) ? null : filepath.substring( 0, idx ) );
            ProjectParser       parser = new ProjectParser( new ProjectLoadHelper( ServerHomeNode.this, dir ) );
            
            parser.addParserListener( Application.getInstance() );
            return parser.parse( ServerHomeNode.this.doLoadDocument( filepath, this ), filepath );
        }
        
        /**
         * プロジェクトを解析しなおし、解析結果を更新する
         * 「不明なフローアイテム」を最新の仕様で解析しなおすことができる
         */
        private void reParse( Project project ) throws IOException {
            // Round-trips the project through serializer and parser, then copies only the new
            // parser result into the same Project object, so callers keep their reference.
            Document            doc = serializeProject( project );
            String              filepath = project.getFilePath();
            String              dir = project.getBaseDirectory();
            ProjectParser       parser = new ProjectParser( new ProjectLoadHelper( ServerHomeNode.this, dir ) );
            
            try {
                Project     parsedProject = parser.parse( doc, filepath );
                project.setParserResult( parsedProject.getParserResult() );
            } catch (ParseException e) {
                // Parse failures are wrapped in IOException, which is what compileProject
                // declares.
                throw new IOException( e );
            }
        }
        

        protected void doSaveProject( Project project ) throws IOException {
            Document                doc = serializeProject( project );
            ByteArrayOutputStream   bos = new ByteArrayOutputStream();
            OutputStreamByStream    os = new OutputStreamByStream( bos );
            
            try {
                XMLWriter   writer = new XMLWriter( os );
                writer.setIndent( true );
                writer.write( doc );
            }
            finally {
                os.close();
            }
            
            // フローの名前変更に対応する
            checkFlowName( project );
            
            byte[]  data = bos.toByteArray();
            // saveXFP2 stores the XML under the project name and path; the cached Project for that
            // path is then dropped so the next read sees the saved version.
            _client.saveXFP2( project.getName(), project.getFilePath(), data );
            
            _projectCache.remove( project.getFilePath() );

        }
        
        /**
         * プロジェクトをコンパイル
         * @see ProjectManager#compileProject(Project, CompileResultHandler)
         */
        public void compileProject(Project project, CompileResultHandler h) throws IOException {
            // Compiles without saving; the project is re-parsed only when the parse had
            // unknown-item errors.
            doCompileProject( project, false, h );
            
            // 不明なアイテムのエラーがある場合のみ、reParse
            if ( project.hasParsedUnknownItemError() ) {
                reParse( project );
            }
        }
        
        /**
         * プロジェクトをコンパイルして保存
         */
        protected void doCompileAndSave(Project project, CompileResultHandler h) throws IOException {
            // フローの名前変更に対応する
            checkFlowName( project );
            
            // Renames are sent first, then compile with save set.
            doCompileProject( project, true, h );
        }
        
        private void checkFlowName(Project project) throws IOException {
            // Renames only run when the project has an original name; a flow counts as renamed
            // when its original name is non-null and differs from its current name.
            if (project.getOriginalName() != null) {
                for (int i = 0; i < project.getFlowCount(); i++) {
                    Flow flow = project.getFlow(i);
                    String oldName = flow.getOriginalName();
                    if (oldName != null && !oldName.equals( flow.getName() ) ) {
                        // フロー名の変更をサーバーに反映
                        _client.renameFlow( project.getOriginalName(), oldName, flow.getName() );
                    }
                }
            }
            // Original names are reset even when nothing was renamed, so the same rename is not
            // sent twice.
            project.resetOriginalName();
        }
        
        /**
         * プロジェクトを削除
         * @see ProjectManager#deleteProject(String)
         */
        public void deleteProject( String filepath ) throws IOException {
            // 登録解除もする
            ProjectId   id = (ProjectId)_projectMap.remove( filepath );
            if ( id != null ) {
                // The project is unregistered only if it was in the map; then the file is deleted
                // with locking, and the file at the same path plus "2" is deleted as well.
                _client.unregist( id.getName() );
            }
            FileManager fm = ServerHomeNode.this.getFileManager();
            fm.lockAndDelete(fm.getFileInfo(filepath));            
            fm.delete(fm.getFileInfo(filepath + "2")); 
        }

        /**
         * @see ProjectManager#getProjectFilePath(String)
         */
        public String getProjectFilePath(String name) {
            // Returns the stored file name of the first project with that name, or null before the
            // map is built.
            if ( _projectMap == null ) {
                return null;
            }
            ProjectId   id;
            for ( Iterator it = _projectMap.values().iterator(); it.hasNext(); ) {
                id = (ProjectId)it.next();
                if ( id.getName().equals( name ) ) {
                    return id.getFileName();
                }
            }
            return null;
        }

        public List searchProperty(String pattern, SearchOptionEx option) throws IOException {
            if ( _client == null ) {
                return null;
            }
            // Sets target extension 1 before searching; the library manager's search sets 2.
            option.setTargetExt( 1 );
            return _client.searchProperty( pattern, option );
        }

        public List searchSubFlow(String project, String flow, SearchOptionEx option) throws IOException {
            // Each search returns null while there is no client and otherwise passes the request
            // to the server.
            if ( _client == null ) {
                return null;
            }
            return _client.searchSubFlow( project, flow, option );
        }

        public List searchExternalVariables(ExternalVariables ev, Variable v, SearchOptionEx option) throws IOException {
            if ( _client == null ) {
                return null;
            }
            return _client.searchExternalVariables( ev.getFilePath(), v.getId(), option );
        }
        
        public List searchSubFunction(String libName, String funcName, SearchOptionEx option) throws IOException {
            if ( _client == null ) {
                return null;
            }
            return _client.searchSubFunction( libName, funcName, option );
        }

        public List searchAspectOrientated(String[] formatid, SearchOptionEx option, Map<String, String> includes) throws IOException {
            if ( _client == null ) {
                return null;
            }
            // Aspect searches go through AspectUtil with the same client.
            return AspectUtil.search(_client, formatid, option, includes);
        }

        public ProjectListProvider getProjectListProvider() {
            // Passes null as the current name, so the list is just the sorted project names.
            return new ProjectListProviderImpl( null );
        }

        public Document loadDocument(String filepath) throws IOException,
                ParseException {
            return ServerHomeNode.this.doLoadDocument(filepath, this);
        }
        
    }

    /**
     * Server-backed library manager; like the project manager, it keeps _funclibMap in step
     * through its own open/close events.
     */
    private class MyFunctionLibManager extends FunctionLibManager implements BinderManagerListener {
        public MyFunctionLibManager() {
            super( ServerHomeNode.this );
            addBinderManagerListener( this );
        }
        
        /**
         * ライブラリ名からファイルパスを取得
         * @param name ライブラリ名
         * @return ファイルパス
         */
        private String getFilePathByLibName(String name) {
            // Linear scan over _funclibMap returning the first path whose library name matches, or
            // null before the map is built.
            if ( _funclibMap == null ) {
                return null;
            }
            Map.Entry   entry;
            Iterator it = _funclibMap.entrySet().iterator();
            String  filepath, libname;
            while ( it.hasNext() ) {
                entry = (Map.Entry)it.next();
                filepath = (String)entry.getKey();
                libname = (String)entry.getValue();
                if ( name.equals( libname ) ) {
                    return filepath;
                }
            }
            return null;
        }

        /**
         * @see FunctionLibManager#isNameExists(String)
         */
        public boolean isNameExists(String name) {
            return ( getFilePathByLibName( name ) != null );
        }
        
        /**
         * @see FunctionLibManager#isFileNameExists(String, String)
         */
        public boolean isFileNameExists(String dir, String name) {
            try {
                return isFileNameExistsAndThrowExceptionIfNeeded(dir, name);
            } catch (IOException e) {
                return false;
            }
        }
        
        public boolean isFileNameExistsAndThrowExceptionIfNeeded(String dir, String name) throws IOException {
            // Adds ".xmp" when missing and prefixes a non-empty dir: dir "lib", name "f" gives
            // "lib/f.xmp".
            if ( name.endsWith( ".xmp" ) == false ) {
                name += ".xmp";
            }
            if ( dir != null && dir.length() > 0 ) {
                name = dir + "/" + name;
            }
            return ServerHomeNode.this.isFileNameExistsAndThrowExceptionIfNeeded(name);
            
        }
        
        protected void binderNameChanged(String filepath, String newName) {
            if ( filepath != null ) {
                // ローカルのマップに登録するだけ
                _funclibMap.put( filepath, newName );
            }
        }
        
        public void binderOpened(BinderManagerEvent e) {
            FunctionLib     lib = (FunctionLib)e.getBinder();
            String          filepath = lib.getFilePath();
            
            if ( _funclibMap.get( filepath ) == null ) {
                // ローカルのマップに登録するだけ
                _funclibMap.put( filepath, lib.getName() );
            }
            ServerHomeNode.this.doBinderOpened( lib );
        }
        
        public void binderClosed(BinderManagerEvent e) {
            FunctionLib     lib = (FunctionLib)e.getBinder();
            String          filepath = lib.getFilePath();
            boolean bExist = true;
            try {
                // isFileNameExists answers false on I/O errors, so a failed check removes the map
                // entry, unlike the project manager, which keeps it.
                bExist = isFileNameExists(null, filepath); 
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            if ( bExist == false ) {
                _funclibMap.remove( filepath );
            }
            ServerHomeNode.this.doBinderClosed( lib, bExist );
        }
        
        /**
         * @see FunctionLibManager#loadFunctionLib(String)
         */
        public FunctionLib loadFunctionLib(String filepath) throws IOException, ParseException {
            FunctionLibParser   parser = new FunctionLibParser();
            parser.addParserListener( Application.getInstance() );
            return parser.parse( ServerHomeNode.this.doLoadDocument( filepath, this ), filepath );
        }
        
        /**
         * @see FunctionLibManager#doSaveFunctionLib(FunctionLib)
         */
        protected void doSaveFunctionLib(FunctionLib lib) throws IOException {
            // Saving a library always goes through upload plus compile.
            doCompileFunctionLib( lib, true );
        }
        
        /**
         * @see FunctionLibManager#deleteFunctionLib(String)
         */
        public void deleteFunctionLib( String filepath ) throws IOException {
            FileManager fm = ServerHomeNode.this.getFileManager();
            // Deletes with locking; unlike project deletion, there is no unregister step and no
            // extra file.
            fm.lockAndDelete(fm.getFileInfo(filepath));      
        }
        
        /**
         * @see FunctionLibManager#getFunctionLibFilePath(String)
         */
        public String getFunctionLibFilePath(String name) {
            // Returns the path whose value equals the name, checked with name.equals, so a null
            // name throws.
            if ( _funclibMap == null ) {
                return null;
            }
            Iterator    it = _funclibMap.entrySet().iterator();
            Map.Entry   entry;
            for ( ; it.hasNext(); ) {
                entry = (Map.Entry)it.next();
                
                if ( name.equals( entry.getValue() ) ) {
                    return (String)entry.getKey();
                }
            }
            return null;
        }

        public FunctionLibListProvider getFunctionLibListProvider() {
            return new FunctionLibListProviderImpl();
        }

        public Document loadDocument(String filepath) throws IOException,
                ParseException {
            return ServerHomeNode.this.doLoadDocument(filepath, this);
        }
        
        /**
         * @see FunctionLibManager#loadFunctionLib(String, String)
         */
        public FunctionLib loadFunctionLib(String user, String filepath)
                throws IOException, ParseException, AsteriaClientException {
            // Reads the document through the client for the given user instead of the file
            // manager, so no fb:modified or UpdateDate stamping happens.
            FlowDeployClient    client = ServerHomeNode.this.getClient();
            if ( client == null ) {
                return null;
            }
            Document    doc = client.loadFunctionLib( user, filepath );
            if ( doc == null ) {
                return null;
            }
            FunctionLibParser   parser = new FunctionLibParser();
            parser.addParserListener( Application.getInstance() );
            return parser.parse( doc, filepath );
        }
        
        public List searchProperty( String pattern, SearchOptionEx option ) throws IOException {
            if ( _client == null ) {
                return null;
            }
            option.setTargetExt( 2 );
            return _client.searchProperty( pattern, option );
            
        }
    }
    
    /**
     * サーバ情報を取得
     * @return サーバ情報
     */
    public ContextSetting getContextSetting() {
        // Fetched once per session. A failed or null reply stores the dummy marker so it is not
        // asked for again; the dummy then comes back as null to callers.
        if ( ( _contextSetting == null ) && isConnected() ) {
            ContextSettingClient    client = new ExternalContextSettingClient( getClient() );
            try {
                _contextSetting = client.getContext( client.getLoginUser() );
            } catch ( AsteriaClientException e ) {
                e.printStackTrace();
            }
            
            if ( _contextSetting == null ) {
                _contextSetting = DUMMY_CONTEXT_SETTING;
            }
        }
        return ( _contextSetting instanceof ContextSetting ? (ContextSetting)_contextSetting : null );
    }
    
    protected DirectoryNode createDirectoryNode( FileInfo info ) {
        // Each directory node is flagged from the context setting, which may trigger its first
        // fetch.
        return new DirectoryNode( info, isHttpDirectory( info ) );
    }
    
    public boolean isHttpDirectory(FileInfo info) {
        return isHttpDirectory( info.getRelativePath() );
    }
    
    public boolean isHttpDirectory( String filepath ) {
        ContextSetting  setting = getContextSetting();
        // With no server setting, nothing is an HTTP directory.
        if ( setting == null ) {
            return false;
        }
        String  s = setting.getDocumentRoot();
        if ( s == null || s.length() == 0 ) {
            // ドキュメントルートがない場合はすべてHTTP
            return true;
        }
        // Matches the document root itself or anything under it: root "web" accepts "web" and
        // "web/css" but not "webapp".
        return ( ( s.equals( filepath ) ) || 
            ( filepath.startsWith( s + '/' ) ) );
    }
    
    public Trigger[] getTriggers(String type) {
        // Returns null when offline, when the list cannot be fetched, or when no trigger has the
        // type; otherwise a new array in sorted order.
        if ( isConnected() == false ) {
            return null;
        }
        if ( _triggers == null ) {
            try {
                _triggers = _client.getTriggerList();
                Arrays.sort(_triggers, new TriggerComparator());
            } catch ( AsteriaClientException e ) {
                return null;
            }
        }
        int         cnt = 0;
        int         i;
        
        // The first pass counts matches so the result array can be sized exactly; the second pass
        // copies them in order.
        for ( i = 0; i < _triggers.length; i++ ) {
            if ( _triggers[ i ].getType().equals( type ) ) {
                ++cnt;
            }
        }
        if ( cnt == 0 ) {
            return null;
        }
        Trigger[]   ret = new Trigger[ cnt ];
        int         idx = 0;
        for ( i = 0; i < _triggers.length; i++ ) {
            if ( _triggers[ i ].getType().equals( type ) ) {
                ret[ idx++ ] = _triggers[ i ];
            }
        }
        return ret;
    }
    
    public Trigger[] getAllTriggers() {
        if ( isConnected() == false ) {
            return null;
        }
        // Returns the cached array itself, not a copy, so addTrigger and removeTrigger work on the
        // same array.
        if ( _triggers == null ) {
            try {
                _triggers = _client.getTriggerList();
                Arrays.sort(_triggers, new TriggerComparator());
            } catch ( AsteriaClientException e ) {
                return null;
            }
        }
        return _triggers;
    }
    
    /**
     * URLを生成
     * ファイルパス(サーバ絶対パス)とコンテキスト情報を元に、サーバ上のリモートアクセスURLを生成
     * @param filepath ファイルパス
     * @return URL
     * @throws MalformedURLException URLエラー 通常は起こりえない
     */
    public URL createURL( String filepath ) throws MalformedURLException {
        ContextSetting  cs = getContextSetting();
        if ( cs == null ) {
            return null;
        }
        // Uses http when the server has an HTTP port, that is a port other than -1, and https
        // otherwise.
        return createURL( filepath, cs.getHttpPort() != -1 );
    }
    
    public URL createURL( String filepath, boolean bHttp ) throws MalformedURLException {
        if ( isConnected() == false ) {
            return null;
        }
        ContextSetting  cs = getContextSetting();
        if ( cs == null ) {
            return null;
        }
        String  host = getHost();
        // Any ":port" on the stored host is dropped because the port comes from the server
        // setting: "srv:8080" becomes "srv".
        if ( host.indexOf( ':' ) != -1 ) {
            host = host.substring( 0, host.indexOf( ':' ) );
        }
        int     port = ( bHttp ? cs.getHttpPort() : cs.getHttpsPort() );
        String  context = cs.getContextPath();
        String  path = null;
        String  docroot = cs.getDocumentRoot();
        if ( docroot != null && docroot.length() > 0 
            && filepath.startsWith( docroot ) ) {
            docroot = docroot.replace( '\\', '/' );
            path = filepath.substring( docroot.length() );
        } else {
            // ドキュメントルート以外はファイルパスをそのまま使用
            path = "/" + filepath;
        }
        return new URL( bHttp ? "http" : "https", host, port, context + path );
        
    }
    
    public URI getServerURI(String path) throws MalformedURLException {
        String host = getHost();
        boolean isSsl = isSsl();
        int port = LoginUtil.getDefaultPort( isSsl );
        // A port in the host wins over the SSL default: "srv:9443" gives port 9443, and "srv:abc"
        // throws MalformedURLException.
        int idx = host.indexOf(':');
        
        if ( idx != -1 ) {
            try {
                port = Integer.parseInt( host.substring( idx + 1 ) );
            }
            catch ( NumberFormatException e ) {
                throw new MalformedURLException( e.getMessage() );
            }
            host = host.substring( 0, idx );
        }
        try {
            return new URI(( isSsl() ? "https" : "http" ), null, host, port, path, null, null);
        } catch ( URISyntaxException e ) {
            throw new MalformedURLException( e.getMessage() );
        }
    }
    
    public ServerInfo getServerInfo() {
        String      host = getHost();
        boolean     isSsl = isSsl();
        int         port = LoginUtil.getDefaultPort( isSsl );
        int         idx = host.indexOf(':');
        
        // An unparsable port keeps the default silently, unlike getServerURI, which throws.
        if ( idx != -1 ) {
            try {
                port = Integer.parseInt( host.substring( idx + 1 ) );
            }
            catch ( NumberFormatException e ){}
            host = host.substring( 0, idx );
        }
        String      domain = null;
        String      username = getUserName();
        // Splits the domain at the last slash. Unlike connect, a leading slash gives an empty
        // domain ("/bob" gives domain "" and user "bob").
        idx = username.lastIndexOf( '/' );
        if ( idx != -1 ) {
            domain = username.substring( 0, idx );
            username = username.substring( idx + 1 );
        }
        Password    password = getPassword();
        String      displayName = getDisplayName();
        
        return new LoginAddress( host, port, isSsl, domain, username, password, displayName );
    }

    protected LicenseInfo createLicenseInfo() {
        try {
            // Any client error gives null.
            return _client.getLicenseInfo();
        } catch ( AsteriaClientException e ) {
            return null;
        }
    }
    
    public void fileRenamed(FileManagerEvent e) {
        String              filepath = e.getFilePath();
        // A renamed folder moves every project under it: "old" renamed to "new" changes
        // "old/p.xfp" to "new/p.xfp". Matches are collected first because projectFileNameChanged
        // edits _projectMap, which the loop is iterating.
        if ( getDirectoryNode( filepath, false ) != null ) {
            // ディレクトリ
            List            list = null;
            String          dirpath = filepath + "/";
            Iterator        it = _projectMap.values().iterator();
            ProjectId       id;
            
            while ( it.hasNext() ) {
                id = (ProjectId)it.next();
                if ( id.getFileName().startsWith( dirpath ) ) {
                    if ( list == null ) {
                        list = new ArrayList();
                    }
                    list.add( id );
                }
            }
            if ( list != null ) {
                String      newdir = e.getNewFilePath() + "/";
                String      oldpath, newpath;
                for ( int i = 0; i < list.size(); i++ ) {
                    id = (ProjectId)list.get( i );
                    oldpath = id.getFileName();
                    newpath = newdir + oldpath.substring( dirpath.length() );
                    projectFileNameChanged( oldpath, newpath );
                }
            }
        } else if ( filepath.endsWith( ".xfp" ) ) {
            // プロジェクト
            projectFileNameChanged( filepath, e.getNewFilePath() );
        }
        
        // Project paths are updated before the base class handles the rename.
        super.fileRenamed( e );
    }

    /**
     * プロジェクトのファイルパス変更を反映
     * @param oldpath 変更前のファイルパス
     * @param newpath 変更後のファイルパス
     */
    private void projectFileNameChanged(String oldpath, String newpath) {
        // The entry moves to its new key and the server is told the new file name; server errors
        // are ignored, so the local map may still change.
        ProjectId       id = (ProjectId)_projectMap.remove( oldpath );
        if ( id != null ) {
            id.setFileName( newpath );
            _projectMap.put( newpath, id );
            try {
                _client.changeProjectFileName( id.getName(), newpath );
            }
            catch ( AsteriaClientException e1 ) {
            }
        }
    }
    
    public void fileDeleted(FileManagerEvent e) {
        String              filepath = e.getFilePath();
        List                list = null;
        
        // For a folder, registered projects beneath it are collected for unregistering, and
        // library entries beneath it are removed at once through the iterator.
        if ( getDirectoryNode( filepath, false ) != null ) {
            //  * フォルダ
            //   - フォルダの子孫に登録状態のプロジェクトがないか検索
            //   - _funclibMapにあるフォルダの子孫をすべて削除
            String          dirpath = filepath + "/";
            Iterator        it = _projectMap.values().iterator();
            ProjectId       id;
            
            while ( it.hasNext() ) {
                id = (ProjectId)it.next();
                if ( id.getFileName().startsWith( dirpath ) ) {
                    if ( list == null ) {
                        list = new ArrayList();
                    }
                    list.add( id );
                }
            }
            if ( _funclibMap != null ) {
                String  libpath;
                it = _funclibMap.keySet().iterator();
                while ( it.hasNext() ) {
                    libpath = (String)it.next();
                    if ( libpath.startsWith( dirpath ) ) {
                        it.remove();
                    }
                }
            }
        }
        else if ( e.getFilePath().endsWith( ".xfp" ) ) {
            // プロジェクト
            ProjectId   id = (ProjectId)_projectMap.get( filepath );
            if ( id != null ) {
                // 登録状態のプロジェクトを消そうとしている
                list = new ArrayList();
                list.add( id );
            }
        }
        else if ( e.getFilePath().endsWith( ".xmp" ) ) {
            // ファンクションライブラリ
            if ( _funclibMap != null ) {
                _funclibMap.remove( filepath );
            }
        }
        // Registrations are undone only after the base class has processed the deletion. A project
        // leaves the map only when its unregister call succeeds.
        super.fileDeleted( e );
        
        // 登録状態のプロジェクトファイルを削除した場合、
        // 登録の解除もする
        if ( list != null ) {
            ProjectId       id;
            for ( int i = 0; i < list.size(); i++ ) {
                id = (ProjectId)list.get( i );
                try {
                    _client.unregist( id.getName() );
                    _projectMap.remove( id.getFileName() );
                }
                catch ( IOException e1 ) {
                    e1.printStackTrace();
                }
            }
        }
    }

    void addTrigger(Trigger t) {
        // Uses the shared cached array: a trigger with the same key is replaced in place;
        // otherwise the array grows by one and is sorted again.
        Trigger[]   ts = getAllTriggers();
        if ( ts == null ) {
            return;
        }
        for ( int i = 0; i < ts.length; i++ ) {
            if ( ts[ i ].getKey().equals( t.getKey() ) ) {
                ts[ i ] = t;
                _triggers = ts;
                return;
            }
        }
        Trigger[]   ts2 = new Trigger[ ts.length + 1 ];
        System.arraycopy( ts, 0, ts2, 0, ts.length );
        ts2[ ts2.length - 1 ] = t;
        Arrays.sort( ts2, new TriggerComparator() );
        _triggers = ts2;
    }
    
    void removeTrigger(Trigger t) {
        Trigger[]   ts = getAllTriggers();
        if ( ts == null || ts.length == 0 ) {
            return;
        }
        // Builds an array one shorter and only swaps it in if a key matched; with no match the
        // cache is left unchanged.
        Trigger[]   ts2 = new Trigger[ ts.length - 1 ];
        int         idx = 0;
        boolean     bRemove = false;
        for ( int i = 0; i < ts.length; i++ ) {
            if ( ts[ i ].getKey().equals( t.getKey() ) ) {
                bRemove = true;
            } else if ( idx < ts2.length ) {
                ts2[ idx++ ] = ts[ i ];
            }
        }
        if ( bRemove ) {
            _triggers = ts2;
        }
    }
    
    void refreshTriggers() {
        // Dropping the cache makes the next trigger lookup go to the server.
        _triggers = null;
    }
    
    public PluginResponse pluginCall( PluginRequest request) throws IOException {    
        return _client.pluginCall(request);
    }

    public List<String> getProjectFileLists() {
        // Returns a copy of the project paths, or an empty list before the map exists, so callers
        // cannot change _projectMap.
        if(_projectMap != null) { return new ArrayList<>(_projectMap.keySet()); }
        return new ArrayList<>();
    }
    
    
}
