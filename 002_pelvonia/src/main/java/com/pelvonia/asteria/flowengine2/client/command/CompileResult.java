package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML형태의 컴파일 결과를 편리하게 처리 하기 위한 메소드를 제공한다.
 */
class CompileResult {
    
    /**
     * 컴파일 결과에서 Fatal에 해당하는 메시지를 반환 한다.
     * @param doc 컴파일 결과가 담긴 XML 객체
     * @return 컴파일 결과의 Fatal메시지. Fatal 요소가 없으면 null
     */
    public static String getFatalMessage( Document doc ){
        // Only a Fatal element directly under the root element is checked.
        Element root = doc.getDocumentElement();
        Element fatal = DOMUtil.getChild(root, "Fatal");
        if( fatal == null ){
            return null;
        }
        
        return DOMUtil.getChildText(fatal);
    }
}
