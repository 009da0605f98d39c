package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.util.NameCharacter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This class represents an attribute definition declaration in the DTD.
 */
public class AttributeDefinition extends DTDNode
{
	private ArrayList<AttributeDefinitionToken> _vecToken = new ArrayList<AttributeDefinitionToken>();

	/**
	 * Constructor
	 * @param doc The document owner
	 * @param strName The name of this node
	 * @param bInternal Whether this is an internal declaration
	 * @param bValidate Whether the name is checked
	 * @exception DOMException INVALID_CHARACTER_ERR if the name is not valid
	 */
	protected AttributeDefinition(Document doc, String strName, boolean bInternal, boolean bValidate) throws DOMException
	{
		super(doc, strName, bInternal);
		if(bValidate && !isValidName(strName))
		{
			DOMException e = new DOMException(DOMException.INVALID_CHARACTER_ERR, "");
			throw e;
		}
	}

	/**
	 * A short integer indicating what type of node this is.
	 * @return The type of a node
	 */
	public short getNodeType()
	{
		return 10002;
	}

	/**
	 * This function is not supported
	 */
	public Node cloneNode(boolean bDeep, Document doc)
	{
		return null;
	}

	/**
	 * Returns the number of tokens that this attribute declaration has
	 */
	public int getTokenCount()
	{
		return _vecToken.size();
	}

	/**
	 * Returns the token of the specified offset
	 */
	public AttributeDefinitionToken getToken(int nIndex)
	{
		// An index at or past the end gives null; a negative index throws from the list.
		return nIndex < _vecToken.size() ? _vecToken.get(nIndex) : null;
	}

	/**
	 * Returns the token of the specified name
	 */
	public AttributeDefinitionToken getToken(String strName)
	{
		// If names repeat, the first token with a matching name wins.
		for(int it = 0;it < _vecToken.size();it++)
		{
			AttributeDefinitionToken adt = _vecToken.get(it);
			if(adt.getName().equals(strName))
				return adt;
		}
		return null;
	}

	/**
	 * Adds a new token
	 * The new token will be added to the end of token array
	 * @param adt The attribute token to be added
	 */
	public void addToken(AttributeDefinitionToken adt)
	{
		_vecToken.add(adt);
	}

	public boolean validateInternal(boolean bDeep, DOMErrorHandler pDOMErrorHandler, TreeMap<String,ElementImpl> mapId, ArrayList<NodeImpl> vecAttrIdRef)
	{

		boolean bValid = true;
		int nId = 0;
		int nNotation = 0;
		// Every token is validated even after one fails, so all errors reach the handler.
		for(int it = 0;it < _vecToken.size();it++)
		{
			AttributeDefinitionToken adt = _vecToken.get(it);
			if(!adt.validate(pDOMErrorHandler))
				bValid = false;
			if(adt.getType() == 2)
				++nId;
			else if(adt.getType() == 9)
				++nNotation;
		}

		// A token of type 2 or 9 here may have a counterpart in another list for the same element.
		// So when either appears here, the counts are redone over every token the doctype gathers
		// for this element name. For example, one type-2 token here and one in a second list count
		// 1 locally but 2 overall, which is reported with 211.
		if(nId >= 1 || nNotation >= 1)
		{
			nId = 0; nNotation = 0;
			// Retrieve the attribute tokens of all lists for this element
			TreeMap<String, AttributeDefinitionToken> mapToken = new TreeMap<String, AttributeDefinitionToken>();
			((DocumentTypeImpl)getOwnerDoctype()).getAttributeDefinitionTokens(this.getName(), mapToken);
			Iterator<AttributeDefinitionToken> it = mapToken.values().iterator();
			while (it.hasNext()) 
			{
				AttributeDefinitionToken adt = it.next();
				if(adt.getType() == 2)
					++nId;
				else if(adt.getType() == 9)
					++nNotation;
			}
		}
		// More than one type-2 token gives 211 and more than one type-9 token gives 221; both may
		// be reported.
		if(nId > 1)
		{
			if(pDOMErrorHandler != null)
				pDOMErrorHandler.error(211, this, this.getLine(), this.getName());
			bValid = false;
		}

		if(nNotation > 1)
		{
			if(pDOMErrorHandler != null)
				pDOMErrorHandler.error(221, this, this.getLine(), this.getName());
			bValid = false;
		}

		return bValid;
	}

	public static boolean isValidName(String strName)
	{
		// This uses validQName, unlike the two-part NCName check in AttrImpl.
		return NameCharacter.validQName(strName);
	}

	public static short type()
	{
		return 10002;
	}
}
