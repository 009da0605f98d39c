/*
 * Shows the tables of one connection as a docking document: the constructor wraps a
 * ConnectionTable in a scroll pane, and the listener added there loads the column widths when the
 * document opens and saves them while it is closing. setNode must be called before the selection
 * or column-info paths are used, because it stores the node and registers both the node and this
 * pane as listeners on the table. When the table asks for a table's columns,
 * tableColumnInfoRequest gets a schema XML from the node, parses it with JDOM into a TableInfo,
 * caches it in the ConnectionTableModel and then has the model change the row height.
 */
package com.pelvonia.tool.report.ui.panel;

import com.pelvonia.tool.report.stationery.Util;
import com.pelvonia.tool.report.ui.tree.RDBConnectionManagedNode;
import com.pelvonia.tool.report.ui.tree.ServerNode;
import com.jidesoft.document.DocumentComponent;
import com.jidesoft.document.DocumentComponentAdapter;
import com.jidesoft.document.DocumentComponentEvent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.jdom2.Document;
import org.jdom2.Element;

/** 接続先のドキュメントコンポーネント */
public class ConnectionPane extends DocumentComponent implements
		TableColumnInfoRequestListener {
	/** 接続先のノード */
	private RDBConnectionManagedNode _node;
	/** 接続先名 */
	private String _connectionName;

	/**
	 * パラメータの内容からテーブルを表示する。
	 * 
	 * @param connectionName
	 *            接続先名
	 * @param tables
	 *            テーブル名
	 * @param selectedTables
	 *            選択されたテーブル名
	 * @return テーブル
	 */
	private static ConnectionTable createTable(String connectionName, String[] tables, String[] selectedTables) {
		// Static because it runs inside the argument of super(...), where Java allows no instance
		// members yet; the model is filled before the table is built on it.
		ConnectionTableModel model = new ConnectionTableModel();
		model.setConnectionTables(tables, selectedTables);
		return new ConnectionTable(connectionName, model);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param tables
	 *            テーブル名
	 * @param selectedTables
	 *            選択されたテーブル名
	 * @param connectionPaneName
	 *            コンポーネント名
	 * @param connectionName
	 *            接続先名
	 */
	public ConnectionPane(String[] tables, String[] selectedTables, String connectionPaneName, String connectionName) {
		super(new JScrollPane(createTable(connectionName, tables, selectedTables)), connectionPaneName);
		_connectionName = connectionName;
		setTooltip(connectionPaneName);
		setTitle(connectionPaneName);

		// Widths are read when the document opens and written while it is closing, so a width the
		// user drags is kept for the next pane that loads them.
		addDocumentComponentListener(new DocumentComponentAdapter() {
			public void documentComponentOpened(DocumentComponentEvent e) {
				// カラムの幅を読み込む
				((ConnectionTable) getTable()).loadWidths();
			}

			public void documentComponentClosing(DocumentComponentEvent e) {
				// カラムの幅を保存する
				((ConnectionTable) getTable()).saveWidths();
			}

			public void documentComponentClosed(DocumentComponentEvent e) {
			}
		});
	}

	/**
	 * テーブルを取得する。
	 * 
	 * @return テーブル
	 */
	public JTable getTable() {
		// Depends on the constructor having made a JScrollPane whose view is the ConnectionTable;
		// any other component here breaks both casts.
		JScrollPane sc = (JScrollPane) getComponent();
		return (JTable) sc.getViewport().getView();
	}

	/**
	 * 選択されたテーブル名を取得する。
	 * 
	 * @return 選択されたテーブル名
	 */
	public String[] getSelectedTableNames() {
		// Only works when the node given to setNode is a ServerNode; any other
		// RDBConnectionManagedNode throws ClassCastException here.
		return ((ServerNode) _node).getSelectedTableNameList(_connectionName);
	}

	/**
	 * ノードをセットする。
	 * 
	 * @param node
	 *            ノード
	 */
	public void setNode(RDBConnectionManagedNode node) {
		// The node must also be a TableSelectListener. Each call appends to the table's listener
		// lists, so calling setNode twice makes every notification reach the same listeners twice.
		_node = node;
		((ConnectionTable) getTable()).setTableSelectListener((TableSelectListener) node);
		((ConnectionTable) getTable()).setTableColumnInfoRequestListener(this);
	}

	/**
	 * 接続先のノードを取得する。
	 * 
	 * @return ノード
	 */
	public RDBConnectionManagedNode getNode() {
		return _node;
	}

	/**
	 * 接続先名を取得する。
	 * 
	 * @return 接続先名
	 */
	public String getConnectionName() {
		return _connectionName;
	}

	/**
	 * サーバーからカラムの情報を解析し設定する。 
	 */
    public void tableColumnInfoRequest(String tableName, String tableNameWithSchema, int targetRow) {
        try {
            // Column info is fetched only once per table name; later requests for the same name
            // take the else branch and only resize the row.
            ConnectionTableModel model = (ConnectionTableModel)getTable().getModel();
            if (!model.hasColumnInfo(tableName)) {
                String[] tableNames = new String[1];
                tableNames[0] = tableNameWithSchema;
                // The request holds just the schema-qualified name, while the sections in the
                // reply are matched below by the plain tableName.
                byte[] xml = _node.getSchemaSpecifications(getConnectionName(), tableNames, null, null, null, "PATTERN_GRAY", true);
                ByteArrayInputStream is = new ByteArrayInputStream(xml);
                
                Document document = Util.buildXML(is);
                // Walks root > Chapter named "Schema" > Section whose Title text equals tableName
                // > Table > Tr > Td.
                List<Element> chapterList = document.getRootElement().getChildren("Chapter");
                for (Element chapter : chapterList) {
                    if (!"Schema".equals(chapter.getAttributeValue("name"))) {
                    	continue;
                    }
                    
                    List<Element> sectionList = chapter.getChildren("Section");
                    for (Element section : sectionList) {
                    	Element title = section.getChild("Title");
                        if(title ==null || !tableName.equals(title.getText()))continue;
                        
                        TableInfo info = new TableInfo();
            	        info._name = tableName;

                    	Element description = section.getChild("Description");
            	        info._description = description.getText();
            	        
                        Element table = section.getChild("Table");
                        if (table != null) {
	                        // Each Tr gives one column; its cells 0 to 6 are read by position, so
	                        // a row with fewer than seven Td throws IndexOutOfBoundsException,
	                        // which the catch below only prints.
	                        List<Element> trList = table.getChildren("Tr");
	                        for (Element tr : trList) {
	                            List<Element> tdList = tr.getChildren("Td");
	
	                            Element td = tdList.get(0);
	                            String name = td.getText();
	                            td = tdList.get(1);
	                            String type = td.getText();
	                            td = tdList.get(2);
	                            String length = td.getText();
	                            td = tdList.get(3);
	                            String notNull = td.getText();
	                            td = tdList.get(4);
	                            String primaryKey = td.getText();
	                            // The description joins cells 5 and 6 with a comma only when both
	                            // have text: "id" and "key" give "id,key", "" and "key" give
	                            // "key", "id" and "" give "id".
	                            StringBuilder desc = new StringBuilder();
	                            td = tdList.get(5);
	                            desc.append(td.getText());
	                            td = tdList.get(6);
	                            if (td.getText() != null && td.getText().length() > 0) {
	                            	if (desc.length() > 0) {
	                            		desc.append(",");	
	                            	}
	                            	desc.append(td.getText());
	                            }
	                    	        info.addColumnData(name, type, length, notNull, primaryKey, desc.toString());
	                        }
                        }
            	        
            	        // The info is cached before the row is resized, so the height change can
            	        // use the column data just stored.
            	        model.setColumnInfo(tableName, info);
            	        
            	        model.changeRowHeight(tableName, targetRow);
                        return;
                    }
                    // 最初のSchemaチャプターのみを対象とする
                    return;
                }
            } else {
    	        model.changeRowHeight(tableName, targetRow);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
