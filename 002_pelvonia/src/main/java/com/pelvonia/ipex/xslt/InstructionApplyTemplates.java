/*
 * Runs an apply-templates instruction. It gathers the nodes to process, either by evaluating the
 * select expression in a fresh XPath context or by taking the children of the current node. It can
 * reorder them with the collected sort keys, then finds the matching template for each node in the
 * chosen mode. Each match is processed in a new TemplateContext that carries any with-param
 * values. Sort and with-param children are collected while building, and other child instructions
 * go to a default holder. Values, node vectors and contexts from caches are released in finally
 * blocks on every exit.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.dom.NodeWithChild;
import com.pelvonia.ipex.xpath.Context;
import com.pelvonia.ipex.xpath.Expr;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.ValueNodeSet;
import com.pelvonia.ipex.xpath.XPathException;

import java.util.ArrayList;

import org.w3c.dom.Node;

class InstructionApplyTemplates extends Instruction implements InstructionHolder {
    /**
     * bDefault makes processing use the context's current mode instead of the given one. bError
     * marks an instruction that must fail as soon as it runs, reporting its select attribute.
     */
    public InstructionApplyTemplates( ElementImpl elemApplyTemplates, Expr expr, Name mode, boolean bDefault, boolean bError) {
        super( elemApplyTemplates);
        _expr = expr;
        _mode = mode;
        _sorter = null;
        _withParam = null;
        _bDefault = bDefault;
        _bError = bError;
        _defaultInstructionHolder = new DefaultInstructionHolder();
    }

    /**
     * The sorter is created with the first sort key, so a null sorter keeps the order from select
     * or from the children.
     */
    public void addSort( InstructionSort sort) throws XSLTException {
        if( _sorter == null) {
            _sorter = new Sorter();
        }
        _sorter.addSort( sort);
    }
    
    /**
     * Also created on first use. When it stays null, templates receive no passed parameters.
     */
    public void addWithParam( InstructionWithParam withParam) throws XSLTException {
        if( _withParam == null) {
            _withParam = new WithParam();
        }
        _withParam.addWithParam( withParam);
    }
    
    public void doProcess( ProcessContext context, ResultHandler resultHandler) throws XSLTException {
        if( _bError) {
            throw new XSLTException( (short) 29, getElement(), getElement().getAttribute( "select"));
        }
        ArrayList<Node> pv = null;
        Value value = null;
        try {
            if( _expr != null) {
                try {
                    ProcessVariableBindingProvider vbp = new ProcessVariableBindingProvider( context);
                    XSLTFunctionProvider fp = new XSLTFunctionProvider( context,context.getProcessor().getFunctionProvider());
                    // The XPath context is built from the current node, size and position, with
                    // variable and function providers backed by the processing context.
                    Context c = new Context(context.getNode(), context.getSize(), context.getPosition(),context.getNode(),getElement(), vbp, fp, null, getElement(), context.getContextCache());
                    value = _expr.value( c, (short) 2);
                    try {
                        // A result that is not a node-set is an error. The node-set is put through
                        // its own sort() before its list is taken.
                        if( value.type() != 1) {
                            throw new XSLTException( (short) 29, getElement(), getElement().getAttribute( "select"));
                        }
                        ValueNodeSet vns = (ValueNodeSet) value;
                        vns.sort();
                        pv = vns.nodeset();
                    }
                    finally {
                        // The XPath context is released once the list is taken. The value stays
                        // alive until the outer finally because pv is the list it returned.
                        c.release();
                    }
                }
                catch( XPathException ex) {
                    // XPath errors are wrapped with the select text, and the original exception is
                    // kept as the cause.
                    throw new XSLTException( (short) 29, getElement(), getElement().getAttribute( "select"), ex);
                }
            }
            else {
                // Without select, the children of the current node are used. A node with no
                // children ends the instruction early, before any event is fired.
                if( !context.getNode().hasChildNodes()) {
                    return;
                }
                pv = ((NodeWithChild)context.getNode()).getChild();
            }
            ArrayList<Node> pvSorted = null;
            try {
                if( _sorter != null) {
                    // A cached vector receives the sorted order, and pv switches to it. The
                    // finally block returns the vector to the cache.
                    pvSorted = context.getNodeVectorCache().getNodeVector();
                    pvSorted.clear();
                    _sorter.sort( pv, pvSorted, context);
                    pv = pvSorted;
                }
                Name mode = _mode;
                if( _bDefault) {
                    mode = context.getMode();
                }
                if( getEventConnector() != null) {
                    // Listeners see the final, sorted node list before any template runs.
                    getEventConnector().fireEvent( new InstructionEventApplyTemplates( this, context, pv));
                }
                for( int n=0; n<pv.size(); n++) {
                    Node node = pv.get( n);
                    // Nodes without a matching template are skipped. Each match runs with the list
                    // size and the node's zero-based index n as its size and position.
                    Template template = context.getMatchedTemplate( node, mode, false);
                    if( template != null) {
                        TemplateContext c = new TemplateContext(template,context,node,pv.size(),n,mode);
                        try {
                            if( _withParam != null) {
                                // Parameters are evaluated in the caller's context and bound into
                                // the new template context before the template runs.
                                _withParam.addParam( context, c);
                            }
                            template.process( c, resultHandler);
                        }
                        finally {
                            c.release();
                        }
                    }
                }
            }
            finally {
                if( pvSorted != null) {
                    context.getNodeVectorCache().releaseNodeVector( pvSorted);
                }
            }
        }
        finally {
            if( value != null) {
                value.release();
            }
        }
    }

  /**
   * These instruction-holder methods only forward to the default holder.
   */
  public void addInstruction( Instruction instruction) throws XSLTException {
        _defaultInstructionHolder.addInstruction( instruction);
    }

    public void addFallback( InstructionFallback fallback) throws XSLTException {
        _defaultInstructionHolder.addFallback( fallback);
    }

    public void addWhen( InstructionWhen when) throws XSLTException {
        _defaultInstructionHolder.addWhen( when);
    }

    public void addOtherwise( InstructionOtherwise otherwise) throws XSLTException {
        _defaultInstructionHolder.addOtherwise( otherwise);
    }

    public void addParam( InstructionParam param) throws XSLTException {
        _defaultInstructionHolder.addParam( param);
    }

    public void addLiteralText( InstructionLiteralText literalText) throws XSLTException {
        _defaultInstructionHolder.addLiteralText( literalText);
    }

   public int getInstructionCount() {
        return _defaultInstructionHolder.getInstructionCount();
    }

  public Instruction getInstruction( int n) {
        return _defaultInstructionHolder.getInstruction( n);
    }

    private InstructionHolder _defaultInstructionHolder;
    private Expr _expr;
    private Name _mode;
    private Sorter _sorter;
    private WithParam _withParam;
    private boolean _bDefault; 
    private boolean _bError; 
}
