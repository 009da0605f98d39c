/*
 * Configuration entry of type LogSetting that carries the settings LogSettingConfigurator reads:
 * an appender class name, appender parameters, per-logger levels and two layout strings. Its name
 * is turned into a log4j category name and an appender name by fixed prefixes, so
 * getAppenderInstance finds the appender the configurator attached. isSupportProperty adds these
 * keys to the properties the base entry accepts. A transient LogSetting reference can be attached
 * to the entry and read back.
 */
package com.pelvonia.asteria.logsetting;

import com.pelvonia.asteria.connection.ConnectionEntry;

import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;

/**
 * class of LogSettingEntry
 *
 */
public class LogSettingEntry extends ConnectionEntry {
    public static final String TYPE = "LogSetting";

    public static final String PROP_APPENDER = "appender";
    public static final String PROP_APPENDER_PARAM = "appenderParam";
    public static final String PROP_LEVEL = "level";
    public static final String PROP_LAYOUT1 = "layout1";
    public static final String PROP_LAYOUT2 = "layout2";

    /**
     * The prefixes keep user categories and appenders in their own namespace: an entry named "web"
     * maps to category "user.log.web" and appender "user.appender.web".
     */
    public static final String CATEGORY_PREFIX = "user.log.";
    public static final String APPENDER_PREFIX = "user.appender.";

    /** connection */
    private transient LogSetting _log = null;

    static final long serialVersionUID = -2990813655121977194L;

    /**
     * Constructor
     */
    public LogSettingEntry() {
        // nothing todo
    }

    /**
     * Constructor
     * @param name name
     */
    public LogSettingEntry(String name) {
        super(TYPE, name);
    }

    public String getCategoryName() {
        return CATEGORY_PREFIX + getName();
    }

    public String getAppenderName() {
        return APPENDER_PREFIX + getName();
    }

    public Appender getAppenderInstance() {
        // Uses the same derived names as the configurator, so this returns null until the entry
        // has been configured, or if its appender failed to build.
        Logger log = Logger.getDefaultHierarchy().getLogger(getCategoryName());
        return log.getAppender(getAppenderName());
    }

    public String getAppender() {
        return getValue(PROP_APPENDER);
    }

    /**
     * Map of property name to value, applied to the appender through log4j's PropertySetter.
     */
    public Map getAppenderParams() {
        return getParam(PROP_APPENDER_PARAM);
    }

    /**
     * Map from child logger suffix to level string; an empty key targets the category itself.
     */
    public Map getLevels() {
        return getParam(PROP_LEVEL);
    }

    public String getLayout1() {
        return getValue(PROP_LAYOUT1);
    }

    public String getLayout2() {
        return getValue(PROP_LAYOUT2);
    }

    protected boolean isSupportProperty(String name, int type) {
        // Base properties are accepted first; the checks below only add this entry's own keys.
        if (super.isSupportProperty(name, type)) {
            return true;
        }

        // type 3: parameter map, type 1: single value
        if (type == 3) {
            return PROP_APPENDER_PARAM.equals(name) || PROP_LEVEL.equals(name);
        } else if (type == 1) {
            return PROP_APPENDER.equals(name)
                || PROP_LAYOUT1.equals(name)
                || PROP_LAYOUT2.equals(name);
        } else {
            // Any other property type is rejected for these names.
            return false;
        }
    }

    /**
     * change backend connection class
     */
    public void setLogSetting(LogSetting log) {
        // The field is transient, so the attached LogSetting is not kept when the entry is
        // serialized and must be set again afterwards.
        _log = log;
    }

    /**
     * return backend connection class object
     */
    public LogSetting getLogSetting() {
        return _log;
    }

}
