/*
 * Resolves flow variables to values by a category and a name, drawing on the execute context's
 * flow, external, system, project and session variables plus any extra Mapable registered per
 * category. calcSnapshot copies the flow variables and flattens the external variables into the
 * shared map, and it sets a flag. After that, flow and exvar lookups read those copies instead of
 * the live context. The QName entry points split a local name such as "flow.x" at its first dot
 * and then use the category lookup. keySet lists every reachable name in the same "category.name"
 * form, so its results can be fed back into getValue(QName).
 */
package com.pelvonia.asteria.flowlibrary2.condition;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariables;
import com.pelvonia.asteria.util.ArrayListEx;
import com.pelvonia.asteria.util.value.ImmutableValue;
import com.pelvonia.asteria.util.value.NamedImmutableValueList;
import com.pelvonia.asteria.util.xml.QName;
import com.pelvonia.asteria.util.xml.VariableProvider;
import com.pelvonia.asteria.value.Mapable;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NamedVariables implements
        NamedImmutableValueList,
        VariableProvider
{
    public static final String PREFIX_FLOW  = "flow";
    public static final String PREFIX_SYSTEM = "system";
    public static final String PREFIX_EXVAR = "exvar";

    /**
     * Supplies every live variable list; all lookups outside the snapshot map go through it.
     */
    private ExecuteContext                  _context;
    /**
     * Set by calcSnapshot and never cleared in this class, so snapshot mode lasts for the life of
     * the instance.
     */
    private boolean                         _bSnapshot;
    /**
     * Holds the snapshot copies under "flow" and "exvar" and any Mapable added with setMapable,
     * keyed by category.
     */
    private Map<String, Mapable>            _map;


    public NamedVariables (ExecuteContext context)
    {
        _context = context;
        _bSnapshot = false;
        _map = new HashMap<String, Mapable> ();
    }

    /**
     * Must run before any lookup that should see frozen values; calling it again replaces the
     * earlier copies. With no external variables, no exvar entry is written, so snapshot exvar
     * lookups return null unless setMapable supplied one. Example: an external set named "ev1"
     * holding value "a" is stored under the key "ev1.a", the same form getValue expects for exvar
     * names.
     */
    public void calcSnapshot ()
    {
        _bSnapshot = true;
        _map.put (PREFIX_FLOW, (VariableList) _context.getFlowVariables ().clone ());

        Map<String, ExternalVariables> evMap = _context.getExternalVariablesMap ();
        if(evMap.size () > 0) {
            VariableList evList = new VariableList ();

            for(Iterator<ExternalVariables> it = evMap.values ().iterator (); it.hasNext (); ) {
                ExternalVariables ev = it.next ();
                String evName = ev._getVariablesName ();

                for (Iterator<String> i = ev._getNameList ().iterator (); i.hasNext (); ) {
                    String valueName = i.next ();
                    evList.putValue (
                            evName + "." + valueName,
                            new Value (ev.get (valueName)));
                }
            }
            _map.put (PREFIX_EXVAR, evList);
        }
    }

    public Mapable getMapable (String category)
    {
        return _map.get (category);
    }

    public void setMapable (String category, Mapable vp)
    {
        _map.put (category, vp);
    }

    /**
     * Flow, exvar and system are checked first and in a fixed order, so setMapable cannot shadow
     * system. A Mapable registered as "project" or "session" is checked before the context's own
     * list for that category. An unknown category with no registered Mapable gives null.
     */
    public Value getValue (String category, String name)
    {
        if (PREFIX_FLOW.equals (category)) {
            if (_bSnapshot) // snapshot
                return getValueByMap (category, name);
            else
                return _context.getFlowVariables ().getValue (name);
        } else if (PREFIX_EXVAR.equals (category)) {
            if (_bSnapshot) // snapshot
                return getValueByMap (category, name);
            else {
                // The first token picks the external variable set and the second the value inside
                // it; if either is missing or no set has that name, the result is null.
                String[] tokens = ExternalVariables.splitExprTokens (name);
                if (null != tokens && null != tokens [0] && null != tokens [1]) {
                    ExternalVariables ev = _context.getExternalVariables (tokens [0]);
                    if (null == ev)
                        return null;
                    return ev.get (tokens [1]);
                }
                else
                    return null;
            }
        } else if (PREFIX_SYSTEM.equals (category)) {
            return _context.getSystemVariables ().getValue (name);
        }

        Mapable vp = _map.get (category);
        if (vp != null)
            return vp.getValue (name);

        if ("project".equals (category))
            return _context.getProjectVariables ().getValue (name);

        else if ("session".equals (category))
            return _context.getSessionVariables ().getValue (name);

        return null;
    }
    /**
     * Used only in snapshot mode; if calcSnapshot stored nothing for the category, the lookup
     * yields null.
     */
    private Value getValueByMap (String category, String name)
    {
        Mapable vp = _map.get (category);
        if (vp != null)
            return vp.getValue (name);
        return null;
    }

    public ImmutableValue getImmutableValue (
        String category,
        String name
    )
    {
        return getValue (category, name);
    }

    /**
     * Index lookup covers only project, flow, session and system, read live from the context;
     * exvar and Mapables registered by category always give null here.
     */
    public ImmutableValue getImmutableValue (
        String category,
        int    index
    )
    {
        if ("project".equals (category))
            return _context.getProjectVariables ().getValue (index);

        else if (PREFIX_FLOW.equals (category))
            return _context.getFlowVariables ().getValue (index);

        else if ("session".equals (category))
            return _context.getSessionVariables ().getValue (index);

        else if (PREFIX_SYSTEM.equals (category))
            return _context.getSystemVariables ().getValue (index);

        return null;
    }

    /**
     * Names are added in order: flow, system, exvar, registered map entries, project, then
     * session. External values are written as "exvar.<set>.<value>", which getValue(QName) splits
     * back into category "exvar" and name "<set>.<value>".
     */
    public Set<QName> keySet ()
    {
        Set<QName> set = new ArrayListEx<QName> ();

        buildKeySet (set, _context.getFlowVariables (), PREFIX_FLOW);
        buildKeySet (set, _context.getSystemVariables (), PREFIX_SYSTEM);

        for(Iterator<ExternalVariables> varIt = _context.getExternalVariablesMap ().values ().iterator (); varIt.hasNext (); ) {
            ExternalVariables ev = varIt.next ();
            List<String> list = ev._getNameList ();
            for (int i=0; i<list.size (); i++) {
                StringBuilder buf = new StringBuilder (PREFIX_EXVAR);
                buf.append (".").append (ev._getVariablesName ()).append (".").append (list.get (i));
                set.add (new QName (null, buf.toString ()));
            }
        }

        for(Iterator<Map.Entry<String, Mapable>> it = _map.entrySet ().iterator (); it.hasNext (); ) {
            Map.Entry<String, Mapable> entry = it.next ();
            String cat = entry.getKey ();
            Mapable map = entry.getValue ();
            buildKeySet (set, map, cat);
        }

        buildKeySet (set, _context.getProjectVariables (), "project");
        buildKeySet (set, _context.getSessionVariables (), "session");

        return set;
    }

    /**
     * Each key becomes a QName with no namespace and the local name "category.name", for example
     * "session.user".
     */
    private void buildKeySet (Set<QName> set, Mapable mapable, String category)
    {
        if(mapable.size () == 0)
            return;

        for(Iterator<String> it = mapable.keySet ().iterator (); it.hasNext (); ) {
            String name = it.next ();
            set.add (new QName (null, category + "." + name) );
        }
    }

// implementation for VariableProvider

    public Value getValue (QName qname)
    {
        // Only names without a namespace are resolved. The split is at the first dot, so
        // "exvar.ev1.a" gives category "exvar" and name "ev1.a". A name without a dot yields null.
        if (qname.getNamespaceURI () != null)
            return null;
        String localName = qname.getLocalName ();
        int idx = localName.indexOf ('.');
        if (idx == -1)
            return null;
        String cat = localName.substring (0, idx);
        String name = localName.substring (idx + 1);
        return getValue (cat, name);
    }

    public boolean isAvailable (QName qname)
    {
        // A variable that exists but resolves to null counts as unavailable.
        return null != getValue (qname);
    }

}
