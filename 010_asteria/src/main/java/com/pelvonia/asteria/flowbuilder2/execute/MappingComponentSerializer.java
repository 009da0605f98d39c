/*
 * Serializes a component for a mapping simulation run, replacing the value of any mapping property
 * with an XML rendering of the mappings held by the simulate context. processProperty routes each
 * property. A MappingProperty, bare or wrapped in a FlowProperty, goes to processMappingProperty,
 * which hands the context's mappings to the inner SimulateMappingSerializer. That serializer
 * narrows what is written. When the context has an item filter it takes objects and links from the
 * first tab of the mapping pane's figure view; otherwise it keeps only those on the context's
 * current layer. It writes no layer definitions.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectSerializer;
import com.pelvonia.asteria.flowbuilder2.base.BaseUtil;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.base.LinkSerializer;
import com.pelvonia.asteria.flowbuilder2.component.ComponentSerializer;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingSerializer;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.property.MappingProperty;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.gui.property.Property;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MappingComponentSerializer extends ComponentSerializer {
    /**
     * The inner serializer reads this field on each call, so the mappings, the filter flag and the
     * current layer are taken as they stand when serialize runs.
     */
    private MappingSimulateContext context;
    /**
     * Consulted only when the context reports an item filter; its figure pane supplies the items
     * and arrows to write.
     */
    private MappingPane mappingPane;

    public MappingComponentSerializer(Document doc, MappingSimulateContext c, MappingPane mp) {
        super(doc);
        this.context = c;
        this.mappingPane = mp;
    }

    protected void processProperty(Property prop, Element el, boolean bBuilder) {
        // The element is created before the type checks so the mapping path and the generic path
        // fill the same node; bBuilder only picks which factory method creates it.
        Element elProp = bBuilder ? createBuilderElement("Property") : createElement("Property");

        if (prop instanceof FlowProperty) {
            FlowProperty fp = (FlowProperty) prop;
            // A FlowProperty is judged by what it wraps. If the wrapped property is not a
            // MappingProperty, the wrapper itself, not p, falls through to the generic path below.
            Property p = fp.getWrappedProperty();

            if (p instanceof MappingProperty) {
                processMappingProperty(prop, elProp);
                el.appendChild(elProp);
                return;
            }

        } else if (prop instanceof MappingProperty) {
            processMappingProperty(prop, elProp);
            el.appendChild(elProp);
            return;
        }

        // Every other property is appended only when assignToProperty returns true, so a property
        // it declines leaves no empty Property node behind.
        if (BaseUtil.assignToProperty(prop, elProp)) {
            el.appendChild(elProp);
        }
    }

    private void processMappingProperty(Property prop, Element el) {
        // The name attribute comes from prop, which may be the FlowProperty wrapper, while the
        // content ignores prop and comes entirely from the context's mappings.
        el.setAttribute("name", prop.getName());

        // A new serializer is built per property; being an inner class, it reaches this instance's
        // context and mappingPane.
        SimulateMappingSerializer ser = new SimulateMappingSerializer(getDocument());
        el.appendChild(ser.serialize(this.context.getMappings()));
    }

    protected Element processSyncDefinition(StreamDefinition sd) {
        // Delegates unchanged to the superclass handling of stream definitions.
        return super.processStreamDefinition(sd);
    }
    
    /*
     * プロセス時にMappingはシミュレートなので、ロジカルな状態のマッピングを定義する。
     * ただし、レイヤー指定でフィルタされた場合は、それも有効になる。
     */
    class SimulateMappingSerializer extends MappingSerializer {

        public SimulateMappingSerializer(Document doc) {
            super(doc);
        }

        @Override
        protected void processObjects(BaseHolder holder, Element el) {
            BaseObjectSerializer objectSerializer = getObjectSerializer();

            // In the filtered case the holder passed in is ignored; the items shown in tab 0 of
            // the figure pane are written instead, with no layer check.
            if (MappingComponentSerializer.this.context.hasItemFilter()) {
                // アイテムの選択で処理対象のフィルタがかかっている場合
                MappingFigurePane.FigurePane fp = MappingComponentSerializer.this.mappingPane.getMappingFigurePane()
                        .getTabComponentAt(0);
                for (MappingFigurePane.Item itm : fp.items()) {
                    BaseObject obj = itm.getBaseObject();
                    Element elObj = objectSerializer.serialize(obj);
                    el.appendChild(elObj);
                }
            } else {
                // 通常
                String layer = MappingComponentSerializer.this.context.getCurrentLayer();
                Iterator it = holder.objects();

                while (it.hasNext()) {
                    BaseObject obj = (BaseObject) it.next();
                    // Calling equals on layer requires the context's current layer to be non-null
                    // here; objects whose layer is null or different are skipped.
                    if (layer.equals(obj.getLayer())) {
                        Element elObj = objectSerializer.serialize(obj);
                        el.appendChild(elObj);
                    }
                }
            }
        }

        @Override
        protected void processLinks(BaseHolder holder, Element el) {
            LinkSerializer linkSerializer = getLinkSerializer();

            // Mirrors processObjects, taking arrows from tab 0 when filtered and otherwise only
            // the links on the current layer, so objects and links come from the same source.
            if (MappingComponentSerializer.this.context.hasItemFilter()) {
                MappingFigurePane.FigurePane fp = MappingComponentSerializer.this.mappingPane.getMappingFigurePane()
                        .getTabComponentAt(0);
                for (MappingFigurePane.Arrow arw : fp.arrows()) {
                    Link link = arw.getLink();
                    Element elLink = linkSerializer.serialize(link);
                    el.appendChild(elLink);
                }
            } else {
                String layer = MappingComponentSerializer.this.context.getCurrentLayer();
                Iterator it = holder.links();
                while (it.hasNext()) {
                    Link link = (Link) it.next();
                    if (layer.equals(link.getLayer())) {
                        Element elLink = linkSerializer.serialize(link);
                        el.appendChild(elLink);
                    }
                }
            }
        }

        /**
         * Left empty so the output carries no layers; the layer choice has already been applied to
         * objects and links above.
         */
        @Override
        protected void processLayers(Mappings map, Element elMap) {
            // nop レイヤーは出力しない
        }
    }
}
