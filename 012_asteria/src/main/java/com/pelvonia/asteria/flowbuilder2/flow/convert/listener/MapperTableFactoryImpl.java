/*
 * Builds the two trees shown in a component's mapper. The input tree gets one stream-data node per
 * incoming link, tracing each link back past unmappable components to the connector that supplies
 * the stream; each node holds the field tree and the stream variables. The output tree holds the
 * component's own output fields unless its stream passes through. Both trees add a
 * mapper-variables node when the component carries a CategoryProperty under that name. The
 * listeners held in the fields are attached to each stream definition, variable set and property
 * used, so they must be set before a model is built to reach it.
 */
package com.pelvonia.asteria.flowbuilder2.flow.convert.listener;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.component.UnmappableComponent;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionListener;
import com.pelvonia.asteria.flowbuilder2.event.MappingHolderListener;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMapperUtil;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.MapperTableFactory;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperTableModel;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingIcons;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItemWrapper;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingWrapper;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamVariables;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;

public class MapperTableFactoryImpl implements MapperTableFactory, Constants, MappingIcons {

	/**
	 * Each build removes and then re-adds the current listener on every object it touches, so a
	 * listener set later reaches only objects built afterwards.
	 */
	FieldDefinitionListener _fieldDefinitionListener = null;
	MappingHolderListener _mappingHolderListener = null;

	public void setFieldDefinitionListener(FieldDefinitionListener listener) {
		_fieldDefinitionListener = listener;
	}

	public void setMappingHolderListener(MappingHolderListener listener) {
		_mappingHolderListener = listener;
	}

	@Override
	public MapperTableModel createInputModel(Flow flow, Component c) {
		MapperTableModel model = new MapperTableModel(true);

		// Only the links of the default input connector are read.
		ComponentInputConnector icon = (ComponentInputConnector) c.getInputConnectorSet().getDefaultConnector();
		int len = icon.getLinkCount();
		MappingWrapper sdRoot = new MappingWrapper(UI.MAPPING_STREAM_DATA);
		sdRoot.setSerializeId(ID_STREAM);
		sdRoot.setIcon(ICON_STREAM);
		sdRoot.setIgnoreSingleChild(true);
		for (int i = 0; i < len; ++i) {
			ComponentOutputConnector ocon = (ComponentOutputConnector) icon.getLink(i).getStartConnector();
			// Walk back through unmappable components to the connector that actually supplies the stream
			for (; ocon != null && ocon.getOwnerObject() instanceof UnmappableComponent;) {
				// The pass-through input of the unmappable component is followed along its first
				// link only; with no link the chain ends and this incoming link adds nothing.
				ComponentInputConnector icon2 = ocon.getPassThroughConnector();
				if (icon2 == null || icon2.getLinkCount() == 0) {
					ocon = null;
				} else {
					ocon = (ComponentOutputConnector) icon2.getLink(0).getStartConnector();
				}
			}
			if (ocon != null) {
				StreamDefinition sd = ocon.getStreamDefinition();
				if (sd != null) {
					// A link carrying the same StreamDefinition instance as an existing node from
					// a different owner is folded into that node instead of adding a second one.
					MappingWrapper sdw = getSameStreamData(sdRoot, ocon);
					if (sdw != null) {
						MappingWrapper svw = sdw.getChildEx(ID_STREAM_VARIABLES);
						StreamVariables sv = (StreamVariables) svw.getRelatedObject();
						// The listener stays detached while the variables are merged and the
						// children rebuilt, and is reattached below.
						sv.removeFieldDefinitionListener(_fieldDefinitionListener);
						int cnt = sv.size();
						ocon.mergeStreamVariables(sv);
						// Children are rebuilt only when the merge changed the count: for example,
						// 2 variables before and 4 after clears both old children and rebuilds
						// from all 4, while an equal count leaves them untouched.
						if (cnt != sv.size()) {
							// Removing from the last index down keeps the remaining indices valid.
							for (int j = svw.getChildCount() - 1; j >= 0; --j) {
								svw.removeChild(svw.getChild(j));
							}
							FlowMapperUtil.buildMappingHolder(svw, sv, true);
							svw.setVisible(sv.size() > 0);
						}
						sv.addFieldDefinitionListener(_fieldDefinitionListener);
					} else {
						sdw = createStreamData(ocon);
						sdRoot.addChild(sdw);
					}
				}
			}
		}
		model.add(sdRoot);
		Object mv = c.getAdditionalProperty(MAPPER_VARIABLES_NAME);
		if (mv != null && mv instanceof CategoryProperty) {
			model.add(createMapperVariables((CategoryProperty) mv, true));
		}
		return model;
	}

