/*
 * Compiles one Flow XML element into a registered Flow object, collecting errors through onError
 * and throwing CompileException once any have been counted. compile runs the phases in order.
 * processFlow parses the Property, Component, Link and Variables children into the shared
 * _componentMap, _compilerMap, _linkMap and _start. DeleteUnlinkedComponent then prunes components
 * nothing links into. compileComponent runs each component's compiler, then CheckInfiniteLoop
 * runs, and finally the survivors are copied into the flow, order and checkpoint checks run, and
 * the flow is added to the project. All of this state builds up inside the instance, so each
 * instance compiles exactly one flow.
 */
package com.pelvonia.asteria.flowengine2.flow;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.checkpoint.CheckPointComponent;
import com.pelvonia.asteria.flowengine2.checkpoint.CheckPointStartComponent;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.compile.CompileHelperException;
import com.pelvonia.asteria.flowengine2.compile.CompilerBase;
import com.pelvonia.asteria.flowengine2.compile.ErrorHandler;
import com.pelvonia.asteria.flowengine2.compile.HelperBase;
import com.pelvonia.asteria.flowengine2.execute.ExecuteException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteOrderChecker;
import com.pelvonia.asteria.flowengine2.execute.OrderCheckHandler;
import com.pelvonia.asteria.flowengine2.log.CategoryName;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.parallel.LoopParallelComponent;
import com.pelvonia.asteria.flowengine2.resource.CompileInfo;
import com.pelvonia.asteria.flowengine2.storage.ComponentManager;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.flowengine2.trigger2.polling.POP3Action;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingTrigger;
import com.pelvonia.asteria.flowlibrary2.component.control.StartComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.SubFlowComponent;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.FormattedStringProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.SubFlowProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.log.ALogger;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.QName;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.log.Level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * {@link ProjectCompiler} から使用されるフローのコンパイラです。<br>
 * {@link com.pelvonia.asteria.flowengine2.compile.CompilerBase} を継承しているため、このクラスは一旦初期化を行うと再利用できません。
 * このクラスを複数回使用する場合はその都度インスタンスを生成してください。
 * <code>compile</code>メソッドは、プロジェクトファイルに定義されているフローをひとつコンパイルし、
 * <code>Flow</code>インスタンスを生成して返します。
 * {@link com.pelvonia.asteria.flowengine2.compile.CompilerBase} からエラーコードのポストによってエラーを管理することができますが、
 * 直ちに処理を中断する場合は <code> CompileException </code> をスローする事で終了することができます。
 * <p>
 * コンポーネント・リンク等の名前を定義する際は、同一スコープ内で一意にしなければなりません。
 * </p>
 */
public class FlowCompiler extends CompilerBase
{
	private static final String FBSTREAM_FORCE_PROPERTY_NAME = "asteria.hcstream.force";
	/**
	 * Read once when the class is initialized, so changing the system property later has no effect
	 * in the same JVM; when true, compileComponent forces file-based streams on every flow,
	 * whatever its start component says.
	 */
	private static final boolean FBSTREAM_FORCE_PROPERTY_VALUE = readFbstreamForceProperty();
	/**
	 * An unset property gives false; otherwise Boolean.parseBoolean yields true only for "true" in
	 * any letter case, so an empty or misspelled value also gives false.
	 */
	private static boolean readFbstreamForceProperty() {
		String value = System.getProperty(FBSTREAM_FORCE_PROPERTY_NAME);
		if (value != null) {
			return Boolean.parseBoolean(value);
		}
		return false;
	}

	///////////////////////////////////////////////////////////////////////////
	// 静的メンバ
	///////////////////////////////////////////////////////////////////////////

	private static final String _V_CLOSE_SESSION = "CloseSession";
	/**
	 * Flow Property names matched in processProperty, beside the other names written there as
	 * literals.
	 */
	private static final String _V_HTTP_EXECUTE = "HttpExecute";

	///////////////////////////////////////////////////////////////////////////
	// メンバフィールド↓↓↓↓
	///////////////////////////////////////////////////////////////////////////

	/** フローを登録するプロジェクト */
	private Project _project = null;
	/** コンパイルして作成中のフロー */
	private Flow _flow = null;

	/** (Component名, Component) のMap */
	private HashMap<String,Component> _componentMap = new HashMap<String,Component>();
	/**
	 * Compiler for each component, keyed by the same name as _componentMap; both maps are filled
	 * together in processComponent, so compileComponent can reuse the compiler that already ran
	 * preCompile.
	 */
	private HashMap<String,ComponentCompiler> _compilerMap = new HashMap<String,ComponentCompiler>();
	/** (Link名, ComponentLink) のMap */
	private HashMap<String,ComponentLink> _linkMap = new HashMap<String,ComponentLink>();
	/** 実行順序チェックに渡すハンドラ */
	private OrderCheckHandler _orderCheckHandler = null;

	/**
	 * Receives the registrations of sub-flows, loop-parallel components and sub-flow properties
	 * made while this flow compiles.
	 */
	private ProjectCompiler _owner = null;

	/**
	 * Log name taken from the LogName property, unless that property is "$inherit$"; handed to
	 * ProjectCompiler.setupLog at the end of processFlow together with _bOutputDefault.
	 */
	private String _logname = null;
	/**
	 * Set from the OutputDefault property; null or any text other than "true" (in any case) leaves
	 * it false.
	 */
	private boolean _bOutputDefault = false;
	/**
	 * The single start component, set in processComponent; a second one is rejected. processField
	 * and compile read it to publish variables, and checkPointCheck and compileComponent read it
	 * for settings.
	 */
	private Component _start = null;

	///////////////////////////////////////////////////////////////////////////
	// メイン処理↓↓↓↓
	///////////////////////////////////////////////////////////////////////////

