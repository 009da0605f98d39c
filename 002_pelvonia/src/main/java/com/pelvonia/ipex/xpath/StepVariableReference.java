/*
 * Variable reference step. The constructor checks the name's syntax, expands it into _name through
 * the NamespaceProvider, and requires the given VariableBindingProvider to report it available.
 * value later looks the name up again through the context's provider and returns a copy. match
 * always throws.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.util.NameCharacter;

class StepVariableReference extends Step
{
    public StepVariableReference(NamespaceProvider npp, VariableBindingProvider vbp, String strName) throws XPathException
    {
        if (!NameCharacter.validQName(strName) || !npp.expandQName(strName,_name, false) ) {
            XPathException e = new XPathException((short) 3);
            throw e;
        }

        // A null provider or an unavailable name falls through to code 2, so unbound references
        // fail while the expression is built.
        if (vbp != null && vbp.isAvailable(_name))
            return;

        XPathException e = new XPathException((short) 2);
        throw e;
    }

    public Value value(Context cTxt) throws XPathException
    {
        Value value = null;

        VariableBindingProvider pvbp = cTxt.getVariableBindingProvider();

        // Get variable value
        if (pvbp != null)
            value = pvbp.getValue(_name);

        // Unbound variable
        if (value == null)
        {
            // Evaluation can still miss, because the context's provider may differ from the one
            // seen at construction.
            XPathException e = new XPathException((short) 2);
            throw e;
        }

        // The caller gets a copy, not the bound value itself.
        value = (Value)value.clone();

        if (value.type() == Value.NODESET)
            ( (ValueNodeSet)value).sort();
        
        return value;
    }

    public boolean match(Context context) throws XPathException
    {
        XPathException e = new XPathException((short) 1);
        throw e;
    }

    public short getResultType(Context cTxt)
    {
        VariableBindingProvider pvbp = cTxt.getVariableBindingProvider();
        // Without a provider the result type is taken to be a node-set.
        return pvbp != null ? pvbp.getType(_name) : Value.NODESET;
    }

    private Name _name = new Name();
}
