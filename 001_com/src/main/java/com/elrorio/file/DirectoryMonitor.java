/*
 * Polls a fixed set of directories on a background thread and prints a line when a regular file
 * appears, disappears or gets a new modification time. start launches a polling thread only when
 * none is marked running. stop only clears the flag, so the thread ends after finishing its
 * current pass and sleep. Each pass compares the current listing with the previous pass's names
 * and timestamps, then stores the current listing as the new previous one. On the first pass the
 * previous snapshot is empty, so every existing file is reported as new.
 */
package com.elrorio.file;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DirectoryMonitor {
    private volatile boolean running = false;
    private volatile DirectoryMonitorThread monitor;
    private File[] dirs;
    private int delay;

    public DirectoryMonitor(File[] dirs, int delay) {
        this.dirs = dirs;
        this.delay = delay;
    }

    public void start() {
        // Synchronizing makes the check and set of running atomic, so two concurrent start calls
        // cannot launch two threads.
        synchronized(this) {
            if (!running) {
                running = true;
                monitor = new DirectoryMonitorThread();
                monitor.start();
            }
        }
    }

    public void stop() {
        running = false;
    }

    class DirectoryMonitorThread extends Thread {
        /**
         * Maps indexed like dirs, holding the current name-to-File listing, the previous listing,
         * and the previous name-to-lastModified timestamps.
         */
        private Map[] currFiles = new HashMap[dirs.length];
        private Map[] prevFiles = new HashMap[dirs.length];
        private Map[] prevFileDates = new HashMap[dirs.length];

        @Override
        public void run() {
            for (int i = 0; i < dirs.length; i++) {
                currFiles[i] = new HashMap();
                prevFiles[i] = new HashMap();
                prevFileDates[i] = new HashMap();
            }

            // Comparing monitor with this lets an older thread exit once stop and start have
            // replaced it with a new one.
            while (running && monitor == this) {
                File[] files;
                System.out.println("Checking dir");
                for (int i = 0; i < dirs.length; i++) {
                    files = dirs[i].listFiles();
                    currFiles[i].clear();

                    // listFiles gives null when the directory cannot be listed. That directory
                    // then counts as empty, so every file from its previous pass is reported
                    // removed.
                    if (files != null) {
                        for (int j = 0; j < files.length; j++) {
                            if (files[j].isFile())
                                currFiles[i].put(files[j].getName(), files[j]);
                        }
                    }

                    Iterator iter = currFiles[i].keySet().iterator();
                    String name;
                    while (iter.hasNext()) {
                        name = (String) iter.next();
                        if (!prevFiles[i].containsKey(name))
                            System.out.println("New file added");
                    }

                    iter = prevFiles[i].keySet().iterator();
                    while (iter.hasNext()) {
                        name = (String) iter.next();

                        if (!currFiles[i].containsKey(name))
                            System.out.println("File removed");
                        else {
                            File currFile = (File)currFiles[i].get(name);
                            // prevFileDates has an entry for every key of prevFiles, because both
                            // are filled from the same listing at the end of each pass.
                            Long prevTimestamp = (Long)prevFileDates[i].get(name);

                            if (prevTimestamp.longValue() != currFile.lastModified())
                                System.out.println("File changed");
                        }
                    }

                    prevFiles[i].clear();
                    prevFiles[i].putAll(currFiles[i]);
                    prevFileDates[i].clear();

                    iter = currFiles[i].keySet().iterator();
                    while (iter.hasNext()) {
                        String key = (String) iter.next();
                        File currFile = (File)currFiles[i].get(key);
                        prevFileDates[i].put(key, currFile.lastModified());
                    }
                }

                try {
                    Thread.sleep(delay);
                }
                catch (InterruptedException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }
}
