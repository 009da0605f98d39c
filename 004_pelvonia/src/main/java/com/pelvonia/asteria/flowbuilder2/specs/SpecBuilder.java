/*
 * Builds a browsable HTML specification under an output directory by merging Velocity templates
 * into pages, writing flow and function diagrams as JPEG files, and copying icons, images and CSS
 * beside them. `execute(IndexWrapper)` documents every definition set, project, function library,
 * external-variable set, trigger list and connection list of an index. It optionally adds history,
 * statistics and a single print page. `execute(BinderDiff)` renders the old and new versions of
 * one project or library plus a diff page. Each step advances the shared `TaskInfo` counter and
 * reports to registered `ProgressListener`s, and a listener can cancel the run by marking the
 * event canceled.
 */
package com.pelvonia.asteria.flowbuilder2.specs;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectNode;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectOrientatedSynchronizer;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionManager;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionWrapper;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesNode;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectContext;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectNode;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContent;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibContext;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibNode;
import com.pelvonia.asteria.flowbuilder2.menu.file.SaveImageToFileAction;
import com.pelvonia.asteria.flowdiff.diff.BinderDiff;
import com.pelvonia.asteria.flowdiff.diff.FunctionLibDiff;
import com.pelvonia.asteria.flowdiff.diff.ProjectDiff;
import com.pelvonia.asteria.flowengine2.aspect.Xsf;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.tm.trigger.TriggerType;
import com.pelvonia.asteria.tm.trigger.TriggerTypeManager;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.velocity.VelocityFactory;
import com.pelvonia.asteria.vc.LogEntry;
import com.pelvonia.gui.progress.ProgressEvent;
import com.pelvonia.gui.progress.ProgressListener;
import com.pelvonia.gui.progress.TaskCancelException;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.MethodInvocationException;

/**
 * 仕様書作成(FlowBuilder版)
 *
 */
public class SpecBuilder {

    /**
     * Marker comment that templates place around the printable part of a page; `processPrint` and
     * `processPrintDir` cut each page's content between its first and last occurrence.
     */
    private static final String PRINT_MARK
            = "<!-- print -->";
    /**
     * Inserted before every fragment copied into print.html so each section starts on its own
     * printed page.
     */
    private static final String PRINT_BREAK
            = "<div class='printBreak'> </div>";

    /**
     * 旧バージョンのディレクトリ名
     */
    private static final String DIR_OLD
            = "old";

    /**
     * 新バージョンのディレクトリ名
     */
    private static final String DIR_NEW
            = "new";

    /**
     * Minimum size passed to `createImageWithBackgroundColor` when rendering diagrams.
     */
    private static final Rectangle MIN_RECT
            = new Rectangle(320,200);

    /**
     * FBの最小サイズを返す
     *
     * @return FBの最小サイズ
     */
    public static final Rectangle getMinimumRect() {
        // Returns the shared instance itself, not a copy.
        return MIN_RECT;
    }

    /**
     * Loads templates from the spec directory, with macro.vm as its macro library; created once
     * per builder.
     */
    private VelocityEngine _engine;
    private File _dir;
    /**
     * Charset used to read templates and to read back and write generated pages in `processPrint`;
     * `processVelocity` always writes utf-8, so the two agree only while this stays utf-8.
     */
    private String _templateEncoding = "utf-8";
    private SpecOption _option;
    /**
     * Helper put into every template context under the name "util".
     */
    private Util _util = new Util();
    /**
     * Holds the progress listeners notified by `startTask`, `fireTaskProgress` and `endTask`.
     */
    private EventListenerList _listenerList
            = new EventListenerList();
    /**
     * Step counter shared by every process and copy method; `startTask` resets it and each
     * top-level step increments `currentTask` before reporting.
     */
    private TaskInfo _task = new TaskInfo();
    /**
     * Non-null only while a statistics-enabled `execute` runs; `processProject` and
     * `processFunctionLib` add to it, and the finally block clears it.
     */
    private Statistics _statistics = null;


    /**
     * インスタンスを構築する
     *
     * @param dir 出力ディレクトリ
     * @param option オプション
     */
    public SpecBuilder(File dir, SpecOption option) {
        // Backslashes in the template path are turned into forward slashes before the engine gets
        // it, for example C:\spec becomes C:/spec.
        _engine = VelocityFactory.createVelocityEngine(
                ClientPathManager.getSpecPath().replaceAll("\\\\","/"),
                new VelocityFactory.Callback() {
                    public void setup(VelocityEngine engine) {
                        // Makes the macros in macro.vm available to every template this engine
                        // loads.
                        engine.setProperty("velocimacro.library", "macro.vm");
                    }
                });
        _dir = dir;
        _option = option;
    }

    private void processVelocity(Template template, VelocityContext vcontext,
            String filename) throws Exception {

        // The name is relative to the output directory and may contain subdirectories such as
        // "project/x/main.html"; missing parents are created first.
        File f = new File(_dir, filename);
        File parent = f.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream os = new FileOutputStream(f);
        try {
            // Output is always UTF-8, regardless of `_templateEncoding`.
            Writer writer = new OutputStreamWriter(os, "utf-8");
            try {
                template.merge(vcontext, writer);
            } finally {
                writer.close();
            }

        } catch (MethodInvocationException e) {
            // A failure inside a template-called method is wrapped by Velocity, so its cause is
            // printed before the original exception is rethrown.
            Throwable t = e.getWrappedThrowable();
            t.printStackTrace();
            throw e;

        } finally {
            os.close();
        }
    }

