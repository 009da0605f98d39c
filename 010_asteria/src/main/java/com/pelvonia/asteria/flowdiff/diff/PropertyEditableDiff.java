/*
 * Holds a pair of PropertyEditable objects and works out whether they differ and, if so, a tree of
 * Difference nodes that describes how. A null first object marks the pair as added and a null
 * second object marks it as deleted; in both cases calcModified reports false and getDifference
 * returns null. isModified and getDifference compute their results lazily and cache them in
 * _bModified and _diff. An ignore setter that changes its flag clears both caches. Subclasses
 * supply display names through getName1 and getName2 and may extend calcModified and
 * buildDifference.
 */
package com.pelvonia.asteria.flowdiff.diff;

import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.diff.Difference;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.inspector.PropertyEditable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * FlowBuilder2のPropertyEditableに関する差分情報を保持する抽象クラスです。  
 *
 */
public abstract class PropertyEditableDiff {

	private PropertyEditable _obj1;
	private PropertyEditable _obj2;
	/**
	 * Cached result of calcModified; null means not yet computed or cleared by an ignore setter.
	 */
	private Boolean _bModified;
	/**
	 * Cached root of the difference tree, kept even when it has no children so that an unchanged
	 * pair is not rebuilt on each call.
	 */
	private Difference _diff;
	private boolean _bIgnoreDesc = true;
	private boolean _bIgnoreLocation = true;
	private boolean _bIgnoreLink = true;
	
	/**
	 * コンストラクタです。
	 * 
	 * @param p1	第一引数
	 * @param p2	第二引数
	 */
	public PropertyEditableDiff(PropertyEditable p1, PropertyEditable p2) {
		_obj1 = p1;
		_obj2 = p2;
	}
	
	/**
	 * 第一の比較対称の名前を返します。
	 * <p>
	 * 名前はUI表示用に使用されます。
	 * 
	 * @return	第一の比較対称の名前
	 * 
	 * @see #getLabel()
	 */
	public abstract String getName1();
	
	/**
	 * 第二の比較対称の名前を返します。
	 * <p>
	 * 名前はUI表示用に使用されます。
	 * 
	 * @return	第二の比較対称の名前
	 * 
	 * @see #getLabel()
	 */
	public abstract String getName2();
	
	/**
	 * クラスの名前部分を返します。
	 * 
	 * @return	クラスの名前
	 */
	public String getTypeName() {
		// For example, a StreamDiff instance yields StreamDiff, since everything up to the last
		// dot is dropped.
		String clazz = getClass().getName();
		int idx = clazz.lastIndexOf('.');
		if (idx != -1) {
			clazz = clazz.substring(idx + 1);
		}
		return clazz;
	}
	
	/**
	 * 説明が異なる場合を検出対象外とするかどうかを返します。
	 * 
	 * @return	true	説明の差分は検出対象外とする<br>
	 * 			false	説明の差分は検出対象とする
	 * 
	 * @see #setIgnoreDescription(boolean)
	 */
	public boolean isIgnoreDescription() {
		return _bIgnoreDesc;
	}
	
	/**
	 * 説明が異なる場合を検出対象外とするかどうかを設定します。
	 * 
	 * @param ignore	true	説明の差分は検出対象外とする<br>
	 * 					false	説明の差分は検出対象とする
	 * 
	 * @see #isIgnoreDescription()
	 */
	public void setIgnoreDescription(boolean ignore) {
		// The caches are cleared only on an actual change, so setting the current value again
		// keeps earlier results.
		if (_bIgnoreDesc != ignore) {
			_bIgnoreDesc = ignore;
			_bModified = null;
			_diff = null;
		}
	}
	
	/**
	 * 位置が異なる場合を検出対象外とするかどうかを返します。
	 * 
	 * @return	true	位置の違いは検出対象外とする<br>
	 * 			false	位置の違いは検出対象とする
	 * 
	 * @see #setIgnoreLocation(boolean)
	 */
	public boolean isIgnoreLocation() {
		return _bIgnoreLocation;
	}
	
	/**
	 * 位置が異なる場合を検出対象外とするかどうかを設定します。
	 * 
	 * @param ignore	true	位置の違いは検出対象外とする<br>
	 * 					false	位置の違いは検出対象とする
	 * 
	 * @see #isIgnoreLocation()
	 */
	public void setIgnoreLocation(boolean ignore) {
		if (_bIgnoreLocation != ignore) {
			_bIgnoreLocation = ignore;
			_bModified = null;
			_diff = null;
		}
	}
	
