/*
 * Shows a window with one tab per search source above a message pane, plus buttons to search
 * again, synchronize, discard definitions and close. getDialog hands out a single static instance.
 * Callers then add a SearchSource built by getSource through addPane, and call init to refresh and
 * optionally synchronize the selected tab. Buttons, Escape and the per-tab close buttons route to
 * doRefresh, doSynchronize, doDiscard and doClose, which act only on the selected
 * SynchronizeListPane. Table events and tab switches enable sync and discard only when the visible
 * table has a checked row, while setButtonEnabled(boolean) can lock all three action buttons.
 * Closing clears the synchronizer cache and forgets the static instance.
 */
package com.pelvonia.asteria.flowbuilder2.aspect;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectNode;
import com.pelvonia.asteria.flowbuilder2.message.MessagePane;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowengine2.aspect.Xsf;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * 同期ダイアログです.
 */
public class SynchronizeDialog extends JDialog implements ActionListener, ChangeListener, TableModelListener {

	/**
	 * The one dialog handed out by getDialog; the window listener resets it to null, so the next
	 * request builds a new dialog.
	 */
	private static SynchronizeDialog currentDialog = null;

	/**
	 * ダイアログを取得します.
	 *
	 * @param win
	 * @param title
	 * @param modal
	 * @return 同期ダイアログが存在しない場合は新しいダイアログ、既存のダイアログがモードレスの場合はそのダイアログ、それ以外はnull
	 */
	public static SynchronizeDialog getDialog(Window win, String title, boolean modal) {
		// A request whose owner is a sync dialog gets null, so the dialog is never opened from
		// itself.
		if (win instanceof SynchronizeDialog) {
			return null;
		}

		ModalityType modalType = modal ? Dialog.DEFAULT_MODALITY_TYPE : Dialog.ModalityType.MODELESS;
		// The first call creates the dialog; while it is open, later calls get it back only if it
		// is modeless, and get null if it is modal. The modal argument of later calls never
		// changes the existing dialog.
		if (currentDialog == null) {
			currentDialog = new SynchronizeDialog(win, title, modal);
			return currentDialog;
		} else {
			if (currentDialog.getModalityType() == Dialog.ModalityType.MODELESS) {
				return currentDialog;
			} else {
				return null;
			}
		}
	}

	public static final String ACTION_SYNC = "sync"; //$NON-NLS-1$
	public static final String ACTION_DISCARD = "discard"; //$NON-NLS-1$
	public static final String ACTION_REFRESH = "refresh"; //$NON-NLS-1$
	/**
	 * Master switch for the action buttons; while it is false the array form of setButtonEnabled
	 * changes nothing, so table events cannot re-enable buttons during a lock.
	 */
	private boolean enableDialog = true;

