/*
 * Represents a Slack connection that keeps no open session, so open, close, commit, rollback,
 * reset, init and term do nothing and isAlive returns false. getHttpClient builds a fresh client
 * for each call from the SlackConnectionEntry's timeout and proxy flag, adding the SSL socket
 * factory when one can be obtained. test sends an authenticated GET to Slack's api.test endpoint
 * and passes the reply to checkResponseAndGetSlackResponseJson. That method turns a failed status,
 * an empty body or a missing ok flag into HttpException. test maps every outcome, including
 * exceptions, to a TestResult.
 */
package com.pelvonia.asteria.flowlibrary2.component.network.connection;

import com.google.gson.Gson;
import com.pelvonia.asteria.connection.AbstractConnection;
import com.pelvonia.asteria.connection.ConnectionContext;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.TestParam;
import com.pelvonia.asteria.connection.TestResult;
import com.pelvonia.asteria.flowlibrary2.component.network.rest.json.SlackResponseJson;
import com.pelvonia.asteria.httpclient.HttpClient;
import com.pelvonia.asteria.httpclient.HttpException;
import com.pelvonia.asteria.httpclient.HttpHeader;
import com.pelvonia.asteria.httpclient.HttpHeaders;
import com.pelvonia.asteria.httpclient.HttpMethod;
import com.pelvonia.asteria.httpclient.HttpRequest;
import com.pelvonia.asteria.httpclient.HttpResponse;
import com.pelvonia.asteria.httpclient.HttpVersion;
import com.pelvonia.asteria.security.ssl.SSLClientManager;
import com.pelvonia.asteria.util.Idn;
import com.pelvonia.asteria.util.network.HttpClientFactory;
import com.pelvonia.asteria.util.network.SSLManager;
import com.pelvonia.asteria.util.network.SSLManagerException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * <p>タイトル: SlackConnection.java</p>
 * <p>説明: Slack接続情報クラス</p>
 */
public class SlackConnection extends AbstractConnection {
	/** ヘッダ Authorization */
	public static final String AUTHORIZATION = "Authorization";
	/** エンコード設定 */
	public static final String ENCODING = "utf-8";

	/** テスト情報URL */
	public static final String TEST_URL = "https://slack.com/api/api.test";

	/** Slackのエラー情報 */
	public static final String SLACK_ERROR = "Slack Error";

	/**
	 * Shared by every instance; Gson instances are thread-safe, so concurrent tests can parse with
	 * it.
	 */
	protected static final Gson _gson = new Gson();
	/**
	 * コンストラクタ
	 * @param entry Slack接続情報エントリ
	 */
	public SlackConnection(ConnectionEntry entry) {
		// getHttpClient and test cast the stored entry to SlackConnectionEntry, so the entry must
		// be of that type.
		super(entry);
	}

	/**
	 * 基盤との接続を開始する。
	 * @throws ConnectionException 接続時に何らかの問題が発生した場合
	 */
	@Override
	public void open() throws ConnectionException {
	}

	/**
	 * 基盤との接続を終了する。
	 * @throws ConnectionException 接続解除時に何らかの問題が発生した場合
	 */
	@Override
	public void close() throws ConnectionException {
	}

	/**
	 * 接続の生存を確認する。
	 * @return true:生きている false:死んでいる
	 */
	@Override
	public boolean isAlive() {
		// Since nothing is held open, the connection always reports itself as not alive.
		return false;
	}

	/**
	 * コネクション情報を初期化する。
	 * @param context コネクション情報
	 * @throws ConnectionException 設定に不備がある場合
	 */
	@Override
	public void init(ConnectionContext context) throws ConnectionException {

	}

	/**
	 * コネクションの終了処理を行う。
	 * @param context コネクション情報
	 * @throws ConnectionException 設定に不備がある場合
	 */
	@Override
	public void term(ConnectionContext context) throws ConnectionException {

	}

	/**
	 * コミットを行う。(処理なし)
	 * @param context コネクション情報
	 * @throws ConnectionException 設定に不備がある場合
	 */
	@Override
	public void commit(ConnectionContext context) throws ConnectionException {
	}

	/**
	 * ロールバックを行う。(処理なし)
	 * @param context コネクション情報
	 * @throws ConnectionException 設定に不備がある場合
	 */
	@Override
	public void rollback(ConnectionContext context) throws ConnectionException {
	}

	/**
	 * リセットを行う。(処理なし)
	 * @param context コネクション情報
	 * @throws ConnectionException 設定に不備がある場合
	 */
	@Override
	public void reset(ConnectionContext context) throws ConnectionException {
	}