	/**
	 * 接続が異なる場合を検出対象外とするかどうかを返します。
	 * 
	 * @return	true	接続の差分は検出対象外とする<br>
	 * 			false	接続の差分は検出対象とする
	 * 
	 * @see #setIgnoreLink(boolean)
	 */
	public boolean isIgnoreLink() {
		return _bIgnoreLink;
	}
	
	/**
	 * 接続が異なる場合を検出対象外とするかどうかを設定します。
	 * 
	 * @param ignore	true	接続の違いは検出対象外とする<br>
	 * 					false	接続の違いは検出対象とする
	 * 
	 * @see #isIgnoreLink()
	 */
	public void setIgnoreLink(boolean ignore) {
		if (_bIgnoreLink != ignore) {
			_bIgnoreLink = ignore;
			_bModified = null;
			_diff = null;
		}
	}
	
	
	/**
	 * 第一引数のPropertyEditableオブジェクトを返します。
	 * 
	 * @return	第一引数のPropertyEditableオブジェクト
	 */
	public PropertyEditable getPropertyEditable1() {
		return _obj1;
	}
	
	/**
	 * 第二引数のPropertyEditableオブジェクトを返します。
	 * 
	 * @return	第二引数のPropertyEditableオブジェクト
	 */
	public PropertyEditable getPropertyEditable2() {
		return _obj2;
	}
	
	/**
	 * 第二引数のPropertyEditableオブジェクトがnullであるかどうかを返します。
	 * 
	 * @return	true	第二引数のPropertyEditableオブジェクトはnullである<br>
	 * 			false	第二引数のPropertyEditableオブジェクトはnullではない
	 */
	public boolean isDeleted() {
		return _obj2 == null;
	}
	
	/**
	 * 第一引数のPropertyEditableオブジェクトがnullであるかどうかを返します。
	 * 
	 * @return	true	第一引数のPropertyEditableオブジェクトはnullである<br>
	 * 			false	第一引数のPropertyEditableオブジェクトはnullではない
	 */
	public boolean isAdded() {
		return _obj1 == null;
	}
	
	/**
	 * 第一引数、第二引数のPropertyEditableオブジェクトに差分が検出されるかどうかを返します。
	 * 
	 * @return	true	第一引数、第二引数のPropertyEditableオブジェクトに差分が検出される<br>
	 * 			false	第一引数、第二引数のPropertyEditableオブジェクトに差分が検出されない
	 */
	public boolean isModified() {
		if (_bModified == null) {
			_bModified = Boolean.valueOf(calcModified());
		}
		return _bModified.booleanValue();
	}
	
	/**
	 * 第一引数、第二引数のPropertyEditableオブジェクトに差分が検出されるかどうかを検出して返します。
	 * <p>
	 * 差分が検出される場合はtrueを返し、差分が検出されない場合はfalseを返します。
	 * 
	 * @return	true	第一引数、第二引数のPropertyEditableオブジェクトに差分が検出される<br>
	 * 			false	第一引数、第二引数のPropertyEditableオブジェクトに差分が検出されない
	 */
	protected boolean calcModified() {
		// An added or deleted pair does not count as modified; isAdded and isDeleted report those
		// cases.
		if (_obj1 == null || _obj2 == null) {
			return false;
		}

		if (!getName1().equals(getName2()))
		{
			return true;
		}

		// Categories are compared by position here, so the same names in a different order count
		// as a modification, whereas buildDifference matches them by name.
		String[] cats1 = _obj1.getCategoryNames();
		String[] cats2 = _obj2.getCategoryNames();
		if (cats1.length != cats2.length) {
			return true;
		}

		for (int i = 0; i < cats1.length; i++) {
			if (!cats1[i].equals(cats2[i])) {
				return true;
			}
		}

		for (int i = 0; i < cats1.length; i++) {
			PropertyHolder ph1 = _obj1.getPropertyHolder(cats1[i]);
			PropertyHolder ph2 = _obj2.getPropertyHolder(cats2[i]);
			if (!equals(ph1, ph2)) {
				return true;
			}
		}
		return false;
	}
	
