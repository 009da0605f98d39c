/*
 * Binds a Mappings object to a context in the context hierarchy and creates its MapperContainer
 * editor lazily on the first getFrameContent call. A factory, if set before that first call,
 * builds the container; otherwise a plain MapperContainer is made. Until the context is released,
 * read-only state is inherited from the parent context.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.context.AbstractContext;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContent;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;

public class MappingContext extends AbstractContext {
    private MapperContainerFactory _factory = null;
    private MapperContainer _container = null;

    private Mappings _mappings;
    
    public MappingContext(Context parent, Mappings map) {
        super(parent.getRootContext(), parent);
        _mappings = map;
    }

    public FlowTreeNode getRelatedNode() {
        return null;
    }
    
    public FrameContent getFrameContent() {
        // The container is built once and reused, so a factory set after this point has no effect.
        if (_container == null) {
            if (_factory == null) {
                _container = new MapperContainer(_mappings);
            } else {
                _container = _factory.craeteMapperContainer(_mappings);
            }
            // Hook run once on the new container; empty here so subclasses can configure it.
            initFrameContent(_container);        
        }
        return _container;
    }
    public boolean isReadOnly() {
        // After release, the parent context is no longer consulted.
        if (isReleased()) {
            return super.isReadOnly();
        }
        
        return getParentContext().isReadOnly() || super.isReadOnly();
    }
    protected void initFrameContent(FrameContent frameContent) {
        
    }
    
    public boolean hasFrameContent() {
        return (_container != null);
    }
    public Mappings getMappings() {
        return _mappings;
    }
    public MapperContainer getMapperContainer() {
        return _container;
    }
    public void setMapperContainerFactory(MapperContainerFactory factory) {
        _factory = factory;
    }
    public String getTitleString() {
        return _mappings.getName();
    }
    /**
     * Drops the mappings and container after the base release; getFrameContent would then build a
     * new container from null mappings.
     */
    public void release() {
        super.release();
        
        _mappings = null;
        _container = null;
    }
}
