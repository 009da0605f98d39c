/*
 * Serves the administration web API for server and application logs: reading, paging and filtering
 * log lines, listing, zipping and deleting log files, changing log levels and the log directory,
 * and managing the scheduled purge job. Each endpoint reads request parameters, validates them,
 * and calls LogManager, the configuration-file helpers, the log connection manager or the external
 * scheduler client. It then sets a SuccessResponse or FileContents on the context and wraps
 * failures in RestException codes. Log searches go through the shared searchLog, which runs a
 * counting pass and then an optional page pass. Changes to the log directory are serialized on one
 * static lock object.
 */
package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.log.LogConnectionManager;
import com.pelvonia.asteria.flowengine2.schedule.ExternalSchedulerClient;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerClient;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerException;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.initialsetting.controller.ControllerUtil;
import com.pelvonia.asteria.jobscheduler.JavaSchedulerAction;
import com.pelvonia.asteria.jobscheduler.SchedulerAction;
import com.pelvonia.asteria.jobscheduler.SchedulerItem;
import com.pelvonia.asteria.license.LicenseUtil;
import com.pelvonia.asteria.log.filter.CompoundFilter;
import com.pelvonia.asteria.log.filter.LevelFilter;
import com.pelvonia.asteria.log.filter.MessageFilter;
import com.pelvonia.asteria.log.parser.LogEngine;
import com.pelvonia.asteria.log.parser.LogItem;
import com.pelvonia.asteria.log.parser.SearchRequest;
import com.pelvonia.asteria.log.parser.SearchResult;
import com.pelvonia.asteria.logsetting.LogSettingEntry;
import com.pelvonia.asteria.mc.webapi.ConfigurationConst;
import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataMapArray;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.IntegerArray;
import com.pelvonia.asteria.mc.webapi.McApiRoleClass;
import com.pelvonia.asteria.mc.webapi.McApiRoleMethod;
import com.pelvonia.asteria.mc.webapi.StringArray;
import com.pelvonia.asteria.mc.webapi.log.LogManager;
import com.pelvonia.asteria.mc.webapi.log.McLogEngine;
import com.pelvonia.asteria.mc.webapi.response.SuccessResponse;
import com.pelvonia.asteria.mc.webapi.servlet.FileContents;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McAccessRole;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.ApplicationLogConfiguration;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.LogConfiguration;
import com.pelvonia.asteria.mc.webapi.util.configuration.MCSettingsConf;
import com.pelvonia.asteria.mc.webapi.util.configuration.MaintenanceXconf;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.MCSettingsConfContents;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.MaintenanceXconfContents;
import com.pelvonia.asteria.mc.webapi.util.logic.ConnectionUtil;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.rest.RestCallHandler;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleLifetime;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.schedule.ScheduleStart;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * ログのコントローラクラス
 */
@McApiRoleClass(roles = McAccessRole.ADMINISTRATOR)
public class LogController extends ControllerBase implements ConfigurationConst {

	/** REST API文書用 - application名の命名規則 */
	private static final String RULE_APPLICATION_NAME = "^[A-Za-z][A-Za-z0-9]*$";

	/** 実行ログに関する定義 - ApplicationLogフォルダのPath */
	private static final String LOG_PATH_APPLICATION = "application";

	/**
	 * Key in a log setting entry's appender parameters whose value is the output file path;
	 * setLogPath reads it and rewrites it under the new directory.
	 */
	private static final String ENTRY_PARAM_FILE = "File";

	/** ログ表示に関する定義 - デフォルトのendTime */
	private static final String DEFAULT_END_TIME = "23:59:59.999";
	/** ログ表示に関する定義 - デフォルトのstartTime */
	private static final String DEFAULT_START_TIME = "00:00:00.000";
	/** ログ表示に関する定義 - 降順 */
	private static final String ORDER_DESCENDING = "desc";
	/** ログ表示に関する定義 - 昇順 */
	private static final String ORDER_ASCENDING = "asc";
	/** ログ表示に関する定義 - default pageSize */
	private static final int DEFAULT_PAGE_SIZE = 1000;
	/** ログ削除スケジュールに関する定義 - クラス名：チェックポイントなし */
	private static final String CLASS_NAME_PURGE_NO_CHECKPOINT = "com.pelvonia.asteria.util.maintenance.Purge";
	/** ログ削除スケジュールに関する定義 - クラス名：チェックポイントあり */
	private static final String CLASS_NAME_PURGE_HAS_CHECKPOINT = "com.pelvonia.asteria.flowengine2.maintenance.Purge";
	/** ログ削除スケジュールに関する定義 - 日時(毎月) */
	private static final String SCHEDULE_TYPE_MONTHLY = "monthly";
	/** ログ削除スケジュールに関する定義 - 曜日 */
	private static final String SCHEDULE_TYPE_WEEKLY = "weekly";
	/** ログ削除スケジュールに関する定義 - 毎日 */
	private static final String SCHEDULE_TYPE_DAILY = "daily";
	/** ログ削除スケジュールに関する定義 - 削除スケジュール無し */
	private static final String SCHEDULE_TYPE_NONE = "none";
	/** ログ種類に関する定義 - ログサフィックス */
	private static final String LOG_SUFFIX = ".log";
	/** ログ種類に関する定義 - PIDサフィックス */
	private static final String PID_SUFFIX = ".pid";
	/** ログ種類に関する定義 - Asteriaサーバーログ */
	private static final String LOG_TYPE_ASTERIA = "asteria";
	/** ログ種類に関する定義 - MC Web APIログ */
	private static final String LOG_TYPE_API = "mcapi";
	/** ログ種類に関する定義 - FlowExecuteServiceログ */
	private static final String LOG_TYPE_FLOW_SERVICE = "flowservice";
	/** maintenance.xconf - method */
	private static final String METHOD_NAME = "main";
	/** maintenance.xconf - target */
	private static final String TARGET = "asterialog";

	/** ログ削除スケジュールに関する定義 - 同期化用オブジェクト(static) */
	private static final Object _synchronizeObject = new Object();

	/**
	 * ログファイルを画面表示する<br>
	 * クライアントからHTTPリクエストを受けた場合のエンドポイント
	 * 
	 * @throws RestException 処理時に発生した場合
	 */
	@Api(url = "/system/show", httpMethod = HttpMethod.GET)
	@McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
	public void show() throws RestException {
		// Each endpoint logs a start message code and a matching end code; the end code is reached
		// only when no RestException escapes, so a missing end message means the request failed.
		logInfo(1315, true);

		try {
			// The type must pass LogManager.isTypeValid before any file lookup, otherwise the
			// request fails with 2001 naming the "type" parameter.
			String type = getParameter("type", true);
			// When no date is given, today's date formatted by CommonUtils is used, so the default
			// view is today's log from 00:00:00.000 to 23:59:59.999.
			String date = getParameter("date", CommonUtils.formatDate(new Date()));
			String startTime = getParameter("startTime", DEFAULT_START_TIME);
			String endTime = getParameter("endTime", DEFAULT_END_TIME);
			String level = getParameter("level", "info");
			String keyword = getParameter("keyword");
			boolean isAnd = getParameterAsBoolean("isAnd", true, false);
			int pageSize = getParameterAsInt("pageSize", DEFAULT_PAGE_SIZE);
			// Page numbers start at 1; page 1 is answered from the counting search alone, and
			// later pages trigger a second search inside searchLog.
			int pageNumber = getParameterAsInt("pageNumber", 1);
			String order = getParameter("order", ORDER_DESCENDING);

			LogManager logManager = new LogManager();

			if (!logManager.isTypeValid(type)) {
				throw new RestException(2001, "type");
			}

			// 入力値チェックを行う
			checkSearchParameters(date, startTime, endTime, level, order);

			// ログファイルを取得する
			File file = logManager.getFile(type, date);
			// Console-type logs are passed to McLogEngine with the console flag so the engine can
			// parse them differently from regular log files; application logs always pass false.
			boolean isConsole = logManager.isConsole(type);
			DataMap data = searchLog(date, startTime, endTime, level, keyword, isAnd, pageSize, pageNumber, order,
					file, isConsole);
			getContext().setResponseContents(new SuccessResponse(data));
		}
		catch (ConfigurationException e) {
			throw new RestException(e);
		}

		logInfo(1316, true);
	}

