/*
 * Guards a data file with a sibling ".lock" file so that separate processes do not use it at the
 * same time, and opens the file while holding that lock. Within one instance the lock is
 * re-entrant through a counter: each open call takes the lock and close releases it, so every open
 * must be paired with one close. Only one handle is kept in _fd, and each open replaces it.
 */
package com.pelvonia.asteria.statistics;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class AccessFile {
    private String _filename;
    private File _lockfile;
    /**
     * Nesting depth of lock/trylock calls on this instance; the lock file exists while the depth
     * is above zero.
     */
    private int _lockcount;
    private RandomAccessFile _fd = null;

    AccessFile(String filename) {
        _filename = filename;
        _lockfile = new File(filename + ".lock");
    }

    String getFilename() {
        return _filename;
    }

    RandomAccessFile openRead() throws IOException {
        lock();
        try {
            // Cleared first so that a failed open leaves no stale handle; the lock taken above is
            // released before the exception is rethrown.
            _fd = null;
            _fd = new RandomAccessFile(_filename, "r");
            return _fd;
        }
        catch (IOException e) {
            unlock();
            throw e;
        }
    }

    RandomAccessFile openReadWrite() throws IOException {
        lock();
        try {
            _fd = null;
            _fd = new RandomAccessFile(_filename, "rw");
            return _fd;
        }
        catch (IOException e) {
            unlock();
            throw e;
        }
    }

    RandomAccessFile getFD() {
        return _fd;
    }

    void close() {
        if (_fd != null) {
            try {
                _fd.close();
            }
            catch (IOException e) {
            }
            finally {
                _fd = null;
            }
        }
        unlock();
    }

    void lock() {
        if (_lockcount != 0) {
            _lockcount++;
            return;
        }
        // Polls every 100 ms until createNewFile succeeds; deleting a stale lock only clears the
        // way, and the next pass still has to win the creation.
        while (true) {
            try {
                if (_lockfile.createNewFile()) {
                    break;
                }
                // lockfiled가 15분동안 바뀌었는지 체크해서 바뀌지 않았으면 강제로 지운다.
                if (_lockfile.lastModified() < System.currentTimeMillis() - 15*60*1000) {
                    _lockfile.delete();
                }
            }
            catch (IOException e) {
                // 잠금 파일을 만들 수 없다.
                // ex. 디렉토리에 쓰기 권한없음.
            }
            try {
                Thread.sleep(100); // 0.1초
            }
            catch (InterruptedException e) {
            }
        }
        _lockcount = 1;
    }

    boolean trylock() {
        // A nested call succeeds at once; otherwise one creation attempt is made and the method
        // never waits.
        if (_lockcount != 0) {
            _lockcount++;
            return true;
        }
        try {
            if (_lockfile.createNewFile() == false) {
                return false;
            }
            _lockcount = 1;
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Decrements the depth and deletes the lock file once it reaches zero, including when called
     * with no lock held.
     */
    void unlock() {
        if (_lockcount != 0) {
            _lockcount--;
        }
        if (_lockcount == 0) {
            _lockfile.delete();
        }
    }
}
