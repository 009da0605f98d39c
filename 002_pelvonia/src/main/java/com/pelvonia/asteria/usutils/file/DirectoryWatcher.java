/*
 * Polls a directory on a background timer and tells registered listeners when its contents change
 * or it cannot be read. Each tick runs watchDirectory, which compares an MD5 digest of the sorted
 * entry names and modification times with the previous tick's digest. The constructor starts
 * polling through resume. suspend cancels the timer and then uses the running flag, guarded by
 * runningChanged, to wait until any tick in progress has finished. Listeners are called on the
 * timer thread.
 */
package com.pelvonia.asteria.usutils.file;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class DirectoryWatcher {
    private File directory;
    private Timer timer;
    /**
     * Monitor for the running flag: watchDirectory notifies on it when a tick starts and ends, and
     * suspend waits on it.
     */
    private Object runningChanged;
    private boolean running;
    private boolean suspended;
    /**
     * Digest from the previous tick. Null means there was none or hashing failed, and in that case
     * the next successful hash counts as a change.
     */
    private byte[] lastHash;
    /**
     * Keeps error from firing on every tick while the directory stays unreadable; it is cleared
     * after the next change notification.
     */
    private boolean notifiedError;
    private int pollingInterval;
    private ArrayList<DirectoryWatcherListener> listeners;
    private static final int DEFAULT_POLLING_INTERVAL = 1000;

    public DirectoryWatcher(File directory) {
        this(directory, false, DEFAULT_POLLING_INTERVAL);
    }

    public DirectoryWatcher(File directory, boolean kick) {
        this(directory, kick, DEFAULT_POLLING_INTERVAL);
    }

    /**
     * With kick set, lastHash starts null, so the first tick that hashes successfully reports a
     * change even if nothing moved.
     */
    public DirectoryWatcher(File directory, boolean kick, int pollingInterval) {
        this.directory = directory;
        if (kick) {
            lastHash = null;
        } else {
            lastHash = getHash();
        }
        notifiedError = false;
        listeners = new ArrayList<DirectoryWatcherListener>();
        runningChanged = new Object();
        running = false;
        suspended = true;
        this.pollingInterval = pollingInterval;
        resume();
    }

    public void addListener(DirectoryWatcherListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DirectoryWatcherListener listener) {
        listeners.remove(listener);
    }

    public File getDirectory() {
        return directory;
    }

    public void suspend() {
        if (!suspended) {
            // Cancelling stops future ticks but not one already running, so the loop below waits
            // for running to drop before marking the watcher suspended.
            timer.cancel();
            while (running) {
                synchronized (runningChanged) {
                    try {
                        if (running) {
                            runningChanged.wait();
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }
            suspended = true;
        }
    }

    public void resume() {
        if (suspended) {
            // A cancelled Timer cannot take new tasks, so each resume needs a fresh one; the first
            // tick comes one polling interval after this call.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                    public void run() {
                        watchDirectory();
                    }
                }, pollingInterval, pollingInterval);
            suspended = false;
        }
    }

    private void watchDirectory() {
        // Informiere andere Threads, dass wir gerade laufen
        synchronized (runningChanged) {
            running = true;
            runningChanged.notify();
        }
        try {
        byte[] thisHash = getHash();
        // Hindere den Watcher nunmehr, auf Änderungen zu reagieren, wenn
        // (a) Die Hashwerte gleich sind oder
        // (b) Wir bereits einen Fehler gemeldet haben
        if ((thisHash != null && lastHash != null &&
                 !MessageDigest.isEqual(thisHash, lastHash)) ||
                (thisHash != null && lastHash == null)) {
            // Hier ist etwas passiert
            for (int i=0; i<listeners.size(); i++) {
                listeners.get(i).changed(this);
            }
            notifiedError = false;
        } else if (thisHash == null && !notifiedError) {
            // Hashing schlug fehl
            for (int i=0; i<listeners.size(); i++) {
                listeners.get(i).error(this);
            }
            notifiedError = true;
        }
        // A null hash is stored too, so once the directory is readable again the next tick sees
        // lastHash null and reports a change.
        lastHash = thisHash;
        } finally {
            synchronized (runningChanged) {
                running = false;
                runningChanged.notifyAll();
            }
        }
    }

    private byte[] getHash() {
        if (directory.canRead()) {
            try {
                MessageDigest hash = MessageDigest.getInstance("MD5");
                String[] entries = directory.list();
                // An empty or unlistable directory skips the loop and still returns the digest of
                // no input, which is non-null, so it is not treated as an error.
                if (!(entries == null || entries.length == 0)) {
                    // Das Verzeichnis ist a) kein Dateiname,
                    // b) nicht leer und c) lesbar

                    // Verzeichnisinhalt (Dateinamen und
                    // letzte Änderungszeiten) zusammenhaengen
                    Arrays.sort(entries);
                    // Entries are sorted first so that listing order does not affect the digest.
                    // Each name is followed by its modification time as eight big-endian bytes;
                    // for example, 0x0102030405060708 becomes 01 02 03 04 05 06 07 08.
                    byte[] bytes = new byte[8];
                    for (int i=0; i<entries.length; i++) {
                        hash.update(entries[i].getBytes());
                        File thisFile =
                            new File(directory, entries[i]);
                        long mod = thisFile.lastModified();
                        bytes[0] = (byte)(((mod >> 56) & 0xFF));
                        bytes[1] = (byte)(((mod >> 48) & 0xFF));
                        bytes[2] = (byte)(((mod >> 40) & 0xFF));
                        bytes[3] = (byte)(((mod >> 32) & 0xFF));
                        bytes[4] = (byte)(((mod >> 24) & 0xFF));
                        bytes[5] = (byte)(((mod >> 16) & 0xFF));
                        bytes[6] = (byte)(((mod >> 8) & 0xFF));
                        bytes[7] = (byte)(((mod) & 0xFF));
                        hash.update(bytes);
                    }
                }
                return hash.digest();
            } catch (NoSuchAlgorithmException e) {
                return null;
            }
        } else {
            // Verzeichnis ist nicht lesbar
            return null;
        }
    }
}
