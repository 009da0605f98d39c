/*
 * Exposes the FTP service settings through a read endpoint and a write endpoint, both working on
 * two configuration sources. The "FTPService-FTPD" process of the "FtpService" IFX holds the
 * listening port, and the FTP service xconf holds everything else. The read path copies the values
 * into a DataMap under a "configuration" key. The write path applies only the keys present in the
 * request, checks the paired fields, and writes each source back only when one of its own values
 * changed. Configuration, parse and data failures are rethrown as RestException with the codes
 * shown in each catch.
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
import com.pelvonia.asteria.mc.webapi.util.configuration.FtpServiceXconf;
import com.pelvonia.asteria.mc.webapi.util.configuration.Ifx;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.FtpServiceXconfContents;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.IfxProcess;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.HttpMethod;

/**
 * FTPサービス設定のAPI。
 */
@McApiRoleClass(roles = { McAccessRole.ADMINISTRATOR })
public class FtpserviceController extends ControllerBase implements ConfigurationConst {
    // Builds the response from the stored settings. The min/max passive ports are reported only
    // when automatic assignment is off, and the anonymous home and count only when anonymous login
    // is on, so callers must treat those keys as optional.
    @Api(url = "/configuration/get", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
    public void getConfiguration() throws RestException {
        logInfo(1901, false);

        try {
            DataMap configuration = new DataMap();

            // IFX.
            Ifx ftpServiceIfx = ConfigurationUtils.getIfx("FtpService");
            IfxProcess ftpServiceIfxProcess = ftpServiceIfx.getIfxProcess("FTPService-FTPD");
            // The port is kept as accepter parameter text on the IFX process and is read back as
            // an int here, apart from the xconf values below.
            configuration.putNumber("port", ftpServiceIfxProcess.getAccepterParamTextAsInt("port"));

            // FTPサービス設定.
            FtpServiceXconf ftpServiceXconf = ConfigurationUtils.getFtpServiceXconf();
            FtpServiceXconfContents ftpServiceXconfContents = ftpServiceXconf.getFtpServiceXconfContents();

            configuration.putNumber("activeModePort", ftpServiceXconfContents.getActiveModePort());
            configuration.putBoolean("passiveModePortAutomaticSpecification",
                    ftpServiceXconfContents.isPassiveModePortAutomaticSpecification());
            if (!ftpServiceXconfContents.isPassiveModePortAutomaticSpecification()) {
                configuration.putNumber("passiveModePortMin", ftpServiceXconfContents.getPassiveModePortMin());
                configuration.putNumber("passiveModePortMax", ftpServiceXconfContents.getPassiveModePortMax());
            }
            configuration.putString("passiveModeAddress", ftpServiceXconfContents.getPassiveModeAddress());

            configuration.putNumber("idleTimeOut", ftpServiceXconfContents.getIdleTimeOut());
            configuration.putNumber("maxConnectionCount", ftpServiceXconfContents.getMaxConnectionCount());
            configuration.putString("defaultDomainName", ftpServiceXconfContents.getDefaultDomainName());

            configuration.putBoolean("anonymousLoginEnable", ftpServiceXconfContents.isAnonymousLoginEnable());
            if (ftpServiceXconfContents.isAnonymousLoginEnable()) {
                configuration.putString("anonymousHomeDirectory", ftpServiceXconfContents.getAnonymousHomeDirectory());
                configuration.putNumber("maxAnonymousConnectionCount",
                                        ftpServiceXconfContents.getMaxAnonymousConnectionCount());
            }

            configuration.putString("virtualRootDirectory", ftpServiceXconfContents.getVirtualRootDirectory());

            // レスポンスメッセージに変換.
            DataMap data = new DataMap();
            data.putDataMap("configuration", configuration);

            // The response is shaped {"configuration": {...}}, which is the same shape
            // setConfiguration reads from its request.
            getContext().setResponseContents(new SuccessResponse(data));
        }
        catch (ConfigurationException e) {
            throw new RestException(e);
        }
        catch (DataParseException e) {
            // Parse failures while reading stored values map to code 5003, distinct from the 2102
            // used for bad request data on the write path.
            throw new RestException(5003, e);
        }

        // Reached only when no exception was thrown, so a failed read logs the start entry but not
        // this one.
        logInfo(1902, false);
    }

    // Synchronized so that concurrent calls on the same controller instance cannot interleave
    // their read-modify-write of the IFX and xconf.
    @Api(url = "/configuration/set", httpMethod = HttpMethod.POST)
    public synchronized void setConfiguration() throws RestException {
        logInfo(1903, false);

        // Two separate flags let each source be written only when one of its own keys was
        // supplied; for example, a request carrying only "port" rewrites the IFX and leaves the
        // xconf untouched.
        boolean isIfxChanged;
        boolean isXconfChanged;

        try {
            DataMap requestData = getRequestContentsAsDataMap();
            DataMap configuration = requestData.getDataMap("configuration", true);

            // IFX.
            Ifx ftpServiceIfx = ConfigurationUtils.getIfx("FtpService");
            IfxProcess ftpServiceIfxProcess = ftpServiceIfx.getIfxProcess("FTPService-FTPD");

            isIfxChanged = false;

            // Every key is optional. A null from the map means the key was absent, and the stored
            // value is left as it is.
            if (configuration.getNumber("port") != null) {
                ftpServiceIfxProcess.setAccepterParamText("port", configuration.getNumber("port"));
                isIfxChanged = true;
            }

            // FTPサービス設定.
            FtpServiceXconf ftpServiceXconf = ConfigurationUtils.getFtpServiceXconf();
            FtpServiceXconfContents ftpServiceXconfContents = ftpServiceXconf.getFtpServiceXconfContents();

            isXconfChanged = false;

            if (configuration.getNumber("activeModePort") != null) {
                ftpServiceXconfContents.setActiveModePort(configuration.getNumber("activeModePort").intValue());
                isXconfChanged = true;
            }

            // All three passive keys are read up front, but min and max are looked at only when
            // the flag itself is supplied. Min/max sent without the flag are ignored.
            Boolean isAutoSpecification = configuration.getBoolean("passiveModePortAutomaticSpecification");
            Number minPort = configuration.getNumber("passiveModePortMin");
            Number maxPort = configuration.getNumber("passiveModePortMax");
            if (isAutoSpecification != null) {
                if (!isAutoSpecification) {
                    // Example: with the flag false and passiveModePortMin sent as 0 or left out,
                    // this throws code 2001 naming "passiveModePortMin" before either port setter
                    // runs.
                    if (minPort == null || minPort.intValue() <= 0) {
                        throw new RestException(2001, "passiveModePortMin");
                    }
                    if (maxPort == null || maxPort.intValue() <= 0) {
                        throw new RestException(2001, "passiveModePortMax");
                    }
                    ftpServiceXconfContents.setPassiveModePortMin(minPort.intValue());
                    ftpServiceXconfContents.setPassiveModePortMax(maxPort.intValue());
                } else {
                    // Switching to automatic assignment needs no min/max; any that were sent are
                    // ignored.
                    ftpServiceXconfContents.setPassiveModeRandom();
                }
                isXconfChanged = true;
            }

            if (configuration.getString("passiveModeAddress") != null) {
                ftpServiceXconfContents.setPassiveModeAddress(configuration.getString("passiveModeAddress"));
                isXconfChanged = true;
            }

            if (configuration.getNumber("idleTimeOut") != null) {
                ftpServiceXconfContents.setIdleTimeOut(configuration.getNumber("idleTimeOut").intValue());
                isXconfChanged = true;
            }

            if (configuration.getNumber("maxConnectionCount") != null) {
                ftpServiceXconfContents.setMaxConnectionCount(configuration.getNumber("maxConnectionCount").intValue());
                isXconfChanged = true;
            }

            if (configuration.getString("defaultDomainName") != null) {
                ftpServiceXconfContents.setDefaultDomainName(configuration.getString("defaultDomainName"));
                isXconfChanged = true;
            }

            // Same pattern as the passive block: the home directory and the connection count are
            // required only when anonymous login is being enabled, and a missing one fails with
            // code 2102 naming that field.
            Boolean isAllowAnonymous = configuration.getBoolean("anonymousLoginEnable");
            String anonymousHome = configuration.getString("anonymousHomeDirectory");
            Number anonymousCount = configuration.getNumber("maxAnonymousConnectionCount");
            if (isAllowAnonymous != null) {
                if (isAllowAnonymous) {
                    if (anonymousHome == null) {
                        throw new RestException(2102, "anonymousHomeDirectory");
                    }
                    if (anonymousCount == null) {
                        throw new RestException(2102, "maxAnonymousConnectionCount");
                    }
                    ftpServiceXconfContents.setAnonymousHomeDirectory(anonymousHome);
                    ftpServiceXconfContents.setMaxAnonymousConnectionCount(anonymousCount.intValue());
                }
                // When disabling, only the flag is set; the stored home directory and count stay
                // as they were.
                ftpServiceXconfContents.setAnonymousLoginEnable(isAllowAnonymous);
                isXconfChanged = true;
            }

            if (configuration.getString("virtualRootDirectory") != null) {
                ftpServiceXconfContents.setVirtualRootDirectory(configuration.getString("virtualRootDirectory"));
                isXconfChanged = true;
            }

            // Both writes come after every check, so a RestException thrown above returns before
            // either file is written.
            if (isIfxChanged) {
                ftpServiceIfx.write();
            }
            if (isXconfChanged) {
                ftpServiceXconf.write();
            }

            DataMap data = new DataMap();
            getContext().setResponseContents(new SuccessResponse(data));
        }
        catch (ConfigurationException e) {
            throw new RestException(e);
        }
        catch (IllegalStateException e) {
            // IllegalStateException maps to 2103. DataException maps to 2102, the same code used
            // above for missing anonymous fields.
            throw new RestException(2103, e);
        }
        catch (DataException e) {
            throw new RestException(2102, e);
        }

        logInfo(1904, false);
    }

}
