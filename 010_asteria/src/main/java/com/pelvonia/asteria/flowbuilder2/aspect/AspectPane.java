/*
 * Edits an Xsf definition set and its list of Format entries in a split pane. The left list always
 * shows the Xsf at row 0 and its formats after it, and choosing a row switches the right side
 * between a navigator card for the file and set properties and an editor card holding one
 * AspectEditor. A button strip under the cards sends its commands to whichever card is showing, so
 * the navigator or the editor handles save, review, add and remove. Edits are written back into
 * the shared xsf and list model before each switch, and a save sends the whole xsf through the
 * server client and then may open the synchronize dialog. initPane must run first, because most
 * other methods read the xsf and rootContext fields it sets.
 */
package com.pelvonia.asteria.flowbuilder2.aspect;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectUtil.ComponentEntry;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectUtil.FormatEntry;
import com.pelvonia.asteria.flowbuilder2.aspect.SynchronizeDialog.SearchSource;
import com.pelvonia.asteria.flowbuilder2.base.BaseUtil;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileUtil;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.search.SearchEngine;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowengine2.aspect.AspectMessage;
import com.pelvonia.asteria.flowengine2.aspect.AspectModel.FormatType;
import com.pelvonia.asteria.flowengine2.aspect.Format;
import com.pelvonia.asteria.flowengine2.aspect.Property;
import com.pelvonia.asteria.flowengine2.aspect.Xsf;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.util.uuid.UUID;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.AbstractMap.SimpleEntry;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The left component is the format list inside a scroll pane and the right component is a
 * BodyPane; both are built in the constructor and never replaced.
 */
public class AspectPane extends JSplitPane implements ListSelectionListener, FocusListener {

	public static final String PANE_EDITOR = "editpane";
	public static final String PANE_NAVIGATOR = "navigator";
	/**
	 * isSaved turns true after a save the server does not answer with an error status. isEdited
	 * records changes made to the xsf but not yet saved, and readOnly is the inverse of the last
	 * setEditable call.
	 */
	private boolean isSaved = false, isEdited = false, readOnly = false;

	/**
	 * Row 0 of this list's model holds the Xsf and each later row holds one of its Format objects,
	 * in the order that xsf.getFormats returned them.
	 */
	private JList formatList = null;
	private BodyPane body = null;
	private RootContext rootContext = null;
	/**
	 * Stays null until initPane receives a non-null Xsf; isDeleted reports true while it is null.
	 */
	private Xsf xsf = null;
	

	/**
	 * The listener is passed down to every button in the ButtonPane, in addition to the pane's own
	 * forwarding, so an outside handler sees the same commands, such as "close".
	 */
	public AspectPane(ActionListener listener) {
		formatList = new JList();
		formatList.setModel(new DefaultListModel());
		formatList.setCellRenderer(new CellRenderer());
		formatList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		formatList.setMinimumSize(new Dimension(150, 110));
		JScrollPane scrollPane = new JScrollPane(formatList);
		scrollPane.setMinimumSize(new Dimension(150, 110));
		// Registers this pane so that every committed selection in the list goes through
		// valueChanged and then doSetup.
		formatList.addListSelectionListener(this);
		//
		body = new BodyPane(listener);
		//
		setLeftComponent(scrollPane);
		// The body is built once here; later calls reach its navigator, editor and buttons through
		// getBody.
		setRightComponent(body);
		setDividerSize(5);
	}
	/**
	 * 保存に成功した場合 TRUEを返す。
	 */
	public boolean isSaved() { return isSaved; }
	/**
	 * 設定ファイルが削除された場合 TRUEを返す。
	 */
	public boolean isDeleted() { return xsf == null; }
	/**
	 * データの編集後、保存されていない場合 TRUEを返す。
	 */
	public boolean isEdited() { return isEdited || getBody().getEditor().isEditing(); }

	/**
	 * The stored readOnly flag is read later by valueChanged, by the navigator's double-click add
	 * and by ButtonPane.setButtonEnabled, so it affects panes set up after this call.
	 */
	public void setEditable(boolean b) {
		readOnly = !b;
		getBody().setEditable(b);
	}

	public void initPane(RootContext context, Xsf xsf) {
		initPane(context, xsf, false);
	}
	/**
	 * 設定ファイルを表示する。
	 */
	public void initPane(RootContext context, Xsf xsf, boolean createXsf) {
		// A null context hides the pane and leaves the list, xsf and rootContext exactly as they
		// were.
		if (context == null) {
			setVisible(false);
			return;
		}
		//
		if (xsf != null) {
			// The navigator's text fields are filled before the list is rebuilt, so they already
			// hold the new file's values when the selection below brings the navigator card
			// forward.
			getBody().getNavigator().initPane(xsf, createXsf);
		}
		//
		JList lst = getList();
		DefaultListModel model = (DefaultListModel) lst.getModel();
		// The list is cleared even when xsf is null, in which case it stays empty and nothing is
		// selected.
		model.removeAllElements();
		if (xsf != null) {
			model.addElement(xsf);
			List fmts = xsf.getFormats();
			if (fmts.size() != 0) {
				for (int ff = 0; ff < fmts.size(); ff++) {
					Format fmt = (Format) fmts.get(ff);
					model.addElement(fmt);
				}
			}
			// Selecting row 0 fires a committed selection event, which reaches doSetup with the
			// Xsf and so shows the navigator card.
			lst.setSelectedIndex(0);
		}
		//
		rootContext = context;
		// Both fields are assigned after the list selection above, so any doSetup run from that
		// selection still sees the previous values.
		this.xsf = xsf;
		//
		setVisible(true);
	}
	/**
	 * 左側の編集オブジェクトリスト @see CellRenderer を選択すると
	 * 右側の詳細部分が切り替わる。
	 */
	public void valueChanged(ListSelectionEvent e) {
		// Returns -1 when the selection has been cleared, and that case is ignored.
		JList list = getList();
		int index = list.getSelectedIndex();
		// Only events not flagged as adjusting reach doSetup. The synthetic events built in
		// setupEntryEditor, doAdd and doRemove pass true, so the selection change made just
		// before each of them is what reaches doSetup.
		if (index != -1) {
			if (e.getValueIsAdjusting())
				return;
			DefaultListModel mdl = (DefaultListModel) list.getModel();
			Object value = mdl.elementAt(index);
			//
			doSetup(value, readOnly);
		}
	}
	/**
	 * フォーマット追加後に、編集エディタを表示する。
	 */
	protected String setupEntryEditor(Format fmt) {
		// Without a loaded xsf nothing is added and null is returned.
		if (xsf != null) {
			// The new format gets the next name that the xsf generates, so its default name
			// follows the existing ones.
			fmt.setAttr("name", xsf.nextFormatName());
			JList fmtlst = getList();
			DefaultListModel model = (DefaultListModel) fmtlst.getModel();
			// The format is appended to the xsf and to the list model in the same step, which
			// keeps list row n+1 matched to the xsf's format n.
			xsf.addContent(fmt);
			model.addElement(fmt);
			//
			int idx = model.getSize() - 1;
			fmtlst.setSelectedIndex(idx);
			// The selection change just above runs doSetup through its own event; this explicit
			// call passes an adjusting event, which valueChanged ignores.
			valueChanged(new ListSelectionEvent(this, fmtlst.getSelectedIndex(), model.getSize() - 1, true));

			// Reads the id from the editor that doSetup just installed; for a format with no ID,
			// setupPane has already given it a new UUID.
			return getSelectedFormatId();
		}
		return null;
	}

