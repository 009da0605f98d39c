/*
 * A standalone logger, named by a random UUID, that sends records only to one flushing stream
 * handler, which can be swapped for a new stream at run time. The constructor strips inherited
 * handlers and parent forwarding. The public addHandler and removeHandler do nothing, so only this
 * class changes its handler, through super calls. setLevel and stream(OutputStream) keep the
 * logger and handler levels equal.
 */
package com.elrorio.util.log;

import com.elrorio.util.IOTools;
import com.elrorio.util.Parameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.UUID;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

public class DebugStreamLogger extends Logger {

    public static DebugStreamLogger systemOutLogger(final Level level) {
        // DebugStreamHandler here means the nested class below, not the package class of the same
        // name.
        final DebugStreamHandler handler = new DebugStreamHandler(System.out, new SimpleFormatter());
        return new DebugStreamLogger(handler, level);
    }

    public static DebugStreamLogger loggerFor(final File file, final Level level) throws Exception {
        // The file is opened in append mode.
        final DebugStreamHandler handler = new DebugStreamHandler(new FileOutputStream(file, true), new SimpleFormatter());
        return new DebugStreamLogger(handler, level);        
    }

    public static DebugStreamLogger loggerFor(final Path file, final Level level) throws Exception {
        return loggerFor(file.toFile(), level);
    }

    private DebugStreamHandler handler;
    
    public DebugStreamLogger(final DebugStreamHandler handler, final Level level) {
        super(UUID.randomUUID().toString(), null);
        clearHandlers();
        super.addHandler(handler);
        // handler must be assigned before setLevel runs, because the overridden setLevel also sets
        // the handler's level.
        this.handler = handler;
        setLevel(level);
    }

    public void addHandler(final Handler handler) throws SecurityException { }

    public void removeHandler(final Handler handler) throws SecurityException { }
    
    @Override
    public void setLevel(final Level newLevel) throws SecurityException {
        super.setLevel(newLevel);
        handler.setLevel(newLevel);
    }
    
    public void stream(final OutputStream stream) {
        Parameters.assertNotNull(stream);
        // Closing the old handler closes its stream, unless that stream is System.out.
        handler.close();
        super.removeHandler(handler);
        handler = new DebugStreamHandler(stream, new SimpleFormatter());
        final Level level = getLevel();
        // A logger with no level of its own yields null, which maps to OFF here.
        handler.setLevel((level != null) ? level : Level.OFF);
        super.addHandler(handler);
    }
    
    public OutputStream stream() {
        return handler.stream();
    }
    
    public void closeStream() {
        // Closes the current stream directly, without the System.out check that the handler's
        // close makes.
        IOTools.close(stream());
    }
    
    private void clearHandlers() {
        for (final Handler handler : getHandlers()) {
            super.removeHandler(handler);
        }
        setUseParentHandlers(false);
    }
    
    public static class DebugStreamHandler extends StreamHandler {
        
        private final OutputStream out;
        
        public DebugStreamHandler(final OutputStream out, final Formatter formatter) {
            super(out, formatter);
            this.out = out;
            setLevel(Level.ALL);
        }
        
        @Override
        public void publish(final LogRecord record) {
            if (isLoggable(record)) {
                super.publish(record);
                flush();
            }
        }

        @Override
        public synchronized void close() throws SecurityException {
            if (out != System.out) {
                super.close();
            }
        }

        public OutputStream stream() {
            return out;
        }
    }
}