	/**
	 * 接続のテストを行う。
	 * @return 結果
	 */
	@Override
	public TestResult test() {
		// The argument of test(Object) is never read, so passing null changes nothing.
		return test(null);
	}

	/**
	 * 接続のテストを行う。
	 * 
	 * @return 結果
	 */
	@Override
	public TestResult test(Object obj) {
		SlackConnectionEntry entry = (SlackConnectionEntry)getEntry();
		HttpClient client = getHttpClient();
		String enc = ENCODING;
		String url = TEST_URL;
		HttpVersion httpVersion = HttpVersion.HTTP_11;
		// The only header is a bearer Authorization built from the entry's API token.
		HttpHeaders headers = new HttpHeaders();

		// SlackテストHTTPヘッダ設定
		headers.addHeader(new HttpHeader(AUTHORIZATION, "Bearer " + entry.getApiToken()));

		try {
			HttpRequest request = new HttpRequest(HttpMethod.GET, Idn.getURL(url), enc);
			request.setHttpVersion(httpVersion);
			request.appendHeaders(headers);
			// Redirects are followed, so the test judges the final response.
			request.setFollowsRedirects(true);

			// 実行
			HttpResponse response = client.execute(request);

			// Slackに固有のエラーがあるかをチェック
			SlackResponseJson responseJson = checkResponseAndGetSlackResponseJson(response, enc);

			// The status line is recorded for HTTP failures and for successes, while a Slack-level
			// failure records Slack's error text under SLACK_ERROR instead.
			TestResult ret;
			if (response.getStatusCode() >= 400) {
				ret = new TestResult(false);
				ret.addParam(TestParam.HTTP_STATUS_LINE, response.getStatusLine());

			} else if (!responseJson.getOk()) {
				// This covers an HTTP-successful reply whose JSON reports ok=false, so the test
				// result is false.
				ret = new TestResult(responseJson.getOk());
				ret.addParam(SLACK_ERROR, responseJson.getError());

			} else {
				ret = new TestResult(responseJson.getOk());
				ret.addParam(TestParam.HTTP_STATUS_LINE, response.getStatusLine());
			}

			return ret;

		} catch (HttpException ex) {
			// HttpException from the response check and IOException from sending or decoding,
			// including UnsupportedEncodingException, both become a failed result carrying the
			// exception.
			return new TestResult(ex);
		} catch (IOException ex) {
			return new TestResult(ex);
		}
	}

	/**
	 * HttpClientを返す。
	 * @return SlackにアクセスするためのHTTPクライアント
	 */
	public HttpClient getHttpClient() {
		SlackConnectionEntry entry = (SlackConnectionEntry)getEntry();
		HttpClient httpClient = HttpClientFactory.createHttpClient(true);
		// The entry stores seconds, so the default of 60 becomes a 60000 ms timeout.
		httpClient.setTimeout(entry.getMilliSecTimeout());
		if (!entry.useProxy()) {
			// Without the proxy flag the proxy host is cleared, so the client connects directly.
			httpClient.setProxyHost(null);
		}

		// SSLManagerからSSLSocketFactoryを取得
		SSLClientManager mgr;
		try {
			// If no SSL client manager is available, or getting one throws, the client keeps its
			// default socket factory.
			mgr = SSLManager.getSSLClientManager(false);
			if (mgr != null) {
				httpClient.setSSLSocketFactory(mgr.getSSLSocketFactory());
			}
		} catch (SSLManagerException e) {
			// SSLクライアント設定が取得できない場合は無視する。
		}

		return httpClient;
	}

	/**
	 * レスポンスが正常か確認し、レスポンスのSlack JSONを返す。
	 * @param response httpレスポンス
	 * @param encoding エンコード
	 * @return SlackレスポンスJSON
	 * @throws HttpException HTTP例外
	 * @throws UnsupportedEncodingException 未サポートエンコーディング例外
	 */
	private SlackResponseJson checkResponseAndGetSlackResponseJson(HttpResponse response, String encoding)
			throws HttpException, UnsupportedEncodingException {

		// The status is checked before the body and JSON, so callers never receive parsed JSON
		// from a failed HTTP response.
		if (!response.getSuccessful()) {
			throw new HttpException(response.getStatusLine());
		}

		byte[] body = response.getBody();
		if (body == null) {
			throw new HttpException("no response");
		}

		String responseString = new String(body, encoding);
		SlackResponseJson responseJson = _gson.fromJson(responseString, SlackResponseJson.class);
		// Only a missing ok field throws here; ok=false is returned so test can report Slack's
		// error text.
		if (responseJson.getOk() == null) {
			throw new HttpException(responseString);
		}
		return responseJson;
	}
}
