package com.pelvonia.asteria.flowbuilder2.mapper;

/**
 * 컨퍼머의 표현식과 실제 매핑 아이템간의 해석 및 리졸빙을 담당하는 인터페이스
 * 
 * 
 */
public interface MappingResolver {

	/**
	 * The key is the interface's fully qualified name,
	 * "com.pelvonia.asteria.flowbuilder2.mapper.MappingResolver".
	 */
	public static final String KEY = MappingResolver.class.getName();

	/** 주어진 표현식을 이용해 매핑 아이템을 반환한다 */
	public MappingItemWrapper resolveMapping(String expression, boolean bInput);
}
