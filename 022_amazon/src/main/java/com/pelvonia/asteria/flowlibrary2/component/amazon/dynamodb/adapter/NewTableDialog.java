/*
 * A modal dialog that asks for a new table's name, a hash key name and type, and an optional range
 * key name and type. The OK listener checks that the table and hash key names are present, saves
 * all inputs to fields, marks the result true and hides the dialog. Cancel marks it false and
 * hides it. Because the dialog is modal, a caller's setVisible(true) returns only after it is
 * hidden; the caller then reads getResult and the getters. The displayed key types are mapped to
 * single-letter codes by toType.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.adapter;

import com.pelvonia.asteria.flowlibrary2.component.amazon.resource.AWSAdapterResource;
import com.pelvonia.asteria.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class NewTableDialog extends JDialog
{
  /**
   * These fields are written only by the OK listener and stay null unless OK passes validation.
   * _response stays false when the window is closed by Cancel or by the frame's own close control.
   */
  private boolean _response = false; private String _tableName = null; private String _hashKeyName = null; private String _hashKeyType = null; private String _rangeKeyName = null; private String _rangeKeyType = null;
  private AWSAdapterResource _resource = null;
  
  /**
   * One static list of display names, shared by both key-type combo boxes and matching the strings
   * that toType recognises.
   */
  private static String[] _keyTypes = { "String", "Number", "Binary" };
  
  private static final int ITEM_HEIGHT = 20;
  
  private static final int LABEL_WIDTH = 120;
  
  private static final int FIELD_WIDTH = 120;
  
  public NewTableDialog(Frame parentFrame, AWSAdapterResource resource)
  {
    super(parentFrame);
    _resource = resource;
    setModal(true);
    // pack() uses this fixed preferred size, so the window keeps this size regardless of label
    // text length.
    setPreferredSize(new Dimension(420, 165));
    setTitle(getResource(104));
    setResizable(false);
    

    JPanel buttonPanel = new JPanel(new BorderLayout());
    JPanel buttons = new JPanel(new FlowLayout());
    JButton okButton = new JButton(_resource.getMessage(302));
    JButton cancelButton = new JButton(_resource.getMessage(301));
    buttons.add(okButton);
    buttons.add(cancelButton);
    buttonPanel.add(buttons, "Center");
    

    JLabel tableNameLabel = new JLabel(getResource(218));
    JLabel hashLabel = new JLabel(getResource(202));
    JLabel rangeLabel = new JLabel(getResource(203));
    
    // Declared final so the anonymous OK listener can read them after the constructor returns.
    final JTextField _tableNameField = new JTextField();
    final JTextField _hashKeyField = new JTextField();
    final JTextField _rangeKeyField = new JTextField();
    
    final JComboBox<String> _hashKeyTypeComboBox = new JComboBox<>(_keyTypes);
    final JComboBox<String> _rangeKeytypeComboBox = new JComboBox<>(_keyTypes);
    
    JPanel inputPanel = new JPanel();
    // Axis value 1 is BoxLayout.Y_AXIS, so each labelled row is stacked vertically.
    BoxLayout layout = new BoxLayout(inputPanel, 1);
    inputPanel.setLayout(layout);
    inputPanel.add(DynamoDBDialog.createBox(tableNameLabel, true, _tableNameField));
    inputPanel.add(DynamoDBDialog.createBox(hashLabel, true, _hashKeyField, _hashKeyTypeComboBox));
    inputPanel.add(DynamoDBDialog.createBox(rangeLabel, true, _rangeKeyField, _rangeKeytypeComboBox));
    // An empty label with a 20-pixel strut adds vertical space between the last input row and the
    // buttons.
    inputPanel.add(DynamoDBDialog.createBox(new JLabel(""), true, Box.createVerticalStrut(20)));
    

    inputPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    
    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.add(inputPanel, "Center");
    mainPanel.add(buttonPanel, "South");
    
    tableNameLabel.setPreferredSize(new Dimension(120, 20));
    tableNameLabel.setMinimumSize(new Dimension(120, 20));
    hashLabel.setPreferredSize(new Dimension(120, 20));
    hashLabel.setMinimumSize(new Dimension(120, 20));
    rangeLabel.setPreferredSize(new Dimension(120, 20));
    rangeLabel.setMinimumSize(new Dimension(120, 20));
    
    // Setting the maximum size as well keeps BoxLayout from stretching the fields to fill the row
    // width.
    _tableNameField.setPreferredSize(new Dimension(120, 20));
    _tableNameField.setMinimumSize(new Dimension(120, 20));
    _tableNameField.setMaximumSize(new Dimension(120, 20));
    _hashKeyField.setPreferredSize(new Dimension(120, 20));
    _hashKeyField.setMinimumSize(new Dimension(120, 20));
    _hashKeyField.setMaximumSize(new Dimension(120, 20));
    _rangeKeyField.setPreferredSize(new Dimension(120, 20));
    _rangeKeyField.setMinimumSize(new Dimension(120, 20));
    _rangeKeyField.setMaximumSize(new Dimension(120, 20));
    
    _hashKeyTypeComboBox.setPreferredSize(new Dimension(120, 20));
    _hashKeyTypeComboBox.setMinimumSize(new Dimension(120, 20));
    _hashKeyTypeComboBox.setMaximumSize(new Dimension(120, 20));
    _rangeKeytypeComboBox.setPreferredSize(new Dimension(120, 20));
    _rangeKeytypeComboBox.setMinimumSize(new Dimension(120, 20));
    _rangeKeytypeComboBox.setMaximumSize(new Dimension(120, 20));
    
    // Fields are checked in order, table name first, then hash key name. The first missing one
    // shows its error and keeps the dialog open. An empty range key name is accepted.
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        _tableName = _tableNameField.getText();
        if (StringUtil.isEmpty(_tableName)) {
          // Message type 0 is JOptionPane.ERROR_MESSAGE.
          JOptionPane.showMessageDialog(null, getResource(409), getResource(103), 0);
          return;
        }
        _hashKeyName = _hashKeyField.getText();
        if (StringUtil.isEmpty(_hashKeyName)) {
          JOptionPane.showMessageDialog(null, getResource(410), getResource(103), 0);
          return;
        }
        // Selecting "Number" stores "N", because toType turns the displayed text into a one-letter
        // code.
        _hashKeyType = toType(_hashKeyTypeComboBox.getItemAt(_hashKeyTypeComboBox.getSelectedIndex()));
        _rangeKeyName = _rangeKeyField.getText();
        // The range key type is stored even when the range key name is empty, so callers must look
        // at the name to tell whether a range key was given.
        _rangeKeyType = toType(_hashKeyTypeComboBox.getItemAt(_rangeKeytypeComboBox.getSelectedIndex()));
        _response = true;
        close();
      }
    });
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        _response = false;
        close();
      } }); getContentPane().setLayout(new BorderLayout());
    getContentPane().add(mainPanel, "Center");
    pack();
    setLocationRelativeTo(parentFrame);
  }
  
  /**
   * Maps "Binary" to "B", "Number" to "N" and "String" to "S"; any other non-null text also
   * becomes "S".
   */
  private String toType(String type) {
    if (type.equals("Binary")) {
      return "B";
    }
    if (type.equals("Number")) {
      return "N";
    }
    if (type.equals("String")) {
      return "S";
    }
    return "S";
  }
  

  private String getResource(int code) { return _resource.getMessage(code); }
  
  /**
   * The dialog is only hidden, not disposed, so the getters stay readable after it closes.
   */
  public void close()
  {
    setVisible(false);
  }
  
  public boolean getResult() {
    return _response;
  }
  
  public String getTableName() {
    return _tableName;
  }
  
  public String getHashKeyName() {
    return _hashKeyName;
  }
  
  public String getHashKeyTypeName() {
    return _hashKeyType;
  }
  
  public String getRangeKeyName() {
    return _rangeKeyName;
  }
  
  public String getRangeKeyTypeName() {
    return _rangeKeyType;
  }
}
