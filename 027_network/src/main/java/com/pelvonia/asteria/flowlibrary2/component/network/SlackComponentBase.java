/*
 * Shared base for Slack Web API components. Subclasses build an ExecutionInfo from either a saved
 * Slack connection or the component's own properties, create a client with initializeHttpClient,
 * add the bearer token and form fields with setHeaders and setPostParameters, and then send the
 * request through doExecute. doExecute repeats the request after exceptions, 429 replies and
 * server-side failures, pausing between attempts. While a request runs, the client is kept in
 * _currentClient so that cancel() can abort it. A response can be turned into a Part with
 * createPart, and then into an output stream that matches the connector's factory with
 * createOutputStream.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.google.gson.Gson;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.component.network.connection.SlackConnectionEntry;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.property.UseConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.httpclient.FormHelper;
import com.pelvonia.asteria.httpclient.HttpClient;
import com.pelvonia.asteria.httpclient.HttpClientException;
import com.pelvonia.asteria.httpclient.HttpException;
import com.pelvonia.asteria.httpclient.HttpHeader;
import com.pelvonia.asteria.httpclient.HttpHeaders;
import com.pelvonia.asteria.httpclient.HttpLogger;
import com.pelvonia.asteria.httpclient.HttpRequest;
import com.pelvonia.asteria.httpclient.HttpResponse;
import com.pelvonia.asteria.httpclient.HttpVersion;
import com.pelvonia.asteria.httpclient.NameValuePair;
import com.pelvonia.asteria.util.network.HttpClientFactory;
import com.pelvonia.imime.BooleanHolder;
import com.pelvonia.imime.ByteBuffer;
import com.pelvonia.imime.ContentTypeParser;
import com.pelvonia.imime.HTTPContentParser;
import com.pelvonia.imime.Part;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public abstract class SlackComponentBase extends SimpleComponent {

    /**
     * Registers every Slack setting as a component property. The property fields are created by
     * field initializers, which run before this constructor body, so they are already non-null
     * here.
     */
    public SlackComponentBase() {
        getOutputConnector().setAcceptType(503);

        registerProperty(_timeoutProp);
        registerProperty(_retryIntervalProp);
        registerProperty(_retryCountProp);
        registerProperty(_useProxyProp);
        registerProperty(_httpExceptionProp);
        registerProperty(_apiExceptionProp);
        registerProperty(_slackTokenProp);
        registerProperty(_slackChannelProp);
        registerProperty(_connectionProp);
        registerProperty(_useConnectionProp);
    }

    /**
     * Builds a new client for each run. Any proxy host set by the factory is cleared when UseProxy
     * is off. The timeout is configured in seconds and set on the client in milliseconds, so 60
     * becomes 60000.
     */
    protected HttpClient initializeHttpClient(ExecutionInfo info) {
        HttpClient client = HttpClientFactory.createHttpClient(true);
        if (!info.useProxy()) {
            client.setProxyHost(null);
        }
        client.setTimeout(info.getMilliSecTimeout());
        return client;
    }

    /**
     * Decides whether doExecute should try again. Successful replies and 3xx and 4xx codes end the
     * loop, and any other failure, such as 500 or 503, is retried. A 429 never reaches this
     * method, because doExecute checks for it first.
     */
    protected boolean isRetryTarget(HttpResponse response) {
        if (response.getSuccessful()) {
            return false; //成功の場合はリトライしない
        }
        int code = response.getStatusCode();
        if ((code >= 300) && (code < 400)) {
            return false; //リダイレクトの場合はリトライしない
        }
        if ((code >= 400) && (code < 500)) {
            return false; //クライアントエラーの場合はリトライしない
        }
        return true;
    }

    /**
     * Returns true only while doExecute has a client in flight. The flag is set before abort so
     * that doExecute recognises the exception thrown by the aborted execute and stops, instead of
     * sleeping and trying again.
     */
    @Override
    public boolean cancel() {
        if (_currentClient != null) {
            _canceled = true;
            try {
                _currentClient.abort();
            } catch (NullPointerException e) {
                //abort()時のNullPointerExceptionは無視する.
            }
            return true; //cancel可能
        }
        return false; //cancel不可
    }

    /**
     * Sends the request up to RetryCount + 1 times. With the defaults of 3 retries and a 1-second
     * interval, a server that keeps answering 500 gets four requests with three one-second pauses,
     * and the fourth response is returned. A failed status can come back from here, so the caller
     * must inspect the response. An exception is thrown only when no response was received at all.
     */
    protected HttpResponse doExecute(ExecuteContext context, HttpRequest request, HttpClient client, HttpLogger log, ExecutionInfo info) throws Exception {
        Exception caughtException = null;
        HttpResponse response = null;
        // Reset for each run, so a cancel from an earlier execution does not stop this one.
        _canceled = false;
        int retryCount = 1 + info.getRetryCount();	// リトライ回数 + 1 = 「実行」回数
        // Without this clamp, a negative RetryCount such as -5 would give zero attempts and leave
        // both response and exception null.
        if (retryCount < 1) retryCount = 1;
        int retryInterval = info.getRetryInterval();
        // Thread.sleep rejects negative values, so a negative interval is turned into zero.
        if (retryInterval < 0) retryInterval = 0;

        for (int i = 0; i < retryCount; i++) {
            // Cleared before each attempt, so after the loop these values describe only the last
            // attempt.
            response = null;
            caughtException = null;
            // Published before each attempt so that cancel() can abort the request in flight.
            _currentClient = client;
            try {
                // 実行
                response = client.execute(request, log);
                // A 429 is never returned early. The Retry-After delay replaces the interval for
                // the next pause, and if this was the last attempt, the 429 response is returned
                // after the loop.
                if (response.getStatusCode() == SlackComponentBase.TOO_MANY_REQUESTS) {
                    //429が返って来た時はRetry-Afterで指定された秒数待機する
                    retryInterval = obtainWaitingTime(response, info);
                } else {
                    if (!isRetryTarget(response)) {
                        _currentClient = null;
                        return response;
                    }
                }
            } catch (Exception e) {
                caughtException = e;
                // A cancelled run stops at once, and the exception caught here is the one reported
                // below.
                if (_canceled) {
                    break;
                }
            }
            // No pause follows the final attempt.
            if (i < (retryCount -1)) {
                try {
                    Thread.sleep(retryInterval * 1000L);
                    // Restores the configured interval, so a Retry-After of 30 delays only the one
                    // pause that follows the 429.
                    retryInterval = info.getRetryInterval();
                } catch (InterruptedException e) {}
            }
            //HTTP通信処理がループする可能性があるので、通信処理中も定期的に
			//これを実行して実行状態を更新する
            context.notifyRunning();
        }

        // Cleared so that cancel() returns false once no request is in flight.
        _currentClient = null;
        //リトライオーバーの場合でも response が取れているときは response を返す
        if (response != null) {
            return response;
        } else if (caughtException instanceof HttpException) {
            throw new ComponentExceptionByMessageCode(
                    this, ERROR_CODE_CONNECT_HTTP_FAILED, caughtException.getMessage(), STATE_HTTP_FAILED);
        } else if (caughtException instanceof IOException) {
            throw new ComponentExceptionByMessageCode(
                    this, ERROR_CODE_CONNECT_IO_FAILED, caughtException.getMessage(), STATE_HTTP_FAILED);
        } else {
            throw caughtException; //HttpClientExceptionなどないはずだけど。。。
        }
    }

    /**
     * Adds the Authorization header as "Bearer " followed by the token, and forces HTTP/1.1 and
     * redirect following. The Apache retry count is set to zero, so repeated attempts come only
     * from doExecute.
     */
    protected void setHeaders(HttpRequest request, ExecutionInfo info) {
        HttpHeaders tokenHeader = new HttpHeaders();
        String tokenStr = "Bearer " + info.getApiToken();
        tokenHeader.addHeader(new HttpHeader("Authorization", tokenStr));
        request.appendHeaders(tokenHeader);
        HttpVersion httpVersion = HttpVersion.HTTP_11;
        request.setHttpVersion(httpVersion);
        request.setFollowsRedirects(true);
        request.setApacheRetryCount(0);
    }

    /**
     * Encodes the channel and then each entry of params into one single-part form body in the
     * given encoding, and appends the form's own headers to the request. The channel field is
     * always taken from ExecutionInfo, not from params.
     */
    protected void setPostParameters(HttpRequest request,
            String encoding, Map<String,String> params, ExecutionInfo info) throws HttpClientException {
            FormHelper fh = new FormHelper();
            fh.setCharacterEncoding(encoding);
            fh.addField(new NameValuePair(CHANNEL_ARG_NAME, info.getChannel()));
            for (Map.Entry<String,String> param : params.entrySet()) {
                fh.addField(new NameValuePair(param.getKey(), param.getValue()));
            }
            FormHelper.PostFormData fd = fh.getFormDataForSinglePartPost();
            request.appendHeaders(fd.headers);
            request.setBody(fd.body);
    }

    /**
     * Returns the Retry-After value in seconds; for example, a header of "30" gives 30. When the
     * header is missing or is not an integer, as with the HTTP-date form, the configured retry
     * interval is used instead.
     */
    protected int obtainWaitingTime(HttpResponse response, ExecutionInfo info) {
        HttpHeaders headers = response.getHeaders();
        HttpHeader header = getHttpHeader(headers, RETRY_AFTER_HEADER);
        // Retry-Afterが無い場合はinterval値を返す
        if (header != null) {
            try {
                return Integer.parseInt(header.getValue());
            } catch (java.lang.NumberFormatException e) {
                // 数値ではなかった場合、intervalを返す
            }
        }
        return info.getRetryInterval();
    }

    /**
     * When UseConnection is on, all six settings come from the Slack connection and the
     * component's own properties are ignored. A connection entry that cannot be found fails with
     * code 5. Otherwise every value is read from the component properties.
     */
    protected ExecutionInfo initializeExecutionInfo(ExecuteContext context) throws ComponentExceptionByMessageCode {

        if (_useConnectionProp.booleanValue()) {
            SlackConnectionEntry connectionEntry =
                (SlackConnectionEntry) _connectionProp.getEntry(context);

            if (connectionEntry == null) {
                throw new ComponentExceptionByMessageCode(this, ERROR_CODE_CONNECTION_NOT_FOUND);
            }

            return new ExecutionInfo(
                    connectionEntry.getApiToken(),
                    connectionEntry.getChannel(),
                    connectionEntry.getTimeout(),
                    connectionEntry.getRetryCount(),
                    connectionEntry.getRetryInterval(),
                    connectionEntry.useProxy());
        }

        return new ExecutionInfo(
                _slackTokenProp.strValue(),
                _slackChannelProp.strValue(),
                _timeoutProp.intValue(),
                _retryCountProp.intValue(),
                _retryIntervalProp.intValue(),
                _useProxyProp.booleanValue());
    }

    /**
     * Linear, case-insensitive search that returns the first header with the given name, or null,
     * so "Retry-After" matches the lower-case constant.
     */
    private HttpHeader getHttpHeader(HttpHeaders headers, String name) {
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
     * Rebuilds the raw HTTP message as bytes: each header line followed by CRLF, then an empty
     * line that closes the header block, then the body if there is one. The bytes are parsed into
     * a Part with the HTTP content parser, so a reply without a body yields a Part with headers
     * only.
     */
    protected static Part createPart(HttpResponse response) {
        ByteBuffer buf = new ByteBuffer();
        Iterator iter = response.getHeaders().iterator();
        while (iter.hasNext()) {
            HttpHeader header = (HttpHeader)iter.next();
            buf.append(header.toString().getBytes());
            buf.append(CRLF.getBytes());
        }
        buf.append(CRLF.getBytes()); //ここまでがヘッダ
        if (response.getBody() != null)
            buf.append(response.getBody()); // ボディー
        return new Part(buf, new HTTPContentParser(), PART_OPTION); //Part生成(ボディーのPartとしてパーサ指定)
    }

    /**
     * Chooses the stream form from the output connector's factory. Type 128 wraps the whole Part,
     * headers included, as StreamDataMIME. A text factory gets the decoded body text when
     * Content-Type declares a charset, and the raw body bytes otherwise. Any other factory gets
     * the raw bytes.
     */
    protected StreamDataObject createOutputStream(Part part) throws FlowException {
        StreamDataObject os = null;
        StreamFactory factory = getOutputConnector().getStreamFactory();
        if (factory.getType() == 128) {
            os = new StreamDataMIME(part);
            factory.setProperties(os);
        }
        else if (factory instanceof StreamFactoryText) {
            String charset = getCharset(part);
            if (charset == null) {
                os = factory.create(part.getBody().toByteArray());
            } else {
                os = ((StreamFactoryText)factory).create(part.getBodyText());
            }
        }
        else {
            os = factory.create(part.getBody().toByteArray());
        }
        return os;
    }

    /**
     * Returns the charset parameter of the Part's Content-Type, or null when the header is missing
     * or has no charset. bExist is reused to report first whether the header exists and then
     * whether the parameter exists.
     */
    protected String getCharset(Part part) {
        String strCharset = null;
        ContentTypeParser parser = new ContentTypeParser();
        BooleanHolder bExist = new BooleanHolder(false);
        if (part.getField("Content-Type", parser, bExist)) {
            if (bExist.b) strCharset = parser.getParameter("charset", bExist);
            if (!bExist.b) strCharset = null;
        }
        return strCharset;
    }

    /**
     * Adapter that routes the HTTP client's log messages into the flow's execution log; debug
     * messages go to debugInfo.
     */
    protected static class Logger implements HttpLogger {

        private ExecuteContext _context;

        public Logger(ExecuteContext context) {
            _context = context;
        }

        @Override
        public void info(String message) {
            _context.info(message);
        }

        @Override
        public void error(String message) {
            _context.error(message);
        }

        @Override
        public void debug(String message) {
            _context.debugInfo(message);
        }
    }

    /**
     * Holds one run's settings, copied in at construction, so later property changes do not affect
     * a run in progress. Timeout and retry interval are in seconds.
     */
    protected static class ExecutionInfo {

        private String _apiToken;
        private String _channel;
        private int _timeout;
        private int _retryCount;
        private int _retryInterval;
        private boolean _useProxy;

        public ExecutionInfo(
                String apiToken, String channel, int timeout, int retryCount, int retryInterval, boolean useProxy) {
            _apiToken = apiToken;
            _channel = channel;
            _timeout = timeout;
            _retryCount = retryCount;
            _retryInterval = retryInterval;
            _useProxy = useProxy;
        }

        public String getApiToken() {
            return _apiToken;
        }

        public String getChannel() {
            return _channel;
        }

        public int getTimeout() {
            return _timeout;
        }

        /**
         * For example, a timeout of 60 gives 60000.
         */
        public int getMilliSecTimeout() {
            return _timeout * 1000;
        }

        public int getRetryCount() {
            return _retryCount;
        }

        public int getRetryInterval() {
            return _retryInterval;
        }

        public boolean useProxy() {
            return _useProxy;
        }
    }

    /**
     * The client of the request now running, or null between runs; cancel() reads it.
     */
    protected HttpClient _currentClient = null;

    /**
     * Set by cancel() while a request is running, so that doExecute stops instead of retrying.
     */
    private volatile boolean _canceled = false;

    /**
     * Defaults are a 60-second timeout, a 1-second retry interval, 3 retries and no proxy.
     */
    protected IntegerProperty _timeoutProp =
            new IntegerProperty(TIMEOUT_PROPERTY, false, true, 60L);

    protected IntegerProperty _retryIntervalProp =
            new IntegerProperty(RETRY_INTERVAL_PROPERTY, false, true, 1L);

    protected IntegerProperty _retryCountProp =
            new IntegerProperty(RETRY_COUNT_PROPERTY, false, true, 3L);

    protected BooleanProperty _useProxyProp =
            new BooleanProperty(USE_PROXY_PROPERTY, false, false, false);

    /**
     * Ties each error state to its own exception property: STATE_HTTP_FAILED for connection
     * failures and STATE_API_FAILED for Slack API errors.
     */
    private ExceptionProperty _httpExceptionProp =
            new ExceptionProperty(HTTP_EXCEPTION_PROPERTY, STATE_HTTP_FAILED);

    private ExceptionProperty _apiExceptionProp =
            new ExceptionProperty(API_EXCEPTION_PROPERTY, STATE_API_FAILED);

    /**
     * Its entry is cast to SlackConnectionEntry in initializeExecutionInfo.
     */
    private ConnectionProperty _connectionProp =
            new ConnectionProperty("SlackConnection", CONNECTION_PROPERTY, false);

    protected UseConnectionProperty _useConnectionProp =
            new UseConnectionProperty(USE_CONNECTION_PROPERTY, false, true, false);

    private static final String CRLF = "\r\n";
    protected static final String ENCODING = "utf-8";
    /**
     * Shared Gson instance used to parse Slack's JSON replies, as in
     * SlackDeleteComponent.checkResponse.
     */
    protected static final Gson _gson = new Gson();
    private static final String RETRY_INTERVAL_PROPERTY = "RetryInterval";
    private static final String RETRY_COUNT_PROPERTY = "RetryCount";
    private static final String TIMEOUT_PROPERTY = "Timeout";
    private static final String USE_PROXY_PROPERTY = "UseProxy";
    private static final String HTTP_EXCEPTION_PROPERTY = "HTTPException";
    private static final String API_EXCEPTION_PROPERTY = "SlackApiException";
    private static final String CONNECTION_PROPERTY = "Connection";
    private static final String USE_CONNECTION_PROPERTY = "UseConnection";
    protected static final String STREAM_VARIABLE_STATUS_CODE = "StatusCode";
    protected static final String HTTP_STATUS_LINE_PARAMETER = "HTTPStatusLine";
    protected static final String HTTP_BODY_PARAMETER = "HTTPBody";
    /**
     * Lower-case; getHttpHeader matches it without regard to case.
     */
    private static final String RETRY_AFTER_HEADER = "retry-after";

    /** The setting (JVM system property) that names the Slack Web API base URL; Slack's own when unset. */
    public static final String SLACK_API_URL_SETTING = "asteria.slack.api.url";

    /** The URL of a Slack Web API method, e.g. "chat.postMessage", under the base URL the setting gives. */
    protected static URL slackApiUrl(String method) throws MalformedURLException {
        String base = System.getProperty(SLACK_API_URL_SETTING, "https://slack.com/api/");
        // A slash is inserted only when the base lacks a trailing one, so bases written with or
        // without it give the same URL.
        return new URL(base.endsWith("/") ? base + method : base + "/" + method);
    }

    /**
     * Message codes passed to ComponentExceptionByMessageCode; SlackDeleteComponent adds its own
     * code 4.
     */
    protected static final String ERROR_CODE_API_FAILED = "1";
    protected static final String ERROR_CODE_CONNECT_HTTP_FAILED = "2";
    protected static final String ERROR_CODE_CONNECT_IO_FAILED = "3";
    private static final String ERROR_CODE_CONNECTION_NOT_FOUND = "5";
    protected static final String ERROR_CODE_SLACK_OTHER_ERROR = "9";

    protected static final int STATE_API_FAILED = 1;
    protected static final int STATE_HTTP_FAILED = 2;
    protected static final String SLACK_TOKEN = "SlackToken";
    protected static final String SLACK_CHANNEL = "SlackChannel";
    protected static final String CHANNEL_ARG_NAME = "channel";
    protected static final int PART_OPTION = 70;
    protected static final int TOO_MANY_REQUESTS = 429;

    protected StringProperty _slackTokenProp =
            new StringProperty(SLACK_TOKEN, false, true);

    protected StringProperty _slackChannelProp =
            new StringProperty(SLACK_CHANNEL, false, true);
}