	public SynchronizeDialog(Window win, String title, boolean modal) {
		super(win, title, modal ? Dialog.DEFAULT_MODALITY_TYPE : Dialog.ModalityType.MODELESS);
		setSize(new Dimension(600, 550));
		setLocationRelativeTo(win);

		// Both close paths clear the synchronizer cache and drop the static instance:
		// windowClosing disposes explicitly, and windowClosed covers dispose() calls such as the
		// one in doClose.
		addWindowListener(new WindowAdapter() {

					@Override
					public void windowClosing(WindowEvent e) {
						AspectOrientatedSynchronizer.getSynchronizer().clearCache();
						currentDialog = null;
						SynchronizeDialog.this.dispose();
					}

					@Override
					public void windowClosed(WindowEvent event) {
						AspectOrientatedSynchronizer.getSynchronizer().clearCache();
						currentDialog = null;
					}

				});

		SpringLayout layout = new SpringLayout();
		Container content = getContentPane();
		content.setLayout(layout);

		JLabel labelList = new JLabel(UI.LABEL_REFERENCE_ITEMS);

		JButton syncBtn = new JButton(UI.LABEL_SYNCHRONIZE);
		syncBtn.setActionCommand(ACTION_SYNC);
		syncBtn.addActionListener(this);

		JButton searchBtn = new JButton(UI.LABEL_SEARCH_AGAIN);
		searchBtn.setActionCommand(ACTION_REFRESH);
		searchBtn.addActionListener(this);

		JButton discardBtn = new JButton(UI.LABEL_DISCARD_DEFINITION);
		discardBtn.setActionCommand(ACTION_DISCARD);
		discardBtn.addActionListener(this);

		JButton closeBtn = new JButton(UI.LABEL_CLOSE);
		// This literal must match the string tested in actionPerformed; it is not in the lists
		// setButtonEnabled receives, so close stays enabled during a lock.
		closeBtn.setActionCommand("close"); //$NON-NLS-1$
		closeBtn.addActionListener(this);

		TabbedPane tab = new TabbedPane();
		// Tab switches reach stateChanged, which recomputes sync and discard for the newly visible
		// table.
		tab.addChangeListener(this);

		JPanel msgpanel = new JPanel();
		SpringLayout msgLayout = new SpringLayout();
		msgpanel.setLayout(msgLayout);
		JLabel msgLbl = new JLabel(UI.LABEL_MESSAGE);
		MessagePane msg = new MessagePane(500);
		// The label is added before the pane, so the message pane is child 1 of msgpanel, which
		// getMessagePane relies on.
		msgpanel.add(msgLbl);
		msgpanel.add(msg);
		msgLayout.putConstraint(SpringLayout.WEST, msgLbl, 4, SpringLayout.WEST, msgpanel);
		msgLayout.putConstraint(SpringLayout.NORTH, msgLbl, 2, SpringLayout.NORTH, msgpanel);
		msgLayout.putConstraint(SpringLayout.WEST, msg, 4, SpringLayout.WEST, msgpanel);
		msgLayout.putConstraint(SpringLayout.EAST, msg, -4, SpringLayout.EAST, msgpanel);
		msgLayout.putConstraint(SpringLayout.NORTH, msg, 4, SpringLayout.SOUTH, msgLbl);
		msgLayout.putConstraint(SpringLayout.SOUTH, msg, -2, SpringLayout.SOUTH, msgpanel);

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tab, msgpanel);
		split.setDividerLocation(350);

		// The split is added first so it is content child 0; getTabbedPane and getMessagePane find
		// their parts by this position.
		content.add(split);
		content.add(syncBtn);
		content.add(searchBtn);
		content.add(closeBtn);
		content.add(discardBtn);
		content.add(labelList);

		// ボタンのサイズを揃えます
		{
			// Sync, search and close get the largest preferred width and height of the three; the
			// discard button keeps its own size.
			Dimension btnSize = syncBtn.getPreferredSize();
			btnSize.width = Math.max(Math.max(btnSize.width,
					searchBtn.getPreferredSize().width),
					closeBtn.getPreferredSize().width);
			btnSize.height = Math.max(Math.max(btnSize.height,
					searchBtn.getPreferredSize().height),
					closeBtn.getPreferredSize().height);
			syncBtn.setPreferredSize(btnSize);
			searchBtn.setPreferredSize(btnSize);
			closeBtn.setPreferredSize(btnSize);
		}


		// The split fills the top down to the reference items label, which sits just above a
		// bottom row of search, sync and discard from the left, with close on the right.
		layout.putConstraint(SpringLayout.WEST, split, 4, SpringLayout.WEST, content);
		layout.putConstraint(SpringLayout.EAST, split, -4, SpringLayout.EAST, content);
		layout.putConstraint(SpringLayout.NORTH, split, 4, SpringLayout.NORTH, content);
		layout.putConstraint(SpringLayout.SOUTH, split, -4, SpringLayout.NORTH, labelList);

		layout.putConstraint(SpringLayout.WEST, labelList, 4, SpringLayout.WEST, content);
		layout.putConstraint(SpringLayout.SOUTH, labelList, -4, SpringLayout.NORTH, syncBtn);

		layout.putConstraint(SpringLayout.WEST, searchBtn, 4, SpringLayout.WEST, content);
		layout.putConstraint(SpringLayout.SOUTH, searchBtn, -4, SpringLayout.SOUTH, content);

		layout.putConstraint(SpringLayout.WEST, syncBtn, 8, SpringLayout.EAST, searchBtn);
		layout.putConstraint(SpringLayout.SOUTH, syncBtn, -4, SpringLayout.SOUTH, content);

		layout.putConstraint(SpringLayout.WEST, discardBtn, 8, SpringLayout.EAST, syncBtn);
		layout.putConstraint(SpringLayout.SOUTH, discardBtn, -4, SpringLayout.SOUTH, content);

		layout.putConstraint(SpringLayout.EAST, closeBtn, -4, SpringLayout.EAST, content);
		layout.putConstraint(SpringLayout.SOUTH, closeBtn, -4, SpringLayout.SOUTH, content);

