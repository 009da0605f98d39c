/*
 * Invokes another flow, possibly in another user's project, as a child run and maps its outcome
 * back into the current flow. execute resolves the user, project and flow, checks whether the
 * caller may invoke it, and chooses or creates a session and an optional execute user. It then
 * runs the flow through its own FlowWorker with a child FlowWorkInfo carrying the input stream and
 * the "Param" variables. Afterwards it copies back the return value, the out-parameters and the
 * stream variables, or it turns failures into component, kill or request-end exceptions. While
 * that run lasts, the worker is kept in a field so getInvokeContext can expose the child context.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.CancelExecuteException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.execute.FlowExecuter;
import com.pelvonia.asteria.flowengine2.execute.FlowInvokerExecuter;
import com.pelvonia.asteria.flowengine2.execute.RequestEndException;
import com.pelvonia.asteria.flowengine2.execute.RequestKilledException;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.framework.FlowWorker;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.trigger2.GenericTrigger;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.PasswordProperty;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.property.SubFlowProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataNULL;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Mapable;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.util.Iterator;

/**
 * 外部FlowをInvokeするためのコンポーネント
 *
 */
public class FlowInvokerComponent extends SimpleComponent {

	/**
	 * コンポーネント名
	 */
	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	public String getLicenseStr() {
		return "plan-standard";
	}

	/**
	 * Passwordプロパティの暗号化に使うキー
	 */
	private static final String ENCRYPTION_KEY = "FlowInvoker";
	
	public static final String COMPONENT_NAME = "FlowInvoker";
	
	private StringProperty _usernameProp = new StringProperty("UserName", false, true);

	private SubFlowProperty _flowProp = new SubFlowProperty("Flow", true, true);
	
	private StringProperty _execUserProp = new StringProperty("ExecuteUser", false, true);
	
	private BooleanProperty _passthroughProp = new BooleanProperty("PassStream", true, false, false);
	
	private StringProperty _returnValueProp = new StringProperty("ReturnValue", false, true);

	private SimpleCategoryProperty _paramProp = new SimpleCategoryProperty("Param");

	private PasswordProperty _passwordProp = new PasswordProperty("Password", false, true);
	
	/**
	 * コンストラクタ
	 */
	public FlowInvokerComponent() {
		getInputConnector().setAcceptType(1023);
		getInputConnector().setAcceptLinkCount(1);
		getOutputConnector().setAcceptType(1023);
		// The target flow is not checked when the property is set, because execute resolves and
		// checks it at run time.
		_flowProp.setCheckTarget(false);
		// The Password property uses ENCRYPTION_KEY as its key for encryption.
		_passwordProp.setKey(ENCRYPTION_KEY);
		
		registerProperty(_usernameProp);
		registerProperty(_flowProp);
		registerProperty(_execUserProp);
		registerProperty(_passthroughProp);
		registerProperty(_returnValueProp);
		registerProperty(_paramProp);
		registerProperty(_passwordProp);
	}
	
