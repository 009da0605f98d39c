/*
 * Decides, for an XML element walker, which parts of a flow definition are searched: components,
 * mapper functions, descriptions, log settings and external variable references, according to a
 * SearchOptionEx. isTargetElement returns 1 for a target, 3 to exclude and 2 to look further down.
 * It stores each Component's and Function's type on its ElementInfo for later Property, Stream and
 * attribute checks, so elements must be passed in before their children and attributes. It also
 * collects External references into a map keyed by file path and tracks whether the walk is inside
 * an ExternalVariables component; callers read both through getExvarRef and
 * isInExternalVariablesComponent.
 */
package com.pelvonia.asteria.flowengine2.search;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.xgrep.ElementInfo;
import com.pelvonia.xgrep.PathInfo;
import com.pelvonia.xgrep.TargetHandler;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class PropertySearchHandlerV2 implements TargetHandler
{
    private SearchOptionEx _option;
    /**
     * Returns the third element of the path when it is a Component, and null otherwise, including
     * for paths shorter than three elements. Stream checks use it as the enclosing component.
     */
    private static ElementInfo getComponentElement(PathInfo path)
    {
        if (path.getElementCount() < 3) return null;
        ElementInfo ret = path.getElement(2);
        if (ret.getLocalName().equals("Component")) return ret;
        return null;
    }
    public PropertySearchHandlerV2(SearchOptionEx option)
    {
        _option = option;
    }
    
    private PathInfo _additionalProp = null;  // 검색되는 additionalProp path
    private Map<String, ExvarRef> _exvarMap = null;  // ExvarRef Map
    private boolean _inExvarComponent = false;  // ExternalVariables Component 안에 있는지 여부
    
    public int isTargetElement(PathInfo path, Attributes atts)
    {
        if (_additionalProp != null) {
            if (path.startsWith(_additionalProp, true)) return 1;
            else _additionalProp = null;
        }
        
        int ret = 2;
        ElementInfo el = path.getLastElement();
        String nsuri = el.getNamespaceURI();
        String elname = el.getLocalName();
        if (elname.equals("Component") && "http://www.pelvonia.com/asteria/flowengine".equals(nsuri)) {
            String type = atts.getValue("type");
            el.setParam(type);
            boolean bTarget = _option.isSearchComponent() && _option.isTargetType(type);
            if (bTarget == false) {
                if (type.equals("Mapper2")) {
                    ret = 2;  // 하위로 검색... Property만 hit
                } else {
                    ret = 3;
                }
            }
            
            // ExternalVariables Component 안에 있는지 여부 기록
            if (_exvarMap != null) {
                // The flag is only updated once an External element has created the map; until
                // then it stays false, and each later Component overwrites it with its own type
                // test.
                _inExvarComponent = type.equals("ExternalVariables");
            }
        } else if (elname.equals("Function") && "http://www.pelvonia.com/asteria/mapper".equals(nsuri)) {
            String type = atts.getValue("type");
            el.setParam(type);
            boolean bTarget = _option.isSearchFunction() && _option.isTargetType(type);
            if (bTarget == false) {
                ret = 3;
            }
        } else if (elname.equals("Description")) {
            // With description search on, only a mapper-namespace Description is itself a target;
            // others stay at 2.
            if (_option.isSearchDescription() == false) ret = 3;
            else if ("http://www.pelvonia.com/asteria/mapper".equals(nsuri)) ret = 1;
        } else if (elname.equals("Link")) {
            ret = 3;
        } else if (elname.equals("External")) {  // ExvarRef 처리
            // Each External becomes an ExvarRef stored on the element and in the map under its
            // filepath, and a later External with the same filepath replaces the earlier entry.
            // The element itself stays at 2.
            if (_option.isSearchVariables()) {
                String name = atts.getValue("name");
                String filepath = atts.getValue("filepath");
                ExvarRef ref = new ExvarRef(name, filepath);
                el.setParam(ref);
                if (_exvarMap == null) {
                    _exvarMap = new HashMap<String, ExvarRef>();
                }
                _exvarMap.put(filepath, ref);
            } else {
                ret = 3;
            }
        } else if (elname.equals("Variables")) {  // ExternalVariables Component 안에 Variables 요소
            // Variables elements are excluded when variable search is off; otherwise they stay at
            // 2.
            if (_option.isSearchVariables() == false) ret = 3;
        } else if (elname.equals("Property")) {
            ElementInfo parent = path.getElement(path.getElementCount()-2);
            String pname = parent.getLocalName();
            String prop = atts.getValue("name");
            boolean bTarget = true;
            
            // A Stream Property needs component search. With target types set, the enclosing
            // component's type must match, but the Property stays a target when no Component sits
            // at the third position.
            if (pname.equals("Stream")) {
                if (_option.isSearchComponent() == false) {
                    bTarget = false;
                } else if (_option.hasTargetType()) {
                    ElementInfo cl = getComponentElement(path);
                    if (cl != null) {
                        String cname = (String) cl.getParam();
                        if (_option.isTargetType(cname) == false) {
                            bTarget = false;
                        }
                    }
                }
            } else if (pname.equals("Component")) { 
                if (_option.isSearchComponent() == false) {
                    bTarget = false;
                } else {
                    String cname = (String) parent.getParam();
                    prop = FlowEngine.getComponentManager().getPropertyDisplayName(cname, prop);
                    // The display name is compared here, so a Mapper2 property shown as Mappings
                    // is never a target, even when Mapper2 is a target type.
                    if ("Mapper2".equals(cname) && "Mappings".equals(prop)) {
                        bTarget = false;
                    } else if (_option.isTargetType(cname) == false) {
                        bTarget = false;
                    }
                }
            } else if (pname.equals("Function")) {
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
            
            if (pname.equals("Component")) { 
                if (_option.isSearchComponent() == false) {
                    bTarget = false;
                } else {
                    String cname = (String) parent.getParam();
                    prop = FlowEngine.getComponentManager().getPropertyDisplayName(cname, prop);
                    if (_option.isTargetType(cname) == false) {
                        bTarget = false;
                    }
                }
            } else if (pname.equals("Function")) {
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
            
            // Remembering the path makes every descendant a target through the check at the top of
            // this method.
            if (bTarget) {
                _additionalProp = new PathInfo(path);
                ret = 1;
            }
        } else if (elname.equals("Log") && "http://www.pelvonia.com/asteria/flowengine".equals(nsuri)) {
            // A flowengine Log element follows component search: it is a target when that search
            // is on and excluded when it is off.
            if (_option.isSearchComponent()) {
                ret = 1;
            } else {
                ret = 3;
            }
        }
        
        return ret;
    }

    /**
     * Inside a remembered AdditionalProp subtree this answer comes before the namespace test, so
     * namespaced attributes there count too, while attributes of the AdditionalProp element itself
     * do not. Otherwise, Project and Flow names count only without target types. Component,
     * Function and Stream attributes go through the type-checking helper, and Layer attributes
     * count only with component search.
     */
    public boolean isTargetAttribute(PathInfo path, String attrUri, String attrName)
    {
        // NOTE 속성이름에 namespace 지원 안하고 있음
        if (_additionalProp != null) {
            return !path.equals(_additionalProp, true);
        }

        if (attrUri != null && attrUri.length() > 0) return false;
        
        ElementInfo el = path.getLastElement();
        String nsuri = el.getNamespaceURI();
        String elname = el.getLocalName();

        if (_option.hasTargetType() == false && elname.equals("Project") && "http://www.pelvonia.com/asteria/flowengine".equals(nsuri)) {
            if ("name".equals(attrName)) return true;
        }
        if (_option.hasTargetType() == false && elname.equals("Flow") && "http://www.pelvonia.com/asteria/flowengine".equals(nsuri)) {
            if ("name".equals(attrName)) return true;
        }
        if (_option.isSearchComponent() && elname.equals("Component") && "http://www.pelvonia.com/asteria/flowengine".equals(nsuri)) {
            return isTargetAttribute(el, attrName);
        }
        if (_option.isSearchFunction() && elname.equals("Function") && "http://www.pelvonia.com/asteria/mapper".equals(nsuri)) {
            return isTargetAttribute(el, attrName);
        }
        if (_option.isSearchComponent() && elname.equals("Stream") 
                && "http://www.pelvonia.com/asteria/flowengine".equals(nsuri)) {
            // A Stream has no type of its own, so the enclosing component decides; a null from
            // getComponentElement makes the helper return false.
            return isTargetAttribute(getComponentElement(path), attrName);
        }
        
        if (elname.equals("Field") && "http://www.pelvonia.com/asteria/flowengine".equals(nsuri)) {
            if (attrName.equals("name") || attrName.equals("default")) return true;
            if (attrName.equals("description") && _option.isSearchDescription()) return true;
        } else if (_option.isSearchComponent() && elname.equals("Layer") && "http://www.pelvonia.com/asteria/mapper".equals(nsuri)) {
            return true;  // allow all
        }

        return false;
    }
    
    /**
     * Rejects a missing element, then applies the target-type filter to the recorded type.
     * description follows the description setting, and name, type and format are accepted.
     */
    private boolean isTargetAttribute(ElementInfo el, String attrName)
    {
        if (el == null) return false;
        
        if (_option.hasTargetType()) {
            String type = (String) el.getParam();
            if (_option.isTargetType(type) == false) return false;
        }
        
        if ("description".equals(attrName)) return _option.isSearchDescription();
        return "name".equals(attrName) || "type".equals(attrName) || "format".equals(attrName);
    }
    
    public boolean isInExternalVariablesComponent() { return _inExvarComponent; }
    /**
     * Returns null when no External has been seen yet or none used this file path.
     */
    public ExvarRef getExvarRef(String filepath)
    {
        if (_exvarMap == null) return null;
        return _exvarMap.get(filepath);
    }
}
