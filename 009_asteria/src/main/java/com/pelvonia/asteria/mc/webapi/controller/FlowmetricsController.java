/*
 * Serves the administrator REST endpoints for flow metrics: a chart of per-flow timing, count,
 * maximum and error figures, the maintenance schedule stored in the flow metrics configuration and
 * an external scheduler, and the "warp_metrics" RDB connection entry. The chart path reads filter
 * parameters, runs two summary queries on one pooled connection, then folds both results into
 * per-flow series aligned to a generated time axis. The schedule path keeps the configuration and
 * the scheduler in step: the configuration holds the schedule id, and setting a schedule removes
 * the old job before posting a new one and recording its id.
 */
package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.flowengine2.schedule.ExternalSchedulerClient;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerClient;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerException;
import com.pelvonia.asteria.flowmetrics.conf.FlowMetricsXconf;
import com.pelvonia.asteria.flowmetrics.model.FlowMetricsSummary;
import com.pelvonia.asteria.flowmetrics.rdb.CombinedFlowMetricsSummaryBuilder;
import com.pelvonia.asteria.flowmetrics.rdb.FlowMetricsSummaryBuilder;
import com.pelvonia.asteria.flowmetrics.restserveces.FlowMetricsRestService;
import com.pelvonia.asteria.flowmetrics.services.FlowMetricsMaintenanceRequest;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.jobscheduler.SchedulerAction;
import com.pelvonia.asteria.jobscheduler.SchedulerItem;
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
import com.pelvonia.asteria.mc.webapi.response.SuccessResponse;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McAccessRole;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.flowService.AdminIfxProcess;
import com.pelvonia.asteria.mc.webapi.util.configuration.flowService.FlowServiceIfx;
import com.pelvonia.asteria.mc.webapi.util.logic.ConnectionUtil;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleLifetime;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.schedule.ScheduleStart;
import com.pelvonia.asteria.util.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class-level access is ADMINISTRATOR; each endpoint lists further roles through McApiRoleMethod.
 */
@McApiRoleClass(roles = {McAccessRole.ADMINISTRATOR})
public class FlowmetricsController extends ControllerBase implements ConfigurationConst {

    // Connection type key, used both to look up the metrics connection and as the key of its
    // detail map in responses.
    private static final String TYPE_RDB = "rdb";
    // The four schedule type names are compared case-insensitively on input and returned as shown
    // on output.
    private static final String SCHEDULE_TYPE_MONTHLY = "monthly";
    private static final String SCHEDULE_TYPE_WEEKLY = "weekly";
    private static final String SCHEDULE_TYPE_DAILY = "daily";
    private static final String SCHEDULE_TYPE_NONE = "none";

    // Response and request key shared by the get and set schedule endpoints, so both sides stay in
    // agreement.
    private static final String KEY_RETENTION_PERIOD_FOR_PURGE = "purgeRetentionPeriod";
    private static final String KEY_LAST_EXEC_DATE_TIME = "lastExecDateTime";

    // Parses the "start"/"end" request values and re-parses day labels for the x axis; its pattern
    // yields the same text as FORMAT_YYYY_MM_DD, so generated labels and formatted summary keys
    // compare equal.
    private static final DateTimeFormatter DAY_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    // Hour counterpart of DAY_FORMATTER; its pattern matches FORMAT_YYYY_MM_DD_HH and
    // OUTPUT_FORMATTER, so hour labels from each source are identical strings.
    private static final DateTimeFormatter HOUR_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH");

    private static final String FORMAT_YYYY_MM_DD = "%4d-%02d-%02d";
    private static final String FORMAT_YYYY_MM_DD_HH = "%4d-%02d-%02dT%02d";
    // Raw hour keys from summaries come as ten digits (yyyyMMddHH) and are re-emitted through
    // OUTPUT_FORMATTER in the dashed, "T"-separated form.
    private static final DateTimeFormatter INPUT_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHH");
    private static final DateTimeFormatter OUTPUT_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH");