	/**
	 * ログファイル一覧を取得する<br>
	 * クライアントからHTTPリクエストを受けた場合のエンドポイント
	 * 
	 * @throws RestException 処理時に発生した場合
	 */
	@Api(url = "/system/file/list", httpMethod = HttpMethod.GET)
	@McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
	public void listFile() throws RestException {
		logInfo(1301, true);

		try {
			String type = getParameter("type");
			LogManager logManager = new LogManager();
			// The optional type narrows the list of file types; if it matches none the list is
			// empty and checkTypeValid rejects the request with 2001.
			List<String> availableTypeList = logManager.getAvailableFileTypes(type);
			checkTypeValid(availableTypeList);

			// データを取得する
			DataMap data = new DataMap();
			// Builds one response entry per file type, each holding that type's file names in the
			// order LogManager returns them.
			for (String availableType : availableTypeList) {
				DataArray<String> fileNameArray = new StringArray();

				List<File> fileList = logManager.getLogFileList(availableType);
				for (File file : fileList) {
					fileNameArray.add(file.getName());
				}

				data.putDataArray(availableType, fileNameArray);
			}

			getContext().setResponseContents(new SuccessResponse(data));
		}
		catch (ConfigurationException e) {
			throw new RestException(e);
		}

		logInfo(1302, true);
	}

	/**
	 * ログファイルをzip形式でダウンロードする<br>
	 * クライアントからHTTPリクエストを受けた場合のエンドポイント
	 * 
	 * @throws RestException 処理時に発生した場合
	 */
	@Api(url = "/system/file/download", httpMethod = HttpMethod.POST)
	@McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
	public void downloadFile() throws RestException {
		logInfo(1303, true);

		try {
			String type = getParameter("type");
			String date = getParameter("date");
			// The date is optional; checkDateValid rejects only a non-empty value that
			// CommonUtils.isLegalDate refuses, using code 2306.
			checkDateValid(date);

			LogManager logManager = new LogManager();
			List<String> availableTypeList = logManager.getAvailableFileTypes(type);
			checkTypeValid(availableTypeList);

			List<File> logFileList = new ArrayList<File>();
			for (String availableType : availableTypeList) {
				// A 4007 from one type means that type has no files for the date and is skipped,
				// so a download over several types still succeeds if any one has files; every
				// other code is rethrown.
				try {
					logFileList.addAll(logManager.getLogFileList(availableType, date));
				}
				catch (RestException e) {
					if (e.getCode() != 4007) {
						throw e;
					}
				}
			}

			// Only after all types are collected is an empty result reported, as 4015.
			if (logFileList.size() == 0) {
				throw new RestException(4015);
			}

			// LogManager.zip writes the archive that getZipFile later returns; a false result
			// becomes 5006 and no file is sent.
			boolean zipSuccess = logManager.zip(logFileList);
			if (!zipSuccess) {
				throw new RestException(5006);
			}

			getContext().setResponseContents(new FileContents(logManager.getZipFile()));
		}
		catch (ConfigurationException e) {
			throw new RestException(e);
		}
		catch (IOException e) {
			throw new RestException(5001, e);
		}

		logInfo(1304, true);
	}

	/**
	 * ログを削除する<br>
	 * クライアントからHTTPリクエストを受けた場合のエンドポイント
	 * 
	 * @throws RestException 処理時に発生した場合
	 */
	@Api(url = "/system/file/delete", httpMethod = HttpMethod.POST)
	@McApiRoleMethod(roles = McAccessRole.OPERATOR)
	public void deleteFile() throws RestException {
		logInfo(1305, true);

		try {
			String type = getParameter("type");
			String date = getParameter("date");
			checkDateValid(date);

			LogManager logManager = new LogManager();
			List<String> availableTypeList = logManager.getAvailableFileTypes(type);

			checkTypeValid(availableTypeList);

			List<File> logFileList = new ArrayList<File>();
			// Unlike downloadFile, the full file list of each type is taken here and then filtered
			// by modification time.
			for (String availableType : availableTypeList) {
				logFileList.addAll(logManager.getLogFileList(availableType));
			}

			// The cutoff is midnight at the start of the requested day, or of today when no date
			// is given; for example, a request for a given day deletes files last modified on any
			// earlier day but keeps files touched on that day.
			Calendar calendar = Calendar.getInstance();
			if (!StringUtil.isEmpty(date)) {
				calendar.setTime(CommonUtils.parseDate(date));
			}
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			for (File file : logFileList) {
				// Only regular files older than the cutoff are candidates, so directories in the
				// list are never passed to deleteRecursive.
				if (file.lastModified() < calendar.getTimeInMillis() && file.isFile()) {
					// ファイルを削除する
					if (!isExcluded(file)) {
						FileUtil.deleteRecursive(file);
					}
				}
			}

			DataMap data = new DataMap();

			getContext().setResponseContents(new SuccessResponse(data));
		}
		catch (ConfigurationException e) {
			throw new RestException(e);
		}
		catch (DataParseException e) {
			// A date that passed checkDateValid but fails CommonUtils.parseDate is reported with
			// the same 2306 code as an invalid date.
			throw new RestException(2306, e);
		}

		logInfo(1306, true);
	}

	/**
	 * ログ削除スケジュールの設定値を取得する<br>
	 * クライアントからHTTPリクエストを受けた場合のエンドポイント
	 * 
	 * @throws RestException 処理時に発生した場合
	 */
	@Api(url = "/system/schedule/get", httpMethod = HttpMethod.GET)
	@McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
	public void getSchedule() throws RestException {
		logInfo(1307, false);

		try {
			DataMap info = new DataMap();

			MaintenanceXconfContents xconfContents = ConfigurationUtils.getMaintenanceXconf().getContents();
			// A missing schedule id, or one the scheduler no longer knows, is reported as type
			// "none" with no other fields.
			String scheduleId = getScheduleId(xconfContents);
			if (StringUtil.isEmpty(scheduleId)) {
				info.putString("type", SCHEDULE_TYPE_NONE);
			}
			else {
				SchedulerClient client = new ExternalSchedulerClient();
				if (!client.exist(scheduleId)) {
					info.putString("type", SCHEDULE_TYPE_NONE);
				}
				else {
					SchedulerItem item = client.get(scheduleId);
					ScheduleInfo scheduleInfo = item.getInfo();
					ScheduleRepeat scheduleRepeat = scheduleInfo.getRepeat();

					// The repeat's bit set stores weekdays at indexes 1 to 7 for a weekly schedule
					// and days of the month at indexes 1 to 31 for a monthly one.
					BitSet bitset = scheduleRepeat.getIterator();
					// A weekly schedule with all seven day bits set is reported as "daily",
					// matching how setSchedule builds a daily schedule from the same
					// ScheduleRepeat constructor; any other weekly set lists its days by name.
					if (ScheduleRepeat.IteratorType.WEEKLY.equals(scheduleRepeat.getIteratorType())) {
						// 全曜日が設定されている場合は毎日とみなす
						if (bitset.get(2) && bitset.get(3) && bitset.get(4)
								&& bitset.get(5) && bitset.get(6)
								&& bitset.get(7) && bitset.get(1)) {
							info.putString("type", SCHEDULE_TYPE_DAILY);
						}
						else {
							info.putString("type", SCHEDULE_TYPE_WEEKLY);

							DataArray<String> dayArray = new StringArray();
							// Iterates only the set bits from index 1 upward; for example bits 2
							// and 6 give two day names from CommonUtils.getDayOfWeekAsString.
							for (int i = bitset.nextSetBit(1); i != -1; i = bitset.nextSetBit(i + 1)) {
								dayArray.add(CommonUtils.getDayOfWeekAsString(i));
							}
							info.putDataArray("daysOfWeek", dayArray);
						}
					}
					else {
						// Any iterator type other than weekly is reported as monthly.
						info.putString("type", SCHEDULE_TYPE_MONTHLY);

						DataArray<Integer> dateArray = new IntegerArray();
						for (int i = bitset.nextSetBit(1); i != -1; i = bitset.nextSetBit(i + 1)) {
							dateArray.add(i);
						}
						info.putDataArray("executeDate", dateArray);
					}

					// Retention settings come from maintenance.xconf rather than the scheduler,
					// and the checkpoint retention period is added only when a checkpoint is
					// configured.
					info.putNumber("retentionPeriod", xconfContents.getRetentionPeriod());
					if (xconfContents.hasCheckPoint()) {
						info.putBoolean("checkpoint", Boolean.TRUE);
						info.putNumber("checkpointRetentionPeriod",
								xconfContents.getCheckPointRetentionPeriod());
					}
					else {
						info.putBoolean("checkpoint", Boolean.FALSE);
					}

					// The kick time is split into hour and minute, the same two fields setSchedule
					// accepts; seconds are not reported.
					LocalTime time = scheduleRepeat.getKickTime();
					info.putNumber("hour", time.getHour());
					info.putNumber("minute", time.getMinute());
				}
			}

			DataMap data = new DataMap();
			data.putDataMap("schedule", info);

			getContext().setResponseContents(new SuccessResponse(data));
		}
		catch (ConfigurationException e) {
			throw new RestException(e);
		}
		catch (IllegalArgumentException | SchedulerException e) {
			// Scheduler and argument errors are converted by the base class's
			// throwCommonException, so when it throws, the end message is not logged.
			throwCommonException(e);
		}

		logInfo(1308, false);
	}