	public FlowCompiler(ProjectCompiler owner, Project project)
	{
		// Compile messages go through a logger that takes its message texts from CompileInfo; the
		// log.debug codes below refer to those texts.
		super.log = new Logger("com.pelvonia.asteria.flow.FlowCompiler", CompileInfo.getInstance());
		_owner = owner;
		_project = project;
	}

	/**
	 * {@link com.pelvonia.asteria.flowengine2.compile.HelperBase}から ErrorHandler に情報を伝えるためのメソッドです。
	 */
	@Override
	public String getProjectName()
	{
		// Returns null when no project was supplied, so error reports may carry a null project
		// name.
		return(_project == null ? null : _project.getName());
	}
	/**
	 * {@link com.pelvonia.asteria.flowengine2.compile.HelperBase}から ErrorHandler に情報を伝えるためのメソッドです。
	 */
	@Override
	public String getFlowName()
	{
		// Gives "unknown" until processFlow has created the flow, so errors posted before that
		// point still carry a flow name.
		return(_flow == null ? "unknown" : _flow.getName());
	}

	/**
	 * 実行順序チェックで使用する<code>OrderCheckHandler</code>を設定します。
	 */
	public void setOrderCheckHandler(OrderCheckHandler value)
	{
		// Passed on to the ExecuteOrderChecker in compile; it may stay null.
		_orderCheckHandler = value;
	}
	/**
	 * 実行順序チェックで使用する<code>OrderCheckHandler</code>を返します。
	 */
	public OrderCheckHandler getOrderCheckHandler()
	{
		return(_orderCheckHandler);
	}

	/**
	 * コンパイルの完了をErrorHandlerに通達します。
	 */
	private void complete(boolean bOK)
	{
		// The handler may be absent, and then completion is not reported to anyone.
		ErrorHandler handler = getErrorHandler();
		if (handler != null) {
			handler.completeCompile(getProjectName(), getFlowName(), bOK);
		}
	}

	/**
	 * 所定のフローを構築、コンパイルします。コンパイルが成功した場合は {@link Flow#setCompiled(boolean)}
	 * に true を指定して呼び出し、内部で使用している{@link Project}インスタンスに対しても自身を登録しています。
	 * @param el	<code>Flow</code>エレメント（Flowタグでの要素）
	 * @return コンパイル済みフロー
	 * @throws CompileException コンパイル関連のエラーが発生した場合、エラーの種類に応じてスローされます
	 */
	public Flow compile(Element el) throws CompileException
	{
		// A root that is not a Flow element fails at once, before any Flow exists, so the catch
		// block below registers nothing and sends no completion.
		if (!isFlowNode(el, "Flow")) {
			throw new CompileException(2022, new QName(el));
		}
		String name = el.getAttribute("name");

		// Start time for the elapsed-milliseconds debug message written in the finally block.
		long t = System.currentTimeMillis();
		if (log.isDebugEnabled()) {
			log.debug(21, name);
		}
		try {
			// (1) Flow内の情報を読み込み、Flow,Component,Linkのインスタンスを生成
			processFlow(el);
			// (2) Linkのつながりを解析し、無駄なComponent、Linkを排除
			int err = 0;
			// The helper posts its errors to this compiler and returns its own count, which is
			// added to err; an absence of end components is only posted here, so compilation goes
			// on and further errors are still collected.
			DeleteUnlinkedComponent duc = new DeleteUnlinkedComponent(this);
			err += duc.execute();
			if (duc.getEndCount() == 0) {
				onError(2031, name);
			}
			// (3) 個々のComponentを、それぞれのCompilerを使い展開
			err += compileComponent(el);

			// The infinite-loop check runs only while both the posted errors and the helper counts
			// are zero; if anything has already failed, it is skipped.
			if (getErrorCount() + err == 0) {
				err += new CheckInfiniteLoop(this).execute();
			}

			// Errors posted directly through onError (getErrorCount) and counts returned by the
			// helpers are summed; any nonzero total stops the compile with 2008.
			if (getErrorCount() + err > 0) {
				throw new CompileException(2008, _flow == null ? "Flow" : _flow.getName());
			}

			// (7) 最後に、情報の整理
			Iterator<Component> itComp = _componentMap.values().iterator();
			while(itComp.hasNext()) {
				Component c = itComp.next();
				_flow.addComponent(c);
			}
			Iterator<ComponentLink> itCompLink = _linkMap.values().iterator();
			while(itCompLink.hasNext()) {
				_flow.addLink(itCompLink.next());
			}
			// スタートコンポーネント定義の公開型ローカル変数をフローの公開型ローカル変数にする
			if(_start != null) {
				// The cast relies on the component reporting isStartComponent being a
				// StartComponent.
				StartComponent sc = (StartComponent)_start;				
				Iterator<String> itString = sc.getDefinedArgument().keySet().iterator();
				while (itString.hasNext()) {
					String varName = itString.next();
					_flow.setVariablePublic(varName);
				}
			}
			// (8) 最終チェックとして複製したフローで実行順序をチェックする
			Flow test = _flow.cloneFlow();
			ExecuteOrderChecker checker = new ExecuteOrderChecker(test);
			checker.setOrderCheckHandler(getOrderCheckHandler());
			try {
				// A zero result from check is treated as a failed order check and reported as
				// 2045.
				if (checker.check() == 0) {
					throw new CompileException(2045, _flow.getName());
				}
			}
			catch(CompileException e) {
				// The exception is posted so the handler sees it, then rethrown to the outer
				// catch, which registers the failed flow.
				onError(e);
				throw e;
			}
			catch(ExecuteException e) {
				// An ExecuteException from the checker is posted, then converted to
				// CompileException 2045 so callers only deal with compile failures.
				onError(e);
				throw new CompileException(2045, _flow.getName());
			}
			//CheckPointチェック
			checkPointCheck();
			// (9) フローに「問題なし」とマークして完了
			_flow.setCompiled(true);
			// このフローをプロジェクトに登録
			_project.addFlow(_flow);
			// エラーハンドラに完了を通達（成功）
			complete(true);
			return _flow;
		}
		catch(CompileException e) {
			// After processFlow has created the flow, even a failed flow is added to the project
			// and completion is reported as failed. Failures before that point (a bad root
			// element, an empty name or a duplicate name) leave the project unchanged.
			if (_flow != null) {
				_project.addFlow(_flow);
				// エラーハンドラに完了を通達（失敗）
				complete(false);
			}
			// Rethrown unchanged after registration so the caller sees the original error code.
			throw e;
		}
		finally {
			// Logged whether compile succeeds or fails.
			if (log.isDebugEnabled()) {
				log.debug(22, name, Long.toString(System.currentTimeMillis() - t));
			}
		}
	}

