/*
 * Swing panel that shows the image loaded from the given file path inside a single label.
 */
package com.pelvonia.asteria.usutils.filetypes;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ImageViewer extends JPanel {
    private static final long serialVersionUID = 50892836506502999L;

    public ImageViewer(String imageFile) {
        super();
        add(new JLabel(new ImageIcon(imageFile)));
    }
}
