/*
 * Posts the update request as JSON to the update server and turns a successful response into
 * UpdateInfo. initExecute sets the serialized VersionUpdateInfo as the request body, and getURL
 * supplies the target; both override ApiClientBase hooks. Both error overrides send messages to
 * debug output unless error logging was enabled. execute returns null on an unsuccessful response
 * instead of throwing.
 */
package com.pelvonia.asteria.monitor.task.versionupdater;

import com.pelvonia.asteria.monitor.VersionUpdateInfo;
import com.pelvonia.asteria.httpclient.HttpClientException;
import com.pelvonia.asteria.httpclient.HttpResponse;
import com.pelvonia.asteria.monitor.net.ApiClientBase;
import com.pelvonia.asteria.monitor.util.json.UpdateInfo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Asterlorアップデート情報の取得API
 */
public class VersionUpdaterClient extends ApiClientBase {
    // ================================================================================
    // Field
    // ================================================================================

    /** アップデートサーバURL */
    private String _url;

    /** エラー出力時にエラーを表示するか デフォルトは表示しない */
    private boolean _showErrorLog = false;

    /** 更新情報 */
    private VersionUpdateInfo _updateInfo = null;

    // ================================================================================
    // Constructor
    // ================================================================================

    public VersionUpdaterClient(String updateServerUrl, boolean enableErrorLog, VersionUpdateInfo updateInfo) {
        _url = updateServerUrl;
        _showErrorLog = enableErrorLog;
        _updateInfo = updateInfo;
    }

    // ================================================================================
    // Method
    // ================================================================================

    @Override
    protected URL getURL() throws MalformedURLException {
        try {
            // Goes through URI so that a syntax error or a non-absolute URL surfaces as
            // MalformedURLException, the only checked exception this hook declares.
            return new URI(_url).toURL();
        } catch (IllegalArgumentException | URISyntaxException e) {
            throw new MalformedURLException(e.toString());
        }
    }

    @Override
    protected void error(String msg) {
        // With error logging off, errors are written at debug level, so a refused request does not
        // show up as an error.
        if(_showErrorLog) {
            super.error(msg);
        }else {
            debug(msg, null);
        }
    }

    @Override
    protected void error(String msg, Throwable t) {
        if(_showErrorLog) {
            super.error(msg, t);
        }else {
            debug(msg, t);
        }
    }

    @Override
    protected void initExecute() {
        super.initExecute();

        // The body is the JSON of the request info, encoded in DEFAULT_CHARSET and set after the
        // base initialization.
        setRequestBody(_gson.toJson(_updateInfo).getBytes(DEFAULT_CHARSET));
    }

    public UpdateInfo execute() throws IOException, HttpClientException {
        HttpResponse res = doExecute(_showErrorLog);

        // IP制限等の理由で実行できないエラーが発生したときもエラーにせず、ログ出力のみに抑える
        if (res.getSuccessful()) {
            byte[] body = res.getBody();
            // A successful response without a body is reported by throwing the response's last
            // recorded exception.
            if (body == null) {
                throw res.getLastException();
            }

            String json = new String(body, DEFAULT_CHARSET);
            debug(json);
            // The raw JSON is logged at debug level, then Gson maps it onto UpdateInfo.
            return _gson.fromJson(json, UpdateInfo.class);
        } else {
            // The status code and status line are joined without a separator. The null return
            // makes VersionUpdater end the check without downloading.
            error(res.getStatusCode() + res.getStatusLine());
            return null;
        }
    }

}
