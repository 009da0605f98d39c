/*
 * Connection entry of type "LogSetting" that stores, under fixed property names, one appender
 * class name, an appender parameter map, a level map and two layout strings. Its name yields both
 * the logger category ("user.log." + name) and the appender name ("user.appender." + name) that
 * LogSettingConfigurator uses, so getAppenderInstance finds the appender installed for this entry.
 */
package com.pelvonia.asteria.logsetting;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.log.Appender;
import com.pelvonia.log.LogManager;
import com.pelvonia.log.Logger;

import java.util.Map;

public class LogSettingEntry extends ConnectionEntry {
  public static final String TYPE = "LogSetting";

  public static final String PROP_APPENDER= "appender";
  public static final String PROP_APPENDER_PARAM = "appenderParam";
  public static final String PROP_LEVEL         = "level";
  public static final String PROP_LAYOUT1       = "layout1";
  public static final String PROP_LAYOUT2       = "layout2";

  public static final String CATEGORY_PREFIX = "user.log.";
  public static final String APPENDER_PREFIX = "user.appender.";
  
  /**
   * Transient, so the attached LogSetting is not serialized with the entry and is null after
   * deserialization.
   */
  private transient LogSetting _log = null;
  
  static final long serialVersionUID = -2990813655121977194L;

  public LogSettingEntry()
  {
    super();
  }

  public LogSettingEntry(String name)
  {
    super(TYPE, name);
  }

  public String getCategoryName()
  {
    return CATEGORY_PREFIX + getName();
  }

  public String getAppenderName()
  {
    return APPENDER_PREFIX + getName();
  }

  public Appender getAppenderInstance()
  {
    // Looks up by both derived names; for an entry named "web" it asks logger "user.log.web" for
    // the appender named "user.appender.web".
    Logger log = LogManager.getLoggerRepository().getLogger(getCategoryName());
    return log.getAppender(getAppenderName());
  }
  
  public String getAppender()
  {
    return getValue(PROP_APPENDER);
  }
  
  public Map<String,Object> getAppenderParams()
  {
    return getParam(PROP_APPENDER_PARAM);
  }

  public Map<String,Object> getLevels()
  {
    return getParam(PROP_LEVEL);
  }

  public String getLayout1()
  {
    return getValue(PROP_LAYOUT1);
  }

  public String getLayout2()
  {
    return getValue(PROP_LAYOUT2);
  }

  protected boolean isSupportProperty(String name, int type)
  {
      // Properties the superclass accepts are accepted first; only when it refuses are the five
      // names below checked.
      if(super.isSupportProperty(name, type)) return true;
          
      // type 3: parameter maps, type 1: single values
      if(type == 3) {
          return PROP_APPENDER_PARAM.equals(name) || PROP_LEVEL.equals(name);
      }
      else if(type == 1) {
          return PROP_APPENDER.equals(name) || PROP_LAYOUT1.equals(name) || PROP_LAYOUT2.equals(name); 
      }
      return false;
  }
  
  public void setLogSetting(LogSetting log) {
      _log = log;
  }
  
  public LogSetting getLogSetting() {
      return _log;
  }
}
