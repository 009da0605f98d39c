/*
 * Cell renderer that shows one icon for a row's macro, mapping or link-replacement state on the
 * table header's background color. Only FlowProperty and CategoryItem values are examined; any
 * other value leaves the cell without an icon. The icon is reassigned on each call, so the shared
 * renderer carries no icon over from the previous cell. When built with the line flag, it also
 * draws a one-pixel vertical line at the left edge in the table line color.
 */
package com.pelvonia.asteria.flowbuilder2.property.inspector;

import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.gui.property.Property;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * マクロボタンレンダラークラス
 */
public class MacroButtonRenderer extends DefaultTableCellRenderer {

    /**
     * マクロボタンアイコン
     */
    public static final Icon MACRO_ICON = IconConstants.getImageIcon("macro.png");

    /**
     * マクロアイコン
     */
    public static final Icon MACRO_USE_ICON = IconConstants.getImageIcon("macrouse.png");

    /**
     * マクロマップ
     */
    public static final Icon MACRO_MAP_ICON = IconConstants.getImageIcon("macromap.png");

    /**
     * Replace-link icons: REPLACE_PROP_ICON when the linked name property is missing or has no
     * value, REPLACE_PROP_USE_ICON when it has a value.
     */
    public static final Icon REPLACE_PROP_ICON = IconConstants.getImageIcon("replaceProp.png");

    public static final Icon REPLACE_PROP_USE_ICON = IconConstants.getImageIcon("replaceProp2.png");

    /**
     * Shown when macros are off but mapping is possible and not in use.
     */
    public static final Icon MACRO_DISABLE = IconConstants.getImageIcon("macrodisable.png");

    /**
     * 枠線を表示する場合はtrue
     */
    private boolean _bLine;

    /**
     * コンストラクタ
     */
    public MacroButtonRenderer() {
        this(false);
    }

    /**
     * コンストラクタ
     *
     * @param bLine 枠線のフラグ
     */
    public MacroButtonRenderer(boolean bLine) {
        _bLine = bLine;
    }

    /**
     * レンダリングを行う。
     *
     * @param table テーブル
     * @param value 設定値
     * @param isSelected 選択時は true
     * @param hasFocus フォーカス時は true
     * @param row 行
     * @param column 列
     * @return レンダリング
     */
    public Component getTableCellRendererComponent(
            JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {

        Icon icon = null;

        if (value instanceof FlowProperty) {
            FlowProperty prop = (FlowProperty) value;
            // Priority for a FlowProperty: mapping, then an enabled macro (used or unused), then a
            // replace link, then mapping possible without macro; when none applies the cell stays
            // empty.
            if (prop.isMapping()) {
                icon = MACRO_MAP_ICON;
            } else {
                if (prop.isEnableMacro()) {
                    icon = prop.isUseMacro() ? MACRO_USE_ICON : MACRO_ICON;
                } else if (prop.getReplaceLinkIndex() != -1) {
                    // The owner is cast to Function, and the link-name property at the replace
                    // index decides between the two replace icons.
                    Function f = (Function) prop.getOwner();
                    Property prop2 = f.getLinkNameProperties().getProperty(prop.getReplaceLinkIndex());
                    if (prop2 == null || prop2.getValue() == null) {
                        icon = REPLACE_PROP_ICON;
                    } else {
                        icon = REPLACE_PROP_USE_ICON;
                    }
                } else if (!prop.isEnableMacro() && prop.isEnableMapping() && !prop.isMapping()) {
                    // マクロの使用を行わないが、マッピング可能な状態
                    icon = MACRO_DISABLE;
                }
            }
        } else if (value instanceof CategoryItem) {
            CategoryItem item = (CategoryItem) value;
            // For a CategoryItem, mapping wins; otherwise a macro-enabled category shows the used
            // icon once a macro is set.
            if (item.isMapping()) {
                icon = MACRO_MAP_ICON;
            } else if (item.isEnableMacro()) {
                icon = (item.getMacro() == null ? MACRO_ICON : MACRO_USE_ICON);
            }
        }

        // 背景色を変更する
        setBackground(table.getTableHeader().getBackground());
        // Set on every call, including null, so no icon from the previous cell remains.
        setIcon(icon);

        return this;
    }

    /**
     * 描画を行う。
     *
     * @param g Graphics
     */
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Drawn after normal painting so the line stays on top of the background.
        if (_bLine) {
            Color orgColor = g.getColor();
            g.setColor(UIProfile.TABLE_LINE_COLOR);
            g.drawLine(0, 0, 0, getHeight());
            g.setColor(orgColor);
        }
    }

}