	/**
	 * Flow内の属性が書かれている箇所を読み、Flowインスタンスを生成します。
	 * Flow直下のProperty、Component、Link、Variablesの各要素を解析します。
	 */
	private void processFlow(Element el) throws CompileException
	{
		// Records the element being processed; the other process methods begin the same way.
		logElement(el);
		// フローの開始
		String name = el.getAttribute("name");	// 必須
		// An empty name is both posted and thrown, because without a name no Flow can be created
		// and no later phase could run.
		if (name.length() == 0) {
			onError(2011, new QName(el), "name");	// nameが空はNG
			throw new CompileException(2011, new QName(el), "name");
		}
		// A flow name already in the project is fatal; this check runs before compile can register
		// a failed flow, so the existing flow is not touched.
		if (_project.exists(name)) {
			onError(2015, _project.getName(), name);
			throw new CompileException(2015, _project.getName(), name);
		}
		_flow = new Flow(name);
		_flow.setOwnerProject(_project);
		// idが空の場合はnameをidとして使用する
		String id = el.getAttribute("id");
		// With no id attribute the name is used, for example name="Main" gives id "Main".
		if (id.length() == 0) { id = name; }
		_flow.setId(id);

		// 下位の解析
		for (Node node=el.getFirstChild(); node!=null; node=node.getNextSibling()) {
			if (node.getNodeType() == Element.ELEMENT_NODE) {
				Element child = (Element)node;
				if (isFlowNode(child, "Property")) {
					processProperty(child);
				}
				else if (isFlowNode(child, "Component")) {
					processComponent(child);
				}
				else if (isFlowNode(child, "Link")) {
					processLink(child);
				}
				else if (isFlowNode(child, "Variables")) {
					processVariables(child);
				}
				else if (!isIgnoreNode(child)) {
					onWarning(1001, 0, new QName(child));	// unknownなNodeは無視
				}
			}
		}

        // ログの設定を行う
        ProjectCompiler.setupLog(CategoryName.getFlowCategoryName(_flow), _logname, _bOutputDefault, true);
	}

	/* CheckPoint用の解析 */
	private void checkPointCheck() throws CompileException
	{
		// These checks apply only when the start component is a CheckPointStartComponent; any
		// other flow passes without a check.
		if (_start instanceof CheckPointStartComponent) {
			CheckPointStartComponent cpstart = (CheckPointStartComponent)_start;
			try {
				// With checkpoints disabled, the first non-start CheckPointComponent found in the
				// flow's checkpoint map is both posted and thrown as 2603.
				if(!cpstart.isEnableCheckPoint()) {
					// 設定無効の場合にCheckPointComponentが存在すればエラーとする
					HashMap<String, Component> components = _flow.getCheckPointComponentMap();
					if(components.size() > 0) {
						Iterator<Component> ite = components.values().iterator();
						while(ite.hasNext()) {
							Component c = ite.next();
							if(!c.isStartComponent() && c instanceof CheckPointComponent) {
								onError(2603, c.getName());
								throw new CompileException(2603, c.getName());
							}
						}
					}
				}
				else {
					// With checkpoints enabled on the flow but the engine's checkpoint manager not
					// using them, the flow is rejected with 2608.
					if(!FlowEngine.getCheckPointManager().useCheckPoint()) {
						onError(2608);
						throw new CompileException(2608);
					}
					else {
						//設定有効の場合は、Statusが重複していないか確認する
						HashMap<String, String> statusMap = new HashMap<String, String>();
						// Maps each status to the component that claimed it, starting from the
						// start component's own status, so a component that repeats the start
						// status also collides. Example: start "A", X "B", Y "A" gives 2607 naming
						// the start and Y.
						statusMap.put(cpstart.getStatus(), _start.getName());
						Iterator<String> ite = _componentMap.keySet().iterator();
						while(ite.hasNext()) {
							String componentName = ite.next();
							Component c = _componentMap.get(componentName);
							if(!c.isStartComponent() && c instanceof CheckPointComponent) {
								String status = ((CheckPointComponent)c).getStatus();
								if(statusMap.containsKey(status)) {
									onError(2607, statusMap.get(status), c.getName());
									throw new CompileException(2607, statusMap.get(status), c.getName());
								}
								else {
									statusMap.put(status, c.getName());
								}
							}
						}
				
						//CheckPoint有効の場合は、Pop3の起動フローとして存在していないか確認する。
						TriggerObject checkObject = new TriggerObject(_project.getProjectId(), _flow.getName());
						// A checkpoint-enabled flow may not be the main, attachment or exception
						// flow of any "pop" trigger; the target is matched by TriggerObject
						// equality built from the project id and the flow name, and a match throws
						// 2602.
						Trigger[] pop3s = FlowEngine.getTriggerManager().getTriggers("pop");
						for(Trigger pop3 : pop3s) {
							// The casts rely on every trigger in the "pop" group being a
							// PollingTrigger whose action is a POP3Action.
							POP3Action pop3action = (POP3Action)((PollingTrigger)pop3).getPollingAction();
							if((pop3action.getMainFlow()!=null && pop3action.getMainFlow().equals(checkObject))
							|| (pop3action.getAttachmentFlow()!=null && pop3action.getAttachmentFlow().equals(checkObject))
							|| (pop3action.getExceptionFlow()!=null && pop3action.getExceptionFlow().equals(checkObject))) {
								onError(2602);
								throw new CompileException(2602);
							}
						}
					}
				}
			}
			catch(LicenseException le) {
				// A LicenseException raised anywhere in these checks becomes CompileException 9003
				// without going through onError.
				throw new CompileException(9003);
			}
		}
	}