    /**
     * 仕様書を作成する
     *
     * @param index IndexWrapper
     *
     * @return 成功した場合はtrue
     */
    public boolean execute(IndexWrapper index) {

        // The synchronizer is disabled for the whole run and re-enabled in the finally block, even
        // on cancel or error.
        AspectOrientatedSynchronizer sync
                = AspectOrientatedSynchronizer.getSynchronizer();
        try {
            // The fixed 5 covers `copyIcons`, `processList`, `copyCSS`, `copyImages` and
            // `processIndex`, each of which increments `currentTask` once; print, history and
            // statistics each add one more step when enabled.
            int taskCount = index.getTaskCount()+5;
            if (_option.isPrint()) {
                taskCount++;
            }
            if (_option.isHistory()) {
                taskCount++;
            }
            if (_option.isStatistics()) {
                _statistics = new Statistics();
                taskCount++;
            }
            startTask(taskCount);
            // `startTask` runs before this, so a cancel there still reaches the finally block that
            // re-enables the synchronizer.
            sync.setEnabled(false);
            copyIcons();

            if (index.getDefSetCount() > 0) {
                File defSetDir = new File(_dir, "defset");
                defSetDir.mkdirs();
                List list = index.getDefSets();
                for (int ii = 0; ii < list.size(); ii++) {
                    processDefSet(index, ((AspectNode)list.get(ii)));
                }
            }

            if (index.getProjectCount() > 0) {
                File projectDir = new File(_dir, "project");
                projectDir.mkdirs();
                List list = index.getProjects();
                for (int i = 0; i < list.size(); i++) {
                    processProject(index, ((ProjectNode)list.get(i)));
                }
            }

            if (index.getFunctionLibCount() > 0) {
                File libDir = new File(_dir, "funclib");
                libDir.mkdirs();
                List list = index.getFunctionLibs();
                for (int i = 0; i < list.size(); i++) {
                    processFunctionLib(index, ((FunctionLibNode)list.get(i)));
                }
            }

            if (index.getExternalVariablesCount() > 0) {
                File evDir = new File(_dir, "exvar");
                evDir.mkdirs();
                List list = index.getExternalVariables();
                for (int i = 0; i < list.size(); i++) {
                    processExternalVariables(index, ((ExternalVariablesNode)list.get(i)));
                }
            }
            if (index.getTriggerCount() > 0) {
                File trigDir = new File(_dir, "triggers");
                trigDir.mkdirs();
                processTriggers(index, index.getTriggers());
            }
            if (index.getConnectionCount() > 0) {
                File connectionDir = new File(_dir, "connection");
                connectionDir.mkdirs();
                processConnections(index, index.getConnections());
            }

            // The order below matters: `processPrint` reads back list.html, the history pages,
            // statistics.html, connections.html and triggers.html. It also needs the page list
            // returned by `processHistory`, so all of those must be written first.
            List historyList = null;
            processList(index);
            if (_option.isHistory()) {
                historyList = processHistory(index);
            }
            if (_option.isStatistics()) {
                // Runs after all projects and libraries are processed, because those steps fill
                // `_statistics`.
                processStatistics(index);
            }
            if (_option.isPrint()) {
                processPrint(index, historyList);
            }

            // Shared assets are copied after the content pages; `copyCSS` and `copyImages` each
            // count as one step.
            copyCSS();
            copyImages();
            copyConnectionImages(index.getConnections());
            // The index is written last so it can link to the history pages.
            processIndex(index, "index_navi", null, historyList);
            return true;

        } catch (TaskCancelException e) {
            // do nothing

        } catch (Exception e) {
            e.printStackTrace();
            return false;

        } finally {
            // Restores the synchronizer, sends the end event and drops the statistics, whether the
            // run succeeded, failed or was canceled.
            sync.setEnabled(true);
            endTask();
            _statistics = null;
        }
        // Reached only after a cancel, which reports failure without printing anything.
        return false;
    }

