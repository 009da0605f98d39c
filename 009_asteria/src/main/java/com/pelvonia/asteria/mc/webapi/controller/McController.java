/*
 * Serves the console's own web settings. The read endpoint reports the common info of the
 * "MC-HTTPD" process, whether the "MC-SSL" process is enabled, and the current session timeout.
 * The write endpoint applies the same keys to both the HTTPD and SSL processes so the two stay in
 * step. The HTTPS switch also toggles the "Admin-SSL" process in the flow service IFX. The login
 * timeout is stored in the IFX parameters and is also pushed to McSession's static value during
 * the same request.
 */
package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.mc.webapi.ConfigurationConst;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.McApiRoleClass;
import com.pelvonia.asteria.mc.webapi.McApiRoleMethod;
import com.pelvonia.asteria.mc.webapi.response.SuccessResponse;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McAccessRole;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.McIfx;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.IfxProcess;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.McIfxProcess;
import com.pelvonia.asteria.mc.webapi.util.configuration.flowService.AdminIfxProcess;
import com.pelvonia.asteria.mc.webapi.util.configuration.flowService.FlowServiceIfx;
import com.pelvonia.asteria.mc2.servlet.McSession;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.HttpMethod;

@McApiRoleClass(roles = { McAccessRole.ADMINISTRATOR })
public class McController extends ControllerBase implements ConfigurationConst {
    @Api(url = "/configuration/get", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
    public void getConfiguration() throws RestException {
        try {
            logInfo(2801, false);

            DataMap configuration = new DataMap();

            McIfx mcIfx = ConfigurationUtils.getMcIfx();

            IfxProcess mcProcess = mcIfx.getIfxProcess("MC-HTTPD");
            // Common process fields are copied from the HTTPD process only; the SSL process is
            // consulted just for its enable flag.
            ConfigurationUtils.readCommonProcessInfo(mcProcess, configuration);

            McIfxProcess httpsIfxProcess = mcIfx.getMcIfxProcess("MC-SSL");
            configuration.putBoolean("https", httpsIfxProcess.getEnable());

            // The timeout comes from McSession's current value rather than from the IFX, so it
            // reflects any change made through setConfiguration.
            configuration.putNumber("loginTimeout", McSession.getTimeOut());

            DataMap data = new DataMap();
            data.putDataMap("configuration", configuration);

            getContext().setResponseContents(new SuccessResponse(data));
            logInfo(2802, false);
            // The success log and the return sit inside the try, so the end entry is logged only
            // when no exception escaped.
            return;
        }

        catch (ConfigurationException e) {
            throw new RestException(e);
        }
        catch (DataParseException e) {
            throw new RestException(5003, e);
        }
    }

    @Api(url = "/configuration/set", httpMethod = HttpMethod.POST)
    public synchronized void setConfiguration() throws RestException {
        try {
            logInfo(2803, false);

            DataMap requestData = getRequestContentsAsDataMap();
            DataMap configuration = requestData.getDataMap("configuration", true);

            // ミドルウェアコンフィグ.
            McIfx mcIfx = ConfigurationUtils.getMcIfx();
            McIfxProcess mcProcess = mcIfx.getMcIfxProcess("MC-HTTPD");
            // Each process is checked right before its own writeInfo, so a worker-size failure on
            // the SSL process is raised after the HTTPD process has already been handled.
            ConfigurationUtils.checkWorkerSize(configuration, mcProcess);
            ConfigurationUtils.writeInfo(configuration, mcIfx, mcProcess);
            
            McIfxProcess mcSslProcess = mcIfx.getMcIfxProcess("MC-SSL");
            ConfigurationUtils.checkWorkerSize(configuration, mcSslProcess);
            ConfigurationUtils.writeInfo(configuration, mcIfx, mcSslProcess);

            // HTTPS有効/無効.
            if (configuration.getBoolean("https") != null) {
                boolean https = configuration.getBoolean("https");
                // MCのSSLポート設定.
                mcSslProcess.setEnable(https);
                // The MC IFX and the flow service IFX are written one after the other; if the
                // second write fails, the first has already been written.
                mcIfx.write();
                // AdminプロセスのSSLポート有効/無効.
                FlowServiceIfx flowServiceIfx = ConfigurationUtils.getFlowServiceIfx();
                AdminIfxProcess adminSslProcess = flowServiceIfx.getAdminProcess("Admin-SSL");
                adminSslProcess.setEnable(https);
                flowServiceIfx.write();
            }

            Number timeoutNumber = configuration.getNumber("loginTimeout");
            if (timeoutNumber != null) {
                int timeout = timeoutNumber.intValue();
                // The same key is set on both processes and pushed to McSession. When "https" is
                // also supplied, mcIfx is written twice in one request.
                mcProcess.setMcParams("default.session.timeout", timeout);
                mcSslProcess.setMcParams("default.session.timeout", timeout);
                McSession.setTimeOut(timeout);
                mcIfx.write();
            }

            DataMap response = new DataMap();
            getContext().setResponseContents(new SuccessResponse(response));
            logInfo(2804, false);
            return;
        }
        catch (ConfigurationException e) {
            throw new RestException(e);
        }
        catch (IllegalStateException e) {
            // IllegalStateException maps to 2103 and DataException to 2102, matching the FTP
            // controller's write path.
            throw new RestException(2103, e);
        }
        catch (DataException e) {
            throw new RestException(2102, e);
        }
    }

}
