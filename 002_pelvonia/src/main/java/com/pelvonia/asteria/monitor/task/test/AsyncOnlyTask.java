/*
 * Test task that overrides only call. It prints lines around a 10-second sleep and reports SUCCESS
 * with a null payload, and keeps the inherited post-processing hook.
 */
package com.pelvonia.asteria.monitor.task.test;

import com.pelvonia.asteria.monitor.task.MonitorTask;
import com.pelvonia.asteria.monitor.task.TaskResult;

import java.util.concurrent.TimeUnit;

public class AsyncOnlyTask extends MonitorTask<String> {

    @Override
    public TaskResult<String> call() throws Exception {
        System.out.println("AsyncOnlyTask start");
        TimeUnit.SECONDS.sleep(10); // 非同期処理として10秒処理をロック
        System.out.println("AsyncOnlyTask end");
        return new TaskResult<String>(TaskResult.RESULT_STATUS.SUCCESS, null);
    }
}
