/*
 * Implements the DOM DocumentType node for a DTD, keeping four ordered lists: entities, notations,
 * element definitions and attribute definitions. Lookups by name scan a list and return the first
 * match. The set methods for entities, notations and element definitions replace an entry that has
 * the same name and move the owner-doctype link from the old node to the new one, while attribute
 * definitions are only appended. The child-editing Node methods always throw, so declarations
 * change only through these methods or the exposed lists. Owner-document changes and validation
 * are passed down to every held declaration, and the internal subset is produced by writing the
 * declarations with XMLWriter.
 */
package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.stream.OutputStreamByString;
import com.pelvonia.ipex.util.NameCharacter;

import java.util.ArrayList;
import java.util.TreeMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Entity;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Notation;

/**
 * This class represents a document type declaration.
 * <p>It holds {@link EntityImpl}, {@link NotationImpl}, {@link ElementDefinition} and
 * {@link AttributeDefinition} declarations.</p>
 *
 */
public class DocumentTypeImpl extends NodeImpl implements DocumentType
{
	/**
	 * Identifier kinds. Each constructor fixes one, and nothing later reassigns it; it governs
	 * whether setPublicId and setSystemId take effect.
	 */
	public static final short		INTERNAL		=1;
	public static final short		PUBLIC			=2;
	public static final short		SYSTEM			=3;
	private String					_strName		;
	private short					_identifierType	;
	private String					_strSystemId	;
	private String					_strPublicId	;
	/**
	 * Declaration lists in insertion order. The getters by index, and getEntityList and
	 * getNotationList, read these lists directly.
	 */
	private ArrayList<EntityImpl>				_vecEntity;
	private ArrayList<NotationImpl>				_vecNotation;
	private ArrayList<ElementDefinition>					_vecElemDef		;
	private ArrayList<AttributeDefinition>					_vecAttrDef		;

	/**
	 * Internal form with no identifiers. The name is checked as a qualified name after the fields
	 * are set, and an invalid name throws INVALID_CHARACTER_ERR.
	 */
	protected DocumentTypeImpl(Document doc, String strName) throws DOMException
	{
		super(doc)	;
		_identifierType	= INTERNAL;
		_strName	= strName;
		_vecEntity	= new ArrayList<EntityImpl>();
		_vecNotation= new ArrayList<NotationImpl>();
		_vecElemDef	= new ArrayList<ElementDefinition>();
		_vecAttrDef	= new ArrayList<AttributeDefinition>();

		if (!isValidName(strName))
		{
			DOMException		e	= new DOMException(
				DOMException.INVALID_CHARACTER_ERR,
				"");

			throw e;
		}
	}

	protected DocumentTypeImpl(Document doc, String strName, String strSystemId) throws DOMException
	{
		super(doc)	;
		_identifierType	= SYSTEM;
		_strName	= strName;
		_strSystemId=strSystemId;
		_vecEntity	= new ArrayList<EntityImpl>();
		_vecNotation= new ArrayList<NotationImpl>();
		_vecElemDef	= new ArrayList<ElementDefinition>();
		_vecAttrDef	= new ArrayList<AttributeDefinition>();

		if (!isValidName(strName))
		{
			DOMException		e	= new DOMException(
				DOMException.INVALID_CHARACTER_ERR,
				"");

			throw e;
		}
	}

	/**
	 * The public identifier must also pass NameCharacter.validPubid, or the constructor throws.
	 */
	protected DocumentTypeImpl(Document doc, String strName, String strPublicId, String strSystemId) throws DOMException
	{
		super(doc)	;
		_identifierType	= PUBLIC;
		_strName	= strName;
		_strPublicId= strPublicId;
		_strSystemId= strSystemId;
		_vecEntity	= new ArrayList<EntityImpl>();
		_vecNotation= new ArrayList<NotationImpl>();
		_vecElemDef	= new ArrayList<ElementDefinition>();
		_vecAttrDef	= new ArrayList<AttributeDefinition>();

		if (!isValidName(strName) || !NameCharacter.validPubid(strPublicId))
		{
			DOMException		e	= new DOMException(
				DOMException.INVALID_CHARACTER_ERR,
				"");

			throw e;
		}
	}

