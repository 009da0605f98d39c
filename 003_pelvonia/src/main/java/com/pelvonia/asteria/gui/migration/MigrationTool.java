/*
 * Decides at startup whether the user directory needs migration, language setup or configuration
 * setup, and runs that work as Apache Ant targets while reporting progress to Swing listeners. The
 * static setup entry point reads command-line options, builds a MigrationTool, and picks a type
 * from a marker file in the user directory and from the application config. It then shows a
 * MigrationDialog, stores the config, removes the marker when the final state is 2, and prints
 * paths and state as properties on standard output. During a run the tool registers itself as an
 * Ant BuildListener: each finished task raises a percentage sent to
 * MigrationListener.stateChanged, and task log messages go to handleMessage. Failures are appended
 * with stack traces to a per-version log file beside the user directory.
 */
package com.pelvonia.asteria.gui.migration;

import com.pelvonia.asteria.gui.foundation.ApplicationLocaleController;
import com.pelvonia.asteria.gui.foundation.Location;
import com.pelvonia.asteria.gui.foundation.LocationEntry;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.gui.util.CommandLineOption;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.UIManager;
import javax.swing.event.EventListenerList;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.BuildLogger;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;

/**
 * <code>MigrationTool</code>は、<code>Ant</code>を利用したユーザディレクトリの移行
 * ユーティリティツールです。<br>
 * <br>
 * 引数オプションとして以下の指定が可能です。
 * <ul>
 * <li>-installdir <br>ツールインストールディレクトリを指定します。
 * 省略時は、カレントディレクトリが指定されます。</li>
 * <li>-lib <br>メインクラス名を指定します。
 * 省略時は、<code>DesignerApp</code>が使用されます。</li>
 * </ul>
 */
public class MigrationTool implements BuildListener {

    /**
     * Display key given to the entry for the old user home (ClientPathManager.getUserHome(true))
     * when the constructor adds it to the migration sources.
     */
    public static final String OLD_VERSION_DIRECTORY = ".asteria"; //$NON-NLS-1$

    public static final String NON_MIGRATION_DIRECTORY = "__non_migration_dir__"; //$NON-NLS-1$

    /**
     * Type codes shared by getIncompleteType, setMigrationType and setup; only TYPE_MIGRATION and
     * TYPE_CONFIG_SETUP can be read back from the marker file.
     */
    public static final int TYPE_NONE = 0;

    public static final int TYPE_MIGRATION = 1;

    public static final int TYPE_LANGUAGE_SETUP = 2;

    public static final int TYPE_CONFIG_SETUP = 3;

    /**
     * Option names looked up through CommandLineOption in setup; the first two are compared with
     * the literal values "no" and "yes".
     */
    public static final String COMMAND_OPTION_IGNORE_MIGRATION_CHECK = "ignoremigrationcheck";

    public static final String COMMAND_OPTION_DELETE_USERDIR_ON_EXISTS = "deleteuserdironexists";

    public static final String COMMAND_OPTION_INSTALL_FLOWLIB_DIR = "installflowlibdir";

    /**
     * Marker file kept inside the user directory; if it exists, needMigration returns true, and
     * its text ("incomplete" or "config") selects the type that getIncompleteType reports.
     */
    public static final String INCOMPLETE_FILE_NAME = "incomplete.setup";

    /**
     * Class loader supplied from outside through setCoreClassLoader; in this class it is only
     * returned by the getter and printed by toString.
     */
    private ClassLoader _coreLoader = null;

    private File _installDir;

    private String _version;

    private String _userDir;

    /**
     * Main-class short name; setup overwrites it with the value from the -lib arguments, stripped
     * of its package, or "DesignerApp".
     */
    private String _softwareKey = "DesignerApp";

    private LocationEntry _locationEntry;

    /**
     * Defaults to migration; setup replaces it only when it has found a type other than TYPE_NONE.
     */
    private int _migrateType = TYPE_MIGRATION;

    /**
     * Relative flowlib path; setup replaces it with the installflowlibdir option or the same
     * default.
     */
    private String _flowlibDir = "lib/flowlib";

    /**
     * Holds MigrationListener registrations as (class, listener) pairs, the layout the fire
     * methods walk.
     */
    private EventListenerList _listeners = new EventListenerList();

    /**
     * Output level handed to the DefaultLogger built in createLogger.
     */
    private int _messageLevel = Project.MSG_INFO;

    /**
     * Candidate source directories as (display name, directory) pairs, filled once by the
     * constructor and kept sorted newest first.
     */
    private List<Map.Entry<String, File>> _migrationSourceDirs = new ArrayList<Map.Entry<String, File>>();

    /**
     * Caller-managed (display name, directory) pairs for data to discard after migration;
     * setOldDirs replaces the list object itself, so later add and remove calls act on the
     * caller's list.
     */
    private List<Map.Entry<String, File>> _copyOldDirs = new ArrayList<Map.Entry<String, File>>();

    /**
     * Progress counters: setupProject resets the counter and sets the size, taskFinished
     * increments the counter.
     */
    private int _taskCounter = 0;

    private int _taskSize = 0;

    /**
     * Migration option flags, all true by default; this class only stores them, exposes them
     * through getters and setters, and prints them in toString.
     */
    private boolean _simpleMigration = true;

    private boolean _clearSourceDir = true;

    private boolean _serverConnectionMigrate = true;

    private boolean _layoutMigrate = true;

    private boolean _workMigrate = true;

    private boolean _backupMigrate = true;

