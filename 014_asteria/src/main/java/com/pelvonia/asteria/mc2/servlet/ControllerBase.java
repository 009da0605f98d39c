/*
 * Holds the per-request state a controller builds up and the helpers it uses to produce a
 * response. The request, response, request info, logger and locale are set from outside through
 * setters. readSession then turns the session cookie into an McSession, whose ID every API helper
 * sends. Controllers call Asteria APIs through callApi or getDataResponse and put results into the
 * shared context map with store. They then pick one rendering mode (template, JSON, redirect or
 * none), whose fields are read afterwards through the public getters.
 */
package com.pelvonia.asteria.mc2.servlet;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataMapArray;
import com.pelvonia.asteria.mc.webapi.StringArray;
import com.pelvonia.asteria.mc2.KeyConst;
import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.net.ApiCall;
import com.pelvonia.asteria.mc2.net.ApiGet;
import com.pelvonia.asteria.mc2.net.ApiRequestInfo;
import com.pelvonia.asteria.mc2.net.ApiResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * すべてのControllerのベースとなるクラスです。
 * </p>
 * 
 */
public class ControllerBase implements KeyConst {

	/** ダミーで呼び出すAPI **/
	private static final String DUMMY_CALL_API = "/server/info/show";

	/**
	 * McApi のセッションを利用するための ID を格納したクッキー名です。
	 * 
	 */
	private static final String COOKIE_MCAPI_SESSION = "MCAPISESSION";

	// メインメニュー
    protected static final String TOP_MENU = "topMenu";
    protected static final String FIRST_MENU = "firstMenu";
    protected static final String SECOND_MENU = "secondMenu";
	
    // ===================================================
	// メインメニュー すべて列挙します。
	// ===================================================
	protected enum TopMenu {
		status,
		settings,
		tools,
		system
	}
	
	protected enum StatusMenu {
		log,
		flow,
		version,
		checkpoint
	}
	
	protected enum CheckpointMenu {
		status,
		statistics,
		server
	}
	
	protected enum FlowStatusMenu {
		flow,
		request,
		status,
		statistics,
		context,
		server,
		graph,
		metrics
	}
	
	protected enum SettingsMenu {
		connection,
		trigger,
		proxy,
		ssl,
		log,
		notification,
		system,
		password
	};
	
	protected enum ToolsMenu {
		account,
		maintenance,
		calendar,
		service
	}
	
	protected enum SystemMenu {
		server,
		license,
		contract,
		update,
		restore
	}
	
	protected enum LogStatusMenu {
		system,
		application
	}
	
	protected enum VersionStatusMenu {
		browse,
		history
	}
	
	protected enum SslSettingsMenu {
		serverCert,
		clientAuth,
		clientCert,
		serverAuth,
	}
	
	protected enum LogSettingsMenu {
		system,
		application,
		purge,
	}
	
	protected enum SystemSettingsMenu {
		flow,
		ftp,
		sftp,
		mc,
		scheduler
	}
	
	protected enum UpdateMenu {
		version,
		patch,
		adapter
	}
	
	/**
	 * 描画方法を表します。(本クラスを継承するサブクラスの動作指定)
	 *
	 * 
	 */
	public enum RENDERER {
		/**
		 * <p>
		 * メソッド名からviewを決定する場合。（通常はこちらを利用してください）
		 * </p>
		 * <p>
		 * <strong>NOTE:</strong> デフォルトの動作です
		 * </p>
		 */
		METHOD_VM,
		/** オプションで指定したviewを描画します。 */
		SPECIFIED_VM,
		/** JSONデータを出力します。 */
		JSON,
		/** 別のViewまたはメソッドに対してリダイレクトします。 */
		REDIRECT,
		/** ダウンロード時など状況をControllerが自主的に制御します */
		OTHERS,
	}

	/**
	 * Rendering mode read through getRenderer. It stays METHOD_VM until a render, redirect, JSON
	 * or none method is called, and the last such call wins.
	 */
	private RENDERER _rendered = RENDERER.METHOD_VM;

	private String _renderingPage;

	private String _redirectDestination;

	private String _json;

	/**
	 * Defaults to true; only setNeedsEnvelope changes it, and it is read through isNeedsEnvelope.
	 */
	private boolean _needsEnvelope = true;

	private Locale _locale;

	/** Controllerで共有するためのmap **/
	private Map<String, Object> _context = new HashMap<String, Object>();

	private ApiRequestInfo _requestInfo;

	/**
	 * Stays null until readSession finds the session cookie; isLogin, getSessionId, getDomain and
	 * getRole all depend on it.
	 */
	private McSession _session;
	
