/*
 * Hands out and takes back ports from an inclusive range, tracking use in a BitSet where bit i
 * means port lowerBound + i is taken. allocatePort picks the lowest free port and releasePort
 * clears its bit. Changing the bounds rebuilds the bit set, so ports still inside the new range
 * stay allocated at their shifted index and those outside are dropped. The bound accessors,
 * setters, allocatePort and releasePort are synchronized on the instance.
 */
package com.elrorio.util.net;

import com.elrorio.util.Assert;

import java.io.IOException;
import java.util.BitSet;

public class PortRange {

    public static final int MAX_VALUE = 65535;

    public static final int MIN_VALUE = 1;

    private int lowerBound;

    private int upperBound;

    /**
     * Indices are relative to lowerBound, so they must be remapped whenever lowerBound changes.
     */
    private BitSet ports;

    public PortRange(int lowerBound, int upperBound) {
        Assert.inRangeInclusive(lowerBound, MIN_VALUE, MAX_VALUE, "Bad bounds.");
        Assert.inRangeInclusive(upperBound, MIN_VALUE, MAX_VALUE, "Bad bounds.");
        Assert.greaterOrEqual(upperBound, lowerBound, "Bad bounds.");
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.ports = new BitSet(upperBound - lowerBound);
    }

    public PortRange() {
        this(MIN_VALUE, MAX_VALUE);
    }

    public synchronized int getLowerBound() {
        return lowerBound;
    }

    public synchronized void setLowerBound(int value) {
        Assert.inRangeInclusive(value, MIN_VALUE, MAX_VALUE, "Bad bound.");
        Assert.greaterOrEqual(upperBound, value, "Bad bound.");
        // Remaps before assigning because adjustPorts reads the old lower bound through
        // this.lowerBound.
        adjustPorts(value, upperBound);
        lowerBound = value;
    }

    public synchronized int getUpperBound() {
        return upperBound;
    }

    public synchronized void setUpperBound(int value) {
        Assert.inRangeInclusive(value, MIN_VALUE, MAX_VALUE, "Bad bound.");
        Assert.greaterOrEqual(value, lowerBound, "Bad bound.");
        adjustPorts(lowerBound, value);
        upperBound = value;
    }

    public synchronized void setBounds(int lowerBound, int upperBound) {
        Assert.inRangeInclusive(lowerBound, MIN_VALUE, MAX_VALUE, "Bad bounds.");
        Assert.inRangeInclusive(upperBound, MIN_VALUE, MAX_VALUE, "Bad bounds.");
        Assert.greaterOrEqual(upperBound, lowerBound, "Bad bounds.");
        adjustPorts(lowerBound, upperBound);
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    public synchronized int allocatePort() throws AllocationException {
        // Lowest free index; with range 5000 to 5002 and indexes 0 and 1 taken, this yields 2,
        // which is port 5002.
        int portIndex = ports.nextClearBit(0);
        // An index one past the last port means every port in the range is taken.
        if (portIndex == (upperBound - lowerBound + 1)) {
            throw new AllocationException("No free port available.");
        }
        ports.set(portIndex, true);
        return lowerBound + portIndex;
    }

    public synchronized void releasePort(int port) {
        // Converts the port back to a relative index using the current lower bound.
        int portIndex = port - lowerBound;
        ports.set(portIndex, false);
    }

    public String toString() {
        return "PortRange{" + "lowerBound=" + lowerBound + ", upperBound=" + upperBound + ", ports=" + ports + '}';
    }

    private void adjustPorts(int lowerBound, int upperBound) {
        BitSet ports = new BitSet(upperBound - lowerBound);
        // this.lowerBound still holds the old value here, which is what turns old indices into
        // port numbers.
        for (int i = 0, size = this.ports.size(); i < size; ++i) {
            if (this.ports.get(i)) {
                int port = this.lowerBound + i;
                // For example, with old lower bound 1000 and bit 5 set (port 1005), new bounds
                // 1003 to 1010 move it to bit 2, while new bounds 1006 to 1010 drop it.
                if (lowerBound <= port && port <= upperBound) {
                    int bitIndex = port - lowerBound;
                    ports.set(bitIndex, true);
                }
            }
        }
        this.ports = ports;
    }

    public static final class AllocationException extends IOException {

        public AllocationException(String message) {
            super(message);
        }
    }

}
