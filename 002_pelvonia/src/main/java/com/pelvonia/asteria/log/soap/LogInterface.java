/*
 * Server-side entry points for the log service. Every call first looks up the login session for
 * the given id. File names are resolved under the configured system log path, and checkInLogDir
 * rejects any name whose canonical path leaves that directory. search keeps a SkipInfo for each
 * file name in a session map, reuses it on later searches and drops it when closeLog is called.
 * Each request builds its own LogEngine and closes it in a finally block.
 */
package com.pelvonia.asteria.log.soap;

import com.pelvonia.asteria.communication.CommunicationBase;
import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.iframework.configuration.LogConf;
import com.pelvonia.asteria.log.analyze.AnalyzeRequest;
import com.pelvonia.asteria.log.analyze.AnalyzeResult;
import com.pelvonia.asteria.log.parser.LogEngine;
import com.pelvonia.asteria.log.parser.SearchRequest;
import com.pelvonia.asteria.log.parser.SearchResult;
import com.pelvonia.asteria.log.parser.SkipInfo;
import com.pelvonia.asteria.session.AsteriaSession;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

public class LogInterface extends CommunicationBase
{
    /**
     * This session key holds a map from file name to SkipInfo.
     */
    private static final String SKIP_INFO_KEY = "*******SkipInfo******";
    private static final int SKIP_INFO_LINES = 10000;


    public static String[] getLogFileNames(String sessionid, String logName) throws CommunicationException, FileNotFoundException, SAXException, IOException
    {
        debug(EVENT_SESSION, 203,"getLogFileNames");

        // The session is looked up only to require a valid login, and the returned object is not
        // used.
        getLoginSession(sessionid);

        LogConf logConf = new LogConf();
        File logDir = new File(logConf.getSystemLogPath());
        // The name "application" lists its subdirectory without a filter. Any other name acts as a
        // prefix, so "system" matches both "system.log" and "system.log.1". A null logName throws
        // NullPointerException, and list returns null if the directory is missing.
        if(logName.equals("application")) {
            logDir = new File(logDir, "application");
            return logDir.list();
        }
        else {
            return logDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(logName);
                }
            });
        }
    }

    public static SearchResult search(String sessionid, String filename, SearchRequest request) throws CommunicationException, IOException, SAXException
    {
        debug(EVENT_SESSION, 203,"search");

        AsteriaSession session =  getLoginSession(sessionid);

        LogConf logConf = new LogConf();
        File f = new File(logConf.getSystemLogPath(), filename);
        // The containment check runs before the existence check, so a name such as "../x" fails
        // with the same FileNotFoundException as a missing file.
        checkInLogDir(logConf.getSystemLogPath(), f, filename);
        if (!f.exists())
            throw new FileNotFoundException(filename);

        // Skip information is kept per file in the session until the log is closed
        Map map = (Map)session.get(SKIP_INFO_KEY);
        // The map is created on the first search in a session.
        if (map == null)
        {
            map = new HashMap();
            session.put(SKIP_INFO_KEY, map);
        }
        SkipInfo si = (SkipInfo)map.get(filename);
        if (si == null)
        {
            // The first search of a file creates its SkipInfo, and later searches reuse that same
            // object.
            si = new SkipInfo(SKIP_INFO_LINES);
            map.put(filename, si);
        }

        LogEngine engine = new LogEngine(f, null, si);
        try {
            return engine.search(request);
        } finally {
            // The engine is closed even when search throws, but the SkipInfo outlives it in the
            // session.
            engine.close();
        }
    }

    public static void closeLog(String sessionid, String filename) throws CommunicationException, IOException
    {
        debug(EVENT_SESSION, 203,"closeLog");

        AsteriaSession session =  getLoginSession(sessionid);

        Map map = (Map)session.get(SKIP_INFO_KEY);
        // If no search ran, there is no map. Removing an unknown file name does nothing.
        if (map != null)
            map.remove(filename);
    }



    public static AnalyzeResult analyze(String sessionid, String filename, AnalyzeRequest request) throws CommunicationException, IOException, SAXException
    {
        debug(EVENT_SESSION, 203,"flowExecuteAnalize");

        getLoginSession(sessionid);


        LogConf logConf = new LogConf();

        File f = new File(logConf.getSystemLogPath(), filename);
        checkInLogDir(logConf.getSystemLogPath(), f, filename);
        if (!f.exists())
            throw new FileNotFoundException(filename);

        // Unlike search, no SkipInfo is passed and nothing is stored in the session.
        LogEngine engine = new LogEngine(f, null);
        try{
            return engine.analyze(request);
        } finally {
            engine.close();
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Path.startsWith compares whole name
     * elements, so "/var/log2/a" is not inside "/var/log". For example, a log path of "/var/log"
     * with the name "../etc/passwd" resolves to "/etc/passwd" and is rejected.
     */
    private static void checkInLogDir(String logPath, File f, String filename) throws IOException
    {
        File base = (f.getParentFile() != null && (logPath == null || logPath.length() == 0))
            ? f.getParentFile().getCanonicalFile()
            : new File(logPath).getCanonicalFile();
        File target = f.getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath()))
            throw new FileNotFoundException(filename);
    }
}
