/*
 * Resolves mapper link table paths that have no entry in the item map. It tries, in order: a
 * repair mapping from the project's load helper; for "CP/" paths, a category-property lookup and
 * then a conversion-hint lookup; and finally the creation of placeholder items marked unknown
 * along the path in the input or output model. The first step to produce an item wins. Flow
 * components are found by name through the flow.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectLoadHelper;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperLinkParser;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperTableModel;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItemWrapper;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingWrapper;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.gui.property.Property;

import java.util.StringTokenizer;

class FlowMapperLinkParser extends MapperLinkParser
{
    private Project _project;
    private Flow _flow;

    public FlowMapperLinkParser(Mappings map, Project project, Flow flow)
    {
        super(map);

        _project = project;
        _flow = flow;
    }

    protected MappingItemWrapper resolveUnknown(String table, boolean bInput)
    {
        MappingItemWrapper ret = null;

        // check repair information
        ProjectLoadHelper helper = _project.getLoadHelper();
        // If the repaired path is not in the map either, the later steps work on the repaired path
        // rather than the original.
        String resolved = helper.resolveUnknown(table);
        if(resolved!=null) {
            table = resolved;
            ret = (MappingItemWrapper)getItemMap(bInput).get(table);
        }

        if(ret!=null) return ret;
        
        // Category-property resolution is tried first, and conversion hints only when it yields
        // nothing.
        if(table.startsWith("CP/")) {
            ret = resolveCategoryProperty(table,bInput);
            if(ret==null) {
                ret = resolveConversionHint(table,bInput);
            }
        }

        if(ret!=null) return ret;

        // create unknown items along the table path
        MapperTableModel model = 
            (bInput) ? getMappings().getInputModel() : getMappings().getOutputModel();
        StringTokenizer st = new StringTokenizer(table,"/");
        // A path that is empty, or made only of separators, resolves to null.
        if(!st.hasMoreTokens()) return null;

        MappingWrapper target = model.getTopLevelItemEx(st.nextToken());
        // The top-level item must already exist; it is never created here.
        if(target==null) return null;

        while(st.hasMoreTokens()) {
            String name = st.nextToken();
            MappingWrapper temp = target.getChildEx(name);
            if(temp!=null) {
                target = temp;
                // An existing final segment is returned only if it is a MappingItemWrapper; an
                // existing group ends the walk with null.
                if(!st.hasMoreTokens() && temp instanceof MappingItemWrapper) {
                    ret = (MappingItemWrapper)temp;
                }
                continue;
            }
            
            // A missing middle segment becomes an unknown group, so the rest of the path can hang
            // beneath it.
            if(st.hasMoreTokens()) {
                temp = new MappingWrapper(name);
                temp.setUnknown(true);
                target.addChild(temp);
                target = temp;
                continue;
            }

            // Example: for "T/a/b" where only T exists, an unknown group "a" is added under T, and
            // an unknown item "b" is added under "a" and returned.
            ret = new MappingItemWrapper(name);
            ret.setUnknown(true);
            target.addChild(ret);
            // The model is notified once, after the leaf has been added.
            model.fireTableChanged(true);
        }

        return ret;
    }

    private MappingItemWrapper resolveCategoryProperty(String table, boolean bInput)
    {
        // Only the input side maps category properties.
        if(!bInput) return null;

        // table: CP/<3-char prefix><component>/<property>/<value>
        StringTokenizer st = new StringTokenizer(table,"/");
        // Exactly four segments are required; any other count yields null.
        if(st.countTokens()!=4) return null;

        st.nextToken();
        String cName = st.nextToken().substring(3);
        String propName = st.nextToken();
        String vName = st.nextToken();

        Component c = (Component)_flow.getObject(cName);
        if(c==null) return null;

        AdditionalPropertyInterface api = c.getAdditionalProperty(propName);
        if(!(api instanceof CategoryProperty)) return null;

        CategoryProperty prop = (CategoryProperty)api;
        // Only category properties tied to a sync connector are redirected.
        if(prop.getSyncConnectorName()==null) return null;

        // Example: "CP/abcComp1/Prop/V1" is looked up as "SD/SD:Comp1/SD:V/V1" in the input map.
        StringBuffer buf = new StringBuffer();
        buf.append("SD/SD:").append(cName).append("/SD:V/").append(vName);

        return (MappingItemWrapper)getItemMap(true).get(buf.toString());
    }

    private MappingItemWrapper resolveConversionHint(String table, boolean bInput)
    {
        // the last token of the table path is taken as the property name
        StringTokenizer st = new StringTokenizer(table,"/");
        // At least three segments are needed. Example: "CP/abcC1/g/p" takes component "C1" and
        // property "p".
        if(st.countTokens()<3) return null;

        st.nextToken();
        String cName = st.nextToken().substring(3);
        String propName = st.nextToken();
        while(st.hasMoreTokens()) propName = st.nextToken();

        Component c = (Component)_flow.getObject(cName);
        if(c==null) return null;

        Property prop = c.getProperty(propName);
        if(!(prop instanceof FlowProperty)) return null;

        String hint = ((FlowProperty)prop).getConversionHint();
        if(hint==null) return null;

        // On the input side, a hint mentioning RecordCount maps to the component's count item,
        // such as "SD/SD:C1/SD:COUNT".
        if(bInput && hint.contains("mapping=RecordCount")) {
            StringBuffer buf = new StringBuffer();
            buf.append("SD/SD:").append(cName).append("/SD:COUNT");
            return (MappingItemWrapper)getItemMap(true).get(buf.toString());
        }

        // Any other "mapping=" hint supplies the replacement path directly: "mapping=X/Y" is
        // looked up as "X/Y" in the input or output map.
        if(hint.startsWith("mapping=")) {
            String newTable = hint.substring("mapping=".length());
            return (MappingItemWrapper)getItemMap(bInput).get(newTable);
        }

        return null;
    }
}
