/*
 * Describes when a scheduled action repeats, either every fixed number of seconds (INTERVAL) or at
 * a kick time on selected days (ITERATOR), with the days kept as bits in a BitSet. The constructor
 * chosen fixes the mode for good, and in ITERATOR mode also fixes WEEKLY or MONTHLY. The set/clear
 * day methods work only in the matching mode and throw IllegalStateException otherwise. The two
 * nested type classes are fixed constants that round-trip through marshall and unmarshall as plain
 * names.
 */
package com.pelvonia.asteria.schedule;

import java.util.BitSet;

public class ScheduleRepeat {

    // Type class
    public final static class RepeaterType {

        public final static RepeaterType INTERVAL = new RepeaterType("Interval");
        public final static RepeaterType ITERATOR = new RepeaterType("Iterator");

        private String _name;

        private RepeaterType(String name) {
            _name = name;
        }

        public String toString() {
            return new StringBuilder(64).append("RepeaterType(").append(_name).append(')').toString();
        }

        public boolean equals(Object obj) {
            if (obj instanceof RepeaterType) {
                RepeaterType t = (RepeaterType)obj;
                // Equality is by name, and the private constructor means the only instances are
                // the two constants.
                return _name.equals(t._name);
            }
            return false;
        }

        public String marshall() {
            return _name;
        }

        /**
         * Maps a name from marshall back to the shared constant; any other string yields null, and
         * a null argument throws NullPointerException at s.equals.
         */
        public static RepeaterType unmarshall(String s) {
            if (s.equals(INTERVAL.marshall())) return INTERVAL;
            if (s.equals(ITERATOR.marshall())) return ITERATOR;
            return null;
        }
    }

    // Type class
    public final static class IteratorType {

        public final static IteratorType WEEKLY = new IteratorType("Weekly");
        public final static IteratorType MONTHLY = new IteratorType("Monthly");

        private String _name;

        private IteratorType(String name) {
            _name = name;
        }

        public String toString() {
            return new StringBuilder(64).append("IteratorType(").append(_name).append(')').toString();
        }

        public boolean equals(Object obj) {
            if (obj instanceof IteratorType) {
                IteratorType t = (IteratorType)obj;
                return _name.equals(t._name);
            }
            return false;
        }

        public String marshall() {
            return _name;
        }

        public static IteratorType unmarshall(String s) {
            if (s.equals(WEEKLY.marshall())) return WEEKLY;
            if (s.equals(MONTHLY.marshall())) return MONTHLY;
            return null;
        }
    }

    /**
     * Used as bit index 0 in monthly mode, which days 1..31 leave free, so the month-end flag
     * shares the BitSet with calendar days.
     */
    public final static int END_OF_MONTH = 0;

    // Field
    private RepeaterType _repeaterType = RepeaterType.INTERVAL;
    /**
     * Meaningful only in INTERVAL mode; stays 0 for ITERATOR repeaters.
     */
    private long _interval = 0;
    private IteratorType _iteratorType = null;
    /**
     * Bit i set means day i is selected: weekly uses bits 1..7, monthly uses 0..31. It stays null
     * in INTERVAL mode.
     */
    private BitSet _iterator = null;
    private LocalTime _kickTime = null;
    /**
     * Set only through setValidTime, which checks neither order nor null.
     */
    private LocalTime _validstart = null;
    private LocalTime _validend = null;

    // Constructor
    public ScheduleRepeat(long second) throws IllegalArgumentException {
        // Rejects zero and negative values, so an INTERVAL repeater always has a positive
        // interval.
        if (second <= 0)
            throw new IllegalArgumentException();
         _repeaterType = RepeaterType.INTERVAL;
         _interval = second;
    }

    public ScheduleRepeat(LocalTime time) throws IllegalArgumentException {
        if (time == null)
            throw new IllegalArgumentException();
        // This shortcut gives a weekly repeater with all seven days 1..7 selected; bit 0 is left
        // unused.
        _repeaterType = RepeaterType.ITERATOR;
        _iteratorType = IteratorType.WEEKLY;
        _kickTime = time;
        _iterator = new BitSet(8);
        _iterator.set(1);
        _iterator.set(2);
        _iterator.set(3);
        _iterator.set(4);
        _iterator.set(5);
        _iterator.set(6);
        _iterator.set(7);
    }

    public ScheduleRepeat(IteratorType ittype, LocalTime time) throws IllegalArgumentException {
        if (ittype == null || time == null)
            throw new IllegalArgumentException();
        _repeaterType = RepeaterType.ITERATOR;
        _iteratorType = ittype;
        _kickTime = time;
        // The BitSet sizes are only capacity hints, and the set starts empty, so isValidIterator
        // is false until a day is selected.
        if (IteratorType.WEEKLY.equals(ittype)) {
            _iterator = new BitSet(8);
        } else if (IteratorType.MONTHLY.equals(ittype)) {
            _iterator = new BitSet(32);
        } else {
            throw new IllegalArgumentException();
        }
    }

