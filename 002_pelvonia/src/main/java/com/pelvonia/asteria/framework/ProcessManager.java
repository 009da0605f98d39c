/*
 * Runs one process as a state machine over an integer status, moved one step each time process()
 * is called, while start(), stopRequest() and their waiting wrappers only set or poll that status.
 * The start steps open the optional statistics file, initialise the external manager, then init
 * accepters, init workers, start workers and start accepters. The stop steps stop accepters, wait
 * for the work queue to drain, stop workers and close everything down. The status codes are
 * ordered so that range checks work: start phases lie below RUNNING (0x14) and stop phases run
 * from STOP_START (0x5a) to DONE (0x63).
 */
package com.pelvonia.asteria.framework;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.log.Logger;

import java.io.File;
import java.io.IOException;

/**
 * プロセスの動作管理を行います.<br>
 * プロセス最低限の動作を管理します。<br>
 * また、プロセス内のAccepter、Workerの動作を管理します.<br>
 */

public class ProcessManager {

	/**
	 * 所属するプロセス管理群です.
	 */
	private ProcessesManager _processes_manager= null;

	/**
	 * プロセスIDです.
	 */
	private String _id;

	/**
	 * アクセプタ管理です.
	 */
	private AccepterManager _accepter_manager= null;

	/**
	 * ワーカー管理です.
	 */
	private WorkerManager _worker_manager= null;

	/**
	 * ワーク情報キューです.
	 */
	private WorkInfoQueue _workinfo_queue= null;

	/**
	 * コンテキストです.
	 */
	private Context _context= new Context();

	/**
	 * 外部プロセス管理です.
	 */
	private ExternalProcessManager _external_manager= null;

	/**
	 * 状態：初期値
	 */
	public static final int STATUS_NONE= 0x00;
	/**
	 * 状態：開始初期化開始
	 */
	public static final int STATUS_START= 0x01;
	/**
	 * 状態：アクセプタ初期化
	 */
	public static final int STATUS_START_ACCEPTER_INIT= 0x02;
	/**
	 * 状態：ワーカー初期化
	 */
	public static final int STATUS_START_WORKER_INIT= 0x03;
	/**
	 * 状態：ワーカー開始
	 */
	public static final int STATUS_START_WORKER_START= 0x04;
	/**
	 * 状態：アクセプタ開始
	 */
	public static final int STATUS_START_ACCEPTER_START= 0x05;
	/**
	 * 状態：実行中
	 */
	public static final int STATUS_RUNNING= 0x14;
	/**
	 * 状態：開始エラー
	 */
	public static final int STATUS_START_FATAL_ERROR= 0x1e;
	/**
	 * 状態：停止開始
	 */
	public static final int STATUS_STOP_START= 0x5a;
	/**
	 * 状態：アクセプタ停止待ち
	 */
	public static final int STATUS_STOP_WAIT_ACCEPTER_STOPPED= 0x5b;
	/**
	 * 状態：キュー空待ち
	 */
	public static final int STATUS_STOP_WAIT_QUEUE_EMPTY= 0x5c;
	/**
	 * 状態：ワーカー待ち
	 */
	public static final int STATUS_STOP_WAIT_WORKER_WAIT= 0x5d;
	/**
	 * 状態：ワーカー停止待ち
	 */
	public static final int STATUS_STOP_WAIT_WORKER_STOPPED= 0x5e;
	/**
	 * 状態：停止完了
	 */
	public static final int STATUS_DONE= 0x63;

	/**
	 * 自分の状態です.
	 */
	private volatile int _status= STATUS_NONE;

	/**
	 * 停止リクエストを受け付けたかのフラグです.<br>
	 */
	private volatile boolean _bstoprequest= false;

	/**
	 * 既に実行状態となったかのフラグです.<br>
	 */
	private boolean _bruned= false;

	/**
	 * DEAD状態のスレッドを無視するフラグです.<br>
	 * trueの場合、DEAD状態のスレッドは生存スレッド数に含めません.<br>
	 */
	private boolean _ignoredeadlist= false;

	/**
	 * 統計機能有効化フラグです.<br>
	 */
	private boolean _bstatistics= false;

	/**
	 * 統計情報処理です.
	 */
	private StatisticsProcess _statistics= null;

