/*
 * Builds the property holder for a selection of several objects. It keeps only the property names
 * that every object offers under the given category, each with a matching type, and wraps each
 * group in a MultipleProperty. The first object decides which names can qualify and their order in
 * seqList. Each later object can only extend a group that already holds one entry per earlier
 * object, and names in ignoreNames are skipped.
 */
package com.pelvonia.gui.property;

import com.pelvonia.gui.property.inspector.PropertyEditable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MultiplePropertyHolder extends AbstractPropertyHolder
{
    public MultiplePropertyHolder(List objectList, String category )
    {
        this(objectList, category, null);
    }

    public MultiplePropertyHolder(List objectList, String category, List ignoreNames )
    {
        // The label counts the selection: three objects give "3 Selection", and an empty list
        // gives "0 Selection" with no properties.
        super(objectList.size() + " Selection");

        HashMap map = new HashMap();
        ArrayList seqList = new ArrayList();

        for ( int i=0; i<objectList.size(); ++i )
        {
            PropertyEditable pe = (PropertyEditable)objectList.get(i);
            Iterator it = pe.getPropertyHolder(category).getProperties();
            while ( it.hasNext() )
            {
                Property prop = (Property)it.next();
                if ( ignoreNames != null && ignoreNames.contains(prop.getName()) )
                {
                    continue;
                }
                List list = (List)map.get(prop.getName());
                if ( list == null )
                {
                    if ( i == 0 )
                    {
                        list = new ArrayList();
                        list.add(prop);
                        map.put(prop.getName(), list);
                        seqList.add(prop.getName());
                    }
                    continue;
                }

                // The list size must equal i. A smaller list means an earlier object lacked the
                // name; a larger one means this object already supplied it, so a name repeated
                // within one object is ignored.
                if ( list.size() != i )
                {
                    continue;
                }

                // compare list element, existence and type

                int compareCount = 0;
                for ( int j=0; j<list.size(); ++j )
                {
                    Property prop2 = (Property)list.get(j);
                    if ( !compareProperty(prop, prop2) )
                    {
                        break;
                    }
                    ++compareCount;
                }

                // add property
                if ( compareCount == i )
                {
                    list.add(prop);
                }
            }
        }

        for ( int i=0; i<seqList.size(); ++i )
        {
            String name = (String)seqList.get(i);
            List list = (List)map.get(name);
            // Only complete groups are kept. With three objects where the third lacks "color",
            // that list holds 2 entries and is dropped.
            if ( list.size() == objectList.size() )
            {
                Property prop = (Property)list.get(0);
                MultipleProperty mp = new MultipleProperty(prop);
                for ( int j=1; j<list.size(); ++j )
                {
                    mp.add((Property)list.get(j));
                }
                addProperty(mp);
            }
        }
    }

    private static boolean compareProperty(Property p1, Property p2)
    {
        // Properties match when their getType strings are equal; their names already match through
        // the map key.
        if ( !p1.getType().equals(p2.getType()) )
        {
            return false;
        }

        return true;
    }
}
