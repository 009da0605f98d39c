/*
 * Decides on each tick whether to post the information JSON. It sends at the first tick when
 * runWhenStarting is set, and otherwise once on the configured day of each month, tracking the
 * month of the last successful send. Each send builds a new InformationSenderClient.
 */
package com.pelvonia.asteria.monitor.task.informationsender;

import com.pelvonia.asteria.httpclient.HttpClientException;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.monitor.MonitorTaskClientBase;

import java.io.IOException;
import java.util.Calendar;

/**
 * 指定日時に送信タイミングを決定するクラス。<br>
 * 情報取得用JSONの送信は InformationSenderClient で行う。<br>
 * JSONを送信する。<br>
 */
public class InformationSender extends MonitorTaskClientBase {
	private final String _url;
	private final int _executionDayOfMonth;
	private boolean _isFirst = true;
	/**
	 * Holds a Calendar.MONTH value, 0 to 11. The value -1 matches no month, so the configured day
	 * is treated as not yet sent.
	 */
	private int _lastSendMonth = -1;

	public InformationSender(String url, Logger logger, boolean enableErrorLog, int executionDayOfMonth, boolean runWhenStarting) {
		super(logger, enableErrorLog);
		_url = url;
		_executionDayOfMonth = executionDayOfMonth;
		_isFirst = runWhenStarting;
	}

	public void execute() {
		if (!hasPermission()) {
			return;
		}
		final Calendar now = Calendar.getInstance();
		final int nowDayOfMonth = now.get(Calendar.DAY_OF_MONTH);
		final int nowMonth = now.get(Calendar.MONTH);
		// 設定された日付（当月未送信）のとき、起動後最初の実行のとき以外は何もしない。
		if (_isFirst || (_executionDayOfMonth == nowDayOfMonth && _lastSendMonth != nowMonth)) {
			try {
				send();
				_isFirst = false;
				_lastSendMonth = nowMonth;
			} catch (IOException | HttpClientException e) {
				// 次回未送信扱いになるようにリセット。
				_lastSendMonth = -1;
				error("Failed to send an information.", e);
			}
		} else {
			debug("Skip the information send task");
		}
	}

	private void send() throws IOException, HttpClientException {
		debug("InformationSender send");
		final InformationSenderClient client = new InformationSenderClient(_url, enableErrorLog());
		client.setLogger(_logger);
		client.execute();
	}
}
