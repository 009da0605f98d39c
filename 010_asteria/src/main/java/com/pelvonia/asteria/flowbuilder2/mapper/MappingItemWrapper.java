package com.pelvonia.asteria.flowbuilder2.mapper;

/**
 * {@link MappingItem} 은 실제 매핑이 일어나는 아이템으로 트리 구조를 이루는 단위이다.
 * 
 * 한 매핑아이템은 여러개의 {@link MapperLink}를 가질 수 있다.
 * 
 * 
 */
public class MappingItemWrapper extends MappingWrapper {

	/** 이 아이템에 연결된 커넥터 */
	private MapperConnector _connector = null;

	/** 이 아이템이 볼드처리 해야 되는 것인지 여부 */
	private boolean _bBold = false;

	/** 이 아이템의 임시 디스플레이 이름 */
	private String _tempDisplayName = null;

	/** 주어진 이름으로 아이템을 생성한다 */
	public MappingItemWrapper(String name) {
		super(name, null);
	}

	/**
	 * 주어진 아이템 인터페이스를 이용해 아이템을 생성한다.<br/>
	 * 이름과 아이콘값은 인터페이스의 값을 이용한다
	 */
	public MappingItemWrapper(MappingItem item) {
		// The item must not be null here, because its name and icon are read at once. Use the
		// String constructor for a wrapper that has no item.
		super(item.getName(), item);
		setIcon(item.getIcon());
	}

	/**
	 * 이름과 아이템 인터페이스를 이용해 아이템을 생성한다<br/>
	 * 아이콘값은 인터페이스의 값을 이용한다
	 */
	public MappingItemWrapper(String name, MappingItem item) {
		super(name, item);
		setIcon(item.getIcon());
	}

	/** 직렬화 대상에서 제외할 것인지의 여부 */
	public boolean isIgnoreSerialize() {
		MappingItem item = getItem();
		return item != null ? item.isIgnoreSerialize() : super.isIgnoreSerialize();
	}

	/** 이 MappingItemWrapper 가 감싸고 있는 MappingItem */
	public MappingItem getItem() {
		return (MappingItem) getRelatedObject();
	}

	/** 이 아이템의 현재 이름을 반환한다 */
	public String getName() {
		MappingItem item = getItem();
		return item != null ? item.getName() : super.getName();
	}

	/** 주어진 아이템의 디스플레이 이름을 보여준다 */
	public String toString() {
		// The bound item's display name always wins. The temporary display name only shows while
		// no item is bound, for example an unknown item rebuilt by the parser.
		MappingItem item = getItem();
		if (item != null) return item.getDisplayName();
		if (_tempDisplayName != null) return _tempDisplayName;
		return super.getName();
	}

	/** 이 아이템의 볼드 여부 */
	public boolean isBold() {
		return _bBold;
	}

	/** 이 아이템을 볼드처리 여부를 설정한다 */
	public void setBold(boolean bold) {
		_bBold = bold;
	}

	/** 이 아이템에 연결된 커넥터 */
	public MapperConnector getConnector() {
		return _connector;
	}

	/** 이 아이템이 주어진 커넥터와 연결된다 */
	public void setConnector(MapperConnector con) {
		// This keeps connector ownership one-to-one. The old connector loses its owner, and any
		// other item holding con is detached. Only then is con pointed back at this item, so
		// setOwnerItem(this) must stay last.
		if (_connector != null) _connector.setOwnerItem(null);
		_connector = con;
		if (con != null) {
			MappingItemWrapper other = con.getOwnerItem();
			if (other != null) other.setConnector(null);
			con.setOwnerItem(this);
		}
	}

	/** 이 아이템을 입력 또는 출력 매핑에 사용할 수 있는가의 여부 */
	public boolean canMapping(boolean bInput) {
		MappingItem item = getItem();
		if (item == null) return false;
		int mappingType = item.getMappingType();
		// MAPPING_NONE, or any other value, never allows mapping in either direction.
		return mappingType == MappingItem.MAPPING_BOTH
				|| (bInput && mappingType == MappingItem.MAPPING_INPUT)
				|| (!bInput && mappingType == MappingItem.MAPPING_OUTPUT);
	}

	/** 이 언노운 아이템이 삭제 가능한 것인가의 여부 */
	public boolean isRemovableUnknown() {
		// A linked item is never removable, whatever the superclass decides.
		if (isLinked()) return false;
		return super.isRemovableUnknown();
	}

	/** 이 아이템이 커넥터와 링크된 여부 */
	public boolean isLinked() {
		return _connector != null && _connector.getLinkCount() > 0;
	}

	/** 주어진 오브젝트를 복사한 새로운 오브젝트를 반환한다 */
	public MappingWrapper cloneEx(MappingWrapper replace, MappingWrapper newItem) {
		// If the copy carries a connector, ownership moves to the copy and this wrapper drops it,
		// so the connector is not shared.
		MappingItemWrapper ret = (MappingItemWrapper) super.cloneEx(replace, newItem);
		if (ret._connector != null) {
			ret._connector.setOwnerItem(ret);
			_connector = null;
		}
		return ret;
	}

	/**
	 * 모델을 복사한 새로운 오브젝트를 반환한다. <br/>
	 * 원본 아이템의 디스플레이 이름은 임시 디스플레이 이름으로 보존된다.
	 */
	public MappingWrapper cloneForModel() {
		MappingItemWrapper ret = (MappingItemWrapper) super.cloneForModel();
		if (_connector != null) {
			// Unlike cloneEx, the connector is cloned here, so the original keeps its own
			// connector.
			ret._connector = (MapperConnector) _connector.clone();
			ret._connector.setOwnerItem(ret);
		}
		ret.setIgnoreSerialize(isIgnoreSerialize());
		if (this.getItem() != null) {
			// Keeps the text the original showed, so a copy left without a bound item can still
			// display it.
			ret._tempDisplayName = this.getItem().getDisplayName();
		}
		return ret;
	}

	/**
	 * 이 아이템의 임시 디스플레이 이름을 설정한다.<br/>
	 * 언노운 아이템의 직렬화 전용 기능으로 binding 되지 않는 객체의 이름을 보존하기 위해 사용한다.
	 */
	void setTempDisplayName(String displayName) {
		_tempDisplayName = displayName;
	}
}
