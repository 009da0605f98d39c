/*
 * Supplies the server tree's context menu, double-click handling and the two "add" actions for a
 * log viewer. getPopupMenu builds a fresh set of actions bound to the clicked node each time it
 * opens, and each action works on that node through the tree model held by the application's
 * server tree pane. Adding a server shows the shared login dialog until a login succeeds or is
 * cancelled. Adding a directory shows a folder chooser with extra name and encoding fields, then
 * inserts a DirectoryNode into the same model.
 */
package com.pelvonia.asteria.logviewer.menu;

import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.gui.login.LoginDialog;
import com.pelvonia.asteria.gui.login.ServerInfo;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.asteria.logviewer.LogApp;
import com.pelvonia.asteria.logviewer.resource.Resource;
import com.pelvonia.asteria.logviewer.tree.DirectoryNode;
import com.pelvonia.asteria.logviewer.tree.HomeNode;
import com.pelvonia.asteria.logviewer.tree.ServerNode;
import com.pelvonia.asteria.logviewer.tree.ServerTreeModel;
import com.pelvonia.asteria.logviewer.tree.ServerTreePane;
import com.pelvonia.asteria.logviewer.util.DirectoryInfo;
import com.pelvonia.asteria.util.file.EncodingUtil;
import com.pelvonia.asteria.util.holder.StringHolder;
import com.pelvonia.gui.util.GuiUtil;
import com.pelvonia.swing.menu.PopupMenuProvider;
import com.pelvonia.swing.tree.NodeMouseListener;
import com.jidesoft.swing.FolderChooser;
import com.jidesoft.swing.JideBoxLayout;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreeNode;

public class ServerMenu implements PopupMenuProvider, NodeMouseListener
{
	// Application instance
	private LogApp _app;

	// Server informations
	private ServerInfo[] _servers;

	// Directory informations
	private String[] _dirs;

	// Actions
	private AddServerAction _addServerAction;
	private AddDirectoryAction _addDirectoryAction;

	// Server tree pane
	private ServerTreePane _serverTreePane;

	/**
	 * Looks up the tree pane once, so every later action uses the pane the application had when
	 * this menu was built.
	 */
	public ServerMenu(LogApp app, ServerInfo[] servers)
	{
		_app = app;
		_servers = servers;

		_serverTreePane = _app.getServerTreePane();

		_addServerAction = new AddServerAction();
		_addDirectoryAction = new AddDirectoryAction();
	}

	/**
	 * Only a left-button double-click acts, and only on a ServerNode, which then connects; other
	 * nodes and single clicks are ignored.
	 */
	public void mouseClicked(Object node, MouseEvent e)
	{
		// Check mouse double click
		if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != InputEvent.BUTTON1_MASK)
			return;
		if (! (e.getClickCount() == 2))
			return;

