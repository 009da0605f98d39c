/*
 * A node in a tree of JSON fields that also serves as a field definition for its direct children.
 * Each node starts named /name; once the tree is built, buildFullName prefixes the parent's name
 * to give a path such as /a/b, which works only when parents are completed first. Parent links let
 * callers find the nearest repeating ancestor, which marks the record a field belongs to, and
 * child lists support lookup, flattening and a recursive equality check.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.util.EmptyIterator;
import com.pelvonia.asteria.util.NameIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FieldJSON extends Field implements FieldDefinition {
	private static String buildFieldName(String name) {
		return '/'+name;
	}

	private FieldJSON _parent = null;
	private boolean _repeat;
	private List<FieldJSON> _childList = null;
	/**
	 * The name as given, without the path prefix that getName carries.
	 */
	private String _shortName = null;
	
	static final long serialVersionUID = -8564145307699387743L;
	
	protected FieldJSON(JSONFieldDefinition owner,String name,FieldType type,boolean repeat){
		super(buildFieldName(name),type);
		_repeat = repeat;
		_shortName = name;
	}

	/**
	 * Copies name, type, repeat flag and short name; parent and children are not copied.
	 */
	protected FieldJSON(JSONFieldDefinition owner,FieldJSON field){
		super(field.getName(),field.getType());
		_repeat = field.isRepeat();
		_shortName = field.getShortName();
	}

	public String getShortName(){
		return _shortName;
	}

	public FieldJSON getParent(){
		return _parent;
	}
	
	public boolean isRepeat(){
		return _repeat;
	}

	public boolean hasChildNodes() {
		return _childList != null;
	}

	public boolean hasValue() {
		return true;
	}

	/**
	 * A field counts as a record if it repeats or groups child fields.
	 */
	public boolean isRecord(){
		return isRepeat()||hasChildNodes();
	}
	
	@Override
	public int getFieldCount() {
		return _childList==null ? 0 : _childList.size();
	}

	@Override
	public FieldJSON getField(int idx) {
		return _childList == null ? null : _childList.get(idx);
	}

	@Override
	public Field getField(String name) {
		int idx = this.indexOfName(name);
		if (idx == -1) return null;

		return getField(idx);
	}

	@Override
	public int indexOfName(String name) {
		if (_childList == null) return -1;

		for(int i=0;i<_childList.size();i++){
			FieldJSON field = _childList.get(i);
			// Matches the full name, e.g. /a/b after buildFullName, not the short name.
			if(name.equals(field.getName())){
				return i;
			}
		}
		return -1;
	}

	@Override
	public Iterator<String> keys() {
		return (_childList == null) ?
			   EmptyIterator.getEmptyStringIterator() :
			   new NameIterator(_childList);
	}

	/**
	 * Flattens the subtree in preorder, and a node with children adds itself before its
	 * descendants. Example: a with leaf b and with c holding d gives a, b, c, d.
	 */
	protected List<FieldJSON> getValuedFieldList(){
		List<FieldJSON> list = new ArrayList<FieldJSON>();
		if(_childList==null)
			list.add(this);
		else{
			if(hasValue())list.add(this);
			for(int i=0;i<_childList.size();i++){
				FieldJSON f = _childList.get(i);
				if(f.hasChildNodes())
					list.addAll(f.getValuedFieldList());
				else
					list.add(f);
			}
		}
		return list;
	}
	
	/**
	 * Must run after the parent's own call and only once, since each call prepends the parent's
	 * current name again.
	 */
	protected void buildFullName() {
		StringBuilder buf = new StringBuilder();
		if(_parent!=null)
			buf.append(_parent.getName());
		buf.append(getName());
		setName(buf.toString());
	}
	
	protected void setParent(FieldJSON parent){
		_parent = parent;
	}
	protected void appendChild(FieldJSON child){
		if(_childList == null) _childList = new ArrayList<FieldJSON>();
		_childList.add(child);
		// The back link lets buildFullName and the ancestor searches walk upward.
		child.setParent(this); 
	}
	
	public boolean isSoleNode(){
		for(FieldJSON f=this;f!=null;f=f.getParent()){
			if(f.isRepeat())return false;
		}
		return true;
	}
	
	/**
	 * Returns the name of the nearest repeating field, starting with this one; if there is none,
	 * which isSoleNode reports, it throws IllegalStateException.
	 */
	public String getRecordName(){
		for(FieldJSON f=this;f!=null;f=f.getParent()){
			if(f.isRepeat())return f.getName();
		}
		throw new IllegalStateException();
	}
	
	public boolean isKey(){
		return true;
	}
	
	public FieldJSON getRepeatableAncestor(){
		for(FieldJSON f=this.getParent();f!=null;f=f.getParent()){
			if(f.isRepeat())return f;
		}
		return null;
	}
	public FieldJSON getRepeatableAncestorOrSelf(){
		if(this.isRepeat())return this;
		return getRepeatableAncestor();
	}
	
	/**
	 * Searches the whole subtree, not only the direct children.
	 */
	public boolean hasRepeatableChild() {
		if(_childList==null)return false;
		for(int i=0;i<_childList.size();i++){
			FieldJSON child = _childList.get(i);
			if(child.isRepeat())return true;
			if(child.hasRepeatableChild())return true;
		}
		return false;
	}

	/**
	 * Each nesting level is indented by four more spaces than its parent.
	 */
	public String toString(int indent){
		StringBuilder buf = new StringBuilder();
		for(int i=0;i<indent;i++)buf.append(' ');
		buf.append(this.getShortName());
		buf.append(": ").append(this.getType());
		if(_repeat)buf.append("(Repeat)");
		if(_childList!=null){
			for(int i=0;i<_childList.size();i++){
				buf.append('\n');
				FieldJSON f = this.getField(i);
				buf.append(f.toString(indent+4));
			}
		}
		return buf.toString();
	}
	
	@Override
	public String toString(){
		return toString(0);
	}

	@Override
	public boolean equals(Object o){
		if(o==this)return true;
		if(!(o instanceof FieldJSON))return false;
		if(!super.equals(o))return false;
		FieldJSON f = (FieldJSON)o;
		if(_repeat!=f._repeat)return false;
		// Children are compared pairwise in order, so the same children in a different order are
		// unequal.
		if(_childList==null){
			if(f._childList!=null)return false;
		}
		else{
			if(f._childList==null)return false;
			int len = _childList.size();
			if(len!=f._childList.size())return false;
			for(int i=0;i<len;i++){
				FieldJSON f1 = _childList.get(i);
				FieldJSON f2 = f._childList.get(i);
				if(!f1.equals(f2))return false;
			}
		}
		return true;
	}
	
}