	/**
	 * スケジュールID取得
	 *
	 * @param maintenanceXconfContents ログメンテナンス設定情報
	 * @return スケジュールID
	 * @throws ConfigurationException ログメンテナンス設定の取得時にエラーが発生した場合
	 */
	private String getScheduleId(MaintenanceXconfContents maintenanceXconfContents) throws ConfigurationException {
		// The id in maintenance.xconf takes precedence; mc.conf is read only when that id is
		// empty.
		String scheduleId = maintenanceXconfContents.getScheduleId();
		if (StringUtil.isEmpty(scheduleId)) {
			// スケジュールIDが存在しない場合mc.confより取得(過去情報))
			MCSettingsConf mcSetting = ConfigurationUtils.getMCSettingsConf();
			MCSettingsConfContents mcSettingContents = mcSetting.getContents();

			scheduleId = mcSettingContents.getScheduleId();
		}
		return scheduleId;
	}

	/**
	 * ログ削除スケジュールの設定値を設定する<br>
	 * クライアントからHTTPリクエストを受けた場合のエンドポイント
	 * 
	 * @throws RestException 処理時に発生した場合
	 */
	@Api(url = "/system/schedule/set", httpMethod = HttpMethod.POST)
	@McApiRoleMethod(roles = McAccessRole.OPERATOR)
	public void setSchedule() throws RestException {
		logInfo(1309, false);

		try {
			DataMap requestData = getRequestContentsAsDataMap();
			DataMap schedule = requestData.getDataMap("schedule", true);

			String type = schedule.getString("type", true);
			MaintenanceXconf maintenanceXconf = ConfigurationUtils.getMaintenanceXconf();
			MaintenanceXconfContents maintenanceContents = maintenanceXconf.getContents();

			MCSettingsConf mcSetting = ConfigurationUtils.getMCSettingsConf();

			SchedulerClient client = new ExternalSchedulerClient();
			String scheduleId = getScheduleId(maintenanceContents);
			// Type "none" removes the existing schedule from the scheduler and clears the stored
			// id in both maintenance.xconf and mc.conf, so getSchedule then reports "none".
			if (type.equalsIgnoreCase(SCHEDULE_TYPE_NONE)) {
				if (!StringUtil.isEmpty(scheduleId)) {
					client.remove(scheduleId);

					maintenanceContents.deleteScheduleId();
				}

				// The mc.conf id is checked separately because getScheduleId may have returned the
				// maintenance.xconf id, leaving an id in mc.conf.
				scheduleId = mcSetting.getContents().getScheduleId();
				if (!StringUtil.isEmpty(scheduleId)) {
					mcSetting.getContents().deleteScheduleId();
				}
			}
			else {
				int hour = schedule.getNumber("hour", true).intValue();
				int minute = schedule.getNumber("minute", true).intValue();
				// The schedule always fires at the requested hour and minute with zero seconds.
				LocalTime executeTime = LocalTime.of(hour, minute, 0);

				ScheduleRepeat scheduleRepeat = null;
				if (type.equalsIgnoreCase(SCHEDULE_TYPE_DAILY)) {
					scheduleRepeat = new ScheduleRepeat(executeTime);
				}
				else if (type.equalsIgnoreCase(SCHEDULE_TYPE_WEEKLY)) {
					scheduleRepeat = new ScheduleRepeat(executeTime);

					// Every requested day name must be one of the names from
					// CommonUtils.getAllDaysOfWeekAsString, otherwise 2101 naming daysOfWeek is
					// thrown before any day is set.
					DataArray<String> daysOfWeek = schedule.getStringArray("daysOfWeek", true);
					Set<String> daysOfWeekSet = CommonUtils.getAllDaysOfWeekAsString();
					if (!daysOfWeekSet.containsAll(daysOfWeek.getList())) {
						throw new RestException(2101, "daysOfWeek");
					}
					// Walks all known day names, setting the ones requested and clearing the rest,
					// so the stored weekdays match the request exactly.
					for (String dayOfWeek : daysOfWeekSet) {
						if (daysOfWeek.contains(dayOfWeek)) {
							scheduleRepeat.setWeekly(CommonUtils.getDayOfWeekAsInt(dayOfWeek));
						}
						else {
							scheduleRepeat.clearWeekly(CommonUtils.getDayOfWeekAsInt(dayOfWeek));
						}
					}

				}
				else if (type.equalsIgnoreCase(SCHEDULE_TYPE_MONTHLY)) {
					scheduleRepeat = new ScheduleRepeat(ScheduleRepeat.IteratorType.MONTHLY, executeTime);

					// Each requested day of the month must lie in 1 to 31; for example 15 sets bit
					// 15, while 0 or 32 aborts the request with 2101 naming executeDate.
					DataArray<Integer> dateArray = schedule.getIntegerArray("executeDate");
					for (int date : dateArray.getList()) {
						if (1 <= date && date <= 31) {
							scheduleRepeat.setMonthly(date);
						}
						else {
							throw new RestException(2101, "executeDate");
						}
					}

				}

				boolean checkpoint = schedule.getBoolean("checkpoint");
				// A checkpoint selects the flowengine2 purge class; without one, the util
				// maintenance purge class is used.
				String purgeClassName = getPurgeClassName(checkpoint);

				// スケジュール情報を作成する
				ScheduleInfo scheduleInfo = new ScheduleInfo(getSuperUserName(),
						new ScheduleStart(), scheduleRepeat, new ScheduleLifetime(2100, 12, 31, 0, 0, 0, false));

				// スケジュールアクションを作成する
				SchedulerAction action = createSchedulerAction(purgeClassName);

				maintenanceContents.setPurgeClass(purgeClassName);

				int retentionPeriod = schedule.getNumber("retentionPeriod", true).intValue();
				maintenanceContents.setRetentionPeriod(retentionPeriod);

				// With a checkpoint, the checkpoint retention period is required and the flow
				// admin client's base URL is stored for the purge job; without one, both settings
				// are removed so older values do not linger.
				if (checkpoint) {
					maintenanceContents.setCheckPointRetentionPeriod(
							schedule.getNumber("checkpointRetentionPeriod", true).intValue());
					maintenanceContents.setUrl(((RestCallHandler) getFlowAdminClient().getCallHandler()).getBaseUrl());
				}
				else {
					maintenanceContents.removeCheckPointRetentionPeriod();
					maintenanceContents.removeUrl();
				}

				// The old schedule is removed before the new one is posted, so at most one purge
				// schedule remains referenced by the configuration files.
				if (!StringUtil.isEmpty(scheduleId)) {
					client.remove(scheduleId);
				}
				scheduleId = client.post(scheduleInfo, action);
				// The new id is stored in both configuration files, so getScheduleId finds it
				// whichever file it consults.
				if (!StringUtil.isEmpty(scheduleId)) {
					maintenanceContents.setScheduleId(scheduleId);
					mcSetting.getContents().setScheduleId(scheduleId);
				}
			}

			// Both files are written only after all scheduler calls succeed; an earlier exception
			// leaves them unchanged on disk.
			maintenanceXconf.write();
			mcSetting.write();

			DataMap data = new DataMap();

			getContext().setResponseContents(new SuccessResponse(data));
		}
		catch (ConfigurationException e) {
			throw new RestException(e);
		}
		catch (IllegalArgumentException | SchedulerException | DataException e) {
			throwCommonException(e);
		}

		logInfo(1310, false);
	}

