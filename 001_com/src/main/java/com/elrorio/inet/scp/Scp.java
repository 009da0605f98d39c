/*
 * Copies single files between local disk and an SSH server. connect builds an ScpFileService over
 * an SSH session connector and starts it, and download and upload then need that service and fail
 * with "Not connected." otherwise. Each public method that touches the service is synchronized, so
 * transfers on one Scp run one at a time. After a successful transfer, each registered listener
 * receives an event with the file name, its local size and the elapsed milliseconds, and every
 * failure is rethrown as ScpException.
 */
package com.elrorio.inet.scp;

import com.elrorio.inet.scp.events.ScpEvent;
import com.elrorio.inet.scp.events.ScpEventListener;
import com.elrorio.inet.scp.events.ScpFileDownloadedEvent;
import com.elrorio.inet.scp.events.ScpFileUploadedEvent;
import com.elrorio.inet.ssh.SshConfiguration;
import com.elrorio.inet.ssh.SshConnectors;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.util.IOTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.log.DebugStreamLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/**
 * SCP client: copies single files to and from an SSH server. Each transfer runs on its own
 * channel of one SSH session, and the listeners are told of each file transferred.
 */
public class Scp {

    /**
     * Transfer buffer of 32 * 1024 = 32768 bytes, passed to the file service.
     */
    private static final int TRANSFER_BUFFER_SIZE = 32 * 1024;

    private final SshParameters parameters;
    private final SshConfiguration configuration;
    private final List<ScpEventListener> listeners = new CopyOnWriteArrayList<ScpEventListener>();
    /**
     * Null until connect succeeds, and set back to null by disconnect; guarded by this object's
     * lock.
     */
    private ScpFileService service;

    public Scp(SshParameters parameters, SshConfiguration configuration) {
        Parameters.assertNotNull(parameters);
        this.parameters = new SshParameters(parameters);
        Parameters.assertNotNull(configuration);
        this.configuration = configuration;
    }

    public Scp(SshParameters parameters) {
        this(parameters, SshConfiguration.defaultClientConfiguration());
    }

    public void addScpEventListener(ScpEventListener listener) {
        Parameters.assertNotNull(listener);
        listeners.add(listener);
    }

    public void removeScpEventListener(ScpEventListener listener) {
        listeners.remove(listener);
    }

    public synchronized boolean isConnected() {
        // True only when a service exists, has been started and reports itself available.
        return service != null && service.isStarted() && service.available();
    }

    public synchronized void connect() throws ScpException {
        // Calling connect while already connected does nothing and keeps the current service.
        if (isConnected()) {
            return;
        }
        ScpFileService service = new ScpFileService(
            SshConnectors.sessionConnector(parameters, configuration, DebugStreamLogger.systemOutLogger(Level.OFF)),
            TRANSFER_BUFFER_SIZE, DebugStreamLogger.systemOutLogger(Level.OFF));
        try {
            service.start(null);
        } catch (Exception e) {
            // The exception text falls back to toString() when the cause has no message.
            throw new ScpException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        }
        // The field is set only after start returns, so a failed start leaves the field as it was.
        this.service = service;
    }

    public synchronized void disconnect() {
        // A second call finds service null and does nothing.
        if (service != null) {
            service.dispose();
            service = null;
        }
    }

    /**
     * Copies the remote file into localFile, keeping the remote modification time.
     */
    public synchronized void download(String remoteFile, File localFile) throws ScpException {
        assertConnected();
        long start = System.currentTimeMillis();
        OutputStream out = null;
        try {
            out = new FileOutputStream(localFile);
            // readFile returns the remote modification time, or null when none is given.
            Long modificationTime = service.readFile(remoteFile, out, true, FileService.TransferListener.NULL);
            // The stream is closed before the timestamp is set so the file is complete first; out
            // is then nulled so the finally block has nothing left to close.
            out.close();
            out = null;
            if (modificationTime != null) {
                localFile.setLastModified(modificationTime);
            }
        } catch (Exception e) {
            throw new ScpException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        } finally {
            IOTools.close(out);
        }
        // Reached only when no exception was thrown; the duration is wall-clock time, for example
        // 1250 - 1000 = 250 ms.
        raiseEvent(new ScpFileDownloadedEvent(this, remoteFile, localFile.length(), System.currentTimeMillis() - start));
    }

    /**
     * Copies localFile into the remote directory under its own name, keeping its modification
     * time.
     */
    public synchronized void upload(File localFile, String remoteDirectory) throws ScpException {
        assertConnected();
        long start = System.currentTimeMillis();
        InputStream in = null;
        try {
            in = new FileInputStream(localFile);
            // The local length and last-modified time are read here and sent with the file, whose
            // remote name is its local name.
            service.writeFile(in, remoteDirectory, localFile.getName(), localFile.length(), null,
                localFile.lastModified(), FileService.TransferListener.NULL);
        } catch (Exception e) {
            throw new ScpException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        } finally {
            IOTools.close(in);
        }
        // The event names the local file, which is also its name in the remote directory.
        raiseEvent(new ScpFileUploadedEvent(this, localFile.getName(), localFile.length(), System.currentTimeMillis() - start));
    }

    /**
     * Called from the synchronized transfer methods, so the connection check and the transfer
     * happen under the same lock.
     */
    private void assertConnected() throws ScpException {
        if (!isConnected()) {
            throw new ScpException("Not connected.");
        }
    }

    private void raiseEvent(ScpEvent event) {
        // The CopyOnWriteArrayList iterates over a snapshot, so adding or removing listeners
        // during dispatch does not disturb the loop; listeners run while this object's lock is
        // held.
        for (ScpEventListener listener : listeners) {
            event.accept(listener);
        }
    }

    @Override
    public String toString() {
        return "Scp {host=" + parameters.getHostname() + ", port=" + parameters.getPort() + '}';
    }
}
