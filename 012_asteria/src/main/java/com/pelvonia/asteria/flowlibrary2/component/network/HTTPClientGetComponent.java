/*
 * Sends an HTTP GET request for a flow component and returns the response unchanged. When the
 * input stream is a parameter list, its fields are turned by getFormHelper into a query string,
 * and getFullUrl appends that string to the URL. Any other input leaves the URL as given. The
 * request is then set up in a fixed order: Connection header, version, caller headers, redirect
 * flag and retry count. It is sent with a logger only when the context has debug info enabled.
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
 * HTTPリクエストのGETフローコンポーネント
 * 
 */
public class HTTPClientGetComponent extends HTTPClientComponent {

    static public final String COMPONENT_NAME = "HTTP(Get)";
    /**
     * コンポーネントを識別する名前を返す。
     * 
     * @return コンポーネント名
     */
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    /**
     * コンストラクタ
     */
    public HTTPClientGetComponent() {
        // 入力コネクタ設定
         getInputConnector().setAcceptType(1023);
         // Only a single link may feed the input connector; the accepted-type mask is set by the
         // line above.
         getInputConnector().setAcceptLinkCount(1);
    }

    /**
     * GETメソッド用のリクエストURLを構築
     *
     * @param url          リクエストURL
     * @param is           入力ストリームデータ
     * @param encoding     リクエスト文字エンコード
     * @return クエリ文字列を付加したURL
     * @throws HttpClientException
     */
    private String getFullUrl(URL url, StreamDataParameterList is, String encoding)
        throws HttpClientException {

        // The inherited getFormHelper builds form data from the parameter list in the requested
        // encoding.
        FormHelper form = getFormHelper(is, encoding);
        String fullUrl = url.toExternalForm();
        String params = form.getFormDataForGet();
        // A null or empty query leaves the URL untouched, so no stray '?' is added.
        if (params != null && params.length() > 0) {
            // A URL that already has a query gets '&', so a URL ending in /p?a=1 with params b=2
            // ends in /p?a=1&b=2; otherwise '?' starts a new query.
            String separator = (fullUrl.indexOf('?') == -1) ? "?" : "&";
            fullUrl = fullUrl + separator + params;
        }
        return fullUrl;
    }

    /**
     * GETフローコンポーネント処理実行
     *
     * @param client        HTTPクライアント
     * @param url           リクエストURL
     * @param context       フロー実行情報
     * @param encoding      文字エンコード
     * @param httpVersion   HTTPバージョン
     * @param headers       ヘッダー情報
     * @param followRedirects リダイレクト動作
     * @param is            入力ストリームデータ
     * @return レスポンス
     * @throws HttpClientException
     */
    @Override
    protected HttpResponse doExecute(
            HttpClient client, 
			URL url,
            ExecuteContext context,
            String encoding,
            HttpVersion httpVersion,
            HttpHeaders headers,
            boolean followRedirects,
            StreamDataObject is)
        throws IOException, HttpClientException, StreamException {
		
		HttpRequest request = null;
		// パラメータリストの場合はクエリ文字列としてURLに付加する
		if (is.getType() == 8) {
			// Type code 8 is the case cast to StreamDataParameterList; this request carries no
			// body, so the values go into the URL, and the built string is parsed back into a URL.
			request = new HttpRequest(HttpMethod.GET, new URL(getFullUrl(url,
					(StreamDataParameterList) is, encoding)), encoding);
		} else {
			request = new HttpRequest(HttpMethod.GET, url, encoding);
		}
        // HTTP/1.1の場合は「Connection: close」を送信する。
        if (httpVersion == HttpVersion.HTTP_11) {
            // This header is added before appendHeaders, so the caller's headers are appended
            // after it.
            request.getHeaders().addHeader(new HttpHeader("Connection", "close"));
        }
        request.setHttpVersion(httpVersion);
        request.appendHeaders(headers);
        request.setFollowsRedirects(followRedirects);
		// Apache側のリトライは行わない
		request.setApacheRetryCount(0);

        // The logger stays null unless debug info is enabled, and execute receives whichever value
        // results.
        HttpLogger log = null;
        if (context.isDebugInfoEnabled())
            log = new Logger(context);

        HttpResponse res = client.execute(request, log);
		return res;
    }

}
