/*
 * Turns the element's unqualified attributes into output settings, opens a file stream, and runs
 * the element's child instructions into that file instead of the caller's result. Attributes are
 * read in one pass, each setting a local value and, for most, a bit in a mask of which ones were
 * given. The file name is evaluated as an attribute value template at process time; the other
 * attributes are taken literally. Child instructions are stored in an InstructionHolderImpl, and
 * every holder method here forwards to it.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.AttrImpl;
import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.stream.OutputStreamByFile;
import com.pelvonia.ipex.util.GlobalFunctions;
import com.pelvonia.ipex.util.NameCharacter;
import com.pelvonia.ipex.util.Pair;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.XPathException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeSet;

// output extension element implementation
class InstructionExtensionElementOutput extends InstructionExtensionElement
{
	/*---------------------------------------------------------------------*\
		private members
	\*---------------------------------------------------------------------*/

	private InstructionHolderImpl _defaultInstructionHolder = new InstructionHolderImpl();

	/*---------------------------------------------------------------------*\
		public constructor
	\*---------------------------------------------------------------------*/

	// constructor
	public InstructionExtensionElementOutput(ElementImpl elem)
	{
		super(elem);
	}

	/*---------------------------------------------------------------------*\
		public methods of Instruction
	\*---------------------------------------------------------------------*/

	// process
	public void doProcess(ProcessContext context, ResultHandler resultHandler) throws XSLTException
	{
		// get the element that this instruction represents
		ElementImpl elem = getElement();

		// declare output value variables
		String strFile = "";
		// Method code: stays 1 when no usable method attribute is given, becomes 2, 3 or 4 for
		// xml, html or text, and 5 for any prefixed name.
		short method;
		String strVersion;
		String strEncoding;
		boolean bOmitXmlDeclaration;
		boolean bStandalone;
		String strDoctypePublic;
		String strDoctypeSystem;
		TreeSet<Pair> setCDATASection;
		boolean bIndent;
		String strMediaType;
		int nSpecified;

		// initialize output value variables
		method			    = 1;
		// A null string means the attribute was absent; the Output constructor receives these as
		// they are.
		strVersion          = null;
		strEncoding         = null;
		bOmitXmlDeclaration	= false;
		bStandalone			= false;
		strDoctypePublic	= null;
		strDoctypeSystem	= null;
		setCDATASection		= new TreeSet<Pair>();
		bIndent			    = false;
		strMediaType	    = null;
		// Bit mask of given attributes: method 0x1, version 0x2, encoding 0x4,
		// omit-xml-declaration 0x8, standalone 0x10, doctype-public 0x20, doctype-system 0x40,
		// indent 0x80, media-type 0x100. For method="xml" indent="maybe" in forward-compatible
		// mode, 0x80 is set then cleared, leaving 0x1.
		nSpecified          = 0;

		// iterate though each attribute and save their values
		for (int nAttr = 0; nAttr < elem.getAttributeCount(); nAttr++)
		{

			// get attribute
			AttrImpl attr = (AttrImpl) elem.getAttributeNode(nAttr);

			// save their value
			if (attr.isNamespaceURI((String) null))
			{
				// file attribute
				if (attr.isLocalName("file"))
				{
					// The file name may use variables and functions of the current process
					// context, so it is evaluated fresh on each run; with no file attribute it
					// stays empty.
					try
					{
						// attribute value template creater
						AttributeValueTemplateCreator avtCreator = new AttributeValueTemplateCreator();
						
						// get variable binding provider, function provider and create AVT
						ProcessVariableBindingProvider vbp = new ProcessVariableBindingProvider(context);
						XSLTFunctionProvider fp = new XSLTFunctionProvider(context, context.getProcessor().getFunctionProvider());
						AttributeValueTemplate pavt = avtCreator.create(attr, vbp, elem, fp);
						strFile = pavt.value(context);
					}
					catch (XPathException e)
					{
						throw new XSLTException(new XSLTExceptionInfo("http://www.pelvonia.com/ipex", "output", 18), elem, "", e);
					}
				}
				// method attribute
				else if (attr.isLocalName("method"))
				{
					nSpecified|=0x1;
					String strMethod = attr.getValue();
					Name methodName = new Name();

					// An empty or unexpandable method name is rejected even in forward-compatible
					// mode.
					if (strMethod.length() == 0 || !elem.expandQName(strMethod, methodName, false))
						throw new XSLTException(new XSLTExceptionInfo("http://www.pelvonia.com/ipex", "output", 11), elem, strMethod);

					// A null first part means the name expanded with no namespace, so it is
					// matched against the three built-in method names.
					if (methodName.first == null)
					{
						if (((String)methodName.second).compareTo("xml") == 0)
							method = 2;
						else if (((String)methodName.second).compareTo("html") == 0)
							method = 3;
						else if (((String)methodName.second).compareTo("text") == 0)
							method = 4;
						else
						{
							// An unknown unprefixed method is an error unless forward-compatible,
							// where its bit is cleared and the method stays 1.
							if (!context.isForwardCompatibleMode())
								throw new XSLTException(new XSLTExceptionInfo("http://www.pelvonia.com/ipex", "output", 11), elem, strMethod);
							nSpecified&=~0x1;
						}
					}
					else
					{
						method = 5;
					}
				}
				// version attribute
				else if (attr.isLocalName("version"))
				{
					nSpecified|=0x2;
					strVersion = attr.getValue();

					// The version must be non-empty and pass validVersionNum; in
					// forward-compatible mode a bad value is kept in strVersion but its bit is
					// cleared.
					if (strVersion.length() == 0 || !NameCharacter.validVersionNum(strVersion))
					{
						if (!context.isForwardCompatibleMode())
							throw new XSLTException(new XSLTExceptionInfo("http://www.pelvonia.com/ipex", "output", 12), elem, strVersion);
						nSpecified&=~0x2;
					}
				}
				// encoding attribute
				else if (attr.isLocalName("encoding"))
				{
					// Encoding, doctype-public and doctype-system are stored unchecked, so their
					// bits are never cleared.
					nSpecified|=0x4;
					strEncoding = attr.getValue();
				}
				// omit-xml-declaration attribute
				else if (attr.isLocalName("omit-xml-declaration"))
				{
					nSpecified|=0x8;
					String strValue = attr.getValue();

					// Only the exact strings "yes" and "no" are accepted; the same rule applies to
					// standalone and indent.
					if (strValue.compareTo("yes") == 0)
					{
						bOmitXmlDeclaration = true;
					}
					else if (strValue.compareTo("no") == 0)
					{
						bOmitXmlDeclaration = false;
					}
					else
					{
						if (!context.isForwardCompatibleMode())
							throw new XSLTException(new XSLTExceptionInfo("http://www.pelvonia.com/ipex", "output", 13), elem, strValue);
						nSpecified&=~0x8;
					}
				}
				// standalone attribute
				else if (attr.isLocalName("standalone"))
				{
					nSpecified|=0x10;
					String strValue = attr.getValue();

					if (strValue.compareTo("yes") == 0)
					{
						bStandalone = true;
					}
					else if (strValue.compareTo("no") == 0)
					{
						bStandalone = false;
					}
					else
					{
						if (!context.isForwardCompatibleMode())
							throw new XSLTException(new XSLTExceptionInfo("http://www.pelvonia.com/ipex", "output", 14), elem, strValue);
						nSpecified&=~0x10;
					}
				}
				// doctype-public attribute
				else if (attr.isLocalName("doctype-public"))
				{
					nSpecified|=0x20;
					strDoctypePublic = attr.getValue();
				}
				// doctype-system attribute
				else if (attr.isLocalName("doctype-system"))
				{
					nSpecified|=0x40;
					strDoctypeSystem = attr.getValue();
				}
				// cdata-section-elements attribute
				else if (attr.isLocalName("cdata-section-elements"))
				{
					// retrieve list
					ArrayList<String> v = new ArrayList<String>();
					// Each listed name must be a valid QName that expands; one bad entry throws at
					// once in any mode. This attribute sets no bit in the mask.
					GlobalFunctions.expandWhitespaceSeparatedList(attr.getValue(), v);

					// iterate through all entries in list
					for (int it = 0; it < v.size(); it++)
					{
						// create name
						Name name = new Name();

						// name is a QName?
						if (NameCharacter.validQName(v.get(it)) && elem.expandQName(v.get(it), name, false))
						{
							// add name
							setCDATASection.add(name);
						}
						else
						{
							// unknown QName
							throw new XSLTException(new XSLTExceptionInfo("http://www.pelvonia.com/ipex", "output", 15), elem, v.get(it));
						}
					}
				}
				// indent attribute
				else if (attr.isLocalName("indent"))
				{
					nSpecified|=0x80;
					String strValue = attr.getValue();

					if (strValue.compareTo("yes") == 0)
					{
						bIndent = true;
					}
					else if (strValue.compareTo("no") == 0)
					{
						bIndent = false;
					}
					else
					{
						if (!context.isForwardCompatibleMode())
							throw new XSLTException(new XSLTExceptionInfo("http://www.pelvonia.com/ipex", "output", 16), elem, strValue);
						nSpecified&=~0x80;
					}
				}
				// media-type attribute
				else if (attr.isLocalName("media-type"))
				{
					// Unlike the yes/no attributes, an empty media type throws even in
					// forward-compatible mode.
					nSpecified|=0x100;
					strMediaType	= attr.getValue();
					if (strMediaType.length() == 0)
						throw new XSLTException(new XSLTExceptionInfo("http://www.pelvonia.com/ipex", "output", 17), elem, strMediaType);
				}
				else
				{
					// Unknown unqualified attributes are ignored only in forward-compatible mode;
					// namespaced attributes never reach this chain.
					if (!context.isForwardCompatibleMode())
						throw new XSLTException(new XSLTExceptionInfo("http://www.pelvonia.com/ipex", "output", 22), attr, "");
				}
			}
		}
		
		// create output stream
		OutputStreamByFile os;
		try {
			// The stream is opened only after all attributes pass, so a rejected attribute creates
			// no file; an open failure becomes output error 20.
			os = new OutputStreamByFile(strFile);
		}
		catch (IOException e)
		{
			throw new XSLTException(new XSLTExceptionInfo("http://www.pelvonia.com/ipex", "output", 20), elem, strFile);
		}
		
		// create output node
		Output output = new Output(method, strVersion, strEncoding, bOmitXmlDeclaration,
										bStandalone, strDoctypeSystem, strDoctypePublic,
										setCDATASection, bIndent, strMediaType, nSpecified);
		
		// create stream result handler
		StreamResultHandler rt = new StreamResultHandler(os);
		
		// The handler must be started with the settings before any child writes to it.
		rt.start(output, 0);

		// create new ProcessContext
		ProcessContext contextThis = new ProcessContext(context);
		// Children run in a new context derived from the caller's and released afterwards, and
		// write only to the file handler, so the caller's result handler receives nothing from
		// this element.
		try {
			// process child instructions into the file
			processInstructions(contextThis, rt);
			// The handler is ended before the stream is closed so that anything it emits on ending
			// still reaches the file.
			rt.end();
			os.close();
		} finally {
			// release ProcessContext
			contextThis.release();
		}
	}

	/*---------------------------------------------------------------------*\
		public methods of InstructionHolder
	\*---------------------------------------------------------------------*/

	// get instruction holder
	public InstructionHolder getInstructionHolder()
	{
		// Returning this makes children added during stylesheet building go through the delegating
		// methods below into _defaultInstructionHolder.
		return this;
	}

	/*---------------------------------------------------------------------*\
		protected methods of InstructionHolder
	\*---------------------------------------------------------------------*/

	// process all instruction added
	protected void processInstructions(ProcessContext context, ResultHandler resultHandler) throws XSLTException
	{
		// Runs the stored instructions in the order they were added, with literal text included in
		// that sequence.
		_defaultInstructionHolder.processInstructions(context, resultHandler);
	}

	// process all fallback added
	protected void processFallbacks(ProcessContext context, ResultHandler resultHandler) throws XSLTException
	{
		_defaultInstructionHolder.processFallbacks(context, resultHandler);
	}

	// get instruction list
	protected ArrayList<Instruction> getInstructionList()
	{
		return _defaultInstructionHolder.getInstructionList();
	}

	// get fallback list
	protected ArrayList<InstructionFallback> getFallbackList()
	{
		return _defaultInstructionHolder.getFallbackList();
	}

	/*---------------------------------------------------------------------*\
		public methods of InstructionHolder
	\*---------------------------------------------------------------------*/

	// add Instruction
	public void addInstruction(Instruction instruction) throws XSLTException
	{
		// Instructions and literal text share one list in the holder, which keeps their document
		// order when processed.
		_defaultInstructionHolder.addInstruction(instruction);
	}

	// add fallback
	public void addFallback(InstructionFallback fallback) throws XSLTException
	{
		_defaultInstructionHolder.addFallback(fallback);
	}

	// add literal text
	public void addLiteralText(InstructionLiteralText literalText) throws XSLTException
	{
		_defaultInstructionHolder.addLiteralText(literalText);
	}

	// get instruction count
	public int getInstructionCount()
	{
		return _defaultInstructionHolder.getInstructionCount();
	}

	// get specified instruction
	public Instruction getInstruction(int n)
	{
		return _defaultInstructionHolder.getInstruction(n);
	}
}
