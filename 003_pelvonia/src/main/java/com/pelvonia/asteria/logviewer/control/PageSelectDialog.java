/*
 * Builds a modal dialog that asks for a page number from 1 to the page count, and enables OK only
 * while the typed value is in that range. OK sets the result flag and hides the dialog, while
 * Cancel, Escape and the close box only hide it. The caller therefore reads isOK and getNumber
 * after setVisible returns, then disposes the dialog.
 */
package com.pelvonia.asteria.logviewer.control;

import com.pelvonia.asteria.logviewer.resource.Resource;
import com.pelvonia.gui.util.TextHandler;
import com.pelvonia.swing.JNumberField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * 表示頁選択ダイアログ
 *
 */
class PageSelectDialog extends JDialog
{
	private JNumberField _txtNum;
	private JButton      _btnOK;

	/**
	 * 総ページ数
	 */
	private int _pageCount;
	/**
	 * OKボタン押下したかどうか
	 */
	private boolean _bOK = false;

	/**
	 * コンストラクター
	 *
	 * @param frame 親フレーム
	 * @param pageCount 総ページ数
	 * @param current 現在のページ番号
	 */
	public PageSelectDialog(JFrame frame, int pageCount, int current)
	{
		super(frame, Resource.getString("Control.JumpPage"), true);

		_pageCount = pageCount;

		// Closing only hides the dialog, leaving _bOK false and the dialog for the caller to
		// dispose.
		setDefaultCloseOperation(HIDE_ON_CLOSE);

		// Main
		JPanel pnlMain = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnlMain.add(new JLabel(Resource.getString("Control.PageNo") + ": "));
		_txtNum = new JNumberField();
		_txtNum.setAllowNegative(false);
		_txtNum.setAllowDouble(false);
		_txtNum.setColumns(5);
		// The text is set before the document listener is added because the listener uses _btnOK,
		// which is created further down.
		_txtNum.setText(Integer.toString(current));

		_txtNum.getDocument().addDocumentListener(new TextHandler()
		{
			public void textChanged(String str)
			{
				boolean b = false;
				try
				{
					int n = Integer.parseInt(str);
					// Example with 12 pages: 0 and 13 disable OK and 12 enables it, while empty or
					// unparsable text lands in the catch and also disables it.
					if (0 < n && n <= _pageCount)
					{
						b = true;
					}
				}
				catch (NumberFormatException e)
				{
					// ignore
				}
				_btnOK.setEnabled(b);
			}
		});

		_txtNum.selectAll();

		pnlMain.add(_txtNum);
		pnlMain.add(new JLabel(" /" + Integer.toString(pageCount)));

		// Footer
		JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		_btnOK = new JButton(Resource.getString("Button.OK"));
		JButton btnCancel = new JButton(Resource.getString("Button.Cancel"));

		_btnOK.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				doOK();
			}
		});

		Action cancelAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		};

		btnCancel.addActionListener(cancelAction);

		pnlFoot.add(_btnOK);
		pnlFoot.add(btnCancel);

		getContentPane().add(pnlMain);
		getContentPane().add(pnlFoot, BorderLayout.SOUTH);

		// Escape anywhere in the dialog runs the same cancel action as the Cancel button.
		InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "CancelDialog");
		ActionMap amap = getRootPane().getActionMap();
		amap.put("CancelDialog", cancelAction);

		// Pressing Enter triggers OK through the default button.
		getRootPane().setDefaultButton(_btnOK);

		pack();
	}

	/**
	 * 処理結果取得
	 *
	 * @return OKボタンが押下された場合true
	 */
	public boolean isOK()
	{
		return _bOK;
	}

	/**
	 * 選択ページ番号取得
	 * @return ページ番号
	 */
	public int getNumber()
	{
		return (int) _txtNum.longValue();
	}

	/**
	 * OKボタン実行
	 *
	 */
	private void doOK()
	{
		int n = getNumber();
		// The range is checked again here, so OK takes effect only for a valid page; otherwise the
		// dialog stays open.
		if (0 < n && n <= _pageCount)
		{
			_bOK = true;
			setVisible(false);
		}
	}
}
