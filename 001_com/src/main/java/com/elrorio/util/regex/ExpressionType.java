/*
 * Maps each pattern syntax to a display name and one MatcherFactory. forName finds a constant by
 * that display name, and createMatcher hands pattern compilation to the factory.
 */
package com.elrorio.util.regex;

public enum ExpressionType {

    /**
     * This one factory instance is made case-insensitive once, when the constant is created, and
     * serves every matcher of this constant.
     */
    JAVA_REGULAR_EXPRESSION("Regular Expression", new JDKMatcherFactory().setCaseInsensitive()),
    WILDCARD("Wildcard", new WildcardMatcherFactory());

    /**
     * Compares against the display name, case-sensitively: "Wildcard" resolves, while "WILDCARD"
     * or null throws.
     */
    public static ExpressionType forName(String name) {
        for (ExpressionType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unsupported expression type name: " + name);
    }

    private final String name;
    private final MatcherFactory factory;

    ExpressionType(String name, MatcherFactory factory) {
        this.name = name;
        this.factory = factory;
    }

    public String getName() {
        return name;
    }

    public Matcher createMatcher(String pattern) throws MatcherFactory.OperationException {
        return factory.matcherFor(pattern);
    }

}
