/*
 * Re-runs the requests recorded in checkpoint tables for one request queue type. Each work cycle
 * reads a status through an RDB action and continues only when it is "normal". It then walks the
 * checkpoint tables oldest first, up to a configurable count. For each table it asks the
 * checkpoint manager for the request ids eligible for automatic retry and resubmits them one at a
 * time. Before each resubmission it waits until acceptRequestQueue reports true for the queue
 * type.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.service;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.checkpoint.CheckPointManager;
import com.pelvonia.asteria.flowengine2.checkpoint.table.CheckPointTable;
import com.pelvonia.asteria.flowengine2.execute.ExecuteException;
import com.pelvonia.asteria.flowengine2.framework.RequestQueue;
import com.pelvonia.asteria.flowengine2.interfaces.FlowExecuteInterface;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public class RetryService extends CheckPointService {
	/** RetryServiceのサービス名 */
	private static final String SERVICE_NAME = "retry";
	/** 再実行対処となるチェックポイントテーブルの最大件数をコンフィグファイルから取得する際に使用するプロパティのキー。 */
	private static final String PROPERTY_TABLE_MAX = "table.max";

	/** 再実行対処となるチェックポイントテーブルの最大件数を指定します。既定では 6 です。 */
	private int _maxRetryTableCount = 6;
	/** タイプ名を保持します。 */
	private String _queueTypeName = "";

	/**
	 * コンストラクタです。<br>
	 * サービス名として "retry" を指定します。
	 *
	 * @param queueType キュータイプ
	 */
	public RetryService(RequestQueue.TYPE queueType) {
		super(SERVICE_NAME);
		_queueTypeName = queueType.toString();
	}

	/**
	 * 再実行対象とするテーブルの個数を初期化します。
	 */
	protected void init() throws ConnectionException, SQLException {
		// The key passed to getProperty is ".table.max".
		String value = this.getProperty("." + PROPERTY_TABLE_MAX);

		if (value != null) {
			// A non-numeric value throws NumberFormatException out of init, and an absent value
			// keeps the default of 6.
			_maxRetryTableCount = Integer.parseInt(value);
		}
	}

	public void run() {
		this.debug(531, _queueTypeName, this.getInterval());
		super.run();
		this.debug(532, _queueTypeName);
	}

	/**
	 * 再実行可能で古いもの順にチェックポイントテーブルに対して再実行を行います。
	 */
	@Override
	public <E> void work() throws Exception {
		String status;

		status = this.invokeRdbAction(new GetStatusAction());

		// Any other status, including null, skips the whole cycle and nothing is retried.
		if ("normal".equals(status)) {
			this.debug(533, _queueTypeName);
			this.doRetry();
		}
	}

	/**
	 * チェックポイント情報を元に再実行を行います。
	 */
	private void doRetry() throws ConnectionException, SQLException, IOException, ExecuteException {
		List<String> targetList;
		int sleepCount;
		CheckPointManager checkPointManager = FlowEngine.getCheckPointManager();
		String[] tableNameList = checkPointManager.getTableNameListOldestFirst(false, _maxRetryTableCount);

		for (String tableName : tableNameList) {
			// The checkpoint date is the table name with CheckPointTable.TABLE_NAME_PREFIX
			// stripped, and it is passed to retry with each request id.
			String checkPointDate = tableName.substring(CheckPointTable.TABLE_NAME_PREFIX.length());

			targetList = checkPointManager.getCheckPointInfoForAutoRetry(tableName, _queueTypeName);

			if (targetList.size() > 0) {
				for (String requestId : targetList) {
					sleepCount = 0;

					// Polls every 500 ms until the queue accepts. Logging is throttled: message
					// 534 on the first wait, then 535 at counts 10, 20 and 30 (5, 10 and 15 s),
					// then every 50 counts (50, 100, …, i.e. every 25 s).
					while (!acceptRequestQueue(_queueTypeName)) {
						try {
							if (sleepCount == 0) {
								this.debug(534, _queueTypeName);
							} else if (sleepCount <= 30 && (sleepCount % 10) == 0) {
								this.debug(535, sleepCount, _queueTypeName);
							} else if ((sleepCount % 50) == 0) {
								this.debug(535, sleepCount, _queueTypeName);
							}

							Thread.sleep(500);
							sleepCount++;
						} catch (InterruptedException e) {
							// An interrupt stops the service and drops the remaining ids and
							// tables of this cycle.
							this.stop();
							return;
						}
					}

					// Requests go out strictly in list order, and an exception from retryRequest
					// ends the whole cycle.
					this.retryRequest(checkPointDate, requestId);
				}
			}
		}
	}

	/**
	 * 再実行を行います。
	 */
	private void retryRequest(String checkPointDate, String requestId) throws ExecuteException, ConnectionException, SQLException, IOException {
		try {
			FlowExecuteInterface.retry(null, checkPointDate, requestId);
			_logger.info(536, checkPointDate , requestId);
		} catch (ExecuteException ee) {
			//特定のエラーコードの場合は上位へ投げ、それ以外はログに出力して処理を続ける。
			switch (ee.getCode()) {
				case 2186:
				case 2187:
				case 9003:
					throw ee;
				default:
					_logger.info(526, ee);
					break;
			}
		}
	}

}
