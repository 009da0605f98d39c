/*
 * Serves REST calls on flow checkpoint records. It reports whether checkpointing is available and
 * enabled, lists records for one day a page at a time, shows, reruns or deletes one request, and
 * builds statistics that are either returned as JSON or downloaded as a zip of CSV files. Each
 * public handler first runs checkLicense, reads its parameters from getContext(), asks the
 * CheckPointManager obtained from FlowEngine for data, and sets a SuccessResponse or FileContents
 * on the context. Connection and SQL failures become a RestException with SERVER_ERROR. Both
 * statistics handlers share getStatisticsData, which pages through each day of the period and
 * feeds the rows into a StatisticsProcessor holding one aligned series per group.
 */
package com.pelvonia.asteria.flowservice.rest.controller;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.checkpoint.CheckPointManager;
import com.pelvonia.asteria.flowengine2.checkpoint.data.CheckPointInfo;
import com.pelvonia.asteria.flowengine2.execute.ExecuteException;
import com.pelvonia.asteria.flowengine2.interfaces.FlowExecuteInterface;
import com.pelvonia.asteria.flowengine2.server.ServerInformation;
import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.flowservice.rest.response.ResponseArray;
import com.pelvonia.asteria.flowservice.rest.response.ResponseMap;
import com.pelvonia.asteria.flowservice.rest.response.SuccessResponse;
import com.pelvonia.asteria.flowservice.rest.servlet.ContentsContext;
import com.pelvonia.asteria.flowservice.rest.servlet.FileContents;
import com.pelvonia.asteria.flowservice.rest.servlet.RestException;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.archive.Zip;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Handlers are reached by method name: the static block below registers each public handler with
 * the base class under the controller name checkpoint.
 */
public class CheckpointController extends FlowServiceControllerBase {

    private static final String CONTROLLER_NAME = "checkpoint";
    /**
     * Builds the eight-digit day keys that are compared with the suffixes of checkpoint table
     * names and used as axis labels. SimpleDateFormat holds mutable state, so every use in this
     * class is wrapped in synchronized (_sdf).
     */
    private final static SimpleDateFormat _sdf = new SimpleDateFormat("yyyyMMdd");
    /**
     * Parses the startDate parameter of the statistics calls, under its own lock for the same
     * reason as _sdf.
     */
    private final static SimpleDateFormat _defaultSdf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Calendar numbers Sunday as 1 through Saturday as 7, so getTime indexes this list with
     * DAY_OF_WEEK minus one. getTimeAxis also returns the list itself as the axis for timeBy=week.
     */
    public final static List<String> WEEK_LIST =
            Collections.unmodifiableList(Arrays.asList("Sunday",
                    "Monday",
                    "Tuesday",
                    "Wednesday",
                    "Thursday",
                    "Friday",
                    "Saturday"));

    static {
        // The third argument is 1 for the read-only handlers and 2 for rerun and delete.
        addSupportedMethod(CONTROLLER_NAME, "isAvailable", 1);
        addSupportedMethod(CONTROLLER_NAME, "isEnabled", 1);
        addSupportedMethod(CONTROLLER_NAME, "list", 1);
        addSupportedMethod(CONTROLLER_NAME, "dates", 1);
        addSupportedMethod(CONTROLLER_NAME, "show", 1);
        addSupportedMethod(CONTROLLER_NAME, "rerun", 2);
        addSupportedMethod(CONTROLLER_NAME, "delete", 2);
        addSupportedMethod(CONTROLLER_NAME, "showStatistics", 1);
        addSupportedMethod(CONTROLLER_NAME, "downloadStatistics", 1);
    }

    /**
     * Answers with {available: ...}, taken from the manager's isAvailable.
     */
    public void isAvailable() throws RestException {
        checkLicense();

        CheckPointManager cpm = FlowEngine.getCheckPointManager();
        boolean res = cpm.isAvailable();
        ResponseMap data = new ResponseMap();
        data.putBoolean("available", res);
        getContext().setContents(new SuccessResponse(data));
    }

    /**
     * Answers with {enabled: ...}, taken from the manager's useCheckPoint.
     */
    public void isEnabled() throws RestException {
        checkLicense();

        CheckPointManager cpm = FlowEngine.getCheckPointManager();
        boolean res = cpm.useCheckPoint();
        ResponseMap data = new ResponseMap();
        data.putBoolean("enabled", res);
        getContext().setContents(new SuccessResponse(data));
    }

