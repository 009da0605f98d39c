/*
 * Runs another flow as a subflow of the calling flow and feeds its result back into the caller.
 * init resolves the target flow once, from the project owner, the project name and the flow name,
 * and it must run before execute, which relies on _flow. Each execute builds a child context and
 * copies the extended properties kept in _map into the subflow's flow variables. It then runs a
 * SubFlowExecuter, copies the variables back into those properties, and turns the ExecuteResult
 * into an output stream or an exception. Components run by the subflow are collected in _execList
 * across executions, so that term can terminate each of them once and reset the run state.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.aac.AACUtil;
import com.pelvonia.asteria.flowengine2.execute.CancelExecuteException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.execute.RequestEndException;
import com.pelvonia.asteria.flowengine2.execute.RequestKilledException;
import com.pelvonia.asteria.flowengine2.execute.SubFlowExecuter;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.storage.ComponentManager;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.property.SubFlowProperty;
import com.pelvonia.asteria.flowlibrary2.property.ValueProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataNULL;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.license.LicenseUtil;
import com.pelvonia.asteria.value.Mapable;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.asteria.value.VariableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

//####################################################################################
/**
 * サブフローコンポーネント.<br>
	指定するサブフローを実行する。
 *
 */
//####################################################################################
public class SubFlowComponent extends SimpleComponent {
	public static final String COMPONENT_NAME	= "SubFlow";	//コンポーネント名
	protected static final String FLOW_NOT_FOUND		= "1";	//サブフローが存在しない場合のメッセージキー
	protected static final String FLOW_VARIABLES_NOT_FOUND	= "2";	//サブフローのフロー変数が存在しない場合のメッセージキー
	protected static final String FLOW_ABORT			= "3";	//サブフロー実行中に異常が発生した場合のメッセージキー
	protected static final String COMMIT_EXCEPTION		= "4";	//サブフロー実行中にトランザクションコミット中に例外が発生した場合のメッセージキー
	protected static final String ROLLBACK_EXCEPTION	= "5";	//サブフロー実行中にトランザクションロールバック中に例外が発生した場合のメッセージキー
	protected static final String INVALID_FLOW_VARIABLES	= "6";	//サブフローのフロー変数の型が異なる場合のメッセージキー
	protected static final String NO_OUTPUT_STREAM		= "7";	//サブコンポーネント数に満たない場合のメッセージキー
	protected static final String ERROR_NO_MESSAGE		= "No message: ";	//メッセージが存在しない場合の接頭辞
	protected static final boolean _hasLicenseAboveStandard = LicenseUtil.hasLicenseAboveStandard();

	/**
	 * [サブフローコンポーネントの構築]<br>
	 */
	public SubFlowComponent() {
		getInputConnector().setAcceptType(1023);	//入力部は全ての型を受け付けるように
		getInputConnector().setAcceptLinkCount(1);			//入力部の接続可能数は1
		getOutputConnector().setAcceptType(1023);	//出力部は全ての型を受け付けるように

		// Only the two fixed properties are registered here; per-variable properties are added
		// later, on demand, by getProperty.
		registerProperty(_subFlow);
		registerProperty(_returnValue);
	}

	/**
	 * [コンポーネント名の取得]<br>
	 * SubFlow を返す。
	 * @return		コンポーネント名
	 */
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	/**
	 * コンポーネントに必要なライセンスを取得する.
	 * 標準版以上が必要なので "plan-standard" を返す.
	 * @return ライセンス文字列
	 */
	public String getLicenseStr() {
		return "plan-standard";
	}
	
	//============================================================
	/**
	 * コンポーネント開始時に呼び出されるメソッド.<br>
	 * @param		context	実行コンテキスト
	 * @throws	FlowException	フロー例外
	 */
	public void init(ExecuteContext context) throws FlowException {
		// The subflow's project is always looked up under the calling project's owner, so only
		// flows of that same owner can be reached.
		String userName = AACUtil.getCanonicalName(context.getProjectOwner());	//?とりあえずオーナーから
		String projectName = _subFlow.getProjectName();		//プロジェクト名取得
		// A null project name in the property means a flow of the calling project; the flow name
		// is used as given.
		if (projectName == null) {
			projectName = context.getProjectName();		//定義されていなければ、呼び出し元のものを利用
		}
		String flowName = _subFlow.getFlowName();

		ProjectId id = new ProjectId(userName, projectName);	//プロジェクトID
		Project project = context.getProject(id);		//プロジェクト取得
		// A missing project and a missing flow both report FLOW_NOT_FOUND with the same user,
		// project and flow arguments.
		if (project == null) {
			//指定したプロジェクトが存在しない
			throw new ComponentException(getMessage(FLOW_NOT_FOUND, userName, projectName, flowName));
		}
		_flow = project.getFlow(flowName);
		if (_flow == null) {
			//指定したフローが存在しない場合
			throw new ComponentException(getMessage(FLOW_NOT_FOUND, userName, projectName, flowName));
		}
	}

