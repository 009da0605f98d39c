/*
 * Finds items in a mapper model by slash-separated serialize-id paths or by a connector's position
 * in the tree, checks whether a subtree has any linked item, and removes removable unknown items
 * from a subtree. Path search matches the first token against top-level items and then walks
 * children one token at a time. Items marked to ignore serialization are passed through without
 * using a token. A static debug flag makes each search step print to standard error with a stack
 * dump.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.flow.mapper.FieldXMLWrapper;
import com.pelvonia.swing.table.ExpandItemIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class MapperUtil {
	/**
	 * Process-wide flag that only turns on the diagnostic output.
	 */
	private static boolean B_DEBUG = false;

	public static boolean isDebug() {
		return B_DEBUG;
	}

	public static void setDebug(boolean b) {
		B_DEBUG = b;
	}

	/**
	 * マッパーモデルからアイテムを検索する。
	 */
	public static MappingWrapper searchItem(MapperTableModel model, String name) {
		if (B_DEBUG) {
			System.err.println("searchItem1: " + name);
			Thread.dumpStack();
		}

		// StringTokenizer drops empty tokens, so "a//b" and "/a/b" find the same item as "a/b"; a
		// name made only of slashes returns null.
		StringTokenizer st = new StringTokenizer(name, "/");
		if (!st.hasMoreTokens())
			return null;

		String[] tokens = new String[st.countTokens()];
		for (int idx = 0; st.hasMoreTokens(); idx++)
			tokens[idx] = st.nextToken();

		for (int i = 0; i < model.getTopLevelItemCount(); i++) {
			MappingWrapper item = model.getTopLevelItem(i);

			if (B_DEBUG) {
				System.err.println("searchItem2(" + i + "): "
						+ item.getSerializeId() + ": "
						+ item.getSerializeId().equals(tokens[0]));
				Thread.dumpStack();
			}

			// The first top-level item whose id matches is the only one searched; if its subtree
			// has no match, null is returned without trying later items.
			if (item.getSerializeId().equals(tokens[0])) {
				if (tokens.length == 1)
					return item;

				return searchItem(item, tokens, 1);
			}
		}

		return null;
	}

	/**
	 * Searches the descendants of the item by a slash-separated path.
	 */
	public static MappingWrapper searchItem(MappingWrapper item, String name) {
		if (B_DEBUG) {
			System.err.println("searchItem3: " + name);
			Thread.dumpStack();
		}

		StringTokenizer st = new StringTokenizer(name, "/");
		if (!st.hasMoreTokens())
			return null;

		String[] tokens = new String[st.countTokens()];
		for (int idx = 0; st.hasMoreTokens(); idx++)
			tokens[idx] = st.nextToken();

		// Unlike the model version, the first token here is matched against the item's children,
		// not the item itself.
		return searchItem(item, tokens, 0);
	}

	private static MappingWrapper searchItem(MappingWrapper item,
			String[] tokens, int idx) {
		if (B_DEBUG) {
			System.err.println("searchItem4: " + item.getSerializeId() + ": "
					+ tokens[idx]);
			Thread.dumpStack();
		}

		for (int i = 0; i < item.getChildCount(); i++) {
			MappingWrapper child = (MappingWrapper) item.getChild(i);

			if (B_DEBUG) {
				System.err.println("searchItem5: " + child.getSerializeId()
						+ ": " + child.isIgnoreSerialize());
				Thread.dumpStack();
			}

			// The search goes into an ignore-serialize child with the same token index, and only a
			// non-null result ends the loop.
			if (child.isIgnoreSerialize()) {
				// Items not serialized do not consume a path token
				MappingWrapper ret = searchItem(child, tokens, idx);
				if (ret != null)
					return ret;
			} else if (child.getSerializeId().equals(tokens[idx])) {
				// A match on the last token returns that child; otherwise only the first matching
				// child's subtree is searched further.
				if (tokens.length == idx + 1)
					return child;

				return searchItem(child, tokens, idx + 1);
			}
		}

		return null;
	}

	/**
	 * Removes removable unknown items from the descendants of the item.
	 */
	public static void cleanRemovableUnknown(MappingWrapper item) {
		// Iterate backwards since children are removed during the loop
		for (int i = item.getChildCount() - 1; i >= 0; i--) {
			MappingWrapper child = item.getChildEx(i);
			if (child.isRemovableUnknown()) {
				item.removeChild(child);
			} else {
				cleanRemovableUnknown(child);
			}
		}
	}

	/**
	 * Returns whether the item or any of its descendant items is linked.
	 */
	public static boolean isMapped(MappingWrapper item) {
		// A leaf counts as mapped only if it is a linked MappingItemWrapper.
		if (item.getChildCount() == 0) {
			if (item instanceof MappingItemWrapper) {
				return ((MappingItemWrapper) item).isLinked();
			} else {
				return false;
			}
		}

		// For a non-leaf, any linked MappingItemWrapper found by ExpandItemIterator makes the
		// result true.
		Iterator it = new ExpandItemIterator(item);
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof MappingItemWrapper) {
				MappingItemWrapper target = (MappingItemWrapper) o;
				if (target.isLinked()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Finds the item in the model that corresponds to the connector's owner item,
	 * matching the root by id and the descendants by child index.
	 */
	public static MappingWrapper searchItem2(MapperTableModel model,
			MapperConnector mcon) {
		MappingWrapper item = mcon.getOwnerItem();
		if (item == null)
			return null;

		ArrayList list = new ArrayList(); // List<Integer>

		// Collect the child indices from the owner item up to the root
		String rootName = null;
		// The loop ends with item null, so a root id not found below leaves the result null.
		while (item != null) {
			MappingWrapper parent = item.getParentEx();
			if (parent == null) {
				rootName = item.getSerializeId();
			} else {
				// Indices are stored from the owner upward; for example, if the owner is child 2
				// of child 0 of root R, the list is [2, 0].
				list.add(new Integer(parent.indexOfChild(item)));
			}
			item = parent;
		}

		for (int i = 0; i < model.getTopLevelItemCount(); i++) {
			MappingWrapper item2 = model.getTopLevelItem(i);
			if (item2.getSerializeId().equals(rootName)) {
				item = item2;
				break;
			}
		}

		if (item == null)
			return null;

		// Walks the list backwards so indices are applied from the root down; an index past the
		// child count returns null.
		for (int i = list.size() - 1; i >= 0; i--) {
			int idx = ((Integer) list.get(i)).intValue();
			if (idx >= item.getChildCount())
				return null;

			MappingWrapper item2 = item.getChildEx(idx);
			item = item2;
		}

		if (B_DEBUG && !(item instanceof FieldXMLWrapper)) {
			System.err.println("searchItem6: " + item.getSerializeName());
			Thread.dumpStack();
		}

		return item;
	}
}
// End of MapperUtil.java