    /**
     * Returns one page of checkpoint records for a single day. The filter parameters are passed
     * through unchanged, and the date defaults to today's day key.
     */
    public void list() throws RestException {
        checkLicense();

        ContentsContext context = getContext();
        String date = context.getParameter("date");
        String serverId = context.getParameter("serverId");
        String domain = context.getParameter("domain");
        String user = context.getParameter("user");
        String project = context.getParameter("project");
        String flow = context.getParameter("flow");
        String status = context.getParameter("status");
        int pageNum = context.getIntParameter("page");
        int pageSize = context.getIntParameter("size");

        // With no date given, today's day key is formatted under the shared lock.
        if (StringUtil.isEmpty(date)) {
            synchronized (_sdf) {
                date = _sdf.format(new Date());
            }
        }

        // A status, when given, must be one of five fixed words. Anything else is rejected before
        // any query runs.
        if (!StringUtil.isEmpty(status)) {
            if (!status.equals("running") && !status.equals("error") &&  !status.equals("success")
                    && !status.equals("waiting") && !status.equals("preparing")) {
                throw new RestException(Const.ErrorType.ERROR_BAD_REQUEST,
                        "Invalid status. [" + status + "]");
            }
        }

        // Non-positive page numbers fall back to 1 and non-positive sizes fall back to 50.
        if (pageNum <= 0) {
            pageNum = 1;
        }
        if (pageSize <= 0) {
            pageSize = 50;
        }

        // The manager takes a 1-based start row. For example, page 3 with size 50 starts at row
        // (3-1)*50+1 = 101.
        int startPosition = (pageNum - 1) * pageSize + 1;

        ResponseMap data = getCheckpointInfoList(date, serverId, domain, user, project, flow, status, pageSize, startPosition);
        context.setContents(new SuccessResponse(data));
    }

