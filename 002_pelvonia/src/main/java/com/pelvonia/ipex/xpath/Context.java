/*
 * Holds the per-step state of an XPath evaluation (context node, size and position) and forwards
 * all other lookups to a GlobalContext that several Context objects can share. The provider
 * constructors take a GlobalContext from a cache and initialise it. The copy constructor shares
 * the parent's GlobalContext and adds a reference to it, and release drops that reference.
 * Provider setters therefore affect every Context that shares the same GlobalContext.
 */
package com.pelvonia.ipex.xpath;

import org.w3c.dom.Node;

public class Context
{
    private Node                    _node;
    private int                     _nSize;
    private int                     _nPosition;
    private GlobalContext           _pGlobalContext;

    public Context( Node node, int nSize, int nPosition, Node nodeCurrent,
                    NamespaceProvider namespaceProvider, VariableBindingProvider variableBindingProvider,
                    FunctionProvider functionProvider, KeyProvider keyProvider, BaseURIProvider baseURIProvider )
    {
        this( node, nSize, nPosition, nodeCurrent, namespaceProvider, variableBindingProvider,
                functionProvider, keyProvider, baseURIProvider, null );
    }

    public Context( Node node, int nSize, int nPosition, Node nodeCurrent,
                    NamespaceProvider namespaceProvider, VariableBindingProvider variableBindingProvider,
                    FunctionProvider functionProvider, KeyProvider keyProvider, BaseURIProvider baseURIProvider,
                    GlobalContextCache cache )
    {
        _node = node;
        _nSize = nSize;
        _nPosition = nPosition;
        _pGlobalContext = null;

        // A null cache falls back to the one returned by GlobalContextCache.getGlobalContextCache,
        // so the shorter constructor always uses that default.
        if (cache == null)
        {
            cache = GlobalContextCache.getGlobalContextCache();
        }
        _pGlobalContext = cache.getGlobalContextWithCache();

        // After init, getCurrent and the provider getters return exactly these arguments.
        _pGlobalContext.init(nodeCurrent, namespaceProvider, variableBindingProvider,
                             functionProvider, keyProvider, baseURIProvider);
    }

    public Context( Node node, int nSize, int nPosition, Context context )
    {
        _node = node;
        _nSize = nSize;
        _nPosition = nPosition;
        // The child keeps its own node, size and position but points at the parent's
        // GlobalContext, so both see the same current node and providers.
        _pGlobalContext = context._pGlobalContext;
        // addRef balances the release this child Context is expected to call once.
        _pGlobalContext.addRef();
    }

    public void release()
    {
        // Drops this Context's hold on the shared GlobalContext; the copy constructor took that
        // hold through addRef.
        _pGlobalContext.release();
    }

    public Node getNode()
    {
        return _node;
    }

    public int getSize()
    {
        return _nSize;
    }

    public int getPosition()
    {
        return _nPosition;
    }

    public Node getCurrent()
    {
        return _pGlobalContext.getCurrent();
    }

    public NamespaceProvider getNamespaceProvider()
    {
        return _pGlobalContext.getNamespaceProvider();
    }

    public VariableBindingProvider getVariableBindingProvider()
    {
        return _pGlobalContext.getVariableBindingProvider();
    }

    public FunctionProvider getFunctionProvider()
    {
        return _pGlobalContext.getFunctionProvider();
    }

    public KeyProvider getKeyProvider()
    {
        return _pGlobalContext.getKeyProvider();
    }

    public BaseURIProvider getBaseURIProvider()
    {
        return _pGlobalContext.getBaseURIProvider();
    }

    /**
     * Changes only the per-step fields, so one Context can be reused while iterating, for example
     * set(n, 3, 1) to set(n, 3, 3) over three nodes.
     */
    public void set( Node node, int nSize, int nPosition )
    {
        _node = node;
        _nSize = nSize;
        _nPosition = nPosition;
    }

    /**
     * The new provider is stored in the shared GlobalContext, so every Context sharing it sees the
     * change.
     */
    public void setNamespaceProvider( NamespaceProvider namespaceProvider )
    {
        _pGlobalContext.setNamespaceProvider( namespaceProvider );
    }

    public void setBaseURIProvider( BaseURIProvider baseURIProvider )
    {
        _pGlobalContext.setBaseURIProvider( baseURIProvider );
    }
}
