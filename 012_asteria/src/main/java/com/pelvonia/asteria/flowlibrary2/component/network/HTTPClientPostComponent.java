/*
 * Sends an HTTP POST request whose body comes from the flow's input stream. doExecute chooses how
 * to fill the request by the stream's type code. For type 128 the whole byte value goes to
 * setHeadersPlusBody. For type 8 a single-part form is encoded from the parameter list. Any other
 * type uses the plain bytes as the body. The GET component's settings then follow in the same
 * order: Connection close for HTTP/1.1, version, caller headers, redirects, zero retries and an
 * optional debug logger.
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
 * HTTPリクエストのPOSTフローコンポーネント
 * 
 */
public class HTTPClientPostComponent extends HTTPClientComponent {

    static public final String COMPONENT_NAME = "HTTP(Post)";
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
    public HTTPClientPostComponent() {
        // 入力コネクタ設定
        getInputConnector().setAcceptLinkCount(1);
        // Container streams are refused on input, and only one link may be attached.
        getInputConnector().setAcceptContainer(false);
        getInputConnector().setAcceptType(1007);
    }

    /**
     * POSTフローコンポーネント処理実行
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
    protected HttpResponse doExecute(HttpClient client, 
			URL url,
            ExecuteContext context,
            String encoding,
            HttpVersion httpVersion,
            HttpHeaders headers,
            boolean followRedirects,
            StreamDataObject is)
        throws IOException, HttpClientException, StreamException {

        // Unlike the GET component, no encoding is given to the request; here encoding only feeds
        // the form helper for parameter lists.
        HttpRequest request = new HttpRequest(HttpMethod.POST, url);
        if (is.getType() == 128) {
            // The whole byte value goes to setHeadersPlusBody rather than setBody, unlike the
            // final branch.
            request.setHeadersPlusBody(is.byteValue());
        } else if (is.getType() == 8) {
            FormHelper form = getFormHelper((StreamDataParameterList) is, encoding);
            // The form helper supplies both headers and an encoded body for a single-part post.
            FormHelper.PostFormData fd = form.getFormDataForSinglePartPost();
            // The form headers are set first, so the Connection header and caller headers below
            // are added on top of them.
            request.setHeaders(fd.headers);
            request.setBody(fd.body);
        } else {
            request.setBody(is.byteValue());
        }

        // HTTP/1.1の場合は「Connection: close」を送信する。
        if (httpVersion == HttpVersion.HTTP_11) {
            // This runs after the body branch so it applies whichever way the request was filled.
            request.getHeaders().addHeader(new HttpHeader("Connection", "close"));
        }

        request.setHttpVersion(httpVersion);
        request.appendHeaders(headers);
        request.setFollowsRedirects(followRedirects);
		// Apache側のリトライは行わない
		request.setApacheRetryCount(0);

        // The logger stays null unless debug info is enabled; the response from execute is
        // returned without inspection.
        HttpLogger log = null;
        if (context.isDebugInfoEnabled())
            log = new Logger(context);

        HttpResponse res = client.execute(request, log);
        return res;
    }

}