    /* ==================================================================================== */
    /**
     * コンストラクタです。
     * 
     * @param installDirPath
     *            ツールインストールパス。
     */
    public MigrationTool(String installDirPath) {
        this(new File(installDirPath));
    }

    /**
     * コンストラクタです。
     * 
     * @param installDir
     *            ツールインストールディレクトリ。
     */
    public MigrationTool(File installDir) {
        // Builds the source list from two places: the old-style user home, and sibling version
        // directories under the base path, skipping the current version's own directory.
        _installDir = installDir;
        String fp = File.separator;
        File designerDir = new File(ClientPathManager.getUserHomeBasePath());
        String ver = ClientPathManager.getUserHomeVersion();
        _version = ver;
        _userDir = ClientPathManager.getUserHome(false);

        // The old home is added only when it is an existing directory, with OLD_VERSION_DIRECTORY
        // as its display name.
        File oldUserHome = new File(ClientPathManager.getUserHome(true));
        if (oldUserHome.exists() && oldUserHome.isDirectory()) {
            Map.Entry<String, File> ent = new AbstractMap.SimpleEntry<String, File>
                    (OLD_VERSION_DIRECTORY,oldUserHome);
            _migrationSourceDirs.add(ent);
        }

        if (designerDir.exists() && designerDir.isDirectory()) {
            // Only subdirectories are kept; plain files under the base path are never treated as
            // migration sources.
            File[] dirs = designerDir.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            });