    /**
     * Gets the flow metrics chart data.
     *
     * @throws RestException REST Exception
     */
    @Api(url = "/logs/showChart", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
    public void showChart() throws RestException {
        logInfo(1855, false);

        try {

            // The connection is taken from the system pool and handed back in the finally block,
            // so it is returned even when a query or conversion fails.
            ConnectionManager sysConnectionManager = ConnectionUtil.getSystemConnectionManager();
            RDBConnection rcon = (RDBConnection) sysConnectionManager.getConnection("RDBConnection", "warp_metrics");
            try {

                // Both queries use the same request filters and differ only in status: SUM gives
                // time, count and maximum series, ERROR gives the error counts per flow and
                // bucket.
                SummaryResult sumResult = getSummary(rcon.getConnection(), FlowMetricsSummaryBuilder.StatusCondition.SUM);
                SummaryResult errorResult = getSummary(rcon.getConnection(), FlowMetricsSummaryBuilder.StatusCondition.ERROR);

                getContext().
                        setResponseContents(
                                new SuccessResponse(convertFlowMetricsSummaryToChartDataMap(sumResult, errorResult))
                        );
            } finally {
                sysConnectionManager.putConnection(rcon);
            }
        } catch (DateTimeParseException e) {
            throw new RestException(2306, e);
        } catch (ConnectionException e) {
            throw new RestException(2901, "warp_metrics", e);
        } catch (SQLException e) {
            throw new RestException(5701, e);
        } catch (Throwable e) {
            throw new RestException(5000, e);
        }


        logInfo(1856, false);
    }

    /**
     * Gets the maintenance schedule.
     * @throws RestException REST Exception
     */
    @Api(url = "/maintenance/get", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
    public void getMaintenanceSchedule() throws RestException {
        logInfo(3101, false);

        try {
            DataMap data = new DataMap();
            data.putDataMap("schedule", procGetSchedule());
            getContext().setResponseContents(new SuccessResponse(data));
        } catch (ConfigurationException e) {
            throw new RestException(e);
        } catch (SchedulerException e) {
            throwCommonException(e);
        }
        logInfo(3108, false);
    }

    // Builds the schedule description. Type "none" is returned when no schedule id is configured
    // or the scheduler no longer knows the id; otherwise the repeat bitset is decoded and
    // retention periods, kick time and last run are added.
    private DataMap procGetSchedule()
        throws IllegalArgumentException, ConfigurationException, SchedulerException {
        DataMap info = new DataMap();
        try {
            FlowMetricsXconf xconf = new FlowMetricsXconf();
            String scheduleId = xconf.getScheduleId();

            if (StringUtil.isEmpty(scheduleId)) {
                info.putString("type", SCHEDULE_TYPE_NONE);
            } else {
                SchedulerClient client = new ExternalSchedulerClient();
                if (!client.exist(scheduleId)) {
                    info.putString("type", SCHEDULE_TYPE_NONE);
                } else {
                    SchedulerItem item = client.get(scheduleId);
                    ScheduleInfo scheduleInfo = item.getInfo();
                    ScheduleRepeat scheduleRepeat = scheduleInfo.getRepeat();
                    // Bit positions carry meaning from index 1 upward: weekdays for weekly repeats
                    // and days of month for monthly ones, which is why every scan starts at
                    // nextSetBit(1).
                    BitSet bitset = scheduleRepeat.getIterator();
                    if (ScheduleRepeat.IteratorType.WEEKLY.equals(scheduleRepeat.getIteratorType())) {
                        // A weekly schedule with all seven weekday bits (1 to 7) set is reported
                        // as "daily", matching how the set endpoint builds a daily repeat from the
                        // plain ScheduleRepeat constructor.
                        if (bitset.get(2) && bitset.get(3) && bitset.get(4) &&
                            bitset.get(5) && bitset.get(6) && bitset.get(7) &&
                            bitset.get(1)) {
                            info.putString("type", SCHEDULE_TYPE_DAILY);
                        } else {
                            info.putString("type", SCHEDULE_TYPE_WEEKLY);
                            DataArray<String> dayArray = new StringArray();
                            // Walks only the set bits in ascending order, so the returned day
                            // names follow bit order rather than request order.
                            for (int i = bitset.nextSetBit(1); i != -1; i = bitset.nextSetBit(i + 1)) {
                                dayArray.add(CommonUtils.getDayOfWeekAsString(i));
                            }
                            info.putDataArray("daysOfWeek", dayArray);
                        }

                    } else {
                        // Any iterator type other than WEEKLY is reported as monthly, with the set
                        // bit positions returned directly as day-of-month numbers.
                        info.putString("type", SCHEDULE_TYPE_MONTHLY);
                        DataArray<Integer> dateArray = new IntegerArray();
                        for (int i = bitset.nextSetBit(1); i != -1; i = bitset.nextSetBit(i + 1)) {
                            dateArray.add(i);
                        }
                        info.putDataArray("executeDate", dateArray);
                    }

                    info.putNumber("retentionPeriod", xconf.getSummaryRetentionPeriod());
                    info.putNumber(KEY_RETENTION_PERIOD_FOR_PURGE, xconf.getPurgeRetentionPeriod());
                    LocalTime time = scheduleRepeat.getKickTime();
                    info.putNumber("hour", time.getHour());
                    info.putNumber("minute", time.getMinute());
                    // A schedule that has never run has no last execution time; an empty string
                    // keeps the key present so clients can read it without a null check.
                    Date last = item.getLastExecDatetime();
                    if (last != null) {
                        info.putString(KEY_LAST_EXEC_DATE_TIME, CommonUtils.formatTime(item.getLastExecDatetime()));
                    } else {
                        info.putString(KEY_LAST_EXEC_DATE_TIME, "");
                    }
                }
            }
        } catch (com.pelvonia.asteria.config.ConfigurationException e) {
            throw new ConfigurationException(5001, "flowmetrics.xconf", e);
        }
        return info;
    }

    /**
     * Sets the maintenance schedule.
     * @throws RestException REST Exception
     */
    @Api(url = "/maintenance/set", httpMethod = HttpMethod.POST)
    @McApiRoleMethod(roles = {McAccessRole.OPERATOR})
    public void setSummarySchedule() throws RestException {
        logInfo(3109, false);

        try {
            // The proc method returns an empty map, so a successful call responds with an empty
            // success body.
            getContext().setResponseContents(new SuccessResponse(procSetSchedule()));
        } catch (ConfigurationException e) {
            throw new RestException(e);
        } catch (DataException e) {
                throwCommonException(e);
        } catch (IllegalArgumentException e) {
            throwCommonException(e);
        } catch (SchedulerException e) {
            throwCommonException(e);
        }

        logInfo(3110, false);
    }

    // Reads the "schedule" map and its required "type". For "none" it removes any registered job
    // and clears the stored id; for other types it builds a repeat, writes retention and time
    // settings, replaces the scheduler job and records the new id. The configuration is written
    // once at the end.
    private DataMap procSetSchedule() throws RestException, DataException, ConfigurationException, IllegalArgumentException, SchedulerException {
        DataMap requestData = getRequestContentsAsDataMap();
        DataMap schedule = requestData.getDataMap("schedule", true);
        String type = schedule.getString("type", true);

        // The inner catch handles failures from the setters, scheduler writes and write(); since
        // it catches the same type, the outer catch only sees failures from constructing the
        // configuration object.
        try {
            FlowMetricsXconf xconf = new FlowMetricsXconf();

            try {
                String scheduleId = xconf.getScheduleId();
                SchedulerClient client = new ExternalSchedulerClient();
                // Removing a job and clearing the id only happens when an id is stored; with no
                // id, "none" still rewrites the configuration unchanged.
                if (type.equalsIgnoreCase(SCHEDULE_TYPE_NONE)) {
                    if (!StringUtil.isEmpty(scheduleId)) {
                        client.remove(scheduleId);
                        xconf.setScheduleId("");
                    }
                } else {
                    int hour = schedule.getNumber("hour", true).intValue();
                    int minute = schedule.getNumber("minute", true).intValue();
                    // LocalTime.of rejects an hour outside 0 to 23 or a minute outside 0 to 59
                    // with a DateTimeException, before any configuration or scheduler state
                    // changes.
                    LocalTime executeTime = LocalTime.of(hour, minute, 0);

                    ScheduleRepeat scheduleRepeat = null;

                    if (type.equalsIgnoreCase(SCHEDULE_TYPE_DAILY)) {
                        scheduleRepeat = new ScheduleRepeat(executeTime);
                    } else if (type.equalsIgnoreCase(SCHEDULE_TYPE_WEEKLY)) {
                        scheduleRepeat = new ScheduleRepeat(executeTime);
                        // Every requested name must be one of the known day names, otherwise the
                        // request fails before any bit is set. Then each known day is explicitly
                        // set or cleared, so the repeat reflects exactly the requested set and
                        // duplicates have no extra effect.
                        DataArray<String> daysOfWeek = schedule.getStringArray("daysOfWeek", true);
                        Set<String> daysOfWeekSet = CommonUtils.getAllDaysOfWeekAsString();
                        if (!daysOfWeekSet.containsAll(daysOfWeek.getList())) {
                            throw new RestException(2101, "daysOfWeek");
                        }
                        for (final String dayOfWeek : daysOfWeekSet) {
                            if (daysOfWeek.contains(dayOfWeek)) {
                                scheduleRepeat.setWeekly(CommonUtils.getDayOfWeekAsInt(dayOfWeek));
                            } else {
                                scheduleRepeat.clearWeekly(CommonUtils.getDayOfWeekAsInt(dayOfWeek));
                            }
                        }
                    } else if (type.equalsIgnoreCase(SCHEDULE_TYPE_MONTHLY)) {
                        scheduleRepeat = new ScheduleRepeat(ScheduleRepeat.IteratorType.MONTHLY, executeTime);
                        // Each date is range checked as it is applied, so a value outside 1 to 31
                        // aborts the request; the repeat built so far is discarded because nothing
                        // has been stored yet.
                        DataArray<Integer> dateArray = schedule.getIntegerArray("executeDate");

                        for (final Integer integer : dateArray.getList()) {
                            int date = integer.intValue();
                            if (1 <= date && date <= 31) {
                                scheduleRepeat.setMonthly(date);
                            } else {
                                throw new RestException(2101, "executeDate");
                            }
                        }
                    }

                    // The schedule runs under the super user name, starts from a default
                    // ScheduleStart and is given a fixed, far-off lifetime end.
                    ScheduleInfo scheduleInfo = new ScheduleInfo(getSuperUserName(),
                                    new ScheduleStart(),
                                    scheduleRepeat,
                                    new ScheduleLifetime(2100, 12, 31, 0, 0, 0, false));

                    int retentionPeriod = schedule.getNumber("retentionPeriod", true).intValue();
                    int purgeRetentionPeriod = schedule.getNumber(KEY_RETENTION_PERIOD_FOR_PURGE, true).intValue();

                    // Retention and time values go into the configuration object first, but they
                    // only reach storage through the write() call after the scheduler has been
                    // updated.
                    xconf.setPurgeRetentionPeriod(purgeRetentionPeriod);
                    xconf.setSummaryRetentionPeriod(retentionPeriod);
                    xconf.setHour(hour);
                    xconf.setMinutes(minute);
                    // The scheduled action carries a FlowMetricsMaintenanceRequest with both
                    // retention periods and targets the maintenance method of the flow metrics
                    // REST service on this server.
                    SchedulerAction action = createSchedulerAction(
                            createScheduleRequest(retentionPeriod, purgeRetentionPeriod));

                    // The old job is removed before the new one is posted, so at most one
                    // maintenance job is registered; if posting fails afterwards, no job remains.
                    if (!StringUtil.isEmpty(scheduleId)) {
                        client.remove(scheduleId);
                    }
                    scheduleId = client.post(scheduleInfo, action);
                    // The id is only overwritten when the scheduler returns a non-empty one, so an
                    // empty reply leaves the previous id in the configuration.
                    if (!StringUtil.isEmpty(scheduleId)) {
                        xconf.setScheduleId(scheduleId);
                    }
                }
                xconf.write();
            } catch (com.pelvonia.asteria.config.ConfigurationException e) {
                throw new ConfigurationException(5002, "flowmetrics.xconf", e);
            }
        } catch (com.pelvonia.asteria.config.ConfigurationException e) {
            throw new ConfigurationException(5001, "flowmetrics.xconf", e);
        }
        return new DataMap();
    }

    // Packs both retention periods into the request object passed to the scheduled action; the
    // Serializable return type is what the scheduler action factory accepts.
    private Serializable createScheduleRequest(int retentionPeriod, int purgeRetentionPeriod) {
        FlowMetricsMaintenanceRequest req = new FlowMetricsMaintenanceRequest();
        req.setRetentionPeriod(retentionPeriod);
        req.setRetentionPeriodForPurge(purgeRetentionPeriod);
        return req;
    }

    private SchedulerAction createSchedulerAction(Serializable arg) throws RestException {
        return FlowMetricsRestService.getSchedulerAction(getServerUrl(), arg, FlowMetricsRestService.Method.maintenance);
    }

    // Chooses the local admin endpoint: the plain HTTP admin process when enabled, otherwise the
    // SSL admin process over https. Both use localhost and the configured port, so the scheduled
    // action calls back into this server.
    protected static String getServerUrl() throws RestException {
        try {
            FlowServiceIfx flowServiceIfx;
            flowServiceIfx = ConfigurationUtils.getFlowServiceIfx();
            AdminIfxProcess adminProcess = flowServiceIfx.getAdminProcess("Admin-HTTPD");
            if (adminProcess.getEnable()) {
                return "http://localhost:" + adminProcess.getPort();
            }

            // The SSL process is used without checking its own enable flag.
            AdminIfxProcess adminSslProcess = flowServiceIfx.getAdminProcess("Admin-SSL");
            return "https://localhost:" + adminSslProcess.getPort();
        } catch (ConfigurationException | DataParseException e) {
            throw new RestException(5102, e);
        }
    }

    /**
     * Show connection information.
     * @throws RestException REST Exception
     */
    @Api(url = "/connection/get", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
    public void show() throws RestException {
        try {
            logInfo(1857, true);
            ConnectionManager connectionManager = ConnectionUtil.getSystemConnectionManager();
            // Looks up the fixed "warp_metrics" entry; a missing entry raises
            // ResourceNotFoundException and becomes the generic error.
            ConnectionEntry entry = ConnectionUtil.getConnectionEntry(TYPE_RDB, "warp_metrics", connectionManager);
            DataMap data = new DataMap();
            data.putDataMap(TYPE_RDB, ConnectionUtil.getConnectionConverter(TYPE_RDB).convertEntryToDetailMap(entry));
            getContext().setResponseContents(new SuccessResponse(data));
            logInfo(1858, true);
        } catch (ResourceNotFoundException e) {
            throw new RestException(5000, e);
        }
    }

    /**
     * Update connection information.
     * @throws RestException REST Exception
     */
    @Api(url = "/connection/update", httpMethod = HttpMethod.POST)
    @McApiRoleMethod(roles = {McAccessRole.DEVELOPER})
    public void update() throws RestException {
        try {
            logInfo(1859, true);
            DataMap requestData = getRequestContentsAsDataMap();
            ConnectionManager connectionManager = ConnectionUtil.getSystemConnectionManager();
            ConnectionEntry currentEntry = ConnectionUtil.getConnectionEntry(TYPE_RDB, "warp_metrics", connectionManager);
            for (final String key : requestData.keySet()) {
                // onChanging and onChange bracket each replacement of the entry in the manager.
                // Every iteration updates from the entry fetched before the loop, not from the
                // entry stored by the previous iteration.
                currentEntry.onChanging();
                ConnectionEntry newEntry = ConnectionUtil.getConnectionConverter(TYPE_RDB)
                    .updateEntryByMap(requestData.getDataMap(key, true), currentEntry);
                connectionManager.setConnectionEntry(newEntry);
                currentEntry.onChange();
            }
            DataMap data = new DataMap();
            getContext().setResponseContents(new SuccessResponse(data));
            logInfo(1860, true);
        } catch (ResourceNotFoundException e) {
            throw new RestException(5000, e);
        } catch (IOException e) {
            throw new RestException(5002, e);
        } catch (DataException e) {
            throw new RestException(2102, e);
        } catch (ConnectionException e) {
            throw new RestException(2901, e);
        }
    }

    // Builds and runs one summary query from the request. Filters: "domain" wins over
    // user/project/flow; otherwise the most specific complete chain is used, so a flow needs both
    // user and project and joins them with dots (user "u", project "p", flow "f" gives "u.p.f"). A
    // trigger filter applies independently.
    private SummaryResult getSummary(Connection con, FlowMetricsSummaryBuilder.StatusCondition status) throws SQLException, RestException, com.pelvonia.asteria.config.ConfigurationException {
        String domain = getParameter("domain", false);
        String userName = getParameter("user", false);
        String projectName = getParameter("project", false);
        String flowName = getParameter("flow", false);
        String searchTrigger = getParameter("trigger", false);
        // The aggregate name defaults to Day and must match an AggregateType constant exactly,
        // since valueOf throws IllegalArgumentException for any other spelling.
        String aggrigate = getParameter("aggrigate", FlowMetricsSummaryBuilder.AggregateType.Day.name(), false);

        // The aggregate type picks how "start" and "end" are parsed: yyyy-MM-dd for Day,
        // yyyy-MM-dd'T'HH for Hour.
        FlowMetricsSummaryBuilder.AggregateType type = FlowMetricsSummaryBuilder.AggregateType.valueOf(aggrigate);

        LocalDateTime start = getLocalDateFromRequest(getParameter("start", false), type);
        LocalDateTime end = getLocalDateFromRequest(getParameter("end", false), type);

        FlowMetricsXconf xconf = new FlowMetricsXconf();
        // The stored last boundary date, taken at start of day, is handed to the combined builder;
        // when no boundary is stored, null is passed instead.
        LocalDate lastBoundaryDate = xconf.getLastBoundaryDate();
        CombinedFlowMetricsSummaryBuilder builder
                = new CombinedFlowMetricsSummaryBuilder(con,
                (lastBoundaryDate != null) ? lastBoundaryDate.atStartOfDay() : null);

        if (domain != null) {
            builder.setDomain(domain);
        } else {
            if (userName != null) {
                if (projectName != null) {
                    if (flowName != null) {
                        builder.setFlowName(String.join(".", userName, projectName, flowName));
                    } else {
                        builder.setProject(userName, projectName);
                    }
                } else {
                    builder.setUser(userName);
                }
            }
        }

        if (searchTrigger != null) {
            builder.setTriggerName(searchTrigger);
        }

        builder.setAggregateType(type);
        // The end handed to the builder is one bucket after the requested end, while SummaryResult
        // keeps the original end for building the x axis.
        builder.setPeriod(start, getNextDateTime(type, end));
        builder.setStatus(status);
        return new SummaryResult(type, builder.execute(), start, end);
    }

    // Adds one day for Day or one hour for Hour; a null end stays null, and any other aggregate
    // type throws.
    private LocalDateTime getNextDateTime(FlowMetricsSummaryBuilder.AggregateType type, LocalDateTime end) {
        if (end != null) {
            switch (type) {
                case Day:
                    return end.plusDays(1);
                case Hour:
                    return end.plusHours(1);
                default:
                    throw new IllegalArgumentException();
            }
        } else {
            return end;
        }
    }

    // Turns one summary result into a flat "logs" list. The parsed day string supplies year plus
    // month and day for Day, month only for Month, and week-in-year for Week; any other type, Hour
    // included, throws IllegalStateException.
    private DataMap convertFlowMetricsSummaryToDataMap(SummaryResult result) {
        DataMap responseData = new DataMap();
        DataArray<DataMap> logsArray = new DataMapArray();
        for (FlowMetricsSummary summary : result.getList()) {
            DataMap summaryMap = new DataMap();
            DayStringParser p = new DayStringParser(summary.getDayString(), result.getType());
            summaryMap.putString("flowName", summary.getFlowName());
            summaryMap.putString("triggerName", summary.getTriggerName());
            summaryMap.putString("triggerType", summary.getTriggerType());
            summaryMap.putString("dayString", formatDayString(summary.getDayString(), result.getType()));
            summaryMap.putNumber("year", p.getYear());
            switch (result.getType()) {
                case Day: {
                    summaryMap.putNumber("month", p.getMonth());
                    summaryMap.putNumber("day", p.getDay());
                    break;
                }
                case Month: {
                    summaryMap.putNumber("month", p.getMonth());
                    break;
                }
                case Week: {
                    summaryMap.putNumber("weekInYear", p.getWeekInYear());
                    break;
                }
                default:
                    throw new IllegalStateException();

            }
            summaryMap.putNumber("avgTime", summary.getAverageTimeMillis());
            summaryMap.putNumber("count", summary.getCount());
            summaryMap.putNumber("maxTime", summary.getMaxTimeMillis());
            summaryMap.putNumber("minTime", summary.getMinTimeMillis());
            logsArray.add(summaryMap);
        }
        responseData.putDataArray("logs", logsArray);
        return responseData;
    }

    // A missing value gives null, meaning no bound on that side. Day values become midnight of
    // that date, Hour values keep their hour, and other aggregate types throw only when a value is
    // present.
    private LocalDateTime getLocalDateFromRequest(String value, FlowMetricsSummaryBuilder.AggregateType type) {
        if (value == null) {
            return null;
        }
        switch (type) {
            case Day:
                return LocalDate.parse(value, DAY_FORMATTER).atStartOfDay();
            case Hour:
                return LocalDateTime.parse(value, HOUR_FORMATTER);
            default:
                throw new IllegalArgumentException();
        }
    }

    // Builds the chart response. Each of the four maps holds one Values series per flow name,
    // keyed by formatted bucket string. All series are rendered against the same x-axis list so
    // positions line up across flows.
    private DataMap convertFlowMetricsSummaryToChartDataMap(SummaryResult sumResult, SummaryResult errorResult) {
        DataMap responseData = new DataMap();
        // The axis is pre-filled with every bucket from start to end, so buckets without data
        // still appear on the chart.
        List<String> xAxisItems = createXAxisItems(sumResult);

        Map<String, Values> time = new HashMap<>();
        Map<String, Values> count = new HashMap<>();
        Map<String, Values> max = new HashMap<>();
        Map<String, Values> error = new HashMap<>();

        for (FlowMetricsSummary summary : sumResult.getList()) {
            String summaryFlowName = summary.getFlowName();
            String dayString = formatDayString(summary.getDayString(), sumResult.getType());

            // A summary bucket not on the generated axis is appended at the end rather than
            // inserted in order; only the SUM pass extends the axis, error buckets do not.
            if (!xAxisItems.contains(dayString)) {
                xAxisItems.add(dayString);
            }

            Values timeValues = null;
            // Lookup-or-create followed by put keeps one Values object per flow; a second summary
            // for the same flow and bucket overwrites the earlier value.
            if (time.containsKey(summaryFlowName)) {
                timeValues = time.get(summaryFlowName);
            } else {
                timeValues = new Values(summaryFlowName);
            }

            timeValues.getMap().put(dayString, summary.getAverageTimeMillis());
            time.put(summaryFlowName, timeValues);

            Values cntValues = null;
            if (count.containsKey(summaryFlowName)) {
                cntValues = count.get(summaryFlowName);
            } else {
                cntValues = new Values(summaryFlowName);
            }

            cntValues.getMap().put(dayString, summary.getCount());
            count.put(summaryFlowName, cntValues);

            Values maxValues = null;
            if (max.containsKey(summaryFlowName)) {
                maxValues = max.get(summaryFlowName);
            } else {
                maxValues = new Values(summaryFlowName);
            }
            maxValues.getMap().put(dayString, (summary.getMaxTimeMillis()));
            max.put(summaryFlowName, maxValues);
        }

        // Error counts are keyed the same way as the SUM series, so a flow's error series lines up
        // with its count series on shared buckets.
        for (FlowMetricsSummary summary : errorResult.getList()) {
            String summaryFlowName = summary.getFlowName();
            String dayString = formatDayString(summary.getDayString(), errorResult.getType());
            Values errorValues = null;
            if (error.containsKey(summaryFlowName)) {
                errorValues = error.get(summaryFlowName);
            } else {
                errorValues = new Values(summaryFlowName);
            }
            errorValues.getMap().put(dayString, summary.getCount());
            error.put(summaryFlowName, errorValues);
        }

        // The axis labels are derived after both loops, so any appended buckets also get labels.
        responseData.putDataArray("xAxis", createXAxisDataMapArray(xAxisItems, sumResult.getType()));
        responseData.putDataArray("time", toDataMapArray(xAxisItems, time));
        responseData.putDataArray("count", toDataMapArray(xAxisItems, count));
        responseData.putDataArray("max", toDataMapArray(xAxisItems, max));
        responseData.putDataArray("error", toDataMapArray(xAxisItems, error));
        return responseData;
    }

    // Lists every bucket from start to end inclusive, using the same text form as formatDayString.
    // For Day with start and end three days apart, diffDays is 3 and four labels result. Only Day
    // and Hour are laid out; both bounds must be present.
    private List<String> createXAxisItems(SummaryResult result) {
        List<String> ret = new ArrayList<>();
        switch (result.getType()) {
            case Day: {
                // ChronoUnit.DAYS.between counts whole days, so an end earlier than start gives a
                // negative count and only the start label is produced.
                long diffDays = ChronoUnit.DAYS.between(result.getStart(), result.getEnd());
                ret.add(String.format(FORMAT_YYYY_MM_DD,
                        result.getStart().getYear(), result.getStart().getMonth().getValue(), result.getStart().getDayOfMonth()));
                for (int i = 0; i < diffDays; i++) {
                    LocalDateTime next = result.getStart().plusDays(i + 1);
                    ret.add(String.format(FORMAT_YYYY_MM_DD, next.getYear(), next.getMonth().getValue(), next.getDayOfMonth()));
                }
                break;
            }
            case Hour: {
                long diffHours = ChronoUnit.HOURS.between(result.getStart(), result.getEnd());
                ret.add(String.format(FORMAT_YYYY_MM_DD_HH,
                        result.getStart().getYear(), result.getStart().getMonth().getValue(),
                        result.getStart().getDayOfMonth(), result.getStart().getHour()));
                for (int i = 0; i < diffHours; i++) {
                    LocalDateTime next = result.getStart().plusHours(i + 1);
                    ret.add(String.format(FORMAT_YYYY_MM_DD_HH, next.getYear(), next.getMonth().getValue(),
                            next.getDayOfMonth(), next.getHour()));
                }
                break;
            }
            default:
                throw new IllegalArgumentException();
        }
        return ret;
    }

    // Wraps each axis label in a map under key "x"; the running index lets formatDate treat the
    // first label specially.
    private DataMapArray createXAxisDataMapArray(List<String> xAxisItems, FlowMetricsSummaryBuilder.AggregateType type) {
        DataMapArray array = new DataMapArray();
        int index = 0;
        for (final String xAxisItem : xAxisItems) {
            DataMap d = new DataMap();
            d.putString("x", String.format("%s", formatDate(xAxisItem, type, index)));
            array.add(d);
            ++index;
        }
        return array;
    }

    // Shortens axis labels for display. Day labels become "M/d", with the year prefixed on the
    // first of January so year changes are visible. Hour labels become "M/d H" for the first item
    // and at hour 0, and the bare hour otherwise, which marks each day boundary.
    private String formatDate(String xAxisItem, FlowMetricsSummaryBuilder.AggregateType type, int index) {
        switch (type) {
            case Day: {
                LocalDate date = LocalDate.parse(xAxisItem, DAY_FORMATTER);
                if (date.getMonthValue() == 1 && date.getDayOfMonth() == 1) {
                    return date.getYear() + "/" + date.getMonthValue() + "/" + date.getDayOfMonth();
                } else {
                    return date.getMonthValue() + "/" + date.getDayOfMonth();
                }
            }

            case Hour: {
                LocalDateTime dateTime = LocalDateTime.parse(xAxisItem, HOUR_FORMATTER);
                int hour = dateTime.getHour();
                if (index == 0 || hour == 0) {
                    int month = dateTime.getMonthValue();
                    int day = dateTime.getDayOfMonth();
                    return month + "/" + day + " " + hour;
                } else {
                    return String.valueOf(hour);
                }
            }
            default:
                throw new IllegalArgumentException();
        }
    }

    private DataMapArray toDataMapArray(List<String> xAxis, Map<String, Values> map) {
        DataMapArray array = new DataMapArray();

        // Series order follows HashMap iteration and is unspecified; clients should match series
        // by their content, not by position.
        for (Values x : map.values()) {
            array.add(x.toDataMap(xAxis));
        }
        return array;
    }

    // Converts a raw summary key into the dashed form used as axis and map key. Day keys are eight
    // digits (yyyyMMdd), Week and Month keys get one dash after the year, and Hour keys are ten
    // digits reformatted by the formatters.
    private String formatDayString(String dayString, FlowMetricsSummaryBuilder.AggregateType type) {
        StringBuilder sb = new StringBuilder(dayString);

        switch (type) {
            case Day:
                // Inserting at index 6 first keeps index 4 pointing at the same character;
                // inserting at 4 first would shift the second dash one place, since every insert
                // moves later characters right.
                return sb.insert(6, "-").insert(4, "-").toString();
            case Week:
                return sb.insert(4, "-").toString();
            case Month:
                return sb.insert(4, "-").toString();
            case Hour:
                // Parsing through the formatter checks the digits as a real hour, so a malformed
                // key throws DateTimeParseException, which showChart reports as a parse error.
                LocalDateTime dateTime = LocalDateTime.parse(dayString, INPUT_FORMATTER);
                return dateTime.format(OUTPUT_FORMATTER);
            default:
                throw new IllegalArgumentException();
        }
    }

}
