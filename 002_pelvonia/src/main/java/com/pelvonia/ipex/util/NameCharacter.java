package com.pelvonia.ipex.util;

public class NameCharacter {
    /**
     * Bit flags for validQName. The state uses the low byte, and COLON sits above it so that
     * masking with 0xFF ignores it.
     */
    private static final short NONE    = 0x00;
    private static final short FIRST   = 0x01;
    private static final short COLON   = 0x100;

    /*
     * check if strName has valid Name format
     */
    public static boolean validName(String strName){
        int iName	= 0;

        // An empty name fails. After the first character, ':' is allowed anywhere that isNameChar
        // accepts it.
        if(strName.length()<=0)
            return false;

        // check first char
        char c		= strName.charAt(iName);

        if(!Character.isLetter(c) && c!='_' && c!=':')
            return false;

        // check rest character
        while(++iName<strName.length()){
            if(!Character.isNameChar(strName.charAt(iName)))
                return false;
        }

        return true;
    }

    /*
     * check if strName has valid Names format
     */
    public static boolean validNames(String strName){
        int iName	= 0;
        // bSpace starts true, so leading whitespace, a second whitespace in a row, trailing
        // whitespace and an empty string all fail. Every item must start like a Name.
        boolean bSpace = true;

        while(iName<strName.length()){
            char c		= strName.charAt(iName++);

            if(bSpace){
                if(Character.isWhitespace(c))
                    return false;
                else if(!Character.isLetter(c) && c!='_' && c!=':')
                    return false;
                bSpace = false;
            }else if(Character.isWhitespace(c))
                bSpace = true;
            else if(!Character.isNameChar(c))
                return false;
        }

        if(bSpace)
            return false;
        else
            return true;
    }

    /*
     * check if strName has valid Nmtoken format
     */
    public static boolean validNmtoken(String strName){
        int iName	= 0;

        // Unlike Name, any name character may come first, and an empty string passes.
        for(iName=0; iName<strName.length(); iName++)
            if(!Character.isNameChar(strName.charAt(iName)))
                return false;

        return true;
    }

    /*
     * check if strName has valid Nmtokens format
     */
    public static boolean validNmtokens(String strName){
        int iName	= 0;
        // Same separator rules as validNames: no leading, doubled or trailing whitespace, and the
        // empty string fails.
        boolean bSpace = true;

        while(iName<strName.length()){
            char c		= strName.charAt(iName++);

            if(Character.isWhitespace(c)){
                if(bSpace)
                    return false;
                bSpace = true;
            }else if(!Character.isNameChar(c))
                return false;
            else
                bSpace = false;
        }

        if(bSpace)
            return false;
        else
            return true;
    }

    /*
     * check if strName has valid ncname format
     */
    public static boolean validNCName(String strName){
        int iName	= 0;

        if(strName.length()<=0)
            return false;

        // check first char
        if(!Character.isLetter(strName.charAt(iName)) &&
                strName.charAt(iName)!='_')
            return false;

        // check rest character
        while(++iName<strName.length()){
            // Like validName, but ':' is refused at every position.
            if(!Character.isNameChar(strName.charAt(iName)) ||
                    strName.charAt(iName)==':')
                return false;
        }

        return true;
    }

    /*
     * check if strName has valid NCNames format
     */
    public static boolean validNCNames(String strName){
        int iName	= 0;
        boolean bSpace = true;

        while(iName<strName.length()){
            char c		= strName.charAt(iName++);

            if(bSpace){
                if(Character.isWhitespace(c))
                    return false;
                else if(!Character.isLetter(c) && c!='_')
                    return false;
                bSpace = false;
            }else if(Character.isWhitespace(c))
                bSpace = true;
            else if(!Character.isNameChar(c) || c==':')
                return false;
        }

        if(bSpace)
            return false;
        else
            return true;
    }

    /*
     * check if strName has valid QName format
     */
    public static boolean validQName(String strName){
        int iName	= 0;

        // FIRST means a start character is expected next, and COLON records that a prefix was
        // already seen. For example, "a:b" passes, while "a:", ":b" and "a:b:c" fail. An empty
        // string fails because FIRST is still set.
        int nState = FIRST;
        while(iName<strName.length()){
            char c = strName.charAt(iName++);
            switch(nState&0xFF){
                case FIRST:
                    if(!Character.isLetter(c) && c!='_')
                        return false;
                    nState &= ~FIRST;
                    break;
                case NONE:
                    if(!Character.isNameChar(c))
                        return false;
                    if(c==':'){
                        if((nState&COLON)!=0)
                            return false;
                        // The ':' must first pass isNameChar before it is treated as the prefix
                        // separator.
                        nState |= COLON|FIRST;
                    }
                    break;
                default:
                    return false;
            }
        }

        if((nState&FIRST)!=0)
            return false;
        else
            return true;
    }

    /*
     * check if strName has valid VersionNum format
     */
    public static boolean validVersionNum(String strName){
        int iName	= 0;

        // Only ASCII letters, digits and . _ - : are allowed, and the value must not be empty.
        if(strName.length()<=0)
            return false;

        while(iName<strName.length()){
            char c		= strName.charAt(iName++);
            if((c<'0'|| '9'<c)&&(c<'A'|| 'Z'<c)&&
                    (c<'a'|| 'z'<c)&&(c!='.')&&(c!='_')&&(c!='-')&&(c!=':'))
                return false;
        }

        return true;
    }

