package com.pelvonia.asteria.logsetting;

import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.definition.DefinitionFile;
import com.pelvonia.asteria.definition.DefinitionListener;
import com.pelvonia.asteria.definition.Struct;

/**
 * log setting configurator
 *
 */
public class DefinitionListenerForLog implements DefinitionListener {
    /**
     * configure log settings of all definition files
     * @param cm
     */
    public static void configure(ConnectionManager cm) {
        // Covers every definition file that the manager currently holds.
        for (int i = 0; i < cm.getDefinitionFileCount(); ++i) {
            configure(cm.getDefinitionFile(i));
        }
    }

    public static void configure(DefinitionFile df) {
        // Applies only LogSetting entries and skips other struct types.
        LogSettingConfigurator lsc = new LogSettingConfigurator();

        for (int i = 0; i < df.size(); ++i) {
            Struct s = df.getStruct(i);

            if (s instanceof LogSettingEntry) {
                lsc.configure((LogSettingEntry) s);
            }
        }
    }

    /**
     * on add struct
     * @param struct
     */
    public void onAddStruct(Struct struct) {
        // none
    }

    /**
     * on remove struct
     * @param struct
     */
    public void onRemoveStruct(Struct struct) {
        // none
    }

    /**
     * on load definition file
     * @param df
     */
    public void onLoad(DefinitionFile df) {
        // Settings take effect on load and on save. Adding or removing a struct has no effect
        // until the next save.
        configure(df);
    }

    /**
     * on save definition file
     * @param df
     */
    public void onSave(DefinitionFile df) {
        configure(df);
    }
}
