/*
 * Builds the XML for a mapping in the "mp" namespace. It writes the unknown items of the input and
 * output models, then the non-default layers, then the hidden-field options for flow mappings, and
 * then whatever the base holder serializer adds. FunctionSerializer and MapperLinkSerializer serve
 * as the object and link serializers. serialize is the entry point, and it strips the id and name
 * attributes from the finished Mappings element. When layers are written, both serializers are set
 * to ignore the default layer before super.processBaseHolder runs.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolderSerializer;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectSerializer;
import com.pelvonia.asteria.flowbuilder2.base.LinkSerializer;
import com.pelvonia.asteria.flowbuilder2.constants.MapperConstants;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMapperController;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMappings;
import com.pelvonia.asteria.flowbuilder2.function.FunctionSerializer;
import com.pelvonia.asteria.flowbuilder2.mapper.option.HideFieldOption;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.property.Property;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * マッピングのシリアライズ処理です。
 */
public class MappingSerializer extends BaseHolderSerializer implements MapperConstants {

	/**
	 * コンストラクタです。
	 * @param doc		ドキュメント
	 */
	public MappingSerializer(Document doc) {
		super(doc, "mp", "http://www.pelvonia.com/asteria/mapper");
	}

	/**
	 * フローの独自オブジェクトのシリアライザを作成します。
	 */
	protected BaseObjectSerializer createObjectSerializer() {
		return new FunctionSerializer(getDocument());
	}

	/**
	 * 接続のシリアライザを作成します。
	 */
	protected LinkSerializer createLinkSerializer() {
		return new MapperLinkSerializer(getDocument());
	}

	/**
	 * マッピングをシリアライズします。
	 * @param map		マッピング
	 * @return			XML 要素
	 */
	public org.w3c.dom.Element serialize(Mappings map) {
		org.w3c.dom.Element elMap = createElement("Mappings");
		// This calls the override below, so the model, layer and option children come before the
		// base content. id and name are removed afterwards, whatever the base wrote.
		processBaseHolder(map, elMap);
		elMap.removeAttribute("id");
		elMap.removeAttribute("name");
		return elMap;
	}

	/**
	 * 基底クラスのシリアライズ処理です。
	 */
	protected void processBaseHolder(BaseHolder holder, org.w3c.dom.Element el) {
		Mappings map = (Mappings)holder;
		processModel(map, el);
		processLayers(map, el);
		// Hidden-field options are written only when the resolver is a FlowMapperController and
		// the flow object's PassStream property is not true.
		if (map.getMappingResolver() instanceof FlowMapperController && !isPassStreamEnabled(map)) {
			processHiddenFields(map, el);
		}
		super.processBaseHolder(map, el);
	}

