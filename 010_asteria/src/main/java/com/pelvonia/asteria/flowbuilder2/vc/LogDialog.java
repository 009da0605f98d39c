/*
 * Shows the version-control history of one or more paths in a modal dialog. From that history the
 * user can filter entries, inspect the files each entry changed, diff revisions against each other
 * or the working copy, and update or replace files to a chosen revision. The create methods run a
 * Log command through the home node's FileManager, and the constructor builds the table model from
 * that result. Row selection drives doSetChangedFiles, which fills the message area and
 * changed-file table, enables buttons and refreshes the status label. _result keeps the full
 * unfiltered log: doFilter rebuilds the visible list from it, and refresh replaces it. In select
 * mode the caller reads isOK and getSelectedRevision after the dialog hides.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.ChangedFileInfo;
import com.pelvonia.asteria.vc.LogEntry;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.asteria.vc.command.Command;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.DiffList;
import com.pelvonia.asteria.vc.command.FileList;
import com.pelvonia.asteria.vc.command.Log;
import com.pelvonia.asteria.vc.command.Replace;
import com.pelvonia.asteria.vc.command.Update;
import com.pelvonia.gui.util.GuiUtil;
import com.pelvonia.gui.util.SpringLayoutUtil;
import com.pelvonia.swing.JNumberField;
import com.jidesoft.combobox.DateComboBox;
import com.jidesoft.swing.JideSplitPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

/**
 * 버전관리에서 사용하는 로그 조회 다이얼로그.
 */
class LogDialog extends JDialog implements ListSelectionListener
{
	/**
	 * 로그 목록을 가져와서 다이얼로그를 생성한다.
	 * @param hn HomeNode
	 * @param filepath 버전관리 대상 파일 경로
	 * @param bSelectMode 선택 모드일 경우 true
	 * @return LogDialog
	 */
	public static LogDialog create(HomeNode hn, String filepath, boolean bSelectMode) throws IOException
	{
		// A null path becomes ".", which getRootPath, the title and isRelated all treat as the
		// home root.
		if(filepath == null)
		{
			filepath = ".";
		}

		String[] files = new String[1];
		files[0] = filepath;
		return create(hn, files, bSelectMode);
	}

	/**
	 * 로그 목록을 가져와서 다이얼로그를 생성한다.
	 * @param hn HomeNode
	 * @param files 버전관리 대상 파일 목록
	 * @param bSelectMode 선택 모드일 경우 true
	 * @return LogDialog
	 */
	public static LogDialog create(HomeNode hn, String[] files, boolean bSelectMode) throws IOException
	{
		// Unlike refresh, no limit or stop-on-copy setting is applied here, so the first list uses
		// the Log command's own defaults.
		Log command = new Log();
		for(int i = 0; i < files.length; i++)
		{
			command.add(files[i]);
		}
		FileManager fm = hn.getFileManager();
		// An IOException here propagates out of create, so no dialog is built when the log cannot
		// be fetched.
		CommandResult result = fm.versionControl(command);

		return new LogDialog(Application.getInstance().getMainFrame(), hn, files, result, bSelectMode);
	}

	/**
	 * 최상위 디렉토리를 가져옴.
	 */
	private static String getRootPath(String[] files)
	{
		// Empty input gives ".", and a single entry is returned as given, even if it is a file.
		// With several entries only the first is examined and its parent directory is used:
		// {"a/b/x.txt","c/y"} gives "a/b", and {"x.txt","y"} gives ".".
		if(files.length == 0)
		{
			return ".";
		}
		if(files.length == 1)
		{
			return files[0];
		}

		String path = files[0];
		int idx = path.lastIndexOf('/');
		if(idx != -1)
		{
			path = path.substring(0, idx);
		}
		else
		{
			path = ".";
		}
		return path;
	}

	private LogDialog(JFrame parent, HomeNode hn, String[] files, CommandResult result)
	{
		this(parent, hn, files, result, false);
	}

