/*
 * Fixed "Log" row for the mapper, wrapping one shared MappingItem whose mapping type 2 means
 * FlowMapperUtil's filters keep it only on the output side. Each instance gets its own
 * MapperConnector built with (true, true), and cloneForModel points the clone back at the shared
 * item.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper;

import com.pelvonia.asteria.flowbuilder2.mapper.MapperConnector;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingIcons;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItem;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItemWrapper;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingWrapper;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import javax.swing.Icon;

public class LogItem extends MappingItemWrapper {


	/**
	 * Shared by all instances; the id is the name "Log".
	 */
	private static final MappingItem LOG = new MappingItem() {
		public String getId() { return getName(); }
		public String getName() { return "Log"; }
		public String getDisplayName() { return UI.MAPPING_LOG; }
		public int getMappingType() { return 2; }
		public boolean isVisible() { return true; }
        public boolean isIgnoreSerialize() { return false; }
		public Icon getIcon() { return MappingIcons.ICON_LOG; }
	};

	public LogItem() {
		super(LOG);
		setConnector(new MapperConnector(true, true));
	}

	public MappingWrapper cloneForModel() {
		MappingWrapper ret = super.cloneForModel();
		// The clone is rebound to the shared LOG item as its related object.
		ret.setRelatedObject(LOG);
		return ret;
	}
}
