package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.util.NameCharacter;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This class represents an element definition (e.g., an element declaration in a DTD).
 *
 */
public class ElementDefinition extends DTDNode
{
	/**
	 * Content-type codes. MIXED and CHILDREN need a non-null model group token, because
	 * validateInternal reads it.
	 */
	public static final short		EMPTY			= 1;
	public static final short		ANY				= 2;
	public static final short		MIXED			= 3;
	public static final short		CHILDREN		= 4;
	private short					_contentType	;
	private ModelGroupToken			_modelGroupToken;

	protected ElementDefinition(
		Document				doc				,
		String					strName			,
		short					type			,//content type
		ModelGroupToken			modelGroupToken	,
		boolean					bInternal		,
		boolean					bValidate		) throws DOMException
	{
		super(doc, strName, bInternal);

		_contentType	= type;
		_modelGroupToken= modelGroupToken;

		// Name checking is skipped when bValidate is false. A failing name throws after the base
		// constructor has run.
		if (bValidate && !isValidName(strName))
		{
			DOMException		e	= new DOMException(
				DOMException.INVALID_CHARACTER_ERR,
				"");

			throw e;
		}
	}

	public short getNodeType()
	{
		// Must stay equal to type().
		return 10001;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return	{@code null}.
	 */
	public Node cloneNode(boolean bDeep, Document doc)
	{
		return null;
	}

	public short getContentType()
	{
		return _contentType;
	}

	public ModelGroupToken getModelGroupToken()
	{
		return _modelGroupToken;
	}

	/**
	 * Checks mixed content for duplicate element names and element content for determinism.
	 * @param	pDOMErrorHandler
	 *			The handler receiving the errors (see {@link DOMErrorHandler}); may be {@code null}.
	 * @return	<em>true</em> if the node is valid; <em>false</em> otherwise.
	 */
	public boolean validateInternal(boolean bDeep, DOMErrorHandler pDOMErrorHandler, TreeMap<String, ElementImpl> map, ArrayList<NodeImpl> vecAttrIdRef)
	{
		boolean	bValid	= true;

		// In mixed content each element name may appear only once, and every repeat is reported as
		// error 202. The tokens must all be ElementToken, or the cast fails.
		if (_contentType == MIXED)
		{
			TreeSet<String>	s	= new TreeSet<String>();

			for (int n = 0; n < _modelGroupToken.getTokenCount(); n++)
			{
				ElementToken	token	= (ElementToken)_modelGroupToken.getToken(n);
				String			strName	= token.getName();

				if (s.contains(strName))
				{
					if (pDOMErrorHandler != null)
						pDOMErrorHandler.error(202, this, getLine(), strName);

					bValid	= false;
				}
				else
					s.add(strName);
			}
		}
		else if (_contentType == CHILDREN)
		{
			// Element content must be deterministic, and error 217 is raised otherwise. EMPTY and
			// ANY are not checked here.
			if (!_modelGroupToken.isDeterministic())
			{
				if (pDOMErrorHandler != null)
					pDOMErrorHandler.error(217, this, getLine(), getName());

				bValid	= false;
			}
		}

		return bValid;
	}

	/**
	 * Returns {@code true} if the given {@code String} is a legal qualified name, {@code false}
	 * otherwise.
	 */
	public static boolean isValidName(String strName)
	{
		return NameCharacter.validQName(strName);
	}

	/**
	 * Returns the node type of element definitions.
	 */
	public static short type()
	{
		return 10001;
	}
}
