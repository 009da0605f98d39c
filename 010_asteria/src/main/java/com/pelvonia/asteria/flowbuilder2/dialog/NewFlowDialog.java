/*
 * Runs a modal dialog that creates either a new project with its first flow or a new flow inside
 * an existing project, and lets the user pick a flow creator shown as labels on tabs grouped by
 * holder. The constructor used picks the mode: a RootContext makes the filename and project fields
 * editable and makes the project name fill in the filename, while a Project leaves them read-only.
 * Callers fill the fields with setup, show the dialog, then check isOK and read the names, file
 * path and selected creator. Label selection lives in each CreatorLabel, and mouse and arrow-key
 * handlers move it by deselecting the previous label. The window size is kept in a static field
 * shared by all instances and saved through the profile methods.
 */
package com.pelvonia.asteria.flowbuilder2.dialog;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.file.FileUtil;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.creator.CreatorHolder;
import com.pelvonia.asteria.flowbuilder2.flow.creator.DefaultFlowCreator;
import com.pelvonia.asteria.flowbuilder2.flow.creator.FlowCreator;
import com.pelvonia.asteria.flowbuilder2.flow.creator.WizardManager;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.util.TabChangeAction;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.gui.util.SpringLayoutUtil;
import com.pelvonia.gui.util.TextHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class NewFlowDialog extends JDialog {

	// 窗口大小
	private static Dimension SIZE = new Dimension(640, 480);

	public static void collectProfile(UserProfile profile) {
		// 窗口大小
		profile.set("NewFlowDialog.size", ParserUtil.dimToStr(SIZE));
	}

	/**
	 * The current SIZE is passed to the parser as its second argument, and "640,480" is the
	 * default when the profile has no entry.
	 */
	public static void setupProfile(UserProfile profile) {

		// 窗口大小
		SIZE = ParserUtil.strToDim(profile.getString("NewFlowDialog.size",
				"640,480"), SIZE);
	}

	private JTabbedPane _tabCreators;

	private JTextField _txtDirname;

	private JTextField _txtFilename;

	private JTextField _txtProject;

	private JTextField _txtFlow;

	private JTextArea _txtDesc;

	/**
	 * Becomes true only after doOkAction accepts every field, so Cancel and Escape leave it false.
	 */
	private boolean _bOK = false;

	private WizardManager _manager;

	/**
	 * Non-null only in new-project mode, which is how isNewProject tells the two modes apart.
	 */
	private RootContext _root = null;

	/**
	 * Non-null only in new-flow mode; it drives the duplicate flow check and the initial focus.
	 */
	private Project _project = null;

	/**
	 * While true, typing a project name rewrites the filename; it is switched off once the name
	 * fails FileUtil's check and stays off until setup runs again.
	 */
	private boolean _bSyncFilename = true;

	private BevelBorder _tabBorder;

	public NewFlowDialog(JFrame parent, WizardManager manager, RootContext root) {
		super(parent, UI.NEW_PROJECT_DIALOG, true);
		_root = root;
		init(parent, manager, true);
	}

	public NewFlowDialog(JFrame parent, WizardManager manager, Project project) {
		super(parent, UI.NEW_FLOW_DIALOG, true);
		_project = project;
		init(parent, manager, false);
	}

	private void init(JFrame parent, WizardManager manager, boolean bNewProject) {
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		_manager = manager;

		SpringLayout headLayout = new SpringLayout();
		JPanel pnlHead = new JPanel(headLayout);
		JTextField text = new JTextField(30);
		text.setEditable(false);
		addHeaderComponent(pnlHead, UI.STORED_DIRECTORY, text);
		_txtDirname = text;
		text = new JTextField(40);
		addHeaderComponent(pnlHead, UI.PROJECT_FILENAME, text);
		_txtFilename = text;
		text = new JTextField(40);
		addHeaderComponent(pnlHead, UI.PROJECT_NAME, text);
		_txtProject = text;
		text = new JTextField(40);
		addHeaderComponent(pnlHead, UI.FLOW_NAME, text);
		_txtFlow = text;
		// Four rows of label and field pairs, one for each addHeaderComponent call above, so
		// adding a field means changing the row count too.
		SpringLayoutUtil.makeCompactGrid(headLayout, pnlHead, 4, 2, 5, 5, 5, 5);
		getContentPane().add(pnlHead, BorderLayout.NORTH);

		JPanel pnlFoot = new JPanel();
		final JButton btnOK = new JButton(UI.OK);
		btnOK.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// The dialog is only hidden, not disposed, so the caller can still read the fields
				// afterwards.
				if (doOkAction(e)) {
					_bOK = true;
					SIZE = getSize();
					setVisible(false);
				}
			}
		});
		// Shared by the Cancel button and the Escape binding.
		Action acClose = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				SIZE = getSize();
				setVisible(false);
			}
		};
		final JButton btnCancel = new JButton(UI.CANCEL);
		btnCancel.addActionListener(acClose);
		pnlFoot.add(btnOK);
		pnlFoot.add(btnCancel);
		pnlFoot.setBorder(new BevelBorder(BevelBorder.RAISED));
		getContentPane().add(pnlFoot, BorderLayout.SOUTH);

		_txtDesc = new JTextArea(5, 15);
		_txtDesc.setWrapStyleWord(true);
		_txtDesc.setLineWrap(true);
		_txtDesc.setEditable(false);
		_txtDesc.setBorder(new TitledBorder(UI.LABEL_DESCRIPTION));

		List<CreatorHolder> creators = manager.getCreators();
		_tabCreators = new JTabbedPane();
		_tabBorder = new BevelBorder(BevelBorder.LOWERED);
		CreatorLabelListener cll = new CreatorLabelListener();
		for (int i = 0; i < creators.size(); i++) {
			JPanel panel = createHolderPanel();
			FlowCreator[] cs = creators.get(i).getCreators();
			// A holder without creators gets a DefaultFlowCreator, so each tab holds at least one
			// label for the selection logic to find.
			if (cs == null || cs.length == 0) {
				cs = new FlowCreator[] { new DefaultFlowCreator() };
			}
			for (int j = 0; j < cs.length; j++) {
				CreatorLabel label = new CreatorLabel(cs[j]);
				// The first label of each tab starts selected, so switching tabs always shows a
				// selection and a description.
				label.setSelected(j == 0);
				label.addMouseListener(cll);
				panel.add(label);
			}
			_tabCreators.add(creators.get(i).getName(), panel);
		}
		_tabCreators.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Refreshes the description from the newly visible tab's selected label, or clears
				// it when that tab has none.
				FlowCreator sel = getSelectedCreator();
				String s = (sel != null) ? sel.getDescription() : "";
				_txtDesc.setText(s);
			}
		});

		JPanel pnlMain = new JPanel(new BorderLayout());
		pnlMain.add(_tabCreators);
		pnlMain.add(_txtDesc, BorderLayout.EAST);
		getContentPane().add(pnlMain);

		// One listener serves all three fields, so OK reflects only the last edited field:
		// clearing the flow name disables it, but typing in the project field enables it again
		// while the flow is empty. doOkAction still checks the flow name.
		TextHandler docListener = new TextHandler() {
			public void textChanged(String s) {
				btnOK.setEnabled(s != null && s.length() > 0);
			}
		};
		_txtFilename.getDocument().addDocumentListener(docListener);
		_txtProject.getDocument().addDocumentListener(docListener);
		_txtFlow.getDocument().addDocumentListener(docListener);
		// Relies on the first tab's preselected label.
		_txtDesc.setText(getSelectedCreator().getDescription());
		_txtFilename.setEditable(bNewProject);
		_txtProject.setEditable(bNewProject);
		if (bNewProject) {
			// Only in new-project mode is the project name copied into the filename.
			_txtProject.getDocument().addDocumentListener(new TextHandler() {
				public void textChanged(String s) {
					checkSyncFilename(s);
				}
			});
		}
		getRootPane().setDefaultButton(btnOK);
		// Bound on the root pane for the focused component's ancestors: Ctrl+Tab and
		// Ctrl+Shift+Tab switch creator tabs, Escape acts like Cancel, and the arrow keys move the
		// creator selection.
		InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.CTRL_MASK),
				"TabForward");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.CTRL_MASK
				| InputEvent.SHIFT_MASK), "TabBackward");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "Up");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "Down");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "Left");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "Right");
		ActionMap amap = getRootPane().getActionMap();
		amap.put("TabForward", new TabChangeAction(_tabCreators, true));
		amap.put("TabBackward", new TabChangeAction(_tabCreators, false));
		amap.put("Close", acClose);
		amap.put("Up", new KeyAction(KeyEvent.VK_UP));
		amap.put("Down", new KeyAction(KeyEvent.VK_DOWN));
		amap.put("Left", new KeyAction(KeyEvent.VK_LEFT));
		amap.put("Right", new KeyAction(KeyEvent.VK_RIGHT));
		setSize(SIZE);
		setLocationRelativeTo(parent);
		addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				// Focuses the project field in new-project mode and the flow field otherwise. The
				// listener then removes itself, so showing the dialog again does not move the
				// focus.
				if (_project == null) {
					_txtProject.requestFocusInWindow();
				} else {
					_txtFlow.requestFocusInWindow();
				}
				removeComponentListener(this);
			}
		});
	}

	private JPanel createHolderPanel() {
		// A left-aligned flow layout wraps the labels into rows, and the up and down keys rely on
		// labels in one column sharing an x position.
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel.setBorder(_tabBorder);
		panel.setBackground(Color.white);
		return panel;
	}

	public void setup(String dirname, String filename, String project,
			String flow) {
		boolean bSave = _bSyncFilename;
		// Syncing is suspended while the fields are filled, so setting the project text cannot
		// overwrite the given filename. Every field is selected so typing replaces it, and syncing
		// is turned on again afterwards.
		_bSyncFilename = false;
		_txtDirname.setText(dirname);
		_txtFilename.setText(filename);
		_txtProject.setText(project);
		_txtFlow.setText(flow);
		_txtDirname.selectAll();
		_txtFilename.selectAll();
		_txtProject.selectAll();
		_txtFlow.selectAll();
		_bSyncFilename = true;
	}

	private void checkSyncFilename(String s) {
		if (!_bSyncFilename) {
			return;
		}
		// For example, the project name "orders" sets the filename to "orders.xfp". A name
		// FileUtil rejects stops syncing for good, and an empty name leaves the filename as it is.
		if (s != null && s.length() != 0) {
			if (FileUtil.isValidFileName(s)) {
				_txtFilename.setText(s + ".xfp");
			} else {
				_bSyncFilename = false;
			}
		}
	}

	private boolean isNewProject() {
		return _root != null;
	}

	private void creatorLabelPressed(MouseEvent e) {
		CreatorLabel l = (CreatorLabel) e.getComponent();
		// Clicking the label that is already selected does nothing. Otherwise the previous label
		// in the current tab is deselected and the clicked creator's description is shown.
		if (l.isSelected()) {
			return;
		}
		CreatorLabel sel = getSelectedLabel();
		if (sel != null) {
			sel.setSelected(false);
		}
		l.setSelected(true);
		_txtDesc.setText(l.getCreator().getDescription());
	}

	private void showPopup(MouseEvent e) {
		// Rename and delete are each enabled only when the clicked creator's canDelete returns
		// true.
		final CreatorLabel l = (CreatorLabel) e.getComponent();
		JPopupMenu menu = new JPopupMenu();
		Action item = new AbstractAction(UI.POPUPMENU_RENAME) {
			public void actionPerformed(ActionEvent event) {
				// The holder name is the selected tab's title, which is the clicked label's tab
				// because only that tab's labels are visible.
				String holderName = _tabCreators.getTitleAt(_tabCreators
						.getSelectedIndex());
				FlowCreator creator = l.getCreator();
				Application app = Application.getInstance();
				RegisterTemplateDialog dlg = new RegisterTemplateDialog(app
						.getMainFrame(), _manager.getCreators());
				try {
					dlg.setup(holderName, creator.getDisplayName(), creator
							.getDescription());
					dlg.setVisible(true);
					if (dlg.isOK()) {
						String newHolder = dlg.getHolderName();
						_manager.rename(holderName, creator, newHolder, dlg
								.getName(), dlg.getDescription());
						l.setName(dlg.getName());
						JPanel panel;
						// On a holder change the label moves to the named tab, which is created if
						// missing. The old tab is removed if it is left empty, and the label is
						// deselected because the target tab may already have a selection.
						if (!holderName.equals(newHolder)) {
							panel = (JPanel) l.getParent();
							panel.remove(l);
							if (panel.getComponentCount() == 0) {
								_tabCreators.remove(panel);
							}
							int idx = _tabCreators.indexOfTab(newHolder);
							if (idx == -1) {
								panel = createHolderPanel();
								_tabCreators.add(newHolder, panel);
							} else {
								panel = (JPanel) _tabCreators
										.getComponentAt(idx);
							}
							panel.add(l);
							l.setSelected(false);
							_tabCreators.setSelectedComponent(panel);
						} else {
							// With the same holder only the displayed name and the description
							// change.
							_txtDesc.setText(dlg.getDescription());
							l.repaint();
							_txtDesc.repaint();
						}
					}
				} catch (IOException ex) {
					MessageDialog.showError(ex);
					return;
				} finally {
					// The rename dialog is disposed whether the rename succeeds, is cancelled or
					// throws.
					dlg.dispose();
				}
			}
		};
		item.setEnabled(((CreatorLabel) e.getComponent()).getCreator()
				.canDelete());
		menu.add(item);
		item = new AbstractAction(UI.POPUPMENU_DELETE) {
			public void actionPerformed(ActionEvent event) {
				String holderName = _tabCreators.getTitleAt(_tabCreators
						.getSelectedIndex());
				try {
					// The label is removed only when the manager reports a deletion, and a tab
					// left empty is removed as well.
					if (_manager.delete(holderName, l.getCreator())) {
						JPanel panel = (JPanel) l.getParent();
						panel.remove(l);
						if (panel.getComponentCount() == 0) {
							_tabCreators.remove(panel);
						} else {
							panel.repaint();
						}
					}
				} catch (IOException ex) {
					MessageDialog.showError(ex);
				}
			}
		};
		item.setEnabled(((CreatorLabel) e.getComponent()).getCreator()
				.canDelete());
		menu.add(item);
		menu.show(l, e.getX(), e.getY());
	}

	private void addHeaderComponent(JPanel panel, String name, Component compo) {
		JLabel label = new JLabel(name);
		panel.add(label);
		panel.add(compo);
	}

	/**
	 * Each failing check shows a message, focuses and selects the offending field and returns
	 * false. In new-project mode the checks run in this order: project name, filename, the ".xfp"
	 * suffix, a duplicate project, then an existing file. The flow checks follow in both modes.
	 */
	protected boolean doOkAction(ActionEvent e) {
		BuilderInfo info = BuilderInfo.getInstance();
		String filename = _txtFilename.getText();
		String project = _txtProject.getText();
		String flow = _txtFlow.getText();
		if (isNewProject()) {
			if (!Project.isValidProjectName(project)) {
				MessageDialog.showError(info.getFormatString(2000,
						UI.LABEL_PROJECT, project));
				_txtProject.requestFocus();
				_txtProject.selectAll();
				return false;
			}
			if (!FileUtil.isValidFileName(filename)) {
				MessageDialog.showError(info.getFormatString(2279,
						UI.LABEL_PROJECT, filename));
				_txtFilename.requestFocus();
				_txtFilename.selectAll();
				return false;
			}
			// The suffix test ignores case, so "Orders.XFP" is kept while "orders" becomes
			// "orders.xfp". This happens before getFilePath, so the existence check sees the final
			// name.
			if (!filename.toLowerCase().endsWith(".xfp")) {
				filename = filename + ".xfp";
				_txtFilename.setText(filename);
			}
			if (_root.getProjectManager().isNameExists(project)) {
				MessageDialog.showError(info.getFormatString(2083, project));
				_txtProject.requestFocus();
				_txtProject.selectAll();
				return false;
			}
			// ファイルが存在する場合はOKか確認する。
			String filepath = getFilePath();
			// An existing file is accepted only when the user confirms; any other answer returns
			// the user to the filename field.
			if (_root.isFileNameExists(filepath)) {
				int choice = MessageDialog.showConfirm(1001, filepath,
						JOptionPane.YES_NO_OPTION);
				if (choice != JOptionPane.OK_OPTION) {
					_txtFilename.requestFocus();
					_txtFilename.selectAll();
					return false;
				}
			}
		}
		// フロー名の重複チェック
		if (!Flow.isValidFlowName(flow)) {
			MessageDialog.showError(info.getFormatString(2000, UI.LABEL_FLOW,
					flow));
			_txtFlow.requestFocus();
			_txtFlow.selectAll();
			return false;
		}
		// Only new-flow mode has a project whose flows can clash.
		if (_project != null && _project.existsFlow(flow)) {
			MessageDialog.showError(2085, flow);
			_txtFlow.requestFocus();
			_txtFlow.selectAll();
			return false;
		}
		return true;
	}

	public String getProjectName() {
		return _txtProject.getText();
	}

	public String getFlowName() {
		return _txtFlow.getText();
	}

	public String getFilePath() {
		// Backslashes are turned into slashes, so "C:\work" and "a.xfp" give "C:/work/a.xfp". With
		// an empty directory the filename alone is returned.
		String dirname = _txtDirname.getText().replace('\\', '/');
		String filename = _txtFilename.getText();
		if (dirname.length() > 0) {
			filename = dirname + '/' + filename;
		}
		return filename;
	}

	// //////////////////////////////////////////////////////// PRIVATE
	private CreatorLabel getSelectedLabel() {
		// Assumes every component of a tab panel is a CreatorLabel; returns the first selected
		// one, or null.
		JPanel panel = (JPanel) _tabCreators.getSelectedComponent();
		for (int i = 0; i < panel.getComponentCount(); i++) {
			CreatorLabel label = (CreatorLabel) panel.getComponent(i);
			if (label.isSelected()) {
				return label;
			}
		}
		return null;
	}

	/**
	 * Gives the selected label's position within the current tab, or -1 when none is selected.
	 */
	private int getSelectedIndex() {
		JPanel panel = (JPanel) _tabCreators.getSelectedComponent();
		for (int i = 0; i < panel.getComponentCount(); i++) {
			CreatorLabel label = (CreatorLabel) panel.getComponent(i);
			if (label.isSelected()) {
				return i;
			}
		}
		return -1;
	}

	// //////////////////////////////////////////////////////// PUBLIC
	public FlowCreator getSelectedCreator() {
		CreatorLabel l = getSelectedLabel();
		return (l == null) ? null : l.getCreator();
	}

	public boolean isOK() {
		return _bOK;
	}

	/**
	 * Shows the creator's icon above its display name, and marks selection with white text on a
	 * blue background.
	 */
	private static class CreatorLabel extends JPanel {
		private FlowCreator _creator;

		private JLabel _lblText;

		private boolean _bSelected = false;

		public CreatorLabel(FlowCreator creator) {
			this._creator = creator;

			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setBackground(Color.white);
			EmptyBorder border = new EmptyBorder(2, 5, 2, 5);
			JLabel lblIcon = new JLabel(creator.getIcon(), JLabel.CENTER);
			lblIcon.setBorder(border);
			lblIcon.setAlignmentX(JLabel.CENTER_ALIGNMENT);
			add(lblIcon);
			_lblText = new JLabel(creator.getDisplayName());
			_lblText.setOpaque(true);
			_lblText.setAlignmentX(JLabel.CENTER_ALIGNMENT);
			_lblText.setBorder(border);
			_lblText.setForeground(Color.black);
			_lblText.setBackground(Color.white);
			add(_lblText);
		}

		public void setSelected(boolean b) {
			// Colours change only when the state flips.
			if (_bSelected != b) {
				_bSelected = b;
				Color fc = b ? Color.white : Color.black;
				Color bc = b ? Color.blue : Color.white;
				_lblText.setForeground(fc);
				_lblText.setBackground(bc);
			}
		}

		/**
		 * Overrides Component.setName so that it changes only the displayed text.
		 */
		public void setName(String newName) {
			_lblText.setText(newName);
		}

		public boolean isSelected() {
			return _bSelected;
		}

		public FlowCreator getCreator() {
			return _creator;
		}

	}

	private class CreatorLabelListener extends MouseAdapter {

		/**
		 * The press selects the label first, so the popup acts on it. The popup is checked on both
		 * press and release because platforms report the trigger on either.
		 */
		public void mousePressed(MouseEvent e) {
			creatorLabelPressed(e);
			if (e.isPopupTrigger()) {
				showPopup(e);
			}
		}

		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger()) {
				showPopup(e);
			}
		}

		public void mouseClicked(MouseEvent e) {
			if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK
					&& e.getClickCount() == 2) {
				// A left double-click presses the default OK button, so it runs the same
				// validation as clicking OK.
				getRootPane().getDefaultButton().doClick();
			}
		}
	}

	/**
	 * Moves the selection within the current tab in the direction of the arrow key it was built
	 * with.
	 */
	private class KeyAction extends AbstractAction {
		private int _key;

		public KeyAction(int key) {
			_key = key;
		}

		public void actionPerformed(ActionEvent e) {
			CreatorLabel sel = getSelectedLabel();
			if (sel == null) {
				return;
			}
			CreatorLabel target = null;
			JPanel panel = (JPanel) _tabCreators.getSelectedComponent();
			switch (_key) {
			case KeyEvent.VK_LEFT:
				int idx = getSelectedIndex();
				// Wraps around: with three labels, Left from index 0 selects index 2. A lone label
				// has no target and stays selected.
				if (idx > 0) {
					target = (CreatorLabel) panel.getComponent(idx - 1);
				} else if ((idx + 1) < panel.getComponentCount()) {
					target = (CreatorLabel) panel.getComponent(panel
							.getComponentCount() - 1);
				}
				break;
			case KeyEvent.VK_RIGHT:
				idx = getSelectedIndex();
				// Right from the last label wraps to index 0.
				if ((idx + 1) < panel.getComponentCount()) {
					target = (CreatorLabel) panel.getComponent(idx + 1);
				} else if (idx > 0) {
					target = (CreatorLabel) panel.getComponent(0);
				}
				break;
			case KeyEvent.VK_UP:
			case KeyEvent.VK_DOWN:
				CreatorLabel up = null;
				CreatorLabel down = null;
				// Labels are laid out row by row, so "up" ends as the nearest label above in the
				// same column and "down" as the first below. When there is none in the pressed
				// direction, the other one is used, so Up on the top row moves down.
				for (int i = 0; i < panel.getComponentCount(); i++) {
					CreatorLabel l = (CreatorLabel) panel.getComponent(i);
					if (l != sel) {
						if (l.getX() == sel.getX()) {
							if (l.getY() < sel.getY()) {
								up = l;
							} else if (down == null) {
								down = l;
							}
						}
					}
				}
				if (_key == KeyEvent.VK_UP) {
					target = (up != null) ? up : down;
				} else {
					target = (down != null) ? down : up;
				}
				break;
			}
			// The target is selected before the old label is cleared, so one label in the tab
			// stays selected.
			if (target != null) {
				target.setSelected(true);
				sel.setSelected(false);
			}
		}
	}
}
