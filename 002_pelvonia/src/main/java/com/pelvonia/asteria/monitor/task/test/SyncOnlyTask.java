/*
 * Test task that overrides only the post-processing hook, printing around a 10-second sleep. call
 * is inherited, and the result argument is ignored.
 */
package com.pelvonia.asteria.monitor.task.test;

import com.pelvonia.asteria.monitor.task.MonitorTask;

import java.util.concurrent.TimeUnit;

public class SyncOnlyTask extends MonitorTask<String> {

    /**
     * コールメソッドの戻り値を引数にメインスレッド上で実行されます。
     */
    @Override
    public void runOnMainThread(String result) throws Exception {
        System.out.println("SyncOnly postProcess start");
        TimeUnit.SECONDS.sleep(10); //同期処理として10秒処理をロック
        System.out.println("SyncOnly postProcess end");
    }
}
