/*
 * Switches the component's default output connector between passing its input stream through and
 * producing its own stream, depending on whether the changed property's new value is "SQL" or
 * "Procedure". propertyChanging runs before a change and hands the stream format the connector
 * would then carry to StreamPassThroughProperty.check, so a veto surfaces as
 * PropertyChangeVetoException. propertyChanged then applies the mode to the connector, the
 * pass-through icon and the "LoopProcess" property. Both methods expect the property's owner to be
 * a Component with a default output connector, and the new value to be a String.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage.jdbc;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentUtil;
import com.pelvonia.asteria.flowbuilder2.property.StreamPassThroughProperty;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;

import javax.swing.undo.UndoableEdit;

/**
 * <p>Description: Stream pass through controller of JDBCSQLComponent.</p>
 */
public class JDBCSQLCallPassThroughController implements PropertyChangeListener {

  public void propertyChanged(PropertyChangeEvent e) {

    Component _component = (Component) e.getProperty().getOwner();
    ComponentOutputConnector _con = (ComponentOutputConnector)_component.
        getDefaultOutputConnector();

    String mode = (String) e.getNewValue();

    Property loopProp = _component.getProperty("LoopProcess");

    // Only these two exact, case-sensitive values select pass-through; any other value, including
    // null, selects the other branch.
    boolean bSpt = ("SQL".equals(mode) || "Procedure".equals(mode));

    if (bSpt) {
      loopProp.setVisible(false);
      _con.setAcceptStreamFormat(1023);
      _con.setStreamPassThrough("default");
      _component.setDrawStreamPassThroughIcon(true);
      try {
        // Looping is forced off in pass-through mode, and the returned edit is attached to the
        // event, so undoing the mode change also restores the previous LoopProcess value.
        UndoableEdit undo = loopProp.setValue(Boolean.FALSE);
        if (undo != null) {
          e.addUndo(undo);
        }
      }
      catch (PropertyException ex) {
        // A failure here is only printed; the connector and icon changes above have already been
        // applied.
        ex.printStackTrace();
      }
    }
    else {
      // Leaving pass-through shows LoopProcess again but keeps whatever value it had.
      loopProp.setVisible(true);
      _con.setAcceptStreamFormat(16);
      _con.setStreamPassThrough(null);
      _component.setDrawStreamPassThroughIcon(false);
    }
  }

  public void propertyChanging(PropertyChangeEvent e) throws
      PropertyChangeVetoException {

    Component _component = (Component) e.getProperty().getOwner();
    ComponentOutputConnector _con = (ComponentOutputConnector)_component.
        getDefaultOutputConnector();

    String mode = (String) e.getNewValue();

    boolean bSpt = ("SQL".equals(mode) || "Procedure".equals(mode));

    // In pass-through mode the output would carry whatever format the default input connector has;
    // otherwise it is the fixed 16 that propertyChanged sets.
    int st = (bSpt) ?
        ComponentUtil.getInputConnectorStreamFormat((
            ComponentInputConnector)_component.
                                                    getDefaultInputConnector()) :
        16;

    StreamPassThroughProperty.check(_con, st, e.getProperty().getDisplayName());
  }
}
