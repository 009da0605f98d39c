/*
 * Owns an ordered array of ProcessManager children, an optional ExternalProcessesManager loaded by
 * class name, a Context and an optional statistics file, and drives them through a start, repeated
 * process and stop lifecycle on behalf of Main. Main is expected to size the array with
 * setProcessNum, fill every slot with setProcessManager, and optionally call setExternalManager
 * and setStatistics, all before start. start opens statistics, initializes the external manager
 * and then starts the children in array order; process pumps every child once per call; stop shuts
 * the children down in reverse order, then terminates the external manager and closes statistics.
 * Events reach the external manager only when it implements IEventListener, and fireEventAll also
 * pushes them down to every child.
 */
package com.pelvonia.asteria.framework;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.log.Logger;

import java.io.File;
import java.io.IOException;

/**
 * 複数の<code>Process</code>クラスを動作させるための<code>Processes</code>クラスを
 * 管理するクラスです。<br>
 * このクラスでは<code>Main</code>クラスから呼び出される<code>ExternalProcessesManager</code>を
 * 実装したクラスの呼び出しと終了と<code>ProcessesManager</code>から呼び出される
 * 複数の<code>Process</code>クラスを動作させるための<code>Processes</code>クラスを
 * 管理します。<br>
 *
 * @see		com.pelvonia.asteria.framework.ProcessManager
 * @see		com.pelvonia.asteria.framework.Process
 */
public class ProcessesManager {
    /**
     * Owner of this instance; it supplies the logger, the silent flag and the name display used
     * while starting and stopping.
     */
    private Main _main;
    private String _process_id;
    /**
     * Children in start order, which stop walks backwards. The array starts empty, so lifecycle
     * calls on an unconfigured instance loop over nothing.
     */
    private ProcessManager[] _process_manager;
    private Context _context;
    /**
     * Stays null unless setExternalManager assigns an instance; every use below is guarded by a
     * null check.
     */
    private ExternalProcessesManager _external_manager;
    /**
     * Kept even when loading fails, so the later fatal and error logs can name the configured
     * class.
     */
    private String _external_classname;
    /**
     * Counts process calls between periodic debug logs; it is reset to zero on reaching 150.
     */
    private int _logcount;
    /**
     * Read only in start, so changing it afterwards has no effect on an instance already started.
     */
    private boolean _bstatistics;
    /**
     * Stays null when statistics are off or when both attempts to open the file fail; stop closes
     * it only when it is non-null.
     */
    private StatisticsProcesses _statistics;

    /**
     * <code>ProcesssesManager</code>クラスのインスタンスを構築します。<br>
     * <code>Main</code>クラスのみからの呼び出しに備えてpackageレベルでの公開とします。
     *
     * @param	main	<code>Main</code>クラスのインスタンス
     * @param	id	<code>ProcessesManager</code>のID文字列
     */
    ProcessesManager(Main main, String id) {
        _process_manager = new ProcessManager[0];
        _context = new Context();
        _external_manager = null;
        _external_classname = null;
        _logcount = 0;
        _bstatistics = false;
        _statistics = null;
        _main = main;
        _process_id = id;
    }

    /**
     * このインスタンスのIDを取得します。
     */
    public String getID() {
        return _process_id;
    }

    /**
     * このインスタンスのIDを設定します。
     * <code>Main</code>クラスのみからの呼び出しに備えてpackageレベルでの公開とします。
     * <code>ProcesssesManager</code>クラスのインスタンス生成時にIDが設定されているため
     * 通常この属性を操作する必要はありません。
     *
     * @param	id	IDとして設定する文字列
     */
    void setID(String id) {
        _process_id = id;
    }

    /**
     * このインスタンスが管理する{@link ProcessManager}クラスの数を設定します。
     * <code>Main</code>クラスのみからの呼び出しに備えてpackageレベルでの公開とします。
     * この属性はこのクラスの初期化時に使用するので通常このメソッドを使用する必要はありません。
     *
     * @param	num	管理する数
     */
    void setProcessNum(int num) {
        // Replaces the array with num empty slots and drops any managers already set, so it must
        // run before setProcessManager. Every slot must then be filled, because the ID lookup and
        // the lifecycle loops dereference each entry.
        _process_manager = new ProcessManager[num];
    }

