/*
 * Modal dialog listing the version-control status of files under a home node or one path, as held
 * in a CommandResult. getFilteredList both picks the rows according to three checkboxes and
 * rewrites the count and revision-range labels, so every checkbox toggle and every refresh updates
 * the table and labels together. The refresh buttons replace _result with a new query through the
 * home node's FileManager. Checkbox filtering always works from the most recently stored _result.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.FileList;
import com.pelvonia.gui.util.SpringLayoutUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;

class CheckChangesDialog extends JDialog {
  /**
   * Parses each entry's "date" property; a value in any other form is skipped when the revision
   * range is computed.
   */
  private static final DateTimeFormatter TIME_FORMATTER =
      DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

  private HomeNode _hn;
  private String _filepath;
  /**
   * Replaced by doRefresh when a query returns; the checkbox listener reads it at event time, so
   * it always filters the latest query.
   */
  private CommandResult _result;
  private CheckChangesTableModel _model;

  private JCheckBox _chkUnversioned = new JCheckBox(UI.LABEL_SHOW_UNVERSIONED);
  private JCheckBox _chkUnmodified = new JCheckBox(UI.LABEL_SHOW_UNMODIFIED);
  private JCheckBox _chkIgnored = new JCheckBox(UI.LABEL_SHOW_IGNORED);
  private JLabel _lblCount = new JLabel();
  private JLabel _lblRange = new JLabel();

  /**
   * コンストラクタ
   *
   * @param parent 親ウインドウ
   * @param title タイトル
   * @param hn HomeNode
   * @param filepath 対象ファイルパス
   * @param result 結果情報
   */
  public CheckChangesDialog(JFrame parent, String title, HomeNode hn, String filepath,
      CommandResult result) {
    // A null filepath stands for the whole home and is shown in the title with the home label.
    super(parent, title + " - " + (filepath == null ? UI.LABEL_HOME : filepath), true);
    this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    this._hn = hn;
    this._filepath = filepath;
    this._result = result;

    // Field initializers run before the constructor body, so this first filter sees all three
    // checkboxes unchecked and shows only changed, conflicted or locked entries.
    this._model = new CheckChangesTableModel(getFilteredList(result.getList()));

    final JTable tblChanges = new JTable(this._model); // 変更ファイルの一覧表
    tblChanges.getColumnModel().getColumn(0).setCellRenderer(new FileInfoRenderer2());

    tblChanges.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    tblChanges.setShowGrid(false);
    tblChanges.setBackground(java.awt.Color.white);
    tblChanges.getTableHeader().setReorderingAllowed(false);

    final JScrollPane scChanges = new JScrollPane(tblChanges);
    scChanges.getViewport().setBackground(Color.white);

    SpringLayout layout = new SpringLayout();
    final JPanel pnlOptions = new JPanel(layout);
    pnlOptions.add(this._lblCount);
    pnlOptions.add(this._chkUnversioned);
    pnlOptions.add(this._chkUnmodified);
    pnlOptions.add(this._chkIgnored);
    pnlOptions.add(this._lblRange);
    SpringLayoutUtil.makeCompactGrid(layout, pnlOptions, 5, 1, 10, 5, 5, 5);

    ActionListener actCheckBox = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        _model.setList(getFilteredList(_result.getList()));
      }
    };
    this._chkUnversioned.addActionListener(actCheckBox);
    this._chkUnmodified.addActionListener(actCheckBox);
    this._chkIgnored.addActionListener(actCheckBox);

    final JPanel pnlMain = new JPanel(new BorderLayout());
    pnlMain.add(scChanges);
    pnlMain.add(pnlOptions, BorderLayout.SOUTH);

    final JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    final JButton btnRefresh = new JButton(UI.LABEL_UPDATE);
    final JButton btnCheckRepository = new JButton(UI.LABEL_CHECK_REPOSITORY);
    ActionListener actRefresh = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Both buttons share one listener; the repository button's source test sets the flag that
        // makes the query also check the remote side.
        doRefresh(e.getSource() == btnCheckRepository);
      }
    };
    btnRefresh.addActionListener(actRefresh);
    btnCheckRepository.addActionListener(actRefresh);

    final JButton btnOK = new JButton(UI.OK);
    AbstractAction actClose = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
      }
    };
    btnOK.addActionListener(actClose);

    pnlFoot.add(btnRefresh);
    pnlFoot.add(btnCheckRepository);
    pnlFoot.add(btnOK);

    this.getContentPane().add(pnlMain);
    this.getContentPane().add(pnlFoot, BorderLayout.SOUTH);

    // Escape is bound for any focused descendant of the root pane and runs the same action as OK,
    // which hides the dialog.
    InputMap imap = this.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
    ActionMap amap = this.getRootPane().getActionMap();
    amap.put("Close", actClose);

    pack();
    // This fixed size replaces the size computed by pack.
    setSize(new Dimension(600, 400));
    setLocationRelativeTo(this.getParent());
  }

  /**
   * リストをチェックボックスによってフィルタ
   *
   * @param list 対象リスト
   * @return フィルタ後の新しいリスト
   */
  private List<FileInfo> getFilteredList(List<FileInfo> list) {
    String minRev = null;
    String maxRev = null;
    // minDate starts one day ahead of now and maxDate at the epoch in the local zone, so the first
    // entry with a parsed date sets both bounds; later entries move a bound only when strictly
    // earlier or later, so on equal dates the first revision seen is kept.
    LocalDateTime minDate = LocalDateTime.now().plusDays(1);
    LocalDateTime maxDate = Instant.ofEpochMilli(0).atZone(ZoneId.systemDefault()).toLocalDateTime();
    int normalCnt = 0, unversionedCnt = 0, modCnt = 0, addCnt = 0, delCnt = 0, conflictCnt = 0;
    ArrayList<FileInfo> ret = new ArrayList<>(list.size());
    for (int i = 0; i < list.size(); i++) {
      FileInfo fi = list.get(i);
      VersionStatus vs = fi.getVersionStatus();
      // The remote status is used only in the modified test, so an entry changed only on the
      // remote side is still shown and counted as modified.
      VersionStatus rvs = VersionStatus.getInstance(fi.getProperty("remoteStatus"));
      boolean bAdd = false;
      // Unversioned and unmodified entries are counted whether or not their checkbox is on, while
      // ignored entries are added to the unversioned total only when shown.
      if (VersionStatus.UNVERSIONED.equals(vs)) {
        bAdd = this._chkUnversioned.isSelected();
        unversionedCnt++;
      } else if (VersionStatus.IGNORED.equals(vs)) {
        bAdd = this._chkIgnored.isSelected();
        if (bAdd) {
          unversionedCnt++;
        }
      } else if (VersionStatus.MODIFIED.equals(vs) || VersionStatus.MODIFIED.equals(rvs)
          || VersionStatus.REPLACED.equals(vs)) {
        bAdd = true;
        modCnt++;
      } else if (VersionStatus.ADDED.equals(vs)) {
        bAdd = true;
        addCnt++;
      } else if (VersionStatus.DELETED.equals(vs) || VersionStatus.MISSING.equals(vs)) {
        bAdd = true;
        delCnt++;
      } else if (VersionStatus.CONFLICTED.equals(vs)) {
        bAdd = true;
        conflictCnt++;
      } else if (VersionStatus.NORMAL.equals(vs) || VersionStatus.READONLY.equals(vs)) {
        bAdd = this._chkUnmodified.isSelected();
        normalCnt++;
      } else {
        // Any other status is printed and left out of every count and, unless locked, out of the
        // list.
        System.out.println(fi.getRelativePath() + ": " + vs);
      }
      // A lock owner forces the entry into the list even when its checkbox is off, without
      // changing any count.
      if (fi.getProperty("lockOwner") != null) {
        bAdd = true;
      }

      if (bAdd) {
        ret.add(fi);
        // An entry without a committed revision, or whose date fails to parse, still appears in
        // the list but leaves the range unchanged.
        try {
          String revision = fi.getProperty("committedRevision");
          if (!StringUtil.isEmpty(revision)) {
            String date = fi.getProperty("date");
            LocalDateTime dateTime = LocalDateTime.parse(date, TIME_FORMATTER);
            if (dateTime.isBefore(minDate)) {
              minDate = dateTime;
              minRev = revision;
            }
            if (dateTime.isAfter(maxDate)) {
              maxDate = dateTime;
              maxRev = revision;
            }
          }
        } catch (NumberFormatException | DateTimeParseException ex) {
        }
      }
    }
    // Example: shown entries with revisions 5 and 9, where 5 carries the earlier date, give
    // arguments 5 and 9; when no shown entry has a dated revision, both arguments are empty
    // strings.
    if (minRev != null && maxRev != null) {
      String text = MessageFormat.format(UI.LABEL_CHANGE_RANGE, minRev, maxRev);
      this._lblRange.setText(text);
    } else {
      String text = MessageFormat.format(UI.LABEL_CHANGE_RANGE, "", "");
      this._lblRange.setText(text);
    }

    // Format arguments 0 to 5 are the normal, unversioned, modified, added, deleted and conflicted
    // counts, in that order.
    this._lblCount.setText(MessageFormat.format(UI.LABEL_CHANGE_COUNT,
        new Object[] { Integer.toString(normalCnt), Integer.toString(unversionedCnt),
            Integer.toString(modCnt), Integer.toString(addCnt), Integer.toString(delCnt), Integer.toString(conflictCnt) }));

    return ret;
  }

  /**
   * 更新
   *
   * @param bCheckRepository リポジトリをチェックする場合は true
   */
  private void doRefresh(boolean bCheckRepository) {
    FileList list = new FileList();
    list.setKind(7);
    list.setFilePath(this._filepath);
    list.setCheckRemote(bCheckRepository);

    FileManager fm = this._hn.getFileManager();
    try {
      // _result is replaced only when versionControl returns; on IOException the error is shown
      // and the previous result and rows stay in place.
      this._result = fm.versionControl(list);
      this._model.setList(getFilteredList(this._result.getList()));
    } catch (IOException ex) {
      MessageDialog.showError(ex);
    }
  }
}
