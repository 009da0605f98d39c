/*
 * Receives each load message that FontInit.fireFontLoad sends.
 */
package com.pelvonia.asteria.flowlibrary3.component.engine.font;

import java.util.EventListener;

/**
 * <p>フォントロード動作のリスナー</p>
 */
public interface FontLoadListener extends EventListener{

    void load(FontLoadEvent evt);

}
