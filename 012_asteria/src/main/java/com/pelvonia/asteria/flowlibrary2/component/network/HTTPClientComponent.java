/*
 * Runs the shared request cycle for flow components that speak HTTP, while a subclass's abstract
 * doExecute sends the actual request. execute first builds an HttpExecuteInfo, either from a
 * stored HTTP connection or from the URL, timeout, credential, proxy and certificate properties.
 * It then loads cookies kept in the context and calls doExecute with the input stream, retrying
 * after failures and after statuses outside 3xx and 4xx. A successful response is parsed into a
 * MIME Part and turned into the output stream, and response headers and cookies are saved back.
 * cancel, called from another thread, aborts the client in use and ends the retry loop.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.HTTPConnection;
import com.pelvonia.asteria.connection.HTTPConnectionEntry;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.EncodingProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.PasswordProperty;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.property.UseConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.generic.pki.store.HomeUserStore;
import com.pelvonia.asteria.httpclient.AuthenticationInfo;
import com.pelvonia.asteria.httpclient.ConnectionTimeoutException;
import com.pelvonia.asteria.httpclient.CookieHolder;
import com.pelvonia.asteria.httpclient.FormHelper;
import com.pelvonia.asteria.httpclient.HttpClient;
import com.pelvonia.asteria.httpclient.HttpClientException;
import com.pelvonia.asteria.httpclient.HttpHeader;
import com.pelvonia.asteria.httpclient.HttpHeaders;
import com.pelvonia.asteria.httpclient.HttpLogger;
import com.pelvonia.asteria.httpclient.HttpRequest;
import com.pelvonia.asteria.httpclient.HttpResponse;
import com.pelvonia.asteria.httpclient.HttpVersion;
import com.pelvonia.asteria.httpclient.NameValuePair;
import com.pelvonia.asteria.monitor.util.Base64;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.Idn;
import com.pelvonia.asteria.util.network.HttpClientFactory;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.imime.BooleanHolder;
import com.pelvonia.imime.ByteBuffer;
import com.pelvonia.imime.ContentTypeParser;
import com.pelvonia.imime.HTTPContentParser;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.Part;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.auth.AuthChallengeParser;
import org.apache.commons.httpclient.auth.MalformedChallengeException;

/**
 * <p>Title: HTTPClient Component </p>
 * <p>Description: This is a base class for components using HTTP protocol.</p>
 */

public abstract class HTTPClientComponent extends SimpleComponent
{
    /**
     * Key for the cookie holder in the context's independent map; execute reads it before the
     * first attempt and writes it back after a success, so later executions sharing that map reuse
     * the cookies.
     */
    private static final String COOKIE_KEY = "###COOKIE###";
    /**
     * Option value passed to every Part built by the two createPart methods.
     */
    protected static final int PART_OPTION = 70;

