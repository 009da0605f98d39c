/*
 * Implements the current() function: with no arguments it returns a node-set holding the context's
 * current node, and it raises an XPath error when it is given arguments or when there is no
 * current node.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.xpath.Context;
import com.pelvonia.ipex.xpath.DefaultFunction;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.XPathException;

import java.util.ArrayList;

import org.w3c.dom.Node;

  /**
	 * The XSLT current() function.
	 */
	class FunctionCurrent extends DefaultFunction
	{
		public FunctionCurrent()
		{
		}
		
		/**
		 * Returns the current node as a node-set.
		 */
    public Value invoke(Context context, ArrayList<Value> vecArgs) throws XPathException 
    {
    	Node nodeCurrent = context.getCurrent();
      if (vecArgs.size() != 0) throw new XPathException((short) 5);
      if(nodeCurrent == null)
        throw new XPathException((short) 7);

      return getValueCache().getValueNodeSet(nodeCurrent);
    }
    
	  /**
	   * The result depends only on the current node, not on the context position.
	   */
	  public boolean isContextPositionRelated(){return false;}
    
		public void destroy()
		{
		}
	}