	/**
	 * コンストラクタです.
	 * @param processes_manager	所属するプロセスズマネージャーです
	 * @param id		プロセスのIDです
	 */
	ProcessManager(ProcessesManager processes_manager, String id) {
		_processes_manager= processes_manager;
		_id= id;
	}

	/**
	 * プロセスズマネージャーを取得します.<br>
	 * @return	プロセスズマネージャーです
	 */
	public ProcessesManager getProcessesManager() {
		return _processes_manager;
	}

	/**
	 * プロセスIDを取得します.<br>
	 * @return	プロセスIDです
	 */
	public String getID() {
		return _id;
	}

	/**
	 * アクセプタ管理を取得します.<br>
	 * @return	アクセプタ管理です
	 */
	public AccepterManager getAccepterManager() {
		return _accepter_manager;
	}

	/**
	 * アクセプタ管理を生成します. <br>
	 * @param classname	アクセプタクラス名
	 * @param timeout	タイムアウト値
	 * @return	アクセプタ管理です
	 * @exception AFRMException	アクセプタ管理の生成に失敗した場合
	 */
	AccepterManager createAccepterManager(String classname, long timeout) throws AFRMException {
		// Only builds the manager; it is not used until setAccepterManager stores it, and
		// process() needs it stored before its first call.
		return new AccepterManager(this, classname, timeout);
	}

	/**
	 * アクセプタ管理を設定します.<br>
	 * @param accepter_manager	アクセプタ管理
	 */
	void setAccepterManager(AccepterManager accepter_manager) {
		_accepter_manager= accepter_manager;
	}

	/**
	 * ワーカー管理を取得します.<br>
	 * @return ワーカー管理です
	 */
	public WorkerManager getWorkerManager() {
		return _worker_manager;
	}

	/**
	 * ワーカー管理を生成します. <br>
	 * @param classname		ワーカークラス名
	 * @param timeout			ワーカースレッドタイムアウト値
	 * @return	ワーカー管理です
	 * @exception AFRMException	ワーカー管理の生成に失敗した場合
	 */
	WorkerManager createWorkerManager(String classname, long timeout) throws AFRMException {
		// Only builds the manager; process() needs it stored through setWorkerManager before its
		// first call.
		return new WorkerManager(this, classname, timeout);
	}

	/**
	 * ワーカー管理を設定します.<br>
	 * @param worker_manager	ワーカー管理
	 */
	void setWorkerManager(WorkerManager worker_manager) {
		_worker_manager= worker_manager;
	}

	/**
	 * ワーク情報キューを生成します. <br>
	 * @param size 	ワークキューサイズ
	 * @param warnsize	警告サイズ
	 */
	void setWorkInfoQueue(int size, int warnsize) {
		// Any queue set earlier is replaced. process() reads its size to drain it during stop, its
		// max size for statistics and its length to scale threads.
		_workinfo_queue= new WorkInfoQueue(this, size, warnsize);
	}

	/**
	 * デッドとなったスレッドを生存スレッド数から外すかのフラグです.<br>
	 * @param b	スレッドを外す(true)／外さない(false)
	 */
	void setIgnoreDeadList(boolean b) {
		_ignoredeadlist= b;
	}

	/**
	 * ワーク情報キューを取得します. <br>
	 * @return		ワークキューです
	 */
	public WorkInfoQueue getWorkInfoQueue() {
		return _workinfo_queue;
	}

	/**
	 * ワーク情報キューにワーク情報を設定します. <br>
	 * @param winfo	ワーク情報です
	 */
	void addQueue(WorkInfo winfo) {
		_workinfo_queue.add(winfo);
	}

	/**
	 * ワーカークラスから呼ばれるワーク情報キューの取得待ちメソッドです. <br>
	 * @return		ワーク情報です
	 */
	WorkInfo waitQueue() {
		// The cast trusts that only WorkInfo entries or null are ever put in the queue; during
		// stop, process() adds null entries.
		return (WorkInfo)_workinfo_queue.waitQueue();
	}

	/**
	 * 統計情報処理を有効化するフラグを設定します.
	 * @param b		統計情報処理の有効化フラグ
	 */
	void setStatistics(boolean b) {
		_bstatistics= b;
	}

	/**
	 * コンテキストを取得します.
	 * @return	コンテキストです
	 */
	public Context getContext() {
		return _context;
	}

