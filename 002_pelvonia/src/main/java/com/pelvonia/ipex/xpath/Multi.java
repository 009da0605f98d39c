/*
 * Base expression with defaults that subclasses can override: selectNode gives no node (null) and
 * isOrdered reports false.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;

abstract class Multi extends Expr
{
    public NodeImpl selectNode(Context c, HintHolder ppHint)
    {
        return null;
    }
    
    public boolean isOrdered(Context c)
    {
        return false;
    }
}
