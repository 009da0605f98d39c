/*
 * Renders every cell of the log table from the LogItem that serves as the row value. It maps the
 * view column to a model column, picks that column's text, colors the background by log level, and
 * switches to a bold font with the emphasis foreground when the current filter matches the item.
 * Date display, emphasis color and per-level backgrounds are static, so every renderer shares
 * them. collectProfile writes these settings to a UserProfile and setupProfile reads them back.
 * Message cells highlight the first match of the static search pattern.
 */
package com.pelvonia.asteria.logviewer.table;

import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.asteria.log.filter.LogFilter;
import com.pelvonia.asteria.log.parser.LogItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class LogItemRenderer extends DefaultTableCellRenderer {
    private static final Icon MORE_LINES = IconConstants.getImageIcon("moreLines.png");

    /**
     * A level name is wrapped into a profile key, e.g. "ERROR" becomes "Table.ERROR.background".
     */
    private static final String PREFIX = "Table.", BACKGROUND = ".background";
    private static final String KEY_SHOW_DATE = PREFIX + "showDate", KEY_EMPHASIS_FOREGROUND = PREFIX + "Emphasis" + ".foreground";

    private final static Color COLOR_DEBUG = new Color(0xCC, 0xFF, 0xCC),
    COLOR_INFO = new Color(0xCC, 0xFF, 0xFF),
    COLOR_WARN = new Color(0xFF, 0xFF, 0xCC),
    COLOR_ERROR = new Color(0xFF, 0x99, 0x99),
    COLOR_FATAL = new Color(0xFF, 0x33, 0x33);

    /**
     * Shared by all renderers; when false, the time column shows only the part of the date string
     * starting at index 11.
     */
    private static boolean B_SHOW_DATE = false;

    public static boolean isShowDate() {
        return B_SHOW_DATE;
    }

    public static void setShowDate(boolean b) {
        B_SHOW_DATE = b;
    }

    private static Color EMPHASIS_FOREGROUND = Color.red;

    private static String SEARCH_STRING = null;
    private static Pattern SEARCH_PATTERN = null;

    public static void setSearchString(String st) {
        SEARCH_STRING = st;
    }

    public static void setSearchPattern(Pattern ptn) {
        SEARCH_PATTERN = ptn;
    }

    /**
     * Keys are level strings compared with LogItem.getLevel(); values are background Colors, cast
     * on every read because the map is raw.
     */
    private static Map COLOR_MAP = new HashMap();

    public static void collectProfile(UserProfile profile) {
        profile.set(KEY_SHOW_DATE, B_SHOW_DATE);
        profile.set(KEY_EMPHASIS_FOREGROUND, ParserUtil.colorToStr(EMPHASIS_FOREGROUND));

        Iterator it = COLOR_MAP.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            String key = (String)entry.getKey();
            Color c = (Color)entry.getValue();

            key = PREFIX + key + BACKGROUND;
            profile.set(key, ParserUtil.colorToStr(c));
        }
    }

    /**
     * Only levels already in COLOR_MAP are looked up, so a profile cannot add new levels; a color
     * that strToColor returns as null is skipped, keeping the current one.
     */
    public static void setupProfile(UserProfile profile) {
        B_SHOW_DATE = profile.getBoolean(KEY_SHOW_DATE, B_SHOW_DATE);
        EMPHASIS_FOREGROUND = ParserUtil.strToColor(profile.getString(KEY_EMPHASIS_FOREGROUND), EMPHASIS_FOREGROUND);

        Iterator it = COLOR_MAP.keySet().iterator();
        while (it.hasNext()) {
            String key = (String)it.next();
            String key2 = PREFIX + key + BACKGROUND;
            Color c = ParserUtil.strToColor(profile.getString(key2), null);
            if (c != null) {
                COLOR_MAP.put(key, c);
            }
        }
    }

    static {
        COLOR_MAP.put("DEBUG", COLOR_DEBUG);
        COLOR_MAP.put("INFO", COLOR_INFO);
        COLOR_MAP.put("WARN", COLOR_WARN);
        COLOR_MAP.put("ERROR", COLOR_ERROR);
        COLOR_MAP.put("FATAL", COLOR_FATAL);
    }

    /**
     * Both fonts are taken once, when the renderer is built; the bold one marks rows the filter
     * matches.
     */
    private Font _normalFont = getFont();

    private Font _boldFont = _normalFont.deriveFont(Font.BOLD);

    private LogFilter _filter;

    public LogFilter getLogFilter() {
        return _filter;
    }

    public void setLogFilter(LogFilter f) {
        _filter = f;
    }

    /**
     * Called by the table for each visible cell; the same component is reused, so font, icon and
     * colors are set again on every call.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Font font = _normalFont;
        Icon icon = null;
        if (value instanceof LogItem) {
            LogItem item = (LogItem)value;
            boolean bFilter = false;
            if (_filter != null) {
                bFilter = _filter.match(item);
                if (bFilter) font = _boldFont;
            }

            // The table passes a view index, which counts only visible columns; converting it lets
            // the switch compare against the COL_* model constants.
            column = LogTableModel.getModelIndex(column);
            switch (column) {
            case LogTableModel.COL_PAGE_NO:
                value = Long.toString(item.getLineNumber());
                break;
            case LogTableModel.COL_TIME: {
                String s = item.getDateStr();
                // show only the time part unless the full date is requested
                if (!B_SHOW_DATE && s != null && s.length() >= 23) {
                    // The length guard makes index 11 valid; a 23-character string yields
                    // characters 11 to 22, and longer strings are cut at index 24.
                    s = s.substring(11, Math.min(s.length(), 24));
                }
                value = s;
                break;
            }
            case LogTableModel.COL_LOGLEVEL:
                value = item.getLevel();
                break;
            case LogTableModel.COL_CATEGORY:
                value = item.getCategory();
                break;
            case LogTableModel.COL_THREAD:
                value = item.getThreadName();
                break;
            case LogTableModel.COL_MESSAGE: {
                String s = item.getMessage();
                // Only the first line of a multi-line message is shown, and the icon signals that
                // more lines exist.
                int idx = s.indexOf('\n');
                if (idx != -1) {
                    s = s.substring(0, idx);
                    icon = MORE_LINES;
                }

                // highlight the first search match
                if (!bFilter && SEARCH_PATTERN != null) {
                    Matcher m = SEARCH_PATTERN.matcher(s);
                    // Only the first match is marked; rows matched by the filter skip this because
                    // bFilter is true.
                    if (m.find()) {
                        int sIdx = m.start();
                        int eIdx = m.end();
                        if (sIdx >= 0) {
                            StringBuffer buf = new StringBuffer();
                            // The html wrapper makes the label render markup, and nowrap keeps it
                            // on one line; e.g. "abc" with pattern "b" becomes a, then a bold red
                            // b, then c.
                            buf.append("<html><span style='white-space:nowrap;'>").append(s.substring(0, sIdx)).append("<b><font color=RED>");
                            buf.append(s.substring(sIdx, eIdx)).append("</font></b>");
                            buf.append(s.substring(eIdx));
                            buf.append("</span></html>");
                            s = buf.toString();
                        }
                    }
                }

                value = s;
                break;
            }
            }

            // get color and apply
            Color fc = font == _normalFont ? Color.black : EMPHASIS_FOREGROUND;
            // Levels missing from the map, including a null level, fall back to the INFO color.
            Color bc = (Color)COLOR_MAP.get(item.getLevel());
            if (bc == null) bc = COLOR_INFO;
            setForeground(fc);
            setBackground(bc);
        }

        // DefaultTableCellRenderer uses the colors set above only for unselected cells. It also
        // resets the font, so setFont must come after this call. The icon is cleared for cells
        // other than messages because the component is reused.
        Component ret = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setFont(font);
        setIcon(icon);

        return ret;
    }
}