	/**
	 * Returns null when the editor card holds no AspectEditor yet.
	 */
	protected String getSelectedFormatId() {
		return getBody().getEditor().getId();
	}
	/**
	 * 編集エディタを表示する。
	 */
	protected void doSetup(Object value, boolean readonly) {
		// A Format opens the editor card; any other value, which in this list is the Xsf in row 0,
		// returns to the navigator.
		BodyPane b = getBody();
		// setupPane matches the format to one of the navigator's type entries so that it can get
		// the right kind of AspectEditor.
		if (value instanceof Format) {
			Format fmt = (Format) value;
			b.setupPane(b.getNavigator().findFormatEntry(fmt), fmt, readonly);
		} else {
			// Pending editor changes are written into the xsf and the list before leaving the
			// editor, so that switching rows does not lose them.
			if (b.getEditor().isEditing()) {
				updateXSFData();
				// Clearing the editor's flag stops a later switch from writing the same changes
				// back a second time, while the pane-level isEdited keeps the file marked as
				// unsaved.
				b.getEditor().getBody().edited = false;
				isEdited = true; // 保存しない場合
			}
			b.selectPane(PANE_NAVIGATOR);
			b.repaint();
		}
	}
	public JList getList() { return formatList; }
	protected BodyPane getBody() { return body; }
	/**
	 * リレーションを検索する。
	 */
	protected List searchRelation(String[] formatid) throws IOException {
		// The search runs against the same root context that initPane received; doRemove treats a
		// non-empty result as a reference that blocks the delete.
		SearchEngine engine = new SearchEngine(rootContext);
		return engine.searchAspectOrientated(formatid);
	}
	/**
	 * 設定ファイルを保存する。
	 */
	protected AspectMessage saveXSF(Xsf x)
			throws AsteriaClientException, IOException {
		// The request carries the Xsf object under "data" and its current path under "file.path",
		// sent as a "save" AspectMessage.
		HashMap param = new HashMap();
		param.put("data", x);
		param.put("file.path", x.getFilePath());
		// rootContext must be a ServerHomeNode here, because the deploy client is taken from it.
		FlowDeployClient client = ((ServerHomeNode) rootContext).getClient();
		AspectMessage response = client.communicateAspect(new AspectMessage("save", param));
		//
		Map map = response.getParam();
		// Both flags change only when the "status" field of the response does not report an
		// error.
		if (!"error".equals(map.get("status"))) {
			// After a successful answer the pane counts as saved and unedited; any other status
			// value than "error", including a missing one, counts as success.
			isSaved = true;
			isEdited = false;
		}
		return response;
	}
	/**
	 * リストのオブジェクトが変更された場合にデータを更新する。
	 */
	@SuppressWarnings("unchecked")
	protected void updateXSFData() {
		// The editor holds two Format objects: getFormat returns the edited copy and getOldFormat
		// returns the one currently stored in the xsf and the list.
		EditorPane edit = getBody().getEditor();
		AspectEditor aed = edit.getBody();
		JList fmtlst = getList();
		DefaultListModel model = (DefaultListModel) fmtlst.getModel();
		Format f = aed.getFormat();
		Format old = aed.getOldFormat();
		// The edited copy takes over the stored format's ID, so getFormatByID and duplicate checks
		// keep finding it under the same identity.
		f.setID(old.getID());
		// When the editor reports a property error, the old name is put back so that an invalid
		// name is never stored.
		if (aed.verifyProperties() != null) {
			f.setAttr("name", old.getAttr("name"));
		}
		// The new format takes the old one's position in the xsf, and the list row is then
		// replaced by locating the old object in the model.
		xsf.setContent(xsf.indexOf(old), f);
		xsf.removeContent(old);
		// The model row must still hold the old object here; if the old format has already been
		// removed from the model, indexOf gives -1.
		model.setElementAt(f, model.indexOf(old));
		// The new object becomes the editor's stored format, so the next flush finds it in the
		// model and in the xsf.
		aed.oldFormat = f;
	}
	/**
	 * 同期ダイアログを表示する。 
	 * @param source
	 * @param sync 保存時にプロジェクトを同期する場合 TRUE
	 */
	protected void showSynchronizeDialog(SynchronizeDialog.SearchSource source, boolean sync) {
		// The dialog is modeless and gets the review title; init receives whether saving should
		// also synchronize the project.
		SynchronizeDialog dlg = SynchronizeDialog.getDialog(Application.getInstance()
				.getMainFrame(), UI.DEFINITION_REVIEW, false);
		(dlg).addPane(source);
		dlg.init(sync);
		dlg.setVisible(true);
	}
	/**
	 * 重複したdefinitionSetNameを検索する。
	 * 指定された名前のdefinition setを検索し、該当するdefinition setが存在する
	 * 場合TRUEを返す。
	 */
	protected boolean duplicateDefSetName(String name, String ignoreId) {
		// The scan begins at row 1 because row 0 holds the Xsf, not a Format.
		JList fmtlst = getList();
		DefaultListModel model = (DefaultListModel) fmtlst.getModel();
		Format f = null;
		int len = model.getSize();
		// Example: with formats named A (id 1) and B (id 2), checking name "B" with ignoreId 1
		// returns true, and with ignoreId 2 it returns false.
		for (int ii = 1; ii < len; ii++) {
			f = (Format) model.getElementAt(ii);
			// The format whose ID equals ignoreId, normally the one being edited, is skipped so
			// that it is not counted as its own duplicate.
			if (!f.getID().equals(ignoreId)) {
				if (f.getAttr("name").equals(name)) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * @see FocusEvent
	 */
	public void focusGained(FocusEvent e) {
	}
	/**
	 * definition set名がフォーカスが外れるときに重複していないか
	 * チェックする。
	 */
	public void focusLost(FocusEvent e) {
		// Reacts only to focus leaving a text field, which is the definition set name field on
		// editors that setupPane registered this pane with.
		if (e.getID() == FocusEvent.FOCUS_LOST) {
			if (e.getSource() instanceof JTextField) {
				JTextField txt = (JTextField) e.getSource();
				String name = txt.getText();
				Format fmt = getBody().getEditor().getBody().getOldFormat();
				// The field's text is compared against the other formats' stored names, leaving
				// out the format being edited.
				if (duplicateDefSetName(name, fmt.getID())) {
					// A duplicate name is replaced by the stored name before error 2005 is shown,
					// so the field never keeps a clashing value.
					txt.setText(fmt.getAttr("name"));
					MessageDialog.showError(2005, name);
				}
			}
		}
	}

	/**
	 * オブジェクトリストのセルを表示するクラス
	 */
	public class CellRenderer extends DefaultListCellRenderer {
		/**
		 * Used to draw a gray line under the Xsf row, setting it apart from the format rows below
		 * it.
		 */
		private Border xsfBorder = null;

		public CellRenderer() {
			Border border = UIManager.getBorder("List.focusSelectedCellHighlightBorder");
			Insets insets;
			// When the look and feel has no focus border, insets of (0, 2, 2, 2) are used, giving
			// a two-pixel underline.
			if (border == null) {
				insets = new Insets(0, 2, 2, 2);
			} else {
				insets = border.getBorderInsets(this);
			}
			xsfBorder = new UnderLineBorder(insets.top, insets.right, insets.bottom,
					insets.left, new Color(120, 120, 120));
		}

		/**
		 * Rows hold either the Xsf or a Format; the cell text is the property name or the "name"
		 * attribute, and anything else shows "UnKnown" with the unknown-object icon.
		 */
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			String name = "UnKnown";
			Icon icon = IconConstants.UNKNOWN_OBJECT;
			if (value instanceof Format) {
				Format format = (Format) value;
				name = format.getAttr("name");
				FormatType ft = format.getFormatType();
				if (ft.image() != null)
					icon = IconConstants.getImageIcon(ft.image());
			} else if (value instanceof Xsf) {
				Xsf x = (Xsf) value;
				name = x.getPropertyName();
				icon = IconConstants.getImageIcon("definition32.png");
			}
			// The display name is passed instead of the object, so the default renderer draws the
			// name text rather than the object's string form.
			super.getListCellRendererComponent(list, name, index, isSelected,
					cellHasFocus);
			setIcon(icon);
			//
			if (value instanceof Xsf) {
				if (cellHasFocus == false) {
					setBorder(xsfBorder);
				} else {
					setBackground(list.getSelectionBackground());
					setForeground(list.getSelectionForeground());
				}
			}
			return this;
		}
	}
	/**
	 * Definition Setを表示する場合に区分線を表示するクラス
	 */
	public class UnderLineBorder extends AbstractBorder {
		/**
		 * The four insets are stored apart from Insets objects, and computeInsets copies them into
		 * whatever Insets it is handed.
		 */
		private Color color;
		private int top, left, right, bottom;

		/**
		 * The order of the parameters is top, right, bottom, left; CellRenderer passes its values
		 * in that same order.
		 */
		public UnderLineBorder(int top, int right, int bottom, int left, Color color) {
			this.top = top;
			this.right = right;
			this.bottom = bottom;
			this.left = left;
			this.color = color;
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width,
				int height) {
			// Paints only a filled strip along the bottom. Example: for a 100 x 20 cell with left,
			// right and bottom insets of 2, the rectangle is x 2, y 18, width 96, height 2.
			Insets insets = getBorderInsets(c);
			// Remember the original color
			Color oldColor = g.getColor();
			g.translate(x, y); // Translate the origin
			g.setColor(color); // And paint the bottom line
			// The strip is bottom pixels tall and lies between the left and right insets; the top
			// inset is reserved as space but never painted.
			g.fillRect(insets.left, height - insets.bottom, width - insets.right
					- insets.left, insets.bottom);
			g.translate(-x, -y); // Translate the origin back
			g.setColor(oldColor); // And restore the original color
		}

		@Override
		public Insets getBorderInsets(Component c) {
			// Each call returns a new Insets, so callers may change the result without affecting
			// the border.
			return getBorderInsets();
		}

		@Override
		public Insets getBorderInsets(Component c, Insets insets) {
			return computeInsets(insets);
		}

		public Insets getBorderInsets() {
			return computeInsets(new Insets(0, 0, 0, 0));
		}

		/**
		 * Overwrites the given object in place and returns it; the two-argument getBorderInsets
		 * relies on this to reuse the caller's Insets.
		 */
		private Insets computeInsets(Insets insets) {
			insets.left = left;
			insets.top = top;
			insets.right = right;
			insets.bottom = bottom;
			return insets;
		}
	}
	/**
	 * Editorの下部にあるボタンペインを表示する。
	 */
	public class ButtonPane extends JComponent implements ActionListener {
		/**
		 * The two mode values choose which command set the four buttons carry; the buttons show
		 * the navigator set when the pane is built.
		 */
		public static final int NAVIGATOR = 1;
		public static final int DEFINITION = 2;

		/**
		 * Each row holds the label, the icon file and the action command, and row n is applied to
		 * child component n by setTextAndIcon.
		 */
		private String naviButtons[][] = {
			{UI.NEW_FORMAT_FROM_SELECTION, "definition_add.png", "newformat"},
			{UI.DEFINITION_RELATION_TABLE, "find_again.png", "review"},
			{UI.LABEL_SAVE, "save.png", "save"},
			{UI.CANCEL, "cancel24.png", "close"},
		};
		private String defButtons[][] = {
			{UI.DEFINITION_RELATION_TABLE, "find_again.png", "review"},
			{UI.LABEL_SAVE, "save.png", "save"},
			{UI.LABEL_DELETE, "delete.png", "remove"},
			{UI.CANCEL, "cancel24.png", "close"},
		};
		/**
		 * The pane that the buttons currently forward to; BodyPane.selectPane switches it between
		 * the navigator and the editor.
		 */
		private ActionListener actionListener = null;
		private int buttonmode = NAVIGATOR;

		/**
		 * Children 0 to 3 are the four buttons, and the label and the two radio buttons are added
		 * after them, which the index-based lookups elsewhere depend on.
		 */
		@SuppressWarnings("serial")
		public ButtonPane(ActionListener listener) {
			SpringLayout layout = new SpringLayout();
			setLayout(layout);
			//
			JButton btn = new JButton(naviButtons[0][0], IconConstants
					.getImageIcon(naviButtons[0][1]));
			btn.setActionCommand(naviButtons[0][2]);
			btn.setHorizontalTextPosition(SwingConstants.CENTER);
			btn.setVerticalTextPosition(SwingConstants.BOTTOM);
			btn.addActionListener(this);
			if (listener != null) {
				btn.addActionListener(listener);
			}
			//
			JButton btn2 = new JButton(naviButtons[1][0], IconConstants.getImageIcon(naviButtons[1][1]));
			btn2.setActionCommand(naviButtons[1][2]);
			btn2.setHorizontalTextPosition(SwingConstants.CENTER);
			btn2.setVerticalTextPosition(SwingConstants.BOTTOM);
			btn2.addActionListener(this);
			if (listener != null) {
				btn2.addActionListener(listener);
			}
			//
			JButton btn3 = new JButton(naviButtons[2][0], IconConstants
					.getImageIcon(naviButtons[2][1]));
			btn3.setActionCommand(naviButtons[2][2]);
			btn3.setHorizontalTextPosition(SwingConstants.CENTER);
			btn3.setVerticalTextPosition(SwingConstants.BOTTOM);
			btn3.addActionListener(this);
			if (listener != null) {
				btn3.addActionListener(listener);
			}
			//
			JButton btn4 = new JButton(naviButtons[0][0], IconConstants.getImageIcon(naviButtons[3][1]));
			btn4.setActionCommand(naviButtons[3][2]);
			btn4.setHorizontalTextPosition(SwingConstants.CENTER);
			btn4.setVerticalTextPosition(SwingConstants.BOTTOM);
			btn4.addActionListener(this);
			if (listener != null) {
				btn4.addActionListener(listener);
			}
			//
			add(btn);
			add(btn2);
			add(btn3);
			add(btn4);
			//
			ActionListener radioListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The radio choice is written to the static AspectDialog.SAVE_OPTION, so it is
					// shared by every pane and restored the next time a ButtonPane is built.
					AspectDialog.SAVE_OPTION = "syncall".equals(e.getActionCommand());
				}
			};
			ButtonGroup bg = new ButtonGroup();
			JRadioButton notSync = new JRadioButton(UI.NO_SYNC);
			JRadioButton syncAll = new JRadioButton(UI.SYNC_ALL_PROJECT);
			bg.add(notSync);
			bg.add(syncAll);
			JLabel lb = new JLabel(UI.SAVE_OPTION);
			add(lb);
			add(notSync);
			add(syncAll);
			notSync.setActionCommand("nosync");
			syncAll.setActionCommand("syncall");
			notSync.addActionListener(radioListener);
			syncAll.addActionListener(radioListener);
			// The initial radio selection mirrors the stored static option.
			if (AspectDialog.SAVE_OPTION) {
				syncAll.setSelected(true);
			} else {
				notSync.setSelected(true);
			}
			//
			layout.putConstraint(SpringLayout.WEST, lb, 4, SpringLayout.WEST, this);
			layout.putConstraint(SpringLayout.SOUTH, lb, -2, SpringLayout.SOUTH, this);
			layout.putConstraint(SpringLayout.WEST, notSync, 4, SpringLayout.EAST, lb);
			layout.putConstraint(SpringLayout.WEST, syncAll, 8, SpringLayout.EAST, notSync);
			layout.putConstraint(SpringLayout.BASELINE, notSync, 0, SpringLayout.BASELINE, lb);
			layout.putConstraint(SpringLayout.BASELINE, syncAll, 0, SpringLayout.BASELINE, lb);
			//
			layout.putConstraint(SpringLayout.WEST, btn, 4, SpringLayout.WEST, this);
			layout.putConstraint(SpringLayout.WEST, btn2, 4, SpringLayout.EAST, btn);
			layout.putConstraint(SpringLayout.WEST, btn3, 4, SpringLayout.EAST, btn2);
			layout.putConstraint(SpringLayout.WEST, btn4, 4, SpringLayout.EAST, btn3);
			// The buttons sit 4 pixels above the radio row, and the label and radios are pinned to
			// the bottom edge, so the whole strip is laid out from the bottom up.
			layout.putConstraint(SpringLayout.SOUTH, btn, -4, SpringLayout.NORTH, notSync);
			layout.putConstraint(SpringLayout.SOUTH, btn2, -4, SpringLayout.NORTH, notSync);
			layout.putConstraint(SpringLayout.SOUTH, btn3, -4, SpringLayout.NORTH, notSync);
			layout.putConstraint(SpringLayout.SOUTH, btn4, -4, SpringLayout.NORTH, notSync);
			setTextAndIcon(naviButtons);
		}

		/**
		 * Only the first btns.length children are visited, which are the four buttons, so the
		 * label and radio buttons keep their own text.
		 */
		void setTextAndIcon(String[][] btns) {
			Dimension size = null;
			for (int ii = 0; ii < btns.length; ii++) {
				Component cmp = getComponent(ii);
				if (!(cmp instanceof JButton))
					continue;
				JButton btn = (JButton) getComponent(ii);
				if (size == null) {
					size = btn.getPreferredSize();
				} else {
					// The size used is the largest preferred size found among the buttons, taken
					// before their text and icon change, and every button gets that same size.
					size.width = Math.max(size.width, btn.getPreferredSize().width);
					size.height = Math.max(size.height, btn.getPreferredSize().height);
				}
				btn.setText(btns[ii][0]);
				btn.setIcon(IconConstants.getImageIcon(btns[ii][1]));
				btn.setActionCommand(btns[ii][2]);
			}
			for (int ii = 0; ii < btns.length; ii++) {
				Component cmp = getComponent(ii);
				if (!(cmp instanceof JButton))
					continue;
				JButton btn = (JButton) getComponent(ii);
				btn.setPreferredSize(size);
			}
			//
			setPreferredSize(new Dimension(size.width * 4 + 8, size.height + 24));
		}
		/**
		 * 読み取り専用の場合、モードに応じてボタンの有効・無効を設定する。
		 */
		public void setButtonEnabled(int mode) {
			// In editable mode this returns at once and leaves every button enabled.
			if (readOnly == false)
				return;
			//
			if (NAVIGATOR == mode) {
				((JButton) getComponent(0)).setEnabled(false);
				((JButton) getComponent(1)).setEnabled(true);
				((JButton) getComponent(2)).setEnabled(false);
				((JButton) getComponent(3)).setEnabled(true);
			} else if (DEFINITION == mode) {
				((JButton) getComponent(0)).setEnabled(true);
				((JButton) getComponent(1)).setEnabled(false);
				((JButton) getComponent(2)).setEnabled(false);
				((JButton) getComponent(3)).setEnabled(true);
			}
		}
		/**
		 * リストの選択が切り替わった時にボタン表示を設定する。
		 */
		public void layoutButtons(int mode) {
			// The mode given is compared with the one currently shown, so a repeated call does not
			// relabel or revalidate the buttons.
			if (mode == buttonmode) 
				return;
			buttonmode = mode;
			if (NAVIGATOR == mode) {
				setTextAndIcon(naviButtons);
				setButtonEnabled(mode);
				revalidate();
			} else if (DEFINITION == mode) {
				setTextAndIcon(defButtons);
				setButtonEnabled(mode);
				revalidate();
			}
		}

		public int getButtonMode() { return buttonmode; } 

		public void setActionListener(ActionListener listener) { actionListener = listener; }

		/**
		 * Synchronizing is never offered when no xsf is loaded or it holds no formats; otherwise
		 * the result follows the selected radio button.
		 */
		public boolean getSaveOption() {
			if (xsf == null) {
				return false;
			} else if (xsf.formatCount() == 0) {
				return false;
			}
			for (Component c : getComponents()) {
				if (c instanceof JRadioButton) {
					JRadioButton b = (JRadioButton) c;
					if (b.isSelected()) {
						return "syncall".equals(b.getActionCommand());
					}
				}
			}
			return false;
		}

		/**
		 * Matches on the action command the button carries now, so "save" and "close" are found in
		 * either mode, while "newformat" is found only in navigator mode.
		 */
		public JButton getButton(String actionCommand) {
			for (Component c : getComponents()) {
				if (c instanceof JButton) {
					JButton b = (JButton) c;
					if (b.getActionCommand().equals(actionCommand)) {
						return b;
					}
				}
			}
			return null;
		}

		/**
		 * Each button click is passed to the current handler pane, in addition to the outside
		 * listener added in the constructor.
		 */
		public void actionPerformed(ActionEvent e) {
			if (actionListener != null) {
				actionListener.actionPerformed(e);
			}
		}
	}
	/**
	 * Editor部分のエリアを管理するクラス。具体的な編集部分はEditorPaneが
	 * Cardレイアウトで管理される。
	 */
	@SuppressWarnings("serial")
	public class BodyPane extends JComponent {

