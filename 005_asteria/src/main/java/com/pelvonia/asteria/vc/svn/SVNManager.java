/*
 * Adapts a generic version control command set to a Subversion working copy through SVNKit. Each
 * command object is turned into calls on one SVNClientManager, which is bound to a home directory
 * and a repository URL. Results come back as CommandResult objects that carry a revision string, a
 * list of FileInfo (or File, then FileInfo) entries, or diff bytes. The constructor and then
 * build() must run before any command, since build() creates the client manager and routes all of
 * its events to handleEvent. handleEvent tidies up after commits and forwards each event to a
 * per-command inner handler and an optional outer listener. Most command methods are synchronized,
 * because those handler fields and the commit deletion list are shared per instance.
 */
package com.pelvonia.asteria.vc.svn;

import com.pelvonia.asteria.log.LoggerByResource;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.repository.FileManager;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.Encrypt;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.DirectoryScanner;
import com.pelvonia.asteria.util.file.FileComparator;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.file.PatternFilenameFilter;
import com.pelvonia.asteria.util.resource.MessageFormatByResource;
import com.pelvonia.asteria.vc.ChangedFileInfo;
import com.pelvonia.asteria.vc.LogEntry;
import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.asteria.vc.command.Add;
import com.pelvonia.asteria.vc.command.BranchCreate;
import com.pelvonia.asteria.vc.command.BranchDelete;
import com.pelvonia.asteria.vc.command.BranchList;
import com.pelvonia.asteria.vc.command.BranchMerge;
import com.pelvonia.asteria.vc.command.Checkout;
import com.pelvonia.asteria.vc.command.CheckoutBranch;
import com.pelvonia.asteria.vc.command.Cleanup;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.Commit;
import com.pelvonia.asteria.vc.command.Delete;
import com.pelvonia.asteria.vc.command.Diff;
import com.pelvonia.asteria.vc.command.DiffList;
import com.pelvonia.asteria.vc.command.Export;
import com.pelvonia.asteria.vc.command.FileList;
import com.pelvonia.asteria.vc.command.GetDirIgnoreProperty;
import com.pelvonia.asteria.vc.command.GetProperty;
import com.pelvonia.asteria.vc.command.Ignore;
import com.pelvonia.asteria.vc.command.InitRepository;
import com.pelvonia.asteria.vc.command.Lock;
import com.pelvonia.asteria.vc.command.Log;
import com.pelvonia.asteria.vc.command.MkDir;
import com.pelvonia.asteria.vc.command.Move;
import com.pelvonia.asteria.vc.command.Replace;
import com.pelvonia.asteria.vc.command.Resolve;
import com.pelvonia.asteria.vc.command.Revert;
import com.pelvonia.asteria.vc.command.SetDirIgnoreProperty;
import com.pelvonia.asteria.vc.command.SetProperty;
import com.pelvonia.asteria.vc.command.Stash;
import com.pelvonia.asteria.vc.command.Status;
import com.pelvonia.asteria.vc.command.Unlock;
import com.pelvonia.asteria.vc.command.Update;
import com.pelvonia.asteria.vc.resource.VersionControlInfoResourceBundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLock;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.wc.ISVNDiffGenerator;
import org.tmatesoft.svn.core.wc.ISVNDiffStatusHandler;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.ISVNPropertyHandler;
import org.tmatesoft.svn.core.wc.ISVNStatusHandler;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCommitClient;
import org.tmatesoft.svn.core.wc.SVNConflictChoice;
import org.tmatesoft.svn.core.wc.SVNDiffClient;
import org.tmatesoft.svn.core.wc.SVNDiffStatus;
import org.tmatesoft.svn.core.wc.SVNEvent;
import org.tmatesoft.svn.core.wc.SVNEventAction;
import org.tmatesoft.svn.core.wc.SVNEventAdapter;
import org.tmatesoft.svn.core.wc.SVNLogClient;
import org.tmatesoft.svn.core.wc.SVNMoveClient;
import org.tmatesoft.svn.core.wc.SVNPropertyData;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusClient;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;
import org.tmatesoft.svn.core.wc.SVNWCClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * Serves both as the command back end and as the single SVNKit event handler for its own client
 * manager, so command methods and event callbacks share the fields below.
 */
public class SVNManager implements VersionControlManager, ISVNEventHandler {
	/**
	 * Messages go through a resource bundle, so the numeric first argument of each log.info call
	 * selects a message template and the remaining arguments fill it.
	 */
	private static final LoggerByResource log = new LoggerByResource( "com.pelvonia.asteria.vc.VersionControl", new MessageFormatByResource( "VCTL", ResourceBundle.getBundle( VersionControlInfoResourceBundle.class.getName() ) ) );

	/**
	 * Set once the three repository protocol factories are registered, so later constructions skip
	 * registering them again.
	 */
	private static boolean _bInitialized = false;
	/**
	 * Fixed key shared by encrypt and decrypt; text encrypted with it can only be read back by
	 * decrypt in this class.
	 */
	private static final String PASSWORD_ENCRYPT_KEY = "<PASSWORD_ENCRYPT_KEY>";

	/**
	 * Any exception from the cipher returns the input unchanged, so the result is either encrypted
	 * text or the original string.
	 */
	public static String encrypt( String s ) {
		try {
			return Encrypt.encryptText( s, PASSWORD_ENCRYPT_KEY );
		} catch( Exception e ) {
			return s;
		}
	}

	/**
	 * Falls back to returning the input on any exception, so a value that was never encrypted
	 * passes through as is.
	 */
	public static String decrypt( String s ) {
		try {
			return Encrypt.decryptText( s, PASSWORD_ENCRYPT_KEY );
		} catch( Exception e ) {
			return s;
		}
	}

	private static void setup() {
		if( _bInitialized == true ) {
			return;
		}
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		FSRepositoryFactory.setup();
		_bInitialized = true;
	}

	//convert string to SVNRevision
	//and Version Control revision value(ex "-1","-2",...)
	public static SVNRevision convertRevision( String n ) throws VersionControlException {
		//"==" test check using interning
		if ( "-1" == n || "-1".equals(n)) { return SVNRevision.HEAD; }
		// Continues the table of negative codes: "-2" BASE, "-3" COMMITTED, "-4" PREVIOUS, "-5"
		// WORKING; each test also accepts an equal but non-interned string through equals.
		if ( "-2" == n || "-2".equals(n)) { return SVNRevision.BASE; }
		if ( "-3" == n || "-3".equals(n)) { return SVNRevision.COMMITTED; }
		if ( "-4" == n || "-4".equals(n)) { return SVNRevision.PREVIOUS; }
		if ( "-5" == n || "-5".equals(n)) { return SVNRevision.WORKING; }
		// Any other text must parse as a long: "42" gives revision 42, while null or "abc" raises
		// NumberFormatException, which is rethrown as VersionControlException.
		try {
			long r = Long.parseLong( n );
			return SVNRevision.create( r );
		} catch ( NumberFormatException e ) {
			throw new VersionControlException( e );
		}
	}

	/**
	 * Maps an SVNKit status constant to the generic status by identity. STATUS_NONE is folded into
	 * UNVERSIONED, and anything not listed (for example STATUS_EXTERNAL) is printed to standard
	 * output and returned as UNKNOWN, so the method never returns null.
	 */
	public static VersionStatus convertStatus( SVNStatusType st ) {
		if ( st == SVNStatusType.STATUS_ADDED) return VersionStatus.ADDED;
		if ( st == SVNStatusType.STATUS_MODIFIED) return VersionStatus.MODIFIED;
		if ( st == SVNStatusType.STATUS_CONFLICTED) return VersionStatus.CONFLICTED;
		if ( st == SVNStatusType.STATUS_DELETED) return VersionStatus.DELETED;
		if ( st == SVNStatusType.STATUS_IGNORED) return VersionStatus.IGNORED;
		if ( st == SVNStatusType.STATUS_MISSING) return VersionStatus.MISSING;
		if ( st == SVNStatusType.STATUS_NORMAL) return VersionStatus.NORMAL;
		if ( st == SVNStatusType.STATUS_REPLACED) return VersionStatus.REPLACED;
		if ( st == SVNStatusType.STATUS_UNVERSIONED) return VersionStatus.UNVERSIONED;
		if ( st == SVNStatusType.STATUS_NONE) return VersionStatus.UNVERSIONED;
		System.out.println( "Unknown status: " + st );
		return VersionStatus.UNKNOWN;
	}

	/**
	 * A local lock takes precedence. The remote lock is read only when there is no local one, and
	 * it is filled only when the status walk ran with remote checking. When neither exists, no
	 * lock properties are set.
	 */
	private static void setupLockInfo( FileInfo fi, SVNStatus status ) {
		//lock情報セット
		SVNLock lock = status.getLocalLock();
		if( lock != null ) {
			fi.setProperty( "lockKind", "local" );
			fi.setProperty( "lockOwner", lock.getOwner() );
			fi.setProperty( "lockComment", lock.getComment() );
		} else {
			lock = status.getRemoteLock();
			if( lock != null ) {
				fi.setProperty( "lockKind", "remote" );
				fi.setProperty( "lockOwner", lock.getOwner() );
				fi.setProperty( "lockComment", lock.getComment() );
			}
		}
	}


	/**
	 * Created in build(); every command and release() dereference it, so none of them may be
	 * called before build().
	 */
	private SVNClientManager _man;
	/**
	 * Repository URL that the working copy mirrors; getRelativePath strips its path from log
	 * paths, and export and replace append relative paths to it.
	 */
	private SVNURL _url;
	/**
	 * Root of the working copy; resolvePath confines every command path to it, and FileInfo
	 * entries are made relative to it.
	 */
	private File _homeDir;

	//repository access
	private String _svnUserName;
	/**
	 * Held only between the constructor and build(), which passes it to the authentication manager
	 * and then clears it.
	 */
	private String _svnUserPassword;
	private ProxyInfo _proxyInfo;

	//asteria user info
	private User _user;

	/**
	 * Handler for the command currently running, set by update, resolve, lock and unlock and reset
	 * to null in their finally blocks so later events are not routed to it.
	 */
	private ISVNEventHandler _innerHandler = null;
	/**
	 * Listener outside this class that receives every event together with the user; export also
	 * tells it which action is running.
	 */
	private SVNEventHandlerEx _outerHandler = null;

	/**
	 * Exact tokens this object last added to the SVNKit options, kept so that the next
	 * setIgnorePatterns call can remove precisely those before adding new ones.
	 */
	private String[] _ignores = null;
	/**
	 * Raw needs-lock pattern string, returned unchanged by getNeedsLockPatterns.
	 */
	private String _needsLock = null;
	/**
	 * Filter made from the needs-lock pattern; add consults it to set svn:needs-lock, and replace
	 * consults it to decide which files to lock first.
	 */
	private PatternFilenameFilter _needsLockFilter = null;
	/**
	 * Filter made from the whole ignore pattern string; fileAdd consults it through isTarget when
	 * ignored files are to be left out.
	 */
	private PatternFilenameFilter _ignoreFilter = null;
	private ISVNAuthenticationManager _auth;

	/**
	 * Files reported as deleted during a commit but still present on disk. handleEvent deletes
	 * them on COMMIT_COMPLETED, and commit resets the list in its finally block so no entry
	 * carries over to a later commit.
	 */
	private List<File> _commitDeleteList = null;


	/**
	 * Constructor.
	 * @param url Repository URL
	 * @param user ASTERIA user
	 * @param homeDir HOME directory
	 * @param name SVN user name
	 * @param password SVN password
	 * @exception VersionControlException Fail to parse url
	 */
	public SVNManager( String url, User user, File homeDir, String name, String password ) throws VersionControlException {
		// Registers the repository factories before the URL is parsed and before any client
		// exists.
		setup();
		_user = user;
		_homeDir = homeDir;
		try {
			// Expects an already URI-encoded URL; a parse failure is wrapped so callers deal with
			// a single exception type.
			_url = SVNURL.parseURIEncoded( url );
		} catch( SVNException e ) {
			throw new VersionControlException( e );
		}
		//アカウント情報を取得
		_svnUserName = name;
		_svnUserPassword = password;
	}

	/**
	 * Fluent setter. It must be called before build(), which reads the proxy only once when it
	 * creates the authentication manager.
	 */
	public SVNManager withProxy(ProxyInfo info) {
		_proxyInfo = info;
		return this;
	}

