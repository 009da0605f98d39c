/*
 * Maps charset labels between the lowercase IANA style and Java's older charset names, in both
 * directions, and defines short codes for kinds of byte encoding. The two converters mirror each
 * other, except that "MS932" and "SJIS" both map to "shift_jis", while "shift_jis" maps back only
 * to "SJIS". A null input gives null, and an unmatched name is returned unchanged.
 */
package com.pelvonia.ipex.util;

public class EncodingType {

    /**
     * The codes run 0 to 4, with -1 lying outside that range so that it never collides with a real
     * code.
     */
    public static final short UTF16_BIG_ENDIAN    = 0; //UTF16 Big-Endian
    public static final short UTF16_LITTLE_ENDIAN = 1; //UTF16 Little-Endian
    public static final short UTF_8               = 2; //8-bit UCS Transformation Format
    public static final short UCS                 = 3; //4byte UCS
    public static final short OTHER               = 4; //Other Encoding(EBCDIC etc.)

    public static final short UNKNOWN_ENCODING    = -1; //unknown_encoding

    /**
     * Matching ignores case, so "UTF-8" and "utf-8" both give "UTF8". A label not listed, such as
     * "us-ascii", comes back as given.
     */
    static public String convertEncodingIANAToJava(String strIANA){
        if ( strIANA == null) { return null; }
        if (strIANA.compareToIgnoreCase("utf-8")==0     ) {return "UTF8";    }
        if (strIANA.compareToIgnoreCase("shift_jis")==0 ) {return "SJIS";    }
        if (strIANA.compareToIgnoreCase("euc-jp")==0    ) {return "EUC_JP";  }
        if (strIANA.compareToIgnoreCase("iso-2022-jp")==0    ) {return "ISO2022JP";  }
        if (strIANA.compareToIgnoreCase("iso-8859-1")==0) {return "ISO8859_1";  }
        if (strIANA.compareToIgnoreCase("iso-8859-2")==0) {return "ISO8859_2";  }
        if (strIANA.compareToIgnoreCase("iso-8859-3")==0) {return "ISO8859_3";  }
        if (strIANA.compareToIgnoreCase("iso-8859-4")==0) {return "ISO8859_4";  }
        if (strIANA.compareToIgnoreCase("iso-8859-5")==0) {return "ISO8859_5";  }
        if (strIANA.compareToIgnoreCase("iso-8859-6")==0) {return "ISO8859_6";  }
        if (strIANA.compareToIgnoreCase("iso-8859-7")==0) {return "ISO8859_7";  }
        if (strIANA.compareToIgnoreCase("iso-8859-8")==0) {return "ISO8859_8";  }
        if (strIANA.compareToIgnoreCase("iso-8859-9")==0) {return "ISO8859_9";  }
        return strIANA;
    }
    /**
     * Unlike the reverse method, matching here is case-sensitive, so "utf8" matches nothing and is
     * returned as "utf8".
     */
    static public String convertEncodingJavaToIANA(String strJava){
        if (strJava == null) {return null;}
        if (strJava.equals("UTF8")                    ) { return "utf-8"     ; }
        // A round trip is lossy: "MS932" becomes "shift_jis", which converts back to "SJIS" rather
        // than to "MS932".
        if (strJava.equals("MS932") ||
                strJava.equals("SJIS")    ) { return "shift_jis" ; }
        if (strJava.equals("EUC_JP")     ) { return "euc-jp" ;}
        if (strJava.equals("ISO2022JP")     ) {return "iso-2022-jp";}
        if (strJava.equals("ISO8859_1")  ) { return "iso-8859-1"; }
        if (strJava.equals("ISO8859_2")  ) { return "iso-8859-2"; }
        if (strJava.equals("ISO8859_3")  ) { return "iso-8859-3"; }
        if (strJava.equals("ISO8859_4")  ) { return "iso-8859-4"; }
        if (strJava.equals("ISO8859_5")  ) { return "iso-8859-5"; }
        if (strJava.equals("ISO8859_6")  ) { return "iso-8859-6"; }
        if (strJava.equals("ISO8859_7")  ) { return "iso-8859-7"; }
        if (strJava.equals("ISO8859_8")  ) { return "iso-8859-8"; }
        if (strJava.equals("ISO8859_9")  ) { return "iso-8859-9"; }
        return strJava;
    }
}
