/*
 * Writes a Mappings as a Mappings element in the mapper namespace with the mp prefix, mirroring
 * what MappingParser reads. serialize calls processBaseHolder, which first writes an Unknown
 * section for the input model and then the output model. It next writes Layer elements and finally
 * lets the base class write functions through FunctionSerializer and links through
 * MapperLinkSerializer. The id and name attributes added by the base class are then stripped.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolderSerializer;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectSerializer;
import com.pelvonia.asteria.flowbuilder2.base.LinkSerializer;
import com.pelvonia.asteria.flowbuilder2.constants.MapperConstants;
import com.pelvonia.asteria.flowbuilder2.function.FunctionSerializer;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 매퍼 모델의 XML 스트림을 위한 직렬화 클래스
 * 
 * 
 */
public class MappingSerializer extends BaseHolderSerializer implements MapperConstants {

	public MappingSerializer(Document doc) {
		super(doc, "mp", "http://www.pelvonia.com/asteria/mapper");
	}

	protected BaseObjectSerializer createObjectSerializer() {
		return new FunctionSerializer(getDocument());
	}

	protected LinkSerializer createLinkSerializer() {
		return new MapperLinkSerializer(getDocument());
	}

	public Element serialize(Mappings map) {
		Element elMap = createElement("Mappings");
		processBaseHolder(map, elMap);
		// The parser ignores id and name and always fills the existing map, so these attributes
		// would carry no information.
		elMap.removeAttribute("id");
		elMap.removeAttribute("name");
		return elMap;
	}

	protected void processBaseHolder(BaseHolder holder, Element el) {
		Mappings map = (Mappings) holder;
		// Order matters here. processLayers switches both sub-serializers to ignore the default
		// layer before the base class writes objects and links with them.
		processModel(map, el);
		processLayers(map, el);
		super.processBaseHolder(map, el);
	}

	/** Unknown 오브젝트를 저장한다 */
	protected void processModel(Mappings map, Element elMap) {
		Element elModel = processModel(map.getInputModel());
		if (elModel != null) elMap.appendChild(elModel);
		elModel = processModel(map.getOutputModel());
		if (elModel != null) elMap.appendChild(elModel);
	}

	/** 주어진 모델의 Unknown 오브젝트를 저장한다 */
	protected Element processModel(MapperTableModel model) {
		// When the model has no unknown items, this returns null so no empty Unknown element is
		// written.
		Iterator it = new UnknownItemIterator(model);
		if (!it.hasNext()) return null;

		Element ret = createElement("Unknown");
		ret.setAttribute("model", model.isInputModel() ? "input" : "output");

		while (it.hasNext()) {
			MappingWrapper item = (MappingWrapper) it.next();
			ret.appendChild(processUnknownItem(item, true));
		}

		return ret;
	}

	/**
	 * Only root items record a parent attribute; nested items get their position from element
	 * nesting. This matches how processUnknown attaches items.
	 */
	private Element processUnknownItem(MappingWrapper item, boolean bRoot) {
		Element ret = createElement("Item");
		String name = item.getName();
		ret.setAttribute("name", name);
		if (item instanceof MappingItemWrapper) {
			ret.setAttribute("class", "item");
			// A display name is written only when it differs from the name. For example, a
			// temporary display name "Order No" on item "orderNo" is written and later restored
			// through setTempDisplayName.
			if (!name.equals(item.toString())) ret.setAttribute("displayName", item.toString());
		}
		// The id is written only when it differs from the name, because the parser leaves the
		// serialize id as is when id is empty.
		if (!name.equals(item.getSerializeId())) ret.setAttribute("id", item.getSerializeId());
		if (item.isIgnoreSerialize()) ret.setAttribute("ignoreSerialize", Boolean.TRUE.toString());
		if (bRoot) {
			MappingWrapper parent = item.getParentEx();
			if (parent != null) ret.setAttribute("parent", parent.getSerializeName());
		}
		for (int i = 0; i < item.getChildCount(); i++) {
			ret.appendChild(processUnknownItem((MappingWrapper) item.getChild(i), false));
		}

		return ret;
	}

	/** 이 매퍼의 레이어 정보 를 저장한다. */
	protected void processLayers(Mappings map, Element elMap) {
		// No Layer elements are written when there are no layers, or when the single layer is the
		// default one with no condition and no description. In that case the ignore-default-layer
		// flags also stay unset.
		if (map.getLayerCount() == 0) {
			return;
		}
		if (map.getLayerCount() == 1) {
			Layer l = map.getLayer(0);
			if (Mappings.DEFAULT_LAYER.equals(l.getName()) && l.getCondition() == null
					&& l.getDescription() == null) return;
		}

		MapperLinkSerializer linkSerializer = (MapperLinkSerializer) getLinkSerializer();
		FunctionSerializer objSerializer = (FunctionSerializer) getObjectSerializer();
		// The flags are set only when Layer elements will be written, so functions and links can
		// omit the default layer.
		linkSerializer.setIgnoreDefaultLayer(true);
		objSerializer.setIgnoreDefaultLayer(true);

		Iterator it = map.layers();
		while (it.hasNext()) {
			Layer l = (Layer) it.next();
			Element elLayer = processLayer(l);
			if (elLayer != null) elMap.appendChild(elLayer);
		}
	}

	private Element processLayer(Layer l) {
		Element ret = createElement("Layer");
		ret.setAttribute("name", l.getName());
		if (l.getCondition() != null) ret.setAttribute("condition", l.getCondition());
		if (l.getDescription() != null) {
			Element elDesc = createElement("Description");
			DOMUtil.setChildText(elDesc, l.getDescription());
			ret.appendChild(elDesc);
		}

		// eachRow is written only when it is false, because the parser defaults a missing
		// attribute to true.
		if (l.isEachRow() == false) {
			ret.setAttribute("eachRow", Boolean.valueOf(l.isEachRow()).toString());
		}
		return ret;
	}
}
