package com.elrorio.inet.scp.protocol.marshaling;

/**
 * Command option.
 *
 * @see CommandLine
 */
public enum CommandOption {

    /**
     * The letters are the SCP command-line flags; parse and format both map through value, so
     * changing one changes the wire text.
     */
    PRESERVE_FILE_ATTRIBUTES('p'),
    RECURSIVE('r'),
    WRITE('t'),
    READ('f'),
    TARGET_DIRECTORY('d');

    /**
     * Command option value.
     */
    public final char value;

    /**
     * Provides method for Mapping option to corresponding character.
     *
     * @param value Character to find option for.
     * @return Option, never {@code null}.
     * @throws IllegalArgumentException if no option matches the value.
     */
    public static CommandOption optionFor(char value) {
        // Linear scan over the constants; an unmatched letter throws, which CommandLineFormat
        // catches and ignores.
        for (CommandOption option : values())
            if (option.value == value)
                return option;
        throw new IllegalArgumentException("Unsupported value: " + value);
    }

    /**
     * Constructor.
     * @param value Option value to set.
     */
    private CommandOption(char value) {
        this.value = value;
    }

}