	/*
	 * ２つのPropertyHolderオブジェクトが同値であるかどうかを返します。
	 */
	private boolean equals(PropertyHolder ph1, PropertyHolder ph2)
	{
		// Holders are equal when their names and property counts match and each property of the
		// first is found by name in the second with an equal value; properties accepted by
		// isIgnoreProperty are skipped.
		if (!ph1.getName().equals(ph2.getName()))
			return false;
		
		if (ph1.getPropertyCount() != ph2.getPropertyCount())
			return false;
		
		for (Iterator it = ph1.getProperties(); it.hasNext();)
		{
			Property prop1 = (Property)it.next();
			Property prop2 = ph2.getProperty(prop1.getName());
			if (prop2 == null)
				return false;
			// Presence is checked before the ignore test, so a missing property makes the holders
			// unequal even if it would have been ignored.
			if (isIgnoreProperty(prop1, prop2))
				continue;
			
			if (!prop1.valueEquals(prop2))
				return false;
		}
		
		return true;
	}
	
	/**
	 * 異なる２つのPropertyEditableオブジェクトを識別するためのＵＩ用名前を返します。
	 * <p>
	 * （第二引数の名前）(（第一引数の名前）)で返されます。
	 * 
	 * @return	第二引数(第一引数)の名前
	 */
	public String getLabel() {
		// For example, names A and B give B(A), equal names give A alone, and a null name is
		// replaced by the other name.
		String name1 = getName1();
		String name2 = getName2();
		if (name1 == null) {
			return name2;
		}
		if (name2 == null) {
			return name1;
		}
		if (name1.equals(name2)) {
			return name1;
		}
		
		StringBuilder buf = new StringBuilder();
		buf.append(name2).append('(').append(name1).append(')');
		return buf.toString();
	}
	
	/**
	 * ２つのオブジェクト間の差分情報を返します。
	 * <p>
	 * 差分が存在する場合は、差分情報を持つDifferenceオブジェクトを返します。
	 * Differenceオブジェクトの主なデータは表の通りです。
	 * <table>
	 * <tr><th>比較対称</th>							<th>Owner</th>	<th>Kind</th>	<th>old value</th>			<th>new value</th></tr>
	 * <tr><td>２つのオブジェクトの差分サマリ情報</td>	<td>object</td>	<td>MODIFY</td><td>-</td>	<td>-</td></tr>
	 * <tr><td>名前に差分がある場合</td>				<td>object</td>	<td>MODIFY</td><td>第一引数の名前</td>	<td>第二引数の名前</td></tr>
	 * </table>
	 * 
	 * @return	差分あり：差分情報を持つDifferenceオブジェクト<br>
	 * 			差分なし：null
	 */
	public Difference getDifference() {
		// A cached root without children stands for no difference and is returned as null.
		if (_diff != null) {
			return (_diff.getChildCount() == 0) ? null : _diff;
		}
		if (_obj1 == null || _obj2 == null) {
			return null;
		}
		
		// The root gets the combined label and kind 3, which the table above lists as MODIFY;
		// buildDifference then attaches child nodes to it.
		_diff = new Difference(this, getLabel(), 3);
		buildDifference(_diff);
		return (_diff.getChildCount() == 0) ? null : _diff;
	}
	
	/*
	 * ２つのオブジェクト間の差分が存在する場合にDifferenceオブジェクトを構築します。
	 * 
	 * ｄｉｆｆ：　この状況で呼び出し元が出力先として使用する階層構造のDifferenceルート（呼び出し元で使用されるownerとkindのみが設定されている状況）
	 */
	protected void buildDifference(Difference diff) {
		// プロパティ差分のためのDifferenceを構築
		Difference propDiff = new Difference(this, UI.LABEL_PROPERTY, 3);
		
		// 名前を判定
		if (!getName1().equals(getName2()))
		{
			Difference child = new Difference(this, UI.LABEL_NAME, 3);
			child.setOldValue(getName1());
			child.setNewValue(getName2());
			propDiff.add(child);
		}
		
		String[] cats1 = _obj1.getCategoryNames();
		String[] cats2 = _obj2.getCategoryNames();
		// checkAndDelete nulls the entries it matches, so working on a copy leaves the array
		// returned by getCategoryNames unchanged.
		cats2 = cats2.clone();
		
		for (int i = 0; i < cats1.length; i++) {
			String catName = cats1[i];
			// Categories are matched by name. A match compares the two holders; otherwise the
			// category exists only in the first object and is recorded with kind 2 and only an old
			// value.
			if (checkAndDelete(cats2, catName)) {
				PropertyHolder ph1 = _obj1.getPropertyHolder(catName);
				PropertyHolder ph2 = _obj2.getPropertyHolder(catName);
				buildDifference(propDiff, ph1, ph2);
			} else {
				Difference cDiff = new Difference(this, "Category", 2);
				cDiff.setOldValue(catName);
				propDiff.add(cDiff);
			}
		}
		// Entries that are still non-null matched no category of the first object, so they are
		// recorded with kind 1 and only a new value.
		for (int i = 0; i < cats2.length; i++) {
			if (cats2[i] == null) {
				continue;
			}
			Difference cDiff = new Difference(this, "Category", 1);
			cDiff.setNewValue(cats2[i]);
			propDiff.add(cDiff);
		}
		// The property node is attached only when it has children, so getDifference can treat an
		// empty root as no difference.
		if (propDiff.hasChildren()) {
			diff.add(propDiff);
		}
	}

