/*
 * An immutable span made of a count and a TimeUnit. Conversions and sleeping go through the unit.
 * Ordering, equality and hashing all use the millisecond value, so seconds(1) equals millis(1000).
 */
package com.elrorio.util;

import java.util.concurrent.TimeUnit;

/**
 * An immutable time span: a count of time units.
 */
public final class Time implements Comparable<Time> {
    public final long value;
    public final TimeUnit unit;

    public static Time millis(long value) {
        return new Time(value, TimeUnit.MILLISECONDS);
    }

    public static Time seconds(long value) {
        return new Time(value, TimeUnit.SECONDS);
    }

    public static Time minutes(long value) {
        return new Time(value, TimeUnit.MINUTES);
    }

    public static Time hours(long value) {
        return new Time(value, TimeUnit.HOURS);
    }

    public static Time days(long value) {
        return new Time(value, TimeUnit.DAYS);
    }

    public Time(long value, TimeUnit unit) {
        // A null unit is rejected here, so every other method can call the unit.
        Parameters.assertNotNull(unit);
        this.value = value;
        this.unit = unit;
    }

    public long toMillis() {
        // TimeUnit truncates and saturates: millis(1500).toSeconds() is 1, and an overflowing
        // result becomes Long.MAX_VALUE or MIN_VALUE.
        return unit.toMillis(value);
    }

    public long toSeconds() {
        return unit.toSeconds(value);
    }

    public long toMinutes() {
        return unit.toMinutes(value);
    }

    public long toDays() {
        return unit.toDays(value);
    }

    public void sleep() throws InterruptedException {
        // TimeUnit.sleep does nothing for a value of zero or less.
        unit.sleep(value);
    }

    /**
     * Sleeps for this span; an interrupt ends the sleep early and keeps the thread's interrupt
     * flag set.
     */
    public void sleepSafe() {
        try {
            unit.sleep(value);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int compareTo(Time o) {
        // Units finer than milliseconds lose precision here: 999 microseconds compares equal to
        // millis(0).
        return Long.compare(toMillis(), o.toMillis());
    }

    @Override
    public boolean equals(Object o) {
        // Matches compareTo, so equal spans may still print differently, as "60 seconds" and "1
        // minutes".
        return o instanceof Time && ((Time) o).toMillis() == toMillis();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(toMillis());
    }

    @Override
    public String toString() {
        // The unit is printed in lowercase and always in plural form.
        return value + " " + unit.name().toLowerCase();
    }
}
