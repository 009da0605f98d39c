/*
 * Pattern layout that parses with FPatternParser, so patterns can use the flow conversion letters.
 * A null pattern falls back to "%m%n".
 */
package com.pelvonia.asteria.flowengine2.log;

import com.pelvonia.log.PatternLayout;
import com.pelvonia.log.helpers.PatternParser;

public class FPatternLayout extends PatternLayout {
    public FPatternLayout() {
        this("%m%n");
    }
    public FPatternLayout(String pattern) {
        super(pattern);
    }

    public PatternParser createPatternParser(String pattern) {
        return new FPatternParser((pattern == null) ? "%m%n" : pattern);
    }
}
