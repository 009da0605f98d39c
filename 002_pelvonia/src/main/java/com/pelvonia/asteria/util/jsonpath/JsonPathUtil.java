package com.pelvonia.asteria.util.jsonpath;

import com.pelvonia.asteria.util.xml.QName;
import com.pelvonia.asteria.util.xml.VariableProvider;
import com.pelvonia.asteria.value.Value;
import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.Predicate;
import com.jayway.jsonpath.internal.path.PathCompiler;

import java.util.ArrayList;
import java.util.List;

public class JsonPathUtil {
    private VariableProvider _variables = null;

    public void setVariableProvider(VariableProvider vbp) {
        _variables = vbp;
    }

    public VariableProvider getVariableProvider() {
        return _variables;
    }

    /**
     * Returns true or throws InvalidPathException; it never returns false.
     */
    public boolean isValidJsonPath(String expr) throws InvalidPathException {
        expr = applyVariablesToExpr(expr);
        PathCompiler.compile(expr, new Predicate[]{});

        return true;
    }

    @SuppressWarnings("rawtypes")
    public boolean test(String json, String expr) {
        try {
            expr = applyVariablesToExpr(expr);
            Object result = JsonPath.parse(json).read(expr, new Predicate[]{});
            // An empty list of matches counts as no match.
            if (result instanceof List) {
                return ((List) result).size() > 0;
            }

            return result != null;
        } catch (PathNotFoundException e) {
            return false;
        }
    }

    /**
     * Variables are substituted only inside brackets, so the leading "$" root and plain path
     * segments are left alone.
     */
    public String applyVariablesToExpr(String expr) {
        if (_variables == null) {
            return expr;
        }

        List<BracketTokenizer.BracketToken> tokens = new BracketTokenizer().parse(expr);

        List<String> list = new ArrayList<>();

        for (BracketTokenizer.BracketToken token : tokens) {
            if (token.isInside()) {
                list.add(applyVariablesToToken(token.getToken()));
            } else {
                list.add(token.getToken());
            }
        }

        return String.join("", list);
    }

    private String applyVariablesToToken(String token) {
        // Tokens without '$' cannot hold a variable, so the variable lookup is skipped.
        if (token.indexOf('$') == -1) {
            return token;
        }

        for (Object key : _variables.keySet()) {
            QName qname = (QName) key;
            // Matching is plain text on "$" plus the local name; the namespace is ignored.
            String vname = "$" + qname.getLocalName();

            if (token.indexOf(vname) != -1) {
                Value value = _variables.getValue(qname);

                // A missing or null variable is written as the empty JSON string "".
                Object bareValue = "\"\"";
                if (value != null && ! value.isNull()) {
                    // String and datetime values are put in double quotes; other types are
                    // inserted as their toString form.
                    if (value.getType() == Value.TYPE_STRING || value.getType() == Value.TYPE_DATETIME) {
                        bareValue = "\"" + value.strValue() + "\"";
                    } else {
                        bareValue = value.getValue();
                    }
                }

                token = token.replace(vname, bareValue.toString());
            }
        }

        return token;
    }
}
