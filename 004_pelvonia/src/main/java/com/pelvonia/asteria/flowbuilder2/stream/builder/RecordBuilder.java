/*
 * Provides a record-table stream editor: it turns a stream definition's fields into a library
 * field definition, shows a record editor over those columns with a clear button, and converts
 * between the editor's row list and stream data. setStreamData reads linked records into rows
 * ordered by the field definition, and getStreamData wraps the edited rows with the same
 * definition. Both directions rely on the one definition built in the constructor.
 */
package com.pelvonia.asteria.flowbuilder2.stream.builder;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinitionBuilder;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.value.Value;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class RecordBuilder implements StreamBuilder {

  private JPanel _pnlMain;
  private RecordEditor _editor;
  private JButton _btnClear;

  /**
   * Built once from the stream definition, this fixes the column order of every Value[] row the
   * editor holds and of the stream data produced, so it must not change after construction.
   */
  private FieldDefinition _fieldDef;

  public RecordBuilder(StreamDefinition sd) {
    _fieldDef = createFieldDefinition(sd);

    _pnlMain = new JPanel(new BorderLayout());
    _editor = new RecordEditor(_fieldDef);

    JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT, 15, 5));
    _btnClear = new JButton(UI.LABEL_CLEAR);
    _btnClear.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        _editor.clear();
      }
    });

    pnlFoot.add(_btnClear);

    // The editor sits in a scroll pane in the centre, with the clear button in a right-aligned
    // footer below it.
    _pnlMain.add(new JScrollPane(_editor));
    _pnlMain.add(pnlFoot, BorderLayout.SOUTH);
  }

  public int getType() {
    return 16;
  }

  public Component getEditorComponent() {
    return _pnlMain;
  }

  public boolean isEditable() {
    return _editor.isEditable();
  }

  public void setEditable(boolean editable) {
    _editor.setEditable(editable);
    // The clear button follows the editable flag, so a read-only editor cannot be emptied from it.
    _btnClear.setEnabled(editable);
  }

  /**
   * Copies each field's name and type in index order; a stream definition with no field definition
   * yields an empty definition with zero fields.
   */
  private FieldDefinition createFieldDefinition(StreamDefinition sd) {
    FieldDefinitionBuilder fdBuilder = new FieldDefinitionBuilder();
    com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition fd = sd
        .getFieldDefinition();
    if (fd != null) {
      for (int i = 0; i < fd.size(); i++) {
        fdBuilder.addField(fd.getField(i).getName(), fd.getField(i).getType());
      }
    }
    return fdBuilder.getDefinition();
  }

  public StreamDataObject getStreamData() throws StreamException {
    List list = _editor.getRecordList();
    return new StreamDataRecordByList(list, _fieldDef);
  }

  public void setStreamData(StreamDataObject data) {
    List list = new ArrayList();

    Record rec = null;
    try {
      // Walks the linked records, building one row per record whose values follow _fieldDef's
      // order rather than the record's own layout.
      for (rec = data.getRecord(); rec != null; rec = rec.nextRecord()) {
        Value[] values = new Value[_fieldDef.getFieldCount()];

        for (int i = 0; i < _fieldDef.getFieldCount(); i++) {
          Field f = _fieldDef.getField(i);
          Value v = rec.getValue(f.getName());
          // A field missing from the record gets a new Value of the field's type, so each row has
          // getFieldCount() entries; for example, fields [id, name] and a record holding only id
          // give [id value, empty name value].
          if (v == null) {
            v = new Value(f.getType().toValueType());
          }
          values[i] = v;
        }
        list.add(values);
      }
    }
    catch (StreamException e) {
    }
    finally {
      if (rec != null) {
        rec.closeResources();
      }
    }
    _editor.setRecordList(list);
  }

}
