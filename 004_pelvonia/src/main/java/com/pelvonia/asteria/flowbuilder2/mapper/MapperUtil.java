/*
 * Static helpers over the mapper item tree. They look up items by a slash-separated path of
 * serialize ids, prune removable unknown items, test whether an item or the items under it are
 * linked, and find an item in a model by the child-index path of a connector's owner. One static
 * debug flag, set through setDebug, makes the lookups print trace lines and stack dumps to
 * standard error. The lookups return null when a path or root can't be resolved.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.flow.mapper.NestedFieldWrapper;
import com.pelvonia.swing.table.ExpandItemIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * マッパーのユーティリティ処理です。
 */
public class MapperUtil {
	
	/**
	 * デバッグモードを取得します。
	 * @return		デバッグモード
	 */
	public static boolean isDebug() {
		return B_DEBUG;
	}
	
	/**
	 * デバッグモードを設定します。
	 * @param b		デバッグモード
	 */
	public static void setDebug(boolean b) {
		B_DEBUG = b;
	}

	/**
	 * シリアライズID を指定してマッピング表に含まれるマッピング項目を検索します。
	 * @param model			テーブルモデル
	 * @param name			シリアライズID
	 * @return				マッピング項目
	 */
	public static MappingWrapper searchItem(MapperTableModel model, String name) {
		if (B_DEBUG) {
			System.err.println("searchItem1: " + name);
			Thread.dumpStack();
		}
		// StringTokenizer drops empty segments, so "a//b" and "/a/b" both give [a, b]. A name with
		// no segments returns null.
		StringTokenizer st = new StringTokenizer(name, "/");
		if (!st.hasMoreTokens()) {
			return null;
		}
		String[] tokens = new String[st.countTokens()];
		int idx = 0;
		while (st.hasMoreTokens()) {
			tokens[idx++] = st.nextToken();
		}
		// The first segment must equal a top-level item's serialize id. Only the first such item
		// is searched, and the result of its subtree search is returned even when that result is
		// null.
		for (int i = 0; i < model.getTopLevelItemCount(); i++) {
			MappingWrapper item = model.getTopLevelItem(i);
			if (B_DEBUG) {
				System.err.println("searchItem2(" + i + "): " + item.getSerializeId() + 
						": " + item.getSerializeId().equals(tokens[0]));
				Thread.dumpStack();
			}
			if (item.getSerializeId().equals(tokens[0])) {
				if (tokens.length == 1) {
					return item;
				}
				return searchItem(item, tokens, 1);
			}
		}
		return null;
	}

	/**
	 * シリアライズID を指定してアイテムの階層下から該当するマッピング項目を検索します。
	 * @param item	検索の開始アイテム
	 * @param name	シリアライズID
	 * @return		マッピング項目
	 */
	public static MappingWrapper searchItem(MappingWrapper item, String name) {
		if (B_DEBUG) {
			System.err.println("searchItem3: " + name);
			Thread.dumpStack();
		}
		StringTokenizer st = new StringTokenizer(name, "/");
		if (!st.hasMoreTokens()) {
			return null;
		}
		String[] tokens = new String[st.countTokens()];
		int idx = 0;
		while (st.hasMoreTokens()) {
			tokens[idx++] = st.nextToken();
		}
		return searchItem(item, tokens, 0);
	}

	/*
	 * --- searchItem プライベートメソッド ---
	 */
	private static MappingWrapper searchItem(MappingWrapper item, String[] tokens, int idx) {
		if (B_DEBUG) {
			System.err.println("searchItem4: " + item.getSerializeId() + 
					": " + tokens[idx]);
			Thread.dumpStack();
		}
		for (int i = 0; i < item.getChildCount(); i++) {
			MappingWrapper child = (MappingWrapper)item.getChild(i);
			if (B_DEBUG) {
				System.err.println("searchItem5: " + child.getSerializeId() + 
						": " + child.isIgnoreSerialize());
				Thread.dumpStack();
			}
			if (child.isIgnoreSerialize()) {
				MappingWrapper ret = searchItem(child, tokens, idx);
				if (ret != null) {
					return ret;
				}
			} else if (child.getSerializeId().equals(tokens[idx])) {
				if (tokens.length == idx + 1) {
					return child;
				}
				return searchItem(child, tokens, idx + 1);
			}
		}
		return null;
	}

	/**
	 * 必要のない不明項目を削除します。
	 * @param item		マッピング項目
	 */
	public static void cleanRemovableUnknown(MappingWrapper item) {
		// Children are visited from last to first so that removing one does not shift the indexes
		// still to come. A removed child is not descended into.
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
	 * マッパーアイテムがマッピング済みか取得します。
	 * @param item			マッパーアイテム
	 * @return				マッピング済みかどうか
	 */
	public static boolean isMapped(MappingWrapper item) {
		// A leaf counts as mapped only if it is a linked MappingItemWrapper. Otherwise the first
		// linked MappingItemWrapper yielded by ExpandItemIterator decides.
		if (item.getChildCount() == 0) {
			if (item instanceof MappingItemWrapper) {
				return ((MappingItemWrapper)item).isLinked();
			} else {
				return false;
			}
		}
		Iterator it = new ExpandItemIterator(item);
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof MappingItemWrapper) {
				MappingItemWrapper target = (MappingItemWrapper)o;
				if (target.isLinked()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * フィールドコネクタからマッピング項目を取得します。
	 * @param model			テーブルモデル
	 * @param mcon	フィールドコネクタ
	 * @return				マッピング項目
	 */
	public static MappingWrapper searchItem2(MapperTableModel model, MapperConnector mcon) {
		// Finds the item at the connector owner's tree position within model. While climbing to
		// the root, it records the owner's index under its parent at each level. It then finds the
		// top-level item whose serialize id matches the root's, and descends by those indexes in
		// reverse order. For example, an owner at root R, child 2, child 0 records [0, 2] and
		// descends through 2 and then 0.
		MappingWrapper item = mcon.getOwnerItem();
		// 表示されていない場合は、コネクタが浮いている状態
		if (item == null) {
			return null;
		}
		// ルートアイテムまでの各階層のインデックスを記録します。
		ArrayList list = new ArrayList();
		String rootName = null;
		while (item != null) {
			MappingWrapper parent = item.getParentEx();
			if (parent == null) {
				rootName = item.getSerializeId();
			} else {
				list.add(new Integer(parent.indexOfChild(item)));
			}
			item = parent;
		}
		// ルート要素を取得します。
		for (int i = 0; i < model.getTopLevelItemCount(); i++) {
			MappingWrapper item2 = model.getTopLevelItem(i);
			if (item2.getSerializeId().equals(rootName)) {
				item = item2;
				break;
			}
		}
		// 対応するルート要素が見つからない時は処理できない
		if (item == null) {
			// The climb ends with item null, so item is non-null here only if a top-level item
			// matched rootName.
			return null;
		}
		// 各要素のインデックスをもとに項目を順次取得
		for (int i = list.size() - 1; i >= 0; i--) {
			int idx = ((Integer)list.get(i)).intValue();
			// An index beyond the current child count means the model's tree has a different
			// shape, and the lookup returns null.
			if (idx < item.getChildCount()) {
				item = item.getChildEx(idx);
			} else {
				return null;
			}
		}
		// The debug trace skips NestedFieldWrapper results.
		if (B_DEBUG && !(item instanceof NestedFieldWrapper)) {
			System.err.println("searchItem6: " + item.getSerializeName());
			Thread.dumpStack();
		}
		return item;
	}

	/*
	 * デバッグモードのフラグ
	 */
	private static boolean B_DEBUG = false;
}
