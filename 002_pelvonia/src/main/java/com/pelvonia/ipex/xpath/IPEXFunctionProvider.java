/*
 * Resolves extension functions in one fixed namespace URI, supporting the local names node-set and
 * evaluate. getFunction checks a TreeMap cache first and creates a function on a miss, caching
 * node-set but not evaluate. isAvailable answers the same question without creating anything.
 */
package com.pelvonia.ipex.xpath;

import java.util.TreeMap;

public class IPEXFunctionProvider implements FunctionProvider {
    private TreeMap<String, Function> _map;

    public IPEXFunctionProvider() {
        _map = new TreeMap<String, Function>();
    }

    public Function getFunction(Name name) {
        Function function = null;

        // Any other namespace, or a null one, yields null.
        if (name.first != null && ((String)name.first).equals("http://www.pelvonia.com/ipex")) {
            String strLocalName = (String)name.second;
            Function it = _map.get(strLocalName);

            if (it != null) {
                function = it;
            }
            else {
                // bInsert stays true for unknown names as well, but nothing is stored because
                // function is still null.
                boolean bInsert = true;

                if (strLocalName.equals("node-set")) {
                    function = new FunctionNodeSet();
                }
                else if (strLocalName.equals("evaluate")) {
                    function = new FunctionEvaluate();
                    bInsert = false; // evaluate() is not cached
                }

                if (function != null && bInsert) {
                    _map.put(strLocalName, function);
                }
            }
        }

        return function;
    }

    public boolean isAvailable(Name name) {
        boolean bAvailable = false;

        if (name.first != null && ((String)name.first).equals("http://www.pelvonia.com/ipex")) {
            String strLocalName = (String)name.second;

            if (_map.containsKey(strLocalName)) {
                bAvailable = true;
            }
            else {
                // Both names count as available even before getFunction has cached them.
                bAvailable = strLocalName.equals("node-set") ||
                             strLocalName.equals("evaluate");
            }
        }

        return bAvailable;
    }
}
