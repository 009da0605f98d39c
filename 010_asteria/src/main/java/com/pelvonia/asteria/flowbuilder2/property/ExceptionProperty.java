/*
 * Exception-handler form of SubFlowProperty: it offers fixed handler choices, converts between
 * their serialized names and display labels through two index-aligned arrays, and asks an owning
 * Component to recheck after each value change.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.property.editor.SubFlowPropertyEditor;
import com.pelvonia.asteria.flowbuilder2.property.editor.SubFlowPropertyRenderer;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.editor.EditorCache;

import javax.swing.undo.UndoableEdit;

public class ExceptionProperty extends SubFlowProperty {
    public static final String PROPERTY_TYPE = "exception";

    /**
     * レンダラ／エディタを設定
     */
    static {
        // Because this runs in the class initializer, the editor and renderer are registered as
        // soon as the class loads, even before any instance exists.
        EditorCache.getInstance().registerEditor(PROPERTY_TYPE, SubFlowPropertyEditor.class);
        EditorCache.getInstance().registerRenderer(PROPERTY_TYPE, SubFlowPropertyRenderer.class);
    }

    public String getType() {
        return PROPERTY_TYPE;
    }

    /**
     * HandlerKind での値に対しての表示名配列
     */
    private static final String[] HANDLER_NAMES = {
        NONE,
        "Ignore",
        "EndRequest",
        "EndFlow",
    };
    /**
     * Kept index-aligned with HANDLER_NAMES; reordering either array breaks both conversions.
     */
    private static final String[] HANDLER_DISPLAY_NAMES = {
        NONE,
        UI.LABEL_EXCEPTION_HANDLER_IGNORE,         // 無視
        UI.LABEL_EXCEPTION_HANDLER_END_REQUEST,    // リクエスト終了
        UI.LABEL_EXCEPTION_HANDLER_END_FLOW,       // フロー終了
    };

    /**
     * ExceptionHandlerKind での値から、表示名への変換
     */
    public static String getHandlerDisplayName(String s) {
        return searchArray(HANDLER_NAMES, HANDLER_DISPLAY_NAMES, s);
    }

    /**
     * 表示名から ExceptionHandlerKind での値への変換
     */
    public static String getHandlerSerializeName(String s) {
        return searchArray(HANDLER_DISPLAY_NAMES, HANDLER_NAMES, s);
    }

    /**
     * Returns the entry of to at the first index where from equals s, or null when nothing
     * matches; for example "EndFlow" maps to UI.LABEL_EXCEPTION_HANDLER_END_FLOW.
     */
    private static String searchArray(String[] from, String[] to, String s) {
        for (int i = 0; i < from.length; i++) {
            if (from[i].equals(s)) {
                return to[i];
            }
        }
        return null;
    }

    public ExceptionProperty(PropertyHolder owner, String name) {
        super(owner, name);
    }

    public ExceptionProperty(String name) {
        super(name);
    }

    public UndoableEdit setValue(Object o, boolean bCanUnde) throws PropertyException {
        // The owner is asked to check only after the parent has stored the value, so its check
        // sees the new value.
        UndoableEdit ret = super.setValue(o, bCanUnde);
        if (getOwner() instanceof Component) {
            Component c = (Component)getOwner();
            c.checkExceptionProperty();
        }
        return ret;
    }

    public Object[] getAdditions() {
        return HANDLER_DISPLAY_NAMES;
    }
}
