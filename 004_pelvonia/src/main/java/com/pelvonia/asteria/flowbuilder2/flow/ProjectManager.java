/*
 * Abstract manager for projects, built on BinderManager. It tracks the open projects through the
 * inherited binder methods and holds process-wide compile/save preferences that are read from and
 * written back to a user profile. Loading, deleting, compiling, saving and searching are left to
 * subclasses. saveProject and compileAndSave share the same pre-steps: refuse a project whose
 * parse hit an unknown-item error, stamp the last-modified time only when the project's context
 * reports a change, then call the abstract hook. Project names must pass both the base binder
 * checks and the project-name rule.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.binder.BinderContext;
import com.pelvonia.asteria.flowbuilder2.binder.BinderManager;
import com.pelvonia.asteria.flowbuilder2.compile.CompileResultHandler;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowengine2.provider.ProjectListProvider;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

public abstract class ProjectManager extends BinderManager
{
    /**
     * These flags are static, so every manager instance shares them; setupProfile overwrites them
     * and collectProfile writes them back under the matching "Project." keys.
     */
    private static boolean _bCompileOnSave = true;
    private static boolean _bSaveOnExecute = true;
    private static boolean _bSaveOnTrigger = true;

    private static boolean _bSaveAllOnExecute = false;

    public static boolean isCompileOnSave()
    {
        return _bCompileOnSave;
    }
    public static boolean isSaveOnExecute()
    {
        return _bSaveOnExecute;
    }

    public static boolean isSaveOnTrigger() {
        return _bSaveOnTrigger;
    }

    public static boolean isSaveAllOnExecute()  { return _bSaveAllOnExecute; }

    public static void collectProfile(UserProfile profile)
    {
        profile.set("Project.compileOnSave" ,_bCompileOnSave);
        profile.set("Project.saveOnExecute" ,_bSaveOnExecute);
        profile.set("Project.saveOnTrigger" ,_bSaveOnTrigger);

        profile.set("Project.saveAllOnExecute",  _bSaveAllOnExecute);
    }
    /**
     * Each flag's current value is the default, so a key missing from the profile leaves that flag
     * as it was instead of resetting it.
     */
    public static void setupProfile(UserProfile profile)
    {
        _bCompileOnSave = profile.getBoolean("Project.compileOnSave", _bCompileOnSave);
        _bSaveOnExecute = profile.getBoolean("Project.saveOnExecute", _bSaveOnExecute);
        _bSaveOnTrigger = profile.getBoolean("Project.saveOnTrigger", _bSaveOnTrigger);

        _bSaveAllOnExecute = profile.getBoolean("Project.saveAllOnExecute", _bSaveAllOnExecute);
    }
    
    public ProjectManager(RootContext root)
    {
        super(root, "Project");
    }

    /**
     * Called by the base manager to build a per-binder context; the cast means every binder handed
     * to this manager must be a Project.
     */
    protected BinderContext createContext(Binder binder)
    {
        return new ProjectContext(getRootContext(), (Project)binder);
    }

    public Iterator getActiveProjects()
    {
        return getBinders();
    }
    public Project getActiveProject(String name)
    {
        return (Project)super.getBinder(name);
    }
    public void addProject(Project project)
    {
        add(project);
    }
    public void removeProject(Project project)
    {
        remove(project);
    }

    public abstract boolean isCompileSupport();
    
    public abstract String getProjectFilePath(String projectName);
    public abstract Project loadProject(String projectName) 
        throws IOException, ParseException;
    public abstract void deleteProject(String projectName)
        throws IOException;
    public abstract void compileProject(Project project, 
        CompileResultHandler h) throws IOException;
    public abstract ProjectListProvider getProjectListProvider();

    protected abstract void doSaveProject(Project project) throws IOException;
    protected abstract void doCompileAndSave(Project project, 
        CompileResultHandler h) throws IOException;

    /**
     * Blocks writing a project whose parse recorded an unknown-item error, so content the parser
     * did not understand is not silently lost; the message is resource 2091 formatted with the
     * project name.
     */
    private void checkUnknownItem(Project project) throws IOException
    {
        if (project.hasParsedUnknownItemError())
        {
            throw new IOException(BuilderInfo.getInstance().getFormatString(
                2091, project.getName()));
        }
    }
    
    public void saveProject(Project project) throws IOException
    {
        checkUnknownItem(project);
        
        // The timestamp changes only when the context reports a modification, so saving an
        // unchanged project keeps its earlier last-modified time.
        if (project.getContext().isModified())
        {
            project.setLastModified(System.currentTimeMillis());
        }
        doSaveProject(project);
    }
    
    public void compileAndSave(Project project, CompileResultHandler h) throws IOException
    {
        checkUnknownItem(project);

        if (project.getContext().isModified())
        {
            project.setLastModified(System.currentTimeMillis());
        }
        doCompileAndSave(project, h);
    }
    public abstract List searchProperty(String target, SearchOptionEx opt) throws IOException;
    public abstract List searchSubFlow(String project, String flow, SearchOptionEx opttion) throws IOException;
    public abstract List searchExternalVariables(ExternalVariables ev, Variable rMaker, SearchOptionEx option) throws IOException;
    public abstract List searchSubFunction(String project, String function, SearchOptionEx option) throws IOException;
    /**
     * The default returns null, not an empty list, so callers must handle null unless a subclass
     * overrides this.
     */
    public List searchAspectOrientated(String[] formatid, SearchOptionEx opt, Map<String, String> includes) throws IOException {
        return null;
    }

    /**
     * Base name checks run first; a name that then fails Project.isValidProjectName is vetoed with
     * resource 2000 built from the project label and the name.
     */
    protected void checkBinderName(String uniqueName)
        throws PropertyChangeVetoException
    {
        super.checkBinderName(uniqueName);

        if (!Project.isValidProjectName(uniqueName))
        {
            String msg = BuilderInfo.getInstance().getFormatString(2000, 
                UI.LABEL_PROJECT, uniqueName);
            throw new PropertyChangeVetoException(msg);
        }
    }
    /**
     * The cast requires a Project, and a new ProjectSerializer is created for each call.
     */
    public Document serialize(Binder b)
    {
        ProjectSerializer ser = new ProjectSerializer();
        return ser.serialize((Project)b);
    }
}
