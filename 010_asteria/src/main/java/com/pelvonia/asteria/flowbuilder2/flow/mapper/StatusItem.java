/*
 * Fixed "Status" row for the mapper, built like LogItem: one shared MappingItem of mapping type 2,
 * so it is kept only on the output side, and it reuses the log icon. Each instance gets a
 * MapperConnector built with the single argument true, and cloneForModel rebinds clones to the
 * shared item.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper;

import com.pelvonia.asteria.flowbuilder2.mapper.MapperConnector;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingIcons;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItem;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItemWrapper;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingWrapper;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import javax.swing.Icon;

public class StatusItem extends MappingItemWrapper {


	private static final MappingItem STATUS = new MappingItem() {
		public String getId() { return getName(); }
		public String getName() { return "Status"; }
		public String getDisplayName() { return UI.LABEL_STATUS; }
		public int getMappingType() { return 2; }
		public boolean isVisible() { return true; }
        public boolean isIgnoreSerialize() { return false; }
		public Icon getIcon() { return MappingIcons.ICON_LOG; }
	};

	public StatusItem() {
		super(STATUS);
		// Built with the one-argument MapperConnector constructor, unlike LogItem's (true, true).
		setConnector(new MapperConnector(true));
	}

	public MappingWrapper cloneForModel() {
		MappingWrapper ret = super.cloneForModel();
		ret.setRelatedObject(STATUS);
		return ret;
	}
}
