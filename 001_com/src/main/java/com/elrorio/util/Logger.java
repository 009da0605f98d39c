/*
 * Writes log lines to a PrintStream and drops any message below a threshold Level that can be
 * changed at run time. Every Logger on the same stream shares one reference-counted Handler, which
 * the constructor gets from a static registry, so the stream is closed only when the last such
 * Logger closes. System.out has a single handler that is never closed. The log method builds each
 * line from an optional timestamp, an optional level name and the text, and the fine, info and
 * error helpers all pass through it. Logging and level methods synchronize on the Logger, and
 * printing also synchronizes on the shared Handler.
 */
package com.elrorio.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Logger {
    private final Handler handler;
    /**
     * Threshold for printing; messages whose level is below it are dropped.
     */
    private Level level;
    private boolean showLevel = true;
    private boolean showTimestamp = true;
    /**
     * Records that this Logger has already released its handler reference, so calling close again
     * does not release it a second time.
     */
    private boolean closed;


    public Logger(Level level, PrintStream printer) {
        Assert.notNull(level);
        Assert.notNull(printer);

        this.level = level;
        handler = Handler.getInstanceFor(printer);
    }

    /**
     * Starts at OFF, so nothing is printed until setLevel lowers the threshold.
     */
    public Logger(PrintStream printer) {
        this(Level.OFF, printer);
    }

    public synchronized void close() {
        if(closed) {
            return;
        }
        closed = true;
        handler.close();
    }


    /**
     * Reports the shared handler's state, not the closed flag, so it becomes true only once every
     * Logger sharing the stream has closed, and never for System.out.
     */
    public synchronized boolean isClosed() {
        return handler.isClosed();
    }

    public synchronized Level getLevel() {
        return level;
    }

    public synchronized void setLevel(Level level) {
        Assert.notNull(level);

        this.level = level;
    }

    public synchronized void log(Logger.Level level, String message) {
        Assert.notNull(level);

        if(isClosed()) {
            return;
        }

        if(level.equals(Logger.Level.OFF)) {
            return; //never display
        }

        // Levels are ordered by value: FINE=1, INFO=2, ERROR=3, OFF=4. With the logger at INFO
        // (2), a FINE (1) message compares to 1 and is dropped, while ERROR (3) is printed; a
        // logger at OFF drops them all.
        if(this.level.compareTo(level) > 0) {
            return; //logging level is higher then what can be printed
        }

        // The line is built as timestamp, then level name, then message, each optional prefix
        // followed by a space, e.g. "<MM/dd/yyyy HH:mm:ss> INFO started".
        String msg = "";
        
        if (showTimestamp) {
            Date date = new Date(System.currentTimeMillis());
            DateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            msg += format.format(date);
            msg += " ";
        }
        
        if (showLevel) {
            msg += level;
            msg += " ";
        }
        
        msg += message;
        
        handler.print(msg);
    }

    public synchronized void fine(String message) {
        log(Level.FINE, message);
    }

    public synchronized void info(String message) {
        log(Level.INFO, message);
    }

    public synchronized void error(String message) {
        log(Level.ERROR, message);
    }

    public synchronized void error(String message, Throwable error) {
        StringWriter writer = new StringWriter();
        error.printStackTrace(new PrintWriter(writer));
        // The text falls back from the given message to the throwable's own message, then to an
        // empty string; the full stack trace follows after a space.
        String logMessage = message != null ? message : error.getMessage() != null ? error.getMessage() : "";
        error(logMessage + " " + writer.toString());
    }

    public synchronized void error(Throwable error) {
        error(error.getMessage(), error);
    }

    public PrintStream getStream() {
        return handler.getStream();
    }

    public synchronized String toString() {
        return "Logger is at " + level + " level";
    }

    public static final class Level implements Comparable {
        //OFF is biggest, while FINE is less

        public static final Level FINE = new Level("FINE", 1);

        public static final Level INFO = new Level("INFO", 2);

        public static final Level ERROR = new Level("ERROR", 3);

        public static final Level OFF = new Level("OFF", 4);


        private String name;
        private int value;


        protected Level(String name, int value) {
            Assert.notNull(name);

            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public int intValue() {
            return value;
        }

        public int hashCode() {
            return value;
        }

        public String toString() {
            return name;
        }

        /**
         * Casts to Level, so comparing with any other type throws ClassCastException.
         */
        public int compareTo(Object o) {
            Level that = (Level)o;

            if(this.value > that.value) {
                return 1;
            } else if(this.value < that.value) {
                return -1;
            }

            return 0;
        }
    }

    /**
     * One Handler per PrintStream, counting how many Loggers currently hold it.
     */
    private static class Handler {
        private static final Handler SYSTEM_OUT = new Handler(System.out);
        /**
         * Registry of handlers for streams other than System.out, keyed by the stream.
         */
        private static final Map HANDLERS = new HashMap();

        public static synchronized Handler getInstanceFor(PrintStream printer) {
            Assert.notNull(printer);

            // System.out always maps to one static handler whose count is never changed, so it
            // never reports closed.
            if(printer == System.out) {
                return SYSTEM_OUT;
            }

            // A stream that is already registered gets its count raised; a new stream's handler
            // starts at 1 for its first Logger.
            if(HANDLERS.containsKey(printer)) {
                Handler handler = (Handler)HANDLERS.get(printer);
                handler.addRef();
                return handler;
            } else {
                Handler handler = new Handler(printer);
                HANDLERS.put(printer, handler);
                return handler;
            }
        }


        private final PrintStream stream;
        private int refCount;

        private Handler(PrintStream printer) {
            this.stream = printer;
            this.refCount = 1;
        }


        private synchronized void addRef() {
            refCount++;
        }

        private synchronized void releaseRef() {
            refCount--;
        }

        public synchronized void print(String message) {
            if(isClosed()) {
                return;
            }

            stream.println(message);
        }

        public synchronized void close() {
            if(this == SYSTEM_OUT) {
                return; //system out shouldn't be closed
            }

            releaseRef();
            // The stream is closed when the last holder releases it; after that, print does
            // nothing.
            if(refCount == 0) {
                stream.close();
            }
        }

        public synchronized boolean isClosed() {
            return refCount == 0;
        }

        public PrintStream getStream() {
            return stream;
        }
        
    }
    
    
    public boolean isShowLevel() {
        return showLevel;
    }
    
    public boolean isShowTimestamp() {
        return showTimestamp;
    }
    
    public void setShowLevel(boolean b) {
        this.showLevel = b;
    }
    
    public void setShowTimestamp(boolean b) {
        this.showTimestamp = b;
    }
}
