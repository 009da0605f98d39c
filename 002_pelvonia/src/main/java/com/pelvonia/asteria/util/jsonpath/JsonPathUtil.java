package com.pelvonia.asteria.util.jsonpath;

import org.json.JSONArray;
import com.pelvonia.asteria.util.xml.QName;
import com.pelvonia.asteria.util.xml.VariableProvider;
import com.pelvonia.asteria.value.Value;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.Predicate;
import com.jayway.jsonpath.internal.path.PathCompiler;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsonPathUtil {
    /**
     * Documents are built and read with this package's JsonProvider, and every read gives a list,
     * so results are always a JSONArray.
     */
    private static final Configuration CONFIGURATION = Configuration.builder()
            .jsonProvider(new JsonProvider())
            .options(Option.ALWAYS_RETURN_LIST)
            .build();

    /**
     * A variable is "$" and a dotted name such as "$flow.name" or "$stream.a.b".
     */
    private static final Pattern VARIABLE_PATTERN =
            Pattern.compile("\\$([\\p{L}_][\\p{L}\\p{N}_]*(?:\\.[\\p{L}\\p{N}_]+)+)");

    private VariableProvider _variables = null;

    /**
     * The name of a variable used in a JSONPath expression, without the leading "$".
     */
    public static final class VariableName {
        private final String _name;

        public VariableName(String name) {
            _name = name;
        }

        @Override
        public String toString() {
            return _name;
        }
    }

    /**
     * Parses a JSON string, or wraps an already built JSONObject or JSONArray, as a document to
     * read and edit.
     */
    public static DocumentContext parse(Object json) {
        if (json instanceof String) {
            return JsonPath.using(CONFIGURATION).parse((String) json);
        }
        return JsonPath.using(CONFIGURATION).parse(json);
    }

    /**
     * Reads all items the path selects. A definite path that does not exist gives an empty array.
     */
    public static JSONArray read(DocumentContext document, String jsonPath) {
        try {
            return (JSONArray) document.read(jsonPath, new Predicate[]{});
        } catch (PathNotFoundException e) {
            return new JSONArray();
        }
    }

    public static JSONArray read(String json, String jsonPath) {
        return read(parse(json), jsonPath);
    }

    /**
     * Lists the variables used inside brackets of the expression, each name once, in order of
     * first use.
     */
    public static List<VariableName> getVariables(String expr) {
        Set<String> names = new LinkedHashSet<>();
        for (BracketTokenizer.BracketToken token : new BracketTokenizer().parse(expr)) {
            if (!token.isInside()) {
                continue;
            }
            Matcher m = VARIABLE_PATTERN.matcher(token.getToken());
            while (m.find()) {
                names.add(m.group(1));
            }
        }

        List<VariableName> list = new ArrayList<>();
        for (String name : names) {
            list.add(new VariableName(name));
        }
        return list;
    }

    /**
     * Evaluates an expanded path (see applyVariablesToExpr) on the JSON text and returns the
     * matches as JSON array text.
     */
    public String evaluate(String json, String jsonPath) {
        return read(json, jsonPath).toString();
    }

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
            // Matching is on "$" plus the local name where no further name character follows; the
            // namespace is ignored.
            String vname = "$" + qname.getLocalName();

            if (token.indexOf(vname) != -1) {
                Value value = _variables.getValue(qname);

                // A missing or null variable is written as the empty JSON string "".
                Object bareValue = "\"\"";
                if (value != null && ! value.isNull()) {
                    // String and datetime values are put in double quotes; other types are
                    // inserted as their toString form.
                    if (value.getType() == Value.TYPE_STRING || value.getType() == Value.TYPE_DATETIME) {
                        bareValue = "\"" + value.strValue().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
                    } else {
                        bareValue = value.getValue();
                    }
                }

                token = token.replaceAll(Pattern.quote(vname) + "(?![\\p{L}\\p{N}_.\\-])",
                        Matcher.quoteReplacement(bareValue.toString()));
            }
        }

        return token;
    }
}
