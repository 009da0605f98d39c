/*
 * Holds the character encoding used to read a JSON definition file, defaulting to utf-8, and
 * supplies a Swing panel that lets the user change it in a file chooser. The panel is an inner
 * class, so each panel writes its selection straight back to the JSONOption that created it.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field.io;

import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.util.FileChooserAccessory;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 * JsonDefImporterのオプションを定義したクラス
 */
public class JSONOption implements FileChooserAccessory
{
    private String _jsonEncoding = "utf-8";

    public JSONOption()
    {
    }

    public String getJsonEncoding()
    {
        return _jsonEncoding;
    }

    public void setJsonEncoding(String encoding)
    {
        _jsonEncoding = encoding;
    }

    /**
     * Each call builds a new panel, and every panel from one JSONOption updates that same encoding
     * field.
     */
    public JComponent getFileChooserAccessory()
    {
        return new Accessory();
    }

    public class Accessory extends Box
    {
        private JComboBox _cmbEncoding;

        public Accessory()
        {
            super(BoxLayout.Y_AXIS);

            // Charset
            JLabel label = new JLabel(UI.ENCODING);
            label.setBorder(new EmptyBorder(2, 2, 2, 2));
            label.setAlignmentX(Component.LEFT_ALIGNMENT);
            add(label);
            {
                String[] encodings = AppConstants.getSupportEncodings();
                JComboBox combo = new JComboBox(encodings);
                combo.setEditable(false);
                // The combo starts on the first supported encoding, but the listener is added only
                // afterwards, so _jsonEncoding keeps its earlier value (utf-8 by default) until
                // the user picks an entry.
                combo.setSelectedItem(encodings[0]);
                combo.setAlignmentX(Component.LEFT_ALIGNMENT);
                add(combo);
                _cmbEncoding = combo;
                _cmbEncoding.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        setJsonEncoding((String )_cmbEncoding.getSelectedItem());
            }
        });

            }
        }
    }
}
