package com.elrorio.inet.terminal;

import com.elrorio.inet.terminal.commands.ControlCommand;
import com.elrorio.inet.terminal.events.CommandEvent;
import com.elrorio.inet.terminal.events.ExceptionEvent;
import com.elrorio.inet.terminal.events.TerminalEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A VT100 terminal: characters received from the host are shown on the screen, and control
 * sequences are looked up in the current command set and executed. Replies to the host (reports,
 * answers) go to the output stream. Starts in VT100 mode with US ASCII in G0 and G1.
 */
public class Terminal {

    private static final char ESC = '\u001B';
    private static final char CAN = '\u0018';
    private static final char SUB = '\u001A';

    private final Screen screen;
    private final List<TerminalListener> listeners = new CopyOnWriteArrayList<TerminalListener>();
    private OutputStream out;
    private CommandSet commandSet = VT100Set.getInstance();
    private CellAttributes cellAttributes = CellAttributes.DEFAULT;
    private CharSet g0 = USAscii.getInstance();
    private CharSet g1 = USAscii.getInstance();
    private CharSet charSet = g0;
    private boolean lnmMode;
    private boolean autoWrapMode = true;
    private boolean wrapPending;
    /**
     * The escape sequence being received, or null outside a sequence.
     */
    private StringBuilder sequence;

    public Terminal(int rows, int cols) {
        this.screen = new Screen(rows, cols);
    }

    public Terminal() {
        this(24, 80);
    }

    public Screen getScreen() {
        return screen;
    }

    /**
     * Where replies to the host are written; null drops them.
     */
    public synchronized void setOutputStream(OutputStream out) {
        this.out = out;
    }

    public void addTerminalListener(TerminalListener listener) {
        listeners.add(listener);
    }

    public void removeTerminalListener(TerminalListener listener) {
        listeners.remove(listener);
    }