	/**
	 * Flow直下の「Property」エレメントを解析し、プロパティをFlowインスタンスに設定します。
	 */
	private void processProperty(Element el)
	{
		logElement(el);
		String name = el.getAttribute("name");	// 必須
		// Unlike processFlow, this error is only posted; the property is skipped and parsing
		// continues, and compile fails later on the error count.
		if (name.length() == 0) {
			onError(2011, new QName(el), "name");	// nameが空はNG
			return;
		}
		// A Property named "Variables" holds Variable elements, which the inherited
		// processVariable adds to the flow's variable list.
		if (name.equals("Variables")) {
			//process variables in there
			for (Node node=el.getFirstChild(); node!=null; node=node.getNextSibling()) {
				if (node.getNodeType() == Element.ELEMENT_NODE) {
					Element child = (Element)node;
					if (isFlowNode(child, "Variable")) {
						processVariable(child, _flow.getVariables(), _flow.getName());
					}
					else if (!isIgnoreNode(child)) {
						onWarning(1001, 0, new QName(child));	// unknownなNodeは無視
					}
				}
			}
		}
		else if (name.equals("DebugLog")) {
			// Text that the formatted-string property rejects only gives warning 1006, and the
			// flow keeps no DebugLog setting.
			String v = DOMUtil.getChildText(el);
			if (v != null) {
				FormattedStringProperty debugLogProp = new FormattedStringProperty("DebugLog");
				try {
					debugLogProp.setString(v);
					_flow.setDebugLog(debugLogProp);
				}
				catch(PropertyException e) {
					onWarning(1006, 0, name, v);
				}
			}
		}
		else if (name.equals("TraceTemplate")) {
			// The trace settings store the element text as is, which may be null when the element
			// has no text.
			_flow.setTraceTemplate(DOMUtil.getChildText(el));
		}
		else if (name.equals("TraceEnvelopeTemplate")) {
			_flow.setTraceEnvelopeTemplate(DOMUtil.getChildText(el));
		}
		else if (name.equals("TraceTemplateEncoding")) {
			_flow.setTraceTemplateEncoding(DOMUtil.getChildText(el));
		}
		else if (name.equals("Timeout")) {
			String v = DOMUtil.getChildText(el);
			if (v != null) {
				try {
					// The timeout is given in seconds and stored in milliseconds, so "30" becomes
					// 30000; text that is not a number gives warning 1006 and leaves the timeout
					// unset.
					long t = Long.parseLong(v);
					_flow.setTimeout(t*1000);
				}
				catch(NumberFormatException e) {
					onWarning(1006, 0, name, v);
				}
			}
		}
		else if (name.equals("Exception")) {
			String str = DOMUtil.getChildText(el);
			if(str != null) {
				// Besides being set on the flow, the Exception property is registered with the
				// owner's sub-flow info under the flow name, with no component name.
				ExceptionProperty prop = new ExceptionProperty("Exception");
				prop.setValue(str);
				_flow.setExceptionProperty(prop);
				_owner.getSubFlowInfo().addSubFlowProperty(_flow.getName(), null, prop);
			}
		}
		else if (name.equals("LogLevel")) {
			// LogLevelはLogNameの解析時に参照する
		}
		else if (name.equals("LogName")) {
			String str = DOMUtil.getChildText(el);
			// The log name is stored only when the text is non-empty, but the branching below runs
			// either way.
			if(!StringUtil.isEmpty(str)) {
				_flow.setLogName(str);
			}
			//ログレベルの継承（子フローか親フローか）の確認
			Level logLevel = null;					
			// "$inherit$" marks the flow as inheriting its log settings; logLevel stays null and
			// _logname is left unchanged.
			if("$inherit$".equals(str)) {
				// ログ設定を継承する
				_flow.setInheritLogSetting(true);
			}
			else {
				// The LogLevel value is found by scanning this element's siblings, and only the
				// first LogLevel Property counts. "default" takes the root logger's level, while
				// other text goes to Level.toLevel with INFO as the default argument. Without such
				// a sibling, or with no text in it, logLevel stays null.
				_logname = str;
				Node p = el.getParentNode();
				// 同階層のlogLevelからログレベルを取得する
				for (Node node=p.getFirstChild(); node!=null; node=node.getNextSibling()) {
					if (node.getNodeType() == Element.ELEMENT_NODE) {
						Element child = (Element) node;
						if (isFlowNode(child, "Property") && "LogLevel".equals(child.getAttribute("name"))) {					
							String levelStr = DOMUtil.getChildText(child);
							if(levelStr != null) {
								if (!levelStr.equals("default")) {
									logLevel = Level.toLevel(levelStr, Level.INFO);
								}
								else {
									// ルートロガーのレベルを使用する
									com.pelvonia.log.Logger syslog =ALogger.getRootLogger();
									logLevel = syslog.getLevel();
								}
							}					
							break;
						}
					
					}
				}
			}
			String cat = CategoryName.getFlowCategoryName(_flow);
			com.pelvonia.log.Logger log = com.pelvonia.log.Logger.getLogger(cat, ALogger.getFactory());
			// The level, possibly null, is set on the logger of the flow's category, which is the
			// same category later passed to setupLog.
			log.setLevel(logLevel);
		}
		else if (name.equals("OutputDefault")) {
			// Boolean.valueOf gives true only for "true" in any case, so missing text gives false.
			_bOutputDefault = Boolean.valueOf(DOMUtil.getChildText(el)).booleanValue();
		}
		else if (name.equals(_V_CLOSE_SESSION)) {
			String v = DOMUtil.getChildText(el);
			if (v != null) {
				Boolean b = Boolean.valueOf(v);
				// "CloseByEnd" also counts as true; any other text except "true" gives false.
				if(v.equals("CloseByEnd")) {
					b = Boolean.TRUE;
				}
				_flow.setCloseSession(b);
			}
		}
		else if (name.equals(_V_HTTP_EXECUTE)) {
			String v = DOMUtil.getChildText(el);
			if (v != null) {
				// Parsed the same way as CloseSession, without the extra keyword.
				_flow.setHttpExecute(Boolean.valueOf(v));
			}
		}
		else if (name.equals("AllowInvoke")) {
			String v = DOMUtil.getChildText(el);
			if (v != null) {
				// The raw text is stored, and any interpretation is left to the Flow.
				_flow.setAllowInvoke(v);
			}
		}
		else {
			// An unknown property name is only warned about, naming the flow.
			onWarning(1003, 1, _flow.getName(), name);	// unknownなPropertyは無視
		}
	}
	/**
	 * Flow直下の「Variables」エレメントを解析し、変数をFlowインスタンスに追加します。
	 */
	private void processVariables(Element el)
	{
		logElement(el);
		for (Node node=el.getFirstChild(); node!=null; node=node.getNextSibling()) {
			if (node.getNodeType() == Element.ELEMENT_NODE) {
				Element child = (Element)node;
				if (isFlowNode(child, "Field")) {
					processField(child);
				}
				else if (!isIgnoreNode(child)) {
					onWarning(1001, 0, new QName(child));	// unknownなNodeは無視
				}
			}
		}
	}
	/**
	 * <Variables>配下の<Field>要素を解析し、変数を生成します。
	 */
	private void processField(Element el)
	{
		logElement(el);
		// Field variables go into the flow's own variable list, and the flow name is used as the
		// target in messages.
		VariableList varList = _flow.getVariables();
		String target = _flow.getName();

		String name = el.getAttribute("name");
		String type = el.getAttribute("type");
		String def = el.getAttribute("default");
		if (name.length() == 0) {
			onError(2011, new QName(el), "name");	// nameが空の定義はNG
			return;
		}
		if (type.length() == 0) {
			onError(2011, new QName(el), "type");	// typeがない定義はNG
			return;
		}
		Value.Type vt = Value.strToType(type);
		if (vt == null) {
			onError(2012, target, name, type);	// 不明なType
			return;
		}
		// An empty default or the literal "(null)" both mean the variable starts as null.
		if (def.length() == 0 || def.equals("(null)")) {
			def = null;	// nullの定義は許可
		}
		try {
			Value v = new Value(vt, def);
			// A non-null result from putValue is treated as a duplicate variable name and only
			// gives warning 1002.
			if (varList.putValue(name, v) != null) {
				onWarning(1002, 1, target, name);
			}
			// Variables are public unless the access attribute is present and equal to "private";
			// a missing attribute leaves them public.
			boolean bPublic = true;
			if(el.getAttributeNode("access") != null) {
				bPublic = !((el.getAttribute("access")).equals("private"));
			}
			// Public variables are copied into the start component's defined arguments, and
			// compile later publishes those on the flow. Nothing is copied when no start component
			// has been parsed yet.
			if(bPublic && _start != null) {
				StartComponent sc = (StartComponent)_start;
				sc.getDefinedArgument().putValue(name, new Value(v));
			}
		}
		catch(ValueConvertException e) {
			// Raised when the default text cannot be converted to the declared type; the message
			// names it as flow.variable.
			onError(2014, target + "." + name, def);
		}
	}

