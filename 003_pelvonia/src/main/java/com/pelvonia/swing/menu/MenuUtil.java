/*
 * Static factories that create menus and menu items and show the mnemonic in the label. Each
 * builds its component and passes it through addMnemonicToText, which appends the mnemonic in
 * parentheses when the text lacks that letter in either case.
 */
package com.pelvonia.swing.menu;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

public class MenuUtil {

    /**
     * The key code is cast to a char and compared in both cases: text "Open" with mnemonic 'X'
     * becomes "Open(X)", while mnemonic 'O' leaves it unchanged. Zero means no mnemonic. The same
     * instance is returned so callers can cast it back.
     */
    private static JMenuItem addMnemonicToText(JMenuItem menu) {
        String text = menu.getText();
        int mnemonic = menu.getMnemonic();
        if (mnemonic != 0) {
            char upper = (char) mnemonic;
            char lower = Character.toLowerCase(upper);
            if (text.indexOf(upper) == -1 && text.indexOf(lower) == -1) {
                menu.setText(text + '(' + upper + ')');
            }
        }
        return menu;
    }

    public static JMenu createJMenu(String text, char mnemonic) {
        JMenu menu = new JMenu(text);
        menu.setMnemonic(mnemonic);
        return (JMenu) addMnemonicToText(menu);
    }

    public static JMenuItem createJMenuItem(String text, char mnemonic) {
        return addMnemonicToText(new JMenuItem(text, mnemonic));
    }

    public static JMenuItem createJMenuItem(Action action) {
        return addMnemonicToText(new JMenuItem(action));
    }

    public static JRadioButtonMenuItem createJRadioButtonMenuItem(Action action) {
        return (JRadioButtonMenuItem) addMnemonicToText(new JRadioButtonMenuItemEx(action));
    }

    public static JCheckBoxMenuItem createJCheckBoxMenuItem(Action action) {
        return (JCheckBoxMenuItem) addMnemonicToText(new JCheckBoxMenuItemEx(action));
    }
}
