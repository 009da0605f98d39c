/*
 * Registry of parameter entities keyed by name, where the first declaration wins. A duplicate name
 * makes addParameterEntity return false and keep the earlier entry, and a lookup of an unknown
 * name gives null.
 */
package com.pelvonia.ipex.parser;

import java.util.TreeMap;

class ParameterEntityList {
	private TreeMap<String, ParameterEntity> _mapParameterEntity;

	public ParameterEntityList() {
		_mapParameterEntity = new TreeMap<String, ParameterEntity>();
	}

	public boolean addParameterEntity(ParameterEntity parameterEntity) {
		if (_mapParameterEntity.containsKey(parameterEntity.getName()) == true) return false;

		_mapParameterEntity.put(parameterEntity.getName(), parameterEntity);

		return true;
	}

	public ParameterEntity getParameterEntity(String strEntityName) {
		return _mapParameterEntity.get(strEntityName);
	}
}
