/*
 * Exposes a snapshot of a node list through the DOM NodeList interface; the constructor copies the
 * given list, so later changes to it are not seen here.
 */
package com.pelvonia.ipex.dom;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VectorNodeList implements NodeList {

    private ArrayList<Node> _vec;

    public VectorNodeList(ArrayList<Node> vec) {

       _vec = new ArrayList<Node> (vec);
    }

     @Override
     public int getLength() {
        return _vec.size();
    }

    @Override
    public Node item(int nIndex) {
        if (nIndex >= getLength()) return null;
        return _vec.get(nIndex);
    }

}