	/**
	 * Build object.
	 * @return Object itself
	 */
	public SVNManager build() {
		// Builds the client manager with basic name/password authentication. The password field is
		// cleared right after, so build() is meant to run once per instance, since a second call
		// would pass a null password.
		BasicAuthenticationManager auth = new BasicAuthenticationManager(_svnUserName, _svnUserPassword);
		_svnUserPassword = null;
		if (_proxyInfo != null) {
			// Applies proxy host, port and credentials to the same authentication manager that the
			// clients use.
			_proxyInfo.setProxy(auth);
		}
		// createDefaultOptions(true) loads the default runtime configuration read-only; the
		// ignore-pattern methods later cast and modify this options object in memory.
		_man = SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(true), auth);
		// Registering this object makes handleEvent and checkCancelled the entry points for every
		// client event and cancellation check.
		_man.setEventHandler(this);
		return this;
	}

	/**
	 * Get user name.
	 * @return user name
	 */
	private String getUserName() {
		// Canonical name of the application user; used only as the first argument of each log
		// message.
		return _user.getCanonicalName();
	}

	/**
	 * Runs a status check on the home directory with remote checking. status() turns
	 * not-a-working-copy and missing-path errors into an UNVERSIONED result, so only other
	 * failures, such as an unreachable repository, are logged and rethrown here.
	 */
	public void checkAlive() throws VersionControlException {
		Status status = new Status();
		try {
			status.issueCommand( this );
		} catch( VersionControlException e ) {
			log.error( e );
			throw e;
		}
	}

	@Override
	public String getIgnorePatterns() {
		// Reads every global ignore pattern in the options, including those that come from
		// configuration and not from setIgnorePatterns, and joins them with ';': ["*.tmp","*.bak"]
		// gives "*.tmp;*.bak". It returns null when there are none.
		String [] strs = _man.getOptions().getIgnorePatterns();
		if( strs == null || strs.length == 0 ) {
			return null;
		}

		StringBuilder buf = new StringBuilder();
		for( int i = 0; i < strs.length; ++i ) {
			if( i != 0 ) buf.append( ';' );
			buf.append( strs[i] );
		}
		return buf.toString();
	}

	@Override
	public void setIgnorePatterns( String pattern ) {

		// Ignore patterns are changed on the live options object, so they affect every later
		// status and add on this client manager.
		DefaultSVNOptions option = (DefaultSVNOptions)_man.getOptions();
		// Removing the previous tokens first makes each call replace the earlier set instead of
		// adding to it.
		if( _ignores != null ) {
			for( int i = 0; i < _ignores.length; ++i ) {
				option.deleteIgnorePattern( _ignores[i] );
			}
		}
		// A null or empty pattern clears both the filter and the tracked tokens, after the old
		// tokens have already been removed above.
		if( pattern == null || pattern.length() == 0 ) {
			_ignoreFilter = null;
			_ignores = null;
		} else {
			_ignoreFilter = new PatternFilenameFilter( pattern );
			// The pattern is split on both ';' and ',': "*.log;tmp,*.bak" adds three patterns. The
			// file filter receives the whole unsplit string.
			StringTokenizer st = new StringTokenizer( pattern, ";," );
			// countTokens is read before any token is consumed, so the array size matches the
			// number of tokens added in the loop.
			_ignores = new String[st.countTokens()];
			int idx = 0;
			while( st.hasMoreTokens() ) {
				String s = st.nextToken();
				_ignores[idx++] = s;
				option.addIgnorePattern( s );
			}
		}
	}

	@Override
	public String getNeedsLockPatterns() {
		return _needsLock;
	}

	@Override
	public void setNeedsLockPatterns( String pattern ) {
		_needsLock = pattern;

		// A null or empty pattern disables needs-lock handling entirely, so isNeedLock then
		// returns false for every file.
		if( pattern == null || pattern.length() == 0 ) {
			_needsLockFilter = null;
		} else {
			_needsLockFilter = new PatternFilenameFilter( pattern );
		}
	}

	/**
	 * Without a needs-lock pattern, no file is treated as needing a lock.
	 */
	private boolean isNeedLock( File f ) {
		if( _needsLockFilter == null ) return false;
		return _needsLockFilter.accept( f );
	}

	/**
	 * Without an ignore pattern, no file counts as ignored for the file-system listings.
	 */
	private boolean isIgnoreFile( File f ) {
		if( _ignoreFilter == null ) return false;
		return _ignoreFilter.accept( f );
	}

	/**
	 * Resolve a path relative to the HOME directory.
	 * @param path relative path
	 * @return File in the HOME directory
	 * @exception VersionControlException Path points outside the HOME directory
	 */
	private File resolvePath( String path ) throws VersionControlException {
		// Both sides are made absolute and normalized before comparing. "a/../../x" therefore
		// lands above the home directory and is rejected, while "." or "" resolves to the home
		// directory itself and is accepted.
		File f = new File( _homeDir, path );
		Path base = _homeDir.getAbsoluteFile().toPath().normalize();
		// Path.startsWith compares whole name elements, so a sibling such as "/work/home2" does
		// not count as inside "/work/home".
		if( !f.getAbsoluteFile().toPath().normalize().startsWith( base ) ) {
			throw new VersionControlException( "Path is outside of the working copy: " + path );
		}
		return f;
	}

	/**
	 * Accepted and ignored; nothing in this class uses a user name or e-mail address given here.
	 */
	@Override
	public void setUserDetails( String username, String emailAddress ) {
	}


	@Override
	public void release() {
		// Frees the client manager's resources; the manager must have been created by build().
		_man.dispose();
	}


	@Override
	public synchronized CommandResult initRepository( InitRepository command ) throws VersionControlException {
		// The first argument selects the log template; the user and repository URL fill it.
		log.info( 1, getUserName(), _url );
		File temp = null;
		// With force, the existing contents of the home directory are moved to a temporary
		// directory, so the checkout runs into an empty directory and they are restored
		// afterwards.
		if( command.isForce() ) {
			temp = backup( _homeDir );
		}

		SVNUpdateClient client = _man.getUpdateClient();
		try {
			// Checks out HEAD with infinite depth. The final true allows unversioned obstructions,
			// so files already present do not abort the checkout. The returned revision number
			// becomes the result string.
			long revision = client.doCheckout( _url, _homeDir, null, SVNRevision.HEAD, SVNDepth.INFINITY, true );
			String revisionString = Long.toString( revision );
			return new CommandResult( revisionString );
		} catch( SVNException e ) {
			throw new VersionControlException( e );
		} finally {
			// Runs even when the checkout fails. Items that the checkout did not create are moved
			// back, and whatever is left in the temporary directory, which is files that clash
			// with checked-out files, is then deleted.
			if( command.isForce() ) {
				restore( temp, _homeDir );
				if( temp != null ) FileUtil.deleteRecursive(temp);
			}
		}
	}

	/**
	 * Returns null when the directory is empty or cannot be listed. A temporary file is created
	 * and replaced by a directory of the same name only to obtain a unique directory path.
	 */
	private File backup( File dir ) {
		File [] files = dir.listFiles();
		if( files == null || files.length == 0 ) return null;

		try {
			File temp = File.createTempFile( "asteria", ""  );
			temp.delete();
			temp.mkdir();
			for( int i = 0; i < files.length; ++i ) {
				files[i].renameTo( new File( temp, files[i].getName() ) );
			}
			return temp;
		} catch( IOException e ) {
		}
		// Unknown error: ignore
		return null;
	}

	/**
	 * Merges a backup back into place. A directory that also exists at the destination is merged
	 * recursively, a missing directory is moved whole, and a file is moved only when no file of
	 * that name exists, so checked-out content wins over backed-up content.
	 */
	private void restore( File srcDir, File destDir ) {
		if( srcDir == null ) return;

		File [] files = srcDir.listFiles();
		for( int i = 0; i < files.length; ++i ) {
			File src = files[i];
			File dest = new File( destDir, src.getName() );
			
			if( src.isDirectory() ) {
				if( dest.exists() && dest.isDirectory() ) {
					restore( src, dest );
				} else {
					src.renameTo( dest );
				}
			} else if( !dest.exists() ) {
				src.renameTo( dest );
			}
		}
	}



	/**
	 * Add the file to repository.
	 * @param command Add command
	 * @return Command result
	 * @exception VersionControlException Occurs error
	 */
	public synchronized CommandResult add( Add command ) throws VersionControlException {
		// Builds the log summary: a single path as is, otherwise a count such as "3 files" (or "0
		// files").
		String files = ( command.getFileCount() == 1 ? command.getFilePath( 0 ) : Integer.toString( command.getFileCount() ) + " files" );
		log.info( 2, getUserName(), files );

		SVNWCClient client = _man.getWCClient();
		try {
			for( int i = 0; i < command.getFileCount(); ++i ) {
				File f = resolvePath( command.getFilePath( i ) );
				// Adds only the item itself (depth EMPTY), so the contents of a directory are not
				// scheduled. Unversioned parent directories are added as well, and ignored files
				// are not forced in.
				client.doAdd( f, false, false, true, SVNDepth.EMPTY, false, true );

				// A newly added file that matches the needs-lock pattern gets svn:needs-lock "*".
				// The nested setProperty call is synchronized on the same monitor, which Java
				// allows because locks are reentrant, and it resolves the relative path again.
				if( isNeedLock( f ) ) {
					//svn:needs-lockセット
					SetProperty sp = new SetProperty();
					sp.setFilePath( command.getFilePath( i ) );
					sp.setProperty( "svn:needs-lock", "*" );
					setProperty( sp );
				}
			}
		} catch( SVNException e ) {
			throw new VersionControlException( e );
		}
		return new CommandResult( true );
	}

	/**
	 * Commit modified files.
	 * @param command Commit command
	 * @return Command result
	 * @exception VersionControlException Occurs error
	 */
	public synchronized CommandResult commit( Commit command ) throws VersionControlException {
		// Same log summary form as add: one path, or a count of files.
		String filename = ( command.getFileCount() == 1 ? command.getFilePath( 0 ) : Integer.toString( command.getFileCount() ) + " files" );
		log.info( 4, getUserName(), filename );
		SVNCommitClient client = _man.getCommitClient();
		try {
			boolean bHome = false;
			File [] files = new File[command.getFileCount()];
			for( int i = 0; i < command.getFileCount(); ++i ) {
				String path = command.getFilePath( i );
				// "." names the working copy root and skips resolvePath; any other path is
				// confined to the home directory.
				if( ".".equals( path ) ) {
					files[i] = _homeDir;
					bHome = true;
				} else {
					files[i] = resolvePath( path );
				}
			}
			// When the root is committed, its own node is updated to HEAD first with depth EMPTY.
			// Subversion rejects property changes committed on an out-of-date directory, and this
			// step avoids that rejection without updating the children.
			if( bHome ) {
				SVNUpdateClient updClient = _man.getUpdateClient();
				updClient.doUpdate( _homeDir, SVNRevision.HEAD, SVNDepth.EMPTY, false, false );
			}
			// Targets are ordered with FileComparator(false) before the commit; revert orders its
			// paths the same way.
			Arrays.sort( files, new FileComparator( false ) );
			// Arguments in order are paths, keep locks, message, no revision properties, no
			// changelists, keep changelist false, force false, and INFINITY depth when recursive
			// or FILES when not.
			SVNCommitInfo ret = client.doCommit( files,
				command.isKeepLocks(),
				command.getMessage(),
				null, null,
				false, false,
				SVNDepth.fromRecurse( command.isRecurse() ) );

			// The result string is the new revision; SVNKit reports -1 when there was nothing to
			// commit.
			CommandResult res = new CommandResult( Long.toString( ret.getNewRevision() ) );
			// Lists every requested path, whether or not it actually had changes to commit.
			List<FileInfo> fileList = new ArrayList<>();
			for( File file : files ) {
				FileInfo fi = new FileInfo( _homeDir, file );
				fileList.add( fi );
			}
			res.setList( fileList );
			return res;
		} catch( SVNException e ) {
			throw new VersionControlException( e );
		} finally {
			// Clears pending deletions even after a failed commit, so stale files are not removed
			// when a later commit completes.
			_commitDeleteList = null;
		}
	}

	/**
	 * Update repository to specified the revision.
	 * @param command Update command
	 * @return Command result
	 * @exception VersionControlException Occurs error
	 */
	public synchronized CommandResult update( Update command ) throws VersionControlException {
		// The revision code is converted first, so an invalid code throws even when a date is
		// supplied; a date then overrides the revision.
		SVNRevision revision = convertRevision( command.getRevision() );
		if( command.getDate() != null ) {
			revision = SVNRevision.create( command.getDate() );
		}

		//ログ出力
		String filename = ( command.getFileCount() == 1 ? command.getFilePath( 0 ) : Integer.toString( command.getFileCount() ) + " files" );
		log.info( 13, getUserName(), revision, filename );;

		SVNUpdateClient client = _man.getUpdateClient();
		// The update handler collects one FileInfo per reported file event while the update runs.
		UpdateHandler h = new UpdateHandler();
		_innerHandler = h;
		try {
			client.setIgnoreExternals( command.isIgnoreExternals() );
			File [] files = null;
			// With no paths, the whole working copy is updated.
			if( command.getFileCount() == 0 ) {
				files = new File[1];
				files[0] = _homeDir;
			} else {
				files = new File[command.getFileCount()];
				for( int i = 0; i < command.getFileCount(); ++i ) {
					String path = command.getFilePath( i );
					if( ".".equals( path ) ) {
						files[i] = _homeDir;
					} else {
						files[i] = resolvePath( path );
					}
				}
			}
			// Updates every path in one call. Force allows unversioned obstructions, and depth is
			// not made sticky. The result holds one revision per path.
			long [] ret = client.doUpdate( files, revision, SVNDepth.fromRecurse( command.isRecurse() ), command.isForce(), false );
			// The highest revision becomes the result: [12, 15] gives "15". Because the maximum
			// starts at 0, all-negative results give "0".
			long maxRet = 0;
			for( int i = 0; i < ret.length; ++i ) {
				if( ret[i] > maxRet ) maxRet = ret[i];
			}
			CommandResult result = new CommandResult( Long.toString( maxRet ) );
			List list = h.getList();
			// Sorting relies on the collected FileInfo entries being mutually comparable.
			Collections.sort( list );
			result.setList( list );
			return result;
		} catch( SVNException e ) {
			throw new VersionControlException( e );
		} finally {
			_innerHandler = null;
		}
	}

	/**
	 * solve conflict.
	 * @param command resolve command
	 * @return Command result
	 * @exception VersionControlException Occurs error
	 */
	public synchronized CommandResult resolve( Resolve command ) throws VersionControlException {
		//ログ出力
		log.info( 11, getUserName(), command.getFilePath() );
		// Codes map to choices: 1 BASE, 2 THEIRS_FULL, 3 MINE_FULL, and 4 or 5 MERGED. Any other
		// code throws IllegalArgumentException before any working-copy change.
		SVNConflictChoice choice = null;
		switch( command.getConflictChoice() ) {
		case 1: choice = SVNConflictChoice.BASE; break;
		case 2: choice = SVNConflictChoice.THEIRS_FULL; break;
		case 3: choice = SVNConflictChoice.MINE_FULL; break;
		case 4:
		case 5: choice = SVNConflictChoice.MERGED; break;
		}
		if( choice == null ) throw new IllegalArgumentException();

		SVNWCClient client = _man.getWCClient();
		File f = resolvePath( command.getFilePath() );
		UpdateHandler h = new UpdateHandler();
		_innerHandler = h;
		try {
			// Resolves only the named path (depth EMPTY); RESOLVED events are collected by the
			// update handler.
			client.doResolve( f, SVNDepth.EMPTY, choice );
			CommandResult result = new CommandResult( true );
			List list = h.getList();
			Collections.sort( list );
			result.setList( list );
			return result;
		} catch( SVNException e ) {
			throw new VersionControlException( e );
		} finally {
			_innerHandler = null;
		}
	}

	@Override
	public CommandResult list( FileList command ) throws VersionControlException {
		// Dispatches on the list kind. Kind 4 (revert candidates) gives the same result as kind 2
		// (commit candidates), and kind 8 requires the command to be a DiffList. Unknown kinds
		// throw IllegalStateException. This method is not synchronized, but each target it calls
		// is.
		switch( command.getKind() ) {
			case 1: return beAddList( command );
			case 2: return beCommitList( command );
			case 3: return dirList( command );
			case 4: return beRevertList( command );
			case 5: return beLockList( command );
			case 6: return beUnlockList( command );
			case 7: return changeList( command );
			case 8: return diffList( (DiffList)command );
		}
		throw new IllegalStateException();
	}

	/**
	 * Lists the immediate children of a directory with local and remote status, for a
	 * browser-style view of one folder.
	 */
	private synchronized CommandResult dirList( final FileList command ) throws VersionControlException {
		final ArrayList ret = new ArrayList();
		String revision = "-1";

		File dir = _homeDir;
		if( command.getFilePath() != null && command.getFilePath().length() > 0 ) {
			dir = resolvePath( command.getFilePath() );
		}
		final File baseDir = dir;
		SVNStatusClient client = _man.getStatusClient();
		ISVNStatusHandler h = new ISVNStatusHandler() {
			public void handleStatus( SVNStatus entry ) throws SVNException {
				// The status walk also reports the directory itself, which is left out of its own
				// listing.
				if( baseDir.equals( entry.getFile() ) ) return;

				FileInfo fi = new FileInfo( _homeDir, entry.getFile() );
				// Precedence: a node scheduled for addition is ADDED; a file with NORMAL contents
				// but modified properties becomes MODIFIED and is flagged as properties-only; a
				// node that is ignored is IGNORED.
				fi.setVersionStatus( convertStatus( entry.getContentsStatus() ) );
				if( entry.getNodeStatus() == SVNStatusType.STATUS_ADDED ) {
					fi.setVersionStatus( VersionStatus.ADDED );
				} else if( VersionStatus.NORMAL.equals( fi.getVersionStatus() )
					&& entry.getPropertiesStatus() == SVNStatusType.STATUS_MODIFIED ) {
					fi.setVersionStatus( VersionStatus.MODIFIED );
					// プロパティのみ変更
					fi.setProperty( "modifiedPropertiesOnly", Boolean.TRUE.toString() );
				} else if( entry.getNodeStatus() == SVNStatusType.STATUS_IGNORED ) {
					fi.setVersionStatus( VersionStatus.IGNORED );
				}
				// A NORMAL file that cannot be written, for example one under svn:needs-lock that
				// is not locked, is reported as READONLY.
				if( VersionStatus.NORMAL.equals( fi.getVersionStatus() ) ) {
					if( !fi.canWrite() ) {
						fi.setVersionStatus( VersionStatus.READONLY );
					}
				}
				SVNRevision workingRevision = entry.getRevision();
				// Revision numbers of 0 or less, which include undefined revisions, are left out.
				if( workingRevision != null && workingRevision.getNumber() > 0 ) {
					fi.setProperty( "workingRevision", Long.toString( workingRevision.getNumber() ) );
				}
				SVNRevision committedRevision = entry.getCommittedRevision();
				if( committedRevision != null && committedRevision.getNumber() > 0 ) {
					fi.setProperty( "committedRevision", Long.toString( committedRevision.getNumber() ) );
				}
				setupLockInfo( fi, entry );
				ret.add( fi );
			}
		};
		try {
			// Remote status with report-all and include-ignored, so unchanged and ignored children
			// appear too, with immediate depth only.
			long revisionLong = client.doStatus( dir, SVNRevision.HEAD,
				SVNDepth.IMMEDIATES,
				true, //boolean remote,
				true, //boolean reportAll,
				true, //boolean includeIgnored,
				true, //boolean collectParentExternals,
				h, null );
			revision = Long.toString( revisionLong );
		} catch( SVNException e ) {
			// When the directory is not in a working copy, or the path is not found there, its
			// children are listed straight from disk instead. The list is non-recursive and
			// includes ignore-pattern files, every entry is UNVERSIONED, and the revision stays
			// "-1".
			if( e.getErrorMessage().getErrorCode() == SVNErrorCode.WC_NOT_WORKING_COPY
				|| e.getErrorMessage().getErrorCode() == SVNErrorCode.WC_PATH_NOT_FOUND ) {
				//UNVERSIONED 
				fileAdd( dir, ret, false, true );
				//FileInfoへ変換
				for( int i = 0; i < ret.size(); ++i ) {
					// Until this loop the raw list holds File objects from fileAdd; each one is
					// replaced in place by an UNVERSIONED FileInfo.
					File f = (File)ret.get( i );
					FileInfo info = new FileInfo( _homeDir, f );
					info.setVersionStatus( VersionStatus.UNVERSIONED );
					ret.set( i, info );
				}
			} else {
				throw new VersionControlException( e );
			}
		}
		CommandResult result = new CommandResult( revision );
		result.setList( ret );
		return result;
	}

	/**
	 * Recursive or single-level change report with author, revisions, date and, when remote
	 * checking is asked for, the incoming remote status of each entry.
	 */
	private synchronized CommandResult changeList( final FileList command ) throws VersionControlException {
		final ArrayList ret = new ArrayList();
		// Dates are reported in the text form "yyyy/MM/dd HH:mm:ss".
		final SimpleDateFormat format = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss" );

		File dir = _homeDir;
		if( command.getFilePath() != null && command.getFilePath().length() > 0 ) {
			dir = resolvePath( command.getFilePath() );
		}
		final File baseDir = dir;
		SVNStatusClient client = _man.getStatusClient();
		ISVNStatusHandler h = new ISVNStatusHandler() {
			public void handleStatus( SVNStatus entry ) throws SVNException {
				// Only the home directory itself is skipped, so when a subdirectory is listed,
				// that subdirectory appears as an entry.
				if( _homeDir.equals( entry.getFile() ) ) return;

				FileInfo fi = new FileInfo( _homeDir, entry.getFile() );
				fi.setVersionStatus( convertStatus( entry.getContentsStatus() ) );
				// The properties status is recorded unless it maps to UNKNOWN.
				VersionStatus pvs = convertStatus( entry.getPropertiesStatus() );
				if( pvs != null && !VersionStatus.UNKNOWN.equals( pvs ) ) {
					fi.setProperty( "propertiesStatus", pvs.getName() );
				}
				if( entry.getNodeStatus() == SVNStatusType.STATUS_ADDED ) {
					fi.setVersionStatus( VersionStatus.ADDED );
				} else if( VersionStatus.NORMAL.equals( fi.getVersionStatus() )
					&& VersionStatus.MODIFIED.equals( pvs ) ) {
					fi.setVersionStatus( VersionStatus.MODIFIED );
					// プロパティのみ変更
					fi.setProperty( "modifiedPropertiesOnly", Boolean.TRUE.toString() );
				} else if( entry.getNodeStatus() == SVNStatusType.STATUS_IGNORED ) {
					fi.setVersionStatus( VersionStatus.IGNORED );
				}

				// 内容は変更なしで削除予定
				if( VersionStatus.NORMAL.equals( fi.getVersionStatus() ) ) {
					if( entry.getNodeStatus() == SVNStatusType.STATUS_DELETED ) {
						fi.setVersionStatus( VersionStatus.DELETED );
					}
				}

				fi.setProperty( "author", entry.getAuthor() );

				SVNRevision workingRevision = entry.getRevision();
				if( workingRevision != null && workingRevision.getNumber() > 0 ) {
					fi.setProperty( "workingRevision", Long.toString( workingRevision.getNumber() ) );
				}
				// With remote checking, the repository's revision is preferred, falling back to
				// the last committed revision when the remote one is absent.
				SVNRevision committedRevision = ( command.isCheckRemote() ? entry.getRemoteRevision() : entry.getCommittedRevision() );
				if( committedRevision == null && command.isCheckRemote() ) {
					committedRevision = entry.getCommittedRevision();
				}
				if( committedRevision != null && committedRevision.getNumber() > 0 ) {
					fi.setProperty( "committedRevision", Long.toString( committedRevision.getNumber() ) );
				}

				// A missing or zero commit date falls back to the file's last-modified time; for a
				// file missing on disk that time is 0, which is the epoch.
				Date d = entry.getCommittedDate();
				if( d == null || d.getTime() == 0 ) {
					d = new Date( entry.getFile().lastModified() );
				}
				fi.setProperty( "date", format.format( d ) );

				// The remote contents status is always recorded. When it maps to NORMAL but the
				// remote properties changed, remoteStatus becomes MODIFIED and is flagged as
				// properties-only.
				if( command.isCheckRemote() ) {
					VersionStatus rvs = convertStatus( entry.getRemoteContentsStatus() );
					if( rvs != null ) {
						fi.setProperty( "remoteStatus", rvs.getName() );
					}

					VersionStatus rvs2 = convertStatus( entry.getRemotePropertiesStatus() );
					if( rvs == null || VersionStatus.NORMAL.equals( rvs ) ) {
						if( VersionStatus.MODIFIED.equals(rvs2) ) {
							fi.setProperty( "remoteStatus", rvs2.getName() );
							// プロパティのみ変更
							fi.setProperty( "updatedPropertiesOnly", Boolean.TRUE.toString() );
						}
					}
				}
				setupLockInfo( fi, entry );
				ret.add( fi );
			}
		};
		String revision = "-1";
		try {
			// Depth follows the recurse flag and the remote flag follows the check-remote option;
			// ignored and unchanged entries are reported.
			long revisionLong = client.doStatus( dir, SVNRevision.HEAD,
				SVNDepth.fromRecurse( command.isRecurse() ),
				command.isCheckRemote(), //boolean remote,
				true, //boolean reportAll,
				true, //boolean includeIgnored,
				true, //boolean collectParentExternals,
				h, null );
			revision = Long.toString( revisionLong );
		} catch( SVNException e ) {
			throw new VersionControlException( e );
		}
		CommandResult result = new CommandResult( revision );
		result.setList( ret );
		return result;
	}

	/**
	 * Collects candidates for add: unversioned entries under a directory, sorted and converted to
	 * UNVERSIONED FileInfo entries.
	 */
	private synchronized CommandResult beAddList( final FileList command ) throws VersionControlException {
		final ArrayList ret = new ArrayList();
		File dir = _homeDir;
		CommandResult result = null;
		if( command.getFilePath() != null && command.getFilePath().length() > 0 ) {
			dir = resolvePath( command.getFilePath() );
		}
		final File baseDir = dir;
		SVNStatusClient client = _man.getStatusClient();
		ISVNStatusHandler h = new ISVNStatusHandler() {
			public void handleStatus( SVNStatus entry ) throws SVNException {
				if( entry.getContentsStatus() == SVNStatusType.STATUS_UNVERSIONED
					|| entry.getContentsStatus() == SVNStatusType.STATUS_NONE ) {
					ret.add( entry.getFile() );
					// ディレクトリ配下も含める
					if( entry.getFile().isDirectory() ) {
						SVNManager.this.fileAdd( entry.getFile(), ret, true, false );
					}
				}
			}
		};

		try {
			long revision = client.doStatus( dir, SVNRevision.HEAD, SVNDepth.INFINITY,
				false, // boolean remote,
				false, // boolean reportAll,
				false, // boolean includeIgnored,
				true, // boolean collectParentExternals,
				h, null );
			result = new CommandResult( Long.toString( revision ) );
		} catch( SVNException e ) {
			// When the directory is outside any working copy, the directory itself and all of its
			// eligible contents are candidates, with revision "-1".
			if( e.getErrorMessage().getErrorCode() == SVNErrorCode.WC_NOT_WORKING_COPY ) {
				//UNVERSIONED 
				ret.add( dir );
				fileAdd( dir, ret, true, false );
				result = new CommandResult( "-1" );
			} else {
				throw new VersionControlException( e );
			}
		}
		// The list still holds File objects here; it is sorted first and then converted in place.
		Collections.sort( ret, new FileComparator() );
		//FileInfoへ変換
		for( int i = 0; i < ret.size(); ++i ) {
			File f = (File)ret.get( i );
			FileInfo fi = new FileInfo( _homeDir, f );
			fi.setVersionStatus( VersionStatus.UNVERSIONED );
			ret.set( i, fi );
		}
		result.setList( ret );
		return result;
	}

	/**
	 * Revert and commit share one candidate rule: anything added, deleted, modified or replaced
	 * locally.
	 */
	private CommandResult beRevertList( FileList command ) throws VersionControlException {
		return beCommitList( command );
	}

	/**
	 * Collects the entries a commit would send: nodes scheduled for addition or deletion, then
	 * changed contents, then changed properties.
	 */
	private synchronized CommandResult beCommitList( final FileList command ) throws VersionControlException {
		final ArrayList ret = new ArrayList();
		File dir = _homeDir;
		CommandResult result = null;
		if( command.getFilePath() != null && command.getFilePath().length() > 0 ) {
			dir = resolvePath( command.getFilePath() );
		}
		final File baseDir = dir;
		SVNStatusClient client = _man.getStatusClient();
		ISVNStatusHandler h = new ISVNStatusHandler() {
			public void handleStatus( SVNStatus entry ) throws SVNException {
				boolean bAdd = false;

				// The status checked last decides the reported status. Node ADDED stays ADDED;
				// NORMAL contents with MODIFIED properties report MODIFIED taken from the
				// properties check.
				SVNStatusType type = entry.getNodeStatus();
				if( type == SVNStatusType.STATUS_ADDED
					|| type == SVNStatusType.STATUS_DELETED ) {
					bAdd = true;
				}
				if( !bAdd ) {
					type = entry.getContentsStatus();
					if( type == SVNStatusType.STATUS_ADDED
					|| type == SVNStatusType.STATUS_MODIFIED
					|| type == SVNStatusType.STATUS_DELETED
					|| type == SVNStatusType.STATUS_REPLACED ) {
						bAdd = true;
					}
				}
				if( !bAdd ) {
					type = entry.getPropertiesStatus();
					if( type == SVNStatusType.STATUS_ADDED
					|| type == SVNStatusType.STATUS_MODIFIED
					|| type == SVNStatusType.STATUS_DELETED
					|| type == SVNStatusType.STATUS_REPLACED ) {
						bAdd = true;
					}
				}
				if( bAdd ) {
					FileInfo info = new FileInfo( _homeDir, entry.getFile() );
					info.setVersionStatus( convertStatus( type ) );
					setupLockInfo( info, entry );
					ret.add( info );
				}
			}
		};

		try {
			// A local walk only, with no remote contact, no unchanged entries and no ignored
			// entries.
			long revision = client.doStatus( dir, SVNRevision.HEAD, SVNDepth.INFINITY,
				false, // boolean remote,
				false, // boolean reportAll,
				false, // boolean includeIgnored,
				true, // boolean collectParentExternals,
				h, null );
			result = new CommandResult( Long.toString( revision ) );

		} catch( SVNException e ) {
			throw new VersionControlException( e );
		}
		result.setList( ret );
		return result;
	}

	/**
	 * Collects versioned files that can be locked: those without a local lock. Unversioned entries
	 * and directories are skipped.
	 */
	private synchronized CommandResult beLockList( final FileList command ) throws VersionControlException {
		final ArrayList ret = new ArrayList();
		File dir = _homeDir;
		CommandResult result = null;
		if( command.getFilePath() != null && command.getFilePath().length() > 0 ) {
			dir = resolvePath( command.getFilePath() );
		}
		final File baseDir = dir;
		SVNStatusClient client = _man.getStatusClient();
		ISVNStatusHandler h = new ISVNStatusHandler() {
			public void handleStatus( SVNStatus entry ) throws SVNException {
				SVNStatusType type = entry.getContentsStatus();

				if( type == SVNStatusType.STATUS_UNVERSIONED
				|| type == SVNStatusType.STATUS_NONE ) return;
				if( entry.getFile().isDirectory() ) return;
				if( entry.getLocalLock() != null ) return;
				
				FileInfo info = new FileInfo( _homeDir, entry.getFile() );
				info.setVersionStatus( convertStatus( type ) );
				setupLockInfo( info, entry );
				ret.add( info );
			}
		};

		try {
			// Remote checking fills in locks held elsewhere, and report-all includes unmodified
			// files, which are the usual lock targets.
			long revision = client.doStatus( dir, SVNRevision.HEAD, SVNDepth.INFINITY,
				true, // boolean remote,
				true, // boolean reportAll,
				false, // boolean includeIgnored,
				true, // boolean collectParentExternals,
				h, null );
			//svn:needs-lock プロパティを設定しているファイルを判定
			SVNWCClient wcClient = _man.getWCClient();
			// After the walk, each candidate is checked for svn:needs-lock at BASE; those that
			// have it get lockNeeds "true".
			for( int i = 0; i < ret.size(); ++i ) {
				FileInfo fi = (FileInfo)ret.get( i );

				// The path is rebuilt from the home directory and the entry's relative path.
				SVNPropertyData pd = wcClient.doGetProperty( new File( _homeDir, fi.getRelativePath() ), "svn:needs-lock", SVNRevision.BASE, SVNRevision.BASE );
				if( pd == null || pd.getValue() == null ) continue;
				fi.setProperty( "lockNeeds", "true" );
			}
			result = new CommandResult( Long.toString( revision ) );

		} catch( SVNException e ) {
			throw new VersionControlException( e );
		}
		result.setList( ret );
		return result;
	}

	/**
	 * Collects the files that hold a local lock; every other entry is skipped.
	 */
	private synchronized CommandResult beUnlockList( final FileList command ) throws VersionControlException {
		final ArrayList ret = new ArrayList();
		File dir = _homeDir;
		CommandResult result = null;
		if( command.getFilePath() != null && command.getFilePath().length() > 0 ) {
			dir = resolvePath( command.getFilePath() );
		}
		final File baseDir = dir;
		SVNStatusClient client = _man.getStatusClient();
		ISVNStatusHandler h = new ISVNStatusHandler() {
			public void handleStatus( SVNStatus entry ) throws SVNException {
				SVNStatusType type = entry.getContentsStatus();

				if( entry.getLocalLock() == null ) return;
				
				FileInfo info = new FileInfo( _homeDir, entry.getFile() );
				info.setVersionStatus( convertStatus( type ) );
				setupLockInfo( info, entry );
				ret.add( info );
			}
		};

		try {
			long revision = client.doStatus( dir, SVNRevision.HEAD, SVNDepth.INFINITY,
				true, // boolean remote,
				true, // boolean reportAll,
				false, // boolean includeIgnored,
				true, // boolean collectParentExternals,
				h, null );
			result = new CommandResult( Long.toString( revision ) );

		} catch( SVNException e ) {
			throw new VersionControlException( e );
		}
		result.setList( ret );
		return result;
	}

	/**
	 * Depth-first listing in which each parent is added before its children. A directory that
	 * cannot be listed, or that is empty, adds nothing.
	 */
	private void fileAdd( File dir, List list, boolean bRecursive, boolean bIncludeIgnoreFiles ) {
		File [] files = dir.listFiles();
		if( files == null || files.length == 0 ) return;

		for( int i = 0; i < files.length; ++i ) {
			File f = files[i];
			if( !isTarget( f, bIncludeIgnoreFiles ) ) continue;

			list.add( f );

			if( bRecursive && f.isDirectory() ) {
				fileAdd( f, list, bRecursive, bIncludeIgnoreFiles );
			}
		}
	}

	/**
	 * Hidden names are always excluded, even when ignored files are wanted; otherwise the ignore
	 * filter decides.
	 */
	private boolean isTarget( File f, boolean bIncludeIgnoreFiles ) {
		// 隠しファイルは常に無視
		String name = f.getName();
		if( FileManager.isHideFilename( name ) ) return false;

		// VersionControlManagerの無視条件
		if( bIncludeIgnoreFiles ) {
			return true;
		}
		return !isIgnoreFile( f );
	}

	/**
	 * Lists the paths that differ between two revisions under a directory, without producing diff
	 * text.
	 */
	private synchronized CommandResult diffList( final DiffList command ) throws VersionControlException {
		final ArrayList ret = new ArrayList();
		ISVNDiffStatusHandler h = new ISVNDiffStatusHandler() {
			@Override
			public void handleDiffStatus( SVNDiffStatus diffStatus ) throws SVNException {
				SVNStatusType status = diffStatus.getModificationType();
				// Unchanged paths are skipped silently; any type other than added, modified,
				// deleted or replaced is printed and skipped.
				if( status == SVNStatusType.STATUS_NONE ) return;
				if( status == SVNStatusType.STATUS_ADDED
					|| status == SVNStatusType.STATUS_MODIFIED
					|| status == SVNStatusType.STATUS_DELETED
					|| status == SVNStatusType.STATUS_REPLACED ) {
				} else {
					System.out.println( "DiffList UnknownStatus: " + status );
					return;
				}
				FileInfo fi = new FileInfo( _homeDir, diffStatus.getFile() );
				fi.setVersionStatus( convertStatus( status ) );
				ret.add( fi );
			}
		};
		SVNDiffClient client = _man.getDiffClient();

		File dir = _homeDir;
		if( command.getFilePath() != null && command.getFilePath().length() > 0 ) {
			dir = resolvePath( command.getFilePath() );
		}

		try {
			SVNRevision r1 = convertRevision( command.getOldRevision() );
			SVNRevision r2 = convertRevision( command.getNewRevision() );
			// The comparison is pegged at WORKING, uses infinite depth, and ignores ancestry. A
			// bad revision code throws VersionControlException, which the SVNException catch does
			// not intercept.
			client.doDiffStatus( dir, r1, r2, SVNRevision.WORKING, SVNDepth.INFINITY, false, h );
		} catch( SVNException e ) {
			throw new VersionControlException( e );
		}
		CommandResult result = new CommandResult( true );
		result.setList( ret );
		return result;
	}

	/**
	 * Get a file status from repository status.
	 * @param command Status command
	 * @return Command result
	 * @exception VersionControlException Occurs error
	 */
	public synchronized CommandResult status( Status command ) throws VersionControlException {
		// Reports the status of one path, or of the home directory when no path is given.
		File f = _homeDir;
		if( command.getFilePath() != null && command.getFilePath().length() > 0 ) {
			f = resolvePath( command.getFilePath() );
		}
		FileInfo fi = new FileInfo( _homeDir, f );
		CommandResult ret = null;
		SVNStatusClient client = _man.getStatusClient();
		try {
			// Single-entry status with remote checking and parent externals collected.
			SVNStatus status = doStatus( client, f, true, true );
			// No entry reported for the exact path is treated as UNVERSIONED, with a result that
			// carries no revision.
			if( status == null ) {
				ret = new CommandResult( true );
				fi.setVersionStatus( VersionStatus.UNVERSIONED );
			} else {
				fi.setVersionStatus( convertStatus( status.getContentsStatus() ) );
				// Same precedence as dirList except that IGNORED is not set here: added node
				// first, then modified properties on NORMAL contents.
				if( status.getNodeStatus() == SVNStatusType.STATUS_ADDED ) {
					fi.setVersionStatus( VersionStatus.ADDED );
				} else if( VersionStatus.NORMAL.equals( fi.getVersionStatus() ) ) {
					if( status.getPropertiesStatus() == SVNStatusType.STATUS_MODIFIED ) {
						fi.setVersionStatus( VersionStatus.MODIFIED );
						// プロパティのみ変更
						fi.setProperty( "modifiedPropertiesOnly", Boolean.TRUE.toString() );
					}
				}
				if( VersionStatus.NORMAL.equals( fi.getVersionStatus() ) ) {
					if( !fi.canWrite() ) {
						fi.setVersionStatus( VersionStatus.READONLY );
					}
				}

				setupLockInfo( fi, status );
 
				SVNRevision workingRevision = status.getRevision();
				if( workingRevision != null && workingRevision.getNumber() > 0 ) {
					fi.setProperty( "workingRevision", Long.toString( workingRevision.getNumber() ) );
				}
				SVNRevision committedRevision = status.getCommittedRevision();
				if( committedRevision != null && committedRevision.getNumber() > 0 ) {
					fi.setProperty( "committedRevision", Long.toString( committedRevision.getNumber() ) );
				}
				// For a conflicted file, the conflict companion files that exist on disk are
				// reported as paths relative to the home directory.
				if( VersionStatus.CONFLICTED.equals( fi.getVersionStatus() ) ) {
					File wf = status.getConflictNewFile();
					if( wf != null && wf.exists() ) {
						fi.setProperty( "conflictNewFile", new FileInfo( _homeDir, wf ).getRelativePath() );
					}
					wf = status.getConflictOldFile();
					if( wf != null && wf.exists() ) {
						fi.setProperty( "conflictOldFile", new FileInfo( _homeDir, wf ).getRelativePath() );
					}
					wf = status.getConflictWrkFile();
					if( wf != null && wf.exists() ) {
						fi.setProperty( "conflictWorkFile", new FileInfo( _homeDir, wf ).getRelativePath() );
					}
				}
				// The result string is the working revision number, which can be -1 for an item
				// without one.
				ret = new CommandResult( Long.toString( status.getRevision().getNumber() ) );
			}
		} catch( SVNException e ) {
			// As in dirList, a path outside a working copy, or one not found, is reported as
			// UNVERSIONED and is not an error.
			if( e.getErrorMessage().getErrorCode() == SVNErrorCode.WC_NOT_WORKING_COPY
				|| e.getErrorMessage().getErrorCode() == SVNErrorCode.WC_PATH_NOT_FOUND ) {
				ret = new CommandResult( true );
				fi.setVersionStatus( VersionStatus.UNVERSIONED );
			} else {
				throw new VersionControlException( e );
			}
		}
		// The list always holds exactly one entry; move and replace rely on reading element 0.
		ArrayList list = new ArrayList();
		list.add( fi );
		ret.setList( list );
		return ret;
	}

	/**
	 * Finds the status of exactly one path. Depth FILES also reports the children of a directory,
	 * so the handler keeps only the entry whose file equals the absolute path.
	 */
	private SVNStatus doStatus( SVNStatusClient client, File path, final boolean remote, final boolean collectParentExternals ) throws SVNException {
		// A one-element array lets the anonymous handler store its result.
		final SVNStatus [] result = new SVNStatus[] { null, };
		// Made absolute so that equals can match the files in the reported entries.
		final File absPath = path.getAbsoluteFile();
		ISVNStatusHandler handler = new ISVNStatusHandler() {
			public void handleStatus( SVNStatus status ) {
				// When the path is reported more than once, the first entry is kept. The exception
				// is a directory first reported with EXTERNAL status: the later entry replaces it
				// and is marked external.
				if( absPath.equals( status.getFile() ) ) {
					//parentがExternalのケース
					if( result[0] != null
						&& result[0].getContentsStatus() == SVNStatusType.STATUS_EXTERNAL
						&& absPath.isDirectory() ) {
						result[0] = status;
						result[0].markExternal();
					} else if( result[0] == null ) {
						result[0] = status;
					}
				}
			}
		};
		
		client.doStatus( absPath, SVNRevision.HEAD, SVNDepth.FILES,
				remote, // boolean remote,
				true, // boolean reportAll,
				true, // boolean includeIgnored,
				collectParentExternals, // boolean collectParentExternals,
				handler, null );
		return result[0];
	}


	/**
	 * Delete specified the file.
	 * @param command Delete command
	 * @return Command result
	 * @exception VersionControlException Occurs error
	 */
	public synchronized CommandResult delete( Delete command ) throws VersionControlException {
		//ログ出力
		String files = ( command.getFileCount() == 1 ? command.getFilePath( 0 ) : Integer.toString( command.getFileCount() ) + " files" );
		// Same log summary form as add: one path, or a count of files.
		log.info( 5, getUserName(), files );

		SVNWCClient client = _man.getWCClient();

		for( int i = 0; i < command.getFileCount(); ++i ) {
			File f = resolvePath( command.getFilePath( i ) );
			try {
				// Arguments are force, delete-files and dry-run false. A path outside a working
				// copy is skipped silently, and any other error stops the loop, keeping the
				// deletions already made.
				client.doDelete( f, command.isForce(), command.isDeleteFiles(), false );
			} catch( SVNException e ) {
				if( e.getErrorMessage().getErrorCode() != SVNErrorCode.WC_NOT_WORKING_COPY ) {
					throw new VersionControlException( e );
				}
			}
		}
		return new CommandResult( true );
	}


	/**
	 * Move a file on the Version Control System.
	 * Unversioned files are moved on the file system.
	 * @param command Move command
	 * @return Command result
	 * @exception VersionControlException Occurs error
	 */
	public synchronized CommandResult move( Move command ) throws VersionControlException {
		log.info( 9, getUserName(), command.getSrcPath(), command.getDestPath() );

		SVNMoveClient client = _man.getMoveClient();
		// Both paths are confined to the home directory before anything is moved.
		File src = resolvePath( command.getSrcPath() );
		File dest = resolvePath( command.getDestPath() );
		try {
			//unversioned?
			Status status = new Status();
			status.setFilePath( command.getSrcPath() );
			// The source's status decides how it moves: versioned items move through Subversion,
			// and unversioned ones move on disk. Files.move is called without options, so it fails
			// when the destination already exists.
			CommandResult ret = status( status );
			if( !VersionStatus.UNVERSIONED.equals( ((FileInfo)ret.getList().get( 0 )).getVersionStatus() ) ) {
				client.doMove( src, dest );
			} else {
				try {
					Files.move(src.toPath(), dest.toPath());
				} catch( IOException e ) {
					throw new VersionControlException( e );
				}
			}
		} catch( SVNException e ) {
			throw new VersionControlException( e );
		}
		return new CommandResult( true );
	}

	/**
	 * Restore to previous condition.
	 * @param command Revert command
	 * @return Command result
	 * @exception VersionControlException Occurs error
	 */
	public synchronized CommandResult revert( Revert command ) throws VersionControlException {
		// Same log summary form as add: one path, or a count of files.
		String filename = ( command.getFileCount() == 1 ? command.getFilePath( 0 ) : Integer.toString( command.getFileCount() ) + " files" );
		log.info( 12, getUserName(), filename );

		File [] files = new File[command.getFileCount()];
		for( int i = 0; i < command.getFileCount(); ++i ) {
			files[i] = resolvePath( command.getFilePath( i ) );
		}
		Arrays.sort( files, new FileComparator( false ) );

		SVNWCClient client = _man.getWCClient();
		try {
			// Depth EMPTY reverts only each listed item, not the contents of a directory; no
			// changelist filter is applied.
			client.doRevert( files, SVNDepth.EMPTY, null );
		} catch( SVNException e ) {
			throw new VersionControlException( e );
		}
		return new CommandResult( true );
	}

	/**
	 * Turns each SVNKit log entry into a LogEntry that holds its changed paths, made relative to
	 * the working copy's URL.
	 */
	private class LogHandler implements ISVNLogEntryHandler {

		private List<LogEntry> _list = new ArrayList<>();

		public void handleLogEntry( SVNLogEntry entry ) {
			ArrayList list = new ArrayList();
			if( entry.getChangedPaths() != null ) {
				Iterator it = entry.getChangedPaths().values().iterator();
				while( it.hasNext() ) {
					SVNLogEntryPath path = (SVNLogEntryPath)it.next();
					String relativePath = getRelativePath( path.getPath() );
					// A changed path whose repository path is null gives a null relative path and
					// is skipped.
					if( relativePath == null ) continue;
					// The copy source path is converted the same way and stays null when the
					// change was not a copy.
					list.add( new ChangedFileInfo( 
						relativePath,
						path.getType(), getRelativePath( path.getCopyPath() ), path.getCopyRevision() ) );
				}
			}
			LogEntry item = new LogEntry( 
				entry.getAuthor(),
				new Date( entry.getDate().getTime() ),
				entry.getMessage(),
				Long.toString( entry.getRevision() ),
				list );
			_list.add( item );
		}

		public List<LogEntry> getList() {
			return _list;
		}
	}

	/**
	 * Log paths are relative to the repository root, while the URL path can begin with extra
	 * server segments. Leading segments are dropped until the URL path prefixes the log path: with
	 * URL path "/repos/proj/trunk", "/proj/trunk/src/A.java" gives "src/A.java".
	 */
	private String getRelativePath( String path ) {
		if( path == null ) return null;
		// The URL's own path maps to ".".
		if( path.equals( _url.getPath() ) ) {
			return ".";
		}

		// strip leading path segments until the repository path matches
		String urlPath = _url.getPath() + "/";
		while( !path.startsWith( urlPath ) ) {
			int idx = urlPath.indexOf( '/', 1 );
			// The loop ends at "/", which matches any absolute path and strips only its leading
			// slash. The unchanged-path return happens only when the path does not begin with '/'.
			if( idx == -1 ) return path;

			urlPath = urlPath.substring( idx );
		}
		return path.substring( urlPath.length() );
	}


	/**
	 * Extract modification history related repository.
	 * @param command Log command
	 * @return Command result
	 * @exception VersionControlException Occurs error
	 */
	public synchronized CommandResult log( Log command ) throws VersionControlException {
		// With no paths, the log covers the home directory.
		File [] files = null;
		if( command.getFileCount() > 0 ) {
			files = new File[command.getFileCount()];
			for( int i = 0; i < command.getFileCount(); ++i ) {
				files[i] = resolvePath( command.getFilePath( i ) );
			}
		} else {
			files = new File[] { _homeDir, };
		}
		// Both revision codes are converted before the dates are applied; a start or end date
		// overrides its revision.
		SVNRevision start = convertRevision( command.getStartRevision() );
		SVNRevision end = convertRevision( command.getEndRevision() );
		if( command.getStartDate() != null ) {
			start = SVNRevision.create( command.getStartDate() );
		}
		if( command.getEndDate() != null ) {
			end = SVNRevision.create( command.getEndDate() );
		}

		SVNLogClient client = _man.getLogClient();
		LogHandler h = new LogHandler();
		try {
			// Arguments in order are paths, start, end, peg UNDEFINED, stop-on-copy, changed-path
			// discovery on (needed for the ChangedFileInfo lists), merged revisions, entry limit,
			// default revision properties, and the collecting handler.
			client.doLog( files, start, end, 
				SVNRevision.UNDEFINED, // peg,
				command.isStopOnCopy(),
				true, // discoverChangedPaths,
				command.isIncludeMergedRevisions(),
				command.getLimit(),
				null,	//revision property
				h );
		} catch( SVNException e ) {
			throw new VersionControlException( e );
		}
		CommandResult ret = new CommandResult( true );
		ret.setList( h.getList() );
		return ret;
	}

	/**
	 * Lock a file.
	 * @param command Lock command
	 * @return Command result
	 * @exception VersionControlException Occurs error
	 */
	public synchronized CommandResult lock( Lock command ) throws VersionControlException {
		//ログ出力
		String filename = ( command.getFileCount() == 1 ? command.getFilePath( 0 ) : Integer.toString( command.getFileCount() ) + " files" );
		// Same log summary form as add: one path, or a count of files.
		log.info( 6, getUserName(), filename );

		final List list = new ArrayList();
		SVNWCClient client = _man.getWCClient();
		// Per-file outcomes arrive as events. A failed lock becomes an entry with a "message"
		// property and not an exception, which replace relies on to tell failures apart.
		ISVNEventHandler h = new SVNEventAdapter() {
			@Override
			public void handleEvent( SVNEvent event, double progress ) throws SVNException {
				SVNEventAction a = event.getAction();
				if( a == SVNEventAction.LOCKED ) {
					FileInfo info = new FileInfo( _homeDir, event.getFile() );
					info.setProperty( "lockKind", "local" );
					list.add( info );
				} else if( a == SVNEventAction.LOCK_FAILED ) {
					FileInfo info = new FileInfo( _homeDir, event.getFile() );
					if( event.getErrorMessage() != null ) {
						info.setProperty( "message", event.getErrorMessage().getFullMessage() );
					}
					list.add( info );
				}
			}
		};
		// Installed before the paths are resolved; the finally block removes it even when
		// resolvePath throws.
		_innerHandler = h;
		try {
			File [] files = new File[command.getFileCount()];
			for( int i = 0; i < command.getFileCount(); ++i ) {
				files[i] = resolvePath( command.getFilePath( i ) );
			}
			// steal-lock takes over a lock held by another user; the message becomes the lock
			// comment.
			client.doLock( files, command.isStealLock(), command.getMessage() );
			CommandResult ret = new CommandResult( true );
			ret.setList( list );
			return ret;
		} catch( SVNException e ) {
			throw new VersionControlException( e );
		} finally {
			_innerHandler = null;
		}
	}

	/**
	 * Unlock a file.
	 * @param command Unlock command
	 * @return Command result
	 * @exception VersionControlException Occurs error
	 */
	public synchronized CommandResult unlock( Unlock command ) throws VersionControlException {
		//ログ出力
		String filename = ( command.getFileCount() == 1 ? command.getFilePath( 0 ) : Integer.toString( command.getFileCount() ) + " files" );
		// Same log summary form as add: one path, or a count of files.
		log.info( 7, getUserName(), filename );

		final List list = new ArrayList();
		SVNWCClient client = _man.getWCClient();
		// As in lock, a failed unlock is returned as an entry with a "message" property.
		ISVNEventHandler h = new SVNEventAdapter() {
			@Override
			public void handleEvent( SVNEvent event, double progress ) throws SVNException {
				SVNEventAction a = event.getAction();
				if( a == SVNEventAction.UNLOCKED ) {
					FileInfo info = new FileInfo( _homeDir, event.getFile() );
					list.add( info );
				} else if( a == SVNEventAction.UNLOCK_FAILED ) {
					FileInfo info = new FileInfo( _homeDir, event.getFile() );
					if( event.getErrorMessage() != null ) {
						info.setProperty( "message", event.getErrorMessage().getFullMessage() );
					}
					list.add( info );
				}
			}
		};
		_innerHandler = h;
		try {
			File [] files = new File[command.getFileCount()];
			for( int i = 0; i < command.getFileCount(); ++i ) {
				files[i] = resolvePath( command.getFilePath( i ) );
			}
			// break-lock removes a lock even when it is owned by someone else.
			client.doUnlock( files, command.isBreakLock() );
			CommandResult ret = new CommandResult( true );
			ret.setList( list );
			return ret;
		} catch( SVNException e ) {
			throw new VersionControlException( e );
		} finally {
			_innerHandler = null;
		}
	}

	/**
	 * Add new pattern to ignore list. And save to REPOSITORY.
	 * @param command Ignore command
	 * @return Command result
	 * @exception VersionControlException Occurs error
	 */
	public synchronized CommandResult ignore( Ignore command ) throws VersionControlException {
		// A null path targets the home directory; an empty path resolves to it as well.
		File dir = _homeDir;
		if( command.getFilePath() != null ) {
			dir = resolvePath( command.getFilePath() );
		}

		String target = command.getPattern();

		SVNWCClient client = _man.getWCClient();
		try {
			String value = null;
			// The current svn:ignore value is read from the working revision and is null when the
			// property is absent.
			SVNPropertyData data = client.doGetProperty( dir, "svn:ignore", SVNRevision.WORKING, SVNRevision.WORKING );
			if( data != null && data.getValue() != null ) {
				value = data.getValue().getString();
			}
			// The pattern text can hold several lines; each one is merged in turn, so one command
			// can add or remove several patterns.
			StringTokenizer st = new StringTokenizer( target, "\r\n" );
			while( st.hasMoreTokens() ) {
				value = mergeIgnorePattern( value, st.nextToken(), command.isCancel() );
			}

			// A null merged value deletes the property. This happens, for example, when the last
			// pattern is cancelled.
			SVNPropertyValue setData = ( value == null ? null : SVNPropertyValue.create( value ) );
			// The property changes only in the working copy and takes effect in the repository on
			// the next commit of the directory.
			client.doSetProperty( dir,// File path,
				"svn:ignore",//String propertyName, 
				setData,//SVNPropertyValue propertyValue,
				false,// boolean skipChecks, 
				SVNDepth.EMPTY, 
				null,//ISVNPropertyHandler handler,//no commit
				null);//Collection changeLists) 

		
			return new CommandResult( true );
		} catch( SVNException e ) {
			throw new VersionControlException( e );
		}
	}

	/**
	 * Unsupported for Subversion; always returns a false result.
	 */
	public CommandResult stash(Stash command) throws VersionControlException {
		//unsupported
		return new CommandResult( false );
	}
	
	/**
	 * Unsupported for Subversion; always returns a false result.
	 */
	public synchronized CommandResult checkoutBranch(CheckoutBranch command) throws VersionControlException {
		//unsupported
		return new CommandResult(false);
	}

	/**
	 * Checkout is the older name of initRepository; force keeps its meaning.
	 */
	@Override
	public synchronized CommandResult checkout(Checkout command) throws VersionControlException {
		// Delegates to initRepository, carrying the force flag over, so an existing home directory
		// is backed up and restored in the same way.
		InitRepository init = new InitRepository();
		init.setForce(command.isForce());
		return initRepository(init);
	}

	@Override
	public synchronized CommandResult branchCreate(BranchCreate command) throws VersionControlException {
		//unsupported
		return new CommandResult(false);
	}

	@Override
	public synchronized CommandResult branchDelete(BranchDelete command) throws VersionControlException {
		//unsupported
		return new CommandResult(false);
	}

	@Override
	public synchronized CommandResult branchList(BranchList command) throws VersionControlException {
		//unsupported
		return new CommandResult(false);
	}

	@Override
	public synchronized CommandResult branchMerge(BranchMerge command) throws VersionControlException {
		//unsupported
		return new CommandResult(false);
	}
	/**
	 * Removes every line equal to the target, then appends the target unless cancelling, so no
	 * pattern appears twice. With value "a\nb\n": adding "b" gives "a\nb\n", cancelling "a" gives
	 * "b\n", and cancelling the only remaining line gives null.
	 */
	private String mergeIgnorePattern( String value, String target, boolean bCancel ) {
		// With no current value, adding returns the bare target without a trailing newline, and
		// cancelling returns null.
		if( value == null ) return ( bCancel ? null : target );
		StringBuilder buf = new StringBuilder();

		StringTokenizer st = new StringTokenizer( value, "\r\n" );
		while( st.hasMoreTokens() ) {
			String str = st.nextToken();
			if( !str.equals( target ) ) {
				buf.append( str ).append( '\n' );
			}
		}
		if( !bCancel ) {
			buf.append( target ).append( '\n' );
		}
		return ( buf.length() > 0 ? buf.toString() : null );
	}

	/**
	 * Extract a property value for specified the key.
	 * @param command GetProperty command
	 * @return Command result
	 * @exception VersionControlException Occurs error
	 */
	public synchronized CommandResult getProperty( GetProperty command ) throws VersionControlException {
		// A null path targets the home directory.
		File file = _homeDir;
		if( command.getFilePath() != null ) {
			file = resolvePath( command.getFilePath() );
		}
		SVNWCClient client = _man.getWCClient();
		try {
			final String propName = command.getPropertyName();
			final File targetFile = file;
			final Map map = new HashMap();
			// Reads working-copy properties of only the target (depth EMPTY). The handler keeps
			// every property when no name is given, and otherwise only the named one.
			client.doGetProperty( file, propName, SVNRevision.WORKING, SVNRevision.WORKING,
				SVNDepth.EMPTY,
				new ISVNPropertyHandler() {
					public void handleProperty( File f, SVNPropertyData property ) {
						// Properties reported for any other file are ignored.
						if( !targetFile.equals( f ) ) return;
						if( propName == null || propName.equals( property.getName() ) ) {
							String pName = property.getName();
							String pValue = null;
							if( property.getValue() != null ) {
								pValue = SVNPropertyValue.getPropertyAsString( property.getValue() );
							}
							map.put( pName, pValue );

						}
					}
					// URL-based and revision-based callbacks are not expected, because the query
					// is on a working-copy file; they do nothing.
					public void handleProperty( SVNURL url, SVNPropertyData property ) {
					}
					public void handleProperty( long revision, SVNPropertyData property ) {
					}
				},
				null );
			CommandResult ret = new CommandResult( true );
			List list = new ArrayList();

			FileInfo fi = new FileInfo( _homeDir, file );
			// Each property is copied onto the FileInfo under its own name, and "propertyNames"
			// lists the names sorted and newline-joined: {b, a} gives "a\nb".
			if( map.size() > 0 ) {
				List<String> nameList = new ArrayList<>();
				Iterator it = map.entrySet().iterator();
				while( it.hasNext() ) {
					Map.Entry entry = (Map.Entry)it.next();
					String pName = (String)entry.getKey();
					String pValue = (String)entry.getValue();

					fi.setProperty( pName, pValue );
					nameList.add( pName );
				}
				Collections.sort( nameList );
				StringBuilder buf = new StringBuilder();
				for( int i = 0; i < nameList.size(); ++i ) {
					if( i != 0 ) buf.append( "\n" );
					buf.append( nameList.get(i) );
				}
				fi.setProperty( "propertyNames", buf.toString() );
			}
			// A FileInfo is returned even when no property was found, so callers can always read
			// element 0.
			list.add( fi );
			ret.setList( list );
			return ret;
		} catch( SVNException e ) {
			throw new VersionControlException( e );
		}
	}

	/**
	 * Set the new property.
	 * @param command SetProperty command
	 * @return Command result
	 * @exception VersionControlException Occurs error
	 */
	public synchronized CommandResult setProperty( SetProperty command ) throws VersionControlException {
		// A null path targets the home directory.
		File file = _homeDir;
		if( command.getFilePath() != null ) {
			file = resolvePath( command.getFilePath() );
		}
		SVNWCClient client = _man.getWCClient();
		try {
			Iterator it = command.getProperties().entrySet().iterator();
			while( it.hasNext() ) {
				Map.Entry entry = (Map.Entry)it.next();
				String propName = (String)entry.getKey();
				String propValue = (String)entry.getValue();

				// A null value deletes that property. The properties are set one at a time in map
				// order, and a failure stops the loop with earlier ones already set.
				SVNPropertyValue setData = ( propValue == null ? null : SVNPropertyValue.create( propValue ) );

				client.doSetProperty( file,// File path,
					propName,//String propertyName, 
					setData,//SVNPropertyValue propertyValue,
					false,// boolean skipChecks, 
					SVNDepth.EMPTY, 
					null,//ISVNPropertyHandler handler,//no commit
					null );//Collection changeLists) 
			}
			return new CommandResult( true );
		} catch( SVNException e ) {
			throw new VersionControlException( e );
		}
	}

	/**
	 * Get ignore pattern.
	 * @param command GetDirIgnoreProperty command
	 * @return Command result
	 * @exception VersionControlException Occurs error
	 */
	public synchronized CommandResult getDirIgnoreProperty( GetDirIgnoreProperty command ) throws VersionControlException {
		// Reads svn:ignore through getProperty and exposes it as the "ignore" property on a fresh
		// FileInfo for the same relative path.
		GetProperty get = new GetProperty();
		get.setFilePath( command.getFilePath() );
		get.setPropertyName( "svn:ignore" );
		FileInfo tmp = (FileInfo)getProperty( get ).getList().get( 0 );
		FileInfo fi = new FileInfo( _homeDir, new File( _homeDir, tmp.getRelativePath() ) );
		fi.setProperty( "ignore", tmp.getProperty( "svn:ignore" ) );
		CommandResult ret = new CommandResult( true );
		List<FileInfo> list = new ArrayList<>();
		list.add( fi );
		ret.setList( list );
		return ret;
	}

	/**
	 * Set ignore pattern.
	 * @param command SetDirIgnoreProperty command
	 * @return Command result
	 * @exception VersionControlException Occurs error
	 */
	public synchronized CommandResult setDirIgnoreProperty( SetDirIgnoreProperty command ) throws VersionControlException {
		// Replaces the whole svn:ignore value, unlike ignore(), which merges single patterns; a
		// null pattern deletes the property.
		SetProperty set = new SetProperty();
		set.setFilePath( command.getFilePath() );

		set.setProperty( "svn:ignore", command.getIgnorePattern() );
		return setProperty( set );
	}

	/**
	 * Display text delta between two revisions.
	 * @param command Diff command
	 * @return Command result
	 * @exception VersionControlException Occurs error
	 */
	public synchronized CommandResult diff( Diff command ) throws VersionControlException {
		// Both sides are confined to the home directory and both revision codes are converted
		// before any diff runs.
		File f1 = resolvePath( command.getOldPath() );
		File f2 = resolvePath( command.getNewPath() );
		SVNRevision r1 = convertRevision( command.getOldRevision() );
		SVNRevision r2 = convertRevision( command.getNewRevision() );

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		SVNDiffClient client = _man.getDiffClient();
		ISVNDiffGenerator generator = client.getDiffGenerator();
		// The generator's text encoding comes from the command and is set on the shared diff
		// client before the diff runs.
		generator.setEncoding( command.getGeneratorEncoding() );
		client.setDiffGenerator( generator );
		try {
			// The same path on both sides compares two revisions of one working-copy item, pegged
			// at BASE, unless both revisions are local (BASE against WORKING), which is no pegged diff.
			if( f1.equals( f2 ) && !( r1.isLocal() && r2.isLocal() ) ) {
				client.doDiff( f1,
					SVNRevision.BASE, r1, r2,
					SVNDepth.INFINITY, // SVNDepth depth
					true, // boolean useAncestry
					os, null );
			} else {
				// Different paths, or BASE against WORKING on one path, compare each side at its
				// own revision.
				client.doDiff( f1, r1, f2, r2,
					SVNDepth.INFINITY, // SVNDepth depth
					true, // boolean useAncestry
					os, null );
			}
			CommandResult ret = new CommandResult( true );
			// The whole unified diff is held in memory and returned as bytes.
			ret.setContent( os.toByteArray() );
			return ret;
		} catch( SVNException e ) {
			throw new VersionControlException( e );
		}
	}

	/**
	 * Export a directory/file in project.
	 * When the export from the working copy fails, it is exported from the repository URL.
	 * @param command Export command
	 * @return Command result
	 * @exception VersionControlException Occurs error
	 */
	public synchronized CommandResult export( Export command ) throws VersionControlException {
		File src = resolvePath( command.getSourcePath() );
		File dest = resolvePath( command.getDestPath() );
		SVNRevision revision = convertRevision( command.getRevision() );
		// A recursive export copies the whole tree; otherwise only the files directly in the
		// source directory.
		SVNDepth depth = ( command.isRecurse() ? SVNDepth.INFINITY : SVNDepth.FILES );
		SVNUpdateClient client = _man.getUpdateClient();
		// Marks events during the export so the outer listener can tell them apart; the finally
		// block resets the action to NONE.
		if( _outerHandler != null ) {
			_outerHandler.setAction( SVNEventHandlerEx.Action.EXPORT );
		}
		try {
			// Exports from the working copy with the revision used as both peg and operative
			// revision, native line endings, and the overwrite flag.
			long n = client.doExport( src, dest, //srcDir, destDir -> need dest/srcName
				revision, 
				revision, 
				null, //String eol, EOL_STYLE_NATIVE
				command.isOverwrite(), //boolean overwrite, 
				depth ); //SVNDepth depth
			return new CommandResult( Long.toString( n ) );

		} catch( SVNException e ) {
			// On any failure, the same relative path is exported from the repository URL instead;
			// only an error from this second attempt reaches the caller.
			try {
				// The relative path is appended to the URL as already URI-encoded text.
				SVNURL url = _url.appendPath( command.getSourcePath(), true );
				long n = client.doExport( url, dest, //srcDir, destDir -> need dest/srcName
					revision, 
					revision, 
					null, //String eol, EOL_STYLE_NATIVE
					command.isOverwrite(), //boolean overwrite, 
					depth ); //SVNDepth depth
				return new CommandResult( Long.toString( n ) );
			} catch( SVNException e1 ) {
				throw new VersionControlException( e1 );
			}
		} finally {
			if( _outerHandler != null ) {
				_outerHandler.setAction( SVNEventHandlerEx.Action.NONE );
			}
		}
	}

	/**
	 * Replace files with the specified revision.
	 * @param command Replace command
	 * @return Command result
	 * @exception VersionControlException Occurs error
	 */
	public synchronized CommandResult replace( Replace command ) throws VersionControlException {
		//Getting for only message
		String files = null;
		// Log summary: one total path gives that path, preferring update paths; two or more give a
		// count such as "2 files".
		int fileCnt = command.getUpdateFileCount() + command.getDeleteFileCount();
		if( fileCnt > 1 ) {
			files = Integer.toString( fileCnt ) + " files";
		} else {
			if( command.getUpdateFileCount() > 0 ) {
				files = command.getUpdateFilePath( 0 );
			} else {
				files = command.getDeleteFilePath( 0 );
			}
		}
		log.info( 10, getUserName(), files );

		List retList = new ArrayList();
		// Replace overwrites working files with their content at a given revision. Needs-lock
		// files are locked first, each update path is exported from the repository, delete paths
		// are removed, and update events are raised as if an update had run.
		if( command.getUpdateFileCount() > 0 ) {
			//Lock
			Lock lock = new Lock();
			for( int i = 0; i < command.getUpdateFileCount(); ++i ) {
				String path = command.getUpdateFilePath( i );
				File f = resolvePath( path );
				// Only existing files that match the needs-lock pattern and are not already locked
				// are queued for locking.
				if( f.exists() ) {
					if( isNeedLock( f ) ) {
						Status status = new Status();
						status.setFilePath( path );
						CommandResult ret = status( status );
						FileInfo info = (FileInfo)ret.getList().get( 0 );
						if( !info.isLocked() ) {
							lock.add( path );
						}
					}
				}
			}
			Map unlockMap = new HashMap();
			if( lock.getFileCount() > 0 ) {
				lock.setMessage( "Replace to revision " + command.getRevision() );
				// A lock failure is returned as an entry with a message. The entry is added to the
				// results, and its path is recorded so that file is not overwritten.
				CommandResult ret = lock( lock );
				for( int i = 0; i < ret.getList().size(); ++i ) {
					FileInfo info = (FileInfo)ret.getList().get( i );
					String errorMsg = info.getProperty( "message" );
					if( errorMsg != null ) {
						retList.add( info );
						unlockMap.put( info.getRelativePath(), info );
					}
				}
			}

			//Export
			SVNUpdateClient client = _man.getUpdateClient();
			SVNRevision revision = convertRevision( command.getRevision() );
			for( int i = 0; i < command.getUpdateFileCount(); ++i ) {
				String path = command.getUpdateFilePath( i );
				// A file whose lock failed is skipped, matched by its path string.
				if( unlockMap.get( path ) != null ) continue;

				File f = resolvePath( path );
				FileInfo info = new FileInfo( _homeDir, f );

				//_urlから抽出、Exportする
				SVNStatusType status = SVNStatusType.STATUS_MODIFIED;
				SVNEventAction action = SVNEventAction.UPDATE_UPDATE;
				SVNDepth depth = SVNDepth.FILES;
				VersionStatus vs = VersionStatus.UPDATED;

				if( !f.exists() ) {
					status = SVNStatusType.STATUS_ADDED;
					action = SVNEventAction.UPDATE_ADD;
					depth = SVNDepth.INFINITY;
					vs = VersionStatus.ADDED;
				}
				try {
					SVNURL url = _url.appendPath( path, true );
					// Exports straight from the repository URL over the working file, always
					// overwriting.
					long n = client.doExport( url, f, //srcDir, destDir -> need dest/srcName
						revision, 
						revision, 
						null, //String eol, EOL_STYLE_NATIVE
						true, //boolean overwrite, 
						depth ); //SVNDepth depth
					info.setProperty( "workingRevision", Long.toString( n ) );
					info.setVersionStatus( vs );
					// Events carry the command's revision as a number; if it does not parse, the
					// file gets the error text as its message, as an export failure does.
					long commandRevision = Long.parseLong( command.getRevision() );

					SVNEvent event = new SVNEvent( f,//File file,
						SVNNodeKind.FILE,//SVNNodeKind kind,
						null,//String mimetype,
						commandRevision,//long revision,
						status,//SVNStatusType contentsStatus,
						SVNStatusType.STATUS_NONE,//SVNStatusType propertiesStatus,
						null,//SVNStatusType lockStatus,
						null,//SVNLock lock,
						action,//SVNEventAction action,
						action,//SVNEventAction expectedAction,
						null,//SVNErrorMessage error,
						null,//SVNMergeRange range,
						null,//String changelistName,
						null,//SVNProperties revisionProperties,
						null );//String propertyName
					// The built event goes through handleEvent, so inner and outer handlers see
					// replace as they would see an update.
					handleEvent( event, 0 );
				} catch( SVNException e ) {
					info.setProperty( "message", e.getMessage() );
				} catch( NumberFormatException e ) {
					//Command Error
					info.setProperty( "message", e.getMessage() );
				}
				retList.add( info );
				
				// For an added directory, every file found under it gets its own added event,
				// using the directory's working revision. The revision is parsed once, on first
				// use.
				if( action == SVNEventAction.UPDATE_ADD ) {
					if( f.exists() && f.isDirectory() ) {
						// report the exported directory contents as added
						DirectoryScanner ds = new DirectoryScanner( f );
						ds.addIncludes( "*" );
						ds.setScanSubDirectory( true );
						if( ds.scan() > 0 ) {
							List addList = ds.getResult();

							Long commandRevision = null;
							for( int j = 0; j < addList.size(); ++j ) {
								File fChild = (File)addList.get( j );
								FileInfo infoChild = new FileInfo( _homeDir, fChild );
								try {
									if( commandRevision == null ) {
										commandRevision = Long.parseLong( command.getRevision() );
									}
									SVNEvent event = new SVNEvent( fChild,//File file,
										SVNNodeKind.FILE,//SVNNodeKind kind,
										null,//String mimetype,
										commandRevision,//long revision,
										status,//SVNStatusType contentsStatus,
										SVNStatusType.STATUS_NONE,//SVNStatusType propertiesStatus,
										null,//SVNStatusType lockStatus,
										null,//SVNLock lock,
										action,//SVNEventAction action,
										action,//SVNEventAction expectedAction,
										null,//SVNErrorMessage error,
										null,//SVNMergeRange range,
										null,//String changelistName,
										null,//SVNProperties revisionProperties,
										null );//String propertyName

									infoChild.setProperty( "workingRevision", info.getProperty( "workingRevision" ) );
									infoChild.setVersionStatus( vs );
									handleEvent( event, 0 );
								} catch( SVNException e ) {
									infoChild.setProperty( "message", e.getMessage() );
								} catch( NumberFormatException e ) {
									//Command Error
									infoChild.setProperty( "message", e.getMessage() );
								}
								retList.add( infoChild );
							}
						}
					}
				}
			}
		}
		if( command.getDeleteFileCount() > 0 ) {
			SVNWCClient client = _man.getWCClient();
			Long commandRevision = null;

			for( int i = 0; i < command.getDeleteFileCount(); ++i ) {
				File f = resolvePath( command.getDeleteFilePath( i ) );
				FileInfo info = new FileInfo( _homeDir, f );
				try {
					// Deletes with force and also removes the files from disk; each result is
					// reported with an update-delete event.
					client.doDelete( f, true, true, false );
					info.setVersionStatus( VersionStatus.DELETED );
					if( commandRevision == null ) {
						commandRevision = Long.parseLong( command.getRevision() );
					}
					SVNEvent event = new SVNEvent( f,//File file,
						SVNNodeKind.FILE,//SVNNodeKind kind,
						null,//String mimetype,
						commandRevision,//long revision,
						SVNStatusType.STATUS_DELETED,//SVNStatusType contentsStatus,
						SVNStatusType.STATUS_NONE,//SVNStatusType propertiesStatus,
						null,//SVNStatusType lockStatus,
						null,//SVNLock lock,
						SVNEventAction.UPDATE_DELETE,//SVNEventAction action,
						SVNEventAction.UPDATE_DELETE,//SVNEventAction expectedAction,
						null,//SVNErrorMessage error,
						null,//SVNMergeRange range,
						null,//String changelistName,
						null,//SVNProperties revisionProperties,
						null );//String propertyName
					handleEvent( event, 0 );
				} catch( SVNException e ) {
					info.setProperty( "message", e.getMessage() );
				} catch( NumberFormatException e ) {
					//Command Error
					info.setProperty( "message", e.getMessage() );
				}
				retList.add( info );
			}
		}

		// A final update-completed event on the home directory closes the sequence for listeners.
		// Errors here are printed and do not fail the command.
		try {
			long commandRevision = Long.parseLong( command.getRevision() );
			SVNEvent event = new SVNEvent( _homeDir,//File file,
				SVNNodeKind.FILE,//SVNNodeKind kind,
				null,//String mimetype,
				commandRevision,//long revision,
				SVNStatusType.STATUS_NONE,//SVNStatusType contentsStatus,
				SVNStatusType.STATUS_NONE,//SVNStatusType propertiesStatus,
				null,//SVNStatusType lockStatus,
				null,//SVNLock lock,
				SVNEventAction.UPDATE_COMPLETED,//SVNEventAction action,
				SVNEventAction.UPDATE_COMPLETED,//SVNEventAction expectedAction,
				null,//SVNErrorMessage error,
				null,//SVNMergeRange range,
				null,//String changelistName,
				null,//SVNProperties revisionProperties,
				null ); //String propertyName
			handleEvent( event, 0 );
		} catch( SVNException e ) {
			e.printStackTrace();
		} catch( NumberFormatException e ) {
			e.printStackTrace();
		}
		// The result holds the list of per-file outcomes; failures are entries with a "message"
		// property, not exceptions.
		return new CommandResult( retList );
	}

	/**
	 * Make a repository to specified a URL.
	 * @param command MkDir command
	 * @return Command result
	 * @exception VersionControlException Occurs error
	 */
	public synchronized CommandResult mkdir( MkDir command ) throws VersionControlException {
		// Creates a directory directly in the repository through a commit, creating missing
		// parents as well.
		log.info( 8, getUserName(), command.getURL() );
		SVNCommitClient client = _man.getCommitClient();
		try {
			SVNURL [] urls = new SVNURL[1];
			urls[0] = SVNURL.parseURIEncoded( command.getURL() );
			SVNCommitInfo ret = client.doMkDir( urls, command.getMessage(), null, true );
			// An error reported inside the commit information is turned into an exception, just as
			// a thrown SVNException is.
			if( ret.getErrorMessage() != null ) {
				throw new VersionControlException( ret.getErrorMessage().getMessage() );
			}
			return new CommandResult( Long.toString( ret.getNewRevision() ) );
		} catch( SVNException e ) {
			throw new VersionControlException( e );
		}
	}


	/**
	 * Recursively clean up of the working copy.
	 * @param command Cleanup command
	 * @return Command result
	 * @exception VersionControlException Occurs error
	 */
	public synchronized CommandResult cleanup( Cleanup command ) throws VersionControlException {
		// The log shows "<HOME>" when no path is given.
		log.info( 3, getUserName(), ( command.getFilePath() == null ? "<HOME>" : command.getFilePath() ) );

		SVNWCClient client = _man.getWCClient();

		File file = _homeDir;
		if( command.getFilePath() != null ) {
			file = resolvePath( command.getFilePath() );
		}
	
		try {
			// Cleans up working-copy administrative state from the chosen directory downward.
			client.doCleanup( file );
			return new CommandResult( true );
		} catch( SVNException e ) {
			throw new VersionControlException( e );
		}
	}


	/**
	 * Builds a one-line description of an event for diagnostic output, as printed for external
	 * update events.
	 */
	private String eventString( SVNEvent event ) {
		StringBuilder buf = new StringBuilder();
		buf.append( "Action: " ).append( event.getAction() ).append( ", File: " ).append( event.getFile() );
		if( event.getContentsStatus() != null ) {
			buf.append( ", Status: " ).append( event.getContentsStatus().getID() + ": " + event.getContentsStatus() );
		}
		buf.append( ", PropertiesStatus: " ).append( event.getPropertiesStatus() )
			.append( ", Lock: " ).append( event.getLock() )
			.append( ", LockStatus: " ).append( event.getLockStatus() )
			.append( ", MimeType: " ).append( event.getMimeType() )
			.append( ", NodeKind: " ).append( event.getNodeKind() )
			.append( ", Revision: " ).append( event.getRevision() );
		if( event.getErrorMessage() != null ) {
			buf.append( ", ErrorMessage: " + event.getErrorMessage() );
		}

		return buf.toString();
	}

	/**
	 * Get the SVN event handler.
	 * @return SVN event handler
	 */
	public SVNEventHandlerEx getEventHandler() {
		// Returns the listener set by setEventHandler, or null when none is set.
		return _outerHandler;
	}

	/**
	 * Set the SVN event handler.
	 * @param h SVN active status handler
	 */
	public void setEventHandler( SVNEventHandlerEx h ) {
		// May be set or changed at any time; each later event is forwarded to the listener present
		// when that event arrives.
		_outerHandler = h;
	}

	/**
	 * ISVNEventHandler methods
	 */
	public void handleEvent( SVNEvent event, double progressValue ) throws SVNException {
		SVNEventAction a = event.getAction();
		// A path deleted by a commit that still exists on disk, for example one scheduled for
		// deletion while its files were kept, is remembered for removal.
		if( a == SVNEventAction.COMMIT_DELETED ) {
			File f = event.getFile();
			if( f.exists() ) {
				if( _commitDeleteList == null ) {
					_commitDeleteList = new ArrayList<>();
				}
				_commitDeleteList.add( f );
			}
		} else if( a == SVNEventAction.COMMIT_COMPLETED ) {
			// After the commit completes, each remembered file still on disk is deleted
			// recursively, so the working copy matches the repository.
			if( _commitDeleteList != null ) {
				for( int i = 0; i < _commitDeleteList.size(); ++i ) {
					File f = _commitDeleteList.get( i );
					if( f.exists() ) {
						FileUtil.deleteRecursive( f );
					}
				}
				_commitDeleteList = null;
			}
		}

		if( _innerHandler != null ) {
			_innerHandler.handleEvent( event, progressValue );
		}
		if( _outerHandler != null ) {
			_outerHandler.handleEvent( _user, event, progressValue );
		}
	}

	/**
	 * ISVNEventHandler methods
	 */
	public void checkCancelled() throws SVNCancelException {
		// Either handler may throw SVNCancelException to stop the running operation.
		if( _innerHandler != null ) {
			_innerHandler.checkCancelled();
		}
		if( _outerHandler != null ) {
			_outerHandler.checkCancelled( _user );
		}
	}

	/**
	 * Turns update, add, delete, replace, resolve and obstruction events into FileInfo entries
	 * with a generic status; other actions produce nothing.
	 */
	private class UpdateHandler extends SVNEventAdapter {
		private List _list = new ArrayList();

		@Override
		public void handleEvent( SVNEvent event, double progress ) throws SVNException {
			VersionStatus vs = null;
			VersionStatus pvs = null;	

			SVNEventAction a = event.getAction();
			// Events are mapped by action. External-update events are only printed for diagnosis
			// and not listed.
			if( a == SVNEventAction.UPDATE_UPDATE ) {
				vs = VersionStatus.UPDATED;
			} else if( a == SVNEventAction.UPDATE_ADD ) {
				vs = VersionStatus.ADDED;
			} else if( a == SVNEventAction.UPDATE_DELETE ) {
				vs = VersionStatus.DELETED;
			} else if( a == SVNEventAction.UPDATE_REPLACE ) {
				vs = VersionStatus.REPLACED;
			} else if( a == SVNEventAction.RESOLVED ) {
				vs = VersionStatus.RESOLVED;
			} else if( a == SVNEventAction.UPDATE_EXISTS ) {
				vs = VersionStatus.OBSTRUCTED;
			} else if( a == SVNEventAction.UPDATE_EXTERNAL ) {
				System.out.println( "!!! update event !!!: " + SVNManager.this.eventString( event ) );
			}
			
			// A content update is refined by its contents status: CONFLICTED, MERGED, OBSTRUCTED,
			// or UNCHANGED, which becomes NORMAL. A properties status other than UNCHANGED is
			// recorded separately; for example, merged contents with changed properties give
			// MERGED with propertiesStatus UPDATED.
			if( VersionStatus.UPDATED.equals( vs ) ) {
				SVNStatusType cs = event.getContentsStatus();
				if( SVNStatusType.CONFLICTED.equals( cs ) ) vs = VersionStatus.CONFLICTED;
				if( SVNStatusType.MERGED.equals( cs ) ) vs = VersionStatus.MERGED;
				if( SVNStatusType.OBSTRUCTED.equals( cs ) ) vs = VersionStatus.OBSTRUCTED;
				if( SVNStatusType.UNCHANGED.equals( cs ) ) vs = VersionStatus.NORMAL;

				SVNStatusType ps = event.getPropertiesStatus();
				if( !SVNStatusType.UNCHANGED.equals( ps ) ) {
					pvs = VersionStatus.UPDATED;
					if( SVNStatusType.CONFLICTED.equals( ps ) ) pvs = VersionStatus.CONFLICTED;
					if( SVNStatusType.MERGED.equals( ps ) ) pvs = VersionStatus.MERGED;
				}
			}


			if( vs != null ) {
				FileInfo info = new FileInfo( _homeDir, event.getFile() );
				info.setVersionStatus( vs );
				if( pvs != null ) {
					info.setProperty( "propertiesStatus", pvs.getName() );
				}
				_list.add( info );
			}

		}

		public List getList() {
			return _list;
		}
	}

	/**
	 * Proxy settings passed to the authentication manager in build().
	 */
	public static class ProxyInfo {
		private String _host;
		private int _port;
		private String _userName;
		private String _password;

		/**
		 * A null source leaves every field at its default.
		 */
		public ProxyInfo( com.pelvonia.asteria.connection.ProxyInfo info ) {
			if( info != null ) {
				_host = info.getHost();
				_port = info.getPort();
				_userName = info.getUserName();
				_password = info.getPassword();
			}
		}

		public ProxyInfo( String host, int port, String userName, String password ) {
			_host = host;
			_port = port;
			_userName = userName;
			_password = password;
		}

		/**
		 * Applied only when a host is set. An empty password is passed as null, and the stored
		 * password is cleared after use, so a second call sends no password.
		 */
		void setProxy( BasicAuthenticationManager man ) {
			if( !StringUtil.isEmpty( _host ) ) {
				char [] ca = ( StringUtil.isEmpty( _password ) ? null : _password.toCharArray() );
				man.setProxy( _host, _port, _userName, ca );
				_password = null;
			}
		}
	}
}