    /**
     * 差分を作成する
     *
     * @param diff 比較対象
     *
     * @return 成功した場合はtrue
     */
    public boolean execute(BinderDiff diff) {

        // The wrapper is built from the first binder's root context, and it points the first page
        // at diff.html, the page `processDiff` writes.
        IndexWrapper index
                = new IndexWrapper(diff.getBinder1().getBinderContext().getRootContext(), diff.getLabel()){
                    public String getFirstPagePath() {
                        return "diff.html";
                    }};
        try {
            // Seven steps: `copyIcons`, `processIndex`, two binder renders, `copyCSS`,
            // `copyImages` and `processDiff`; the binder renders are counted here explicitly
            // because the three-argument overloads do not increment.
            startTask(7);
            copyIcons();
            // Unlike the full run, the index comes first and uses diff_navi.vm for its navigation
            // page.
            processIndex(index, "diff_navi", diff, null);

            if (diff instanceof ProjectDiff) {
                File projectDir = new File(_dir, "project");
                projectDir.mkdirs();
                _task.currentTask++;
                // The old version goes to project/old and the new version to project/new, so both
                // can be rendered side by side.
                processProject(index, ((Project)diff.getBinder1()), projectDir.getName()+"/"+DIR_OLD);
                _task.currentTask++;
                processProject(index, ((Project)diff.getBinder2()), projectDir.getName()+"/"+DIR_NEW);
            }

            if (diff instanceof FunctionLibDiff) {
                File libDir = new File(_dir, "funclib");
                libDir.mkdirs();
                _task.currentTask++;
                processFunctionLib(index, ((FunctionLib)diff.getBinder1()), libDir.getName()+"/"+DIR_OLD);
                _task.currentTask++;
                processFunctionLib(index, ((FunctionLib)diff.getBinder2()), libDir.getName()+"/"+DIR_NEW);
            }

            copyCSS();
            copyImages();
            copyConnectionImages(index.getConnections());
            processDiff(index, diff);
            return true;

        } catch (TaskCancelException e) {
            // do nothing

        } catch (Exception e) {
            e.printStackTrace();
            return false;

        } finally {
            endTask();
        }
        return false;
    }

    /**
     * Writes index.html from index.vm and index_navi.html from the given navigation template, with
     * the same context; the diff and history list are added only when non-null.
     */
    private void processIndex(IndexWrapper index, String naviName,
            BinderDiff diff, List historyList) throws Exception {

        _task.currentTask++;
        VelocityContext vcontext = new VelocityContext();
        vcontext.put("index", index);
        vcontext.put("util", _util);
        vcontext.put("option", _option);
        if (historyList != null) {
            vcontext.put("historyList", historyList);
        }
        if (diff != null) {
             vcontext.put("diff", diff);
        }
        processVelocity(_engine.getTemplate("index.vm", _templateEncoding),
                vcontext, "index.html");
        processVelocity(_engine.getTemplate(naviName + ".vm", _templateEncoding),
                vcontext, "index_navi.html");
        // A sub count of 0 with current -1 marks a single-step task without sub-progress; the same
        // pair is used by every one-page step.
        fireTaskProgress("index.html", 0, -1);
    }

    /**
     * Writes list.html, which `processPrint` later uses as the frame of print.html.
     */
    private void processList(IndexWrapper index) throws Exception {
        _task.currentTask++;
        VelocityContext vcontext = new VelocityContext();
        vcontext.put("index", index);
        vcontext.put("util", _util);
        processVelocity(_engine.getTemplate("list.vm", _templateEncoding),
                vcontext, "list.html");
        fireTaskProgress("list.html", 0, -1);
    }

    /**
     * Uses the project already open on the node, or loads it and gives it a fresh
     * `ProjectContext`; only a project loaded here is released afterwards, so an open project
     * stays usable by its owner.
     */
    private void processProject(IndexWrapper index, ProjectNode node)
            throws Exception {

        _task.currentTask++;
        boolean bLoad = false;
        Project project = node.getProject();
        String strDir = "project" + "/" + IndexWrapper.getDirectoryName(node);
        try {
            if (project == null) {
                project = node.getRootContext().getProjectManager().
                        loadProject(node.getFilePath());
                project.setBinderContext(new ProjectContext(node.getRootContext(), project));
                bLoad = true;
            }
            // Statistics are recorded only for projects rendered through their node, never in a
            // diff run.
            processProject(index, project, strDir);
            if (_statistics != null) {
                _statistics.add(project, node.getFileInfo());
            }

        } finally {
            if (bLoad) {
                project.release();
            }
        }
    }

    private void processProject(IndexWrapper index,
            Project project, String strDir) throws Exception {

        // Registers the project in the index's cache so templates rendering other pages can find
        // it.
        index.getCache().add(project);
        File dir = new File(_dir, strDir);
        ProjectWrapper pw = new ProjectWrapper(project);

        // One sub-step for main.html plus one per flow; for 3 flows progress is reported as 0 of 4
        // for main.html, then 1, 2 and 3.
        int subTaskCount = project.getFlowCount() + 1;

        Template projectTemplate = _engine.getTemplate("project.vm", _templateEncoding);
        VelocityContext vcontext = new VelocityContext();
        vcontext.put("index", index);
        vcontext.put("project", pw);
        vcontext.put("util", _util);
        vcontext.put("option", _option);
        processVelocity(projectTemplate, vcontext, strDir+"/main.html");
        fireTaskProgress(project.getName()+" - main.html", subTaskCount, 0);

        Template flowTemplate = _engine.getTemplate("flow.vm", _templateEncoding);
        Iterator it = pw.getFlows().iterator();
        int cur =1;
        while (it.hasNext()) {
            FlowWrapper fw = (FlowWrapper)it.next();
            // The same context is reused for every flow; only the "flow" entry is replaced before
            // each page is merged.
            vcontext.put("flow", fw);
            processVelocity(flowTemplate, vcontext, strDir+"/"+fw.getId()+".html");

            // Flow diagrams are saved without an index suffix, while each mapper's diagrams below
            // get one.
            FrameContent fc = project.getFlow(fw.getName()).getContext().getFrameContent();
            processFrameContent(fc, dir, fw.getId(), false);

            Iterator it2 = fw.getMappers().iterator();
            while (it2.hasNext()) {
                MapperWrapper mw = (MapperWrapper)it2.next();
                fc = mw.getWrappedMappings().getContext().getFrameContent();
                processFrameContent(fc, dir, mw.getId(), true);
            }
            fireTaskProgress(project.getName() + " - "+fw.getName(),
                    subTaskCount, cur++);
        }
    }

