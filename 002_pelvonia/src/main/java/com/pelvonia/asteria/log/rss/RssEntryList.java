package com.pelvonia.asteria.log.rss;

import com.pelvonia.log.spi.LoggingEvent;

import java.util.LinkedList;
import java.util.List;

/**
 * Represents a list of log entries displayed in each RSS item.
 */
public class RssEntryList {

	/**
	 * Newest first: add inserts at the head and resize drops from the tail.
	 */
	LinkedList<LoggingEvent> _contents;
	private static final int DEFAULT_SIZE = 100;
	private int _size;

	/**
	 * Create a new list with maximum size of 100 items.
	 */
	public RssEntryList() {
		this(DEFAULT_SIZE);
	}

	/**
	 * Create a new list with specified maximum size
	 *
	 * @param size number of entries in this list
	 */
	public RssEntryList(int size) {
		_contents = new LinkedList<LoggingEvent>();
		_size = size;
	}

	/**
	 * Adds a log item.
	 * If number of entries in this list exceed the maximum size
	 * the entries the extra items will be discarded.
	 *
	 * @param item entry to be added.
	 */
	public void add(LoggingEvent item) {
		_contents.addFirst(item);
		resize();
	}


	/**
	 * Gets all the items.
	 *
	 * @return list of items.
	 */
	public List<LoggingEvent> getItems() {
		// Returns the live list, not a copy, so changes made through it affect the entries.
		return _contents;
	}

	/**
	 * Gets the maximum number of items in the list.
	 *
	 * @return maximum number of entries.
	 */
	public int getSize() {
		return _size;
	}

	/**
	 * Sets the maximum number of items in the list.
	 *
	 * @param size maximum number of entries.
	 */
	public void setSize(int size) {
		_size = size;
		resize();
	}

	/**
	 * Resize the list if number of elements in the list are greater 
	 * than the current size.
	 */
	private void resize() {
		// A size of zero or less keeps the list empty.
		while (_contents.size() > _size) {
			_contents.removeLast();
		}
	}
}
