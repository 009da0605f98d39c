/*
 * Shows a modal, filterable list of files from a version-control result, with a count label and a
 * revision-range label below it. getFilteredList does the filtering and also rewrites both labels,
 * so every path that changes the table goes through it: construction, a checkbox toggle and a
 * refresh. A checkbox toggle re-filters the stored _result. The two refresh buttons first run a
 * new FileList command through the home node's FileManager, replace _result, and then re-filter.
 * OK and Escape only hide the dialog.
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
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;

/**
 * 変更チェックダイアログ。
 * 
 */
class CheckChangesDialog extends JDialog {
	/** 時刻用フォーマット */
	private static final DateTimeFormatter TIME_FORMATTER =
		DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

	/** ホームノード */
	private HomeNode _hn;
	/** 対象ファイルパス */
	private String _filepath;
	/** コマンド実行結果 */
	private CommandResult _result;
	/** ファイル一覧モデル。 */
	private CheckChangesTableModel _model;

	/**
	 * The checkboxes start unselected, so the first listing hides unversioned, unmodified and
	 * ignored entries; field initializers run before the constructor body, which is why
	 * getFilteredList can read these boxes from the constructor.
	 */
	private JCheckBox _chkUnversioned = new JCheckBox(UI.LABEL_SHOW_UNVERSIONED);
	private JCheckBox _chkUnmodified = new JCheckBox(UI.LABEL_SHOW_UNMODIFIED);
	private JCheckBox _chkIgnored = new JCheckBox(UI.LABEL_SHOW_IGNORED);
	/**
	 * Both labels are written only by getFilteredList, never by the table model, so they always
	 * describe the last filtering pass.
	 */
	private JLabel _lblCount = new JLabel();
	private JLabel _lblRange = new JLabel();

	/**
	 * コンストラクタ
	 * 
	 * @param parent	親
	 * @param title		ダイアログのタイトル
	 * @param hn		ローカルフォルダのホームノード
	 * @param filePath	対象のファイルパス (ワークコピーツリー上のパス)
	 * @param result	コマンド実行結果
	 */
	public CheckChangesDialog(JFrame parent, String title, HomeNode hn, String filePath, CommandResult result) {
		// A null filePath means the whole home folder and is shown in the title as UI.LABEL_HOME;
		// the dialog is modal, so showing it blocks the caller until it is hidden.
		super(parent, title + " - " + (filePath == null ? UI.LABEL_HOME : filePath), true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		_hn = hn;
		_filepath = filePath;
		_result = result;

		_model = new CheckChangesTableModel(getFilteredList((List<FileInfo>)result.getList()));
		JTable tblChanges = new JTable(_model);
		// Column 0 reports FileInfo as its class, so this renderer receives the whole FileInfo
		// object rather than a string.
		tblChanges.getColumnModel().getColumn(0).setCellRenderer(new FileInfoRenderer2());
		tblChanges.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		tblChanges.setShowGrid(false);
		tblChanges.setBackground(Color.white);
		tblChanges.getTableHeader().setReorderingAllowed(false);
		JScrollPane scChanges = new JScrollPane(tblChanges);
		scChanges.getViewport().setBackground(Color.white);
		
		// 表示項目のチェックボックス
		SpringLayout layout = new SpringLayout();
		JPanel pnlOptions = new JPanel(layout);
		pnlOptions.add(_lblCount);
		pnlOptions.add(_chkUnversioned);
		pnlOptions.add(_chkUnmodified);
		pnlOptions.add(_chkIgnored);
		pnlOptions.add(_lblRange);
		// Five rows by one column stacks the five components in the order they were added; adding
		// or removing a component means changing the row count here.
		SpringLayoutUtil.makeCompactGrid(layout, pnlOptions, 5, 1, 10, 5, 5, 5);
		
		ActionListener actCheckBox = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Re-filters the result already held instead of rerunning the command, which also
				// refreshes the count and range labels.
				_model.setList(getFilteredList((List<FileInfo>)_result.getList()));
			}
		};
		_chkUnversioned.addActionListener(actCheckBox);
		_chkUnmodified.addActionListener(actCheckBox);
		_chkIgnored.addActionListener(actCheckBox);
		
		JPanel pnlMain = new JPanel(new BorderLayout());
		pnlMain.add(scChanges);
		pnlMain.add(pnlOptions, BorderLayout.SOUTH);

		JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnRefresh = new JButton(UI.LABEL_UPDATE);
		final JButton btnCheckRepository = new JButton(UI.LABEL_CHECK_REPOSITORY);
		ActionListener actRefresh = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// One listener serves both buttons; comparing the event source against the final
				// btnCheckRepository decides whether the remote side is checked.
				doRefresh(e.getSource() == btnCheckRepository);
			}
		};
		btnRefresh.addActionListener(actRefresh);
		btnCheckRepository.addActionListener(actRefresh);
		JButton btnOK = new JButton(UI.OK);
		Action actClose = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Hides without disposing, which returns control to whoever called
				// setVisible(true); DISPOSE_ON_CLOSE applies only to the window's close button.
				setVisible(false);
			}
		};
		btnOK.addActionListener(actClose);
		pnlFoot.add(btnRefresh);
		pnlFoot.add(btnCheckRepository);
		pnlFoot.add(btnOK);

		getContentPane().add(pnlMain);
		getContentPane().add(pnlFoot, BorderLayout.SOUTH);

		// Binding at the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Escape run the
		// same action as OK wherever focus sits in the dialog.
		InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);  
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
		ActionMap amap = getRootPane().getActionMap();
		amap.put("Close", actClose);

		pack();
		// The fixed size set after pack overrides the packed size.
		setSize(new Dimension(600, 400));
		setLocationRelativeTo(getParent());
	}
	
	/**
	 * 表示項目のチェック内容に基づいて、フィルタリングされたファイル情報リストを取得する。
	 * @param list	変更のあるファイル情報リスト
	 * @return
	 */
	private List<FileInfo> getFilteredList(List<FileInfo> list) {
		String minRev = null;
		String maxRev = null;
		// The sentinels are set so that any real commit time is earlier than minDate and later
		// than maxDate, which means the first dated entry replaces both.
		LocalDateTime minDate = LocalDateTime.now().plusDays(1);
		LocalDateTime maxDate = Instant.ofEpochMilli(0).atZone(ZoneId.systemDefault()).toLocalDateTime();
		
		int normalCnt = 0;
		int unversionedCnt = 0;
		int modCnt = 0;
		int addCnt = 0;
		int delCnt = 0;
		int conflictCnt = 0;
		
		// Counters tally every entry of a status even when it is hidden, except ignored entries,
		// which add to the unversioned count only when they are shown.
		ArrayList<FileInfo> ret = new ArrayList<>(list.size());
		for (int i = 0; i < list.size(); i++) {
			FileInfo fi = list.get(i);
			VersionStatus vs = fi.getVersionStatus();
			VersionStatus rvs = VersionStatus.getInstance(fi.getProperty("remoteStatus"));
			boolean bAdd;
			if (VersionStatus.UNVERSIONED.equals(vs)) {
				bAdd = _chkUnversioned.isSelected();
				unversionedCnt++;
			} 
			else if (VersionStatus.IGNORED.equals(vs)) {
				bAdd = _chkIgnored.isSelected();
				if (bAdd) {
					unversionedCnt++;
				}
			}
			else if (VersionStatus.MODIFIED.equals(vs) || VersionStatus.MODIFIED.equals(rvs)
				|| VersionStatus.REPLACED.equals(vs)) {
				bAdd = true;
				modCnt++;
			} 
			else if (VersionStatus.ADDED.equals(vs)) {
				bAdd = true;
				addCnt++;
			} 
			else if (VersionStatus.DELETED.equals(vs) || VersionStatus.MISSING.equals(vs)) {
				bAdd = true;
				delCnt++;
			} 
			else if (VersionStatus.CONFLICTED.equals(vs)) {
				bAdd = true;
				conflictCnt++;
			} 
			else if (VersionStatus.NORMAL.equals(vs)) {
				bAdd = _chkUnmodified.isSelected();
				normalCnt++;
			} 
			else {
				// A status matched by no branch is printed to standard output and hidden unless
				// the entry is locked.
				System.out.println(fi.getRelativePath() + ": " + vs);
				bAdd = false;
			}
			
			// A lock owner forces the row into the list whatever the checkboxes say; the counters
			// were already updated above and are not changed here.
			if (fi.getProperty("lockOwner") != null) {
				bAdd = true;
			}
			
			if (bAdd) {
				ret.add(fi);

				// Only displayed entries with a non-empty committedRevision feed the range, and
				// their date property must match TIME_FORMATTER.
				try {
					String revision = fi.getProperty("committedRevision");
					if (!StringUtil.isEmpty(revision)) {
						String date = fi.getProperty("date");
						LocalDateTime dateTime = LocalDateTime.parse(date, TIME_FORMATTER);
						// The range is chosen by commit time, not by revision number: if revision
						// "15" was committed before revision "12", minRev becomes "15". Because
						// the comparison is strict, the first of several equal times is kept.
						if (dateTime.isBefore(minDate)) {
							minDate = dateTime;
							minRev = revision;
						}
						if (dateTime.isAfter(maxDate)) {
							maxDate = dateTime;
							maxRev = revision;
						}
					}
				} catch (NumberFormatException e) {}
			}
		}

		// When no displayed entry carried a revision, the label is still rewritten with empty
		// placeholders, so a stale range from an earlier pass does not remain.
		if (minRev != null && maxRev != null) {
			String text = MessageFormat.format(UI.LABEL_CHANGE_RANGE, minRev, maxRev);
			_lblRange.setText(text);
		} else {
			String text = MessageFormat.format(UI.LABEL_CHANGE_RANGE, "", "");
			_lblRange.setText(text);
		}
		// The argument order (normal, unversioned, modified, added, deleted, conflicted) must
		// match placeholders {0} to {5} of UI.LABEL_CHANGE_COUNT.
		_lblCount.setText(MessageFormat.format(UI.LABEL_CHANGE_COUNT,
			Integer.toString(normalCnt), Integer.toString(unversionedCnt),
			Integer.toString(modCnt), Integer.toString(addCnt),
			Integer.toString(delCnt), Integer.toString(conflictCnt)));
		return ret;
	}
	
	/**
	 * 再読み込みする。
	 * @param bCheckRepository	リポジトリをチェックするかどうか。
	 */
	private void doRefresh(boolean bCheckRepository) {
		FileList list = new FileList();
		list.setKind(7);
		list.setFilePath(_filepath);
		// Only the remote-check flag differs between the two buttons; the kind and path stay the
		// same as for the original listing.
		list.setCheckRemote(bCheckRepository);

		FileManager fm = _hn.getFileManager();
		try {
			// _result is replaced only when the command succeeds; on IOException the previous
			// result and table remain, and later checkbox toggles keep filtering the old result.
			_result = fm.versionControl(list);
			_model.setList(getFilteredList((List<FileInfo>)_result.getList()));
		} catch (IOException ex) {
			MessageDialog.showError(ex);
		}
	}
}
