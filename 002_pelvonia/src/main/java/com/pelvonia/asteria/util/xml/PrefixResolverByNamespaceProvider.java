package com.pelvonia.asteria.util.xml;

import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.NamespaceProvider;

import org.w3c.dom.Node;

/**
 * NamespaceProvider에 지정된 prefix 정보로 namespace를 확인하는 PrefixResolver 구현
 */
public class PrefixResolverByNamespaceProvider extends PrefixResolverImpl
{
    private NamespaceProvider _np = null;
    /**
     * Reused by every lookup, so one instance must not serve several threads at once.
     */
    private Name _namePair  = new Name();

    /**
     * 생성자
     * @param np
     */
    public PrefixResolverByNamespaceProvider(NamespaceProvider np)
    {
        _np = np;
    }

    /**
     * NamespaceProvider 에서 namespace 찾아서 반환. 없으면 부모 수행
     */
    public String getNamespaceForPrefix(String prefix, Node namespaceContext)
    {
        // The provider only expands qualified names, so a placeholder local part "x" is appended
        // and then discarded.
        String qname = prefix + ":x";
        if ( _np.expandQName(qname, _namePair, false) )
            return (String)_namePair.first;
        else
            return super.getNamespaceForPrefix(prefix, namespaceContext);
    }

}
