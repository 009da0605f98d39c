/*
 * Records a login in the caller's session. It builds a LoginInfo from the UserName property and
 * the Auth entries set to true, optionally changes the session lifetime, and stores the info in
 * the session under this class's fully qualified name. Other code can read that entry and call
 * hasAuth to check a permission. The input stream is passed on, and the chain always continues.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.session.SessionManagerLog;
import com.pelvonia.asteria.value.Value;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

//####################################################################################
/**
 * ログインコンポーネント.<br>
	ログイン情報をセッションに格納するコンポーネント。
 *
 */
//####################################################################################
public class WebLoginComponent extends SimpleComponent {
	/**
	 * [ログインコンポーネントの構築]<br>
	 */
	public WebLoginComponent() {
		//もし入力ストリームがあれば、自動的に出力すること
		getInputConnector().setAcceptType(1023);	//入力部は全ての型を受け付けるように
		getInputConnector().setAcceptLinkCount(1);			//入力部の接続可能数は1
		getOutputConnector().setAcceptType(1023);	//出力部は全ての型を受け付けるように

		//パラメータの設定
		registerProperty(_authProp);
		registerProperty(_usernameProp);
		registerProperty(_loggingProp);
		registerProperty(_lifetimeProp);
	}

	/**
	 * [コンポーネント名の取得]<br>
	 * WebLogin を返す。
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
	//=============================================================================

	/**
	 * フローの実行.
	 * @param		context	実行コンテキスト
	 * @exception	FlowException	フロー例外
	 */
	public boolean execute(ExecuteContext context) throws FlowException {
		//ログイン情報を作成する
		LoginInfo info = new LoginInfo(_usernameProp.strValue());
		
		for (Iterator<String> it=_authProp.keySet().iterator(); it.hasNext(); ) {
			String name = it.next();
			Value v = _authProp.getValue(name);
			// Only entries whose value is true become permissions; false entries are dropped
			// rather than recorded as denied.
			if (v.booleanValue()) {
				info.addAuth(name);
			}
		}

		//ログインユーザーをセッションに格納する
		FlowSession session = context.getSession();
		// Zero (the default) or a negative value leaves the session lifetime as it is; a positive
		// value is applied and logged with the session id.
		if (_lifetimeProp.longValue() > 0) {
			session.setLifeTime(_lifetimeProp.longValue());

			//セッション有効期限変更のログ
			SessionManagerLog.log.info(145, new Object[]{session.getSessionId(), FlowSession.formatLifeTime(session.getLifeTime())});
		}

		// Storing under a fixed key replaces any earlier login in the same session.
		session.put(WebLoginComponent.class.getName(), info);

		//ログイン情報のログ出力
		if (_loggingProp.booleanValue() || context.isDebugInfoEnabled()) {
			context.info(getMessage(MSG_LOGIN, info.getUserName()));
		}

		//passStream
		passStream();

		return true;	//チェーン継続	
	}

	/**
	 * ログイン情報のクラス.
	 */
	public static class LoginInfo {
		/**
		 * The constructor is private, so only this component creates login records, and the login
		 * time is taken at creation.
		 */
		private LoginInfo(String username) {
			_username = username;
			_loginTime = new Date(System.currentTimeMillis());
		}

		public String getUserName() {
			return _username;
		}

		public Date getLoginTime() {
			return _loginTime;
		}

		private String _username;
		private Date _loginTime;

		//==================================================================
		private void addAuth(String name) {
			// The set is created lazily, so a login with no permissions holds no set at all.
			if (_authSet == null) {
				_authSet = new HashSet<String>();
			}
			_authSet.add(name);
		}

		public boolean hasAuth(String name) {
			// A login without any permission answers false for every name.
			return _authSet == null ? false : _authSet.contains(name);
		}

		private Set<String> _authSet = null;
	}

	//========================================================================
	public static final String COMPONENT_NAME	= "WebLogin";	//コンポーネント名
	private static final String MSG_LOGIN = "1";

	private SimpleCategoryProperty _authProp = new SimpleCategoryProperty("Auth");		//認証情報のプロパティ
	private StringProperty _usernameProp = new StringProperty("UserName", false, true);	//ユーザー名を保存するプロパティ
	private BooleanProperty _loggingProp = new BooleanProperty("Logging", false, true, true);	//ログ出力
	private IntegerProperty _lifetimeProp = new IntegerProperty("Lifetime", false, true, 0L);	//有効期限プロパティ
}