	/**
	 * Flow直下の「Component」エレメントを解析し、<code>Component</code>を作成・追加します。
	 */
	private void processComponent(Element el)
	{
		logElement(el);
		// parts selects the component type and name identifies it; both are required, and a
		// missing one skips the element.
		String parts = el.getAttribute("parts");	// 必須
		String name = el.getAttribute("name");	// 必須
		if (parts.length() == 0) {
			onError(2011, new QName(el), "parts");
			return;
		}
		if (name.length() == 0) {
			onError(2011, new QName(el), "name");
			return;
		}
		// Component names must be unique within the flow; the first definition is kept.
		if (_componentMap.get(name) != null) {
			onError(2015, _flow.getName(), name);
			return;
		}
		ComponentManager list = FlowEngine.getComponentManager();
		// A parts value the engine's component manager does not know gives 2016 and no component.
		Component component = list.getComponentInstance(parts);
		if (component == null) {
			onError(2016, name, parts);
			return;
		}
		component.setName(name);
		component.setOwnerFlow(_flow);
		// Only one start component is allowed; a second one is reported together with the first
		// and is not registered at all.
		if (component.isStartComponent()) {
			if (_start != null) {
				onError(2024, _start.getName(), name);
				return;
			}
			_start = component;
		}
		// compilerを通してComponentのExitまで作成しておく
		ComponentCompiler compiler = component.getCompiler();
		compiler.setProject(_project);
		compiler.setFlow(_flow);
		compiler.setErrorHandler(getErrorHandler());
		compiler.preCompile(el);
		// ここまでエラーがなければListにComponent登録
		_componentMap.put(name, component);
		// The compiler is kept so that compileComponent reuses this same instance.
		_compilerMap.put(name, compiler);
	}

