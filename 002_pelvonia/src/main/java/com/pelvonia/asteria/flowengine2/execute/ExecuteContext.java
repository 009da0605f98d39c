/*
 * Holds the runtime state of one flow execution and hands it to the components, connections and
 * transactions that run inside it. It keeps the session, the current and next component, the
 * project, flow and session variables, the external variables, a map of open connections wrapped
 * in transactions, and retry, checkpoint and metrics data. A context is built from a FlowWorkInfo,
 * and setFlow then binds the flow and project, so that flow getters, variables and log settings
 * can be used. Subflows get child contexts, which are clones of the parent with a back link;
 * several lookups (log settings, independent map, recursion check, exceptions) walk up that chain.
 * Only the root context's term(int) settles connections and writes back external variables.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.connection.Connection;
import com.pelvonia.asteria.connection.ConnectionContext;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.ConnectionFactory;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.aac.AACUtil;
import com.pelvonia.asteria.flowengine2.checkpoint.CheckPointManager;
import com.pelvonia.asteria.flowengine2.connection.FlowConnectionException;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;
import com.pelvonia.asteria.flowengine2.log.CategoryName;
import com.pelvonia.asteria.flowengine2.log.InheritFlowLogger;
import com.pelvonia.asteria.flowengine2.log.LogConnectionManager;
import com.pelvonia.asteria.flowengine2.log.LogSetting;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.ExecuteInfoEx;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.transaction.ExtendedTransaction;
import com.pelvonia.asteria.flowengine2.transaction.NonXAConnectionTransaction;
import com.pelvonia.asteria.flowengine2.transaction.XAConnectionTransaction;
import com.pelvonia.asteria.flowengine2.util.velocity.VelocityComponent;
import com.pelvonia.asteria.flowengine2.util.velocity.VelocityUtil;
import com.pelvonia.asteria.flowengine2.util.velocity.VelocityVariables;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.Utility;
import com.pelvonia.asteria.flowlibrary2.component.control.EndComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.FlowInvokerComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.SubFlowComponent;
import com.pelvonia.asteria.flowlibrary2.condition.NamedVariables;
import com.pelvonia.asteria.flowlibrary2.condition.StreamVariablesProvider;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamDataStrategyFB;
import com.pelvonia.asteria.flowmetrics.model.FlowMetrics;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.log.ALogger;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.resource.MessageFormat;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.value.SynchronizedValue;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.log.Appender;
import com.pelvonia.log.Level;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.transaction.xa.Xid;

import org.apache.velocity.VelocityContext;

/**
 * Extends Logger, so the logging overrides below route messages through this context with the
 * current component's name. As a ConnectionContext it is passed to each connection's init, term
 * and reset calls.
 */