    /**
	 * Constructor
	 */
	public HTTPClientComponent()
    {
        getOutputConnector().setAcceptType(999);

        useConnectionProp = new UseConnectionProperty(USE_CONNECTION_PROPERTY, false, true, true);
        connectionProp = new ConnectionProperty("HTTPConnection", CONNECTION_PROPERTY, false);
        // Links the switch to the connection property. When UseConnection is on, getExecuteInfo
        // takes client, URL and URL encoding from the connection and ignores URL, URLEncoding,
        // Timeout, Username, Password, UseProxy, UseUserClientCert and ClientCertAlias. Path,
        // HTTPVersion, RequestHeaders and FollowRedirects apply in both modes.
        useConnectionProp.setConnectionProperty(connectionProp);

        urlProp = new StringProperty(URL_PROPERTY, false, true);
        urlEncodingProp = new EncodingProperty(URL_ENCODING_PROPERTY, false, true);
        timeoutProp = new IntegerProperty(TIMEOUT_PROPERTY, false, true);
		pathProp = new StringProperty(PATH_PROPERTY, false, true);

		followRedirectsProp = new BooleanProperty(FOLLOW_REDIRECTS_PROPERTY, true, true, true);
        // HTTP/1.0 is the default; getExecuteInfo maps only the exact text HTTP/1.1 to
        // HttpVersion.HTTP_11 and everything else to HTTP_10.
        httpVersionProp = new EnumProperty(HTTP_VERSION_PROPERTY, false, true, HTTP10);
        httpVersionProp.addEnumeration(HTTP10);
		httpVersionProp.addEnumeration(HTTP11);
		requestHeadersProp = new SimpleCategoryProperty(REQUEST_HEADERS_CATEGORY);
		responseHeadersProp = new SimpleCategoryProperty(RESPONSE_HEADERS_CATEGORY);

		retryIntervalProp = new IntegerProperty(RETRY_INTERVAL_PROPERTY, true, true);
		retryCountProp = new IntegerProperty(RETRY_COUNT_PROPERTY, true, true);
        usernameProp = new StringProperty(USERNAME_PROPERTY, false, true);
		passwordProp = new PasswordProperty(PASSWORD_PROPERTY, false, true);
        passwordProp.setKey("HTTP");
		useUserClientCertProp = new BooleanProperty(USE_USER_CLIENT_CERT, false, false, false);
		clientCertAliasProp = new StringProperty(CLIENT_CERT_ALIAS, false, true);
		useProxyProp = new BooleanProperty(USE_PROXY_PROPERTY, false, false, false);
        // Built with STATE_HTTP_EXCEPTION; execute gives the FlowException it throws the same
        // state value 1 whenever a response was received.
        httpExceptionProp = new ExceptionProperty(HTTP_EXCEPTION_PROPERTY, STATE_HTTP_EXCEPTION);

        registProperty(httpExceptionProp);
		registProperty(pathProp);
        registProperty(useConnectionProp);
        registProperty(connectionProp);
		registProperty(urlProp);
        registProperty(urlEncodingProp);
		registProperty(timeoutProp);
        registProperty(httpVersionProp);
		registProperty(requestHeadersProp);
		registProperty(responseHeadersProp);
		registProperty(retryIntervalProp);
		registProperty(retryCountProp);
		registProperty(followRedirectsProp);
		registProperty(usernameProp);
		registProperty(passwordProp);
		registProperty(useUserClientCertProp);
		registProperty(clientCertAliasProp);
        registProperty(useProxyProp);
    }

	/**
	 * Create headers from the RequestHeaders properties
	 */
    private HttpHeaders getHeadersFromRequestHeaderProperties()
	{
		// Builds one header per variable of the RequestHeaders category, with the variable name as
		// header name and the value's toString as header value; an empty category yields an empty
		// header list.
		HttpHeaders ret = new HttpHeaders();
		VariableList headersList = requestHeadersProp.getVariables();
		Iterator iter = headersList.keySet().iterator();
		while ( iter.hasNext() ) {
			String name = (String)iter.next();
			Value value = headersList.getValue(name);
			ret.addHeader( new HttpHeader(name, value.toString()) );
		}
		return ret;
	}

	/**
	 * Set ResponseHeader Properties from received headers
	 * @param headers HttpHeaders
	 */
    private void setResponseHeaderPropertiesFromHeaders(StreamDataObject os, HttpHeaders headers)
	{
		// The outer loop walks every received header and the inner loop every configured
		// ResponseHeaders name. Names match case-insensitively, and the value is stored under the
		// configured spelling, both in the property and as a stream variable on the output.
		// Received headers with no configured name are not copied.
		Iterator iter = headers.iterator();
		while ( iter.hasNext() ) {
			HttpHeader header = (HttpHeader)iter.next();
			Iterator keyIter = responseHeadersProp.keySet().iterator();
			while ( keyIter.hasNext() ) {
				String thisResponseHeader = (String)keyIter.next();
				if ( thisResponseHeader.equalsIgnoreCase(header.getName()) ) {
					Value v = new Value(header.getValue());
					responseHeadersProp.getVariables().putValue(thisResponseHeader, v);
                    os.putStreamVariable(thisResponseHeader, v);
				}
			}
		}
	}

