/*
 * Writes one literal result element. It opens the element with its namespaces, adds attributes
 * from any attribute sets and then its own attribute value templates, runs the child instructions
 * and closes the element. A per-element LiteralElementContext wraps the caller's context for this
 * work, collects the prefixes of the attribute names written, and is released whether or not
 * processing fails.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.util.Pair;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.XPathException;

import java.util.ArrayList;

class InstructionLiteralElement extends InstructionBase {
  private Name _name;
  private ArrayList<Pair> _listAttribute;
  private ArrayList<Name> _listNamespace;
  private AttributeSetHandler _attributeSetHandler;
  private boolean _bForwardCompatibleMode;
  private boolean _bError;

  /**
   * The attribute and namespace lists are copied, then the caller's lists are emptied, so the
   * caller can refill them for another element without changing this one. An attribute-set handler
   * is created only when at least one attribute set is given.
   */
  public InstructionLiteralElement(ElementImpl elem, Name name, ArrayList<Pair> listAttribute, ArrayList<Name> listNamespace, ArrayList<AttributeSet> listAttributeSet, boolean bForwardCompatibleMode, boolean bError) {
    super(elem);

    _name = new Name(name);
    _bForwardCompatibleMode = bForwardCompatibleMode;
    _attributeSetHandler = null;
    _bError = bError;
    _listAttribute = new ArrayList<Pair>(listAttribute);
    listAttribute.clear();
    _listNamespace = new ArrayList<Name>(listNamespace);
    listNamespace.clear();
    if(listAttributeSet.isEmpty() == false)
      _attributeSetHandler = new AttributeSetHandler(listAttributeSet);
    return;
  }

  @Override public void doProcess(ProcessContext context, ResultHandler resultHandler) throws XSLTException {
    // An element flagged as erroneous when it was built fails only when it is executed.
    if(_bError == true)
      throw new XSLTException((short) 81, getElement(), "");

    resultHandler.startElement(_name, _listNamespace);

    LiteralElementContext contextThis = new LiteralElementContext(context, _bForwardCompatibleMode);
    try{
      if(_attributeSetHandler != null)
        _attributeSetHandler.process(contextThis, resultHandler);

      if(_listAttribute.isEmpty() == false){
        // Borrowed from the context's cache and handed back in the finally block, even when an
        // attribute fails.
        ArrayList<String> pvecAttrPrefix = context.getStringVectorCache().getStringVector();
        pvecAttrPrefix.clear();
        try{
          int itA = 0;
          Pair pair = new Pair(new Name(), null);
          try{
            for (; itA != _listAttribute.size(); ++itA) {
              pair = _listAttribute.get(itA);
              // A prefixed name such as "xlink:href" records "xlink", and an unprefixed name
              // records nothing. The prefixes reach the child context only after every attribute
              // has been written.
              int n = ((String) ((Name) pair.first).second).indexOf(':');
              if(n != -1)
                pvecAttrPrefix.add(((String) ((Name) pair.first).second).substring(0, n));
              final AttributeValueTemplate avt = (AttributeValueTemplate) pair.second;
              resultHandler.attribute((Name) pair.first, avt.value(context));
            }
          } catch (XPathException e) {
            throw new XSLTException((short) 81, getElement(), (String) ((Name) pair.first).second, e);
          }

          for (int itP = 0; itP != pvecAttrPrefix.size(); ++itP)
            contextThis.addAttrPrefix(pvecAttrPrefix.get(itP));
        }finally{
          context.getStringVectorCache().releaseStringVector(pvecAttrPrefix);
        }
      }

      processInstructions(contextThis, resultHandler);

      // Reached only when no attribute, attribute set or child instruction threw.
      resultHandler.endElement(_name);
    }finally{
      contextThis.release();
    }
    return;
  }
}
