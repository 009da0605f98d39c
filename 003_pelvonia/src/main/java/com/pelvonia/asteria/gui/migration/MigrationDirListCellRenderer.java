/*
 * Renders each list value, a Map.Entry whose key names an old directory, as a label with an icon.
 * The key ".asteria" and the marker key "__non_migration_dir__" get fixed localized texts, and any
 * other key gets a localized suffix.
 */
package com.pelvonia.asteria.gui.migration;

import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.resource.Resource;

import java.awt.Component;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Renders the entries of the list of directories to migrate from.
 */
class MigrationDirListCellRenderer extends DefaultListCellRenderer {
    
    /**
     * Icons loaded once per renderer; _non marks the choice to migrate nothing.
     */
    private Icon _dir = IconConstants.getImageIcon("migratedata.png");
    private Icon _non = IconConstants.getImageIcon("delete.png");
    
    public Component getListCellRendererComponent(JList list, Object value,
                                                  int index, boolean isSelected, boolean cellFocus) {
        Map.Entry ent = (Map.Entry)value;
        String label = (String)ent.getKey();
        Icon icon = _dir;
        if (".asteria".equals(label)) {
            label = Resource.getString("Migration.OLDDIR");
        } else if ("__non_migration_dir__".equals(label)) {
            icon = _non;
            label = Resource.getString("Migration.NOTMIGRATE");
        } else {
            // A key "v2" shows as "v2" followed by the "Migration.OTHERVERSION" text.
            label = label + Resource.getString("Migration.OTHERVERSION");
        }
        // The label text goes through the default renderer, so selection and focus colors apply
        // before the icon is set.
        Component cmp = super.getListCellRendererComponent(
                                list, label, index, isSelected, cellFocus);
        ((JLabel)cmp).setIcon(icon);
        return cmp;
    }
}