    /**
     * 接続プロパティから実行情報を取得
     *
     * @return HttpExecuteInfo
     * @throws FlowException 取得に失敗した場合
     */
    protected HttpExecuteInfo getExecuteInfo(ExecuteContext context) throws FlowException {

        HttpClient client = null;
        String url = null;
        String enc = null;

        if (useConnectionProp.booleanValue()) {
            // HTTPコネクションを使用
            HTTPConnection con = null;
            // A TestContext hands out the connection entry directly, so the connection is built
            // from that entry instead of being fetched from the context.
            if (context instanceof TestContext) {
                // テスト実行時
                con = new HTTPConnection(((TestContext)context).getConnectionEntry(connectionProp.getConnectionType(), connectionProp.getValue()));
            }
            else {
                con = (HTTPConnection)context.getConnection(connectionProp);
            }
            // 接続生成
            try {
                // In this branch the connection entry, not the UseUserClientCert property, decides
                // whether the running user's certificate store is loaded.
                if (((HTTPConnectionEntry)con.getEntry()).useUserClientCert()) {
                    client = con.getHTTPClient(getUserStore(context));
                }
                else {
                    client = con.getHTTPClient();
                }
            }
            catch (ConnectionException e) {
                // HTTP接続の取得時にエラーが発生
                throw new FlowException(e);
            }
            // URL
            url = con.getURL();
            // URLエンコーディング
            enc = ((HTTPConnectionEntry)con.getEntry()).getURLEncoding();
        }
        else {
            url = urlProp.strValue();
            enc = urlEncodingProp.getEncoding();

            // SSL is chosen from the URL property text alone, before Path is appended: a URL
            // starting with https gets an SSL-capable client.
            boolean bSSL = url.startsWith("https");
            if (useUserClientCertProp.booleanValue()) {
                // 実行ユーザの証明書と秘密鍵を使用
                client = HttpClientFactory.createHttpClient(bSSL, false, getUserStore(context), clientCertAliasProp.strValue());
            }
            else {
                client = HttpClientFactory.createHttpClient(bSSL, false);
            }

            // プロキシ設定
            if (! useProxyProp.booleanValue()) {
                // Clearing the proxy host makes the client connect directly unless UseProxy is
                // set.
                client.setProxyHost(null);
            }

            // 認証情報設定
            String username = usernameProp.strValue();
            String password = passwordProp.strValue();
            // Credentials are set only for a non-empty username, under the same null key that
            // doExecute later uses to read them back for WSSE. The Timeout property is in seconds
            // and is multiplied by 1000 below, so 30 becomes 30000.
            if (username.length() > 0) {
                client.setAuthenticationInfo(null, new AuthenticationInfo(username, password));
            }

            // タイムアウト
            client.setTimeout(timeoutProp.intValue() * 1000);
        }

        // パスを付加
        url += pathProp.strValue();

        HttpVersion httpVersion = HttpVersion.HTTP_10;
        if (httpVersionProp.strValue().equals(HTTP11)) {
            httpVersion = HttpVersion.HTTP_11;
        }

        // Requestヘッダの設定
        HttpHeaders headers = getHeadersFromRequestHeaderProperties();
        try {
            // Idn.getURL converts the combined text to a URL. A malformed URL becomes a
            // ComponentException, which is never retried because getExecuteInfo runs before
            // execute's retry loop.
            return new HttpExecuteInfo(client, Idn.getURL(url), enc, httpVersion, headers, followRedirectsProp.booleanValue());
        }
        catch (MalformedURLException e) {
            // URLの生成に失敗
            throw new ComponentException(e);
        }
    }

    /**
     * 証明書の検索に使用する実行ユーザを取得
     *
     * @return UserStore
     */
    private HomeUserStore getUserStore(ExecuteContext context) {

        // Falls back to the project owner when the context has no user, so the certificate store
        // is initialised with one of the two.
        User user = context.getUser();
        if (user == null) {
            user = context.getProjectOwner();
        }

        HomeUserStore userStore = new HomeUserStore();
        userStore.init(user);
        return userStore;
    }