		/**
		 * Child 0 is the card panel and child 1 is the ButtonPane, and inside the panel card 0 is
		 * the navigator's scroll pane and card 1 is the EditorPane; the getters below depend on
		 * these positions.
		 */
		public BodyPane(ActionListener listener) {
			super();
			SpringLayout layout = new SpringLayout();
			setLayout(layout);
			//
			JPanel panel = new JPanel();
			CardLayout cardlayout = new CardLayout();
			panel.setLayout(cardlayout);
			NavigatorPane navi = new NavigatorPane();
			JScrollPane sp = new JScrollPane(navi);
			EditorPane ep = new EditorPane();
			panel.add(sp, PANE_NAVIGATOR);
			panel.add(ep, PANE_EDITOR);
			panel.setBorder(new LineBorder(new Color(180, 180, 180), 1, false));
			sp.setBorder(null);
			sp.setViewportBorder(null);
			add(panel);
			//
			ButtonPane btns = new ButtonPane(listener);
			// The navigator handles the buttons at first, matching the navigator button set the
			// ButtonPane starts with.
			btns.setActionListener(navi);
			add(btns);
			//
			layout.putConstraint(SpringLayout.WEST, btns, 0, SpringLayout.WEST, this);
			layout.putConstraint(SpringLayout.EAST, btns, 0, SpringLayout.EAST, this);
			layout.putConstraint(SpringLayout.SOUTH, btns, 0, SpringLayout.SOUTH, this);
			//
			layout.putConstraint(SpringLayout.WEST, panel, 0, SpringLayout.WEST, this);
			layout.putConstraint(SpringLayout.EAST, panel, 0, SpringLayout.EAST, this);
			layout.putConstraint(SpringLayout.NORTH, panel, 0, SpringLayout.NORTH, this);
			// The card panel takes up all space down to 4 pixels above the button strip.
			layout.putConstraint(SpringLayout.SOUTH, panel, -4, SpringLayout.NORTH, btns);
		}
		/**
		 * Editorのカードレイアウトの切り替え。パネルが表示されると同時に
		 * ボタンペインも再設定される。
		 */
		public void selectPane(String name) {
			// Showing a card also switches the button set and the handler, so the buttons always
			// act on the visible card.
			JPanel panel = getPanel();
			CardLayout layout = (CardLayout) panel.getLayout();
			layout.show(panel, name);
			// ボタンペインの更新
			ButtonPane btn = (ButtonPane) getComponent(1);
			boolean bNavigator = PANE_NAVIGATOR.equals(name);
			btn.layoutButtons(bNavigator ? ButtonPane.NAVIGATOR : ButtonPane.DEFINITION);
			btn.setActionListener(bNavigator ? (ActionListener) getNavigator() : (ActionListener) getEditor());
		}
		/**
		 * ボタンペインを取得する。
		 */
		public ButtonPane getButtonPane() { return (ButtonPane) getComponent(1); }

