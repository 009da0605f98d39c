/*
 * A progress pane whose startMigration turns off every old-data switch of the tool, including
 * deletion of the source, and clears its list of old directories. Its title and information texts
 * come from the "Migration.CONFIG" resources.
 */
package com.pelvonia.asteria.gui.migration;

import com.pelvonia.asteria.gui.resource.Resource;

/**
 * Progress pane that only sets up the configuration files.
 */
public class MigrationConfigSetupPane extends MigrationProgressPane {
    public MigrationConfigSetupPane(MigrationTool tool) {
        super(tool);
    }
    
    
    public void startMigration() {
        // migrate no old data
        _tool.setServerConnectionMigrate(false);
        _tool.setLayoutMigrate(false);
        _tool.setWorkDirMigrate(false);
        _tool.setBackupDirMigrate(false);
        _tool.setClearSourceDir(false);
        _tool.clearOldDirs();
    }

    
    protected String getTitleString() {
        return Resource.getString("Migration.CONFIG");
    }
    
    
    protected String getInformationString() {
        return Resource.getString("Migration.CONFIG.SETUP");
    }
    
    
}
