package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.util.NameCharacter;
import com.pelvonia.ipex.xpath.Name;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 *  Node that can have children.
 *  <p>
 *  The basic framework of NodeWithChild methods are same as in the DOM
 *  specification but some additional features were added. 
 *  <p>
 *  For example, a group of nodes that have been inserted
 *  can be can set as a single parameter of insertBefore() without having
 *  to insert them one by one and the insertBefore() method
 *  was provided in an overloaded version. Also, the method getting the
 *  child nodes by the given index value or on a given condition,
 *  as well as the child node removal method
 *  and others are supplied by IPEX specifically.
 */
public abstract class NodeWithChild extends NodeImpl {
    /**
     *  Child list.
     */
    private ArrayList<Node> _vecChild = null;


    /* methods related to NodeWithChild type */
    protected NodeWithChild(Document doc) {
        super(doc);
    }


    /**
     *	Returns the first child of this node.
     *<br>If there is no such node, this returns <code>null</code>.
     */
    @Override
    public Node getFirstChild() {
        // The child list is created lazily, so null and an empty list both mean no children, and
        // every reader checks for both.
        return _vecChild==null || _vecChild.isEmpty() ? (Node)null :
            _vecChild.get(0);
    }

    /**
     *	Returns the last child of this node.
     *<br>If there is no such node, this returns <code>null</code>.
     *
     */
    @Override
    public Node getLastChild() {
        return _vecChild==null || _vecChild.isEmpty() ? (Node)null :
            _vecChild.get(_vecChild.size()-1);
    }

    /**
     *  Insert node.<br>
     *  The only difference with insertBefore which was compliant with DOM
     *  specification is that it adds one more parameter to the method
     *  and it only differs depending on the input of the parameter.
     *
     *  @param	newChild	the node to insert
     *  @param	refChild	the child to insert <code>newChild</code>
     *				in front of
     *  @param	bValidate	whether the arguments are checked and
     *				<code>newChild</code> is detached from its
     *				current parent before insertion
     *  @see org.w3c.dom.Node#insertBefore(Node, Node)
     */
    @Override
    public Node insertBefore(Node newChild, Node refChild, boolean bValidate) throws DOMException {
        // Without validation the caller must make sure that refChild is a child of this node and
        // that newChild is insertable and already detached, because nothing here checks or
        // detaches it.
        if (bValidate) {
            // check refChild.
            if (refChild!=null && refChild.getParentNode()!=this) {
                // 8:NOT_FOUND_ERR
                DOMException e = new DOMException((short)8, "");
                throw e;
            }
            // check newChild.
            if (newChild==refChild) {
                // Inserting a node before itself leaves the tree unchanged.
                return newChild;
            }
            // preInsertNode throws on a foreign document or a hierarchy error, and it detaches
            // newChild from its old parent. It must run before refChild's index is read, since
            // detaching a sibling from this same node renumbers the later children.
            if (!preInsertNode((NodeImpl)newChild)) {
                return null;
            }
        }
        if (_vecChild == null) {
            _vecChild = new ArrayList<Node>();
        }
        // In case a DFC is inserted
        if (newChild.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
            // A fragment's children move as a block. They are not detached one by one, they get
            // this node as parent, and the fragment ends up empty.
            NodeWithChild nodeWithChild = (NodeWithChild)newChild;
            // Reserve room for the fragment's children when this node has none yet
            if(_vecChild.isEmpty() && nodeWithChild._vecChild != null)
                    _vecChild.ensureCapacity(nodeWithChild._vecChild.size());
                
            // Obtain the spot to save the child - if refChild is null, save at
            // the tail end, if not save at the index of refChild
            int nRef = refChild!=null ?
                ((NodeImpl)refChild).getIndex() : _vecChild.size();
            // If DFC has one or more child, make them an actual child of itself
            // to insert
            if (nodeWithChild._vecChild != null) {
                // Insert the children at the nRef location
                _vecChild.addAll(nRef, nodeWithChild._vecChild);
                // As inserted, reflect it on all the subsequent child node's
                // index value and change its parent to this node 
                for (int n=nRef; n<_vecChild.size(); n++) {
                    // Every child from nRef to the end is renumbered, because each one shifted
                    // right by the fragment size. E.g. inserting [x,y] before b in [a,b,c] gives
                    // a=0, x=1, y=2, b=3, c=4.
                    NodeImpl node = (NodeImpl)_vecChild.get(n);
                    node.setIndex(n);
                    node.setParentNode(this);
                }
                // As everything inserted, empty child of DFC
                nodeWithChild._vecChild.clear();
            }
        } else { // Not a DFC thus it is Element or other node types
            // See the value of refChild, if not null, insert at that location
            // and if null, save at the tail
            int n = refChild!=null ? ((NodeImpl)refChild).getIndex() : 
		_vecChild.size();
            // Children before n keep their index, and each one from n on is renumbered. E.g.
            // inserting x before c in [a,b,c] gives x=2, c=3.
            _vecChild.add(n, (NodeImpl)newChild);
            // As inserted, reflect it on all subsequent child node's index
            // value
            for (; n<_vecChild.size(); n++) {
                ((NodeImpl)_vecChild.get(n)).setIndex(n);
            }
            ((NodeImpl)newChild).setParentNode(this);
        }
        return newChild;
    }

