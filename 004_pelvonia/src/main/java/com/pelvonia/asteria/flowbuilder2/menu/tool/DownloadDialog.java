/*
 * Shows a modal dialog that lists the flow JAR files on a server beside those in the local
 * lib/flowlib directory, and lets the user download or preview them. Selecting in one list clears
 * the other, the buttons follow the selection, and names present in only one list are drawn in
 * bold blue. A download saves each chosen JAR into lib/download, asking first when the name
 * already exists in lib/flowlib. It also collects older local JARs that share the downloaded
 * file's configuration prefix, so that JarManager can uninstall them afterwards. The dialog only
 * hides on close, so its owner must dispose it.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.jar.JarManager;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.flowengine2.jar.JarInfo;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListCellRenderer;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class DownloadDialog extends JDialog {
	/**
	 * Supplies the main frame that owns the dialog and the base directory that every local path is
	 * built from.
	 */
	private Application _app;
	/**
	 * Server client used to list, describe and download JARs.
	 */
	private FlowAdminClient _client;


	/**
	 * コンストラクタ.
	 * @param app アプリケーション
	 * @param client 管理APIクライアント
	 */
	public DownloadDialog(Application app, FlowAdminClient client) {
		// Created modal and owned by the main frame.
		super(app.getMainFrame(), UI.POPUPMENU_DOWNLOAD_JAR, true);
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		_app = app;
		_client = client;


		JPanel pnlServer = new JPanel(new BorderLayout());
		// The server list is fetched once here; a failed request leaves it empty rather than
		// aborting the dialog.
		final JList lstServer = createList(getServerJarList());
		pnlServer.add(new JLabel(UI.LABEL_SERVER_JAR), BorderLayout.NORTH);
		pnlServer.add(new JScrollPane(lstServer));

		JPanel pnlLocal = new JPanel(new BorderLayout());
		final JList lstLocal = createList(getLocalJarList());
		pnlLocal.add(new JLabel(UI.LABEL_LOCAL_JAR), BorderLayout.NORTH);
		pnlLocal.add(new JScrollPane(lstLocal));

		JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.CENTER));
		final JButton btnDownload = new JButton(UI.LABEL_DOWNLOAD);
		final JButton btnPreview = new JButton(UI.LABEL_PREVIEW);
		// Both action buttons start disabled until the selection listener enables them.
		btnDownload.setEnabled(false);
		btnPreview.setEnabled(false);
		JButton btnClose = new JButton(UI.LABEL_CLOSE);
		btnClose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		pnlFoot.add(btnDownload);
		pnlFoot.add(btnPreview);
		pnlFoot.add(btnClose);

		getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pnlServer, pnlLocal));
		getContentPane().add(pnlFoot, BorderLayout.SOUTH);

		ListSelectionListener selectionListener = new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				JList sel = (JList)e.getSource();
				// The listener is shared by both lists, so it works out which list fired and which
				// is the other one.
				JList other = (sel == lstServer ? lstLocal : lstServer);

				int[] idxs = sel.getSelectedIndices();
				// When the other list had a selection, clearing it fires this same listener for
				// that list with no selection, which briefly disables both buttons. The updates
				// below then run for the original list, so the final state follows the list the
				// user clicked.
				if (idxs.length > 0) {
					other.clearSelection();
				}

				// Download needs at least one server entry selected; preview needs exactly one
				// entry in either list. For example, two selected server JARs enable download but
				// not preview.
				btnDownload.setEnabled(sel == lstServer && idxs.length > 0);
				btnPreview.setEnabled(idxs.length == 1);
				// Enter triggers download when it is available and otherwise preview.
				getRootPane().setDefaultButton(btnDownload.isEnabled() ? btnDownload : btnPreview);
			}
		};
		lstServer.addListSelectionListener(selectionListener);
		lstLocal.addListSelectionListener(selectionListener);

		btnDownload.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The lists hold plain file names, so each selected value is cast to String.
				Object[] objs = lstServer.getSelectedValues();
				if (objs.length == 0) {
					return;
				}
				String[] files = new String[objs.length];
				for (int i = 0; i < objs.length; i++) {
					files[i] = (String)objs[i];
				}

				doDownload(files);
				// The dialog hides after the download attempt, whether or not any file succeeded.
				setVisible(false);
			}
		});

		btnPreview.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean bServer = true;
				JarInfo info = null;
				// The server list is checked first; since the listener keeps only one list
				// selected, at most one branch applies in practice.
				if (lstServer.getSelectedIndex() != -1) {
					info = getServerJarInfo((String)lstServer.getSelectedValue());
				} else if (lstLocal.getSelectedIndex() != -1) {
					info = getLocalJarInfo((String)lstLocal.getSelectedValue());
					bServer = false;
				} else {
					return;
				}

				// A null info means the lookup failed, which is reported instead of opening the
				// preview.
				if (info == null) {
					MessageDialog.showError(2283);
					return;
				}
				doPreview(info, bServer);
			}
		});

		ListCellRenderer renderer = new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value,
					int index, boolean isSelected, boolean cellHasFocus) {
				Component ret = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				JList other = (list == lstServer ? lstLocal : lstServer);
				// The cast relies on both lists being built by createList with a DefaultListModel.
				DefaultListModel model = (DefaultListModel)other.getModel();
				// Entries that the other list lacks, such as a JAR present only on the server, are
				// highlighted in bold blue.
				if (!model.contains(value)) {
					setFont(getFont().deriveFont(Font.BOLD));
					setForeground(Color.blue);
				}
				((JLabel)ret).setIcon(IconConstants.getImageIcon("component16.png"));

				return ret;
			}
		};
		lstServer.setCellRenderer(renderer);
		lstLocal.setCellRenderer(renderer);

		pack();
		setLocationRelativeTo(app.getMainFrame());
	}

	// リストコンポーネントを作成
	private JList createList(String[] items) {
		DefaultListModel model = new DefaultListModel();
		// The passed array itself is sorted before the model is filled, so both lists appear in
		// name order.
		Arrays.sort(items);
		for (int i = 0; i < items.length; i++) {
			model.addElement(items[i]);
		}
		return new JList(model);
	}

	// ローカルのJARファイル一覧を取得
	private String[] getLocalJarList() {
		File lib = new File(_app.getBaseDir(), "lib/flowlib");
		String[] ret = lib.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".jar");
			}
		});
		// File.list returns null when the directory does not exist or cannot be read; that case
		// becomes an empty list.
		if (ret == null) {
			ret = new String[0];
		}
		return ret;
	}

	// サーバーのJARファイル一覧を取得
	private String[] getServerJarList() {
		try {
			// A client exception is swallowed and yields an empty array.
			return _client.getJarList();
		} catch (AsteriaClientException e) {
		}
		return new String[0];
	}

	// ローカルのJAR情報を取得
	private JarInfo getLocalJarInfo(String name) {
		File lib = new File(_app.getBaseDir(), "lib/flowlib");
		try {
			// Reads the descriptor of a local JAR using the default locale. An I/O or processing
			// failure returns null, which the preview button reports.
			return new JarInfo(new File(lib, name), Locale.getDefault(), "http://www.pelvonia.com/asteria/flowengine/definition");
		} catch (IOException e) {
		} catch (ProcessorException e) {
		}
		return null;
	}

	// サーバーのJAR情報を取得
	private JarInfo getServerJarInfo(String name) {
		try {
			// Asks the server for the JAR description in the default locale; a client error
			// returns null.
			return _client.getJarInfo(name, Locale.getDefault());
		} catch (AsteriaClientException e) {
		}
		return null;
	}

	// ダウンロード実行
	private void doDownload(String[] files) {
		// Counts only files whose copy finished, for the summary message.
		int cnt = 0;
		File lib = new File(_app.getBaseDir(), "lib/flowlib");
		File downloadDir = new File(_app.getBaseDir(), "lib/download");
		// Downloads go into lib/download, not lib/flowlib, so the flowlib listing examined later
		// still shows the files present before the download.
		downloadDir.mkdirs();
		byte[] buf = new byte[4096];
		// 旧バージョンのJAR削除用聖一覧
		List<String> deleteTargetFiles = new ArrayList<>();
		for (int i = 0; i < files.length; i++) {
			// 確認ダイアログ
			if (new File(lib, files[i]).exists()) {
				// Asked only for names that already exist in lib/flowlib; any answer other than 0
				// skips that file.
				int ret = MessageDialog.showConfirm(1001, files[i], 0);
				if (ret != 0) {
					continue;
				}
			}

			// JAR取得
			try {
				// The server-supplied name is resolved inside the download directory first, so a
				// name that leaves it throws before anything is requested.
				File target = resolveInDir(downloadDir, files[i]);
				InputStream is = _client.downloadJar(files[i]);
				try {
					OutputStream os = new FileOutputStream(target);
					try {
						// Copies in 4096-byte chunks until read returns -1.
						for (int n = is.read(buf); n != -1; n = is.read(buf)) {
							os.write(buf, 0, n);
						}
						// Incremented only after the whole stream is written, so a failed copy
						// leaves the count unchanged.
						cnt++;
					} finally {
						os.close();
					}
				} finally {
					is.close();
				}
				// ダウンロード後のフレームワーク側のファイルパターンに一致する場合はAsteriaの
				// バージョンアップで不要になった可能性のあるファイルを対象とする
				if(JarManager.isMatchRecommendedJarFormat(files[i])){
					// Only names matching the recommended JAR format are checked for older
					// versions to remove.
					searchAndAddDeleteTargetFile(files[i], lib, deleteTargetFiles);
				}
			} catch (IOException e) {
				// An I/O error for one file is shown, and the loop continues with the next file.
				MessageDialog.showError(e);
			}
		}

		// 旧バージョンJARが指定されたのでJAR管理からファイルを削除
		if(deleteTargetFiles.size() > 0){
			Application app = Application.getInstance();
			// A fresh JarManager works on flowlib, conf and docs/reference under the base
			// directory, and uninstall runs once with all collected names.
			JarManager jarManager = new JarManager(new File(app.getBaseDir(), "lib/flowlib"),
					new File(app.getBaseDir(), "conf"),
					new File(app.getBaseDir(), "docs/reference"));
			//ダウンロードファイルがダウンロードで上書きした以外の更新で対象のJar削除
			jarManager.uninstall(deleteTargetFiles.toArray(new String[deleteTargetFiles.size()]));
		}

		// The summary is shown only when at least one file was saved.
		if (cnt > 0) {
			MessageDialog.showMessage(2284, Integer.toString(cnt), AppConstants.APPLICATION_NAME);
		}
	}

	/**
	 * 指定ディレクトリ配下のファイルを取得する.
	 *
	 * @param dir ディレクトリ
	 * @param name ファイル名
	 * @return ディレクトリ配下のファイル
	 * @throws IOException ディレクトリ配下に収まらない場合
	 */
	private static File resolveInDir(File dir, String name) throws IOException {
		// Both paths are made canonical so that ".." segments and symbolic links are resolved
		// before comparing. For example, dir lib/download with name "../flowlib/a.jar" resolves to
		// lib/flowlib/a.jar, which does not start with the download directory and so throws. The
		// name "." resolves to the directory itself and throws too.
		File base = dir.getCanonicalFile();
		File file = new File(base, name).getCanonicalFile();
		if (file.equals(base) || !file.toPath().startsWith(base.toPath())) {
			throw new IOException(name);
		}
		return file;
	}

	/**
	 * 旧Asteriaバージョンのファイル（Java構成定義以外の依存Jar）を削除ターゲットに追加.
	 *
	 * @param downloadFileName ダウンロードファイル名
	 * @param flowlibDir ダウンロード前のflowlibディレクトリ
	 * @param deleteTargetFiles 削除対象のファイル名リスト
	 */
	private void searchAndAddDeleteTargetFile(String downloadFileName, File flowlibDir, List<String> deleteTargetFiles) {
		// The prefix is the configuration file name of the download plus a hyphen. If that name
		// were "foo", then "foo-1.0.jar" in flowlib would be collected, while the downloaded name
		// itself would not.
		String downloadFileIdentifier = JarManager.getConfFileName(downloadFileName) + "-";

		File[] flowlibFiles = flowlibDir.listFiles();
		// listFiles returns null when flowlib is missing or unreadable, in which case nothing is
		// collected.
		if (flowlibFiles == null) {
			return;
		}
		// ダウンロード前のflowlibに接頭辞が一致するファイルが存在するかチェック
		for (File flowlibFile : flowlibFiles) {
			String flowlibFileName = flowlibFile.getName();
			// 接頭辞が一致（自分自身は除外）
			if (!Objects.equals(downloadFileName, flowlibFileName) &&
					flowlibFileName.startsWith(downloadFileIdentifier)) {
				deleteTargetFiles.add(flowlibFileName);
			}
		}
	}

	// プレビュー表示
	private void doPreview(JarInfo info, boolean bServer) {
		Action downloadAction = null;

		// Opens the preview with no download action attached.
		JarPreviewDialog dlg = new JarPreviewDialog(this, UI.POPUPMENU_DOWNLOAD_JAR, info, downloadAction);
		try {
			UIUtil.showWindowFitOntoScreen(dlg);
		} finally {
			// Disposed in finally so the preview window is released even if showing it throws.
			dlg.dispose();
		}
	}
}
