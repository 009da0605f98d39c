package com.elrorio.util.cli;

import com.elrorio.util.Assert;

/**
 * Command line option with one or more symbols.
 *
 * <br><br>
 *
 * Option is required, its value is a combination of one or more of the option symbols and is always at the
 * position specified by constructor.
 */
public class CombinedOption extends SingleOption {

    /**
     * Creates instance of option.
     *
     * @param name option letter(s);
     * @param position option position in collection.
     */
    public CombinedOption(String name, int position) {
        // Always required, so an absent or unreachable argument at this position throws.
        super(name, true, position);
    }

    /**
     * Accepts an argument only if every character is one of this option's letters. For example,
     * with name "abc", "ca" passes and "cx" fails the assertion. An empty argument passes.
     */
    protected boolean found(String option) {
        for (int i = 0; i < option.length(); i++) {
            Assert.isTrue(this.name.indexOf(option.charAt(i)) >= 0, "unknown option");
        }

        return true;
    }

}
