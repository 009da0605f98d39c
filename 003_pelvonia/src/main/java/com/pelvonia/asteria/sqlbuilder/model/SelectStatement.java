/*
 * Turns the tables, relations, select, group-by, order-by and condition data held by the context's
 * SQLBuilder into one SELECT string, or null when there is nothing to select. getSQL first sorts
 * relations into WHERE-joined and JOIN-joined sets and drops tables nothing refers to. It then
 * appends SELECT, FROM with its JOINs, WHERE, GROUP BY and ORDER BY, in that order, to a single
 * buffer. The GROUP BY key list is filled while select and order-by columns are written, so those
 * steps must run before it is output.
 */
package com.pelvonia.asteria.sqlbuilder.model;

import java.util.ArrayList;
import java.util.List;

public class SelectStatement {

	/**
	 * True when any column phrase in the list depends on the table, as judged by isDepend.
	 */
	private static boolean containsTable(
			Table table, ColumnList colList) {
		for (int i = 0; i < colList.size(); i ++) {
			ColumnPhrase sel = colList.getColumn(i);
			if (sel.isDepend(table))
				return true;
		}
		return false;
	}

	/**
	 * True when the table is either side of any relation in the list, compared by identity.
	 */
	private static boolean containsTable(
				Table table, List relList) {
		for (int i = 0; i < relList.size(); i ++) {
			Relation r = (Relation)relList.get(i);
			if (r.getTable1() == table || r.getTable2() == table)
				return true;
		}
		return false;
	}

