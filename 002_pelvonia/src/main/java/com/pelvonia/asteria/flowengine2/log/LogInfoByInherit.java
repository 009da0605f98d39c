/*
 * A LogInfo that picks its logger at write time from the execution context rather than at
 * construction. When the context has a log setting, that setting's logger is used and the message
 * is run through the setting's layout. Otherwise the category of the context's wrapped logger is
 * used. Each write may change the logger's level and then restores the level remembered by setup.
 * getExecutableInstance returns a clone with this per-write state cleared.
 */
package com.pelvonia.asteria.flowengine2.log;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.property.macro.PropertyMacro;
import com.pelvonia.asteria.log.ALogger;
import com.pelvonia.log.Level;

public class LogInfoByInherit extends LogInfo {

    private String _subCat;
    private LogSetting _setting;

    public LogInfoByInherit(String subCat, PropertyMacro macro) {
        super(macro);
        // An empty sub-category is stored as null, so setup appends nothing.
        if (subCat != null && subCat.length() == 0) {
            subCat = null;
        }
        _subCat = subCat;
    }

    /**
     * Returns the level to restore after writing. With a setting, getLogger may apply the
     * setting's override and reports the earlier level as the default. Without a setting, the
     * category logger's current level is kept; wrapped logger "a.b" with subCat "x" resolves
     * "a.b.x".
     */
    private Level setup(ExecuteContext context) {
        Level level = null;
        _setting = context.getLogSetting(true);
        if (_setting != null) {
            _log = _setting.getLogger(_subCat);
            level = _setting.getDefaultLevel();
        } else {
            String cat = context.getWrappedLogger().getName();
            if (_subCat != null) {
                cat += "." + _subCat;
            }
            _log = ALogger.getLogger(cat);
            level = _log.getLevel();
        }
        return level;
    }

    public String getMessage(ExecuteContext context) {
        String msg = super.getMessage(context);
        if (_setting != null) {
            // Passes the macro output through the setting's FPatternLayout, so flow letters such
            // as %f or %u can surround the message.
            msg = _setting.format(new FLoggingEvent(context, msg));
        }
        return msg;
    }

    public void writeLog(ExecuteContext context) {
        if (!isEnabled()) {
            return;
        }
        Level level = null;
        try {
            level = setup(context);
            super.writeLog(context);
        } finally {
            if (_log != null) {
                // The finally block restores the level saved by setup whenever it differs, even if
                // writing throws. A null saved level clears any level set on the logger.
                if (level == null ? _log.getLevel() != null : !level.equals(_log.getLevel())) {
                    _log.setLevel(level);
                }
            }
        }
    }

    /**
     * Shallow clone with the logger and setting reset to null, so per-write state from one run is
     * not shared with the template or other copies.
     */
    public LogInfo getExecutableInstance() {
        try {
            LogInfoByInherit ret = (LogInfoByInherit) clone();
            ret._log =  null;
            ret._setting = null;
            return ret;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException();
        }
    }
}
