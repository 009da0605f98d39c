/*
 * Keeps the project map in an XML file, by default ProjectMap.xconf in the super user's home
 * directory. readFile fills the inherited _map and _filenameMap from it and registers the flows'
 * triggers with the TriggerManager. init, term, saveProjectMap and the update bracket all
 * synchronise on getLockObject. Between beginUpdates and endUpdates, save requests for one user
 * are counted and written once at the end. A write backs up the old file when the map is marked
 * modified, then clears the modified flag.
 */
package com.pelvonia.asteria.flowengine2.storage;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.FlowInfo;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.trigger.Trigger;
import com.pelvonia.asteria.flowengine2.trigger.TriggerException;
import com.pelvonia.asteria.flowengine2.trigger.TriggerUtil;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerManager;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.file.BackupFile;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.QName;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.ipex.stream.OutputStreamByFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FileProjectManager extends AbstractProjectManager {

    private static final String FILE_NAME = "ProjectMap.xconf";

    private String _filename = null;

    /**
     * Set while readFile runs, so saveProjectMap calls made during loading write nothing.
     */
    private boolean _bLoading = false;
    private boolean _bInUpdate = false;
    /**
     * Counts deferred saves; _updateUsername holds the user of the last deferred save.
     */
    private int _updateCount = 0;
    private String _updateUsername = null;
    /**
     * Used by doSaveProjectMap to back up the map file before it is overwritten.
     */
    private BackupFile _backup;

    public FileProjectManager() {
        this(FlowEngine.getSuperUser().getHomeDirectory() + File.separator + FILE_NAME);
    }
    public FileProjectManager(String filename) {
        _filename = filename;
        _backup = new BackupFile(new File(filename), 5);
    }

    public void init() {
        synchronized (getLockObject()) {
            readFile(_filename);
        }
    }

    public void term() {
        synchronized (getLockObject()) {
            if (isModified()) {
                saveProjectMap();
            }
        }
    }

    public void saveProjectMap() {
        synchronized (getLockObject()) {
            if (_bLoading) {
                // readFile resets this flag before its own call in finally, so that call is not
                // dropped.
                return;
            }
            doSave(null);
        }
    }

    /**
     * Trace inside a block: a save for A is deferred, and A is recorded with count 1. A later save
     * for B, or with no user, is written at once and exports B's triggers, but A stays recorded.
     * endUpdates then writes again for A.
     */
    protected void doSave(String username) {
        // Inside an update block saves are deferred unless another user is involved
        boolean bSkip = _bInUpdate;
        if (_bInUpdate) {
            if (_updateUsername != null && !_updateUsername.equals(username)) {
                bSkip = false;
            }
        }
        if (bSkip) {
            _updateUsername = username;
            _updateCount++;
        } else {
            log.debug("ProjectManager#Save: " + username);
            doSaveProjectMap(_filename);
            // Triggers are exported only for a named user, so saveProjectMap, which passes null,
            // writes only the map.
            if (username != null) {
                FlowEngine.getTriggerManager().exportTriggers(username);
            }
            setModified(false);
        }
    }

    private void readFile(String filename) {
        // The TriggerManager is put into update mode so that registrations made during the load
        // are batched, and its size is noted for a later comparison.
        TriggerManager tm = FlowEngine.getTriggerManager();
        int triggerCount = 0;
        if (tm != null) {
            tm.beginUpdates();
            triggerCount = tm.size();
        }
        _bLoading = true;
        try {
            File projFile = new File(filename);
            Document doc = null;
            if (projFile.exists()) {
                DOMUtil dom = DOMUtil.newInstance();
                doc = dom.parse(projFile);
            } else {
                // Without a file, the document for the current in-memory map is used, so a first
                // start proceeds without error.
                doc = getProjectMap();
            }

            Element root = doc.getDocumentElement();
            if (!isProjectMapNode(root, "ProjectMap")) {
                log.error(2101, new QName(root));
                // On a wrong root element the finally block still ends the trigger update and
                // resets _bLoading.
                return;
            }
            processProjectMap(root);

            log.info(105, filename);
            log.info(102, Integer.toString(_map.size()));
        } catch (ProcessorException e) {
            log.error(2101, e.getMessage());
            log.error(e);
        } catch (IOException e) {
            log.error(2101, e.getMessage());
            log.error(e);
        } finally {
            _bLoading = false;
            if (tm != null) {
                tm.endUpdates(true);
                // Any change in the trigger count rewrites the map. For example, 10 triggers
                // before and 13 after logs 3.
                if (tm.size() != triggerCount) {
                    saveProjectMap();
                    log.info(124, Integer.toString(tm.size() - triggerCount));
                }
            }
        }
    }

    private void processProjectMap(Element el) {
        Node node = el.getFirstChild();
        List<ProjectEntry> list = new ArrayList<ProjectEntry>();
        while (node != null) {
            if (isProjectMapNode(node, "Project")) {
                processProject((Element)node, list);
            }
            node = node.getNextSibling();
        }
        // Add flows of cached projects that are missing from the map
        for (int i = 0; i < list.size(); i++) {
            ProjectEntry entry = list.get(i);
            ProjectId id = entry.getProjectId();
            Project project = getProject(id);
            if (project == null) {
                log.error(2126, id);
                continue;
            }
            // Flows added here set the modified flag, so term or the next save writes them back.
            for (int j = 0; j < project.getFlowCount(); j++) {
                String flowname = project.getFlowName(j);
                if (!entry.containsName(flowname)) {
                    entry.add(project.getFlowInfo(j));
                    setModified(true);
                }
            }
        }
    }

    protected void processConvertedDocument(ProjectId id, Document doc) {
        try {
            // Writes the converted copy through the storage manager for the project. An
            // access-control failure is logged with the super user's name; an I/O failure is
            // logged only at debug level.
            StorageManager sm = getStorageManager(id);
            sm.saveConvertedProject(id, doc);
        } catch (AACException e) {
            log.error(2002, FlowEngine.getSuperUser().getCanonicalName(), e.getMessage());
        } catch (IOException e) {
            log.debug(e);
        }
    }

    private void processProject(
        Element         el,
        List<ProjectEntry>      cacheList
    ) {
        String owner = el.getAttribute("owner");
        String name = el.getAttribute("name");
        String filename = el.getAttribute("filename");
        String registed = el.getAttribute("registed");
        ProjectId id = new ProjectId(owner, name);
        id.setFileName(filename);
        int cache = ProjectId.strToCacheType(el.getAttribute("cache"));
        id.setCacheType(cache);
        ProjectEntry entry = new ProjectEntry(id);
        try {
            // An empty or unparsable registration time falls back to the current time.
            if (registed.length() == 0) {
                entry.setRegistedTime(new Date());
            } else {
                Value value = new Value(Value.TYPE_DATETIME, registed);
                entry.setRegistedTime(value.dateValue());
            }
        } catch (ValueConvertException e) {
            entry.setRegistedTime(new Date());
        }
        // The entry is registered in both maps before its flows are read. Because the entry itself
        // is the FlowInfo list, processFlow appends to it directly.
        _map.put(id, entry);
        _filenameMap.put(id);
        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (isProjectMapNode(node, "Flow")) {
                processFlow((Element)node, id, entry);
            }
        }
        log.debug(101, id);

        // Only entries whose cache type is 2 or 3 join the post-pass in processProjectMap.
        if (cache == 2
         || cache == 3) {
            cacheList.add(entry);
        }
    }

    private void processFlow(Element el, ProjectId id, List<FlowInfo> list) {
        String name = el.getAttribute("name");
        String fid = el.getAttribute("id");
        // A flow without an id uses its name as the id.
        if (fid.length() == 0) {
            fid = name;
        }
        list.add(new FlowInfo(name, fid));
        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (isProjectMapNode(node, "Trigger")) {
                processTrigger((Element)node, id, name);
            }
        }
    }

    private void processTrigger(Element el, ProjectId id, String flowName) {
        TriggerManager tm = FlowEngine.getTriggerManager();
        if (tm == null) {
            return;
        }

        String strType = el.getAttribute("type");
        try {
            // The result is discarded; only an exception thrown for the type matters.
            Trigger.strToType(strType);
            Trigger old = Trigger.create(id, flowName, el);
            if (old == null) {
            	log.warn(1002, new QName(el), el.getAttribute("type"));
            	return;
            }
        	// A trigger of the old model is converted to the trigger2 form before registration. A
        	// null result is skipped without a warning.
        	com.pelvonia.asteria.flowengine2.trigger2.Trigger t =
					TriggerUtil.convertToNew(old);
			if (t != null) {
				tm.register(t);
			}
        } catch (TriggerException e) {
        	log.warn(1002, new QName(el), el.getAttribute("type"));
        	log.warn(e.getFormatMessage());
        } catch (com.pelvonia.asteria.flowengine2.trigger2.TriggerException e) {
        	log.warn(1002, new QName(el), el.getAttribute("type"));
        	log.warn(e.getFormatMessage());
        }
    }

    private void doSaveProjectMap(String filename) {
        if (isModified()) {
            _backup.backup();
        }
        // The whole map is rebuilt from memory on each save and written indented. A write error is
        // logged, not thrown.
        Document doc = getProjectMap();
        try {
            OutputStreamByFile os = new OutputStreamByFile(filename);
            try {
                XMLWriter writer = new XMLWriter(os);
                writer.setIndent(true);
                writer.write(doc);
            } finally {
                os.close();
            }
        } catch (IOException e) {
            log.error(2102, filename);
        }
    }

    public void beginUpdates() {
        synchronized (getLockObject()) {
            // Nested calls neither reset the count nor nest. A single endUpdates closes the block.
            if (!_bInUpdate) {
                _bInUpdate = true;
                _updateCount = 0;
            }
        }
    }
    public void endUpdates() {
        synchronized (getLockObject()) {
            if (_bInUpdate) {
                _bInUpdate = false;
                // All deferred saves collapse into one doSave with the last deferred username.
                // With nothing deferred, nothing is written.
                if (_updateCount > 0) {
                    doSave(_updateUsername);
                    _updateUsername = null;
                }
                _updateCount = 0;
            }
        }
    }

}
