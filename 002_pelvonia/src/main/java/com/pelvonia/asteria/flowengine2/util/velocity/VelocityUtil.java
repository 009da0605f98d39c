/*
 * Exposes two shared helpers for templates: one formats the current time, the other builds a UUID
 * string with a chosen separator. Private constructors leave the static getters as the only way to
 * obtain them.
 */
package com.pelvonia.asteria.flowengine2.util.velocity;

import com.pelvonia.asteria.util.uuid.UUID;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VelocityUtil {
    private static final String DEFAULT_FORMAT = "yyyyMMddHHmmss";

    private static final DateTool DATE = new DateTool();
    private static final UUIDTool UUID = new UUIDTool();

    public static DateTool getDateTool() {
        return DATE;
    }

    public static UUIDTool getUUIDTool() {
        return UUID;
    }

    public static class DateTool {
        private DateTool() {
        }

        public String toString() {
            return toString(DEFAULT_FORMAT);
        }

        /**
         * A new SimpleDateFormat is built per call, so the shared DateTool keeps no formatter
         * state; the default pattern gives fourteen digits, year down to second.
         */
        public String toString(String format) {
            SimpleDateFormat f = new SimpleDateFormat(format);
            return f.format(new Date());
        }
    }

    public static class UUIDTool {
        private UUIDTool() {
        }

        public String toString() {
            return toString("-");
        }

        /**
         * Each call builds a new UUID object; the no-argument form passes a hyphen as separator.
         */
        public String toString(String sep) {
            return new UUID().toString(sep);
        }
    }
}