	/**
	 * フローの実行.<br>
	 * 指定したプロジェクトのフローを実行する。<br>
	 * フロー実行が正常に終了した場合、サブフローの出力ストリームを出力する。<br>
	 * 例外が発生した場合、例外を発生して処理を終了する。
	 *
	 * @param		context	実行コンテキスト
	 * @exception	SubFlowAbortException	サブフローにおける例外
	 * @exception	RequestKilledException	クライアント切断時に発生
	 * @exception	RequestEndException	リクエスト終了時に発生
	 */
	public boolean execute(ExecuteContext context) throws FlowException {
		// The flag is cleared in finally, so isInProcess goes back to false even when the subflow
		// throws.
		_bInProcess = true;
		try {
			return doExecute(context);
		} finally {
			_bInProcess = false;
		}
	}

	/**
	 * 実行前にフロー変数を設定するメソッド.<br>
	 * 事前定義のフロー変数(extendProperty)からフロー変数を取得し、実行フローのフロー変数へセットする。
	 * @param		context	親の実行コンテキスト
	 * @param		flowVariables	フロー変数
	 * @exception	FlowException	フロー例外
	 */
	protected void mapInputParams(ExecuteContext context, VariableList flowVariables) throws FlowException {
		for (Iterator<Map.Entry<String,Property>> i=_map.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry<String,Property> entry = i.next();
			String name = entry.getKey();					//キーから変数名取得
			// The cast holds because getProperty puts only SubFlowVariablesProperty instances into
			// _map.
			SubFlowVariablesProperty prop = (SubFlowVariablesProperty) entry.getValue();	//入力変数の一時保管エリアから取得

			//フローのフロー変数にある場合のみ代入する
			Value v = flowVariables.getValue(name);				//新しいVariableListからフロー変数取得
			// A property with no matching variable in the subflow is only warned about and
			// skipped, so the run continues without it.
			if (v == null) {
				context.warn(getMessage(FLOW_VARIABLES_NOT_FOUND, name));
				continue;
			}

			try {
				v.assign(prop.getValue());
			} catch (ValueConvertException e) {
				throw new ComponentException(getMessage(INVALID_FLOW_VARIABLES, name, prop.getValue()));
			}
		}
	}

	/**
	 * 実行後にフロー変数を取得するメソッド.<br>
	 * 実行フローのフロー変数から事前定義のフロー変数にセットする。<br>
	 * @param		context	親の実行コンテキスト
	 * @param		flowVariables	フロー変数
	 * @param		result	実行結果
	 * @exception	FlowException	フロー例外
	 */
	protected void mapOutputParams(ExecuteContext context, VariableList flowVariables, ExecuteResult result) throws FlowException {
		for (Iterator<Map.Entry<String,Property>> i=_map.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry<String,Property> entry = i.next();
			String name = entry.getKey();					//キーから変数名取得
			SubFlowVariablesProperty prop = (SubFlowVariablesProperty) entry.getValue();	//入力変数の一時保管エリアから取得

			//フロー変数が無い場合はNULLをセットする
			Value v = flowVariables.getValue(name);				//新しいVariableListからフロー変数取得

			// A variable missing from the subflow nulls the property through
			// SubFlowVariablesProperty.setValue instead of leaving the previous run's value in
			// place.
			prop.setValue(v);
		}
	}

	/**
	 * サブフローの引数指定.<br>
	 */
	protected Mapable getSubFlowArguments(ExecuteContext context) {
		// The caller's own flow variables are passed to the subflow as arguments;
		// SubFlowComponent2 overrides this to pass none.
		return context.getFlowVariables();
	}