    /**
	 * Execute
	 *
	 */
    public boolean execute(ExecuteContext context) throws FlowException
    {
        // Built once per execute, so every retry attempt reuses the same client, URL and header
        // list.
        HttpExecuteInfo info = getExecuteInfo(context);

        // クッキー取得
        CookieHolder cookies = (CookieHolder)context.getIndependentMap().get(COOKIE_KEY);
        // Cookies saved by an earlier successful run in the same context are handed to the client
        // before the first attempt.
        if (cookies != null) {
            // クッキー設定
            info.client.setCookies(cookies);
        }

        // リトライ対応
		Exception caughtException = null;
		// RetryCount counts extra attempts, so 2 gives 3 attempts.
		int retryCount = retryCountProp.intValue() + 1; // リトライ回数 + 実際の実行
		// Negative counts are clamped so at least one attempt runs: -5 gives -4, which then
		// becomes 1.
		retryCount = (retryCount < 1) ? 1 : retryCount;
		int retryInterval = retryIntervalProp.intValue();
		// A negative interval becomes 0 seconds, meaning no pause between attempts.
		retryInterval = (retryInterval < 0) ? 0 : retryInterval;
        HttpResponse response = null;
        // Reset before the loop so that a cancel from an earlier run does not stop this one.
        _canceled = false;
        for (int i=0; i<retryCount; i++)
		{
			try
			{
                // Published so cancel on another thread can abort this request; the finally block
                // clears it again whether the call returns or throws.
                _currentClient = info.client;
                // HTTP実行
                response = doExecute(info, context, getInputConnector().getStream());
                _currentClient = null;

				// Only a successful response produces output. Any other status becomes a
				// ComponentException in the else branch, which is caught below and may be retried.
				if ( response.getSuccessful() )
				{
					Part part = createPart(response);

                    // 出力ストリームを生成
                    StreamDataObject os = createOutputStream(part);

                    // レスポンスコードをStreamVariableとして付与
                    os.putStreamVariable("StatusCode", new Value(response.getStatusCode()));

					// The stream is set as output before the response headers are added to it as
					// stream variables.
					setOutputStream(os, false);

                    // レスポンスヘッダプロパティを設定
					setResponseHeaderPropertiesFromHeaders(os, response.getHeaders());

                    // クッキー設定
                    context.getIndependentMap().put(COOKIE_KEY, info.client.getCookies());

					// Cookies are stored back only on this success path.
					return true;
				}
				else {
                    // 不正ステータスコード
                    throw new ComponentException(response.getStatusLine());
                }
			}
            catch (MIMEException e)
            {
                // A MIME parse error is not retried. It leaves the loop at once with a message
                // looked up by 8000 plus the parser's error code, and it skips the status details
                // added after the loop.
                throw new ComponentException(ExecuteInfo.getInstance().getMessage(8000 + e.getCode()));
            }
            catch (Exception e) {
                // Only the last caught exception is kept. After a cancel the loop breaks here,
                // without the retry check or a pause.
                caughtException = e;
                if (_canceled) {
                    break;
                }
			}
			finally {
                _currentClient = null;
			}

			// response is declared outside the loop, so if an attempt throws before doExecute
			// returns, it still holds the previous attempt's response, or null on the first
			// attempt.
			if ( ! isRetryTarget(response) ) {
                // 異常終了もしくはリトライ対象外
                break;
            }
			// There is no pause after the last attempt; for example, 3 attempts with interval 2
			// sleep 2000 ms twice.
			if ( i < (retryCount - 1) ) {
				try {
					Thread.sleep(retryInterval * 1000);
				}
				catch (InterruptedException ex) {}
			}

            // Reports to the context after each failed attempt that the component is still
            // running.
            context.notifyRunning();
        }
        // Reached when attempts run out, when a cancel happened, or when the last response was not
        // a retry target.
        FlowException fe = null;
        // 例外を変換
        if (caughtException instanceof FlowException) {
            fe = (FlowException)caughtException;
        }
        else if (caughtException instanceof ConnectionTimeoutException) {
            fe = new ComponentException(getMessage(CONNECTION_TIMEOUT_EXCEPTION));
        }
        else {
            fe = new ComponentException(caughtException);
        }
        // When a response exists, its status code becomes the error code and its status line and
        // body are attached as parameters; for example, a 404 gives error code "404".
        if (response != null) {
            fe.setState(1);
            fe.setErrorCode(Integer.toString(response.getStatusCode()));
            fe.addParam(HTTP_STATUS_LINE_PARAMETER, new Value(response.getStatusLine()));
            fe.addParam(HTTP_BODY_PARAMETER, new Value(response.getBody()));

            // MIMEストリームを付加
            try {
                // The error stream always comes from the type-128 factory, cast to the MIME
                // factory, whatever factory the output connector uses on success.
                StreamFactoryMIME factory = (StreamFactoryMIME)StreamFactory.getInstance(128);
                StreamDataObject os = factory.create(createPart(response));
                // レスポンスコードをStreamVariableとして付与
                os.putStreamVariable("StatusCode", new Value(response.getStatusCode()));
                fe.setStream(os);
            }
            catch (MIMEException ex) {
                // A parse failure here is only logged, and the FlowException is still thrown,
                // without a stream.
                context.error(ex);
            }
        }
        throw fe;
	}

