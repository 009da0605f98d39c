/*
 * Tab command: executing advances the cursor to the next tab stop or the last column, and sending
 * writes a single tab character.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

public class HTCommand implements ControlCommand {

    public static final String CANONICAL_FORM = "\t";
    private static final HTCommand INSTANCE = new HTCommand();

    public static HTCommand getInstance() {
        return INSTANCE;
    }

    private HTCommand() {
    }

    public void execute(int[] params, Terminal terminal) {
        Screen s = terminal.getScreen();
        Screen.Cursor cursor = s.getCursor();
        // The first step happens before any check, so a cursor already on a tab stop still moves.
        // From column 3, with a stop at 9, it ends at 9.
        cursor.moveRight(1);
        while (!stop(cursor, s.getMaxCol())) {
            cursor.moveRight(1);
        }
    }

    public void send(int[] params, Terminal terminal) {
        terminal.send(CANONICAL_FORM);
    }



    /**
     * Also stops on the last column even when no tab stop is there, which ends the loop on a line
     * with no further stops.
     */
    private boolean stop(Screen.Cursor cursor, int colNum) {
        return cursor.column() == colNum || cursor.getCell().isTabstop();
    }
}
