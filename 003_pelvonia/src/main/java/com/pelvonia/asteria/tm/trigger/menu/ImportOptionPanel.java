/*
 * Vertical box holding two radio groups: one chooses how imported triggers with existing IDs are
 * handled, the other chooses their enabled state. Each getter turns its group's choice into an
 * integer code. Skip and no control are selected by default, so the getters return 12 and 21 until
 * the user changes them.
 */
package com.pelvonia.asteria.tm.trigger.menu;

import com.pelvonia.asteria.tm.resource.UI;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * インポートオプション設定パネル
 *
 */
class ImportOptionPanel extends Box {
    private JRadioButton _rbSkip;
    private JRadioButton _rbReplace;
    private JRadioButton _rbRemove;
    private JRadioButton _rbNoControl;
    private JRadioButton _rbEnable;
    private JRadioButton _rbDisable;
//------------------------------------------------------------
    public ImportOptionPanel() {
        super(BoxLayout.Y_AXIS);
        
        _rbSkip = new JRadioButton(UI.LABEL_IMPORT_SKIP_SAMEID, true);
        _rbReplace = new JRadioButton(UI.LABEL_IMPORT_REPLACE_SAMEID);
        _rbRemove = new JRadioButton(UI.LABEL_IMPORT_BEFORE_REMOVE);
        
        // Separate groups keep exactly one choice per question, independent of the other question.
        ButtonGroup bg1 = new ButtonGroup();
        bg1.add(_rbSkip);
        bg1.add(_rbReplace);
        bg1.add(_rbRemove);
        
        _rbNoControl = new JRadioButton(UI.LABEL_IMPORT_ENABLE_NOCONTROL, true);
        _rbEnable = new JRadioButton(UI.LABEL_IMPORT_ENABLE_ALL);
        _rbDisable = new JRadioButton(UI.LABEL_IMPORT_DISABLE_ALL);
        
        ButtonGroup bg2 = new ButtonGroup();
        bg2.add(_rbNoControl);
        bg2.add(_rbEnable);
        bg2.add(_rbDisable);
        
        add(new JLabel(UI.LABEL_IMPORT_UPDATE_OPTION));
        add(_rbSkip);
        add(_rbReplace);
        add(_rbRemove);
        
        add(new JLabel(UI.LABEL_IMPORT_ENABLE_OPTION));
        add(_rbNoControl);
        add(_rbEnable);
        add(_rbDisable);
    }
//------------------------------------------------------------
    public int getUpdateOption() {
        if (_rbReplace.isSelected()) {
            return 13;
        }
        else if (_rbRemove.isSelected()) {
            return 11;
        }
        else { // (_rbSkip.isSelected());
            return 12;
        }
    }
//------------------------------------------------------------
    public int getEnableOption() {
        if (_rbEnable.isSelected()) {
            return 22;
        }
        else if (_rbDisable.isSelected()) {
            return 23;
        }
        else { // (_rbNoControl.isSelected());
            return 21;
        }
    }
}
