package com.pelvonia.imime;

import java.util.ArrayList;

/**
 *        unstructured  = (*([FWS] VCHAR) *WSP) / obs-unstruct
 *        obs-unstruct  = *((*LF *CR *(obs-utext *LF *CR)) / FWS)
 *        obs-utext     = %d0 / obs-NO-WS-CTL / VCHAR
 *        obs-NO-WS-CTL = %d1-8 /            ; US-ASCII control
 *                        %d11 /             ;  characters that do not
 *                        %d12 /             ;  include the carriage
 *                        %d14-31 /          ;  return, line feed, and
 *                        %d127              ;  white space characters
 *
 *
 */
public class UnstructuredParser extends FieldParser
{
    private String              _strValue;

    public UnstructuredParser() {
        _strValue = "";
    }

    public UnstructuredParser(String strValue)
    {
        _strValue = strValue;
    }

    public boolean parse(Part part, String strName, BooleanHolder bExist)
    {
        ByteBuffer strValue = part.getRawField(strName, 0, bExist);
        // An absent field keeps the previous value and still reports success.
        if(!bExist.b) return true;
        _strValue = super.decode(strValue);
        return true;
    }

    public boolean unparse(Part part, ByteBuffer strValue) {
        // With part option 32 set, the value is encoded without folding.
        if(part.isOption((short) 32)) {
            strValue.replace(encode(_strValue, part.getHeaderCharset()));
        } else {
            strValue.replace(encode(foldValue(_strValue), part.getHeaderCharset()));
        }
        return true;
    }

    public String getValue() {
        return _strValue;
    }

    /**
     * Splits the value into pieces joined by "\n\t", keeping an estimated encoded length of at
     * most 72. Each ASCII character counts 1. Each non-ASCII character counts 3, plus 20 at the
     * start of each non-ASCII run.
     */
    public static String foldValue(String strValue)
        {
            ArrayList<Pair> pairs = new ArrayList<Pair>();
            int nBegin = 0;
            /** current length **/
            int nLen = 0;
            /** length after break point **/
            int nLenBreak = 0;
            /** break point **/
            int nLastBreak = -1;
            /** encoded ASCII chars before break point **/
            boolean bEncode = false;
            /** encoded ASCII chars after break point **/
            boolean bEncodeBreak = false;
            /** break point detected before **/
            boolean bBreak = false;
            for (int n = 0; n <= strValue.length(); n++)
            {
                // Index strValue.length() is visited as a '\0' sentinel so that the final piece is
                // always emitted.
                char c = n < strValue.length() ? strValue.charAt(n) : ('\0');
                if (c != ' ' && c != ('\0')){
                    if (c <= '\u007f'){
                        // 7 bit ASCII
                        if (!bBreak){
                            nLen += 1;
                        } else {
                            nLenBreak += 1;
                        }
                    } else {
                        // 8 bit ASCII
                        if (n == 0 || nLen + nLenBreak == 0 || strValue.charAt(n - 1) <= '\u007f'){
                            // Encoded bits start.
                            if (!bBreak) nLen += 20; else nLenBreak += 20;
                        }
                        // Encode 8 bit
                        if (!bBreak) {
                            bEncode = true;
                            nLen += 3;
                        } else {
                            bEncodeBreak = true;
                            nLenBreak += 3;
                        }
                    }
                }

                // can break ?
                boolean bCanBreak = c == ' ' || c == ('\0')
                        || (c > '\u007f' && n + 1 < strValue.length()
                        && strValue.charAt(n + 1) > '\u007f');

                // can't break ?
                boolean bNeedBreak = (nLen + nLenBreak) > 72;

                if (!(bCanBreak || (bNeedBreak && nLastBreak != -1))){
                    // Nothing to do.
                } else {
                    // Proceed far as possible, and make it when required.
                    // In a word, maximum 72 chars should be.

                    // proceed 'n' up to non-white-space position.(for breaking)
                    for(; n < strValue.length() && strValue.charAt(n) == ' '; n++);

                    // If need to break, and have break point before this,
                    // here, add pair with break point, and reset related values.

                    if (!bNeedBreak && c != ('\0')){
                        if (bCanBreak){
                            nLastBreak = n;
                            nLen += nLenBreak;
                            nLenBreak = 0;
                            bBreak = true;
                            bEncode = bEncode || bEncodeBreak;
                        }
                    } else {
                        boolean bProcess = false;
                        if (bNeedBreak && nLastBreak != -1)
                        {
                            // A non-null second (the list itself) marks a piece containing
                            // non-ASCII characters.
                            pairs.add(new Pair(strValue.substring(nBegin, nLastBreak),
                                    bEncode ? pairs : null));
                            nBegin = nLastBreak;
                            // The next line starts at the break point. It carries the 20-character
                            // overhead again if it begins with non-ASCII.
                            nLen = nLenBreak + (strValue.charAt(nBegin) > '\u007f' ? 20 : 0);
                            nLastBreak = bCanBreak ? n : -1;
                            bBreak = bCanBreak;
                            bEncode = bEncodeBreak;
                            bProcess = true;
                        }
                        // Add a part

                        if (bCanBreak && (!bProcess || c == ('\0') && nLen != 0))
                        {
                            bEncode = bEncode || bEncodeBreak;
                            pairs.add(new Pair(strValue.substring(nBegin, n), bEncode ? pairs : null));
                            nBegin = n;
                            nLen = 0;
                            nLastBreak = -1;
                            bBreak = false;
                            bEncode = false;
                        }
                        nLenBreak = 0;
                    }
                    if (c == ' ') n--;
                }
            }

            StringBuilder strFold = new StringBuilder();
            for (int i = 0; i != pairs.size(); i++){
                Pair pair = pairs.get(i);
                String str = (String) pair.first;
                if (i+1 < pairs.size()){
                    // Every piece but the last has its final character dropped before "\n\t" when
                    // its second is null.
                    if (pair.second != null && pairs.get(i).second != null) strFold.append(str); else strFold.append(str.substring(0, str.length() - 1));
                    strFold.append("\n\t");
                } else {
                    strFold.append(str);
                }
            }
            return strFold.substring(0);
        }

}
