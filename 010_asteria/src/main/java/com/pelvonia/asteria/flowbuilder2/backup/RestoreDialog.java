/*
 * Modal dialog that lists one binder node's backups and lets the user open one as a local file,
 * restore it over the node, or delete it. The list model holds the BackupData objects, whose
 * toString supplies the labels. A selection listener enables the three action buttons and shows
 * the comment only while an entry is selected. Restoring closes the node if it is open, without
 * triggering a backup. It then writes the backup bytes through the home node's file manager and
 * reopens the node later on the event thread.
 */
package com.pelvonia.asteria.flowbuilder2.backup;

import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.menu.file.FileOpenAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.LoadLocalFileAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * リストアダイアログ<br>
 */
public class RestoreDialog extends JDialog {
	/** 対象Binderノード */
	private BinderNode _node;

	/** コメント表示用 */
	private JTextArea _txtComment;

	/** データ選択用 */
	private JList _lstData;
	
	/**
	 * コンストラクタ
	 * 
	 * @param parent
	 * @param node
	 * @param data
	 */
	public RestoreDialog(JFrame parent, BinderNode node, BackupData[] data) {
		super(parent, UI.LABEL_RESTORE_BACKUP + " - " + node.getFilePath(), true);
		_node = node;

		// モデル初期化
		DefaultListModel model = new DefaultListModel();
		// No sorting is done here; entries appear in the array's order.
		for(int i = 0; i < data.length; i++) {
			model.addElement(data[i]);
		}

		// コンポーネント初期化
		_lstData = new JList(model);
		JScrollPane scList = new JScrollPane(_lstData);
		scList.setBorder(new TitledBorder(UI.LABEL_BACKUP_DATA));
		_txtComment = new JTextArea(20, 20);
		_txtComment.setWrapStyleWord(true);
		_txtComment.setEditable(false);
		JScrollPane scComment = new JScrollPane(_txtComment);
		scComment.setBorder(new TitledBorder(UI.LABEL_DESCRIPTION));
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scList, scComment);

		JButton btnOpen = new JButton(UI.LABEL_OPEN_BACKUP);
		btnOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				BackupData data = (BackupData)_lstData.getSelectedValue();
				if(data != null) {
					// Opens the backup file itself rather than the node's path, leaving the node's
					// file unchanged.
					new LoadLocalFileAction().doAction(data.getFile());
					setVisible(false);
				}
			}
		});
		JButton btnRestore = new JButton(UI.LABEL_REPLACE_BACKUP);
		btnRestore.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doRestore();
			}
		});
		
		// 削除ボタン
		JButton btnDelete = new JButton(UI.LABEL_DELETE);
		btnDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				BackupData data = (BackupData)_lstData.getSelectedValue();
				if (data != null) {
					data.delete();
					// The file and its comment are deleted before the entry is removed. Removing
					// the selected element changes the selection, and the listener below updates
					// the buttons and comment area to match.
					model.removeElement(data);
				}
			}
		});
		
		JButton btnClose = new JButton(UI.LABEL_CLOSE);
		Action closeAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		};
		btnClose.addActionListener(closeAction);

		// コンポーネントの配置
		JPanel pnlFoot = new JPanel();
		pnlFoot.add(btnOpen);
		pnlFoot.add(btnRestore);
		pnlFoot.add(btnDelete);
		pnlFoot.add(btnClose);
		getContentPane().add(split);
		getContentPane().add(pnlFoot, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(parent);

		// イベントリスナの設定
		_lstData.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				BackupData data = (BackupData)_lstData.getSelectedValue();
				if(data == null) {
					btnOpen.setEnabled(false);
					btnRestore.setEnabled(false);
					btnDelete.setEnabled(false);
					_txtComment.setText("");
				} else {
					btnOpen.setEnabled(true);
					btnRestore.setEnabled(true);
					btnDelete.setEnabled(true);
					// getComment reads the .comment file the first time each entry is selected and
					// caches it in the BackupData.
					_txtComment.setText(data.getComment());
				}
			}
		});
		_lstData.setSelectedIndex(0);

		// キーマッピングの設定
		InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
		ActionMap amap = getRootPane().getActionMap();
		amap.put("Close", closeAction);
	}
	
	/**
	 * 選択されたバックアップデータから復元を行ないます。
	 */
	private void doRestore() {
		// バックアップファイルの取得
		BackupData data = (BackupData)_lstData.getSelectedValue();
		if(data == null) {
			return;
		}

		// ノードのクローズ(開かれている場合)
		if(_node.isOpened()) {
			// Clearing the backup-target flag before closing keeps BackupManager.binderClosed from
			// saving a backup of content that is about to be replaced.
			_node.getBinder().setBackupTarget(false);
			_node.close();
		}

		// FileManagerの取得
		FileManager fm = ((HomeNode)_node.getRootContext()).getFileManager();

		// バックアップファイルからの復元と対象ノードのオープン
		try {
			File f = data.getFile();
			// The backup's full contents overwrite the file at the node's own path.
			fm.save(_node.getFilePath(), new FileInputStream(f), (int)f.length());
			// Reopening is deferred with invokeLater so it runs after this handler returns and the
			// dialog is hidden.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					new FileOpenAction(_node).doAction();
				}
			});
			setVisible(false);
		} catch(IOException e) {
			// On failure the dialog stays open so another backup can be chosen; a node closed
			// above stays closed.
			MessageDialog.showError(e);
		}
	}
}
