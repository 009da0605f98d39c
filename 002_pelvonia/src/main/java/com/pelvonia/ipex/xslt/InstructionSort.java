/*
 * Holds the settings of one sort key and resolves them each time they are used. It supplies the
 * key value for a node and, from attribute value templates, the order, data type, case order and
 * language. Each getter evaluates its template against the process context and returns a default
 * when the attribute is absent. Bad values throw an XSLTException, except where forward-compatible
 * mode allows a fallback to the default.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.dom.NodeImpl;
import com.pelvonia.ipex.util.NameCharacter;
import com.pelvonia.ipex.util.Pair;
import com.pelvonia.ipex.xpath.Context;
import com.pelvonia.ipex.xpath.Expr;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.ValueCache;
import com.pelvonia.ipex.xpath.XPathException;

class InstructionSort implements ElementHolder, InstructionEventConnectorHolder {
  public static final short O_ASCENDING = 1;
  public static final short O_DESCENDING = 2;
  public static final short DT_TEXT = 1;
  public static final short DT_NUMBER = 2;
  public static final short DT_OTHER = 3;
  public static final short CO_UPPERFIRST = 1;
  public static final short CO_LOWERFIRST = 2;
  private Expr _expr;
  private AttributeValueTemplate _avtLang;
  private AttributeValueTemplate _avtDataType;
  private AttributeValueTemplate _avtOrder;
  private AttributeValueTemplate _avtCaseOrder;
  private ElementImpl _elem;
  private InstructionEventConnector _eventConnector;

  public InstructionSort(ElementImpl elemSort, Expr expr, AttributeValueTemplate avtLang, AttributeValueTemplate avtDataType, AttributeValueTemplate avtOrder, AttributeValueTemplate avtCaseOrder, boolean bError) {
    _elem = elemSort;
    _eventConnector = null;

    _expr = expr;
    _avtLang = avtLang;
    _avtDataType = avtDataType;
    _avtOrder = avtOrder;
    _avtCaseOrder = avtCaseOrder;
    return;
  }

  /**
   * With a select expression, the key is that expression's value. Without one, the key is the
   * string value of the context node.
   */
  public Value value(Context context) throws XSLTException {
    if(_expr != null){
      try{
        return _expr.value(context, (short) 5);
      } catch (XPathException e) {
        throw new XSLTException((short) 74, getElement(), getElement().getAttribute("select"), e);
      }
    }
    return ValueCache.getValueCache().getValueString(((NodeImpl)context.getNode()).getXPathValue());
  }

  /**
   * "descending" gives O_DESCENDING. "ascending" keeps O_ASCENDING, and so does any other string
   * in forward-compatible mode. Any other string outside that mode throws.
   */
  public short getOrder(ProcessContext context) throws XSLTException {
    short order = O_ASCENDING;
    if(_avtOrder != null){
      try{
        String strValue = _avtOrder.value(context);
        if(strValue.compareTo("descending") == 0)
          order = O_DESCENDING;
        else if(strValue.compareTo("ascending") != 0 && context.isForwardCompatibleMode() == false)
          throw new XSLTException((short) 78, getElement(), getElement().getAttribute("order"));
      } catch (XPathException e) {
        throw new XSLTException((short) 78, getElement(), getElement().getAttribute("order"), e);
      }
    }
    return order;
  }

  /**
   * Clears the comparator slot first, so a caller that reuses the pair never sees the comparator
   * from an earlier key. A comparator is looked up only when the data-type attribute is present
   * and no error was thrown.
   */
  public short getDataType(ProcessContext context, Pair valueComparatorHolder) throws XSLTException {
    valueComparatorHolder.first = null;
    short dataType = DT_TEXT;
    if(_avtDataType != null){
      try{
        String strValue = _avtDataType.value(context);
        Name name = new Name();
        if(strValue.compareTo("text") == 0){
          dataType = DT_TEXT;
          name.second = strValue;
        }else if(strValue.compareTo("number") == 0){
          dataType = DT_NUMBER;
          name.second = strValue;
        }else{
          // The NCName test must come first, because an unprefixed name would also pass the QName
          // test. An unknown unprefixed type stays DT_TEXT in forward-compatible mode.
          if(NameCharacter.validNCName(strValue) == true){
            if(context.isForwardCompatibleMode() == false)
              throw new XSLTException((short) 77, getElement(), getElement().getAttribute("data-type"));
          }else if(NameCharacter.validQName(strValue) == true){
            dataType = DT_OTHER;
            if(getElement().expandQName(strValue, name, false) == false)
              throw new XSLTException((short) 77, getElement(), getElement().getAttribute("data-type"));
          }else{
            if(context.isForwardCompatibleMode() == false)
              throw new XSLTException((short) 77, getElement(), getElement().getAttribute("data-type"));
          }
        }
        ValueComparatorProvider provider = context.getValueComparatorProvider();
        if(provider != null)
          valueComparatorHolder.first = provider.getValueComparator(name);
      } catch (XPathException e) {
        throw new XSLTException((short) 77, getElement(), getElement().getAttribute("data-type"), e);
      }
    }
    return dataType;
  }

  public short getCaseOrder(ProcessContext context) throws XSLTException {
    // Defaults to lower-first. Only "upper-first" changes it, and any other string except
    // "lower-first" throws outside forward-compatible mode.
    short caseOrder = CO_LOWERFIRST;
    if(_avtCaseOrder != null){
      try{
        String strValue = _avtCaseOrder.value(context);
        if(strValue.compareTo("upper-first") == 0)
          caseOrder = CO_UPPERFIRST;
        else if(strValue.compareTo("lower-first") != 0 && context.isForwardCompatibleMode() == false)
          throw new XSLTException((short) 79, getElement(), getElement().getAttribute("case-order"));
      } catch (XPathException e) {
        throw new XSLTException((short) 79, getElement(), getElement().getAttribute("case-order"), e);
      }
    }
    return caseOrder;
  }

  /**
   * Empty when the attribute is absent. A value that is present must be a valid language id, and
   * an invalid one throws even in forward-compatible mode.
   */
  public String getLang(ProcessContext context) throws XSLTException {
    String strLang = "";
    if(_avtLang != null){
      try{
        strLang = _avtLang.value(context);
        if(NameCharacter.validLanguageId(strLang) == false)
          throw new XSLTException((short) 76, getElement(), getElement().getAttribute("lang"));
      } catch (XPathException e) {
        throw new XSLTException((short) 76, getElement(), getElement().getAttribute("lang"), e);
      }
    }
    return strLang;
  }

  public ElementImpl getElement() {
    return _elem;
  }

  public InstructionEventConnector getEventConnector() {
    return _eventConnector;
  }

  public void setEventConnector(InstructionEventConnector eventConnector) {
    _eventConnector = eventConnector;
    return;
  }
}