	/**
	 * 実行処理
	 */
	protected boolean doExecute(ExecuteContext context) throws FlowException {
		// Cleared first so that a failure before the executer returns does not leave the previous
		// run's result visible.
		_execResult = null;

		SubFlowExecuter executer = getExecuter(_flow, _execList);
		ExecuteContext subContext = context.getContext(getName(), _flow);
		// Kept so that term can terminate the subflow's components in the child context rather
		// than in the caller's.
		_subContext = subContext;

		//フロー変数マッピング(PROPERTYから)
		VariableList flowVariables = subContext.getFlowVariables();
		// Input mapping writes into the child context's variable list, and the same list object is
		// read back after the run.
		mapInputParams(context, flowVariables);

		//実行
		_execResult = executer.execute(subContext, getInputStream(), getSubFlowArguments(context));

		//フロー変数マッピング(->PROPERTY)
		mapOutputParams(context, flowVariables, _execResult);

		//サブフローで実行したコンポーネントを終了処理用に記録する
		List<Component> list = executer.executeComponents();
		// Streams are cleared because the executer drove these components directly. The contains
		// check keeps each component in the list once, even when the subflow runs many times
		// before term.
		for (int i=0; i<list.size(); i++) {
			Component c = list.get(i);
			c.clearStream();	//直接呼び出してしまっているので、クリアする
			if (!_execList.contains(c)) {
				_execList.add(c);
			}
		}

		// Result handling comes after the variables are mapped back, so an exception thrown here
		// still leaves the properties updated.
		return processExecuteResult(_execResult);
	}

	/**
	 * 実行結果を処理
	 */
	protected boolean processExecuteResult(ExecuteResult er) throws FlowException {
		//ストリームデータを探す
		StreamDataObject os = er.getStream();

		// Status 0 means the subflow reached an end component and status 1 means it failed with an
		// exception; any other status is rejected as an illegal state.
		switch (er.status()) {
		case 0:
			//終了
			EndComponent ec = er.getEndComponent();
			_returnValue.setValue(ec.getReturnValue());
			setExceptionString(ec.getExceptionString());

			// An end that belongs to another flow (such as a nested subflow), or a temporary end,
			// that ends the request propagates as RequestEndException. The caller then stops too
			// instead of continuing with the output.
			if ((ec.getOwnerFlow() != _flow || ec.isTemporary()) && ec.isEndOfRequest()) {
				//異なるフローまたは一時的なエンドでリクエストが終了している場合は、このフローも終了する
				throw new RequestEndException(ec);
			}

			// The null-stream check comes before the exception check, so an exception end that
			// produced no stream passes the input stream on instead of aborting.
			if (os == StreamDataNULL.INSTANCE) {
				//ストリーム無し
				getOutputConnector().setStream(getInputStream());
			} else if (ec.isException()) {
				//例外関連で終了、Abort
				if (ec.isEndOfRequest()) {
					throw new RequestEndException(ec);
				} else {
					throw new SubFlowAbortException(ec, getMessage(FLOW_ABORT, _flow.getFullName(), "Abort"));
				}
			} else {
				//その他
				getOutputConnector().setStream(os);
			}
			break;
		case 1:
			//例外
			Exception e = er.getException(0);
			if (e instanceof CancelExecuteException) {
				Component lastExec = ((CancelExecuteException)e).getLastExecuteComponent();
				// A cancel is reported against the last component the subflow ran, or against this
				// component when none is recorded.
				throw new RequestKilledException((lastExec == null) ? this : lastExec);
			} else if (e instanceof ExceptionComponent.Exception) {
				// Exceptions raised by an ExceptionComponent are rethrown unchanged, so their own
				// handling is kept.
				throw (FlowException) e;
			} else {
				String msg = null;
				// For flow exceptions, the failing component's name is kept in the message that is
				// wrapped into FLOW_ABORT.
				if(e instanceof FlowException) {
					msg = ((FlowException)e).getMessageWithComponentName();
				} else {
					msg = e.getMessage();
				}
				throw new SubFlowAbortException(e, getMessage(FLOW_ABORT, _flow.getFullName(), msg));
			}
		default:
			throw new IllegalStateException(Integer.toString(er.status()));
		}

		// Only the non-throwing paths of status 0 reach here, and true keeps the calling chain
		// going.
		return true;
	}

	/**
	 * 入力ストリームデータを取得する。
	 */
	protected StreamDataObject getInputStream() throws StreamException {
		return getInputConnector().getStream();
	}

	/**
	 * 実行エンジンを取得する。
	 */
	protected SubFlowExecuter getExecuter(Flow flow, List<Component> list) {
		return new SubFlowExecuter(flow, list);
	}

	//============================================================
	/**
	 * コンポーネント終了時に呼び出されるメソッド。
	 * @param		context	実行コンテキスト
	 */
	public void term(ExecuteContext context) {
		// After a run, components are terminated in the child context; if no run happened, the
		// given context is used.
		if (_subContext != null) {
			context = _subContext;
		}

		for (int i=0; i<_execList.size(); i++) {
			Component c = _execList.get(i);
			context.term(c);
		}

		//クリア
		_execList.clear();
		// Clearing _flow means init must run again before the next execute.
		_flow = null;
		_subContext = null;
	}

