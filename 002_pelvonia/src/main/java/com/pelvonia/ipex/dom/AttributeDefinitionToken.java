/*
 * Holds one attribute declared in an ATTLIST: its name, a type code, the allowed enumerated names,
 * a default kind, and a default value that is normalized during construction. isValidValue checks
 * a candidate value against the type and, for FIXED defaults, against the declared default; for
 * entity names it consults the owner document's DocumentTypeImpl. validate checks the declaration
 * itself, reports each problem to an optional DOMErrorHandler, and reuses isValidValue for the
 * default value. Callers can attach a line number and an opaque parameter object.
 */
package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.util.GlobalFunctions;
import com.pelvonia.ipex.util.NameCharacter;

import java.util.ArrayList;

import org.w3c.dom.Entity;
import org.w3c.dom.Notation;

/**
 * {@code AttributeDefinitionToken} represents an attribute definition token (e.g., an attribute declaration in a DTD) in a single {@code ATTLIST} declaration.
 *
 */
public class AttributeDefinitionToken
{
	/**
	 * Type codes kept in _type. The default-kind codes from NONE onward reuse the same small
	 * numbers, so a type code and a default kind must not be compared with each other.
	 */
	public static final short			CDATA						=  1;
	public static final short			ID							=  2;
	public static final short			IDREF						=  3;
	public static final short			IDREFS						=  4;
	public static final short			ENTITY						=  5;
	public static final short			ENTITIES					=  6;
	public static final short			NMTOKEN						=  7;
	public static final short			NMTOKENS					=  8;
	public static final short			NOTATION					=  9;
	public static final short			ENUM						= 10;
	public static final short			NONE						=  1;
	public static final short			FIXED						=  2;
	public static final short			REQUIRED					=  3;
	public static final short			IMPLIED						=  4;
	/**
	 * Owning declaration. Its owner document supplies the doctype used by the ENTITY, ENTITIES and
	 * NOTATION checks.
	 */
	private AttributeDefinition			_attrDef					;
	private String						_strName					;
	private short						_type						;
	/**
	 * Allowed names for the NOTATION and ENUM types.
	 */
	private ArrayList<String>			_vecEnum					;
	private short						_defaultType				;
	private String						_strDefault					;
	private int							_nLine						;
	private Object						_param						;

	protected AttributeDefinitionToken(
		AttributeDefinition	attrDef		,
		String				strName		,
		short				type		,
		ArrayList<String>	vecEnum		,
		short				defaultType	,
		String				strDefault	)
	{
		_attrDef	= attrDef				;
		_strName	= strName				;
		_type		= type					;
		// Copied, so later changes to the caller's list do not alter this token.
		_vecEnum	= new ArrayList<String>(vecEnum);
		_defaultType= defaultType			;
		_param		= null					;

		// _type is assigned above because normalizeValue depends on it. A null or empty default is
		// stored as null, so getDefaultValue never returns an empty string.
		if (strDefault == null || strDefault.length() == 0)
			_strDefault	= null				;
		else
			_strDefault	= normalizeValue(strDefault);
	}

	public String getName()
	{
		return _strName;
	}

	public short getType()
	{
		return _type;
	}

	public ArrayList<String> getEnumValues()
	{
		// Returns the held list itself, not a copy.
		return _vecEnum;
	}

	public short getDefaultType()
	{
		return _defaultType;
	}

	public String getDefaultValue()
	{
		return _strDefault;
	}

	public String normalizeValue(String strValue)
	{
		// Normalizes with this token's own type.
		return normalizeValue(_type, strValue);
	}

	public String normalizeValue(short type, String strValue)
	{
		// CDATA values are kept verbatim, every other type goes through NameCharacter.normalize,
		// and null stays null.
		if (strValue == null)
			return null;
		else if (type == AttributeDefinitionToken.CDATA)
			return strValue;
		else
			return NameCharacter.normalize(strValue);
	}

	public boolean isValidValue(String strValue)
	{
		// Checks an ordinary attribute value, so the FIXED comparison applies.
		return isValidValue(strValue, false);
	}