            for (int i = 0; i < dirs.length; i++) {
                String nm = dirs[i].getName();
                // A folder whose name equals the current version is the target itself, so it is
                // left out of the sources.
                if (!ver.equals(nm)) {
                    Map.Entry<String, File> ent = new AbstractMap.SimpleEntry<String, File>
                            (nm, dirs[i]);
                    _migrationSourceDirs.add(ent);
                }
            }
        }

        // Orders by last-modified time descending, so the most recently touched source comes first
        // when getMigrationTargetDirs iterates.
        Collections.sort(_migrationSourceDirs,
                new Comparator<Map.Entry<String, File>>() {
                    public int compare(Map.Entry<String, File> e1,
                            Map.Entry<String, File> e2) {
                        return e1.getValue().lastModified() > e2.getValue()
                                .lastModified() ? -1 : 1;
                    }
                });

        // The default locale's resolved entry; setup may later replace it with the entry from the
        // application config.
        _locationEntry = Location.getLocation()
                .getResolvedEntry(Locale.getDefault());
    }

    /**
     * 移行が必要かどうかを判定します。
     * @return ユーザディレクトリが存在しない場合、または不完全ファイルが存在する場合は<code>true</code>。
     */
    public boolean needMigration() {
        // A missing user directory means nothing has been set up yet; an existing one still needs
        // work if an earlier run left the marker file.
        if (!getUserDir().exists()) {
            return true;
        }
        return getIncompleteFile().exists();
    }

    /**
     * 不完全終了状態を取得します。
     * 
     * @return
     * 現在は以下の値が返却されます。
     * <ul>
     * <li><code>0</code>=不完全終了状態にないことを表します。</li>
     * <li><code>1</code>=移行処理が不完全であることを示します。</li>
     * <li><code>3</code>=初期設定処理が不完全であることを示します。</li>
     * </ul>
     */
    public int getIncompleteType() {
        // Reads the whole marker file as UTF-8 in 256-char chunks and compares the exact text, so
        // trailing whitespace or any other content yields TYPE_NONE.
        File file = getIncompleteFile();
        if (file.exists()) {
            InputStreamReader read = null;
            try {
                read = new InputStreamReader(new FileInputStream(file),"utf-8");
                char dat[] = new char[256];
                int len = 0;
                StringBuilder txt = new StringBuilder();
                while ((len = read.read(dat)) != -1) {
                    txt.append(dat, 0, len);
                }
                String state = txt.toString();
                if ("incomplete".equals(state)) {
                    return TYPE_MIGRATION;
                } else if ("config".equals(state)) {
                    return TYPE_CONFIG_SETUP;
                }
                // A marker with unknown text, or a read error that drops to the final return,
                // counts as not incomplete.
                return TYPE_NONE;
            } catch(IOException ex) {
            } finally {
                try {
                    if (read != null) {
                        read.close();
                    }
                } catch(Exception ex) {}
            }
        }
        return TYPE_NONE;
    }

    /**
     * インストールディレクトリを返します。
     * 
     * @return インストールディレクトリ。
     */
    public File getInstallDir() {
        return _installDir;
    }

    /**
     * ユーザディレクトリを文字列形式で返します。
     * 
     * @return ユーザディレクトリパス。
     */
    public String getUserDirPath() {
        return _userDir;
    }

    /**
     * ユーザディレクトリを<code>File</code>化して返します。
     * 
     * @return ユーザディレクトリ。
     */
    public File getUserDir() {
        // A new File is built on each call from the stored path; the result is not cached.
        return new File(_userDir);
    }

    /**
     * 不完全ファイルを取得します。
     * 
     * @return 不完全ファイル。
     */
    public File getIncompleteFile() {
        // The marker always sits directly inside the user directory, so getIncompleteType,
        // needMigration, createIncompleteFile and terminateMigration all look at the same file.
        return new File(getUserDir(), INCOMPLETE_FILE_NAME);
    }

    /**
     * バージョン番号を取得します。
     * 
     * @return バージョン番号。
     */
    public String getVersion() {
        return _version;
    }

    /**
     * ソフトウェアキーを設定します。
     * @param key ソフトウェアキー
     */
    public void setSoftwareKey(String key) {
        _softwareKey = key;
    }

    /**
     * ソフトウェアキーを取得します。
     * @return ソフトウェアキー
     */
    public String getSoftwareKey() {
        return _softwareKey;
    }

    /**
     * ロケールエントリを設定します。
     * 
     * @param entry
     *            ロケールエントリ。
     */
    public void setLocationEntry(LocationEntry entry) {
        // setup calls this twice: first with the default-locale entry, then possibly with the
        // entry read from the application config.
        _locationEntry = entry;
    }

    /**
     * ロケールエントリを返します。
     * 
     * @return ロケールエントリ。
     */
    public LocationEntry getLocationEntry() {
        return _locationEntry;
    }

    /**
     * 移行タイプを設定します。
     * @param type
     * <ul>
     * <li><code>1</code>=移行処理を実行します。
     * <li><code>2</code>=言語設定を実行します。
     * <li><code>3</code>=初期設定を実行します。
     * </ul>
     */
    public void setMigrationType(int type) {
        // Only stored and returned here; setup sets it before building the dialog.
        _migrateType = type;
    }

    /**
     * 移行タイプを取得します。
     * @return
     * <ul>
     * <li><code>1</code>=移行処理を行います。
     * <li><code>2</code>=言語設定を行います。
     * <li><code>3</code>=初期設定を行います。
     * </ul>
     */
    public int getMigrationType() {
        return _migrateType;
    }

    /**
     *<code>MigrationListener</code>のインスタンスを変更リスナーとして登録します。
     *
     * @param listener
     *      <code>MigrationListener</code>
     */
    public void addMigrationListener(MigrationListener listener) {
        // Listeners are registered under the MigrationListener class key; the fire methods deliver
        // only to entries with that key.
        _listeners.add(MigrationListener.class, listener);
    }

    /**
     * <code>MigrationListener</code>の登録リストに登録された指定の
     * <code>MigrationListener</code>を解除します。
     *
     * @param listener
     *      <code>MigrationListener</code>
     */
    public void removeMigrationListener(MigrationListener listener) {
        _listeners.remove(MigrationListener.class, listener);
    }

    /**
     * Coreクラスのクラスローダを設定します。
     * @param loader
     *      クラスローダ
     */
    public void setCoreClassLoader(ClassLoader loader) {
        _coreLoader = loader;
    }

    /**
     * Coreクラスのクラスローダを返します。
     * @return
     *      クラスローダ
     */
    public ClassLoader getCoreClassLoader() {
        return _coreLoader;
    }

    /**
     * 移行処理のログを出力するメッセージレベルを指定します。
     * <p>
     * 指定が無い場合は、<code>Project.MSG_INFO</code>が設定されます。
     * @param level メッセージレベル
     */
    public void setMessageLevel(int level) {
        _messageLevel = level;
    }

    /**
     * ログを出力するメッセージレベルを返します。
     * @return メッセージレベル
     */
    public int getMessageLevel() {
        return _messageLevel;
    }

    /**
     * 移行後に全削除する破棄データコピー元ディレクトリをリストで設定します。
     * 
     * @param olddirs
     * 設定したい内容でリストを作成し、指定します。
     * <ul>
     * <li>Map.Entry.getKey()</li>表示名称が指定されます。
     * <li>Map.Entry.getValue()</li>対象のディレクトリが指定されます。
     * </ul>
     */
    public void setOldDirs(List<Map.Entry<String, File>> olddirs) {
        // Keeps the given list itself rather than a copy.
        _copyOldDirs = olddirs;
    }

    /**
     * 移行後に全削除する破棄データコピー元ディレクトリを追加します。
     * 
     * @param old
     * 追加したい内容をMap.Entryに作成して指定します。
     * <ul>
     * <li>Map.Entry.getKey()</li>表示名称が指定されます。
     * <li>Map.Entry.getValue()</li>対象のディレクトリが指定されます。
     * </ul>
     */
    public void addOldDir(Map.Entry<String, File> old) {
        _copyOldDirs.add(old);
    }

    /**
     * 移行後に全削除する破棄データコピー元ディレクトリを破棄します。
     * 
     * @param old
     * 削除対象とするMap.Entry。一致する項目が削除されます。
     */
    public void removeOldDirs(Map.Entry<String, File> old) {
        // Removal uses Map.Entry equality, so an entry with the same key and directory matches
        // even when it is a different object.
        _copyOldDirs.remove(old);
    }

    /**
     * 移行後に全削除する破棄データコピー元ディレクトリをすべて破棄します。
     * 
     */
    public void clearOldDirs() {
        _copyOldDirs.clear();
    }

    /**
     * 設定済みの移行後に全削除する破棄データコピー元ディレクトリリストのサイズを返します。
     * 
     * @return
     * 移行後に全削除する破棄データコピー元ディレクトリリストのサイズを返します。
     */
    public int countOldDirs() {
        return _copyOldDirs.size();
    }

    /**
     * 移行後に全削除する破棄データコピー元ディレクトリを取得します。
     * 
     * @param idx
     * 取得リストの位置を指定します。
     * @return
     * 指定の位置にある移行後に全削除する破棄データコピー元ディレクトリを取得します。
     * <ul>
     * <li>Map.Entry.getKey()</li>表示名称が返却されます。
     * <li>Map.Entry.getValue()</li>対象のディレクトリが返却されます。
     * </ul>
     */
    public Map.Entry getOldDir(int idx) {
        // Indexes straight into the list, so an index outside 0 to countOldDirs()-1 throws
        // IndexOutOfBoundsException.
        return _copyOldDirs.get(idx);
    }

    /**
     * 設定済みの移行後に全削除する破棄データコピー元ディレクトリリストのイテレータを返します。
     * 
     * @return
     * 設定済みの移行後に全削除する破棄データコピー元ディレクトリリストのイテレータを返します。
     */
    public Iterator<Map.Entry<String, File>> getOldDirs() {
        return _copyOldDirs.iterator();
    }

    /**
     * 移行元ディレクトリリストのイテレータを返します。
     * @return 移行元ディレクトリリストのイテレータ
     */
    public Iterator<Map.Entry<String, File>> getMigrationTargetDirs() {
        return _migrationSourceDirs.iterator();
    }

    /**
     * 移行元ディレクトリリストの中で、最終更新日が最新のディレクトリを返却します。
     * @return 最終更新日が最新のエントリ。存在しない場合は<code>null</code>。
     */
    public Map.Entry<String, File> getLatestMigrationTargetEntry() {
        // Linear scan for the largest lastModified; on a tie the earlier entry stays, and an empty
        // list returns null. Since the constructor already sorts newest first, this normally
        // returns the first element.
        Iterator<Map.Entry<String, File>> itr = _migrationSourceDirs.iterator();
        Map.Entry<String, File> src = null;
        while (itr.hasNext()) {
            Map.Entry<String, File> ent = itr.next();
            if (src == null) {
                src = ent;
            } else {
                File f = src.getValue();
                File c = ent.getValue();
                // Strict less-than, so for times 100 and 100 the first entry seen wins.
                if (f.lastModified() < c.lastModified()) {
                    src = ent;
                }
            }
        }
        return src;
    }

    /**
     * 簡易移行を行うかどうかを判定します。
     * @return
     *  処理を行う場合は<code>true</code>。<br>
     * 行わない場合は<code>false</code>。
     */
    public boolean isSimpleMigration() {
        return _simpleMigration;
    }

    /**
     * 移行前のディレクトリを処理後に維持をするかどうかを判定します。
     * @return
     *   維持する場合は<code>false</code>。<br>
     * 維持しない場合は<code>true</code>。
     */
    public boolean isClearSourceDir() {
        return _clearSourceDir;
    }

    /**
     * サーバ接続組み込みデータの移行をするかどうかを判定します。
     * @return
     * 行う場合は<code>true</code>。<br>
     * 行わない場合は<code>false</code>。
     */
    public boolean isServerConnectionMigrate() {
        return _serverConnectionMigrate;
    }

    /**
     * レイアウトデータの移行をするかどうかを判定します。
     * @return
     * 行う場合は<code>true</code>。<br>
     * 行わない場合は<code>false</code>。
     */
    public boolean isLayoutMigrate() {
        return _layoutMigrate;
    }

    /**
     * 簡易移行を行うかどうかを設定します。
     * @param simple
     *  処理を行う場合は<code>true</code>。
     */
    public void setSimpleMigration(boolean simple) {
        _simpleMigration = simple;
    }

    /**
     * サーバ接続組み込みデータの移行を行うかどうかを設定します。
     * @param enabled
     *  処理を行う場合は<code>true</code>。<br>
     *  行わない場合は<code>false</code>。
     */
    public void setServerConnectionMigrate(boolean enabled) {
        _serverConnectionMigrate = enabled;
    }

    /**
     * レイアウトデータの移行を行うかどうかを設定します。
     * @param enabled
     * 処理を行う場合は<code>true</code>。<br>
     * 行わない場合は<code>false</code>。
     */
    public void setLayoutMigrate(boolean enabled) {
        _layoutMigrate = enabled;
    }

    /**
     * 移行前のディレクトリを処理後に維持をするかどうかを設定します。
     * @param enabled
     * 維持する場合は<code>false</code>。<br>
     * 維持しない場合は<code>true</code>。
     */
    public void setClearSourceDir(boolean enabled) {
        _clearSourceDir = enabled;
    }

    /**
     * /workディレクトリの移行をするかどうかを判定します。
     * @return
     *  処理を行う場合は<code>true</code>。<br>
     * 行わない場合は<code>false</code>。
     */
    public boolean isWorkDirMigrate() {
        return _workMigrate;
    }

    /**
     * /workディレクトリの移行をするかどうかを設定します。
     * @param enabled
     * 処理を行う場合は<code>true</code>。<br>
     * 行わない場合は<code>false</code>。
     */
    public void setWorkDirMigrate(boolean enabled) {
        _workMigrate = enabled;
    }

    /**
     * /backupの移行をするかどうかを判定します。
     * @return
     *  処理を行う場合は<code>true</code>。<br>
     * 行わない場合は<code>false</code>。
     */
    public boolean isBackupDirMigrate() {
        return _backupMigrate;
    }

    /**
     * /backupディレクトリの移行をするかどうかを設定します。
     * @param enabled
     * 処理を行う場合は<code>true</code>。<br>
     * 行わない場合は<code>false</code>。
     */
    public void setBackupDirMigrate(boolean enabled) {
        _backupMigrate = enabled;
    }

    /**
     * インストールされるflowlibディレクトリパスを返します。
     * @return flowlibディレクトリ
     */
    public String getFlowlibDirPath() {
        return _flowlibDir;
    }

    public void setFlowlibDirPath(String flowlibDirPath) {
        _flowlibDir = flowlibDirPath;
    }

    /**
     * <code>MigrationEvent</code>を発行し、すべてのリスナにイベントの状態の変更を通知します。
     */
    protected void fireStateChanged(int state, int value) {
        // State codes sent from this class: 1 when targets start, 2 with a percentage per finished
        // task, -1 with 100 on an error caught in migrate, and 4 with 100 when Ant reports a build
        // exception.
        MigrationEvent event = new MigrationEvent(this, state, value);
        Object[] listeners = _listeners.getListenerList();
        // EventListenerList stores pairs as [class, listener, class, listener, ...], so the walk
        // steps by two from the last pair, and listeners are notified in reverse order of
        // registration.
        for (int i = listeners.length - 2; i >= 0 ; i -= 2) {
            if (listeners[i] == MigrationListener.class) {
                ((MigrationListener)listeners[i+1]).stateChanged(event);
            }
        }
    }

    /**
     * <code>MigrationEvent</code>を発行し、すべてのリスナにメッセージを通知します。
     */
    protected void fireHandleMessage(String message) {
        MigrationEvent event = new MigrationEvent(this, message);
        Object[] listeners = _listeners.getListenerList();
        for (int i = listeners.length - 2; i >= 0 ; i -= 2) {
            if (listeners[i] == MigrationListener.class) {
                ((MigrationListener)listeners[i+1]).handleMessage(event);
            }
        }
    }

    /**
     * Only failed builds are reported here; a successful build sends no final event, so listeners
     * get completion only from the task percentages.
     */
    public void buildFinished(BuildEvent event) {
        if (event.getException() != null) {
            fireStateChanged(4, 100);
        }
    }

    public void buildStarted(BuildEvent event) {
        // do nothing.
    }

    public void targetStarted(BuildEvent event) {
        // do nothing.
    }

    public void targetFinished(BuildEvent event) {
        // do nothing.
    }

    public void taskStarted(BuildEvent event) {
        // do nothing.
    }

    /**
     * Each task completion, in any target, counts toward progress. For example, with 9 tasks
     * defined _taskSize is 10, and after 5 finished tasks this sends round(5/10*100) = 50.
     */
    public void taskFinished(BuildEvent event) {
        _taskCounter++;
        // Float division keeps the fraction; the +1 in setupProject keeps the divisor at least 1,
        // so the progress stays below 100 percent.
        int percent = Math.round(((float)_taskCounter / _taskSize) * 100);
        fireStateChanged(2, percent);
    }

    public void messageLogged(BuildEvent event) {
        // Messages logged at project or target level have no task and are not forwarded; only task
        // output reaches handleMessage.
        Task task = event.getTask();
        if (task != null) {
            String msg = event.getMessage();
            fireHandleMessage(msg);
        }
    }

    /**
     * コア用のプロジェクトを使って、<code>migration</code>ターゲットの移行を実行します。
     */
    public void migrate() throws BuildException {
        // Runs only the "migration" target of the project built by MigrationProjectFactory for
        // this tool.
        Vector targets = new Vector(1);
        targets.add("migration");
        migrate(getAntProject(), targets);
    }

    /**
     * 指定されたターゲットを呼び出す移行を行います。
     * @param targets ターゲット
     */
    public void migrate(Vector targets) throws BuildException {
        migrate(getAntProject(), targets);
    }

    /**
     * コア用のプロジェクトを返します。
     * @return プロジェクト
     */
    protected Project getAntProject() throws BuildException {
        return MigrationProjectFactory.getProject(this);
    }

    /**
     * 指定された<code>ant</code>ファイルを読み込み、デフォルトターゲットで移行を実行します。
     * @param antfile 移行処理を行う<code>ant</code>ファイル
     */
    public void migrate(File antfile) throws java.io.IOException {
        // The file is parsed into a fresh Project and its default target is run; parse errors are
        // thrown as BuildException before any listener is called.
        Project project = new Project();
        ProjectHelper helper = ProjectHelper.getProjectHelper();
        helper.parse(project, antfile);

        Vector targets = new Vector(1);
        targets.add(project.getDefaultTarget());

        migrate(project, targets);
    }

    /**
     * 指定された<code>ant</code>ファイルを読み込み、指定されたターゲットを呼び出します。
     * @param antfile 移行処理を行う<code>ant</code>ファイル
     * @param targets ターゲット
     */
    public void migrate(File antfile, Vector targets) throws java.io.IOException {
        // Same as the default-target variant, except that the caller picks the targets.
        Project project = new Project();
        ProjectHelper helper = ProjectHelper.getProjectHelper();
        helper.parse(project, antfile);

        migrate(project, targets);
    }

    /**
     * 指定されたプロジェクトのターゲットを呼び出します。
     * @param project プロジェクト
     * @param targets ターゲット
     */
    public void migrate(Project project, Vector targets) {
        // A null project is rejected at once, before any stream is saved or any listener event is
        // sent.
        if (project == null) {
            throw new IllegalArgumentException("project is null!!");
        }

        try {
            // Ant can redirect System.out, System.err and System.in while running, so they are
            // saved here and restored in finally whatever the outcome.
            PrintStream err = System.err;
            PrintStream out = System.out;
            InputStream in = System.in;

            try {
                project.init();
                setupProject(project);

                // Start event with progress 0 is sent only after setup, so the task size is
                // already known when progress events begin.
                fireStateChanged(1, 0);
                project.executeTargets(targets);
            } catch (BuildException e) {
                // Build and other failures are handled the same way: stack trace to the log file,
                // a short "Error:" message to listeners, then state -1 at 100.
                log(e);
                fireHandleMessage(getErrorMessage(e));
                fireStateChanged(-1, 100);
            } catch(Throwable e) {
                log(e);
                fireHandleMessage(getErrorMessage(e));
                fireStateChanged(-1, 100);
            } finally {
                // make sure that the system is back to
                // normal state
                System.setOut(out);
                System.setErr(err);
                System.setIn(in);
                if (project != null) {
                    // Detaches this tool so later runs of the same project do not report to it;
                    // the logger added in setupProject stays attached.
                    teardownProject(project);
                }
            }
        } catch (Throwable e) {
            // Outer guard for failures from restoring the streams or tearing down, reported the
            // same way as run failures.
            log(e);
            fireHandleMessage(getErrorMessage(e));
            fireStateChanged(-1, 100);
        }
    }

    /**
     * Builds "Error:" plus the message, or plus toString() when the message is null; a null
     * throwable gives an empty string.
     */
    private String getErrorMessage(Throwable e) {
        StringBuilder err = new StringBuilder();
        if (e == null) {
            return err.toString();
        }
        err.append("Error:");
        String s = e.getMessage();
        if (s == null) {
            err.append(e.toString());
        } else {
            err.append(s);
        }
        return err.toString();
    }

    /**
     * プロジェクトのセットアップ処理を行います。
     * @param project プロジェクト
     */
    protected void setupProject(Project project) {
        // Progress restarts at zero each run; the size is the number of tasks over every target in
        // the project, not only the targets that will run.
        _taskCounter = 0;

        int size = 0;
        Iterator itr = project.getTargets().values().iterator();
        while(itr.hasNext()) {
            Target tg = (Target)itr.next();
            size += tg.getTasks().length;
        }

        // The extra 1 keeps the divisor nonzero for a project with no tasks and stops the
        // percentage from reaching 100 through task counts alone.
        _taskSize = size + 1;

        project.addBuildListener(this);
        // Both logger streams are MessageOutputStream instances that drop every byte, so the
        // DefaultLogger produces no visible output and the text reaches listeners only through
        // messageLogged.
        PrintStream out = new PrintStream(new MessageOutputStream());
        PrintStream err = new PrintStream(new MessageOutputStream());

        project.addBuildListener(createLogger(out, err));
        project.init();
    }

    protected void teardownProject(Project project) {
        project.removeBuildListener(this);
    }

    /**
     * Returns a DefaultLogger set to _messageLevel that writes to the given streams.
     */
    protected BuildLogger createLogger(PrintStream out, PrintStream err) {
        BuildLogger logger = new DefaultLogger();
        logger.setMessageOutputLevel(_messageLevel);
        logger.setOutputPrintStream(out);
        logger.setErrorPrintStream(err);
        logger.setEmacsMode(false);
        return logger;
    }

    /**
     * Writes the resolved client paths and the final state in java.util.Properties format with an
     * empty header comment; setup sends it to standard output for the calling process to read.
     */
    public void outputResult(OutputStream out, int state)
            throws IOException {
        Properties props = new Properties();

        props.setProperty("path.flowlib", ClientPathManager.getFlowLibPath());
        props.setProperty("path.downloadlib", ClientPathManager.getDownLoadLibPath());
        props.setProperty("path.logdir", ClientPathManager.getLogPath());
        props.setProperty("path.userprofile", ClientPathManager.getUserProfilePath());
        props.setProperty("path.userroot", ClientPathManager.getUserRootPath());
        props.setProperty("path.application.config", ClientPathManager.getApplicationConfigPath());

        props.setProperty("tool.state", Integer.toString(state));

        props.store(out, "");
    }

    /**
     * Appends to migration<version>.log in the parent of the user directory, creating that parent
     * if needed. Text is encoded with the platform default charset, and write errors are ignored
     * so logging never interrupts a run.
     */
    public synchronized void log(String msg) {
        // The log sits outside the user directory, so clearUserDir cannot delete it.
        File dir = getUserDir().getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File logf = new File(dir, "migration" + getVersion() + ".log");
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(logf, true);
            out.write(msg.getBytes());
        } catch (IOException e) {
            // do nothing.
        } finally {
            if (out != null) {
                try { out.close(); } catch (IOException e) {}
            }
        }
    }

    /**
     * Turns the full stack trace into text and appends it through log(String).
     */
    public void log(Throwable cause) {
        StringWriter writer = new StringWriter();
        PrintWriter print = null;
        print = new PrintWriter(writer);
        cause.printStackTrace(print);
        print.close();
        log(writer.toString());
    }

    /**
     * Multi-line dump of the configuration, with both directory lists printed as entries separated
     * by commas.
     */
    public String toString() {
        StringBuilder str = new StringBuilder();
        if (_coreLoader != null) {
            str.append("CoreLoader[").append(_coreLoader).append("]\n");
        }
        str.append("InstallDir[").append(_installDir).append("]\n");
        str.append("Version[").append(_version).append("]\n");
        str.append("UserDir[").append(_userDir).append("]\n");
        str.append("MessageLevel[").append(_messageLevel).append("]\n");
        str.append("OldTargetDir[").append(_migrationSourceDirs.size())
                .append("]{\n");
        for (Map.Entry<String, File> ent : _migrationSourceDirs) {
            str.append(ent).append(',');
        }
        str.append("}\n");

        str.append("CopyOldDirs[").append(_copyOldDirs.size())
                .append("]{\n");
        for (Map.Entry<String, File> ent : _copyOldDirs) {
            str.append(ent).append(',');
        }
        str.append("}\n");

        str.append("SimpleMigration[").append(_simpleMigration).append(
                "]\n");
        str.append("ClearSourceDir[").append(_clearSourceDir).append("]\n");
        str.append("ServerConnectionMigrate[")
                .append(_serverConnectionMigrate).append("]\n");
        str.append("LayoutMigrate[").append(_layoutMigrate).append("]\n");
        str.append("WorkDataMigrate[").append(_workMigrate).append("]\n");
        str.append("BackupMigrate[").append(_backupMigrate).append("]\n");
        return str.toString();
    }

    /**
     * Empties the user directory except its top-level log and lib entries, then writes a migration
     * marker. Without the marker, the directory would still exist and needMigration would report
     * nothing to do on the next start.
     */
    protected void clearUserDir() {
        File uf = getUserDir();
        if (uf.exists()) {
            // log と lib 以外を削除対象とする。
            File[] fs = uf.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return (!"log".equals(name) && !"lib".equals(name));
                }
            });

            // Each remaining top-level entry is removed recursively by clearDir.
            for (File f : fs) {
                clearDir(f);
            }

            createIncompleteFile();
        }
    }

    /**
     * Writes the default "incomplete" marker, which getIncompleteType reads back as
     * TYPE_MIGRATION.
     */
    public boolean createIncompleteFile() {
        return createIncompleteFile(TYPE_MIGRATION);
    }

    /**
     * Returns true only if this call created the file. An existing marker is left untouched and
     * returns false, and so does a missing user directory or a write error. TYPE_CONFIG_SETUP
     * writes "config"; any other state, including TYPE_LANGUAGE_SETUP, writes "incomplete".
     */
    public boolean createIncompleteFile(int state) {
        File file = getIncompleteFile();
        if (!file.exists()) {
            if (file.getParentFile().exists()) {
                FileOutputStream fo = null;
                try {
                    String msg = "incomplete";
                    if (state == TYPE_CONFIG_SETUP) {
                        msg = "config";
                    }
                    fo = new FileOutputStream(file);
                    fo.write(msg.getBytes("utf-8"));
                    return true;
                } catch (IOException e) {
                    // do nothing.
                } finally {
                    if (fo != null) {
                        try { fo.close(); } catch(IOException e) {}
                    }
                }
            }
        }
        return false;
    }

    /**
     * Deletes depth first because File.delete fails on a non-empty directory; delete results are
     * not checked, so items that cannot be removed simply remain.
     */
    private void clearDir(File file) {
        if (file.isDirectory()) {
            File[] flst = file.listFiles();
            if (flst != null && flst.length > 0) {
                for (File f : flst) {
                    clearDir(f);
                }
            }
        }
        file.delete();
    }

    /**
     * 移行終了後の処理を行います。
     * 状態が<code>2</code>の場合は不完全ファイルを削除します。
     * @param state 終了状態
     * @param options コマンドラインオプション
     */
    protected void terminateMigration(int state, CommandLineOption options) {
        // State 2 is the value setup uses when nothing needed doing, and it is the only state that
        // removes the marker; any other state leaves it, so the next start repeats the same type.
        if (state == 2) {
            File file = getIncompleteFile();
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * <code>do-nothing</code>出力ストリーム
     */
    class MessageOutputStream extends OutputStream {
        /**
         * Every byte written is discarded.
         */
        public void write(int b) throws java.io.IOException {
            // do nothing.
        }
    }

    /**
     * 移行状態を通知するリスナインターフェースです。
     */
    public interface MigrationListener extends EventListener {
        /**
         * イベントの状態変化があった場合、本メソッドがコールされます。
         * @param event 移行イベント
         */
        public void stateChanged(MigrationEvent event);

        /**
         * ログメッセージが出力されたとき、本メソッドがコールされます。
         * @param event 移行イベント
         */
        public void handleMessage(MigrationEvent event);
    }

    /**
     * Run Migration program
     * 
     * @param args
     *            コマンドライン引数
     * @return
     *         終了状態
     */
    public static int setup(String[] args) {
        // Options are read by name through CommandLineOption; the main class is parsed separately
        // by getMainClass from the raw arguments.
        CommandLineOption opt = new CommandLineOption(args);
        String lookAndFeel = opt.getOption("laf");
        if (lookAndFeel == null) {
            // Without a laf option the Windows look and feel is requested; if it cannot be loaded,
            // the stack trace is printed and setup continues with the current look and feel.
            lookAndFeel = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
        }

        try {
            UIManager.setLookAndFeel(lookAndFeel);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        LocationEntry locationentry = Location.getLocation().getResolvedEntry(Locale.getDefault());
        String insDir = opt.getOption("installdir");
        // Install directory defaults to the working directory when installdir is not given.
        File installDir = new File("."); //$NON-NLS-1$
        if (insDir != null) {
            installDir = new File(insDir);
        }
        String mainClass = getMainClass(args);
        if (mainClass == null) {
            mainClass = "DesignerApp"; //$NON-NLS-1$
        }
        // Only the simple name after the last dot is kept, e.g. "com.a.b.DesignerApp" becomes
        // "DesignerApp".
        int idx = mainClass.lastIndexOf('.');
        if (idx != -1) {
            mainClass = mainClass.substring(idx + 1);
        }

        // コマンドオプション設定
        boolean migrationCheck = !("no".equals(opt.getOption(COMMAND_OPTION_IGNORE_MIGRATION_CHECK)));
        // Only the exact value "yes" turns on clearing of an existing user directory.
        boolean deleteUserDirOnExists = "yes".equals(opt.getOption(COMMAND_OPTION_DELETE_USERDIR_ON_EXISTS));
        String flowlibDir = opt.getOption(COMMAND_OPTION_INSTALL_FLOWLIB_DIR);

        if (flowlibDir == null) {
            flowlibDir = "lib/flowlib";
         }
        boolean migration = true;

        int migrationType = TYPE_NONE;

        int state = 0;
        MigrationTool tool = new MigrationTool(installDir);
        try {
            // The application config file's existence separates a first run from a later one: if
            // it exists, a locale controller is loaded from it.
            File appcfg = ClientPathManager.getApplicationConfigFile();

            ApplicationLocaleController ctl = null;
            tool.setSoftwareKey(mainClass);
            tool.setLocationEntry(locationentry);
            tool.setFlowlibDirPath(flowlibDir);

            if (appcfg.exists()) {
                ctl = ApplicationLocaleController.getController(true);
            }

            /* 不完全終了状態、コンフィグファイルの設定状態、及びユーザディレクトリの有無から
             * 実行する移行タイプを決定します。
             */
            int incmpType = tool.getIncompleteType();
            // Order of precedence: a marker from an earlier unfinished run wins; otherwise an
            // existing config with setup condition 0 asks for language setup using the config's
            // locale; otherwise, with no config, migration runs only if needMigration is true. An
            // existing config with any other condition leaves TYPE_NONE.
            if (incmpType != TYPE_NONE) {
                migrationType = incmpType;
            } else {
                if (ctl != null) {
                    if (ctl.getSetupCondition() == 0) {
                        tool.setLocationEntry(ctl.getLocationEntry());
                        migrationType = TYPE_LANGUAGE_SETUP;
                    }
                } else {
                    if (tool.needMigration()) {
                        migrationType = TYPE_MIGRATION;
                    }
                }
            }

            if (deleteUserDirOnExists) {
                // Runs after the type has been chosen, so the marker it writes does not change
                // this run's type; it is read on the next start.
                tool.clearUserDir();
            }
            if (migrationType != TYPE_NONE) {
                tool.setMigrationType(migrationType);
                if (migrationType == TYPE_MIGRATION) {
                    // Migration uses the default-locale entry; the other types switch the default
                    // locale to the one stored in the config, when a config was loaded.
                    Locale.setDefault(locationentry.getLocale());
                } else {
                    if (ctl != null) {
                        locationentry = ctl.getLocationEntry();
                        tool.setLocationEntry(locationentry);
                        Locale.setDefault(locationentry.getLocale());
                    }
                }
                // 以下にダイアログ実装
                MigrationDialog dlg = null;
                try {
                    // Maps the type to the dialog pane: 2 for migration, 3 for language setup, 4
                    // for configuration setup.
                    int dlgPaneType = 2;
                    if (migrationType == TYPE_LANGUAGE_SETUP) {
                        dlgPaneType = 3;
                    } else if (migrationType == TYPE_CONFIG_SETUP) {
                        dlgPaneType = 4;
                    }
                    dlg = new MigrationDialog(tool, dlgPaneType);
                    // The migration is started before the dialog is shown, and the final state is
                    // read only after setVisible returns.
                    dlg.startMigration();
                    dlg.setVisible(true);
                    state = dlg.getState();
                } catch (Exception ex) {
                    tool.log(ex);
                } finally {
                    dlg.dispose();
                }
            } else {
                // No work was needed, so the state is 2, which terminateMigration treats as the
                // value that removes the marker.
                state = 2;
            }

            // コンフィグファイル保存
            if (migrationType == TYPE_MIGRATION) {
                // After a migration, a new controller is built from the tool's location entry and
                // the config path, replacing any controller loaded earlier.
                ctl = new ApplicationLocaleController(tool.getLocationEntry(), appcfg);
            }
            if (migrationType != TYPE_NONE) {
                if (ctl != null) {
                    try {
                        // Storing setup condition 1 means a later start with this config no longer
                        // selects language setup; a failed store is only logged.
                        ctl.setSetupCondition(1);
                        ctl.store();
                    } catch (IOException e) {
                        tool.log(e);
                    }
                }
            }
            // Must follow the dialog, because its state decides whether the marker file is
            // removed.
            tool.terminateMigration(state, opt);

            // Any exception in this block is logged, and the state reached so far, possibly still
            // 0, is returned.
            tool.outputResult(System.out, state);
        } catch (Exception ex) {
            tool.log(ex);
        }
        return state;
    }

    /**
     * Returns the argument two places after the most recent argument that starts with "-lib": for
     * {"-lib", "x.jar", "com.a.App"} it returns "com.a.App". It returns null for null arguments or
     * when no such position exists.
     */
    public static String getMainClass(String[] args) {
        if (args == null) {
            return null;
        }
        int libPos = -1;

        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // Checked before the "-lib" test, so an argument at the return position is returned
            // even if it starts with "-lib" itself.
            if (libPos >= 0 && libPos + 2 == i) {
                return arg;
            }
            if (arg.startsWith("-lib")) { //$NON-NLS-1$
                libPos = i;
            }
        }
        return null;
    }
}
