/*
 * Polls one file on a background thread and prints a message when its modification time changes,
 * stopping by itself once the file no longer exists. start launches a thread only when none is
 * marked running, and stop just clears the flag so the loop ends at its next check.
 */
package com.elrorio.file;

import java.io.File;

public class FileMonitor {
    private volatile boolean running = false;
    private File file;
    private volatile FileMonitorThread monitor;
    private int delay;

    public FileMonitor(File file, int delay) {
        this.file = file;
        this.delay = delay;
    }

    public void start() {
        synchronized(this) {
            if (!running) {
                running = true;
                monitor = new FileMonitorThread();
                monitor.start();
            }
        }
    }

    public void stop() {
        running = false;
    }

    class FileMonitorThread extends Thread {
        @Override
        public void run() {
            // The baseline is taken when the thread starts, so changes made before then are not
            // reported.
            long timestamp = file.lastModified();

            while (running && monitor == this) {
                System.out.println("Checking file");
                try {
                    if (file.exists()) {
                        long tmp = file.lastModified();

                        if (tmp != timestamp) {
                            timestamp = tmp;
                            System.out.println("!!!File has been modified!!!");
                        }

                        Thread.sleep(delay);
                    }
                    else {
                        System.out.println("!!!File no longer exists!!!");
                        // Clearing running lets a later start call launch a new thread.
                        running = false;
                        break;
                    }
                }
                catch (InterruptedException ie) {
                    // The interrupt is printed and polling continues; only the flag, a replaced
                    // thread or a missing file ends the loop.
                    ie.printStackTrace();
                }
            }
        }
    }
}
