/*
 * Applies log settings held in definition files: each struct that is a LogSettingEntry is handed
 * to a fresh LogSettingConfigurator, either for every file of a ConnectionManager or for one file
 * when the listener is told of a load or a save. Add, remove and pre-load notifications do
 * nothing.
 */
package com.pelvonia.asteria.logsetting;

import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.definition.DefinitionFile;
import com.pelvonia.asteria.definition.DefinitionListener;
import com.pelvonia.asteria.definition.Struct;

public class DefinitionListenerForLog implements DefinitionListener {

    public DefinitionListenerForLog() {
    }

    public static void configure(ConnectionManager cm) {
        for(int i = 0; i < cm.getDefinitionFileCount(); i++) {
            configure(cm.getDefinitionFile(i));
        }
    }
    
    public static void configure(DefinitionFile df) {
        LogSettingConfigurator lsc = new LogSettingConfigurator();
        
        // Structs of other types are skipped, and entries are configured in file order, so a later
        // entry with the same category replaces the appender set by an earlier one.
        for(int i = 0; i < df.size(); i++) {
            Struct s = df.getStruct(i);
            if(s instanceof LogSettingEntry) {
                lsc.configure((LogSettingEntry)s);
            }
        }
    }

    @Override
    public void onAddStruct(Struct struct) {
    }

    @Override
    public void onRemoveStruct(Struct struct) {
    }

    @Override
    public void onLoad(DefinitionFile df) {
        configure(df);
    }

    @Override
    public void onPreLoad(DefinitionFile df) {
    }

    @Override
    public void onSave(DefinitionFile df) {
        configure(df);
    }
}
