/*
 * Chooser that switches between the local file system and the repository. Radio buttons in an
 * accessory panel call setMode, which swaps the FileSystemView and toggles shell-folder use. It
 * then refreshes the UI and moves to the local directory or the repository root, keeping the
 * selected filter. The local view is captured before any switch so it can be restored.
 * setAccessory is redirected so a caller's accessory sits inside the switch panel.
 */
package com.pelvonia.asteria.filechooser;

import com.pelvonia.asteria.gui.resource.Resource;
import com.pelvonia.asteria.repository.client.FileClient;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

/**
 * ローカルファイルまたはサーバーファイルのファイルチューザ
 */
public class SwitchableFileChooser extends JFileChooser {

    private static final String KEY_CONNECT = "SwitchableFileChooser.CONNECT";
    private static final String KEY_LOCAL = "SwitchableFileChooser.LOCAL";
    private static final String KEY_SERVER = "SwitchableFileChooser.SERVER";

    public static final int MODE_LOCAL = 1;
	public static final int MODE_SERVER = 2;

	private int	_mode = MODE_LOCAL;

	private FileClient	_client;
	private File _localDir;
	private FileSystemView _localFileSystem;

	private SwitchPanel _panel;

	/**
	 * @param localDir カレント・ディレクトリ（ローカルファイルシステム）
	 * @param initialMode 最初の状態をローカルファイルシステムにするか、コンテントリポジトリサーバーにするか
	 */
	public SwitchableFileChooser(FileClient client, File localDir, int initialMode) {
		_client = client;
		_localDir = localDir;

		// ローカルファイルシステム用の FileSystemView を保存しておく。
		_localFileSystem = getFileSystemView();

		// ローカルファイルシステムのカレント・ディレクトリにセットしておく
		setCurrentDirectory(localDir);

		// モード変更
		setMode(initialMode);

		setFileView(new AFileView(this));

		// 上部に モード変更ラジオボタン、下部に Accessory を表示する JPanel を
		// super.setAccessory() で表示。
		_panel = new SwitchPanel(_mode != MODE_SERVER);
		super.setAccessory(_panel);
	}

	@Override
	public void setAccessory(JComponent c) {
		// The standard accessory slot already holds the switch panel, so c goes into its center
		// below the radio buttons.
		_panel.add(c, BorderLayout.CENTER);
	}

    private void setMode(int mode) {
		// Picking the current mode does nothing. Because _mode starts as MODE_LOCAL, an
		// initialMode of MODE_LOCAL skips the switch entirely.
		if (_mode != mode) {
			_mode = mode;
			// The current filter is saved before the view change and set again at the end of the
			// switch.
			FileFilter	filter = getFileFilter();
			// Any value other than MODE_SERVER takes the local branch.
			if (_mode == MODE_SERVER) {
				setFileSystemView(new AFileSystemView(_client));

				// Do not use the platform shell folders for the repository view
				putClientProperty("FileChooser.useShellFolder", Boolean.FALSE);

				validate();
				updateUI();
				// Each switch to the server starts at the repository root rather than the last
				// server directory.
				setCurrentDirectory(AsteriaFile.createRootDirectory(_client));
			} else {
				// リモートファイルシステムからローカルファイルシステムに変更している場合は、
				// 元に戻しておく
				setFileSystemView(_localFileSystem);

				putClientProperty("FileChooser.useShellFolder", Boolean.TRUE);

				validate();
				updateUI();
				// ローカルファイルシステムのカレント・ディレクトリにセットしておく
				setCurrentDirectory(_localDir);
	        }

	        setFileFilter(filter);
	    }
	}

	public int getMode() {
		return _mode;
	}

    private class SwitchPanel extends JPanel {
    	public SwitchPanel(boolean bLocal) {
    		super(new BorderLayout());

    		JPanel	pnlRadio = new JPanel();
        	pnlRadio.setLayout(new BoxLayout(pnlRadio, BoxLayout.Y_AXIS));
        	final JRadioButton	rbLocal = new JRadioButton(Resource.getString(KEY_LOCAL), bLocal);
        	final JRadioButton	rbServer = new JRadioButton(Resource.getString(KEY_SERVER), !bLocal);
	        ActionListener	listener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Any source other than the local button means server mode.
					int		mode = ((e.getSource() == rbLocal ? MODE_LOCAL : MODE_SERVER));
	                setMode(mode);
				}
	        };
	        rbLocal.addActionListener(listener);
	        rbServer.addActionListener(listener);
	        ButtonGroup		bg = new ButtonGroup();
	        bg.add(rbLocal);
	        bg.add(rbServer);

	        pnlRadio.add(rbLocal);
	        pnlRadio.add(rbServer);
	        pnlRadio.setBorder(new TitledBorder(Resource.getString(KEY_CONNECT)));

	        add(pnlRadio, BorderLayout.NORTH);
    	}
    }

}
