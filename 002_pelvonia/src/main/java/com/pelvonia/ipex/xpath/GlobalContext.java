/*
 * Holds the settings one XPath evaluation shares: the current node, a function provider, and
 * optional namespace, variable-binding, key and base-URI providers. The owning cache constructs
 * it, init fills it and sets the reference count to 1, addRef adds holders, and each release drops
 * one. When the count reaches zero, the object hands itself back to that cache for reuse.
 * Namespace and base-URI providers can still be swapped after init without touching the other
 * settings.
 */
package com.pelvonia.ipex.xpath;

import org.w3c.dom.Node;

public class GlobalContext
{
    private GlobalContextCache _cache;
    private Node _nodeCurrent;
    private NamespaceProvider _namespaceProvider; // nullable
    private VariableBindingProvider _variableBindingProvider; // nullable
    private XPathFunctionProvider _functionProvider;
    private KeyProvider _keyProvider; //nullable
    private BaseURIProvider _baseURIProvider; //nullable
    private int _nRef;
    
    GlobalContext(GlobalContextCache pCache)
    {
        _cache = pCache;
        _nodeCurrent = null;
        _namespaceProvider = null;
        _variableBindingProvider = null;
        _functionProvider = null;
        _keyProvider = null;
        _baseURIProvider = null;
        _nRef = 0;
        
        // The wrapper is built once and kept across reuse, and init only swaps the external
        // provider inside it, so getFunctionProvider does not return null after construction.
        _functionProvider = new XPathFunctionProvider();
    }
    
    public void init(
                    Node c,
                    NamespaceProvider pNPrv,    
                    VariableBindingProvider pVPrv, 
                    FunctionProvider pFPrv, 
                    KeyProvider pKPrv,
                    BaseURIProvider pBPrv)
    {
        _nodeCurrent = c;
        _namespaceProvider = pNPrv;
        _variableBindingProvider = pVPrv;
        
        _functionProvider.setExternalFunctionProvider(pFPrv);
        _keyProvider = pKPrv;
        _baseURIProvider = pBPrv;
        
        // Resetting to 1 rather than incrementing means the caller of init owns the first
        // reference, whatever count was left from earlier use.
        _nRef = 1;
    }
    
    public void addRef()
    {
        ++_nRef;
    }
    
    public void release()
    {
        // Only the release that brings the count to exactly zero returns the object to the cache.
        if(--_nRef == 0)
        {
            _cache.releaseGlobalContext(this);
        }
    }
    
    public Node getCurrent()
    {
        return _nodeCurrent;
    }
    
    public NamespaceProvider getNamespaceProvider()
    {
        return _namespaceProvider;
    }
    
    public VariableBindingProvider getVariableBindingProvider()
    {
        return _variableBindingProvider;
    }
    
    public FunctionProvider getFunctionProvider()
    {
        return _functionProvider;
    }
    
    public KeyProvider getKeyProvider()
    {
        return _keyProvider;
    }
    
    public BaseURIProvider getBaseURIProvider()
    {
        return _baseURIProvider;
    }
    
    public void setNamespaceProvider(NamespaceProvider pNPrv)
    {
    	_namespaceProvider = pNPrv;
    }
    
    public void setBaseURIProvider(BaseURIProvider pBPrv)
    {
    	_baseURIProvider = pBPrv;
    }
}