		public boolean getSaveOption() { return getButtonPane().getSaveOption(); }

		public JPanel getPanel() { return (JPanel) getComponent(0); }

		/**
		 * Takes the second card from the panel, which the constructor added as the EditorPane.
		 */
		public EditorPane getEditor() { return (EditorPane) getPanel().getComponent(1); }

		/**
		 * The navigator sits inside a scroll pane, so it is reached through that pane's viewport.
		 */
		public NavigatorPane getNavigator() {
			JScrollPane sp = (JScrollPane) getPanel().getComponent(0);
			return (NavigatorPane) sp.getViewport().getView();
		}

		/**
		 * The button state is refreshed for the current mode so that read-only limits apply at
		 * once.
		 */
		public void setEditable(boolean b) {
			NavigatorPane n = getNavigator();
			n.setEditable(b);
			getButtonPane().setButtonEnabled(getButtonPane().getButtonMode());
		}

		/**
		 * Returns true on every path. Example: a format added by doAdd has no ID when it arrives
		 * here, so it gets a new UUID, newCreate becomes true and the pane is marked edited.
		 */
		public boolean setupPane(FormatEntry<FormatType, Icon> ent, Format format, boolean readonly) {
			boolean newCreate = false;
			EditorPane edit = getEditor();
			// Pending changes in the outgoing editor are written into the xsf before that editor
			// is replaced.
			if (edit.isEditing()) {
				updateXSFData();
				isEdited = true;
			}
			//
			AspectEditor editor = AspectEditor.getEditor(ent, readonly);
            // Editable editors get this pane as the name field's focus listener, which runs the
            // duplicate-name check in focusLost; setEditor removes it again from non-read-only
            // editors it takes out.
            if (!readonly) {
                editor.addDefSetNameFocusListener(AspectPane.this);
                edit.setEditor(editor);
                //
    			if (format == null) {
    				format = new Format(ent.getKey().typeString());
    				format.setAttr("name", xsf.nextFormatName());
    				format.addContent(AspectUtil.createFormatDescription());
    				format.setID(new UUID().toString());
    				newCreate = true;
    			} else {
    				if (format.getID() == null) {
    					format.setID(new UUID().toString());
    					newCreate = true;
    				}
    			}
    			if (newCreate == true) {
    				isEdited = true;
    			}
            } else {
                edit.setEditor(editor);
            }
			edit.initPane(format, newCreate);
			// The editor card is shown after the editor has been filled, and this also switches
			// the buttons to the definition set.
			selectPane(PANE_EDITOR);
			//
			revalidate();
			edit.focusBody();
			return true;
		}

	}
	/**
	 * NavigatorPane
	 */
	@SuppressWarnings("serial")
	public class NavigatorPane extends JComponent implements ActionListener {
		/**
		 * Builds three label and text field pairs, so the file name, set name and description
		 * fields are children 1, 3 and 5, followed by the title label and the format type list.
		 */
		public NavigatorPane() {
			super();
			SpringLayout layout = new SpringLayout();
			setLayout(layout);
			//
			String[] controls = new String[] {UI.FILENAME, UI.DEFINITION_SET_NAME, UI.LABEL_DESCRIPTION};
			JLabel lb = null;
			JTextField c = null;
			Component prev = null;
			int w = 0, h = 0;
			for (String nm : controls) {
				lb = new JLabel(nm + " ");
				c = new JTextField();
				w = Math.max(lb.getPreferredSize().width, w);
				h = Math.max(lb.getPreferredSize().height, h);
				layout.putConstraint(SpringLayout.WEST, lb, 2, SpringLayout.WEST, this);
				layout.putConstraint(SpringLayout.WEST, c, 2, SpringLayout.EAST, lb);
				if (prev == null) {
					layout.putConstraint(SpringLayout.NORTH, lb, 8, SpringLayout.NORTH, this);
				} else {
					layout.putConstraint(SpringLayout.NORTH, lb, 8, SpringLayout.SOUTH, prev);
				}
				layout.putConstraint(SpringLayout.BASELINE, c, 0, SpringLayout.BASELINE, lb);
				if (nm.equals(UI.LABEL_DESCRIPTION)) {
					c.setColumns(30);
				} else {
					c.setColumns(15);
				}
				this.add(lb);
				this.add(c);
				//
				prev = c;
			}
			Component[] lbls = this.getComponents();
			// The three labels, children 0, 2 and 4, get the widest label's size so that the
			// fields line up in a column.
			lbls[0].setPreferredSize(new Dimension(w, h));
			lbls[2].setPreferredSize(lbls[0].getPreferredSize());
			lbls[4].setPreferredSize(lbls[0].getPreferredSize());
			//
			JLabel title = new JLabel(UI.NEW_STREAM_DEFINITION,
					IconConstants.getImageIcon("ViewStream24.png"), SwingConstants.LEFT);
			add(title);
			layout.putConstraint(SpringLayout.WEST, title, 4, SpringLayout.WEST, this);
			layout.putConstraint(SpringLayout.NORTH, title, 8, SpringLayout.SOUTH, prev);
			//
			List<Map.Entry<FormatType, Icon>> icons = AspectUtil.getFormatList("stream");
			//
			final JList list = new JList();
			DefaultListCellRenderer renderer = new DefaultListCellRenderer() {
				public java.awt.Component getListCellRendererComponent(
						JList list, Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					DefaultListModel m = (DefaultListModel) list.getModel();
					FormatEntry<FormatType, Icon> ent = (FormatEntry<FormatType, Icon>) m.elementAt(index);
					JLabel lbl = (JLabel) super.getListCellRendererComponent(list, ent.getDisplayName(), index, isSelected, cellHasFocus);
					lbl.setIcon(ent.getValue());
					return lbl;
				}
			};
			final DefaultListModel model = new DefaultListModel();
			list.setModel(model);
			list.setCellRenderer(renderer);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			MouseAdapter adapter = new MouseAdapter() {
				@SuppressWarnings("unchecked")
				public void mouseClicked(MouseEvent e) {
					// A double click adds a format of the clicked type, unless the pane is
					// read-only.
					if (e.getClickCount() == 2) {
						if (readOnly == false) {
							int index = list.locationToIndex(e.getPoint());
							DefaultListModel mdl = (DefaultListModel) list.getModel();
							FormatEntry ent = (FormatEntry) mdl.elementAt(index);
							doAdd(ent);
						}
					}
				}
			};
			list.addMouseListener(adapter);
			//
	        for (Iterator<Map.Entry<FormatType, Icon>> itr = icons.iterator(); itr.hasNext();) {
	        	model.addElement(itr.next());
	        }
	        JScrollPane sp = new JScrollPane(list);
			add(sp);
			layout.putConstraint(SpringLayout.WEST, sp, 0, SpringLayout.WEST, this);
			layout.putConstraint(SpringLayout.EAST, sp, -4, SpringLayout.EAST, this);
			layout.putConstraint(SpringLayout.NORTH, sp, 4, SpringLayout.SOUTH, title);
			layout.putConstraint(SpringLayout.SOUTH, sp, -8, SpringLayout.SOUTH, this);
		}
		/**
		 * Navigatorに設定ファイル情報を表示する。
		 * @param xsf
		 * @param createXsf TRUEの場合新規XSFファイルを作成する。
		 */
		protected void initPane(Xsf xsf, boolean createXsf) {
			// The fields are read by position: 1 is the file name, 3 the set name and 5 the
			// description.
			this.getComponents();
			JTextField fnm = (JTextField)this.getComponent(1);
			JTextField nm = (JTextField)this.getComponent(3);
			JTextField desc = (JTextField)this.getComponent(5);
			fnm.setText(xsf.getFileName());
			// The file name can be typed only when a new file is being created, and
			// verifyProperties checks for an existing file under that condition.
			fnm.setEditable(createXsf);
			nm.setText(xsf.getPropertyName());
			desc.setText(xsf.getPropertyValue("Description"));
		}
		/**
		 * フォーマット追加後に、編集エディタを表示する。
		 */
		@SuppressWarnings("unchecked")
		protected void doAdd(FormatEntry<FormatType, Icon> ent) {
            // The new format is given a name and a description here but no ID; setupPane assigns
            // the ID when the selection below opens it.
            JList fmtlst = getList();
            DefaultListModel model = (DefaultListModel) fmtlst.getModel();
            Format format = new Format(ent.getKey().typeString());
            format.setAttr("name", xsf.nextFormatName());
            format.addContent(AspectUtil.createFormatDescription());
            xsf.addContent(format);
            model.addElement(format);
            //
            int idx = model.getSize() - 1;
            fmtlst.setSelectedIndex(idx);
            // The selection change just above runs doSetup; this extra call passes an adjusting
            // event, so valueChanged ignores it.
            valueChanged(new ListSelectionEvent(this, fmtlst.getSelectedIndex(), model.getSize() - 1, true));
		}
		/**
		 * リストで選択されたオブジェクトを返す。
		 */
		protected FormatEntry getSelectedFormatEntry() {
			// The type list's scroll pane is the only JScrollPane among the navigator's children,
			// so the first one found is that list.
			for (Component c : getComponents()) {
				if (c instanceof JScrollPane) {
					JScrollPane sp = (JScrollPane) c;
					JList list = (JList) sp.getViewport().getView();
					Object obj = list.getSelectedValue();
					if (obj instanceof FormatEntry) {
						return (FormatEntry) obj;
					}
				}
			}
			return null;
		}
		/**
		 * 設定ファイルのパスを取得する。
		 */
		protected String getFilePath() {
			// Keeps the folder of the current path and puts the field's name there. Example: path
			// "proj/a/old.xsf" with field "new" gives "proj/a/new.xsf", and a path with no "/"
			// gives just "new.xsf".
			String fp = ((JTextField)getComponent(1)).getText();
			if (fp.endsWith(".xsf") == false) {
				fp += ".xsf";
			}
			String filepath = xsf.getFilePath();
			int idx = filepath.lastIndexOf("/");
			if (idx != -1) {
				filepath = filepath.substring(0, idx) + "/" + fp;
			} else {
				filepath = fp;
			}
			return filepath;
		} 
		/**
		 * 設定ファイルのファイル名、ID、説明を設定する。
		 * 編集時に実行される。
		 */
		protected void setParameterValue() {
			// Copies the navigator fields into the xsf before a save.
			String name = getSetName();
			String desc = getDescription();
			Property p;
			// The path is changed only while the file name field is enabled.
			if (((JTextField) getComponent(1)).isEnabled()) {
				xsf.setFilePath(getFilePath());
			}
			//
			p = (Property) (Object) xsf.getProperty("Name");
			// A missing Name property is inserted at content position 0 and a missing Description
			// at position 1, so both come before the formats.
			if (p == null) {
				p = new Property("Name", name);
				xsf.addContent(0, p);
			} else {
				p.setText(name);
			}
			p = (Property) (Object) xsf.getProperty("Description");
			if (p == null) {
				p = new Property("Description", desc);
				xsf.addContent(1, p);
			} else {
				p.setText(desc);
			}
		}
		/**
		 * 設定ファイルの保存ボタンが押された場合注意ダイアログを表示し、
		 * 保存する。
		 */
		@SuppressWarnings("unchecked")
		public void doSave(boolean syncOptionEnabled, SearchSource source) {
			// The field values are copied into the xsf first, so what is sent matches what the
			// user sees.
			setParameterValue();
			AspectMessage response = null;
			try {
				response = saveXSF(xsf);
			} catch (AsteriaClientException ex) {
				MessageDialog.showError(ex);
				return;
			} catch (IOException ex) {
				MessageDialog.showError(ex);
				return;
			}
			// On a server error the message is shown and the method returns without closing;
			// success locks the file name and rewrites row 0 so the list redraws the set name.
			if (response != null) {
				Map map = response.getParam();
				if ("error".equals(map.get("status"))) {
					MessageDialog.showError((String) map.get("message"));
					return;
				} else {
					JTextField txt = (JTextField)getComponent(1);
					if (txt.isEditable()) {
						txt.setEditable(false);
					}
					DefaultListModel model = (DefaultListModel) getList().getModel();
					model.setElementAt(xsf, 0);
					// Clearing the editor's flag keeps isEdited from reporting this content as
					// unsaved after the save.
					getBody().getEditor().setEditing(false);
				}
			}
			// Clicking "close" sends that command to the button's listeners, including the outside
			// listener from the constructor; the synchronize dialog opens after that.
			getBody().getButtonPane().getButton("close").doClick();
			if (source != null) {
				showSynchronizeDialog(source, syncOptionEnabled);
			}
		}
		/**
		 * 保存および表示ボタンの処理。
		 */
		void saveAndReview(ActionEvent e, boolean searchFlag, boolean enableSync) {
			String error = verifyProperties();
			if (error != null) {
				MessageDialog.showError(error);
				return;
			}
			// 同期するかどうかの実行チェック
			SearchSource source = null;
			// The save option is combined with enableSync, so a review-triggered save never
			// synchronizes even when the sync radio is chosen.
			boolean syncDef = enableSync & getBody().getSaveOption();
			// If building the source fails, the error is shown but the save still runs with a null
			// source, so no dialog follows.
			if (syncDef || searchFlag) {
				try {
					source = SynchronizeDialog.getSource(xsf, 
							rootContext, xsf.getFilePath());
				} catch (IOException ex) {
					MessageDialog.showError(ex);
				} catch (ParseException ex) {
					MessageDialog.showError(ex);
				}
			}
			doSave(syncDef, source);
		}

