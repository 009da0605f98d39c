package com.pelvonia.asteria.flowengine2.flow;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowengine2.log.LogInfo;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.plugincall.Receiver;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.property.ValueProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.iframework.res.ResourceFile;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.util.resource.MessageUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Flowを構成し、処理を行う。
 */
public abstract class Component implements Cloneable {
	/** デフォルトの状態 */
	public static final String STATE_DEFAULT = "default";

	// ▼▼▼ executeLoopの戻り値 ▼▼▼
	/** ループ終了を表す戻り値 [0] */
	public static final int LOOP_END = 0;

	/** ループを継続する戻り値 [1] */
	public static final int LOOP_CONTINUE = 1;

	/** 何もしないが、ループを継続する戻り値 [2] */
	public static final int LOOP_NOTHING = 2;

	// ▲▲▲ executeLoopの戻り値 ▲▲▲

	private String _name = null;
	private List<Property> _propertyList = new ArrayList<Property>();
	private Flow _ownerFlow = null;
	private CountProperty _execCount = new CountProperty("ExecuteCount");
	private ExceptionStringProperty _exceptionString = new ExceptionStringProperty("ExceptionString");

	/** ブレイクポイントの設定 */
	private boolean _bBreakPoint = false;

	/** 出力ログ情報 */
	private LogInfo _logInfo = null;

	/** プラグイン呼び出しの受信クラス */
	private Class<? extends Receiver> __pluginCallReceiverClass__ = null;

	/**
	 * 標準のプロパティを追加する
	 */
	protected Component() {
		// Registered before any subclass constructor body runs, so ExecuteCount is always at index
		// 0 and ExceptionString at index 1. Subclass properties follow in their own registration
		// order.
		registerProperty(_execCount);
		registerProperty(_exceptionString);
	}

	/**
	 * コンポーネント名返す
	 *
	 * @return コンポーネント名
	 */
	abstract public String getComponentName();

	/**
	 * コンポーネントの現在の状態を返す
	 *
	 * @return コンポーネントの状態
	 */
	public String getState() {
		// Components with a single state use this default. Subclasses with several states override
		// it to pick among getStateArray.
		return STATE_DEFAULT;
	}

	/**
	 * コンポーネントの入口情報を返す
	 *
	 * @return ComponentEntrance
	 */
	abstract public ComponentEntrance getComponentEntrance();

	/**
	 * コンポーネントの出口情報を返す
	 *
	 * @param state コンポーネントの状態
	 * @return ComponentExit
	 */
	abstract public ComponentExit getComponentExit(String state);

	/**
	 * コンポーネントが持つ状態を配列で返す
	 *
	 * @return コンポーネントが持つ状態の配列
	 */
	abstract public String[] getStateArray();

	/**
	 * コンポーネント名の取得
	 *
	 * @return コンポーネント名
	 */
	public String getName() {
		return _name;
	}

	/**
	 * フルネームの取得
	 *
	 * @return フルネーム
	 */
	public String getFullName() {
		StringBuilder buf = new StringBuilder();
		if (_ownerFlow != null) {
			// Nested flows build a dotted path, for example an owner flow named "Main" and a
			// component named "Log1" give "Main.Log1". Without an owner, this is the bare name.
			buf.append(_ownerFlow.getFullName()).append('.');
		}
		buf.append(_name);
		return buf.toString();
	}

	/**
	 * 処理を実行する
	 *
	 * 派生クラスではこのメソッドをオーバライドすることで各コンポーネントの処理を実装する。
	 *
	 * @param context ExecuteContext
	 * @exception FlowException 実行時エラー発生時
	 */
	abstract public boolean execute(ExecuteContext context) throws FlowException;