    /**
     * Replaces oldChild in place and returns it detached, with parent null and index
     * Integer.MAX_VALUE. A null oldChild, or one with another parent, throws NOT_FOUND_ERR (8).
     */
    @Override
    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
        // Validate if oldChild is an actual child
        if (oldChild==null || oldChild.getParentNode()!=this) {
            DOMException e = new DOMException((short)8, "");
            throw e;
        }
        // If old node and the inserting new node are the same, revert to
        // leaving it as is
        if (newChild==oldChild) {
            return oldChild;
        }
        // newChild is detached from its old parent first. If that parent is this node, oldChild
        // may be renumbered, so its index is read only afterwards.
        if (!preInsertNode((NodeImpl)newChild)) {
            return null;
        }
        if (_vecChild == null) {
            _vecChild = new ArrayList<Node>();
        }
        // New node is an instance of DFC
        if (newChild.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
            /* A DFC possessing children takes oldChild's place; an empty one removes it */
            if (newChild.hasChildNodes()) {
                NodeWithChild nodeWithChild = (NodeWithChild)newChild;
                // Get the spot in where oldChild exists
                int n = ((NodeImpl)oldChild).getIndex();
                // If DFC has one or more child, make them an actual child of
                // itself to insert
                if (nodeWithChild._vecChild != null) {
                    /* Case for which DFC has two or more (or more than one)
                     * children - remove oldChild that exists in that spot
                     * above, and from there on, insert the DFC's children one
                     * by one */
                    if (nodeWithChild._vecChild.size()>1) {
                        // Removing one slot and adding k nodes grows the list by k-1, so every
                        // index from n on is rewritten. E.g. replacing b in [a,b,c] with [x,y]
                        // gives [a,x,y,c], and c becomes 3.
                        _vecChild.remove(n);
                        _vecChild.addAll(n, nodeWithChild._vecChild);
                        // Update the index of the added node and set its
                        // parent node as this node
                        for (; n<_vecChild.size(); n++) {
                            NodeImpl node = (NodeImpl)_vecChild.get(n);
                            node.setIndex(n);
                            node.setParentNode(this);
                        }
                    } else { // Case for which child of DFC is 1
                        // Replace oldChild to newChild possessed by child list
                        // of DFC
                        NodeImpl nodeInsert =
                            (NodeImpl)nodeWithChild._vecChild.get(0);
                        // A single child takes oldChild's slot, so no sibling index changes.
                        _vecChild.set(n, nodeInsert);
                        nodeInsert.setIndex(n);
                        nodeInsert.setParentNode(this);
                    }
                    // As entirely reflected, empty the DFC's children
                    nodeWithChild._vecChild.clear();
                }
            } else {
                removeChild(oldChild);
            }
        } else { // Other than DFC
            // In case of one node such that Element node, replace node
            // one mapped to the index, oldChild belonged to, of child list
            // to newChild with index of newChild set
            ((NodeImpl)newChild).setIndex(((NodeImpl)oldChild).getIndex());
            ((NodeImpl)newChild).setParentNode(this);
            // oldChild's index is read here, before it is reset below.
            _vecChild.set(((NodeImpl)oldChild).getIndex(), (NodeImpl)newChild);
        }
	((NodeImpl)oldChild).setParentNode(null);
        ((NodeImpl)oldChild).setIndex(Integer.MAX_VALUE);
        return oldChild;
    }

    @Override
    public Node removeChild(Node oldChild) throws DOMException {
        // A null oldChild, or one with another parent, throws NOT_FOUND_ERR (8).
        if (oldChild==null || oldChild.getParentNode()!=this) {
            DOMException e = new DOMException((short)8, "");
            throw e;
        }
        if (_vecChild == null) {
            return null;
        }
        int nIndex = ((NodeImpl)oldChild).getIndex();
        // Each later child is copied one slot left and renumbered, overwriting oldChild's slot.
        // E.g. removing b from [a,b,c,d] gives [a,c,d,d] with c=1 and d=2.
        for (++nIndex; nIndex<_vecChild.size(); nIndex++) {
            ((NodeImpl)_vecChild.get(nIndex)).setIndex(nIndex-1);
            _vecChild.set(nIndex-1, _vecChild.get(nIndex));
        }
        // The last slot now duplicates its left neighbour and is dropped.
        _vecChild.remove(_vecChild.size()-1);
        ((NodeImpl)oldChild).setParentNode(null);
        ((NodeImpl)oldChild).setIndex(Integer.MAX_VALUE);
        return oldChild;
    }

    @Override
    public boolean hasChildNodes() {
        return _vecChild!=null && !_vecChild.isEmpty();
    }

    /**
     *  Return the child node corresponding to the given index value.
     *  If the index value is out of range, null is returned.
     *  @param	nIndex	the index of target child
     */
    @Override
    public Node getChild(int nIndex) {
        // A negative or too large index returns null instead of throwing.
        return _vecChild==null || nIndex<0 || nIndex>=_vecChild.size() ?
            (Node)null : _vecChild.get(nIndex);
    }

    /**
     *  Return the number of child nodes. If you want to examine all the
     *  children, you must invoke this method to compare the index value
     *  passed when calling getChild() to if the value is within the range
     *  of the child count.
     */
    @Override
    public int getChildCount() {
        return _vecChild==null ? 0 : _vecChild.size();
    }

    /**
     *  Return the child with the indicated index from among the children
     *  placed in one location of the XML source from among the children of
     *  the corresponding node with a nodeType matching the given type.
     *  A type of 10000 matches every child.
     *  @param  nIndex	the position of a sequence of child nodes whose
     *			nodeTypes match the given NodeType parameter
     *  @param nNodeType the id of a child node for nodeType
     */
    @Override
    public Node getChild(int nIndex, short nNodeType) {
        if (nNodeType == 10000) {
            return getChild(nIndex);
        }
        if (_vecChild == null) {
            return null;
        }
        for (int it=0; it<_vecChild.size(); it++) {
            NodeImpl nodeNext = (NodeImpl)_vecChild.get(it);
            // nIndex is decremented only for children of the requested type, because && skips it
            // otherwise. So nIndex 1 returns the second child of that type.
            if (nodeNext.getNodeType() == nNodeType && nIndex--==0) {
                return nodeNext;
            }
        }
        return null;
    }

    /**
     *  Return the child with the given qualified name which exists at the
     *  given position among the children of this node with that name.
     *  @param  nIndex	the position of a sequence of child nodes whose
     *			names match the given name
     *  @param  strQName the qualified name of a child node for which the
     *			search is to be conducted
     */
    @Override
    public Node getChild(int nIndex, String strQName) throws DOMException {
        // An invalid name throws INVALID_CHARACTER_ERR (5), and a prefix that cannot be expanded
        // throws NAMESPACE_ERR (14), before any child is examined.
        if (!NameCharacter.validQName(strQName)) {
            // 5:INVALID_CHARACTER_ERR
            DOMException e = new DOMException((short)5, "");
            throw e;
        }
        Name pairQName = new Name(null, "");
        if (!expandQName(strQName, pairQName, false)) {
            // 14:NAMESPACE_ERR
            DOMException e = new DOMException((short)14, "");
            throw e;
        }

        String strNamespaceURI = (String) pairQName.first;
        String strLocalName = (String) pairQName.second;
        return getChildNS(nIndex, strNamespaceURI, strLocalName);
    }

    @Override
    public Node getChildNS(int nIndex, String strNamespaceURI,
        String strLocalName) throws DOMException {
        if (_vecChild == null) {
            return null;
        }
        for (int it=0; it<_vecChild.size(); it++) {
            NodeImpl nodeNext = (NodeImpl)_vecChild.get(it);
            // As in getChild by type, only matching children count down nIndex, and the first
            // match is position 0.
            if (nodeNext.isNamespaceURI(strNamespaceURI) &&
                nodeNext.getLocalName().equals(strLocalName) && nIndex--==0) {
                return nodeNext;
            }
        }
        return null;
    }

    /* methods related to NodeWithChild type */
    public ArrayList<Node> getChild() {
	// Returns the live child list and creates it if needed. Adding or removing through it does not
	// update the children's index or parent fields.
	if(_vecChild == null)
		_vecChild = new ArrayList<Node>();
	return _vecChild;
    }
    @Override
    public void deleteAllChildren() {
        if (_vecChild == null) {
            return;
        }
        for (int n=0; n<_vecChild.size(); n++) {
            ((NodeImpl)_vecChild.get(n)).setParentNode(null);
            ((NodeImpl)_vecChild.get(n)).setIndex(Integer.MAX_VALUE);
        }
        _vecChild.clear();
    }

    /**
     * Removes several children in one left-to-right pass. Only each node's stored index is used,
     * so every node in vec must currently be a child of this node. Removed nodes get index
     * Integer.MAX_VALUE.
     */
    public void removeChildren(ArrayList<NodeImpl> vec) {
        if (vec.isEmpty()) {
            return;
        }
        if (_vecChild == null) {
            return;
        }
        // Collect the indices of the nodes to remove
        ArrayList<Integer> vecIndex = new ArrayList<Integer>();
vecIndex.ensureCapacity(vec.size());
        for (int itR=0; itR<vec.size(); itR++) {
            vecIndex.add(Integer.valueOf(
                vec.get(itR).getIndex()));
        }
        // Sort the indecies obtained in ascending order
        Collections.sort(vecIndex);
        // Shift the remaining children to the left by the number of
        // removed children found so far
        int nShift = 0;
        int nI = 0;
        // E.g. removing indices {1,3} from [a,b,c,d,e]: c moves to 1, e moves to 2, nShift ends at
        // 2 and two tail slots are dropped, giving [a,c,e].
        for (int n=0; n<_vecChild.size(); n++) {

            // Sorting the indices lets the single cursor nI match the removals in order.
            if (nI<vecIndex.size() && n==vecIndex.get(nI)) {
                // Next index
                nI++;
                // Proceed the number dropped, by 1
                nShift++;
                // Mark the dropped node as detached
                ((NodeImpl)_vecChild.get(n)).setParentNode(null);
                ((NodeImpl)_vecChild.get(n)).setIndex(Integer.MAX_VALUE);
            } else if (nShift!=0) {
                /* Move the element to the left by nShift; the new position
                 * is always smaller than n */
                int nNewIndex = n - nShift;
                // Overwriting nNewIndex loses nothing, because that slot holds a removed node or
                // one already copied further left.
                _vecChild.set(nNewIndex,
                    _vecChild.get(n));
                ((NodeImpl)_vecChild.get(nNewIndex)).setIndex(nNewIndex);
            }
        }
        /* finally delete the now redundant nShift entries from the tail */
        nI = _vecChild.size() - nShift;
        for (int i=0; i<nShift; i++) {
            // Each removal at nI pulls the next tail entry into nI, so the same index is removed
            // nShift times.
            _vecChild.remove(nI);
        }
    }


    /* additional abstract methods */

    /**
     *  Check whether the given node may become a child of this node.
     */
    protected abstract boolean isInsertable(Node nodeNew);


    /* private methods */

    private boolean preInsertNode(NodeImpl node) throws DOMException {
        return preInsertNode(node, true);
    }

    /**
     * Throws WRONG_DOCUMENT_ERR (4) for a null node or one from another document. Throws
     * HIERARCHY_REQUEST_ERR (3) for a node that is not insertable or that is this node or one of
     * its ancestors.
     */
    private boolean preInsertNode(Node node, boolean bRemoveFromParent) throws
        DOMException {
        if (node == null) {
            // 4:WRONG_DOCUMENT_ERR
            DOMException e = new DOMException((short)4, "");
            throw e;
        }
        // When newChild is created from a different document
        if (node.getOwnerDocument() != getOwnerDocument()) {
            // 4:WRONG_DOCUMENT_ERR
            DOMException e = new DOMException((short)4, "");
            throw e;
        }
        // A fragment's children are only checked, not detached, because the caller moves them out
        // of the fragment as a block.
        if (node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
            NodeWithChild nodeWithChild = (NodeWithChild)node;
            if (nodeWithChild._vecChild != null) {
                for (int it=0; it<nodeWithChild._vecChild.size(); it++) {
                    if (!preInsertNode(nodeWithChild._vecChild.get(it),
                        false)) {
                        return false;
                    }
                }
            }
        } else {
            if (!isInsertable(node)) {
                // 3:HIERARCHY_REQUEST_ERR
                DOMException e = new DOMException((short)3, "");
                throw e;
            }
            // Make sure the node is not this node or one of its ancestors,
            // which would create a cycle
            NodeImpl nodeParent = this;
            while (nodeParent != null) {
                if (nodeParent == node) {
                    // 3:HIERARCHY_REQUEST_ERR
                    DOMException e = new DOMException((short)3, "");
                    throw e;
                }
                nodeParent = (NodeImpl)nodeParent.getParentNode();
            }
            // Detaching comes last, after every check has passed, so a rejected node keeps its
            // current parent.
            if (bRemoveFromParent && node.getParentNode() != null) {
                node.getParentNode().removeChild(node);
            }
        }
        return true;
    }
}
