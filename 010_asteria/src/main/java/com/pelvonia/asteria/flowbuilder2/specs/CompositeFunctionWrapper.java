/*
 * Wraps a composite function from a function library for specification output. The constructor
 * builds a FunctionWrapper for each contained function, numbers them under the function's own ID,
 * and passes image offsets taken from the mapper container. These wrappers back getFunctions and
 * the inherited getObjectId lookup. Layer and image queries read the mapper container or the
 * function on each call, while searchSubFunction runs its search once and caches the result.
 */
package com.pelvonia.asteria.flowbuilder2.specs;

import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.mapper.Layer;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperContainer;
import com.pelvonia.asteria.flowbuilder2.search.SearchEngine;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CompositeFunctionWrapper extends BaseHolderWrapper{

    /**
     * The ID is F plus the function's one-based position in its owning library, so the function at
     * index 2 gets F3.
     */
    private static String generateId(CompositeFunction func){
        int n = func.getOwnerLib().indexOfChild(func);

        return "F" + Integer.toString(n+1);
    }

    private List _searchList = null; // search 결과 리스트

    public CompositeFunctionWrapper(CompositeFunction func){
        super(func, generateId(func));

        // make function list
        MapperContainer mc = (MapperContainer)func.getContext().getFrameContent();
        // Both mapper tables are expanded before the input table's image width is read for the X
        // offset.
        mc.getInputTable().expandMappedItem();
        mc.getOutputTable().expandMappedItem();
        int idx =0;
        // Function wrappers get an X offset one past the input table image width and a Y offset
        // equal to the image label height.
        int offsetX = mc.getInputTable().getImageWidth() + 1;
        int offsetY = mc.getImageLabelHeight();

        for (Iterator it = func.objects(); it.hasNext(); ){
            Function mf = (Function)it.next();
            // Child IDs append M and a one-based counter to this function's ID, for example F3M1
            // and F3M2, in iteration order.
            _objectList.add(new FunctionWrapper(mf, getId() + 'M' + Integer.toString(++idx), offsetX, offsetY) );
        }
    }

    public String getFunctionLibName(){
        CompositeFunction func = (CompositeFunction)getWrappedObject();
        return func.getOwnerLib().getName();
    }

    /**
     * Returns the internal list itself, so any change by the caller alters what getObjectId and
     * getFunctions(String) see.
     */
    public List getFunctions(){
        return _objectList;
    }

    /**
     * Keeps the wrappers whose function layer equals layerName; a null layerName throws
     * NullPointerException.
     */
    public List getFunctions(String layerName){
        ArrayList list = new ArrayList(_objectList.size());
        for (int i = 0; i < _objectList.size(); i++){
            FunctionWrapper fw = (FunctionWrapper)_objectList.get(i);

            if (layerName.equals(((Function)fw.getWrappedObject()).getLayer()))
                list.add(fw);
        }

        return list;
    }

    public int getFunctionCount(String layerName){
        return getFunctions(layerName).size();
    }

    public List getVariables(){
        ArrayList list = new ArrayList();

        CompositeFunction func = (CompositeFunction)getWrappedObject();
        VariableDefinition vd = func.getVariables();
        for (int i = 0; i < vd.size(); i++){
            list.add(vd.getField(i));
        }

        return list;
    }
    public boolean hasVariables(){
        CompositeFunction func = (CompositeFunction)getWrappedObject();
        VariableDefinition vd = func.getVariables();
        return vd.size() > 0;
    }

    public int getImageCount(){
        CompositeFunction func = (CompositeFunction)getWrappedObject();
        MapperContainer mc = (MapperContainer)func.getContext().getFrameContent();
        return mc.getLayerCount(); // [TODO] 이름을 getLayerCout() 으로 ?
    }

    public String getImageName(int idx){
        CompositeFunction func = (CompositeFunction)getWrappedObject();
        MapperContainer mc = (MapperContainer)func.getContext().getFrameContent();
        return mc.getLayerName(idx);
    }

    public Layer getLayer(int idx){
        CompositeFunction func = (CompositeFunction)getWrappedObject();
        return func.getLayer(idx);
    }
    
    /**
     * A layer counts as defined when it exists and has a condition or a description.
     */
    public boolean isLayerDefined(int idx){
        Layer l = getLayer(idx);
        if (l==null) return false;
        
        return l.getCondition()!=null || l.getDescription()!=null;
    }

    public int getMinInputCount(){
        CompositeFunction func = (CompositeFunction)getWrappedObject();
        return func.getMinInputCount();
    }

    public int getMaxInputCount(){
        CompositeFunction func = (CompositeFunction)getWrappedObject();
        return func.getMaxInputCount();
    }


    /**
     * Counts the contained objects on the function itself rather than the wrappers, and unlike
     * getFunctionCount(String) applies no layer filter.
     */
    public int getFunctionCount(){
        CompositeFunction func = (CompositeFunction)getWrappedObject();
        return func.getObjectCount();
    }

    /**
     * Runs searchSubFunction through the function's context with the library path and this
     * function's name. The result, or an immutable empty list after an IOException, is cached and
     * returned on later calls without searching again.
     */
    public List searchSubFunction(){
        if (_searchList!=null) return _searchList;

        CompositeFunction func = (CompositeFunction)getWrappedObject();
        SearchEngine engine = new SearchEngine(func.getContext());
        try{
            _searchList = engine.searchSubFunction(func.getOwnerLib().getFilePath(), getName());
        }catch(IOException e){
            _searchList = Collections.EMPTY_LIST;
        }

        return _searchList;
    }

}