    /**
     * 自インスタンスを親とする{@link ProcessManager}クラスのインスタンスを生成して返します。
     * <p>
     * <code>Main</code>クラスのみからの呼び出しに備えてpackageレベルでの公開とします。
     *
     * @param	pname	生成する{@link ProcessManager}クラスのID
     */
    ProcessManager createProcessManager(String pname) {
        // The new manager is not stored here; the caller must place it with setProcessManager.
        return new ProcessManager(this, pname);
    }

    /**
     * 指定した位置に{@link ProcessManager}クラスのインスタンスを設定します。
     * <p>
     * <code>Main</code>クラスのみからの呼び出しに備えてpackageレベルでの公開とします。
     *
     * @param	pos	設定する位置の番号
     * @param	pman	設定する{@link ProcessManager}クラスのインスタンス
     */
    void setProcessManager(int pos, ProcessManager pman) {
        _process_manager[pos] = pman;
    }

    /**
     * このインスタンスに統計機能を有効にするか否か設定します。
     * <p>
     * <code>Main</code>クラスのみからの呼び出しに備えてpackageレベルでの公開とします。
     */
    void setStatistics(boolean b) {
        _bstatistics = b;
    }

    /**
     * このインスタンスが管理する<code>Logger</code>クラスのインスタンスを返します。<br>
     * このクラスのインスタンスは<code>Main</code>クラスのインスタンスに紐づいているので
     * このメソッドは<code>Main</code>クラスのインスタンスの{@link Main#getLogger()}メソッドと
     * 同一です。
     *
     * @return	<code>Logger</code>クラスのインスタンス
     */
    public Logger getLogger() {
        return _main.getLogger();
    }

    /**
     * このインスタンスのコンテキストを返します。<br>
     *
     * @return	<code>Context</code>クラスのインスタンス
     */
    public Context getContext() {
        return _context;
    }

    /**
     * 外部モジュールである<code>ExternalProcessesManager</code>を実装したクラスをインスタンス化し
     * 設定します。<br>
     * <code>Main</code>クラスのみからの呼び出しに備えてpackageレベルでの公開とします。
     *
     * @param	classname	<code>ExternalProcessesManager</code>を実装したクラスの
     *				完全修飾クラス名
     */
    void setExternalManager(String classname) {
        _external_classname = classname;
        try {
            // asSubclass rejects a class that does not extend ExternalProcessesManager with a
            // ClassCastException, and getDeclaredConstructor requires a no-argument constructor;
            // these failures and a missing class all end in the catch below.
            Class<? extends ExternalProcessesManager> clazz = Class.forName(classname).asSubclass(ExternalProcessesManager.class);
            _external_manager = clazz.getDeclaredConstructor().newInstance();
            // The instance is assigned before internalInit runs, so if internalInit throws, the
            // field still holds it and start will later call its initialize. Any failure is only
            // logged as a warning.
            _external_manager.internalInit(this);
        } catch (Exception e) {
            getLogger().warn(2005, classname, e);
        }
    }

    /**
     * 外部モジュールである<code>ExternalProcessesManager</code>を実装したクラスの
     * インスタンスを取得します。<br>
     *
     * @return	<code>ExternalProcessesManager</code>を実装したクラスのインスタンス
     */
    public ExternalProcessesManager getExternalManager() {
        return _external_manager;
    }

    /**
     * このインスタンスにイベントを通知します。<br>
     * イベントを受け付けたか否かを返します。<br>
     * <p>
     * <code>ProcessesManager</code>クラスではイベントを通知し外部モジュールである
     * <code>ExternalProcessesManager</code>クラスが<code>IEventListener</code>の実装クラスの場合
     * イベントの通知のみを行い、{@link com.pelvonia.asteria.framework.IEventListener#fire(IEvent)}
     * メソッドの返値をこのメソッドの返値として返します。<br>
     * 同一のイベントを階層化された<code>ProcessManager</code>クラス、<code>Process</code>クラスに
     * 伝播したい場合は{@link #fireEventAll(IEvent)}メソッドを使用して下さい。
     *
     * @param	event	イベントを表すクラスのインスタンス
     * @return	イベントを受け付けた場合はtrue
     */
    boolean fireEvent(IEvent event) {
        // Any Throwable from the listener is swallowed and reported as not accepted. This means a
        // failing listener cannot abort start or stop, which fire their lifecycle events through
        // here.
        try {
            if((_external_manager != null)&&(_external_manager instanceof IEventListener))
                return ((IEventListener)_external_manager).fire(event);
        } catch(Throwable e) {
        }
        return false;
    }

