/*
 * Builds the right-click menu for a category property table: move a row up or down, insert or
 * delete a row, and import or export all rows as an XML file with the .fft extension. Each row
 * action reads the property and selection from the shared editor and changes the property, which
 * returns an UndoableEdit. It then fires a full data change on the table model, resets the
 * selection and passes the edit to the property's undo manager when one exists. calcEnabled keeps
 * the menu items in step with what the actions accept, and each action still rechecks its own
 * preconditions when invoked. InlineEditorAdapter turns CSV text from a TextDialog into a new item
 * list, after checking read-only columns.
 */
package com.pelvonia.asteria.flowbuilder2.property.category;

import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.plugin.FFTUtil;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.util.FileChooserUtil;
import com.pelvonia.asteria.util.csv.CSVParser;
import com.pelvonia.asteria.util.csv.CSVParserFactory;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.gui.jide.DockingMenuCustomizer;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.util.OkCancelAdapter;
import com.pelvonia.gui.util.TextDialog;
import com.pelvonia.ipex.stream.OutputStreamByFile;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.UndoableEditEvent;
import javax.swing.filechooser.FileFilter;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CategoryPropertyMenu extends JPopupMenu {
  /**
   * Editor that supplies the property, the selected row, the table model and the editable flag to
   * every action.
   */
  private CategoryPropertyEditor _table;
  private Action _moveUpAction;
  private Action _moveDownAction;
  private Action _insertAction;
  private Action _deleteAction;
  private Action _importAction;
  private Action _exportAction;

  /**
   * The actions are created once and kept in fields, so the getters return the same Action objects
   * that are in the menu, and setEnabled in calcEnabled affects every component that shares them.
   */
  public CategoryPropertyMenu(CategoryPropertyEditor table) {
    _table = table;

    _moveUpAction = new MoveUpAction();
    _moveDownAction = new MoveDownAction();
    _insertAction = new InsertAction();
    _deleteAction = new DeleteAction();
    _importAction = new ImportAction();
    _exportAction = new ExportAction();

    add(_moveUpAction);
    add(_moveDownAction);
    addSeparator();
    add(_insertAction);
    add(_deleteAction);
    addSeparator();
    add(_importAction);
    add(_exportAction);

    DockingMenuCustomizer.customize(this, table);
  }

  public Action getMoveUpAction() {return _moveUpAction;}
  public Action getMoveDownAction() {return _moveDownAction;}
  public Action getInsertAction() {return _insertAction;}
  public Action getDeleteAction() {return _deleteAction;}

  /**
   * Row -1 means no selection. rowCount counts items only, so the model's extra append row has
   * index rowCount. For example, with 3 items and row 2 selected, Move Up is enabled (2 > 0 and 2
   * < 3) but Move Down is not (2 < 2 fails).
   */
  public void calcEnabled() {
    int row = _table.getSelectedRow();
    CategoryProperty prop = _table.getCategoryProperty();
    int rowCount = prop.getRowCount();
    boolean bRowEdit = isRowEditable();

    _moveUpAction.setEnabled(_table.isEditable() && row > 0 && row < rowCount && bRowEdit);
    // row < rowCount - 1 requires a row below the selection; with no items this becomes row < -1,
    // which is always false.
    _moveDownAction.setEnabled(_table.isEditable() && row != -1 && row < rowCount - 1 && bRowEdit);
    _insertAction.setEnabled(_table.isEditable() && bRowEdit);
    _deleteAction.setEnabled(_table.isEditable() && bRowEdit && row != -1 && row < rowCount);

    _importAction.setEnabled(_table.isEditable() && bRowEdit);
    // Export only reads the rows, so it depends on nothing but there being at least one item, even
    // on a read-only property.
    _exportAction.setEnabled(rowCount > 0);
  }

  // Rows may be added, removed or reordered only when the property is writable,
  // deletable and has no read-only column.
  private boolean isRowEditable() {
    CategoryProperty prop = _table.getCategoryProperty();

    if (prop.isReadOnly()) {
      return false;
    }

    if (!prop.isDeletable()) {
      return false;
    }

    for (int i = 0; i < prop.getColumnCount(); i++) {
      Property col = prop.getProperty(i);

      if (!col.isEditable()) {
        return false;
      }
    }

    return true;
  }

  private class MoveUpAction extends AbstractAction {
    public MoveUpAction() {
    	int mnemonic = KeyEvent.VK_U;
      // Letter VK_ codes equal the ASCII code of the upper-case letter, so the cast appends the
      // mnemonic to the label, for example "(U)".
      putValue(Action.NAME, UI.FIELD_POPUP_MOVE_UP + "(" + (char) mnemonic + ")");
      putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
    }

    public void actionPerformed(ActionEvent e) {
      CategoryProperty prop = _table.getCategoryProperty();

      if (prop.isReadOnly()) {
        return;
      }

      if (!_table.isEditable()) {
        return;
      }

      int idx1 = _table.getSelectedRow();
      int idx2 = idx1 - 1;

      // idx2 >= 0 rejects both the first row and no selection (-1 gives -2), and idx1 <
      // getRowCount() rejects the append row.
      if (idx2 >= 0 && idx1 < prop.getRowCount()) {
        doSwap(prop, idx1, idx2);
      }
    }
  }

  private class MoveDownAction extends AbstractAction {
    public MoveDownAction() {
      int mnemonic = KeyEvent.VK_D;
      putValue(Action.NAME, UI.FIELD_POPUP_MOVE_DOWN + "(" + (char) mnemonic + ")");
      putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
    }

    public void actionPerformed(ActionEvent e) {
      CategoryProperty prop = _table.getCategoryProperty();

      if (prop.isReadOnly()) {
        return;
      }

      if (!_table.isEditable()) {
        return;
      }

      int idx1 = _table.getSelectedRow();
      int idx2 = idx1 + 1;

      // idx1 >= 0 rejects no selection, and idx2 < getRowCount() rejects the last item and the
      // append row.
      if (idx1 >= 0 && idx2 < prop.getRowCount()) {
        doSwap(prop, idx1, idx2);
      }
    }
  }

  /**
   * Both rows change, so the whole table is refreshed. Selecting idx2 keeps the moved item
   * selected, so repeated moves keep working on it. Without an undo manager the edit is dropped
   * and the swap cannot be undone.
   */
  private void doSwap(CategoryProperty prop, int idx1, int idx2) {
    UndoableEdit undo = prop.swap(idx1, idx2);

    CategoryPropertyTableModel model = _table.getModel();
    model.fireTableDataChanged();
    _table.getSelectionModel().setSelectionInterval(idx2, idx2);

    if (prop.getUndoManager() != null) {
      prop.getUndoManager().undoableEditHappened(new UndoableEditEvent(prop, undo));
    }
  }

  private class InsertAction extends AbstractAction {
    public InsertAction() {
      int mnemonic = KeyEvent.VK_I;
      putValue(Action.NAME, UI.FIELD_POPUP_INSERT + "(" + (char) mnemonic + ")");
      putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
    }

    public void actionPerformed(ActionEvent e) {
      CategoryProperty prop = _table.getCategoryProperty();

      if (prop.isReadOnly()) {
        return;
      }

      if (!_table.isEditable()) {
        return;
      }

      if (!isRowEditable()) {
        return;
      }

      // May be -1 or the append-row index; either value is passed to addItem as the insert
      // position.
      int row = _table.getSelectedRow();

      CategoryItem item = prop.createNewItem();

      // With a key property the user must enter a key first. Cancelling or leaving it empty
      // returns before addItem, so the item created above is never added.
      if (prop.getKeyProperty() != null) {
        String value = MessageDialog.showInputDialog(
            null,
            prop.getKeyProperty().getDisplayName(),
            AppConstants.APPLICATION_NAME,
            JOptionPane.QUESTION_MESSAGE
						);

        if (value == null || value.length() == 0) {
          return;
        }

        try {
          // The text is converted through the key property itself, and getValue then gives the
          // typed key used for the duplicate lookup and stored in the item.
          prop.getKeyProperty().setValueAsString(value, false);
          Object key= prop.getKeyProperty().getValue();

          // An existing item with the same key is reported as an error and nothing is inserted.
          if (prop.getItemByKey(key) != null) {
            MessageDialog.showError(BuilderInfo.getInstance().getFormatString(
                2202,
                prop.getKeyProperty().getDisplayName(),
                key
								));
            return;
          }

          item.setValue(prop.getKeyProperty().getName(), key);
        } catch (PropertyException ex) {
          MessageDialog.showError(ex.getMessage());
          return;
        }
      }

      UndoableEdit undo = prop.addItem(item, row);

      CategoryPropertyTableModel model = _table.getModel();
      model.fireTableDataChanged();
      _table.getSelectionModel().setSelectionInterval(row, row);
      if (prop.getUndoManager() != null) {
        prop.getUndoManager().undoableEditHappened(new UndoableEditEvent(prop, undo));
      }
    }
  }

  private class DeleteAction extends AbstractAction {
    public DeleteAction() {
      // Uses R because D is already Move Down's mnemonic.
      int mnemonic = KeyEvent.VK_R;
      putValue(Action.NAME, UI.FIELD_POPUP_DELETE + "(" + (char) mnemonic + ")");
      putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
    }

    public void actionPerformed(ActionEvent e) {
      if (!isRowEditable()) {
        return;
      }

      if (!_table.isEditable()) {
        return;
      }

      if (!isRowEditable()) {
        return;
      }

      CategoryProperty prop = _table.getCategoryProperty();
      int row = _table.getSelectedRow();

      // Rejects no selection and the append row, which has no item to remove.
      if (row == -1 || row >= prop.getRowCount()) {
        return;
      }

      prop.getItem(row);

      UndoableEdit undo = prop.removeItem(row);

      CategoryPropertyTableModel model = _table.getModel();
      model.fireTableDataChanged();
      // Keeps the selection at the same index, which after the removal refers to the row that
      // followed.
      _table.getSelectionModel().setSelectionInterval(row, row);
      if (prop.getUndoManager() != null) {
        prop.getUndoManager().undoableEditHappened(new UndoableEditEvent(prop, undo));
      }
    }
  }

  /**
   * OK-button check for a TextDialog holding the rows as CSV text. getNewList stays null until
   * canOk has accepted a text.
   */
  private class InlineEditorAdapter extends OkCancelAdapter {
    private List _newList = null;

    public boolean canOk(TextDialog dlg) {
      CategoryProperty prop = _table.getCategoryProperty();
      List newList = new ArrayList();

      try {
        CSVParser parser = CSVParserFactory.getInstance(new StringReader(dlg.getText()));
        parser.setFieldSeparator(',');
        parser.setQuote('"');
        parser.setCommentStart("");

        // Each CSV line becomes one new item, with fields matched to columns by position.
        for (String[] line = parser.readNext(); line != null; line = parser.readNext()) {
          CategoryItem item = prop.createNewItem();
          // Extra fields are ignored and missing ones keep the new item's defaults; with 3
          // columns, "a,b" sets two columns and "a,b,c,d" drops "d".
          int len = Math.min(prop.getColumnCount(), line.length);
          for (int i = 0; i < len; i++) {
            Property p = prop.getProperty(i);
            try {
              // The column's Property is reused as the parser, so its own value is overwritten.
              // The first field that fails shows its message, and canOk returns false.
              p.setValueAsString(line[i]);
              item.setValue(p.getName(), p.getValue());
            } catch (PropertyException ex) {
              MessageDialog.showError(ex.getMessage());
              return false;
            }
          }
          newList.add(item);
        }
      } catch (IOException ex) {
      }

      // The list is stored only after it passes the check, so a rejected text leaves the previous
      // result in place.
      if (!check(prop, newList)) {
        return false;
      }

      _newList = newList;

      return true;
    }

    /**
     * When any column is read-only, the text must keep the same number of rows and the same value
     * in every read-only column, row by row. For example, two rows with read-only values A and B
     * that are reordered to B and A are rejected.
     */
    private boolean check(CategoryProperty prop, List newList) {
      boolean readonlyColExists = false;
      for (int i = 0; i < prop.getColumnCount(); i++) {
        Property col = prop.getProperty(i);
        if (!col.isEditable()) {
          readonlyColExists = true;
          break;
        }
      }

      if (!readonlyColExists) {
        return true;
      }

      if (prop.getRowCount() != newList.size()) {
        String msg = BuilderInfo.getInstance().getFormatString(2032);
        MessageDialog. showError(msg);
        return false;
      }

      for (int i = 0; i < prop.getRowCount(); i++) {
        CategoryItem oldItem = prop.getItem(i);
        CategoryItem newItem = (CategoryItem) newList.get(i);

        for (int j = 0; j < prop.getColumnCount(); j++) {
          Property col = prop.getProperty(j);

          if (!col.isEditable()) {
            Object oldValue = oldItem.getValue(col.getName());
            Object newValue = newItem.getValue(col.getName());

            if (!compare(oldValue, newValue)) {
              String msg = BuilderInfo.getInstance().getFormatString(2031, col.getDisplayName());
              MessageDialog.showError(msg);
              return false;
            }
          }
        }
      }

      return true;
    }

    /**
     * Null-safe equality: two nulls are equal, and null never equals a non-null value.
     */
    private boolean compare(Object s1, Object s2) {
      if (s1 == null) {
        return s2 == null;
      }

      return s1.equals(s2);
    }

    public List getNewList() {
      return _newList;
    }
  }

  private class ImportAction extends AbstractAction {
    public ImportAction() {
      int mnemonic = KeyEvent.VK_M;
      putValue(Action.NAME, UI.FIELD_POPUP_IMPORT + "(" + (char) mnemonic + ")");
      putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
    }

    public void actionPerformed(ActionEvent e) {
      if (_table.getCategoryProperty().isReadOnly()) {
        return;
      }

      JFileChooser chooser = createFileChooser();

      // The property is refreshed only when a file is approved; a parse or I/O failure is shown as
      // a message instead.
      int ret = chooser.showOpenDialog(null);
      if (ret == JFileChooser.APPROVE_OPTION) {
        try {
          CategoryProperty prop = _table.getCategoryProperty();
          UndoableEdit undo = importCategoryProperty(prop, chooser.getSelectedFile());

          if (undo != null && prop.getUndoManager() != null) {
            prop.getUndoManager().undoableEditHappened(new UndoableEditEvent(prop, undo));
          }

          CategoryPropertyTableModel model = _table.getModel();
          model.fireTableDataChanged();
        } catch (IOException ex) {
          MessageDialog.showError(ex.getMessage());
        } catch (ProcessorException ex) {
          MessageDialog.showError(ex.getMessage());
        } catch (ParseException ex) {
          MessageDialog.showError(ex.getMessage());
        }
      }

      // Records the chooser's directory even when the dialog was cancelled.
      FileChooserUtil.setCurrentDirectory(chooser.getCurrentDirectory());
      _table.requestFocus();
    }
  }

  /**
   * Static, so the import can run without a menu. A document whose root local name is "database"
   * goes to FFTUtil. Any other root is read into a cleared clone, so the live property is
   * untouched until the whole document has been read.
   */
  public static UndoableEdit importCategoryProperty(CategoryProperty prop, File f)
      throws IOException, ProcessorException, ParseException {
    Document doc = DOMUtil.newInstance().parse(f);

    UndoableEdit undo = null;

    if (doc.getDocumentElement().getLocalName().equals("database")) {
      undo = FFTUtil.assignTo(doc, prop);
    }
    else {
      CategoryProperty prop2 = (CategoryProperty) prop.clone();
      prop2.clearItems();
      prop2.assign(doc.getDocumentElement());

      prop.getItemList();

      List newList = prop2.getItemList();
      // rebind the imported items to the original property
      for (int i = 0; i < newList.size(); i++) {
        CategoryItem item = (CategoryItem) newList.get(i);
        // Without this rebinding the installed items would still belong to the temporary clone.
        newList.set(i, item.clone(prop));
      }
      // Replaces every existing item in a single call, which yields one undoable edit for the
      // whole import.
      undo = prop.setItemList(newList);
    }

    return undo;
  }

  private class ExportAction extends AbstractAction {
    public ExportAction() {
    	int mnemonic = KeyEvent.VK_X;
      putValue(Action.NAME, UI.FIELD_POPUP_EXPORT + "(" + (char) mnemonic + ")");
      putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
    }

    public void actionPerformed(ActionEvent e) {
      JFileChooser chooser = createFileChooser();
      int ret = chooser.showSaveDialog(null);

      if (ret == JFileChooser.APPROVE_OPTION) {
        File f = chooser.getSelectedFile();

        String filename = f.getName();
        // Adds .fft only when the name has no dot at all: "data" becomes "data.fft" while
        // "data.txt" is kept.
        if (filename.indexOf('.') == -1) {
          f = new File(f.getParent(), filename + ".fft");
        }

        if (f.exists()) {
          String msg = BuilderInfo.getInstance().getFormatString(1001, f.getName());
          // Any answer other than Yes cancels before writing. This path also skips recording the
          // chooser directory.
          if (MessageDialog.showConfirm(msg, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            _table.requestFocus();
            return;
          }
        }

        Document doc = DOMUtil.newInstance().createDocument();
        // The "Table" root is not "database", so importCategoryProperty reads an exported file
        // back through its clone-and-assign branch.
        Element root = doc.createElementNS(null, "Table");
        doc.appendChild(root);

        CategoryProperty prop = _table.getCategoryProperty();
        prop.assignTo(root);

        try {
          OutputStreamByFile os = new OutputStreamByFile(f);
          try {
            XMLWriter writer = new XMLWriter(os);
            writer.setIndent(true);
            writer.write(doc);
          } finally {
            os.close();
          }
        } catch (IOException ex) {
          MessageDialog.showError(ex.getMessage());
        }

      }

      FileChooserUtil.setCurrentDirectory(chooser.getCurrentDirectory());
      _table.requestFocus();
    }
  }

  /**
   * Shares the chooser from FileChooserUtil and makes an .fft filter the selected one.
   */
  private static JFileChooser createFileChooser() {
    JFileChooser chooser = FileChooserUtil.getInstance();

    FileFilter filter = new FileFilter() {
      public String getDescription() {
        return UI.FILE_DESCRIPTION_FFT + "(*.fft)";
      }

      public boolean accept(File f) {
        // Directories are accepted so the user can navigate; the extension test ignores case
        // through toLowerCase.
        if (f.isDirectory()) {
          return true;
        }

        String name = f.getName().toLowerCase();
        if (name.endsWith(".fft")) {
          return true;
        } else {
          return false;
        }
      }
    };
    chooser.addChoosableFileFilter(filter);
    chooser.setFileFilter(filter);

    return chooser;
  }
}
