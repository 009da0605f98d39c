/*
 * Stores an attribute declaration's type code, default-kind code and default value, and maps both
 * codes to their XML keyword strings for reporting.
 */
package com.pelvonia.ipex.sax;

class AttributeDecl {
  private short _type;
  private short _typeDefault;
  private String _strDefault;

  public AttributeDecl(short type, short typeDefault, String strDefault) {
    _type = type;
    _typeDefault = typeDefault;
    _strDefault = strDefault;
  }

  public short getType() {
    return _type;
  }

  public short getDefaultType() {
    return _typeDefault;
  }

  public String getDefaultValue() {
    return _strDefault;
  }

  public String getTypeString() {
    return getTypeString(_type);
  }

  public String getDefaultTypeString() {
    return getDefaultTypeString(_typeDefault);
  }

  /**
   * Maps codes 1 to 10 to attribute type keywords, so code 3 gives "IDREF". Any code outside 1 to
   * 10 returns null.
   */
  public static String getTypeString(short type) {
    switch (type) {
    case 1: return "CDATA";
    case 2: return "ID";
    case 3: return "IDREF";
    case 4: return "IDREFS";
    case 5: return "ENTITY";
    case 6: return "ENTITIES";
    case 7: return "NMTOKEN";
    case 8: return "NMTOKENS";
    case 9: return "NOTATION";
    // enumerated types are reported as NMTOKEN
    case 10: return "NMTOKEN";
    }

    return null;
  }

  /**
   * Only codes 2, 3 and 4 have keywords. Every other code, 1 included, returns null, so a caller
   * that prints the result must handle null.
   */
  public static String getDefaultTypeString(short type) {
    switch (type) {
    case 2: return "#FIXED";
    case 3: return "#REQUIRED";
    case 4: return "#IMPLIED";
    }

    return null;
  }
}