    /**
     * リトライ対象かどうかを判定
     *
     * @param response HTTP実行結果
     * @return リトライ対象ならtrue、そうでなければfalse
     */
    private boolean isRetryTarget(HttpResponse response) {

        // No response means the attempt failed before any status arrived, such as on an I/O error,
        // so it is retried.
        if (response == null) {
            return true;
        }

        int code = response.getStatusCode();
        // A 3xx or 4xx status ends the loop, so 302 and 404 stop it; any other status, such as 500
        // or 503, is retried.
        if (code >= 300 && code < 400) {
            // リダイレクト
            return false;
        }
        else if (code >= 400 && code < 500) {
            // クライアントエラー
            return false;
        }
        // それ以外はリトライ対象
        return true;
    }

    /**
     * 出力ストリームを生成
     *
     * @param part Part
     * @return StreamDataObject
     * @throws FlowException 生成に失敗した場合
     */
    protected StreamDataObject createOutputStream(Part part) throws FlowException {

        StreamDataObject os = null;
        // The output follows the output connector's factory. Type 128 wraps the whole Part, a text
        // factory decodes the body only when a charset is declared, and any other factory gets the
        // raw body bytes.
        StreamFactory factory = getOutputConnector().getStreamFactory();
        if (factory.getType() == 128) {
            // MIMEストリームの場合はMIMEストリームを生成
            os = new StreamDataMIME(part);
            factory.setProperties(os);
        }
        else if (factory instanceof StreamFactoryText) {
            // テキストストリームの場合
            String charset = getCharset(part);
            // A Content-Type without a charset parameter, such as image/png, leaves the body
            // binary even for a text output.
            if (charset == null) {
                // バイナリとする
                os = factory.create(part.getBody().toByteArray());
            }
            else {
                // テキストとする
                os = ((StreamFactoryText)factory).create(part.getBodyText());
            }
        }
        else {
            // その他はボディ部のバイナリとする
            os = factory.create(part.getBody().toByteArray());
        }
        return os;
    }

    /**
     * HTTP実行
     *
     * @param info HTTP実行情報
     * @param context ExecuteContext
     * @param stream InputStream
     * @return HttpResponse
     * @throws IOException 入出力エラーが発生
     * @throws HttpClientException HTTP関連のエラーが発生
     * @throws StreamException ストリームデータの読み込み中にエラーが発生
     */
    protected HttpResponse doExecute(HttpExecuteInfo info, ExecuteContext context, StreamDataObject stream) throws IOException, HttpClientException, StreamException {

        // Makes the first request. A 401 that carries a wsse challenge, with credentials present,
        // triggers exactly one more request that adds an X-WSSE header.
        HttpResponse response = doExecute(info.client, info.url, context, info.encoding, info.httpVersion, info.headers, info.followRedirects, stream);
        if (response.getStatusCode() == 401) {
            AuthenticationInfo authInfo = info.client.getAuthenticationInfo(null);
            // WWW-Authenticateヘッダ取得
            HttpHeader wwwAuth = response.getHeaders().getHeader("WWW-Authenticate");
            // The scheme is parsed from the WWW-Authenticate value. Any other scheme, a missing
            // header or missing credentials return the 401 response unchanged.
            if (authInfo != null && wwwAuth != null && "wsse".equals(AuthChallengeParser.extractScheme(wwwAuth.getValue()))) {
                // WSSE対応
                String wsseValue = getWSSEHeaderValue(wwwAuth, authInfo);
                if (wsseValue != null) {
                    // The header is added to info.headers itself, so later retry attempts in
                    // execute send it too, next to any further one added on another 401.
                    info.headers.addHeader(new HttpHeader("X-WSSE", wsseValue));
                    response = doExecute(info.client, info.url, context, info.encoding, info.httpVersion, info.headers, info.followRedirects, stream);
                }
            }
        }
        return response;
    }

