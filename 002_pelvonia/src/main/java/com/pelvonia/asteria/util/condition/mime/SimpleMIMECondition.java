package com.pelvonia.asteria.util.condition.mime;

import com.pelvonia.asteria.usutils.MIMEHeaderUtility;
import com.pelvonia.asteria.util.condition.IllegalQLException;
import com.pelvonia.asteria.util.condition.QueryBasedConditionFilterResult;
import com.pelvonia.asteria.util.condition.shared.ConditionResult;
import com.pelvonia.asteria.util.condition.shared.SimpleCondition;

import jakarta.mail.Header;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.ParameterList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * One MQL condition: a path of part indexes and an optional header or attribute test. Index 0
 * means this part without descending, -1 means this part and every child, -2 means every child
 * only, and n > 0 means the n-th child.
 */
class SimpleMIMECondition extends SimpleCondition {
  /**
   * This list keeps track of the header fields which are cut by 
   * semicolon.  Other fields are not cut by semicolon.  It is required 
   * since we treat the string before and after the semicolon differently.
   */
  private static final List<String> HEADER_FIELDS_CUT_BY_SEMICOLON = Collections.unmodifiableList(Arrays.asList(new String[] {"Content-Type", "Content-Disposition"}));

  private int[] indexes;
  private String headerName, attributeName;
  private SimpleCondition.Operator op;
  private String value;

  SimpleMIMECondition(String mql, int[] indexes, String headerName, String attributeName, SimpleCondition.Operator op, String value) throws IllegalQLException {
    super(mql);
    // An empty array is allowed and applies the test directly to the message.
    if (indexes == null) {
      throw new IllegalQLException(mql);
    }
    this.indexes = indexes;
    this.headerName = headerName;
    this.attributeName = attributeName;
    this.op = op;
    this.value = value;
  }

  public ConditionResult evaluate(Vector<Object> vec) {
    MimeMessage msg;

    msg = (MimeMessage)(vec.get(0));

    return new ConditionResult(getQL(), evaluate(msg, 0, true));
  }

  /**
   * Evaluate whether a condition is satisfied by MIME part.
   *
   * @param   part                MIME part.
   * @param   index               current index in MQL.
   * @param   recurseIfNecessary  should we use recursive indexing?
   * @return  the evaluation result.
   */
  private ConditionResult evaluate(MimePart part, int index, boolean recurseIfNecessary) {
    try {
      if (index >= indexes.length) {
        return evaluate(part);
      }

      // A 0 passes the same part on with recursion off, so a later non-negative index fails on a
      // multipart.
      if (indexes[index] == 0) {
        // skip #0 directive if recursion is allowed, otherwise fail

        if (recurseIfNecessary) {
          return evaluate(part, index + 1, false);
        }
        else {
          return new ConditionResult(false);
        }
      }

      Object contentObject = part.getContent();

      // An attached message is evaluated at the same index, so unwrapping it does not consume a
      // path level.
      if (contentObject instanceof Message && recurseIfNecessary) {
        // If this part is an intact message (maybe attached to a message as 
        // "message attachment"), then process like a message.  Match the current 
        // part against pure message.

        return evaluate((MimeMessage)contentObject, index, true);
      }
      else if (contentObject instanceof Multipart && recurseIfNecessary) {
        Multipart mp = (Multipart)contentObject;

        int startIndex, endIndex;
        boolean includeSelf;

        // If index specifies "all", then match against each child part, and 
        // this part itself.

        if (indexes[index] == -1 || indexes[index] == -2) {
          startIndex = 0;
          // An empty multipart gives endIndex -1 and the loop below does not run.
          endIndex = mp.getCount() - 1;

          // -1 is recursive indexing.  Index refers to any level.

          includeSelf = (indexes[index] == -1);
        }

        // If index specifies certain child, then match against the specified 
        // child.  Index starts at 1 in MQL, but starts at 0 in JavaMail.

        else {
          // An out-of-range child, e.g. 5 on a three-part body, makes getBodyPart throw, and the
          // catch below turns that into false.
          startIndex = endIndex = indexes[index] - 1;
          includeSelf = false;
        }
        
        ConditionResult res = new ConditionResult(false);

        if (includeSelf) {
          // The part itself is tried with the remaining indexes and recursion off.
          res = evaluate(part, index + 1, false);
        }

        for (int i = startIndex; i <= endIndex; i++) {
          MimePart thisPart = (MimePart)mp.getBodyPart(i);

          ConditionResult thisRes = evaluate(thisPart, index + 1, true);
          if (thisRes.getResult()) {
            // Every matching child is merged, so the result can list several parts.
            res = new ConditionResult(res, thisRes);
          }
        }

        return res;
      }
      else {
        // If we're in EXISTS mode and the index is toward any level, then we 
        // don't recurse further, because getContent() is supposed to traverse 
        // through all sublevels.

        if (indexes[index] == -1) {
          return evaluate(part, index + 1, false);
        }
        else {
          return new ConditionResult(false);
        }
      }
    }
    catch (Exception e) {
      // failure to resolve means false
      return new ConditionResult(false);
    }
  }

