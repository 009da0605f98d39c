/*
 * Builds Apache Ant projects whose targets create the user directory, copy data out of old user
 * directories, and copy configuration, layout and language files from the install directory into
 * it. Each of the three public create methods sets "migration" as the default target, adds an
 * "init" target, and chains further targets through comma-separated depends lists, so Ant runs
 * them in that order before "migration". All paths and switches come from the MigrationTool passed
 * to the constructor. File existence is checked while the targets are built, not when Ant later
 * runs the tasks.
 */
package com.pelvonia.asteria.gui.migration;

import com.pelvonia.asteria.gui.util.ClientPathManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;

/**
 * Builds the Ant projects that migrate old user data and set up the
 * language and configuration files of the user directory.
 */
public class DefaultAntProjectFactory extends MigrationProjectFactory {
    /**
     * Passes the tool to the superclass; every target builder below reads it back through
     * getTool().
     */
    public DefaultAntProjectFactory(MigrationTool tool) {
        super(tool);
    }
    
    
    /**
     * Builds the full migration project. The depends string grows in run order: with two old
     * directories keyed "a" and "b" it ends as "init,a,b,langsetup", and the default "migration"
     * target that depends on it runs last.
     */
    public Project createProject() throws BuildException {
        MigrationTool tool = getTool();
        Project project = new Project();
        project.setName("Migration");
        project.setCoreLoader(tool.getCoreClassLoader());
        project.setDefault("migration");
        project.setBaseDir(tool.getInstallDir());
        project.setDefaultInputStream(System.in);
        
        StringBuilder dependsOn = new StringBuilder();
        // init comes first, so the user directory and its subdirectories exist before anything is
        // copied into them.
        dependsOn.append(addInitTarget(project));
        
        // one target per old data directory
        if (tool.countOldDirs() > 0) {
            // Target names are the keys of the old directory entries, in index order.
            String[] targs = addOldDataMigrate(project);
            for (String tg : targs) dependsOn.append(',').append(tg);
        }
        
        // Language files are copied after all old data, under the target name "langsetup".
        dependsOn.append(',').append(addLanguageFilesMigrate(project, "langsetup", null));
        
        // the default target runs after all the others
        addInstallDataMigrate(project, dependsOn.toString());
        
        return project;
    }
    
    
    /**
     * Creates the user directory and its subdirectories.
     */
    protected String addInitTarget(Project project) {
        // The user directory is created before its subdirectories, because a target runs its tasks
        // in the order they were added.
        Target target = new Target();
        target.setName("init");
        File udir = getTool().getUserDir();
        target.addTask(createMkdir(project, udir));
        // Each name from getUserDirectories() is resolved relative to the user directory.
        for (String dir : getUserDirectories()) {
            target.addTask(createMkdir(project, new File(udir, dir)));
        }
        project.addTarget(target);
        return target.getName();
    }

    
    /**
     * Copies the data of each old directory into the user directory.
     */
    protected String[] addOldDataMigrate(Project project) {
        // Builds one target per old directory, named by its entry key. Only tasks for switches
        // turned on in the tool are added, in this order: properties, layouts, work directories,
        // backup, delete.
        ArrayList<String> targetNames = new ArrayList<String>();
        MigrationTool tool = getTool();
        File toDir = tool.getUserDir();
        File profileDir = new File(toDir, "profile");
        File confDir = new File(toDir, "conf");
        int len = tool.countOldDirs();
        for (int i=0; i<len; i++) {
            Map.Entry<String, File> ent = tool.getOldDir(i);
            Target target = new Target();
            target.setName(ent.getKey());
            File oldBaseDir = ent.getValue();
            // the old ".asteria" directory keeps its profile files at the top level
            boolean oldversion = oldBaseDir.getName().equals(".asteria");
            //Proeprties
            if (tool.isServerConnectionMigrate()) {
                File srcDir = oldversion? oldBaseDir : new File(oldBaseDir, "profile");
                // Only files matching "*.properties" are copied into the user "profile" directory.
                target.addTask(createCopy(project, srcDir, profileDir, "*.properties", null));
            }
            //LayoutData
            if (tool.isLayoutMigrate()) {
                File srcDir = oldversion? oldBaseDir : new File(oldBaseDir, "profile");
                target.addTask(createCopy(project, srcDir, profileDir, "*.layout", null));
                // Both layout files and ".xconf" files count as layout data.
                target.addTask(createCopy(project, srcDir, profileDir, "*.xconf", null));
            }
            //WorkDirectory
            File from=null;
            if (tool.isWorkDirMigrate()) {
                // Each of these subdirectories is copied only if it exists in the old directory
                // when the project is built.
                String[] copyDirs = {"work", "temp", "data"};
                for (String dir : copyDirs) {
                    from = new File(oldBaseDir, dir);
                    if (from.exists()) {
                        target.addTask(createCopyDir(project, from, new File(toDir, dir)));
                    }
                }
            }
            //Backup
            if (tool.isBackupDirMigrate()) {
                from = new File(oldBaseDir, "backup");
                if (from.exists()) {
                    // The copy keeps the name "backup" inside the user directory.
                    target.addTask(createCopyDir(project, new File(oldBaseDir, "backup"), new File(toDir, "backup")));
                }
            }
            //ClearFileData
            if (tool.isClearSourceDir()) {
                // Added last, so within this target the old directory is removed only after every
                // copy from it has run.
                target.addTask(createDelete(project, oldBaseDir));
            }
            project.addTarget(target);
            targetNames.add(target.getName());
        }
        // Names come back in old directory index order, and createProject appends them to the
        // depends list in that order.
        return targetNames.toArray(new String[targetNames.size()]);
    }
    
    
    /**
     * Copies the files of the install directory into the user directory.
     */
    protected String addInstallDataMigrate(Project project, String dependsOn) {
        // The name "migration" is also the project's default target.
        Target target = new Target();
        target.setName("migration");
        // A null or empty depends string leaves the target without dependencies.
        if (dependsOn!=null && dependsOn.length()>0) target.setDepends(dependsOn);
        MigrationTool tool = getTool();
        File installDir = tool.getInstallDir();
        File userDir = tool.getUserDir();
        File profileDir = new File(userDir, "profile");
        File confDir = new File(userDir, "conf");
        // The install configuration directory depends on the locale of the tool's location entry.
        File installConfDir = ClientPathManager.getInstallConfDir(tool.getLocationEntry().getLocale());
        File destDir = new File(userDir, "conf");
        
        // Each name from getConfigFiles() becomes the pattern of one copy task into the user
        // "conf" directory.
        for (String confFile : getConfigFiles()) {
            target.addTask(createCopy(project, installConfDir, destDir, confFile, null));
        }
        int count = tool.countOldDirs();
        boolean existsFile = false;
        // The search stops at the first old directory that exists while the user "profile"
        // directory already holds a file matching "*.layout".
        if (count > 0) {
            for(int i = 0; i < count; i++) {
                Map.Entry<String, File> ent = tool.getOldDir(i);
                File dir =  ent.getValue();
                if (dir.exists() && existsFiles(profileDir, "*.layout")) {
                    existsFile = true;
                    break;
                }
            }
        }
        // install the default layouts only when no layout is present
        if (!existsFile) {
            target.addTask(createCopy(project, installConfDir, profileDir, "*.layout", null));
        }
        // The install's "lib/flowlib" contents are copied to the tool's flowlib path under the
        // user directory, only if the source exists when the project is built.
        File instDir = new File(installDir, "lib/flowlib");
        File flowLib = new File(userDir, tool.getFlowlibDirPath());
        if (!flowLib.exists()) createMkdir(project, flowLib);
        if (instDir.exists()) target.addTask(createCopyDir(project, instDir, flowLib));
        project.addTarget(target);
        return target.getName();
    }
    
    
    /**
     * Turns a glob into a regex by replacing each "*" with ".*", so "*.layout" becomes ".*.layout"
     * and matches "main.layout". Returns false when dir is not a directory.
     */
    private boolean existsFiles(File dir, String pattern) {
        if (dir.isDirectory()) {
            final String ptn = pattern.replaceAll("\\*", "\\.\\*");
            File[] fs= dir.listFiles( new FilenameFilter() {
                public boolean accept(File d, String n) { return n.matches(ptn); }});
            return fs.length > 0;
        } else {
            return false;
        }
    }
    
    
    /**
     * Creates the project that replaces the language files of the user directory.
     */
    public Project createLanguageProject() throws BuildException {
        // Builds two targets: "init" empties the language directories, then "migration" depends on
        // it and copies the language files.
        MigrationTool tool = getTool();
        Project project = new Project();
        project.setName("LanguageSetup");
        project.setCoreLoader(tool.getCoreClassLoader());
        project.setDefault("migration");
        project.setBaseDir(tool.getInstallDir());
        project.setDefaultInputStream(System.in);
        
        StringBuilder dependsOn = new StringBuilder();
        dependsOn.append(initLanguageFiles(project));
        
        addLanguageFilesMigrate(project, "migration", dependsOn.toString());
        
        return project;

    }
    
    
    /**
     * Deletes the existing language directories and recreates them empty.
     */
    protected String initLanguageFiles(Project project) {
        // Works in two passes: first deletions, then directory creation. Both passes decide by
        // which directories exist at build time.
        Target target = new Target();
        target.setName("init");
        MigrationTool tool = getTool();
        File userDir = tool.getUserDir();
        String[] dirs = getI18NDirectories();
        for (String dir : dirs) {
            // "conf/wizard" is never deleted here, though the second pass may still create it.
            if ("conf/wizard".equals(dir)) continue;
            File instFile = new File(userDir, dir);
            // Only directories present right now get a delete task.
            if (instFile.exists()) target.addTask(createDelete(project, instFile));
        }
        // The palette definition file is deleted from both conf and profile.
        target.addTask(createDeleteFile(project, new File(userDir, "conf/PaletteDefine.xconf")));
        target.addTask(createDeleteFile(project, new File(userDir, "profile/PaletteDefine.xconf")));
        
        for (String dir : dirs) {
            File instFile = new File(userDir, dir);
            // A mkdir task is added only for directories that are missing while the project is
            // built.
            if (!instFile.exists()) target.addTask(createMkdir(project, instFile));
        }
        project.addTarget(target);
        return target.getName();
    }
    
    
    /**
     * Copies the language files of the install directory into the user directory.
     */
    protected String addLanguageFilesMigrate(Project project, String targetName, String dependsOn) {
        // Serves two projects. It runs as "langsetup" inside the full migration and as the default
        // "migration" target of the language project.
        Target target = new Target();
        target.setName(targetName);
        if (dependsOn!=null && dependsOn.length()>0) target.setDepends(dependsOn);
        MigrationTool tool = getTool();
        File installDir = tool.getInstallDir();
        File userDir = tool.getUserDir();
        Locale locale = tool.getLocationEntry().getLocale();
        String[] dirs = getI18NDirectories();
        for (String dir : dirs) {
            // The source comes from ClientPathManager for the tool's locale; directories with no
            // installed counterpart are skipped.
            File instFile = ClientPathManager.getInstallI18NFile(locale, dir);
            if (instFile.exists()) {
                File destDir = new File(userDir, dir);
                // Missing destination directories get a mkdir task placed before the copy into
                // them.
                if (!destDir.exists()) target.addTask(createMkdir(project, destDir));
                target.addTask(createCopyDir(project, instFile, destDir));
            }
        }
        // definition files go into conf
        String[] defineFiles = getDefinitionFiles();
        int count = tool.countOldDirs();
        // Each definition file is copied from the localized install "conf" path to the same
        // relative path under the user directory, with no existence check.
        for (String deffile : defineFiles) {
            File instFile = ClientPathManager.getInstallI18NFile(locale, "conf/"+deffile);
            target.addTask(createCopyFile(project, instFile, new File(userDir, "conf/"+deffile)));
        }
        project.addTarget(target);
        return target.getName();
    }
    
