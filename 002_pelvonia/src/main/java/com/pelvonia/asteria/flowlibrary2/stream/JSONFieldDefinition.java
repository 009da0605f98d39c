/*
 * Exposes a tree of FieldJSON nodes as a flat field list through a RecordJSON built from the root.
 * Both are transient, so a deserialized definition reports no fields until setRootField is called
 * again. It also orders fields by their position in the record, and it can copy the tree while
 * keeping only chosen repeating branches.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.util.EmptyIterator;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("serial")
public class JSONFieldDefinition
implements FieldDefinition,Comparator<FieldJSON>,Serializable
{
	private transient FieldJSON _root = null;
	private transient RecordJSON _record = null;
	
	static final long serialVersionUID = -4768068100660399128L;
	
	public int getFieldCount()
	{
		return (_record==null) ? 0 : _record.getFieldCount();
	}

	public Field getField(int idx)
	{
		return (_record==null) ? null : _record.getField(idx);
	}

	public Field getField(String name)
	{
		return (_record==null) ? null : _record.getField(name);
	}

	/**
	 * Scans the record's fields in order; returns -1 when no name matches or no root is set.
	 */
	public int indexOfName(String name)
	{
		if(_record==null) return -1;
		
		for(int i=0;i < _record.getFieldCount();i++){
			String fieldName = _record.getField(i).getName();
			if(fieldName.equals(name)) return i;
		}
		return -1;
	}
	
	public Iterator<String> keys()
	{
		return ( _record==null ) ?
				EmptyIterator.getEmptyStringIterator() : _record.keys();
	}	
	
	public FieldJSON getRootField()
	{
		return _root;
	}
	
	public void setRootField(FieldJSON root)
	{
		_root = root;
		_record = (_root==null) ? null : new RecordJSON(_root);
	}
	
	/**
	 * A field without a value is replaced by the first entry of its valued field list, and the two
	 * are then ordered by record position; a name that is not found gives -1 and so sorts first.
	 */
	public int compare(FieldJSON f1,FieldJSON f2)
	{
		if(f1==f2) return 0;
		
		if(!f1.hasValue()){
			List<FieldJSON> list = f1.getValuedFieldList();
			f1 = list.get(0);
		}
		if(!f2.hasValue()){
			List<FieldJSON> list = f2.getValuedFieldList();
			f2 = list.get(0);
		}
		
		int index1 = indexOfName(f1.getName());
		int index2 = indexOfName(f2.getName());
		
		return (index1 == index2) ? 0 : ((index1 < index2) ? -1 : 1);
	}
	
	/**
	 * Copies the whole tree, but a repeating node and its subtree are kept only when
	 * isSubsetTarget selects them.
	 */
	public JSONFieldDefinition getSubset(List<? extends Field> list)
	{
		JSONFieldDefinition ret = new JSONFieldDefinition();		
		FieldJSON root = new FieldJSON(ret,_root);
		buildSubset(ret,root,_root,list);
		ret.setRootField(root);
		return ret;
	}
		
	private void buildSubset(JSONFieldDefinition fd,
							 FieldJSON target,
							 FieldJSON parent,
							 List<? extends Field> list)
	{
		int len = parent.getFieldCount();
		for(int i=0;i < len;i++){
			FieldJSON child = parent.getField(i);
			boolean bAdd = true;
			if(child.isRepeat()) bAdd = isSubsetTarget(child,list);
			if(bAdd){
				FieldJSON newChild = new FieldJSON(fd,child);
				target.appendChild(newChild);
				buildSubset(fd,newChild,child,list);
			}
		}
	}
	
	/**
	 * Matches by identity: true when f is one of the listed fields or an ancestor of one; each
	 * list entry must be a FieldJSON.
	 */
	private boolean isSubsetTarget(FieldJSON f,List<? extends Field> list)
	{
		for(int i=0;i < list.size();i++){
			FieldJSON f2 = (FieldJSON)list.get(i);
			for(;f2 != null;f2=f2.getParent())
				if(f==f2) return true;
		}
		return false;
	}
	
	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		buf.append(getClass().getName()).append('\n');
		if(_root != null) buf.append(_root.toString(0));
		return buf.toString();
	}
	
	@Override
	public boolean equals(Object o)
	{
		if(o==this) return true;
		if(!(o instanceof JSONFieldDefinition)) return false;
		JSONFieldDefinition xfd = (JSONFieldDefinition)o;
		if(_root==null)
			return (xfd._root==null);
		else
			return (xfd._root != null && _root.equals(xfd._root));
	}

}
