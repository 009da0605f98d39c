package com.pelvonia.ipex.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

/** Base class of the DTD related nodes.
  * Holds the declared name, whether the declaration is internal,
  * and the document type it belongs to.
  */


public abstract class DTDNode extends NodeImpl
{
// Constructors
 	protected DTDNode(Document doc, String strName, boolean bInternal)
 		throws DOMException
 	{
 		super(doc);

		_strName = strName;
		_bInternal = bInternal;
   }


// Default Service Methods


	// Node type
 	public String getNodeName() { return _strName; }
 	/**
 	 * Declarations carry no node value, so this always returns "".
 	 */
 	public String getNodeValue()
		throws DOMException
	{
		return "";
	}
	public void setNodeValue(String strValue)
		throws DOMException { super.setNodeValue(strValue); }


// Service functions

	public String getName() { return getNodeName(); }

	public DocumentType getOwnerDoctype() { return _doctype; }

	public boolean isInternalDecl() { return _bInternal; }

  /**
   * The owner doctype is not set by the constructor; it stays null until this is called.
   */
  public void setOwnerDoctype(DocumentType doctype) { _doctype = doctype; }


// Member Instances

	private String _strName;
	private boolean _bInternal; 		 // Declation Inside or Outside.

   private DocumentType _doctype; // The document type that this node belongs to.
}