	private void buildDifference(Difference ret, PropertyHolder ph1, PropertyHolder ph2)
	{
		// Starts with every property of the second holder and removes each one matched by name,
		// leaving only the properties found in the second holder alone.
		List<Property> p2List = new LinkedList<Property>();
		for (Iterator it = ph2.getProperties(); it.hasNext();)
		{
			p2List.add((Property)it.next());
		}
		for (Iterator it = ph1.getProperties(); it.hasNext();)
		{
			Property child1 = (Property)it.next();
			String propName = child1.getName();
			Property child2 = ph2.getProperty(propName);
			if (child2 == null)
			{
				// A property found only in the first holder becomes a node owned by that property,
				// with kind 2 and its value as the old value.
				Difference cDiff = new Difference(child1, child1.getDisplayName(), 2);
				cDiff.setOldValue(child1.getValueAsString());
				ret.add(cDiff);
				continue;
			}
			// The match is removed before the ignore check, so an ignored property is not reported
			// later as present only in the second holder.
			p2List.remove(child2);
			
			if (isIgnoreProperty(child1, child2))
				continue;
			
			Difference cDiff = child1.getDifference(child2);
			if (cDiff == null)
				continue;
			addPropertyDiff(ret, cDiff);
		}
		if (p2List.size() > 0)
		{
			for (Iterator it = p2List.iterator(); it.hasNext();)
			{
				Property child2 = (Property)it.next();
				Difference cDiff = new Difference(child2, child2.getDisplayName(), 1);
				cDiff.setNewValue(child2.getValueAsString());
				ret.add(cDiff);
			}
		}
	}


	
	private void addPropertyDiff(Difference target, Difference child) {
		// A difference owned by a property of type group that has children is flattened: its
		// children are added to the target directly, recursively, instead of the group node
		// itself.
		if (child.getOwner() instanceof Property) {
			if ("group".equals(((Property)child.getOwner()).getType())) {
				if (child.hasChildren()) {
					for (int i = 0 ; i < child.getChildCount(); i++) {
						addPropertyDiff(target, child.getChild(i));
					}
					return;
				}
			}
		}
		target.add(child);
	}
	
	protected boolean isIgnoreProperty(Property prop1, Property prop2) {
		String propName = prop1.getName();
		// A Name property whose values equal getName1 and getName2 is skipped, because the name
		// comparison in calcModified and buildDifference already covers it.
		if (propName.equals("Name") 
				&& getName1().equals(prop1.getValue())
				&& getName2().equals(prop2.getValue())) {
			return true;
		}
		// FlowProperty instances are compared only when isDiffTarget returns true; other
		// properties, apart from the Name case above, are compared.
		if (prop1 instanceof FlowProperty) {
			return !((FlowProperty)prop1).isDiffTarget();
		} else {
			return false;
		}
	}
	
	/*
	 * 第一引数の文字列型配列の各値に第二引数が一致する場合はnullで置き換えます。
	 */
	private boolean checkAndDelete(String[] data, String value) {
		// Only the first matching entry is nulled, so a name repeated in both arrays is matched
		// once per occurrence.
		for (int i = 0; i < data.length; i++) {
			if (value.equals(data[i])) {
				data[i] = null;
				return true;
			}
		}
		return false;
	}
	
	protected boolean compare(Object first, Object second) {
		// Two nulls are equal, and a null first value equals only a null second value.
		if (first == null) {
			return (second == null);
		} else {
			return first.equals(second);
		}
	}
	
	/*
	 * (overridden)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return this.getLabel();
	}
}
