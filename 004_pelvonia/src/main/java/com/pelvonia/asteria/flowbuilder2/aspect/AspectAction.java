/*
 * Defines the Swing actions that attach, copy, edit, remove and create format definitions (Format
 * entries inside XSF definition-set files) for an aspect-orientable target such as a stream
 * definition. Each action finds its target through getAspectOrientable, which prefers the target
 * given at construction and otherwise uses the stream definition of a FieldPopupMenu parent. The
 * static createDialog builds a modal chooser over the current HomeNode tree. In it, picking an
 * existing AspectNode hands the format to EditAspectAction, and picking a directory or the home
 * creates a new definition set through NewAspectAction. Refer and Copy open the shared
 * AspectConfigurePane instead, and offer the chooser only when no definition set can be found.
 * PasteAction writes a pasted XSF document into the home, renaming it when it comes from the same
 * root and asking before it overwrites a file from another root.
 */
package com.pelvonia.asteria.flowbuilder2.aspect;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.base.BaseUtil;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.dialog.NameAndFileNameDialog;
import com.pelvonia.asteria.flowbuilder2.dnd.DocumentData;
import com.pelvonia.asteria.flowbuilder2.file.DirectoryNode;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.FileUtil;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.menu.edit.EditAspectAction;
import com.pelvonia.asteria.flowbuilder2.menu.edit.TreeDnDAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.NewAspectAction;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldPopupMenu;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.flowbuilder2.tree.TreePane;
import com.pelvonia.asteria.flowbuilder2.tree.TreeSelector;
import com.pelvonia.asteria.flowengine2.aspect.AspectModel;
import com.pelvonia.asteria.flowengine2.aspect.Format;
import com.pelvonia.asteria.flowengine2.aspect.Property;
import com.pelvonia.asteria.flowengine2.aspect.Xsf;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Subclasses supply actionPerformed and may be built with a popup menu, a target, or both; either
 * may be null, and the target given explicitly wins over the one derived from the menu.
 */
public abstract class AspectAction extends AbstractAction {
	/**
	 * Popup menu the action was opened from; getSource and getAspectOrientable test it against
	 * FieldPopupMenu.
	 */
	protected JPopupMenu parent = null;
	/**
	 * Explicit target; when non-null it is returned by getAspectOrientable regardless of the menu.
	 */
	protected AspectOrientable aspect = null;
	
	public AspectAction(JPopupMenu parent) {
		this(parent, null);
	}

	public AspectAction(AspectOrientable orientable) {
		this(null, orientable);
	}

	public AspectAction(JPopupMenu parent, AspectOrientable orientable) {
		this.parent = parent;
		this.aspect = orientable;
	}

	/**
	 * ＦＭＴ定義を設定する専用のダイアログを作成します。
	 * @param addFmt 追加するＦＭＴ定義
	 */
	public static JDialog createDialog(final Format addFmt, final AspectNode selectedNode, final AspectAction eventSource) throws IOException {
		// The dialog is only built when the current root context is a HomeNode; for any other root
		// the method returns null.
		Application app = Application.getInstance();
		if (app.getCurrentRootContext() instanceof HomeNode) {
			final HomeNode home = (HomeNode) app.getCurrentRootContext();
			String newDefSetName = FileUtil.getUniqueFileName(home.getFileManager(), "DefSet", ".xsf");
			// Strips the ".xsf" suffix to get the default display name, e.g. a unique name of
			// "DefSet.xsf" becomes "DefSet".
			newDefSetName = newDefSetName.substring(0, newDefSetName.length() - ".xsf".length());
			final JDialog dlg = new JDialog(app.getMainFrame(), UI.NEW_STREAM_DEFINITION_SELECTION, true);
			
			AspectConfigurePane.MODE mode = AspectConfigurePane.MODE.Add;
			Dimension size = mode.getSize();
			// Pads the Add-mode pane size by 8 pixels of width and 52 of height, then pins the
			// minimum size to that result so the dialog cannot shrink below it.
			dlg.setSize(new Dimension(size.width + 8, size.height + 52));
			dlg.setMinimumSize(dlg.getSize());
			dlg.setLocationRelativeTo(app.getMainFrame());

			// Escape key bind, for closing the dialog
			InputMap imap = dlg.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			// Escape only hides the dialog, which returns control from the modal setVisible;
			// disposing is left to the caller.
			imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
			ActionMap amap = dlg.getRootPane().getActionMap();
			amap.put("Close", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					dlg.setVisible(false);
				}
			});