    /**
     * Same load-if-needed and release-only-if-loaded pattern as the project overload, using
     * `FunctionLibContext`.
     */
    private void processFunctionLib(IndexWrapper index, FunctionLibNode node)
            throws Exception {

        _task.currentTask++;
        boolean bLoad = false;
        FunctionLib lib = node.getFunctionLib();
        String strDir = "funclib" + "/" + IndexWrapper.getDirectoryName(node);
        try {
            if (lib == null) {
                lib = node.getRootContext().getFunctionLibManager().
                            loadFunctionLib(node.getFilePath());
                lib.setBinderContext(new FunctionLibContext(node.getRootContext(), lib));
                bLoad = true;
            }

            processFunctionLib(index, lib, strDir);
            if (_statistics != null) {
                _statistics.add(lib, node.getFileInfo());
            }

        } finally {
            if (bLoad) {
                lib.release();
            }
        }
    }

    /**
     * Mirrors the project rendering: main.html first, then one page and one set of diagram images
     * per composite function, all under `strDir`.
     */
    private void processFunctionLib(IndexWrapper index,
            FunctionLib lib, String strDir) throws Exception {

        index.getCache().add(lib);
        File dir = new File(_dir, strDir);
        FunctionLibWrapper lw = new FunctionLibWrapper(lib);

        // One sub-step for main.html plus one per function, reported as 0..n.
        int subTaskCount =  lib.getFunctionCount() + 1;

        Template libTemplate = _engine.getTemplate("funclib.vm", _templateEncoding);
        VelocityContext vcontext = new VelocityContext();
        vcontext.put("index", index);
        vcontext.put("funclib", lw);
        vcontext.put("util", _util);
        vcontext.put("option", _option);
        processVelocity(libTemplate, vcontext, strDir+"/main.html");
        fireTaskProgress(lib.getName()+" - main.html", subTaskCount, 0);

        Template funcTemplate = _engine.getTemplate("function.vm", _templateEncoding);
        Iterator it = lw.getFunctions().iterator();
        int cur =1;
        while (it.hasNext()) {
            CompositeFunctionWrapper fw = (CompositeFunctionWrapper)it.next();
            vcontext.put("func", fw);
            processVelocity(funcTemplate, vcontext, strDir+"/"+fw.getId()+".html");
            FrameContent fc = lib.getFunction(fw.getName()).getContext().getFrameContent();
            processFrameContent(fc, dir, fw.getId(), true);
            fireTaskProgress(lib.getName() + " - "+fw.getName(), subTaskCount, cur++);
        }
    }

    /**
     * Chooses projectDiff.vm or funclibDiff.vm and exposes the diff as "project" or "funclib"
     * accordingly; any diff that is not a `ProjectDiff` takes the function-library branch.
     */
    private void processDiff(IndexWrapper index,
            BinderDiff diff) throws Exception {

        _task.currentTask++;
        String name = diff instanceof ProjectDiff ? "project" : "funclib";
        Template libTemplate = _engine.getTemplate(name+"Diff.vm", _templateEncoding);
        VelocityContext vcontext = new VelocityContext();
        vcontext.put("index", index);
        vcontext.put(name, diff);
        vcontext.put("util", _util);
        vcontext.put("option", _option);
        processVelocity(libTemplate, vcontext, "diff.html");
        fireTaskProgress("diff.html", 0, -1);
    }

    /**
     * Opens the node only if its variables are not loaded yet and closes it again afterwards; the
     * page is written before the close.
     */
    private void processExternalVariables(IndexWrapper index, ExternalVariablesNode node)
            throws Exception {

        _task.currentTask++;
        boolean bLoad = false;
        ExternalVariables ev = node.getExternalVariables();
        String strDir = "exvar" + "/" + IndexWrapper.getDirectoryName(node);
        File dir = new File(_dir, strDir);
        try {
            if (ev == null) {
                node.open();
                ev = node.getExternalVariables();
                bLoad = true;
            }

            index.getCache().add(ev);
            ExternalVariablesWrapper ew
                    = new ExternalVariablesWrapper(index.getRootContext(), ev, index);

            Template template = _engine.getTemplate("exvar.vm", _templateEncoding);
            VelocityContext vcontext = new VelocityContext();
            vcontext.put("index", index);
            vcontext.put("exvar", ew);
            vcontext.put("util", _util);
            vcontext.put("option", _option);
            processVelocity(template, vcontext, strDir+"/main.html");

        } finally {
            if (bLoad) {
                node.close();
            }
        }
        // Runs after the finally block, reading the name from the object obtained before the node
        // was closed.
        fireTaskProgress(ev.getName() + " - main.html", 0, -1);
    }

