/*
 * Applies one LogSettingEntry to log4j. It takes the logger named by the entry's category from the
 * default hierarchy, replaces all of that logger's appenders with a single appender built from the
 * entry, and then sets levels on that logger or its child loggers. The appender is created by
 * reflection from a class name, given a PatternLayout from the entry's first layout string, and
 * configured from the entry's parameter map. A failure while building the appender leaves the
 * logger with no appenders but does not stop level setup.
 */
package com.pelvonia.asteria.logsetting;

import com.pelvonia.asteria.log.PatternLayout;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.log4j.config.PropertySetter;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.LoggerRepository;

/**
 * class of LogSettingConfigurator
 *
 */
public class LogSettingConfigurator {

    /**
     * configure category, appender from LogSettingEntry
     * @param entry
     */
    public void configure(LogSettingEntry entry) {
        doConfigure(entry, Category.getDefaultHierarchy());
    }

    /**
     * configure implementation
     * @param entry
     * @param hierarchy
     */
    private void doConfigure(LogSettingEntry entry, LoggerRepository hierarchy) {
        String name = entry.getCategoryName();
        Logger cat = hierarchy.getLogger(name);
        // Removing and adding happen under the logger's lock, so code that synchronises on the
        // same logger does not see it half-configured.
        synchronized (cat) {
            cat.removeAllAppenders();

            Appender appender = getAppender(entry, hierarchy);
            // getAppender returns null on any failure; in that case the logger keeps no appenders
            // at all.
            if (appender != null) {
                cat.addAppender(appender);
            }
        }

        Map map = entry.getLevels();
        if (map != null) {
            Iterator i = map.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry ma = (Map.Entry) i.next();
                final String key = (String) ma.getKey();
                String value = (String) ma.getValue();

                Logger sub = null;
                // A null or empty key sets the level of the category itself; any other key names a
                // child, e.g. key "db" under entry "foo" gives logger "user.log.foo.db".
                if (key == null || key.length() == 0) {
                    sub = cat;
                } else {
                    sub = hierarchy.getLogger(name + "." + key);
                }

                // With a null default, an unrecognised value yields null, which clears the level
                // so the logger inherits it from its parent.
                sub.setLevel(OptionConverter.toLevel(value, null));
            }
        }
    }

    /**
     * get appender
     * @param entry
     * @return configured appender, or null on failure
     */
    private Appender getAppender(
        LogSettingEntry entry,
        LoggerRepository hierarchy) {
        String classname = entry.getAppender();
        String name = entry.getAppenderName();

        try {
            // The class needs a public no-argument constructor; any reflection or cast failure
            // lands in the catch below.
            Appender appender =
                (Appender) Class.forName(classname).newInstance();
            appender.setName(name);

            PatternLayout layout = new PatternLayout(entry.getLayout1());
            appender.setLayout(layout);

            Map map = entry.getAppenderParams();
            if (map != null) {
                // PropertySetter maps each key to a setter on the appender, and activate then
                // applies the options. When the map is null, activate is never called.
                PropertySetter propSetter = new PropertySetter(appender);
                Iterator i = map.entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry ma = (Map.Entry) i.next();
                    String key = (String) ma.getKey();
                    String value = (String) ma.getValue();

                    propSetter.setProperty(key, value);
                }

                propSetter.activate();
            }

            return appender;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }
}
