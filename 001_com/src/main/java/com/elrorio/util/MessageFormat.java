/*
 * Replaces placeholders in a message using a two-state character machine. A regular state copies
 * text, and a placeholder state collects the key between the start and end characters, then writes
 * a replacement looked up in a map or, as an index, in an array. The format method links the two
 * states to each other and feeds every character to the current state, which returns the state for
 * the next character. A doubled start character gives one literal start character. Text of a
 * placeholder left unterminated at the end of the message is not copied to the result.
 */
package com.elrorio.util;

import java.util.Map;

public class MessageFormat {


    public static String format(String message, char startPlaceholder, char endPlaceholder, final Map<String, String> replacements) {
        return format(message,
            new RegularState(startPlaceholder),
            new MapPlaceholderState(startPlaceholder, endPlaceholder, replacements));
    }

    /**
     * Each key must be a decimal index; for example, format("a{0}b", "x") gives "axb".
     */
    public static String format(String message, char startPlaceholder, char endPlaceholder, final Object[] replacements) {
        return format(message,
            new RegularState(startPlaceholder),
            new ArrayPlaceholderState(startPlaceholder, endPlaceholder, replacements));
    }

    public static String format(String message, final Object... replacements) {
        return format(message, '{', '}', replacements);
    }

    public static String format(String message, final Map<String, String> replacements) {
        return format(message, '{', '}', replacements);
    }

    /**
     * Parse string and replace text surrounded by specific characters.
     *
     * @param message - string to parse
     * @param regularState - regular state for state machine
     * @param placeholderState - placeholder state for state machine
     */
    public static String format(String message, State regularState, State placeholderState) {
        // The states reach each other only through these links, so the links must be set before
        // the first character. Reusing state objects across calls also carries over any key that
        // was only partly collected.
        regularState.setNextState(placeholderState);
        placeholderState.setNextState(regularState);

        State state = regularState;
        StringBuffer ret = new StringBuffer();
        final int size = message.length();
        for(int i=0; i < size; ++i) {
            // Each call returns the state that handles the next character. The final state is
            // discarded, so characters still held in a placeholder buffer are lost.
            state = state.onChar(message.charAt(i), ret);
        }

        return ret.toString();
    }


    private MessageFormat() {
        //static
    }



    public static interface State {

        State onChar(char ch, StringBuffer data);

        void setNextState(State value);

    }


    public static class RegularState implements State {

        private final char startPlaceholder;
        private State nextState;


        public RegularState(char startPlaceholder) {
            this.startPlaceholder = startPlaceholder;
        }


        public State onChar(char ch, StringBuffer data) {
            // The start character itself is not copied; an end character met in this state is
            // copied like any other text.
            if(ch == startPlaceholder) {
                return nextState;
            } else {
                data.append(ch);
                return this;
            }
        }

        public void setNextState(State value) {
            this.nextState = value;
        }
    }

    public static class MapPlaceholderState implements State {

        private final char startPlaceholder;
        private final char endPlaceholder;
        private final Map<String, String> replacement;
        private final StringBuffer placeholder;
        private State nextState;


        public MapPlaceholderState(char startPlaceholder, char endPlaceholder, Map<String, String> replacement) {
            this.startPlaceholder = startPlaceholder;
            this.endPlaceholder = endPlaceholder;
            this.replacement = replacement;
            this.placeholder = new StringBuffer();
        }


        public State onChar(char ch, StringBuffer data) {
            // A start character right after another start character is the escape: "{{0}" writes
            // "{", then copies "0}" as plain text, giving "{0}".
            if(ch == startPlaceholder && placeholder.length() == 0) {
                data.append(ch); // pass over
                return nextState;
            } else if(ch == endPlaceholder) {
                String key = placeholder.toString();
                String value = getReplacementValue(key);
                data.append(value);
                placeholder.setLength(0);
                return nextState;
            } else {
                placeholder.append(ch);
                return this;
            }
        }

        public void setNextState(State value) {
            this.nextState = value;
        }

        /**
         * A key missing from the map is written back as the bare key, without the delimiters.
         */
        protected String getReplacementValue(String key) {
            String ret = replacement.get(key);
            return (ret != null) ? ret : key;
        }
    }

    public static class ArrayPlaceholderState implements State {

        private final char startPlaceholder;
        private final char endPlaceholder;
        private final Object[] replacement;
        private final StringBuffer placeholder;
        private State nextState;


        public ArrayPlaceholderState(char startPlaceholder, char endPlaceholder, Object[] replacement) {
            this.startPlaceholder = startPlaceholder;
            this.endPlaceholder = endPlaceholder;
            this.replacement = replacement;
            this.placeholder = new StringBuffer();
        }


        public State onChar(char ch, StringBuffer data) {
            if(ch == startPlaceholder && placeholder.length() == 0) {
                data.append(ch); // pass over
                return nextState;
            } else if(ch == endPlaceholder) {
                String key = placeholder.toString();
                String value = getReplacementValue(key);
                data.append(value);
                placeholder.setLength(0);
                return nextState;
            } else {
                placeholder.append(ch);
                return this;
            }
        }

        public void setNextState(State value) {
            this.nextState = value;
        }

        /**
         * Integer.parseInt throws NumberFormatException for a non-numeric key, an index outside
         * the array throws ArrayIndexOutOfBoundsException, and a null element throws
         * NullPointerException.
         */
        protected String getReplacementValue(String key) {
            return replacement[Integer.parseInt(key)].toString();
        }
    }
    
}