    /**
     * Reads the definition set through `loadXsf` on every call, caches it in the index and writes
     * one main.html; unlike the other binders, nothing is released afterwards.
     */
    private void processDefSet(IndexWrapper index, AspectNode node)
            throws Exception {

        _task.currentTask++;
        Xsf xsf = node.loadXsf();
        index.getCache().add(xsf);

        String strDir = "defset" + "/" + IndexWrapper.getDirectoryName(node);

        AspectWrapper aw = new AspectWrapper(
                index.getRootContext(), xsf, index);

        Template template = _engine.getTemplate("defset.vm", _templateEncoding);
        VelocityContext vcontext = new VelocityContext();
        vcontext.put("index", index);
        vcontext.put("defset", aw);
        vcontext.put("util", _util);
        vcontext.put("option", _option);
        processVelocity(template, vcontext, strDir+"/main.html");

        fireTaskProgress(aw.getName() + " - main.html", 0, -1);
    }

    /**
     * Writes the single page triggers/triggers.html for all triggers.
     */
    private void processTriggers (IndexWrapper index, List triggers ) throws Exception {
        _task.currentTask++;

        // Sorts the given list in place, so the caller's list keeps the `TriggerTypeManager` order
        // afterwards.
        Collections.sort(triggers,new Comparator() {
            public int compare(Object o1, Object o2) {
                TriggerWrapper tw1 = (TriggerWrapper)o1;
                TriggerWrapper tw2 = (TriggerWrapper)o2;
                return TriggerTypeManager.compare(
                        tw1.getTrigger(), tw2.getTrigger());
            }
        });

        Template template = _engine.getTemplate("triggers.vm", _templateEncoding);
        VelocityContext vcontext = new VelocityContext();
        vcontext.put("index", index);
        vcontext.put("triggers", triggers);
        vcontext.put("util", _util);
        vcontext.put("option", _option);
        processVelocity(template, vcontext, "triggers/triggers.html");

        fireTaskProgress("triggers.html", 0, -1);
    }

    /**
     * Builds one `ConnectionWrapper` per connection entry for the template and writes
     * connection/connections.html; this step does not advance `currentTask`.
     */
    private void processConnections (IndexWrapper index, Map<ConnectionEntry, List<ConnectionReference>> connectionMap) throws Exception {
        Map<String,ConnectionWrapper> wrappers = new HashMap();
        for(ConnectionEntry connectionEntry: connectionMap.keySet()) {
            ConnectionWrapper wrapper =
                    ConnectionManager.getInstance().newInstance(connectionEntry);
            String name = connectionEntry.getName();
            String type = connectionEntry.getConnectionType();
            // Keys are the name and type joined without a separator, for example "db1" and "jdbc"
            // give "db1jdbc"; a later entry with the same joined key replaces an earlier one.
            wrappers.put(name + type, wrapper);
        }
        
        Template template = _engine.getTemplate("connections.vm", _templateEncoding);
        VelocityContext vcontext = new VelocityContext();
        vcontext.put("index", index);
        vcontext.put("connections", connectionMap);
        vcontext.put("wrappers", wrappers);
        vcontext.put("util", _util);
        vcontext.put("option", _option);
        processVelocity(template, vcontext, "connection/connections.html");

        fireTaskProgress("connections.html", 0, -1);
    }

    /**
     * Writes history pages history1.html, history2.html and so on, one per batch that
     * `index.getHistory` returns, starting from revision "0".
     */
    private List processHistory(IndexWrapper index) throws Exception {
        _task.currentTask++;
        int idx=1;
        List ret = new ArrayList();
        List list = index.getHistory("0");
        while ((list != null) && (list.size() > 0)) {
            // The first entry of each batch is collected, so the returned list has exactly one
            // element per written page, which `processPrint` relies on to number the files.
            ret.add(list.get(0));
            Template template = _engine.getTemplate("history.vm", _templateEncoding);
            VelocityContext vcontext = new VelocityContext();
            vcontext.put("index", index);
            vcontext.put("history", list);
            vcontext.put("util", _util);
            vcontext.put("option", _option);
            processVelocity(template, vcontext, "history/history"+(idx++)+".html");
            LogEntry entry = (LogEntry)list.get(list.size()-1);
            String rev = entry.getRevision();

            // A batch of two or fewer entries ends the paging, so at most one more page is written
            // after it.
            if (list.size()<=2) {
                break;
            }
            // The next batch is requested from the revision of the second-to-last entry of the
            // current batch.
            list = index.getHistory(((LogEntry)list.get(list.size()-2)).getRevision());
        }
        fireTaskProgress("history.html", 0, -1);
        // Returns null instead of an empty list, so callers and templates test for null to know
        // whether history pages exist.
        return (ret.size()>0)?ret:null;
    }

    /**
     * Renders the counts gathered in `_statistics` into statistics.html; it must run after all
     * projects and libraries are processed.
     */
    private void processStatistics(IndexWrapper index) throws Exception {
        _task.currentTask++;
        VelocityContext vcontext = new VelocityContext();
        vcontext.put("index", index);
        vcontext.put("util", _util);
        vcontext.put("option", _option);
        vcontext.put("statistics", _statistics);
            processVelocity(_engine.getTemplate("statistics.vm", _templateEncoding),
                vcontext, "statistics.html");
        fireTaskProgress("statistics.html", 0, -1);

    }