	/**
	 * ログの出力先を取得する<br>
	 * クライアントからHTTPリクエストを受けた場合のエンドポイント
	 * 
	 * @throws RestException 処理時に発生した場合
	 */
	@Api(url = "/path/get", httpMethod = HttpMethod.GET)
	@McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
	public void getLogPath() throws RestException {
		// Shares the static lock with setLogPath so the path is never read while the configuration
		// files are being rewritten.
		synchronized (_synchronizeObject) {

			logInfo(1331, false);

			try {
				// ログの出力先をasmon.confより取得する
				LogConfiguration asmonLogConf = ConfigurationUtils.getLogConfigurationAsmon();

				// 戻り値を生成する
				DataMap data = new DataMap();
				data.putString("path", asmonLogConf.getContents().getLogPath());

				// レスポンスをセットする
				getContext().setResponseContents(new SuccessResponse(data));
			}
			catch (ConfigurationException e) {
				throw new RestException(e);
			}

			logInfo(1332, false);
		}
	}

	/**
	 * ログの出力先を設定する<br>
	 * クライアントからHTTPリクエストを受けた場合のエンドポイント
	 * 
	 * @throws RestException 処理時に発生した場合
	 */
	@Api(url = "/path/set", httpMethod = HttpMethod.POST)
	public void setLogPath() throws RestException {
		synchronized (_synchronizeObject) {

			logInfo(1333, false);

			try {
				// パラメータを取得する
				String logPath = getParameter("path", true);
				// Backslashes become forward slashes and one trailing slash is dropped; for
				// example "C:\logs\" becomes "C:/logs".
				logPath = logPath.replaceAll("\\\\", "/");
				// 置換後にファイルセパレータで終わった場合、ファイルセパレータ文字を削除する
				if (logPath.endsWith("/")) {
					logPath = logPath.substring(0, logPath.length() - 1);
				}

				// パスが絶対パスか判断する
				Path basePath = Paths.get(logPath);
				// Relative paths are rejected with 2412 before any directory is created or any
				// file changed.
				if (!basePath.isAbsolute()) {
					throw new RestException(2412);
				}

				// 入力したパスと"application"でパスを新し作って、フォルダー存在しない場合、ないフォルダーを新規する
				Files.createDirectories(Paths.get(logPath, LOG_PATH_APPLICATION));

				// asteria.confを設定する
				LogConfiguration asteriaLogConf = ConfigurationUtils.getLogConfigurationAsteria();
				asteriaLogConf.getContents().setLogPath(logPath);

				// asmon.conf
				LogConfiguration asmonLogConf = ConfigurationUtils.getLogConfigurationAsmon();
				asmonLogConf.getContents().setLogPath(logPath);

				// mcapi.confを設定する
				LogConfiguration apiLogConf = ConfigurationUtils.getLogConfigurationApi();
				apiLogConf.getContents().setLogPath(logPath);

				// flowservice.confを設定する
				LogConfiguration flowServiceLogConf = ConfigurationUtils.getLogConfigurationFlowService();
				flowServiceLogConf.getContents().setLogPath(logPath);

				// mainteannce.xconfを設定する
				MaintenanceXconf maintenanceXconf = ConfigurationUtils.getMaintenanceXconf();
				maintenanceXconf.getContents().setLogPath(logPath);
				// application log
				maintenanceXconf.getContents().setApplicationLogPath(getApplicationLogPath(logPath));

				// application logを設定する
				LogConnectionManager cm = getLogConnectionManager();
				ConnectionEntry[] entrys = cm.getConnectionList();
				for (ConnectionEntry entry : entrys) {
					// Only the file name after the last slash is kept; for example
					// "/old/application/app.log" becomes "/data/logs/application/app.log" under a
					// new path of "/data/logs". Entries whose path has no slash are left
					// unchanged.
					String path = ((LogSettingEntry) entry).getAppenderParams().get(ENTRY_PARAM_FILE).toString();
					int lastPosition = path.lastIndexOf("/");
					if (lastPosition != -1) {
						path = getApplicationLogPath(logPath)
								+ path.substring(lastPosition);
						entry.addParam("appenderParam", ENTRY_PARAM_FILE, path);
						// The entry is removed and stored again so the connection manager saves
						// the changed appender file path.
						cm.removeConnectionEntry(entry.getName());
						cm.setConnectionEntry(entry);
					}
				}

				// asenvのLOGDIRの値を更新する
				replaceLogDirInAsenv(logPath);

				// 各設定ファイルの設定値を保存する
				asteriaLogConf.write();
				apiLogConf.write();
				flowServiceLogConf.write();
				maintenanceXconf.write();
				asmonLogConf.write();
				// The FTP service log configuration is updated only when the license is above
				// standard.
				if (LicenseUtil.hasLicenseAboveStandard()) {
					LogConfiguration ftpServiceLogConf = ConfigurationUtils.getLogConfigurationFtpService();
					ftpServiceLogConf.getContents().setLogPath(logPath);
					ftpServiceLogConf.write();
				}

				// レスポンスをセットする
				DataMap data = new DataMap();
				getContext().setResponseContents(new SuccessResponse(data));

			}
			catch (ConfigurationException e) {
				throw new RestException(e);
			}
			catch (IOException e) {
				throw new RestException(5102, e);
			}
			catch (ConnectionException e) {
				throw new RestException(5102, e);
			}

			logInfo(1334, false);
		}
	}

	/**
	 * 実行ログに関する定義 - ApplicationLogフォルダのフルパスを取得する
	 *
	 * @param logPath LOGDIR
	 * @return String "${ログディレクトリ}/application"
	 */
	private String getApplicationLogPath(String logPath) {
		return logPath + "/" + LOG_PATH_APPLICATION;
	}

	/**
	 * asenvのLOGDIRの値を更新する
	 *
	 * @param logDir LOGDIR
	 * @throws IOException ファイル入出力でエラーが発生した場合
	 */
	private void replaceLogDirInAsenv(String logDir) throws IOException {
		// The asenv file lives in the boot bin directory; if it is absent, no LOGDIR update
		// happens and no error is raised.
		Path path = Paths.get(ControllerUtil.getBootBinDir().getCanonicalPath(), "asenv");
		// ファイルが存在しない場合は何もせず終了する
		if (!Files.exists(path)) {
			return;
		}

		List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
		int n = lines.size();
		// Only the first line starting with "LOGDIR=" is replaced, and the whole file is written
		// back as UTF-8 even when no such line was found.
		for (int i = 0; i < n; ++i) {
			String text = lines.get(i);
			if (text.length() != 0 && text.startsWith("LOGDIR=")) {
				text = "LOGDIR=" + logDir;
				lines.set(i, text);
				break;
			}
		}

		Files.write(path, lines, StandardCharsets.UTF_8);
	}

	/**
	 * システムログのログレベルを取得する<br>
	 * クライアントからHTTPリクエストを受けた場合のエンドポイント
	 * 
	 * @throws RestException 処理時に発生した場合
	 */
	@Api(url = "/system/level/get", httpMethod = HttpMethod.GET)
	@McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
	public void getSystemLevel() throws RestException {
		logInfo(1311, false);

		try {
			DataMap level = new DataMap();

			// The response reports three levels, under the keys asteria, mcapi and flowservice.
			LogConfiguration asteriaLogConf = ConfigurationUtils.getLogConfigurationAsteria();
			level.putString(LOG_TYPE_ASTERIA, asteriaLogConf.getContents().getLogLevel());

			LogConfiguration apiLogConf = ConfigurationUtils.getLogConfigurationApi();
			level.putString(LOG_TYPE_API, apiLogConf.getContents().getLogLevel());

			LogConfiguration flowServiceLogConf = ConfigurationUtils.getLogConfigurationFlowService();
			level.putString(LOG_TYPE_FLOW_SERVICE, flowServiceLogConf.getContents().getLogLevel());

			DataMap data = new DataMap();
			data.putDataMap("level", level);

			getContext().setResponseContents(new SuccessResponse(data));
		}
		catch (ConfigurationException e) {
			throw new RestException(e);
		}

		logInfo(1312, false);
	}