	@Override
	public MapperTableModel createOutputModel(Flow flow, Component c) {
		MapperTableModel model = new MapperTableModel(false);
		ComponentOutputConnector con = (ComponentOutputConnector) c.getDefaultOutputConnector();
		MappingWrapper sdRoot = new MappingWrapper(UI.MAPPING_STREAM_DATA, con);
		sdRoot.setSerializeId(ID_STREAM);
		sdRoot.setIcon(ICON_STREAM);
		// A pass-through output adds no field node, leaving the stream root empty.
		if (!con.isStreamPassThrough()) {
			sdRoot.addChild(createStreamField(con.getStreamDefinition(), false));
		}
		model.add(sdRoot);
		Object mv = c.getAdditionalProperty(MAPPER_VARIABLES_NAME);
		if (mv != null && mv instanceof CategoryProperty) {
			model.add(createMapperVariables((CategoryProperty) mv, false));
		}
		return model;
	}

	/**
	 * Builds an input stream node whose serialize id is the stream prefix plus the connector's
	 * presentation name, such as "SD:Out" for "Out", with a field child and a stream-variables
	 * child; the variables come from the connector's merge followed by setup.
	 */
	private MappingWrapper createStreamData(ComponentOutputConnector con) {
		StreamDefinition sd = con.getStreamDefinition();
		assert (sd != null);
		MappingWrapper sdw = new MappingWrapper(con.getPresentationName(), con);
		sdw.setSerializeId(PREFIX_STREAM + con.getPresentationName());
		sdw.setIcon(ICON_STREAM);

		MappingWrapper sfw = createStreamField(sd, true);
		sdw.addChild(sfw);

		StreamVariables sv = new StreamVariables();
		con.mergeStreamVariables(sv);
		sv.setup();

		MappingWrapper svw = createStreamVariables(sv, true);
		sdw.addChild(svw);

		return sdw;
	}

	private MappingWrapper createStreamVariables(StreamVariables sv, boolean bInput) {
		sv.removeFieldDefinitionListener(_fieldDefinitionListener);
		sv.addFieldDefinitionListener(_fieldDefinitionListener);

		// Hidden when the set is empty; each variable field becomes one item child.
		MappingWrapper ret = new MappingWrapper(UI.MAPPING_STREAM_VAR, sv);
		ret.setVisible(sv.size() > 0);
		ret.setSerializeId(ID_STREAM_VARIABLES);
		ret.setIcon(ICON_STREAMVAR);
		int len = sv.size();
		for (int i = 0; i < len; ++i) {
			MappingItemWrapper field = new MappingItemWrapper(sv.getField(i));
			field.setIcon(ICON_STREAMVAR_VALUE);
			ret.addChild(field);
		}
		return ret;
	}

	/**
	 * Matches a StreamDefinition by identity and skips unknown nodes; a child whose connector has
	 * the same owner is passed over, so two links from one owner give two nodes.
	 */
	private MappingWrapper getSameStreamData(MappingWrapper sdRoot, ComponentOutputConnector con) {
		StreamDefinition sd = con.getStreamDefinition();
		if (sd == null) {
			return null;
		}
		for (int i = 0; i < sdRoot.getChildCount(); ++i) {
			MappingWrapper sdw = sdRoot.getChildEx(i);
			if (!sdw.isUnknown()) {
				ComponentOutputConnector con2 = (ComponentOutputConnector) sdw.getRelatedObject();
				if (con2 != null && con2.getStreamDefinition() == sd) {
					if (con.getOwner() != con2.getOwner()) {
						return sdw;
					}
				}
			}
		}
		return null;
	}

	private MappingWrapper createStreamField(StreamDefinition sd, boolean bInput) {
		sd.removeFieldDefinitionListener(_fieldDefinitionListener);
		sd.addFieldDefinitionListener(_fieldDefinitionListener);

		FieldDefinition fd = sd.getFieldDefinition();
		MappingWrapper ret = new MappingWrapper(UI.MAPPING_FIELD, sd);
		ret.setSerializeId(ID_STREAM_FIELD);
		ret.setIcon(ICON_FIELD);
		// The field tree is built in input or output mode according to bInput.
		FlowMapperUtil.buildMappingHolder(ret, fd, bInput);
		return ret;
	}

	private MappingWrapper createMapperVariables(CategoryProperty cp, boolean bInput) {
		cp.removeMappingHolderListener(_mappingHolderListener);
		cp.addMappingHolderListener(_mappingHolderListener);

		MappingWrapper ret = new MappingWrapper(UI.MAPPING_MAPPER_VAR, cp);
		ret.setSerializeId(ID_MAPPER_VARIABLES);
		ret.setIcon(ICON_MAPVAR);
		// The item icon is set on the property before the holder is built from it.
		cp.setItemIcon(ICON_MAPVAR_VALUE);

		FlowMapperUtil.buildMappingHolder(ret, cp, bInput);
		return ret;
	}

}
