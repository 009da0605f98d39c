/*
 * Reacts to a component's file-name property being set for the first time. It maps the name to a
 * stream type through the filename patterns read by setup, and switches the default output
 * connector's stream definition to that type. For types 256 and 512 it then offers to import a
 * field definition from the file itself. setup must run first, since the pattern map starts empty
 * and every lookup then yields 0. Each change is registered on the event through addUndo, so it is
 * undone together with the property edit.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.ImportException;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.JSONOption;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.JsonDefImporter;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.XMLImporter;
import com.pelvonia.asteria.util.file.PatternFilenameFilter;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.util.MetaData;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Sets the stream type of a component from its file name pattern and
 * imports the field definition from the file when possible.
 */
public class ChangeStreamType implements PropertyChangeListener, MetaData {

  /**
   * Maps a pattern string to an Integer stream type; setup fills it and getStreamType reads it. A
   * repeated pattern keeps the type from its last File element.
   */
  private Map _map = new HashMap();

  @Override
  public void setup(Element el) {
    Node node = el.getFirstChild();
    while (node != null) {
      if (node.getNodeType() == Node.ELEMENT_NODE &&
          node.getLocalName().equals("File")) {
        Element elFile = (Element)node;
        String pattern = elFile.getAttribute("pattern");
        // A result of 0 from strToType counts as an unknown type, and the element is skipped.
        int st = StreamType.strToType(elFile.getAttribute("type"));
        if (st == 0) {
          // unknown stream type
          node = node.getNextSibling();
          continue;
        }
        try {
          // The filter is built here only to validate the pattern; an invalid pattern throws and
          // is left out of the map.
          new PatternFilenameFilter(pattern);
          _map.put(pattern, new Integer(st));
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        }
      }
      node = node.getNextSibling();
    }
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  public void propertyChanging(PropertyChangeEvent e) {
  }

  /**
   * Returns the type of the first pattern whose filter accepts the filename, or 0 when none does.
   * When several patterns match, the map's iteration order decides which one wins. A fresh filter
   * is built for each entry on every call.
   */
  private int getStreamType(String filename) {

    Iterator it = _map.entrySet().iterator();

    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry)it.next();
      String p = (String)entry.getKey();
      int n = ((Integer)entry.getValue()).intValue();

      try {
        PatternFilenameFilter f = new PatternFilenameFilter(p);
        if (f.accept(filename)) {
          return n;
        }
      } catch (IllegalArgumentException ex) {
        // ignore
      }
    }
    return 0;
  }

  public void propertyChanged(PropertyChangeEvent e) {
    BaseObject obj = (BaseObject)e.getProperty().getOwner();
    // Skipped while the owner is loading, so restoring saved values does not retype the stream.
    if (obj.isLoading()) {
      return;
    }
    UndoManager um = UndoManager.getCurrentUndoManager();
    // Also skipped while the undo manager is replaying an edit, so undo or redo does not add the
    // changes again.
    if (um != null && um.inProcess()) {
      return;
    }
    // Only a first assignment, where the old value is null, triggers anything; renaming an
    // existing file leaves the type alone.
    if (e.getOldValue() != null) {
      return;
    }
    String filename = (String)e.getNewValue();
    if (filename == null) {
      return;
    }

    // Assumes the property owner is a Component whose default output connector is a
    // ComponentOutputConnector.
    Component c = (Component)e.getProperty().getOwner();
    StreamDefinition sd = ((ComponentOutputConnector)c
                           .getDefaultOutputConnector()).getStreamDefinition();
    if (sd == null) {
      return;
    }
    int st = getStreamType(filename);
    // Example: if setup mapped a pattern accepting "a.json" to 512 and the definition holds
    // another type, setStreamType(512) is applied and its undo is recorded.
    if (st != 0 &&
        sd.getStreamType() != st) {
      e.addUndo(sd.setStreamType(st));
    }

    // import

    if (st != 256 &&
        st != 512) {
      return;
    }
    // load the file
    RootContext rc = Application.getInstance().getCurrentRootContext();
    // Reading the file requires the current root context to be a HomeNode that has a FileManager.
    if (!(rc instanceof HomeNode)) {
      return;
    }

    HomeNode hn = (HomeNode)rc;
    FileManager fm = hn.getFileManager();
    if (fm == null) {
      return;
    }

    try {
      // check existence
      if (!fm.exists(filename)) {
        return;
      }
      try (InputStream is = fm.load(filename)) {
        // Type 512 goes through the JSON importer. Type 256 is parsed into a DOM before the
        // prompt, so a parse failure ends without asking the user.
        if (st == 512) {
          // Any answer other than 0 leaves the field definition untouched, but a stream-type
          // change made above stays recorded.
          if (MessageDialog.showConfirm(2286, 0) != 0) {
            return;
          }

          JsonDefImporter defImp = new JsonDefImporter();
          FieldDefinition fd = defImp.importFrom(is, new JSONOption());
          e.addUndo(sd.importFieldDefinition(st, fd));
          return;
        }

        DOMUtil domUtil = DOMUtil.newInstance();
        Document doc = domUtil.parse(is);

        if (MessageDialog.showConfirm(2286, 0) != 0) {
          return;
        }
        XMLImporter xmlImp = new XMLImporter();
        FieldDefinition fd = xmlImp.importFrom(doc);
        e.addUndo(sd.importFieldDefinition(st, fd));
      }
    } catch (ProcessorException pe) {
    } catch (IOException in) {
    } catch (ImportException ex) {
      // Only import failures are shown to the user; parse and I/O failures end the method
      // silently.
      MessageDialog.showError(ex);
    }
  }
}
