/*
 * Decides, for an XML element walker, which elements and attributes of a function library
 * definition are searched, using the function, description and target-type settings of a
 * SearchOptionEx. isTargetElement returns 1 for a target, 3 to exclude an element and 2 otherwise.
 * It records each mapper Function's type on its ElementInfo, where Property and AdditionalProp
 * children and the attribute check read it back, so an element must be passed in before its
 * children and attributes. An accepted AdditionalProp is remembered in _additionalProp, which
 * makes its whole subtree a target until the walk leaves it.
 */
package com.pelvonia.asteria.flowengine2.search;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.xgrep.ElementInfo;
import com.pelvonia.xgrep.PathInfo;
import com.pelvonia.xgrep.TargetHandler;

import org.xml.sax.Attributes;

public class FunctionLibPropertySearchHandler implements TargetHandler
{
    private SearchOptionEx _option;

    public FunctionLibPropertySearchHandler(SearchOptionEx option)
    {
        _option = option;
    }
    
    private PathInfo _additionalProp = null;  // 검색되는 additionalProp path
    
    public int isTargetElement(PathInfo path, Attributes atts)
    {
        // Every element below the remembered AdditionalProp is a target; the first path outside it
        // clears the field so the rules below apply again.
        if (_additionalProp != null) {
            if (path.startsWith(_additionalProp, true)) return 1;
            else _additionalProp = null;
        }
        
        int ret = 2;
        ElementInfo el = path.getLastElement();
        String nsuri = el.getNamespaceURI();
        String elname = el.getLocalName();
        if (elname.equals("Function") && "http://www.pelvonia.com/asteria/mapper".equals(nsuri)) {
            String type = atts.getValue("type");
            el.setParam(type);
            boolean bTarget = _option.isSearchFunction() && _option.isTargetType(type);
            if (bTarget == false) {
                ret = 3;
            }
        } else if (elname.equals("Description")) {
            // With description search on, only a Description in the mapper namespace becomes a
            // target; one in another namespace stays at 2.
            if (_option.isSearchDescription() == false) ret = 3;
            else if ("http://www.pelvonia.com/asteria/mapper".equals(nsuri)) ret = 1;
        } else if (elname.equals("Link")) {
            ret = 3;
        } else if (elname.equals("Property")) {
            // The element just above the Property in the path is its owner, whose recorded param
            // holds the function type.
            ElementInfo parent = path.getElement(path.getElementCount()-2);
            String pname = parent.getLocalName();
            String prop = atts.getValue("name");
            boolean bTarget = true;
            
            if (pname.equals("Function")) {
                if (_option.isSearchFunction() == false) {
                    bTarget = false; 
                } else {
                    String fname = (String) parent.getParam();
                    prop = FlowEngine.getFunctionManager().getPropertyDisplayName(fname, prop);
                    if (_option.isTargetType((String) parent.getParam()) == false) {
                        bTarget = false;
                    }
                }
            } else if (pname.equals("Description")
                    && (_option.isSearchDescription() == false || "Text".equals(atts.getValue("name")) == false)) {
                // Reached when description search is off or the Property's name attribute is not
                // Text.
                bTarget = false;
            } else {
                bTarget = !_option.hasTargetType();  // 특정 component/function 이 지정된 경우 아닌 프로퍼티 무시
            }
            
            if (bTarget) ret = 1;
        } else if (elname.equals("AdditionalProp")) {
            ElementInfo parent = path.getElement(path.getElementCount()-2);
            String pname = parent.getLocalName();
            String prop = atts.getValue("name");
            boolean bTarget = true;
            
            if (pname.equals("Function")) {
                if (_option.isSearchFunction() == false) {
                    bTarget = false; 
                } else {
                    String fname = (String) parent.getParam();
                    prop = FlowEngine.getFunctionManager().getPropertyDisplayName(fname, prop);
                    if (_option.isTargetType((String) parent.getParam()) == false) {
                        bTarget = false;
                    }
                }
            } else {
                bTarget = !_option.hasTargetType();  // 특정 component/function 이 지정된 경우 아닌 프로퍼티 무시
            }
            
            if (bTarget) {
                _additionalProp = new PathInfo(path);
                ret = 1;
            }
        }
        
        return ret;
    }

    /**
     * Namespaced attributes are rejected first. Inside a remembered AdditionalProp subtree, every
     * attribute is a target except those on the AdditionalProp element itself. Elsewhere, name
     * attributes of flowengine FunctionLib and Function elements count only when no target type is
     * set. Field allows name, default and description (the last only with description search on),
     * and every mapper Layer attribute counts.
     */
    public boolean isTargetAttribute(PathInfo path, String attrUri, String attrName)
    {
        // FIXME 속성이름에 namespace 지원 안하고 있음
        if (attrUri != null && attrUri.length() > 0) return false;

        if (_additionalProp != null) {
            return !path.equals(_additionalProp, true);
        }
        
        ElementInfo el = path.getLastElement();
        String nsuri = el.getNamespaceURI();
        String elname = el.getLocalName();
        
        if (_option.hasTargetType() == false && elname.equals("FunctionLib") && "http://www.pelvonia.com/asteria/flowengine".equals(nsuri)) {
            if ("name".equals(attrName)) return true;
        }
        if (_option.hasTargetType() == false && elname.equals("Function") && "http://www.pelvonia.com/asteria/flowengine".equals(nsuri)) {
            if ("name".equals(attrName)) return true;
        }
        if (_option.isSearchFunction() && elname.equals("Function") && "http://www.pelvonia.com/asteria/mapper".equals(nsuri)) {
            return isTargetAttribute(el, attrName);
        }
        
        if (elname.equals("Field") && "http://www.pelvonia.com/asteria/flowengine".equals(nsuri)) {
            if (attrName.equals("name") || attrName.equals("default")) return true;
            if (attrName.equals("description") && _option.isSearchDescription()) return true;
        } else if (elname.equals("Layer") && "http://www.pelvonia.com/asteria/mapper".equals(nsuri)) {
            return true;  // allow all
        }
        return false;
    }
    
    /**
     * With target types set, the function type recorded by isTargetElement must be one of them;
     * after that only name and type count.
     */
    private boolean isTargetAttribute(ElementInfo el, String attrName)
    {
        if (_option.hasTargetType()) {
            String type = (String) el.getParam();
            if (_option.isTargetType(type) == false) return false;
        }
        
        return "name".equals(attrName) || "type".equals(attrName);
    }
}
