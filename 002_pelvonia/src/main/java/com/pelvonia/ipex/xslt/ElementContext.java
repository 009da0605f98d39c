/*
 * Extends the process context of an element with the list of "ns" prefixes already used for
 * attributes, so new prefixes can be generated without clashes. The list is borrowed lazily from
 * the string vector cache in addAttrPrefix and handed back in release.
 */
package com.pelvonia.ipex.xslt;

import java.util.ArrayList;

/**
 * Process context of an element; tracks the generated attribute prefixes ("ns0", "ns1", ...).
 **/
  class ElementContext extends ProcessContext
  {
  	
    /**
     * @param parentContext
     */
    public ElementContext(ProcessContext parentContext)
    {
      super(parentContext);
    }

    public void release()
    {
      if(_pvecAttrPrefix!=null)
      	getStringVectorCache().releaseStringVector(_pvecAttrPrefix);
      super.release();
    }

    /**
	   * @see com.pelvonia.ipex.xslt.ProcessContext#getNextAttrPrefix()
	   */
    public String getNextAttrPrefix()
    {
      int n = 0;
      while(true)
      {
      	String strPrefix = "ns" + Integer.toString(n);
        // Returns the lowest free "nsN" but does not reserve it; the caller must pass it to
        // addAttrPrefix. Example: with "ns0" and "ns2" recorded it returns "ns1".
        if(_pvecAttrPrefix == null || _pvecAttrPrefix.indexOf(strPrefix)==-1)
          return strPrefix;
        n++;
      }
    }
    /**
	   * @see com.pelvonia.ipex.xslt.ProcessContext#addAttrPrefix(java.lang.String)
	   */
    public void addAttrPrefix(String strPrefix)
    {
      // Only prefixes starting with "ns" are recorded, since only they can clash with generated
      // names.
      if(strPrefix==null || strPrefix.length()<2 || strPrefix.substring(0,2).compareTo("ns")!=0)
        return;
      if(_pvecAttrPrefix == null)
      {
    		_pvecAttrPrefix = getStringVectorCache().getStringVector();
      	// Cleared so that the list starts empty whatever the cache hands out.
      	_pvecAttrPrefix.clear();
      }
      _pvecAttrPrefix.add(strPrefix);
    }

    private ArrayList<String> _pvecAttrPrefix = null;
  }
