/*
 * Produces the text of a number instruction. The number comes either from a select expression or
 * from counts of nodes that match a count pattern at one of three levels. The result is passed
 * through the StringFormat and written as text only when it is non-empty. The single and multiple
 * levels climb from the current node through XPath parents, stop at a match of the from pattern,
 * and count preceding siblings. The any level walks backwards through the document with
 * NodeReverseIterator. isMatch tests a node against a pattern, or against the current node's type
 * and name when no count pattern is given.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.AttrImpl;
import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.dom.NodeImpl;
import com.pelvonia.ipex.dom.NodeReverseIterator;
import com.pelvonia.ipex.xpath.Context;
import com.pelvonia.ipex.xpath.Expr;
import com.pelvonia.ipex.xpath.Pattern;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.ValueNumber;
import com.pelvonia.ipex.xpath.XPathException;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Node;

class InstructionNumber extends Instruction implements InstructionHolder {
  public static final short L_SINGLE = 1;
  public static final short L_MULTIPLE = 2;
  public static final short L_ANY = 3;
  private Expr _expr;
  private short _level;
  private Pattern _patternCount;
  private Pattern _patternFrom;
  private StringFormat _stringFormat;
  private boolean _bError;
  /**
   * Counts from the latest doProcess call, outermost first. Each level branch clears and refills
   * this field before formatting it.
   */
  private ArrayList<Integer> _vecCount;
  /**
   * Receives any child instructions added through the InstructionHolder methods below.
   */
  private InstructionHolder _defaultInstructionHolder;

  public InstructionNumber(ElementImpl elemNumber, Expr expr, short level, Pattern patternCount, Pattern patternFrom, StringFormat stringFormat, boolean bError) {
    super(elemNumber);

    _expr = expr;
    _level = level;
    _patternCount = patternCount;
    _patternFrom = patternFrom;
    _stringFormat = stringFormat;
    _bError = bError;
    _defaultInstructionHolder = new DefaultInstructionHolder();
    _vecCount = new ArrayList<Integer>();

    return;
  }

  public void doProcess(ProcessContext context, ResultHandler resultHandler) throws XSLTException {
    if(_bError == true)
      throw new XSLTException((short) 89, getElement(), getElement().getAttribute("select"));

    String strValue = "";
    NodeImpl nodeSrc = (NodeImpl) context.getNode();
    // A select expression takes precedence over the level setting, and its result is converted to
    // a number before formatting. The XPath context, value and number are each released in the
    // finally block, but only if they were created.
    if(_expr != null){
      Context c = null;
      Value value = null;
      ValueNumber pvn = null;
      try{
        ProcessVariableBindingProvider vbp = new ProcessVariableBindingProvider(context);
        XSLTFunctionProvider fp = new XSLTFunctionProvider(context, context.getProcessor().getFunctionProvider());

        c = new Context(context.getNode(), context.getSize(), context.getPosition(), context.getNode(), getElement(), vbp, fp, null, getElement(), context.getContextCache());
        value = _expr.value(c, (short) 4);
        pvn = value.number();
        strValue = _stringFormat.format(pvn, context);
      } catch (XPathException e) {
        throw new XSLTException((short) 89, getElement(), getElement().getAttribute("value"), e);
      } finally {
        if(c != null)
          c.release();
        if(value != null)
          value.release();
        if(pvn != null)
          pvn.release();
      }
    } else if(_level == L_SINGLE) {
      NodeImpl nodeCount = null;
      nodeCount = nodeSrc;
      while(nodeCount != null){
        try{
          if(isMatch(_patternCount, nodeCount, context) == true)
            break;
        } catch (XPathException e) {
          throw new XSLTException((short) 87, getElement(), getElement().getAttribute("count"), e);
        }
        try{
          if(_patternFrom != null && isMatch(_patternFrom, nodeCount, context) == true){
            nodeCount = null;
            break;
          }
        } catch (XPathException e) {
          throw new XSLTException((short) 88, getElement(), getElement().getAttribute("from"), e);
        }
        nodeCount = (NodeImpl) nodeCount.getXPathParentNode();
      }
      _vecCount.clear();
      if(nodeCount != null){
        // The matched node counts as 1, plus one for each preceding sibling that matches, so the
        // third matching sibling gives 3.
        int nCount = 1;
        try{
          Node node = nodeCount.getPreviousSibling();
          while(node != null){
            if(isMatch(_patternCount, node, context) == true)
              ++ nCount;
            node = node.getPreviousSibling();
          }
        } catch (XPathException e) {
          throw new XSLTException((short) 87, getElement(), getElement().getAttribute("count"), e);
        }
        _vecCount.add(Integer.valueOf(nCount));
      }
      strValue = _stringFormat.format(_vecCount, context);
    } else if(_level == L_MULTIPLE) {
      // Borrowed from the node-vector cache and returned in the finally block, even when a pattern
      // fails.
      ArrayList<Node> pvecAncestor = context.getNodeVectorCache().getNodeVector();
      pvecAncestor.clear();
      try{
        NodeImpl node = nodeSrc;
        while(node != null){
          try{
            if(isMatch(_patternCount, node, context) == true)
              pvecAncestor.add(node);
          } catch (XPathException e) {
            throw new XSLTException((short) 87, getElement(), getElement().getAttribute("count"), e);
          }
          try{
            // The from-matching node was already tested against the count pattern above, so it can
            // be the outermost level.
            if(_patternFrom != null && isMatch(_patternFrom, node, context) == true)
              break;
          } catch (XPathException e) {
            throw new XSLTException((short) 88, getElement(), getElement().getAttribute("from"), e);
          }
          node = (NodeImpl) node.getXPathParentNode();
        }
        // Ancestors were collected innermost first. Reversing the list puts the outermost first,
        // so a node in the third section of the second chapter yields [2, 3].
        Collections.reverse(pvecAncestor);

        _vecCount.clear();
        _vecCount.ensureCapacity(pvecAncestor.size());
        try{
          int it = 0;
          while(it < pvecAncestor.size()){
            int nCount = 1;
            Node sibling = pvecAncestor.get(it).getPreviousSibling();
            while(sibling != null){
              if(isMatch(_patternCount, sibling, context) == true)
                ++ nCount;
              sibling = sibling.getPreviousSibling();
            }
            _vecCount.add(Integer.valueOf(nCount));
            ++ it;
          }
        } catch (XPathException e) {
          throw new XSLTException((short) 87, getElement(), getElement().getAttribute("count"), e);
        }
        strValue = _stringFormat.format(_vecCount, context);
      }finally{
        context.getNodeVectorCache().releaseNodeVector(pvecAncestor);
      }
    } else if(_level == L_ANY) {
      int nCount = 0;
      try{
        NodeReverseIterator it = new NodeReverseIterator(nodeSrc);
        // Stops at the first node that matches the from pattern, and that node is not counted.
        // With no from pattern, the walk runs until the iterator returns null.
        while(it.currentNode() != null && (_patternFrom == null || isMatch(_patternFrom, it.currentNode(), context) == false)){
          if(isMatch(_patternCount, it.currentNode(), context) == true)
            ++ nCount;
          it.nextNode();
        }
      } catch (XPathException e) {
        throw new XSLTException((short) 87, getElement(), getElement().getAttribute("count"), e);
      }
      _vecCount.clear();
      _vecCount.add(Integer.valueOf(nCount));
      strValue = _stringFormat.format(_vecCount, context);
    }

    // An empty result writes no text node. This includes the case where the level is none of the
    // three constants and no select expression is set.
    if(strValue.length() != 0)
      resultHandler.text(strValue, false);
    return;
  }

  /**
   * Builds a fresh XPath context of size 1 at position 0, with variable, function and key
   * providers, and releases it after matching even if the match throws.
   */
  private boolean isMatch(Pattern pattern, Node node, ProcessContext context) throws XPathException {
    NodeImpl nodeSrc = (NodeImpl) context.getNode();

    boolean bMatch = false;
    if(pattern != null){
      ProcessVariableBindingProvider vbp = new ProcessVariableBindingProvider(context);
      XSLTFunctionProvider fp = new XSLTFunctionProvider(context, context.getProcessor().getFunctionProvider());
      ProcessKeyProvider kp = new ProcessKeyProvider(context);
      Context c = new Context(node, 1, 0, null, getElement(), vbp, fp, kp, getElement(), context.getContextCache());
      try{
        bMatch = pattern.match(c);
      }finally{
        c.release();
      }
    }else{
      // Default count pattern: when the current node is not an element, attribute or processing
      // instruction, nodes match by node type alone, so a text node counts text nodes.
      int nodenode = Node.ELEMENT_NODE;
      if(nodeSrc.getNodeType() != nodenode && nodeSrc.getNodeType() != Node.ATTRIBUTE_NODE && nodeSrc.getNodeType() != Node.PROCESSING_INSTRUCTION_NODE){
        bMatch = node.getNodeType() == nodeSrc.getNodeType();
      }else{
        // A namespace node as the current node matches nothing. Elements, other attributes and
        // processing instructions match when the namespace URI and the local name are both equal.
        if(nodeSrc.getNodeType() == Node.ATTRIBUTE_NODE && ((AttrImpl)nodeSrc).isNamespace() == true){
          bMatch = false;
        }else{
          bMatch = nodeSrc.isNamespaceURI(node.getNamespaceURI()) == true && nodeSrc.isLocalName(node.getLocalName()) == true;
        }
      }
    }
    return bMatch;
  }

  /**
   * Child-collecting methods forward to the default holder created in the constructor.
   */
  public void addInstruction(Instruction instruction) throws XSLTException {
    _defaultInstructionHolder.addInstruction(instruction);
  }

  public void addFallback(InstructionFallback fallback) throws XSLTException {
    _defaultInstructionHolder.addFallback(fallback);
  }

  public void addSort(InstructionSort sort) throws XSLTException {
    _defaultInstructionHolder.addSort(sort);
  }

  public void addWhen(InstructionWhen when) throws XSLTException {
    _defaultInstructionHolder.addWhen(when);
  }

  public void addOtherwise(InstructionOtherwise otherwise) throws XSLTException {
    _defaultInstructionHolder.addOtherwise(otherwise);
  }

  public void addParam(InstructionParam param) throws XSLTException {
    _defaultInstructionHolder.addParam(param);
  }

  public void addWithParam(InstructionWithParam withParam) throws XSLTException {
    _defaultInstructionHolder.addWithParam(withParam);
  }

  public void addLiteralText(InstructionLiteralText literalText) throws XSLTException {
    _defaultInstructionHolder.addLiteralText(literalText);
  }

  public int getInstructionCount() {
    return _defaultInstructionHolder.getInstructionCount();
  }

  public Instruction getInstruction(int nIndex) {
    return _defaultInstructionHolder.getInstruction(nIndex);
  }
}
