/*
 * Marks the FilePath and FunctionName properties of mapper-namespace Function elements of type
 * SubFunction as search targets, so a library file and function name can be found where they are
 * called.
 */
package com.pelvonia.asteria.flowengine2.search;

import com.pelvonia.xgrep.ElementInfo;
import com.pelvonia.xgrep.PathInfo;
import com.pelvonia.xgrep.TargetHandler;

import org.xml.sax.Attributes;

/**
 *
 * <p>Title: SubFunctionSearchHandler</p>
 *
 */
public class SubFunctionSearchHandler implements TargetHandler {

    /** ターゲットか */
    private boolean _bTarget=false;

    /* (非 Javadoc)
     * @see com.pelvonia.xgrep.TargetHandler#isTargetElement(com.pelvonia.xgrep.PathInfo, org.xml.sax.Attributes)
     */
    @Override
    public int isTargetElement(PathInfo path, Attributes atts) {
        ElementInfo el=path.getLastElement();
        String nsuri=el.getNamespaceURI();
        String localName=el.getLocalName();
        // A mapper Function element sets the flag from its type. The flag then holds for the
        // Property elements that follow, until the next mapper Function element sets it again.
        if(SearchEngine.E_FUNCTION.equals(localName) && "http://www.pelvonia.com/asteria/mapper".equals(nsuri)){
            String type=atts.getValue(SearchEngine.A_TYPE);
            el.setParam(type);
            _bTarget="SubFunction".equals(type);
        }
        else if(SearchEngine.E_PROPERTY.equals(localName) && _bTarget){
            String name=atts.getValue(SearchEngine.A_NAME);
            if("FilePath".equals(name) || "FunctionName".equals(name)){
                return 1; //要素検索
            }
        }
        return 2; //下位検索
    }

    /* (非 Javadoc)
     * @see com.pelvonia.xgrep.TargetHandler#isTargetAttribute(com.pelvonia.xgrep.PathInfo, java.lang.String, java.lang.String)
     */
    @Override
    public boolean isTargetAttribute(PathInfo path, String nsuri, String localname) {
        // Attributes are never searched.
        return false;
    }

}