	/**
	 * システムログのログレベルを設定する<br>
	 * クライアントからHTTPリクエストを受けた場合のエンドポイント
	 * 
	 * @throws RestException 処理時に発生した場合
	 */
	@Api(url = "/system/level/set", httpMethod = HttpMethod.POST)
	public void setSystemLevel() throws RestException {
		logInfo(1313, false);

		try {
			DataMap requestData = getRequestContentsAsDataMap();
			// 取得したリクエストデータから、Levelキー文字列のデータを取得
			DataMap level = requestData.getDataMap("level", true);

			LogConfiguration asteriaLogConf = ConfigurationUtils.getLogConfigurationAsteria();
			LogConfiguration asmonLogConf = ConfigurationUtils.getLogConfigurationAsmon();
			// The asteria level is applied to both asteria.conf and asmon.conf so the two stay at
			// the same level.
			boolean isAsteriaLogChanged = changeLogConfSetting(
									LOG_TYPE_ASTERIA,
									level.getString(LOG_TYPE_ASTERIA),
									new LogConfiguration[]{ asteriaLogConf, asmonLogConf });

			LogConfiguration apiLogConf = ConfigurationUtils.getLogConfigurationApi();
			boolean isApiChanged = changeLogConfSetting(
									LOG_TYPE_API,
									level.getString(LOG_TYPE_API),
									new LogConfiguration[]{ apiLogConf });

			LogConfiguration flowServiceLogConf = ConfigurationUtils.getLogConfigurationFlowService();
			boolean isFlowServiceLogChanged = changeLogConfSetting(
									LOG_TYPE_FLOW_SERVICE,
									level.getString(LOG_TYPE_FLOW_SERVICE),
									new LogConfiguration[]{ flowServiceLogConf });

			// Each configuration is written only when its level actually changed, avoiding
			// rewrites when the request repeats the current values.
			if (isAsteriaLogChanged) {
				asteriaLogConf.write();
				asmonLogConf.write();
			}

			if (isApiChanged) {
				apiLogConf.write();
			}

			if (isFlowServiceLogChanged) {
				flowServiceLogConf.write();
			}

			// 戻り値を生成する
			DataMap data = new DataMap();
			// レスポンスをセットする
			getContext().setResponseContents(new SuccessResponse(data));
		}
		catch (ConfigurationException e) {
			throw new RestException(e);
		}
		catch (DataException e) {
			throwCommonException(e);
		}

		logInfo(1314, false);
	}

	/**
	 * ログレベルを更新する。
	 * @param logType ログ種類
	 * @param logLevel ログレベル
	 * @param logConfs logConf
	 *
	 * @return ログレベルが更新された場合、trueを返す。
	 * @throws RestException ログレベルの値が妥当ではない場合
	 */
	private boolean changeLogConfSetting(String logType, String logLevel, LogConfiguration[] logConfs) throws RestException {
		boolean isChanged = false;
		// A null level means the key was absent from the request and nothing changes; a present
		// level must be in LOG_LEVEL_LIST or the call fails with 2101 naming the log type.
		if(logLevel != null) {
			// 入力値チェックを行う
			if (LOG_LEVEL_LIST.contains(logLevel)) {
				// ログレベルを設定する
				for (LogConfiguration conf : logConfs) {
					// Compares with each configuration's current level, so isChanged is true only
					// when at least one file really needs a new level.
					if (!conf.getContents().getLogLevel().equals(logLevel)) {
						conf.getContents().setLogLevel(logLevel);
						isChanged = true;
					}
				}
			}
			else {
				throw new RestException(2101, logType);
			}
		}
		return isChanged;
	}

	/**
	 * 指定したアプリケーション実行ログファイルの指定条件に一致するデータを取得する<br>
	 * クライアントからHTTPリクエストを受けた場合のエンドポイント
	 *
	 * @throws RestException 処理時に発生した場合
	 */
	@Api(url = "/application/show", httpMethod = HttpMethod.GET)
	@McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
	public void showApplicationLog() throws RestException {
		logInfo(1329, true);

		// パラメータを取得する
		String applicationLogName = getParameter("applicationLogName", true);
		String fileName = getParameter("fileName");
		String date = getParameter("date");
		String startTime = getParameter("startTime");
		String endTime = getParameter("endTime");
		String level = getParameter("level", "info");
		String keyword = getParameter("keyword");
		boolean isAnd = getParameterAsBoolean("isAnd", true, false);
		int pageSize = getParameterAsInt("pageSize", DEFAULT_PAGE_SIZE);
		int pageNumber = getParameterAsInt("pageNumber", 1);
		String order = getParameter("order", ORDER_DESCENDING);
		// dateの値が空の場合、start_time、end_time無視する
		if (StringUtil.isEmpty(date)) {
			startTime = "";
			endTime = "";
		}

		// 入力値チェック
		checkSearchParameters(date, startTime, endTime, level, order);

		// 対象ログファイルのファイル名を取得する
		String targetFileName = null;
		// Without an explicit file name, the current output file of the named log setting is used;
		// an unknown setting name is reported as 4007.
		if (StringUtil.isEmpty(fileName)) {
			try {
				LogSettingEntry entry = getLogConnectionManager().getEntry(applicationLogName);
				if (entry == null) {
					throw new RestException(4007, applicationLogName);
				}

				// 対象ログファイルのファイル名をLogConnectionManagerから取得する
				targetFileName = ApplicationLogConfiguration.SUB_DIRECTORY + PathManager.separator
						+ CommonUtils.getFileNameFromPath(ApplicationLogConfiguration.getFilePath(entry));
			}
			catch (ResourceNotFoundException e) {
				throw new RestException(5000, e);
			}
		}
		else {
			targetFileName = ApplicationLogConfiguration.SUB_DIRECTORY + PathManager.separator + fileName;
		}

		// Both the target and the application directory are resolved against the log directory so
		// isInDirectory can compare their canonical paths.
		File targetFile = new File(LogManager.getLogFileDirectory(), targetFileName);
		File applicationLogDirectory = new File(LogManager.getLogFileDirectory(),
				ApplicationLogConfiguration.SUB_DIRECTORY);

		// A file name such as "../other.log" resolves outside the application directory and is
		// rejected with 4007, the same code as a missing file.
		if (!isInDirectory(applicationLogDirectory, targetFile) || !targetFile.exists()) {
			throw new RestException(4007, applicationLogName);
		}
		DataMap data = searchLog(date, startTime, endTime, level, keyword, isAnd, pageSize, pageNumber, order,
				targetFile, false);

		// レスポンスをセットする
		getContext().setResponseContents(new SuccessResponse(data));

		logInfo(1330, true);
	}

	/**
	 * 入力値チェックする
	 *
	 * @param date ログの取得日付
	 * @param startTime ログの取得範囲(開始)
	 * @param endTime ログの取得範囲(終了)
	 * @param level ログレベル
	 * @param order 並び替え順
	 * @throws RestException 日時、ログレベル、ソート順の値が妥当ではない場合
	 */
	private void checkSearchParameters(String date, String startTime, String endTime,
			String level, String order) throws RestException {
		// 入力値チェックを行う
		if (!StringUtil.isEmpty(date) && !CommonUtils.isLegalDate(date)) {
			throw new RestException(2001, "date");
		}
		else if (!StringUtil.isEmpty(startTime) &&
				!CommonUtils.isLegalTime(date + " " + startTime)) {
			throw new RestException(2001, "startTime");
		}
		else if (!StringUtil.isEmpty(endTime) &&
				!CommonUtils.isLegalTime(date + " " + endTime)) {
			throw new RestException(2001, "endTime");
		}
		else if (!LOG_LEVEL_LIST.contains(level)) {
			throw new RestException(2001, "level");
		}
		else if (!order.equalsIgnoreCase(ORDER_ASCENDING) && !order.equalsIgnoreCase(ORDER_DESCENDING)) {
			throw new RestException(2001, "order");
		}
	}

