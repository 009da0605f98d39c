/*
 * Panel that shows a TableInfoModel in a scrolling JTable, optionally under a header that pairs a
 * table-name label with a caller-supplied text field. setTable writes the table's name into that
 * field and then loads the model. Selection calls are passed on to the model. The field is written
 * even when addTableNameField is false, and in that case it is not placed in this panel.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.redshift.plugin;

import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.gui.util.SpringLayoutUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.table.TableColumn;

public class TableInfoPane extends JPanel
	{
		private TableInfoModel _model;
		private JTextField _txtName;
		
		public TableInfoPane(JTextField txtName)
		{
			// Read-only form with no checkbox column and no name header.
			this(false, txtName, false);
		}
		
		public TableInfoPane(boolean bSelect, JTextField txtName, boolean addTableNameField)
		{
			super(new BorderLayout());
			
			_txtName = txtName;
			_model = new TableInfoModel(bSelect);
			final JTable table = new JTable(_model);
			table.getTableHeader().setReorderingAllowed(false);
			
			if (bSelect)
			{
				TableColumn selCol = table.getColumnModel().getColumn(0);
				// Pins the checkbox column to the preferred width of the Boolean renderer, so it
				// can't be resized.
				int w = ((Component)table.getDefaultRenderer(Boolean.class)).getPreferredSize().width;
				selCol.setPreferredWidth(w);
				selCol.setMaxWidth(w);
				selCol.setMinWidth(w);
			}
			
			if (addTableNameField)
			{
				SpringLayout layout = new SpringLayout();
				JPanel pnlHead = new JPanel(layout);
				pnlHead.add(new JLabel(Resource.getString("Common.TABLE_NAME")));
				pnlHead.add(_txtName);
				// Lays the label and the field out as one row of two cells.
				SpringLayoutUtil.makeCompactGrid(layout, pnlHead, 1, 2, 15, 5, 15, 5);
				
				add(pnlHead, BorderLayout.NORTH);
			}
			
			add(new JScrollPane(table));
		}
		
		public Table getTable()
		{ return _model.getTable(); }
		
		public void setTable(Table t)
		{
			_txtName.setText(t.getName());
			_model.setTable(t);
		}
		
		public void selectAll(boolean b)
		{ _model.selectAll(b); }
		
		public Table getSelectedSubset()
		{ return _model.getSelectedSubset(); }
		
		public void setBackground(Color c)
		{
			super.setBackground(c);
			// Only direct children get the colour here, for example the header panel and the
			// scroll pane.
			for (int i = 0; i < getComponentCount(); i ++)
			{
				getComponent(i).setBackground(c);
			}
		}

		/**
		 *	カラム名と選択状態を指定して状態を設定します。
		 */
		public void setColumnSelected(String name, boolean b)
		{
			_model.setColumnSelected(name, b);	
		}

	}