	/** このコントローラで使用されるべきロガー **/
	protected Logger _logger;

	/**
	 * <p>ロケールを設定します。</p>
	 * @param locale
	 */
	public void setLocale(Locale locale) {
		_locale = locale;
		// The locale is also exposed to views in its toString form, so Locale.JAPAN is stored as
		// "ja_JP" under "locale"; a null locale throws here.
		this.store("locale", locale.toString());
	}

	/**
	 * <p>ロケールを取得します。<p>
	 * @return
	 */
	protected Locale getLocale() {
		return _locale;
	}

	/**
	 * <p>コントローラ間でデータを扱うためのマップを返します。<p>
	 * @return
	 */
	protected Map<String, Object> getContext() {
		return _context;
	}

	/**
	 * <p>コントローラ間のデータ共有用<p>
	 * @param key
	 * @param value
	 */
	protected void store(String key, Object value) {
		// A later store with the same key replaces the earlier value, which is how the API helpers
		// overwrite "data" and "success".
		_context.put(key, value);
	}
	
	void setLogger(Logger logger) {
		_logger = logger;
	}
	
	protected Logger getLogger() {
		return _logger;
	}


	public void readSession() throws JSONException {

		// Without the cookie the method returns early, and the controller is then treated as not
		// logged in.
		String sessionString = getCookie(COOKIE_MCAPI_SESSION);
		if(sessionString == null) return;
		try {
			// The cookie value is URL-encoded, so it is decoded before parsing; for example
			// "%7B%7D" becomes "{}".
			sessionString = URLDecoder.decode(sessionString, "utf-8");
			_session = new McSession(sessionString);
		} catch (UnsupportedEncodingException e) {
			// can't happen
		}
	}

	public boolean isLogin() throws JSONException {
		// Only checks that a session was read from the cookie; it does not ask the server whether
		// that session is still valid.
		if (this._session != null) {
			return true;
		} else {
			return false;
		}
	}

	protected McSession getSession() {
		return _session;
	}

	protected String getSessionId() {
		// Requires a session read by readSession; callApi and getDataResponse pass this value to
		// the API call as the session header.
		return _session.getId();
	}

	protected String getDomain() {
		// Treats the user name as a path and drops its last segment. "dept/user" becomes
		// "/dept/user" and yields "/dept", while "user" becomes "/user", whose last slash is at
		// index 0, so "/" is returned.
		String userName = this._session.getUserName();
		if (userName.charAt(0) != '/') {
			userName = '/' + userName;
		}
		int index = userName.lastIndexOf('/');
		if(index > 0){
			return userName.substring(0, index);
		}else{
			return "/";
		}		
	}

	protected Role getRole() {
		return this._session.getRole();
	}

	private String getCookie(String key) {
		// Returns the value of the first cookie with a matching name, or null when the request
		// carries no cookies; setRequest must have run first.
		Cookie[] cookies = this._request.getCookies();
		if(cookies == null) return null;
		
		for (Cookie c : cookies) {
			if (c.getName().equals(key)) {
				return c.getValue();
			}
		}
		return null;
	}

	/**
	 * <p>
	 * 指定したvelocityテンプレートを描画します。
	 * </p>
	 * <p>
	 * パスは最初の"/"から始まります。 テンプレートの置かれたディレクトリを指定します。 <br>
	 * ({WebContent}/view例えば、直下ではなくsub-dirにあるfile.vmを指定する場合は"/sub-dir/file.vm"と指定する)
	 * </p>
	 * 
	 * @param page
	 */
	protected final void render(String page) {
		// Switches to SPECIFIED_VM and keeps the path for getRenderingPage, replacing any page
		// chosen earlier.
		_rendered = RENDERER.SPECIFIED_VM;
		_renderingPage = page;
	}

	/**
	 * <p>他のコントローラまたは外部サイトにリダイレクトをはります。</p><br>
	 * <strong>NOTE:</strong> RENDERER#REDIRECTが設定されます<br>
	 * dest: 下記形式で渡してください。<br> "controllerName/webParam"<br>
	 * 例) "quit/username/password"<br>
	 * "quit/"<br> "http://google.com/search?q=java"
	 * 
	 * @param dest
	 */
	protected final void redirectTo(String dest) {
		_rendered = RENDERER.REDIRECT;
		_redirectDestination = dest;
	}

	/**
	 * <p>JSONのオブジェクトを描画します。</p>
	 * @param obj
	 */
	protected final void renderJson(String obj) {
		_rendered = RENDERER.JSON;
		_json = obj;
	}

