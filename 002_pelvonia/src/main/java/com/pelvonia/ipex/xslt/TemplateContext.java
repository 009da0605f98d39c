/*
 * Holds the state of one template invocation: the template being run, the mode it was entered in
 * and the parameters passed to it, on top of what ProcessContext keeps. Parameters are stored with
 * setParam before the body runs and read back with getParam. release hands the parameter list back
 * to the thread's VariableMapCache and releases each value. Variable lookups try the inherited
 * local variable map first and fall back to the processor.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.util.Pair;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.Value;

import java.util.ArrayList;
import java.util.TreeMap;

import org.w3c.dom.Node;

class TemplateContext extends ProcessContext {
    /**
     * Stays null until the first setParam, so a call without parameters never takes a list from
     * the cache.
     */
    private ArrayList<Pair> _pmapParam;    // ArrayList< Pair< Name, Pair< Value, Boolean > > >
    private Template _template;
    private Name _mode;
    
    public TemplateContext(Template template, ProcessContext parentContext, Node node, int nSize, int nPosition, Name mode) {
        super(parentContext, node, nSize, nPosition);
        _template = template;
        _mode = mode;
        _pmapParam = null;
    }

    public TemplateContext(Template template, ProcessContext parentContext) {
        super(parentContext);
        _template = template;
        _mode = parentContext.getMode();
        _pmapParam = null;
    }

    public void release() {
        if(_pmapParam != null) {
            // Each stored value is released before the list goes back to the cache; the list
            // itself is not emptied here, so whoever takes it next must clear it.
            for(int i = 0; i < _pmapParam.size(); i++) {
                ((Value)((Pair)_pmapParam.get(i).second).first).release();
            }
            getVariableMapCache().releaseVariableMap(_pmapParam);
        }
        super.release();
    }

    // false..the parameter is already set; the value is released
    public boolean setParam(Name name, Value value) {
        if(_pmapParam != null) {    //it is a parameter can not duplicately set.
            int nParam = 0;
            // Linear search by name; when nothing matches, the loop ends with nParam equal to the
            // size, which the check below reads as not found.
            for(; nParam != _pmapParam.size(); nParam++  ) {
                if(((Name)_pmapParam.get(nParam).first).equals(name)) {
                    break;
                }
            }
            if(nParam != _pmapParam.size()) {
                // On a duplicate the new value is released, not stored, so the first value given
                // for a name wins: setting x to 1 and then to 2 keeps 1, and the second call
                // returns false.
                value.release();
                return false;
            }
        } else {
            _pmapParam = getVariableMapCache().getVariableMap();
            // A recycled list may still hold entries from its previous owner, so it is cleared
            // before use.
            _pmapParam.clear();
        }

        _pmapParam.add(new Pair(name, new Pair(value, _objTrue)));
        return true;
    }

    public boolean isForwardCompatibleMode() {
        return _template.isForwardCompatibleMode();
    }

    public Template getMatchedTemplate(Node node, Name mode, boolean bImportedOnly) {
        // bImportedOnly decides whether the current template or null is handed to the processor's
        // lookup.
        return ((ProcessorImpl)getProcessor()).getMatchedTemplate(node, mode, bImportedOnly ? _template : null);
    }

    public Template getCurrentMatchedTemplate() {
        return _template;
    }

    public Template getNamedTemplate(Name name) {
        return ((ProcessorImpl)getProcessor()).getNamedTemplate(name);
    }

    public Name getMode() {
        return _mode;
    }

    public  Value getParam(Name name) {
        if(_pmapParam == null) {
            return null;
        }
        int nParam = 0;
        for(; nParam != _pmapParam.size(); nParam++  ) {
            if(((Name)_pmapParam.get(nParam).first).equals(name)) {
                break;
            }
        }
        return (nParam == _pmapParam.size()) ? null : (Value)((Pair)_pmapParam.get(nParam).second).first;
    }

    public Value getVariable(Name name) {
        ArrayList<Pair> pmapVariable = getVariableMap();
        if (pmapVariable != null) {
            int i = findVariable(name);
            // An index equal to the map size is treated as absent, so only a smaller index is a
            // local hit; a miss goes on to the processor's lookup.
            if (i != pmapVariable.size()) {
                return (Value)((Pair)pmapVariable.get(i).second).first;
            }
        }
        return ((ProcessorImpl)getProcessor()).getVariable(name, this);
    }

    public boolean isVariableAvailable(Name name) {
        return isVariableAvailable(name, true);
    }

    public boolean isVariableAvailable(Name name, boolean bLookupGlobal) {
        ArrayList<Pair> pmapVariable = getVariableMap();
        if (pmapVariable != null) {
            int i = findVariable(name);
            if (i != pmapVariable.size()) {
                return true;
            }
        }

        return bLookupGlobal ? ((ProcessorImpl)getProcessor()).isVariableAvailable(name) : false;
    }

    public void getVariables(TreeMap<Name, Value> mapVariable) {
        ArrayList<Pair> pmapVariable = getVariableMap();
        if (pmapVariable != null) {
            for (int i = 0; i != pmapVariable.size(); i++) {
                mapVariable.put((Name)pmapVariable.get(i).first, (Value)((Pair)pmapVariable.get(i).second).first);
            }
        }
        ((ProcessorImpl)getProcessor()).getVariables(mapVariable, this);
    }
}
