/*
 * Base for unary expressions: selectNode gives no single node (null), and isOrdered reports
 * results as unordered.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;

//
// class Unary
//

abstract class Unary extends Expr
{
    public NodeImpl selectNode(Context cTxt, HintHolder pHint)
    {
        return null;
    }

    public boolean isOrdered(Context cTxt)
    {
        return false;
    }
}
