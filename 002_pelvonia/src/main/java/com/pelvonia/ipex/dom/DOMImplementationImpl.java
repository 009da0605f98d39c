package com.pelvonia.ipex.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

/** The actual implementation of DOMImplementation */
public class DOMImplementationImpl implements DOMImplementation
{
	public DOMImplementationImpl() { }

	public boolean hasFeature(String strFeature, String strVersion)
	{
		// A null or empty version matches any version; otherwise only "1.0" and "2.0" are
		// accepted. The feature match is case-sensitive, and a null feature throws.
		if (strVersion != null && strVersion.length() != 0 && !strVersion.equals("1.0") && !strVersion.equals("2.0"))
			return false;

		return (strFeature.equals("Core") || strFeature.equals("xml"));
	}

	public DocumentType createDocumentType(String strQualifiedName, String strPublicId, String strSystemId)
     throws DOMException
	{
		// A public id takes precedence. Note that the constructor takes the public id before the
		// system id, the same order as this method's parameters.
		if (strPublicId != null)
			return new DocumentTypeImpl(null, strQualifiedName, strPublicId, strSystemId);
		else if (strSystemId != null)
			return new DocumentTypeImpl(null, strQualifiedName, strSystemId);
		else
			return new DocumentTypeImpl(null, strQualifiedName); // doctype without any external id
	}

	public Document createDocument(String strNamespaceURI, String strQualifiedName, DocumentType doctype)
		throws DOMException
	{
		DocumentImpl doc = new DocumentImpl(this);

		if (doctype != null) // If doctype was not null, the doctype was appended.
		{
			// A doctype already attached to any parent is rejected before anything is appended.
			if (doctype.getParentNode() != null)
			{
				DOMException de = new DOMException(DOMException.WRONG_DOCUMENT_ERR, "");
				throw de;
			}

			// The doctype is appended first so that it precedes the document element.
			doc.appendChild(doctype);
		}

		doc.appendChild(doc.createElementNS(strNamespaceURI, strQualifiedName));

		return doc;
	}

	/**
	 * This returns a document with no document element and no doctype.
	 */
	public Document createDocument()
	{
		return new DocumentImpl(this);
	}

	public Object getFeature(String strFeature, String strVersion)
	{
		throw(new java.lang.UnsupportedOperationException());
	}

};
