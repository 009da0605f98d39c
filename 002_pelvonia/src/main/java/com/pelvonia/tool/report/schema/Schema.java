/*
 * Groups table definitions under a named schema and turns them into a report document. Tables stay
 * in insertion order and can be found by index or by name. createReportDocument builds one Chapter
 * and adds a Section for each table. Each Section holds a seven-column markup table with one row
 * per column, and, when the table has keys, a group of paragraphs that describe the primary and
 * foreign keys.
 */
package com.pelvonia.tool.report.schema;

import com.pelvonia.tool.report.stationery.markup.Chapter;
import com.pelvonia.tool.report.stationery.markup.P;
import com.pelvonia.tool.report.stationery.markup.Section;
import com.pelvonia.tool.report.stationery.markup.Td;
import com.pelvonia.tool.report.stationery.markup.Tr;

import java.util.ArrayList;
import java.util.List;

  /**
   * スキーマ定義情報のクラス
   *
   */
  public class Schema extends AbstractDDL {
    /**
     * Kept in insertion order, so the report lists tables in the order they were added. The same
     * table can be added twice.
     */
    private List<Table> tables = new ArrayList<Table>();

    /**
     * コンストラクタ
     *
     * @param nm スキーマ定義名
     */
    public Schema(String nm) {
      super(nm);
    }

    /**
     * スキーマの下にテーブル定義をセットします。
     *
     * @param t テーブル定義
     */
    public void addTable(Table t){
      tables.add(t);
    }

    /**
     * スキーマの下にあるテーブルの数を取得します。
     *
     * @return テーブルの数
     */
    public int size() {
      return tables.size();
    }
    
    /**
     * スキーマの下にあるテーブルをリストで取得します。
     * 
     * @return スキーマの下にあるテーブルのリスト
     */
    public List<Table> getTables() {
      // Returns the live list, so changes made through it change the schema itself.
      return tables;
    }

    /**
     * スキーマの下にあるテーブルを取得します。
     *
     * @param i テーブルの順番
     * @return テーブル定義
     */
    public Table getTable(int i) {
      return tables.get(i);
    }

    /**
     * スキーマの下にあるテーブルを取得します。
     *
     * @param nm テーブル定義名
     * @return テーブル定義
     */
    public Table getTable(String nm) {
      // Linear scan with a case-sensitive exact match. The first table with the name wins, and
      // null comes back when no name matches.
      for (Table tab : tables) {
        if(tab.getName().equals(nm)) {
          return tab;
        }
      }
      return null;
    }
    
    /**
     * テーブルごとにカラム定義表とキー情報を持つレポート文書を生成します。
     *
     * @return レポート文書の章
     */
    public Chapter createReportDocument() {
      Chapter chapter = new Chapter("");
      chapter.setAttribute("name", "Schema");
      
      List<Table> tables = getTables();
      for (Table tab : tables) {
        Section section = new Section(tab.getName(), tab.getDescription());
        
        // The fully qualified name keeps the markup Table apart from this package's Table. The 7
        // matches the seven cells filled in for each row below.
        com.pelvonia.tool.report.stationery.markup.Table mtab = new com.pelvonia.tool.report.stationery.markup.Table(7, tab.getName());
        
        List<Column> cols = tab.getColumns();
        for (Column col :cols) {
          Tr tr = mtab.createRow();
          
          // Cell order is name, type, length, nullability, PK mark, FK mark and description.
          Td td = (Td)tr.getColumn(0);
          td.setText(col.getName());
          
          td = (Td)tr.getColumn(1);
          td.setText(col.getType());

          td = (Td)tr.getColumn(2);
          // This writes the raw length string from FieldInfo instead of Column.getLength(), which
          // parses that string to an int.
          td.setText(col.getFieldInfo().getLength());
          
          td = (Td)tr.getColumn(3);
          td.setText(col.nullable() ? "NULL" : "NOT NULL");
          
          td = (Td)tr.getColumn(4);
          td.setText(col.isPrimaryKey() ? "PK" : "");
          
          td = (Td)tr.getColumn(5);
          td.setText(col.isForeignKey() ? "FK" : "");
          
          td = (Td)tr.getColumn(6);
          td.setText(col.getDescription());
        }
        section.add(mtab);
        
        // hasKeys is true once any primary or foreign key has been added, because both key lists
        // are created on the first add.
        if (tab.hasKeys()) {
          P group = new P();
          group.setAttribute("name", "keys");
          
          List<KeyEntry> keys = tab.getPrimaryKeys();
          // The null check is needed because a table with only foreign keys still has no
          // primary-key list.
          if (keys != null && keys.size() > 0) {
            for (KeyEntry key : keys) {
              P p = new P(key.toKeyInfo());
              p.setAttribute("key", "primary");
              group.add(p);
            }
          }

          // Foreign-key paragraphs follow the primary-key paragraphs inside the same "keys" group.
          keys = tab.getForeignKeys();
          if (keys != null && keys.size() > 0) {
            for (KeyEntry key : keys) {
              P p = new P(key.toKeyInfo());
              p.setAttribute("key", "foreignry");
              group.add(p);
            }
          }

          section.add(group);
        }
        
        // Sections are added in the order of the schema's tables.
        chapter.add(section);
      }
      
      return chapter;
    }
  }
