/*
 * Gives one mapping its editing context in the context tree, holding the Mappings and creating a
 * MapperContainer for it only when frame content is first asked for. Read-only state follows the
 * parent context until release; release drops both references.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.context.AbstractContext;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContent;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;

/**
 * Context for a mapping.
 */
public class MappingContext extends AbstractContext {

	private MapperContainer _container = null;
	private Mappings        _mappings;

	public MappingContext(Context parent, Mappings map) {
		super(parent.getRootContext(),parent);
		_mappings = map;
	}

	@Override
	public FlowTreeNode getRelatedNode() {
		return null;
	}

	@Override
	public FrameContent getFrameContent() {
		// The container is created only once; initFrameContent is a hook, empty here, that runs
		// just after creation.
		if( _container == null ) {
			_container = new MapperContainer(_mappings);
			initFrameContent(_container);
		}
		return _container;
	}
	
	/**
	 * Read-only if the parent context is read-only, while not released.
	 */
	@Override
	public boolean isReadOnly() {
		// After release the parent is no longer consulted, and only this context's own read-only
		// state counts.
		if( isReleased() ) {
			return super.isReadOnly();
		} else {
			return getParentContext().isReadOnly() || super.isReadOnly();
		}
	}

	protected void initFrameContent(FrameContent frameContent) {
		// DO NOTHING
	}

	@Override
	public boolean hasFrameContent() {
		// True only after getFrameContent has built the container and before release clears it.
		return (_container != null);
	}

	public Mappings getMappings() {
		return _mappings;
	}

	public MapperContainer getMapperContainer() {
		return _container;
	}

	public String getTitleString() {
		return _mappings.getName();
	}

	/**
	 * Releases the held objects.
	 */
	@Override
	public void release() {
		super.release();
		_mappings = null;
		_container = null;
	}
}
