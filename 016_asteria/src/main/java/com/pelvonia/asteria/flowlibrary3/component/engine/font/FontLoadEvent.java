/*
 * Event that FontInit passes to FontLoadListener, carrying its source and a message text that
 * stays empty until setFontName.
 */
package com.pelvonia.asteria.flowlibrary3.component.engine.font;

import java.util.EventObject;

/**
 * <p>フォントロード動作のイベント</p>
 */
public class FontLoadEvent extends EventObject{
    //フォント名
    private String fontname = "";

    //イベントを作成する
    public FontLoadEvent(Object obj){  super(obj);  }

    public void setFontName(String name){  fontname = name; }

    public String getFontName(){  return fontname;  }

}