    /**
     * Assembles print.html from pages already written by the same run, in this order: projects,
     * libraries, external variables, definition sets, connections, triggers, history and
     * statistics.
     */
    private void processPrint(IndexWrapper index, List historyList) throws Exception {
        _task.currentTask++;
        FileOutputStream os = new FileOutputStream(new File(_dir, "print.html"));
        try {
            PrintStream ps = new PrintStream(os, false, _templateEncoding);
            // list.html must already exist and contain at least one print marker; otherwise -1
            // from `lastIndexOf` makes the substring below throw.
            String listStr = new String(FileUtil.readFile(new File(_dir, "list.html")), _templateEncoding);
            int idx = listStr.lastIndexOf(PRINT_MARK);
            // Everything before the last marker of list.html opens print.html, and everything from
            // that marker on closes it, so the list page's header and footer frame all the
            // fragments.
            ps.println(listStr.substring(0, idx));

            // project
            if (index.getProjectCount() > 0) {
                List list = index.getProjects();
                for (int i = 0; i < list.size(); i++) {
                    FileNode node = (FileNode)list.get(i);
                    processPrintDir(ps,
                        "project" + "/" + IndexWrapper.getDirectoryName(node));
                }
            }
            // function library
            if (index.getFunctionLibCount() > 0) {
                List list = index.getFunctionLibs();
                for (int i = 0; i < list.size(); i++) {
                    FileNode node = (FileNode)list.get(i);
                    processPrintDir(ps,
                        "funclib" + "/" + IndexWrapper.getDirectoryName(node));
                }
            }
            // 外部変数
            if (index.getExternalVariablesCount() > 0) {
                List list = index.getExternalVariables();
                for (int i = 0; i < list.size(); i++) {
                    FileNode node = (FileNode)list.get(i);
                    processPrintDir(ps,
                        "exvar" + "/" + IndexWrapper.getDirectoryName(node));
                }
            }
            // DefSet
            if (index.getDefSetCount() > 0) {
                List list = index.getDefSets();
                for (int i = 0; i < list.size(); i++) {
                    FileNode node = (FileNode)list.get(i);
                    processPrintDir(ps,
                            "defset" + "/" + IndexWrapper.getDirectoryName(node));
                }
            }
            // CONNECTION
            if (index.getConnectionCount() > 0) {
                String str = new String(FileUtil.readFile(new File(_dir, "connection/connections.html")), _templateEncoding);
                int idx1 = str.indexOf(PRINT_MARK);
                int idx2 = str.lastIndexOf(PRINT_MARK);
                ps.println(PRINT_BREAK);
                // Each fragment runs from the first marker up to the last one, so the opening
                // marker comment is kept and the closing one is dropped; its links are rewritten
                // relative to the connection directory.
                ps.println(resolveLink(str.substring(idx1, idx2), "connections"));
            }

            // triggers

            if (index.getTriggerCount() > 0) {
                String str = new String(FileUtil.readFile(new File(_dir, "triggers/triggers.html")), _templateEncoding);
                int idx1 = str.indexOf(PRINT_MARK);
                int idx2 = str.lastIndexOf(PRINT_MARK);
                ps.println(PRINT_BREAK);
                ps.println(resolveLink(str.substring(idx1, idx2), "triggers"));
            }
            // History pages are numbered from 1, one per element of `historyList`, matching the
            // names `processHistory` gave them.
            if (historyList != null) {
                for (int i = 0; i < historyList.size(); i++) {
                    String str = new String(FileUtil.readFile(new File(_dir, "history/history"+Integer.toString(i+1)+".html")), _templateEncoding);
                    int idx1 = str.indexOf(PRINT_MARK);
                    int idx2 = str.lastIndexOf(PRINT_MARK);
                    ps.println(PRINT_BREAK);
                    ps.println(resolveLink(str.substring(idx1, idx2), "history"));
                }
            }
            // The statistics page sits in the output root, so its fragment is copied without link
            // rewriting.
            if (_option.isStatistics()) {
                String str = new String(FileUtil.readFile(new File(_dir, "statistics.html")), _templateEncoding);
                int idx1 = str.indexOf(PRINT_MARK);
                int idx2 = str.lastIndexOf(PRINT_MARK);
                ps.println(PRINT_BREAK);
                ps.println(str.substring(idx1,idx2));
            }
            // Writes the tail of list.html, starting at its last marker.
            ps.println(listStr.substring(idx));

        } finally {
            os.close();
        }
        fireTaskProgress("print.html", 0, -1);
    }

    /**
     * Appends the printable part of a binder's main.html, followed by its F1.html, F2.html and so
     * on, to the print stream; a directory without main.html is skipped.
     */
    private void processPrintDir(PrintStream ps, String strDir)
            throws IOException {

        File dir = new File(_dir, strDir);
        File main = new File(dir, "main.html");
        if (!main.exists()) {
            return;
        }
        String str = new String(FileUtil.readFile(main), _templateEncoding);
        int idx1 = str.indexOf(PRINT_MARK);
        int idx2 = str.lastIndexOf(PRINT_MARK);
        ps.println(PRINT_BREAK);
        ps.println(resolveLink(str.substring(idx1, idx2), strDir));
        int idx = 1;
        // Stops at the first missing number or at a file older than main.html, so pages left from
        // an earlier run into the same directory are not printed.
        while (true) {
            File child = new File(dir,"F"+(idx++)+".html");
            if (!child.exists() || child.lastModified() < main.lastModified()) {
                break;
            }
            str = new String(FileUtil.readFile(child), _templateEncoding);
            idx1 = str.indexOf(PRINT_MARK);
            idx2 = str.lastIndexOf(PRINT_MARK);
            ps.println(PRINT_BREAK);
            ps.println(resolveLink(str.substring(idx1, idx2), strDir));
        }
    }

