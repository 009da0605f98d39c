/*
 * Walks length ints of an array starting at offset, without copying it; hasNext compares against
 * offset plus length, and reset moves back to offset so the same slice can be read again.
 */
package com.elrorio.util.collections;

public class IntArrayIterator implements IntIterator {

  protected final int[] data;
  protected final int initialPosition, length;
  protected int position;

  public IntArrayIterator(int[] data, int offset, int length) {
    this.data = data;
    this.initialPosition = offset;
    this.length = length;
    position = initialPosition;
  }

  public IntArrayIterator(int[] data) { this(data, 0, data.length); }

  public boolean hasNext() { return position < initialPosition+length; }

  public int next() { return data[position++]; }

  public void reset() {
    position = initialPosition;
  }
}
