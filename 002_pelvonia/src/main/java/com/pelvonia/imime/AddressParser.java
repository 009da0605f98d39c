package com.pelvonia.imime;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * AddressParser class parses field with rfc822 address field type. <p>If field
 * has only one address, For example "From: address1, etc.,", or Tokenized
 * result have only one address, AddressParser can be used. </p>
 */
public class AddressParser extends FieldParser {
    /**
     * Parser states; S_END stops both state loops.
     */
    private static final short	S_BEGIN = 1;

    private static final short	S_FIRST = 2;

    private static final short	S_LOCALPARTPERIOD = 3;

    private static final short	S_LOCALPARTWORD = 4;

    private static final short	S_ADDRSPECAT = 5;

    private static final short	S_SUBDOMAIN = 6;

    private static final short	S_SUBDOMAINPERIOD = 7;

    private static final short	S_PHRASE = 8;

    private static final short	S_LEFTANGLE = 9;

    private static final short	S_RIGHTANGLE = 10;

    private static final short	S_ROUTEAT = 11;

    private static final short	S_ROUTEDOMAIN = 12;

    private static final short	S_ROUTECANMA = 13;

    private static final short	S_ROUTECOLON = 14;

    private static final short	S_SEMICOLON = 15;

    private static final short	S_END = 16;

    private String		_strPhrase;

    private String		_strAddress;

    private AddressListParser	_pGroup;

    /** Create AddressParser class, it does't allow UTF-8. */
    public AddressParser()
    {
	this(false);
    }

    /**
     * Create AddressParser class.
     * 
     * @param bAllowUTF8
     *            if bAllowUTF8 is true, email address can be written in UTF-8
     *            charset. default value is false.
     */
    public AddressParser(boolean bAllowUTF8)
    {
	_strPhrase = "";
	_strAddress = "";
	_pGroup = null;
	_bAllowUTF8 = bAllowUTF8;
    }

    /**
     * Create AddressParser class.
     * 
     * @param strPhrase
     *            the display name of the address.
     * @param strAddress
     *            the e-mail address.
     */
    public AddressParser( String strPhrase, String strAddress )
    {
	// Neither argument may be null, because unparse calls length() on both.
	_strPhrase = strPhrase;
	_strAddress = strAddress;
	_pGroup = null;
    }

    /**
     * Parse field with strName. If part has only one field with named strName,
     * bExist value is true, if not bExist is false. <p>If part has only one
     * address field with named strName, or the parse results has one address
     * only. parse method is called.</p> <p>The field can be a mime's header
     * field or common header field. </p>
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
     *            If requested field name exists in part's header, it is true.
     *            Otherwise it is false.
     */
    public boolean parse(Part part, String strName, BooleanHolder bExist)
    {
	ByteBuffer strValue = part.getRawField(strName, 0, bExist);

	if( !bExist.b ) {
	    return true;
	}

	int nFlags = 259;
	Tokenizer t = new Tokenizer(strValue, nFlags);

	// Group syntax is recognized and no end delimiter is expected.
	return parseAddress(part, t, true, (char)0);
    }

    /**
     * Unparse the addres to the mail's raw format.
     * 
     * @return If there is no error, return true. Otherwise return false;
     * @param strValue
     *            As a return parameter, the parsed result is appended.
     */
    public boolean unparse(Part part, ByteBuffer strValue)
    {
	if( _strPhrase.length() != 0 ) {
	    try {
		// non-ASCII phrases are written as encoded words
		if (isAscii(_strPhrase)) {
		    strValue.append(getAtomOrQString(_strPhrase,false),"UTF8");
		}
		else {
		    strValue.append(encode(_strPhrase, part.getHeaderCharset(), "", true));
		}

	    }
	    catch (UnsupportedEncodingException e) {
		/* can't be arrive here */
	    }

	}

	if( _strAddress.length() != 0 ) {
	    // Angle brackets appear only with a phrase; otherwise the bare address is written.
	    if( _strPhrase.length() != 0 ) {
		strValue.append(' ');
		strValue.append('<');
	    }

	    try {
		strValue.append(_strAddress, "UTF8");
	    }
	    catch (UnsupportedEncodingException e) {
		/* can't be arrive here */
	    }

	    if( _strPhrase.length() != 0 ) {
		strValue.append('>');
	    }
	}
	else {
	    if( _pGroup != null ) {
		strValue.append(':');
		strValue.append(' ');
		_pGroup.unparse(part, strValue);
	    }

	    strValue.append(';');
	}

	// Always returns true.
	return true;
    }