	/**
	 * Flow直下の「Link」エレメントを解析し、<code>ComponentLink</code>を作成・追加します。
	 */
	private void processLink(Element el)
	{
		logElement(el);
		// The name is required and must be unique among links; otherwise the link is skipped with
		// an error.
		String name = el.getAttribute("name");	// 必須
		if (name.length() == 0) {
			onError(2011, new QName(el), "name");
			return;
		}
		if (_linkMap.get(name) != null) {
			onError(2015, _flow.getName(), name);
			return;
		}
		// Input and Output children fill the link's two ends; each end may be given only once.
		ComponentLink link = new ComponentLink(name);
		// 下位の解析、そのConnectorにLinkのリストを追加する
		for (Node node=el.getFirstChild(); node!=null; node=node.getNextSibling()) {
			if (node.getNodeType() == Element.ELEMENT_NODE) {
				Element child = (Element)node;
				if (isFlowNode(child, "Input")) {
					processInput(child, link);
				}
				else if (isFlowNode(child, "Output")) {
					processOutput(child, link);
				}
				else if (!isIgnoreNode(child)) {
					onWarning(1001, 0, new QName(child));	// unknownなNodeは無視
				}
			}
		}
		// Both ends are required, because a link that has only one of them cannot be executed.
		if (link.getEntryConnector() == null
		|| link.getExitConnector() == null) {
			// そもそも接続情報がない箇所はlinkListに登録しない
			onError(2017, name);
			link.release();	// 無駄にLinkオブジェクトが増えないようにする
			return;
		}
		// Acceptの一貫性があるか
		int inAccept = link.getEntryConnector().getAcceptType();
		int outAccept = link.getExitConnector().getAcceptType();
		if ((inAccept & outAccept) == 0) {
			onError(2023, link.getName(), StreamType.toString(inAccept), StreamType.toString(outAccept));
			link.release();	// 無駄にLinkオブジェクトが増えないようにする
			return;
		}
		// 単一コンポーネント内でLoopさせていないかどうか
		Component inCompo = link.getEntryConnector().getOwnerConnectorSet().getOwnerComponent();
		Component outCompo = link.getExitConnector().getOwnerConnectorSet().getOwnerComponent();
		if (inCompo == outCompo) {
			onError(2043, name);
			link.release();	// 無駄にLinkオブジェクトが増えないようにする
			return;
		}
		//複数のLinkで同じ始点、終点ならエラーとする
		Iterator<ComponentLink> it = _linkMap.values().iterator();
		while(it.hasNext()) {
			ComponentLink link2 = it.next();
			if(link.getEntryConnector() == link2.getEntryConnector()
					&& link.getExitConnector() == link2.getExitConnector()) {
				onError(2042, name);
				link.release();	// 無駄にLinkオブジェクトが増えないようにする
				return;
			}
		}		
		// ここまでエラーがなければListにLink登録
		_linkMap.put(name, link);
	}
	/**
	 * processLinkのInput要素を解析し、LinkのEntryConnectorを設定します。
	 * また、逆にLinkをConnectorに追加します。
	 */
	private void processInput(Element el, ComponentLink link)
	{
		logElement(el);
		// A second Input element for the same link gives 2018 and is ignored.
		if (link.getEntryConnector() != null) {
			onError(2018, link.getName(), new QName(el));
			return;
		}
		String name = el.getAttribute("name");
		String state = el.getAttribute("state");
		String connector = el.getAttribute("connector");
		if (name.length() == 0) {
			onError(2011, new QName(el), "name");
			return;
		}
		// The source component must already be in _componentMap, which depends on the document
		// order noted in processFlow.
		Component component = _componentMap.get(name);
		if (component == null) {
			onError(2019, link.getName(), name);
			return;
		}
		if (state.length() == 0) {
			// Without a state attribute the "default" exit is used.
			state = "default";	// 省略時に"default"
		}
		ComponentExit exit = component.getComponentExit(state);
		if (exit == null) {
			onError(2020, component.getName(), state);
			return;
		}
		OutputConnector out = null;
		// Without a connector attribute the exit's default connector is used; otherwise the named
		// sub connector.
		if (connector.length() == 0) {
			out = exit.getDefaultConnector();
		}
		else {
			out = exit.getSubConnector(connector);
		}
		if (out == null) {
			onError(2021, component.getName(), connector);
			return;
		}
		// The link is recorded on both sides: the connector lists the link, and the link knows its
		// entry.
		out.addLink(link);
		link.setEntryConnector(out);	// 入口情報
	}

	/**
	 * processLinkのOutput要素を解析し、LinkのExitConnectorを設定します。
	 * また、逆にLinkをConnectorに追加します。
	 */
	private void processOutput(Element el, ComponentLink link)
	{
		logElement(el);
		// Mirrors processInput for the target side: a second Output gives 2018, and the target
		// component must already be registered.
		if (link.getExitConnector() != null) {
			onError(2018, link.getName(), new QName(el));
			return;
		}
		String name = el.getAttribute("name");
		String connector = el.getAttribute("connector");
		if (name.length() == 0) {
			onError(2011, new QName(el), "name");
			return;
		}
		Component component = _componentMap.get(name);
		if (component == null) {
			onError(2019, link.getName(), name);
			return;
		}
		// Targets resolve through the component's single entrance, with the default connector
		// unless one is named.
		ComponentEntrance entrance = component.getComponentEntrance();
		InputConnector in = null;
		if (connector.length() == 0) {
			in = entrance.getDefaultConnector();
		}
		else {
			in = entrance.getSubConnector(connector);
		}
		if (in == null) {
			onError(2021, component.getName(), connector);
			return;
		}
		// If the input connector refuses the link, the exit is cleared, so processLink then
		// reports 2017 and releases the link; the refusal's own code is also posted, with the
		// component name.
		try {
			in.addLink(link);
			link.setExitConnector(in);	// 出口情報

		}
		catch(CompileException e) {
			link.setExitConnector(null);
			onError(e.getCode(), component.getName());
		}
	}

