/*
 * Holds one log statement's configuration: a target logger, a priority (INFO by default), an
 * enabled flag, and a PropertyMacro that renders the message from the execution context. writeLog
 * formats and writes the message when enabled. getExecutableInstance lets subclasses hand out
 * per-run copies; this class returns itself.
 */
package com.pelvonia.asteria.flowengine2.log;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.property.macro.PropertyMacro;
import com.pelvonia.asteria.log.ALogger;
import com.pelvonia.log.Level;
import com.pelvonia.log.Priority;

public class LogInfo implements Cloneable {

    private PropertyMacro _macro;
    protected com.pelvonia.log.Logger _log;
    private Priority _priority = Level.INFO;
    private boolean _bEnabled = true;

    /**
     * A non-empty sub-category is appended with a dot: cat "a.b" with subCat "x" uses logger
     * "a.b.x". A null or empty subCat keeps cat as it is.
     */
    public LogInfo(String cat, String subCat, PropertyMacro macro) {
        if (subCat != null && subCat.length() > 0) {
            cat += "." + subCat;
        }
        _log = ALogger.getLogger(cat);
        _macro = macro;
    }

    protected LogInfo(com.pelvonia.log.Logger log, PropertyMacro macro) {
        _log = log;
        _macro = macro;
    }

    protected LogInfo(PropertyMacro macro) {
        this(null, macro);
    }

    public Priority getPriority() {
        return _priority;
    }

    /**
     * Unrecognised level names fall back to INFO.
     */
    public void setPriority(String s) {
        _priority = Level.toLevel(s, Level.INFO);
    }

    public boolean isEnabled() {
        return _bEnabled;
    }

    public void setEnabled(boolean b) {
        _bEnabled = b;
    }

    public String getMessage(ExecuteContext context) {
        return _macro.format(context);
    }

    /**
     * When the entry is disabled, or the logger is null (possible through the protected
     * constructors), nothing is written and the macro is never evaluated.
     */
    public void writeLog(ExecuteContext context) {
        if (!_bEnabled) {
            return;
        }
        if (_log != null) {
            _log.log(_priority, getMessage(context));
        }
    }

    public LogInfo getExecutableInstance() {
        return this;
    }
}
