/*
 * A progress pane whose startMigration turns on copying of server connection properties, layouts,
 * and work and backup directories, keeps the source directories, and clears the tool's old
 * directory list. Its texts come from the language resources.
 */
package com.pelvonia.asteria.gui.migration;

import com.pelvonia.asteria.gui.resource.Resource;

/**
 * Progress pane that sets up the language files.
 */
public class MigrationLanguageSetupPane extends MigrationProgressPane {
    public MigrationLanguageSetupPane(MigrationTool tool) {
        super(tool);
    }
    
    
    public void startMigration() {
        _tool.setServerConnectionMigrate(true);
        _tool.setLayoutMigrate(true);
        _tool.setWorkDirMigrate(true);
        _tool.setBackupDirMigrate(true);
        _tool.setClearSourceDir(false);
        _tool.clearOldDirs();
    }

    
    protected String getTitleString() {
        return Resource.getString("Migration.LANGUAGECHANGE");
    }
    
    
    protected String getInformationString() {
        return Resource.getString("Migration.LANGUAGESETUP");
    }
    
    
}
