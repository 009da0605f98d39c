/*
 * Ties a log entry to a LogSetting, which supplies the logger for the given sub-category at
 * construction and later formats every message the superclass builds.
 */
package com.pelvonia.asteria.flowengine2.log;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.property.macro.PropertyMacro;

public class LogInfoBySetting
  extends LogInfo
{
  private LogSetting _setting;

  public LogInfoBySetting(
    LogSetting setting, String subCat, PropertyMacro macro)
  {
    super(setting.getLogger(subCat), macro);

    _setting = setting;
  }

  public String getMessage(ExecuteContext context)
  {
    // The setting's format receives both the context and the superclass's message, wrapped in an
    // FLoggingEvent.
    return _setting.format(new FLoggingEvent(context, super.getMessage(context)));
  }
}