		/**
		 * Navigatorでのボタンを処理する。
		 */
		@SuppressWarnings("unchecked")
		public void actionPerformed(ActionEvent e) {
			if ("newformat".equals(e.getActionCommand())) {
				// フォーマットの追加
				FormatEntry ent = getSelectedFormatEntry();
				if (ent != null) {
					doAdd(ent);
				} else {
					MessageDialog.showError(UI.ERROR_FORMAT_NOT_SELECTED);
				}
			} else if ("save".equals(e.getActionCommand())) {
				saveAndReview(e, false, true);
			} else if ("review".equals(e.getActionCommand())) {
				// 参照
				if (isEdited() == true) {
					if (MessageDialog.showConfirm(UI.CONFIRM_REVIEW_SAVE, 0) == 0) {
						saveAndReview(e, true, false); // 保存
					}
				} else {
					// With nothing unsaved, the pane is closed first and the relation dialog for
					// the whole file is opened.
					getBody().getButtonPane().getButton("close").doClick();
					try {
						showSynchronizeDialog(SynchronizeDialog.getSource(xsf, 
							rootContext, xsf.getFilePath()), false);
					} catch (IOException ex) {
						MessageDialog.showError(ex);
					} catch (ParseException ex) {
						MessageDialog.showError(ex);
					}
				}
			}
		}
		/**
		 * definition set setに追加されたフォーマット情報を検索しリスト上の
		 * エントリと同一かどうか判定する。同一の場合その情報を返す。
		 */
		public FormatEntry findFormatEntry(Format fmt) {
			// Example: a Format whose type equals that of a ComponentEntry matches it only if its
			// "component" attribute equals the entry's component name; a plain entry matches on
			// type alone. The first match is returned, or null if none matches.
			FormatType type = fmt.getFormatType();
			JList list = null;
			for (Component c : getComponents()) {
				if (c instanceof JScrollPane) {
					JScrollPane sp = (JScrollPane) c;
					list = (JList) sp.getViewport().getView();
					for (Enumeration e = ((DefaultListModel) list.getModel()).elements(); e.hasMoreElements();) {
						FormatEntry<FormatType, Icon> fe = (FormatEntry<FormatType, Icon>) e.nextElement();
						if (fe instanceof ComponentEntry) {
							ComponentEntry<FormatType, Icon> ce = (ComponentEntry<FormatType, Icon>) fe;
							if (ce.getKey().type() == type.type() &&
									ce.getComponentName().equals(fmt.getAttr("component"))) {
								return ce;
							}
						} else if (fe.getKey().type() == type.type()) {
							return fe;
						}
					}
				}
			}
			return null;
		}
		/**
		 * 設定ファイル名、definition set名の存在チェック。
		 */
		public String verifyProperties() {
			// Checks run in order: file name empty, file name invalid, file already existing, set
			// name empty, set name invalid; the first failure's message is returned, and null
			// means all passed.
			JTextField t = (JTextField) getComponent(1);
			String s = t.getText();
			if (s == null || s.length() == 0) {
				return UI.ERROR_FILE_NAME;
			}
			if (FileUtil.isValidFileName(s) == false) {
				return BuilderInfo.getInstance().getFormatString(2279, UI.FILENAME, s);
			} else {
				// The existence check applies only to an editable name field, meaning a new file,
				// and is skipped when no root context is set.
				if (t.isEditable() && rootContext != null &&
						rootContext.isFileNameExists(getFilePath())) {
					return BuilderInfo.getInstance().getFormatString(2084, UI.FILENAME, s);
				}
			}
			t = (JTextField) getComponent(3);
			s = t.getText();
			if (s == null || s.length() == 0) {
				return UI.ERROR_NAME;
			}
			if (BaseUtil.isValidName(s) == false) {
				return BuilderInfo.getInstance().getFormatString(2000, UI.DEFINITION_SET, s);
			}
			return null;
		}

