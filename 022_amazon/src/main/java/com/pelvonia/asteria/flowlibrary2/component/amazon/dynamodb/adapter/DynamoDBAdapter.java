/*
 * Provides the double-click editor and popup menu action for a DynamoDB flow component. On
 * double-click it puts into a DynamoDBContext either access settings taken from the component's
 * own properties or the name of a configured connection. It then opens a DynamoDBDialog and, if
 * the user confirms, writes the chosen table, index and key names and types back into the
 * component's properties as undoable edits. setup stores the menu label that menuPopup passes to
 * getDoubleClickAction, so the label is null until setup has run.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.adapter;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentProperty;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectMenuEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.plugin.ComponentWrapper;
import com.pelvonia.asteria.flowlibrary2.component.amazon.dynamodb.plugin.DynamoDBContext;
import com.pelvonia.asteria.flowlibrary2.component.amazon.resource.AWSAdapterResource;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.util.MetaData;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

import javax.swing.Action;

import org.w3c.dom.Element;

public class DynamoDBAdapter extends BaseObjectAdapter
  implements MetaData
{
  private static final String XSC_ATTRIBUTE_MENUITEM = "menuItem";
  /**
   * Menu label from the setup element's menuItem attribute; null before setup runs or when the
   * element has no value.
   */
  private String _menuItem = null;

  /**
   * One shared resource instance for all adapters, used to look up user-facing messages by numeric
   * code.
   */
  private static final AWSAdapterResource _resource = AWSAdapterResource.getInstance();
  


  protected static String getResource(int code) { return _resource.getMessage(code); }
  
  /**
   * Adds the same action a double-click triggers, disabled when the holder is not editable; this
   * matches the early return in onDoubleClick.
   */
  public void menuPopup(BaseObjectMenuEvent event) {
    Action a = getDoubleClickAction(event, _menuItem);
    a.setEnabled(event.isBaseHolderEditable());
    event.addAction(a);
  }
  
  public void setup(Element element) {
    _menuItem = element.getAttribute("menuItem");
  }
  
  /**
   * Any validation failure shows an error and returns before the dialog opens, so the component's
   * properties are left unchanged.
   */
  public void onDoubleClick(BaseObjectUndoableEvent event) {
    if (!event.isBaseHolderEditable()) {
      return;
    }
    Application app = Application.getInstance();
    Component c = (Component)event.getBaseObject();
    

    DynamoDBContext context = new DynamoDBContext(c);
    ComponentProperty useConnectionProperty = (ComponentProperty)c.getProperty("UseConnection");
    ComponentProperty connectionProperty = (ComponentProperty)c.getProperty("Connection");
    ComponentProperty hashNameProperty = (ComponentProperty)c.getProperty("HashName");
    ComponentProperty hashTypeProperty = (ComponentProperty)c.getProperty("HashType");
    ComponentProperty rangeNameProperty = (ComponentProperty)c.getProperty("RangeName");
    ComponentProperty rangeTypeProperty = (ComponentProperty)c.getProperty("RangeType");
    String props;
    // Boolean.valueOf is case-insensitive and treats null or any other text as false, so only a
    // value like "true" selects the named connection; everything else uses inline access settings.
    String connectionName; if (!Boolean.valueOf(useConnectionProperty.getValueAsString()).booleanValue()) {
      try {
        props = getAccessInformatinPropertiesString(c);
        // Null means AccessKey or SecretKey is empty, which is reported separately from an
        // IOException thrown while writing the text.
        if (props == null) {
          MessageDialog.showError(getResource(412));
          return;
        }
        
        context.setAccessInformationProperties(props);
      } catch (IOException e) {
        MessageDialog.showError(e);
        return;
      }
    }
    else {
      connectionName = connectionProperty.getValueAsString();
      // An empty connection name is rejected here, before the dialog opens.
      if (StringUtil.isEmpty(connectionName)) {
        MessageDialog.showError(getResource(411));
        return;
      }
      context.setConnectionName(connectionName);
    }
    
    ComponentProperty tableNameProperty = (ComponentProperty)c.getProperty("TableName");
    ComponentProperty indexNameProperty = (ComponentProperty)c.getProperty("IndexName");
    
    DynamoDBDialog dialog = new DynamoDBDialog(context, app.getMainFrame(), tableNameProperty, indexNameProperty);
    dialog.setLocationRelativeTo(null);
    dialog.setVisible(true);
    try {
      // getResult is read only after setVisible(true) has returned, so the dialog has closed by
      // this point.
      if (dialog.getResult()) {
        // Each setValueAsString returns an undo record that is added to the event. A type property
        // is written only when its matching name property exists, so a component without HashName
        // never receives a HashType value.
        event.addUndo(tableNameProperty.setValueAsString(dialog.getTable()));
        if (indexNameProperty != null) {
          event.addUndo(indexNameProperty.setValueAsString(dialog.getIndex()));
        }
        if (hashNameProperty != null) {
          event.addUndo(hashNameProperty.setValueAsString(dialog.getHashKeyName()));
          if (hashTypeProperty != null) {
            event.addUndo(hashTypeProperty.setValueAsString(dialog.getHashKeyType()));
          }
        }
        
        if (rangeNameProperty != null) {
          event.addUndo(rangeNameProperty.setValueAsString(dialog.getRangeKeyName()));
          if (rangeTypeProperty != null) {
            event.addUndo(rangeTypeProperty.setValueAsString(dialog.getRangeKeyType()));
          }
        }
      }
    } catch (PropertyException ex) {
      MessageDialog.showError(ex.getMessage());
    } finally {
      // Disposing in finally releases the dialog even when a property write throws
      // PropertyException.
      if (dialog != null) {
        dialog.dispose();
      }
    }
  }
  
  /**
   * Builds a java.util.Properties text block for DynamoDBContext and returns null if either key is
   * empty. Unset values get defaults: protocol "http", timeout "60", requestTimeout "0",
   * assumeRoleArn "", durationSeconds "3600". useProxy is left out entirely when empty, so the
   * reader sees no entry rather than a blank one.
   */
  private String getAccessInformatinPropertiesString(Component component) throws IOException {
    ComponentWrapper cw = new ComponentWrapper(component);
    Properties props = new Properties();
    String value = cw.getProperty("AccessKey");
    if (StringUtil.isEmpty(value)) return null;
    props.setProperty("accessKey", value);
    value = cw.getProperty("SecretKey");
    if (StringUtil.isEmpty(value)) return null;
    props.setProperty("secretKey", value);
    props.setProperty("protocol", cw.getProperty("Protocol", "http"));
    props.setProperty("timeout", cw.getProperty("Timeout", "60"));
    props.setProperty("requestTimeout", cw.getProperty("RequestTimeout", "0"));
    props.setProperty("region", cw.getProperty("Region"));
    props.setProperty("assumeRoleArn", cw.getProperty("AssumeRoleArn", ""));
    props.setProperty("durationSeconds", cw.getProperty("DurationSeconds", "3600"));
    value = cw.getProperty("UseProxy");
    if (!StringUtil.isEmpty(value)) {
      props.setProperty("useProxy", value);
    }
    
    StringWriter writer = new StringWriter();
    try {
      // store writes a comment header containing the simple class name, then one escaped key=value
      // line per entry.
      props.store(writer, getClass().getSimpleName());
      return writer.toString();
    } finally {
      writer.close();
    }
  }
  
  /**
   * Uses the superclass copy; the only instance field is a String reference, which the copy
   * shares.
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }
}
