/*
 * Wraps an iterator so that each element is passed through a function only when next reads it, and
 * nothing is computed ahead of time. The static helpers build such a wrapper from an iterator, a
 * collection, an enumeration or an array. hasNext and remove go straight to the underlying
 * iterator.
 */
package com.elrorio.util.collections;

import com.elrorio.util.functor.UnaryFunction;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

public class TransformIterator<A, R> implements Iterator<R> {

  public static <A, R> Iterator<R> adapt(
      Iterator<? extends A> base, UnaryFunction<? super A, ? extends R> function) {
    return new TransformIterator<A, R>(base, function);
  }

  public static <A, R> Iterator<R> iterator(
      Collection<? extends A> base, UnaryFunction<? super A, ? extends R> function) {
    return adapt(base.iterator(), function);
  }

  public static <A, R> Iterator<R> iterator(
      Enumeration<A> base, UnaryFunction<? super A, ? extends R> function) {
    return adapt(EnumerationIterator.iterator(base), function);
  }

  public static <A, R> Iterator<R> iterator(
      A[] base, UnaryFunction<? super A, ? extends R> function) {
    return adapt(ArrayIterator.iterator(base), function);
  }

  private final Iterator<? extends A> base;
  private final UnaryFunction<? super A, ? extends R> function;

  public TransformIterator(
      Iterator<? extends A> base, UnaryFunction<? super A, ? extends R> function) {
    this.base = base;
    this.function = function;
  }

  public boolean hasNext() {
    return base.hasNext();
  }

  public R next() {
    // The function runs once per call, on the element the underlying iterator hands back.
    return function.evaluate(base.next());
  }

  /**
   * Removes from the source, so it works only when the source iterator supports removal.
   */
  public void remove() {
    base.remove();
  }
}
