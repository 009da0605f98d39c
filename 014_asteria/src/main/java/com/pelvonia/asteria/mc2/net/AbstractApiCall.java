package com.pelvonia.asteria.mc2.net;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * <p>
 * Asteria の Web API を実行する為の基底クラス
 * </p>
 * 
 */
public abstract class AbstractApiCall implements ApiCall {
	private String _apiUrl;
	
	/**
	 * One value per key: adding an existing key replaces its earlier value.
	 */
	private Map<String, String> _parameters = new HashMap<String, String>();
	
	/**
	 * 指定した URL の API に対するコールと見なします。
	 * <p>
	 * 例えば {@code /api/info/show} のような、アプリケーションのコンテキストパスから始まる URL であることを前提としています。
	 * </p>
	 * 
	 * @param apiUrl API のリクエストに対する URL (コンテキストパスからの相対)
	 */
	public AbstractApiCall(String apiUrl) {
		_apiUrl = apiUrl;
	}
	
	/**
	 * Joins the context path and apiUrl with no separator, so apiUrl must begin with "/". Example:
	 * context "/mc" and "/api/info/show" give path "/mc/api/info/show".
	 */
	private URIBuilder createUrl(ApiRequestInfo requestInfo, String apiUrl) {
		URIBuilder url = new URIBuilder()
			.setScheme(requestInfo.getSchema())
			.setHost(requestInfo.getServerName())
			.setPort(requestInfo.getServerPort())
			.setPath(requestInfo.getContextPath() + apiUrl);
		return url;
	}
	
	/**
	 * 設定された各種情報からリクエストを作成します。
	 * 
	 * @param url API のリクエストに対する URI
	 * @return 生成された HttpRequest の派生インスタンス
	 * @throws URISyntaxException 指定した URL が正しく生成できなかった場合
	 */
	protected abstract HttpRequestBase createRequest(URIBuilder url) throws URISyntaxException;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addParameter(String key, String value) {
		_parameters.put(key, value);
	}

	public void addParameter(String key, boolean value) {
		this.addParameter(key, String.valueOf(value));
	}
	
	protected Map<String, String> getAllParameters() {
		return _parameters;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ApiResponse execute(ApiRequestInfo requestInfo, String sessionId, Locale locale) throws ApiCallException {
		try {
			HttpClient client = new DefaultHttpClient();
			HttpRequestBase request = createRequest(createUrl(requestInfo, _apiUrl));
			// A null sessionId sends no session header, and a null locale sends no
			// Accept-Language.
			if (sessionId != null) {
				request.setHeader("X-As-SessionId", sessionId);
			}
			if (locale != null) {
				// Only the language part is sent, e.g. "ja" for ja_JP.
				request.addHeader("Accept-Language", locale.getLanguage());
			}
			return client.execute(request, new ApiResponseHandler());
		} catch (IOException | URISyntaxException e) {
			throw new ApiCallException(e);
		} 
	}
}