    /*
     * check if strPubid is valid PubidLiteral format
     * don't put QUOTE into strPubid
     */
    public static boolean validPubid(String strName){
        // The empty string passes. Tab and '"' are not in the allowed set, so the caller must
        // strip the quotes.
        int iName	= 0;

        while(iName<strName.length()){
            char c		= strName.charAt(iName++);
            if((c!=' ')&&(c!='\r')&&(c!='\n')&&
                    (c<'0'|| '9'<c)&&
                    (c<'A'|| 'Z'<c)&&
                    (c<'a'|| 'z'<c)&&
                    (c!='-')&&
                    (c!='\'')&&(c!='(')&&(c!=')')&&
                    (c!='+')&&(c!=',')&&(c!='.')&&
                    (c!='/')&&(c!=':')&&(c!='=')&&
                    (c!='?')&&(c!=';')&&(c!='!')&&
                    (c!='*')&&(c!='#')&&(c!='@')&&
                    (c!='$')&&(c!='_')&&(c!='%'))
                return false;
        }

        return true;
    }

    /*
     * validate language name string is correct format or not
     * langauge ::= ISO639Code ( "-" SubCode )*
     * ISO639Code ::= ([a-z] | [A-Z]) ([a-z] | [A-Z])
     * subCode    ::= ([a-z] | [A-Z])+
     *
     * ISO639 code is
     *        empty string, if this is the unknown language
     *      two lowercase letters, if the language is defined by ISO 639
     *    one of: i, I, x, or X,   if the language is artificially defined
     *
     * SubCode for the languages whose names are registered by IANA is
     * registered arguments to IANA but not checked that.
     */
    public static boolean validLanguageId( String strName )
    {
        int p = 0;

        // "i-" or "x-" in either case must be followed by at least one letter. Otherwise the first
        // two characters must be ASCII letters of either case. For example, "en-US" and "x-abc"
        // pass, while "eng", "en-" and "e" fail.
        if( strName.length() >=2 &&
                (( strName.charAt( 0 ) == 'i' || strName.charAt( 0 ) == 'I' )
                && strName.charAt( 1 ) == '-' ||
                ( strName.charAt( 0 ) == 'x' || strName.charAt( 0 ) == 'X' )
                && strName.charAt( 1 ) == '-' ) ) {
            p += 2;
            if( p >= strName.length() || !isAlpha( strName.charAt( p ) ) )
                return false;
            p++;
            for( ; p < strName.length(); p++ ) {
                if( !isAlpha( strName.charAt( p ) ) )
                    break;
            }
        } else {
            for( int n = 0; n < 2; n++ ) {
                if( n >= strName.length() )
                    return false;
                char c = strName.charAt( n );
                if( !isAlpha( c ) )
                    return false;
            }
            p += 2;
        }

        // Each further part is '-' followed by one or more letters.
        while( p < strName.length() ) {
            if( strName.charAt( p ) != '-' )
                return false;

            p++;
            if( p >= strName.length() || !isAlpha( strName.charAt( p ) ) )
                return false;
            p++;
            for( ; p < strName.length(); p++ ) {
                if( !isAlpha( strName.charAt( p ) ) )
                    break;
            }
        }
        return true;
    }

    /*
     * normalize Name string
     */
    public static String normalizeName(String strValue){
        // The Name, Nmtoken, Names and Nmtokens variants all do the same as normalize.
        return normalize(strValue);
    }
    /*
     * normalize Nmtoken string
     */
    public static String normalizeNmtoken(String strValue){
        return normalize(strValue);
    }

    /*
     * normalize Names string
     */
    public static String normalizeNames(String strValue){
        return normalize(strValue);
    }
    /*
     * normalize Nmtokens string
     */
    public static String normalizeNmtokens(String strValue){
        return normalize(strValue);
    }


    /*
     * normalize string
     */
    public static String normalize(String strValue){
        // Only ' ' counts as a space; tabs and line breaks are kept as they are. Spaces at the
        // start and end are dropped and inner runs become one space, so "  a   b  " becomes "a b".
        StringBuilder str;
        int n = 0;
        boolean bSpace = false;

        str = new StringBuilder();
        str.ensureCapacity(strValue.length());


        // skip ' 's in the head
        while(n<strValue.length() && strValue.charAt(n)==' ')
            n++;

        while(n<strValue.length()){
            // set bSpace bool flag only if the char is ' '
            if(strValue.charAt(n)==' ')
                bSpace = true;
            else {
                // if bSpace is true, add ' '
                if(bSpace==true){
                    str.append(' ');
                    bSpace = false;
                }
                // add the char to string
                str.append(strValue.charAt(n));
            }
            n++;
        }

        return str.substring(0);
    }

    /**
     * Accepts ASCII letters only.
     */
    private static boolean isAlpha(char c){
        return ('a'<=c && c<='z' || 'A'<=c && c<='Z');
    }
}