	/*
	 * PassStream が有効かどうかを判定します。
	 */
	private boolean isPassStreamEnabled(Mappings map) {
		// Looks up the flow object that has the mapping's name and reads its PassStream property.
		// Any missing step in that chain counts as disabled, and the property value must be a
		// Boolean.
		if (map instanceof FlowMappings) {
			Flow flow = ((FlowMappings)map).getParent();
			if (flow != null) {
				BaseObject object = flow.getObject(map.getName());
				if (object != null) {
					Property passStreamProperty = object.getProperty("PassStream");
					if (passStreamProperty != null) {
						return ((Boolean)passStreamProperty.getValue()).booleanValue();
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * 入出力の構造をシリアライズします。
	 * @param map			マッピング
	 * @param elMap			シリアライズ先の XML 要素
	 */
	protected void processModel(Mappings map, org.w3c.dom.Element elMap) {
		org.w3c.dom.Element elModel = processModel(map.getInputModel());
		if (elModel != null) {
			elMap.appendChild(elModel);
		}
		elModel = processModel(map.getOutputModel());
		if (elModel != null) {
			elMap.appendChild(elModel);
		}
	}

	/**
	 * テーブルモデルをシリアライズします。
	 * @param model			テーブルモデル
	 * @return				XML 要素
	 */
	protected org.w3c.dom.Element processModel(MapperTableModel model) {
		// Returns null when the model has no unknown items, so nothing is appended for that side.
		// Otherwise one Unknown element, tagged input or output, holds one Item tree per unknown
		// item.
		Iterator it = new UnknownItemIterator(model);
		if (!it.hasNext()) {
			return null;
		}
		org.w3c.dom.Element ret = createElement("Unknown");
		ret.setAttribute("model", model.isInputModel() ? "input" : "output");
		while (it.hasNext()) {
			MappingWrapper item = (MappingWrapper)it.next();
			ret.appendChild(processUnknownItem(item, true));
		}
		return ret;
	}

	/*
	 * 不明項目をシリアライズします。
	 */
	private org.w3c.dom.Element processUnknownItem(MappingWrapper item, boolean bRoot) {
		// Attributes are written only where they add something: displayName when toString differs
		// from the name, id when the serialize id differs from the name, and ignoreSerialize only
		// when it is true. Only the root call records the parent's serialize name. Children are
		// nested recursively as Item elements.
		org.w3c.dom.Element ret = createElement("Item");
		String name = item.getName();
		ret.setAttribute("name", name);
		if (item instanceof MappingItemWrapper) {
			ret.setAttribute("class", "item");
			if (!name.equals(item.toString())) {
				ret.setAttribute("displayName", item.toString());
			}
		}
		if (!name.equals(item.getSerializeId())) {
			ret.setAttribute("id", item.getSerializeId());
		}
		if (item.isIgnoreSerialize()) {
			ret.setAttribute("ignoreSerialize", Boolean.TRUE.toString());
		}
		if (bRoot) {
			MappingWrapper parent = item.getParentEx();
			if (parent != null) {
				ret.setAttribute("parent", parent.getSerializeName());
			}
		}
		for (int i = 0; i < item.getChildCount(); i++) {
			ret.appendChild(processUnknownItem((MappingWrapper)item.getChild(i), false));
		}
		return ret;
	}

	/*
	 * レイヤをシリアライズします。
	 */
	protected void processLayers(Mappings map, org.w3c.dom.Element elMap) {
		// Nothing is written when there are no layers or only a plain default layer. In that case
		// the link and object serializers keep their default-layer setting.
		if (map.getLayerCount() == 0) {
			return;
		}
		if (isNormalLayerOnly(map)) {
			return;
		}
		MapperLinkSerializer linkSerializer = (MapperLinkSerializer)getLinkSerializer();
		FunctionSerializer objSerializer = (FunctionSerializer)getObjectSerializer();
		// Both serializers are told to ignore the default layer before the base class part of
		// processBaseHolder runs.
		linkSerializer.setIgnoreDefaultLayer(true);
		objSerializer.setIgnoreDefaultLayer(true);
		Iterator it = map.layers();
		while (it.hasNext()) {
			Layer l = (Layer)it.next();
			org.w3c.dom.Element elLayer = processLayer(l);
			if (elLayer != null) {
				elMap.appendChild(elLayer);
			}
		}
	}

	/**
	 * レイヤをシリアライズします。
	 * @param l				レイヤ
	 * @return				XML 要素
	 */
	protected org.w3c.dom.Element processLayer(Layer l) {
		org.w3c.dom.Element ret = createElement("Layer");
		ret.setAttribute("name", l.getName());
		if (l.getCondition() != null) {
			ret.setAttribute("condition", l.getCondition());
		}
		if (l.getDescription() != null) {
			org.w3c.dom.Element elDesc = createElement("Description");
			DOMUtil.setChildText(elDesc, l.getDescription());
			ret.appendChild(elDesc);
		}
		// eachRow is written only when it is false; a true value is left implicit.
		if (!l.isEachRow()) {
			ret.setAttribute("eachRow", Boolean.valueOf(l.isEachRow()).toString());
		}
		return ret;
	}

	/**
	 * 通常レイヤのみを持っているか調査します。
	 * @param map			マッピング
	 * @return				通常レイヤのみを持っているか
	 */
	public static boolean isNormalLayerOnly(Mappings map) {
		// True for no layers, or for exactly one layer named DEFAULT_LAYER or with an empty name,
		// that has no condition and no description. A second layer, a condition or a description
		// makes it false.
		if (map.getLayerCount() == 0) {
			return true;
		}
		// 条件式、説明のない通常の "Normal" レイヤ or "" レイヤのみの場合
		if (map.getLayerCount() == 1) {
			Layer l = map.getLayer(0);
			if ((Mappings.DEFAULT_LAYER.equals(l.getName()) || 
					"".equals(l.getName())) &&
					l.getCondition() == null && 
					l.getDescription() == null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * フィールド非表示オプションをシリアライズします。
	 * @param map					マッピング
	 * @param elMap					親要素
	 */
	protected void processHiddenFields(Mappings map, org.w3c.dom.Element elMap) {
		// With only a plain default layer, the loop runs once and uses DEFAULT_LAYER as the key,
		// whatever the stored layer name is. Otherwise each layer's own name is the key.
		int layerCount = map.getLayerCount();
		boolean oneLayer = isNormalLayerOnly(map);
		if (oneLayer) {
			layerCount = 1;
		}
		for (int i = 0; i < layerCount; i++) {
			Layer layer = map.getLayer(i);
			String layerName = oneLayer ? Mappings.DEFAULT_LAYER : layer.getName();
			if (map instanceof FlowMappings) {
				FlowMappings flowMap = (FlowMappings)map;
				// For each layer, the input option is appended before the output option, and a
				// null option adds nothing.
				HideFieldOption inOption = flowMap.getInputHideFields(layerName);
				if (inOption != null) {
					org.w3c.dom.Element elInOption = processOption(inOption, layerName);
					if (elInOption != null) {
						elMap.appendChild(elInOption);
					}
				}
				HideFieldOption outOption = flowMap.getOutputHideFields(layerName);
				if (outOption != null) {
					org.w3c.dom.Element elOutOption = processOption(outOption, layerName);
					if (elOutOption != null) {
						elMap.appendChild(elOutOption);
					}
				}
			}
		}
	}

	/**
	 * フィールド非表示のオプションをシリアライズします。
	 * @param option		フィールド非表示のオプション
	 * @param layer			対応するレイヤ名
	 * @return				XML 要素
	 */
	protected org.w3c.dom.Element processOption(HideFieldOption option, String layer) {
		// Creates one Option element for the given option and layer, with one Field child per
		// name, in the order getAll returns them.
		org.w3c.dom.Element ret = createElement("Option");
		ret.setAttribute("name", option.getName());
		ret.setAttribute("layer", layer);
		List<String> names = option.getAll();
		for (String name : names) {
			org.w3c.dom.Element elField = createElement("Field");
			DOMUtil.setChildText(elField, name);
			ret.appendChild(elField);
		}
		return ret;
	}
}