	/**
	 * 特定のプロパティ(オーナーが管理するプロパティを除く)を取得する。
	 * もし定義されていない場合は、newした後に追加する。
	 * extendPropertyにも登録する。
	 */
	public Property getProperty(String name) {
		//まず既存のプロパティを検索
		Property ret = super.getProperty(name);
		// Any unknown property name becomes a new flow-variable property, typed as a string until
		// checkVariables retypes it. For example, getProperty("count") on a fresh component
		// registers "count" and adds it to _map, and later calls return that same object.
		if (ret == null) {
			//新しい属性を追加
			ret = new SubFlowVariablesProperty(name);
			registerProperty(ret);
			_map.put(name, ret);
		}

		return ret;
	}

	/**
	 * コンポーネントの複製を作成する.
	 * 拡張されたプロパティも複製する。
	 */
	public Object clone() {
		// Each extended property is cloned and registered on the copy, so the copy's mapping
		// properties are distinct objects from this component's.
		SubFlowComponent ret = (SubFlowComponent) super.clone();

		for (Iterator<Map.Entry<String,Property>> i=_map.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry<String,Property> entry = i.next();
			String name = entry.getKey();
			Property prop = entry.getValue();

			Property prop2 = (Property) prop.clone();

			ret.registerProperty(prop2);
			ret._map.put(name, prop2);
		}
		return ret;
	}

	/**
	 * メッセージを取得する.
 * このメソッドでは元のメッセージリソースは見ません。そちらを検索する場合は、SimpleComponentのメソッドを直接呼び出してください。
	 * @param		key	メッセージキー
	 * @return		メッセージ
	 */
	public String getMessage(final String key) {
		// Keys are looked up under the fixed name SubFlow, so subclasses that reach this method
		// read SubFlow messages. A missing key yields text such as No message: SubFlow.3.
		ComponentManager cm = FlowEngine.getComponentManager();
		String ret = cm.getMessage(COMPONENT_NAME, key);
		if (ret == null) {
			ret = "No message: " + COMPONENT_NAME + "." + key;
		}

		return ret;
	}

	//================================================================================
	/**
	 * サブフロー属性取得。
	 */
	public SubFlowProperty getSubFlowProperty() {
		return _subFlow;
	}

	/**
	 * オーナーによって拡張されたプロパティを返す。
	 * @return		プロパティ
	 */
	public Map<String,Property> getExtendPropertyMap() {
		return _map;
	}

	/**
	 * フロー変数のチェック。
	 * フロー変数の型が異なった場合は、変更します。
	 */
	public void checkVariables(VariableList vl) {
		for (Iterator<Property> i=_map.values().iterator(); i.hasNext(); ) {
			// Each mapping property is retyped to the matching subflow variable's type; properties
			// without a matching variable keep their current type.
			SubFlowVariablesProperty prop = (SubFlowVariablesProperty) i.next();

			String propname = prop.getName();
			Value v = vl.getValue(propname);
			if (v != null) {
				prop.setValueType(v.getType());
			}
		}
	}

	/**
	 * サブフローの実行中の場合、trueを返す。
	 */
	public boolean isInProcess() {
		return _bInProcess;
	}

	//============================================================
	private static class SubFlowVariablesProperty extends ValueProperty {
		public SubFlowVariablesProperty(String name) {
			// New mapping properties start out as strings.
			super(name, Value.TYPE_STRING);
		}

		public void setValue(Value v) {
			if (v == null) {
				// A null source sets the held value to null rather than replacing the held Value
				// object.
				_value.setNull();
			} else {
				_value.setValue(v);
			}
		}

		public void setValueType(Value.Type vt) {
			super.setValueType(vt);
		}
	}

	//============================================================
	private SubFlowProperty _subFlow = new SubFlowProperty("AssociatedFlow");	//サブフローのプロパティ
	private StringProperty _returnValue = new StringProperty("ReturnValue", false, true);
	/**
	 * Keyed by variable name; it holds only the properties created through getProperty or copied
	 * by clone.
	 */
	private Map<String,Property> _map = new HashMap<String,Property>();	//フロー変数のマッピングプロパティ
	/**
	 * Components run by the subflow, accumulated across runs until term.
	 */
	private List<Component> _execList = new ArrayList<Component>();
	private boolean _bInProcess = false;

	//実行時
	protected ExecuteResult _execResult = null;	//実行処理データ
	/**
	 * Set by init, read by doExecute and processExecuteResult, and set back to null by term.
	 */
	protected Flow _flow = null;			//フローデータ
	private ExecuteContext _subContext = null;	//実行時コンテキスト
}