	protected final void renderJsonError(String message) {
		// Adds the message inside the empty data object and selects JSON rendering, giving a
		// failure reply with data.message set.
		JsonObject root = generateResponseJsonObject(false);
		root.getAsJsonObject("result").getAsJsonObject("data").addProperty("message", message);
		_rendered = RENDERER.JSON;
		_json = root.toString();
	}

	protected final void renderJsonSuccess() {
		renderJsonSuccess(null);
	}

	protected final void renderJsonSuccess(JsonElement data) {
		JsonObject root = generateResponseJsonObject(true);
		if (data != null) {
			// A non-null element replaces the empty data object; with null, the reply keeps
			// "data":{} under a "success" status.
			root.getAsJsonObject("result").add("data", data);
		}
		_rendered = RENDERER.JSON;
		_json = root.toString();
	}

	/**
	 * ライセンスが無いことを表します。
	 * noLicenseのフラグを立て、指定したページを描画します。
	 */
	protected final void renderNoLicense(String templatePath) {
		// Sets the same two context flags that a failed checkLicense sets, so the template sees
		// success together with noLicense.
		store("noLicense", true);
		store("success", true);
		render(templatePath);
	}
	
	/**
	 * CorePlus以上のライセンスを持つかを返します。
	 */
	protected final boolean hasLicenseAboveCoreplus() {
		// Plans are checked as a chain. Enterprise implies Standard, and Standard implies both
		// CorePlus and CoreDoublePlus, while those two do not imply each other. An enterprise-only
		// license therefore passes all four checks.
		return hasLicense("plan-coreplus") || hasLicenseAboveStandard();
	}

	/**
	 * CoreDoublePlus以上のライセンスを持つかを返します。
	 */
	protected final boolean hasLicenseAboveCoredoubleplus() {
		return hasLicense("plan-coredoubleplus") || hasLicenseAboveStandard();
	}

	/**
	 * Standard以上のライセンスを持つかを返します。
	 */
	protected final boolean hasLicenseAboveStandard() {
		return hasLicense("plan-standard") || hasLicenseAboveEnterprise();
	}	

	/**
	 * Enterprise以上のライセンスを持つかを返します。
	 */
	protected final boolean hasLicenseAboveEnterprise() {
		return hasLicense("plan-enterprise");
	}	
	
	protected final JsonObject generateResponseJsonObject(boolean isSuccess) {
		// Every reply built here has the shape {"result":{"status":...,"data":{}}}, with status
		// "success" or "failure".
		JsonObject root = new JsonObject();
		JsonObject result = new JsonObject();
		root.add("result", result);
		result.addProperty("status", isSuccess ? "success" : "failure");
		JsonObject data = new JsonObject();
		result.add("data", data);
		return root;
	}

	/**
	 * <p>renderが不要な場合。</p>
	 * <p>ex. ダウンロード時など、ControllerクラスがWebApiResを介さずhttpの状況を直接制御する場合<p>
	 */
	protected final void renderNone() {
		// Marks that the controller writes the HTTP response itself, so no template or JSON is
		// produced.
		_rendered = RENDERER.OTHERS;
	}

	/**
	 * <p>バイナリデータを出力する場合</p>
	 * <strong>NOTE:</strong> RENDERER#OTHERSが設定されます
	 * @param byteArrayData ダウンロードさせるデータ
	 */
	protected final void download(byte[] byteArrayData) {
		_rendered = RENDERER.OTHERS;
	}

	// ===============================================
	// Setter 通常はシステムが自動的に設定するものなので、ユーザは明示的に呼ばないようにしてください。
	// ===============================================
	private HttpServletRequest _request;
	private HttpServletResponse _response;

	/**
	 * <p>
	 * リクエストを設定します。
	 * </p>
	 * <strong>Note:</strong> フレームワーク側の設定に使用します。
	 * 
	 * @param req
	 */
	public final void setRequest(HttpServletRequest req) {
		// Must run before any method that reads parameters, cookies or the request body.
		_request = req;
	}

	/**
	 * <p>
	 * リクエストを取得します。
	 * </p>
	 * 
	 * @return
	 */
	protected HttpServletRequest getRequest() {
		return _request;
	}

	/**
	 * <p>
	 * リスポンスを設定します。
	 * </p>
	 * <strong>Note:</strong> フレームワーク側の設定に使用します。
	 * 
	 * @param res
	 */
	public final void setResponse(HttpServletResponse res) {
		_response = res;
	}

	/**
	 * <p>
	 * リスポンスを取得します。
	 * </p>
	 * 
	 * @return
	 */
	protected HttpServletResponse getResponse() {
		return _response;
	}