			final Container container = dlg.getContentPane();
			container.setSize(mode.getSize());
			final SpringLayout layout = new SpringLayout();
			container.setLayout(layout);
			
			String fpath = FileUtil.getUniqueFileName(home.getFileManager(), "DefSet", ".xsf");
			// defName and fpath are kept as the defaults that the selection listener restores
			// whenever the user moves from an existing definition set back to a directory.
			final String defName = fpath.substring(0, fpath.lastIndexOf('.'));
			
			final JLabel lbl = new JLabel(UI.CREATE_DEFINITION_SET);
			
			// The selector tree is rooted at the home and built by TreeSelector with AspectNode as
			// the node class passed in.
			final JTree tree = TreeSelector.createTree(home, new Class[] {
					AspectNode.class });
			final JScrollPane selector = new JScrollPane(tree);

			final JLabel nmlbl = new JLabel(UI.DEFINITION_SET_NAME);
			final JTextField txt = new JTextField(newDefSetName);
			// The name field starts disabled so that the first directory or home selection, made
			// at the end of this method, passes the isEnabled test in the listener and fills both
			// fields with the defaults.
			txt.setEnabled(false);
			final JLabel flbl = new JLabel(UI.FILENAME);
			final JTextField fname = new JTextField(fpath);
			JButton ok = new JButton(UI.OK);
			JButton cancel = new JButton(UI.CANCEL);

			// Selecting an AspectNode shows its name and file name read-only, meaning an existing
			// set will be edited. Selecting a directory or the home re-enables both fields with
			// the defaults, but only when they were disabled, so text the user typed survives
			// moving between directories. Other node types leave the fields untouched.
			tree.addTreeSelectionListener(new TreeSelectionListener() {
				public void valueChanged(TreeSelectionEvent e) {
					TreePath path = e.getPath();
					if (path.getLastPathComponent() instanceof FlowTreeNode) {
						FlowTreeNode node = (FlowTreeNode) path.getLastPathComponent();
						if (!(node instanceof DirectoryNode) && !(node instanceof HomeNode)) {
							if (node instanceof AspectNode) {
								txt.setText(node.toString());
								txt.setEnabled(false);
								fname.setText(((AspectNode) node).getFileName());
								fname.setEnabled(false);
							}
						} else {
							if (!txt.isEnabled()) {
								txt.setText(defName);
								txt.setEnabled(true);
								fname.setText(fpath);
								fname.setEnabled(true);
							}
						}
					}
				}
			});
			
