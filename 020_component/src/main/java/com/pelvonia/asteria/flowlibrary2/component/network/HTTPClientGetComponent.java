/*
 * Sends an HTTP GET request for the flow's HTTP client component and returns the client's
 * response. When the input stream has type 8, a parameter list, its parameters are form-encoded
 * with the given encoding and joined onto the URL as a query string. Any other input leaves the
 * URL as it is, and its data is not sent. The request then gets the HTTP/1.1 connection header,
 * the version, the caller's headers, the redirect setting and a retry count of zero, and it is
 * executed with an optional debug logger.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.httpclient.FormHelper;
import com.pelvonia.asteria.httpclient.HttpClient;
import com.pelvonia.asteria.httpclient.HttpClientException;
import com.pelvonia.asteria.httpclient.HttpHeader;
import com.pelvonia.asteria.httpclient.HttpHeaders;
import com.pelvonia.asteria.httpclient.HttpLogger;
import com.pelvonia.asteria.httpclient.HttpMethod;
import com.pelvonia.asteria.httpclient.HttpRequest;
import com.pelvonia.asteria.httpclient.HttpResponse;
import com.pelvonia.asteria.httpclient.HttpVersion;

import java.io.IOException;
import java.net.URL;

/**
 *　HTTPクライアントコンポーネント：GETメソッド
 **/
public class HTTPClientGetComponent extends HTTPClientComponent
{
	//コンポーネント名
	public static final String COMPONENT_NAME = "HTTP(Get)";
	public String getComponentName()
	{
		return COMPONENT_NAME;
	}

	/**
	 * コンストラクタ
	 */
	public HTTPClientGetComponent()
	{
		//入力コネクタの設定
		getInputConnector().setAcceptType(511);
		// Only one link may feed the input connector, so doExecute receives a single stream.
		getInputConnector().setAcceptLinkCount(1);
	}

	private String getFullUrl(URL url, StreamDataParameterList stream, String encoding) throws HttpClientException
	{
		// FormHelperを使ってパラメータ文字列を取得する
		FormHelper fh = getFormHelper(stream,encoding);
		String fullUrl = url.toExternalForm();
		String params = fh.getFormDataForGet();
		if (params != null && params.length() > 0) {
			String s = (fullUrl.indexOf('?') == -1) ? "?" : "&";
			fullUrl = fullUrl + s + params;
		}
		return fullUrl;
	}

	// 指定されたurlとストリームを用いてリクエストを行う
	@Override
	protected HttpResponse doExecute(HttpClient client,
									 URL url,
									 ExecuteContext context,
									 String encoding,
									 HttpVersion httpVersion,
									 HttpHeaders headers,
									 boolean followRedirects,
									 StreamDataObject is)
			throws IOException, HttpClientException, StreamException
	{
		//リクエストを準備する（URLはホスト部分、リクエストターゲット部から成る）
		HttpRequest request = null;
		// 8: パラメータリスト
		if(is.getType() == 8){
			//ストリームがパラメータである場合、パラメータ部分の文字列をurlの後部に付加する
			request = new HttpRequest(HttpMethod.GET, new URL(this.getFullUrl(url, (StreamDataParameterList)is, encoding)), encoding);
		}else{
			// Input of any other type adds nothing to a GET request.
			request = new HttpRequest(HttpMethod.GET, url, encoding);
		}
		
		//HTTP/1.1の場合は、接続を閉じるヘッダを加える
		if (httpVersion == HttpVersion.HTTP_11) {
			request.getHeaders().addHeader(new HttpHeader("Connection", "close"));
		}

		//httpバージョン設定
		request.setHttpVersion(httpVersion);
		//属性値を元にヘッダを設定
		request.appendHeaders(headers);
		//redirectのフォローを設定
		request.setFollowsRedirects(followRedirects);
		request.setApacheRetryCount(0);
		//debugモードでログを書き込む場合、設定
		HttpLogger log=null;
		// Without debug info the logger stays null and is passed to execute as null.
		if(context.isDebugInfoEnabled()){
			log = new Logger(context);
		}

		// リクエスト実行
		return client.execute(request, log);
	}
}
