/*
 * Serves admin REST endpoints for the flow service: listing and deleting HTTP context settings,
 * listing and deleting servers, and downloading a statistics chart image. Each handler reads
 * request parameters and gets a client built on the session AsteriaSessionClient or a flow admin
 * client from ControllerBase. It then writes a SuccessResponse or a file into the request context,
 * bracketing the work with paired logInfo codes. The class-level role limits every endpoint to
 * administrators, and the list and download endpoints also admit developers and operators. Client
 * failures are rethrown as RestException codes.
 */
package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClient;
import com.pelvonia.asteria.flowengine2.ashttpd.ContextSetting;
import com.pelvonia.asteria.flowengine2.ashttpd.ContextSettingClient;
import com.pelvonia.asteria.flowengine2.ashttpd.ExternalContextSettingClient;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.flowengine2.client.FlowClientException;
import com.pelvonia.asteria.flowengine2.server.ServerInformation;
import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataMapArray;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.McApiRoleClass;
import com.pelvonia.asteria.mc.webapi.McApiRoleMethod;
import com.pelvonia.asteria.mc.webapi.response.SuccessResponse;
import com.pelvonia.asteria.mc.webapi.servlet.FileContents;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McAccessRole;
import com.pelvonia.asteria.mc.webapi.user.McUser;
import com.pelvonia.asteria.mc.webapi.user.UserUtil;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.mc.webapi.util.logic.StatisticsUtil;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

@McApiRoleClass(roles = { McAccessRole.ADMINISTRATOR })
public class FlowController extends ControllerBase {
    // The range and interval defaults must equal case labels in getRange and getInteval, or a
    // request that omits those parameters fails with 2001.
    private static final String DEFAULT_PROCESS = "normal";
    private static final String DEFAULT_INTERVAL = "1 minute";
    private static final String DEFAULT_RANGE = "6 hours";