    /**
     * Runs two queries with the same filters: a total count and one page of rows. As a result,
     * count reflects every match while request holds at most pageSize entries. The positions this
     * call has no parameter for receive null, and connection or SQL failures become SERVER_ERROR.
     */
    private ResponseMap getCheckpointInfoList(String date, String serverId, String domain, String user, String project, String flow, String status, int pageSize, int startPosition) throws RestException {
        int checkPointCount;
        try {
            CheckPointManager cpm = FlowEngine.getCheckPointManager();
            checkPointCount =
                    cpm.getCheckPointCount(date, null, serverId, domain, user, project, flow, null, status);
            List<CheckPointInfo> infos =
                    cpm.getCheckPointInfo(date, null, serverId, domain, user, project, flow, null, status, null, startPosition, pageSize);
            ResponseMap data = new ResponseMap();
            data.putNumber("count", checkPointCount);
            ResponseArray requestList = new ResponseArray();
            data.putResponseArray("request", requestList);

            for (CheckPointInfo info : infos) {
                ResponseMap map = new ResponseMap();
                map.putString("requestId", info.getRequestId());
                map.putString("status", info.getRequestStatus());
                map.putString("project", info.getProject());
                map.putString("flow", info.getFlow());
                map.putString("owner", info.getProjectOwner());
                map.putString("startTime", getFormatedDate(info.getStart()));
                map.putString("checkPointStatus", info.getCheckPointStatus());
                map.putString("endTime", getFormatedDate(info.getEnd()));
                map.putString("serverId", info.getOwnerServerId());
                // The numeric and boolean fields are sent as strings.
                map.putString("retryCount", String.valueOf(info.getRetryCount()));
                map.putString("maxRetryCount", String.valueOf(info.getMaxRetryCount()));
                map.putString("retryInterval", String.valueOf(info.getRetryInterval()));
                map.putString("nextRetryTime", getFormatedDate(info.getNextRetryTime()));
                map.putString("startServerId", info.getStartServerId());
                map.putString("otherServerRetry", String.valueOf(info.canOtherServerRetry()));

                requestList.add(map);
            }
            return data;
        } catch (ConnectionException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
        } catch (SQLException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * Builds the same statistics as showStatistics and writes four CSV files: total, error, time
     * and retry. It then zips them into the statistics directory and returns the zip as file
     * contents.
     */
    public void downloadStatistics() throws RestException {
        checkLicense();

        ContentsContext context = getContext();
        String startDate = context.getParameter("startDate");
        // period is the number of days counted from startDate, and it defaults to 1.
        int period = context.getIntParameter("period", 1);
        String serverId = context.getParameter("serverId");
        String domain = context.getParameter("domain");
        String user = context.getParameter("user");
        String project = context.getParameter("project");
        String flow = context.getParameter("flow");
        String status = context.getParameter("status");
        String groupBy = context.getParameter("groupBy");
        String timeBy = context.getParameter("timeBy");

        StatisticsProcessor writer = getStatisticsData(startDate, period, serverId, domain, user, project, flow, status, groupBy, timeBy);

        List<String> fileList = new ArrayList<>();

        // Each write produces a file with a fixed name such as total.csv in the shared statistics
        // directory. The four absolute paths are collected in order for the zip.
        fileList.add(writer.write(StatisticsProcessor.CalcType.TOTAL).getAbsolutePath());
        fileList.add(writer.write(StatisticsProcessor.CalcType.ERROR).getAbsolutePath());
        fileList.add(writer.write(StatisticsProcessor.CalcType.TIME).getAbsolutePath());
        fileList.add(writer.write(StatisticsProcessor.CalcType.RETRY).getAbsolutePath());

        // The zip name carries the first and last day keys of the period, so it matches the
        // pattern that clearOldZips removes later.
        String zipPath = new File(getStatisticsFileDirectory(), writer.getZipFileName()).getAbsolutePath();

        // Before the new zip is made, statistics zips last modified more than 3 days ago are
        // removed.
        clearOldZips(writer.getZipFileNameRegex(), 3);

        boolean zipSuccess = false;
        try {
            // The call counts as successful when Zip.compress returns a non-negative value. Any
            // exception it throws becomes SERVER_ERROR.
            zipSuccess = Zip.compress(fileList.toArray(new String[0]), zipPath, getStatisticsFileDirectory() + PathManager.separator, "") >= 0;
        } catch (Exception e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
        }

        File zipFile = new File(zipPath);

        // When compression reports failure, any partly written zip is removed before the error is
        // raised.
        if (!zipSuccess) {
            // delete zip file
            if (zipFile.exists()) {
                zipFile.delete();
            }
            throw new RestException(Const.ErrorType.SERVER_ERROR, "zip failed");
        }

        // The CSV files are deleted only once the zip exists. The zip itself stays on disk until a
        // later call removes it through clearOldZips.
        for (String filePath : fileList) {
            new File(filePath).delete();
        }

        try {
            context.setContents(new FileContents(zipFile));
        } catch (IOException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * Deletes files in the statistics directory whose names fully match fileNameRegex and whose
     * last-modified time is older than retentionDays. With 3 days the cutoff is 3 × 86,400,000 =
     * 259,200,000 ms.
     */
    private void clearOldZips(String fileNameRegex, int retentionDays) {
        File folder = new File(getStatisticsFileDirectory());
        File[] oldZipFiles = folder.listFiles(getFileRegexFilter(fileNameRegex));

        long current = System.currentTimeMillis();
        long retentionMillis = TimeUnit.MILLISECONDS.convert(retentionDays, TimeUnit.DAYS);

        for (File zipFile : oldZipFiles) {
            if (current - zipFile.lastModified() > retentionMillis) {
                zipFile.delete();
            }
        }
    }

    /**
     * Wraps a regular expression as a FilenameFilter. String.matches needs the whole file name to
     * match, so a pattern that matches only part of a name is not enough.
     */
    public static FilenameFilter getFileRegexFilter(String regex) {
        String regexStr = regex; // store locally

        return new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                boolean ret = name.matches(regexStr);
                return ret;
            }
        };
    }

    /**
     * Validates status and resolves the start day, using today when startDate is empty. It loads
     * server display names, then reads every matching row for each day of the period that has a
     * checkpoint table and passes the rows to the processor. Days without a table are skipped, so
     * their axis slots stay at zero.
     */
    private StatisticsProcessor getStatisticsData(String startDate, int period, String serverId, String domain, String user, String project, String flow, String status, String groupBy, String timeBy) throws RestException {
        if (!StringUtil.isEmpty(status)) {
            if (!status.equals("running") && !status.equals("error") &&  !status.equals("success")
                    && !status.equals("waiting") && !status.equals("preparing")) {
                throw new RestException(Const.ErrorType.ERROR_BAD_REQUEST,
                        "Invalid status. [" + status + "]");
            }
        }

        // Rows are fetched 500 at a time so that one query never has to return a whole day.
        int pageSize = 500;

        // Without startDate, the calendar keeps the current time of day. Only its day part
        // matters, because later code formats it to day keys.
        Calendar startCalendar = Calendar.getInstance();
        CheckPointManager cpm = FlowEngine.getCheckPointManager();

        if (!StringUtil.isEmpty(startDate)) {
            try {
                synchronized (_defaultSdf) {
                    startCalendar.setTime(_defaultSdf.parse(startDate));
                }
            } catch (ParseException e) {
                throw new RestException(Const.ErrorType.ERROR_BAD_REQUEST,
                        "Invalid date. [" + startDate + "]");
            }
        }

        // A separate calendar walks through the period. That way startCalendar, already handed to
        // the processor, is not moved.
        Calendar tempCalendar = Calendar.getInstance();
        tempCalendar.setTime(startCalendar.getTime());

        StatisticsProcessor writer = new StatisticsProcessor(groupBy, timeBy, startCalendar, period);

        // A failure to load server information is only printed. Grouping by server then shows raw
        // server ids instead of names.
        try {
            List<ServerInformation> serverList = FlowEngine.getServerInformationManager().getServerInformationList();
            writer.setServerInfoList(serverList);
        } catch (ConnectionException | SQLException | IOException e) {
            e.printStackTrace();
        }

        // The existing day keys are read once, so days without a table never reach the database.
        String dates[] = getCheckpointDates(cpm);
        List<String> dateList = Arrays.asList(dates);

        // The day loop holds the _sdf lock for its whole run. The processor's own formatting
        // inside addData takes the same lock again on this thread, which Java monitors allow.
        synchronized (_sdf) {
            for (int i = period; i > 0; i--) {
                String dateStr = _sdf.format(tempCalendar.getTime());

                if (dateList.contains(dateStr)) {
                    try {
                        int recordCount =
                                cpm.getCheckPointCount(dateStr, null, serverId, domain, user, project, flow, null, status);

                        // Example: 1,234 matching rows with a page size of 500 are read starting
                        // at rows 1, 501 and 1001.
                        for (int startPosition = 1; startPosition <= recordCount; startPosition += pageSize) {
                            List<CheckPointInfo> list =
                                    cpm.getCheckPointInfo(dateStr, null, serverId, domain, user, project, flow, null, status, null, startPosition, pageSize);

                            writer.addData(list);
                        }
                    } catch (ConnectionException | SQLException e) {
                        throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
                    }
                }

                tempCalendar.add(Calendar.DATE, 1);
            }
        }

        return writer;
    }

    /**
     * Returns the statistics as JSON. It has one array per calc type, named total, error, time and
     * retry, each holding one line per group. It also has xAxis, whose labels are in the same
     * order as the values of every line.
     */
    public void showStatistics() throws RestException {
        checkLicense();
        ContentsContext context = getContext();
        String startDate = context.getParameter("startDate");
        int period = context.getIntParameter("period", 1);
        String serverId = context.getParameter("serverId");
        String domain = context.getParameter("domain");
        String user = context.getParameter("user");
        String project = context.getParameter("project");
        String flow = context.getParameter("flow");
        String status = context.getParameter("status");
        String groupBy = context.getParameter("groupBy");
        String timeBy = context.getParameter("timeBy");

        StatisticsProcessor writer = getStatisticsData(startDate, period, serverId, domain, user, project, flow, status, groupBy, timeBy);

        ResponseMap data = new ResponseMap();
        transferMapDataToStatisticsResponse(StatisticsProcessor.CalcType.TOTAL, writer, data);
        transferMapDataToStatisticsResponse(StatisticsProcessor.CalcType.ERROR, writer, data);
        transferMapDataToStatisticsResponse(StatisticsProcessor.CalcType.TIME, writer, data);
        transferMapDataToStatisticsResponse(StatisticsProcessor.CalcType.RETRY, writer, data);
        ResponseArray xArray = new ResponseArray();
        data.putResponseArray("xAxis", xArray);

        for (String x : writer.getTimeAxis()) {
            ResponseMap xMap = new ResponseMap();
            xMap.putString("x", x);
            xArray.add(xMap);
        }

        getContext().setContents(new SuccessResponse(data));
    }

    /**
     * Copies one series map into data under the lowercase calc type name. Time series are first
     * turned into per-slot averages and keep their decimals, while the other types are truncated
     * to int. Lines follow HashMap iteration order and are not sorted.
     */
    private void transferMapDataToStatisticsResponse(StatisticsProcessor.CalcType calcType, StatisticsProcessor writer, ResponseMap data) {
        HashMap<String, List<BigDecimal>> dataMap = writer.getDataMapByCalcType(calcType);

        if (calcType == StatisticsProcessor.CalcType.TIME) {
            dataMap = writer.getAverageMap(dataMap);
        }

        ResponseArray lineArray = new ResponseArray();
        data.putResponseArray(calcType.toString().toLowerCase(), lineArray);

        for (String key : dataMap.keySet()) {
            ResponseArray pointArray = new ResponseArray();

            for (BigDecimal value : dataMap.get(key)) {
                ResponseMap pointMap = new ResponseMap();
                if (calcType == StatisticsProcessor.CalcType.TIME) {
                    pointMap.putNumber("value", value);
                } else {
                    pointMap.putNumber("value", value.intValue());
                }
                pointArray.add(pointMap);
            }

            ResponseMap lineMap = new ResponseMap();
            lineMap.putString("name", key);
            lineMap.putResponseArray("values", pointArray);

            lineArray.add(lineMap);
        }
    }

    /**
     * Builds the path mc/statistics under the system webapps path and creates the directory when
     * it is missing. Every CSV and zip in this class is written there.
     */
    private static String getStatisticsFileDirectory() {
        String directoryPath = PathManager.getSystemWebappsPath() + PathManager.separator
                + "mc" + PathManager.separator + "statistics";

        File directory = new File(directoryPath);

        if (!directory.exists()) {
            directory.mkdirs();
        }

        return directoryPath;
    }

    /**
     * Lists the days that have checkpoint tables, as {dates:[{date}]}, in the order the manager
     * returns the tables.
     */
    public void dates() throws RestException {
        checkLicense();

        CheckPointManager cpm = FlowEngine.getCheckPointManager();
        String dates[] = getCheckpointDates(cpm);

        ResponseMap data = new ResponseMap();
        ResponseArray dateList = new ResponseArray();

        for (String date : dates) {
            ResponseMap map = new ResponseMap();
            map.putString("date", date);
            dateList.add(map);
        }
        data.putResponseArray("dates", dateList);
        getContext().setContents(new SuccessResponse(data));
    }

    /**
     * Finds a request by id and returns its full details. It searches the given day, or every
     * known day when no date is given, and answers NOT_FOUND when no day holds the id.
     */
    public void show() throws RestException {
        checkLicense();

        ContentsContext context = getContext();
        String requestId = getRequiredParameter(context, "requestId");
        String date = context.getParameter("date");

        try {
            CheckPointManager cpm = FlowEngine.getCheckPointManager();
            String dates[] = null;
            if (StringUtil.isEmpty(date)) {
                dates = getCheckpointDates(cpm);
            } else {
                dates = new String[]{date};
            }
            // Day keys in yyyyMMdd form sort lexically in time order. Walking from the end
            // therefore checks the latest day first, and the loop stops at the first hit.
            Arrays.sort(dates);
            CheckPointInfo info = null;
            for (int i = dates.length - 1; i >= 0; i--) {
                // Start row 1 and size 1 fetch at most one record, narrowed by requestId.
                List<CheckPointInfo> infos = cpm.getCheckPointInfo(dates[i], requestId, "", "", "", "", "", "", "", "", 1, 1);

                if (infos != null && infos.size() > 0) {
                    info = infos.get(0);
                    break;
                }
            }

            // This RestException is not a ConnectionException or SQLException, so it passes
            // through the catch blocks below unchanged.
            if (info == null) {
                throw new RestException(Const.ErrorType.ERROR_NOT_FOUND, "Request not found.");
            }

            ResponseMap data = new ResponseMap();
            data.putString("requestId", info.getRequestId());
            data.putString("status", info.getRequestStatus());
            data.putString("project", info.getProject());
            data.putString("flow", info.getFlow());
            data.putString("owner", info.getProjectOwner());
            data.putString("executeUser", info.getExecuteUserName());
            data.putString("startTime", getFormatedDate(info.getStart()));
            data.putString("checkPointStatus", info.getCheckPointStatus());
            data.putString("endTime", getFormatedDate(info.getEnd()));
            data.putString("restartTime", getFormatedDate(info.getReStart()));
            data.putString("checkPointReStartStatus", info.getCheckPointReStartStatus());
            data.putString("serverId", info.getOwnerServerId());
            data.putString("queueTypeName", info.getRequestQueueTypeName());
            data.putString("retryCount", String.valueOf(info.getRetryCount()));
            data.putString("maxRetryCount", String.valueOf(info.getMaxRetryCount()));
            data.putString("retryInterval", String.valueOf(info.getRetryInterval()));
            data.putString("nextRetryTime", getFormatedDate(info.getNextRetryTime()));
            data.putString("startServerId", info.getStartServerId());
            data.putString("otherServerRetry", String.valueOf(info.canOtherServerRetry()));

            context.setContents(new SuccessResponse(data));
        } catch (ConnectionException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
        } catch (SQLException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * Asks the flow engine to rerun a recorded request from the given day. The request id it
     * returns replaces the submitted one in the response.
     */
    public void rerun() throws RestException {
        checkLicense();

        ContentsContext context = getContext();

        String date = getRequiredParameter(context, "date");
        String requestId = getRequiredParameter(context, "requestId");

        try {
            requestId = FlowExecuteInterface.rerun(null, date, requestId);

            ResponseMap data = new ResponseMap();
            data.putString("requestId", requestId);
            context.setContents(new SuccessResponse(data));
        } catch (ExecuteException e) {
            // ExecuteException codes 2184 and 2189 map to BAD_REQUEST, and every other code maps
            // to NOT_FOUND.
            switch (e.getCode()) {
                case 2184:
                case 2189:
                    throw new RestException(Const.ErrorType.ERROR_BAD_REQUEST, e.getMessage());
                default:
                    throw new RestException(Const.ErrorType.ERROR_NOT_FOUND, e.getMessage());
            }
        } catch (ConnectionException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
        } catch (SQLException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
        } catch (IOException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * Deletes one request's checkpoint for the given day. It first confirms with a one-row lookup
     * that the request exists, so a missing id yields NOT_FOUND before delete is called.
     */
    public void delete() throws RestException {
        checkLicense();

        ContentsContext context = getContext();
        String date = getRequiredParameter(context, "date");
        String requestId = getRequiredParameter(context, "requestId");

        try {
            CheckPointManager cpm = FlowEngine.getCheckPointManager();
            List<CheckPointInfo> list =
                    cpm.getCheckPointInfo(date, requestId, null, null, null, null, null, null, null, null, 1, 1);

            // This RestException is not caught by the handlers below and reaches the caller as
            // NOT_FOUND.
            if (list.size() == 0) {
                throw new RestException(Const.ErrorType.ERROR_NOT_FOUND, "Request not found.");
            }

            cpm.delete(date, requestId);

            ResponseMap data = new ResponseMap();
            data.putString("requestId", requestId);
            context.setContents(new SuccessResponse(data));
        } catch (ConnectionException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
        } catch (SQLException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * Every public handler calls this first. A failed license check becomes FORBIDDEN.
     */
    private void checkLicense() throws RestException {
        try {
            ALM.check("plan-enterprise");
        } catch (LicenseException e) {
            throw new RestException(Const.ErrorType.ERROR_FORBIDDEN, "License Error: core-enterprise");
        }
    }

    /**
     * Day keys are the text after the last underscore of each table name returned by
     * getTableNameList(true). A name with no underscore is kept whole, because lastIndexOf gives
     * -1 and substring(0) returns the full string. A null list yields an empty array, so callers
     * can loop without a null check.
     */
    private String[] getCheckpointDates(CheckPointManager cpm) {
        String[] dates = null;
        String[] tables = cpm.getTableNameList(true);
        if (tables != null) {
            dates = new String[tables.length];
            int n = tables.length;
            for (int i = 0; i < n; i++) {
                dates[i] = tables[i].substring(tables[i].lastIndexOf('_') + 1);
            }
        }

        if (dates == null || dates.length == 0) {
            dates = new String[0];
        }
        return dates;
    }

    /**
     * Accumulates checkpoint rows into four maps, one per CalcType. Each map is keyed by group
     * name and holds one BigDecimal per axis slot. The axis is fixed at construction from timeBy
     * and the period, so every series has the same length and lines up with getTimeAxis.
     */
    private static class StatisticsProcessor {
        public enum CalcType {
            TOTAL,
            ERROR,
            TIME,
            RETRY
        }

        /**
         * Used when groupBy is empty. Values that getGroup does not recognise also end up grouped
         * by server, because it falls through to that case.
         */
        private String _groupType = "server";
        /**
         * Used when timeBy is empty. hour means one slot for each hour of each day in the period.
         */
        private String _timeType = "hour";
        private Calendar _startDate;
        private int _period;
        /**
         * Durations are summed in whole seconds. TimeUnit.convert truncates, so 1,999 ms counts as
         * 1 second.
         */
        private TimeUnit _unit = TimeUnit.SECONDS;
        private List<String> _dateList = null;
        private Map<String, String> _serverNameMap = new HashMap<>();

        /**
         * Besides holding row counts, _totalMap supplies the divisors that getAverageMap uses for
         * the time series.
         */
        HashMap<String, List<BigDecimal>> _totalMap = new HashMap<>();
        HashMap<String, List<BigDecimal>> _errorMap = new HashMap<>();
        HashMap<String, List<BigDecimal>> _timeMap = new HashMap<>();
        HashMap<String, List<BigDecimal>> _retryMap = new HashMap<>();
        /**
         * The slot for a row is the position of its getTime label in this list.
         */
        List<String> _axis = null;

        /**
         * initDateList must run before getTimeAxis, because the hour and date axes are built from
         * _dateList.
         */
        StatisticsProcessor(String groupType, String timeType, Calendar startDate, int period) {
            if (!StringUtil.isEmpty(groupType)) {
                _groupType = groupType;
            }

            if (!StringUtil.isEmpty(timeType)) {
                _timeType = timeType;
            }

            _startDate = startDate;
            _period = period;
            initDateList();
            _axis = getTimeAxis();
        }

        /**
         * Maps each server id to its display name. When an id repeats, the later entry wins.
         */
        public void setServerInfoList(List<ServerInformation> serverList) {
            for (ServerInformation serverInfo : serverList) {
                _serverNameMap.put(serverInfo.getId(), serverInfo.getName());
            }
        }

        /**
         * user groups by domain/owner, flow adds project and flow to that, and status groups by
         * request status. Anything else groups by the start server's display name, or by its id
         * when no name is known.
         */
        private String getGroup(CheckPointInfo info) {
            if (_groupType.equals("user")) {
                return getUserName(info);
            } else if (_groupType.equals("flow")) {
                return getUserName(info) + "/" + info.getProject() + "/" + info.getFlow();
            } else if (_groupType.equals("status")) {
                return info.getRequestStatus();
            }

            String serverId = info.getStartServerId();
            return _serverNameMap.containsKey(serverId) ? _serverNameMap.get(serverId) : serverId;
        }

        /**
         * Joins domain and owner with exactly one slash: a domain of a/ or a with owner b both
         * give a/b.
         */
        private String getUserName(CheckPointInfo info) {
            return info.getOwnerDomain().endsWith("/") ? info.getOwnerDomain() + info.getOwnerName() : info.getOwnerDomain() + "/" + info.getOwnerName();
        }

        /**
         * Produces the axis label for a row's start time, matching getTimeAxis. date gives the day
         * key, time gives the hour 0 to 23, and week gives the weekday name. The default hour form
         * gives the day key, a space and the hour.
         */
        private String getTime(CheckPointInfo info) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(info.getStart());
            if (_timeType.equals("date")) {
                synchronized (_sdf) {
                    return _sdf.format(calendar.getTime());
                }
            } else if (_timeType.equals("time")) {
                return String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
            } else if (_timeType.equals("week")) {
                return WEEK_LIST.get(calendar.get((Calendar.DAY_OF_WEEK)) - 1);
            }
            synchronized (_sdf) {
                return _sdf.format(calendar.getTime()) + " " + String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
            }
        }

        /**
         * Returns the new slot value. error adds 1 only for status error, time adds the elapsed
         * seconds, and retry adds the retry count. total, the fallback, adds 1 per row.
         */
        private BigDecimal calc(CalcType calcType, BigDecimal current, CheckPointInfo info) {
            BigDecimal one = new BigDecimal(1);
            if (calcType == CalcType.ERROR) {
                return info.getRequestStatus().equals("error") ? current.add(one) : current;
            } else if (calcType == CalcType.TIME) {
                // A row without an end time is measured up to the present moment.
                Date endTime = info.getEnd() == null ? new Date() : info.getEnd();
                long diffInMillies = endTime.getTime() - info.getStart().getTime();
                return current.add(new BigDecimal(_unit.convert(diffInMillies, TimeUnit.MILLISECONDS)));
            } else if (calcType == CalcType.RETRY) {
                return current.add(new BigDecimal(info.getRetryCount()));
            }

            return current.add(one);
        }

        /**
         * Example: a period of 2 with hour gives 48 labels, each a day key followed by a space and
         * 0 through 23. A period of 3 with date gives three day keys, and time gives 24 hour
         * labels.
         */
        public List<String> getTimeAxis() {
            List<String> axis = new ArrayList<>();

            if (_timeType.equals("hour")) {
                for (String date : _dateList) {
                    for (int i = 0; i < 24; i++) {
                        axis.add(date + " " + i);
                    }
                }
            } else if (_timeType.equals("date")) {
                axis.addAll(_dateList);
            } else if (_timeType.equals("time")) {
                for (int i = 0; i < 24; i++) {
                    axis.add(String.valueOf(i));
                }
            } else if (_timeType.equals("week")) {
                axis = WEEK_LIST;
            }
            return axis;
        }

        /**
         * Builds one day key per day of the period, starting at _startDate, on a copied calendar
         * so _startDate is not moved.
         */
        private void initDateList() {
            _dateList = new ArrayList<>();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(_startDate.getTime());

            synchronized (_sdf) {
                for (int i = 0; i < _period; i++) {
                    _dateList.add(_sdf.format(calendar.getTime()));
                    calendar.add(Calendar.DATE, 1);
                }
            }
        }

        /**
         * TOTAL, like any type not matched above, returns _totalMap.
         */
        public HashMap<String, List<BigDecimal>> getDataMapByCalcType(CalcType calcType) {
            if (calcType == CalcType.ERROR) {
                return _errorMap;
            } else if (calcType == CalcType.TIME) {
                return _timeMap;
            } else if (calcType == CalcType.RETRY) {
                return _retryMap;
            }

            return _totalMap;
        }

        /**
         * Each batch is counted into all four maps. As a result, each map ends up with the same
         * group keys, which getAverageMap relies on.
         */
        public void addData(List<CheckPointInfo> list) {
            calcData(CalcType.TOTAL, list);
            calcData(CalcType.ERROR, list);
            calcData(CalcType.TIME, list);
            calcData(CalcType.RETRY, list);
        }

        /**
         * A group seen for the first time gets a zero-filled list as long as the axis. Its slot is
         * then updated in place with the result of calc.
         */
        private void calcData(CalcType calcType, List<CheckPointInfo> list) {
            HashMap<String, List<BigDecimal>> map = getDataMapByCalcType(calcType);

            for (CheckPointInfo info : list) {
                String key = getGroup(info);
                if (!map.containsKey(key)) {
                    List<BigDecimal> initList = new ArrayList<>();
                    for (int i = 0; i < _axis.size(); i++) {
                        initList.add(new BigDecimal(0));
                    }

                    map.put(key, initList);
                }

                String xValue = getTime(info);

                int index = _axis.indexOf(xValue);
                map.get(key).set(index, calc(calcType, map.get(key).get(index), info));
            }
        }

        /**
         * Writes a CSV table with one row per axis label and one column per group. The group names
         * are kept in keys in header order, so the value columns stay matched to it. Every cell,
         * including the last, is followed by a comma.
         */
        private void writeCsv(CalcType calcType, PrintWriter writer) {
            HashMap<String, List<BigDecimal>> map = getDataMapByCalcType(calcType);
            if (calcType == CalcType.TIME) {
                map = getAverageMap(map);
            }
            writer.append("group");
            writer.append(",");

            List<String> keys = new ArrayList<>();

            for (String key : map.keySet()) {
                keys.add(key);
                writer.append(key);
                writer.append(",");
            }
            writer.append("\n");

            // Averaged durations are printed with two decimals, so 12.34567 becomes 12.35.
            DecimalFormat numberFormat = new DecimalFormat("0.00");

            for (int i = 0; i < _axis.size(); i++) {
                writer.append(_axis.get(i));
                writer.append(",");

                for (String key : keys) {
                    BigDecimal y = map.get(key).get(i);
                    if (calcType == CalcType.TIME) {
                        writer.append(numberFormat.format(y));
                    } else {
                        writer.append(String.valueOf(y.intValue()));
                    }
                    writer.append(",");
                }

                writer.append("\n");
            }
        }

        /**
         * Divides each slot by the matching count in _totalMap, to five decimals with half-even
         * rounding. Slots with a count of 0 stay 0. For example, 10 seconds over 3 rows gives
         * 3.33333.
         */
        public HashMap<String, List<BigDecimal>> getAverageMap(HashMap<String, List<BigDecimal>> map) {
            HashMap<String, List<BigDecimal>> averageMap = new HashMap<>();

            for (String key : map.keySet()) {
                List<BigDecimal> countList = _totalMap.get(key);
                List<BigDecimal> valueList = map.get(key);
                List<BigDecimal> averageList = new ArrayList<>();

                for (int i = 0; i < countList.size(); i++) {
                    BigDecimal value = valueList.get(i);
                    BigDecimal count = countList.get(i);
                    BigDecimal average = count.intValue() == 0 ? new BigDecimal(0) : value.divide(count, 5, RoundingMode.HALF_EVEN);
                    averageList.add(average);
                }

                averageMap.put(key, averageList);
            }
            return averageMap;
        }

        /**
         * Creates or truncates the type's CSV in the statistics directory and returns that file.
         * Try-with-resources closes the writer, so the content is flushed before the caller zips
         * it.
         */
        public File write(CalcType calcType) throws RestException {
            File csvFile = null;
            try (PrintWriter writer = new PrintWriter((csvFile = new File(getStatisticsFileDirectory(), getCsvFileName(calcType))), "utf-8")) {
                writeCsv(calcType, writer);
            } catch (FileNotFoundException | UnsupportedEncodingException e) {
                throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
            }
            return csvFile;
        }

        private String getCsvFileName(CalcType calcType) {
            return calcType.toString().toLowerCase() + ".csv";
        }

        /**
         * Builds the name statistics_, then the first day key, then _, then the last day key, then
         * .zip.
         */
        public String getZipFileName() {
            StringBuilder fileName = new StringBuilder("");
            fileName.append("statistics_"); // prefix
            fileName.append(_dateList.get(0)); // first date
            fileName.append("_");
            fileName.append(_dateList.get(_dateList.size() - 1)); // last date
            fileName.append(".zip"); // suffix

            return fileName.toString();
        }

        /**
         * Matches statistics zips for any period, so clearOldZips removes them regardless of the
         * days they cover.
         */
        public String getZipFileNameRegex() {

            return "statistics_[0-9]*_[0-9]*.zip";
        }
    }
}
