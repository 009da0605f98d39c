package com.pelvonia.ipex.xpath;

/**
 * Compiles XPath expressions and patterns, building a new scanner for each call.
 */
public class Creator
{
    /**
     * Parses a string and returns a compiled XPath expression in a object of
     * type {@link Expr}.
     * 
     * @param strExpr
     *            Valid XPath expression
     * @param variableBindingProvider
     *            For resolving the names of XPath Variables
     * @param namespaceProvider
     *            For resolving the prefixes of XML Namespaces
     * @param functionProvider
     *            For including additional functions in the function library of
     *            the compiler
     * @return Compiled XPath expression
     * @exception XPathException
     *                Invalid expression is supplied.
     */
    public Expr createExpr(String strExpr, VariableBindingProvider variableBindingProvider, NamespaceProvider namespaceProvider, FunctionProvider functionProvider) throws XPathException
    {
        // The caller's provider is wrapped in an XPathFunctionProvider before parsing.
        final XPathFunctionProvider fp = new XPathFunctionProvider(functionProvider);
        // The first argument is false here and true in createPattern. That flag and the getter
        // used for the result are the only differences between the two methods.
        final xpath_scan scan = new xpath_scan(false, strExpr, variableBindingProvider, namespaceProvider, fp);

        // Any non-zero parse result becomes XPathException code 7, and no partial expression is
        // returned.
        if (scan.parse() != 0)
        {
            throw new XPathException((short) 7);
        }

        return scan.getResultExpr();
    }

    /**
     * Parses a string and returns a compiled XPath Pattern expression in a
     * object of type {@link Pattern}.
     * 
     * @param strPattern
     *            Valid XPath Pattern
     * @param variableBindingProvider
     *            For resolving the names of XPath variables
     * @param namespaceProvider
     *            For resolving the prefixes of XML namespaces
     * @param functionProvider
     *            For including additional function in the function library of
     *            the compiler
     * @return Compiled XPath Pattern
     * @exception XPathException
     *                Invalid pattern is supplied.
     */
    public Pattern createPattern(String strPattern, VariableBindingProvider variableBindingProvider, NamespaceProvider namespaceProvider, FunctionProvider functionProvider) throws XPathException
    {
        final XPathFunctionProvider fp = new XPathFunctionProvider(functionProvider);
        final xpath_scan scan = new xpath_scan(true, strPattern, variableBindingProvider, namespaceProvider, fp);

        // Same failure code as createExpr.
        if (scan.parse() != 0)
        {
            throw new XPathException((short) 7);
        }

        return scan.getResultUnion();
    }
}
