/*
 * Holds two objects and gives them value equality, a matching hash, and an order by first and then
 * second.
 */
package com.pelvonia.ipex.util;

public class Pair implements Comparable<Pair>
{
  public Object first;
  public Object second;
  
  public Pair()
  {
  }
  
  public Pair(Object f, Object s)
  {
    first = f;
    second = s;
  }
  
  public Pair(Pair old)
  {
    first = old.first;
    second = old.second;
  }
  
  @Override
  public boolean equals(Object o)
  {
    Pair pair = (Pair)o;
    return ((first == null && pair.first == null) || (first != null && first.equals(pair.first))) &&
      ((second == null && pair.second == null) || (second != null && second.equals(pair.second)));
  }
  
  @Override
  public int hashCode()
  {
    // Computes 31 * h(first) + h(second), with null counting as 0, so pairs that are equal get
    // equal hashes.
    return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
  }
  
  /**
   * A null sorts before any non-null value. Non-null members must be Comparable with their
   * counterparts, otherwise the cast throws ClassCastException.
   */
  @Override
  @SuppressWarnings("unchecked")
  public int compareTo(Pair pair)
  {
    int f = first == null ? pair.first == null ? 0 : -1 : pair.first == null ? 1 : ((Comparable)first).compareTo(pair.first);
    if (f == 0)
    {
      f = second == null ? pair.second == null ? 0 : -1 : pair.second == null ? 1 : ((Comparable)second).compareTo(pair.second);
    }
    return f;
  }
}