    /** @return the phrase of "name" of address. */
    public String getPhrase()
    {
	return _strPhrase;
    }

    /** @return the value of "address" of address. */
    public String getAddress()
    {
	return _strAddress;
    }

    // Token types: 0 end of input, 1 delimiter, 2 atom, 3 quoted string,
    // 4 accepted in domain positions, 5 comment.
    protected boolean parseAddress(
	    Part part,
	    Tokenizer t,
	    boolean bRecognizeGroup,
	    char cEnd)
    {
	int nState = S_BEGIN;

	ByteBuffer strToken = new ByteBuffer();

	ByteBuffer strFirst = new ByteBuffer();
	// Records whether the first word was an atom; only atoms are marked with a non-null second in
	// their Pair.
	boolean bFirstAtom = false;

	ByteBuffer strComment = new ByteBuffer();

	ArrayList<Pair> vecPhrase = new ArrayList<Pair>();

	while( nState != S_END ) {
	    int nType = t.getToken(strToken);

	    // A comment may appear anywhere; each one replaces the last, so only the final comment is
	    // kept.
	    if( nType == 5 ) {
		strComment.replace(strToken);
		continue;
	    }

	    switch( nState ) {
		case S_BEGIN:
		    if( nType == 0 ) {
			nState = S_END;

			continue;
		    }

		    if( nType == 1 ) {
			// A lone ',' equal to cEnd is an empty element and is skipped. Any other delimiter
			// equal to cEnd fails. Other delimiters end parsing with no address.
			if( strToken.charAt(0) == cEnd ) {
			    if( strToken.charAt(0) == ',' && strToken.length() == 1 ) {
				continue;
			    }

			    return false;
			}
			nState = S_END;

			continue;
		    }

		    if( nType == 2 ) {
			bFirstAtom = true;
			nState = S_FIRST;
			strFirst.replace(strToken);

			continue;
		    }

		    if( nType == 3 ) {
			nState = S_FIRST;
			strFirst.replace(strToken);

			continue;
		    }

		    return false;
		case S_FIRST:
		    if( nType == 1 ) {
			ByteBuffer strAddrSpec = new ByteBuffer(strFirst);
			strAddrSpec.append(strToken);

			if( strToken.charAt(0) == '@' && strToken.length() == 1 ) {
			    if(!parseAddrSpec(t, S_ADDRSPECAT, strAddrSpec, strComment, ',')) {
				return false;
			    }
			}
			else if (strToken.charAt(0) == '.' && strToken.length() == 1) {
			    if(!parseAddrSpec(t, S_LOCALPARTPERIOD, strAddrSpec, strComment, ',')) {
				return false;
			    }
			}
			else if (strToken.charAt(0) == '<' && strToken.length() == 1) {
			    // One word before '<' forms the whole phrase.
			    vecPhrase.add(new Pair(strFirst, bFirstAtom? this : null));
			    nState = S_LEFTANGLE;
			}
			else if (strToken.charAt(0) == ':' && strToken.length() == 1) {
			    vecPhrase.add(new Pair(strFirst, bFirstAtom? this : null));

			    _pGroup = new AddressListParser(false, false);

			    // Reads the group members up to ';' into their own list.
			    _pGroup.parseAddressList(part, t, ';');
			    nState = S_SEMICOLON;
			}
			else if (strToken.charAt(0) == ':' && strToken.length() == 1) {
			    vecPhrase.add(new Pair(strFirst, bFirstAtom? this : null));
			    nState = S_SEMICOLON;
			}
			else {
			    return false;
			}

			// Only the '@' and '.' branches leave the state at S_FIRST, so only they store an
			// address.
			if( nState == S_FIRST ) 
			{
			    try {
				_strAddress = strAddrSpec.toString("UTF8");
			    }
			    catch( UnsupportedEncodingException e ) {
				// can't be arrive here
			    }

			    nState = S_END;
			}

			continue;
		    }

		    // A second word makes the phrase multi-word; both words are kept in order.
		    if( nType == 2 ) {
			vecPhrase.add(new Pair(strFirst, bFirstAtom? this : null));
			vecPhrase.add(new Pair(strToken, nType == 2?this:(AddressParser)null));
			nState = S_PHRASE;

			continue;
		    }

		    if( nType == 3 ) {
			vecPhrase.add(new Pair(strFirst, bFirstAtom?this : null));
			vecPhrase.add(new Pair(strToken, nType==2?this:(AddressParser)null));
			nState = S_PHRASE;

			continue;
		    }

		    return false;
		// Words accumulate until '<', ':' or ';'.
		case S_PHRASE:
		    if( nType == 1 )
		    {
			if (strToken.charAt(0) == '<' && strToken.length() == 1) {
			    nState = S_LEFTANGLE;
			}
			else if (strToken.charAt(0) == ':' && strToken.length() == 1) {
			    _pGroup = new AddressListParser(false, false);

			    _pGroup.parseAddressList(part, t, ';');
			    nState = S_SEMICOLON;
			}
			else if (strToken.charAt(0) == ';' && strToken.length() == 1) {
			    nState = S_SEMICOLON;
			}
			else {
			    return false;
			}

			continue;
		    }

		    if( nType == 2 ) {
			vecPhrase.add(new Pair(strToken, nType == 2?this:(AddressParser)null));

			continue;
		    }

		    if( nType == 3 ) {
			vecPhrase.add(new Pair(strToken, nType == 2?this:(AddressParser)null));

			continue;
		    }

		    return false;
		case S_LEFTANGLE:
		    if( nType == 1 ) {
			// A leading '@' starts a route such as <@r1,@r2:a@b>. Route domains are checked but
			// not kept.
			if (strToken.charAt(0) == '@' && strToken.length() == 1) {
			    nState = S_ROUTEAT;

			    continue;
			}
			return false;
		    }

		    if( nType == 2 || nType == 3 ) {
			// parseAddrSpec appends into strToken, so afterwards it holds the whole address, and
			// the closing '>' has been consumed.
			if(!parseAddrSpec(t, S_LOCALPARTWORD, strToken, strComment, '>')) {
			    return false;
			}

			try {
			    _strAddress = strToken.toString("UTF8");
			}
			catch( UnsupportedEncodingException e ) {
			    // can't be arrive here
			}

			nState = S_RIGHTANGLE;

			continue;
		    }

		    return false;
		case S_RIGHTANGLE:
		    // After '>' only end of input, ',' or cEnd may follow.
		    if( (nType == 0) ||
			    (nType == 1 &&
			     strToken.charAt(0)==',' && strToken.length() == 1) )
		    {
			nState = S_END;

			continue;
		    }

		    if( nType == 1 && strToken.charAt(0) == cEnd ) {
			nState = S_END;

			continue;
		    }

		    return false;
		case S_ROUTEAT:
		    if( nType == 2 || nType == 4 ) {
			nState = S_ROUTEDOMAIN;

			continue;
		    }

		    return false;
		case S_ROUTEDOMAIN:
		    if( nType == 1 ) {
			if (strToken.charAt(0) == ',' && strToken.length() == 1) {
			    nState = S_ROUTECANMA;
			}
			else if (strToken.charAt(0) == ':' && strToken.length() == 1) {
			    nState = S_ROUTECOLON;
			}
			else {
			    return false;
			}

			continue;
		    }

		    return false;
		case S_ROUTECANMA:
		    if( nType == 1 ) {
			if (strToken.charAt(0) == '@' && strToken.length() == 1) {
			    nState = S_ROUTEAT;
			}
			else if (strToken.charAt(0) == ',' && strToken.length() == 1) {
			    // Repeated commas between route domains are accepted.
			    nState = S_ROUTECANMA;
			}
			else {
			    return false;
			}

			continue;
		    }

		    return false;
		case S_ROUTECOLON:
		    if( nType == 2 || nType == 3 ) {
			if(!parseAddrSpec(t, S_LOCALPARTWORD, strToken, strComment,'>')) {
			    return false;
			}

			try {
			    _strAddress = strToken.toString("UTF8");
			}
			catch( UnsupportedEncodingException e ) {
			    // can't arrive here
			}

			nState = S_RIGHTANGLE;

			continue;
		    }

		    return false;
		// A group must be followed by end of input or ','.
		case S_SEMICOLON:
		    if( nType == 0 ) {
			nState = S_END;

			continue;
		    }

		    if( nType == 1 ) {
			if (strToken.charAt(0) == ',' && strToken.length() == 1) {
			    nState = S_END;

			    continue;
			}
			return false;
		    }

		    return false;
		case S_END:
		    continue;
		default:
		    return false;

	    }
	}

	// Starts from the current phrase, so parsing again appends to it.
	StringBuilder sb = new StringBuilder( _strPhrase );

	boolean bDecodeBefore = false;

	for( int it = 0; (it != vecPhrase.size()); it++ ) {
	    BooleanHolder bDecode = new BooleanHolder(false);

	    Pair pair = vecPhrase.get(it);

	    // pair.second != null marks an atom.
	    String strWord = decodePhrase((ByteBuffer)pair.first, pair.second != null,  part.isOption((short)2), _bAllowUTF8, bDecode);

	    if( it != 0 ) {
		// Two neighbouring words that were both decoded are joined without a space. Every other
		// pair gets one space, e.g. "Jo" and "Smith" give "Jo Smith".
		if( !bDecodeBefore || !bDecode.b ) {
		    sb.append(' ');
		}
	    }

	    sb.append(strWord);

	    bDecodeBefore = bDecode.b;
	}

	_strPhrase = sb.substring(0);

	// Falls back to the last comment only when no phrase words were found and option 8 is set.
	if( (_strPhrase.length() == 0) && (strComment.length() != 0) && 
		part.isOption((short)8) )
	{
	    // strip the enclosing parentheses of the comment
	    _strPhrase = decode( strComment.substring(1, strComment.length() - 1) );
	}

	return true;
    }

