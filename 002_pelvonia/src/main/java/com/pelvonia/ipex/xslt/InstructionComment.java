/*
 * Builds an output comment by running the child instructions into a text-collecting handler and
 * passing the collected text to the result handler. The lowest bit of the context flags decides
 * whether problems raise errors or are tolerated. Text that is not a valid comment is either
 * rejected or repaired with makeValidComment.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.CommentImpl;
import com.pelvonia.ipex.dom.ElementImpl;

class InstructionComment extends InstructionBase
{
  public InstructionComment(ElementImpl elemComment)
  {
    super(elemComment);
  }

  public void doProcess(ProcessContext context, ResultHandler resultHandler) throws XSLTException
  {
    String strComment = "";
    try
    {
      TextResultHandler rh = new TextResultHandler((context.getFlags()&1) != 0);
      ProcessContext contextThis = new ProcessContext(context);
      try
      {
        processInstructions(contextThis, rh);
        strComment = rh.getText();
      }
      finally
      {
        contextThis.release();
      }
      // This check sits inside the try, so error 174 passes through the catch unchanged because
      // its code is not 6.
      if(rh.isDisableOutputEscaping() && (context.getFlags()&1) == 0)
        throw new XSLTException((short)174, this.getElement(), "");
    }
    catch(XSLTException e)
    {
      // An error with code 6 and no node is rethrown as error 41 attached to this comment element.
      // All other errors propagate as they are.
      if(e.getCode() == 6 && e.getNode() == null)
        throw new XSLTException((short)41, this.getElement(), "");
      throw e;
    }
    boolean bError = !isValidComment(strComment);
    // When the lowest flag bit is set, the invalid text is repaired instead of rejected.
    if(bError && (context.getFlags()&1) == 0)
      throw new XSLTException((short)42, this.getElement(), strComment);
    resultHandler.comment(bError ? makeValidComment(strComment) : strComment);
  }

  private static boolean isValidComment(String strComment)
  {
    return CommentImpl.isValidValue(strComment);
  }

  // Inserts a space after each '-' that is followed by another '-' or ends the text.
  static String makeValidComment(String strComment)
  {
    StringBuilder str = new StringBuilder();
    for(int n = 0; n < strComment.length(); ++n)
    {
      char c = strComment.charAt(n);
      str.append(c);
      // For example, "a--b-" becomes "a- -b- ". A '-' followed by '\0' also gets a space.
      if(c == '-' && (n+1 == strComment.length() || strComment.charAt(n+1) == '-' || strComment.charAt(n+1) == '\0'))
        str.append(' ');
    }
    return str.substring(0);
  }
}
