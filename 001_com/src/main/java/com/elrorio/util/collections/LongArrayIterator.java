/*
 * Walks a slice of a long array: position starts at offset, moves one step per next and stops at
 * offset plus length, and reset rewinds it to offset.
 */
package com.elrorio.util.collections;

import com.elrorio.util.ArrayTools;

public class LongArrayIterator implements LongIterator {

  protected final long[] data;
  protected final int initialPosition, length;
  protected int position;

  public LongArrayIterator(long[] data, int offset, int length) {
    this.data = data;
    this.initialPosition = offset;
    this.length = length;
    position = initialPosition;
  }

  public LongArrayIterator(long[] data) { this(data, 0, data.length); }

  public boolean hasNext() { return position < initialPosition+length; }

  public long next() { return data[position++]; }

  public void reset() {
    position = initialPosition;
  }

  @Override
  public String toString() {
    // Passes the whole backing array to ArrayTools, not just the slice, together with the bounds
    // and the current position.
    return "LongArrayIterator {"
        + "data=" + ArrayTools.toString(data)
        + ", initialPosition=" + initialPosition
        + ", length=" + length
        + ", position=" + position
        + '}';
  }
}
