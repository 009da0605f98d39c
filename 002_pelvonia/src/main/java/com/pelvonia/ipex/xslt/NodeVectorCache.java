/*
 * Keeps a stack of spare node lists for each thread. getNodeVector pops the last one released or
 * creates a new one, and releaseNodeVector pushes a list back with whatever contents it still
 * holds.
 */
package com.pelvonia.ipex.xslt;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
* Per-thread cache of reusable node vectors.
*/
public class NodeVectorCache
{
	public ArrayList<Node> getNodeVector()
	{
		ArrayList<Node> nodeVector = null;
		
		if (_vec.isEmpty())
		{
			nodeVector = new ArrayList<Node>();
		}
		else
		{
			nodeVector = _vec.remove(_vec.size() - 1);
		}
		
		return nodeVector;
	}
	
	public void releaseNodeVector(ArrayList<Node> nodeVector)
	{
		_vec.add(nodeVector);
	}
	
	public static NodeVectorCache getNodeVectorCache()
	{
		return _key.get();
	}
	
	/**
	 * Each thread gets its own instance, so the stack needs no locking.
	 */
	private static ThreadLocal<NodeVectorCache> _key = new ThreadLocal<NodeVectorCache>()
	{
		protected NodeVectorCache initialValue() { return new NodeVectorCache(); }
	};
	
	private ArrayList<ArrayList<Node>> _vec = new ArrayList<ArrayList<Node>>();
}