		public String getSetName() {
			return ((JTextField) getComponent(3)).getText();
		}

		public String getDescription() {
			return ((JTextField) getComponent(5)).getText();
		}
		/**
		 * 編集可能にするかどうか設定する。
		 */
		public void setEditable(boolean b) {
			// The scroll pane case is tested before the general JComponent case, so the type list
			// is disabled through its view instead of through its scroll pane; labels keep their
			// state.
			for (Component c : getComponents()) {
				if (c instanceof JButton) {
					JButton btn = (JButton) c;
					if (!"close".equals(btn.getActionCommand())) {
						btn.setEnabled(b);
					}
				} else if (c instanceof JScrollPane) {
					JScrollPane sp = (JScrollPane) c;
					JList list = (JList) sp.getViewport().getView();
					list.setEnabled(b);
				} else if (c instanceof JComponent) {
					if (c instanceof JLabel) continue;
					JComponent jc = (JComponent) c;
					jc.setEnabled(b);
				}
			}
		}
	}
	/**
	 * 表示エリアのエディタ部分。
	 */
	@SuppressWarnings("serial")
	public class EditorPane extends JComponent implements ActionListener {

		/**
		 * Holds at most one AspectEditor, as child 0, and every method below reads that position.
		 */
		public EditorPane() {
			super();
			setLayout(new SpringLayout());
			UIManager.getBorder("ScrollPane.viewportBorder");
		}

