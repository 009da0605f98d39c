/*
 * Formats rows of ListItem.Item values as a space-padded text table when getMessage is called,
 * optionally preceded by an introduction line. Column widths are recomputed from all rows on each
 * call and measured in bytes of the platform default encoding. Every cell is then padded to its
 * column width plus the space size.
 */
package com.pelvonia.asteria.command;

import com.pelvonia.asteria.command.ListItem.Item;
import com.pelvonia.imime.ByteBuffer;

/**
 * List command response class.
 */
public class ListCommandResponse extends CommandResponse {
    private String _introduction = null;
    private Item[] _items = null;
    private int _spaceSize = 4;
    /** Serial version UID. */
    static final long serialVersionUID = 3503793299911035123L;

    /**
     * Constructor.
     * @param introduction introduction following the list.
     * @param items list.
     */
    public ListCommandResponse(String introduction, Item[] items) {
        _introduction = introduction;
        _items        = items;
    }
    /**
     * Constructor.
     * @param items       list.
     */
    public ListCommandResponse(Item[] items) {
        _items        = items;
    }
    /**
     * Sets space size.
     * @param len space size.
     */
    public void setSpaceSize(int len) {
        _spaceSize = len;
    }
    /**
     * Retrieves space size.
     * @return space size.
     */
    public int getSpaceSize() {
        return _spaceSize;
    }
    /**
     * Retrieves introduction message.
     * @return introduction message.
     */
    public String getIntroduction() {
        return _introduction;
    }
    /**
     * Retrieves list.
     * @return list.
     */
    public Item[] getItems() {
        return _items;
    }

    @Override
    public String getMessage() {
        Item[] list = _items;
        // An empty row array gives a null message, which CommandTool.execute treats as nothing to
        // print.
        if (list.length == 0) {
            return null;
        }
        // The first row's cell count fixes the number of columns, so every row must have at least
        // that many cells; extra cells are not shown.
        int[] lenArray = new int[list[0].size()];
        for (int i = 0; i < lenArray.length; i++) {
            lenArray[i] = list[0].length(i);
        }
        for (int i = 1; i < list.length; i++) {
            Item item = list[i];
            for (int j = 0; j < lenArray.length; j++) {
                int len = item.length(j);
                if (len > lenArray[j]) {
                    lenArray[j] = len;
                }
            }
        }
        ByteBuffer buf = new ByteBuffer();
        if (_introduction != null) {
            buf.append(_introduction.getBytes()).append('\n');
        }
        for (int i = 0; i < list.length; i++) {
            Item item = list[i];
            for (int j = 0; j < lenArray.length; j++) {
                // Example: with column widths 5 and 3 and space size 4, a cell "ab" in column 0
                // gets 5 + 4 - 2 = 7 spaces, so column 1 starts at byte 9. The last column is
                // padded as well.
                int len = lenArray[j] + _spaceSize - item.length(j);
                buf.append(item.getItem(j).getBytes());
                for (int k = 0; k < len; k++) {
                    buf.append(' ');
                }
            }
            buf.append('\n');
        }
        return buf.toString();
    }
}