    /**
     * Rewrites the quoted src value of each `<img` tag and the href value of each `<a ` tag with
     * `resolveLink2`, so links written relative to a page's directory still work from print.html
     * in the output root; all other characters are copied unchanged.
     */
    private String resolveLink(String str, String strDir) {
        StringBuilder buf = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '<') {
                // The `src="` search starts at the tag, and the value ends at the next double
                // quote after it.
                if (str.indexOf("<img", i) == i) {
                    int idx = str.indexOf("src=\"",i);
                    int idx2 = str.indexOf('"', idx+5);
                    buf.append(str.substring(i, idx+5));
                    buf.append(resolveLink2(str.substring(idx+5, idx2), strDir)).append('\"');
                    // The index jumps to the closing quote, which was already appended, so the
                    // loop's increment resumes after it.
                    i = idx2;
                } else if (str.indexOf("<a ", i) == i) {
                    // An `<a ` tag without an `href="` anywhere after it is copied as plain text.
                    int idx = str.indexOf("href=\"",i);
                    if (idx != -1) {
                        int idx2 = str.indexOf('"', idx+6);
                        buf.append(str.substring(i, idx+6));
                        buf.append(resolveLink2(str.substring(idx+6, idx2), strDir)).append('\"');
                        i = idx2;
                    } else {
                        buf.append(c);
                    }
                } else {
                    buf.append(c);
                }
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Maps a link from a page in `strDir` to one relative to the output root.
     */
    private String resolveLink2(String str, String strDir) {
        if (str.startsWith("../")) {
            // Everything up to and including the last "../" is dropped, for example
            // "../../img/a.png" gives "img/a.png" and "../a/../b" gives "b".
            int idx = str.lastIndexOf("../");
            return str.substring(idx+3);
        } else {
            // A relative link gets the page's directory prefixed, for example "F1.jpeg" in
            // "project/abc" becomes "project/abc/F1.jpeg".
            return strDir + "/" + str;
        }
    }

    /**
     * Renders each image of the frame content and saves it as a JPEG named after `id`; with
     * `bIndex` the names are id_1.jpeg, id_2.jpeg and so on, otherwise id.jpeg.
     */
    private void processFrameContent(FrameContent fc, File dir, String id, boolean bIndex) {
        int cnt = fc.getImageCount();
        for (int i = 0; i < cnt; i++) {

            BufferedImage image = null;
            final int finalCount = i;
            try {
                // Rendering happens on the Swing event thread through `invokeAndWait`, so this
                // method must be called from another thread; `invokeAndWait` cannot be used from
                // the event thread.
                class CreateImageRunnable implements Runnable {

                    private BufferedImage _image = null;

                    public void run() {
                        _image = fc.createImageWithBackgroundColor(MIN_RECT, finalCount);
                    }

                    public BufferedImage getImage() {
                        return _image;
                    }
                };
                CreateImageRunnable runnable = new CreateImageRunnable();
                SwingUtilities.invokeAndWait(runnable);
                image = runnable.getImage();

            } catch (InterruptedException e) {
                // An interruption or a rendering failure abandons this image and all remaining
                // images of the content without failing the build.
                return;

            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return;
            }

            StringBuffer buf = new StringBuffer();
            buf.append(id);
            // Image numbers in file names start at 1, while the rendering index starts at 0.
            if (bIndex) {
                buf.append('_').append(i+1);
            }
            buf.append(".jpeg");
            File f = new File(dir, buf.toString());
            try {
                SaveImageToFileAction.saveToFile(image, f);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies each file of `srcDir` that matches the filter, or every file when the filter is null,
     * into `destDir`. It does nothing when `listFiles` returns null, such as for a missing source
     * directory.
     */
    private void copyFiles(String taskName, File srcDir, File destDir,
            FilenameFilter filter) throws TaskCancelException {
        File[] files
                = (filter == null) ? srcDir.listFiles() : srcDir.listFiles(filter);
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File src = files[i];
                File dest = new File(destDir, src.getName());
                // A file is copied only when the target is missing or older than the source, so
                // repeated runs into the same directory copy only changed files.
                if (!dest.exists() || dest.lastModified() < src.lastModified()) {
                    try {
                        FileUtil.copy(src, dest);
                        // Progress fires only after a successful copy; an I/O failure skips the
                        // file silently and is never reported.
                        fireTaskProgress(taskName, files.length, i);

                    } catch (IOException e) {
                        // do nothing
                    }
                }
            }
        }
    }

    /**
     * Copies the .png icons from the configuration directory into icons/ and counts as one step.
     */
    private void copyIcons()throws TaskCancelException {

        _task.currentTask++;
        File srcDir = new File(ClientPathManager.getConfDir(), "icons");
        File destDir = new File(_dir, "icons");
        destDir.mkdirs();
        copyFiles("copy icons", srcDir, destDir, new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".png");
            }});
        fireTaskProgress("copy icons", 0, -1);
    }

    /**
     * Copies everything from the spec img directory into img/ and then writes each trigger type's
     * icon there as well.
     */
    private void copyImages()throws TaskCancelException {

        _task.currentTask++;
        File srcDir = new File(ClientPathManager.getSpecDir(), "img");
        File destDir = new File(_dir, "img");
        destDir.mkdirs();
        copyFiles("copy images", srcDir, destDir, null);

        // Trigger types without an icon file name are skipped; a failed save is printed and the
        // loop continues.
        for (int i = 0; i < TriggerTypeManager.getTriggerTypeCount(); i++) {
            TriggerType tt = TriggerTypeManager.getTriggerType(i);
            String filename = tt.getIconFileName();
            if (filename != null) {
                try {
                    IconConstants.saveToFile(filename, new File(destDir, filename));
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
        }

        fireTaskProgress("copy images", 0, -1);
    }
    
    /**
     * Writes the icon of each connection entry into img/ unless a file of that name is already
     * there; a null map does nothing, and this step does not advance `currentTask`.
     */
    private void copyConnectionImages(Map<ConnectionEntry, List<ConnectionReference>> connectionMap) throws TaskCancelException {
        if (connectionMap != null) {
            File destDir = new File(_dir, "img");
            for(ConnectionEntry entry: connectionMap.keySet()) {
                String fileName = Util.getConnectionEntryIconFile(entry);
                File destFile = new File(destDir, fileName);
                if (!destFile.exists()) {
                    try {
                        IconConstants.saveToFile(fileName, destFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            fireTaskProgress("copy images", 0, -1);
        }
    }

    /**
     * Copies the .css files of the spec directory straight into the output root, where the pages
     * reference them.
     */
    private void copyCSS()throws TaskCancelException {

        _task.currentTask++;
        File srcDir = ClientPathManager.getSpecDir();
        File destDir = _dir;
        copyFiles("copy css", srcDir, destDir, new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".css");
            }
        });
        fireTaskProgress("copy css", 0, -1);
    }

    /**
     * 進捗イベントのリスナを追加する
     *
     * @param l 追加する進捗イベントのリスナ
     */
    public void addProgressListener(ProgressListener l) {
        // Listeners are notified in `EventListenerList` order, and any one of them can cancel the
        // run by marking the event canceled.
        _listenerList.add(ProgressListener.class, l);
    }

    /**
     * 進捗イベントのリスナを削除する
     *
     * @param l 削除する進捗イベントのリスナ
     */
    public void removeProgressListener(ProgressListener l) {
        _listenerList.remove(ProgressListener.class, l);
    }

    /**
     * Resets the counters for a new run and announces the total step count; `currentTask` starts
     * at -1 so the first step's increment makes it 0.
     */
    private void startTask(int cnt) throws TaskCancelException {
        _task.taskCount = cnt;
        _task.currentTask = -1;
        ProgressListener[] ls
                = _listenerList.getListeners(
                ProgressListener.class);
        // Without listeners nothing is sent, and a run cannot be canceled.
        if (ls == null || ls.length == 0) {
            return;
        }
        ProgressEvent e = new ProgressEvent(this, cnt);
        for (int i = 0; i < ls.length; i++) {
            ls[i].startTask(e);
        }
        // Cancellation is checked only after every listener has seen the event.
        if (e.isCanceled()) {
            throw new TaskCancelException();
        }
    }

    /**
     * Reports the current step and its sub-progress; `subCnt` and `curSub` describe progress
     * inside the step, such as flows within one project.
     */
    private void fireTaskProgress(String name, int subCnt, int curSub)
            throws TaskCancelException {

        ProgressListener[] ls
                = _listenerList.getListeners(
                ProgressListener.class);
        if (ls == null || ls.length == 0) {
            return;
        }
        // The step number and total come from the shared `TaskInfo`, so every process method must
        // increment `currentTask` before reporting for the numbers to advance.
        ProgressEvent e = new ProgressEvent(this, _task.taskCount, name,
                _task.currentTask, subCnt, curSub);
        for (int i = 0; i < ls.length; i++) {
            ls[i].progress(e);
        }
        if (e.isCanceled()) {
            throw new TaskCancelException();
        }
    }

    /**
     * Sends the final counters; it runs from a finally block and, unlike the other notifications,
     * ignores cancellation.
     */
    private void endTask() {
        ProgressListener[] ls
                = _listenerList.getListeners(
                ProgressListener.class);
        if (ls == null || ls.length == 0) {
            return;
        }
        ProgressEvent e = new ProgressEvent(this, _task.taskCount, null,
                _task.currentTask);
        for (int i = 0; i < ls.length; i++) {
            ls[i].endTask(e);
        }
    }

    /**
     * Mutable step counter shared by the progress methods; -1 in both fields means no run has
     * started.
     */
    private static class TaskInfo {
        public int taskCount = -1;
        public int currentTask = -1;
    }
}
