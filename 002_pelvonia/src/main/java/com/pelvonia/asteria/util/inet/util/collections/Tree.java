package com.pelvonia.asteria.util.inet.util.collections;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * A simple tree: each node holds a value and an ordered list of child nodes (leafs).
 */
public class Tree<T> {

    public static <T> Tree<T> treeFor(T value) {
        return new Tree<T>(value, null);
    }

    private final T _value;

    private final Tree<T> _parent;

    private final List<Tree<T>> _leafs = new LinkedList<Tree<T>>();

    private Tree(T value, Tree<T> parent) {
        _value = value;
        _parent = parent;
    }

    public T value() {
        return _value;
    }

    /** @return the parent node, or null for the root */
    public Tree<T> parent() {
        return _parent;
    }

    /** @return the live list of children, in the order they were added */
    public Collection<Tree<T>> leafs() {
        return _leafs;
    }

    /**
     * Adds a child holding value.
     *
     * @return the new child node
     */
    public Tree<T> addLeaf(T value) {
        Tree<T> tree = new Tree<T>(value, this);
        _leafs.add(tree);
        return tree;
    }

    @Override
    public String toString() {
        return "Tree {value=" + _value + ", leafs=" + _leafs + '}';
    }
}
