package com.elrorio.inet.terminal;

/**
 * The character cells of a terminal screen with its cursor. Rows and columns count from 1. A
 * scrolling region between the top and bottom margins moves up or down as a whole; in origin mode
 * cursor rows are relative to the top margin.
 */
public class Screen {

    private static final int TAB_WIDTH = 8;

    private final int maxRow;
    private final int maxCol;
    private final Cell[][] cells;
    private final Cursor cursor;
    private int topMargin;
    private int bottomMargin;
    private boolean originMode;

    public Screen(int rows, int cols) {
        if (rows < 1 || cols < 1) {
            throw new IllegalArgumentException("Bad screen size.");
        }
        this.maxRow = rows;
        this.maxCol = cols;
        this.cells = new Cell[rows][cols];
        for (int r = 0; r < rows; r++) {
            cells[r] = newRow();
        }
        for (int c = TAB_WIDTH; c < cols; c += TAB_WIDTH) {
            for (int r = 0; r < rows; r++) {
                cells[r][c].tabstop = true;
            }
        }
        this.topMargin = 1;
        this.bottomMargin = rows;
        this.cursor = new Cursor();
    }

    public int getMaxRow() {
        return maxRow;
    }

    public int getMaxCol() {
        return maxCol;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public Cell getCell(int row, int col) {
        return cells[row - 1][col - 1];
    }

    /**
     * Sets the scrolling region and homes the cursor. Bad margins are ignored.
     */
    public void setMargins(int top, int bottom) {
        if (top < 1 || bottom > maxRow || top >= bottom) {
            return;
        }
        topMargin = top;
        bottomMargin = bottom;
        cursor.moveTo(1, 1);
    }

    public void setOriginMode(boolean value) {
        originMode = value;
        cursor.moveTo(1, 1);
    }

    public boolean isOriginMode() {
        return originMode;
    }

    /**
     * Clears every tab stop.
     */
    public void clearTabs() {
        for (Cell[] row : cells) {
            for (Cell cell : row) {
                cell.tabstop = false;
            }
        }
    }

    /**
     * Erases the whole screen.
     */
    public void erase() {
        for (int r = 1; r <= maxRow; r++) {
            eraseCells(r, 1, maxCol);
        }
    }

    /**
     * Erases from the cursor to the given position, or from the given position to the cursor
     * when it lies before the cursor; both ends included.
     */
    public void erase(int row, int col) {
        int fromRow = cursor.row;
        int fromCol = cursor.col;
        int toRow = row;
        int toCol = col;
        if (row < fromRow || (row == fromRow && col < fromCol)) {
            fromRow = row;
            fromCol = col;
            toRow = cursor.row;
            toCol = cursor.col;
        }
        for (int r = fromRow; r <= toRow; r++) {
            eraseCells(r, r == fromRow ? fromCol : 1, r == toRow ? toCol : maxCol);
        }
    }

    /**
     * Erases the columns fromCol to toCol of the cursor row.
     */
    public void eraseLine(int fromCol, int toCol) {
        eraseCells(cursor.row, fromCol, toCol);
    }

    /**
     * The text of one row, trailing blanks removed.
     */
    public String getLine(int row) {
        StringBuilder b = new StringBuilder(maxCol);
        for (Cell cell : cells[row - 1]) {
            b.append(cell.ch);
        }
        int end = b.length();
        while (end > 0 && b.charAt(end - 1) == ' ') {
            end--;
        }
        return b.substring(0, end);
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        for (int r = 1; r <= maxRow; r++) {
            b.append(getLine(r)).append('\n');
        }
        return b.toString();
    }

    void put(char c, CellAttributes attributes) {
        Cell cell = cells[cursor.row - 1][cursor.col - 1];
        cell.ch = c;
        cell.attributes = attributes;
    }

    private void eraseCells(int row, int fromCol, int toCol) {
        Cell[] line = cells[row - 1];
        for (int c = Math.max(1, fromCol); c <= Math.min(maxCol, toCol); c++) {
            line[c - 1].ch = ' ';
            line[c - 1].attributes = CellAttributes.DEFAULT;
        }
    }

    private Cell[] newRow() {
        Cell[] row = new Cell[maxCol];
        for (int c = 0; c < maxCol; c++) {
            row[c] = new Cell();
            row[c].screen = cells;
            row[c].column = c;
        }
        return row;
    }

    /**
     * Moves the rows top to bottom up by one; the bottom row becomes blank. Tab stops stay with
     * their columns.
     */
    private void scrollRegionUp(int top, int bottom) {
        Cell[] blank = newRow();
        copyTabstops(cells[top - 1], blank);
        System.arraycopy(cells, top, cells, top - 1, bottom - top);
        cells[bottom - 1] = blank;
    }

    private void scrollRegionDown(int top, int bottom) {
        Cell[] blank = newRow();
        copyTabstops(cells[bottom - 1], blank);
        System.arraycopy(cells, top - 1, cells, top, bottom - top);
        cells[top - 1] = blank;
    }

    private static void copyTabstops(Cell[] from, Cell[] to) {
        for (int c = 0; c < from.length; c++) {
            to[c].tabstop = from[c].tabstop;
        }
    }

    /**
     * One character cell.
     */
    public static class Cell {
        private char ch = ' ';
        private CellAttributes attributes = CellAttributes.DEFAULT;
        private boolean tabstop;
        private Cell[][] screen;
        private int column;

        public char getChar() {
            return ch;
        }

        public CellAttributes getAttributes() {
            return attributes;
        }

        public boolean isTabstop() {
            return tabstop;
        }

        /**
         * Sets or clears the tab stop of this cell's column.
         */
        public void setTabstop(boolean value) {
            if (screen == null) {
                tabstop = value;
                return;
            }
            for (Cell[] line : screen) {
                line[column].tabstop = value;
            }
        }
    }

    /**
     * The cursor position. Moves stop at the screen edges, or at the margins when the cursor is
     * inside the scrolling region.
     */
    public class Cursor {
        private int row = 1;
        private int col = 1;

        /**
         * The row as the host sees it: relative to the top margin in origin mode.
         */
        public int row() {
            return originMode ? row - topMargin + 1 : row;
        }

        public int column() {
            return col;
        }

        public Cell getCell() {
            return cells[row - 1][col - 1];
        }

        public void moveTo(int row, int col) {
            int r = Math.max(row, 1);
            if (originMode) {
                r = Math.min(topMargin + r - 1, bottomMargin);
            } else {
                r = Math.min(r, maxRow);
            }
            this.row = r;
            this.col = Math.min(Math.max(col, 1), maxCol);
        }

        public void moveUp(int n) {
            int limit = row >= topMargin ? topMargin : 1;
            row = Math.max(row - Math.max(n, 1), limit);
        }

        public void moveDown(int n) {
            int limit = row <= bottomMargin ? bottomMargin : maxRow;
            row = Math.min(row + Math.max(n, 1), limit);
        }

        public void moveLeft(int n) {
            col = Math.max(col - Math.max(n, 1), 1);
        }

        public void moveRight(int n) {
            col = Math.min(col + Math.max(n, 1), maxCol);
        }

        /**
         * To the first column of the row.
         */
        public void moveHome() {
            col = 1;
        }

        /**
         * One row down; at the bottom margin the scrolling region moves up instead.
         */
        public void scrollUp() {
            if (row == bottomMargin) {
                scrollRegionUp(topMargin, bottomMargin);
            } else if (row < maxRow) {
                row++;
            }
        }

        /**
         * One row up; at the top margin the scrolling region moves down instead.
         */
        public void scrollDown() {
            if (row == topMargin) {
                scrollRegionDown(topMargin, bottomMargin);
            } else if (row > 1) {
                row--;
            }
        }

        public String toString() {
            return "Cursor {row=" + row + ", column=" + col + '}';
        }
    }
}