	private LogDialog(JFrame parent, HomeNode hn, String[] files, CommandResult result, boolean bSelectMode)
	{
		super(parent, true);

		String titlePath = getRootPath(files);
		// The home root "." is shown in the title by its label rather than as a dot.
		if(titlePath.equals("."))
		{
			titlePath = UI.LABEL_HOME;
		}
		setTitle(UI.LABEL_DISPLAY_LOG + " - " + titlePath);
		// The window's close box disposes the dialog, while OK, Cancel and Escape only hide it, so
		// isOK and getSelectedRevision can still be read afterwards.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		_hn = hn;
		_files = files;
		_result = result;

		// The model starts with the full result. doFilter later swaps in a subset, so table row
		// indices refer to the model's current list, not to _result. No RowSorter is installed, so
		// view rows equal model rows throughout.
		_logModel = new LogEntryTableModel(result.getList());
		_tblLog = new JTable(_logModel);
		_tblLog.getColumnModel().getColumn(1).setCellRenderer(new LogEntryRenderer());
		_tblLog.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		_tblLog.setShowGrid(false);
		_tblLog.setBackground(Color.white);
		_tblLog.getTableHeader().setReorderingAllowed(false);
		// The dialog itself is the selection listener; see valueChanged.
		_tblLog.getSelectionModel().addListSelectionListener(this);
		// Auto-resize is off so the fixed widths applied in windowActivated hold, and wide tables
		// scroll horizontally.
		_tblLog.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		JScrollPane scLog = new JScrollPane(_tblLog);
		scLog.getViewport().setBackground(Color.white);

		_txtMessage = new JTextArea(5, 20);
		_txtMessage.setWrapStyleWord(true);
		_txtMessage.setEditable(false);

		_pathModel = new ChangedFileInfoTableModel();
		JTable tblPath = new JTable(_pathModel);
		tblPath.setShowGrid(false);
		tblPath.setBackground(Color.white);
		tblPath.getTableHeader().setReorderingAllowed(false);
		tblPath.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		JScrollPane scPath = new JScrollPane(tblPath);
		scPath.getViewport().setBackground(Color.white);

		JideSplitPane topPane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
		topPane.addPane(scLog);
		topPane.addPane(new JScrollPane(_txtMessage));
		topPane.addPane(scPath);
		topPane.setProportionalLayout(true);
		// With three panes, two proportions are given: the log gets 40%, the message 20%, and the
		// changed-path table the remaining 40%.
		topPane.setProportions(new double[] { 0.4, 0.2 });

		JPanel pnlHead = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnlHead.add(new JLabel(UI.LABEL_FROM + ": "));
		_dateFrom = new DateComboBox();
		// The None button lets a bound be cleared; doFilter treats a null date as no bound.
		_dateFrom.setShowNoneButton(true);
		pnlHead.add(_dateFrom);
		pnlHead.add(new JLabel("    " + UI.LABEL_TO + ": "));
		_dateTo = new DateComboBox();
		_dateTo.setShowNoneButton(true);
		pnlHead.add(_dateTo);
		pnlHead.add(new JLabel("    "));
		_txtFilter = new JTextField(20);
		pnlHead.add(_txtFilter);
		_cmbFilter = new JComboBox<String>();
		// The item order is significant: selected indices 0 to 3 are passed straight to isMatch as
		// modes all, message, author and path.
		_cmbFilter.addItem(UI.ALL);
		_cmbFilter.addItem(UI.LABEL_MESSAGE);
		_cmbFilter.addItem(UI.LABEL_AUTHOR);
		_cmbFilter.addItem(UI.LABEL_PATH);
		GuiUtil.adjustPreferredSize(_cmbFilter);
		pnlHead.add(_cmbFilter);
		// Date changes, Enter in the text field and combo changes all re-filter the already
		// fetched _result without contacting the repository.
		ActionListener actFilter = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				doFilter();
			}
		};
		_dateFrom.addActionListener(actFilter);
		_dateTo.addActionListener(actFilter);
		_txtFilter.addActionListener(actFilter);
		_cmbFilter.addActionListener(actFilter);

		// Only stop-on-copy and the Refresh button refetch the log, since only they change the Log
		// command's parameters.
		final ActionListener actRefresh = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				refresh();
			}
		};

		SpringLayout layout = new SpringLayout();
		JPanel pnlOptions = new JPanel(layout);
		_lblInfo = new JLabel();
		_chkHideUnrelated = new JCheckBox(UI.LABEL_HIDE_UNRELATED);
		// Hiding unrelated files only rebuilds the changed-file list for the current selection;
		// the log itself is unchanged.
		_chkHideUnrelated.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				doSetChangedFiles();
			}
		});
		_chkStopOnCopy = new JCheckBox(UI.LABEL_STOP_ON_COPY);
		_chkStopOnCopy.addActionListener(actRefresh);
		JLabel lblLimit = new JLabel(UI.LABEL_LIMIT + "  ");
		// The initial 100 matches the fallback refresh uses when the field holds zero or less.
		_txtLimit = new JNumberField(Integer.valueOf(100), 5);
		JButton btnRefresh = new JButton(UI.POPUPMENU_REFRESH);
		btnRefresh.addActionListener(actRefresh);

		_btnWorkingDiff = new JButton(UI.LABEL_WORKING_DIFF);
		_btnRevisionDiff = new JButton(UI.LABEL_REVISION_DIFF);
		_btnWorkingDiff.setEnabled(false);
		_btnRevisionDiff.setEnabled(false);
		// Both diff buttons share this listener; the selected row count, not the button, decides
		// the comparison. getSelectedRows is ascending and the log is newest first, so rows[1] is
		// the older entry and goes in the older slot. One row means a comparison with the working
		// copy (-1).
		ActionListener actDiff = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				int[] rows = _tblLog.getSelectedRows();
				if(rows == null || rows.length == 0)
				{
					return;
				}
				if(rows.length == 1)
				{
					doDiff(rows[0], -1);
				}
				else
				{
					doDiff(rows[1], rows[0]);
				}
			}
		};
		_btnWorkingDiff.addActionListener(actDiff);
		_btnRevisionDiff.addActionListener(actDiff);
		_btnUpdate = new JButton(UI.LABEL_UPDATE_REVISION);
		_btnReplace = new JButton(UI.LABEL_REPLACE_REVISION);
		_btnUpdate.setEnabled(false);
		_btnReplace.setEnabled(false);
		_btnUpdate.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				doUpdate();
			}
		});
		_btnReplace.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				doReplace();
			}
		});

		//ボタンの幅をそろえる
		Dimension d1, d2;
		// For each button pair, the wider preferred Dimension (height included) is applied to both
		// so the stacked buttons line up.
		d1 = _btnWorkingDiff.getPreferredSize();
		d2 = _btnRevisionDiff.getPreferredSize();
		if(d2.width > d1.width)
		{
			d1 = d2;
		}
		_btnWorkingDiff.setPreferredSize(d1);
		_btnRevisionDiff.setPreferredSize(d1);
		d1 = _btnUpdate.getPreferredSize();
		d2 = _btnReplace.getPreferredSize();
		if(d2.width > d1.width)
		{
			d1 = d2;
		}
		_btnUpdate.setPreferredSize(d1);
		_btnReplace.setPreferredSize(d1);

		pnlOptions.add(_lblInfo);
		pnlOptions.add(_chkHideUnrelated);
		pnlOptions.add(_chkStopOnCopy);
		pnlOptions.add(lblLimit);
		pnlOptions.add(_txtLimit);
		pnlOptions.add(btnRefresh);
		pnlOptions.add(_btnWorkingDiff);
		pnlOptions.add(_btnRevisionDiff);
		pnlOptions.add(_btnUpdate);
		pnlOptions.add(_btnReplace);
		// Info label, the two check boxes and the limit row are stacked down the left side, each
		// line chained below the previous one.
		SpringLayoutUtil.makeLine(layout, pnlOptions, pnlOptions, pnlOptions, new Component[] {_lblInfo}, 10, 10, 5);
		SpringLayoutUtil.makeLine(layout, pnlOptions, pnlOptions, _lblInfo,   new Component[] {_chkHideUnrelated}, 10, 10, 5);
		SpringLayoutUtil.makeLine(layout, pnlOptions, pnlOptions, _chkHideUnrelated, new Component[] {_chkStopOnCopy}, 10, 10, 5);
		SpringLayoutUtil.makeLine(layout, pnlOptions, pnlOptions, _chkStopOnCopy, new Component[] {lblLimit, _txtLimit, btnRefresh}, 10, 10, 5);
		// Bottoming the panel 20 pixels below the Refresh button gives the SpringLayout panel its
		// preferred height.
		layout.putConstraint(SpringLayout.SOUTH,           pnlOptions, 20,  SpringLayout.SOUTH, btnRefresh);
		// The diff buttons form the right column and Update/Replace the column to its left, each
		// with 10-pixel gaps.
		layout.putConstraint(SpringLayout.NORTH,           _btnWorkingDiff, 10, SpringLayout.NORTH, pnlOptions);
		layout.putConstraint(SpringLayout.EAST,            _btnWorkingDiff, -10, SpringLayout.EAST, pnlOptions);
		layout.putConstraint(SpringLayout.NORTH,           _btnRevisionDiff, 10, SpringLayout.SOUTH, _btnWorkingDiff);
		layout.putConstraint(SpringLayout.EAST,            _btnRevisionDiff, -10, SpringLayout.EAST, pnlOptions);
		layout.putConstraint(SpringLayout.NORTH,           _btnUpdate, 10, SpringLayout.NORTH, pnlOptions);
		layout.putConstraint(SpringLayout.EAST,            _btnUpdate, -10, SpringLayout.WEST, _btnWorkingDiff);
		layout.putConstraint(SpringLayout.NORTH,           _btnReplace, 10, SpringLayout.SOUTH, _btnUpdate);
		layout.putConstraint(SpringLayout.EAST,            _btnReplace, -10, SpringLayout.WEST, _btnRevisionDiff);


		JPanel pnlMain = new JPanel(new BorderLayout());
		pnlMain.add(topPane);
		pnlMain.add(pnlHead, BorderLayout.NORTH);
		pnlMain.add(pnlOptions, BorderLayout.SOUTH);

		JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnOK = new JButton(UI.OK);
		// Shared by Cancel and the Escape binding: both clear _bOK before hiding, so a cancelled
		// selection reads as not OK.
		AbstractAction actClose = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				_bOK = false;
				setVisible(false);
			}
		};
		// In non-select mode OK is the only button and simply hides the dialog; _bOK matters to
		// callers in select mode.
		btnOK.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				_bOK = true;
				setVisible(false);
			}
		});
		pnlFoot.add(btnOK);
		//デフォルトボタンの設定
		getRootPane().setDefaultButton(btnOK);

		//選択モード
		if(bSelectMode)
		{
			// In select mode the Update and Replace buttons are hidden, so only revision picking
			// and diffs remain.
			JButton btnCancel = new JButton(UI.CANCEL);
			btnCancel.addActionListener(actClose);
			pnlFoot.add(btnCancel);
			// 選択モードの場合、更新ボタンは表示しない
			_btnUpdate.setVisible(false);
			_btnReplace.setVisible(false);
		}

		getContentPane().add(pnlMain);
		getContentPane().add(pnlFoot, BorderLayout.SOUTH);

		//Escapeでダイアログを閉じる
		InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// The binding applies while any component in the dialog has focus.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
		ActionMap amap = getRootPane().getActionMap();
		amap.put("Close", actClose);

		pack();
		// The fixed 600x600 size replaces the packed size; pack runs first so the window is laid
		// out and displayable.
		setSize(new Dimension(600, 600));
		setLocationRelativeTo(getParent());

		// One-shot listener: column widths are applied once the window is active, and the first
		// row is selected, which fires valueChanged and fills the detail panes. It then removes
		// itself so later reactivations keep the user's widths and selection. Each WIDTHS array
		// must not be longer than its table's column count.
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowActivated(WindowEvent e)
			{
				for(int i = 0; i < LogEntryTableModel.WIDTHS.length; i++)
				{
					TableColumn col = _tblLog.getColumnModel().getColumn(i);
					col.setPreferredWidth(LogEntryTableModel.WIDTHS[i]);
					col.setWidth(LogEntryTableModel.WIDTHS[i]);
				}
				for(int i = 0; i < ChangedFileInfoTableModel.WIDTHS.length; i++)
				{
					TableColumn col = tblPath.getColumnModel().getColumn(i);
					col.setPreferredWidth(ChangedFileInfoTableModel.WIDTHS[i]);
					col.setWidth(ChangedFileInfoTableModel.WIDTHS[i]);
				}
				// With an empty log nothing is selected, so the status label stays blank until a
				// filter or refresh runs doBuildInfo.
				if(_logModel.getRowCount() > 0)
				{
					_tblLog.requestFocusInWindow();
					_tblLog.getSelectionModel().setSelectionInterval(0, 0);
				}
				removeWindowListener(this);
			}
		});
	}

	/**
	 * OKが押されたか？
	 * @return OKボタンが押された場合 true
	 */
	public boolean isOK()
	{
		return _bOK;
	}

	/**
	 * 選択されているリビジョンを返す。
	 * @return リビジョン
	 */
	public String getSelectedRevision()
	{
		// The minimum index is the topmost selected row, i.e. the newest selected entry. With no
		// selection the string "-1" is returned rather than null.
		int idx = _tblLog.getSelectionModel().getMinSelectionIndex();
		if(idx == -1)
		{
			return "-1";
		}
		return _logModel.getLogEntry(idx).getRevision();
	}

	/**
	 * 選択されている行の数を返す。
	 * @return 選択されている行の数
	 */
	private int getSelectedCount()
	{
		int[] rows = _tblLog.getSelectedRows();
		return (rows == null) ? 0 : rows.length;
	}

	/**
	 * 選択行が変更された場合に呼び出される。
	 * @param e イベント
	 */
	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		// Intermediate events during a drag are skipped, so the detail panes update once per
		// settled selection.
		if(e.getValueIsAdjusting())
		{
			return;
		}
		doSetChangedFiles();
	}

	/**
	 * 更新ファイルの表示を行う。
	 */
	private void doSetChangedFiles()
	{
		// Message text and the Working-diff, Update and Replace buttons need exactly one row, and
		// Revision-diff exactly two. Changed files of all selected rows are concatenated top to
		// bottom, i.e. newest first, which compress relies on.
		int[] rows = _tblLog.getSelectedRows();
		if(rows == null || rows.length == 0)
		{
			_txtMessage.setText("");
			_pathModel.setList(null);
			_btnWorkingDiff.setEnabled(false);
			_btnRevisionDiff.setEnabled(false);
			_btnUpdate.setEnabled(false);
			_btnReplace.setEnabled(false);
		}
		else
		{
			_btnWorkingDiff.setEnabled(rows.length == 1);
			_btnRevisionDiff.setEnabled(rows.length == 2);
			_btnUpdate.setEnabled(rows.length == 1);
			_btnReplace.setEnabled(rows.length == 1);
			if(rows.length == 1)
			{
				_txtMessage.setText(_logModel.getLogEntry(rows[0]).getMessage());
			}
			else
			{
				_txtMessage.setText("");
			}

			List<ChangedFileInfo> list = new ArrayList<ChangedFileInfo>();
			for(int i = 0; i < rows.length; i++)
			{
				LogEntry entry = _logModel.getLogEntry(rows[i]);
				int len = entry.getChangedFiles().size();
				for(int j = 0; j < len; j++)
				{
					ChangedFileInfo info = entry.getChangedFiles().get(j);
					// The check box only affects this list; doDiff always drops unrelated paths
					// regardless of it.
					if(_chkHideUnrelated.isSelected())
					{
						if(isRelated(info))
						{
							list.add(info);
						}
					}
					else
					{
						list.add(info);
					}
				}
			}
			// With several rows a path changed in more than one entry keeps only its newest
			// record. If r12 modified a.txt and r10 added it, only r12's M entry is shown.
			if(rows.length > 1)
			{
				list = compress(list);
			}
			_pathModel.setList(list);
		}
		// Called on every selection change because the status label includes the selected count.
		doBuildInfo();
	}

	/**
	 * "更新"ボタン処理
	 */
	private void doUpdate()
	{
		// Runs only for exactly one selected row, matching the button's enabled state.
		int[] rows = _tblLog.getSelectedRows();
		if(rows == null || rows.length != 1)
		{
			return;
		}

		String revision = _logModel.getLogEntry(rows[0]).getRevision();

		Update command = new Update();
		for(int i = 0; i < _files.length; i++)
		{
			command.add(_files[i]);
		}
		// The update covers every path in _files, not just the root path, recursing and skipping
		// externals.
		command.setForce(true);
		command.setRevision(revision);
		command.setRecurse(true);
		command.setIgnoreExternals(true);
		FileManager fm = _hn.getFileManager();

		try
		{
			CommandResult result = fm.versionControl(command);
			// The file tree is refreshed before the result dialog is shown; the log list in this
			// dialog is not reloaded.
			VersionControlUtil.refresh(_hn, _files);
			UpdateDialog resultDlg = new UpdateDialog(Application.getInstance().getMainFrame(), UI.LABEL_UPDATE, result);
			resultDlg.setVisible(true);
			resultDlg.dispose();
		}
		catch(IOException ex)
		{
			MessageDialog.showError(ex);
		}
	}

	/**
	 * "復元"ボタン処理
	 */
	private void doReplace()
	{
		int[] rows = _tblLog.getSelectedRows();
		if(rows == null || rows.length != 1)
		{
			return;
		}

		String revision = _logModel.getLogEntry(rows[0]).getRevision();

		// Lists differences from the selected revision to HEAD under the root path. A null path
		// stands for the home root.
		DiffList command = new DiffList();
		String dir = getRootPath(_files);
		if(dir.equals("."))
		{
			dir = null;
		}
		command.setFilePath(dir);
		command.setOldRevision(revision);
		command.setNewRevision(Command.REVISION_HEAD);
		FileManager fm = _hn.getFileManager();

		try
		{
			CommandResult result = fm.versionControl(command);
			List<FileInfo> diffList = result.getList();
			// No differences means there is nothing to restore, so an error message is shown and
			// nothing else runs.
			if(diffList.size() == 0)
			{
				MessageDialog.showError(1241, UI.LABEL_REPLACE);
				return;
			}

			//状態を反転
			for(int i = 0; i < diffList.size(); i++)
			{
				FileInfo info = diffList.get(i);
				VersionStatus vs = info.getVersionStatus();
				if(vs == VersionStatus.ADDED)
				{
					vs = VersionStatus.DELETED;
				}
				else if(vs == VersionStatus.DELETED)
				{
					vs = VersionStatus.ADDED;
				}
				else if(vs == VersionStatus.REPLACED)
				{
					vs = VersionStatus.MODIFIED;
				}
				info.setVersionStatus(vs);
			}

			String title = UI.LABEL_REPLACE_REVISION + "(" + revision + ")";

			FileSelectDialog dlg = new FileSelectDialog(Application.getInstance().getMainFrame(), title, _hn, dir, diffList, 8);
			dlg.setVisible(true);
			if(!dlg.isOK())
			{
				return;
			}

			// Nothing is sent when the user cancels or deselects every file.
			List<FileInfo> targetList = dlg.getSelectedFiles();
			if(targetList.size() == 0)
			{
				return;
			}
			Replace rep = new Replace();
			rep.setRevision(revision);
			for(int i = 0; i < targetList.size(); i++)
			{
				FileInfo info = targetList.get(i);
				// After inversion DELETED marks files that did not exist at the revision, so they
				// are removed; every other file is restored to the revision's content.
				if(info.getVersionStatus() == VersionStatus.DELETED)
				{
					rep.addDeleteFilePath(info.getRelativePath());
				}
				else
				{
					rep.addUpdateFilePath(info.getRelativePath());
				}
			}

			result = fm.versionControl(rep);
			VersionControlUtil.refresh(_hn, _files);
			UpdateDialog dlg2 = new UpdateDialog(Application.getInstance().getMainFrame(), title, result);
			dlg2.setVisible(true);
			dlg2.dispose();
		}
		catch(IOException ex)
		{
			MessageDialog.showError(ex);
		}
	}

	/**
	 * 変更内容の比較を行う
	 * @param row1 1行目(古い方)
	 * @param row2 2行目(-1の場合は作業変更とのDIFFとなる)
	 */
	private void doDiff(int row1, int row2)
	{
		// The row arguments index the filtered table; indexOf maps them into the full _result
		// list, so entries hidden by the filter still count between the two revisions.
		List<LogEntry> logList = _result.getList();
		row1 = logList.indexOf(_logModel.getLogEntry(row1));
		row2 = (row2 == -1) ? -1 : logList.indexOf(_logModel.getLogEntry(row2));
		List<ChangedFileInfo> diffList = new ArrayList<ChangedFileInfo>();
		Map<String, ChangedFileInfo> map = new HashMap<String, ChangedFileInfo>();

		String r1 = logList.get(row1).getRevision();
		// When row2 is -1 the second revision is the string "-5", passed on unchanged to
		// DiffAction or LogDiffDialog.
		String r2 = (row2 == -1) ? "-5" : logList.get(row2).getRevision();

		// Walks from the entry just newer than row1 up to row2 inclusive, oldest to newest; row1's
		// own changes are excluded because the diff starts from its state. For [r15,r14,r13,r12]
		// with row1=3 and row2=1 it visits r13 then r14. With row2=-1 it runs to index 0, covering
		// every newer entry.
		for(int i = row1 - 1; i >= 0 && i >= row2; i--)
		{
			LogEntry entry = logList.get(i);
			for(int j = 0; j < entry.getChangedFiles().size(); j++)
			{
				ChangedFileInfo info = entry.getChangedFiles().get(j);
				if(!isRelated(info))
				{
					continue;
				}

				// Keeps one entry per path: a later change is merged with the earlier one by
				// compareInfo, and the winner is moved to the end. For example, A in r13 then M in
				// r14 keeps the A entry.
				ChangedFileInfo oldInfo = map.get(info.getPath());
				if(oldInfo != null)
				{
					diffList.remove(oldInfo);
					info = compareInfo(oldInfo, info);
				}
				diffList.add(info);
				map.put(info.getPath(), info);
			}
		}

		//ローカルとの比較は、現在の状態のリストとマージして比較する
		if(row2 == -1)
		{
			// For a working-copy comparison, local changes under the root are listed without a
			// remote check and merged onto the history-based list.
			FileList command = new FileList();
			String rootPath = getRootPath(_files);
			if(rootPath.equals("."))
			{
				rootPath = null;
			}
			command.setFilePath(rootPath);
			command.setKind(2);
			command.setCheckRemote(false); //リモートチェックしない
			FileManager fm = _hn.getFileManager();

			try
			{
				CommandResult ret = fm.versionControl(command);
				List<FileInfo> changeList = ret.getList();
				for(int i = 0; i < changeList.size(); i++)
				{
					FileInfo info = changeList.get(i);
					String path = info.getRelativePath();
					char changeType = getChangeType(info);

					// Local changes carry no copy path and 0 as the last argument; only the path
					// and change type matter to the merge.
					ChangedFileInfo newInfo = new ChangedFileInfo(path, changeType, null, 0L);
					//現状とマージ
					ChangedFileInfo oldInfo = map.get(path);
					if(oldInfo != null)
					{
						diffList.remove(oldInfo);
						newInfo = compareInfo(oldInfo, newInfo);
					}
					diffList.add(newInfo);
				}
			}
			catch(IOException ex)
			{
				// On failure the error is shown and the diff continues with the history-only list.
				MessageDialog.showError(ex);
			}
		}

		//DIFFを表示する情報が１つの場合、差分表示ダイアログを表示
		boolean bDiff = (diffList.size() == 1);
		if(bDiff)
		{
			ChangedFileInfo info = diffList.get(0);
			if(".".equals(info.getPath()))
			{
				bDiff = false;
			}
			else
			{
				FileNode node = _hn.getFileNode(info.getPath());
				if(node != null && node.isDirectory())
				{
					bDiff = false;
				}
			}
			//検索対象フォルダ内の場合はDIFFを表示するが、それ以外は一覧を表示する
			if(bDiff)
			{
				bDiff = false;
				for(int i = 0; i < _files.length; i++)
				{
					if(_files[i].equals(info.getPath()))
					{
						bDiff = true;
						break;
					}
				}
			}
		}

		if(bDiff)
		{
			ChangedFileInfo info = diffList.get(0);
			// Both sides use the same path, at r1 and r2; the action is invoked directly with a
			// null event.
			new DiffAction(_hn, info.getPath(), r1, info.getPath(), r2, this).actionPerformed(null);
		}
		else
		{
			//ソート
			Collections.sort(diffList);
			LogDiffDialog dlg = new LogDiffDialog(this, getRootPath(_files), _hn, r1, r2, diffList);
			try
			{
				dlg.setVisible(true);
			}
			finally
			{
				// The dialog is disposed even if showing it throws.
				dlg.dispose();
			}
		}
	}

	/**
	 * 2の変更結果のうち、有効なほうを返す。
	 * @param oldInfo oldの変更情報
	 * @param newInfo newの変更情報
	 * @return oldまたはnewの、有効なほう
	 */
	private static ChangedFileInfo compareInfo(ChangedFileInfo oldInfo, ChangedFileInfo newInfo)
	{
		// An A or R followed by M keeps the older entry, since the file is still added or replaced
		// relative to the starting revision. In every other case, including D, M or an unlisted
		// old type, the newer entry wins. For example, old A with new D returns D.
		boolean bOld = false;
		char ot = oldInfo.getChangeType();
		char nt = newInfo.getChangeType();
		switch(ot)
		{
		case 'A':
			bOld = (nt == 'M'); //Aの後のMは無視
			break;
		case 'D':
			bOld = false; //Dが最適
			break;
		case 'M':
			bOld = false; //Mの後の変化は新しい方が最適
			break;
		case 'R':
			bOld = (nt == 'M'); //Rの後のMはR
			break;
		}

		return bOld ? oldInfo : newInfo;
	}

	/**
	 * VersionStatusを変更タイプに変換する
	 * @param info ファイル情報
	 * @return 変更タイプ
	 */
	private static char getChangeType(FileInfo info)
	{
		// Any status other than added, deleted or replaced, including null, counts as modified
		// ('M').
		VersionStatus vs = info.getVersionStatus();
		if(vs == VersionStatus.ADDED)
		{
			return 'A';
		}
		else if(vs == VersionStatus.DELETED)
		{
			return 'D';
		}
		else if(vs == VersionStatus.REPLACED)
		{
			return 'R';
		}
		else
		{
			return 'M';
		}
	}

	/**
	 * 関連のあるファイルかどうかを返す。
	 * @param info ChangedFileInfo
	 * @return 関連ありの場合true
	 */
	private boolean isRelated(ChangedFileInfo info)
	{
		//対象がない場合はすべて関連あり
		if(_files.length == 0)
		{
			return true;
		}
		//対象に"."が含まれる場合、HOMEを指しているため、すべて関連あり
		for(int i = 0; i < _files.length; i++)
		{
			if(".".equals(_files[i]))
			{
				return true;
			}
		}

		// Matching is by substring, not prefix: a target "src/a" relates to "src/ab.txt" and
		// "lib/src/a/x". The copy source path is checked too, so copies from a target count as
		// related.
		String path = info.getPath();
		String path2 = info.getCopyPath();
		for(int i = 0; i < _files.length; i++)
		{
			if(path.contains(_files[i]))
			{
				return true;
			}
			if(path2 != null && path2.contains(_files[i]))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * 変更ファイル一覧から重複した内容を排除する。パスが同じであれば最新のもののみ一覧に含める。
	 * @param list 変更ファイル一覧 ※新→古の順になっている
	 * @return 重複を排除した変更ファイル一覧
	 */
	private List<ChangedFileInfo> compress(List<ChangedFileInfo> list)
	{
		// The first record seen for each path wins; because the input is newest first, that is the
		// newest change.
		Map<String, ChangedFileInfo> map = new HashMap<String, ChangedFileInfo>();
		for(int i = 0; i < list.size(); i++)
		{
			ChangedFileInfo info1 = list.get(i);
			String path = info1.getPath();
			ChangedFileInfo info2 = map.get(path);
			if(info2 == null)
			{
				map.put(path, info1);
			}
		}

		//同じものを先頭にしたリストを作成
		List<ChangedFileInfo> ret = new ArrayList<ChangedFileInfo>(map.size());
		// The second pass keeps the original order by checking identity against the winner.
		// [a(r12), b(r12), a(r10)] becomes [a(r12), b(r12)].
		for(int i = 0; i < list.size(); i++)
		{
			ChangedFileInfo info = list.get(i);
			String path = info.getPath();
			if(map.get(path) == info)
			{
				ret.add(info);
			}
		}

		return ret;
	}

	/**
	 * ステータスバーの文字列を作成する。
	 */
	private void doBuildInfo()
	{
		// The counts reflect the filtered table, not _result. The last row holds the oldest
		// revision and the first row the newest, and "0" is used for both when the table is empty.
		int n1 = _logModel.getRowCount();
		String n2 = (n1 > 0) ? _logModel.getLogEntry(n1 - 1).getRevision() : "0";
		String n3 = (n1 > 0) ? _logModel.getLogEntry(0).getRevision() : "0";
		int n4 = getSelectedCount();
		// Passing strings rather than ints keeps MessageFormat from adding locale digit grouping
		// such as "1,234".
		String msg = MessageFormat.format(UI.LABEL_VC_LOGINFO,
				Integer.toString(n1),
				n2,
				n3,
				Integer.toString(n4));
		_lblInfo.setText(msg);
	}
private int IDX = 0;
	/**
	 * フィルタに該当する履歴のみ表示する。
	 */
	private void doFilter()
	{
		// The flag blocks a nested call while a pass is running, and the finally block clears it
		// even if matching throws.
		if(_bFiltering)
		{
			return;
		}
		_bFiltering = true;
		try
		{
			// Each pass starts from the full _result, so loosening a filter brings back entries an
			// earlier pass hid.
			int len = _result.getList().size();
			List<LogEntry> list = new ArrayList<LogEntry>(len);
			for(int i = 0; i < len; i++)
			{
				LogEntry entry = (LogEntry)_result.getList().get(i);

				// The From bound is inclusive, compared in milliseconds.
				Date d = _dateFrom.getDate();
				if(d != null && entry.getDate().getTime() < d.getTime())
				{
					continue;
				}
				d = _dateTo.getDate();
				if(d != null)
				{
					// The To bound is extended by 86,400,000 ms (one day). If the chosen date
					// holds midnight, every entry on that day is kept.
					long time = d.getTime() + 60 * 60 * 24 * 1000;
					if(entry.getDate().getTime() > time)
					{
						continue;
					}
				}

				// Empty filter text keeps every entry that passed the date checks.
				String str = _txtFilter.getText();
				if(str == null || str.length() <= 0)
				{
					list.add(entry);
					continue;
				}
				if(isMatch(entry, str, _cmbFilter.getSelectedIndex()))
				{
					list.add(entry);
				}
			}
			_logModel.setList(list);
			doBuildInfo();
		}
		finally
		{
			_bFiltering = false;
		}
	}
	/**
	 * 対象がstrを含むかどうかを返す。
	 * @param entry LogEntry
	 * @param str フィルタ文字列
	 * @param mode フィルタ対象(0=すべて， 1=メッセージ， 2=作成者， 3=ファイル)
	 * @return フィルタに一致する場合 true
	 */
	private boolean isMatch(LogEntry entry, String str, int mode)
	{
		String target = null;
		// The filter text is used as a regular expression, not literally, and the match is case
		// sensitive. (?s) lets .* cross line breaks, so a word on any line of a multi-line message
		// matches.
		String str2 = "(?s).*" + str + ".*";

		//該当しそうな頻度順，該当率のいい順で並べること
		switch(mode)
		{
		// Mode 0 ORs the other three modes in turn: message, then author, then changed paths,
		// stopping at the first hit.
		case 0:
			//すべて
			return isMatch(entry, str, 1) ||
				isMatch(entry, str, 2) ||
				isMatch(entry, str, 3);
		case 1:
			//メッセージ
			target = entry.getMessage();
			if(target == null)
			{
				return false;
			}
			return target.matches(str2);
		case 2:
			//作成者
			target = entry.getAuthor();
			if(target == null)
			{
				return false;
			}
			return target.matches(str2);
		// Path mode matches if any changed file's path contains the text; copy source paths are
		// not checked.
		case 3:
			//ファイル
			for(int i = 0; i < entry.getChangedFiles().size(); i++)
			{
				ChangedFileInfo info = entry.getChangedFiles().get(i);
				if(info.getPath().matches(str2))
				{
					return true;
				}
			}
			return false;
		}

		// Reached only for a mode outside 0 to 3.
		throw new IllegalStateException();
	}

	/**
	 * 再読み込み
	 */
	private void refresh()
	{
		Log command = new Log();
		for(int i = 0; i < _files.length; i++)
		{
			command.add(_files[i]);
		}

		// The limit field is read as a long and cast to int; zero or negative values fall back to
		// 100.
		int limit = (int)_txtLimit.longValue();
		if(limit <= 0)
		{
			limit = 100;
		}
		command.setLimit(limit);
		command.setStopOnCopy(_chkStopOnCopy.isSelected());
		FileManager fm = _hn.getFileManager();

		try
		{
			// On success the current filters are reapplied to the new result; on failure the error
			// is shown and the previous _result stays.
			_result = fm.versionControl(command);
			doFilter();
		}
		catch(IOException ex)
		{
			MessageDialog.showError(ex);
		}
	}

	/**
	 * OKが押されたらtrue
	 */
	private boolean _bOK = false;
	/**
	 * ホームノード
	 */
	private HomeNode _hn;
	/**
	 * 検索対象ファイル/フォルダ
	 */
	private String[] _files;
	/**
	 * 履歴情報をTableで表示する
	 */
	private LogEntryTableModel _logModel;
	/**
	 * 履歴情報Table
	 */
	private JTable _tblLog;
	/**
	 * 選択されたLogEntryのメッセージ本文
	 */
	private JTextArea _txtMessage;
	/**
	 * 選択されたLogEntryの変更パス一覧
	 */
	private ChangedFileInfoTableModel _pathModel;
	/**
	 * 更新日時From
	 */
	private DateComboBox _dateFrom;
	/**
	 * 更新日時To
	 */
	private DateComboBox _dateTo;
	/**
	 * フィルタ(メッセージ/作成者/ファイル)
	 */
	private JTextField _txtFilter;
	/**
	 * フィルタ対象
	 */
	private JComboBox<String> _cmbFilter;
	/**
	 * 表示件数の表示ラベル
	 */
	private JLabel _lblInfo;
	/**
	 * 自分に関係ないファイルは非表示にする
	 */
	private JCheckBox _chkHideUnrelated;
	/**
	 * コピー時点で履歴を終了する
	 */
	private JCheckBox _chkStopOnCopy;
	/**
	 * 表示件数
	 */
	private JNumberField _txtLimit;
	/**
	 * "作業状態の差分"ボタン
	 */
	private JButton _btnWorkingDiff;
	/**
	 * "版の差分"ボタン
	 */
	private JButton _btnRevisionDiff;
	/**
	 * "更新"ボタン
	 */
	private JButton _btnUpdate;
	/**
	 * "復元"ボタン
	 */
	private JButton _btnReplace;

	/**
	 * ログの取得結果
	 */
	private CommandResult _result;
	/**
	 * フィルタ中はtrue
	 */
	private boolean _bFiltering = false;
}
