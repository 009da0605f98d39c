/*
 * Shows the localized "done" message, converted by MigrationPane.toHtmlString, in an 18-point
 * plain label placed just above the vertical center.
 */
package com.pelvonia.asteria.gui.migration;

import com.pelvonia.asteria.gui.resource.Resource;

import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SpringLayout;

/**
 * Shows that the migration has finished.
  */
class FinishedPane extends JComponent {

    public FinishedPane(Font textfont) {
        String str = MigrationPane.toHtmlString(Resource.getString("Migration.DONE"));
        
        SpringLayout layout = new SpringLayout();
        setLayout(layout);

        JLabel msg = new JLabel(str);
        msg.setFont( new Font(textfont.getFamily(),  Font.PLAIN, 18));
        add(msg);
        // The label sits 32 pixels in from the left edge, and its bottom is 12 pixels above the
        // vertical center.
        layout.putConstraint(SpringLayout.WEST, msg, 32, SpringLayout.WEST, this);
        layout.putConstraint(SpringLayout.SOUTH, msg, -12, SpringLayout.VERTICAL_CENTER, this);

        
    }
}
