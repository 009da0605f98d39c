/*
 * Keeps a shared AAC service available and paces its caller with a timed wait. init creates an
 * AService only when AACServiceInstance holds none. waitaccept then sleeps for the configured
 * interval on each call and returns a timeout marker instead of a client request.
 */
package com.pelvonia.asteria.security.aac.iframework;

import com.pelvonia.asteria.iframework.Accepter;
import com.pelvonia.asteria.iframework.WorkInfo;
import com.pelvonia.asteria.security.aac.AACService;
import com.pelvonia.asteria.security.aac.AACServiceInstance;
import com.pelvonia.asteria.security.aac.ASecurityException;

/**
 * AACシステムアクセプター
 */
public class AACAccepter extends Accepter {

    /**
     * A single shared instance, returned by every waitaccept call that is not interrupted.
     */
    private static AACWorkInfo _TIMEOUTINFO = new AACWorkInfo();
    private long _interval;

    public AACAccepter() {
        // The default interval is 15 seconds, in milliseconds, and applies until init replaces it.
        _interval = 15000;
    }

    /**
     * 初期化を行います。
     * @return 初期化結果
     */
    public boolean init() {
        if (AACServiceInstance.get() == null) {
            try {
                AACService service = new AService();
                AACServiceInstance.set(service);
            }
            catch (ASecurityException e) {
                e.printStackTrace();
            }
        }

        // 読み込みインターバル
        _interval = Long.parseLong(getParamValue("timeout")) * 1000;

        // init returns true even if creating the service failed. The timeout parameter is read in
        // seconds and converted, so "30" gives a 30000 ms interval.
        return true;
    }

    /**
     * インターバルの間待機します。
     * @return タイムアウト情報、割り込まれた場合は null
     */
    public WorkInfo waitaccept() {
        clearError();
        try {
            noticeActivity();
            Thread.sleep(_interval);
        }
        catch (InterruptedException e) {
            return null;
        }
        return _TIMEOUTINFO;
    }
}
