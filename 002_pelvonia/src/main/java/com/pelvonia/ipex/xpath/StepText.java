/*
 * Text test step that yields a node-set of text content.
 */
package com.pelvonia.ipex.xpath;

import org.w3c.dom.Node;

//
// class StepText
//

class StepText extends Step
{
    public StepText() {
    }

    public boolean match(Context cTxt) throws XPathException
    {
        // CDATA sections are treated as text, so both node types pass.
        return cTxt.getNode().getNodeType() == Node.TEXT_NODE || cTxt.getNode().getNodeType() == Node.CDATA_SECTION_NODE; 
    }

    public short getResultType(Context cTxt) { return Value.NODESET; }

    public short getMatchNodeType()
    {
        return Node.TEXT_NODE;
    }
}