		// キーの設定
		InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Escape works while focus is anywhere inside the dialog and runs the Close action, which
		// calls doClose.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close"); //$NON-NLS-1$

		ActionMap amap = getRootPane().getActionMap();
		amap.put("Close", new AbstractAction() { //$NON-NLS-1$
					public void actionPerformed(ActionEvent e) {
						doClose();
					}

				});

	}

	/**
	 * ペインを追加します.
	 *
	 * @param ss 参照元ソース
	 */
	public void addPane(SearchSource ss) {
		// A tab whose source is equal by equalsSource(SearchSource) is only selected, so one
		// source never gets two tabs.
		JTabbedPane tab = getTabbedPane();
		int tlen = tab.getTabCount();
		for (int cc = 0; cc < tlen; cc++) {
			// Every tab component is assumed to be a SynchronizeListPane.
			SynchronizeListPane list = (SynchronizeListPane) tab.getComponentAt(cc);
			SearchSource src = list.getSource();
			if (src.equalsSource(ss)) {
				tab.setSelectedComponent(list);
				return;
			}
		}

		SynchronizeListPane p = new SynchronizeListPane(ss, getMessagePane());
		// Listening on the new pane's model lets tableChanged update sync and discard; the tab's
		// close button removes this listener again.
		p.getTable().getModel().addTableModelListener(this);
		tab.addTab(ss.getTitle(), p);
		tab.setSelectedComponent(p);
	}

	/**
	 * 初期化処理を行います.
	 *
	 * @param sync
	 *            trueの場合、自動的に同期処理を開始します
	 */
	public void init(boolean sync) {
		// The refresh runs first so the selected pane's rows are searched before an automatic
		// synchronize.
		doRefresh();
		if (sync) {
			doSynchronize();
		}
	}

	/**
	 * ボタンの利用可能状態を設定します.
	 *
	 * @param flg
	 */
	public void setButtonEnabled(boolean flg) {
		// Order matters: disabling runs while enableDialog is still true, because the helper
		// returns early otherwise, and only then drops the flag; enabling raises the flag first so
		// the helper may act. Passing the current state does nothing.
		if (flg != enableDialog) {
			if (!flg) {
				setButtonEnabled(flg, new String[] {ACTION_REFRESH, ACTION_SYNC, ACTION_DISCARD});
			}
			enableDialog = flg;
			if (flg) {
				setButtonEnabled(flg, new String[] {ACTION_REFRESH, ACTION_SYNC, ACTION_DISCARD});
			}
		}
	}

	/**
	 * Finds content-pane buttons by action command and sets each one whose command appears in
	 * actionNames.
	 */
	void setButtonEnabled(boolean flg, String[] actionNames) {
		if (!enableDialog) {
			return;
		}

		Container content = getContentPane();
		for (Component c : content.getComponents()) {
			if (c instanceof JButton) {
				JButton btn = (JButton) c;
				for (String action : actionNames) {
					if (btn.getActionCommand().equals(action)) {
						btn.setEnabled(flg);
					}
				}
			}
		}
	}

	public void actionPerformed(ActionEvent evt) {
		if (ACTION_REFRESH.equals(evt.getActionCommand())) {
			doRefresh();
		} else if ("close".equals(evt.getActionCommand())) { //$NON-NLS-1$
			doClose();
		} else if (ACTION_SYNC.equals(evt.getActionCommand())) {
			doSynchronize();
		} else if (ACTION_DISCARD.equals(evt.getActionCommand())) {
			doDiscard();
		}
	}

	/**
	 * 同期ペインのデータが変更されたらボタンの状態を更新します.
	 */
	public void tableChanged(TableModelEvent event) {
		// DELETE events are skipped; updates and full changes recompute sync and discard from
		// whether the model has a checked row.
		if (event.getType() != TableModelEvent.DELETE) {
			// The event source is assumed to be a SyncTableModel.
			SyncTableModel model = (SyncTableModel) event.getSource();
			setButtonEnabled(model.hasSelectedItem(), new String[] {ACTION_SYNC, ACTION_DISCARD});
		}
	}

	/**
	 * タブの選択が変更されたら呼び出されます.
	 */
	public void stateChanged(ChangeEvent event) {
		if (event.getSource() instanceof JTabbedPane) {
			JTabbedPane tab = (JTabbedPane) event.getSource();
			// The pane is null once the last tab is gone, and then the buttons are left as they
			// are.
			SynchronizeListPane pane = (SynchronizeListPane) getTabbedPane().getSelectedComponent();
			if (pane != null) {
				SyncTableModel model = (SyncTableModel) pane.getTable().getModel();
				setButtonEnabled(model.hasSelectedItem(), new String[] {ACTION_SYNC, ACTION_DISCARD});
			}
		}
	}

	/**
	 * タブペインを取得します.
	 */
	protected JTabbedPane getTabbedPane() {
		// Relies on the split being content child 0 with the tabs as its left (top) component.
		JSplitPane sp = (JSplitPane) getContentPane().getComponent(0);
		return (JTabbedPane) sp.getLeftComponent();
	}

	protected MessagePane getMessagePane() {
		// Relies on the message panel being the split's right (bottom) component with the message
		// pane as its child 1.
		JPanel panel = (JPanel) ((JSplitPane) getContentPane().getComponent(0)).getRightComponent();
		return (MessagePane) panel.getComponent(1);
	}

	protected void doClose() {
		setVisible(false);
		// dispose leads to windowClosed, which clears the cache and the static instance.
		dispose();
	}

	protected void doRefresh() {

		try {
			// With no tab selected nothing happens; IO errors are shown in an error dialog instead
			// of being thrown.
			SynchronizeListPane pane = (SynchronizeListPane) getTabbedPane().getSelectedComponent();
			if (pane != null) {
				pane.refresh();
			}
		} catch (IOException e) {
			MessageDialog.showError(e);
		}
	}

	protected void doSynchronize() {

		try {
			// Parse and IO failures from the selected pane are reported through MessageDialog and
			// do not leave this method.
			SynchronizeListPane pane = (SynchronizeListPane) getTabbedPane().getSelectedComponent();
			if (pane != null) {
				pane.synchronize();
			}
		} catch (ParseException e) {
			MessageDialog.showError(e);
		} catch (IOException e) {
			MessageDialog.showError(e);
		}
	}

	/**
	 * 選択中のペインで定義の破棄を行います.
	 */
	protected void doDiscard() {

		try {
			// The same pattern as doSynchronize, applied to discarding definitions in the selected
			// pane.
			SynchronizeListPane pane = (SynchronizeListPane) getTabbedPane().getSelectedComponent();
			if (pane != null) {
				pane.discard();
			}
		} catch (ParseException e) {
			MessageDialog.showError(e);
		} catch (IOException e) {
			MessageDialog.showError(e);
		}
	}

	/**
	 * A tabbed pane whose tabs show the title with a close-icon button.
	 */
	class TabbedPane extends JTabbedPane {
		final Icon icon;

		final Dimension iconsize;

		public TabbedPane() {
			icon = new CloseIcon();
			// The icon's own width and height become the close button's preferred size.
			iconsize = new Dimension(icon.getIconWidth(), icon.getIconHeight());
		}

		@Override
		public void addTab(String title, final Component cmp) {
			JPanel tab = new JPanel(new BorderLayout());
			tab.setOpaque(false);
			JLabel lbl = new JLabel(title);
			lbl.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
			JButton btn = new JButton(icon);
			btn.setPreferredSize(iconsize);
			btn.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// Before the tab is removed, closing it clears the pane's cache and detaches
					// the dialog's model listener; removing the last tab closes the whole dialog.
					SynchronizeListPane lp = (SynchronizeListPane) cmp;
					lp.clearCache();
					lp.getTable().getModel().removeTableModelListener(SynchronizeDialog.this);
					removeTabAt(indexOfComponent(cmp));
					if (getTabCount() == 0) {
						doClose();
					}
				}

			});
			btn.setBorder(BorderFactory.createEmptyBorder(2, 1, 1, 1));
			tab.add(lbl, BorderLayout.WEST);
			tab.add(btn, BorderLayout.EAST);
			// The tab is added with a null title because the label-plus-button component is then
			// set on the just-added last index.
			super.addTab(null, cmp);
			setTabComponentAt(getTabCount() - 1, tab);
		}
	}

	/**
	 * 参照元データインターフェイスです.
	 *
	 * @param <E>
	 */
	public static interface SearchSource<E> {

		/**
		 * ソースを取得します.
		 */
		public E getSource();

		/**
		 * ファイルパスを取得します.
		 * @return パスが存在しない場合はnullを返します
		 */
		public String getFilePath();

		/**
		 * フォーマットIDを取得します.
		 */
		public String[] formatId();

		/**
		 * コンテキストを取得します.
		 */
		public RootContext getContext();

		/**
		 * ソースのタイトルを取得します.
		 */
		public String getTitle();

		/**
		 * 取り込み情報を取得します.
		 * @return 定義取り込みを行う場合はプロジェクト名とファイルパスのマップを返します. 取り込みを行わない場合はnull.
		 */
		public Map<String, String> includes();

		/**
		 * 指定のソースが等しいか判定します.
		 */
		public boolean equalsSource(Object obj, RootContext ctx);

		/**
		 * 指定のソースが等しいか判定します.
		 */
		public boolean equalsSource(SearchSource src);
	}

	/**
	 * 抽象ソースです.
	 *
	 * @param <E>
	 */
	static abstract class AbstractSource<E> implements SearchSource<E> {

		/**
		 * The source object, context and file path are fixed at construction; the file path may be
		 * null.
		 */
		private E source;
		private RootContext rootContext;
		private String filePath;

		public AbstractSource(E src, RootContext rctx, String fp) {
			this.source = src;
			this.rootContext = rctx;
			this.filePath = fp;
		}

		public String getFilePath() {
			return filePath;
		}

		public RootContext getContext() {
			return rootContext;
		}

		public E getSource() {
			return source;
		}

		public boolean equalsSource(Object s, RootContext ctx) {
			// Matches only when both the context and the source object are the same instances.
			if (rootContext != ctx) {
				return false;
			}

			return getSource() == s;
		}

		public boolean equalsSource(SearchSource src) {
			// Two sources match when they share the same context instance and equal file paths,
			// two null paths counting as equal; e.g. two sources for different objects with the
			// same path in one context match.
			if (this == src) {
				return true;
			}
			if (src == null) {
				return false;
			}
			if (rootContext != src.getContext()) {
				return false;
			}

			String fp = getFilePath();
			if (fp == null) {
				return src.getFilePath() == null;
			}
			return fp.equals(src.getFilePath());
		}

		public Map<String, String> includes() {
			// With no includes, SyncTableModel.getProjectNames falls back to the checked rows.
			return null;
		}
	}

	/**
	 * プロジェクト参照元です.
	 */
	static class ProjectSource extends AbstractSource<Project> {

		private String[] id;

		public ProjectSource(Project project, RootContext r) {
			super(project, r, project.getFilePath());
			// The reference ids are computed once here and returned unchanged by formatId.
			id = AspectOrientatedSynchronizer.getReferenceId(project);
		}

		@Override
		public String getTitle() {
			return getSource().getName();
		}

		@Override
		public String[] formatId() {
			return id;
		}

		@Override
		public Map<String, String> includes() {
			// Maps this project's name to its file path, so the table reports only this project.
			Map<String, String> map = new HashMap<String, String>();
			Project p = this.getSource();
			map.put(p.getName(), p.getFilePath());
			return map;
		}

		@Override
		public boolean equalsSource(Object src, RootContext ctx) {
			if (super.equalsSource(src, ctx)) {
				return true;
			}
			// A ProjectNode with the same file path also counts as this source; the context is not
			// compared on this path.
			if (src instanceof ProjectNode) {
				ProjectNode pn = (ProjectNode) src;
				if (pn.getFilePath().equals(this.getSource().getFilePath())) {
					return true;
				}
			}
			return false;
		}

	}

	/**
	 * プロジェクトノード参照元です.
	 */
	static class ProjectNodeSource extends AbstractSource<ProjectNode> {

		private String[] id = null;

		public ProjectNodeSource(ProjectNode p, RootContext r) throws IOException, ParseException {
			super(p, r, p.getFilePath());
			// The ids are loaded with reload at construction, so IO or parse failures abort
			// creating the source.
			id = formatId(true);
		}

		@Override
		public String getTitle() {
			return getSource().getProjectName();
		}

		@Override
		public String[] formatId() {
			try {
				// formatId(false) returns the cached ids, so this yields the ids found at
				// construction.
				return formatId(false);
			} catch (IOException e) {
			} catch (ParseException e) {
			}
			return id;
		}

		public String[] formatId(boolean reload) throws IOException, ParseException {
			return reload ? getReferenceId() : id;
		}

		private String[] getReferenceId() throws IOException, ParseException {
			ProjectNode node = getSource();
			// An opened node takes the ids from its loaded project; a closed node under a
			// ServerHomeNode runs a server relation search on its name and path; any other case
			// gives an empty array.
			if (node.isOpened()) {
				Project project = node.getProject();
				return AspectOrientatedSynchronizer.getReferenceId(project);
			} else {
				if (getContext() instanceof ServerHomeNode) {
					ServerHomeNode shn = (ServerHomeNode) getContext();
					List<String> idList = AspectUtil.searchRelation(shn.getClient(), includes());
					return idList.toArray(new String[idList.size()]);
				}
				return new String[0];
			}
		}

		@Override
		public Map<String, String> includes() {
			Map<String, String> map = new HashMap<String, String>();
			ProjectNode p = this.getSource();
			map.put(p.getProjectName(), p.getFilePath());
			return map;
		}

		@Override
		public boolean equalsSource(Object src, RootContext ctx) {

			if (super.equalsSource(src, ctx)) {
				return true;
			}
			// The mirror of ProjectSource: a Project with the same file path matches regardless of
			// context.
			if (src instanceof Project) {
				Project p = (Project) src;
				if (p.getFilePath().equals(this.getSource().getFilePath())) {
					return true;
				}
			}
			return false;
		}

	}

	/**
	 * アスペクトノード参照元です.
	 */
	static class AspectNodeSource extends AbstractSource<AspectNode> {

		private String title;
		private String[] id;

		public AspectNodeSource(AspectNode nd, RootContext c) throws IOException {
			super(nd, c, nd.getFilePath());
			// The definition file is read at construction for both the title and the ids, and an
			// IOException aborts creation.
			Xsf x = nd.loadXsf();
			title = x.getPropertyName();
			id = x.formatIdArray();
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public String[] formatId() {
			try {
				return formatId(false);
			} catch (IOException e) {
				return id;
			}
		}

		public String[] formatId(boolean reload) throws IOException {
			if (reload) {
				// A reload rereads the file and updates the title, returning fresh ids without
				// storing them in id.
				Xsf x = getSource().loadXsf();
				title = x.getPropertyName();
				return x.formatIdArray();
			}
			return id;
		}

	}

	/**
	 * 定義参照元です.
	 */
	static class XsfSource extends AbstractSource<Xsf> {

		private String[] id;

		public XsfSource(Xsf x, RootContext c, String fp) {
			super(x, c, fp);
			id = x.formatIdArray();
		}

		@Override
		public String getTitle() {
			// The title and ids are read from the held Xsf on every call.
			return getSource().getPropertyName();
		}

		@Override
		public String[] formatId() {
			return getSource().formatIdArray();
		}

	}

	/**
	 * The source object is the id array itself, with a caller-given title; getSource builds it
	 * from a map entry.
	 */
	static class IDArraySource extends AbstractSource<String[]> {
		private String title;

		public IDArraySource(String title, String[] s, RootContext c, String fp) throws IOException {
			super(s, c, fp);
			this.title = title;
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public String[] formatId() {
			return getSource();
		}
	}

	/**
	 * 指定のオブジェクトから参照元を取得します.
	 *
	 * @param obj オブジェクト
	 * @param r ルートコンテキスト
	 * @param filePath ファイルパス
	 */
	public static SearchSource getSource(Object obj, RootContext r, String filePath) throws IOException, ParseException {
		// A null object or context is rejected; filePath is used only for Xsf and map-entry
		// sources, while the others take the path from their object.
		if (obj == null) {
			throw new IllegalArgumentException("Null Object");
		}
		if (r == null) {
			throw new IllegalArgumentException("Null Object");
		}

		// ProjectNode is tested before Project, and any unmatched type throws with the object's
		// string.
		if (obj instanceof ProjectNode) {
			return new ProjectNodeSource((ProjectNode) obj, r);

		} else if (obj instanceof Project) {
			return new ProjectSource((Project) obj, r);

		} else if (obj instanceof AspectNode) {
			return new AspectNodeSource((AspectNode) obj, r);

		} else if (obj instanceof Xsf) {
			return new XsfSource((Xsf) obj, r, filePath);

		} else if (obj instanceof Map.Entry) {
			// A map entry supplies the tab title as its key and the ids as its value.
			@SuppressWarnings("unchecked")
			Map.Entry<String, String[]> ent = (Map.Entry<String, String[]>) obj;
			return new IDArraySource(ent.getKey(), ent.getValue(), r, filePath);

		} else {
			throw new IllegalArgumentException(obj.toString());
		}
	}
}
