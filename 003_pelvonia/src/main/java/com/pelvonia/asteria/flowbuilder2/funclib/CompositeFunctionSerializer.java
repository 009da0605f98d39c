/*
 * Writes a CompositeFunction as a "Function" element in the fe namespace. processBaseHolder()
 * writes the name, id, frame info, variables, custom properties and model. It then appends a
 * "Mappings" element in the mp namespace that receives descriptions, layers, objects and links.
 * When a layer name is set through setLayer(), objects and links are limited to that layer and
 * layers are written in a reduced form. Otherwise the base serializer behaviour is used unchanged.
 */
package com.pelvonia.asteria.flowbuilder2.funclib;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectSerializer;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.base.LinkSerializer;
import com.pelvonia.asteria.flowbuilder2.constants.FlowConstants;
import com.pelvonia.asteria.flowbuilder2.mapper.Layer;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingSerializer;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.description.Description;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CompositeFunctionSerializer extends MappingSerializer implements FlowConstants {


    /**
     * A null value means no layer filter: every object and link is written, and layers use the
     * base format.
     */
    private String _layer = null;

    public CompositeFunctionSerializer(Document doc) {
        super(doc);
    }

    @Override
    public Element serialize(Mappings map) {
        CompositeFunction func = (CompositeFunction) map;
        Element elFunc;

        // The namespace is set before createElement(), so the "Function" element is created in the
        // fe namespace.
        setNamespace("fe", "http://www.vendor.example/asteria/flowengine");
        elFunc = createElement("Function");
        processBaseHolder(func, elFunc);

        return elFunc;
    }

    @Override
    protected void processBaseHolder(BaseHolder holder, Element el) {
        CompositeFunction func = (CompositeFunction) holder;
        setNamespace("fe", "http://www.vendor.example/asteria/flowengine");

        el.setAttribute("name", func.getName());

        // id값 부여 
        el.setAttribute("id", func.getId());

        ///////////////////////////////////////////////////////////
        // FrameInfo 처리
        ///////////////////////////////////////////////////////////
        processFrameInfo(func, el);

        ///////////////////////////////////////////////////////////
        // 변수 정보 처리
        ///////////////////////////////////////////////////////////
        VariableDefinition vd = func.getVariables();
        // Variables are written only when at least one is defined. The "name" attribute that
        // assignTo() writes is removed from the element.
        if (vd.size() > 0 ) {
        	Element elVar = createElement("Variables");
	        vd.assignTo(elVar);
	        elVar.removeAttribute("name");
	        el.appendChild(elVar);
	    }

        /////////////////////////////////////
        // Properties(Custom Properties)
        processProperties(el, func);

        /////////////////////////////////////
        // Model정보 처리
        processModel(func, el);

        ////////////////////////////////////
        // Mappings
        setNamespace("mp", "http://www.vendor.example/asteria/mapper");
        // The namespace was switched to mp just before this, so the "Mappings" element is created
        // in mp.
        Element elMap = createElement("Mappings");
        el.appendChild(elMap);

        //////////////////////////////////////
        // Description 정보 처리
        Description desc = holder.getDescription();

        // The function's own description is appended to the function element with visible set to
        // false, not to the Mappings element.
        if (desc != null) {
            Element elDesc = getDescriptionSerializer().serialize(desc);
            elDesc.setAttribute("visible", Boolean.FALSE.toString());
            el.appendChild(elDesc);
        }

        processDescriptions(func, elMap);

        //////////////////////////////////////
        // 레이어
        processLayers(func, elMap);

        //////////////////////////////////////
        // 심볼 정보 처리
        processObjects(func, elMap);

        //////////////////////////////////////
        // 라인 정보 처리
        processLinks(func, elMap);

    }


    @Override
    protected void processObjects(BaseHolder holder, Element el) {
        // With a layer set, only objects whose layer equals it are serialized. An object with a
        // null layer is skipped.
        if (_layer == null) {
            super.processObjects(holder, el);
            return;
        }

        BaseObjectSerializer objectSerializer = getObjectSerializer();

        BaseObject obj;
        Element elObj;
        Iterator it = holder.objects();

        while (it.hasNext()) {
            obj = (BaseObject)it.next();

            if (! _layer.equals(obj.getLayer()))
                continue;

            elObj = objectSerializer.serialize(obj);
            el.appendChild(elObj);
        }
    }

   /**
	 *  라인 정보 처리
	 */
	@Override
	protected void processLinks(BaseHolder holder, Element el) {
		// This applies the same layer filter as processObjects(), so a link is written only when
		// its layer equals the selected one.
		if (_layer == null) {
			super.processLinks(holder, el);
			return;
		}

		LinkSerializer linkSerializer = getLinkSerializer();

		Link link;
		Element elLink;
		Iterator it = holder.links();
         
		while(it.hasNext()) {
			link = (Link)it.next();
            
			// only links on the selected layer
            if (! _layer.equals(link.getLayer()))
                continue;

			elLink = linkSerializer.serialize(link);
			el.appendChild(elLink);
		}
	}

    @Override
    protected Element processLayer(Layer layer) {
        // The filtered layer element carries only the name, an optional Description child and the
        // eachRow attribute. eachRow is written only when it is false, so a missing attribute
        // means true.
        if (_layer == null)
            return super.processLayer(layer);

        Element ret = createElement("Layer");

        // 레이어 이름 지정
        ret.setAttribute("name", layer.getName());

        Element elDesc;

        if (layer.getDescription() != null) {
            elDesc = createElement("Description");
            DOMUtil.setChildText(elDesc, layer.getDescription());
            ret.appendChild(elDesc);
        }

        // 레이어 전체 적용 여부
        if (! layer.isEachRow())
            ret.setAttribute("eachRow", Boolean.valueOf(layer.isEachRow()).toString());

        return ret;
    }

    /**
     * This must be called before serialize() for the filter to apply. Passing null restores the
     * unfiltered base behaviour.
     */
    public void setLayer(String layer) {
        _layer = layer;
    }
}
