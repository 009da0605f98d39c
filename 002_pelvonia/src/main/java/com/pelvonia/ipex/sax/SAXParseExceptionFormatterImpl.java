/*
 * Builds an error message from a parse exception's numeric code. The message is an SFE prefix,
 * then the code zero-padded to four digits, then the description at that position in a fixed
 * table.
 */
package com.pelvonia.ipex.sax;

public class SAXParseExceptionFormatterImpl implements SAXParseExceptionFormatter {
  /**
   * Looked up at index code minus one, so code 1 maps to the first entry. The table has 52
   * entries, so only codes 1 through 52 have a message. A code's text depends on its position, so
   * inserting or removing an entry shifts the text of every later code.
   */
  private static String[] strDescriptions = { 
    "It appears an unexpected character.", 
    "It appears an unexpected token.", 
    "It appears an unexpected comment.", 
    "It appears an unexpected xml declaration.", 
    "It appears an unexpected processing instruction.", 
    "It appears an unexpected element.", 
    "It appears an unexpected character data.", 
    "The parameter entity reference is invalid.", 
    "The name of document type is invalid.", 
    "The name of element is invalid.", 
    "The contents of the parameter entity is invalid.", 
    "The name of element content is invalid.", 
    "The content model is invalid.", 
    "The enum value in attlist declaration is invalid.", 
    "The contents in attlist declaration is invalid.", 
    "The name of entity is invalid.", 
    "The name of notaion is invalid.", 
    "The name of notation is invalid.", 
    "Invalid comment.", 
    "Invalid name of processing instruction.", 
    "Invalid processing instruction.", 
    "Invalid version number.", 
    "Invalid standalone declaration.", 
    "The name of attribute is invalid.", 
    "Invalid character reference.", 
    "Invalid entity reference.", 
    "Invalud public identifier.", 
    "The name of parameter entity is invalid.", 
    "The type of attribute is invalid.", 
    "The type of element is invalid.", 
    "Invalid character data.", 
    "There is no document element.", 
    "Referenced parameter entity is undefined.", 
    "Unsupported encoding.", 
    "Could not load external subset.", 
    "Could not load external parameter entity.", 
    "Could not load external general entity.",
    "Recursive parameter entity reference.",
    "Invalid element nesting.", 
    "Duplicated attribute.", 
    "Duplicated namespace declaration.",
    "The value of attribute is invalid.", 
    "The prefix of namespace declaration is invalid.", 
    "The URI of namespace declaration is invalid.", 
    "Referenced namespace is undefined.", 
    "Referenced entity is undefined.", 
    "Invalid entity reference.", 
    "Recursive entity reference.", 
    "The default value of attlist declaration is invalid.", 
    "Unsupported", 
    "Could not open document.", 
    "Error occured while parsing document." };

  public String format(SAXParseExceptionImpl e) {
    // Code 0 is checked first because it has no table entry: index code minus one would be -1. It
    // yields an empty string instead of a message.
    if (e.getCode() == 0)
      return "";
    StringBuilder sb = new StringBuilder("SFE");
    String strCode = Integer.toString(e.getCode());

    // zero-pad the code to four digits
    for (int i = strCode.length(); i < 4; ++i)
      sb.append('0');
    // For code 7, strCode is "7", the loop adds three zeros and the prefix becomes SFE0007. A code
    // of four or more digits gets no padding.
    sb.append(strCode);
    sb.append(": ");
    // Code 7 selects index 6, so the full result is "SFE0007: It appears an unexpected character
    // data."
    sb.append(strDescriptions[e.getCode() - 1]);
    // substring(0) returns the builder's whole contents as a String, the same text toString would
    // give.
    return sb.substring(0);
  }
}