    /**
     * Creates the project that recreates the configuration files of the user directory.
     */
    public Project createConfigCopyProject() throws BuildException {
        // Has the same shape as the language project: "init" empties conf, resources and docs,
        // then "migration" fills them again.
        MigrationTool tool = getTool();
        Project project = new Project();
        project.setName("ConfigSetup");
        project.setCoreLoader(tool.getCoreClassLoader());
        project.setDefault("migration");
        project.setBaseDir(tool.getInstallDir());
        project.setDefaultInputStream(System.in);
        
        StringBuilder dependsOn = new StringBuilder();
        dependsOn.append(initConfigDirs(project));
        
        addConfigCopyTarget(project, dependsOn.toString());
        
        return project;

    }
    
    
    /**
     * Returns "init" so the caller can use it as the depends of the copy target.
     */
    protected String initConfigDirs(Project project) {
        Target target = new Target();
        target.setName("init");
        project.addTarget(target);
        MigrationTool tool = getTool();
        File userDir = tool.getUserDir();
        // empty the directories by deleting and recreating them
        for (String dir : new String[]{"conf/", "resources/", "docs/"}) {
            File initDir = new File(userDir, dir);
            target.addTask(createDelete(project, initDir));
            target.addTask(createMkdir(project, initDir));
        }
        return target.getName();
    }
    
    
    /**
     * Copies into the user directory in this order: config files, then the localized definition
     * files, then each localized language directory that exists in the install.
     */
    protected void addConfigCopyTarget(Project project, String dependsOn) {
        MigrationTool tool = getTool();
        File installDir = tool.getInstallDir();
        File userDir = tool.getUserDir();
        File confDir = new File(userDir, "conf");
        File installConfDir = ClientPathManager.getInstallConfDir(tool.getLocationEntry().getLocale());
        Target target = new Target();
        target.setName("migration");
        if (dependsOn!=null && dependsOn.length()>0) target.setDepends(dependsOn);
        project.addTarget(target);
        // Each config file name is the copy pattern taken from the locale's install conf
        // directory.
        for (String confFile : getConfigFiles()) {
                target.addTask(createCopy(project, installConfDir, confDir, confFile, null));
        }
        // definition files go into conf
        Locale locale = tool.getLocationEntry().getLocale();
        String[] defineFiles = getDefinitionFiles();
        for (String deffile : defineFiles) {
            String resPath = "conf/" + deffile;
            File instFile = ClientPathManager.getInstallI18NFile(locale, resPath);
            target.addTask(createCopyFile(project, instFile, new File(userDir, resPath)));
        }
        
        String[] dirs = getI18NDirectories();
        // Uses the same per-directory copy as addLanguageFilesMigrate.
        for (String dir : dirs) {
            File instFile = ClientPathManager.getInstallI18NFile(locale, dir);
            if (instFile.exists()) {
                File destDir = new File(userDir, dir);
                if (!destDir.exists()) target.addTask(createMkdir(project, destDir));
                target.addTask(createCopyDir(project, instFile, destDir));
            }
        }
    }
}