	/**
	 * This field is set only while execute is running a child flow, and the finally block resets
	 * it to null.
	 */
	private FlowWorker _worker = null;
	@Override
	public boolean execute(ExecuteContext context) throws FlowException {
		// プロジェクトの決定
		String ownername = context.getProjectOwner().getCanonicalName();
		String username = _usernameProp.strValue();
		if (username == null || username.length() == 0) {
			// An empty UserName means the project owner. A name without a leading slash gets one,
			// so "shared" becomes "/shared" and matches the owner's canonical-name form.
			username = ownername;
		}
		if (!username.startsWith("/")) {
			username = "/" + username;
		}
		String projectName = _flowProp.getProjectName();
		if (projectName == null) {
			// Without an explicit project, only the owner's own projects can be searched; naming
			// another user without a project is reported as flow not found.
			if (!ownername.equals(username)) {
				throw new ComponentExceptionByMessageCode(this, FLOW_NOT_FOUND, username, _flowProp.strValue());
			}
			projectName = context.getProjectName();
		}
		// FLOWの決定
		String flowName = _flowProp.getFlowName();
		
		// FLOWの取得
		ProjectId pid = new ProjectId(username, projectName);
		Project project = FlowEngine.getProjectManager().getProject(pid);
		if (project == null) {
			throw new ComponentExceptionByMessageCode(this, FLOW_NOT_FOUND, username, _flowProp.strValue());
		}
		Flow flow = project.getFlow(flowName);
		if (flow == null) {
			throw new ComponentExceptionByMessageCode(this, FLOW_NOT_FOUND, username, _flowProp.strValue());
		}

		// The target flow decides whether the calling owner may invoke it, which is checked before
		// any session or user is prepared.
		if (!flow.isInvokeAllowed(ownername)) {
			throw new ComponentExceptionByMessageCode(this, INVOKE_NOT_ALLOWED, flow.getFullName());
		}
		
		// FlowSessionの取得(別ユーザーの場合はサブセッションを使用)
		FlowSession curSession = context.getSession();
		FlowSession subSession = null;
		// Invoking your own flow reuses the current session, while another user's flow runs in a
		// sub-session that is first prepared for the owner.
		if (username.equals(ownername)) {
			subSession = curSession;
		} else {
			curSession.prepareSubSession(ownername);
			subSession = curSession.getSubSession(username);
		}
		
		// User情報の更新
		String execUser = _execUserProp.strValue();
		// ExecuteUser follows the same slash rule as UserName. Only a user other than the owner
		// needs the password and the directory lookup, and a failed lookup is wrapped in a
		// ComponentException.
		if (execUser != null && execUser.length() > 0) {
			if (!execUser.startsWith("/")) {
				execUser = "/" + execUser;
			}
			User user = null;
			if (execUser.equals(ownername)) {
				user = context.getProjectOwner();
			} else {
				try {
					user = FlowEngine.getAACClient().getUser(execUser, new Password(_passwordProp.strValue().toCharArray()));
				} catch(AACException e) {
					ComponentException ex = new ComponentException(e);
					throw ex;
				}
			}
			subSession.setUser(user);
		}
		
		// 実行モードの取得
		int mode = FlowWorker.getMode(context);
		
		// 入力ストリームを移し替え
		StreamDataObject is = getInputConnector().getStream();
		
		// Child FlowWorkInfoの生成
		FlowWorkInfo winfo = context.getWorkInfo().createSubWorkInfo();
		winfo.setFlow(flow);
		winfo.setSession(subSession);
		winfo.setStream(is);
		winfo.setParam(_paramProp.getVariables());
		winfo.setMode(mode);
		winfo.setTrigger(new GenericTrigger(GenericTrigger.TriggerType.FlowInvoker, getFullName()));
		
		// サブフローの実行
		_worker = new FlowWorker() {
			@Override
			protected void termSession(FlowSession session, boolean bCloseSession) {
				// 本インボーカには終了時の動作を実装しない。invoke元で処理する
			}

			@Override
			protected FlowExecuter createFlowExecuter(Flow flow) {

				return new FlowInvokerExecuter(flow);
			}
		};
		try {
			// The child is registered on the current work info for the duration of the run, and
			// the finally block detaches it whatever the outcome.
			context.getWorkInfo().setChild(winfo);
			_worker.run(winfo);
			ExecuteResult er = winfo.getExecuteResult();
			assert er != null;
			switch (er.status()) {
			case 1:
				// Only the first recorded exception of a failed child run is examined.
				Exception e = er.getException(0);
				
				if (e instanceof CancelExecuteException) {
					Component lastExec = ((CancelExecuteException)e).getLastExecuteComponent();
					throw new RequestKilledException(lastExec == null ? this : lastExec);
				} else if (e instanceof ExceptionComponent.Exception) {
					throw (FlowException)e;
				} else {
					String msg = null;
					String code = null;
					if (e instanceof FlowException) {
						msg = ((FlowException)e).getMessageWithComponentName();
						code = ((FlowException)e).getErrorCode();
					} else {
						msg = e.getMessage();
					}
					context.debug(e);
					// Other failures become a FLOW_ABORT error. An error code is carried over from
					// a FlowException when the code is non-empty.
					ComponentException ce = new ComponentExceptionByMessageCode(this, FLOW_ABORT, msg);
					if (!StringUtil.isEmpty(code)) {
						ce.setErrorCode(code);
					}
					throw ce;
				}
			case 0:
				EndComponent ec = er.getEndComponent();
				// The child's end component supplies the return value and exception string, which
				// are copied here even when the request then ends.
				_returnValueProp.setValue(ec.getReturnValue());
				setExceptionString(ec.getExceptionString());
				
				// Request end
				if (er.isEndOfRequest()) {
					// If the child flow ended the whole request, that ending propagates through
					// this component as a RequestEndException.
					throw new RequestEndException(ec);
				}
				// OutputStream
				StreamDataObject os = er.getStream();
				// With PassStream on, the input stream is passed through. An empty or NULL child
				// result also falls back to the input stream, so os is never null below.
				if (_passthroughProp.booleanValue()) {
					os = is;
				} else if (os == null || os == StreamDataNULL.INSTANCE) {
					os = is;
				}
				// OutParam
				Mapable outParam = winfo.getOutParam();
				if (outParam != null) {
					// Only out-parameters that are also declared in Param are copied back, and
					// other keys are ignored. A value that cannot be converted to the declared
					// type fails with INVALID_PARAM_TYPE naming the key and the value.
					for (Iterator<String> ite = outParam.keySet().iterator(); ite.hasNext(); ) {
						String key = ite.next();
						Value v = _paramProp.getValue(key);
						if (v != null) {
							Value v2 = outParam.getValue(key);
							try {
								v.assign(v2); 
							} catch (ValueConvertException ve) {
								throw new ComponentExceptionByMessageCode(this, INVALID_PARAM_TYPE, key, v2);
							}
						}
					}
				}
				
				// Stream Variable
				for (Iterator<String> ite = _paramProp.keySet().iterator(); ite.hasNext(); ) {
					String key = ite.next();
					Value v = _paramProp.getValue(key);
					os.putStreamVariable(key, v);
				}
				setOutputStream(os);
				return true;	
			default:
				// Status values other than 0 and 1 are not expected from a finished run.
				throw new IllegalStateException();
			}
		} finally {
			context.getWorkInfo().setChild(null);
			_worker = null;
		}
	}
	
	/**
	 * 現在実行中のsub contextを取得する。
	 * @return 実行中のcontext。なければnull
	 */
	public ExecuteContext getInvokeContext() {
		// Reading the field into a local once means the null check and the call use the same
		// worker, even if execute clears the field in between.
		FlowWorker worker = _worker;
		if (worker != null) {
			return worker.getCurrentContext();
		}
		return null;
	}
	
	/**
	 * The message codes that this component passes to ComponentExceptionByMessageCode.
	 */
	private static final String FLOW_NOT_FOUND = "1";
	private static final String FLOW_ABORT = "2";
	private static final String INVALID_PARAM_TYPE = "3";
	private static final String INVOKE_NOT_ALLOWED = "4";
}
