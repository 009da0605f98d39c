/*
 * Test task that prints a timestamped start line, blocks the calling thread for 15 seconds in call
 * and reports SUCCESS with a null payload. Its post-processing hook then blocks for 5 more
 * seconds, so the two phases can be timed apart.
 */
package com.pelvonia.asteria.monitor.task.test;

import com.pelvonia.asteria.monitor.task.MonitorTask;
import com.pelvonia.asteria.monitor.task.TaskResult;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AsyncAndSyncTask extends MonitorTask<String> {

    @Override
    public TaskResult<String> call() throws Exception {
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
        System.out.println(df.format(new Date()) + ": AsyncAndSyncTask start");
        TimeUnit.SECONDS.sleep(15); //一部としての処理を15秒処理をロック
        System.out.println("AsyncAndSyncTask end");
        return new TaskResult<String>(TaskResult.RESULT_STATUS.SUCCESS, null);
    }

    /**
     * コールメソッドの戻り値を引数にメインスレッド上で実行されます。
     */
    @Override
    public void runOnMainThread(String result) throws Exception {
        System.out.println("AsyncAndSyncTask postProcess start");
        TimeUnit.SECONDS.sleep(5); //同期処理として5秒処理をロック
        System.out.println("AsyncAndSyncTask postProcess end");
    }
}