	/**
	 * アプリケーション実行ログファイルを一覧取得する<br>
	 * クライアントからHTTPリクエストを受けた場合のエンドポイント
	 * 
	 * @throws RestException 処理時に発生した場合
	 */
	@Api(url = "/application/file/list", httpMethod = HttpMethod.GET)
	@McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
	public void listApplicationFile() throws RestException {
		logInfo(1317, true);

		// パラメータを取得する
		String applicationLogName = getParameter("applicationLogName");
		try {
			LogSettingEntry[] entries = getLogConnectionManager().getConnectionList();
			DataArray<DataMap> logSettingArray = ApplicationLogConfiguration.getBasicInfoList(entries);

			// データを取得する
			DataMap data = new DataMap();
			File directory = ApplicationLogConfiguration.getApplicationLogPath(LogManager.getLogFileDirectory());
			// The application directory is created if missing, so directory.list() below has a
			// directory to list.
			if (!directory.exists()) {
				directory.mkdirs();
			}
			List<String> fileNames = new ArrayList<String>(Arrays.asList(directory.list()));

			for (DataMap logSetting : logSettingArray.getList()) {
				// When applicationLogName is given, only the setting with that exact name is
				// reported; otherwise every setting gets an entry.
				if (!StringUtil.isEmpty(applicationLogName)
						&& !logSetting.getString("name").equals(applicationLogName)) {
					continue;
				}

				DataArray<String> fileNameArray = new StringArray();

				String path = logSetting.getString("fileName");
				String fixFileName = CommonUtils.getFileNameFromPath(path);

				List<String> oldFileNames = new ArrayList<String>();
				// The exact current file name is listed first; longer names that start with it are
				// treated as rotated files of the same setting.
				for (String fileName : fileNames) {
					if (fileName.equals(fixFileName)) {
						fileNameArray.add(fileName);
					}
					else {
						if (fileName.startsWith(fixFileName) && fileName.length() > fixFileName.length()) {
							oldFileNames.add(fileName);
						}
					}
				}

				if (oldFileNames.size() > 0) {
					// Rotated files of size-based settings are sorted in ascending name order; all
					// other types are sorted in descending name order.
					if (logSetting.getString("type").equals("size")) {
						Collections.sort(oldFileNames);
					}
					else {
						Collections.sort(oldFileNames, Collections.reverseOrder());
					}
					for (String fileName : oldFileNames) {
						fileNameArray.add(fileName);
					}
				}

				// ここまで処理をすると、fileNameArrayにはログ名のファイルと条件を満たす旧ファイルのファイル名だけがある
				fileNames.removeAll(fileNameArray.getList());

				data.putDataArray(logSetting.getString("name"), fileNameArray);
			}

			getContext().setResponseContents(new SuccessResponse(data));
		}
		catch (ResourceNotFoundException e) {
			throw new RestException(5000, e);
		}

		logInfo(1318, true);
	}

	/**
	 * アプリケーション実行ログファイルをzip形式でダウンロードする<br>
	 * クライアントからHTTPリクエストを受けた場合のエンドポイント
	 * 
	 * @throws RestException 処理時に発生した場合
	 */
	@Api(url = "/application/file/download", httpMethod = HttpMethod.POST)
	@McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
	public void downloadApplicationFile() throws RestException {
		logInfo(1335, true);

		try {
			// パラメータを取得する
			String requestFileName = getParameter("fileName");
			String applicationLogName = getParameter("applicationLogName");

			// Files come from a single requested name, from one setting's name prefix, or from
			// every regular file in the application directory, in that order of precedence.
			List<File> logFileList = getRequestApplicationLogFiles(requestFileName, applicationLogName);

			if (logFileList.size() == 0) {
				throw new RestException(4015);
			}

			LogManager logManager = new LogManager();
			boolean zipSuccess = logManager.zip(logFileList);
			if (!zipSuccess) {
				throw new RestException(5006);
			}

			getContext().setResponseContents(new FileContents(logManager.getZipFile()));
		}
		catch (ConfigurationException e) {
			throw new RestException(e);
		}
		catch (ResourceNotFoundException e) {
			throw new RestException(5000, e);
		}
		catch (IOException e) {
			throw new RestException(5001, e);
		}

		logInfo(1336, true);
	}

	/**
	 * アプリケーション実行ログファイルを削除する<br>
	 * クライアントからHTTPリクエストを受けた場合のエンドポイント
	 *
	 * @throws RestException 処理時に発生した場合
	 */
	@Api(url = "/application/file/delete", httpMethod = HttpMethod.POST)
	@McApiRoleMethod(roles = McAccessRole.OPERATOR)
	public void deleteApplicationFile() throws RestException {
		logInfo(1337, true);

		// パラメータを取得する
		String requestFileName = getParameter("fileName");
		String applicationLogName = getParameter("applicationLogName");
		try {
			List<File> logFileList = getRequestApplicationLogFiles(requestFileName, applicationLogName);

			// An empty list is an error only when a specific file was requested; a request by
			// setting name or for all files with nothing to delete still succeeds.
			if (logFileList.size() == 0 && !StringUtil.isEmpty(requestFileName)) {
				throw new RestException(4015);
			}

			// ファイルを削除する
			for (File file : logFileList) {
				// Every file in the list is deleted, including the current output file of a
				// setting when it matches.
				FileUtil.deleteRecursive(file);
			}

			// レスポンスを生成する
			DataMap data = new DataMap();
			// レスポンスをセットする
			getContext().setResponseContents(new SuccessResponse(data));
		}
		catch (ResourceNotFoundException e) {
			throw new RestException(5000, e);
		}

		logInfo(1338, true);
	}

	/**
	 * アプリケーションログ出力設定ファイルの一覧を出力する<br>
	 * クライアントからHTTPリクエストを受けた場合のエンドポイント
	 * 
	 * @throws RestException 処理時に発生した場合
	 */
	@Api(url = "/application/configuration/list", httpMethod = HttpMethod.GET)
	@McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
	public void listApplicationConfiguration() throws RestException {
		logInfo(1319, false);

		try {
			LogSettingEntry[] entries = getLogConnectionManager().getConnectionList();
			// 接続情報をソートする
			ConnectionUtil.sortConnectionEntries(entries);
			DataArray<DataMap> logSettingArray = ApplicationLogConfiguration.getBasicInfoList(entries);

			// 戻り値を生成する
			DataMap data = new DataMap();
			data.putDataArray("configuration", logSettingArray);

			// レスポンスをセットする
			getContext().setResponseContents(new SuccessResponse(data));
		}
		catch (ResourceNotFoundException e) {
			throw new RestException(5000, e);
		}

		logInfo(1320, false);
	}

	/**
	 * 指定したアプリケーションログ出力設定ファイルの出力設定を取得する<br>
	 * クライアントからHTTPリクエストを受けた場合のエンドポイント
	 * 
	 * @throws RestException 処理時に発生した場合
	 */
	@Api(url = "/application/configuration/get", httpMethod = HttpMethod.GET)
	@McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
	public void getApplicationConfiguration() throws RestException {

		// パラメータを取得する
		String name = getParameter("name", true);
		logInfo(1321, name, false);

		try {
			LogSettingEntry entry = getLogConnectionManager().getEntry(name);
			if (entry == null) {
				throw new RestException(4007, name);
			}

			// The detailed map comes from ApplicationLogConfiguration and is returned under the
			// key "configuration".
			DataMap info = ApplicationLogConfiguration.getDetailInfo(entry);

			DataMap data = new DataMap();
			data.putDataMap("configuration", info);

			getContext().setResponseContents(new SuccessResponse(data));
		}
		catch (ResourceNotFoundException ex) {
			throw new RestException(5000, ex);
		}

		logInfo(1322, name, false);
	}

	/**
	 * アプリケーションログを設定する<br>
	 * クライアントからHTTPリクエストを受けた場合のエンドポイント
	 * 
	 * @throws RestException 処理時に発生した場合
	 */
	@Api(url = "/application/configuration/create", httpMethod = HttpMethod.POST)
	@McApiRoleMethod(roles = McAccessRole.DEVELOPER)
	public void createApplicationConfiguration() throws RestException {
		try {
			DataMap requestData = getRequestContentsAsDataMap();
			DataMap configurationMap = requestData.getDataMap("configuration", true);
			String name = configurationMap.getString("name", true);
			logInfo(1323, name, false);

			// nameの命名規格をチェックする
			if (!Pattern.compile(RULE_APPLICATION_NAME).matcher(name).matches()) {
				throw new RestException(2001, "name");
			}

			LogConnectionManager manager = getLogConnectionManager();
			LogSettingEntry oldEntry = manager.getEntry(name);
			// An exact match and a match differing only in case are both rejected with 2904, so
			// "App" cannot be created when "app" exists.
			if (oldEntry != null) {
				throw new RestException(2904);
			}
			// 同じ名前が存在するかを確認する（大文字・小文字の区別は無視する）
			LogSettingEntry[] logList = manager.getConnectionList();
			for (LogSettingEntry entry : logList) {
				if (name.equalsIgnoreCase(entry.getName())) {
					throw new RestException(2904);
				}
			}

			// エントリを生成する(入力値をチェックする)
			LogSettingEntry entry = ApplicationLogConfiguration.createEntry(configurationMap, name);
			manager.setConnectionEntry(entry);

			// 戻り値を生成する
			DataMap data = new DataMap();

			// レスポンスをセットする
			getContext().setResponseContents(new SuccessResponse(data));

			logInfo(1324, name, false);
		}
		catch (DataException e) {
			throw new RestException(2102, e);
		}
		catch (ConnectionException ex) {
			// 保存に失敗した場合
			throw new RestException(5002, ex);
		}
		catch (ResourceNotFoundException e) {
			throw new RestException(5000, e);
		}
		catch (IOException | ConfigurationException e) {
			throw new RestException(5002, e);
		}
	}

