package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;
import com.pelvonia.ipex.dom.NodePositionComp;
import com.pelvonia.ipex.util.IPEXAlgorithm;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Node;

/**
 * Xpath node set value.
 */

public class ValueNodeSet extends Value
{
	/**
	 * Kept in insertion order and not deduplicated. Only sort and merge impose NodePositionComp
	 * order.
	 */
	private ArrayList<Node> _vec;
	
	//==================================================
	/*package*/ ValueNodeSet(ValueCache cache)
	{
		super(cache);
		_vec = new ArrayList<Node>(10);
	}

	/*package*/ ValueNodeSet(ValueCache cache, Node node)
	{
		super(cache);
		_vec = new ArrayList<Node>(10);
		_vec.add(node);
	}
	
	/*package*/ ValueNodeSet(ValueCache cache, ArrayList<Node> vec)
	{
		super(cache);
		// Copies the caller's list, so later changes to either do not affect the other.
		_vec = new ArrayList<Node>(vec);
		_vec.ensureCapacity(10);
	}

	/*package*/ void init()
	{
		_vec.clear();
	}

	/*package*/ void init(Node node)
	{
		_vec.clear();
		_vec.add(node);
	}

	/*package*/ void init(ArrayList<Node> vec)
	{
		// Reused pooled instances copy the nodes in the same way the constructor does.
		_vec.clear();
		_vec.addAll(vec);
	}
	
	protected Object clone()
	{
		// The clone comes from the pool and holds the same Node objects in a separate list.
		return getValueCache().getValueNodeSet(_vec);
	}

	public short type()
	{
		return 1;
	}

	public ValueBoolean bool()
	{
		return getValueCache().getValueBoolean(!_vec.isEmpty());
	}

	public ValueNumber number()
	{
		// Converts through the string value of the first node. The temporary string is released
		// even if conversion throws.
		ValueString vs = string();
		try
		{
			return vs.number();
		}
		finally
		{
			vs.release();
		}
	}

	/**
	 * Return string value of the first node in document order.
	 */

	public ValueString string()
	{
		if(_vec.isEmpty())
		{
			return getValueCache().getValueString("");
		}
		else if(_vec.size() == 1)
		{
			// Nodes must be NodeImpl, or the cast throws.
			return getValueCache().getValueString(((NodeImpl) _vec.get(0)).getXPathValue());
		}
		// Sorts a copy, so this set's own order is unchanged. For a set held as [c, a, b] with
		// document order a, b, c, the result is a's value.
		ArrayList<Node> vec = new ArrayList<Node>(_vec);
		Collections.sort(vec, new NodePositionComp());
		return getValueCache().getValueString(((NodeImpl) vec.get(0)).getXPathValue());
	}
	
	public void release()
	{
		// Returns this object to the pool. It must not be used afterwards.
		getValueCache().releaseValueNodeSet(this);
	}
	
	/**
	 * Reserve for set for inner structure.
	 */
	
	public void reserve(int n)
	{
		_vec.ensureCapacity(n);
	}

	
	/**
	 * Add node to vector.
	 * @param node node.
	 * @return true if added.
	 */
	
	public boolean add(Node node)
	{
		// Appends without checking for duplicates and always reports success.
		_vec.add(node);
		return true;
	}

	/**
	 * Union given node set into this node set.
	 * @param valueRhs node set to be unioned.
	 */

	public void merge(ValueNodeSet valueRhs)
	{
		if(valueRhs.empty())
		{
			// An empty right-hand side leaves this set untouched, including its current order.
			return;
		}
		ArrayList<Node> vec = new ArrayList<Node>(_vec);
		_vec.clear();
		// The right-hand set is only read here. The caller still owns it and must release it.
		// setUnion needs both sides in document order; reverse axes give theirs nearest first.
		ArrayList<Node> rhs = new ArrayList<Node>(valueRhs._vec);
		Collections.sort(vec, new NodePositionComp());
		Collections.sort(rhs, new NodePositionComp());
		IPEXAlgorithm.setUnion(vec, rhs, _vec, new NodePositionComp());
	}

	/**
	 * Reverse the order.
	 */

	public void reverse()
	{
		Collections.reverse(_vec);
	}
	
	/**
	 * Sort result.
	 */
	public void sort()
	{
		Collections.sort(_vec, new NodePositionComp());
	}

	/**
	 * Return vector.
	 * @return vector.
	 */

	public ArrayList<Node> nodeset()
	{
		// Returns the live list, so edits change this set.
		return _vec;
	}
	
	/**
	 * Return node count.
	 * @return node count.
	 */

	public int count()
	{
		return _vec.size();
	}
	
	/**
	 * Return true if empty.
	 * @return true if empty.
	 */
	
	public boolean empty()
	{
		return _vec.isEmpty();
	}
}
