/*
 * Search handler that adds nothing of its own and passes the option to PropertySearchHandlerV2.
 */
package com.pelvonia.asteria.flowengine2.search;

/**
 * <code>PropertySearchHandlerV2</code>の処理をそのまま使用するハンドラ。
 */
public class PropertySearchHandlerV1 extends PropertySearchHandlerV2 {
    public PropertySearchHandlerV1(SearchOptionEx option) {
        super(option);
    }
}
