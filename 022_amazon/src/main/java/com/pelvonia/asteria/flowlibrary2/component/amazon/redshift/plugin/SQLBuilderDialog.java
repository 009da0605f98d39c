/*
 * Modal dialog that wraps a SQL builder panel above the OK and Cancel buttons of a DialogCloser.
 * Callers set the starting text with setSQL, show the dialog, then read isOK and getSQL. Closing
 * the window goes through doClose. If the text is still empty, or the same as what setSQL gave,
 * doClose presses Cancel without asking. Otherwise it asks whether to save and presses OK or
 * Cancel according to the answer.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.redshift.plugin;

import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.model.TableProvider;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.asteria.sqlbuilder.ui.MainPanel;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.util.DialogCloser;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

public class SQLBuilderDialog extends JDialog
{
  private TableProvider _provider;
  private SQLBuilder _builder;
  private MainPanel _mainPanel;
  /**
   * Null until setSQL is called; doClose compares the current text with it to decide whether the
   * user must be asked about saving.
   */
  private String _originalSQL = null;
  private DialogCloser _closer;

  public SQLBuilderDialog(Frame parent, String title, TableProvider provider, SQLBuilder builder, UndoManager um)
  {
    super(parent, title, true);

    _provider = provider;
    _builder = builder;
    _mainPanel = new MainPanel(provider, builder, um);
    // The window listener below handles the close request instead, so closing by the window frame
    // runs the unsaved-change check in doClose.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    _closer = new DialogCloser(this, false, false)
    {
      // Commits any edit still open in the panel so getSQL sees it; the close itself is never
      // vetoed here.
      protected boolean canClose()
      {
        _mainPanel.stopEditing();
        return true;
      }
    };

    getContentPane().add(_mainPanel);
    getContentPane().add(_closer, BorderLayout.SOUTH);
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        doClose();
      }
    });
    pack();
    setLocationRelativeTo(parent);
  }

  private void doClose()
  {
    String sql = getSQL();
    if (_originalSQL == null)
    {
      if (sql == null || sql.length() == 0)
      {
        _closer.getCancelButton().doClick();
        return;
      }
    }
    else
    {
      if (_originalSQL.equals(sql))
      {
        _closer.getCancelButton().doClick();
        return;
      }
    }
    // Cancel leaves the dialog open, Yes presses OK, and any other result, including No or
    // dismissing the prompt, presses Cancel.
    int n = MessageDialog.showConfirm(Resource.getString("Message.CONFIRM_SAVE"), JOptionPane.YES_NO_CANCEL_OPTION);
    if (n == JOptionPane.CANCEL_OPTION)
      return;
    if (n == JOptionPane.YES_OPTION)
      _closer.getOKButton().doClick();
    else
      _closer.getCancelButton().doClick();
  }

  /**
   * @param nums See MainPanel.setSplitLocations.
   */
  public void setSplitLocations(int[] nums)
  {
    _mainPanel.setSplitLocations(nums);
  }

  public int[] getSplitLocations()
  {
    return _mainPanel.getSplitLocations();
  }

  public String getSQL()
  {
    return _mainPanel.getSQL();
  }

  public void setSQL(String sql)
  {
    _originalSQL = sql;
    _mainPanel.setSQL(sql);
  }

  public void dispose()
  {
    // The panel's resources are released before the window itself is disposed.
    _mainPanel.release();
    super.dispose();
  }

  public boolean isOK()
  {
    return _closer.isOK();
  }

  /**
   * Only the OK button is disabled; the panel and the Cancel button stay usable, and isEditable
   * reads the same button state back.
   */
  public void setEditable(boolean b)
  {
    _closer.getOKButton().setEnabled(b);
  }

  public boolean isEditable()
  {
    return _closer.getOKButton().isEnabled();
  }
}
