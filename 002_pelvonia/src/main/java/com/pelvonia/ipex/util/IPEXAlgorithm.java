/*
 * List helpers in the manner of sorted-range algorithms: unique drops adjacent duplicates in
 * place, setUnion merges two sorted lists into a third, and lowerBound binary-searches a sorted
 * list. A null comparator means equals for unique and natural Comparable order for setUnion.
 */
package com.pelvonia.ipex.util;

import java.util.Comparator;
import java.util.List;

public class IPEXAlgorithm
{
  public static <T> void unique(List<T> list)
  {
    unique(list, 0, list.size(), null);
  }
  
  public static <T> void unique(List<T> list, int first, int last)
  {
    unique(list, first, last, null);
  }
  
  public static <T> void unique(List<T> list, Comparator<T> comp)
  {
    unique(list, 0, list.size(), comp);
  }
  
  /**
   * Works on the half-open range [first, last) and compares each element with the last one kept,
   * so [1,1,2,1] becomes [1,2,1]; the list must support remove.
   */
  public static <T> void unique(List<T> list, int first, int last, Comparator<T> comp)
  {
    // Without this check, an empty range would start next past last, so the loop would never meet
    // it.
    if (first == last) return;
    
    int next = first;
    while (++next != last)
    {
      boolean f;
      if(comp == null)
      {
        f = list.get(first).equals(list.get(next));
      }
      else
      {
        f = comp.compare(list.get(first), list.get(next)) == 0;
      }
      if (f)
      {
        list.remove(next);
        // The removal shifts the following element into next and shortens the range by one, so
        // stepping back keeps the scan on that element.
        --next;
        --last;
      }
      else
      {
        first = next;
      }
    }
  }
  
  public static <T> void setUnion(List<T> src1,
                                     List<T> src2,
                                     List<T> dst)
  {
    setUnion(src1, src2, dst, null);
  }
  
  /**
   * Both inputs must be sorted by the same order. Equal heads are added once, taken from src1, so
   * [1,3,5] and [3,4] append [1,3,4,5] to dst; repeats inside a single list are kept.
   */
  public static <T> void setUnion(List<T> src1,
                                     List<T> src2,
                                     List<T> dst,
                                     Comparator<T> comp)
  {
    int i1 = 0;
    int i2 = 0;
    while (i1 < src1.size() && i2 < src2.size())
    {
      T o1 = src1.get(i1);
      T o2 = src2.get(i2);
      int f;
      if(comp == null)
      {
        @SuppressWarnings("unchecked")
        Comparable<T> c = ((Comparable<T>)o1);
        f = c.compareTo(o2);
      }
      else
      {
        f = comp.compare(src1.get(i1), src2.get(i2));
      }
      if (f < 0)
      {
        dst.add(o1);
        i1++;
      }
      else if (f > 0)
      {
        dst.add(o2);
        i2++;
      }
      else
      {
        dst.add(o1);
        i1++;
        i2++;
      }
    }
    if (i1 < src1.size())
    {
      dst.addAll(src1.subList(i1, src1.size()));
    }
    if (i2 < src2.size())
    {
      dst.addAll(src2.subList(i2, src2.size()));
    }
  }
  
  /**
   * Returns the first index whose element is not less than val, or the size if there is none; in
   * [1,3,3,7], val 3 gives 1 and val 8 gives 4.
   */
  public static <T> int lowerBound(List<T> list, T val, Comparator<T> comp)
  {
    int bound = list.size();
    int left = 0;
    int right = list.size() - 1;
    int mid;
    int f;
    while (left <= right)
    {
      mid = (left + right) / 2;
      f = comp.compare(val, list.get(mid));
      if (f <= 0)
      {
        bound = mid;
        right = mid - 1;
      }
      else
      {
        left = mid + 1;
      }
    }
    return bound;
  }
    
}
