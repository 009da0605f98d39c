/*
 * Presents an aspect definition (Xsf) and its formats as read-only wrappers for specification
 * output. Name, file path and description are read straight from the wrapped Xsf. getFormats wraps
 * each Format in a FormatWrapper that copies its name, type, description, ID and stream definition
 * when it is built. searchReference runs one reference search over all format IDs of the Xsf,
 * caches the results in _refList, and on every call filters that cached list for the requested
 * format ID.
 */
package com.pelvonia.asteria.flowbuilder2.specs;

import com.pelvonia.asteria.flowbuilder2.aspect.AspectUtil;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.search.SearchEngine;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;
import com.pelvonia.asteria.flowengine2.aspect.Format;
import com.pelvonia.asteria.flowengine2.aspect.Property;
import com.pelvonia.asteria.flowengine2.aspect.Xsf;
import com.pelvonia.asteria.flowengine2.search.AspectOrientatedHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AspectWrapper{

    private IndexWrapper _index;
    private RootContext _root;
    private Xsf xsf;

    /**
     * Search results for every format of this Xsf. The list is filled on the first searchReference
     * call and reused afterwards; null means no search has run yet.
     */
    private List _refList=null; // 참조정보 리스트


    public AspectWrapper(RootContext root, Xsf aspect, IndexWrapper index){
        _root = root;
        _index = index;
        xsf = aspect;
    }

    public String getName(){
        return xsf.getPropertyName();
    }

    public String getFilePath(){
        return xsf.getFilePath();
    }

    public String getDescription(){
        return xsf.getPropertyValue("Description");
    }

    /**
     * Builds new FormatWrapper objects on each call, one per Format in the Xsf's order, so callers
     * receive fresh snapshots rather than shared instances.
     */
    public List<FormatWrapper> getFormats(){
        List fmts = xsf.getFormats();
        List ret = new ArrayList();

        for (int ff=0;  ff < fmts.size(); ff++){
            ret.add(new FormatWrapper((Format)fmts.get(ff)));
        }

        return ret;
    }

    /**
     * Returns the cached results whose format ID, after Format.parseID, equals formatId. A null
     * formatId throws NullPointerException from equals.
     */
    public List searchReference(String formatId){ // [WARNING] Xsf , Format 정보를 같이했으면...
        if (_refList==null){
            String[] ids = xsf.formatIdArray();

            SearchEngine engine = new SearchEngine(_root);
            try{
                _refList = engine.searchAspectOrientated(ids);
            }catch(IOException e){
                // A failed search is cached as an immutable empty list, so later calls return no
                // references without retrying.
                _refList = Collections.EMPTY_LIST;
            }
        }

        ArrayList ret = new ArrayList(_refList.size());
        for (int i = 0; i < _refList.size(); i++){
            AspectOrientatedHandler.TargetResult result = (AspectOrientatedHandler.TargetResult)_refList.get(i);
            if (formatId.equals(Format.parseID(result.getFormatId())))
                ret.add(result);
        }

        return ret;
    }

    /**
     * Snapshot of one Format. The scalar values are read once in the constructor, and later
     * changes to the Format do not show up here. Field and property lookups go through the
     * converted stream definition.
     */
    public static class FormatWrapper{ // [WARNING] Format Wrapper.
        String name, description, type, id;
        boolean hasFields = false;
        StreamDefinition streamDef;

        FormatWrapper(Format f){
            name = f.getAttr("name"); // [WARNING] Format interface 에 getName 이 있었으면...
            type = StreamType.toString(f.getFormatType().type()); // [WARNING] getFormatType 에서 직접 type 출력기능 추가.
            description = f.getPropertyValue("FormatDescription");
            id = f.getID();

            streamDef = AspectUtil.convertStreamDefinition(f);
            Property fldDef = (Property)(Object)f.getProperty("FieldDefinition");
            // hasFields stays false when the Format has no FieldDefinition property, and becomes
            // true only when that property has at least one child property.
            if (fldDef!=null) hasFields = fldDef.getProperties().size() > 0;
        }

        public String getName(){
            return name;
        }

        public String getDescription(){
            return description;
        }

        public String getType(){
            return type;
        }

        public String getID(){
            return id;
        }

        public boolean hasFields(){
            return hasFields;
        }

        public List getProperties(){
            return Util.getProperties(streamDef);
        }

        /**
         * Lists the fields of the stream definition in index order; an absent FieldDefinition
         * yields an empty list.
         */
        public List<Property> getFields(){
            ArrayList list = new ArrayList();

            FieldDefinition fd = streamDef.getFieldDefinition();
            if (fd!=null){
                for (int i = 0; i < fd.size(); i++){
                    list.add(fd.getField(i));
                }
            }
            return list;
        }

        private void appendProperty(List<Property> lst, Property p, List children){
            lst.add(p);
            for (int cc =0; cc < children.size(); cc++){
                Property prop = (Property)children.get(cc);
                appendProperty(lst, prop, prop.getProperties());
            }
        }

        /**
         * Non-XML fields return their plain name. XML fields get two dashes per depth level, an
         * '@' prefix for attributes and a '[]' suffix for repeating elements; for example, a
         * repeating element named item at depth 2 becomes ----item[].
         */
        public String getFieldName(Field f){
            if (!(f instanceof FieldXML)) return f.getName();
            FieldXML fx = (FieldXML)f;

            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < fx.getDepth(); i++){
                buf.append("--");
            }
            if (fx.isAttribute()) buf.append('@');
            buf.append(fx.getName());
            if (fx.isRepeat()) buf.append("[]");

            return buf.toString();
        }

    }


}
