/*
 * Turns one LogSettingEntry into live logging state in the repository returned by LogManager. The
 * entry's category logger loses all its appenders and gets one new appender built from the entry,
 * and then level settings are applied to that logger or to named child loggers. The appender is
 * created by reflection from a class name. It is given a PatternLayout and then its parameters
 * through a PropertySetter, with a relative File path resolved against the data directory.
 */
package com.pelvonia.asteria.logsetting;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.log.PatternLayout;
import com.pelvonia.log.Appender;
import com.pelvonia.log.LogManager;
import com.pelvonia.log.Logger;
import com.pelvonia.log.config.PropertySetter;
import com.pelvonia.log.helpers.OptionConverter;
import com.pelvonia.log.spi.LoggerRepository;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public class LogSettingConfigurator {
    private static final String APPENDER_FILE = "File";

    public LogSettingConfigurator() {
        super();
    }
    
    public void configure(LogSettingEntry entry) {
        doConfigure(entry, LogManager.getLoggerRepository());
    }
    
    private void doConfigure(LogSettingEntry entry, LoggerRepository hierarchy) {
        String name = entry.getCategoryName();
        
        Logger cat = hierarchy.getLogger(name);
        // Removing and adding under one lock on the logger keeps other code that synchronizes on
        // the same logger from seeing it between the two steps.
        synchronized (cat) {
            cat.removeAllAppenders();
            Appender appender = getAppender(entry, hierarchy);
            // If building the appender failed, the logger is left with no appender at all.
            if(appender != null) {
                cat.addAppender(appender);
            }
        }
        
        Map<String,Object> map = entry.getLevels();
        if(map != null) {
            Iterator<Map.Entry<String,Object>> it = map.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<String,Object> ma = it.next();
                String key = ma.getKey();
                String value = (String)ma.getValue();

                Logger sub = null;
                // A null or empty key sets the level of the category logger itself; otherwise, for
                // entry name "x" and key "db", the level goes to logger "user.log.x.db".
                if(key == null || key.length() == 0) {
                    sub = cat;
                }
                else {
                    sub = hierarchy.getLogger(name + "." + key);
                }
                
                sub.setLevel(OptionConverter.toLevel(value, null));
            }
        }
    }
    
    private Appender getAppender(LogSettingEntry entry, LoggerRepository hierarchy) {
        String classname = entry.getAppender();
        String name = entry.getAppenderName();

        try {
            Appender appender = (Appender)Class.forName(classname).getDeclaredConstructor().newInstance();
            appender.setName(name);

            PatternLayout layout = new PatternLayout(entry.getLayout1());
            appender.setLayout(layout);
            
            Map<String,Object> map = entry.getAppenderParams();
            if(map != null) {
                PropertySetter propSetter = new PropertySetter(appender);
                Iterator<Map.Entry<String,Object>> it = map.entrySet().iterator();
                while(it.hasNext()) {
                    Map.Entry<String,Object> ma = it.next();
                    String key = ma.getKey();
                    String value = (String)ma.getValue();
                    
                    // A relative File parameter such as "app.log" becomes an absolute path under
                    // PathManager's data directory; absolute paths pass through unchanged.
                    if(key.equals(APPENDER_FILE) && !(new File(value)).isAbsolute()) {
                        value = new File(PathManager.getDataDirPath(), value).getAbsolutePath();
                    }
                    propSetter.setProperty(key, value);
                }
                // Runs only when parameters exist, and only after all of them are set on the
                // appender.
                propSetter.activate();
            }
            return appender;
        }
        catch(Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
