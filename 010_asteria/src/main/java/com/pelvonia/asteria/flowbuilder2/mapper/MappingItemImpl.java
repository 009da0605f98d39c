package com.pelvonia.asteria.flowbuilder2.mapper;

import javax.swing.Icon;

/**
 * {@link MappingItem}의 구현을 담당하는 기본 클래스로 상속하여 사용 가능하다
 * 
 * 
 * 
 */
public class MappingItemImpl implements MappingItem {

	private String _name;

	private int _type;

	private String _displayName;

	private Icon _icon;

	/** 이름, 매핑 타입, 디스플레이 이름(null 이면 이름사용), 아이콘을 이용해 아이템을 생성한다 */
	public MappingItemImpl(String name, int type, String displayName, Icon icon) {
		_name = name;
		_type = type;
		_displayName = displayName;
		_icon = icon;
	}

	/** 아이템의 아이디 */
	public String getId() {
		// The id is simply the name, so two items with the same name also share an id.
		return getName();
	}

	/** 아이템의 이름 */
	public String getName() {
		return _name;
	}

	/** 아이템의 디스플레이 이름 */
	public String getDisplayName() {
		// Only null falls back to the name. An empty display name is returned unchanged.
		return _displayName == null? _name : _displayName;
	}

	/** 아이템의 매핑타입 */
	public int getMappingType() {
		return _type;
	}

	/** 매퍼 트리에 아이템을 보이게 할 것인지의 여부 */
	public boolean isVisible() {
		return true;
	}

	/** 직렬화 대상에서 제외할 것인지의 여부 */
	public boolean isIgnoreSerialize() {
		return false;
	}

	/** 아이템의 아이콘 */
	public Icon getIcon() {
		return _icon;
	}
}