		if (node instanceof ServerNode)
		{
			((ServerNode) node).connect(_app);
		}
	}

	public void mousePressed(Object node, MouseEvent e)
	{
	}

	public void mouseReleased(Object node, MouseEvent e)
	{
	}

	/**
	 * The node is cast to TreeNode and HomeNode without a check, so callers must pass a HomeNode.
	 * Connect and disconnect are added for every node but enable themselves only for a ServerNode.
	 * The encoding submenu and rename item appear only for a DirectoryNode.
	 */
	public JPopupMenu getPopupMenu(Object node, Point p)
	{
		JPopupMenu menu = new JPopupMenu();

		menu.add(new ConnectAction((TreeNode) node));
		menu.add(new DisConnectAction((TreeNode) node));

		menu.addSeparator();

		menu.add(new NewestNodeAction((HomeNode) node));

		menu.add(new RemoveNodeAction((HomeNode) node));

		if (node instanceof DirectoryNode)
		{
			menu.addSeparator();
			JMenu encMenu = new JMenu(Resource.getString("Menu.Encoding"));
			for (int i = 0, m = DirectoryInfo.VIEW_ENCODINGS.length; i < m; i++)
				encMenu.add(new SelectEncodingItem((DirectoryNode) node, DirectoryInfo.VIEW_ENCODINGS[i]));
			menu.add(encMenu);

			menu.add(new ChangeDirectoryName((DirectoryNode) node));
		}

		return menu;
	}

	public Action getAddServerAction()
	{
		return _addServerAction;
	}

	public Action getAddDirectoryAction()
	{
		return _addDirectoryAction;
	}

	private class AddServerAction extends AbstractAction
	{
		public AddServerAction()
		{
			putValue(Action.NAME, Resource.getString("Menu.AddServer"));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The login dialog is cached and shared, so every field is reset here to stop values
			// from an earlier use showing up as a new server's defaults.
			LoginDialog loginDlg = LoginDialog.getCachedInstance();
			loginDlg.setFixedMode(false);
			loginDlg.setAddress("", false);
			loginDlg.setUserName("");
			loginDlg.setPassword(null);
			loginDlg.setDomain("/");
			loginDlg.setDisplayName("");

			// Each failed login shows the dialog again with the user's last entries, and only a
			// cancel or a successful login ends the loop. A node is added to the model only after
			// login() returns true.
			do
			{
				UIUtil.showWindowFitOntoScreen(loginDlg);
				if (! loginDlg.isOK())
					return;

				ServerInfo server = loginDlg.getServerInfo();
				ServerTreeModel model = _serverTreePane.getServerTreeModel();
				ServerNode node = new ServerNode(model, server);
				boolean ret = node.login(server, loginDlg.getPassword());
				if (ret)
				{
					model.addNode(node);
					break;
				}

			} while (true);
		}
	}

	private class AddDirectoryAction extends AbstractAction
	{
		/**
		 * Prefix for suggested directory names: log1, log2 and so on.
		 */
		private final static String LOG_NAME = "log"; //$NON-NLS-1$

		/**
		 * Filled in again by each createFolderChooser call and read in actionPerformed after the
		 * chooser closes.
		 */
		private JComboBox _cmbEnc;
		private JTextField _txtName;

		public AddDirectoryAction()
		{
			putValue(Action.NAME, Resource.getString("Menu.AddDirectory"));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			FolderChooser fc = createFolderChooser();
			// An empty name shows an error and reopens the same chooser, so the selected folder
			// and typed name carry over to the next try. Any result other than approve ends the
			// action without adding a node.
			do
			{
				int option = fc.showDialog(_app, Resource.getString("Menu.Open"));
				if (option != JFileChooser.APPROVE_OPTION)
					return;

				File dir = fc.getSelectedFile();
				String name = _txtName.getText();
				if ((name == null) || (name.length() == 0))
				{
					MessageDialog.showError(Resource.getString("Error.Name"));
					continue;
				}

				// The combo's text is passed on as is, so the auto-detect entry reaches
				// DirectoryNode as its literal label and not as a resolved charset.
				String ret = (String) _cmbEnc.getSelectedItem();
				ServerTreeModel model = _serverTreePane.getServerTreeModel();
				DirectoryNode node = new DirectoryNode(_serverTreePane.getServerTreeModel(), name, dir, ret);
				model.addNode(node);
				break;

			} while (true);
		}

		/**
		 * A new chooser and new accessory fields are built on each call, so the default name is
		 * worked out again against the directories the model holds right now.
		 */
		private FolderChooser createFolderChooser()
		{
			FolderChooser fc = new FolderChooser();

			JPanel pnlAcs = new JPanel();
			pnlAcs.setLayout(new JideBoxLayout(pnlAcs, JideBoxLayout.Y_AXIS, 4));
			pnlAcs.setBorder(new EmptyBorder(4, 4, 4, 4));

			JPanel pnlName = new JPanel();
			pnlName.setLayout(new JideBoxLayout(pnlName, JideBoxLayout.X_AXIS, 4));
			pnlName.setBorder(new EmptyBorder(4, 4, 4, 4));
			JPanel pnlEnc = new JPanel();
			pnlEnc.setLayout(new JideBoxLayout(pnlEnc, JideBoxLayout.X_AXIS, 4));
			pnlEnc.setBorder(new EmptyBorder(4, 4, 4, 4));

			// Giving both labels the same 70-pixel width lines up the name field and the encoding
			// combo.
			Dimension dimLabel = new Dimension(70, 10);

			JLabel lblName = new JLabel(Resource.getString("Menu.Name"));
			lblName.setPreferredSize(dimLabel);
			_txtName = new JTextField(20);
			_txtName.setText(getNameDefault());
			_txtName.selectAll();

			JLabel lblEnc = new JLabel(Resource.getString("Menu.Encoding"));
			lblEnc.setPreferredSize(dimLabel);
			_cmbEnc = new JComboBox();
			for (int i = 0, m = DirectoryInfo.VIEW_ENCODINGS.length; i < m; i++)
				_cmbEnc.addItem(DirectoryInfo.VIEW_ENCODINGS[i]);
			GuiUtil.adjustPreferredSize(_cmbEnc);

			pnlName.add(lblName, JideBoxLayout.FIX);
			pnlName.add(_txtName, JideBoxLayout.FIX);
			pnlEnc.add(lblEnc, JideBoxLayout.FIX);
			pnlEnc.add(_cmbEnc, JideBoxLayout.FIX);
			pnlAcs.add(pnlName, JideBoxLayout.FIX);
			pnlAcs.add(pnlEnc, JideBoxLayout.FIX);
			fc.setAccessory(pnlAcs);

			return fc;
		}

		/**
		 * Tries log1, log2 and so on, and returns the first name not in use. For example, if log1
		 * and log2 exist, the loop checks log1, then log2, then returns log3.
		 */
		private String getNameDefault()
		{
			int idx = 1;
			String name = LOG_NAME + idx++;

			while (isNameExists(name))
			{
				name = LOG_NAME + idx++;
			}

			return name;
		}

		/**
		 * The check ignores case, so an existing "LOG1" also blocks "log1".
		 */
		private boolean isNameExists(String name)
		{
			DirectoryInfo[] infoes = _serverTreePane.getServerTreeModel().getDirectoryInfoes();
			for (int i = 0, m = infoes.length; i < m; i++)
			{
				if (infoes[i].getName().equalsIgnoreCase(name))
					return true;
			}
			return false;
		}

		private String getEncoding(JFileChooser chooser)
		{
			String ret = (String) _cmbEnc.getSelectedItem();
			if (DirectoryInfo.AUTODETECT.equals(ret))
			{
				try
				{
					FileInputStream is = new FileInputStream(chooser.getSelectedFile());
					try
					{
						byte[] buf = new byte[1024];
						int len = is.read(buf);
						if (len == -1)
							return null;

						if (len != buf.length)
						{
							byte[] temp = new byte[len];
							System.arraycopy(buf, 0, temp, 0, len);
							buf = temp;
						}
						StringHolder sh = new StringHolder();
						EncodingUtil.autoDetect(buf, sh);
						return sh.value;
					}
					finally
					{
						is.close();
					}
				}
				catch (IOException ex)
				{
				}
				return null;
			}
			return ret;
		}
	}

	private class DisConnectAction extends AbstractAction
	{
		private ServerNode _node;

		/**
		 * Enabled only for a ServerNode that is connected right now. For any other node _node
		 * stays null and the action stays disabled.
		 */
		public DisConnectAction(TreeNode node)
		{
			putValue(Action.NAME, Resource.getString("Menu.Disconnect"));

			if (node instanceof ServerNode)
			{
				_node = (ServerNode) node;
				setEnabled(_node.isConnected());
			}
			else
			{
				setEnabled(false);
			}
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Checks the state again, since the connection may have changed between building the
			// menu and the click.
			if (! _node.isConnected())
				return;

			doAction();
		}

		/**
		 * Disconnects first, then closes the home view the application holds under the node's full
		 * name.
		 */
		public void doAction()
		{
			_node.disconnect();

			_app.closeHome(_node.getFullName());
		}
	}

	private class ConnectAction extends AbstractAction
	{
		private ServerNode _node;

		/**
		 * The reverse of DisConnectAction: enabled only for a ServerNode that is not connected.
		 */
		public ConnectAction(TreeNode node)
		{
			putValue(Action.NAME, Resource.getString("Menu.Connect"));

			if (node instanceof ServerNode)
			{
				_node = (ServerNode) node;
				setEnabled(! _node.isConnected());
			}
			else
			{
				setEnabled(false);
			}
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (_node.isConnected())
				return;

			doAction();
		}

		public void doAction()
		{
			_node.connect(_app);
		}
	}

	/**
	 * One check-box entry per encoding in DirectoryInfo.VIEW_ENCODINGS. The entry for the
	 * directory's current encoding starts out checked.
	 */
	private class SelectEncodingItem extends JCheckBoxMenuItem implements ItemListener
	{
		private DirectoryNode _node;
		private String _enc;

		public SelectEncodingItem(DirectoryNode node, String enc)
		{
			super(enc);
			_node = node;
			_enc = enc;

			setSelected(checkEncoding());
			// The listener is added after the first setSelected, so setting the start state does
			// not call setEncoding.
			addItemListener(this);
		}

		/**
		 * Runs on both selection and deselection, and each time sets the directory to this item's
		 * encoding.
		 */
		public void itemStateChanged(ItemEvent e)
		{
			_node.setEncoding(_enc);
		}

		/**
		 * A stored "JISAutoDetect" is matched against the auto-detect entry, so that entry shows
		 * as checked for it.
		 */
		private boolean checkEncoding()
		{
			String encode = _node.getEncoding();
			if (encode.equals("JISAutoDetect")) //$NON-NLS-1$
			{
				encode = DirectoryInfo.AUTODETECT;
			}
			return encode.equals(_enc);
		}
	}

	private class SelectEncodingAction extends AbstractAction
	{
		private DirectoryNode _node;
		private String _enc;

		public SelectEncodingAction(DirectoryNode node, String enc)
		{
			_node = node;
			_enc = enc;

			putValue(Action.NAME, enc);
			node.getEncoding();
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			DirectoryNode node = _node;
			node.setEncoding(_enc);
		}
	}

	private class RemoveNodeAction extends AbstractAction
	{
		private HomeNode _node;

		public RemoveNodeAction(HomeNode node)
		{
			_node = node;

			putValue(Action.NAME, Resource.getString("Menu.Delete"));
			if (node instanceof HomeNode)
				setEnabled(true);
			else
				setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The node's parent is cast to ServerTreeModel, so this relies on the node sitting
			// directly under the model. After removal, any home view open under the node's full
			// name is closed too.
			ServerTreeModel model = (ServerTreeModel)_node.getParent();
			model.removeNode(_node);

			_app.closeHome(_node.getFullName());
		}
	}

	private class ChangeDirectoryName extends AbstractAction
	{
		private DirectoryNode _node;
		private JTextField _txtName;

		public ChangeDirectoryName(DirectoryNode node)
		{
			_node = node;
			putValue(Action.NAME, Resource.getString("Menu.ChangeDirectoryName"));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The dialog is modal, so setVisible blocks until OK or Cancel disposes it.
			JDialog dlg = createChangeNameDialog();
			dlg.setVisible(true);
		}

		private JDialog createChangeNameDialog()
		{
			final JDialog dlg = new JDialog(_app);
			dlg.setTitle(Resource.getString("Menu.ChangeDirectoryName"));
			dlg.setLocationRelativeTo(_app);
			dlg.setSize(new Dimension(200, 120));
			dlg.setResizable(false);
			dlg.setModal(true);

			JLabel lbl = new JLabel(Resource.getString("Menu.Name"));
			// Starts with the current name, all selected, so typing replaces it.
			_txtName = new JTextField(20);
			_txtName.setText(_node.getName());
			_txtName.selectAll();

			JPanel pnlTxt = new JPanel();
			pnlTxt.setLayout(new JideBoxLayout(pnlTxt, JideBoxLayout.Y_AXIS, 4));
			pnlTxt.setBorder(new EmptyBorder(4, 4, 4, 4));
			pnlTxt.add(lbl, JideBoxLayout.FIX);
			pnlTxt.add(_txtName, JideBoxLayout.FIX);

			JButton btnOK = new JButton(Resource.getString("Button.OK"));
			// OK always closes the dialog. With an empty name, doChangeName shows an error and
			// leaves the name unchanged, and the dialog still closes.
			btnOK.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					doChangeName();
					dlg.dispose();
				}
			});
			JButton btnCancel = new JButton(Resource.getString("Button.Cancel"));
			btnCancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					dlg.dispose();
				}
			});
			JPanel pnlBtn = new JPanel();
			pnlBtn.add(btnOK);
			pnlBtn.add(btnCancel);

			JPanel pnlMain = new JPanel();
			pnlMain.setLayout(new JideBoxLayout(pnlMain, JideBoxLayout.Y_AXIS));
			pnlMain.add(pnlTxt, JideBoxLayout.FIX);
			pnlMain.add(pnlBtn, JideBoxLayout.FIX);

			dlg.getContentPane().add(pnlMain);

			return dlg;
		}

		private void doChangeName()
		{
			String name = _txtName.getText();
			if ((name == null) || (name.length() == 0))
			{
				MessageDialog.showError(Resource.getString("Error.Name"));
				return;
			}

			_node.changeName(name);
		}
	}

	private class NewestNodeAction extends AbstractAction
	{
		private HomeNode _node;

		public NewestNodeAction(HomeNode node)
		{
			_node = node;

			putValue(Action.NAME, Resource.getString("Menu.Newest"));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Hands off to the node, which chooses what "newest" means for a server or a
			// directory.
			_node.displayNewest();
		}
	}
}
