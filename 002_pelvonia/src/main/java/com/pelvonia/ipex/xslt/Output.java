/*
 * Holds xsl:output settings together with a bit mask in _nSpecified that records which attributes
 * were explicitly given. merge folds another Output into this one attribute by attribute. An
 * attribute unset here is copied along with its bit, and one set in both is kept or raises
 * XSLTException depending on bErrorIfDuplicated. cdata-section names are always united. Both the
 * full constructor and the copy constructor copy the cdata set, so no two instances share it.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.util.Pair;
import com.pelvonia.ipex.xpath.Name;

import java.util.TreeSet;

import org.w3c.dom.Element;

/**
* Represents xsl:output. XSLT 1.0, Chapter 16. 
*/
public class Output
{
	/**
	 * Defaults: unknown method, false flags, null strings and no attribute marked as specified.
	 */
	protected Output() {
		_method = M_UNKNOWN;
		_bOmitXmlDeclaration = false;
		_bStandalone = false;
		_setCDATASection = new TreeSet<Pair>();
		_bIndent = false;
		_nSpecified = 0;
	}

	protected Output(short method,
		String strVersion,
		String strEncoding,
		boolean bOmitXmlDeclaration,
		boolean bStandalone,
		String strDoctypeSystem,
		String strDoctypePublic,
		TreeSet<Pair> setCDATASection,
		boolean bIndent,
		String strMediaType,
		int nSpecified)
	{
		_method = method;
		_strVersion = strVersion;
		_strEncoding = strEncoding;
		_bOmitXmlDeclaration = bOmitXmlDeclaration;
		_bStandalone = bStandalone;
		_strDoctypeSystem = strDoctypeSystem;
		_strDoctypePublic = strDoctypePublic;
		// The caller's set is copied, so later changes on either side stay separate.
		_setCDATASection = new TreeSet<Pair>(setCDATASection);
		_bIndent = bIndent;
		_strMediaType = strMediaType;
		_nSpecified = nSpecified;
	}
	
	protected Output(Output output)
	{
		_method = output._method;
		_strVersion = output._strVersion;
		_strEncoding = output._strEncoding;
		_bOmitXmlDeclaration = output._bOmitXmlDeclaration;
		_bStandalone = output._bStandalone;
		_strDoctypeSystem = output._strDoctypeSystem;
		_strDoctypePublic = output._strDoctypePublic;
		_setCDATASection = new TreeSet<Pair>(output._setCDATASection);
		_bIndent = output._bIndent;
		_strMediaType = output._strMediaType;
		_nSpecified = output._nSpecified;
	}
	
