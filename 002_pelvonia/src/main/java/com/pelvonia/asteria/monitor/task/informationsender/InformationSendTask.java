/*
 * Adapts InformationSender to the task framework. Each scheduled call() runs one check-and-send
 * pass, configured from the UpdateProperties values read at construction.
 */
package com.pelvonia.asteria.monitor.task.informationsender;

import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.monitor.UpdateProperties;
import com.pelvonia.asteria.monitor.task.MonitorTask;
import com.pelvonia.asteria.monitor.task.TaskResult;

/**
 * 情報取得用json送信クラス
 */
public class InformationSendTask extends MonitorTask<Void> {

	private InformationSender _sender;

	public InformationSendTask(UpdateProperties props, Logger logger, boolean enableLog) {
		_sender = new InformationSender(props.getInformationUrl(), logger, enableLog,
				props.getInformationSendExecutionDayOfMonth(), props.doesInformationSendRunWhenStarting());
	}

	@Override
	public TaskResult<Void> call() throws Exception {
		_sender.execute();
		// Always SUCCESS with no value, because the sender catches its own send failures.
		// runOnMainThread() stays the inherited no-op.
		return new TaskResult<>(TaskResult.RESULT_STATUS.SUCCESS, null);
	}
}
