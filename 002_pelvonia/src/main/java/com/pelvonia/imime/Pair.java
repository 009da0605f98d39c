package com.pelvonia.imime;

/**
 * Pair<br>
 * <p>
 * <pre>
 * This class provides a pair structure.
 * </pre>
 *
 */
public class Pair implements Comparable<Pair> {

  public Object first;
  public Object second;

  /**
   * construct Pair<br>
   *
   */
  public Pair() {
  }

  /**
   * construct Pair<br>
   *
   * @param first Object to store
   * @param second Object to store
   */
  public Pair(Object first, Object second) {
    this.first = first;
    this.second = second;
  }

  /**
   *   Copy Constructor<br>
   *
   *   @param old The Pair to be copied.
   */
  public Pair(Pair old) {
    this.first = old.first;
    this.second = old.second;
  }

  /**
   * Compare old object.
   *
   * @param o The target object of Pair.
   * @return true : if it is same with old, false : otherwise
   */
  @Override
  public boolean equals(Object o) {
    // o must be a non-null Pair, or this throws. Fields are compared with equals, and two nulls
    // count as equal.
    Pair old = (Pair)o;
    return ((first == null && old.first == null)
         || (first != null && first.equals(old.first)))
         && ((second == null && old.second == null)
           || (second != null && second.equals(old.second)));
  }

  @Override
  public int hashCode() {
    return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
  }

  /**
   * @param old Pair to compare with
   * @return first 값을 비교하고, 같으면 second 값을 비교한 결과를 반환합니다.
   */
  @Override
  public int compareTo(Pair old) {
    // Orders by first, then by second. Both fields of this pair must be non-null and Comparable.
    int f  = ((Comparable)first).compareTo(old.first);
    if(f == 0) {
      f = ((Comparable)second).compareTo(old.second);
    }
    return f;
  }
}
