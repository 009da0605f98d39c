/*
 * Lets the user edit a server's display name and background color. The constructor seeds a text
 * field and a color combo box with the values passed in, lays them out as labeled rows through the
 * DialogBase helpers, and then calls setup. doOkAction copies both values into fields, which
 * getDisplayName and getSelectedColor return. Until OK is used those getters return null. The
 * nested ColorComboBoxEx replaces the combo's popup with a fixed palette of 18 named swatches: six
 * hues in three shades each.
 */
package com.pelvonia.asteria.flowbuilder2.dialog;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.jidesoft.combobox.ColorChooserPanel;
import com.jidesoft.combobox.ColorComboBox;
import com.jidesoft.combobox.PopupPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JTextField;

public class ServerDisplaySettingsDialog extends DialogBase {

  private String _displayName = null;
  
  private Color  _selectedColor = null;
  
  private static final String DIALOG_TITLE;
  
  private static final String LABEL_DISPLAY_NAME;
  
  private static final String LABEL_BACKGROUND_COLOR;
  
  private static final String LABEL_OK;
  
  private static final String LABEL_CANCEL;
  
  private static final String WIDTH_BETWEEN_COMPONENTS;
  

  static {
    
    ResourceBundle resource = 
      ResourceBundle.getBundle("com.pelvonia.asteria.gui.resource.Resource");
    
    // Padding appended to each label so the label text does not touch its field.
    WIDTH_BETWEEN_COMPONENTS = "  ";
    
    DIALOG_TITLE = resource.getString("ServerDisplaySettingsDialog.TITLE");
    
    LABEL_DISPLAY_NAME = resource.getString("ServerDisplaySettingsDialog.DISPLAY_NAME");
    
    LABEL_BACKGROUND_COLOR = resource.getString("ServerDisplaySettingsDialog.BACKGROUND_COLOR");
    
    LABEL_OK = resource.getString("Common.OK");
    
    LABEL_CANCEL = resource.getString("Common.CANCEL");
    
  }
  
  
  private JTextField _displayNameTextField;
  
  /**
   * Uses the subclass so that the popup shows the custom palette, not the library's default one.
   */
  private ColorComboBox _colorComboBox = new ColorComboBoxEx();
  
  public ServerDisplaySettingsDialog(String displayName, Color backgroundColor) {
    super(Application.getInstance().getMainFrame(), 
        DIALOG_TITLE);
    
    _colorComboBox.setColorMode(1);
    // These two flags are read back through isAllowDefaultColor and isAllowMoreColors when
    // ColorComboBoxEx builds its popup panel.
    _colorComboBox.setAllowDefaultColor(false);
    _colorComboBox.setAllowMoreColors(true);
    _colorComboBox.setSelectedColor(backgroundColor);
    
    _displayNameTextField = new JTextField(displayName);
    _displayNameTextField.setMinimumSize(new Dimension(139, 20));
    _displayNameTextField.setPreferredSize(new Dimension(139, 20));
    
    // REMAINDER ends the row after the name field, and the 5-pixel bottom inset separates it from
    // the color row. The color row uses the overload without constraints.
    GridBagConstraints gc = new GridBagConstraints();
    gc.gridx = GridBagConstraints.RELATIVE;
    gc.gridwidth = GridBagConstraints.REMAINDER;
    gc.anchor = GridBagConstraints.WEST;
    gc.insets = new Insets(0, 0, 5, 0);
    addFieldComponent(LABEL_DISPLAY_NAME 
        + WIDTH_BETWEEN_COMPONENTS,
        _displayNameTextField, gc);
    addFieldComponent(LABEL_BACKGROUND_COLOR 
        + WIDTH_BETWEEN_COMPONENTS, _colorComboBox);
    
    setup();
    
    setResizable(false);
  }
  
  public void hideDialog() {
    setVisible(false);
  }
  
  /**
   * @return the color
   */
  public Color getSelectedColor() {
    return _selectedColor;
  }
  
  
  /**
   * @return the displayName
   */
  public String getDisplayName() {
    return _displayName;
  }

  /* (non-Javadoc)
   * @see com.pelvonia.asteria.flowbuilder2.dialog.DialogBase#doOkAction(java.awt.event.ActionEvent)
   */
  protected boolean doOkAction(ActionEvent e) {
    
    // Values are captured only here, so closing the dialog any other way leaves both getters at
    // their earlier values (null on a fresh dialog).
    _selectedColor = _colorComboBox.getSelectedColor();
    _displayName = _displayNameTextField.getText();
    
    hideDialog();
    
    return false;
  }
  
  /**
   * Combo box whose popup offers a fixed palette, with each swatch carrying a name.
   */
  public static class ColorComboBoxEx extends ColorComboBox {

    /* (non-Javadoc)
     * @see com.jidesoft.combobox.ColorComboBox#createPopupComponent()
     */
    public PopupPanel createPopupComponent() {
      
      List<Color> colors = new ArrayList<Color>();
      colors.addAll(Arrays.asList(new Color[]{
          Color.decode("#ffffff"),//"default-1"
          Color.decode("#ededed"),//"black-1"
          Color.decode("#d4e1ff"),//"blue-1"
          Color.decode("#f0fff0"),//"green-1"
          Color.decode("#ffe6e6"),//"red-1"
          Color.decode("#fffed1"),//"yellow-1"
      }));
      colors.addAll(Arrays.asList(new Color[]{
          Color.decode("#bccfdf"),//"default-2"
          Color.decode("#a6a7a9"),//"black-2"
          Color.decode("#9cbaff"),//"blue-2"
          Color.decode("#bcddc2"),//"green-2"
          Color.decode("#ffb5b5"),//"red-2"
          Color.decode("#f2f07e"),//"yellow-2"
      }));
      colors.addAll(Arrays.asList(new Color[]{
          Color.decode("#26598d"),//"default-3"
          Color.decode("#7a7b7f"),//"black-3"
          Color.decode("#5e8fff"),//"blue-3"
          Color.decode("#258c25"),//"green-3"
          Color.decode("#f05d5d"),//"red-3"
          Color.decode("#b3b134"),//"yellow-3"
      }));
      
      // This list runs parallel to colors: the name at index i labels the color at index i. Adding
      // or moving a swatch needs the matching change here, or the labels shift.
      List<String> names = new ArrayList<String>();
      names.addAll(Arrays.asList(new String[]{
          "default-1", "black-1", "blue-1", "green-1", "red-1", "yellow-1"
      }));
      names.addAll(Arrays.asList(new String[]{
          "default-2", "black-2", "blue-2", "green-2", "red-2", "yellow-2"
      }));
      names.addAll(Arrays.asList(new String[]{
          "default-3", "black-3", "blue-3", "green-3", "red-3", "yellow-3"
      }));
      
      colors.toArray(new Color[0]);
      
      // The current allow-more-colors and allow-default-color settings of the combo are passed
      // through, so the constructor's choices control this popup.
      ColorChooserPanel panel = new ColorChooserPanel(colors.toArray(new Color[0]) 
          ,names.toArray(new String[0])
          ,isAllowMoreColors()
          ,isAllowDefaultColor());
      return panel;
    }
  }
}
