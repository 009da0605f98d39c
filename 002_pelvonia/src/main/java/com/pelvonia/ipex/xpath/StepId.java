/*
 * Finds the element whose ID equals a fixed string. As a value it looks the string up in the owner
 * document's id map and yields a node set of zero or one element; as a pattern it tests whether
 * the context element's first ID-type attribute, per the document type, holds that string.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.AttributeDefinitionToken;
import com.pelvonia.ipex.dom.DocumentImpl;
import com.pelvonia.ipex.dom.DocumentTypeImpl;

import java.util.Iterator;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Retrieve element by id.
 */

class StepId extends Step
{
	private String _str;

	//==================================================
	/**
	 * Constructor.
	 */
	
	public StepId(String value)
	{
		_str = value;
	}

	public Value value(Context context) throws XPathException
	{
		// Pooled set from the value cache; the local is cleared on success so the finally block
		// returns it to the cache only when an exception escapes.
		ValueNodeSet value = getValueCache().getValueNodeSet();
		try
		{
			TreeMap<String, ? extends Element> m = ((DocumentImpl) context.getNode().getOwnerDocument()).getIdMap();
			Element element = m.get(_str);
			
			if(element != null)
			{
				value.add(element);
			}

			Value valueRet = value;
			value = null;
			return valueRet;
		}
		finally
		{
			if(value != null)
			{
				value.release();
			}
		}
	}

	public boolean match(Context context) throws XPathException
	{
		Node node = context.getNode();
		if(node.getNodeType() != Node.ELEMENT_NODE)
		{
			return false;
		}
		Element elem = (Element) node;
		DocumentTypeImpl doctype = (DocumentTypeImpl) elem.getOwnerDocument().getDoctype();
		if(doctype == null)
		{
			return false;
		}

		String strAttrName = null;
		TreeMap<String, AttributeDefinitionToken> mapToken = new TreeMap<String, AttributeDefinitionToken>();
		// Definitions land in a TreeMap, so "first" below means first in the map's key order.
		doctype.getAttributeDefinitionTokens(elem.getNodeName(), mapToken);
		Iterator<AttributeDefinitionToken> iterator = mapToken.values().iterator();
		for(; iterator.hasNext(); )
		{
			AttributeDefinitionToken adt = iterator.next();
			// first attribute declared with the ID type
			if(adt.getType() == 2)
			{
				strAttrName = adt.getName();
				break;
			}
		}
		if(strAttrName == null)
		{
			return false;
		}
		return (elem.getAttribute(strAttrName).equals(_str));
	}
	
	/**
	 * Return result type of this step.
	 * @return result type of value.
	 */
	public short getResultType(Context context)
	{
		return 1;
	}
}
