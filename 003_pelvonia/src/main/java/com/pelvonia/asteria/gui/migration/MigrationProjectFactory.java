/*
 * Builds Ant projects that carry out a migration and supplies the pieces subclasses use to fill
 * them. The static getProject picks one of three project kinds from the tool's migration type,
 * always through DefaultAntProjectFactory. The protected helpers create Mkdir, Copy and Delete
 * tasks bound to a given project with type and name set; they only configure the tasks and do not
 * run them. The name lists and constants give the files and directories those tasks work on.
 */
package com.pelvonia.asteria.gui.migration;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.taskdefs.Mkdir;
import org.apache.tools.ant.types.FileSet;

/**
 * Create a Project to migrate, based on the choice of MigrationTool type
 */
public abstract class MigrationProjectFactory {
	/**
	 * Static, unlike the names below, which are per-instance constants.
	 */
	public static final String DEFAULT_TARGET = "migration";
	public final String TARGET_INIT = "init";
	public final String TARGET_LANGUAGE_SETUP = "langsetup";

	public final String CONF_DIR = "conf/";
	public final String PROFILE_DIR = "profile/";
	public final String RESOUCE_DIR = "resources/";
	public final String DOCS_DIR = "docs/";
	public final String I18N_DIR = "i18n";

	public final String PALETTE_DEFINE_FILE = "PaletteDefine.xconf";
	public final String CONNECTION_DEFINE_FILE = "ConnectionDefine.xconf";
	public final String FLOWDIFF_MENU_FILE = "FlowDiffMenu.xconf";
	public final String HINT_DEFINE_FILE = "HintDefine.xconf";
	public final String MENU_DEFINE_FILE = "MenuDefine.xconf";

	public final String FLOWBUILD_XCONF_FILE = "flowbuilder.xconf";

	private MigrationTool _tool;

	public MigrationProjectFactory(MigrationTool tool){
		_tool = tool;
	}

	public MigrationTool getTool(){
		return _tool;
	}

	/**
	 * Get the project to migration.
	 * @throws BuildException
	 */
	public static Project getProject(MigrationTool tool) throws BuildException{
		// Type 1 gives the full migration project, 2 the language project and 3 the config copy
		// project; any other value throws IllegalStateException rather than BuildException.
		if (tool.getMigrationType() == 1){
			return new DefaultAntProjectFactory(tool).createProject();
		}else if (tool.getMigrationType() == 2){
			return new DefaultAntProjectFactory(tool).createLanguageProject();
		}else if (tool.getMigrationType() == 3){
			return new DefaultAntProjectFactory(tool).createConfigCopyProject();
		}else{
			throw new IllegalStateException("Unknown migration type.");
		}
	}

	/**
	 * create a project to migration
	 * @throws BuildException
	 */
	public abstract Project createProject() throws BuildException;

	/**
	 * create a project to migrate a language
	 * @throws BuildException
	 */
	public abstract Project createLanguageProject() throws BuildException;
	
	/**
	 * create a project to migrate config files of source directory to target directory.
	 * @throws BuildException
	 */
	public abstract Project createConfigCopyProject() throws BuildException;

	public String[] getConfigFiles(){
		// The first entry holds two comma-separated patterns in one string, a form Ant accepts as
		// an includes value.
		return new String[]{"*.xsc,*.xmf", "excelbuilder.properties", "ui.properties", "xfp-convert.xsl", "aspdf.xconf"};
	}

	public String[] getUserDirectories(){
		return new String[]{"conf", "lib", "lib/flowlib", "log", "data", "work", "backup", "profile"};
	}

	public String[] getI18NDirectories(){
		return new String[]{"docs", "conf/sdk", "conf/spec", "conf/wizard", "conf/sysicons", "resources"};
	}

	public String[] getDefinitionFiles(){
		return new String[]{PALETTE_DEFINE_FILE, CONNECTION_DEFINE_FILE, FLOWDIFF_MENU_FILE, HINT_DEFINE_FILE,
				MENU_DEFINE_FILE, FLOWBUILD_XCONF_FILE};
	}

	protected Mkdir createMkdir(Project project,File mkdir) throws BuildException{
		// The task is created and bound to the project but is not executed here.
		Mkdir mk = new Mkdir();
		mk.setTaskType("Mkdir");
		mk.setTaskName("Mkdir");
		mk.setDir(mkdir);
		mk.setProject(project);

		return mk;
	}

	protected Copy createCopy(Project project,File fromdir,File todir,String includes,String excludes) throws BuildException{
		// Overwrite defaults to true, so existing files in the target are replaced even when they
		// are newer.
		return createCopy(project, fromdir, todir, includes, excludes,true);
	}

	protected Copy createCopy(Project project,File fromdir,File todir,String includes,String excludes,boolean overwrite) throws BuildException{
		// Both directories are required; a null one throws IllegalArgumentException before any
		// task is made.
		if (fromdir == null || todir == null){
			throw new IllegalArgumentException("File is null !!");
		}

		Copy copy = new Copy();
		copy.setTaskType("Copy");
		copy.setTaskName("Copy");

		copy.setTodir(todir);
		copy.setOverwrite(overwrite);

		FileSet fileset = null;

		// A single fileset rooted at fromdir is built only when includes or excludes is non-empty.
		// Includes "*.xml" with null excludes copies the matching files of fromdir, and excludes
		// alone starts from every file under fromdir. With both empty no fileset is added, leaving
		// a task with a target directory and no source.
		if (includes != null && !includes.isEmpty()){
			fileset = new FileSet();
			fileset.setDir(fromdir);
			fileset.setIncludes(includes);
		}

		if (excludes != null && !excludes.isEmpty()){
			if (fileset == null){
				fileset = new FileSet();
				fileset.setDir(fromdir);
			}
			fileset.setExcludes(excludes);
		}

		if (fileset != null){
			copy.addFileset(fileset);
		}

		copy.setProject(project);
		return copy;
	}

	protected Copy createCopyFile(Project project,File src,File dest){
		return createCopyFile(project,src,dest,true);
	}

	protected Copy createCopyFile(Project project,File src,File dest,boolean overwrite){
		Copy cp = new Copy();

		cp.setTaskType("Copy");
		cp.setTaskName("Copy");
		// Copies one file to an exact destination path, so the file can also be renamed.
		cp.setFile(src);
		cp.setTofile(dest);
		cp.setOverwrite(overwrite);
		cp.setProject(project);

		return cp;
	}

	protected Copy createCopyDir(Project project,File src,File dest){
		return createCopyDir(project, src, dest, true);
	}

	protected Copy createCopyDir(Project project,File src,File dest,boolean overwrite){
		Copy cp = new Copy();

		cp.setTaskType("Copy");
		cp.setTaskName("Copy");
		cp.setTodir(dest);
		cp.setOverwrite(overwrite);

		FileSet fileset = new FileSet();
		fileset.setDir(src);
		// The pattern matches every file at any depth, so the whole tree under src is copied into
		// dest.
		fileset.setIncludes("**/*");
		cp.addFileset(fileset);

		cp.setProject(project);

		return cp;
	}
	protected Delete createDelete(Project project,File file){
		Delete del = new Delete();
		del.setTaskType("Delete");
		del.setTaskName("Delete");
		// With setDir the directory is removed together with its contents, whereas
		// createDeleteFile removes a single file.
		del.setDir(file);
		del.setProject(project);

		return del;
	}

	protected Delete createDeleteFile(Project project,File file){
		Delete del = new Delete();
		del.setTaskType("Delete");
		del.setTaskName("Delete");
		del.setFile(file);
		del.setProject(project);

		return del;
	}
}
