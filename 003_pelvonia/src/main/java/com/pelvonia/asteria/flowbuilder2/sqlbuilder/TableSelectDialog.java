/*
 * Implements a modal dialog for picking a table from a TableProvider and choosing some of its
 * columns. Selecting a node in the left tree, or typing a name through the "add by name" button,
 * loads that table into the right-hand info pane. The select-all and clear-all buttons act on the
 * pane's columns. A checkbox decides whether getTableNameForProperty returns schema-qualified
 * names. Callers may call setup before showing the dialog to preselect a table and its fields.
 * After it closes, they read isOK, getSelectedTable and getTableNameForProperty.
 */
package com.pelvonia.asteria.flowbuilder2.sqlbuilder;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.sqlbuilder.menu.AddTableAction;
import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.model.TableProvider;
import com.pelvonia.asteria.sqlbuilder.ui.TableInfoPane;
import com.pelvonia.asteria.sqlbuilder.ui.TableListPane;
import com.pelvonia.asteria.util.rdb.SchemasInfo;
import com.pelvonia.gui.util.DialogCloser;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public class TableSelectDialog extends JDialog implements TreeSelectionListener
{
	private TableProvider _provider;
	private TableListPane _list;
	private TableInfoPane _tableInfo;
	private DialogCloser _closer;
	private JCheckBox _chkAddSchema;
	
	public TableSelectDialog(JFrame parent,String title,TableProvider tp)
	{
		// Passing true makes the dialog modal. init must run before setLocationRelativeTo so that
		// pack has already sized the window.
		super(parent,title,true);
		init(tp);
		setLocationRelativeTo(parent);
	}

	public TableSelectDialog(JDialog parent,String title,TableProvider tp)
	{
		super(parent,title,true);
		init(tp);
		setLocationRelativeTo(parent);
	}
	
	private void init(TableProvider tp)
	{
		// プロバイダ
		_provider = tp;
		
		// リスト
		_list = new TableListPane(_provider,false);
		// Registering here means any tree selection routes to valueChanged, which loads the chosen
		// table.
		_list.getTree().addTreeSelectionListener(this);
		
		// メイン
		JPanel pnlMain = new JPanel(new BorderLayout());

		JPanel pnlHead = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton btnSelectAll = new JButton(UI.LABEL_SELECT_ALL);
		btnSelectAll.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				// _tableInfo is assigned later in init. That is fine because these handlers only
				// run after the dialog is built.
				_tableInfo.selectAll(true);
			}
		});
		JButton btnClearAll = new JButton(UI.LABEL_CLEAR_ALL);
		btnClearAll.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				_tableInfo.selectAll(false);
			}
		});
		JButton btnTable = new JButton(UI.SQL_ADD_TABLE_BY_NAME);
		btnTable.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				doSelectTable();
			}
		});

		pnlHead.add(btnSelectAll);
		pnlHead.add(btnClearAll);
		pnlHead.add(Box.createHorizontalGlue());
		pnlHead.add(btnTable);
		
		JPanel pnlHead2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// The box starts checked, so names include the schema unless setup or the user changes it.
		_chkAddSchema = new JCheckBox(UI.SQL_ADD_SCHEMA,true);
		pnlHead2.add(_chkAddSchema);
		
		JPanel pnlHeadContainer = new JPanel();		
		BoxLayout boxLayout = new BoxLayout(pnlHeadContainer, BoxLayout.Y_AXIS);
		pnlHeadContainer.setLayout(boxLayout);
		pnlHeadContainer.add(pnlHead);
		pnlHeadContainer.add(pnlHead2);

		_tableInfo = new TableInfoPane(true);
		
		pnlMain.add(pnlHeadContainer,BorderLayout.NORTH);
		pnlMain.add(_tableInfo);
		
		// メインペイン
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,_list,pnlMain);
		
		// レイアウト
		getContentPane().add(split);
		_closer = new DialogCloser(this,true,true);
		getContentPane().add(_closer,BorderLayout.SOUTH);
		
		// Sizes the dialog to its components' preferred sizes.
		pack();
	}
	
	/**
	 * OKで閉じられたかどうかの判定
	 * @return	 値
	 */
	public boolean isOK()
	{
		// Reports whether the dialog was closed with OK.
		return _closer.isOK();
	}
	
	public boolean isAddSchema()
	{
		return _chkAddSchema.isSelected();
	}
	
	/**
	 * When the box is checked, the canonical name is returned. Otherwise, if the provider's schema
	 * matches the table's schema ignoring case ("scott" vs "SCOTT"), the bare name "EMP" is
	 * returned. If the schemas differ, the database's schema support decides the form.
	 */
	public String getTableNameForProperty(Table table)
	{
		// 名称の判定
		if(isAddSchema())
		{
			return table.getCanonicalName();
		}
		else
		{
			// This can be null, as TableProviderByInputStream returns, which skips straight to the
			// schema-support check.
			String schema = _provider.getSchemaName();
			if(schema!=null&&schema.equalsIgnoreCase(table.getSchema()))
			{
				return table.getName();
			}
			else
			{
				// スキーマサポート
				try
				{
					SchemasInfo info = _provider.supportsSchemasInformation();
					if(info.supportsInManipulation())
					{
						return table.getCanonicalName();
					}
					else
					{
						return table.getName();
					}
				}
				catch(SQLException e)
				{
					// 判定できない場合はスキーマ付きの名称とする。
					return table.getCanonicalName();
				}
				
			}
		}
	}
	
	private void doSelectTable()
	{
		// 入力ダイアログの表示
		String name = AddTableAction.showInputDialog();
		// A null result returns silently. An empty name shows error 4002.
		if(name==null) return;

		// テーブル名の存在確認
		if(name.length()==0)
		{
			MessageDialog.showError(4002);
		}
		else
		{
			// テーブルの取得
			Table t = _provider.getTable(name);
			// A table with no columns is treated as not found and reported with error 2301 and the
			// typed name.
			if( t==null || t.getColumnCount()<=0 ){
				// エラーメッセージ
				MessageDialog.showError(2301,name);
			}
			else
			{
				// 作業エリアへ設定
				_tableInfo.setTable(t);
			}
		}
	}
	
	public Table getSelectedTable()
	{
		// Returns only the columns checked in the info pane.
		return _tableInfo.getSelectedSubset();
	}
	
	public void valueChanged(TreeSelectionEvent e)
	{
		// テーブルの取得
		Table t = _list.getSelectedTable();
		// When no table is selected, the pane keeps its current table.
		if(t!=null)
		{
			// 作業エリアへ設定
			_tableInfo.setTable(t);
		}
	}
	
	/**
	 * テーブルの選択
	 * @param tableName		テーブル名
	 * @param selectedFields	フィールドの配列
	 */
	public void setup(String tableName,String[] selectedFields)
	{
		// パラメータの判定
		if(tableName==null||tableName.length()==0) return;
		
		// スキーマ追加チェックボックスの設定
		_chkAddSchema.setSelected(tableName.indexOf('.')!=-1);
		
		// HSQLDB以外の場合はスキーマの確認
		if(!_chkAddSchema.isSelected()&&!(_provider instanceof TableProviderByConnection&&((TableProviderByConnection)_provider).isHSQLDB()))
		{
			// Reached only when the name has no dot, which also unchecks the box, and the provider
			// is not an HSQLDB connection. For example, "EMP" with schema "SCOTT" is looked up as
			// "SCOTT.EMP". HSQLDB names are left bare because TableProviderByConnection lists them
			// with "PUBLIC." removed.
			String schema = _provider.getSchemaName();
			if(schema!=null&&schema.length()>0)
			{
				tableName = schema+"."+tableName;
			}
		}

		// テーブルの取得
		Table table = _provider.getTable(tableName);
		// An unknown table leaves the pane unchanged and applies no field selection.
		if(table==null) return;
		_tableInfo.setTable(table);

		// パラメータの判定
		if(selectedFields==null) return;

		// 選択の設定
		List list = Arrays.asList(selectedFields);
		// Every column is set explicitly, so a column is selected only when its name appears in
		// selectedFields. The match uses exact, case-sensitive equals.
		for(int i=0; i<table.getColumnCount(); i++)
		{
			// カラムの取得
			Column c = table.getColumn(i);
			boolean b = list.indexOf(c.getName())!=-1;
			_tableInfo.setColumnSelected(c.getName(),b);
		}
	}

	/**
	 * 操作可能かどうか設定する
	 * @param b	操作の可否
	 */
	public void setEditable(boolean b)
	{
		// Only the OK button is toggled, and isEditable reads that same state back.
		_closer.getOKButton().setEnabled(b);
	}
	
	/**
	 * 操作可能かどうか
	 * @return	 操作の可否
	 */
	public boolean isEditable()
	{
		return _closer.getOKButton().isEnabled();
	}
}
