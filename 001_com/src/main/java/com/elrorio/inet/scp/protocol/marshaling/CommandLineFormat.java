/*
 * Tokenizes and renders SCP command lines without keeping state. parse reads whitespace-separated
 * words: the first must be "scp" in any case, words starting with '-' add one option per known
 * character, and the first other word starts the path, which takes the rest of the input. format
 * writes "scp", the options and the path, and quotes a path that contains a space.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.util.StringTools;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

/**
 * {@link CommandLine} string representation helper methods.<br/><br/>
 *
 * All parsing is made in lenient mode: unknown option characters are ignored.
 */
public class CommandLineFormat {

    /**
     * Parses command line.
     *
     * @param data Data to parse, cannot be {@code null}.
     * @return Command line, not {@code null}.
     * @throws IOException If an I/O error has occurred.
     */
    public static CommandLine parse(String data) throws IOException {
        StringReader reader = new StringReader(data);

        // readWord returns null on blank input, and the equalsIgnoreCase check then fails.
        String command = readWord(reader);
        assertCommandValid(command);

        List<CommandOption> options = new LinkedList<CommandOption>();
        String path = null;
        String word;
        // Options must come before the path, because parsePath reads everything left. "scp -f my
        // file.txt" gives the path "my file.txt", and in "scp a.txt -f" the "-f" becomes part of
        // the path.
        while (!eof(word = readWord(reader))) {
            if (isOption(word))
                parseOptions(word, options);
            else if (path != null)
                throw new IOException("Unexpected command line part: " + word);
            else
                path = parsePath(word, reader);
        }

        // Unknown characters are dropped, so "scp -xyz a" fails here because it has no recognised
        // option.
        assertHasOptions(options);

        // A missing path is allowed and becomes the empty string.
        if (path == null)
            path = "";

        return new CommandLine(path, options);
    }

    /**
     * Formats value.
     *
     * @param value Command line to format, cannot be {@code null}.
     * @param formatOptionsSeparated Format options separated by hyphens.
     * @return String representation of value, not null.
     */
    public static String format(CommandLine value, boolean formatOptionsSeparated) {
        // Options [READ, PRESERVE] with the path "a b" give "scp -f -p \"a b\"" when separated, or
        // "scp -fp \"a b\"" when not.
        String optionsLine = formatOptions(value.options, formatOptionsSeparated);
        String path = formatPath(value.path);
        return String.format("scp %s %s", optionsLine, path);
    }

    /**
     * Skips leading whitespace, then collects characters up to the next whitespace character. That
     * whitespace character is consumed and not kept.
     */
    private static String readWord(StringReader reader) throws IOException {
        StringBuilder buf = new StringBuilder();

        int ch;
        while (!eof(ch = reader.read()) && Character.isWhitespace((char) ch))
            ;

        if (eof(ch))
            return null; // stream is empty

        do {
            buf.append((char) ch);
        } while (!eof(ch = reader.read()) && !Character.isWhitespace((char) ch));
        return buf.length() > 0 ? buf.toString() : null;
    }

    private static boolean isOption(String word) {
        return word.startsWith("-");
    }

    /**
     * Starts at index 1 to skip the hyphen, so a lone "-" adds nothing. A repeated character adds
     * a repeated entry.
     */
    private static void parseOptions(String line, List<CommandOption> options) {
        for (int i = 1; i < line.length(); i++) {
            char optionValue = line.charAt(i);

            try {
                CommandOption option = CommandOption.optionFor(optionValue);
                options.add(option);
            } catch (Exception e) {
                // lenient
            }
        }
    }

    /**
     * The space added after the first word replaces the separator that readWord consumed. Further
     * whitespace comes straight from the reader, so "a  b" stays "a  b". The trailing space of a
     * one-word path is removed by trim before quote stripping.
     */
    private static String parsePath(String line, StringReader reader) throws IOException {
        StringBuilder buf = new StringBuilder(line);
        buf.append(' ');
        int ch;
        while (!eof(ch = reader.read()))
            buf.append((char) ch);
        return StringTools.strip(buf.toString().trim(), "\"", "\"");
    }

    private static void assertCommandValid(String command) throws IOException {
        if (!"scp".equalsIgnoreCase(command))
            throw new IOException("Unexpected command: " + command);
    }

    private static void assertHasOptions(List<CommandOption> options) throws IOException {
        if (options.isEmpty())
            throw new IOException("Required options not present.");
    }

    private static void assertHasPath(String path) throws IOException {
        if (path == null)
            throw new IOException("Path not present.");
    }

    private static boolean eof(int ch) {
        return ch == -1;
    }

    private static boolean eof(String line) {
        return line == null;
    }

    /**
     * Starts with one hyphen, so an empty list gives just "-".
     */
    private static String formatOptions(List<CommandOption> options, boolean formatOptionsSeparated) {
        StringBuilder buf = new StringBuilder("-");
        int i = 0;
        for (CommandOption option: options) {
            if (i++ > 0 && formatOptionsSeparated)
                buf.append(" -");
            buf.append(option.value);
        }
        return buf.toString();
    }

    private static String formatPath(String path) {
        // Only a space triggers quoting; a tab or other whitespace does not.
        return path.contains(" ") ? "\"" + path + "\"" : path;
    }

    private CommandLineFormat() {
    }

}
