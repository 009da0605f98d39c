package com.pelvonia.asteria.util.xml;

import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.NamespaceProvider;

/**
 * DOM XPath 조건을 위해 SAX로 XML 파싱 시 NamespaceProvider 를
 * 까다롭게 NamespaceProvider에 이관해ㄱ야하므로 간단하게 대신 사용하기 위한 더미 객체
 * <p>
 * asteria:vdelete(/AIL/func/logic[@logic-code="C861000"]/context/node-fragment)
 * 라는 조건문 확인 중 asteria:vdelete 처럼 prefix의 namespace는 무시하고
 * 로컬 이름만 추출해서 prefix가 있는 이름은 urn:dummy 네임스테이스로 매핑된다.
 */
public class NamespaceProviderDummy implements NamespaceProvider
{

    /**
     * Always succeeds. Any prefix maps to "urn:dummy" and its real namespace is discarded, e.g.
     * "asteria:vdelete" gives ("urn:dummy", "vdelete") and "x" gives (null, "x").
     * bUseDefaultNamespace is ignored.
     */
    public boolean expandQName(String strQName, Name name, boolean bUseDefaultNamespace)
    {
        name.first = null;

        int nIndex = strQName.indexOf(':');
        if ( nIndex == -1 )
            name.second = strQName;
        else {
            name.first = "urn:dummy";
            name.second = strQName.substring(nIndex + 1);
        }

        return true;
    }

}