	public String getName()
	{
		// Same value as getNodeName: the name given to the constructor.
		return getNodeName();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return
	 *	The {@code NamedNodeMap} containing the general entities declared in the DTD.
	 */
	public NamedNodeMap getEntities()
	{
		// Builds a new map object on each call, handing it this doctype.
		return new NamedNodeMap_DocumentType_Entity(this);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return
	 *	The {@code NamedNodeMap} containing the notations declared in the DTD.
	 */
	public NamedNodeMap getNotations()
	{
		return new NamedNodeMap_DocumentType_Notation(this);
	}

	public String getPublicId()
	{
		return _strPublicId;
	}

	public String getSystemId()
	{
		return _strSystemId;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return
	 *	The internal subset as a string, or an empty string if it could not be written.
	 */
	public String getInternalSubset()
	{
		// Writes the declarations into an in-memory stream. A failed write yields an empty string
		// instead of partial output.
		OutputStreamByString		os	= new OutputStreamByString();
		XMLWriter					writer	= new XMLWriter(os);

		if (writer.writeDoctypeContent(this, true) == false)
			return "";
		else
			return os.getString();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return
	 *	The <em>Qualified Name</em>.
	 */
	public String getNodeName()
	{
		return _strName;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return
	 *	{@code ""}.
	 */
	public String getNodeValue() throws DOMException
	{
		return "";
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param	strValue
	 *			Not applicable.
	 */
	public void setNodeValue(String strValue) throws DOMException
	{
		// Leaves the behaviour to NodeImpl.
		super.setNodeValue(strValue);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return
	 *	{@code Node.DOCUMENT_TYPE_NODE}.
	 */
	public short getNodeType()
	{
		return DocumentTypeImpl.type();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws DOMException
	 *	{@code NOT_SUPPORTED_ERR}: Always thrown; a document type has no modifiable children.
	 */
	public Node insertBefore(Node nodeNewChild, Node nodeRefChild, boolean bValidate)
		throws DOMException
	{
		// This node exposes no editable children; declarations change only through the set and
		// remove methods for each kind.
		DOMException		e	= new DOMException(
			DOMException.NOT_SUPPORTED_ERR,
			"");

		throw e;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws DOMException
	 *	{@code NOT_SUPPORTED_ERR}: Always thrown; a document type has no modifiable children.
	 */
	public Node replaceChild(Node nodeNewChild, Node nodeOldChild)
		throws DOMException
	{
		DOMException		e	= new DOMException(
			DOMException.NOT_SUPPORTED_ERR,
			"");

		throw e;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws DOMException
	 *	{@code NOT_SUPPORTED_ERR}: Always thrown; a document type has no modifiable children.
	 */
	public Node removeChild(Node nodeOldChild)
		throws DOMException
	{
		DOMException		e	= new DOMException(
			DOMException.NOT_SUPPORTED_ERR,
			"");

		throw e;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return	{@code null}.
	 */
	public Node cloneNode(boolean bDeep, Document doc)
	{
		// Cloning is not supported; callers get null, not a copy.
		return null;
	}

	public short getIdentifierType()
	{
		return _identifierType;
	}

	public void setPublicId(String str) throws DOMException
	{
		// Ignored for INTERNAL and SYSTEM identifiers. The new value is checked before it is
		// assigned, so an invalid one throws and leaves the old value in place.
		if (_identifierType == PUBLIC)
		{
			if (!NameCharacter.validPubid(str))
			{
				DOMException		e	= new DOMException(
					DOMException.INVALID_CHARACTER_ERR,
					"");

				throw e;
			}

			_strPublicId	= str;
		}
	}

	public void setSystemId(String str)
	{
		// Ignored only for INTERNAL; SYSTEM and PUBLIC doctypes accept any string here.
		if (_identifierType != INTERNAL)
			_strSystemId	= str;//no validation
	}

	public Entity getEntityNode(String strName)
	{
		// Linear scan by exact name; a null name matches nothing and yields null.
		for (int i = 0; i < _vecEntity.size(); i++)
		{
			EntityImpl	entity	= _vecEntity.get(i);

			if (entity.getNodeName().equals(strName))
				return entity;
		}

		return null;
	}

	public Entity setEntityNode(Entity entityNew) throws DOMException
	{
		// Compares owner documents by reference. A node from another document throws
		// WRONG_DOCUMENT_ERR before the list is touched.
		if (entityNew.getOwnerDocument() != getOwnerDocument())
		{
			DOMException		e	= new DOMException(
				DOMException.WRONG_DOCUMENT_ERR,
				"");

			throw e;
		}

		int		i		;
		EntityImpl	entity	= null;

		// After the loop, i equals the size when no name matched. In that case entity holds the
		// last element examined, so only the test on i tells a match from no match.
		for (i = 0; i < _vecEntity.size(); i++)
		{
			entity	= _vecEntity.get(i);

			if (entity.getNodeName().equals(entityNew.getNodeName()))
				break;
		}

		// New name: the argument, which must be an EntityImpl or the cast fails, is linked to this
		// doctype and appended, and null is returned.
		if (i >= _vecEntity.size())
		{
			((EntityImpl)entityNew).setOwnerDoctype(this);

			_vecEntity.add((EntityImpl)entityNew);

			return null;
		}
		else if (entity == entityNew)
			return null;
		else
		{
			// Same name but a different node: the old entity is unlinked, and the new one is
			// linked and stored at the same index, keeping declaration order; the old entity is
			// returned. Setting the node already stored returns null and changes nothing.
			EntityImpl	entityOld	= entity;

			entityOld.setOwnerDoctype(null);
			((EntityImpl)entityNew).setOwnerDoctype(this);

			_vecEntity.set(i, (EntityImpl)entityNew);

			return entityOld;
		}
	}

	public Entity removeEntityNode(Entity entityOld) throws DOMException
	{
		int		i;

		// Matches by name, not identity, so any entity with the same name removes the stored
		// entry; the argument is then unlinked and returned.
		for (i = 0; i < _vecEntity.size(); i++)
		{
			EntityImpl	entity	= _vecEntity.get(i);

			if	(entity.getNodeName().equals(entityOld.getNodeName()))
				break;
		}

		// No entity has that name: throws NOT_FOUND_ERR and leaves the list unchanged.
		if (i >= _vecEntity.size())
		{
			//008 = NOT_FOUND_ERR
			DOMException		e	= new DOMException(
				DOMException.NOT_FOUND_ERR,
				"");

			throw e;
		}

		_vecEntity.remove(i);

		((EntityImpl)entityOld).setOwnerDoctype(null);

		return entityOld;
	}

	public int getEntityCount()
	{
		return _vecEntity.size();
	}

	public Entity getEntityNode(int n)
	{
		// Only indexes at or past the end give null; with three entities, n = 3 returns null.
		if (n >= _vecEntity.size())
			return null;

		return _vecEntity.get(n);
	}

	public Notation getNotationNode(String strName)
	{
		// Returns the first notation with that name, or null.
		for (int i = 0; i < _vecNotation.size(); i++)
		{
			NotationImpl	notation	= _vecNotation.get(i);

			if (notation.getNodeName().equals(strName))
				return notation;
		}

		return null;
	}

	/**
	 * Same replace-or-append scheme as setEntityNode, applied to notations.
	 */
	public NotationImpl setNotationNode(Notation notationNew) throws DOMException
	{
		if (notationNew.getOwnerDocument() != getOwnerDocument())
		{
			DOMException		e	= new DOMException(
				DOMException.WRONG_DOCUMENT_ERR,
				"");

			throw e;
		}

		int		i		;
		NotationImpl	notation	= null;

		for (i = 0; i < _vecNotation.size(); i++)
		{
			notation = _vecNotation.get(i);

			if (notation.getNodeName().equals(notationNew.getNodeName()))
				break;
		}

		if (i >= _vecNotation.size())
		{
			((NotationImpl)notationNew).setOwnerDoctype(this);

			_vecNotation.add((NotationImpl)notationNew);

			return null;
		}
		else if (notation == notationNew)
			return null;
		else
		{
			NotationImpl	notationOld	= notation;

			notationOld.setOwnerDoctype(null);
			((NotationImpl)notationNew).setOwnerDoctype(this);

			_vecNotation.set(i, (NotationImpl)notationNew);

			return notationOld;
		}
	}

	/**
	 * Package-private. Uses the same name-matching removal as removeEntityNode.
	 */
	NotationImpl removeNotationNode(NotationImpl notationOld) throws DOMException
	{
		int		i;

		for (i = 0; i < _vecNotation.size(); i++)
		{
			NotationImpl	notation	= _vecNotation.get(i);

			if	(notation.getNodeName().equals(notationOld.getNodeName()))
				break;
		}

		if (i >= _vecNotation.size())
		{
			//008 = NOT_FOUND_ERR
			DOMException		e	= new DOMException(
				DOMException.NOT_FOUND_ERR,
				"");

			throw e;
		}

		_vecNotation.remove(i);

		notationOld.setOwnerDoctype(null);

		return notationOld;
	}

	public int getNotationCount()
	{
		return _vecNotation.size();
	}

	public Notation getNotationNode(int n)
	{
		if (n >= _vecNotation.size())
			return null;

		return _vecNotation.get(n);
	}

	/**
	 * Same scheme as setEntityNode. Declaring element p again with a new definition object keeps p
	 * at its first index, returns the earlier definition and links only the new one to this
	 * doctype.
	 */
	public ElementDefinition setElementDefinitionNode(ElementDefinition elemDefNew) throws DOMException
	{
		if (elemDefNew.getOwnerDocument() != getOwnerDocument())
		{
			DOMException		e	= new DOMException(
				DOMException.WRONG_DOCUMENT_ERR,
				"");

			throw e;
		}

		int		i		;
		ElementDefinition	elemDef	= null;

		for (i = 0; i < _vecElemDef.size(); i++)
		{
			elemDef = _vecElemDef.get(i);

			if (elemDef.getNodeName().equals(elemDefNew.getNodeName()))
				break;
		}

		if (i >= _vecElemDef.size())
		{
			elemDefNew.setOwnerDoctype(this);

			_vecElemDef.add(elemDefNew);

			return null;
		}
		else if (elemDef == elemDefNew)
			return null;
		else
		{
			ElementDefinition	elemDefOld	= elemDef;

			elemDefOld.setOwnerDoctype(null);
			elemDefNew.setOwnerDoctype(this);

			_vecElemDef.set(i, elemDefNew);

			return elemDefOld;
		}
	}

	public int getElementDefinitionCount()
	{
		return _vecElemDef.size();
	}

	public ElementDefinition getElementDefinitionNode(int n)
	{
		if (n >= _vecElemDef.size())
			return null;

		return _vecElemDef.get(n);
	}

	/**
	 * Element definitions enter the list only through setElementDefinitionNode, which replaces
	 * same-named entries, so at most one definition matches.
	 */
	public ElementDefinition getElementDefinitionNode(String strName)
	{
		for (int i = 0; i < _vecElemDef.size(); i++)
		{
			ElementDefinition	elemDef	= _vecElemDef.get(i);

			if (elemDef.getNodeName().equals(strName))
				return elemDef;
		}

		return null;
	}

	/**
	 * Unlike the other set methods, there is no name check: every call appends, so one element can
	 * have several attribute definitions, and the result is always null.
	 */
	public AttributeDefinition setAttributeDefinitionNode(AttributeDefinition attrDefNew) throws DOMException
	{
		if (attrDefNew.getOwnerDocument() != getOwnerDocument())
		{
			DOMException		e	= new DOMException(
				DOMException.WRONG_DOCUMENT_ERR,
				"");

			throw e;
		}

		attrDefNew.setOwnerDoctype(this);

		_vecAttrDef.add(attrDefNew);

		return null;
	}

	public int getAttributeDefinitionCount()
	{
		return _vecAttrDef.size();
	}

	public AttributeDefinition getAttributeDefinitionNode(int n)
	{
		if (n >= _vecAttrDef.size())
			return null;

		return _vecAttrDef.get(n);
	}

	/**
	 * Finds and returns an {@code AttributeDefinitionToken} object corresponding to the specified
	 * element and attribute names.
	 * @param	strElemName
	 *			The element name.
	 * @param	strAttrName
	 *			The name of an attribute associated with the element.
	 * @return	The corresponding {@code AttributeDefinitionToken} object if found.
	 *			Otherwise, {@code null}.
	 */
	public AttributeDefinitionToken getAttributeDefinitionToken(String strElemName, String strAttrName)
	{
		// Definitions are searched in the order they were added, and the first one declaring the
		// attribute wins. This matches the XML rule that the first declaration of an attribute is
		// binding.
		for (int it = 0; it < _vecAttrDef.size(); it++)
		{
			AttributeDefinition	attrDef	= _vecAttrDef.get(it);

			if (attrDef.getName().equals(strElemName) == true)
			{
				AttributeDefinitionToken	token	= attrDef.getToken(strAttrName);

				if (token != null)
					return token;
			}
		}

		return null;
	}

	/**
	 * Collects all the {@code AttributeDefinitionToken} objects declared for the specified element.
	 * The first token found for an attribute name is kept.
	 * @param	strElemName
	 *			The element name.
	 * @param	mapToken
	 *			A map, keyed by attribute name, to which the tokens are added.
	 */
	public void getAttributeDefinitionTokens(String strElemName, TreeMap<String, AttributeDefinitionToken> mapToken)
	{
		for (int it = 0; it < _vecAttrDef.size(); it++)
		{
			AttributeDefinition	attrDef	= _vecAttrDef.get(it);

			if (attrDef.getName().equals(strElemName) == true)
			{
				for (int n = 0; n < attrDef.getTokenCount(); n++)
				{
					AttributeDefinitionToken	token	= attrDef.getToken(n);

					// Keeps the first token per attribute name. If two definitions for p both
					// declare id, the map keeps the token from the earlier definition, and entries
					// already in the map are never overwritten.
					if (mapToken.containsKey(token.getName()) == false)
						mapToken.put(token.getName(), token);
				}
			}
		}
	}

	/**
	 * Does this document type have any declarations, including entity, notation, element, and attribute?
	 */
	public boolean hasDecl()
	{
		// True when any of the four lists is non-empty, whether the declarations are internal or
		// external.
		return !_vecEntity.isEmpty() || !_vecNotation.isEmpty() || !_vecElemDef.isEmpty() || !_vecAttrDef.isEmpty();
	}

	/**
	 * Does this document type have any internal declarations, including entity, notation, element, and attribute?
	 */
	public boolean hasInternalDecl()
	{
		int		i;

		// Stops at the first declaration that reports being internal; the scan order only affects
		// how soon it stops.
		for (i = 0; i < _vecEntity.size(); i++)
		{
			if (_vecEntity.get(i).isInternalDecl())
				return true;
		}

		for (i = 0; i < _vecNotation.size(); i++)
		{
			if (_vecNotation.get(i).isInternalDecl())
				return true;
		}

		for (i = 0; i < _vecElemDef.size(); i++)
		{
			if (_vecElemDef.get(i).isInternalDecl())
				return true;
		}

		for (i = 0; i < _vecAttrDef.size(); i++)
		{
			if (_vecAttrDef.get(i).isInternalDecl())
				return true;
		}

		return false;
	}

	public void setOwnerDocument(Document doc) throws DOMException
	{
		// The doctype moves first, then every notation, entity, element definition and attribute
		// definition is moved to the same document. This keeps held declarations matching the
		// owner that the set methods compare against.
		super.setOwnerDocument(doc);

		int	itNotation	= 0;

		for (; itNotation < _vecNotation.size(); itNotation++)
		{
			NotationImpl	notation	= _vecNotation.get(itNotation);

			notation.setOwnerDocument(doc);
		}

		int	itEntity	= 0;

		for (; itEntity < _vecEntity.size(); itEntity++)
		{
			EntityImpl	entity	= _vecEntity.get(itEntity);

			entity.setOwnerDocument(doc);
		}

		int	itElem	= 0;

		for (; itElem < _vecElemDef.size(); itElem++)
		{
			ElementDefinition	elemDef	= _vecElemDef.get(itElem);

			elemDef.setOwnerDocument(doc);
		}

		int	itAttr	= 0;

		for (; itAttr < _vecAttrDef.size(); itAttr++)
		{
			AttributeDefinition	attrDef	= _vecAttrDef.get(itAttr);

			attrDef.setOwnerDocument(doc);
		}
	}

	public void setParentNode(Node parent)
	{
		super.setParentNode(parent);

		// Detaching from a parent also clears the owner document of the doctype and, through the
		// override above, of every declaration.
		if (parent == null)
			setOwnerDocument(null);
	}

	public ArrayList<EntityImpl> getEntityList()
	{
		// Returns the list itself; additions made through it skip setEntityNode and its owner and
		// name checks.
		return _vecEntity;
	}

	public ArrayList<NotationImpl> getNotationList()
	{
		return _vecNotation;
	}

	/**
	 * Validates all the declarations held by this document type.
	 * @param	pDOMErrorHandler
	 *			The handler receiving the errors (see {@link DOMErrorHandler}); may be {@code null}.
	 * @return	<em>true</em> if the node is valid; <em>false</em> otherwise.
	 */
	public boolean validateInternal(boolean bDeep, DOMErrorHandler pDOMErrorHandler, TreeMap<String, ElementImpl> map, ArrayList<NodeImpl> vecAttrIdRef)
	{
		// Every declaration is validated even after a failure, so the handler receives every
		// error. map and vecAttrIdRef are passed on to each declaration.
		boolean	bValid	= true;

		// One counter per list, walked in this order: entities, notations, element definitions,
		// attribute definitions.
		int		itEntity	= 0;
		int		itNotation	= 0;
		int		itElemDef	= 0;
		int		itAttrDef	= 0;


		//---------
		//Entity
		//---------
		for (; itEntity < _vecEntity.size(); itEntity++)
		{
			EntityImpl	entity	= _vecEntity.get(itEntity);

			if (entity.validateInternal(bDeep, pDOMErrorHandler, map, vecAttrIdRef) == false)
				bValid	= false;
		}


		//---------
		//Notation
		//---------
		for (; itNotation < _vecNotation.size(); itNotation++)
		{
			NotationImpl	notation	= _vecNotation.get(itNotation);

			if (notation.validateInternal(bDeep, pDOMErrorHandler, map, vecAttrIdRef) == false)
				bValid	= false;
		}


		//---------
		//Element Definition
		//---------
		for (; itElemDef < _vecElemDef.size(); itElemDef++)
		{
			ElementDefinition	elemDef	= _vecElemDef.get(itElemDef);

			if (elemDef.validateInternal(bDeep, pDOMErrorHandler, map, vecAttrIdRef) == false)
				bValid	= false;
		}


		//---------
		//Attribute Definition
		//---------
		for (; itAttrDef < _vecAttrDef.size(); itAttrDef++)
		{
			AttributeDefinition	attrDef	= _vecAttrDef.get(itAttrDef);

			if (attrDef.validateInternal(bDeep, pDOMErrorHandler, map, vecAttrIdRef) == false)
				bValid	= false;
		}


		return bValid;
	}

	/**
	 * Returns {@code true} if the given {@code String} is a legal qualified name, {@code false}
	 * otherwise.
	 */
	public static boolean isValidName(String strName)
	{
		// Used by all three constructors; the public identifier is checked separately.
		return NameCharacter.validQName(strName);
	}

	/**
	 * Returns the constant {@code Node.DOCUMENT_TYPE_NODE}.
	 */
	public static short type()
	{
		// Static so the node type is available without an instance; getNodeType returns it.
		return Node.DOCUMENT_TYPE_NODE;
	}
}
