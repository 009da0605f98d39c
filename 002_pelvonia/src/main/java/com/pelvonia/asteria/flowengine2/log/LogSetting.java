/*
 * Flow-engine log setting built from a connection entry. It keeps a pattern layout made from the
 * entry's layout text, an optional override level, and the level a category had before the
 * override. getLogger resolves the entry's category plus an optional sub-category, records that
 * logger's current level as the default, and applies the override. getLoggerWithDefaultLevel does
 * the same without the override.
 */
package com.pelvonia.asteria.flowengine2.log;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.log.ALogger;
import com.pelvonia.asteria.logsetting.LogSettingEntry;
import com.pelvonia.log.Level;

public class LogSetting extends com.pelvonia.asteria.logsetting.LogSetting {

    /**
     * An FPatternLayout, so the entry's layout text may use the flow conversion letters.
     */
    private FPatternLayout _layout;
    private Level _level;
    private Level _defaultLevel;

    public LogSetting(ConnectionEntry entry) {
        super(entry);
        LogSettingEntry ls = (LogSettingEntry) entry;
        _layout = new FPatternLayout(ls.getLayout2());
    }

    public String format(FLoggingEvent event) {
        return _layout.format(event);
    }

    public void setLevel(Level level) {
        _level = level;
    }

    public Level getLevel() {
        return _level;
    }

    public Level getDefaultLevel() {
        return _defaultLevel;
    }

    private void setDefaultLevel(Level level) {
        _defaultLevel = level;
    }

    com.pelvonia.log.Logger getLogger(String subCat) {
        LogSettingEntry ls = (LogSettingEntry) getEntry();
        String cat = ls.getCategoryName();
        if (subCat != null && subCat.length() > 0) {
            cat += "." + subCat;
        }
        com.pelvonia.log.Logger logger =  ALogger.getLogger(cat);
        // Records the level before any change so a caller can restore it. Each call replaces the
        // record, so it reflects the last category fetched.
        setDefaultLevel(logger.getLevel());
        // A null override leaves the category's configured level untouched.
        if (_level != null) {
            logger.setLevel(_level);
        }
        return logger;
    }

    com.pelvonia.log.Logger getLoggerWithDefaultLevel(String subCat) {
        LogSettingEntry ls = (LogSettingEntry) getEntry();
        String cat = ls.getCategoryName();
        if (subCat != null && subCat.length() > 0) {
            cat += "." + subCat;
        }
        com.pelvonia.log.Logger logger =  ALogger.getLogger(cat);
        setDefaultLevel(logger.getLevel());
        return logger;
    }
}