    /**
     * HTTP実行
     *
     * @param client HttpClient
     * @param url URL
     * @param context ExecuteContext
     * @param encoding エンコーディング
     * @param httpVersion HTTPバージョン
     * @param headers Requestヘッダ
     * @param followRedirects リダイレクト追従するかどうか
     * @param stream Requestボディ
     * @return HttpResponse
     * @throws IOException 入出力エラーが発生
     * @throws HttpClientException HTTP実行時にエラーが発生
     * @throws StreamException ストリームデータの読み込み中にエラーが発生
     */
    protected abstract HttpResponse doExecute(HttpClient client, URL url, ExecuteContext context, String encoding, HttpVersion httpVersion, HttpHeaders headers, boolean followRedirects, StreamDataObject stream)
            throws IOException, HttpClientException, StreamException;

    private Map getParam(StreamDataParameterList stream) {

        // Maps each field name of the parameter stream to its value by position. A HashMap keeps
        // no field order, and a repeated field name keeps only its last value.
        Map map = new HashMap();
        FieldDefinition fd = stream.getFieldDefinition();
        int len = fd.getFieldCount();
        for (int i=0; i<len; i++) {
            map.put(fd.getField(i).getName(), stream.getValue(i));
        }
        return map;
    }

    /**
     * Stream内のパラメータから FormHelper を生成
     *
     * @param stream ParameterStream
     * @param encoding エンコーディング
     * @return FormHelper
     * @throws HttpClientException HTTP関連エラーが発生
     */
    protected FormHelper getFormHelper(StreamDataParameterList stream, String encoding) throws HttpClientException {

        FormHelper fh = new FormHelper();
        // The encoding is set even when stream is null, which yields an empty form.
        fh.setCharacterEncoding(encoding);
        if (stream != null) {
            Map map = getParam(stream);
            Iterator iter = map.keySet().iterator();
            while (iter.hasNext()) {
                String name = (String)iter.next();
                Value value = (Value)map.get(name);
                fh.addField(new NameValuePair(name, value.strValue()));
            }
        }
        return fh;
    }

    /**
     * HttpRequest から Part を生成
     *
     * @param request HttpRequest
     * @return Part
     */
    protected static Part createPart(HttpRequest request) {

        // Rebuilds a raw HTTP message and parses it with HTTPContentParser: each header line plus
        // CRLF, a blank CRLF line, then the body if there is one. Header text is encoded with the
        // platform default charset.
        ByteBuffer buf = new ByteBuffer();
        // ヘッダ
        Iterator iter = request.getHeaders().iterator();
        while (iter.hasNext()) {
            HttpHeader header = (HttpHeader)iter.next();
            buf.append(header.toString().getBytes());
            buf.append(CRLF.getBytes());
        }
        buf.append(CRLF.getBytes());
        // ボディ
        if (request.getBody() != null) {
            buf.append(request.getBody());
        }
        return new Part(buf, new HTTPContentParser(), PART_OPTION);
    }

    /**
     * HttpResponse から Part を生成
     *
     * @param response HttpResponse
     * @return Part
     */
    protected static Part createPart(HttpResponse response) {

        // Uses the same layout as the request version; only headers and body are included, not the
        // status line.
        ByteBuffer buf = new ByteBuffer();
        // ヘッダ
        Iterator iter = response.getHeaders().iterator();
        while (iter.hasNext()) {
            HttpHeader header = (HttpHeader)iter.next();
            buf.append(header.toString().getBytes());
            buf.append(CRLF.getBytes());
        }
        buf.append(CRLF.getBytes());
        // ボディ
        if (response.getBody() != null) {
            buf.append(response.getBody());
        }
        return new Part(buf, new HTTPContentParser(), PART_OPTION);
    }

