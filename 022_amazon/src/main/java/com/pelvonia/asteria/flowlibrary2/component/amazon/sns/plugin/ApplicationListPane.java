/*
 * Swing panel that loads the context's Sender applications into a single-selection table, with
 * create and delete buttons on the right and OK and Close buttons at the bottom. It must be built
 * first and then given initPane, which loads the rows and preselects the currently configured ARN.
 * OK writes the selected row's ARN into the component's PlatformApplicationArn property as an
 * undoable edit and hides the parent dialog, while Close only hides it. The create and delete
 * actions share this pane and call back reflashApplicationList and the two enable methods.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sns.plugin;

import com.pelvonia.asteria.flowlibrary2.component.amazon.sns.SNSConstants;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.gui.property.PropertyException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

@SuppressWarnings("serial")
public class ApplicationListPane extends JComponent implements ActionListener,
		SNSConstants {

	/**
	 * コンテキスト
	 */
	private Context _context = null;

	/**
	 * Its model is always an ApplicationTableModel, because createListPane builds it that way, and
	 * several methods cast getModel() to that type.
	 */
	private JTable _applicationList = null;

	/**
	 * OK and Delete both start disabled. The selection listener, initPane and the actions (through
	 * okButtonEnabled and deleteButtonEnabled) switch them.
	 */
	private JButton _okButton;
	private JButton _deleteButton;

	/**
	 * The body is built before the bottom pane, so _okButton is still null when createListPane
	 * registers its listener. That listener reads the field only when a later selection event
	 * fires.
	 */
	public ApplicationListPane(Context ctx) {
		_context = ctx;
		setLayout(new BorderLayout());

		// Bodyの設定
		add(createBodyPane(), BorderLayout.CENTER);

		// Bottomの設定
		add(createBottomPane(), BorderLayout.SOUTH);
	}

	/**
	 * Reloads the list, replacing any rows, then selects the first row whose ARN equals
	 * applicationArn. An empty ARN, or one not in the list, leaves the buttons as they were. An
	 * IOException from the load propagates before any selection is made.
	 */
	public void initPane(String applicationArn) throws IOException {
		// Application一覧をロードする
		reflashApplicationList();

		if (!StringUtil.isEmpty(applicationArn)) {
			ApplicationTableModel applicationModel = (ApplicationTableModel) _applicationList.getModel();
			for (int i = 0; i < applicationModel.size(); i++) {
				Application t = applicationModel.getData(i);
				if (applicationArn.equals(t.getArn())) {
					// The reload has just cleared the selection, so toggling row i without
					// extending selects exactly that row.
					_applicationList.changeSelection(i, 0, true, false);
					_okButton.setEnabled(true);
					_deleteButton.setEnabled(true);
					break;
				}
			}
		}
	}

	protected JComponent createBodyPane() {
		JSplitPane pane = new JSplitPane();

		pane.setLeftComponent(createListPane());
		pane.setRightComponent(createRightPane());
		pane.setDividerLocation(250);
		pane.setResizeWeight(1.0);

		return pane;
	}

	protected JComponent createListPane() {
		_applicationList = createTable(new ApplicationTableModel(_context), true);
		JTable table = _applicationList;
		table.setGridColor(Color.lightGray);
		table.setSize(new Dimension(300, 250));
		table.setShowVerticalLines(true);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting()) {
					// 選択操作中のイベントは無視する
					return;
				}

				// 選択されたらボタンを有効にする
				_okButton.setEnabled(true);
				_deleteButton.setEnabled(true);
			}
		});

		return new JScrollPane(_applicationList);
	}

	protected JComponent createRightPane() {
		JPanel main = new JPanel();
		main.setLayout(new BorderLayout());

		JPanel center = new JPanel();
		center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));

		// Create
		JPanel createPane = new JPanel();
		createPane.setLayout(new BoxLayout(createPane, BoxLayout.X_AXIS));

		// The create button stays enabled at all times, while the delete button starts disabled
		// until a row is selected.
		JButton create = new JButton(getString(117));
		create.setActionCommand(_context
				.getId(117));
		create.addActionListener(new CreateGCMApplicationAction(_context, this));

		createPane.add(Box.createHorizontalStrut(5));
		createPane.add(create);

		// Delete
		JPanel deletePane = new JPanel();
		deletePane.setLayout(new BoxLayout(deletePane, BoxLayout.X_AXIS));

		JButton delete = new JButton(getString(118));
		delete.setActionCommand(_context
				.getId(118));
		delete.addActionListener(new DeleteApplicationAction(_context, this));
		delete.setEnabled(false);
		_deleteButton = delete;

		deletePane.add(Box.createHorizontalStrut(5));
		deletePane.add(delete);

		center.add(create);
		center.add(Box.createVerticalStrut(5));
		center.add(delete);

		main.add(BorderLayout.CENTER, center);
		main.add(BorderLayout.NORTH, Box.createVerticalStrut(5));
		main.add(BorderLayout.WEST, Box.createHorizontalStrut(5));

		return main;
	}

	protected JComponent createBottomPane() {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.CENTER));

		JButton ok = new JButton(getString(111));
		ok.setActionCommand(_context.getId(111));
		ok.addActionListener(this);
		ok.setEnabled(false);
		_okButton = ok;

		JButton close = new JButton(getString(112));
		close.setActionCommand(_context.getId(112));

		close.addActionListener(this);

		panel.add(ok);
		panel.add(close);

		return panel;
	}

	protected JTable createTable(TableModel model, boolean headerVisible) {
		JTable table = new JTable(model);
		table.getTableHeader().setReorderingAllowed(false);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		return table;
	}

	protected String getString(int id) {
		return _context.getString(id);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// The action command is parsed as a decimal integer. A non-numeric command prints a stack
		// trace and is ignored, and any number other than 111 or 112 does nothing.
		int cmd = -1;
		try {
			cmd = Integer.parseInt(event.getActionCommand());
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return;
		}

		switch (cmd) {
		case 111:
			doSetupComponent(event);
			break;
		case 112:
			doClose();
			break;
		default:
			break;
		}
	}

	protected void doClose() {
		_context.getParentDialog().setVisible(false);
	}

	/**
	 * With no selection, an error is shown and the dialog stays open. The method also returns
	 * quietly, leaving the dialog open, when the component has no name or is not editable.
	 * Otherwise the dialog is hidden even after a PropertyException has been reported.
	 */
	protected void doSetupComponent(ActionEvent event) {
		Application selectedRow = null;

		// リストからデータを取得
		ApplicationTableModel applicationModel = null;
		if (_applicationList.getSelectedRow() != -1) {
			applicationModel = (ApplicationTableModel) _applicationList.getModel();
			if (applicationModel.size() != 0) {
				selectedRow = applicationModel
						.getData(_applicationList.getSelectedRow());
			}
		}

		// データがnullなら、選択されてないので、エラーを出す
		if (selectedRow == null) {
			_context.showErrorMessage(_context
					.getString(304));
			return;
		}
		String applicationArn = selectedRow.getArn();

		String cname = _context.getComponentName();
		if (cname == null) {
			return;
		}
		if (!_context.isEditable()) {
			return;
		}
		try {
			// The busy cursor is reset in finally, so a failing property update cannot leave it
			// on.
			_context.changeCursor(true);
			_context.addUndoableEdit(_context
					.getComponentProperty("PlatformApplicationArn")
					.setValue(applicationArn));
		} catch (PropertyException e) {
			_context.showErrorMessage(e);
		} finally {
			_context.changeCursor(false);
		}
		_context.getParentDialog().setVisible(false);
	}

	/**
	 * Passing true makes the model replace its rows with the Sender's current list instead of
	 * appending to them.
	 */
	public void reflashApplicationList() throws IOException {
		((ApplicationTableModel) _applicationList.getModel()).loadData(true);
	}

	public void okButtonEnabled(boolean b) {
		_okButton.setEnabled(b);
	}

	public void deleteButtonEnabled(boolean b) {
		_deleteButton.setEnabled(b);
	}

	public JTable getApplicationList() {
		return _applicationList;
	}
}
