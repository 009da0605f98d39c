/*
 * Ordered string tuple naming something to delete: slot 0 is the owner, slot 1 serves as both name
 * and id, and later slots are options. Two entries are equal when their slots match in order.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon;

import java.util.Arrays;

public class DeleteEntry {
	private String[] _values;

	public DeleteEntry(String... values) {
		// Copying keeps later changes to the caller's array out of this entry.
		_values = Arrays.copyOf(values, values.length);
	}

	public String getOwnerName() {
		return get(0);
	}

	public String getName() {
		return get(1);
	}

	public String getId() {
		return get(1);
	}

	/**
	 * Options start after the owner and name, so getOption(0) reads slot 2.
	 */
	public String getOption(int index) {
		return get(index + 2);
	}

	public String get(int idx) {
		return _values[idx];
	}

	public boolean equals(Object obj) {
		if (obj == this)
			return true;

		if (obj instanceof DeleteEntry) {
			DeleteEntry another = (DeleteEntry) obj;
			if (_values == null)
				return (another._values == null);

			if (another._values == null || another._values.length != _values.length)
				return false;

			for (int len = _values.length, i = 0; i < len; i++) {
				if (_values[i].equals(another._values[i]) == false)
					return false;
			}

			return true;
		}

		return false;
	}

	public String toString() {
		// Needs at least two values; for example ("b", "k", "x", "y") gives "b->k{x,y}".
		StringBuilder buf = new StringBuilder(_values[0]).append("->").append(_values[1]);

		int len = _values.length;
		if (len > 2) {
			buf.append('{');
			for (int i = 2; i < len; i++) {
				if (i != 2)
					buf.append(',');

				buf.append(_values[i]);
			}

			buf.append('}');
		}
		return buf.toString();
	}
}
