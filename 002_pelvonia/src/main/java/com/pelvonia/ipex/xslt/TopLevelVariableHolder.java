/*
 * Registers the stylesheet's top-level variables and parameters by name and evaluates them lazily,
 * caching each result in the root ProcessorContext. get looks up the name: one already under
 * evaluation signals a cycle, and a cached value is returned as is. Otherwise the instruction is
 * evaluated and a non-null result is cached. gets runs every registered name through get.
 * isParamAvailable tells parameters from variables by the marker stored beside each instruction.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.util.Pair;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.Value;

import java.util.Iterator;
import java.util.TreeMap;

class TopLevelVariableHolder implements InstructionHolder {
    private InstructionHolder _defaultInstructionHolder;
    /**
     * Variables and parameters share this map, so a name may be declared only once across both
     * kinds.
     */
    private TreeMap<Name, Pair> _mapVariable;     // TreeMap< Name, Pair< InstructionVariable/InstructionParam, Boolean > >   null..variable

    public TopLevelVariableHolder() {
        _mapVariable = new TreeMap<Name, Pair>();
        _defaultInstructionHolder = new DefaultInstructionHolder();
    }
    public Value get(Name name, ProcessContext context) {
        ProcessorContext processorContext = context.getRootContext();   // for variable

        // A name that is already being evaluated further up this call chain means its definition
        // reads itself, for example a variable a whose value uses a, so null is returned instead
        // of recursing.
        if (processorContext.isCurrentVariable(name)) { // cyclic variable definition
            return null;
        }

        Value value = processorContext.getCachedVariable(name);
        if (value == null) {
            Pair cache = _mapVariable.get(name);
            if (cache != null) {
                //
                // Cache the variable value 
                //
                processorContext.addCurrentVariable(name);
                // The name is marked as current just before evaluation and unmarked in finally, so
                // an exception during evaluation does not leave it flagged as cyclic for later
                // lookups.
                try {
                    //
                    // evaluate the variable
                    //
                    value = ((InstructionVariableBase)cache.first).getValue(processorContext);

                    //
                    // cache evaluation result
                    //
                    if (value != null) {
                        // A null result is not cached, so a later get evaluates the instruction
                        // again.
                        processorContext.setCachedVariable(name, value, true);
                    }
                } finally {
                    processorContext.removeCurrentVariable(name);
                }
            }
        }

        return value;
    }

    public boolean isAvailable(Name name) {
        return _mapVariable.containsKey(name);
    }

    /**
     * Evaluates every entry; those that are cyclic are left out of the map, and one that fails
     * throws its error.
     */
    public void gets(TreeMap<Name, Value> mapVariable, ProcessContext context) {
        Iterator<Name> itVariable = _mapVariable.keySet().iterator();
        // Names come out in the TreeMap's sorted order, not in declaration order.
        while (itVariable.hasNext()) {
            Name name = itVariable.next();
            Value value = get(name, context);
            if (value != null) {
                mapVariable.put(name, value);
            }
        }
    }

    public boolean isParamAvailable(Name name) {
        Pair cache = _mapVariable.get(name);

        return (cache != null) && (cache.second != null);
    }

    // implementation of InstructionHolder
    public void addInstruction(Instruction instruction) throws XSLTException {
        InstructionVariableBase instVar = (InstructionVariableBase)instruction;
        // A name already held, whether by a variable or a parameter, raises error 72 with the
        // element's name attribute.
        if(_mapVariable.containsKey(instVar.getName())) {
            throw new XSLTException((short)72, instruction.getElement(), instruction.getElement().getAttribute("name"));
        }
        _mapVariable.put(instVar.getName(), new Pair(instVar, null));
    }

    /**
     * Other instruction kinds are accepted and ignored here.
     */
    public void addFallback(InstructionFallback fallback) throws XSLTException {
    }

    public void addSort(InstructionSort sort) throws XSLTException {
    }

    public void addWhen(InstructionWhen when) throws XSLTException {
    }

    public void addOtherwise(InstructionOtherwise otherwise) throws XSLTException {
    }

    public void addParam(InstructionParam param) throws XSLTException {
        if(_mapVariable.containsKey(param.getName())) {
            throw new XSLTException((short)163, param.getElement(), param.getElement().getAttribute("name"));
        }
        _mapVariable.put(param.getName(), new Pair(param, Stylesheet._objTrue));
    }

    public void addWithParam(InstructionWithParam withParam) throws XSLTException {
    }

    public void addLiteralText(InstructionLiteralText literalText) throws XSLTException {
    }

    public int getInstructionCount() {
        // Counts come from a separate holder that this class never adds instructions to.
        return _defaultInstructionHolder.getInstructionCount();
    }
    
    public Instruction getInstruction(int nInstruction) {
        return _defaultInstructionHolder.getInstruction(nInstruction);
    }
}
