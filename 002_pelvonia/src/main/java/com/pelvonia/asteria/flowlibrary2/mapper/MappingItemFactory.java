package com.pelvonia.asteria.flowlibrary2.mapper;

/**
 * 매핑 정의의 이름으로부터 입력/출력 MappingItem을 만든다.
 */
public interface MappingItemFactory {
    /**
     * @param name 매핑 항목 이름
     * @param bInput 입력 항목이면 true, 출력 항목이면 false
     * @return 해당하는 항목이 없으면 null
     */
    public MappingItem createMappingItem(String name, boolean bInput);
}