    /**
	 * Get a character set defined in MIMEParts
	 */
    protected String getCharset(Part part)
	{
		String strCharset = null;

		ContentTypeParser parser = new ContentTypeParser();
		BooleanHolder bExist = new BooleanHolder(false);
		// The charset is read only when a Content-Type header exists; for example, text/html;
		// charset=UTF-8 gives UTF-8. The result is null when either the header or the parameter is
		// missing.
		if ( part.getField("Content-Type", parser, bExist) && bExist.b )
		{
			strCharset = parser.getParameter("charset", bExist);

			if (! bExist.b) {
                strCharset = null;
            }
        }
		return strCharset;
	}

    /**
     * 現在実行中のタスクのキャンセル処理を行う
     *
     * @return 実行中ならtrue、そうでなければfalse
     */
    public boolean cancel() {

        // Acts only while execute has a request in flight. The flag is set before abort so that
        // the exception from the aborted call makes execute stop instead of retrying. A
        // NullPointerException from abort is swallowed, and cancel still returns true.
        if (_currentClient != null)
        {
            _canceled = true;
            try {
                _currentClient.abort();
            }
            catch (NullPointerException e) {
                // 中断時のNPEは無視する
            }
            return true;
        }
        return false;
    }

    /**
     * WSSEヘッダの値を取得
     *
     * @param wwwAuth WWW-Authenticateヘッダ
     * @param authInfo 認証情報
     * @return WSSEヘッダの値、チャレンジが不正な場合はnull
     */
    private String getWSSEHeaderValue(HttpHeader wwwAuth, AuthenticationInfo authInfo) {

        try {
            // Reads the challenge parameters; profile defaults to UsernameToken when the challenge
            // names none.
            Map params = AuthChallengeParser.extractParams(wwwAuth.getValue());
            String profile = (String)params.get("profile");
            if (profile == null) {
                profile = "UsernameToken";
            }
            String username = authInfo.getUsername();
            // The nonce is a UUID string, and Created is the current local time with a numeric
            // zone offset.
            String nonce = new UUID().toString("");
            String created = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date());
            // PasswordDigest is the Base64 of the SHA-1 hash of nonce, created and password
            // concatenated and encoded as UTF-8. Nonce is sent Base64-encoded, and Created as
            // plain text.
            String digestInput = nonce + created + authInfo.getPassword();
            byte[] passwordDigest = MessageDigest.getInstance("SHA").digest(digestInput.getBytes("utf-8"));
            String ret = MessageFormat.format("{0} Username=\"{1}\", PasswordDigest=\"{2}\", Nonce=\"{3}\", Created=\"{4}\"", profile, username, Base64.encode(passwordDigest), Base64.encode(nonce.getBytes("utf-8")), created);
            return ret;
        }
        catch (MalformedChallengeException e) {
            // A malformed challenge yields null, and doExecute then returns the 401 response
            // without a second request.
            return null;
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Every Java platform must support SHA and UTF-8, so these branches only turn a
            // checked exception into an IllegalStateException.
            throw new IllegalStateException();
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new IllegalStateException();
        }
    }

    /**
     * 指定の名前のHTTPヘッダを取得
     *
     * @param headers HTTPヘッダリスト
     * @param name ヘッダ名
     * @return HTTPヘッダ、存在しない場合はnull
     */
    protected HttpHeader getHttpHeader(HttpHeaders headers, String name) {

        // Returns the first header whose name matches case-insensitively, or null when none does.
        Iterator it = headers.iterator();
        while (it.hasNext()) {
            HttpHeader h = (HttpHeader)it.next();
            if (h.getName().equalsIgnoreCase(name)) {
                return h;
            }
        }
        return null;
    }

    /**
     * httpclientロガー
     */
    protected static class Logger implements HttpLogger {

        /**
         * Forwards the HTTP client's log output to the execute context: info and error go to the
         * same levels, and debug goes to debugInfo.
         */
        private ExecuteContext _context;

        public Logger(ExecuteContext context) {
            _context = context;
        }

        public void info(String message) {
            _context.info(message);
        }

        public void error(String message) {
            _context.error(message);
        }

        public void debug(String message) {
            _context.debugInfo(message);
        }
    }

    /**
     * HTTP実行情報
     */
    protected static class HttpExecuteInfo {

        /**
         * A mutable holder filled by getExecuteInfo. Its fields are public so doExecute and
         * subclasses read them directly, and the WSSE retry extends headers in place.
         */
        public HttpClient client;
        public URL url;
        public String encoding;
        public HttpVersion httpVersion;
        public HttpHeaders headers;
        public boolean followRedirects;

        public HttpExecuteInfo(HttpClient client, URL url, String encoding, HttpVersion httpVersion, HttpHeaders headers, boolean followRedirects) {
            this.client = client;
            this.url = url;
            this.encoding = encoding;
            this.httpVersion = httpVersion;
            this.headers = headers;
            this.followRedirects = followRedirects;
        }
    }

    /**
     * 現在実行中のHTTP実行に使用中の HttpClient
     */
    private HttpClient _currentClient = null;

    /**
     * Set by cancel() while a request is running, so that execute stops instead of retrying.
     */
    private volatile boolean _canceled = false;

    //
    // child component property
    //
    private UseConnectionProperty useConnectionProp;
    private ConnectionProperty connectionProp;
    private StringProperty urlProp;
    private EncodingProperty urlEncodingProp;
    private IntegerProperty timeoutProp;
    private StringProperty pathProp;
    private EnumProperty httpVersionProp;
    private SimpleCategoryProperty requestHeadersProp;
    private SimpleCategoryProperty responseHeadersProp;
    private IntegerProperty retryIntervalProp;
    private IntegerProperty retryCountProp;
    private BooleanProperty followRedirectsProp;
    private StringProperty usernameProp;
    private PasswordProperty passwordProp;
    private BooleanProperty useUserClientCertProp;
    private StringProperty clientCertAliasProp;
    private BooleanProperty useProxyProp;
    private ExceptionProperty httpExceptionProp;

    //
    // constants
    //
    private final static String CRLF = "\r\n";
    /**
     * The exact texts offered by the HTTPVersion enumeration and compared in getExecuteInfo.
     */
    private final static String HTTP10 = "HTTP/1.0";
    private final static String HTTP11 = "HTTP/1.1";
    private final static String REQUEST_HEADERS_CATEGORY = "RequestHeaders";
    private final static String RESPONSE_HEADERS_CATEGORY = "ResponseHeaders";
    private final static String CONNECTION_PROPERTY = "Connection";
    private final static String PATH_PROPERTY = "Path";
	private final static String HTTP_VERSION_PROPERTY = "HTTPVersion";
	private final static String RETRY_INTERVAL_PROPERTY = "RetryInterval";
	private final static String RETRY_COUNT_PROPERTY = "RetryCount";
    private final static String USE_CONNECTION_PROPERTY = "UseConnection";
    private final static String URL_PROPERTY = "URL";
    private final static String URL_ENCODING_PROPERTY = "URLEncoding";
    private final static String TIMEOUT_PROPERTY = "Timeout";
    private final static String FOLLOW_REDIRECTS_PROPERTY = "FollowRedirects";
    private final static String HTTP_EXCEPTION_PROPERTY = "HTTPException";
    private final static String HTTP_STATUS_LINE_PARAMETER = "HTTPStatusLine";
    private final static String HTTP_BODY_PARAMETER = "HTTPBody";
    private final static String USERNAME_PROPERTY = "Username";
    private final static String PASSWORD_PROPERTY = "Password";
    private final static String USE_USER_CLIENT_CERT = "UseUserClientCert";
    private final static String CLIENT_CERT_ALIAS = "ClientCertAlias";
    private final static String USE_PROXY_PROPERTY = "UseProxy";
    private final static String ENCRYPTION_KEY = "HTTP";
    /**
     * STATE_HTTP_EXCEPTION is the state given to httpExceptionProp; CONNECTION_TIMEOUT_EXCEPTION
     * is the key getMessage uses for a ConnectionTimeoutException.
     */
    private final static int STATE_HTTP_EXCEPTION = 1;
    private final static String CONNECTION_TIMEOUT_EXCEPTION = "2";
}