    // Methods
    public void setWeekly(int day) throws IllegalStateException, IllegalArgumentException {
        // The mode check runs before the day check, so a call on an INTERVAL or MONTHLY repeater
        // throws IllegalStateException even for a good day.
        if (!RepeaterType.ITERATOR.equals(_repeaterType) || !IteratorType.WEEKLY.equals(_iteratorType))
            throw new IllegalStateException();
        // Only 1..7 pass; for example, 0 or 8 throws IllegalArgumentException.
        if (day != 1 && day != 2 && day != 3 && day != 4 && day != 5 && day != 6 && day != 7)
            throw new IllegalArgumentException();
        _iterator.set(day);
    }

    public void clearWeekly(int day) throws IllegalStateException, IllegalArgumentException {
        if (!RepeaterType.ITERATOR.equals(_repeaterType) || !IteratorType.WEEKLY.equals(_iteratorType))
            throw new IllegalStateException();
        if (day != 1 && day != 2 && day != 3 && day != 4 && day != 5 && day != 6 && day != 7)
            throw new IllegalArgumentException();
        _iterator.clear(day);
    }

    public void setMonthly(int day) throws IllegalStateException, IllegalArgumentException {
        if (!RepeaterType.ITERATOR.equals(_repeaterType) || !IteratorType.MONTHLY.equals(_iteratorType))
            throw new IllegalStateException();
        // Accepts 1..31 or END_OF_MONTH (0), so 32 or -1 throw. Day 31 is accepted without regard
        // to month length.
        if ((day < 1 || day > 31) && day != END_OF_MONTH)
            throw new IllegalArgumentException();
        _iterator.set(day);
    }

    public void clearMonthly(int day) throws IllegalStateException, IllegalArgumentException {
        if (!RepeaterType.ITERATOR.equals(_repeaterType) || !IteratorType.MONTHLY.equals(_iteratorType))
            throw new IllegalStateException();
        if ((day < 1 || day > 31) && day != END_OF_MONTH)
            throw new IllegalArgumentException();
        _iterator.clear(day);
    }

    public RepeaterType getRepeaterType() {
        return _repeaterType;
    }

    public long getInterval() {
        return _interval;
    }

    public IteratorType getIteratorType() {
        return _iteratorType;
    }

    /**
     * Returns the internal BitSet itself, so changes made by the caller alter this schedule. It is
     * null in INTERVAL mode.
     */
    public BitSet getIterator() {
        return _iterator;
    }

    void setIterator(BitSet iterator) {
        _iterator = iterator;
    }

    public LocalTime getKickTime() {
        return _kickTime;
    }

    public void setValidTime(LocalTime start, LocalTime end) {
        _validstart = start;
        _validend = end;
    }

    public LocalTime getValidTimeStart() {
        return _validstart;
    }

    public LocalTime getValidTimeEnd() {
        return _validend;
    }

    /**
     * True only in ITERATOR mode with at least one day selected. For example, weekly with only day
     * 3 set gives true, while INTERVAL gives false.
     */
    public boolean isValidIterator() {
        if (!RepeaterType.ITERATOR.equals(_repeaterType))
            return false;
        if (IteratorType.WEEKLY.equals(_iteratorType)) {
            if (_iterator.get(1) || _iterator.get(2) || _iterator.get(3) || _iterator.get(4) || _iterator.get(5) ||
                _iterator.get(6) || _iterator.get(7)) {
                return true;
            } else {
                return false;
            }
        } else { // MONTHLY
            // The loop starts at 0, so a monthly repeater with only END_OF_MONTH set still counts
            // as valid.
            for (int i = 0; i <= 31; i++) {
                if (_iterator.get(i))
                    return true;
            }
        }
        return false;
    }

    public String toString() {
        StringBuilder buff = new StringBuilder(128);
        buff.append("ScheduleRepeat[").append(_repeaterType.toString());
        // INTERVAL output shows the interval and valid times. ITERATOR output shows the iterator
        // type, the bits (e.g. {1, 3}) and the kick time, but not the valid times.
        if (RepeaterType.INTERVAL.equals(_repeaterType)) {
            buff.append(", ")
                .append(_interval).append(", ")
                .append(_validstart == null ? null : _validstart).append(", ")
                .append(_validend == null ? null : _validend);
        } else if (RepeaterType.ITERATOR.equals(_repeaterType)) {
            buff.append(", ")
                .append(_iteratorType).append(", ")
                .append(_iterator.toString()).append(", ")
                .append(_kickTime);
        }
        buff.append(']');
        return buff.toString();
    }
}
