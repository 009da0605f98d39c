/*
 * Replaces or decorates a component's icon when the component is created, using the icon and label
 * attributes read from the plugin element.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectEvent;
import com.pelvonia.asteria.flowbuilder2.util.LabelIcon;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.util.MetaData;

import org.w3c.dom.Element;

/**
 * 指定されたコンポーネントに対して、アイコンを置き換えるプラグイン。
 *
 * icon 属性が指定されていればアイコンを置き換え、
 * そうでなく label 属性が指定されていれば現在のアイコンにラベルを組み合わせる。
 *
 */
public class IconReplace
    extends BaseObjectAdapter
    implements MetaData
{
    private String _icon;
    private String _label;

    public void setup(Element el) {
        // getAttribute returns an empty string for an absent attribute, so created treats empty
        // and missing values alike.
        _icon = el.getAttribute("icon");
        _label = el.getAttribute("label");
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * コンポーネントが生成されたときに呼び出される。
     */
    public void created(BaseObjectEvent e) {
        // The icon attribute takes precedence. The label is used only when icon is empty, and then
        // the current icon is wrapped in a LabelIcon with that text; with both empty nothing
        // changes.
        if( _icon!=null && _icon.length()>0 ) {
            // アイコン指定
            try {
                e.getBaseObject().setIcon(_icon);
            } catch (PropertyException ex) {
                ex.printStackTrace();
            }
        } else if( _label!=null && _label.length()>0 ) {
            // このコンポーネントのアイコンを、ラベルと組み合わせる
            e.getBaseObject().setIcon(new LabelIcon(e.getBaseObject().getIcon(), _label));
        }
    }
}
