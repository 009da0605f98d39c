/*
 * Hands out TimeZone objects: the JVM default, a zone looked up by id, and one static instance
 * shared by getUtc and getGmt.
 */
package com.pelvonia.asteria.flowengine2.util.velocity;

import java.util.TimeZone;

class TimeZoneService {
    private static TimeZone _utc = TimeZone.getTimeZone("");

    public TimeZoneService() {
    }

    public TimeZone getDefault() {
        return TimeZone.getDefault();
    }

    public TimeZone getUtc() {
        return _utc;
    }

    public TimeZone getGmt() {
        return _utc;
    }

    /**
     * Delegates to TimeZone.getTimeZone, which falls back to GMT for an unknown id.
     */
    public TimeZone getTimeZone(String id) {
        return TimeZone.getTimeZone(id);
    }
}
