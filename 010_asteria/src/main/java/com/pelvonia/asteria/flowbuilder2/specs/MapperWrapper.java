package com.pelvonia.asteria.flowbuilder2.specs;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.mapper.Layer;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperContainer;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Wrapper for Component (Mapper)
 */
public class MapperWrapper extends ComponentWrapper
{
    /**
     * Filled once in the constructor, in the order of mappings.objects(); later changes to the
     * mappings are not reflected here.
     */
    private List _list = new ArrayList();//List<FunctionWrapper>

    /**
     *
     * @param c
     * @param id  ex) "P1M" ("F1M3")
     */
    public MapperWrapper(Component c, String id)
    {
        super(c, id);
        Mappings mappings = getWrappedMappings();

        MapperContainer container =
            (MapperContainer) mappings.getContext().getFrameContent();

        // Both tables are expanded before the input table's width is read below.
        container.getInputTable().expandMappedItem();
        container.getOutputTable().expandMappedItem();

        int idx = 0;
        // Buttons start one pixel right of the input table image; e.g. an image width of 200 puts
        // them at x=201.
        int offsetX = container.getInputTable().getImageWidth() + 1;//X offset of mapper buttons
        int offsetY = container.getImageLabelHeight();//Y offset of mapper buttons
        

        // Numbering starts at 1 and follows iteration order; e.g. id "F1M3" gives "F1M3M1",
        // "F1M3M2", and so on.
        for (Iterator it = mappings.objects(); it.hasNext();)
        {
            Function func = (Function) it.next();
            // ex) id="P1M3": MapperNo=3 
            _list.add(new FunctionWrapper(func, id + "M" + Integer.toString(++idx), offsetX, offsetY));
        }
    }
    /**
     * Get wrapped mappings. (Mapper component)
     *
     * @return
     */
    public Mappings getWrappedMappings()
    {
        Component c = (Component) getWrappedObject();
        return (Mappings) c.getAttribute(Mappings.KEY);
    }


    /**
     * Get image count.
     *
     * @return 
     */
    public int getImageCount()
    {
        Mappings mappings = getWrappedMappings();
        MapperContainer container = (MapperContainer) mappings.getContext().getFrameContent();

        return container.getLayerCount();
    }
    /**
     * Get image name of index.
     *
     * @param idx
     * @return 
     */
    public String getImageName(int idx)
    {
        Mappings mappings = getWrappedMappings();
        MapperContainer container = (MapperContainer) mappings.getContext().getFrameContent();

        return container.getLayerName(idx);
    }
    /**
     * Get layer for specific image index.
     *
     * @param idx
     * @return
     */
    public Layer getLayer(int idx)
    {
        return getWrappedMappings().getLayer(idx);
    }
    /**
     * Check whether description or condition is defined for the layer.
     *
     * @param idx
     * @return
     */
    public boolean isLayerDefined(int idx)
    {
        Layer layer = getLayer(idx);
        // An index with no layer counts as undefined rather than failing.
        if (layer == null)
        {
            return false;
        }
        else
        {
            return (layer.getCondition() != null)
                   || (layer.getDescription() != null);
        }
    }
    /**
     * Get All Functions defined in Mappings.
     *
     * @return
     */
    public List getFunctions()
    {
        // Returns the internal list itself, so changes made by a caller affect this wrapper.
        return _list;
    }
    /**
     * Get All Functions on the Layer.
     *
     * @return
     */
    public List getFunctions(String layerName)
    {
        // Keeps the mapping order of the wrappers. layerName must not be null, because equals is
        // called on it.
        ArrayList list = new ArrayList(_list.size());
        for (int i = 0; i < _list.size(); i++)
        {
            FunctionWrapper fw = (FunctionWrapper) _list.get(i);
            if(layerName.equals(((Function)fw.getWrappedObject()).getLayer()))
            {
                list.add(fw);
            }
        }
        return list;
    }


    /**
     * Whether has function or not?
     *
     * @return
     */
    public boolean hasFunction()
    {
        return _list.size() > 0;
    }
    public int getFunctionCount()
    {
        return _list.size();
    }
    /**
     * Function count on the Layer.
     *
     * @param layerName
     * @return
     */
    public int getFunctionCount(String layerName)
    {
        return getFunctions(layerName).size();
    }
    /**
     * Get Function id by function name.
     * This makes wrong when same name function is used.
     *
     * @param name
     * @return
     */
    public String getFunctionId(String name)
    {
        // The first wrapper in mapping order whose name matches wins. An empty string means no
        // match.
        for(int i = 0; i < _list.size(); i++)
        {
            FunctionWrapper fw = (FunctionWrapper) _list.get(i);
            if(fw.getName().equals(name))
            {
                return fw.getId();
            }
        }
        return "";
    }
}
