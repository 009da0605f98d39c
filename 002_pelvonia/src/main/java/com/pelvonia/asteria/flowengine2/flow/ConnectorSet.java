package com.pelvonia.asteria.flowengine2.flow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * ConnectorSet
 * <p>
 * default Connector 1개와 그외 subConnector 여러개를 포함하는 Set.
 */
public abstract class ConnectorSet {
	private Component				_owner;
	private Connector				_default;
	private List<Connector>			_subList	= null;
	private HashMap<String, Connector>	_subMap		= null;
	
	/**
	 * constructor
	 * @param owner 소유컴퍼넌트
	 */
	protected ConnectorSet(Component owner) {
		_owner = owner;
	}
	
	/**
	 * Default Connector를 설정한다.
	 * @param con Default Connector
	 */
	protected void setDefault(Connector con) {
		_default = con;
		con.setOwnerConnectorSet(this);
	}
	
	/**
	 * Default Connector를 리턴한다.
	 * @return Default Connector
	 */
	protected Connector getDefault() {
		return _default;
	}
	
	/**
	 * 추가의 Connector를 추가한다.
	 * @param name Connector의명
	 * @param con  Connector
	 */
	protected void addSub(String name, Connector con) {
		// The list and the map are created together, so both are null or both are set. A reused
		// name replaces the map entry, but the list keeps both connectors.
		if(_subList == null) {
			_subList = new ArrayList<Connector>();
			_subMap = new HashMap<String, Connector>();
		}
		_subList.add(con);
		_subMap.put(name, con);
		con.setOwnerConnectorSet(this);
	}
	
	/**
	 * 이름을 지정하여 추가의 Connector를 리턴한다.
	 * @param name name Connector의명
	 * @return Connector
	 */
	protected Connector getSub(String name) {
		if(_subMap == null) {
			return null;
		}
		return _subMap.get(name);
	}
	
	/**
	 * 소유컴퍼넌트를 리턴한다.
	 * @return 소유컴퍼넌트
	 */
	public Component getOwnerComponent() {
		return _owner;
	}
	
	public abstract boolean isAvailable();
		
	/**
	 * 모든 링크를 해제한다. (후처리용)
	 */
	void release() {
		// Requires setDefault to have been called. Walking from the last index keeps the loop
		// correct even if release drops the link from its connector.
		for(int i = _default.getLinkCount()-1;i >= 0;i--) {
			_default.getLink(i).release();
		}
		if(_subList != null) {
			for(Connector sub : _subList) {
				for(int i = sub.getLinkCount()-1;i >= 0;i--) {
					sub.getLink(i).release();
				}
			}
		}
	}
	
	/**
	 * default Connector 를 제외한 서브Connector 사이에만 적용되는Iterator를 리턴한다.
	 * @return 서브Connector 사이에만 유효한 Iterator
	 */
	public Iterator<Connector> subConnectors() {

		return (_subList == null) ? EmptyIterator : _subList.iterator();
	}

	/**
	 * default Connector 를 제외한 서브Connector 사이에만 적용되는Iterator를 역순으로 리턴한다.
	 * @param bOrder flag (현재 미사용)
	 * @return 서브Connector 사이에만 유효한 Iterator
	 */
	public Iterator<Connector> subConnectors(boolean bOrder) {
		if(_subList == null) {
			return EmptyIterator;
		}
		// bOrder is ignored. This always yields the sub connectors last-added first.
		return new Iterator<Connector>() {
			int _index = _subList.size() - 1;
			public boolean hasNext() { return (_index >= 0); }
			public Connector next() { return _subList.get(_index--); }
			public void remove() { throw new UnsupportedOperationException(); }
		};
	}

	/**
	 * Has no state, so one shared instance serves every set with no sub connectors.
	 */
	private static Iterator<Connector> EmptyIterator = new Iterator<Connector>() {
		public boolean hasNext() { return false; }
		public Connector next() { throw new NoSuchElementException(); }
		public void remove() { throw new UnsupportedOperationException(); }
	};
	
	/**
	 * Connector 수를 리턴한다.
	 * @return Connector 수(default Connector 포함)
	 */
	public int getConnectorCount() {
		// The count includes the default connector. No subs gives 1; two subs give 3.
		return (_subList == null) ? 1 : (_subList.size()+1);
	}
}
