package com.pelvonia.asteria.command;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * List command item class.
 */
public abstract class ListItem extends Command {
    private int          _spaceSize   = 4;
    private ListCommand  _listCommand = null;
    /** Serial version UID. */
    static final long serialVersionUID = 8530042152679147074L;

    /**
     * Constructor.
     * @param name command name.
     */
    protected ListItem(String name) {
        super(name);
    }
    /**
     * Sets list command.
     * @param listCommand list command.
     */
    void setListCommand(ListCommand listCommand) {
        _listCommand = listCommand;
    }

    @Override
    protected CommandTool getOwner() {
        // A subitem registered through ListCommand.addCommand is never given an owner of its own,
        // so it uses its list command's tool.
        return _listCommand == null ? super.getOwner() : _listCommand.getOwner();
    }

    public void setSpaceSize(int len) {
        _spaceSize = len;
    }
    public int getSpaceSize() {
        return _spaceSize;
    }
    /**
     * Retrieves list. 
     * @param args arguments. 
     * @return list. 
     * @throws CommandException error. 
     */
    public abstract Item[] list(String[] args) throws CommandException;
    /**
     * Retrieves the list response.
     * @return list response.
     * @throws CommandException error.
     */
    @Override
    public CommandResponse run(String cmd, String[] args) throws CommandException {
        // Passes the arguments unchanged to list. The response uses its own default spacing of 4.
        return new ListCommandResponse(list(args));
    }
    /**
     * List item class.
     */
    public static class Item implements Serializable, Comparable<Item> {
        /** Serial version UID. */
        private static final long serialVersionUID = 8530042152679147074L;
        /**
         * The first entry is the item's name. Further entries are the other columns, in order.
         */
        private ArrayList<String> _list = new ArrayList<String>();
        /**
         * Constructor.
         * @param name item name.
         */
        public Item(String name) {
            _list.add(name);
        }
        /**
         * Adds an item.
         * @param o an item.
         */
        public void add(java.io.Serializable o) {
            // Stores the toString text, not the object. A null argument raises
            // NullPointerException.
            _list.add(o.toString());
        }
        /**
         * Retrieves an item.
         * @param index item index.
         * @return an item.
         */
        public String getItem(int index) {
            return _list.get(index);
        }
        /**
         * Retrieves length of an item.
         * @param index item index.
         * @return length of an item.
         */
        int length(int index) {
            // Byte length in the platform default charset, used for column widths.
            return getItem(index).getBytes().length;
        }
        /**
         * Retrieves size of item.
         * @return size of item.
         */
        public int size() {
            return _list.size();
        }

        @Override
        public int compareTo(Item o) {
            // Orders by name only, so items with the same name compare equal whatever their other
            // columns hold.
            return getItem(0).compareTo(o.getItem(0));
        }
    }
}
