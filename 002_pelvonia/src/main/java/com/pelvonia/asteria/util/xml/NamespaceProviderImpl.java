/*
 * Resolves qualified names against a prefix-to-URI map filled by addNamespace and an optional
 * default namespace from setDefaultNamespace, writing the URI and local part into the caller's
 * Name.
 */
package com.pelvonia.asteria.util.xml;

import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.NamespaceProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * NamespaceProvider 구현
 *
 */
public class NamespaceProviderImpl implements NamespaceProvider
{
    private Map<String, String> _map = new HashMap();
    private String _defaultNamespace = null;

    public boolean expandQName(String strQName, Name name, boolean bUseDefaultNamespace)
    {
        name.first = null;

        int nIndex = strQName.indexOf(':');
        if ( nIndex == -1 ) {
            // An unprefixed name always succeeds; its URI stays null when the flag is off or no
            // default was set.
            name.first = bUseDefaultNamespace ? _defaultNamespace : null;
            name.second = strQName;
            return true;
        }
        name.first = _map.get(strQName.substring(0, nIndex));
        name.second = strQName.substring(nIndex + 1);
        // For "x:y" with no "x" mapping this returns false, though name.second is still set to
        // "y".
        return name.first != null;
    }

    /**
     * prefix에 대한 namespace 추가
     * @param prefix
     * @param nsuri
     */
    public void addNamespace(String prefix, String nsuri)
    {
        _map.put(prefix, nsuri);
    }

    /**
     * default namesapce 설정
     * @param nsuri 
     */
    public void setDefaultNamespace(String nsuri)
    {
        _defaultNamespace = nsuri;
    }
    
}