	/**
	 * すべての<code>Component</code>をそれぞれのCompilerでコンパイルし、エラー数を返します。
	 */
	private int compileComponent(Element el)
	{
		// Compilers of ordinary components, post-compiled in document order after the loop below;
		// helper components go to ccList instead.
		List<ComponentCompiler> list = new ArrayList<ComponentCompiler>(_componentMap.size());
		int ret = 0;

		List<ComponentCompiler> ccList = null;

		// Walks the Flow children again in document order; Component elements that were rejected
		// or pruned are not in _componentMap and are skipped.
		Node node = el.getFirstChild();
		HashMap<LoopParallelComponent, ComponentCompiler> loopParallelComponentCheckMap = new HashMap<LoopParallelComponent, ComponentCompiler>();
		for (; node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && isFlowNode(node, "Component")) {
				Element child = (Element)node;
				String name = child.getAttribute("name");

				Component component = _componentMap.get(name);
				if (component != null) {
					ComponentCompiler compiler = _compilerMap.get(name);
					try {
						// LoopEndComponent does its extra compile against the maps at once; helper
						// components are deferred; loop-parallel components are kept for a later
						// pass and also post-compiled with the rest.
						compiler.compile(child);
						if (component instanceof LoopEndComponent) {
							ret += ((LoopEndComponent)component).compile(compiler, _componentMap, _linkMap);
						}
						else if (component instanceof CompileHelperComponent) {
							if (ccList == null) {
								ccList = new ArrayList<ComponentCompiler>();
							}
							ccList.add(compiler);
						}
						else {
							if (component.isLoopParallelComponent()) {
								// Loop並列コンポーネントは後でまとめてコンパイルするため保持しておく
								loopParallelComponentCheckMap.put((LoopParallelComponent)component, compiler);
							}
							list.add(compiler);
						}
					}
					catch(CompileException e) {
						// Both the cause and 2007 naming the component are posted, and the loop
						// goes on, so one failing component does not hide errors in the others.
						// The failing component joins no list.
						onError(e);
						onError(2007, component.getName());
					}
					// 非推奨コンポーネントのチェック
					String deprecated = FlowEngine.getComponentManager().getDeprecated(component.getComponentName());
					if(!StringUtil.isEmpty(deprecated)) {
						if(FlowEngine.getComponentManager().existDeprecatedReplacement(component.getComponentName())) {
							onWarning(1103, 0, component.getComponentName(), deprecated, component.getName());
						}
						else {
							onWarning(1106, 0, component.getName());
						}
					}
					// スタートコンポーネントの設定プロパティからファイルベースストリームの利用を判断
					if(component == _start) {
						if (FBSTREAM_FORCE_PROPERTY_VALUE) {
							_flow.setUseFileBasedStreams(true);
						}
						else {
							_flow.setUseFileBasedStreams(((StartComponent)_start).useFileBasedStreams());
						}
					}
				}
			}
		}

		// Loop並列コンポーネントのコンパイル
		for (Map.Entry<LoopParallelComponent, ComponentCompiler> entry : loopParallelComponentCheckMap.entrySet()) {
			// Loop-parallel components compile only after every component has compiled, so they
			// see complete maps; HashMap iteration gives no fixed order among them.
			ret += entry.getKey().compile(entry.getValue(), _componentMap, _linkMap);
		}

		//Helper
		if (ccList != null) {
			for (int i = 0; i < ccList.size(); i++) {
				ComponentCompiler compiler = ccList.get(i);
				compiler.postCompile(_componentMap);
				ret += compiler.getErrorCount();
				CompileHelperComponent c = (CompileHelperComponent)compiler.getComponent();
				try {
					c.setup(_flow);
				}
				catch(CompileHelperException e) {
					onError(e);
				}
				_componentMap.remove(compiler.getComponent().getName());
			}
		}

		// The ordinary compilers are post-compiled against the map that now excludes helpers, and
		// each compiler's error count is added to the result.
		for (int i = 0; i < list.size(); i++) {
			ComponentCompiler compiler = list.get(i);
			compiler.postCompile(_componentMap);
			ret += compiler.getErrorCount();

			// サブフローコンポーネントの登録
			Component c = compiler.getComponent();
			// Sub-flow components are registered with the owner ProjectCompiler.
			if (c instanceof SubFlowComponent) {
				_owner.getSubFlowInfo().addSubFlowComponent((SubFlowComponent)c);
			}
			// Loop並列コンポーネントの登録
			if (c.isLoopParallelComponent()) {
				// Loop-parallel components, and their SubFlowProperty values that have no macro,
				// are registered with the owner under the component's full name.
				_owner.addLoopParallelComponent((LoopParallelComponent)c);
				// Loop並列コンポーネントのサブフロープロパティ
				for (int j=0; j<c.getPropertyCount(); j++) {
					Property prop = c.getProperty(j);
					if (prop instanceof SubFlowProperty && ((SubFlowProperty)prop).getMacro() == null) {
						_owner.addParallelComponentProperty(c.getFullName(), (SubFlowProperty)prop);
					}
				}
			}
			// SubFlowPropertyも宣言しておく
			for (int j=0; j<c.getPropertyCount(); j++) {
				Property prop = c.getProperty(j);
				if (prop instanceof SubFlowProperty && ((SubFlowProperty)prop).getMacro() == null) {
					_owner.getSubFlowInfo().addSubFlowProperty(_flow.getName(), c.getName(), (SubFlowProperty)prop);
				}
			}
		}

		for (int i = 0; i < list.size(); i++) {
			ComponentCompiler compiler = list.get(i);
			// Required-property checks run last, after every postCompile pass.
			compiler.checkRequiredProperty();
		}

