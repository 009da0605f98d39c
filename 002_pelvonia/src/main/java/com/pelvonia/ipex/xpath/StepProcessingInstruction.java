/*
 * Processing-instruction test step: match accepts only processing-instruction nodes, and when a
 * target is set, only those whose node name equals it.
 */
package com.pelvonia.ipex.xpath;

import org.w3c.dom.Node;

class StepProcessingInstruction extends Step
{
    public StepProcessingInstruction()
    {
        // An empty target means that any target matches.
        _strTarget = "";
    }

    public StepProcessingInstruction(String strTarget)
    {
        _strTarget = strTarget;
    }

    public boolean match(Context context) throws XPathException
    {
        return context.getNode().getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
            && (_strTarget.length() == 0 || _strTarget.equals(context.getNode().getNodeName()));
    }

    public short getResultType(Context cTxt) { return Value.NODESET; }

    public double getPriority()
    {
        // A test with no target ranks at -0.5 and a named target at 0, so a named test outranks
        // the open one.
        return _strTarget.length() == 0 ? -0.5 : 0;
    }

    public short getMatchNodeType()
    {
        return Node.PROCESSING_INSTRUCTION_NODE;
    }

    private String _strTarget;
}