  /**
   * <p>
   * Evaluate for the specified MIME part.  This part is designed to
   * be called on the part specified.
   *</p>
   * <p>
   * We assume that only MIME headers (not BODY or other things) can
   * be interpreted as string for matching and/or assigning.
   * <p>
   *
   * @param   part  the MIME part to be matched against.
   */
  private ConditionResult evaluate(MimePart part) throws Exception {
    Enumeration<Header> headers = null;

    if (headerName == null) {
      // If there is no header indicator, then we assume that we are looking 
      // for any part which satisfies the content indicator.

      return new ConditionResult(true, new QueryBasedConditionFilterResult.Result(getQL(), part));
    }
    else if (headerName.equals("*")) {
      // "All headers" indicator.

      headers = part.getAllHeaders();
    }
    else {
      // Specific header indicator.  JavaMail seems to need array parameter.

      String[] parms = new String[1];
      parms[0] = headerName;
      headers = part.getMatchingHeaders(parms);
    }

    // NOT_EQUAL "*" matches when the header is absent. If it is absent under any other test, a
    // null enumeration throws at the loop and the caller returns false.
    if ((headers == null || !headers.hasMoreElements()) && op == SimpleCondition.Operator.NOT_EQUAL && value.equals("*")) {
      return new ConditionResult(true, new QueryBasedConditionFilterResult.Result(getQL(), part));
    }

    ConditionResult res = new ConditionResult(false);
    // Stops at the first matching header, so each part contributes at most one header match.
    while (!res.getResult() && headers.hasMoreElements()) {
      Header header = headers.nextElement();

      ConditionResult thisRes = evaluate(header, part);
      if (thisRes.getResult()) {
        res = new ConditionResult(res, thisRes);
      }

      // We regard this as exists mode.  Therefore, returns immediately upon
      // success.

    }

    return res;
  }