    @Api(url = "/context/list", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
    public void listContext() throws RestException {
        // The closing log 1702 is only written when no exception escapes.
        logInfo(1701, false);

        try {
            checkServiceRunning("FlowService");

            // The settings client rides on the session-cached client of the current user.
            ContextSettingClient client = getContextSettingClient(getCurrentUser());
            ContextSetting[] contextArray = client.listContext();

            DataArray<DataMap> mapArray = new DataMapArray();

            for (ContextSetting setting : contextArray) {
                DataMap map = new DataMap();

                map.putString("path", setting.getContextPath());
                map.putString("user", setting.getUserName());
                map.putBoolean("basicAuthentication", setting.isAuthorization());
                map.putString("documentRoot", setting.getDocumentRoot());
                map.putString("welcomePage", setting.getWelcomePage());
                map.putBoolean("listing", setting.isListing());
                map.putString("includes", setting.getIncludes());
                map.putString("excludes", setting.getExcludes());
                map.putNumber("maxBodySize", setting.getMaxBodySize());
                // Only administrators can see deletable true, and only for contexts whose setting
                // allows removal; other roles always get false.
                map.putBoolean("deletable", UserUtil.isAdministrator(getCurrentUser()) ? setting.canRemove() : false);

                mapArray.add(map);
            }

            DataMap data = new DataMap();
            data.putDataArray("context", mapArray);

            getContext().setResponseContents(new SuccessResponse(data));

        } catch (AsteriaClientException e) {
            throw new RestException(5102, e);
        }

        logInfo(1702, false);
    }

    @Api(url = "/context/delete", httpMethod = HttpMethod.POST)
    public void deleteContext() throws RestException {
        try {
            // The context is looked up first, so an unknown path gives 4012 instead of reaching
            // removeContext.
            String contextPath = getParameter("path", true);
            logInfo(1707, contextPath, false);

            ContextSettingClient client = getContextSettingClient(getCurrentUser());
            if (client.getContext(contextPath) == null) {
                throw new RestException(4012);
            }

            client.removeContext(contextPath);

            DataMap data = new DataMap();
            data.putString("path", contextPath);

            getContext().setResponseContents(new SuccessResponse(data));

            logInfo(1708, contextPath, false);

        } catch (AsteriaClientException e) {
            throw new RestException(5102, e);
        }
    }

    @Api(url = "/server/list", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
    public void listServers() throws RestException {
        logInfo(1703, false);
        checkServiceRunning("FlowService");

        FlowAdminClient client =  getFlowAdminClient();
        DataArray<DataMap> serverArray = getServerArray(client);

        DataMap data = new DataMap();
        data.putDataArray("server", serverArray);

        getContext().setResponseContents(new SuccessResponse(data));

        logInfo(1704, false);
    }

    private DataArray<DataMap> getServerArray(FlowAdminClient client)
            throws RestException {
        try {
            DataArray<DataMap> serverArray = new DataMapArray();

            // Id of the server this client is connected to, used to flag isSelf in each entry.
            String currentServerId = client.getServerInfo().getId();

            for (ServerInformation info : client.getServerInfoList()) {
                DataMap serverMap = new DataMap();

                serverMap.putString("id", info.getId());

                serverMap.putString("name", info.getName());
                serverMap.putString("version", info.getVersion());
                serverMap.putString("status", info.getStatus());

                serverMap.putString("recoveryServerId", info.getRecoveryServerId());
                serverMap.putString("recoveryServerName", info.getRecoveryServerName());

                // Missing recovery times become empty strings rather than null.
                serverMap.putString("startTime", info.getRevoveryStart() == null ? "" : CommonUtils.formatTime(info.getRevoveryStart()));
                serverMap.putString("endTime", info.getRevoveryEnd() == null ? "" : CommonUtils.formatTime(info.getRevoveryEnd()));

                serverMap.putBoolean("isSelf", info.getId().equals(currentServerId));

                serverArray.add(serverMap);
            }

            return serverArray;

        } catch (FlowClientException e) {
            throw new RestException(5102, e);
        }
    }

    @Api(url = "/server/delete", httpMethod = HttpMethod.POST)
    public void deleteServer() throws RestException {
        try {
            String serverId = getParameter("id", true);
            // purge is optional and defaults to false; it is passed straight to deleteServer.
            boolean purge = getParameterAsBoolean("purge", false, false);
            logInfo(1705, serverId, true);

            checkServiceRunning("FlowService");

            FlowAdminClient client =  getFlowAdminClient();

            // Runs before deleteServer, so the connected server (2411) and unknown ids (4014) are
            // rejected before anything changes.
            checkServerExist(client, serverId);

            client.deleteServer(serverId, purge);

            DataMap data = new DataMap();
            // The response holds the server list as read after the deletion, through the same
            // client.
            data.putDataArray("server", getServerArray(client));

            getContext().setResponseContents(new SuccessResponse(data));

            logInfo(1706, serverId, true);

        } catch (FlowClientException e) {
            throw new RestException(5102, e);
        }
    }

    private void checkServerExist(FlowAdminClient client, String serverId) throws RestException, FlowClientException {
        String currentServerId = client.getServerInfo().getId();

        if (currentServerId.equals(serverId))  {         // 접속 server는 삭제 될 수 없다.
            throw new RestException(2411);
        }

        List<ServerInformation> serverInfoList = client.getServerInfoList();

        // The first matching id ends the check; no match falls through to 4014.
        for (ServerInformation info : serverInfoList) {
            if (info.getId().equals(serverId)) {
                return;
            }
        }

        throw new RestException(4014, serverId);
    }

    @Api(url = "/statistics/image/download", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
    public void downloadStatistics() throws RestException {
        logInfo(1709, true);
        String type = getParameter("type");
        String worker = getParameter("worker", DEFAULT_PROCESS);
        String endTime = getParameter("endTime");
        String range = getParameter("range", DEFAULT_RANGE);
        String interval = getParameter("interval", DEFAULT_INTERVAL);
        String localeString = getParameter("locale");

        // 1. validate param
        List<String> typeList = StatisticsUtil.checkAndGetTypes(type);

        if (! StatisticsUtil.checkWorker(worker)) {
            throw new RestException(2001, "worker");
        }

        long end;

        try {
            // Times are epoch seconds: milliseconds from the clock or from the parsed endTime are
            // divided by 1000, and an unparsable endTime gives 2305.
            end = StringUtil.isEmpty(endTime)
                    ? System.currentTimeMillis() / 1000
                    : CommonUtils.parseTime(endTime).getTime() / 1000;
        } catch (DataParseException e) {
            throw new RestException(2305, endTime, e);
        }

        // With the default range "6 hours" and end 1000000, start is 1000000 - 21600 = 978400.
        long start = end - getRange(range);

        Locale locale = CommonUtils.getLocaleByString(localeString);
        // When no locale comes from the parameter, the controller's own locale is used.
        locale = locale == null ? getLocale() : locale;

        File imageFile =
                StatisticsUtil.getStatisticsImage(typeList, worker, getInteval(interval), end, start, locale);

        try {
            getContext().setResponseContents(new FileContents(imageFile, StatisticsUtil.generateFileName(typeList)));
        } catch (IOException e) {
            // A failure opening the file reports 5001 with its path.
            throw new RestException(5001, imageFile.getAbsolutePath(), e);
        } finally {
            // Each call writes its own image; the stream opened above still reads it after this.
            imageFile.delete();
        }

        logInfo(1710, true);
    }

    private long getRange(String requestParamRange) throws RestException {
        // Ranges are in seconds: "1 month" counts as 30 days (30 × 86400 = 2592000) and "1 year"
        // as 365 days. Any other text gives 2001 naming the value.
        switch (requestParamRange) {
            case "6 hours":     return 21600L;      // "6 hours" Default
            case "12 hours":    return 43200L;
            case "1 day":       return 86400L;
            case "1 week" :     return 604800L;
            case "1 month":     return 2592000L;
            case "3 months":    return 7776000L;
            case "6 months":    return 15552000L;
            case "1 year":      return 31536000L;

            default:            throw new RestException(2001, requestParamRange);
        }
    }

    private long getInteval(String requestParamInterval) throws RestException {
        // Intervals are in seconds, from 60 for "1 minute" to 86400 for "1 day"; any other text
        // gives 2001 naming the value.
        switch (requestParamInterval) {
            case "1 minute":    return 60L;         // "1 minute" Default
            case "10 minutes":  return 600L;
            case "1 hour":      return 3600L;
            case "1 day":       return 86400L;

            default:            throw new RestException(2001, requestParamInterval);
        }
    }

    private ContextSettingClient getContextSettingClient(McUser targetUser) throws RestException {
        try {
            // getClient reuses the session client and logs it in again if it belongs to another
            // user; client failures map to 5101.
            AsteriaSessionClient asteriaClient = getClient(targetUser);

            return new ExternalContextSettingClient(asteriaClient);

        } catch (AsteriaClientException e) {
            throw new RestException(5101, e);
        }
    }
}
