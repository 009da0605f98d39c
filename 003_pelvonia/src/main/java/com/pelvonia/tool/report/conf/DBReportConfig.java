package com.pelvonia.tool.report.conf;

import com.pelvonia.asteria.definition.DefinitionException;
import com.pelvonia.asteria.definition.DefinitionFile;
import com.pelvonia.asteria.definition.Struct;
import com.pelvonia.asteria.gui.util.ClientPathManager;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Settings of the DB report tool, kept as definition structs in DBReportConfig.xconf in the user
 * profile directory: the "Config" struct holds the save file path and one array per saved report
 * (history), the "Design" struct holds TITLE, AUTHOR and COLOR of the specification.
 */
public class DBReportConfig {

    public static final String STRUCT_TYPE = "DBReport";
    public static final String CONFIG_NAME = "Config";
    public static final String DESIGN_NAME = "Design";
    public static final String CONFIG_FILENAME = "DBReportConfig.xconf";

    /** History entries are named this prefix followed by the time they were saved. */
    private static final String SAVE_DATA_PREFIX = "Report_";
    private static final String NAME_DATE_PATTERN = "yyyyMMddHHmmssSSS";
    private static final String DISPLAY_DATE_PATTERN = "yyyy/MM/dd HH:mm:ss";

    /** True when the last load found the file but could not read it. */
    private static boolean loadFailed;

    private DBReportConfig() {
    }

    private static File getConfigFile() {
        File base = ClientPathManager.getUserProfileDir();
        if (!base.exists()) base.mkdirs();
        return new File(base, CONFIG_FILENAME);
    }

    /**
     * Reads the file; a missing or unreadable file gives an empty definition.
     */
    private static synchronized DefinitionFile load() {
        DefinitionFile df = new DefinitionFile(getConfigFile());
        loadFailed = false;
        if (df.getFile().exists()) {
            try {
                df.load();
            } catch (IOException | DefinitionException ex) {
                ex.printStackTrace();
                loadFailed = true;
            }
        }
        return df;
    }

    private static Struct getStruct(String name) {
        Struct struct = load().getStruct(STRUCT_TYPE, name);
        return struct != null ? struct : new Struct(STRUCT_TYPE, name);
    }

    private static synchronized void saveStruct(Struct struct) {
        DefinitionFile df = load();
        if (loadFailed) return;
        df.removeStruct(STRUCT_TYPE, struct.getName());
        df.addStruct(struct);
        try {
            df.save();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static Struct getConfig() {
        return getStruct(CONFIG_NAME);
    }

    public static void saveConfig(Struct config) {
        saveStruct(config);
    }

    /**
     * Without a saved COLOR, the design the settings dialog shows first (blue), so a report is
     * written before the settings are saved.
     */
    public static Struct getDesignConfig() {
        Struct design = getStruct(DESIGN_NAME);
        if (design.getValue("COLOR") == null) {
            design.setValue("COLOR", "PATTERN_BLUE");
        }
        return design;
    }

    public static void saveDesignConfig(String title, String author, String color) {
        Struct design = getDesignConfig();
        design.setValue("TITLE", title);
        design.setValue("AUTHOR", author);
        design.setValue("COLOR", color);
        saveStruct(design);
    }

    /**
     * New history entry name for the current time.
     */
    public static String getSaveDataName() {
        return SAVE_DATA_PREFIX + new SimpleDateFormat(NAME_DATE_PATTERN).format(new Date());
    }

    /**
     * Save time of a history entry as "yyyy/MM/dd HH:mm:ss"; names of another form are returned
     * as they are.
     */
    public static String getDateFromName(String name) {
        if (name == null || !name.startsWith(SAVE_DATA_PREFIX)) {
            return name;
        }
        try {
            Date date = new SimpleDateFormat(NAME_DATE_PATTERN).parse(name.substring(SAVE_DATA_PREFIX.length()));
            return new SimpleDateFormat(DISPLAY_DATE_PATTERN).format(date);
        } catch (ParseException ex) {
            return name;
        }
    }
}
