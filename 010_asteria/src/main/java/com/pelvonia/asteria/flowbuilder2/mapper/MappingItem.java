package com.pelvonia.asteria.flowbuilder2.mapper;

import javax.swing.Icon;

/**
 * wrapping 되기 전의 개별 아이템 인터페이스
 * 
 * 
 * 
 */
public interface MappingItem {

	/** 매핑정보 없음 */
	public static final int MAPPING_NONE = 0;

	/** 입력매핑에만 사용되는 아이템 */
	public static final int MAPPING_INPUT = 1;

	/** 출력매핑에만 사용되는 아이템 */
	public static final int MAPPING_OUTPUT = 2;

	/** 입력매핑과 출력매핑 모두에 사용되는 아이템 */
	public static final int MAPPING_BOTH = 3;

	/** 아이템의 아이디 */
	public String getId();

	/** 아이템의 이름 */
	public String getName();

	/** 아이템의 디스플레이 이름 */
	public String getDisplayName();

	/** 아이템의 매핑타입 */
	public int getMappingType();

	/** 매퍼 트리에 아이템을 보이게 할 것인지의 여부 */
	public boolean isVisible();

	/** 직렬화 대상에서 제외할 것인지의 여부 */
	public boolean isIgnoreSerialize();

	/** 아이템의 아이콘 */
	public Icon getIcon();
}
