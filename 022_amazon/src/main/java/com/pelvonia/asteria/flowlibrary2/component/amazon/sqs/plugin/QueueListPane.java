/*
 * Builds the queue browser's content: a table of queues beside create, delete and reload buttons,
 * an attribute pane below, and OK and Cancel at the bottom. Selecting a row fetches that queue's
 * attributes through the context's sender and enables OK and Delete. Reloads clear the attribute
 * pane and replace the table rows from the sender. OK writes the chosen queue's URL into the
 * component's QueueName property as an undoable edit and hides the parent dialog; Cancel also
 * hides it.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sqs.plugin;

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

public class QueueListPane extends JComponent implements ActionListener {
	private static final int BUTTON_WIDTH = 100;
	private static final int ITEM_HEIGHT = 22;
	private Context _context = null;
	private JTable _queueList = null;
	/**
	 * OK and Delete start disabled. They are enabled when a selected row resolves to a Queue, by
	 * initPane on a match, or through the public enable methods.
	 */
	private JButton _okButton;
	private JButton _deleteButton;
	private ContentsPane _contentsPane = null;
	public QueueListPane(Context ctx) {
		_context = ctx;
		setLayout(new BorderLayout());

		// The body is built first, while _okButton is still null. Its listeners only touch the
		// button after createBottomPane has run.
		add(createBodyPane(), BorderLayout.CENTER);
		add(createBottomPane(), BorderLayout.SOUTH);
	}

	/**
	 * Reloads the list from the service, then selects the first row whose URL equals queueName and
	 * enables OK and Delete. An empty name, or one with no matching URL, leaves both buttons as
	 * they are. doSetupComponent stores a URL, which is why this matches on URLs.
	 */
	public void initPane(String queueName) throws IOException {
		reflashQueueList();
		if (!StringUtil.isEmpty(queueName)) {
			QueueTableModel queueModel = (QueueTableModel) _queueList.getModel();
			for (int i = 0; i < queueModel.size(); i++) {
				Queue t = queueModel.getData(i);
				if (queueName.equals(t.getUrl())) {
					_queueList.changeSelection(i, 0, true, false);
					_okButton.setEnabled(true);
					_deleteButton.setEnabled(true);
					return;
				}
			}
		}
	}

	private JComponent createBodyPane() {
		JSplitPane p = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		p.setLeftComponent(createListPane());
		_contentsPane = new ContentsPane(_context);
		p.setRightComponent(_contentsPane);
		p.setDividerLocation(150);
		// A weight of 1 gives all extra height to the list above the divider, leaving the
		// attribute pane at its initial size.
		p.setResizeWeight(1);
		return p;
	}

	private JComponent createListPane() {
		_queueList = createTable(new QueueTableModel(_context));
		JTable table = _queueList;
		table.setGridColor(Color.lightGray);
		table.setSize(new Dimension(300, 250));
		table.setShowVerticalLines(false);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Skips interim events while the selection is still changing, so attributes are
				// fetched once per settled choice.
				if (e.getValueIsAdjusting())
					return;
				int rowNum = _queueList.getSelectedRow();
				if (rowNum < 0) {
					return;
				}
				// getData returns null for an empty model or an out-of-range row, so the null
				// branch covers a selection that no longer maps to a queue.
				Queue url = ((QueueTableModel) _queueList.getModel()).getData(rowNum);
				if (url == null) {
					_context.changeCursor(true);
					_context.changeCursor(false);
					_okButton.setEnabled(false);
					_deleteButton.setEnabled(false);
				} else {
					// The attribute lookup goes to the service. The busy cursor is reset in
					// finally even on IOException, and OK and Delete are enabled afterwards either
					// way.
					try {
						_context.changeCursor(true);
						_contentsPane.setContents(_context.getSender().getQueueAttributes(url.getUrl()));
					} catch (IOException e2) {
						_context.showErrorMessage(e2);
					} finally {
						_context.changeCursor(false);
					}
					_okButton.setEnabled(true);
					_deleteButton.setEnabled(true);
				}
			}
		});
		// Indexes 0 and 1 are QueueTableModel's name and URL columns; createTable disables
		// reordering, so these indexes stay put.
		table.getColumnModel().getColumn(0).setPreferredWidth(100);
		table.getColumnModel().getColumn(1).setPreferredWidth(200);
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		JButton create = new JButton(getString(PluginUI.RC_CREATE_QUEUE));
		create.setPreferredSize(new Dimension(BUTTON_WIDTH, ITEM_HEIGHT));
		create.setActionCommand(_context.getId(PluginUI.RC_CREATE_QUEUE));
		create.addActionListener(new CreateQueueAction(_context, this));
		JButton delete = new JButton(getString(PluginUI.RC_DELETE_QUEUE));
		delete.setPreferredSize(new Dimension(BUTTON_WIDTH, ITEM_HEIGHT));
		delete.setActionCommand(_context.getId(PluginUI.RC_DELETE_QUEUE));
		delete.addActionListener(new DeleteQueueAction(_context, this));
		delete.setEnabled(false);
		_deleteButton = delete;
		JButton reload = new JButton(getString(PluginUI.RC_RELOAD_QUEUE));
		reload.setPreferredSize(new Dimension(BUTTON_WIDTH, ITEM_HEIGHT));
		reload.setActionCommand(_context.getId(PluginUI.RC_RELOAD_QUEUE));
		reload.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					_context.changeCursor(true);
					reflashQueueList();
					// After a reload the contents pane is empty and no queue is shown, so both
					// buttons are turned off. If loading throws, they keep their state.
					_deleteButton.setEnabled(false);
					_okButton.setEnabled(false);
				} catch (IOException e1) {
					_context.showErrorMessage(e1);
				} finally {
					_context.changeCursor(false);
				}
			}
		});

		p.add(create);
		p.add(Box.createVerticalStrut(5));
		p.add(delete);
		p.add(Box.createVerticalStrut(5));
		p.add(reload);
		JPanel main = new JPanel();
		main.setLayout(new BorderLayout());
		main.add(BorderLayout.CENTER, p);
		main.add(BorderLayout.NORTH, Box.createVerticalStrut(5));
		main.add(BorderLayout.WEST, Box.createHorizontalStrut(5));

		JSplitPane p2 = new JSplitPane();
		p2.setLeftComponent(new JScrollPane(_queueList));
		p2.setRightComponent(main);
		p2.setDividerLocation(-1);
		return p2;
	}

	private JTable createTable(TableModel model) {
		JTable table = new JTable(model);
		table.getTableHeader().setReorderingAllowed(false);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		return table;
	}

	protected JComponent createBottomPane() {
		JPanel p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.CENTER));

		JButton ok = new JButton(getString(PluginUI.RC_OK));
		ok.setActionCommand(_context.getId(PluginUI.RC_OK));
		ok.addActionListener(this);
		ok.setEnabled(false);
		_okButton = ok;

		JButton close = new JButton(getString(PluginUI.RC_CANCEL));
		close.setActionCommand(_context.getId(PluginUI.RC_CANCEL));
		close.addActionListener(this);

		p.add(ok);
		p.add(close);

		return p;
	}

	private String getString(int id) {
		return _context.getString(id);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		int cmd = -1;
		try {
			cmd = Integer.parseInt(event.getActionCommand());
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return;
		}
		if (cmd == PluginUI.RC_OK) {
			doSetupComponent(event);
		} else if (cmd == PluginUI.RC_CANCEL) {
			doClose();
		}
	}

	protected void doClose() {
		_context.getParentDialog().setVisible(false);
	}

	protected void doSetupComponent(ActionEvent event) {
		Queue selectedRow = null;
		QueueTableModel queueModel = null;
		// No selected row, or an empty model, leaves selectedRow null and produces the select-row
		// error.
		if (_queueList.getSelectedRow() == -1) {
		} else {
			queueModel = (QueueTableModel) _queueList.getModel();
			if (queueModel.size() == 0) {
			} else {
				selectedRow = queueModel.getData(_queueList.getSelectedRow());
			}
		}
		if (selectedRow == null) {
			_context.showErrorMessage(_context.getString(PluginUI.RC_SELECT_ROW));
			return;
		}
		// The URL, not the display name, is stored; initPane matches on it the next time the
		// dialog opens.
		String queueUrl = selectedRow.getUrl();
		String cname = _context.getComponentName();
		// Without a component name, or when the context is not editable, nothing is written and
		// the dialog stays open. A PropertyException is reported, yet the dialog still closes.
		if (cname == null) {
		} else {
			if (_context.isEditable()) {
				try {
					_context.changeCursor(true);
					_context.addUndoableEdit(_context.getComponentProperty("QueueName").setValue(queueUrl));
				} catch (PropertyException e) {
					_context.showErrorMessage(e);
				} finally {
					_context.changeCursor(false);
				}
				_context.getParentDialog().setVisible(false);
			}
		}

	}

	public void reflashQueueList() throws IOException {
		// Clears the attribute pane first so it stops showing the old selection, then replaces the
		// rows rather than appending (refresh true). If loading throws an IOException, the pane
		// stays cleared and the old rows stay in place.
		_contentsPane.clearPane();
		((QueueTableModel) _queueList.getModel()).loadData(true);
	}

	public void okButtonEnabled(boolean b) {
		_okButton.setEnabled(b);
	}

	public void deleteButtonEnabled(boolean b) {
		_deleteButton.setEnabled(b);
	}
	
	public JTable getQueueList() {
		return _queueList;
	}
}