    /**
     * Writes the text to the host.
     */
    public synchronized void send(String text) {
        if (out == null) {
            return;
        }
        try {
            out.write(text.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        } catch (IOException e) {
            raiseEvent(new ExceptionEvent(e));
        }
    }

    public synchronized void receive(String text) {
        for (int i = 0; i < text.length(); i++) {
            receive(text.charAt(i));
        }
    }

    /**
     * Processes one character from the host.
     */
    public synchronized void receive(char c) {
        try {
            if (sequence == null) {
                if (!executeControl(c) && c >= 0x20 && c != 0x7F) {
                    print(c);
                }
                return;
            }
            if (c == ESC || c == CAN || c == SUB) {
                executeControl(c);
                return;
            }
            if (c < 0x20) {
                // C0 controls act at once, even inside a sequence
                executeControl(c);
                return;
            }
            sequence.append(c);
            if (sequenceComplete()) {
                String value = sequence.toString();
                sequence = null;
                executeSequence(value);
            }
        } catch (RuntimeException e) {
            sequence = null;
            raiseEvent(new ExceptionEvent(e));
        }
    }

    public CellAttributes getCellAttributes() {
        return cellAttributes;
    }

    public void setCellAttributes(CellAttributes value) {
        cellAttributes = value != null ? value : CellAttributes.DEFAULT;
    }

    public boolean isLNMMode() {
        return lnmMode;
    }

    /**
     * In line feed/new line mode a line feed also returns the cursor to the first column.
     */
    public void setLNMMode(boolean value) {
        lnmMode = value;
    }

    public boolean isAutoWrapMode() {
        return autoWrapMode;
    }

    public void setAutoWrapMode(boolean value) {
        autoWrapMode = value;
        wrapPending = false;
    }

    public CharSet getCharSet() {
        return charSet;
    }

    public void setCharSet(CharSet value) {
        charSet = value;
    }

    public CharSet getG0() {
        return g0;
    }

    /**
     * Designates the G0 set; it is shown at once when G0 is the current set.
     */
    public void setG0(CharSet value) {
        if (charSet == g0) {
            charSet = value;
        }
        g0 = value;
    }

    public CharSet getG1() {
        return g1;
    }

    public void setG1(CharSet value) {
        if (charSet == g1 && charSet != g0) {
            charSet = value;
        }
        g1 = value;
    }

    public CommandSet getCommandSet() {
        return commandSet;
    }

    public void setCommandSet(CommandSet value) {
        commandSet = value;
    }

    /**
     * Starts a new escape sequence; one already begun is dropped.
     */
    public void newSequence() {
        sequence = new StringBuilder().append(ESC);
    }

    /**
     * Abandons the escape sequence being received.
     */
    public void breakSequence() {
        sequence = null;
    }

    public String toString() {
        return "Terminal {commandSet=" + commandSet + ", rows=" + screen.getMaxRow() + ", cols=" + screen.getMaxCol() + '}';
    }

    /**
     * Runs the single-character command for c, if any, from the current set or else from the
     * VT100 set (for sets that leave out the C0 controls).
     */
    private boolean executeControl(char c) {
        String key = String.valueOf(c);
        ControlCommand command = commandSet.getCommand(key);
        if (command == null && c < 0x20) {
            command = VT100Set.getInstance().getCommand(key);
        }
        if (command == null) {
            return false;
        }
        wrapPending = false;
        command.execute(null, this);
        if (c != ESC) {
            raiseEvent(new CommandEvent(key, key));
        }
        return true;
    }

    private boolean sequenceComplete() {
        int length = sequence.length();
        char last = sequence.charAt(length - 1);
        if (length == 2) {
            return last != '[' && last != '(' && last != ')';
        }
        char second = sequence.charAt(1);
        if (second == '(' || second == ')') {
            return true;
        }
        // CSI: parameters and intermediates up to a final character 0x40 to 0x7E
        return last >= 0x40 && last <= 0x7E;
    }

    private void executeSequence(String value) {
        String key;
        int[] params = null;
        if (value.length() > 2 && value.charAt(1) == '[') {
            key = value.substring(0, 2) + value.charAt(value.length() - 1);
            params = parseParams(value.substring(2, value.length() - 1));
        } else {
            key = value;
        }
        ControlCommand command = commandSet.getCommand(key);
        if (command == null) {
            return;
        }
        wrapPending = false;
        command.execute(params, this);
        raiseEvent(new CommandEvent(key, value));
    }

    /**
     * "5;10" gives {5, 10}, an empty field gives 0, no parameters give null. Private-mode marks
     * such as '?' are dropped.
     */
    private static int[] parseParams(String text) {
        StringBuilder digits = new StringBuilder();
        List<Integer> values = new ArrayList<Integer>();
        boolean any = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
                any = true;
            } else if (c == ';') {
                values.add(digits.length() > 0 ? Integer.parseInt(digits.toString()) : 0);
                digits.setLength(0);
                any = true;
            }
        }
        if (!any) {
            return null;
        }
        values.add(digits.length() > 0 ? Integer.parseInt(digits.toString()) : 0);
        int[] params = new int[values.size()];
        for (int i = 0; i < params.length; i++) {
            params[i] = values.get(i);
        }
        return params;
    }

    /**
     * Shows c at the cursor and advances it. At the last column the cursor stays; with auto wrap
     * the next character goes to the start of the next line.
     */
    private void print(char c) {
        Screen.Cursor cursor = screen.getCursor();
        if (wrapPending) {
            wrapPending = false;
            cursor.moveHome();
            cursor.scrollUp();
        }
        screen.put(charSet.translate(c), cellAttributes);
        if (cursor.column() < screen.getMaxCol()) {
            cursor.moveRight(1);
        } else if (autoWrapMode) {
            wrapPending = true;
        }
    }

    private void raiseEvent(TerminalEvent event) {
        for (TerminalListener listener : listeners) {
            event.accept(listener);
        }
    }
}