	/**
	 * ループの開始
	 *
	 * ループを構成するコンポーネントではこのメソッドをオーバーライドする。
	 * デフォルトでは LOOP_END を返す。
	 *
	 * @param context ExecuteContext
	 *
	 * @return このメソッドの戻り値には、次のループを繰り返すかどうなどを判断する定数値を返す。<br>
	 * <br>
	 * <ul>
	 * <li>Component#LOOP_END<br>
	 * ループの終了</li>
	 * <li>Component#LOOP_CONTINUE<br>
	 * ループの継続</li>
	 * <li>Component#LOOP_NOTHING<br>
	 * 何もしないが、ループを継続する</li>
	 * </ul>
	 *
	 * @exception FlowException 実行時エラー発生時
	 *
	 */
	public int executeLoop(ExecuteContext context)
	        throws FlowException {
		// Non-looping components end the loop immediately by default.
		return LOOP_END;
	}

	/**
	 * コンポーネントの commit 処理
	 *
	 * @param context ExecuteContext
	 * @exception FlowException 実行時エラー発生時
	 */
	public void commit(ExecuteContext context)
	        throws FlowException {
	}

	/**
	 * コンポーネントの rollback 処理
	 *
	 * @param context ExecuteContext
	 * @exception FlowException 実行時エラー発生時
	 */
	public void rollback(ExecuteContext context)
	        throws FlowException {
	}

	/**
	 * 実行内部変数の初期化
	 */
	public void internalInit() {
	}

	/**
	 * 下記のようなケースで呼ばれる
	 * <ul>
	 * <li>フローの開始時</li>
	 * <li>サブフローの開始時</li>
	 * <li>フロー内ループの開始時</li>
	 * <li>フロー内ループの再開始時</li>
	 * </ul>
	 *
	 * @param context ExecuteContext
	 * @exception FlowException 実行時エラー発生時
	 */
	public void init(ExecuteContext context)
	        throws FlowException {
	}

	/**
	 * ループ終了時の処理
	 *
	 * 注意：このメソッドは、ループ機能を持つコンポーネントでループの<b>終了</b>を条件とした
	 * 後始末をするときに使うメソッドであり、ループの「終了判断」を行うためのメソッドではない。
	 * ループの終了判断をする場合は「executeLoop」をオーバーライドしてループの終了値を設定し
	 * ループの終了を制御しなければならない。
	 *
	 * @param context ExecuteContext
	 * @exception FlowException 実行時エラー発生時
	 */
	public void endLoop(ExecuteContext context)
	        throws FlowException {
	}

	/**
	 * 並列ループ終了時の処理
	 *
	 * @param context ExecuteContext
	 * @exception FlowException 実行時エラー発生時
	 */
	public void endLoopParallel(ExecuteContext context)
	        throws FlowException {
	}

	/**
	 * フローの終了処理
	 *
	 * @param context ExecuteContext
	 */
	public void endFlow(ExecuteContext context) {
	}

	/**
	 * フローの終了処理
	 *
	 * 途中終了の有無を判定できるようにするため、該当のメソッドの引数を増やしたものである。
	 *
	 * @param context ExecuteContext
	 * @param abort 途中終了：true、通常終了：false
	 */
	public void endFlow(ExecuteContext context, boolean abort) {
		// The abort flag is dropped by default. Subclasses that need to tell an aborted flow from
		// a normal one override this overload.
		this.endFlow(context);
	}

	/**
	 * コンポーネントの削除
	 *
	 * @param context ExecuteContext
	 */
	public void term(ExecuteContext context) {
	}

	/**
	 * コンポーネントのキャンセル処理
	 * <pre>
	 * コンポーネントがキャンセル可能な場合は
	 * trueを返し、キャンセル可能ではない場合
	 * はfalseを返す。
	 * </pre>
	 *
	 * @return キャンセルの成功:true、失敗:false
	 */
	public boolean cancel() {
		return false;
	}

	/**
	 * ループがあるか否かを判別
	 *
	 * @return ループ有り:true、ループ無し:false
	 */
	public boolean loopPossibility() {
		return false;
	}

