/*
 * Answers xsl:key lookups by building an index for each owner document the first time that
 * document is queried, then scanning it. The index lists each element that matches the key
 * pattern, paired with the string value of its use expression. getNode fills the index through
 * getMatchNode and then collects the elements whose key string equals the requested one. clear
 * drops every index so they are rebuilt on the next lookup, and match tests one node directly
 * without the index.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.dom.NodeImpl;
import com.pelvonia.ipex.dom.NodeIterator;
import com.pelvonia.ipex.util.Pair;
import com.pelvonia.ipex.xpath.Context;
import com.pelvonia.ipex.xpath.Expr;
import com.pelvonia.ipex.xpath.Pattern;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.ValueString;
import com.pelvonia.ipex.xpath.XPathException;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* xsl:key from XSLT 1.0, Chapter 12. <br>
*/
class Key
{
	/**
	* @param elemKey <code>xsl:key</code>
	* @param pattern Pattern
	* @param expr expr of use attribute value
	*/
	public Key(Element elemKey, Pattern pattern, Expr expr)
	{
		_elemKey = (ElementImpl)elemKey;
		_pattern = pattern;
		_expr = expr;
		// One entry per Document, kept until clear is called.
		_mapNode = new HashMap<Document, ArrayList<Pair>>();
	}
	/////////////////////////////////////////////////////////////////////////
	/**
	* Given a key name and a string representation of a key value, key function returns a node set.
	* @param context processing context
	* @param strValue value of key
	* @param vecNode returned nodes
	* @return false if error. true if success.
	*/
	public boolean getNode(Context context, String strValue, ArrayList<Node> vecNode)
	{
		// If building fails, nothing is stored for the document, so the next call tries again.
		if (!getMatchNode(context)) return false;
		
		Document doc = context.getNode().getOwnerDocument();
		ArrayList<Pair> itMap = _mapNode.get(doc);
		if (itMap == null) return false;
		
		// Matching elements are appended in index order, and any nodes already in vecNode stay.
		// For example, with A keyed "x", B keyed "y" and C keyed "x", a lookup of "x" appends A
		// then C.
		for (int it = 0; it != itMap.size(); ++it)
		{
			Pair pair = itMap.get(it);
			
			if (((String)pair.second).equals(strValue))
			{
				vecNode.add((Element)pair.first);
			}
		}
		
		return true;
	}
	
	/**
	* Remove all cached node list.
	*/
	public boolean clear()
	{
		_mapNode.clear();
		return true;
	}
	
	/////////////////////////////////////////////////////////////////////////
	public boolean match(Node node, String strValue)
	{
		// The context has size 1, position 0 and no variable or function providers.
		Context context = new Context(node, 1, 0, node, _elemKey, null, null, null, _elemKey, null);

		Value value = null;
		ValueString pvs = null;
		
		try
		{
			if (!_pattern.match(context)) return false;							

			value = _expr.value(context, (short) 5);
			pvs = value.string();
			
			return pvs.value().equals(strValue);
		}
		finally
		{
			context.release();
			if (value != null) value.release();
			if (pvs != null) pvs.release();
		}
	}
	
	private boolean getMatchNode(Context context)
	{
		Document doc = context.getNode().getOwnerDocument();
		ArrayList<Pair> itMap = _mapNode.get(doc);
		
		if (itMap == null)
		{
			try
			{
				ArrayList<Pair> vec = new ArrayList<Pair>();
				
				// Walks every node reachable from the document, and only element nodes are tested.
				NodeIterator it = new NodeIterator((NodeImpl)doc);
				
				while(it.currentNode() != null)
				{
					if (it.currentNode().getNodeType() == Node.ELEMENT_NODE)
					{
						// The calling context's function provider is passed so use expressions can
						// call functions, but no variable bindings are available.
						Context c = new Context(it.currentNode(),
										1, 0,
										it.currentNode(),
										_elemKey,
										null,
										context.getFunctionProvider(),
										null,
										_elemKey,
										null);
						Value value = null;
						ValueString pvs = null;
						try
						{
							if (_pattern.match(c))
							{
								value = _expr.value(c, (short) 5);
								pvs = value.string();
								
								// The string is read before pvs is released in the finally block.
								vec.add(
									new Pair( (Element)it.currentNode(),
										pvs.value() ) );
							}
						}
						finally
						{
							c.release();
							if (value != null) value.release();
							if (pvs != null) pvs.release();
						}
					}
					
					it.nextNode();
				}
				
				// The index is stored only after the full walk, so an XPathException part way
				// through discards the partial list.
				_mapNode.put(doc, vec);
			}
			catch(XPathException e)
			{
				return false;
			}
		}
		
		return true;
	}
	
	private ElementImpl _elemKey; // xsl:key element
	private Pattern _pattern; // match
	private Expr _expr; // use
	private HashMap<Document, ArrayList<Pair>> _mapNode;
}
