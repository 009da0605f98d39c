/*
 * Sends an HTTP POST request whose body comes from the input stream, and returns the client's
 * response. A type 128 stream, MIME, supplies both headers and body from its bytes. A type 8
 * parameter list is encoded as a single-part form, whose headers and body are set on the request.
 * Any other stream is sent as a raw byte body. After that branch come the same steps as for GET:
 * the HTTP/1.1 connection header, the version, the caller's headers, redirects, zero retries and
 * an optional debug logger.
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

public class HTTPClientPostComponent extends HTTPClientComponent
{
	//コンポーネント名
	public static final String COMPONENT_NAME = "HTTP(Post)";
	public String getComponentName()
	{
		return COMPONENT_NAME;
	}

	/**
	 * コンストラクタ
	 */
	public HTTPClientPostComponent()
	{
		//入力コネクタの設定
		getInputConnector().setAcceptLinkCount(1);
		// Containers are refused, so a single stream arrives through the single allowed link.
		getInputConnector().setAcceptContainer(false);
		getInputConnector().setAcceptType(495);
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
		//リクエストを準備する
		HttpRequest request = new HttpRequest(HttpMethod.POST, url);

		//送信ストリームがMime型(128)の場合
		if (is.getType() == 128) {
			request.setHeadersPlusBody(is.byteValue());
		//送信ストリームがParameter型(8)の場合
		}else if(is.getType() == 8){
			// FormHelperを使って送信ヘッダを設定する
			FormHelper fh = getFormHelper((StreamDataParameterList)is,encoding);
			// The parameters are encoded with the given encoding, and the resulting form headers
			// are set before any other header is added.
			FormHelper.PostFormData fd = fh.getFormDataForSinglePartPost();
			request.setHeaders(fd.headers);
			request.setBody(fd.body);
		//それ以外の場合
		}else{
			request.setBody(is.byteValue());
		}

		//HTTP/1.1の場合は、接続を閉じるヘッダを加える
		if (httpVersion == HttpVersion.HTTP_11) {
			// This runs after the body branch, so the header is added on top of whatever headers
			// that branch set, form headers included.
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
		if(context.isDebugInfoEnabled()){
			log = new Logger(context);
		}

		// リクエスト実行
		return client.execute(request, log);
	}
}