	/**
	 * このコンポーネントが開始コンポーネントか否かの判定
	 *
	 * @return 開始コンポーネントの場合はtrue
	 */
	public boolean isStartComponent() {
		return false;
	}

	/**
	 * このコンポーネントが終了コンポーネントか否かの判定
	 *
	 * @return 終了コンポーネントの場合はtrue
	 */
	public boolean isEndComponent() {
		return false;
	}

	/**
	 * このコンポーネント並列ループコントロールコンポーネントか否かの判定
	 *
	 * @return 並列ループの開始コンポーネントの場合はtrue
	 */
	public boolean isLoopParallelComponent() {
		return false;
	}

	/**
	 * プロパティの登録
	 *
	 * @param property 登録するプロパティ
	 *
	 * @deprecated {@link #registerProperty(Property)} を使用する。
	 */
	@Deprecated
	protected void registProperty(Property property) {
		registerProperty(property);
	}

	/**
	 * プロパティの登録
	 *
	 * @param property 登録するプロパティ
	 *
	 */
	protected void registerProperty(Property property) {
		_propertyList.add(property);
	}

	/**
	 * プロパティの登録
	 *
	 * @param property 登録するプロパティリスト
	 *
	 * @deprecated {@link #registerProperty(Property...)} を使用する。
	 */
	@Deprecated
	protected void registPriperty(Property... property) {
		registerProperty(property);
	}

	/**
	 * プロパティの登録
	 *
	 * @param property 登録するプロパティリスト
	 *
	 * @deprecated {@link #registerProperty(Property...)} を使用する。
	 */
	@Deprecated
	protected void registProperty(Property... property) {
		registerProperty(property);
	}

	/**
	 * プロパティの登録
	 *
	 * @param property 登録するプロパティリスト
	 *
	 */
	protected void registerProperty(Property... property) {
		for (Property prop : property) {
			registerProperty(prop);
		}
	}

	/**
	 * プロパティの取得
	 *
	 * @param name プロパティ名
	 * @return プロパティ
	 */
	public Property getProperty(String name) {
		for (int i = 0; i < _propertyList.size(); i++) {
			Property property = _propertyList.get(i);
			// On duplicate names the first registered property wins. Returns null when no name
			// matches. Every registered property must have a non-null name, or this throws.
			if (property.getName().equals(name)) {
				return property;
			}
		}
		return null;
	}

