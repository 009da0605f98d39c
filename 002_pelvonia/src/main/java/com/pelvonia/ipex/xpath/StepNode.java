/*
 * A node test step whose match accepts every context node, of any type, as a node-set.
 */
package com.pelvonia.ipex.xpath;

//
// class StepNode
//

class StepNode extends Step
{
    public StepNode() {
    }

    public boolean match(Context cTxt) throws XPathException
    {
        return true;
    }

    public short getResultType(Context cTxt) { return Value.NODESET; }
}