	/**
	 * 外部プロセス管理をセットします.<br>
	 * @param classname	外部プロセス管理クラス名
	 */
	void setExternalManager(String classname) {
		try {
			// The named class must be a subclass of ExternalProcessManager and have a no-argument
			// constructor. On any failure a warning is logged and the field keeps its earlier
			// value, which is null if it was never set.
			Class<? extends ExternalProcessManager> clazz= Class.forName(classname).asSubclass(ExternalProcessManager.class);
			_external_manager= (ExternalProcessManager)clazz.getDeclaredConstructor().newInstance();
			_external_manager.internalInit(this);
		} catch (Exception e) {
			getLogger().warn(2005, classname, e);
		}
	}

	/**
	 * 外部プロセス管理を取得します.
	 * @return	外部プロセス管理
	 */
	public ExternalProcessManager getExternalManager() {
		return _external_manager;
	}

	/**
	 * イベントを発火します.
	 * @param event		イベント
	 * @return
	 *		<ul>
	 *			<li>true: 対象があり処理済み</li>
	 *			<li>false: 対象がない、または未処理</li>
	 *		</ul>
	 */
	boolean fireEvent(IEvent event) {
		try {
			// The result is true only when the external manager also implements IEventListener and
			// its fire() returns true. Any Throwable from the listener is swallowed and reported
			// as false.
			if (_external_manager != null && _external_manager instanceof IEventListener) {
				return ((IEventListener)_external_manager).fire(event);
			} else {
				return false;
			}
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * イベントを発火します.<br>
	 * @param event		イベント
	 * @return
	 *		<ul>
	 *			<li>true: 対象があり処理済み</li>
	 *			<li>false: 対象がない、または未処理</li>
	 *		</ul>
	 */
	boolean fireEventParent(IEvent event) {
		boolean bevent= false;
		// Both targets are always notified, even when the first reports the event handled, because
		// each result is checked in its own if rather than with a short-circuit.
		if (getProcessesManager().fireEvent(event)) bevent= true;
		if (fireEvent(event)) bevent= true;
		return bevent;
	}

	/**
	 * イベントを発火します.
	 * @param event		イベント
	 * @return
	 *		<ul>
	 *			<li>true: 対象があり処理済み</li>
	 *			<li>false: 対象がない、または未処理</li>
	 *		</ul>
	 */
	boolean fireEventAll(IEvent event) {
		boolean bevent= false;
		// Notifies in the order parent, self, accepters, workers, and calls all four regardless of
		// earlier results, so the result is true if any one of them handled the event.
		if (getProcessesManager().fireEvent(event)) bevent= true;
		if (fireEvent(event)) bevent= true;
		if (_accepter_manager.fireEvent(event)) bevent= true;
		if (_worker_manager.fireEvent(event)) bevent= true;
		return bevent;
	}

	/**
	 * イベントを発火します.<br>
	 * @param event		イベント
	 * @return
	 *		<ul>
	 *			<li>true: 対象があり処理済み</li>
	 *			<li>false: 対象がない、または未処理</li>
	 *		</ul>
	 */
	boolean fireEventAllChild(IEvent event) {
		boolean bevent= false;
		// Same as fireEventAll without the processes manager.
		if (fireEvent(event)) bevent= true;
		if (_accepter_manager.fireEvent(event)) bevent= true;
		if (_worker_manager.fireEvent(event)) bevent= true;
		return bevent;
	}

	/**
	 * ロガークラスを返します.<br>
	 * @return ロガークラスです
	 */
	public Logger getLogger() {
		return _processes_manager.getLogger();
	}

	/**
	 * プロセスを開始し、プロセスを実行状態になるまで待ちます.<br>
	 * @return	プロセスの開始に成功した場合は、trueを返します.<br>
	 *			プロセスが実行状態または停止状態の場合は、falseを返します
	 */
	public boolean startAndWait() {
		// The status only moves past START inside process(), so this loop relies on process()
		// being called elsewhere, polling every 200 ms. It also ends on failure, because
		// FATAL_ERROR (0x1e) and DONE (0x63) are both above RUNNING (0x14). For example, if the
		// external manager's initialize() returns false, the status jumps to DONE and this still
		// returns true.
		if (start()) {
			while ( getStatus() < STATUS_RUNNING) {
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					// 何もしない
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * プロセスを開始します.<br>
	 * @return	プロセスの開始に成功した場合は、trueを返します.<br>
	 *			プロセスが実行状態または停止状態の場合は、falseを返します
	 */
	public boolean start() {
		// Start is accepted only from NONE or DONE, so a finished process can be started again. It
		// does no work itself; it only sets START for the next process() call.
		if (_status == STATUS_NONE || _status == STATUS_DONE) {
			// 実行可能時のみ有効
			_status= STATUS_START;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * プロセスの稼動状態を取得します.<br>
	 * @return	自分の状態値を返します
	 */
	public int getStatus() {
		return _status;
	}

	/**
	 * プロセスの稼動状態を文字列で取得します.<br>
	 * @return	自分の状態値(各状態値に対応した文字列が返ります)を返します
	 */
	String getStatusString() {
		return convertStatus(_status);
	}

	/**
	 * 状態値に従って文字列にします.<br>
	 * @param status 状態値
	 * @return	対応する状態文字列
	 */
	public static String convertStatus(int status) {
		switch (status) {
			case STATUS_NONE:
				return "None";
			case STATUS_START:
				return "Start";
			case STATUS_START_ACCEPTER_INIT:
				return "StartAccepterInit";
			case STATUS_START_WORKER_INIT:
				return "StartWorkerInit";
			case STATUS_START_WORKER_START:
				return "StartWorkerStart";
			case STATUS_START_ACCEPTER_START:
				return "StartAccepterStart";
			case STATUS_RUNNING:
				return "Running";
			case STATUS_START_FATAL_ERROR:
				return "StartError";
			case STATUS_STOP_START:
				return "StopStart";
			case STATUS_STOP_WAIT_ACCEPTER_STOPPED:
				return "StopWaitAccepterStopped";
			case STATUS_STOP_WAIT_QUEUE_EMPTY:
				return "StopWaitQueueEmpty";
			case STATUS_STOP_WAIT_WORKER_WAIT:
				return "StopWaitWorkerWait";
			case STATUS_STOP_WAIT_WORKER_STOPPED:
				return "StopWaitWorkerStopped";
			case STATUS_DONE:
				return "Done";
			default:
				return "Unknown";
		}
	}

	/**
	 * プロセスを停止します. <br>
	 * 停止が完了するまで待ちます.<br>
	 * @return	プロセスの停止に成功した場合は、trueを返します.<br>
	 *			プロセスが実行状態でない場合は、falseを返します
	 */
	public boolean stop() {
		if (stopRequest()) {
			// Busy-waits every 200 ms for process() to reach DONE. It returns false at once if a
			// stop is already under way or finished.
			while (getStatus() != STATUS_DONE) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					// 何もしない
				}
			}
			return true;
		} else {
			return false;
		}
	}


	/**
	 * プロセスに停止リクエストを送信します. <br>
	 * @return	プロセスの停止に成功した場合は、trueを返します.<br>
	 *			プロセスが停止中の場合は、falseを返します
	 */
	public boolean stopRequest() {
		// status= STATUS_STOP_START なら 停止指定済み
		if (_status < STATUS_STOP_START ) {
			// 停止指定時のみ有効
			_bstoprequest= true;
			// Any status below 0x5a is accepted, including NONE, RUNNING and FATAL_ERROR. The flag
			// is kept so that process() can restore the stop if a start step overwrites the status
			// in the meantime.
			_status= STATUS_STOP_START;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 統計情報ファイルを削除して統計情報処理を再生成します.
	 * @param filename	統計情報ファイル名
	 */
	private void retryStatisticsProcess(String filename) {
		// 期限切れのため1回修正を行う
		// ファイルが開けない問題のときには意味なし
		new File(filename).delete();
		try {
			// This is the second and last attempt. A failure here is only logged, and no further
			// retry follows.
			_statistics= new StatisticsProcess(filename, this, _workinfo_queue.getMaxSize(), _worker_manager.getThreadMaxCount());
		} catch (IOException | StatisticsFileTooOldException e) {
			getLogger().warn(2008, filename, e);
		}
	}

	/**
	 * メインのプロセスです.<br>
	 */
	void process() {
		// 受け付けた停止リクエストが状態の更新で失われていれば停止開始に戻す
		if (_bstoprequest) {
			// The flag is cleared so the stop is re-applied once. For example, a stop request
			// arrives during accepter init, and the step then writes START_WORKER_INIT over
			// STOP_START; this call puts STOP_START back because 0x03 < 0x5a.
			_bstoprequest= false;
			if (_status < STATUS_STOP_START) _status= STATUS_STOP_START;
		}
		// 状態に従って処理をする
		switch (_status) {
		case STATUS_START: {
			// 統計用ファイル処理
			if (_bstatistics) {
				// 統計用データ格納
				String dirs= PathManager.getSystemDataPath() + File.separator + "statistics";
				new File(dirs).mkdirs();
				// ファイル名決定
				String filename= dirs + File.separator + _processes_manager.getID() + "_" + getID() + ".stat";
				new File(filename + ".lock").delete();
				try {
					// 統計実行
					_statistics= new StatisticsProcess(filename, this, _workinfo_queue.getMaxSize(), _worker_manager.getThreadMaxCount());
				} catch (StatisticsFileTooOldException e) {
					retryStatisticsProcess(filename);
				} catch (Throwable t) {
					getLogger().warn(2008, filename, t);
					retryStatisticsProcess(filename);
				}
			}
			// 初期化イベント通知
			_processes_manager.fireEvent(new ProcessInitializeEvent(this));
			if (_external_manager != null) {
				getLogger().debug(9001, _external_manager.getClass().toString());
				try {
					// If initialize() returns false or throws, the status jumps straight to DONE.
					// This skips the accepter and worker steps and the whole stop sequence.
					if (!_external_manager.initialize()) {
						_status= ProcessManager.STATUS_DONE;
					} else {
						_status= STATUS_START_ACCEPTER_INIT;
					}
				} catch (Throwable t) {
					getLogger().error(1002, _id, t);
					_status= ProcessManager.STATUS_DONE;
				}
			} else {
				// 次処理へ
				_status= STATUS_START_ACCEPTER_INIT;
			}
			break;
		}
		case STATUS_START_ACCEPTER_INIT:
			// アクセプタ初期化
			getLogger().debug(9007, getID());
			try {
				_accepter_manager.init();
				_status= STATUS_START_WORKER_INIT;
			} catch (AFRMException e) {
				getLogger().error(1002, _id, (e.getTargetException() != null)? e.getTargetException(): e);
				// Non-fatal errors go straight to STOP_START. Fatal ones pass through
				// START_FATAL_ERROR for one call first, which lets startAndWait see a status above
				// RUNNING.
				_status= (e.isFatal())? STATUS_START_FATAL_ERROR: STATUS_STOP_START;
			}
			break;
		case STATUS_START_WORKER_INIT:
			// ワーカー初期化
			getLogger().debug(9008, getID());
			try {
				_worker_manager.init();
				_status= STATUS_START_WORKER_START;
			} catch (AFRMException e) {
				getLogger().error(1002, _id, (e.getTargetException() != null)? e.getTargetException(): e);
				_status= (e.isFatal())? STATUS_START_FATAL_ERROR: STATUS_STOP_START;
			}
			break;
		case STATUS_START_WORKER_START:
			// ワーカー開始
			getLogger().debug(9010, getID());
			try {
				_worker_manager.start();
				_status= STATUS_START_ACCEPTER_START;
			} catch (AFRMException e) {
				getLogger().error(1002, _id, (e.getTargetException() != null)? e.getTargetException(): e);
				_status= (e.isFatal())? STATUS_START_FATAL_ERROR: STATUS_STOP_START;
			}
			break;
		case STATUS_START_ACCEPTER_START:
			// アクセプタ開始
			getLogger().debug(9009, getID());
			try {
				_accepter_manager.start();
				_status= STATUS_RUNNING;
			} catch (AFRMException e) {
				getLogger().error(1002, _id, (e.getTargetException() != null)? e.getTargetException(): e);
				_status= (e.isFatal())? STATUS_START_FATAL_ERROR: STATUS_STOP_START;
			}
			break;
		case STATUS_RUNNING:
			_bruned= true;
			break;
		case STATUS_START_FATAL_ERROR:
			// A fatal start error becomes an ordinary stop on the next call, so the stop sequence
			// cleans up whatever had started.
			_status= STATUS_STOP_START;
			break;
		case STATUS_STOP_START: {
			_processes_manager.fireEvent(new ProcessTerminateStopRequestEvent(this));
			// アクセプタ停止要求
			getLogger().debug(9011, getID());
			// Accepters are stopped first so that no new work enters the queue while it is
			// drained.
			_accepter_manager.stopRequest();
			_status= STATUS_STOP_WAIT_ACCEPTER_STOPPED;
			break;
		}
		case STATUS_STOP_WAIT_ACCEPTER_STOPPED:
			// 全アクセプタが停止
			if (_accepter_manager.isAllStopped()) {
				getLogger().debug(9012, getID());
				// クローズ処理
				try {
					_accepter_manager.terminate();
				} catch (Exception e) {
					getLogger().error(1006, _id, e);
				}
				getLogger().debug(9013, getID());
				_status= STATUS_STOP_WAIT_QUEUE_EMPTY;
			}
			break;
		// Workers are asked to stop only once the queue is empty, so queued work is still handled.
		// While waiting here, running_process may still add threads to drain it.
		case STATUS_STOP_WAIT_QUEUE_EMPTY:
			// ワーク情報キューが空
			if (_workinfo_queue.size() == 0) {
				// ワーカー停止要求
				getLogger().debug(9014, getID());
				_worker_manager.stopRequest();
				_status= STATUS_STOP_WAIT_WORKER_WAIT;
			} else {
				// ワーク情報キューはまだ空でないため待つ
			}
			break;
		case STATUS_STOP_WAIT_WORKER_WAIT:
			// 全ワーカーが待ち状態になっている
			if (_worker_manager.isAllWaitOrDone()) {
				// 全ワーカーにnullを渡す
				getLogger().debug(9015, getID());
				// Adds one null entry per thread counted by getThreadCount(). These are the
				// entries a worker gets back from waitQueue() once all workers are waiting or
				// done.
				for (int i= 0; i < _worker_manager.getThreadCount(); i++) _workinfo_queue.add(null);
				_status= STATUS_STOP_WAIT_WORKER_STOPPED;
			} else {
				// すべての担当プロセスがwait状態になっていないため待つ
			}
			break;
		case STATUS_STOP_WAIT_WORKER_STOPPED:
			// 全ワーカーが停止状態になっている
			if (_worker_manager.isAllStopped()) {
				getLogger().debug(9016, getID());
				// クローズ処理
				try {
					_worker_manager.terminate();
				} catch (Exception e) {
					getLogger().error(1006, _id, e);
				}
				// 全アクセプタ、ワーカーが停止
				_status= STATUS_DONE;

				// The status is DONE before this event and the clean-up below, so stop() may
				// return while the queue, the external manager and the statistics are still being
				// closed.
				_processes_manager.fireEvent(new ProcessTerminateEvent(this));

				_workinfo_queue.terminate();
				if (_external_manager != null) {
					try {
						_external_manager.terminate();
					} catch (Throwable t) {
						getLogger().error(1005, _id, t);
					}
				}
				if (_statistics != null) _statistics.close();
			} else {
				// すべてのワーカーが停止していないため待つ
			}
			break;
		case STATUS_DONE:
			// OK
			break;
		}

		// _bruned is set in the RUNNING case just above, so scaling starts in that same call. It
		// carries on through FATAL_ERROR, STOP_START, accepter-stop wait and queue-drain wait
		// (0x14 to 0x5c). It stops once workers are asked to stop (0x5d). After this, on every
		// call and in every status, the worker manager and queue get their periodic turn, and the
		// processing time and run counters are reset, so those values cover one interval between
		// calls.
		if (_bruned && _status >= STATUS_RUNNING && _status <= STATUS_STOP_WAIT_QUEUE_EMPTY) {
			// 一回でも実行状態になったら以下処理を実行
			running_process();
		}

		// ワーカー管理の処理
		_worker_manager.process();
		// ワーク情報キューの処理
		_workinfo_queue.process();
		// 処理時間のクリア
		_worker_manager.clearProcessingTime();
		// アクセプタ実行回数のクリア
		_accepter_manager.clearRuncount();
		// ワーカー実行回数のクリア
		_worker_manager.clearRuncount();
	}

	/**
	 * 実行中のワーカースレッド数を調整します.<br>
	 */
	void running_process() {
		// ワーカースレッド数の取得
		int threadcount= _worker_manager.getThreadCount();
		int deadcount= _worker_manager.getDeadThreadCount();
		int endcount= _worker_manager.getEndThreadCount();
		int runstatcount= _worker_manager.getRunThreadCount();
		// Example: 3 live, 1 dead and 0 ended threads give a total of 4. With the ignore-dead flag
		// set, the alive count is 3; without it, it is also 4.
		int totalthreadcount= threadcount + deadcount + endcount;
		int alivetotal= totalthreadcount;
		if (_ignoredeadlist) alivetotal-= deadcount;	// 生き残ったスレッドだけカウント

		int workinfoqueuesize= _workinfo_queue.size();
		// With an empty queue, the pool size is the target, and the count moves at most one thread
		// per call. For example, with a pool of 5 and 3 alive, one thread is added on each of two
		// calls.
		if (workinfoqueuesize == 0) {
			// やること無し
			// プール数を超えている場合は、処理中のスレッドが無ければスレッドを削除する
			int poolsize= _worker_manager.getThreadPoolCount();
			// A thread is removed only when the number of busy threads minus the dead ones is zero
			// or less, so busy threads are never cut while work is running.
			if (alivetotal > poolsize) {
				// マイナス側として処理する
				if (runstatcount-deadcount <= 0) {
					// 処理中のスレッドが無いためスレッドを1つ削除する
					decThread();
				} else {
					// 処理中のスレッドがあるため削除しない
				}
			} else if (alivetotal < poolsize) {
				// プール数まで増やすプラス側として処理する
				incThread();
			} else {
				// プール数と同じなのでスレッド数の調整はしない
			}
		} else {
			// With work queued, threads are added only when every counted thread, dead and ended
			// included, is busy. The pool never shrinks while the queue has entries.
			if (runstatcount >= totalthreadcount) {
				// 全部処理中のためスレッド増やす
				int addnum= workinfoqueuesize;

				// 最大スレッド数まで考慮する
				int maxcount= _worker_manager.getThreadMaxCount();
				// The queue length is capped twice. Example: queue 10, alive 6, max 8, add count 3
				// gives 10, then 2, then 2 threads. With alive 2 it gives 10, then 6, then 3. If
				// alive is already above max, addnum goes negative and nothing is added.
				if ((alivetotal+addnum) > maxcount) addnum= maxcount - alivetotal;
				int addcount= _worker_manager.getThreadAddCount();
				if (addnum > addcount) addnum= addcount;
				for (int i= 0; i < addnum; i++) {
					incThread();
				}
			}
		}
	}

	/**
	 * ワーカースレッドを1つ増やします.<br>
	 */
	private void incThread() {
		try {
			// A thread that cannot be created is only logged, so the next call to process() will
			// try again.
			BaseThread thread= _worker_manager.createThread();
			thread.start();
		} catch (AFRMException e) {
			getLogger().error(1007, _id, e);
		}
	}

	/**
	 * ワーカースレッドを1つ減らします.<br>
	 */
	private void decThread() {
		try {
			// A failure to remove is ignored; the next call with an idle pool above its size tries
			// again.
			_worker_manager.removeThread();
		} catch (AFRMException e) {
			// 削除できない場合は何もしない
		}
	}

	/**
	 * internal状態を文字列にして返します.<br>
	 * @return	文字列です
	 */
	@Override
	public String toString() {
		return toString("");
	}

	/**
	 * internal状態を文字列にして返します.<br>
	 * @param s	ヘッダー文字列です
	 * @return	文字列です
	 */
	public String toString(String s) {
		StringBuilder buff= new StringBuilder(128);
		buff.append(s).append(_id).append("\n");
		// The status is shown as its raw number, not through convertStatus. Nested manager output
		// is indented four spaces beyond the given prefix.
		buff.append(s).append("  Status: ").append(_status).append("\n");
		buff.append(s).append("  Queue: ").append(_workinfo_queue.size()).append("\n");
		buff.append(s).append("  Accepter...").append("\n");
		buff.append(s).append(_accepter_manager.toString(s + "    ")).append("\n");
		buff.append(s).append("  Worker...").append("\n");
		buff.append(s).append(_worker_manager.toString(s + "    ")).append("\n");
		return buff.toString();
	}

}