    /**
     * Continues an addr-spec from nState, appending each token to strAddrSpec. The local part is
     * words joined by '.', and it must reach '@' or parsing fails. Ends at end of input, or at
     * cEnd after a domain label, which is consumed.
     */
    private boolean parseAddrSpec(
	    Tokenizer t,
	    int nState,
	    ByteBuffer strAddrSpec,
	    ByteBuffer strComment,
	    char cEnd)
    {
	ByteBuffer strToken = new ByteBuffer();

	while( nState != S_END ) {
	    int nType = t.getToken(strToken);

	    if( nType == 5 ) {
		strComment.replace(strToken);
		continue;
	    }

	    switch( nState ) {
		case S_LOCALPARTPERIOD:
		    if( nType == 2 || nType == 3 ) {
			strAddrSpec.append(strToken);

			nState = S_LOCALPARTWORD;

			continue;
		    }

		    return false;
		case S_LOCALPARTWORD:
		    if( nType == 1 ) {
			if (strToken.charAt(0) == '@' && strToken.length() == 1) {
			    strAddrSpec.append(strToken);
			    nState = S_ADDRSPECAT;
			}
			else if (strToken.charAt(0) == '.' && strToken.length() == 1) {
			    strAddrSpec.append(strToken);
			    nState = S_LOCALPARTPERIOD;
			}
			else {
			    return false;
			}

			continue;
		    }

		    return false;
		case S_ADDRSPECAT:
		    // The first domain label may be token type 4 or an atom; labels after '.' must be
		    // atoms.
		    if( nType == 4 || nType == 2 )
		    {
			strAddrSpec.append(strToken);
			nState = S_SUBDOMAIN;

			continue;
		    }

		    return false;
		case S_SUBDOMAIN:
		    if( nType == 0 ) {
			nState = S_END;

			continue;
		    }

		    if( nType == 1 ) {
			if( strToken.charAt(0) == cEnd ) {
			    nState = S_END;

			    continue;
			}
			else if (strToken.charAt(0) == '.' && strToken.length() == 1) {
			    strAddrSpec.append(strToken);
			    nState = S_SUBDOMAINPERIOD;

			    continue;
			}

			return false;
		    }

		    return false;
		case S_SUBDOMAINPERIOD:
		    if( nType == 2 ) {
			strAddrSpec.append(strToken);

			nState = S_SUBDOMAIN;

			continue;
		    }

		    return false;
		default:
		    return false;
	    }
	}

	return true;
    }

    /**
     * Atoms, and quoted strings when allowed, go through decode. Anything else is taken as UTF-8
     * text unchanged.
     */
    private static String decodePhrase( ByteBuffer str, boolean bAtom, boolean bAllowEncodedQString, boolean bAllowUTF8, BooleanHolder bDecode )
    {
	String strDecode = null;

	if( bAtom || bAllowEncodedQString ) {
	    strDecode = decode(str, bAllowUTF8, bDecode);

	    // Only decoded atoms report decoding, so a decoded quoted string is still separated by
	    // spaces.
	    bDecode.b = bDecode.b && bAtom;
	}
	else {
	    try {
		strDecode = str.toString("UTF8");
	    } catch( UnsupportedEncodingException e ) {
		// can't be arrive here
	    }
	}

	return strDecode;
    }

    /**
     * The phrase/address constructor doesn't set this, so it stays false there.
     */
    private boolean _bAllowUTF8 = false;
}
