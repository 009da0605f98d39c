/*
 * Shows a modal text dialog for writing macros, with a tree palette of the available macro items
 * to the left of the text area in a horizontal split. The tree and the text area's completion
 * share one MacroCodeComplete built with bPrev true, so prev and stream entries appear when the
 * component has an input. The static SPLIT and SIZE are restored from the user profile by
 * setupProfile. They are applied when a dialog opens, updated when it closes and written back by
 * collectProfile.
 */
package com.pelvonia.asteria.flowbuilder2.macro;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.dialog.TextDialog;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.gui.util.CodeComplete;
import com.pelvonia.gui.util.CodeCompleteDropAdapter;
import com.pelvonia.gui.util.OkCancelAdapter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * マクロエディタクラス
 */
public class MacroEditor extends TextDialog {
	/**
	 * ユーザプロファイル へ情報を設定
	 * @param profile ユーザプロファイル
	 */
	public static void collectProfile(UserProfile profile) {
		profile.set("MacroEditor.split",	SPLIT);
		profile.set("MacroEditor.size",		ParserUtil.dimToStr(SIZE));
	}

	/**
	 * ユーザプロファイル から情報を復元
	 * @param profile ユーザプロファイル
	 */
	public static void setupProfile(UserProfile profile) {
		SPLIT	= profile.getInt("MacroEditor.split", -1);
		SIZE	= ParserUtil.strToDim(profile.getString("MacroEditor.size", "400,300"), SIZE);
	}

	/**
	 * -1 means no divider position has been stored yet.
	 */
	private static int SPLIT = -1;
	private static Dimension SIZE = new Dimension(400, 300);

	/**
	 * コンストラクタ
	 * @param flow		フロー
	 * @param c			コンポーネント
	 * @param title		ダイアログタイトル
	 * @param bEditable	編集できるかどうか
	 */
	public MacroEditor(Flow flow, Component c, String title, boolean bEditable) {
		super(null, title, true, new OkCancelAdapter());
		setEncodingVisible(false);
		setLinefeedVisible(false);

		JButton btnClear = new JButton(UI.LABEL_CLEAR);
		btnClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clearing also confirms the dialog, with an empty text.
				setText("");
				getOkButton().doClick();
			}
		});
		getFootPanel().add(btnClear);

		MacroCodeComplete mcc = new MacroCodeComplete(flow, c, true);
		CodeComplete codeComplete = new CodeComplete(getTextArea(), mcc);

		MacroTree tree = new MacroTree(mcc, bEditable);

		JScrollPane sp1 = new JScrollPane(tree);
		sp1.setBorder(new TitledBorder(UI.LABEL_MACRO_PALETTE));

		// The text area's own scroll pane is taken out of the content pane and reused as the right
		// side of the split.
		JScrollPane sp2 = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, getTextArea());

		getContentPane().remove(sp2);

		final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sp1, sp2);

		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// A proportional divider location only takes effect once the split pane is
				// displayed, so it is applied on open; the default gives 30% of the width to the
				// tree.
				if (SPLIT == -1) {
					split.setDividerLocation(0.3);
				} else {
					split.setDividerLocation(SPLIT);
				}
			}
			public void windowClosed(WindowEvent e) {
				// Keeps the last closed dialog's layout for the next dialog and for
				// collectProfile.
				SPLIT = split.getDividerLocation();
				SIZE = getSize();
			}
		});

		// Only an editable dialog accepts drops and double-click insertion from the tree, which is
		// also built draggable only then; otherwise the text is read-only and Clear is disabled.
		if (bEditable) {
			new DropTarget(getTextArea(), DnDConstants.ACTION_COPY_OR_MOVE, new CodeCompleteDropAdapter(codeComplete), true);
			tree.addMouseListener(new MacroTreeAdapter(getTextArea()));
		} else {
			setEditable(false);

			btnClear.setEnabled(false);
		}

		getContentPane().add(split, BorderLayout.CENTER);

		setSize(SIZE);
	}
}