			// ok,cancel ボタン
			ok.addActionListener(new ActionListener() {
				// With nothing selected the click does nothing and the dialog stays open.
				public void actionPerformed(ActionEvent evt) {
					FlowTreeNode node = null;
					TreePath path = tree.getSelectionPath();
					if (path != null)
						node = (FlowTreeNode) path.getLastPathComponent();
					if (node != null) {
						DesignerApp app = (DesignerApp) Application.getInstance();
						TreePane tree = app.getTreePane();
						// An existing definition set is edited in place: the format is passed to
						// EditAspectAction and the dialog is hidden before that action runs.
						if (node instanceof AspectNode) {
							// ＦＭＴ定義は、選択され、既存の定義を編集する
							tree.setSelectedNode(node);
							dlg.setVisible(false);
							// この場合は、編集アクションを実行する
							EditAspectAction action = new EditAspectAction((AspectNode) node, addFmt);
							Xsf newXsf = action.doAction(new ActionEvent(eventSource, ActionEvent.ACTION_PERFORMED, "editaction", evt.getWhen(), evt.getModifiers()));
							// The shared configure pane is updated with the edited XSF only when
							// the edited node is the one the dialog was opened for.
							if (newXsf != null && selectedNode == node) {
								AspectConfigurePane acp = AspectUtil.getConfigurePane();
								acp.setXSF(newXsf);
							}
						} else {
							String nmTxt = txt.getText();
							// Each validation failure returns early, so the dialog stays open for
							// correction.
							if (! BaseUtil.isValidName(nmTxt)) {
								MessageDialog.showError(BuilderInfo.getInstance().getFormatString(2000, UI.DEFINITION_SET, nmTxt));
								return;
							}
							String fileName = fname.getText();
							if (!FileUtil.isValidFileName(fileName)) {
								MessageDialog.showError(BuilderInfo.getInstance().getFormatString(2279, UI.FILENAME, fileName));
								fname.requestFocus();
								fname.selectAll();
								return;
							}
							// A bare name gets the extension, e.g. "MySet" becomes "MySet.xsf";
							// the duplicate check below compares against this completed name.
							if (!fileName.endsWith(".xsf"))
								fileName += ".xsf";
							// Only direct AspectNode children of the selected directory are
							// checked for the same file name; deeper levels are not searched.
							int count = node.getChildCount();
							for (int i = 0; i < count; i++) {
								Object child = node.getChild(i);
								if (child instanceof AspectNode) {
									AspectNode anode = (AspectNode) child;
									if (anode.getFileName().equals(fileName)) {
										MessageDialog.showError(BuilderInfo.getInstance().getFormatString(2202, UI.DEFINITION_SET_NAME, nmTxt));
										return;
									}
								}
							}
	
							// ＦＭＴ定義新規作成は実行するアクション
							tree.setSelectedNode(node);
							dlg.setVisible(false);
							// Creates the new set holding addFmt, with the name and file name
							// validated above, after the tree pane selection has been moved to the
							// target directory.
							NewAspectAction act = new NewAspectAction(true, addFmt);
							act.setDefsetName(nmTxt);
							act.setDefsetFileName(fileName);
							act.actionPerformed(new ActionEvent(eventSource, ActionEvent.ACTION_PERFORMED, "addaction", evt.getWhen(), evt.getModifiers()));
						}
					}
				}
			});
			cancel.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							dlg.setVisible(false);
						}
					});

			// ダイヤログを飾る最も難点となるレイアウトと画面の固定化
			container.add(lbl);
			container.add(selector);
			container.add(nmlbl);
			container.add(txt);
			container.add(flbl);
			container.add(fname);
			container.add(ok);
			container.add(cancel);

			// Both buttons get the larger width and the larger height of the two, so they render
			// the same size.
			Dimension d = new Dimension(Math.max(ok.getPreferredSize().width, cancel.getPreferredSize().width), Math.max(ok.getPreferredSize().height, cancel.getPreferredSize().height));
			ok.setPreferredSize(d);
			cancel.setPreferredSize(d);

			// 表示されるとき、一番目できる飾りは枠
			layout.putConstraint(SpringLayout.WEST, lbl, 4, SpringLayout.WEST, container);
			// The layout runs from the top down: label, then the tree, which stretches between the
			// label and the name field, then name field, file name field and buttons pinned to the
			// bottom edge.
			layout.putConstraint(SpringLayout.NORTH, lbl, 4, SpringLayout.NORTH, container);
			// 1. 木さんこの左、右端
			layout.putConstraint(SpringLayout.WEST, selector, 0, SpringLayout.WEST, container);
			layout.putConstraint(SpringLayout.EAST, selector, 0, SpringLayout.EAST, container);
			// 3. 上辺ｌｂｌ、下辺ｔｘｔ
			layout.putConstraint(SpringLayout.NORTH, selector, 6, SpringLayout.SOUTH, lbl);
			layout.putConstraint(SpringLayout.SOUTH, selector, -2, SpringLayout.NORTH, txt);
			// 4. 左nmlbl(Base比較),ｔｘｔの上
			layout.putConstraint(SpringLayout.WEST, nmlbl, 4, SpringLayout.WEST, container);
			layout.putConstraint(SpringLayout.BASELINE, nmlbl, 0, SpringLayout.BASELINE, txt);
			// Both text fields start just right of the wider of the two labels, so they line up in
			// one column whatever the label texts are.
			JLabel baselbl = (nmlbl.getPreferredSize().width > flbl.getPreferredSize().width) ? nmlbl : flbl;
			// 5. 右側、 ｔｘｔ
			layout.putConstraint(SpringLayout.WEST, txt, 4, SpringLayout.EAST, baselbl);
			layout.putConstraint(SpringLayout.EAST, txt, -4, SpringLayout.EAST, container);
			// 8. 下辺、ｔｘｔの上はfname
			layout.putConstraint(SpringLayout.SOUTH, txt, -2, SpringLayout.NORTH, fname);

			// 6. 左flbl(Base比較)、fnameの上
			layout.putConstraint(SpringLayout.WEST, flbl, 4, SpringLayout.WEST, container);
			layout.putConstraint(SpringLayout.BASELINE, flbl, 0, SpringLayout.BASELINE, fname);
			// 7. 右側，ｆｎａｍｅ
			layout.putConstraint(SpringLayout.WEST, fname, 4, SpringLayout.EAST, baselbl);
			layout.putConstraint(SpringLayout.EAST, fname, -4, SpringLayout.EAST, container);
			// 9. 下辺、ｆｎａｍｅの上は、
			layout.putConstraint(SpringLayout.SOUTH, fname, -2, SpringLayout.NORTH, ok);

			// 10. ok cancel、右端、底辺、
			layout.putConstraint(SpringLayout.EAST, ok, -2, SpringLayout.WEST, cancel);
			// The buttons are anchored to the bottom-right corner, with OK placed to the left of
			// Cancel.
			layout.putConstraint(SpringLayout.SOUTH, ok, -2, SpringLayout.SOUTH, container);
			layout.putConstraint(SpringLayout.EAST, cancel, -2, SpringLayout.EAST, container);
			layout.putConstraint(SpringLayout.SOUTH, cancel, -2, SpringLayout.SOUTH, container);

			// Setting the initial selection fires the listener above, which fills the fields for
			// either the home or the node passed in.
			if (selectedNode == null)
				tree.setSelectionPath(TreeSelector.getPathToRoot(tree, home));
			else
				tree.setSelectionPath(TreeSelector.getPathToRoot(tree, selectedNode));

			return dlg;
		}
		return null;
	}

	protected JPopupMenu getMenu() {
		return parent;
	}

	/**
	 * コンフィグコンポーネントを実行します。
	 * @param mode 実行モード
	 * @param acp コンフィグペインオブジェクト
	 */
	protected void showConfigComponent(AspectConfigurePane.MODE mode, AspectConfigurePane acp) {
		// The dialog is only shown when there is a source component, i.e. the menu is a
		// FieldPopupMenu or the target is a StreamDefinition; otherwise the call does nothing.
		JComponent src = getSource();
		if (src != null) {
			// With no pane given, AspectConfigurePane builds its own; otherwise the given, already
			// configured pane is reused inside the dialog.
			JDialog dlg = acp == null ? AspectConfigurePane.createDialog(mode, getAspectOrientable()): AspectConfigurePane.createDialog(mode, getAspectOrientable(),acp);
			try {
				// setVisible blocks on the modal dialog, and the finally block disposes it however
				// the dialog was closed.
				dlg.setVisible(true);
			} finally {
				dlg.dispose();
			}
		}
	}

	/**
	 * バインド可能な対象を返します。
	 * @return バインド可能な対象
	 */
	public AspectOrientable getAspectOrientable() {
		// Order of resolution: explicit target, then the stream definition of a FieldPopupMenu
		// parent, else null.
		if( aspect != null )
			return aspect;
		if( parent instanceof FieldPopupMenu ) {
			FieldPopupMenu fpm = (FieldPopupMenu)parent;
			return fpm.getStreamDefinition();
		}
		
		return null;
	}

	/**
	 * ソースコンポーネントを返します。
	 * @return ソースコンポーネント
	 */
	protected JComponent getSource() {
		// The stream pane is the source whenever the target comes from a field menu or is a stream
		// definition; any other case yields null, which disables showConfigComponent.
		if (parent instanceof FieldPopupMenu || aspect instanceof StreamDefinition)
			return ((DesignerApp) Application.getInstance()).getStreamPane();
		return null;
	}

	/**
	 * Returns false for a null pane and true when the pane's combo box already has entries. With
	 * an empty combo box it asks the server for its XSF list, but only when the root is a
	 * ServerHomeNode; for any other root it still returns true.
	 */
	protected boolean hasDefinitionSet(AspectConfigurePane acp) throws AsteriaClientException
	{
		if( acp == null )
			return false;
		if( acp.getComboBox().getItemCount() == 0 ) {
			// 参照可能なエントリは無い、サーバーからの読み込みが必要
			ServerHomeNode shn = null;
			Application app = Application.getInstance();
			if( app.getCurrentRootContext() instanceof ServerHomeNode )
				shn = (ServerHomeNode)app.getCurrentRootContext();
			if( shn != null ) {
				Map<String, AspectModel.XsfEntry<String,String>> xsfEnt = AspectUtil.xsfList(shn.getClient());
				return xsfEnt.size() > 0;
			}
		}
		return true;
	}
	/**
	 * ＦＭＴ定義参照動作を実行します。
	 */
	public static class ReferAction extends AspectAction {
		public ReferAction(JPopupMenu parent) {
			this(parent, null);
		}

		public ReferAction(AspectOrientable orientable) {
			this(null, orientable);
		}

		public ReferAction(JPopupMenu parent, AspectOrientable orientable) {
			super(parent, orientable);
			putValue(Action.NAME, UI.REFER_DEFINITION);
		}

		/**
		 * Loads the pane for Refer mode first, so hasDefinitionSet checks the combo box as set up
		 * for this target. If no definition set exists and the user agrees, the chooser dialog is
		 * opened with no format and no preselected node.
		 */
		public void actionPerformed(ActionEvent e) {
			JDialog dlg=null;
			try {
				AspectConfigurePane acp = AspectUtil.getConfigurePane();
				Application app = Application.getInstance();
				acp.setContent(AspectConfigurePane.MODE.Refer, getAspectOrientable(), app.getCurrentRootContext());
				boolean hasDefSet = hasDefinitionSet(acp);
				if( hasDefSet ) {
					showConfigComponent(AspectConfigurePane.MODE.Refer, acp);
				}
				else if( MessageDialog.showConfirm(UI.CONFIRM_CREATE, JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION ) {
					dlg = createDialog(null, null, this);
					dlg.setVisible(true);
				}
			} catch (AsteriaClientException ex) {
				MessageDialog.showError(ex);
			} catch (IOException ex) {
				MessageDialog.showError(ex);
			} finally {
				// The chooser from createDialog is disposed here; showConfigComponent disposes its
				// own dialog.
				if( dlg != null )
					dlg.dispose();
			}
		}
	}

	/**
	 * ＦＭＴ定義複製動作を実行します。
	 */
	public static class CopyAction extends AspectAction {
		public CopyAction(JPopupMenu parent) {
			this(parent, null);
		}

		public CopyAction(AspectOrientable orientable) {
			this(null, orientable);
		}
	
		public CopyAction(JPopupMenu parent, AspectOrientable orientable) {
			super(parent, orientable);
			putValue(Action.NAME, UI.COPY_DEFINITION);
		}

		/**
		 * Same flow as ReferAction but in Copy mode: pane setup, the definition-set check, then
		 * either the configure dialog or, after confirmation, the chooser.
		 */
		public void actionPerformed(ActionEvent e) {
			JDialog dlg=null;
			try {
				AspectConfigurePane acp = AspectUtil.getConfigurePane();
				Application app = Application.getInstance();
				acp.setContent(AspectConfigurePane.MODE.Copy, getAspectOrientable(), app.getCurrentRootContext());
				boolean hasDefSet = hasDefinitionSet(acp);
				if( hasDefSet ) {
					showConfigComponent(AspectConfigurePane.MODE.Copy, acp);
				}
				else if( MessageDialog.showConfirm(UI.CONFIRM_CREATE, JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION ) {
					dlg = createDialog(null, null, this);
					dlg.setVisible(true);
				}
			} catch (AsteriaClientException ex) {
				MessageDialog.showError(ex);
			} catch (IOException ex) {
				MessageDialog.showError(ex);
			} finally{
				if( dlg!= null )
					dlg.dispose();
			}
		}
	}

	/**
	 * ＦＭＴ定義追加動作を実行します。
	 */
	public static class AddAction extends AspectAction {
		public AddAction(JPopupMenu parent) {
			this(parent, null);
		}

		public AddAction(AspectOrientable orientable) {
			this(null, orientable);
		}

		public AddAction(JPopupMenu parent, AspectOrientable orientable) {
			super(parent, orientable);
			putValue(Action.NAME, UI.ADD_DEFINITION);
		}

		/**
		 * Locates the server node of the XSF currently shown in the configure pane, builds a new
		 * format for the target stream, and opens the chooser with that node preselected when one
		 * was found.
		 */
		public void actionPerformed(ActionEvent e) {
			AspectNode an = null;
			AspectConfigurePane acp = AspectUtil.getConfigurePane();
			// 選択中の定義セットがあれば、そのパスから対応するノードを取得します。
			Xsf xsf=null;
			if (acp != null)
				xsf = acp.getXSF();
			String filepath = null;
			if (xsf != null)
				filepath = xsf.getFilePath();
			// getTargetNode yields null when the pane shows no XSF, the root is not a server home,
			// or the path does not resolve to an AspectNode.
			an = getTargetNode(filepath);
			AspectOrientable ao = getAspectOrientable();
			if (ao instanceof StreamDefinition) {
				StreamDefinition sd = (StreamDefinition) ao;
				// Stream types 0 and -1 are rejected with message 2013, which names the owning
				// component and the type; no dialog is opened.
				if( sd.getStreamType()==0 || sd.getStreamType()==-1 ) {
					MessageDialog.showError(2013,
							sd.getOwnerConnector().getOwnerComponent().getName(),
							StreamType.toString(sd.getStreamType()));
					return;
				}
			}
			Format fmt = null;
			// Whichever branch runs, a stream target gets a format of its matched type named
			// "Stream1" with a description property, assigned to the target. A non-stream target
			// leaves fmt null for the dialog.
			if (an == null || ao == null) {
				if (ao instanceof StreamDefinition) {
					AspectModel.FormatType ft = AspectModel.matchType(((StreamDefinition) ao).getStreamType());
					fmt = new Format(ft.typeString());
					fmt.setAttr("name", "Stream1");
					Property prop = AspectUtil.createFormatDescription();
					fmt.addContent(prop);
					ao.assignToFormat(fmt);
				}
			}
			else {
				if (ao instanceof StreamDefinition) {
					AspectModel.FormatType ft = AspectModel.matchType(((StreamDefinition) ao).getStreamType());
					if (xsf == null) {
						try {
							// When the pane has no XSF, it is loaded from the node; a load failure
							// is swallowed and xsf stays null.
							xsf = an.loadXsf();
						} catch (IOException ioe) {
							// load XSF fault
						}
					}
					fmt = new Format(ft.typeString());
					fmt.setAttr("name", "Stream1");
					Property prop = AspectUtil.createFormatDescription();
					fmt.addContent(prop);
					ao.assignToFormat(fmt);
				}
			}

			JDialog dlg = null;
			try {
				// An is the preselected node; a null an makes the chooser start on the home.
				dlg = createDialog(fmt, an, this);
				dlg.setVisible(true);
			} catch (IOException ex) {
				MessageDialog.showError(ex);
			} finally {
				if (dlg != null)
					dlg.dispose();
			}
		}

		/**
		 * Searches by file path only under a ServerHomeNode root, and returns null for a null path
		 * or a node that is not an AspectNode.
		 */
		protected AspectNode getTargetNode(String filepath) {
			// if filepath is null, return null.
			if (filepath == null)
				return null;
			// filepathからノードを検索します。
			// 現在のルートがサーバーホームの場合のみ検索します。
			Application app = Application.getInstance();
			ServerHomeNode shn = null;
			if (app.getCurrentRootContext() instanceof ServerHomeNode)
				shn = (ServerHomeNode) app.getCurrentRootContext();
			// サーバーノードが獲得できた
			if (shn != null) {
				FileNode fnode = shn.getFileNode(filepath);
				if (fnode instanceof AspectNode)
					return (AspectNode) fnode;
			}
			return null;
		}
	}

	/**
	 * ＦＭＴ定義編集動作を実行します。
	 */
	public static class EditAction extends AddAction {
		public EditAction(JPopupMenu parent) {
			this(parent, null);
		}
	
		public EditAction(AspectOrientable orientable) {
			this(null, orientable);
		}
	
		public EditAction(JPopupMenu parent, AspectOrientable orientable) {
			super(parent, orientable);
			putValue(Action.NAME, UI.EDIT_DEFINITION_SET);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// ＦＭＴ定義の編集を開始します。
			AspectNode an = null;
			// 現在選択された対象からＦＭＴ定義を得る。
			AspectOrientable ao = getAspectOrientable();
			// Without a target, message 2012 is shown with empty arguments and nothing is edited.
			if (ao == null) {
				// 既にコンポーネントは選択されていない、選択し直す必要があります。
				MessageDialog.showMessage(2012, "","");
				return;
			}
			// The target's reference id is resolved on the server to an XSF entry, and the entry's
			// key is used as the file path of the node to edit.
			String id = ao.getReferenceId();
			// idからＡＸＭのフルパスを取得
			ServerHomeNode shn = null;
			Application app = Application.getInstance();
			if (app.getCurrentRootContext() instanceof ServerHomeNode)
				shn = (ServerHomeNode) app.getCurrentRootContext();
			// ＩＤ・サーバーノードが獲得できた
			if (id != null && shn != null) {
				try {
					AspectModel.XsfEntry<String, String> xsfEnt = AspectUtil.findXsfEntryByFormatId(shn.getClient(), id);
					if (xsfEnt != null)
						an = getTargetNode(xsfEnt.getKey());
					if (an != null) {
						// 編集を開始する
						EditAspectAction action = new EditAspectAction(an, id);
						Xsf xsf = action.doAction(e);
						AspectConfigurePane acp = AspectUtil.getConfigurePane();
						Xsf axsf = acp.getXSF();
						// The configure pane is refreshed only when it shows the same XSF file
						// path as the one just edited.
						if (xsf != null && axsf != null && axsf.getFilePath().equals(xsf.getFilePath()))
							acp.setXSF(xsf);
					} else {
						// The id resolved to no node, so message 2012 reports the XSF path derived
						// from the id.
						MessageDialog.showMessage(2012, Format.getXsfFilePath(id),"");
					}
				} catch (AsteriaClientException ex) {
					MessageDialog.showError(ex);
					return;
				}
			}
			else {
				// 見付からない。
				MessageDialog.showMessage(2012, "","");
			}
		}
	}

	/**
	 * ＦＭＴ定義削除動作を実行します。
	 */
	public static class RemoveAction extends AspectAction {
		public RemoveAction(JPopupMenu parent) {
			this(parent, null);
		}

		public RemoveAction(AspectOrientable orientable) {
			this(null, orientable);
		}
	
		public RemoveAction(JPopupMenu parent, AspectOrientable orientable) {
			super(parent, orientable);
			putValue(Action.NAME, UI.DELETE_DEFINITION);
		}

		public void actionPerformed(ActionEvent e) {
			UndoManager manager = null;
			Application app = Application.getInstance();
			// diagram drag operation and dialog undo command restrict, if undo manager state is "inprocess".
			if( app.getCurrentContext() != null )
				manager = app.getCurrentContext().getUndoManager();
			// Nothing happens without a current context with an undo manager, or while that
			// manager reports an operation in progress.
			if( manager == null || manager.inProcess() )
				return;
			AspectOrientable ao = getAspectOrientable();
			if( ao == null )
				return;
			// The reference is dropped through discardReference, and the edit it returns is passed
			// to the undo manager as an undoable edit event.
			manager.undoableEditHappened(new UndoableEditEvent(this, ao.discardReference()));
		}
	}

	/**
	 * ＸＳＦファイル追加動作を実行します。
	 */
	public static class NewXsfAction extends AddAction {
		public NewXsfAction(JPopupMenu parent) {
			this(parent, null);
		}
	
		public NewXsfAction(AspectOrientable orientable) {
			this(null, orientable);
		}
	
		public NewXsfAction(JPopupMenu parent, AspectOrientable orientable) {
			super(parent, orientable);
			putValue(Action.NAME, UI.NEW_DEFINITION_SET);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			JDialog dlg = null;
			try {
				// Builds the same "Stream1" format as AddAction for a stream target, but skips the
				// stream type check and opens the chooser without a preselected node.
				AspectOrientable ao = getAspectOrientable();
				Format fmt = null;
				if (ao instanceof StreamDefinition) {
					AspectModel.FormatType ft = AspectModel.matchType(((StreamDefinition) ao).getStreamType());
					fmt = new Format(ft.typeString());
					fmt.setAttr("name", "Stream1");
					Property prop = AspectUtil.createFormatDescription();
					fmt.addContent(prop);
					ao.assignToFormat(fmt);
				}
				dlg = createDialog(fmt, null, this);
				// The chooser is shown through UIUtil.showWindowFitOntoScreen and disposed in the
				// finally block.
				UIUtil.showWindowFitOntoScreen(dlg);
			} catch (IOException e2) {
				MessageDialog.showError(e2);
			} finally {
				if (dlg != null)
					dlg.dispose();
			}
		}
	}

	/**
	 * ＦＭＴ定義を貼り付けるアクションクラス
	 */
	public static class PasteAction extends TreeDnDAction.FilePasteAction {

		/** コンストラクタ */
		public PasteAction(HomeNode home) {
			super(home);
		}

		/** コンストラクタ */
		public PasteAction(HomeNode home, DirectoryNode dir) {
			super(home, dir);
		}

		public boolean actionPerformed(DocumentData data) {
			// A paste within the same root is treated as a copy, which needs a new id and name; a
			// paste from another root keeps them and may overwrite.
			boolean bSameRoot = (_home == data.getRootContext());
			Document doc = data.getDocument();
			Element root = doc.getDocumentElement();
			boolean bName = false;
			boolean bConfirm = false;
			String filename = new File(data.getFilePath()).getName();
			String name = "DefSet";
			Element nameEl = null;
			// Only the first Property child of the root is examined; its text becomes the name
			// only when its name attribute is "Name", otherwise "DefSet" stays.
			for( Node child = root.getFirstChild(); child != null; child = child.getNextSibling() ) {
				if( ! "Property".equals(child.getLocalName()) )
					continue;
				Element el = (Element)child;
				if( "Name".equals(el.getAttribute("name")) ) {
					nameEl = el;
					name = DOMUtil.getChildText(el);
				}
				break;
			}
			// The target path prefix is empty for the home itself and "dirPath/" for a directory,
			// so dir+filename is always relative to the home.
			String dir = _dir==null?"":_dir.getFilePath()+'/';
			if( bSameRoot ) {
				// 名前とファイル名は変更する必要がある
				if( root.getAttributeNode("id") != null )
					root.setAttribute("id", new UUID().toString());
				// Free names are tried in order, e.g. for "A.xsf": "A.xsf", then "CopyOfA.xsf",
				// then "CopyOfA2.xsf", "CopyOfA3.xsf" and so on, until one does not exist.
				if( _home.isFileNameExists(dir+filename) ) {
					filename = "CopyOf" + filename;
					if( _home.isFileNameExists(dir+filename) ) {
						// .xsf拡張子の位置を求める
						int n = filename.lastIndexOf('.');
						String base = filename.substring(0, n);
						String ext = filename.substring(n);
						for( int idx=2; _home.isFileNameExists(dir+filename); idx++ )
							filename = base + Integer.toString(idx) + ext;
					}
				}

				// 名前をユーザに入力させる
				name += UI.FILE_COPY_SUFFIX;
				// The dialog is seeded with the suffixed name and the free file name; cancelling
				// aborts the paste by returning false.
				NameAndFileNameDialog dlg = new NameAndFileNameDialog(Application.getInstance().getMainFrame(), UI.LABEL_COPY, _home, dir, name, filename);
				try {
					dlg.setVisible(true);
					if( ! dlg.isOK() )
						return false;
					name = dlg.getName();
					filename = dlg.getFileName();
					// The chosen name is written back into the document only when a "Name"
					// property element was found.
					if( nameEl != null )
						DOMUtil.setChildText(nameEl, name);
				}
				finally {
					dlg.dispose();
				}
			}
			else if( _home.isFileNameExists(dir+filename) ) {
				// 他のHOMEの場合はファイルの上書きを許す
				String msg = BuilderInfo.getInstance().getFormatString(1001, filename);
				// Overwriting a file from another root needs confirmation; an open file must first
				// close, and one that refuses to close aborts with error 1012.
				if( MessageDialog.showConfirm(msg, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION )
					return false;

				FileNode node = _home.getFileNode(dir+filename);
				if( node != null && node.isOpened() ) {
					if( ! node.canClose(false) ) {
						MessageDialog.showError(1012, dir+filename);
						return false;
					}
					node.close();
				}
			}
			
			try {
				FileManager fm = _home.getFileManager();
				// The document is saved under the chosen path, then the target directory (or "."
				// for the home) is refreshed; an IOException is reported and yields false.
				FileUtil.saveDocument(fm, doc, dir+filename);
				_home.refresh(_dir==null?".":_dir.getFilePath());
				return true;
			} catch( IOException ex ) {
				MessageDialog.showError(ex);
				return false;
			}
		}
	}

}
