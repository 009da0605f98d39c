/*
 * Reads and writes FTP service settings that are split across two configuration sources: the
 * listening port comes from the FTPService-FTPD process of the FtpService ifx, and the remaining
 * settings come from the FTP service xconf. getConfiguration returns them all under
 * "configuration", leaving out the passive port range when it is chosen automatically and the
 * anonymous settings when anonymous login is off. setConfiguration applies only the fields present
 * in the request, checks fields that depend on each other, and then writes each source only if
 * something in it changed. Configuration, state and data errors become RestException codes.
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
 * {@link FtpServiceXconf}及び以下のアドレッシングパラメータを扱うクラスです。
 * <ul>
 *     <li>port</li>
 * </ul>
 */
@McApiRoleClass(roles = McAccessRole.ADMINISTRATOR)
public class FtpserviceController extends ControllerBase implements ConfigurationConst {
    /**
     * Get FtpService configuration
     * @throws RestException
     */
    @Api(url = "/configuration/get", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
    public void getConfiguration() throws RestException {
        // Log 1902 at the end is reached only on success, because every failure throws first.
        logInfo(1901, false);
        try {
            DataMap configuration = new DataMap();

            // Get information of ifx file
            Ifx ftpServiceIfx = ConfigurationUtils.getIfx("FtpService");
            IfxProcess ftpServiceIfxProcess = ftpServiceIfx.getIfxProcess("FTPService-FTPD");
            // The port is kept as text in the ifx accepter parameters and converted to an int
            // here.
            configuration.putNumber("port", ftpServiceIfxProcess.getAccepterParamTextAsInt("port"));

            // Get information of xconf file
            FtpServiceXconf ftpServiceXconf = ConfigurationUtils.getFtpServiceXconf();
            FtpServiceXconfContents ftpServiceXconfContents = ftpServiceXconf.getFtpServiceXconfContents();
            configuration.putNumber("activeModePort", ftpServiceXconfContents.getActiveModePort());
            configuration.putBoolean("passiveModePortAutomaticSpecification",
                    ftpServiceXconfContents.isPassiveModePortAutomaticSpecification());
            // The min/max range is returned only when automatic assignment is off, matching
            // setConfiguration, which requires the range only in that case.
            if (!ftpServiceXconfContents.isPassiveModePortAutomaticSpecification()) {
                configuration.putNumber("passiveModePortMin", ftpServiceXconfContents.getPassiveModePortMin());
                configuration.putNumber("passiveModePortMax", ftpServiceXconfContents.getPassiveModePortMax());
            }
            configuration.putString("passiveModeAddress", ftpServiceXconfContents.getPassiveModeAddress());

            configuration.putNumber("idleTimeOut", ftpServiceXconfContents.getIdleTimeOut());
            configuration.putNumber("maxConnectionCount", ftpServiceXconfContents.getMaxConnectionCount());
            configuration.putString("defaultDomainName", ftpServiceXconfContents.getDefaultDomainName());

            configuration.putBoolean("anonymousLoginEnable", ftpServiceXconfContents.isAnonymousLoginEnable());
            // Home directory and connection limit are included only while anonymous login is
            // enabled.
            if (ftpServiceXconfContents.isAnonymousLoginEnable()) {
                configuration.putString("anonymousHomeDirectory", ftpServiceXconfContents.getAnonymousHomeDirectory());
                configuration.putNumber("maxAnonymousConnectionCount",
                        ftpServiceXconfContents.getMaxAnonymousConnectionCount());
            }

            configuration.putString("virtualRootDirectory", ftpServiceXconfContents.getVirtualRootDirectory());

            // Create response data
            DataMap data = new DataMap();
            data.putDataMap("configuration", configuration);

            // Success
            getContext().setResponseContents(new SuccessResponse(data));
        } catch (ConfigurationException e) {
            // Configuration errors are wrapped as they are, while parse errors get code 5003.
            throw new RestException(e);
        } catch (DataParseException e) {
            throw new RestException(5003, e);
        }
        logInfo(1902, false);
    }

    /**
     * Set FtpService configuration
     * @throws RestException
     */
    @Api(url = "/configuration/set", httpMethod = HttpMethod.POST)
    public void setConfiguration() throws RestException {
        logInfo(1903, false);

        try {

            DataMap requestData = getRequestContentsAsDataMap();

            // All values below are read from this nested map, not from the top level of the
            // request.
            DataMap configuration = requestData.getDataMap("configuration", true);

            Ifx ftpServiceIfx = ConfigurationUtils.getIfx("FtpService");
            IfxProcess ftpServiceIfxProcess = ftpServiceIfx.getIfxProcess("FTPService-FTPD");

            // Set ifx value
            boolean isIfxChanged = false;
            // A null value means the field was not sent, so each setting is changed only when
            // present, allowing partial updates.
            if (configuration.getNumber("port") != null) {
                ftpServiceIfxProcess.setAccepterParamText("port", configuration.getNumber("port"));
                isIfxChanged = true;
            }

            // Get xconf information
            FtpServiceXconf ftpServiceXconf = ConfigurationUtils.getFtpServiceXconf();
            FtpServiceXconfContents ftpServiceXconfContents = ftpServiceXconf.getFtpServiceXconfContents();
            boolean isXconfChanged = false;

            // Set value
            if (configuration.getNumber("activeModePort") != null) {
                ftpServiceXconfContents.setActiveModePort(configuration.getNumber("activeModePort").intValue());
                isXconfChanged = true;
            }

            Boolean isAutoSpecification = configuration.getBoolean("passiveModePortAutomaticSpecification");
            Number minPort = configuration.getNumber("passiveModePortMin");
            Number maxPort = configuration.getNumber("passiveModePortMax");

            // Turning automatic assignment off requires both bounds to be positive, checked min
            // first, e.g. min 0 fails with 2001 "passiveModePortMin" even if max is also missing;
            // turning it on calls setPassiveModeRandom and ignores any bounds sent.
            if (isAutoSpecification != null) {
                if (!isAutoSpecification) {
                    if (minPort == null || minPort.intValue() <= 0) {
                        throw new RestException(2001, "passiveModePortMin");
                    }
                    if (maxPort == null || maxPort.intValue() <= 0) {
                        throw new RestException(2001, "passiveModePortMax");
                    }
                    // The bounds are stored only as part of a
                    // passiveModePortAutomaticSpecification change; bounds sent without that flag
                    // are ignored.
                    ftpServiceXconfContents.setPassiveModePortMin(minPort.intValue());
                    ftpServiceXconfContents.setPassiveModePortMax(maxPort.intValue());
                } else {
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

            // AnonymousUser-Setting
            Boolean isAllowAnonymous = configuration.getBoolean("anonymousLoginEnable");
            String anonymousHome = configuration.getString("anonymousHomeDirectory");
            Number anonymousCount = configuration.getNumber("maxAnonymousConnectionCount");

            // Enabling anonymous login requires both home directory and connection count,
            // otherwise 2102 names the missing one; disabling only clears the flag and leaves the
            // stored home and count as they were.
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
                ftpServiceXconfContents.setAnonymousLoginEnable(isAllowAnonymous);

                isXconfChanged = true;
            }

            if (configuration.getString("virtualRootDirectory") != null) {
                ftpServiceXconfContents.setVirtualRootDirectory(configuration.getString("virtualRootDirectory"));
                isXconfChanged = true;
            }

            // writing ifx and xconf value
            if (isIfxChanged) {
                ftpServiceIfx.write();
            }
            if (isXconfChanged) {
                ftpServiceXconf.write();
            }

            // Create response data & Success
            DataMap data = new DataMap();
            // Success carries an empty data map, so the caller must call getConfiguration to see
            // the stored values.
            getContext().setResponseContents(new SuccessResponse(data));
        } catch (ConfigurationException e) {
            throw new RestException(e);
        } catch (IllegalStateException e) {
            // An IllegalStateException raised while applying values becomes 2103; other data
            // errors become 2102, the code also used for missing anonymous fields.
            throw new RestException(2103, e);
        } catch (DataException e) {
            throw new RestException(2102, e);
        }
        logInfo(1904, false);
    }



}