    /**
     * このインスタンスにイベントを通知し、自インスタンスが親となる<code>ProcessManager</code>
     * とその配下の階層関係を持つ<code>Process</code>の実装クラスにイベントを伝播します。<br>
     * イベントを受け付けたか否かを返します。<br>
     *
     * @param	event	イベントを表すクラスのインスタンス
     * @return	いずれかのモジュールでイベントを受け付けた場合はtrue
     */
    boolean fireEventAll(IEvent event) {
        boolean bevent = false;
        // The external manager is notified first, then each child. The loop does not stop at the
        // first acceptance, so every child receives the event even after one has accepted it.
        if(fireEvent(event))
            bevent = true;
        for(int i=0;i<_process_manager.length;i++) {
            if(_process_manager[i].fireEventAllChild(event))
                bevent = true;
        }
        return bevent;
    }

    /**
     * 管理するProcessManagerの数を返します。<br>
     *
     * @return	管理する<code>ProcessManager</code>の数
     */
    public int getProcessNum() {
        return _process_manager.length;
    }

    /**
     * 指定した番号の<code>ProcessManager</code>を返します。<br>
     *
     * @param	index	取得する<code>ProcessManager</code>の管理番号
     * @return	<code>ProcessManager</code>のインスタンス
     */
    public ProcessManager getProcessManager(int index) {
        return _process_manager[index];
    }

    /**
     * 指定したIDの<code>ProcessManager</code>を返します。見つからない場合はnullを返します。<br>
     *
     * @param	id	取得する<code>ProcessManager</code>のID
     * @return	<code>ProcessManager</code>インスタンス
     */
    public ProcessManager getProcessManager(String id) {
        for(int i=0;i<_process_manager.length;i++) {
            // A linear search that returns the first manager whose ID equals id. With duplicate
            // IDs the later managers cannot be reached by ID, and an empty array returns null.
            if(_process_manager[i].getID().equals(id))
                return _process_manager[i];
        }
        return null;
    }

    // 統計ファイルを削除して作り直す
    private void retryStatisticsProcesses(String filename) {
        // The old file is deleted first so that the constructor creates a new one. If that also
        // fails, _statistics is left unset and only a warning is logged.
        new File(filename).delete();
        try {
            _statistics = new StatisticsProcesses(filename);
        } catch(IOException | StatisticsFileTooOldException e){
            getLogger().warn(2008, filename, e);
        }
    }

