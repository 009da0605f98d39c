package com.pelvonia.ipex.parser;

import com.pelvonia.ipex.stream.InputStream;

/** This DocumentHandler class provides interface for XML Parse methods.
 *  Methods of Parser class invoke corresponding specific functions of this class.
 *<P>
 */
public abstract class DocumentHandler
{
	// This method is invoked entering Parser.parse(). It provides with stream.
	public abstract void startParse(InputStream stream);
	// This method is invoked exiting Parser.parse().
	public abstract void endParse();

	/*
	 * XML Declaration Events
	 */		
	// This method is invoked after parsing xml declaration.
	// It provides the values of XML Declarations Version, Encoding and Standalone.
	public abstract boolean startDocument(String strVersion, String strEncoding, boolean bStandalone);
	// This method is invoked at the end of the document.
	public abstract boolean endDocument();

	/*
	 * Content Events
	 */	
	// This method is invoked entering an element.
	public abstract boolean startElement(String strPrefix, String strLocalName, AttributeList attrlist, int nLine);
	// This method is invoked leaving an element.
	public abstract boolean endElement(String strPrefix, String strLocalName, boolean bEmptyTag, int nLine);
	// This method is invoked entering an character data.
	public abstract boolean text(StringBuffer strText, boolean bContainCharRef, int nLine);
	// This method is invoked when a character reference processed.
	public abstract boolean characterReference(char c, int nLine);
	// This method is invoked when an internal entity reference processed.
	public abstract boolean entityReference(String strEntityName, int nLine);
	// This method is invoked when a comment processed.
	public abstract boolean comment(String strComment, int nLine);
	// This method is invoked when a processing instruction processed.
	public abstract boolean processingInstruction(String strTarget, String strData, int nLine);
	// This method is invoked entering CDATA section.
	public abstract boolean cdata(StringBuffer strData, int nLine);

	
	/*
	 * DTD Events
	 */
	// This method is invoked entering DTD. It provides publicID, systemID.
	public abstract boolean startDoctypeDecl(String strName,
						   short type,
						   String strPublicId,
						   String strSystemId,
						   int nLine);
	/**
	 * This takes no arguments, so an implementation that needs the external subset's identifiers
	 * must keep them from startDoctypeDecl.
	 */
	public abstract boolean startParseExternalSubset();
	// This method is invoked exiting DTD.
	public abstract boolean endDoctypeDecl(int nLine);
		
	// This method is invoked parsing &lt;!ELEMENT..&gt;.
	public abstract boolean elementDecl(String strElementName,
						  ElementContent elementContent,
						  boolean bInternalDecl,
						  int nLine);

	// This method is invoked entering &lt;!ATTLIST..&gt;.
	public abstract boolean startAttlistDecl(String strElementName,
							   boolean bInternalDecl,
							   int nLine);
	// This method is invoked leaving &lt;!ATTLIST..&gt;.
	public abstract boolean endAttlistDecl(int nLine);
	// This method is invoked for each attributes defined in &lt;!ATTLIST..&gt;.
	public abstract boolean attributeDecl(String strAttrName,
							AttrType attrType,
							AttrDefault attrDefault,
							boolean bInternalDecl,
							int nLine);

	// This method is invoked parsing &lt;!ENTITY..&gt;.
	// It provides the name, value of the internal entity
	public abstract boolean internalEntityDecl(String strName,
							 String strData,
							 boolean bInternalDecl,
							 int nLine);
	// This method is invoked parsing &lt;!ENTITY..&gt;.
	// It provides the name, id of the external entity
	public abstract boolean externalEntityDecl(String strName,
							 short type,
							 String strPublicId,
							 String strSystemId,
							 boolean bInternalDecl,
							 int nLine);
	// This method is invoked parsing &lt;!ENTITY..&gt;.
	// It provides the name, id, notation of the unparsed entity
	public abstract boolean unparsedEntityDecl(String strName,
							 short type,
							 String strPublicId,	
							 String strSystemId,
							 String strNotation,
							 boolean bInternalDecl,
							 int nLine);
	// This method is invoked parsing &lt;!ENTITY..&gt;.
	// It provides the name, id of the parameter entity
	public abstract boolean parameterEntityDecl(String strName,
							  short type,
							  String strPublicId,
							  String strSystemId,
							  String strData,
							  boolean bInternalDecl,
							  int nLine);
	// This method is invoked parsing &lt;!NOTATION..&gt;.
	// It provides the name, id of the notation
	public abstract boolean notationDecl(String strName,
						   short type,
						   String strPublicId,
						   String strSystemId,
						   boolean bInternalDecl,
						   int nLine);
	/**
	 * bInclude marks whether the conditional section is an INCLUDE section rather than an IGNORE
	 * section.
	 */
	public abstract boolean startConditionalSect(boolean bInclude);
	public abstract boolean endConditionalSect(boolean bInclude);
	/**
	 * Start and end both carry the entity name, so an implementation can match them up even when
	 * parameter entities nest.
	 */
	public abstract boolean startParseParameterEntity(String strEntityName, boolean bParse, int nLine);
	public abstract boolean endParseParameterEntity(String strEntityName, int nLine);
}