  /**
   * <p>
   * Evaluate whether the header (with possible attribute) matches the query.
   *</p>
   * <p>
   * If the query applies to the header and it has an attribute query,
   * then the attribute is searched.  If the attribute also matches the
   * query, then success is returned.
   * </p>
   * <p>
   * If the query applies to the header, but no attribute query exists,
   * then the header value is matched against the query.
   * </p>
   *
   * @param   header    the header just found.
   * @param   matchingObject  the object which targeted by the query.
   * @return  the evaluation result.
   */
  private ConditionResult evaluate(Header header, MimePart matchingObject) {
    // MIME standards say that CR+LF followed by white spaces mean nothing. 
    // Javamail does not strip this sequence. So we unfold for easier parsing 
    // and matching.

    String unfoldedValue = MIMEHeaderUtility.unfold(header.getValue());

    if (attributeName == null) {
      // If no attribute query exists, then header value is query target.

      if (isHeaderWithSemicolon(header.getName())) {
        // Some headers, such as Content-Type and Content-Disposition are cut by 
        // semicolon, while others are not.

        int position = unfoldedValue.indexOf(";");
        // A semicolon at position 0 is ignored and the whole value is compared.
        if (position > 0) {
          // If semicolon is found, then consider the string before
          // the first semicolon to be the query target.

          unfoldedValue = unfoldedValue.substring(0, position);
        }
      }

      // Decode MIME-encoded value.

      String val = MIMEHeaderUtility.decode(unfoldedValue);

      // A value that decodes to null falls through to false below.
      if (val != null) {
        // Compare with the value provided.  If match, then we have
        // exactly one match.
  
        return evaluate(val, matchingObject);
      }
    }
    else {
      // Attribute query exists. The query is on all attribute or specific 
      // attribute.

      ParameterList parameters = MIMEHeaderUtility.getParameters(unfoldedValue);
      ArrayList<String> names = new ArrayList<String>();
      // "*" tests every parameter. A header with no parameters yields false.
      if (attributeName.equals("*")) {
        Enumeration<String> enumeration = parameters.getNames();
        while (enumeration.hasMoreElements()) {
          names.add(enumeration.nextElement());
        }
      }
      else {
        names.add(attributeName);
      }

      // Run through the candidates of attribute name.  Match value of each
      // candidate.

      Iterator<String> iter = names.iterator();
      ConditionResult res = new ConditionResult(false);
      // Unlike headers, all matching attributes are merged into the result.
      while (iter.hasNext()) {
        String thisName = iter.next();

        String thisParameter = parameters.get(thisName);

        // Decode MIME-encoded value.

        String thisAttr = MIMEHeaderUtility.decode(thisParameter);

        ConditionResult thisRes = evaluate(thisAttr, matchingObject);
        if (thisRes.getResult()) {
          res = new ConditionResult(res, thisRes);
        }
      }
      return res;
    }

    return new ConditionResult(false);
  }

  /**
   * Evaluate whether the string matches the query.
   *
   * @param   text             the string to be evaluated against.
   * @param   matchingObject   the object which targeted by the query.
   * @return  the evaluation result.
   */
  private ConditionResult evaluate(String text, Object matchingObject) {
    // All comparisons ignore case. Only EQUAL and CONTAINS read "*" as a wildcard, and NOT_EQUAL
    // compares "*" as literal text.
    if (op == SimpleCondition.Operator.EQUAL) {
      // If wildcard is specified, then no matter what header (or attribute) 
      // exists, returns success.

      if (value.equals("*") || text.equalsIgnoreCase(value)) {
        return new ConditionResult(true, new QueryBasedConditionFilterResult.Result(getQL(), matchingObject));
      }
    }
    else if (op == SimpleCondition.Operator.NOT_EQUAL) {
      if (!text.equalsIgnoreCase(value)) {
        return new ConditionResult(true, new QueryBasedConditionFilterResult.Result(getQL(), matchingObject));
      }
    }
    else if (op == SimpleCondition.Operator.CONTAINS || op == SimpleCondition.Operator.NOT_CONTAINS) {
      // Field contains the string value.  No need to regex.

      boolean contains = false;
      // "*" always counts as contained, so NOT_CONTAINS "*" never matches.
      if (value.equals("*")) {
        contains = true;
      }
      else {
        // For example, value "pdf" is contained in "application/PDF".
        String upperStr = text.toUpperCase();
        String upperValue = value.toUpperCase();
        if (upperStr.indexOf(upperValue) != -1) {
          contains = true;
        }
      }
      
      if (op == SimpleCondition.Operator.NOT_CONTAINS) {
        contains = !contains;
      }
      if (contains) {
        return new ConditionResult(true, new QueryBasedConditionFilterResult.Result(getQL(), matchingObject));
      }
    }

    // Reached on a failed comparison or any other operator.
    return new ConditionResult(false);
  }

  /**
   * Names compare ignoring case, so "content-type" also counts.
   */
  private boolean isHeaderWithSemicolon(String name) {
    for (String s : HEADER_FIELDS_CUT_BY_SEMICOLON) {
      if (s.equalsIgnoreCase(name)) {
        return true;
      }
    }

    return false;
  }
}
