/*
 * Builds a tree of values where every node made from one root shares a single map from value to
 * node, so any node can find any other node by value. Each new node is created through newTree,
 * which passes that map along, and the constructor registers the node in it. A value that is added
 * again replaces the earlier map entry, so lookups return the newest node.
 */
package com.elrorio.util.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Simple Tree implementation.
 */
public class Tree<T> {

  public static <T> Tree<T> treeFor(T value) {
    return new Tree<T>(value, null, new LinkedList<Tree<T>>(), new HashMap<T, Tree<T>>());
  }

  private final T value;
  private Tree<T> parent;

  private final List<Tree<T>> leafs;
  private final Map<T, Tree<T>> trees;

  private Tree(T value, Tree<T> parent, List<Tree<T>> leafs, Map<T, Tree<T>> trees) {
    this.value = value;
    this.parent = parent;
    this.leafs = leafs;
    this.trees = trees;
    this.trees.put(this.value, this);
  }

  public T value() {
    return value;
  }

  public Tree<T> parent() {
    return parent;
  }

  /**
   * Creates a node above this one and links it in both directions. The new node has no parent and
   * uses the same shared map.
   */
  public Tree<T> parent(T element) {
    Tree<T> node = newTree(element, null);
    node.leafs.add(this);
    parent = node;
    return node;
  }

  public Collection<Tree<T>> leafs() {
    return leafs;
  }

  public Tree<T> treeFrom(T element) {
    return trees.get(element);
  }

  public Tree<T> addLeaf(T value) {
    Tree<T> tree = newTree(value, this);
    leafs.add(tree);
    return tree;
  }

  /**
   * If root is not in the map yet, it is first added as a leaf of this node, and then leaf is
   * added under it.
   */
  public void addLeaf(T root, T leaf) {
    if (trees.containsKey(root)) {
      trees.get(root).addLeaf(leaf);
    } else {
      addLeaf(root).addLeaf(leaf);
    }
  }

  public Collection<T> successorsOf(T element) {
    Tree<T> tree = treeFrom(element);
    if (tree == null) {
      return Collections.emptyList();
    }
    Collection<T> values = new ArrayList<T>(tree.leafs.size());
    for (Tree<T> leaf : tree.leafs) {
      values.add(leaf.value);
    }
    return values;
  }

  public String toString() {
    return "Tree {" + "value=" + value + ", leafs=" + leafs + '}';
  }

  protected Tree<T> newTree(T value, Tree<T> parent) {
    return new Tree<T>(value, parent, new LinkedList<Tree<T>>(), trees);
  }
}
