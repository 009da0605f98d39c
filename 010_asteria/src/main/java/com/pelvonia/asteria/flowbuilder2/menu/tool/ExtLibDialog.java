/*
 * Modal dialog with two lists side by side: the jar and zip files of a local directory, and the
 * files of one server external library directory chosen in a combo box. Per-directory maps of file
 * name to state are loaded from the server at construction and kept in _externalDirInfo. The combo
 * box, the upload refresh and checkReboot all read that shared map. Upload sends the selected
 * local files to the chosen server directory and then reloads the maps. The delete and recover
 * buttons hand off to listener classes that reach the dialog through its protected getters. A red
 * notice appears once any entry holds a state other than STATE_KEEP.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.util.FileChooserUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SpringLayout;

@SuppressWarnings("serial")
class ExtLibDialog extends JDialog {
	private FlowAdminClient _client;
	
	private JComboBox _extdirs;
	private JList _localFileList;
	private JList _serverExternalList;
	private JLabel _message;
	
	/**
	 * Server directory name mapped to file name mapped to a FileItemRenderer state.
	 */
	private Map<String, Map<String, Integer>> _externalDirInfo;
	
	public ExtLibDialog(Application app, FlowAdminClient client) throws AsteriaClientException {
		super(app.getMainFrame(), UI.POPUPMENU_EXT_JAR_GETPUT, true);
		// Hidden, not disposed, on close, so the caller can still call checkReboot after
		// setVisible returns.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		
		_client = client;
		// An AsteriaClientException here aborts construction and reaches the caller.
		_externalDirInfo = client.getExternalLibraryDirInfo();
		
		JPanel buttons = new JPanel();
		JPanel footer = new JPanel(new BorderLayout());
		
		JButton upload = new JButton(UI.LABEL_EXT_JAR_UPLOAD);
		JButton delete = new JButton(UI.LABEL_REGISTER_DELETE);
		JButton recover = new JButton(UI.LABEL_DEREGISTER_DELETE);
		JButton close = new JButton(UI.LABEL_CLOSE);
		
		_message = new JLabel(BuilderInfo.getInstance().getMessage(1900), JLabel.CENTER);
		_message.setForeground(Color.RED);
		_message.setVisible(false);
		
		// All action buttons start disabled until one of the lists gains focus.
		upload.setEnabled(false);
		delete.setEnabled(false);
		recover.setEnabled(false);
		
		buttons.add(upload);
		buttons.add(delete);
		buttons.add(recover);
		buttons.add(close);
		
		footer.add(_message, BorderLayout.NORTH);
		footer.add(buttons);
		
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				setVisible(false);
			}
		});
		upload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				File dir = FileChooserUtil.getCurrentDirectory();
				boolean uploaded = false;
				String dirName = getExternalDirName();
				// Each selected entry's key is a file name resolved against the shared current
				// directory, which the folder button keeps in step with the local list. A failure
				// is shown and the loop goes on with the next file.
				for (Object value: _localFileList.getSelectedValues()) {
					@SuppressWarnings("unchecked")
					Map.Entry<String, Integer> data = (Map.Entry<String, Integer>) value;
					File file = new File(dir, data.getKey());
					try {
						_client.uploadExternalJar(dirName, file.getName(), file);
						uploaded = true;
					} catch(Exception e) {
						MessageDialog.showError(e);
					}
				}
				
				// Fresh maps are fetched only if at least one upload worked; two files selected
				// with one failing still refreshes.
				if (uploaded) {
					try {
						Map<String, Map<String, Integer>> dirInfo = _client.getExternalLibraryDirInfo();
						changeDir(dirName, dirInfo.get(dirName));
						showRebootMessage();
						
					} catch (Exception e) {
						MessageDialog.showError(e);
					}
				}
			}
		});
		delete.addActionListener(new DeleteItems(this));
		recover.addActionListener(new RecoverItems(this));
		
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, createLocalFilePane(), createServerPane());
		
		getContentPane().add(split);
		getContentPane().add(footer, BorderLayout.SOUTH);
		
		// Buttons follow whichever list last gained focus. Losing focus changes nothing, because
		// clicking a button takes focus from the list and must not disable that same button.
		FocusListener listener = new FocusListener() {
			public void focusGained(FocusEvent event) {
				Object source = event.getSource();
				if (source == _localFileList) {
					upload.setEnabled(true);
					delete.setEnabled(false);
					recover.setEnabled(false);
				} else if (source == _serverExternalList) {
					upload.setEnabled(false);
					delete.setEnabled(true);
					recover.setEnabled(true);
				}
			}
			public void focusLost(FocusEvent event) { }
		};
		_localFileList.addFocusListener(listener);
		_serverExternalList.addFocusListener(listener);
		
		pack();
		
		// A proportional divider location takes effect only once the split pane has a size, so it
		// comes after pack.
		split.setDividerLocation(0.5d);
		setLocationRelativeTo(app.getMainFrame());
	}
	
	protected Map<String, Map<String, Integer>> getExternalDirInfo() {
		return _externalDirInfo;
	}
	
	protected FlowAdminClient getClient() {
		return _client;
	}
	
	protected JList getExternalFileList() {
		return _serverExternalList;
	}
	
	protected JPanel createLocalFilePane() {
		SpringLayout layout = new SpringLayout();
		JPanel localFile = new JPanel(layout);
		
		final JLabel dirName = new JLabel(FileChooserUtil.getCurrentDirectory().getName());
		final JButton folder = new JButton(null, IconConstants.getImageIcon("folder_open.png"));
		
		localFile.add(folder);
		localFile.add(dirName);
		
		int margin = 4;
		layout.putConstraint(SpringLayout.WEST, folder, margin, SpringLayout.WEST, localFile);
		layout.putConstraint(SpringLayout.WEST, dirName, margin, SpringLayout.EAST, folder);
		layout.putConstraint(SpringLayout.EAST, dirName, -margin, SpringLayout.EAST, localFile);
		layout.putConstraint(SpringLayout.VERTICAL_CENTER, dirName, 0, SpringLayout.VERTICAL_CENTER, localFile);
		layout.putConstraint(SpringLayout.VERTICAL_CENTER, folder, 0, SpringLayout.VERTICAL_CENTER, localFile);
		
		final FileListModel localList = new FileListModel();
		_localFileList = new JList(localList);
		JPanel local = createFilePanel(localFile, _localFileList);
		
		localList.changeDir(FileChooserUtil.getCurrentDirectory());
		
		// Header height is the taller of label and button plus a margin above and below, so 16 and
		// 24 give 32. Width follows the whole pane so the header does not widen it.
		int width = local.getPreferredSize().width;
		int height = Math.max(dirName.getPreferredSize().height, folder.getPreferredSize().height) + 2 * margin;
		localFile.setPreferredSize(new Dimension(width, height));
		
		folder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				JFileChooser chooser = FileChooserUtil.getInstance();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				// A chosen directory updates the label, the list and the shared current directory
				// together; upload reads that last one.
				if (chooser.showOpenDialog(ExtLibDialog.this) == JFileChooser.APPROVE_OPTION) {
					File dir = chooser.getSelectedFile();
					dirName.setText(dir.getName());
					
					localList.changeDir(dir);
					FileChooserUtil.setCurrentDirectory(dir);
				}
			}
		});
		
		return local;
	}
	
	protected JPanel createServerPane() {
		final Map<String, Map<String, Integer>> info = _externalDirInfo;
		String dirName = null;
		Vector<String> dirs = new Vector<String>(info.size());
		// The first key becomes the directory shown at start, matching the combo box's default
		// selection of its first item.
		for (String dir: info.keySet()) {
			if (dirName == null) {
				dirName = dir;
			}
			dirs.add(dir);
		}
		
		SpringLayout layout = new SpringLayout();
		JPanel server = new JPanel(layout);
		_extdirs = new JComboBox(dirs);
		_extdirs.setRenderer(new DirItemRenderer());
		server.add(_extdirs);
		
		int margin = 4;
		layout.putConstraint(SpringLayout.WEST, _extdirs, margin, SpringLayout.WEST, server);
		layout.putConstraint(SpringLayout.EAST, _extdirs, -margin, SpringLayout.EAST, server);
		layout.putConstraint(SpringLayout.VERTICAL_CENTER, _extdirs, 0, SpringLayout.VERTICAL_CENTER, server);
		
		final FileListModel listModel = new FileListModel();
		_serverExternalList = new JList(listModel);
		JPanel files = createFilePanel(server, _serverExternalList);
		
		// コンボボックスのサイズが最大になるように
		server.setPreferredSize(new Dimension(files.getPreferredSize().width, _extdirs.getPreferredSize().height + 2 * margin));
		listModel.changeDir(info.get(dirName));
		
		// Swing fires this for the deselected item and then for the selected one, so the list ends
		// on the new choice. It reads _externalDirInfo at that moment, so maps replaced by
		// changeDir are seen.
		_extdirs.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				String name = event.getItem().toString();
				listModel.changeDir(_externalDirInfo.get(name));
			}
		});
		
		return files;
	}
	
	protected JPanel createFilePanel(JComponent header, JList list) {
		list.setCellRenderer(new FileItemRenderer());
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(header, BorderLayout.NORTH);
		panel.add(new JScrollPane(list));
		
		return panel;
	}
	
	protected String getExternalDirName() {
		return _extdirs.getSelectedItem().toString();
	}
	
	protected void changeDir(String dirName, Map<String, Integer> info) {
		// Only directories known since construction are replaced, and the visible server list is
		// reloaded with the given map.
		if (_externalDirInfo.containsKey(dirName)) {
			_externalDirInfo.put(dirName, info);
			((FileListModel) _serverExternalList.getModel()).changeDir(info);
		}
	}
	
	protected boolean checkReboot() {
		// Returns true at the first entry, in any directory, whose state is not STATE_KEEP, such
		// as one STATE_ADD file; maps that are empty or all STATE_KEEP give false.
		for (Map<String, Integer> info: _externalDirInfo.values()) {
			for (Map.Entry<String, Integer> file: info.entrySet()) {
				if (file.getValue().intValue() != FileItemRenderer.STATE_KEEP) {
					return true;
				}
			}
		}
		return false;
	}
	
	protected void showRebootMessage() {
		_message.setVisible(checkReboot());
	}
}