		public void initPane(Format format, boolean newCreate) {
			// Without an installed editor this does nothing.
			if (getComponentCount() <= 0) return;
			AspectEditor e = (AspectEditor) getComponent(0);
			e.initPane(format, newCreate);
		}
		/**
		 * フォーマットの編集ボディ部分を設定する。
		 * @param component フォーマットの編集部分コンポーネント
		 */
		public void setEditor(AspectEditor component) {
			// All current children are removed before the new editor is added; editors that are
			// not read-only have this pane detached as their focus listener, matching setupPane,
			// which attaches it only to those.
			SpringLayout layout = (SpringLayout) getLayout();
			if (getComponentCount() > 0) {
				for (Component c : getComponents()) {
					layout.removeLayoutComponent(c);
					if (c instanceof AspectEditor) {
						AspectEditor ae = (AspectEditor) c;
						if (!ae.isReadOnly()) {
							((AspectEditor) c).removeDefSetNameFocusListener(AspectPane.this);
						}
					}
				}
				removeAll();
			}
			layout.putConstraint(SpringLayout.WEST, component, 0, SpringLayout.WEST, this);
			layout.putConstraint(SpringLayout.EAST, component, 0, SpringLayout.EAST, this);
			layout.putConstraint(SpringLayout.NORTH, component, 0, SpringLayout.NORTH, this);
			layout.putConstraint(SpringLayout.SOUTH, component, 0, SpringLayout.SOUTH, this);
			// The new editor starts at the pane's current size, and the constraints then stretch
			// it to all four edges.
			component.setPreferredSize(getSize());
			this.add(component);
		}

