package com.pelvonia.asteria.security.aac.iframework;

import com.pelvonia.asteria.iframework.Worker;

/**
 * クライアント要求を処理します。
 */
public class AACWorker extends Worker {

    /**
     * クライアント要求処理を行います。
     * メインルーチンです。
     */
    public void run() {
    }
}