	public boolean isValidValue(String strValue, boolean bDefaultValue)
	{
		// bDefaultValue is true when checking the declared default itself, which skips the FIXED
		// comparison because the default would only be compared with itself.
		String	str	= normalizeValue(strValue);

		if (!bDefaultValue)
		{
			// With a FIXED default "a", the value "b" fails, an empty or null value fails, and "a"
			// goes on to the type checks. With no stored default, only a non-empty value fails.
			if (_defaultType == FIXED)
			{
				if (((str == null || str.length() == 0) &&
					 getDefaultValue() != null && getDefaultValue().length() != 0) ||
					(str != null && str.length() != 0 && !str.equals(getDefaultValue())))
					return false;
			}
		}

		// CDATA accepts anything, including null.
		if (_type == CDATA)
			;//-Nothing to do-
		else if (_type == ID)
		{
			if (str == null || !NameCharacter.validNCName(str))
				return false;
		}
		else if (_type == IDREF)
		{
			if (str == null || !NameCharacter.validNCName(str))
				return false;
		}
		else if (_type == ENTITY)
		{
			// An ENTITY value must name a declared entity with a non-empty notation name, that is,
			// an unparsed entity. Without a doctype, only the name syntax is checked.
			if (str == null || !NameCharacter.validNCName(str))
				return false;

			DocumentTypeImpl	doctype	= (DocumentTypeImpl)_attrDef.getOwnerDocument().getDoctype();

			if (doctype != null)
			{
				Entity	entity	= doctype.getEntityNode(str);

				if (entity == null || entity.getNotationName() == null || entity.getNotationName().length() == 0)
					return false;
			}
		}
		else if (_type == IDREFS)
		{
			if (str == null || !NameCharacter.validNCNames(str))
				return false;
		}
		else if (_type == ENTITIES)
		{
			if (str == null || !NameCharacter.validNCNames(str))
				return false;

			DocumentTypeImpl	doctype	= (DocumentTypeImpl)_attrDef.getOwnerDocument().getDoctype();

			if (doctype != null)
			{
				ArrayList<String>	vec	= new ArrayList<String>();

				// Splits the value on whitespace so each name is looked up separately. One
				// undeclared or parsed entity rejects the whole value.
				GlobalFunctions.expandWhitespaceSeparatedList(str, vec);

				for (int it = 0; it < vec.size(); it++)
				{
					Entity	entity	= doctype.getEntityNode(vec.get(it));

					if (entity == null || entity.getNotationName() == null || entity.getNotationName().length() == 0)
						return false;
				}
			}
		}
		else if (_type == NMTOKEN)
			return str != null && NameCharacter.validNmtoken(str);
		else if (_type == NMTOKENS)
			return str != null && NameCharacter.validNmtokens(str);
		else if (_type == NOTATION)
			return str != null && _vecEnum.indexOf(str) != -1;
		else if (_type == ENUM)
			return str != null && _vecEnum.indexOf(str) != -1;

		// Reached by passing CDATA, ID, IDREF, IDREFS, ENTITY and ENTITIES values, and by any type
		// code outside the listed ones.
		return true;
	}

	/**
	 * Determines whether the token is valid, reporting each problem found.
	 * @param	pDOMErrorHandler
	 *			The handler receiving the errors (see {@link DOMErrorHandler}); may be {@code null}.
	 * @return	{@code true} if the token is valid; {@code false} otherwise
	 */
	public boolean validate(DOMErrorHandler pDOMErrorHandler)
	{
		// Checks continue after a failure so the handler hears of every problem; bValid only
		// records that one occurred.
		boolean	bValid	= true;

		if (_type == ID)
		{
			// An ID attribute may only be declared IMPLIED or REQUIRED.
			if (_defaultType != IMPLIED && _defaultType != REQUIRED)
			{
				if (pDOMErrorHandler != null)
					pDOMErrorHandler.error(206, _attrDef, getLine(), getName());

				bValid	= false;
			}
		}
		else if (_type == NOTATION)
		{
			// When there is no doctype, only the syntax of each notation name is checked.
			DocumentTypeImpl	doctype	= (DocumentTypeImpl)_attrDef.getOwnerDocument().getDoctype();

			for (int it = 0; it < _vecEnum.size(); it++)
			{
				String	str	= _vecEnum.get(it);

				if (!NameCharacter.validNCName(str))
				{
					if (pDOMErrorHandler != null)
						pDOMErrorHandler.error(205, _attrDef, getLine(), str);

					bValid	= false;
				}

				if (doctype != null)
				{
					Notation	notation	= doctype.getNotationNode(str);

					if (notation == null)
					{
						if (pDOMErrorHandler != null)
							pDOMErrorHandler.error(203, _attrDef, getLine(), str);

						bValid	= false;
					}
				}
			}
		}
		else if (_type == ENUM)
		{
			for (int it = 0; it < _vecEnum.size(); it++)
			{
				String	str	= _vecEnum.get(it);

				// Enumerated values must be name tokens, not full names.
				if (!NameCharacter.validNmtoken(str))
				{
					if (pDOMErrorHandler != null)
						pDOMErrorHandler.error(205, _attrDef, getLine(), str);

					bValid	= false;
				}
			}
		}

		// Only NONE and FIXED defaults carry a value to check. It is passed as a default so the
		// FIXED comparison is skipped, and a null default is reported as an empty string.
		if (getDefaultType() == NONE || getDefaultType() == FIXED)
		{
			if (!isValidValue(_strDefault, true))
			{
				if (pDOMErrorHandler != null)
					pDOMErrorHandler.error(207, _attrDef, getLine(), _strDefault == null ? "" : _strDefault);

				bValid	= false;
			}
		}

		return bValid;
	}

	public void setLine(int nLine)
	{
		// Set by the caller after construction and reported with each error from validate.
		_nLine	= nLine;
	}

	public int getLine()
	{
		return _nLine;
	}

	public AttributeDefinition getAttributeDefinition()
	{
		return _attrDef;
	}

	public Object getParam()
	{
		// Opaque slot for callers; nothing in this class reads it.
		return _param;
	}

	public void setParam(Object param)
	{
		_param	= param;
	}
}
