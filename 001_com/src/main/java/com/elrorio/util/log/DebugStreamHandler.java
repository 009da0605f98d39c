/*
 * A StreamHandler that flushes after every record it accepts, so output reaches the stream at
 * once, and that keeps the stream so callers can get it back.
 */
package com.elrorio.util.log;

import java.io.OutputStream;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

public class DebugStreamHandler extends StreamHandler {

    private final OutputStream out;

    public DebugStreamHandler(final OutputStream out, final Formatter formatter) {
        super(out, formatter);
        this.out = out;
    }

    public DebugStreamHandler(final OutputStream out) {
        this(out, new DebugFormatter());
    }

    @Override
    public void publish(final LogRecord record) {
        // Records below the level or rejected by the filter are neither written nor flushed.
        if (isLoggable(record)) {
            super.publish(record);
            flush();
        }
    }

    public OutputStream stream() {
        return out;
    }
}
