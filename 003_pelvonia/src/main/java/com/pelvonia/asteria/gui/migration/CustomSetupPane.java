/*
 * Migration setup pane that lets the user pick an old settings directory to migrate from and
 * toggle five migration options. createSourceView builds the directory list and createOptionalView
 * builds the checkbox panel. The getters then reach these by fixed child indices of the pane: 1
 * for the list's scroll pane, 3 for the checkbox panel and 4 for the error label. The order of the
 * checkboxes is what ties each isXxx method to its option. prepareSetting hands the chosen
 * directory back to the MigrationTool.
 */
package com.pelvonia.asteria.gui.migration;

import com.pelvonia.asteria.gui.resource.Resource;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map.Entry;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.event.ListSelectionListener;

class CustomSetupPane extends PrepareSetupPane
{

  public CustomSetupPane(Font textfont, MigrationTool tool)
  {
    super(textfont, tool);
  }

  /**
   * The count of 5 matches the five rows built in createOptionalView.
   */
  public void setOptionEnabled(boolean flg)
  {
    for(int i=0; i<5; i++)
    {
      getCheckBox(i).setEnabled(flg);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  protected JComponent createSourceView(Font textfont)
  {
    // Preselects the most recently modified directory, and on equal times keeps the earlier one.
    // For example, with times A=100, B=300 and C=200, index 1 is selected. If there are no
    // directories, index 0 ends up on the trailing no-migration entry.
    int selectIndex = 0;
    ArrayList datas = new ArrayList();
    Entry<String, File> selectEnt = null;

    Iterator<Entry<String, File>> itr = _tool.getMigrationTargetDirs();
    for(int idx=0; itr.hasNext(); idx++)
    {
      Entry<String, File> ent = itr.next();
      datas.add(ent);

      if(selectEnt==null)
      {
        selectEnt = ent;
        selectIndex=0;
      }
      else
      {
        if(ent.getValue().lastModified()>selectEnt.getValue().lastModified())
        {
          selectEnt = ent;
          selectIndex = idx;
        }
      }
    }

    // extra entry meaning "do not migrate from any directory"
    Entry<String, File> ent = new SimpleEntry("__non_migration_dir__", null);
    datas.add(ent);

    MigrationDirListCellRenderer renderer = new MigrationDirListCellRenderer();
    renderer.setFont(textfont);
    JList list = new JList(datas.toArray());
    list.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
    list.setFont(textfont);
    list.setCellRenderer(renderer);
    list.setVisibleRowCount(3);
    list.setSelectedIndex(selectIndex);
    list.ensureIndexIsVisible(selectIndex);

    JScrollPane scroll = new JScrollPane(list);

    return scroll;
  }

  /**
   * The checkboxes are stacked with a margin of 8 and all start selected. The preferred height is
   * the sum of the box heights plus margin*(count+1); five 20-pixel boxes give 100 + 48 = 148.
   */
  @Override
  protected JComponent createOptionalView(Font textfont)
  {
    JPanel panel = new JPanel();
    panel.setFont(textfont);
    panel.setOpaque(false);

    SpringLayout layout = new SpringLayout();
    panel.setLayout(layout);

    final int margin = 8;
    Dimension size = new Dimension(0, 0);

    // The row order fixes the indices read by getCheckBox: 0 server, 1 layout, 2 clear source, 3
    // work dir, 4 backup.
    String labels[][] = new String[][] {
      {Resource.getString("Migration.SERVERCONNECTION"), "server.migrate"},
      {Resource.getString("Migration.LAYOUT"), "layout.migrate"},
      {Resource.getString("Migration.CLEARSOURCEDIR"), "clear.source.dir"},
      {Resource.getString("Migration.WORKDIR"), "work.migrate"},
      {Resource.getString("Migration.BACKUPDIR"), "backup.migrate"}};

    JCheckBox[] checks = new JCheckBox[labels.length];
    for(int i=0, len = checks.length; i<len; i++)
    {
      checks[i] = new JCheckBox(labels[i][0]);
      checks[i].setFont(textfont);
      checks[i].setOpaque(false);
      checks[i].setSelected(true);
      checks[i].setActionCommand(labels[i][1]);

      Dimension ps = checks[i].getPreferredSize();
      size.height+=ps.height;
      size.width = Math.max(size.width, ps.width);

      panel.add(checks[i]);

      layout.putConstraint(SpringLayout.WEST, checks[i], 0, SpringLayout.WEST, panel);
      if(i==0)
        layout.putConstraint(SpringLayout.NORTH, checks[i], margin, SpringLayout.NORTH, panel);
      else
        layout.putConstraint(SpringLayout.NORTH, checks[i], margin, SpringLayout.SOUTH, checks[i-1]);
    }
    size.height += margin * (labels.length+1);

    panel.setPreferredSize(size);

    return panel;
  }

  @Override
  protected void addOptionalActionListener(ActionListener listener)
  {
    // Every child of the options panel is cast to JCheckBox, so the panel must hold only
    // checkboxes.
    JPanel panel = (JPanel)getComponent(3);
    Component[] children = panel.getComponents();

    for(int i=0, len=children.length; i<len; i++)
    {
      JCheckBox chk = (JCheckBox)panel.getComponent(i);
      chk.addActionListener(listener);
    }
  }

  protected void addListSelectionListener(ListSelectionListener listener)
  {
    getList().addListSelectionListener(listener);
  }

  protected JList getList()
  {
    JScrollPane sp = (JScrollPane)getComponent(1);
    return (JList)sp.getViewport().getView();
  }

  protected JCheckBox getCheckBox(int idx)
  {
    JPanel p = (JPanel)getComponent(3);
    return (JCheckBox)p.getComponent(idx);
  }

  @Override
  public boolean isServerConnectionMigrate()
  {
    JCheckBox chk = getCheckBox(0);
    return chk.isSelected();
  }

  @Override
  public boolean isLayoutMigrate()
  {
    JCheckBox chk = getCheckBox(1);
    return chk.isSelected();
  }

  @Override
  public boolean isClearSourceDir()
  {
    JCheckBox chk = getCheckBox(2);
    return chk.isSelected();
  }

  @Override
  public boolean isWorkDirMigrate()
  {
    JCheckBox chk = getCheckBox(3);
    return chk.isSelected();
  }

  @Override
  public boolean isBackupDirMigrate()
  {
    JCheckBox chk = getCheckBox(4);
    return chk.isSelected();
  }

  /**
   * Invalid only when nothing is selected in the list; the error label is shown or hidden to
   * match.
   */
  @Override
  public boolean isValidSetting()
  {
    JList list = getList();

    boolean err = list.getSelectedIndex()==-1;

    JLabel lbl = (JLabel)getComponent(4);
    lbl.setVisible(err);

    return !err;
  }

  /**
   * The old-directory list is cleared first, so only the current selection is kept. The
   * no-migration entry is also passed on, as a key with a null file.
   */
  @Override
  public void prepareSetting()
  {
    super.prepareSetting();

    JList list = getList();

    Entry<String, File> ent = (Entry<String, File>)list.getSelectedValue();

    _tool.clearOldDirs();
    if(ent!=null)
      _tool.addOldDir(ent);
  }
}
