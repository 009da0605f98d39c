package com.pelvonia.asteria.util.condition.mime;

import com.pelvonia.asteria.usutils.MIMEHeaderUtility;
import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.condition.IllegalQLException;
import com.pelvonia.asteria.util.condition.shared.ParseWorker;
import com.pelvonia.asteria.util.condition.shared.Parser;
import com.pelvonia.asteria.util.condition.shared.SimpleCondition;

import java.util.Vector;

/**
 * Parser for MIME query.
 * 
 */
class MQLParser extends Parser {
  /**
   * Token for MIME part indexer.
   */
  private static final String PART_TOKEN      = "part";

  /**
   * Token for MIME header indexer.
   */
  private static final String HEADER_TOKEN    = "header";

  /**
   * Token for MIME attribute indexer.
   */
  private static final String ATTRIBUTE_TOKEN = "attribute";

  /**
   * Period.
   */
  private static final char   PERIOD          = '.';

  /**
   * Parses one condition starting at index, hands it to the worker and returns the index just past
   * it. Accepted forms are a part block alone, or a part block, a period, a header block, an
   * optional period and attribute, then an optional operator and string value.
   */
  public int parseCond(String mql, int index, ParseWorker worker) throws ConditionFilterException {
    // We are going to fill the following variables.

    int    startIndex;
    int[]  indexes;
    String headerName, attributeName, value;
    SimpleCondition.Operator  op;

    Vector<Object> vec;

    startIndex = index;

    // Get part indexes.

    vec = parsePartblock(mql, index);
    // The part block result holds the next index in element 0 and the part indexes, in order,
    // after it.
    index = ((Integer)(vec.get(0))).intValue();
    indexes = new int[vec.size() - 1];
    for (int i = 1; i < vec.size(); i++) {
      indexes[i-1] = ((Integer)(vec.get(i))).intValue();
    }

    // If period follows part indexer, then we expect that the rest of
    // the MQL block is for content matching.

    if (index != mql.length() && mql.charAt(index) == PERIOD) {
      // After the period, we expect that the rest is a content block.
      // Check it out here.

      index++;
      vec = parseContentblock(mql, index);
      index = ((Integer)(vec.get(0))).intValue();
      headerName    = (String)(vec.get(1));
      attributeName = (String)(vec.get(2));

      // Value condition.

      index = skipWhitespace(mql, index);

      // If there are more string to parse, then expect that the following 
      // strings follow the operator and some value block.

      if (index < mql.length()) {
        vec = parseOperator(mql, index);
        index = ((Integer)(vec.get(0))).intValue();
        op = (SimpleCondition.Operator)(vec.get(1));

        // Get the value for comparison.

        index = skipWhitespace(mql, index);
        vec = parseValue(mql, index);
        // The value result holds the next index, a variable-bind flag, the text and its type. Only
        // literal strings are accepted here.
        if (((Boolean)(vec.get(1))).booleanValue()) {
          // This is variable bind, which is prohibited.

          throw new IllegalQLException(mql);
        }
        else if (((SimpleCondition.ValueType)(vec.get(3))) != SimpleCondition.ValueType.STRING) {
          // Invalid value type. We accept strings only.

          throw new IllegalQLException(mql);
        }
        // The literal is MIME-decoded so it compares against header values that are decoded the
        // same way.
        value = (String)(vec.get(2));

        // Decode MIME-encoded value.

        value = MIMEHeaderUtility.decode(value);

        index = ((Integer)(vec.get(0))).intValue();
      }
      // Otherwise, we consider that the header/attribute value has to exist
      // in the message. Any value in this header/attribute will match.
      else {
        op  = SimpleCondition.Operator.EQUAL;
        // With no operator, "*" under EQUAL means the header or attribute only has to exist.
        value = "*";
      }
    }
    else {
      // Value stays null here. SimpleMIMECondition returns before reading it when headerName is
      // null.
      headerName = attributeName = value = null;
      op  = SimpleCondition.Operator.EQUAL;
    }

    // The query text this condition consumed is kept as its label in results.
    worker.addCondition(new SimpleMIMECondition(mql.substring(startIndex, index), indexes, headerName, attributeName, op, value));

    return index;
  }

  private Vector<Object> parsePartblock(String mql, int index) throws ConditionFilterException {
    return parseArray(mql, index, PART_TOKEN, true, true, true);
  }

  /**
   * Returns the next index, the header name and the attribute name, which is null when no period
   * follows the header.
   */
  private Vector<Object> parseContentblock(String mql, int index) throws ConditionFilterException {
    String headerName = null, attributeName = null;
    Vector<Object> vec;

    // Get header name.

    vec = parseArray(mql, index, HEADER_TOKEN, false, false, false);
    index = ((Integer)(vec.get(0))).intValue();
    headerName = (String)(vec.get(1));

    // There could be attribute name.

    if (index < mql.length() && mql.charAt(index) == PERIOD) {
      index++;
      vec = parseArray(mql, index, ATTRIBUTE_TOKEN, false, false, false);
      index = ((Integer)(vec.get(0))).intValue();
      attributeName = (String)(vec.get(1));
    }

    Vector<Object> ret = new Vector<Object>();
    ret.add(Integer.valueOf(index));
    ret.add(headerName);
    ret.add(attributeName);

    return ret;
  }
}