	/**
	* Takes over the attributes specified in the given output that are not yet specified here.
	*/
	public void merge(Output output, Element elemOutput, boolean bErrorIfDuplicated) throws XSLTException
	{
		// Attributes are handled in a fixed order: method, version, indent, encoding, media-type,
		// doctype-system, doctype-public, omit-xml-declaration, standalone. An exception on a
		// later attribute leaves earlier copies already applied. For example, this mask is 129
		// (method, indent) and the other is 5 (method, encoding). Without the error flag, method
		// stays, encoding is copied and the mask becomes 133. With the flag set, the call throws
		// on method before anything changes.
		if (output.isSpecified(SP_METHOD))
		{
			if (isSpecified(SP_METHOD))
			{
				if (bErrorIfDuplicated)
					throw new XSLTException((short) 99,
						elemOutput,
						"method");
			}
			else
			{
				_method = output.getMethod();
				_nSpecified |= SP_METHOD;
			}
		}
		
		if (output.isSpecified(SP_VERSION))
		{
			if (isSpecified(SP_VERSION))
			{
				if (bErrorIfDuplicated)
					throw new XSLTException((short) 99,
						elemOutput,
						"version");
			}
			else
			{
				_strVersion = output.getVersion();
				_nSpecified |= SP_VERSION;
			}
		}
		
		if (output.isSpecified(SP_INDENT))
		{
			if (isSpecified(SP_INDENT))
			{
				if (bErrorIfDuplicated)
					throw new XSLTException((short) 99,
						elemOutput,
						"indent");
			}
			else
			{
				_bIndent = output.isIndent();
				_nSpecified |= SP_INDENT;
			}
		}
		
		if (output.isSpecified(SP_ENCODING))
		{
			if (isSpecified(SP_ENCODING))
			{
				if (bErrorIfDuplicated)
					throw new XSLTException((short) 99,
						elemOutput,
						"encoding");
			}
			else
			{
				_strEncoding = output.getEncoding();
				_nSpecified |= SP_ENCODING;
			}
		}
		
		if (output.isSpecified(SP_MEDIA_TYPE))
		{
			if (isSpecified(SP_MEDIA_TYPE))
			{
				if (bErrorIfDuplicated)
					throw new XSLTException((short) 99,
						elemOutput,
						"media-type");
			}
			else
			{
				_strMediaType = output.getMediaType();
				_nSpecified |= SP_MEDIA_TYPE;
			}
		}
		
		if (output.isSpecified(SP_DOCTYPE_SYSTEM))
		{
			if (isSpecified(SP_DOCTYPE_SYSTEM))
			{
				if (bErrorIfDuplicated)
					throw new XSLTException((short) 99,
						elemOutput,
						"doctype-system");
			}
			else
			{
				_strDoctypeSystem = output.getDoctypeSystem();
				_nSpecified |= SP_DOCTYPE_SYSTEM;
			}
		}
		
		if (output.isSpecified(SP_DOCTYPE_PUBLIC))
		{
			if (isSpecified(SP_DOCTYPE_PUBLIC))
			{
				if (bErrorIfDuplicated)
					throw new XSLTException((short) 99,
						elemOutput,
						"doctype-public");
			}
			else
			{
				_strDoctypePublic = output.getDoctypePublic();
				_nSpecified |= SP_DOCTYPE_PUBLIC;
			}
		}
		
		if (output.isSpecified(SP_OMIT_XML_DECLARATION))
		{
			if (isSpecified(SP_OMIT_XML_DECLARATION))
			{
				if (bErrorIfDuplicated)
					throw new XSLTException((short) 99,
						elemOutput,
						"omit-xml-declaration");
			}
			else
			{
				_bOmitXmlDeclaration = output.isOmitXmlDeclaration();
				_nSpecified |= SP_OMIT_XML_DECLARATION;
			}
		}
		
		if (output.isSpecified(SP_STANDALONE))
		{
			if (isSpecified(SP_STANDALONE))
			{
				if (bErrorIfDuplicated)
					throw new XSLTException((short) 99,
						elemOutput,
						"standalone");
			}
			else
			{
				_bStandalone = output.isStandalone();
				_nSpecified |= SP_STANDALONE;
			}
		}
		
		// This union happens whatever the duplicate flag says, and the TreeSet drops repeated
		// entries.
		_setCDATASection.addAll(output.getCDATASection());
	}
	
	public short getMethod()
	{
		return _method;
	}
	
	public String getVersion()
	{
		return _strVersion;
	}
	
	public String getEncoding()
	{
		return _strEncoding;
	}
	
	public boolean isOmitXmlDeclaration()
	{
		return _bOmitXmlDeclaration;
	}
	
	public boolean isStandalone()
	{
		return _bStandalone;
	}
	
	public String getDoctypeSystem()
	{
		return _strDoctypeSystem;
	}
	
	public String getDoctypePublic()
	{
		return _strDoctypePublic;
	}
	
	public TreeSet<Pair> getCDATASection()
	{
		// Returns the live set, so changes made through it affect this Output.
		return _setCDATASection;
	}
	
	public boolean isCDATASection(Name name)
	{
		return _setCDATASection.contains(name);
	}

	public boolean isIndent()
	{
		return _bIndent;
	}
	
	public String getMediaType()
	{
		return _strMediaType;
	}
	
	/**
	 * True if any bit overlaps. Passing SP_METHOD|SP_VERSION (3) is true when either attribute was
	 * given.
	 */
	public boolean isSpecified(short specified)
	{
		return (_nSpecified & specified) != 0;
	}

	/**
	 * Method codes are plain values stored in _method, not mask bits.
	 */
	public final static short M_UNKNOWN = 1;
	public final static short M_XML = 2;
	public final static short M_HTML = 3;
	public final static short M_TEXT = 4;
	public final static short M_OTHER = 5;

	/**
	 * Each flag is a distinct power of two, so the flags combine in _nSpecified without overlap.
	 */
	public final static short SP_METHOD = 1;
	public final static short SP_VERSION = 2;
	public final static short SP_ENCODING = 4;
	public final static short SP_OMIT_XML_DECLARATION = 8;
	public final static short SP_STANDALONE = 16;
	public final static short SP_DOCTYPE_PUBLIC = 32;
	public final static short SP_DOCTYPE_SYSTEM = 64;
	public final static short SP_INDENT = 128;
	public final static short SP_MEDIA_TYPE = 256;

	private short _method;
	private String _strVersion;
	private String _strEncoding;
	private boolean _bOmitXmlDeclaration;
	private boolean _bStandalone;
	private String _strDoctypeSystem;
	private String _strDoctypePublic;
	private TreeSet<Pair> _setCDATASection;
	private boolean _bIndent;
	private String _strMediaType;
	private int _nSpecified;
}
