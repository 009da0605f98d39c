/*
 * Context for an opened external-variables file. It carries the ExternalVariables object and its
 * tree node but never supplies frame content. release clears both references before calling the
 * superclass release.
 */
package com.pelvonia.asteria.flowbuilder2.exvar;

import com.pelvonia.asteria.flowbuilder2.context.AbstractContext;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContent;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;

/**
 * 외부 변수에 대한 Context
 *
 */
 
public class ExternalVariablesContext extends AbstractContext {
    
    private ExternalVariables _variables;
    private ExternalVariablesNode _related = null;
    
    ExternalVariablesContext(HomeNode hn, ExternalVariables variables, ExternalVariablesNode node) {
        super(hn, hn);
        _variables = variables;
        _related = node;
    }
    
    /**
     * Always null; hasFrameContent returns false to match, so callers can check that first.
     */
    public FrameContent getFrameContent() {
        return null;
    }
    
    public boolean hasFrameContent() {
        return false;
    }
    
    public ExternalVariables getExternalVariables() {
        return _variables;
    }
    
    public FlowTreeNode getRelatedNode() {
        return _related;
    }
    
    public void release() {
        _variables = null;
        _related = null;
        super.release();
    }
}
