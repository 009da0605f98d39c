package com.pelvonia.asteria.value;

import com.pelvonia.asteria.util.ArrayListEx;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 이름과 순서로 접근할 수 있는 {@link Value} 인스턴스의 리스트이다.
 * {@link VariableList#putValue(String, Value)} 함수를 통해 {@link Value}을 추가할 수 있다.
 */
public class VariableList implements Mapable, Cloneable, Serializable {
	/**
	 * 이름으로서 찾을 수도 있고, 순서대로 찾을 수 있어야 함을 감안해,
	 * Map과 List를 조합한 List 구조를 그대로 보존한다. 
	 */
	private transient Map<String, Value> _map ;
	/**
	 * Names in insertion order, giving index access. Both fields are transient and carried by
	 * writeObject and readObject instead.
	 */
	private transient List<String> _list ;
	static final long serialVersionUID = -6943155296903191262L;

	/**
	 * 빈 VariableList 객체를 생성한다.
	 */
	public VariableList() {
		_map = new HashMap<String, Value>() ;
		_list = new ArrayList<String>() ;
	}
	/**
	 * 특정한 크기의 VariableList 객체를 생성한다.
	 * @param capacity VariableList 객체의 크기
	 */
	public VariableList(int capacity) {
		// Doubled so that capacity entries fit under the default 0.75 load factor without a
		// resize.
		_map = new HashMap<String, Value>(capacity*2) ;
		_list = new ArrayList<String>(capacity) ;
	}
	
	/**
	 * VariableList에 Value를 저장한다.
	 * @param name Value의 이름
	 * @param value VariableList에 추가할 Value
	 * @return 이전에 Value가 있는 경우 이전 값, 이전에 Value가 없는 경우 null
	 */
	public Value putValue(String name, Value value) {
		Value ret ;
		synchronized(this) {
			ret = _map.put(name, value) ;
			// A name whose earlier value is replaced keeps its original position in the order.
			if( ret == null ) _list.add(name) ;
		}
		return ret ;
	}
	
	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.value.Mapable#getValue(java.lang.String)
	 */
	public Value getValue(String name) {
		Value value ;
		synchronized(this) {
			value = _map.get(name) ;
		}
		return value ;
	}
	
	/**
	 * 특정 위치의 필드명 반환한다.
	 * @param idx 필드의 순서 값, 0부터 시작
	 * @return 해당 위치의 필드명
	 */
	public String getName(int idx){
		synchronized(this) {
			// An index past the end gives null; a negative index makes List.get throw
			// IndexOutOfBoundsException.
			if( idx < _list.size() )
				return _list.get(idx) ;
		}
		return null ;
	}
	
	/**
	 * 특정 위치의 값를 반환한다.
	 * @param idx 필드의 순서 값, 0부터 시작
	 * @return 특정 위치의 값
	 */
	public Value getValue(int idx) {
		synchronized(this) {
			if( idx < _list.size() )
				return _map.get( _list.get(idx) ) ;
		}
		return null ;
	}
	
	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.value.Mapable#size()
	 */
	public int size(){
		synchronized(this) {
			return _list.size() ;
		}
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.value.Mapable#keySet()
	 */
	public Set<String> keySet() {
		synchronized(this) {
			return new ArrayListEx<String>(_list);
		}
	}

  /**
   * VariableList를 복제한다.
   * @return VariableList가 복제된 인스턴스
   */
  @Override
	public Object clone() {
		synchronized(this) {
			VariableList ret = new VariableList(size());
			ret._list.addAll( _list ) ;
			for(int i=0;i<_list.size();i++) {
				String  key = _list.get(i);
				Value   v = _map.get(key);
				// The clone holds new Value instances built from each value, not the same
				// references.
				ret._map.put(key, new Value(v));
			}
			return ret ;
		}
	}

  /**
   * VariableList를 삭제한다.
   */
 	public void clear() {
		synchronized(this) {
			_map.clear() ;
			_list.clear() ;
		}
	}
	
	private void writeObject(ObjectOutputStream s) throws IOException {
		s.defaultWriteObject() ;
		int len = _list.size() ;
		// The count comes first, then name and value pairs in list order; readObject reads them
		// back in this same sequence.
		s.writeInt(len) ;
		for(int i=0;i<len;i++){
			s.writeObject(getName(i)) ;
			s.writeObject(getValue(i)) ;
		}
	}
	
	private void readObject(ObjectInputStream s)
		throws IOException, ClassNotFoundException
	{   
		s.defaultReadObject() ;
		int len = s.readInt() ;
		// Rebuilds both collections, keeping the written order.
		_map = new HashMap<String, Value>(len *2) ;
		_list = new ArrayList<String>(len) ;
		for(int i=0;i<len;i++){
			String name = (String) s.readObject() ;
			Value v = (Value) s.readObject() ;
			_list.add(name) ;
			_map.put(name, v) ;
		}
	}
}