	/**
	 * <p>
	 * リクエスト情報を保管します。
	 * </p>
	 * <strong>Note:</strong> フレームワーク側の設定に使用します。
	 * 
	 * @param requestInfo
	 */
	public final void setRequestInfo(ApiRequestInfo requestInfo) {
		_requestInfo = requestInfo;
	}

	/**
	 * <p>
	 * 保管されたリクエスト情報を取得します。
	 * </p>
	 * 
	 * @return
	 */
	protected ApiRequestInfo getRequestInfo() {
		return _requestInfo;
	}

	/**
	 * <p>描画方法を取得します。</p>
	 */
	public final RENDERER getRenderer() {
		return _rendered;
	}

	/**
	 * <p>描画されるページのテンプレートパスを取得します。</p>
	 */
	public final String getRenderingPage() {
		return _renderingPage;
	}

	/**
	 * <p>リダイレクト先を取得します。</p>
	 */
	public final String getRedirectDestination() {
		return _redirectDestination;
	}

	public final String getJson() {
		return _json;
	}

	public final boolean isNeedsEnvelope() {
		return _needsEnvelope;
	}

	public void setNeedsEnvelope(boolean needsEnvelope) {
		this._needsEnvelope = needsEnvelope;
	}

	public boolean isRequireAuthentication() {
		// Defaults to requiring login; subclasses can override this to report that they need none.
		return true;
	}
	
	protected boolean checkLicense(String license) {
		try {
			// A null license counts as licensed. On a LicenseException from ALM.check, the
			// noLicense and success flags are stored and false is returned.
			if (license != null) {
				ALM.check(license);
			}
		} catch (LicenseException e) {
			store("noLicense", true);
			store("success", true);
			return false;
		} 
		return true;
	}
	
	protected boolean hasLicense(String license) {
		// Same check as checkLicense but without touching the context, so the plan helpers can
		// probe several plans without side effects.
		try {
			if (license != null) {
				ALM.check(license);
			}
		} catch (LicenseException e) {
			return false;
		} 
		return true;
	}

