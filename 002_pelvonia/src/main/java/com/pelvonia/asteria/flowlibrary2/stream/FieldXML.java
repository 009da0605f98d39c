/*
 * Models one node of an XML field tree: an element or an attribute, with an optional prefix and
 * namespace, a repeat flag and a position among same-named siblings. The constructor makes each
 * node, and appendChild links it under a parent, rejecting clashes and numbering duplicate
 * siblings. buildFullName then renames the node into a path that starts with its parent's name.
 * Queries walk the child list downward or the parent chain upward, mostly to find repeating nodes,
 * which mark record boundaries, and getValuedFieldList flattens a subtree in preorder.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.util.EmptyIterator;
import com.pelvonia.asteria.util.NameIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("serial")
public class FieldXML extends Field implements FieldDefinition
{
	private FieldXML _parent = null;
	/**
	 * Holds 1 for an element or 2 for an attribute; attributes take no children and get no default
	 * namespace.
	 */
	private int _nodeType;
	private boolean _repeat;
	/**
	 * Position among siblings with the same node name and type, numbered from 1 upward by
	 * appendChild; 0 means no such sibling was met, and then no bracket is added to the name.
	 */
	private int _index;
	/**
	 * Stays null until the first child is appended, so null, not an empty list, marks a leaf.
	 */
	private List<FieldXML> _childList = null;
	
	private String _localName = null;
	private String _prefix = null;
	private String _nsuri = null;
	
	static final long serialVersionUID = -2434644948084866181L;
	
	private static String buildFieldName(String name,int nodeType)
	{
		StringBuilder buf = new StringBuilder(name.length() + 2);
		buf.append('/');
		// node type 2 is an attribute, 1 an element
		if(nodeType==2) buf.append('@');
		buf.append(name);
		return buf.toString();
	}
	
	protected FieldXML(XMLFieldDefinition owner,String name,FieldType type,int nodeType,boolean repeat)
	{
		super(buildFieldName(name,nodeType),type);
		_nodeType = nodeType;
		_repeat = repeat;
		
		// The name is split at its first colon; an unprefixed element takes the owner's "#default"
		// namespace, while an unprefixed attribute keeps a null namespace.
		int idx = name.indexOf(':');
		if(idx==-1){
			if(nodeType==1) _nsuri = owner.getNamespaceURI("#default");
			_localName = name;
		}
		else{
			_localName = name.substring(idx + 1);
			_prefix = name.substring(0,idx);
			_nsuri = owner.getNamespaceURI(_prefix);
		}
	}
	
	/**
	 * Copies name, type, node data and index from another node, but not its parent or children, so
	 * the copy starts detached.
	 */
	protected FieldXML(XMLFieldDefinition owner,FieldXML field)
	{
		super(field.getName(),field.getType());
		_nodeType = field.getNodeType();
		_repeat = field.isRepeat();
		_localName = field.getLocalName();
		_prefix = field.getPrefix();
		_nsuri = field.getNamespaceURI();
		_index = field.getIndex();
	}
	
	public int getNodeType()
	{
		return _nodeType;
	}
	
	public String getLocalName()
	{
		return _localName;
	}
	
	public String getPrefix()
	{
		return _prefix;
	}
	
	public String getNamespaceURI()
	{
		return _nsuri;
	}
	
	public String getNodeName()
	{
		return (_prefix==null) ?
				_localName : (_prefix+":"+_localName);
	}
	
	public int getIndex()
	{
		return _index;
	}
	
	public FieldXML getParent()
	{
		return _parent;
	}
	
	public boolean isRepeat()
	{
		return _repeat;
	}
	
	public boolean hasChildNodes()
	{
		return _childList != null;
	}
	
	public boolean hasValue()
	{
		return true;
	}

	/**
	 * A node counts as a record when it repeats or has children.
	 */
	public boolean isRecord()
	{
		return isRepeat() || hasChildNodes();
	}
	
	public int getFieldCount()
	{
		return (_childList == null) ? 0 : _childList.size();
	}

	public Field getField(int idx)
	{
		return (_childList == null) ?
				null : _childList.get(idx);
	}

	public Field getField(String name)
	{
		int idx = indexOfName(name);
		return (idx==-1) ? null : getField(idx);
	}

	public int indexOfName(String name)
	{
		if(_childList == null) return -1;
		
		for(int i=0;i < _childList.size();i++){
			FieldXML field = _childList.get(i);
			if(name.equals(field.getName())) return i;
		}
		return -1;
	}

	public Iterator<String> keys()
	{
		return (_childList==null) ?
				EmptyIterator.getEmptyStringIterator() :
					new NameIterator(_childList);
	}
	
	/**
	 * Returns this node and then its descendants in preorder; a child that has children
	 * contributes its own flattened list, and since hasValue returns true in this class, inner
	 * nodes come before their children.
	 */
	protected List<FieldXML> getValuedFieldList()
	{
		List<FieldXML> list = new ArrayList<FieldXML>();

		if(_childList==null)
			list.add(this);
		else{
			if(hasValue()) list.add(this);
			for(int i=0;i < _childList.size();i++){
				FieldXML f = _childList.get(i);
				if(f.hasChildNodes())
					list.addAll(f.getValuedFieldList());
				else
					list.add(f);
			}
		}
		return list;
	}
	
	/**
	 * Prepends the parent's current name, so the parent must be renamed first for the child to get
	 * a full path; e.g. parent "/a" and child "/b" with index 2 give "/a/b[2]".
	 */
	protected void buildFullName()
	{
		StringBuilder buf = new StringBuilder();
		if(_parent!=null) buf.append(_parent.getName());
		buf.append(getName());
		if(_index!=0) buf.append('[').append(_index).append(']');
		setName(buf.toString());
	}
	
	protected void setParent(FieldXML parent)
	{
		_parent = parent;
	}
	
	protected void setIndex(int index)
	{
		_index = index;
	}
	
	/**
	 * Throws CompileException when this node is an attribute, when an attribute of the same name
	 * already exists, or when a same-named sibling or the new child repeats.
	 */
	protected void appendChild(FieldXML child)
	throws CompileException
	{
		if(getNodeType()==2) throw new CompileException(2111,getName());
		
		if(_childList == null) _childList = new ArrayList<FieldXML>();
		
		// Counts earlier siblings with the same name and type, and the first of them is numbered 1
		// on the first clash; appending "b" three times yields indexes 1, 2 and 3.
		int cnt = 0;
		for(int i=0;i < _childList.size();i++){
			FieldXML f = _childList.get(i);
			if(f.getNodeName().equals(child.getNodeName()) &&
			   f.getNodeType() == child.getNodeType()){
				if(f.getNodeType()==2)
					throw new CompileException(2103,f.getName());
				if(f.isRepeat() || child.isRepeat())
					throw new CompileException(2104,getName() + child.getName());
				cnt++;
				if(f.getIndex()==0) f.setIndex(cnt);
			}
		}
		if(cnt != 0) child.setIndex(cnt+1);
		
		_childList.add(child);
		child.setParent(this);
	}
	
	/**
	 * Appends with no clash check and no index numbering.
	 */
	protected void appendChildEx(FieldXML child)
	{
		if(_childList == null) _childList = new ArrayList<FieldXML>();		
		_childList.add(child);
		child.setParent(this);
	}
	
	/**
	 * True only when neither this node nor any ancestor repeats.
	 */
	public boolean isSoleNode()
	{
		for(FieldXML f = this;f != null;f = f.getParent())
			if(f.isRepeat()) return false;
		return true;
	}
	
	/**
	 * Returns the name of the nearest repeating node, this one included; throws
	 * IllegalStateException whenever isSoleNode would return true.
	 */
	public String getRecordName()
	{
		for(FieldXML f = this;f != null;f = f.getParent())
			if(f.isRepeat()) return f.getName();
		
		throw new IllegalStateException();
	}
		
	public boolean isKey()
	{
		return true;
	}
	
	public FieldXML getRepeatableAncestor()
	{
		for(FieldXML f = getParent();f != null;f = f.getParent())
			if(f.isRepeat()) return f;
		return null;
	}
	
	public FieldXML getRepeatableAncestorOrSelf()
	{
		if(isRepeat()) return this;
		return getRepeatableAncestor();
	}
	
	/**
	 * Searches all descendants, not only direct children.
	 */
	public boolean hasRepeatableChild()
	{
		if(_childList == null) return false;
		
		for(int i=0;i < _childList.size();i++){
			FieldXML child = _childList.get(i);
			if(child.isRepeat() || child.hasRepeatableChild()) return true;
		}
		return false;
	}
	
	/**
	 * Renders the subtree one node per line, each child indented four spaces more than its parent,
	 * with attributes marked by '@' and any nonzero index in brackets.
	 */
	public String toString(int indent)
	{
		StringBuilder buf = new StringBuilder();
		for(int i=0;i < indent;i++) buf.append(' ');
		if(_nodeType==2) buf.append('@');
		buf.append(getNodeName());
		if(_index!=0) buf.append('[').append(_index).append(']');
		buf.append(": ").append(getType());
		if(_repeat) buf.append("(Repeat)");
	
		if(_childList != null){
			for(int i=0;i < _childList.size();i++){
				buf.append('\n');
				FieldXML f = (FieldXML)getField(i);
				buf.append(f.toString(indent + 4));
			}
		}
		return buf.toString();
	}
	
	@Override
	public String toString()
	{
		return toString(0);
	}
	
	/**
	 * Compares node data, namespace, prefix and the child lists element by element in order,
	 * recursively; the parent is not compared.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(o==this) return true;
		if(!(o instanceof FieldXML)) return false;

		if(!super.equals(o)) return false;
		
		FieldXML f = (FieldXML)o;
		
		if(_nodeType != f._nodeType ||
		   _repeat != f._repeat ||
		   _index != f._index) return false;
		
		if(!_localName.equals(f._localName)) return false;
		if(_nsuri == null){
			if(f._nsuri != null) return false;
		}
		else if(!_nsuri.equals(f._nsuri))
			return false;
		if(_prefix == null){
			if(f._prefix != null) return false;
		}
		else if(!_prefix.equals(f._prefix))
			return false;

		if(_childList == null){
			if(f._childList != null) return false;
		}
		else{
			if(f._childList == null) return false;
			
			int len = _childList.size();
			if(len != f._childList.size()) return false;
			for(int i=0;i < len;i++){
				FieldXML f1 = _childList.get(i);
				FieldXML f2 = f._childList.get(i);
				if(!f1.equals(f2)) return false;
			}
		}
		return true;
	}
}