	/**
	 * アプリケーションログを更新する<br>
	 * クライアントからHTTPリクエストを受けた場合のエンドポイント
	 * 
	 * @throws RestException 処理時に発生した場合
	 */
	@Api(url = "/application/configuration/update", httpMethod = HttpMethod.POST)
	@McApiRoleMethod(roles = McAccessRole.DEVELOPER)
	public void updateApplicationConfiguration() throws RestException {
		try {
			DataMap requestData = getRequestContentsAsDataMap();
			DataMap configurationMap = requestData.getDataMap("configuration", true);

			// パラメータを取得する
			String name = getParameter("name", true);
			logInfo(1325, name, false);

			LogConnectionManager cm = getLogConnectionManager();
			LogSettingEntry currentEntry = cm.getEntry(name);
			if (currentEntry == null) {
				throw new RestException(4007, name);
			}
			// 変更内容を反映したエントリを生成する
			LogSettingEntry entry = ApplicationLogConfiguration.updateEntry(configurationMap, name, currentEntry);
			cm.setConnectionEntry(entry);

			// プロジェクトの情報をクリアする
			clearProjectPool();

			// 戻り値を生成する
			DataMap data = new DataMap();

			// レスポンスをセットする
			getContext().setResponseContents(new SuccessResponse(data));

			logInfo(1326, name, false);
		}
		catch (DataException e) {
			throw new RestException(2102, e);
		}
		catch (ConnectionException ex) {
			// 保存に失敗した場合
			throw new RestException(5002, ex);
		}
		catch (IOException | ConfigurationException e) {
			throw new RestException(5002, e);
		}
	}

	/**
	 * アプリケーションログ設定を削除する<br>
	 * クライアントからHTTPリクエストを受けた場合のエンドポイント
	 * 
	 * @throws RestException 処理時に発生した場合
	 */
	@Api(url = "/application/configuration/delete", httpMethod = HttpMethod.POST)
	@McApiRoleMethod(roles = McAccessRole.DEVELOPER)
	public void deleteApplicationConfiguration() throws RestException {
		// パラメータを取得する
		String name = getParameter("name", true);
		logInfo(1327, name, false);

		try {
			LogConnectionManager cm = getLogConnectionManager();
			LogSettingEntry currentEntry = cm.getEntry(name);
			if (currentEntry == null) {
				throw new RestException(4007, name);
			}

			// Removes the setting only; its log files stay in the application directory until
			// removed through the file delete endpoint.
			cm.removeConnectionEntry(name);

			// プロジェクトの情報をクリアする
			clearProjectPool();

			DataMap data = new DataMap();

			getContext().setResponseContents(new SuccessResponse(data));
		}
		catch (ResourceNotFoundException e) {
			throw new RestException(5000, e);
		}
		catch (IOException e) {
			throw new RestException(5002, e);
		}

		logInfo(1328, name, false);
	}

	/**
	 * Clears the project information held by the flow admin client; used after an application log
	 * setting is updated or removed.
	 */
	private void clearProjectPool() throws AsteriaClientException, RestException {
		getFlowAdminClient().clearProject();
	}

	/**
	 * ログファイルの取得可能範囲のチェック
	 *
	 * @param availableTypeList ログ種類
	 * @throws RestException 取得可能範囲外の場合
	 */
	private void checkTypeValid(List<String> availableTypeList) throws RestException {
		// An empty list means the requested type matched no available file type.
		if (availableTypeList.size() == 0) {
			throw new RestException(2001, "type");
		}
	}

	/**
	 * 日付チェックを行う
	 *
	 * @param date 日付
	 * @throws RestException 日付チェックエラーの場合
	 */
	private void checkDateValid(String date) throws RestException {
		if (!StringUtil.isEmpty(date) && !CommonUtils.isLegalDate(date)) {
			throw new RestException(2306, date);
		}
	}

	/**
	 * 削除対象外かどうか判定する
	 *
	 * @param file ファイル
	 * @return 条件に該当する場合はtrue
	 */
	private boolean isExcluded(File file) {
		// For example "asteria.log" and "server.pid" are excluded, while a rotated name that does
		// not end in either suffix can be deleted.
		return file.getName().endsWith(LOG_SUFFIX) || file.getName().endsWith(PID_SUFFIX);
	}