	protected JSONObject toJsonRequest() throws McException {
		BufferedReader br = null;
		try {
			// A length of zero, or -1 when the length is unknown, returns null instead of a JSON
			// object.
			if (this._request.getContentLength() > 0) {
				// Uses the request's declared charset and falls back to UTF-8 when none is given.
				br = new BufferedReader(new InputStreamReader(this._request.getInputStream(),
						this._request.getCharacterEncoding() != null ? this._request.getCharacterEncoding() : "utf-8"));
				StringBuilder txt = new StringBuilder();
				for (String line = br.readLine(); line != null; line = br.readLine()) {
					// Lines are joined with "\n" because readLine strips their terminators.
					txt.append(line).append("\n");
				}
				return new JSONObject(txt.toString());
			} else {
				return null;
			}
		} catch (IOException e) {
			// Read failures and parse failures alike reach the caller as McException.
			throw new McException(e);
		} catch (JSONException e) {
			throw new McException(e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					
				}
			}
		}
	}
	
	/**
	 * 例外発生時に、その内容をJSON形式のデータとして標準の形式でレンダリングします。
	 * 
	 * @param cause		レンダリングするエラー
	 * @throws JSONException 
	 */
	protected void renderError(Throwable cause) throws JSONException {
		// Uses its own shape, {"status":false,"error":message}, not the result/data envelope of
		// generateResponseJsonObject.
		JSONObject json = new JSONObject();
		json.put("status", false);
		json.put("error", cause.getMessage());
		this.renderJson(json.toString());
	}
	
	/**
	 * Pair of error code and message that storeError places in the context under "error".
	 */
	public class ErrorInfo {
		
		private int _code;
		private String _message;

		public ErrorInfo(int code, String message) {
			_code = code;
			_message = message;
		}
		
		public int getCode() {
			return _code;
		}
		public String getMessage() {
			return _message;
		}
	}
	
	protected void storeError(JSONObject data) throws JSONException {
		// Both fields must be present, because getInt and getString throw JSONException for a
		// missing code or message.
		ErrorInfo error = new ErrorInfo(data.getInt("code"), data.getString("message"));
		this.store("error", error);
	}
	
	protected String getParamString(String param) {
		// Returns "" when the parameter is absent or empty.
		return getParamString(param, "");
	}
	
	protected String getParamString(String param, String defaultValue) {
		try {
			// The existence check treats a missing and an empty parameter alike, so for example
			// ?name= returns defaultValue.
			return getParamString(param, true);
		} catch (ParameterException e) {
			return defaultValue;
		}
	}
	
	protected String getParamString(String param, boolean checkExistence) throws ParameterException {
		String value = this._request.getParameter(param);
		// With checkExistence false the raw value is returned, and it may be null or empty.
		if (checkExistence && (value == null || value.equals(""))) {
			throw new ParameterException(param + " not found");
		}
		return value;
	}

	protected ApiResponse callApi(ApiCall call, String templatePath) throws McException  {
		// Stores the API data and success flag for the template and selects that template even
		// when the API reported an error; a not-logged-in error has already thrown by this point.
		ApiResponse response = callApi(call);
		this.store("data", response.getData());
		this.store("success", response.isSuccess());

		this.render(templatePath);
		return response;
	}

	/**
	 * API を呼び出します。
	 * <p>
	 * 実行結果が未ログインを示すエラーであった場合のみ例外を発生させます。
	 * </p>
	 * 
	 * @param call Asteria の API を定義した ApiCall 派生クラス
	 * @return 正常な API 実行結果が含まれます。エラーが含まれる場合もありますが、ログアウトが必要なエラーの場合はこのメソッド内にて例外が発生する為、
	 *          条件分岐が発生する予定はありません。
	 * @throws McException 未ログインと同等の状態、ApiCallException が発生した場合
	 */
	protected ApiResponse callApi(ApiCall call) throws McException  {
		// Sends the stored request info, session ID and locale. An ApiCallException from execute
		// propagates to the caller, and only a not-logged-in reply is turned into an exception
		// here.
		ApiResponse response = call.execute(getRequestInfo(), getSessionId(), getLocale());
		if (response.isNecesaryLogout()) {
			throw new NotLoginException();
		}
		return response;
	}

	/**
	 * ダミーの API を呼び出し、その結果とともに指定したテンプレートを描画します。
	 * @throws McException 
	 */
	protected void renderForNoCallApiView(String templatePath) throws McException {
	    // For pages that need no API data. The call still goes through callApi, so a not-logged-in
	    // reply is detected and "data" and "success" are stored.
	    callApi(new ApiGet(DUMMY_CALL_API), templatePath);
	}
	
	private void combineData(DataMap resultMap, DataMap responseMap) {
		// Merges responseMap into resultMap in place. A key already holding a DataMap in resultMap
		// is merged recursively when the response also holds a DataMap, and is kept otherwise.
		// Every other key takes the response value by its type, so result {a:{x:1},b:2} with
		// response {a:{y:3},b:4} becomes {a:{x:1,y:3},b:4}.
		for (String key : responseMap.keySet()) {
			
			if (resultMap.get(key) != null && 
				resultMap.get(key) instanceof DataMap) {
				
				if (resultMap.get(key) instanceof DataMap &&
					responseMap.get(key) instanceof DataMap) {
					combineData(resultMap.getDataMap(key), responseMap.getDataMap(key));
				}
				
			} else {
				
				// Values of any other type, including null, are skipped and leave resultMap
				// unchanged for that key.
				if (responseMap.get(key) instanceof DataMap) {
					resultMap.putDataMap(key, responseMap.getDataMap(key));
				} else if (responseMap.get(key) instanceof DataMapArray) {
					resultMap.putDataArray(key, responseMap.getDataMapArray(key));
				} else if (responseMap.get(key) instanceof StringArray) {
					resultMap.putDataArray(key, responseMap.getStringArray(key));
				} else if (responseMap.get(key) instanceof String) {
					resultMap.putString(key, responseMap.getString(key));
				} else if (responseMap.get(key) instanceof Number) {
					resultMap.putNumber(key, responseMap.getNumber(key));
				} else if (responseMap.get(key) instanceof Boolean) {
					resultMap.putBoolean(key, responseMap.getBoolean(key));
				}
			}
			
		}
	}
	
	protected ApiResponse getDataResponse(DataMap resultMap, String url) throws McException {
		return getDataResponse(resultMap, url, null);
	}

	protected ApiResponse getDataResponse(DataMap resultMap, String url, Map<String, String> params) throws McException {
		// Lets several GET calls fill one shared DataMap; params may be null.
		ApiGet get = new ApiGet(url);
		if(params != null) {
			for(String key : params.keySet()) {
				get.addParameter(key, params.get(key));
			}
		}
		ApiResponse response = get.execute(getRequestInfo(), getSessionId(), getLocale());
		// Applies the same not-logged-in check as callApi.
		if (response.isNecesaryLogout()) {
			throw new NotLoginException();
		}
		// Successful data is merged into resultMap. A failure instead stores the API's data and
		// success=false in the context and leaves resultMap untouched.
		if (response.isSuccess()) {
			combineData(resultMap, response.getData());
		} else {
			this.store("data", response.getData());
			this.store("success", false);
		}
		return response;
	}

}
