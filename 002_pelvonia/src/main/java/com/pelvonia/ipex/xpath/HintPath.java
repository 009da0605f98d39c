/*
 * Holds two parallel stacks that let Path.selectNode pause a depth-first walk over its axes and
 * resume it on the next call. The current stack keeps the context node for each axis level, and
 * the previous stack keeps the last node that level returned. HintPathFactory pools instances and
 * clears them before reuse.
 */
package com.pelvonia.ipex.xpath;

import java.util.ArrayList;

import org.w3c.dom.Node;

class HintPath extends Hint {
    private ArrayList<Node> _vecCurrent;

    private ArrayList<Node> _vecPrevious;

    HintPath(HintFactory factory) {
        super(factory);

        _vecCurrent = new ArrayList<Node>(10);
        _vecPrevious = new ArrayList<Node>(10);
    }

    /**
     * The top accessors and pops assume a non-empty stack; on an empty one ArrayList throws
     * IndexOutOfBoundsException.
     */
    Node currentTop() {
        return _vecCurrent.get(_vecCurrent.size() - 1);
    }

    Node currentTop(Node node) {
        _vecCurrent.set(_vecCurrent.size() - 1, node);

        return node;
    }

    void currentPush(Node node) {
        _vecCurrent.add(node);
    }

    void currentPop() {
        _vecCurrent.remove(_vecCurrent.size() - 1);
    }

    boolean currentEmpty() {
        return _vecCurrent.isEmpty();
    }

    int currentSize() {
        return _vecCurrent.size();
    }

    Node previousTop() {
        return _vecPrevious.get(_vecPrevious.size() - 1);
    }

    Node previousTop(Node node) {
        _vecPrevious.set(_vecPrevious.size() - 1, node);

        return node;
    }

    void previousPush(Node node) {
        _vecPrevious.add(node);
    }

    void previousPop() {
        _vecPrevious.remove(_vecPrevious.size() - 1);
    }

    boolean previousEmpty() {
        return _vecPrevious.isEmpty();
    }

    int previousSize() {
        return _vecPrevious.size();
    }

    void clear() {
        _vecCurrent.clear();
        _vecPrevious.clear();
    }
}
