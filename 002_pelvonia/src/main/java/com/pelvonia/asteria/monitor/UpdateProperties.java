/*
 * Loads the monitor's connection and scheduling settings once, at construction, and serves them
 * through typed getters. Values come in two layers. The Update.properties resource next to this
 * class supplies the defaults. A bin/asapi.properties file under the boot directory, when present,
 * overrides single keys. URL getters join the base url with a per-endpoint path, and numeric
 * getters parse the text on every call, so a bad value only shows up when its getter runs.
 */
package com.pelvonia.asteria.monitor;

import com.pelvonia.asteria.iframework.PathManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class UpdateProperties {

    /**
     * Key names carry their unit (sec, days); the int getters return the raw number without
     * converting it.
     */
    private static final String URL = "url";
    private static final String AUTHORIZATION_PATH = "authorization.path";
    private static final String LICENSE_PATH = "license.path";
    private static final String UPDATE_PATH = "update.path";
    private static final String INFORMATION_PATH = "information.path";
    private static final String ADAPTER_LIST_PATH = "adapter.list.path";
    private static final String ADAPTER_GET_PATH = "adapter.get.path";
    private static final String LICENSE_CHECK_INTERVAL = "license.check.interval.sec";
    private static final String LICENSE_UPDATE_INTERVAL = "license.update.interval.sec";
    private static final String LICENSE_UPDATE_THRESHOLD_DAYS = "license.update.threshold.days";
    private static final String VERSION_UPDATE_INTERVAL = "version.update.interval.sec";
    private static final String vERSION_UPDATE_DELAY = "version.update.delay.sec";
    private static final String INFORMATION_SEND_INTERVAL = "information.send.interval.sec";
    private static final String INFORMATION_SEND_DELAY = "information.send.delay.sec";
    private static final String INFORMATION_SEND_EXECUTION_DAY = "information.send.execution.day";
    private static final String INFORMATION_SEND_RUN_WHEN_STARTING = "information.send.run.when.starting";
    private static final String NOTIFICATION_MAIL_TOKEN_CHECK_INTERVAL = "notification.mail.token.check.interval.sec";
    private static final String NOTIFICATION_MAIL_TOKEN_CHECK_DELAY = "notification.mail.token.check.delay.sec";

    private static final String STAGING_PROPERTY_FILE = "bin/asapi.properties";

    /**
     * Starts as an empty set, so a failed resource load leaves empty properties rather than null;
     * it is replaced by a layer backed by the defaults once those load.
     */
    private Properties _props = new Properties();

    /**
     * Order matters: the defaults are loaded and wrapped first, so the later load writes staging
     * values into the top layer while lookups of keys missing there fall through to the defaults.
     * If the resource cannot be read, the constructor returns early and the staging file is never
     * read.
     */
    public UpdateProperties() {
        Properties defaults = new Properties();
        Class<? extends UpdateProperties> cls = this.getClass();
        try (final InputStream is = cls.getResourceAsStream("Update.properties")) {
            defaults.load(is);
            _props = new Properties(defaults);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        File stagingPropertyFile = new File(PathManager.getBootDirPath(), STAGING_PROPERTY_FILE);
        // A missing staging file is normal; the defaults alone then apply.
        if (!stagingPropertyFile.exists()) {
            return;
        }
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(stagingPropertyFile))) {
            // Keys in this file shadow the same keys in the defaults; keys it does not list keep
            // their default value.
            _props.load(bis);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getUrl() {
        return _props.getProperty(URL);
    }

    /**
     * Each endpoint URL is the base url followed directly by its path, with no separator added:
     * url A and authorization.path /auth give A/auth. The base is re-read on each call.
     */
    public String getAuthorizationUrl() {
        return getUrl() + _props.getProperty(AUTHORIZATION_PATH);
    }

    public String getLicenseUrl() {
        return getUrl() + _props.getProperty(LICENSE_PATH);
    }

    public String getUpdateUrl() {
        return getUrl() + _props.getProperty(UPDATE_PATH);
    }

    public String getInformationUrl() {
        return getUrl() + _props.getProperty(INFORMATION_PATH);
    }

    public String geAdapterListUrl() {
        return getUrl() + _props.getProperty(ADAPTER_LIST_PATH);
    }

    public String getAdapterGetUrl() {
        return getUrl() + _props.getProperty(ADAPTER_GET_PATH);
    }

    /**
     * Parsed on every call; a key absent from both layers, or a non-integer value, makes
     * Integer.parseInt throw NumberFormatException.
     */
    public int getLicenseCheckInterval() {
        return Integer.parseInt(_props.getProperty(LICENSE_CHECK_INTERVAL));
    }

    public int getLicenseUpdateInterval() {
        return Integer.parseInt(_props.getProperty(LICENSE_UPDATE_INTERVAL));
    }

    public int getLicenseUpdateThresholdDays() {
        return Integer.parseInt(_props.getProperty(LICENSE_UPDATE_THRESHOLD_DAYS));
    }

    public int getVersionUpdateInterval() {
        return Integer.parseInt(_props.getProperty(VERSION_UPDATE_INTERVAL));
    }

    public int getVersionUpdateDelay() {
        return Integer.parseInt(_props.getProperty(vERSION_UPDATE_DELAY));
    }

    public int getInformationSendInterval() {
        return Integer.parseInt(_props.getProperty(INFORMATION_SEND_INTERVAL));
    }

    public int getInformationSendDelay() {
        return Integer.parseInt(_props.getProperty(INFORMATION_SEND_DELAY));
    }

    /**
     * The value is returned as is; nothing here checks it against the number of days in a month.
     */
    public int getInformationSendExecutionDayOfMonth() {
        return Integer.parseInt(_props.getProperty(INFORMATION_SEND_EXECUTION_DAY));
    }

    public boolean doesInformationSendRunWhenStarting() {
        // Boolean.valueOf gives true only for the text true in any letter case; a missing key or
        // any other text gives false.
        return Boolean.valueOf(_props.getProperty(INFORMATION_SEND_RUN_WHEN_STARTING));
    }

    public int getNotificationMailTokenCheckInterval() {
        return Integer.parseInt(_props.getProperty(NOTIFICATION_MAIL_TOKEN_CHECK_INTERVAL));
    }

    public int getNotificationMailTokenCheckDelay() {
        return Integer.parseInt(_props.getProperty(NOTIFICATION_MAIL_TOKEN_CHECK_DELAY));
    }
}