		/**
		 * Returns false when no editor is installed; otherwise it reports the editor's own edited
		 * flag.
		 */
		public boolean isEditing() {
			if (getComponentCount() > 0) {
				AspectEditor editor = (AspectEditor) getComponent(0);
				return editor.isEdited();
			}
			return false;
		}

		public void setEditing(boolean b) {
			if (getComponentCount() > 0) {
				AspectEditor editor = (AspectEditor) getComponent(0);
				editor.edited = b;
			}
		}

		/**
		 * フォーマットの編集ボディ部分を取得する。
		 * @return コンポネントがない場合nullを返す。
		 */
		public AspectEditor getBody() {
			// Callers such as doRemove and doSave assume an editor has been installed by
			// setupPane.
			if (getComponentCount() > 0) {
				AspectEditor editor = (AspectEditor) getComponent(0);
				return editor;
			}
			return null;
		}

		/**
		 * 編集ボディの内部IDを取得する。コンポネントがない場合nullを返す。
		 * @return 内部IDを返す。コンポネントがない場合nullを返す。
		 */
		public String getId() {
			if (getComponentCount() > 0) {
				return getBody().getFormatId();
			}
			return null;
		}
		/**
		 * 編集フォーマットのフォーカスを先頭にセットする。
		 */
		public void focusBody() {
			AspectEditor editor = getBody();
			if (editor != null) {
				editor.focusFirstItem();
			}
		}
		/**
		 * 保存、参照、キャンセル、削除の各ボタン処理を決定する。
		 */
		public void actionPerformed(ActionEvent e) {
			// Save errors, including IOException and ParseException from building the sync source,
			// are shown in a dialog.
			if ("save".equals(e.getActionCommand())) {
				try {
					doSave(e, null);
				} catch (Exception ex) {
					MessageDialog.showError(ex);
				}
			} else if ("cancel".equals(e.getActionCommand())) {
				doCancel(e);
			} else if ("remove".equals(e.getActionCommand())) {
				doRemove(e);
			} else if ("review".equals(e.getActionCommand())) {
				doReview(e);
			}
		}
		/**
		 * 参照ボタンを処理する。
		 */
		protected void doReview(ActionEvent e) {
			// With nothing unsaved, the pane closes and the dialog shows relations for the current
			// format, using its stored name and format id.
			if (!isEdited() && !isEditing()) {
				AspectEditor editor = (AspectEditor) getComponent(0);
				Format fmt = editor.getOldFormat();
				AspectPane.this.getBody().getButtonPane().getButton("close").doClick();
				try {
					showSynchronizeDialog(SynchronizeDialog.getSource(new SimpleEntry<String, String[]>(
							fmt.getAttr("name"), new String[]{fmt.getFormatId()}), rootContext, 
							xsf.getFilePath()), false);
				} catch (IOException ex) {
					MessageDialog.showError(ex);
				} catch (ParseException ex) {
					MessageDialog.showError(ex);
				}
			} else {
				// With unsaved changes, the user must agree to save; the search source is then
				// built first and passed to doSave, which opens the dialog after saving.
				if (MessageDialog.showConfirm(UI.CONFIRM_REVIEW_SAVE, 0) == 0) {
					AspectEditor editor = (AspectEditor) getComponent(0);
					Format fmt = editor.getOldFormat();
					try {
						SearchSource src = SynchronizeDialog.getSource(new SimpleEntry<String, String[]>(
								fmt.getAttr("name"), new String[]{fmt.getFormatId()}), rootContext, 
								xsf.getFilePath());
						doSave(e, src);	// 保存してから表示する。
					} catch (IOException ex) {
						MessageDialog.showError(ex);
					} catch (ParseException ex) {
						MessageDialog.showError(ex);
					}
				}
			}
		}
		/**
		 * 削除ボタンを処理する。
		 */
		protected void doRemove(ActionEvent e) {
			AspectEditor editor = getBody();
            Format delFormat = editor.getOldFormat();
            try {
				// Blocks the delete while any relation refers to the format; a null search result
				// ends the method with no message.
				List result = searchRelation(new String[] {delFormat.getFormatId()});
				if(result == null) return;
				if (result.size() > 0) {
					MessageDialog.showError(UI.ERROR_FORMAT_HAS_RELATION);
					return;
				}
				if (MessageDialog.showConfirm(UI.CONFIRM_REMOVE, 0) == 0)
				{
					JList fmtlst = getList();
					DefaultListModel model = (DefaultListModel) fmtlst.getModel();
					// The editor's flag is cleared before returning to the Xsf row, so doSetup
					// does not write the removed format back into the xsf and the list.
					editor.edited = false;
					model.removeElement(delFormat);
					xsf.removeContent(delFormat);
					// Selecting row 0 brings back the navigator through doSetup, and isEdited
					// marks the file for saving.
					fmtlst.setSelectedIndex(0);
					valueChanged(new ListSelectionEvent(this, fmtlst.getSelectedIndex(), 0, true));
					isEdited = true;
				}
			} catch (IOException ex) {
				MessageDialog.showError(ex.getMessage());
			}
		}
		/**
		 * キャンセルボタンを処理する。
		 */
		protected void doCancel(ActionEvent e) {
			AspectEditor editor = (AspectEditor) getComponent(0);
			// Clearing the edited flag discards the editor's pending changes, since a later switch
			// then has nothing to write back.
			editor.edited = false;
			BodyPane rb = (BodyPane) getParent();
			rb.selectPane(AspectPane.PANE_NAVIGATOR);
		}
		/**
		 * 保存ボタンを処理する。
		 */
		protected void doSave(ActionEvent e, SearchSource source) throws IOException, ParseException {
			// The editor's properties are checked first and the navigator's second, and either
			// failure stops the save before any data changes.
			AspectEditor editor = getBody();
			String error = editor.verifyProperties();
			if (error != null) {
				MessageDialog.showError(error);
				return;
			}
			NavigatorPane navi = AspectPane.this.getBody().getNavigator();
			error = navi.verifyProperties();
			if (error != null) {
				MessageDialog.showError(error);
				return;
			}
			// データモデルの再設定
			JList fmtlst = getList();
            // The stored format is read before updateXSFData replaces it; the replacement keeps
            // the same ID, so the lookup by ID below finds it.
            Format old = editor.getOldFormat();
            DefaultListModel model = (DefaultListModel) fmtlst.getModel();
			// The editor's changes go into the xsf and the list here, so the xsf that navi.doSave
			// sends includes them.
			updateXSFData();
			boolean syncProject = AspectPane.this.getBody().getSaveOption();
			if ("save".equals(e.getActionCommand())) {
				// Only a direct "save" builds a sync source from the saved format; a review passes
				// in its own source, and the sync flag goes on to navi.doSave either way.
				if (syncProject) {
					String refId = xsf.getFormatByID(old.getID()).getFormatId();
					source = SynchronizeDialog.getSource(
							new SimpleEntry<String, String[]>(
									editor.getName(), new String[] {refId}),
									rootContext, xsf.getFilePath());
				}
			}
			navi.doSave(syncProject, source);
		}
	}
}