		// Only the counts from the helper passes are returned; errors posted directly through
		// onError are counted separately by compile.
		return(ret);
	}

	///////////////////////////////////////////////////////////////////////////
	// 内部クラス↓↓↓↓
	///////////////////////////////////////////////////////////////////////////

	/**
	 * 入力リンクを持たないコンポーネントを繰り返し消去し、不要になったリンクを削除します。
	 */
	private class DeleteUnlinkedComponent extends HelperBase
	{
		/**
		 * Counts the end components that survive pruning; compile treats zero as error 2031.
		 */
		private int _endCnt = 0;
		public DeleteUnlinkedComponent(FlowCompiler owner)
		{
			super(owner);
		}
		public int getEndCount()
		{
			return(_endCnt);
		}
		public int execute()
		{
			// Sizes before pruning, used only to log how many components and links were removed.
			int compoCnt = _componentMap.size();
			int linkCnt = _linkMap.size();
			long t = System.currentTimeMillis();
			if (log.isDebugEnabled()) {
				log.debug(23, Integer.toString(compoCnt),Integer.toString(linkCnt));
			}
			// 1. 無駄なコンポーネント、リンクを削除する
			int delCnt = deleteComponent();
			// Links are cleaned up only when some component was deleted.
			if (delCnt > 0) {
				deleteLink();
			}
			if (log.isDebugEnabled()) {
				log.debug(24,
						Integer.toString(compoCnt - _componentMap.size()),
						Integer.toString(linkCnt - _linkMap.size()),
						Long.toString(System.currentTimeMillis() - t));
			}
			// Returns this helper's own error count, which compile adds to its total.
			return(getErrorCount());
		}
		/**
		 * 実行されることのない孤立したコンポーネントを削除し、
		 * 残ったコンポーネントのExitの配線ミスを指摘します。
		 * @return 削除したコンポーネント数
		 */
		private int deleteComponent()
		{
			// A snapshot of the components; each entry is set to null once it has been deleted or
			// set aside, so later passes skip it.
			ArrayList<Component> list = new ArrayList<Component>(_componentMap.size());
			Iterator<Component> it = _componentMap.values().iterator();
			while(it.hasNext()) {
				list.add(it.next());
			}

			int delCnt = 0;
			boolean bDelete = true;
			// 依存性のため、ループで消しこみ
			for (; bDelete == true; ) {
				bDelete = false;
				for (int i=0; i<list.size(); i++) {
					Component component = list.get(i);
					if (component == null) {
						continue;
					}
					if (component.isStartComponent()) {
						continue;	// 開始コンポーネントは消されてはいけない
					}
					// Independent components are taken out of the snapshot but stay in
					// _componentMap. They are never deleted, never checked for exits and never
					// counted as end components.
					if (component instanceof IndependentComponent) {
						list.set(i, null);
						continue;
					}
					ComponentEntrance entrance = component.getComponentEntrance();
					InputConnector def = entrance.getDefaultConnector();
					// Only the default entrance connector counts; a component whose only incoming
					// links use sub connectors is deleted.
					if (def.getLinkCount() > 0) {
						continue;
					}
					// The deleted component is released and removed from the map, and warning 1022
					// names it.
					list.set(i, null);

					bDelete = true;
					delCnt++;
					component.release();
					_componentMap.remove(component.getName());
					onWarning(1022, 0, component.getName());
				}
			}
			// 残りのコンポーネント内でオープンExitが残ってないかチェック
			for (int i=0; i<list.size(); i++) {
				Component component = list.get(i);
				if (component == null) {
					continue;
				}
				// End components are only counted; the exit check below does not apply to them.
				if (component.isEndComponent()) {
					_endCnt++;
					continue;
				}
				// ブランチが一つでも残っていれば有効
				String [] states = component.getStateArray();
				int cnt = 0;
				// A state is connected when its exit's default connector has links. Example with
				// states default and error, only default linked: cnt 1 of 2 gives warning 1023;
				// with neither linked, cnt 0 gives error 2030.
				for (int j=0; j<states.length; j++) {
					String state = states[j];
					ComponentExit exit = component.getComponentExit(state);
					if (exit == null) {
						onError(2020, component.getName(), state);
					}
					else {
						if (exit.getDefaultConnector().getLinkCount() > 0) {
							cnt++;
						}
					}
				}
				if (cnt == 0) {
					// 接続された終了ステートを一つも持たないコンポーネントはエラー
					onError(2030, component.getName());
				}
				else if (cnt != states.length) {
					// 未接続のExitがある場合は警告
					onWarning(1023, 1, component.getName());
				}
			}
			return(delCnt);
		}

		/**
		 * 両端のどちらかを欠いたリンクを削除します。
		 * @return 削除したリンク数
		 */
		private int deleteLink()
		{
			// Keys are collected first and removed afterwards, so _linkMap is not changed while
			// its entry set is being iterated.
			ArrayList<String> list = new ArrayList<String>(_linkMap.size());
			Iterator<Map.Entry<String, ComponentLink>> it = _linkMap.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, ComponentLink> entry = it.next();
				ComponentLink link = entry.getValue();
				if (link.getEntryConnector() == null || link.getExitConnector() == null) {
					// これを後で消す
					list.add(entry.getKey());
				}
			}
			// 対象のLinkを消す
			for (int i=0; i<list.size(); i++) {
				_linkMap.remove(list.get(i));
				// Logged without an isDebugEnabled guard, unlike the other debug messages.
				log.debug(25, list.get(i));
			}
			return(list.size());
		}
	}

	/**
	 * DAGのチェックをし無限ループを見つける
	 */
	private class CheckInfiniteLoop extends HelperBase
	{
		/**
		 * A snapshot taken when the helper is built, which in compile is after pruning and
		 * component compilation, so removed helper components are not in it.
		 */
		private ArrayList<Component> _list = new ArrayList<Component>(_componentMap.values());

		public CheckInfiniteLoop(FlowCompiler owner)
		{
			super(owner);
		}
		public int execute()
		{
			// The checker starts from the start component and returns the name of a component
			// found in a loop, or null; a name is posted as 2046 and counted as one error.
			DAGComponentChecker2 dag = new DAGComponentChecker2(FlowCompiler.this, _start);
			String name = dag.check(_list);
			if (name != null) {
				onError(2046, name);
				return 1;
			}
			return 0;
		}
	}
}