	/**
	 * ファイルが指定ディレクトリ配下にあるか判定する
	 *
	 * @param directory ディレクトリ
	 * @param file ファイル
	 * @return ディレクトリ配下にある場合はtrue
	 */
	private boolean isInDirectory(File directory, File file) {
		try {
			// Canonical paths resolve ".." and links before comparing, and the directory itself
			// does not count as inside; any IOException counts as outside.
			Path base = directory.getCanonicalFile().toPath();
			Path target = file.getCanonicalFile().toPath();
			return target.startsWith(base) && !target.equals(base);
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * The scheduled action invokes the purge class's main method with the maintenance.xconf path
	 * and the target name as arguments.
	 */
	private SchedulerAction createSchedulerAction(String className) {
		JavaSchedulerAction action = new JavaSchedulerAction(className, METHOD_NAME, true);
		action.addMethodArgument(new String[] { getBuildFileName(), getTargetName() });

		return action;
	}

	/**
	 * パージクラス名を取得する
	 */
	private String getPurgeClassName(boolean checkpoint) {
		String className = checkpoint ? CLASS_NAME_PURGE_HAS_CHECKPOINT : CLASS_NAME_PURGE_NO_CHECKPOINT;
		return className;
	}

	private String getBuildFileName() {
		// Full path of maintenance.xconf under the data configuration directory, passed as the
		// purge job's first argument.
		return PathManager.getDataConfPath() + PathManager.separator + "maintenance.xconf";
	}

	/**
	 * target
	 * 
	 * @return target
	 */
	private String getTargetName() {
		return TARGET;
	}

	/**
	 * ログコネクションマネージャを取得する
	 * 
	 * @return ログコネクションマネージャ
	 * @throws ResourceNotFoundException 接続一覧が見つからなかった場合
	 */
	private LogConnectionManager getLogConnectionManager() throws ResourceNotFoundException {
		// Used by every application log endpoint; its ResourceNotFoundException is mapped to 5000
		// by most callers.
		return ConnectionUtil.getLogConnectionManager();
	}

	/**
	 * ログをsearchする
	 * 
	 * @param date ログの取得日付
	 * @param startTime ログの取得範囲(開始)
	 * @param endTime ログの取得範囲(終了)
	 * @param level ログレベル
	 * @param keyword キーワード
	 * @param isAnd ANDの場合はtrue
	 * @param pageSize 1ページの行数
	 * @param pageNumber ページ番号
	 * @param order 並び替え順
	 * @param targetFile ログファイル
	 * @param isConsole コンソールログの場合はtrue
	 * @return ログ取得結果
	 * @throws RestException 処理時に発生した場合
	 */
	private synchronized DataMap searchLog(String date, String startTime, String endTime, String level,
			String keyword, boolean isAnd, int pageSize, int pageNumber, String order,
			File targetFile, boolean isConsole) throws RestException {
		// 検索条件を設定する
		SearchRequest request = new SearchRequest(pageSize);
		// The first search is limited by date and time only when both are present; convertTime
		// pads the parts, and an unreadable time falls back to the start or end of the day.
		if (!StringUtil.isEmpty(date) && !StringUtil.isEmpty(startTime)) {
			request.setStartDateStr(date + "T" + convertTime(startTime, "00:00:00"));
		}
		if (!StringUtil.isEmpty(date) && !StringUtil.isEmpty(endTime)) {
			request.setEndDateStr(date + "T" + convertTime(endTime, "23:59:59"));
		}
		request.setReturnNew(false);
		// The counting pass asks the engine for page information so the maximum page number and
		// the start line of each page are known.
		request.setCountPage(true);
		if (order.equalsIgnoreCase(ORDER_DESCENDING)) {
			request.setReverse(true);
		}
		else {
			request.setReverse(false);
		}
		CompoundFilter filter = new CompoundFilter(true);
		LevelFilter levelFilter = null;
		// Unknown level strings fall back to INFO; checkSearchParameters has already limited level
		// to LOG_LEVEL_LIST.
		switch(level) {
		case "fatal":
			levelFilter = new LevelFilter("FATAL");
			break;
		case "error":
			levelFilter = new LevelFilter("ERROR");
			break;
		case "warn":
			levelFilter = new LevelFilter("WARN");
			break;
		case "debug":
			levelFilter = new LevelFilter("DEBUG");
			break;
		default:
			levelFilter = new LevelFilter("INFO");
			break;
		}
		filter.addFilter(levelFilter);
		if (!StringUtil.isEmpty(keyword)) {
			// Keywords are separated by single spaces and matched without regard to case; with
			// isAnd each keyword is added to the outer filter, otherwise they form one OR group
			// inside it.
			String[] keywords = keyword.split(" ");
			if (isAnd) {
				for (String key : keywords) {
					MessageFilter keywordFilter = new MessageFilter(key);
					keywordFilter.setCaseSensitive(false);
					filter.addFilter(keywordFilter);
				}
			}
			else {
				CompoundFilter orFilter = new CompoundFilter(false);
				for (String key : keywords) {
					MessageFilter keywordFilter = new MessageFilter(key);
					keywordFilter.setCaseSensitive(false);
					orFilter.addFilter(keywordFilter);
				}
				filter.addFilter(orFilter);
			}
		}
		request.setLogFilter(filter);

		// ログを取得する
		try {
			LogEngine logEngine = new McLogEngine(targetFile, null, isConsole);
			
			try {
				SearchResult result = logEngine.search(request);

				long totalLineNumber = 0;
				
				DataMap data = new DataMap();

				// A null result gives a maximum page number of 0 and an empty log array.
				if (result == null) {
					data.putNumber("maxPageNumber", 0);
				}
				else {
					data.putNumber("maxPageNumber", result.getPageInfo().getPageCount());
					totalLineNumber = result.getEndLineNumber();
				}

				//ページ指定の場合
				if (pageNumber != 1 && result != null) {
					// Asking past the last page fails with 4016, which carries the real page
					// count.
					if (result.getPageInfo().getPageCount() < pageNumber) {
						throw new RestException(4016, result.getPageInfo().getPageCount());
					}
					// Page indexes inside the engine start at 0, so page 3 resumes from
					// getPageLineNumber(2); the second pass drops the date bounds and page
					// counting because the start line already fixes the position.
					long startLineNumber = result.getPageInfo().getPageLineNumber(pageNumber - 1);
					request.setStartLineNumber(startLineNumber);
					request.setStartDateStr(null);
					request.setEndDateStr(null);
					request.setReturnNew(false);
					request.setCountPage(false);
					try {
						result = logEngine.search(request);
					}
					catch (IOException e) {
						throw new RestException(5501, e);
					}
				}

				// Because the page pass searched without date bounds, pages after the first are
				// filtered again by isInRange using the raw date and time strings.
				boolean needTimeFilter = pageNumber > 1
						&& !StringUtil.isEmpty(date) && (!StringUtil.isEmpty(startTime) || !StringUtil.isEmpty(endTime));
				// 開始時間と終了時間を設ける
				if (needTimeFilter) {
					if (!StringUtil.isEmpty(startTime)) {
						request.setStartDateStr(date + "T" + startTime);
					}
					if (!StringUtil.isEmpty(endTime)) {
						request.setEndDateStr(date + "T" + endTime);
					}
				}

				DataArray<DataMap> logArray = new DataMapArray();

				if (result != null) {
					int n = result.getLogPage().size();
					for (int i = 0; i < n; ++i) {
						LogItem row = result.getLogPage().getItem(i);
						if (!needTimeFilter || request.isInRange(row)) {
							if (request.isReverse()) {
								row.setLineNumber(totalLineNumber - row.getLineNumber() + 1);
							}
							logArray.add(getLogItemMap(row));
						}
					}
				}
				data.putDataArray("log", logArray);

				return data;
			}
			finally {
				// The engine is closed even when a search or the page check throws.
				logEngine.close();
			}
		}
		catch (IOException e) {
			throw new RestException(5501, e);
		}
	}

	/**
	 * 時間を変換する
	 * 
	 * @param time 時間(文字列)
	 * @param defaultTime デフォルト値
	 * @return 変換後の時間
	 */
	private String convertTime(String time, String defaultTime) {
		// Each part is reformatted to two digits; for example "9:5:3" becomes "09:05:03", while
		// "9:5" or "9:x:3" returns the default.
		String[] s = time.split(":");
		if (s != null && s.length == 3) {
			try {
				return String.format("%02d:%02d:%02d", Integer.parseInt(s[0]), Integer.parseInt(s[1]),
						Integer.parseInt(s[2]));
			}
			catch (NumberFormatException e) {
				return defaultTime;
			}
		}
		else {
			return defaultTime;
		}
	}

	/**
	 * ログデータを変換する
	 * 
	 * @param row 行データ
	 * @return ログデータ
	 */
	private DataMap getLogItemMap(LogItem row) {
		// The keys written here form each row of the "log" array returned by both log view
		// endpoints.
		DataMap map = new DataMap();
		map.putNumber("row", row.getLineNumber());
		map.putString("dateTime", row.getDateStr());
		map.putString("level", row.getLevel());
		map.putString("catagory", row.getCategory());
		map.putString("thread", row.getThreadName());
		map.putString("message", row.getMessage());
		return map;
	}

	/**
	 * リクエストからアプリケーション実行ログファイルを取得する
	 * 
	 * @param requestFileName リクエストパラメータ
	 * @param applicationLogName リクエストパラメータ
	 * @return アプリケーション実行ログファイル
	 * @throws RestException 処理時に発生した場合
	 * @throws ResourceNotFoundException ログ設定の取得に失敗した場合
	 */
	private List<File> getRequestApplicationLogFiles(String requestFileName, String applicationLogName)
			throws RestException, ResourceNotFoundException {
		File directory = ApplicationLogConfiguration.getApplicationLogPath(LogManager.getLogFileDirectory());
		List<File> logFileList = new ArrayList<File>();

		// fileNameが存在する場合、該当ログファイルを返す
		if (!StringUtil.isEmpty(requestFileName)) {
			File targetFile = new File(directory, requestFileName);
			// A requested name that resolves outside the application directory or does not exist
			// is silently skipped, leaving the list empty.
			if(isInDirectory(directory, targetFile) && targetFile.exists()) {
				logFileList.add(targetFile);
			}
		}
		else if (!StringUtil.isEmpty(applicationLogName)) {
			// applicationNameが存在する場合、該当アプリケーション実行ログ設定のログを返す
			List<String> fileNames = new ArrayList<String>(Arrays.asList(directory.list()));
			LogSettingEntry[] entries = getLogConnectionManager().getConnectionList();
			DataArray<DataMap> logSettingArray = ApplicationLogConfiguration.getBasicInfoList(entries);
			for (DataMap logSetting : logSettingArray.getList()) {
				if (logSetting.getString("name").equals(applicationLogName)) {
					String path = logSetting.getString("fileName");
					String fixFileName = CommonUtils.getFileNameFromPath(path);
					for (String fileName : fileNames) {
						// Prefix matching collects the current file and its rotated files; unlike
						// listApplicationFile, the name list is not shared between settings.
						if (fileName.startsWith(fixFileName)) {
							logFileList.add(new File(directory, fileName));
						}
					}
					// Stops at the first setting with the requested name; an unknown name leaves
					// the list empty.
					break;
				}
			}
		} else {
			// 全部を取得する
			List<String> fileNames = new ArrayList<String>(Arrays.asList(directory.list()));
			for (String fileName : fileNames) {
				File targetFile = new File(directory, fileName);
				// Only regular files are collected when no file or setting name is given, so
				// subdirectories are neither zipped nor deleted.
				if(targetFile.isFile()) {
					logFileList.add(targetFile);
				}
			}
		}
		return logFileList;
	}

}