	/**
	 * プロパティの存在検査
	 *
	 * @param name プロパティ名
	 * @return 存在する場合にtrue
	 */
	public boolean hasProperty(String name) {
		for (int i = 0; i < _propertyList.size(); i++) {
			Property property = _propertyList.get(i);
			if (property.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * プロパティの数の取得
	 *
	 * @return プロパティの数
	 */
	public int getPropertyCount() {
		return _propertyList.size();
	}

	public Property getProperty(int index) {
		// Index range is 0 to getPropertyCount() - 1. Indices outside that range throw.
		return _propertyList.get(index);
	}

	/**
	 * 実行時のエラー発生時にコンポーネント独自のパラメータを設定する。
	 *
	 * @param exception FlowException
	 */
	public void setExceptionParam(FlowException exception) {
	}

	/**
	 * StreamDataObjectの解放
	 */
	public void clearStream() {
		String[] states = getStateArray();
		for (int i = 0; i < states.length; i++) {
			ComponentExit exit = getComponentExit(states[i]);

			// Unlike release, this does not check for a null exit, so every state returned by
			// getStateArray must have an exit here.
			exit.getDefaultConnector().setStream(null);

			Iterator<Connector> it = exit.subConnectors();
			while (it.hasNext()) {
				// Sub connectors are cast to OutputConnector, so an exit may only hold output
				// connectors as sub connectors.
				OutputConnector sub = (OutputConnector)it.next();
				sub.setStream(null);
			}
		}
	}

	/**
	 * 所有するFlowクラスの取得
	 *
	 * @return Flow クラス
	 */
	public Flow getOwnerFlow() {
		return _ownerFlow;
	}

	/**
	 * 所有するProjectクラスの取得
	 *
	 * @return Project クラス
	 */
	public Project getOwnerProject() {
		// Returns null when the component has no owner flow yet.
		return (_ownerFlow == null) ? null : _ownerFlow.getOwnerProject();
	}

	/**
	 * メッセージファイル取得メソッド
	 *
	 * @param cname 対象コンポーネント名
	 * @param key メッセージのキー
	 *
	 * @return メッセージ文字列
	 */
	protected String getMessageResource(String cname, String key) {
		return FlowEngine.getComponentManager().getMessage(cname, key);
	}

	/**
	 * メッセージファイル取得メソッド<br>
	 * コンポーネントごとに取得する
	 *
	 * @param key メッセージキー
	 * @return メッセージ文字列
	 */
	public String getMessage(String key) {
		String ret = getMessageResource(getComponentName(), key);
		if (ret == null) {
			// A missing key yields a placeholder instead of null, so the formatting overloads
			// always receive a non-null pattern.
			ret = "No message: " + key;
		}

		return ret;
	}

	/**
	 * メッセージファイル取得メソッド<br>
	 * コンポーネントごとに取得する
	 * メッセージ文字列の変数化
	 *
	 * @param key メッセージキー
	 * @param o1 置換引数
	 * @return メッセージ文字列
	 */
	public String getMessage(String key, Object o1) {
		String message = getMessage(key);
		return MessageUtil.format(message, o1, null, null);
	}

	/**
	 * メッセージファイル取得メソッド<br>
	 * コンポーネントごとに取得する
	 * メッセージ文字列の変数化
	 *
	 * @param key メッセージキー
	 * @param o1 置換引数
	 * @param o2 置換引数
	 * @return メッセージ文字列
	 */
	public String getMessage(String key, Object o1, Object o2) {
		String message = getMessage(key);
		return MessageUtil.format(message, o1, o2, null);
	}

	/**
	 * メッセージファイル取得メソッド<br>
	 * コンポーネントごとに取得する
	 * メッセージ文字列の変数化
	 *
	 * @param key メッセージキー
	 * @param o1 置換引数
	 * @param o2 置換引数
	 * @param o3 置換引数
	 * @return メッセージ文字列
	 */
	public String getMessage(String key, Object o1, Object o2, Object o3) {
		String message = getMessage(key);
		return MessageUtil.format(message, o1, o2, o3);
	}

	/**
	 * 各コンポーネントで固有の クローン前処理(リソース解放等)を実装するためのメソッド
	 *
	 * @param c
	 *            複製される（=「this」）の参照 -- 複製先の参照は newInstanceメソッドで取得
	 */
	protected void preClone(Component c) {
	}

	/**
	 * ディープコピー。
	 *
	 * @return 複製インスタンス
	 */
	@Override
	public Object clone() {
		Component ret = null;

		try {
			// The new instance comes from the public no-argument constructor, so every subclass
			// needs one. Its constructor runs fully, including the registration of ExecuteCount
			// and ExceptionString, before any state is copied.
			ret = (Component) this.getClass().getDeclaredConstructor().newInstance();
		} catch (NoSuchMethodException | InvocationTargetException | SecurityException | IllegalArgumentException
				| IllegalAccessException | InstantiationException e) {
		}

		// Runs on the new instance with the original as the argument, before the name, breakpoint,
		// log info or properties are copied, so the hook sees a freshly constructed object.
		ret.preClone(this);
		ret.setName(_name);
		ret.setBreakPoint(_bBreakPoint);

		// LogInfo情報のコピー
		if (_logInfo != null) {
			// The copy gets the instance returned by getExecutableInstance instead of sharing this
			// component's LogInfo. A null LogInfo stays null on the copy.
			ret.setLogInfo(_logInfo.getExecutableInstance());
		}

		int cnt = ret.getPropertyCount();

		for (int i = 0; i < cnt; i++) {
			// Pairs properties by index, which holds only because the new instance's constructor
			// registers the same properties in the same order as this one. A subclass that
			// registers properties conditionally or in a varying order would make assign copy
			// between unrelated properties.
			Property prop = ret.getProperty(i);
			prop.assign(getProperty(i));
		}

		String[] states = getStateArray();
		for (int i = 0; i < states.length; i++) {
			ComponentExit exit1 = getComponentExit(states[i]);
			ComponentExit exit2 = ret.getComponentExit(states[i]);

			OutputConnector con1 = exit1.getDefaultConnector();
			OutputConnector con2 = exit2.getDefaultConnector();

			con2.setStreamFactory(StreamFactory.getInstance(con1.getStreamFactory()));

			Iterator<Connector> it = exit1.subConnectors();
			if (it.hasNext()) {
				Iterator<Connector> it2 = exit2.subConnectors();
				while (it.hasNext()) {
					con1 = (OutputConnector) it.next();
					// Walks both sub connector iterators in step, assuming both exits have the
					// same number of sub connectors in the same order. Only the stream factories
					// are copied, not the streams themselves.
					con2 = (OutputConnector) it2.next();
					con2.setStreamFactory(StreamFactory.getInstance(con1.getStreamFactory()));
				}
			}
		}

		return ret;
	}

	/**
	 * 入口と各出口のリソースを解放する
	 */
	protected void release() {
		getComponentEntrance().release();

		String[] states = getStateArray();
		for (int i = 0; i < states.length; i++) {
			ComponentExit exit = getComponentExit(states[i]);
			// States without an exit are skipped here. The entrance, however, must exist.
			if (exit != null) {
				exit.release();
			}
		}
	}

	/**
	 * 指定されたステートを解放する
	 *
	 * @param state ステート名
	 * @return true:成功、false:失敗
	 */
	protected boolean releaseComponentExit(String state) {
		ComponentExit exit = getComponentExit(state);

		// Returns false when the state has no exit, and nothing is released.
		if (exit != null) {
			exit.release();
			return true;
		}
		return false;
	}

	/**
	 * 所有するFlowクラスの設定
	 *
	 * @param flow Flow クラス
	 */
	public void setOwnerFlow(Flow flow) {
		_ownerFlow = flow;
	}

	/**
	 * 自分のコンポーネント名の設定
	 *
	 * @param name コンポーネント名
	 */
	protected void setName(String name) {
		_name = name;
	}

	/**
	 * このコンポーネントのコンパイラを取得する
	 *
	 * @return 新しいコンパイラ
	 */
	protected ComponentCompiler getCompiler() {
		return new ComponentCompiler(this);
	}

	/**
	 * 処理数を加算する
	 *
	 * @return 処理数
	 */
	public long countUp() {
		return _execCount.increment();
	}

	/**
	 * 実行環境を設定する
	 *
	 * @param context ExecuteContext
	 */
	public void prepare(ExecuteContext context) {
		Property prop;

		int len = _propertyList.size();
		for (int i = 0; i < len; i++) {
			prop = _propertyList.get(i);
			// Properties are initialised in registration order, so the two standard properties are
			// initialised first.
			prop.init(context);
		}
	}

	public long getExecuteCount() {
		return _execCount.longValue();
	}

	/**
	 * Exception情報 の設定
	 * <p>
	 * コンポーネント実行時に、catch された Exceptionのmessageについて設定したい場合に呼び出す。
	 *
	 * @param eStr 設定する文字列
	 */
	public void setExceptionString(String eStr) {
		// Only the string is set. Any exception already stored by setLastException stays in place,
		// so getLastException can return an exception whose message differs from this string.
		_exceptionString.setValue(eStr);
	}

	public void clearExceptionString() {
		_exceptionString.setException(null);
	}

	public String getExceptionString() {
		// Returns null rather than an empty string when no exception text has been set.
		return (_exceptionString.isNull()) ? null : _exceptionString.strValue();
	}

	public void setLastException(FlowException ex) {
		_exceptionString.setException(ex);
	}

	public FlowException getLastException() {
		return _exceptionString.getException();
	}

	private static class CountProperty extends ValueProperty {
		private long _cnt = 0;

		public CountProperty(String name) {
			super(name, Value.TYPE_INTEGER, false, true);
		}

		@Override
		public boolean isNull() {
			// The count is never null, even before the first execution, when it reads 0.
			return false;
		}

		@Override
		public String toString() {
			return Long.toString(_cnt);
		}

		@Override
		public Value getValue() {
			// The current count is written into the shared value on every read, so callers always
			// see the latest count.
			_value.setValue(_cnt);
			return _value;
		}

		public long increment() {
			// Pre-increment, so the first call returns 1.
			return ++_cnt;
		}

		public long longValue() {
			return _cnt;
		}
	}

	/**
	 * ライセンス情報の取得 派生クラスでオーバライドする。
	 *
	 * @return ライセンス情報
	 */
	public String getLicenseStr() {
		return null;
	}

	/**
	 * コンポーネント実行時のライセンス検証
	 * <p>
	 * ライセンス処理を追加する場合は派生クラスでオーバライドする。
	 *
	 * @throws  LicenseException ライセンスの検証でエラーとなった場合
	 */
	public void checkLicense() throws LicenseException {
	}

	public boolean isBreakPoint() {
		return _bBreakPoint;
	}

	void setBreakPoint(boolean value) {
		_bBreakPoint = value;
	}

	protected LogInfo getLogInfo() {
		return _logInfo;
	}

	protected void setLogInfo(LogInfo logInfo) {
		_logInfo = logInfo;
	}

	/**
	 * 直ぐにログを出力する
	 *
	 * @param context ExecuteContext
	 */
	public void writeLog(ExecuteContext context) {
		//ログ情報が存在しない場合は処理しない
		if (_logInfo == null) {
			return;
		}

		_logInfo.writeLog(context);
	}

	private static class ExceptionStringProperty extends StringProperty {
		private FlowException _exception = null;

		public ExceptionStringProperty(String name) {
			super(name, false, true, null);
		}

		public FlowException getException() {
			return _exception;
		}

		public void setException(FlowException value) {
			_exception = value;

			if(value == null) {
				// Clearing the exception also sets the string value to null, which makes
				// getExceptionString return null.
				_value.setNull();
			} else {
				setValue(_exception.getMessage());
			}
		}
	}

	/**
	 * プラグイン呼び出しのコンポーネント用のデフォルト実装を行うための受信クラスを登録する。
	 *
	 * @param clazz プラグイン呼び出し で受信するクラスのクラス情報
	 */
	protected void registerPluginCallReceiverClass(Class<? extends Receiver> clazz) {
		__pluginCallReceiverClass__ = clazz;
	}

	/**
	 * デバッグ実行のプラグイン呼び出し 機能を実装する。
	 * 受信クラスが登録されていない場合は、リクエストパラメータを「名前=値」の形式で一行ずつ並べた文字列を返す。
	 * 登録されている場合は、受信クラスのインスタンスにリクエストを渡す。
	 * <p>
	 * 別の呼び出し方をしたい場合にはオーバライドする
	 *
	 * @param context デバッグ時コンテキスト
	 * @param request リクエストパラメータ
	 * @return レスポンス
	 * @exception FlowException プラグイン呼び出し で必要な処理に対する例外
	 */
	public PluginResponse pluginCall(TestContext context, PluginRequest request) throws FlowException {
		if(__pluginCallReceiverClass__ == null) {
			VariableList list = request.getParams();
			StringBuilder buf = new StringBuilder();
			for(int i = 0 ; i < list.size() ; i++) {
				// Each parameter becomes one line ending in a newline. For example, parameters a=1
				// and b=2 produce "a=1\nb=2\n", and an empty list produces an empty string.
				buf.append(list.getName(i)).append('=').append(list.getValue(i)).append('\n');
			}
			return new PluginResponse(buf.toString());
		} else {
			Receiver receiver;
			try {
				// A new receiver is built on every call through a public constructor that takes a
				// TestContext. Any failure, including a FlowException thrown by receive, is
				// wrapped in a new FlowException.
				receiver = __pluginCallReceiverClass__.getConstructor(TestContext.class).newInstance(context);
				return receiver.receive(request);
			} catch (Exception e) {
				throw new FlowException(e);
			}
		}
	}

	/**
	 * 当該コンポーネントに関わるストリームオブジェクトがあるならそれを返す
	 *
	 * @return ストリームオブジェクト 不要な場合はnull
	 * @throws StreamException 不定
	 */
	public StreamDataObject getIgnoreThroughStream() throws StreamException {
		return null;
	}

	/**
	 * 各プロパティのリセット
	 * <p>
	 * プロパティとしては、{@link ValueProperty#resetMacro()}と{@link CategoryProperty#resetMacro()}のみ対象としている。
	 */
	public void resetMacro() {
		Property p;

		int len = _propertyList.size();
		for(int i = 0; i < len; i++) {
			p = _propertyList.get(i);
			// ValueProperty is tested first. Properties of any other type keep their current
			// state.
			if(p instanceof ValueProperty) {
				((ValueProperty)p).resetMacro();
			} else if(p instanceof CategoryProperty) {
				((CategoryProperty)p).resetMacro();
			}
		}
	}

	/**
	 * コンポーネントライブラリのディレクトリの絶対パスを取得
	 *
	 * @deprecated {@link #getComponentLibPath()} を使用する。
	 * @see #getComponentLibPath()
	 * @return ライブラリパス
	 */
	@Deprecated
	public String getFlowlibPath() {
		return getComponentLibPath();
	}

	/**
	 * コンポーネントライブラリのディレクトリの絶対パスを取得
	 *
	 * @return ライブラリパス
	 */
	public String getComponentLibPath() {
		return PathManager.getComponentLibraryPath();
	}

	/**
	 * Data/ 以下のディレクトリ の絶対パスを取得
	 *
	 * @return ディレクトリパス
	 */
	public String getDataPath() {
		return PathManager.getDataDirPath();
	}

	/**
	 * Data/conf 以下のディレクトリ の絶対パスを取得
	 *
	 * @return ディレクトリパス
	 */
	public String getConfPath() {
		return PathManager.getDataConfPath();
	}

	/**
	 * ライセンスのディレクトリの絶対パスを取得
	 *
	 * @return ディレクトリパス
	 */
	public String getLicensePath() {
		return PathManager.getSystemLicensePath();
	}

	/**
	 * リソースファイルをInputStreamで取得する。<br>
	 * リソース配置ディレクトリを意識せずリソースファイルをInputStreamとして取得できる。
	 *
	 * @param rf リソースファイルID
	 * @return リソースファイルのInputStream
	 * @throws IOException IO例外
	 */
	public InputStream getResourceAsStream(ResourceFile rf) throws IOException {
		try {
			return ResourceManager.getInstance().getResourceStrem(rf);
		} catch (com.pelvonia.asteria.iframework.res.ResourceNotFoundException e) {
			throw new java.io.FileNotFoundException(e.getMessage());
		}
	}

	/**
	 * リソースファイルのFileを取得する。<br>
	 * リソース配置ディレクトリを意識せずリソースファイルをFileとして取得できる。
	 *
	 * @param rf リソースファイルID
	 * @return リソースファイルのFileオブジェクト
	 */
	public File getResourceAsFile(ResourceFile rf) {
		return ResourceManager.getInstance().getDeployFile(rf);
	}
}