	public String getSQL(SQLContext context) {
		SQLBuilder builder = context.getSQLBuilder();

		//簡単な正常チェック
		List<SelectColumn> gbList = null;		//内部的にグループ化列に追加されるリスト
		// A non-null gbList doubles as the flag that grouping is on; later steps test it instead
		// of calling hasGroupBy again.
		if (builder.hasGroupBy())
			gbList = new ArrayList<SelectColumn>();
		// With grouping on, an empty select list is still accepted, because COUNT(*) alone may be
		// output.
		if (builder.getTableCount() == 0 ||
			(builder.getSelect().size() == 0 && gbList == null)) {
			return null;
		}

		List relList = new ArrayList();  //テーブル間のリレーション
		List joinList = new ArrayList();  //JOIN
		for (int i = 0; i < builder.getRelationCount(); i ++) {
			Relation r = builder.getRelation(i);
			// Relations with no key pairs are dropped entirely, so they neither add a join nor
			// mark their tables as used.
			if (r.size() > 0) {
				//種別1はWHERE句で結合する
				if (r.getRelationType() != 1)
					joinList.add(r);
				else
					relList.add(r);
			}
		}

		//テーブルリストの作成と削除
		List tabList = new ArrayList(builder.getTableCount());
		for (int i = 0; i < builder.getTableCount(); i ++) {
			Table table = builder.getTable(i);
			// Only tables referenced by a select or order-by column or by a kept relation reach
			// the FROM clause.
			if (containsTable(table, builder.getSelect()) ||
				containsTable(table, builder.getOrderBy()) ||
				containsTable(table, relList) ||
				containsTable(table, joinList))
				tabList.add(table);
		}

		//カウントしか取得しない場合はこっちに抜ける
		if (tabList.size() == 0) {
			if (gbList == null)		//完全に使用テーブルなし
				return null;
			// A grouped query that refers to no table, such as one with only COUNT(*), still needs
			// a FROM, so the first table is used.
			tabList.add(builder.getTable(0));		//とりあえず一つ
		}

		StringBuffer buf = new StringBuffer();

		buf.append("SELECT ");

		if (builder.isDistinct())
			buf.append("DISTINCT ");

		boolean bComma = false;
		for (int i = 0; i < builder.getSelect().size(); i ++) {
			SelectColumn sel = (SelectColumn)builder.getSelect().getColumn(i);
			GroupByColumn gb =
				builder.getAggregateColumn(sel.getColumn());
			// Aggregated columns are skipped here and written after all plain ones; with grouping
			// on, each plain column also becomes a GROUP BY key.
			if (gb == null) {		//集約列は最後に出力する
				if (bComma)
					buf.append(", ");
				buf.append(sel.getString(context));

				if (gbList != null)
					addToGroupByList(gbList, sel);

				bComma = true;
			}
		}
		//集約列はSELECT列の順序に合わせて出力する
		if (gbList != null) {
			for (int i = 0; i < builder.getSelect().size(); i ++) {
				SelectColumn sel = (SelectColumn)builder.getSelect().getColumn(i);
				if (sel.getColumn() != null) {
					// For each select column in turn, every group-by entry on an equal column is
					// written, so aggregates follow the select order, not the group-by order.
					for (int j = 0; j < builder.getGroupBy().size(); j ++) {
						GroupByColumn gb = (GroupByColumn)builder.getGroupBy().getColumn(j);
						if (sel.getColumn().equals(gb.getColumn())) {
							if (bComma)
								buf.append(", ");
							buf.append(gb.getString(context));
							bComma = true;
						}
					}
				}
			}
		}

		if (gbList != null) {			//COUNT(*)が指定されている場合はここで出力
			GroupByColumn gb = builder.getAggregateColumn(
					Aggregate.COLUMN_ASTERISK);
			if (gb != null) {
				if (builder.getSelect().size() > 0)
					buf.append(", ");
				buf.append("COUNT(*) AS CNT");
			}
		}

		buf.append(" FROM ");

		//JOIN
		if (joinList.size() > 0) {
			for (int i = 0; i < joinList.size(); i ++) {
				Relation r = (Relation)joinList.get(i);

				//これまで出力されてきていなければそのTableも出力する
				//そうでない場合は、キーの対応から判断
				Table t1 = r.getTable1();
				Table t2 = r.getTable2();
				// bOn marks a later relation whose left table is still unwritten while its right
				// one already is, so the left table is joined rather than listed. Example: A LEFT
				// B then C LEFT B gives "A ..B ON keys RIGHT OUTER JOIN C ON keys".
				boolean bOn = i > 0 && tabList.contains(t1) && ! tabList.contains(t2);

				if (tabList.contains(t1)) {			//FROM句(JOIN句の前に)JOINにかかわる左テーブル出力
					// Written after its right table, the left table takes the outer join from the
					// other side: LEFT becomes RIGHT and RIGHT becomes LEFT.
					if (i > 0)
						buf.append(! bOn ? ", " :
							r.getRelationType() == Relation.LEFT_OUTER_JOIN ? " RIGHT OUTER JOIN " :
							r.getRelationType() == Relation.RIGHT_OUTER_JOIN ? " LEFT OUTER JOIN " :
							r.getJoinString());
					buf.append(context.getTableName(t1));
					if (context.isUseTableAlias())
						buf.append(' ').append(context.getAlias(t1));
					if (bOn)
						buf.append(" ON ");
					// Removing a written table from tabList is how later relations and the final
					// table loop know it is already in FROM.
					tabList.remove(t1);
				}
				if (tabList.contains(t2)) {			//右側のテーブル
					buf.append(r.getJoinString()).append(context.getTableName(t2));
					if (context.isUseTableAlias())
						buf.append(' ').append(context.getAlias(t2));
					buf.append(" ON ");
					tabList.remove(t2);
				}
				else if (! bOn) {
					// If both tables were already written, this relation's keys are ANDed onto
					// the conditions written just before.
					buf.append(" AND ");
				}
				for (int j = 0; j < r.size(); j ++) {
					if (j != 0)
						buf.append(" AND ");

					LinkInfo info = r.getLinkInfo(j);
					buf.append(
						context.getCanonicalColumnName(info.getColumn1())).
						append(" = ").
						append(context.getCanonicalColumnName(info.getColumn2()));
				}
			}
			// Tables left in tabList belong to no JOIN and are listed after the joins, separated
			// by commas.
			if (tabList.size() > 0)
				buf.append(", ");
		}

		for (int i = 0; i < tabList.size(); i ++) {
			if (i != 0)
				buf.append(", ");

			Table table = (Table)tabList.get(i);
			buf.append(context.getTableName(table));
			if (context.isUseTableAlias())
				buf.append(' ').append(context.getAlias(table));
		}

        //テーブル間リレーション
        boolean bWhere = false;
        //リレーション
		if (relList.size() > 0) {
			buf.append(" WHERE ");

			bWhere = true;

			for (int i = 0; i < relList.size(); i ++) {
				Relation r = (Relation)relList.get(i);
				for (int j = 0; j < r.size(); j ++) {
					// Key pairs of all WHERE-type relations form one AND chain; only the very
					// first pair has no AND before it.
					if (i > 0 || j > 0)
						buf.append(" AND ");
					LinkInfo info = r.getLinkInfo(j);
					buf.append(
						context.getCanonicalColumnName(info.getColumn1()));
					buf.append(" = ");
					buf.append(
						context.getCanonicalColumnName(info.getColumn2()));
				}
			}
		}

		CompoundCondition cc = builder.getCondition();
		// User conditions are ANDed after the relation keys, or open the WHERE clause when there
		// are none.
		if (cc.size() > 0) {
			if (bWhere)
				buf.append(" AND ");
			else {
				buf.append(" WHERE ");
				bWhere = true;
			}

			buf.append(cc.getString(context));
		}

		//GROUP BYは、(集約列が予めSELECT列に加わっている場合)それ以外のSELECT列と
		//ORDER BY列とでユニークにする
		if (gbList != null) {
			for (int i = 0; i < builder.getOrderBy().size(); i ++) {
				OrderByColumn col = (OrderByColumn)builder.getOrderBy().getColumn(i);
				GroupByColumn gb =
					builder.getAggregateColumn(col.getColumn());
				// Order-by columns that are not aggregated are added to the GROUP BY keys;
				// addToGroupByList skips ones already there.
				if (gb == null) {		//集約列はGROUP BYに含めない
					addToGroupByList(gbList, col);
				}
			}
			if (gbList.size() > 0) {
				buf.append(" GROUP BY ");
				for (int i = 0; i < gbList.size(); i ++) {
					if (i != 0)
						buf.append(", ");
					SelectColumn col = gbList.get(i);
					buf.append(context.getCanonicalColumnName(col.getColumn()));
				}
			}
		}

		if (builder.getOrderBy().size() > 0) {
			buf.append(" ORDER BY ");
			for (int i = 0; i < builder.getOrderBy().size(); i ++) {
				if (i != 0)
					buf.append(", ");
				OrderByColumn col = (OrderByColumn)builder.getOrderBy().getColumn(i);
				GroupByColumn gb =
					builder.getAggregateColumn(col.getColumn());
				if (gb == null) {		//集約列でない場合
					buf.append(col.getString(context));
				}
				else {
					// An aggregated order column is written from its group-by entry via
					// getString(context, false), and DESC is appended here when the order column
					// is descending.
					buf.append(gb.getString(context, false));
					if (! col.isAsc())
						buf.append(" DESC");
				}
			}
		}

		return buf.toString();
	}

	/**
	 * Appends sel unless an entry with an equal column is already present, so each column keeps
	 * the place of its first occurrence.
	 */
	private void addToGroupByList(List<SelectColumn> list, SelectColumn sel) {
		for (int i = 0; i < list.size(); i ++) {
			SelectColumn gbCol = list.get(i);
			if (gbCol.getColumn().equals(sel.getColumn()))
				return;
		}
		list.add(sel);
	}
}
