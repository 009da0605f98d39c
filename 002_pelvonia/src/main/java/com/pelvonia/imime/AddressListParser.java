package com.pelvonia.imime;

import java.util.ArrayList;

/**
 * 		AddressListParser class parses field with rfc822 address field type.
 * 		<p>If field has lots of address, For example "To: address1, address2, ... " etc.,
 * 		or "Reply-To: address1, address2, ... "etc. , AddressList can be used.
 * 		</p>
 */

public class AddressListParser extends FieldParser {
    private boolean			_bMultipleField;
    /**
     * Written between addresses by unparse, so each address after the first starts on a new line
     * indented with a tab.
     */
    private static final byte[]		B_CSCLT = // comma, space, crlf, tab
    {
	0x2C, 0x20, 0x0D, 0x0A, 0x09
    };
    private ArrayList<AddressParser>	_listAddress;

    /**
     * Create AddressListParser class.
     */
    public AddressListParser()
    {
	this(true, true);
    }

    /**
     * Create AddressListParser class.
     * 
     * @param bMultipleField
     *            if bMultipleField is true, field is composite of field.
     */
    public AddressListParser(boolean bMultipleField)
    {
	this(bMultipleField, true);
    }

    /**
     * Create AddressListParser class.
     * 
     * @param bMultipleField
     *            if strName field appears several times, bMultipleField should
     *            be true. Most of address field are. Thus bMultipleField is
     *            true. e.g. "To:" is true for bMultipleField. but "Reply-To:"
     *            is false for bMultipleField.
     * @param bRecognizeGroup
     *            currently unused.
     */
    public AddressListParser(boolean bMultipleField, boolean bRecognizeGroup)
    {
	this(bMultipleField, bRecognizeGroup, false);
    }

    /**
     * Create AddressListParser class.
     * 
     * @param bMultipleField
     *            if strName field appears several times, bMultipleField should
     *            be true. Most of address field are. Thus bMultipleField is
     *            true. e.g. "To:" is true for bMultipleField. but "Reply-To:"
     *            is false for bMultipleField.
     * @param bRecognizeGroup
     *            currently unused.
     * @param bAllowUTF8
     *            if bAllowUTF8 is true, email address can be written in UTF-8
     *            charset. default value is false.
     */
    public AddressListParser(boolean bMultipleField, boolean bRecognizeGroup,
	    boolean bAllowUTF8)
    {
	// Field initializers run before this body, so the value assigned here wins over the
	// initializer below.
	_bMultipleField = bMultipleField;
	_bAllowUTF8 = bAllowUTF8;

	_listAddress = new ArrayList<AddressParser>();
    }

    /**
     * Parse field with strName. If part has only one field with named strName,
     * bExist value is true, if not bExist is false.
     * <p>The field can be a mime's header field or common header field.
     * </p>
     * 
     * @return If parsing error occurs, return false. Otherwise, return true.
     *         <p>
     *         Users should check internal data member bExist also.
     *         </p>
     * @param part
     *            Part class contains a mime entity.
     * @param strName
     *            field name to be parsed.
     * @param bExist
     *            If requested field name exists in Part's header, it is true.
     *            Otherwise it is false.
     */
    public boolean parse(Part part, String strName, BooleanHolder bExist)
    {
	// Occurrence 0 is the first field of that name; if it is absent, nothing is parsed and the
	// list stays as it is.
	ByteBuffer strValue = part.getRawField(strName, 0, bExist);

	if( !bExist.b ) {
	    return true;
	}

	// multiple same fields
	if( _bMultipleField ) {
	    // Later occurrences are read from index 1 until one is missing. Each is joined with ", "
	    // so the combined value parses as one list.
	    int i = 1;

	    BooleanHolder bExist2 = new BooleanHolder(true);

	    while( bExist2.b ) {
		ByteBuffer str = part.getRawField(strName, i, bExist2);

		if( bExist2.b ) {
		    strValue.append(',');
		    strValue.append(' ');
		    strValue.append(str);
		}

		i++;
	    }
	}

	int nFlags = 259;
	Tokenizer t = new Tokenizer(strValue, nFlags);

	// Addresses are appended to the list; a second call adds to the earlier results.
	return parseAddressList(part, t, (char)0);
    }

    /**
     * Unparse the address list.
     * 
     * @return If there is no error, return true. Otherwise return false;
     * @param strValue
     *            As a return parameter, the parsed result is appended.
     */
    public boolean unparse(Part part, ByteBuffer strValue)
    {
	// Separators go only between entries, so an empty list writes nothing.
	for( int it = 0; it < _listAddress.size(); it++ ) {
	    if( it != 0 ) {
		strValue.append(B_CSCLT);
	    }

	    // Stops at the first failure; what was already appended stays in strValue.
	    if( !_listAddress.get(it).unparse(part, strValue) ) {
		return false;
	    }
	}

	return true;
    }

    /**
     * returns the address list.
     * 
     * @return the list of all addresses.
     */
    public ArrayList<AddressParser> getAddressList()
    {
	// Returns the live list, so changes by the caller affect later unparse calls.
	return _listAddress;
    }

    /**
     * Insert address few to the address list.
     * 
     * @param address
     *            the address to be appended to back of address list.
     */
    public void addAddress(AddressParser address)
    {
	_listAddress.add(address);
    }

    protected boolean parseAddressList(
	    Part part,
	    Tokenizer t,
	    char cEnd)
    {
	// Reads addresses until one comes back with an empty address, which happens at end of input
	// and for a group or phrase-only entry. That entry is not added. On failure, entries added
	// earlier stay.
	for(;;) {
	    AddressParser parser = new AddressParser(_bAllowUTF8);

	    if( !parser.parseAddress(part, t, true, cEnd) ) {
		return false;
	    }

	    if( parser.getAddress().length() == 0 ) {
		break;
	    }

	    _listAddress.add(parser);
	}

	return true;
    }

    private boolean _bAllowUTF8 = false;
}
