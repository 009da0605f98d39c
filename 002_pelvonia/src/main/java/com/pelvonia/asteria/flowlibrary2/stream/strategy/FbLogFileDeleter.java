/*
 * Collects the log files of file-based streams found on components' output connectors or in single
 * streams, and cleans them in a deferred way. Add calls fill a delete list, exclude calls fill a
 * keep list, and doDelete cleans what is in the first but not the second. Because exclusion is
 * applied only inside doDelete, it wins whatever the order of add and exclude calls. The static
 * helpers instead clean a component's log files at once, or empty the whole logs directory.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowengine2.execute.FlowExecuter;
import com.pelvonia.asteria.flowengine2.execute.FlowInvokerExecuter;
import com.pelvonia.asteria.flowengine2.execute.SubFlowExecuter;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentExit;
import com.pelvonia.asteria.flowengine2.flow.OutputConnector;
import com.pelvonia.asteria.flowlibrary2.component.control.StartComponent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamDataStrategyFB.StreamDataFbLogFile;
import com.pelvonia.asteria.iframework.PathManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FbLogFileDeleter {
    
    /**
     * Log files to clean in doDelete; contains checks before each add keep it free of duplicates.
     */
    List<StreamDataFbLogFile> fbStreamsToDelete = new ArrayList<StreamDataFbLogFile>();
    /**
     * Log files that doDelete leaves alone even if they were also added for deletion.
     */
    List<StreamDataFbLogFile> fbStreamsToExclude = new ArrayList<StreamDataFbLogFile>();
    
    public void addForDelete(Component component, FlowExecuter caller) {
        Set<StreamDataFbLogFile> logFiles = getLogFilesFromComponent(component);
        
        // Streams of a StartComponent run by a SubFlowExecuter or FlowInvokerExecuter are
        // excluded; every other component's streams are queued for deletion.
        if (component instanceof StartComponent && (caller instanceof SubFlowExecuter || caller instanceof FlowInvokerExecuter)) {
            for (StreamDataFbLogFile logFile : logFiles) {
                if (!fbStreamsToExclude.contains(logFile)) {
                    fbStreamsToExclude.add(logFile);
                }
            }
        }
        else {
            for (StreamDataFbLogFile logFile : logFiles) {
                if (!fbStreamsToDelete.contains(logFile)) {
                    fbStreamsToDelete.add(logFile);
                }
            }
        }
    }
    
    /**
     * As addForDelete(component, caller), done only when the flow uses file-based streams: other
     * flows have no log files to collect.
     */
    public void addForDelete(Component component, FlowExecuter caller, boolean useFileBasedStreams) {
        if (useFileBasedStreams) {
            addForDelete(component, caller);
        }
    }

    public void addForDelete(StreamDataObject stream) {
        Set<StreamDataFbLogFile> logFiles = StreamDataStrategyFB.getLogFilesFromStream(stream);
        for (StreamDataFbLogFile logFile : logFiles) {
            if (!fbStreamsToDelete.contains(logFile)) {
                fbStreamsToDelete.add(logFile);
            }
        }
    }
    
    public void excludeFromDelete(StreamDataObject stream) {
        Set<StreamDataFbLogFile> logFiles = StreamDataStrategyFB.getLogFilesFromStream(stream);
        for (StreamDataFbLogFile logFile : logFiles) {
            if (!fbStreamsToExclude.contains(logFile)) {
                fbStreamsToExclude.add(logFile);
            }
        }
    }
    
    public void doDelete() {
        // Excluded files are removed first, so a file in both lists is never cleaned here.
        fbStreamsToDelete.removeAll(fbStreamsToExclude);
        
        for (StreamDataFbLogFile logFile : fbStreamsToDelete) {
            logFile.clean();
        }
    }

    
    
    //HELPERS
    public static boolean deleteAllFbStreamLogs() throws IOException {
        boolean deleted = false;
        
        // Each entry of the logs folder under the system data path is walked in turn.
        File logDir =  new File(PathManager.getSystemDataPath() + "/logs");
        
        if (logDir.exists() && logDir.isDirectory()) {
            for (File subDir : logDir.listFiles()) {
                // Files.walk includes the starting entry itself; reverse ordering puts each child
                // before its parent directory, so directories are already empty when their turn
                // comes.
                Iterator<Path> filesIter = Files.walk(subDir.toPath()).sorted(Comparator.reverseOrder()).iterator();
                while (filesIter.hasNext()) {
                    Path path = filesIter.next();
                    // A failed delete is skipped silently; the result is true if at least one path
                    // was removed, and false if the folder is missing or nothing could be deleted.
                    if (path.toFile().delete()) {
                        deleted = true;
                    }
                }
            }
        }
        
        return deleted;
    }
    
    public static Set<StreamDataFbLogFile> getLogFilesFromComponent(Component component) {
        Set<StreamDataFbLogFile> streams = new HashSet<StreamDataFbLogFile>();
        
        // For every state exit, the default connector and all sub-connectors are read; the set
        // drops log files shared by several connectors.
        String[] states = component.getStateArray();
        for (int i = 0; i < states.length; ++i) {
            ComponentExit exit = component.getComponentExit(states[i]);
            streams.addAll(StreamDataStrategyFB.getLogFilesFromStream(exit.getDefaultConnector().getStream()));
            Iterator it = exit.subConnectors();
            while (it.hasNext()) {
                OutputConnector sub = (OutputConnector)it.next();
                streams.addAll(StreamDataStrategyFB.getLogFilesFromStream(sub.getStream()));
            }
        }
        
        return streams;
    }
    
    public static void deleteFbLogFilesForComponent(Component component, StreamDataObject exclStream) {
        // Immediate variant: the component's log files are cleaned now, except those of the given
        // stream.
        Set<StreamDataFbLogFile> exclFiles = new HashSet<StreamDataFbLogFile>();
        exclFiles.addAll(StreamDataStrategyFB.getLogFilesFromStream(exclStream));
        
        deleteFbLogFilesForComponent(component, exclFiles);
    }
    
    public static void deleteFbLogFilesForComponent(Component toBeCleaned, Component exclComponentStreams) {
        Set<StreamDataFbLogFile> exclFiles = new HashSet<StreamDataFbLogFile>();
        // Here the exclusion set is every log file on the other component's output connectors.
        exclFiles.addAll(getLogFilesFromComponent(exclComponentStreams));
        
        deleteFbLogFilesForComponent(toBeCleaned, exclFiles);
    }
    
    private static void deleteFbLogFilesForComponent(Component component, Set<StreamDataFbLogFile> exclFiles) {
        Set<StreamDataFbLogFile> streams = getLogFilesFromComponent(component);
        // Set difference leaves only the files that are not excluded, and each one is then
        // cleaned.
        streams.removeAll(exclFiles);
        
        for (StreamDataFbLogFile logFile : streams) {
            logFile.clean();
        }
    }
}
