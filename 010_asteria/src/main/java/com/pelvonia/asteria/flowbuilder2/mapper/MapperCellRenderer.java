package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.swing.table.ExpandItemRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Mapper Table 의 셀 렌더러
 * 
 */
public class MapperCellRenderer extends ExpandItemRenderer {

    // Mapping 상태에 따른 폰트 및 배경색 정의
    private final Font BOLD_FONT = getFont().deriveFont(Font.BOLD);

    /**
     * Mapping Disable 포그라운드
     */
    public static Color DISABLE_FORE = Color.BLACK;

    /**
     * Mapping Disable 배경색
     */
    public static Color DISABLE_BACK = Color.LIGHT_GRAY;

    /**
     * Other Layer 포그라운드
     */
    public static Color OTHER_LAYER_FORE = Color.BLACK;

    /**
     * Other Layer 배경색
     */
    public static Color OTHER_LAYER_BACK = Color.CYAN;

    /**
     * Mapping Bold 포그라운드
     */
    public static Color BOLD_FORE = Color.BLACK;

    /**
     * Mapping Bold 배경색
     */
    public static Color BOLD_BACK = Color.ORANGE;

    /**
     * Unknown Mapping 포그라운드
     */
    public static Color UNKNOWN_FORE = Color.WHITE;

    /**
     * Unknown Mapping 배경색
     */
    public static Color UNKNOWN_BACK = Color.RED;

    static {
        // 프로파일 로딩
        UserProfile profile = UIProfile.getInstance();
        // Runs once at class load. Each profile key overrides its color, and the field's initial
        // color is passed as the fallback.
        DISABLE_FORE = ParserUtil.strToColor(profile.getString("Mapper.disable.foreground"), Color.BLACK);
        DISABLE_BACK = ParserUtil.strToColor(profile.getString("Mapper.disable.background"), Color.LIGHT_GRAY);
        OTHER_LAYER_FORE = ParserUtil.strToColor(profile.getString("Mapper.otherLayer.foreground"), Color.BLACK);
        OTHER_LAYER_BACK = ParserUtil.strToColor(profile.getString("Mapper.otherLayer.background"), Color.CYAN);
        BOLD_FORE = ParserUtil.strToColor(profile.getString("Mapper.bold.foreground"), Color.BLACK);
        BOLD_BACK = ParserUtil.strToColor(profile.getString("Mapper.bold.background"), Color.ORANGE);
        UNKNOWN_FORE = ParserUtil.strToColor(profile.getString("Mapper.unknown.foreground"), Color.WHITE);
        UNKNOWN_BACK = ParserUtil.strToColor(profile.getString("Mapper.unknown.background"), Color.RED);
    }

    /**
     * 컨스트럭터
     */
    public MapperCellRenderer() {
        super(true);
    }

    // 일반 메서드

    /* (non-Javadoc)
     * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        // The colors and font chosen below are applied after this call, so they take precedence
        // over anything the superclass set.
        Component ret = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // 포그라운드/배경색 및 폰트 설정
        Color fc = null;
        Color bc = null;
        Font font = table.getFont();

        // 부모 맵퍼 컨테이너 얻기
        MapperContainer mc =
                (MapperContainer) SwingUtilities.getAncestorOfClass(MapperContainer.class, table);
        // Layer is null when the table is not inside a MapperContainer. In that case other-layer
        // coloring is skipped and canMapping receives null.
        String layer = mc != null ? mc.getCurrentLayer() : null;
        MapperTableModel model = (MapperTableModel) table.getModel();

        // 렌더링 조건 : 선택, 레이어 및 연결 상태
        if (isSelected) {
            // A selected cell that cannot be mapped in the current layer shows disabled colors
            // instead of selection colors.
            if (!model.canMapping(value, layer)) {
                // 맵핑 불가
                fc = DISABLE_FORE;
                bc = DISABLE_BACK;
            } else {
                fc = table.getSelectionForeground();
                bc = table.getSelectionBackground();
            }

        } else if (layer != null && (value instanceof MappingItemWrapper)) {
            MappingItemWrapper mi = (MappingItemWrapper) value;
            MapperConnector mcon = mi.getConnector();

            // Only single-link connectors get other-layer coloring. One link in a different layer
            // is enough, even if another link is in the current layer; a null link layer counts as
            // the default layer.
            if (mcon != null && !mcon.isAcceptMultiLink() && mcon.getLinkCount() > 0) {

                // 맵핑이 연결된 경우, 레이어가 틀린 경우에는 색을 달리한다.
                for (int i = 0; i < mcon.getLinkCount(); i++) {
                    String layer2 = mcon.getLink(i).getLayer();
                    if (layer2 == null) {
                        layer2 = Mappings.DEFAULT_LAYER;
                    }
                    if (!layer.equals(layer2)) {
                        fc = OTHER_LAYER_FORE;
                        bc = OTHER_LAYER_BACK;
                        break;
                    }
                } //~end for
            } //~end if
        } //~end if

        // 문자 렌더링
        if (value instanceof MappingWrapper) {
            MappingWrapper mb = (MappingWrapper) value;
            if (value instanceof MappingItemWrapper) {
                MappingItemWrapper mi = (MappingItemWrapper) value;

                // 매핑할 수 없는 경우에 render
                if (!mi.canMapping(model.isInputModel())) {
                    fc = DISABLE_FORE;
                }

                // Bold 매핑인 경우에 대해서 렌더링
                if (mi.isBold()) {
                    fc = BOLD_FORE;
                    bc = BOLD_BACK;
                }

            } else {
                // set bold font of group first row
                font = BOLD_FONT;
            }

            // Unknown 매핑인 경우에 대해서 렌더링
            if (mb.isUnknown()) {
                fc = UNKNOWN_FORE;
                bc = UNKNOWN_BACK;
            }

            // 포그라운드/배경색
            if (fc == null) {
                fc = mb.getForeground();
            }
            if (bc == null) {
                bc = mb.getBackground();
            }
        } //~end if

        // Last fallback, so setForeground and setBackground never receive null.
        if (fc == null) {
            fc = table.getForeground();
        }
        if (bc == null) {
            bc = table.getBackground();
        }

        // 색 및 폰트 설정
        setForeground(fc);
        setBackground(bc);
        setFont(font);

        return (ret);
    }

}