public abstract class ExecuteContext 
	extends Logger
	implements Cloneable, ConnectionContext {
	
	/**
	 * コネクションをコンテキストに保持したまま
	 * コンテキストを終了する場合に指定します。
	 */
	public static final int CONNECTION_KEEP = 1;

	/**
	 * コネクションを解放してコンテキストを終了する場合に指定します。
	 */
	public static final int CONNECTION_RELEASE = 2;

	/**
	 * コネクションを破棄してコンテキストを終了する場合に指定します。
	 */
	public static final int CONNECTION_DISPOSE = 3;

	/**
	 * セッション。
	 */
	private FlowSession _session;
	
	/**
	 * 現在実行中のコンポーネント。
	 */
	protected Component _current = null;

	/**
	 * 次に実行するコンポーネント。
	 */
	private Component _next = null;
	
	/**
	 * コンポーネントがループバックしてきているか否か。
	 */
	private boolean _loopBack = false;

	/**
	 * トランザクションを利用しているか否かを記録。
	 */
	private boolean _transaction = false;
	
	/**
	 * フロー。
	 */
	private Flow _flow = null;
	
	/**
	 * プロジェクト。
	 */
	private Project _project = null;

	/**
	 * コネクションマップ。
	 */
	protected Map<ConnectionProperty, ConnectionTransaction> _connectionMap = null;

	/**
	 * コンテキストマップ。
	 */
	private Map<String, ExecuteContext> _contextMap = new HashMap<String, ExecuteContext>();

	/**
	 * 親コンテキスト。
	 */
	private ExecuteContext _parent = null;
	
	/**
	 * この中のコンポーネントで発生した例外。
	 */
	private FlowException _exception = null;
	
	/**
	 * トランザクションマネージャ。
	 */
	private TransactionManager _tranMan = null;

	/**
	 * プロジェクト変数。
	 */
	private VariableList _projectVariables = null;

	/**
	 * セッション変数。過去のセッション情報も保持。
	 */
	private VariableList _pastSessionVariables = null;

	/**
	 * フロー変数。
	 */
	private VariableList _flowVariables = null;

	/**
	 * velocityで利用するcontext保持用
	 */
	private VelocityContext _macroContext = null;
	
	/**
	 * システム変数。
	 */
	private SystemVariables _systemVariables = null;

	/**
	 * 独自変数。
	 */
	private Map<String, Object> _independentMap = null;
	
	/**
	 * アサイン元の情報保持。
	 */
	private FlowWorkInfo _info = null;
	
	/**
	 * 初期化が行われた際に設定されます。
	 */
	private boolean _bInitialized = false;
	
	/**
	 * 外部変数
	 */
	private Map<String, ExternalVariables> _exvarMap = new HashMap<String, ExternalVariables>();
	/**
	 * A read-only view over _exvarMap. It is rebuilt in the constructor after _exvarMap may have
	 * been replaced, and inherit copies both fields together so the view always wraps the map in
	 * use. Entries that setFlow adds later show through the view.
	 */
	private Map<String, ExternalVariables> _unmodifiableExvarMap;

	
	/**
	 * ログ出力先情報。
	 */
	private LogSetting _logsetting = null;
	/**
	 * フロー終了の際に入れるステータス。
	 * 回復フローでのエラーなどの識別に利用されます
	 */
	private Value _statusValue = new Value(Value.TYPE_STRING);

	/**
	 * フローのメトリッスク
	 */
	private FlowMetrics _flowMetrics = null;
	
	/*------------ 以下　リランフロー関連処理用フィールド -------------*/
	/**
	 * 回復フローが動いている際のフローコンテキスト(アサイン元)が行うとtrueが返されます。
	 */
	private boolean _reRunContext = false;
	/**
	 * 回復フローの場合、そのチェックポイントのステータスを保持する
	 */
	private String _checkPointStatus = null;
	/**
	 * これが回復フローの場合、このコンテキストの再処理を行ったセッションコンテキストの開始時刻
	 */
	private Date _checkPointStart = null;
	
	/**
	 * Seeded from the FlowWorkInfo by the info-based constructor. The message-format constructor
	 * leaves them at zero. The interval is in seconds, according to its setter's doc.
	 */
	private int _maxRetryCount = 0;
	private int _retryInterval = 0;
	private int _retryCount = 0;
	/** 実行開始時刻 */
	private long _executeStart = 0;
	/** 他サーバにてリトライするか */
	private boolean _otherServerRetry = true;
	/**　このフローをリランフロー経由の自動リトライで異常終了した際に、自動リトライする場合 */
	private boolean _autoRetry = false;
	
	/** クライアントアプリケーションで設定したファイル出力先 */
	private File _checkPointDataFileDirectory = null;
	
	
	/**
	 * Inherits connections by default, so a connection map and transaction manager that
	 * term(CONNECTION_KEEP) left on the session are reused.
	 */
	protected ExecuteContext(FlowWorkInfo info) {
		this(info, true);
	}
	
	protected ExecuteContext(FlowWorkInfo info, boolean doInheritConnection) {
		// The logger category is this class name, and messages are formatted with the request id
		// of the work item.
		super(ExecuteContext.class.getName(), new ExecuteInfoEx(info.getRequestId()));
		_info = info;
		
		_session = info.getSession();
		
		// These are the objects that term(CONNECTION_KEEP) stored on the session, so a later
		// request in the same session continues with the same open connections and pending
		// transactions.
		if (doInheritConnection) {
			_connectionMap = _session.getConnectionMap();
			_tranMan = _session.getTransactionManager();
		}
		// Either value can still be null here, because inheritance is off or the session held
		// none. Later code dereferences both without checks, so fresh instances are created.
		if (_connectionMap == null) {
			_connectionMap = new HashMap<>();
		}
		if (_tranMan == null) {
			_tranMan = new TransactionManager();
		}
		//リランフローか否かのチェック
		this._checkPointStatus = info.getCheckPointStatus();
		// A non-null checkpoint status marks a rerun. Only then are the project and the external
		// variables taken from the flow at construction time; for a normal run they are filled in
		// by setFlow.
		if( this._checkPointStatus != null ){
			//リランフローの分岐
			this._reRunContext = true;
			this._checkPointStart = info.getCheckPointStart();
			if( info.getFlow() != null ){
				this._project = info.getFlow().getOwnerProject();
				if( info.getFlow().getExternalVariablesMap() != null ){
					this._exvarMap = info.getFlow().getExternalVariablesMap();
				}
			}
		}
		// Each optional value from the work info replaces the field's default only when it is
		// non-null. Otherwise the independent map stays null until getIndependentMap creates it,
		// and the status value stays an empty string-typed Value.
		if (info.getIndependentMap() != null) {
			_independentMap = info.getIndependentMap();
		}
		if (info.getProjectVariables() != null) {
			_projectVariables = info.getProjectVariables();
		}
		if (info.getFlowVaribales() != null) {
			_flowVariables = info.getFlowVaribales();
		}
		if (info.getPastSessionVariables() != null) {
			_pastSessionVariables = info.getPastSessionVariables();
		}
		if (info.getStatusValue() != null) {
			_statusValue = Value.create(info.getStatusValue());
		}
		// Retry and checkpoint settings are copied as plain values. The setters below change only
		// this context, not the FlowWorkInfo.
		this._maxRetryCount = info.getMaxRetryCount();
		this._retryInterval = info.getRetryInterval();
		this._retryCount = info.getRetryCount();
		this._otherServerRetry = info.canOtherServerRetry();
		this._autoRetry = info.isAutoRetry();
		this._checkPointDataFileDirectory = info.getCheckPointDataFileDir();
		
		//外部変数。
		_unmodifiableExvarMap = Collections.unmodifiableMap(_exvarMap);
		
		// info.getFlow() is dereferenced here, so the work info must carry a flow. A flow with an
		// owner project is recorded under its full name, otherwise under its plain name.
		_flowMetrics = new FlowMetrics();
		_flowMetrics.setRequestId(info.getRequestId());
		if (info.getFlow().getOwnerProject() != null) {
			_flowMetrics.setFlowName(info.getFlow().getFullName());
		}else {
			_flowMetrics.setFlowName(info.getFlow().getName());
		}
		// With no trigger, fixed placeholder strings are written so that the metrics always carry
		// a trigger type and name.
		if (info.getTrigger() != null) {
			_flowMetrics.setTriggerType(info.getTrigger().getType());
			_flowMetrics.setTriggerName(info.getTrigger().getName());
		} else {
			_flowMetrics.setTriggerType("Unknown");
			_flowMetrics.setTriggerName("trigger is null");
		}
	}
	
	/**
	 * コンストラクタ。
	 * @param mf メッセージフォーマット
	 */
	protected ExecuteContext(String catName, MessageFormat mf) {
		// Builds a standalone context without a FlowWorkInfo: a new session with a fresh UUID, an
		// empty connection map and its own transaction manager. _info and _flowMetrics stay null,
		// and the retry fields stay zero.
		super(catName, mf);
		_connectionMap = new HashMap<>();
		_session = new FlowSession(new UUID().toString());
		_tranMan = new TransactionManager();
	}

	/**
	 * Shares this context's system variables, independent map, external variables and metrics with
	 * the given context by reference. setContext rebinds the shared system variables to this
	 * context, so they no longer point at the source. The macro context is dropped so that the
	 * next getMacroContext rebuilds it over the new variables.
	 */
	public void inherit(ExecuteContext context) {
		_systemVariables = context._systemVariables;
		_systemVariables.setContext(this);
		_independentMap = context._independentMap;
		_exvarMap = context._exvarMap;
		_unmodifiableExvarMap = context._unmodifiableExvarMap;
		_macroContext = null;
		_flowMetrics = context._flowMetrics;
	}
	

	//DebugInfo

	/**
	 * 内部処理用に提供。通常は利用しないこと。
	 */
	@Override
	public void debugInfo(String m) {
		// Reads _current.getName() directly, so a current component must be set. The info, warn,
		// error, debug and fatal overrides below tolerate a null component.
		debug(52, _current.getName(), m);
	}

	/**
	 * 内部処理用に提供。通常は利用しないこと。
	 */
	@Override
	public void debugInfo(int code) {
		debug(code);
	}

	/**
	 * 内部処理用に提供。通常は利用しないこと。
	 */
	@Override
	public void debugInfo(int code, Object o1) {
		debug(code, o1, null, null);
	}

	/**
	 * 内部処理用に提供。通常は利用しないこと。
	 */
	public void debugInfo(int code, Object o1, Object o2) {
		debug(code, o1, o2, null);
	}

	/**
	 * 内部処理用に提供。通常は利用しないこと。
	 */
	public void debugInfo(int code, Object o1, Object o2, Object o3) {
		debug(code, o1, o2, o3);
	}

	/**
	 * 内部処理用に提供。通常は利用しないこと。
	 */
	public void debugInfo(Throwable t) {
		// Logs the throwable with an empty message.
		debug("", t);
	}

	/**
	 * 内部処理用に提供。通常は利用しないこと。
	 */
	@Override
	public void debugInfo(String m, Throwable t) {
		debug(m, t);
	}

	/**
	 * 内部処理用に提供。通常は利用しないこと。
	 */
	@Override
	public void debugInfo(int code, Throwable t) {
		// Delegates to the four-argument form with the throwable as the first object:
		// debugInfo(code, t) becomes debugInfo(code, t, null, null) and then debug(code, t, null,
		// null).
		debugInfo(code, t, null, null);
	}

	/**
	 * 内部処理用に提供。通常は利用しないこと。
	 */
	@Override
	public void debugInfo(int code, Object o, Throwable t) {
		// Also resolves to the four-argument overload, which ends in debug(code, o, t, null).
		debugInfo(code, o, t, null);
	}

	/**
	 * 内部処理用に提供。通常は利用しないこと。
	 */
	@Override
	public boolean isDebugInfoEnabled() {
		return isDebugEnabled();
	}
	
	// コンポーネントの名前をつけておく
	@Override
	public void info(String m) {
		// Each plain-message override passes a fixed message code with the current component's
		// name as the first argument. The name is null when no component is running.
		super.info(51, getCurrentComponentName(), m);
	}
	
	@Override
	public void warn(String m) {
		super.warn(1054, getCurrentComponentName(), m);
	}

	@Override
	public void error(String m) {
		super.error(2055, getCurrentComponentName(), m);
	}

	@Override
	public void debug(String m) {
		super.debug(53, getCurrentComponentName(), m);
	}

	@Override
	public void fatal(String m) {
		super.fatal(2056, getCurrentComponentName(), m);
	}
	
	/**
	 * Null-safe, because logging can happen before any component is set or after a child context
	 * is created with no current component.
	 */
	private String getCurrentComponentName() {
		return _current == null ? null : _current.getName();
	}
	
	/**
	 * セッションを取得。
	 * @return セッション
	 */
	public FlowSession getSession() {
		return _session;
	}

	/**
	 * トランザクションを利用しているか返します。
	 * @return トランザクションを利用している場合は true、
	 * そうでない場合は false
	 */
	public boolean isTransaction() {
		return _transaction;
	}

	/**
	 * トランザクションを利用しているか設定。
	 * @param value トランザクションを設定
	 */
	void setTransaction(boolean value) {
		_transaction = value;
	}

	/**
	 * コンポーネントの初期化処理。
	 */
	protected void init(Component c) throws FlowException {
		// Each lifecycle call sets _current before it calls into the component, so logging,
		// getMacroContext and getCurrentContext see that component while it runs.
		_current = c;
		c.init(this);
	}

	/**
	 * フロー終了処理を行います。
	 */
	public void endFlow(Component c, boolean abort) {
		_current = c;
		c.endFlow(this, abort);
	}
	
	/**
	 * 終了時メソッド。
	 */
	public void term(Component c) {
		_current = c;
		c.term(this);
	}

	/**
	 * 通常実行。
	 * @param loopBack ループバックしてきているか否か
	 */
	protected boolean execute(Component c, boolean loopBack)
		throws FlowException {
		// The loop-back flag is stored first so the component can query loopBack() during execute.
		// Logging and counting happen only when execute returns normally; an exception skips both.
		_current = c;
		_loopBack = loopBack;
		boolean ret = c.execute(this);
		c.writeLog(this);
		c.countUp();
		return ret;
	}

	/**
	 * ループ用実行。
	 * @param loopBack ループバックしてきているか否か
	 */
	protected int executeLoop(Component c, boolean loopBack)
		throws FlowException {
		_current = c;
		_loopBack = loopBack;
		int ret = c.executeLoop(this);
		// A result of 2 skips writeLog and countUp. Any other result is logged and counted the
		// same way as in execute.
		if (ret != 2) {
			c.writeLog(this);
			c.countUp();
		}
		return ret;
	}

	/**
	 * トランザクションマネージャのコミット。
	 */
	void commitTransactionManager(TransactionManager t)
		throws FlowException {
		t.commit(this);
	}

	/**
	 * トランザクションマネージャのロールバック。
	 */
	void rollbackTransactionManager(TransactionManager t)
		throws FlowException {
		t.rollback(this);
	}

	/**
	 * These package-level helpers pass this context to the transaction objects, which need it for
	 * logging and for connection callbacks.
	 */
	void start(ExtendedTransaction t, Xid xid) 
	  throws FlowException {
		t.start(this, xid);
	}

	void prepare(ExtendedTransaction t)
	  throws FlowException {
		t.prepare(this);
	}

	void commit(Transaction t)
	  throws FlowException {
		t.commit(this);
	}

	void rollback(Transaction t)
	  throws FlowException {
		t.rollback(this);
	}

	/**
	 * プロジェクトを返します。
	 * @return プロジェクト
	 */
	protected Project getProject() {
		return _project;
	}
	
	/**
	 * プロジェクト名を返します。
	 * @return プロジェクト名
	 */
	public String getProjectName() {
		// Project accessors dereference _project, which is set by setFlow or, for a rerun, by the
		// constructor.
		return _project.getName();
	}

	/**
	 * ベースディレクトリを返します。
	 * @return ベースディレクトリ
	 */
	public String getBaseDirectory() {
		return _project.getBaseDirectory();
	}

	/**
	 * ユーザ名を返します。
	 * @return ユーザ名
	 */
	@Deprecated
	public String getUserName() {
		User user = getUser();
		// Returns the canonical name of the session user when there is one, otherwise the project
		// owner's name.
		return user == null ? _project.getOwnerName() : AACUtil.getCanonicalName(user);
	}

	/**
	 * プロジェクトオーナーのユーザを取得します。
	 * プロジェクトのオーナーユーザを取得し、その情報を返します。
	 * @return ユーザ
	 */
	public User getProjectOwner() {
		return _project.getOwner();
	}

	/**
	 * フローを実行しているユーザを取得します。
	 * @return ユーザ
	 */
	public User getUser() {
		return _session.getUser();
	}

	/**
	 * フロー名を返します。
	 * @return フロー名
	 */
	public String getFlowName() {
		// Requires setFlow to have been called.
		return _flow.getName();
	}
	
	/**
	 * useFileBasedStreamsメソッドと同じ結果を返します。
	 */
	public boolean useHighCapacityStreams() {
		return useFileBasedStreams();
	}

	/**
	 * ファイルベースのストリームを利用するか否か。
	 * @return ファイルベースのストリームを利用する場合はtrue
	 */
	public boolean useFileBasedStreams() {
		return _flow.useFileBasedStreams();
	}
	
	/**
	 * フローを返します。
	 * @return フロー
	 */
	protected Flow getFlow() {
		return _flow;
	}

	/**
	 * Binds a flow to the context. The flow variables and the macro context are replaced on every
	 * call. Project-level state is reloaded only when the owner project differs by identity from
	 * the current one; two flows of the same project keep the same project and session variable
	 * lists. External variables and the log category are then set for the new flow.
	 */
	protected void setFlow(Flow flow) {
		_flow = flow;
		_flowVariables = _flow.getVariables();
		// Cleared because the cached Velocity context wraps the previous flow's variables.
		_macroContext = null;

		if (_project == null || _project != _flow.getOwnerProject()) {
			_project = _flow.getOwnerProject();
			// The project variables are cloned, so changes made during this run do not reach the
			// project's own list.
			_projectVariables = (VariableList) _project.getProjectVariables().clone();
			//セッション変数に保持されているもの
			synchronized (_session) {
				// The check and the put happen under the session lock, so contexts that share a
				// session and synchronize on it create the list for a project only once. Later
				// flows of that project in the session then find it and reuse it.
				_pastSessionVariables = (VariableList) _session.get(_project.getProjectId());
				if (_pastSessionVariables == null) {
					// The first use in a session copies the project's session variable defaults,
					// with each value wrapped as a SynchronizedValue.
					_pastSessionVariables = cloneSessionVariables(_project.getSessionVariables());
					_session.put(_project.getProjectId(), _pastSessionVariables);
				}
			}
		}


		flowExternalVariablesSetting(flow);
		flowLogSetting(flow);
	}

	/**
	 * 外部変数の設定。
	 */
	protected void flowExternalVariablesSetting(Flow flow){
		//外部変数。
		Map<String, ExternalVariables> m = flow.getExternalVariablesMap();
		// For each external variables definition of the flow, an entry already registered under
		// the same name is kept. Otherwise a session-bound instance is created, its data file is
		// reloaded if it changed, and the instance is registered.
		if (m != null) {
			Iterator<ExternalVariables> it = m.values().iterator();
			while (it.hasNext()) {
				ExternalVariables ev = it.next();
				// Keeping the existing entry means every flow that uses this name in the context
				// shares one instance, so values written by an earlier flow stay visible.
				if (_exvarMap.get(ev._getVariablesName()) != null){
					//すでに_exvarMapに登録されているものはそのまま利用
					continue;
				}
				ev = ev.newInstance(_session);
				if (ev.isDataFileModified()) {
					try {
						ev.loadDataFile();
					} catch (IOException e) {
						// A load failure is only logged, and the instance is still registered
						// under its name.
						error(e);
					}
				}
				_exvarMap.put(ev._getVariablesName(), ev);
			}
		}
	}

	/*
	 * ログ設定
	 */
	protected void flowLogSetting(Flow flow) {
		// The category always follows the flow. With log inheritance on, ancestors are searched
		// from the nearest up: each one's logger is checked for a user appender, then that
		// logger's parent. The first match is wrapped in an InheritFlowLogger and installed.
		// Without a match the flow's own category stays in place.
		String cat = CategoryName.getFlowCategoryName(flow);
		setCategory(cat);

		// ログ設定継承
		if (flow.isInheritLogSetting() && _parent!=null) {
			ExecuteContext c = _parent;
			while (c != null) {
				ALogger logger = (ALogger) c.getWrappedLogger();
				Appender appender = getUserAppender(logger);
				if (appender == null) {
					logger = (ALogger)logger.getParent();
					appender = getUserAppender(logger);
				}
				
				if (appender != null) {
					ALogger newLogger = new InheritFlowLogger(logger, appender);
					setCategory(newLogger);
					break;
				}
				c = c.getParentContext();
			}
		}
	}
	
	/*
	 * ログ設定
	 * ユーザ定義アペンダのみ取得
	 * @param logger
	 * @return
	 */
	private Appender getUserAppender(ALogger logger) {
		// Returns the first appender whose name has the user-appender prefix, or null for a null
		// logger or when there is no such appender.
		if (logger != null) {
			Enumeration<Appender> it = logger.getAllAppenders();
			while (it.hasMoreElements()) {			
				Appender a = it.nextElement();
				if (a.getName().startsWith("user.appender.")) {
					return a;
				}
			}
		}
		return null;
	
	}

	/**
	 * ログ出力に際して、ユーザアペンダ接続先設定情報などを取得します。
	 * @param bInherit 継承するか否か。
	 * @return ログ出力に際して、ユーザアペンダ接続先設定情報など。
	 */
	public LogSetting getLogSetting(boolean bInherit) {
		// The first non-null result is cached and returned on every later call, whatever bInherit
		// is then.
		if (_logsetting != null) {
			return _logsetting;
		}
		
		String name = null;
		ExecuteContext c = this;
		Level logLevel = null;
		
		// With inheritance, the effective level is the first non-null level found by walking up
		// from this context's logger.
		if( bInherit ){
			com.pelvonia.log.Logger loger = c.getWrappedLogger();
			while( loger != null ){
				logLevel = loger.getLevel();
				if( logLevel != null ){
					break;
				}
				loger = (com.pelvonia.log.Logger)loger.getParent();
			}
		}
		
		//フロー全体のログ設定をチェック。ログの書き込み先は、一番近いログ設定
		while (c != null) {
			ALogger log = (ALogger) c.getWrappedLogger();			
			Enumeration<Appender> it = log.getAllAppenders();
			if (!it.hasMoreElements()) {
				log = (ALogger)log.getParent();
				it = log.getAllAppenders();
			}
			
			while (it.hasMoreElements()) {
				Appender a = it.nextElement();
				if (a.getName().startsWith("user.appender.")) {
					// Strips the prefix to get the log connection name; an appender named
					// "user.appender.db1" gives "db1".
					name = a.getName().substring("user.appender.".length());
					break;
				}
			}
			if (name != null) {
				break;
			}
			c = c.getParentContext();
		}
		
		if (name != null) {
			try{
				//appenderの名前から接続情報を作り出す
				LogConnectionManager cm = FlowEngine.getConnectionManager().getLogConnectionManager();
				_logsetting = cm.getConnection(name);
			}catch(ConnectionException e){
				
			}
			// A ConnectionException or an empty lookup leaves _logsetting null, so the code falls
			// through to the parent fallback below.
			if(_logsetting != null){
				if( bInherit ){
					if( logLevel != null ){
						// The inherited level overrides the level stored in the looked-up setting.
						_logsetting.setLevel(logLevel);
					}
				}
				return _logsetting;
			}
		}
		
		//見つからなければ、全体のフローログ設定を使う
		if( bInherit ){
			// Without a user appender anywhere in the chain, an inheriting context takes and
			// caches its parent's setting. The root may return null.
			if( _parent!=null ){
				_logsetting = _parent.getLogSetting(true);
			}
		}
		return _logsetting;
	}

	/**
	 * サブフロー等の場合に利用。
	 */
	public ExecuteContext getContext(String name, Flow flow) {
		// Returns one child context per name. The first call creates it from the flow and caches
		// it; later calls with the same name return the cached child and ignore the flow argument,
		// so repeated runs of a subflow component reuse its context.
		ExecuteContext ret = _contextMap.get(name);
		if (ret == null) {
			ret = getContext(flow);
			_contextMap.put(name, ret);
		}
		return ret;
	}

	/**
	 * サブフロー等の場合に利用。
	 */
	private ExecuteContext getContext(Flow flow) {
		try {
			// The clone starts from this context's fields. Everything that must belong to the
			// child is then reset: the rerun flag, the parent link, the current component, the
			// child map, the init flag, the flow and the system variables.
			ExecuteContext ret = (ExecuteContext) this.clone();
			ret._reRunContext = false;
			ret._parent = this;
			ret._current = null;
			ret._contextMap = new HashMap<>();
			ret._bInitialized = false;
			// Because the copy still holds the parent's project, setFlow reloads project and
			// session variables only when the subflow belongs to a different project.
			ret.setFlow(flow);
			// The system variables are cloned and bound to the child, so the child's changes stay
			// out of the parent.
			ret._systemVariables = _systemVariables.clone(ret);
			ret._macroContext = null;
			// Cleared so that the child computes its own log setting from the category that
			// setFlow just set.
			ret._logsetting = null;
			return ret;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 親コンテキストを返します。
	 * @return 親コンテキスト。ルートでは null。
	 */
	public ExecuteContext getParentContext()
	{
		return _parent;
	}

	/**
	 * コネクションエントリを返す
	 */
	public ConnectionEntry getConnectionEntry(String conType, String conName)
		throws FlowException {
		try {
			// Entries are looked up in the project owner's connection manager, not the session
			// user's. A missing resource becomes a FlowConnectionException.
			ConnectionManager cm = FlowEngine.getConnectionManager(getProjectOwner());
			return cm.getEntry(conType, conName);
		}
		catch (ResourceNotFoundException e) {
			throw new FlowConnectionException(e);
		}
	}

	/**
	 * コネクションを返す
	 */
	public Connection getConnection(String conType, String conName)
	  throws FlowException {
		// Builds the key as a ConnectionProperty of the given type, named "Connection", with the
		// connection name as its value. isConnectionUsed and getConnectionTransaction build the
		// same key, so their lookups match connections obtained here.
		ConnectionProperty cp = new ConnectionProperty(conType, "Connection");
		cp.setValue(conName);
		return getConnection(cp);
	}

	public Connection getConnection(ConnectionProperty property) throws FlowException
	{
		Connection ret = null;
		
		// The first request for a property opens a connection from the owner's manager,
		// initializes it and caches it wrapped in an XA or non-XA transaction. Later requests
		// return the cached connection after a reset, so every use in the context shares one
		// connection and transaction.
		ConnectionTransaction ct = _connectionMap.get(property);
		if (ct == null) {
			User owner = getProjectOwner();
			try {
				ConnectionManager cm = FlowEngine.getConnectionManager(owner);
					try {
						ret = cm.getConnection(property.getConnectionType(),
							property.getConnectionName());
						// The project owner must be allowed to use the connection; otherwise error
						// code 2006 is raised with the owner and entry names.
						if (!ret.canUse(owner)) {
							throw new FlowConnectionException(2006,
								owner.getCanonicalName(),
								ret.getEntry().getName());
						}
						init(ret);
						if (ret.getEntry().isXA()) {
							ct = new XAConnectionTransaction(owner.getCanonicalName(), ret);
						}
						else {
							ct = new NonXAConnectionTransaction(owner.getCanonicalName(), ret);
						}
						_connectionMap.put(property, ct);					
					}
					catch (ConnectionException e) {
						// The pool is cleared before the failure is rethrown.
						cm.clearPool();
						throw new FlowConnectionException(e);
					}
				}
			catch (ResourceNotFoundException e) {
				throw new FlowConnectionException(e);
			}
		}
		else {
			ret = ct.getConnection();
			// Reuse calls reset, while a newly opened connection gets init instead.
			reset(ret);
		}

		// The session user is checked on every call, whether the connection is cached or new.
		// Without a session user only the owner check applies.
		User user = getUser();
		if (user != null && !ret.canUse(user)) {
			throw new FlowConnectionException(2006,
				user.getCanonicalName(),
				ret.getEntry().getName());
		}

		return ret;
	}
	
	/**
	 * 同一のコネクションが既に使用されているか否かを返します。
	 * @param conType コネクションタイプ
	 * @param conName コネクション名
	 */
	public boolean isConnectionUsed(String conType, String conName) {
		ConnectionProperty cp = new ConnectionProperty(conType, "Connection");
		cp.setValue(conName);
		// True once getConnection or setConnectionEntry has registered a connection of this type
		// and name in this context's map.
		return _connectionMap.get(cp) != null;
	}
	
	/**
	 * 動的コネクションの設定。
	 * プロパティに対応したコネクションエントリを設定します。
	 * @param prop
	 * @param entry
	 * @throws FlowException
	 */
	public void setConnectionEntry(ConnectionProperty prop, ConnectionEntry entry) throws FlowException {
		// A property that already has a connection is rejected. Unlike getConnection, the
		// connection is created from the given entry through the engine's factory and opened
		// directly, and no session-user check or pool clearing takes place.
		if( _connectionMap.get(prop) != null ){
			throw new IllegalArgumentException();
		}
		ConnectionFactory factory = FlowEngine.getConnectionManager().getConnectionFactory();
		try {
			Connection ret = factory.createConnection(entry);
			ret.open();
			
			User owner = _project.getOwner();
			if (!ret.canUse(owner)) {
				throw new FlowConnectionException(2006,
					owner.getCanonicalName(),
					ret.getEntry().getName());
			}
			init(ret);
			
			ConnectionTransaction ct = null;
			if (ret.getEntry().isXA()) {
				ct = new XAConnectionTransaction(owner.getCanonicalName(), ret);
			}
			else {
				ct = new NonXAConnectionTransaction(owner.getCanonicalName(), ret);
			}
			_connectionMap.put(prop, ct);
		}
		catch (ConnectionException e) {
			throw new FlowConnectionException(e);
		}
	}

	/**
	 * コネクショントランザクションを返す.
	 */
	public ConnectionTransaction getConnectionTransaction(String conType,
			String conName) {
		ConnectionProperty cp = new ConnectionProperty(conType, "Connection");
		cp.setValue(conName);
		return _connectionMap.get(cp);
	}

	/**
	 * コネクショントランザクションを返す.
	 */
	public ConnectionTransaction getConnectionTransaction(ConnectionProperty property) {
		return _connectionMap.get(property);
	}

	/*
	 * 初期化。
	 */
	public void init(Connection con)
	  throws FlowException {
		try {
			// Connection-level exceptions are rethrown as FlowConnectionException; term and reset
			// below do the same.
			con.init(this);
		}
		catch (ConnectionException e) {
			throw new FlowConnectionException(e);
		}
	}
	
	/*
	 * 終了時処理。
	 */
	public void term(Connection con)
		throws FlowException {
		try {
			con.term(this);
		}
		catch (ConnectionException e) {
			throw new FlowConnectionException(e);
		}
	}
	
	/**
	 * リセット処理。
	 */
	public void reset(Connection con)
		throws FlowException {
		try {
			con.reset(this);
		}
		catch (ConnectionException e) {
			throw new FlowConnectionException(e);
		}
	}

	/**
	 * フローの最後で利用可能
	 */
	@Deprecated
	public void commitConnection(Connection con) throws FlowException {
		// Does nothing when the context runs under a transaction or the connection is null.
		// Otherwise it commits the transaction whose connection is this same object; the match is
		// by identity, and only the first one is committed.
		if (this._transaction || con == null) {
			return;
		}
		Iterator<ConnectionTransaction> it = _connectionMap.values().iterator();
		while (it.hasNext()) {
			ConnectionTransaction t = it.next();
			if (t.getConnection() == con) {
				t.commit(this);
				break;
			}
		}
	}


	/**
	 * フローの最後で利用可能
	 */
	@Deprecated
	public void rollbackConnection(Connection con) throws FlowException {
		// Mirrors commitConnection, with a rollback in place of the commit.
		if (this._transaction || con == null) {
			return;
		}
		Iterator<ConnectionTransaction> it = _connectionMap.values().iterator();
		while (it.hasNext()) {
			ConnectionTransaction t = it.next();
			if (t.getConnection() == con) {
				t.rollback(this);
				break;
			}
		}
	}
	

	/**
	 * プロジェクト変数を取得
	 */
	public VariableList getProjectVariables() {
		return _projectVariables;
	}

	/**
	 * フロー変数を取得
	 */
	public VariableList getFlowVariables() {
		return _flowVariables;
	}
	
	public boolean isFlowVariablePublic(String name) {
		// Returns false before any flow is bound.
		if (_flow == null) {
			return false;
		}
		return _flow.isVariablePublic(name);
	}

	/**
	 * セッション変数を取得
	 */
	public VariableList getSessionVariables() {
		return _pastSessionVariables;
	}

	/**
	 * 外部変数のマップを変更不可の形で返します。
	 */
	public Map<String, ExternalVariables> getExternalVariablesMap() {
		// A view, so variables that setFlow registers later appear in it; callers cannot add or
		// remove entries through it.
		return _unmodifiableExvarMap;
	}

	/**
	 * 指定した名前の外部変数を返します。
	 */
	public ExternalVariables getExternalVariables(String name) {
		return _exvarMap.get(name);
	}

	
	/**
	 * オリジナルのコンテキストか否かを調べる。
	 * @return オリジナルの場合true
	 */
	public boolean isOriginalContext() {
		// Only contexts made by getContext have a parent. Contexts built by a constructor are
		// roots.
		return _parent == null;
	}

	/**
	 * 初期化が呼ばれたことを示す。
	 */
	protected void init() {
		// getContext resets this flag for each child, so each one goes through its own
		// initialization.
		_bInitialized = true;
	}

	boolean isInitialized() {
		return _bInitialized;
	}
	
	/**
	 * term(int)処理の中でExternal変数のファイル書き戻し処理を行うかどうかのフラグ
	 */
	protected boolean doWriteBackExvarsWhenTerm(){
		return true;
	}
	
	/**
	 * 終了。
	 * @param connectionMode CONNECTION_KEEP で コネクションをコンテキストに保持したまま
	 * 終了します。CONNECTION_RELEASE でコネクションを解放、
	 * CONNECTION_DISPOSE でコネクションを破棄しコンテキストを終了します。
	 */
	protected void term(int connectionMode) {
		// Child contexts return at once; only the root settles connections and external variables.
		if (!isOriginalContext()) {
			return;
		}
		switch (connectionMode) {
		case CONNECTION_KEEP:
			// The map and the transaction manager are left on the session, where the next context
			// constructed with connection inheritance picks them up.
			_session.setConnectionMap(_connectionMap);
			_session.setTransactionManager(_tranMan);
			break;
		case CONNECTION_RELEASE:
			{
				Iterator<ConnectionTransaction> it = _connectionMap.values().iterator();
				while (it.hasNext()) {
					ConnectionTransaction ct = it.next();
					try {
						// Each transaction is rolled back before its connection is released. A
						// rollback failure is ignored, so every connection is still released.
						ct.rollback(this);
					}
					catch (FlowException e) {
					}
					ct.getConnection().release();
				}
			}
			break;
		case CONNECTION_DISPOSE:
			{
				Iterator<ConnectionTransaction> it = _connectionMap.values().iterator();
				while (it.hasNext()) {
					Connection con = it.next().getConnection();
					try {
						con.close();
					}
					catch (ConnectionException e) {
						// A close failure clears the engine pool and the loop continues with the
						// next connection.
						FlowEngine.getConnectionManager().clearPool();
					}
				}
			}
			break;
		default:
			// An unknown mode throws before any external variables are written back.
			throw new IllegalStateException();
		}
		
		//外部変数の書き戻し
		Iterator<ExternalVariables> it = _exvarMap.values().iterator();
		while (it.hasNext()) {
			ExternalVariables ev = it.next();
			try {
				// Only modified variables are handled. Subclasses can turn off the file write by
				// overriding doWriteBackExvarsWhenTerm.
				if (ev.isApplicationVariablesModified() ) {
					if( doWriteBackExvarsWhenTerm() ){
						ev.saveDataFile();
					}
					// The flag is cleared even when the write is skipped, so a later term does not
					// save those changes.
					ev.changeApplicationVariablesModified(false);
				}
			} catch (IOException e) {
				// A save failure is logged and the remaining variables are still processed.
				error(e);
			}
		}
	}

	/**
	 * リリース可能なヒープ上のリソースの解放。
	 */
	public void release() {
		// Frees each Releasable held in the independent map, passing this context, and releases
		// and cleans each stream data object. Other values are left alone, and no entries are
		// removed.
		if (_independentMap != null && _independentMap.size() > 0) {
			Iterator<?> it = _independentMap.values().iterator();
			while (it.hasNext()) {
				Object o = it.next();
				if (o instanceof Releasable) {
					((Releasable)o).release(this);
				}
				else if (o instanceof StreamDataObject) {
					StreamDataObject stream = (StreamDataObject)o;
					StreamDataStrategyFB.releaseStream(stream);
					stream.clean();
				}
			}
		}
	}

	/**
	 * ホームディレクトリを返します。
	 * @return ホームディレクトリ
	 */
	@Deprecated
	public String getHomeDirectory() {
		return getProjectOwner().getHomeDirectory();
	}

	public Project getProject(ProjectId id) {
		// The context's own project is returned without a lookup; any other id goes to the
		// engine's project manager.
		if (_project.getProjectId().equals(id)) {
			return _project;
		}
		return FlowEngine.getProjectManager().getProject(id);
	}

	/**
	 * 現在実行中のコンポーネントを返します。
	 * @return コンポーネント
	 */
	public Component getCurrentComponent() {
		return _current;
	}

	/**
	 * 次に実行するコンポーネント。
	 * @return コンポーネント、もしくは null
	 */
	public Component getNextComponent() {
		return _next;
	}

	/**
	 * コンポーネントがループバックしてきているか否かを返します。
	 */
	public boolean loopBack() {
		return _loopBack;
	}

	/**
	 * 再帰的なフロー呼び出しか否かをチェック
	 */
	protected boolean isRecursiveFlowCall(Flow flow) {
		// Walks this context and its ancestors, comparing flows by full name. For example, A runs
		// subflow B and B tries to start A: the walk from B's context reaches A's and returns
		// true. Every context in the chain must have a flow set.
		ExecuteContext context = this;
		while (context != null) {
			Flow current = context.getFlow();
			if (current.getFullName().equals(flow.getFullName())) {
				return true;
			}
			context = context.getParentContext();
		}
		return false;
	}

	/**
	 * システム変数を返します。
	 * @return システム変数
	 */
	public SystemVariables getSystemVariables() {
		return _systemVariables;
	}
	
	public void setSystemVariables(SystemVariables value){
		// The given variables are rebound to this context, so a set shared with another context
		// then points here.
		_systemVariables = value;
		_systemVariables.setContext(this);
	}

	/**
	 * 名前付き変数を返します。
	 * @return 名前付き変数。
	 */
	public NamedVariables getNamedVariables() {
		// A new wrapper is created on every call.
		return new NamedVariables(this);
	}

	/*
	 * 例外を設定します。
	 */
	void setException(FlowException e) {
		_exception = e;
	}

	/**
	 * 親コンテキストで発生した例外を返します。
	 * @return 例外。親コンテキストが無い場合は null
	 */
	public FlowException getParentException() {
		// Looks only one level up; the grandparent's exception is not reached.
		return _parent == null ? null : _parent._exception;
	}

	/**
	 * このコンテキストで発生した例外を返します。
	 * @return 例外
	 */
	public FlowException getCurrentException() {
		return _exception;
	}
	
	/**
	 * 独自変数を返します。
	 * @return 独自変数
	 */
	public Map<String, Object> getIndependentMap() {
		// Always delegates to the root, so all contexts in a chain share one map. The root creates
		// the map on first request; for example, a grandchild's call goes through two parents
		// before the map is returned.
		if (_parent != null) {
			return _parent.getIndependentMap();
		}
		if (_independentMap == null) {
			_independentMap = new HashMap<String, Object>();
		}
		return _independentMap;
	}

	/**
	 * フローアサイン元の情報（FlowWorkInfo）を返します。
	 * @return FlowWorkInfo
	 */
	public FlowWorkInfo getWorkInfo() {
		return _info;
	}

	/**
	 * リクエストがキャンセルされたか否かを調べる。
	 */
	protected boolean isCanceled() {
		return _info.isCanceled();
	}
	
	/**
	 * 実行中のフローに対してキャンセル要求がないかチェックを行います。
	 */
	public void notifyRunning() throws FlowException {
		// Called during execution to check for cancellation. A cancelled request raises
		// RequestKilledException naming the current component.
		if (isCanceled()) {
			throw new RequestKilledException(getCurrentComponent());
		}
	}
	
	/**
	 * 実行中のコンテキストが中断されたか否かを調べる。
	 * @return 中断されていたらtrue
	 */
	protected boolean isSuspended() {
		return _info.isSuspended();
	}
	
	void setSuspended(boolean value) {
		_info.setSuspended(value);
	}
	
	void suspend() {
		_info.suspend();
	}
	
	/**
	 * 現在実行しているまたは実行しようとしているコンテキストを返す。
	 * @param bDeep フロー呼び出しコンポーネントで呼び出されたフローの内部まで取得するか否か。
	 * @return コンテキスト
	 */
	public ExecuteContext getCurrentContext(boolean bDeep) {
		// Descends recursively to the innermost context now running. A subflow component in
		// process leads to the child stored under the component's name; a flow invoker's context
		// is followed only when bDeep is set. Otherwise this context is returned.
		Component c = _current;
		
		if (c instanceof SubFlowComponent) {
			SubFlowComponent sc = (SubFlowComponent)c;
			if (sc.isInProcess()) {
				ExecuteContext context = _contextMap.get(c.getName());
				return context.getCurrentContext(bDeep);
			}
		}
		else if (bDeep) {
			if (c instanceof FlowInvokerComponent) {
				FlowInvokerComponent fc = (FlowInvokerComponent)c;
				ExecuteContext context = fc.getInvokeContext();
				if (context != null) {
					return context.getCurrentContext(bDeep);
				}
			}
		}
		return this;
	}

	/**
	 * 実行中のフローの詳細情報を取得します。
	 * @param bDeep 呼び出されたフローの内部の情報も取得するのか否か
	 * @return 実行中のフロー、もしくはサブフローの情報。実行中で無い場合 null を返す。
	 */
	public RunningStatus getRunningStatus(RunningStatusRequest request, boolean bDeep) {
		//実行中で無ければ取得しない。
		if (_info.status() != 3) {
			return null;
		}

		return new RunningStatus(request, getCurrentContext(bDeep));
	}

	/**
	 * コンポーネント実行終了時のサスペンドチェック。
	 * @param c 次に実行されるコンポーネント
	 */
	protected void checkSuspend(Component c) {
		// In this class it only records the next component for getNextComponent; the exception
		// variant below does nothing.
		_next = c;
	}
	
	/**
	 * 例外の場合のサスペンドチェック。
	 */
	protected void checkSuspend(FlowException e, Component c) {
	}

	/**
	 * セッション変数をコピー。
	 */
	private static VariableList cloneSessionVariables(VariableList vl) {
		// Holds the source list's lock while copying, so the copy sees a consistent snapshot from
		// any code that also locks the list. Each value is wrapped in a SynchronizedValue under
		// the same name.
		VariableList ret;
		synchronized (vl) {
			ret = new VariableList(vl.size());
			for (int i = 0; i < vl.size(); i++) {
				String name = vl.getName(i);
				Value value = vl.getValue(i);
				ret.putValue(name, new SynchronizedValue(value));
			}
		}
		return ret;
	}

	public void addTransaction(Transaction t) throws FlowException {
		// Transactions are registered with this context's manager, which drives them in
		// commitTransaction and rollbackTransaction.
		_tranMan.addTransaction(this, t);
	}
	
	TransactionManager getTransactionManager() {
		return _tranMan;
	}
	
	/*
	 * コミット。
	 */
	void commitTransaction() throws FlowException {
		// The manager is called only when it holds at least one transaction; rollbackTransaction
		// applies the same rule.
		if (_tranMan.size() > 0) {
			commitTransactionManager(_tranMan);
		}
	}
	
	/*
	 * ロールバック。
	 */
	void rollbackTransaction() throws FlowException {
		if (_tranMan.size() > 0) {
			rollbackTransactionManager(_tranMan);
		}
	}
	
	Iterator<ConnectionTransaction> connections() {
		// An iterator over the live values of the connection map.
		return _connectionMap.values().iterator();
	}
	
	/**
	 * コンテキスト上からvelocityで利用するcontextを取得する
	 * 既にあるものは再利用され、現在のコンポーネントの情報が設定し直される。
	 */
	public VelocityContext getMacroContext(){
		// The Velocity context is built once and then reused. On each call it is pointed at the
		// current component, which must be set: "component" is updated, "prev" holds the previous
		// component or null, and the stream provider gets the current component's default stream
		// at record 1.
		if( _macroContext == null ){
			_macroContext = createMacroContext();
		}
		
		//現在のコンポーネントに合わせて設定し直す
		VelocityComponent vc = (VelocityComponent)_macroContext.get("component");
		vc.setComponent(_current);

		Component prev = Utility.getPreviousComponent(_current, true, true);
		if( prev == null ){
			_macroContext.put("prev",null);
		}else{
			_macroContext.put("prev",new VelocityComponent(prev));
		}
		
		StreamVariablesProvider svp = (StreamVariablesProvider)_macroContext.get("stream");
		try {
			//default out stream
			StreamDataObject stream = _current.getComponentEntrance().getDefaultConnector().getStream(true,false);
			// When the default connector yields no stream, an EndComponent falls back to its final
			// stream.
			if( stream==null && _current instanceof EndComponent ){
				stream = ((EndComponent)_current).getFinalStream();
			}
			// If reading the stream fails, the other entries are already in place, so the context
			// is still returned with the previous stream setting.
			svp.setStream(stream);
			svp.setRecordNo(1);
		} catch (StreamException e) {
			// 他の変数は生成されているので例外をスルーさせる
			e.printStackTrace();
		}
		
		return _macroContext;
	}
	
	private VelocityContext createMacroContext() {
		// Registers the flow and system variable wrappers, the read-only external variable map,
		// the current component, the date and UUID tools, and an empty stream provider that
		// getMacroContext fills in.
		VelocityContext vc = new VelocityContext();
		//フロー変数のマクロ用ラッピング
		vc.put("flow", new VelocityVariables(getFlowVariables()));
		vc.put("system", new VelocityVariables(getSystemVariables()));
		vc.put("exvar", getExternalVariablesMap());
		vc.put("component", new VelocityComponent(_current));
		vc.put("datetime", VelocityUtil.getDateTool());
		vc.put("uuid", VelocityUtil.getUUIDTool());
		vc.put("stream", new StreamVariablesProvider());
		return vc;
	}
	
	/**
	 * トランザクションマネージャ内で一致するトランザクションIDの情報を取得します。
	 * @param xid トランザクションID
	 * @return トランザクションIDに対する情報
	 */
	public String getTransactionStr(Xid xid) {
		// Looks in this context's own transaction manager first. If nothing is found and the
		// current component is a flow invoker with a context, the search continues recursively in
		// the invoked flow; otherwise the result is null.
		String ret = _tranMan.getTransactionStr(this, xid);
		if (ret != null) {
			return ret;
		}
		
		Component c = _current;
		if (c instanceof FlowInvokerComponent) {
			FlowInvokerComponent fc = (FlowInvokerComponent)c;
			ExecuteContext context = fc.getInvokeContext();
			if (context != null) {
				return context.getTransactionStr(xid);
			}
		}
		return null;
	}
	
	/**
	 * フローのEndStatusValueを取得したいときに用いる
	 * 
	 * @return
	 */
	public Value getStatusValue(){
		return this._statusValue;
	}
	
	/**
	 * チェックポイントユーティリティを取得します。
	 * @return チェックポイントユーティリティ
	 */
	public CheckPointManager getCheckPointManager() {
		// The engine-wide manager, so every context gets the same instance.
		return FlowEngine.getCheckPointManager();
	}
	
	/**
	 * 回復フローによる実行時のコンテキストであればtrueを返す
	 * 
	 * @return
	 */
	public boolean isReRunContext(){
		return this._reRunContext;
	}
	
	/**
	 * 回復フローによる実行時のみに取得可能
	 * 
	 * @return
	 */
	public String getCheckPointStatus(){
		return this._checkPointStatus;
	}
	
	/**
	 * 回復フローによる実行時のみに取得可能。
	 * このコンテキストが起動された、リランフローの開始時刻を返す
	 * 
	 * @return
	 */
	public Date getCheckPointStart(){
		return this._checkPointStart;
	}

	/**
	 * Metrics are stamped too when present; they are null only for a context from the
	 * message-format constructor that has not inherited any.
	 */
	public void setStartTime(long time) {
		_executeStart = time;
		if (_flowMetrics != null) {
			_flowMetrics.setStartedAt(time);
		}
	}

	public long getStartTime() {
		return this._executeStart;
	}
	/**
	 * 最大リトライ数を取得します。
	 */
	public int getMaxRetryCount(){
		return this._maxRetryCount;
	}
	/**
	 * 最大リトライ回数の設定を行います。
	 * パラメータには正の整数を指定します。
	 */
	public void setMaxRetryCount(int value) {
		_maxRetryCount = value;
	}
	/**
	 * リトライ間隔を取得します(秒)
	 */
	public int getRetryInterval(){
		return this._retryInterval;
	}
	/**
	 * リトライ間隔の設定(秒)を行います。
	 * パラメータには正の整数を指定します。
	 */
	public void setRetryInterval(int value) {
		_retryInterval= value;
	}
	public boolean canOtherServerRetry() {
		return this._otherServerRetry;
	}
	public void setOtherServerRetry(boolean value) {
		_otherServerRetry = value;
	}
	public void setAutoRetry(boolean value){
		this._autoRetry = value;
	}
	public boolean isAutoRetry() {
		return this._autoRetry;
	}

	public int getRetryCount(){
		return _retryCount;
	}
	
	public void setRetryCount(int value){
		_retryCount = value;
	}
	
	/**
	 * クライアントで指定された、チェックポイントデータ格納場所
	 * @param dir
	 */
	public void setCheckPointDataFileDir(File dir) {
		_checkPointDataFileDirectory = dir;
	}
	
	/**
	 * @return クライアントで指定された、チェックポイントデータ格納場所
	 */
	public File getCheckPointDataFileDir() {
		return _checkPointDataFileDirectory;
	}
	
	/**
	 * The same metrics object is shared with any context that calls inherit on this one.
	 */
	public FlowMetrics getFlowMetrics() {
		return _flowMetrics;
	}
}