    /**
     * インスタンスの開始ライフサイクルメソッドです。<br>
     * <p>
     * このクラスの初期化処理を行います。<br>
     * <code>Main</code>クラスのみからの呼び出しに備えてpackageレベルでの公開とします。
     * <p>
     * このメソッドでは外部モジュールである
     * <code>ExternalProcessesManager</code>を実装したクラスの{@link ExternalProcessesManager#initialize()}
     * メソッドを呼び出します。
     *
     * @return	初期化に失敗した場合はfalse、いずれかの{@link ProcessManager#start()}が
     *		失敗した場合もfalse
     */
    boolean start() {
        getLogger().debug(9000);
        if(_bstatistics) {
            // The file is named after this instance's ID: for ID p1 it is statistics/p1.stat under
            // the system data path.
            String dirs = PathManager.getSystemDataPath() + File.separator + "statistics";
            new File(dirs).mkdirs();
            String filename = dirs + File.separator + getID() + ".stat";
            new File(filename + ".lock").delete();
            try {
                _statistics = new StatisticsProcesses(filename);
            } catch(StatisticsFileTooOldException e){
                retryStatisticsProcesses(filename);
            } catch(Throwable t) {
                getLogger().warn(2008, filename, t);
                retryStatisticsProcesses(filename);
            }
        }
        if(_external_manager != null) {
            getLogger().debug(9001, _external_manager.getClass().toString());
            try {
                // External initialization runs before any child starts. A false result or any
                // Throwable ends start at once, without firing the initialize events and without
                // starting any child.
                if(!_external_manager.initialize())
                    return false;
            } catch(Throwable t) {
                getLogger().fatal(3, _external_classname, t);
                return false;
            }
        }
        fireEvent(new ProcessInitializeStartEvent());
        boolean ret = true;
        for(int i=0;i<_process_manager.length;i++) {
            getLogger().debug(9002, _process_manager[i].getID());
            if(!_main.isSilent())
                _main.dispName(_process_manager[i].getID());
            boolean result = _process_manager[i].start();
            // start alone may not finish the startup, so process is pumped until the status
            // reaches 20 or higher. There is no time limit, so a child that never gets there
            // blocks the whole startup.
            while(_process_manager[i].getStatus() < 20) {
                _process_manager[i].process();
            }
            // A status of exactly 30 after the loop counts as failure, and so does a false return
            // from start.
            result = result && (_process_manager[i].getStatus() != 30);
            if(!_main.isSilent())
                System.out.println((result) ? "OK" : "NG");
            // Failures accumulate with &= instead of returning, so later children are still
            // started. For example, with three children where only the second fails, all three
            // print a result and start returns false.
            ret &= (result);
        }
        fireEvent(new ProcessInitializeEndEvent());
        return ret;
    }

    /**
     * インスタンスの動作時ライフサイクルメソッドです。<br>
     * <p>
     * このクラスが管理する{@link ProcessManager}クラスの{@link ProcessManager#process()}メソッドを
     * 呼び出します。<br>
     * <code>Main</code>クラスのみからの呼び出しに備えてpackageレベルでの公開とします。
     */
    void process() {
        // With the threshold 150 the debug message is written on every 150th call: calls 1 to 149
        // only count, and call 150 logs and resets.
        _logcount++;
        if(_logcount >= 150) {
            _logcount = 0;
            getLogger().debug(9017);
        }
        for(int i=0;i<_process_manager.length;i++) {
            _process_manager[i].process();
        }
    }

    /**
     * インスタンスの終了ライフサイクルメソッドです。<br>
     * <p>
     * このクラスの終了処理を行います。<br>
     * <code>Main</code>クラスのみからの呼び出しに備えてpackageレベルでの公開とします。
     * <p>
     * このメソッドでは{@link #start()}メソッドで開始した
     * 順番と逆の順番で{@link ProcessManager#stopRequest()}メソッドを呼出し、
     * {@link ProcessManager#getStatus()}メソッドの返値が終了状態(99)と
     * なることを確認し、次の{@link ProcessManager}の終了処理を行います。<br>
     * その後、外部モジュールである
     * <code>ExternalProcessesManager</code>を実装したクラスの{@link ExternalProcessesManager#terminate()}
     * メソッドを呼び出します。
     */
    void stop() {
        fireEvent(new ProcessTerminateStartEvent());
        // Children stop in reverse of their start order, each one fully before the next. For each,
        // stopRequest is called, then process is pumped until the status is 99, sleeping 200 ms
        // between checks and ignoring interrupts, with no time limit.
        for(int i=_process_manager.length-1;i>=0;i--) {
            getLogger().debug(9003, _process_manager[i].getID());
            if(!_main.isSilent())
                _main.dispName(_process_manager[i].getID());
            _process_manager[i].stopRequest();
            getLogger().debug(9004, _process_manager[i].getID());
            while(true) {
                _process_manager[i].process();
                if(_process_manager[i].getStatus() == 99)
                    break;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }
            getLogger().debug(9005, _process_manager[i].getID());
            if(!_main.isSilent())
                System.out.println("OK");
        }
        // The external manager is terminated only after every child has reached status 99. A
        // failure there is logged as an error and does not prevent the statistics file from being
        // closed last.
        fireEvent(new ProcessTerminateEndEvent());
        if(_external_manager != null) {
            getLogger().debug(9006, _external_manager.getClass().toString());
            try {
                _external_manager.terminate();
            } catch(Throwable t) {
                getLogger().error(1005, _external_classname, t);
            }
        }
        if(_statistics != null)
            _statistics.close();
    }
}
