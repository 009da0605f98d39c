package com.elrorio.util;

import java.util.concurrent.TimeUnit;

/**
 * An immutable time span, held in milliseconds.
 */
public final class Time implements Comparable<Time> {
    private final long millis;

    public static Time millis(long value) {
        return new Time(value);
    }

    public static Time seconds(long value) {
        return new Time(TimeUnit.SECONDS.toMillis(value));
    }

    public static Time minutes(long value) {
        return new Time(TimeUnit.MINUTES.toMillis(value));
    }

    public static Time hours(long value) {
        return new Time(TimeUnit.HOURS.toMillis(value));
    }

    public static Time days(long value) {
        return new Time(TimeUnit.DAYS.toMillis(value));
    }

    private Time(long millis) {
        this.millis = millis;
    }

    public long toMillis() {
        return millis;
    }

    public long toSeconds() {
        return TimeUnit.MILLISECONDS.toSeconds(millis);
    }

    public long toMinutes() {
        return TimeUnit.MILLISECONDS.toMinutes(millis);
    }

    public long toDays() {
        return TimeUnit.MILLISECONDS.toDays(millis);
    }

    public void sleep() throws InterruptedException {
        Thread.sleep(millis);
    }

    /**
     * Sleeps for this span; an interrupt ends the sleep early and keeps the thread's interrupt
     * flag set.
     */
    public void sleepSafe() {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int compareTo(Time o) {
        return Long.compare(millis, o.millis);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Time && ((Time) o).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }

    @Override
    public String toString() {
        return millis + " ms";
    }
}
