package com.pelvonia.asteria.sqlbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.local.LocalHomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.sqlbuilder.TableProviderByConnection;
import com.pelvonia.asteria.sqlbuilder.command.ConditionCommand;
import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.ColumnCondition;
import com.pelvonia.asteria.sqlbuilder.model.CompoundCondition;
import com.pelvonia.asteria.sqlbuilder.model.LiteralCondition;
import com.pelvonia.asteria.sqlbuilder.model.OrderByColumn;
import com.pelvonia.asteria.sqlbuilder.model.Relation;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.model.SQLContext;
import com.pelvonia.asteria.sqlbuilder.model.SelectColumn;
import com.pelvonia.asteria.sqlbuilder.model.SelectStatement;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.ui.SQLBuilderDialog;
import com.pelvonia.asteria.sqlbuilder.util.SelectFormatter;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.util.rdb.ColumnInfo;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import javax.swing.undo.UndoableEdit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SQL builder on a local PostgreSQL database, as the designer's local home (PitmanApp) gives it
 * its tables: a connection entry registered through the local connection provider, the tables
 * and columns read through TableProviderByConnection, a SELECT built on the builder's model, shown
 * in the builder's dialog and run by the provider's select test.
 */
public class SQLBuilderIT {
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/asteria";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void sql(String... statements) throws Exception {
		try (Connection con = DriverManager.getConnection(URL, "asteria", "asteria");
				Statement st = con.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	@Test(timeout = 60000)
	public void buildsASelectOnTheDatabaseTables() throws Exception {
		FlowRunner.start();
		sql("DROP TABLE IF EXISTS sqlb_orders", "DROP TABLE IF EXISTS sqlb_customers",
				"CREATE TABLE sqlb_customers (id INT PRIMARY KEY, name VARCHAR(20))",
				"CREATE TABLE sqlb_orders (id INT PRIMARY KEY, customer_id INT, amount INT)",
				"INSERT INTO sqlb_customers VALUES (1, 'alice'), (2, 'bob')",
				"INSERT INTO sqlb_orders VALUES (10, 1, 5), (11, 2, 70), (12, 1, 90)");
		LocalHomeNode home = new LocalHomeNode(tmp.newFolder("home"));
		home.connect();
		ConnectionProvider cp = null;
		try {
			cp = home.getConnectionProvider();
			RDBConnectionEntry entry = new RDBConnectionEntry("pg");
			entry.setValue(RDBConnectionEntry.PROP_DRIVER, "org.postgresql.Driver");
			entry.setValue(RDBConnectionEntry.PROP_URL, URL);
			entry.setValue(RDBConnectionEntry.PROP_USERNAME, "asteria");
			entry.setValue(RDBConnectionEntry.PROP_PASSWORD, "asteria");
			cp.registConnectionEntry(entry);

			TableProviderByConnection provider = new TableProviderByConnection(cp,
					(RDBConnectionEntry) cp.getConnectionEntry("RDBConnection", "pg"));
			List<String> names = Arrays.asList(provider.getTableNames());
			String ordersName = null;
			String customersName = null;
			for (String n : names) {
				if (n.endsWith("sqlb_orders")) ordersName = n;
				if (n.endsWith("sqlb_customers")) customersName = n;
			}
			assertTrue(names.toString(), ordersName != null && customersName != null);

			SQLBuilder builder = new SQLBuilder();
			Table orders = provider.getTable(ordersName);
			Table customers = provider.getTable(customersName);
			builder.addTable(orders);
			builder.addTable(customers);
			builder.getRelation(orders, customers, true).addRelation(orders.getColumn("customer_id"), customers.getColumn("id"));
			builder.getSelect().addColumn(new SelectColumn(customers.getColumn("name")));
			builder.getSelect().addColumn(new SelectColumn(orders.getColumn("amount")));
			LiteralCondition big = new LiteralCondition(orders.getColumn("amount"));
			big.setOp(ColumnCondition.OP_GREATER);
			big.setLiteral("50");
			big.setQuote(false);
			builder.getCondition().addCondition(big);
			builder.getOrderBy().addColumn(new OrderByColumn(orders.getColumn("amount")));

			String select = new SelectStatement().getSQL(new SQLContext(builder));
			assertEquals("SELECT B.name, A.amount FROM public.sqlb_orders A, public.sqlb_customers B"
					+ " WHERE A.customer_id = B.id AND A.amount > 50 ORDER BY A.amount", select);

			// the dialog as the SQL property editor opens it in the designer (its look and feel set up
			// as the designer starts) on the builder and the component's SQL
			Application.setupUI(null);
			SQLBuilderDialog dlg = new SQLBuilderDialog(null, UI.LABEL_SQLBUILDER, provider, builder, null);
			dlg.setSQL(select);
			assertEquals(select, dlg.getSQL());
			// its table columns painted (StyledLabel, which asks for the Windows look and feel)
			dlg.getContentPane().paint(new BufferedImage(720, 540, BufferedImage.TYPE_INT_RGB).getGraphics());
			dlg.dispose();

			// as the builder's test pane runs it: at most 100 rows, with the header
			List<String[]> rows = provider.selectTest(select, null, 100, true);
			assertEquals(3, rows.size());
			assertEquals("[name, amount]", Arrays.toString(rows.get(0)));
			assertEquals("[bob, 70]", Arrays.toString(rows.get(1)));
			assertEquals("[alice, 90]", Arrays.toString(rows.get(2)));

			// the select test of another kind of connection, which has no pg, is not run on the RDB pg
			try {
				cp.selectTest("CommonConnection", "pg", select, null, 100, true, null);
				fail("run on the RDB connection pg");
			} catch (IOException expected) {
			}
		} finally {
			if (cp != null) cp.removeConnectionEntry("RDBConnection", "pg");
			sql("DROP TABLE IF EXISTS sqlb_orders", "DROP TABLE IF EXISTS sqlb_customers");
		}
	}

	private static Table table(String name, String... columns) {
		Table t = new Table(null, name);
		for (String c : columns) {
			t.addColumn(new Column(new ColumnInfo(c)));
		}
		return t;
	}

	private static LiteralCondition literal(Column col, int op, String value) {
		LiteralCondition c = new LiteralCondition(col);
		c.setOp(op);
		c.setLiteral(value);
		c.setQuote(false);
		return c;
	}

	/**
	 * A second join whose right table is already in FROM: the left table joins onto what is
	 * written, its outer join seen from the other side.
	 */
	@Test
	public void joinsALeftTableAfterItsRightTable() {
		SQLBuilder builder = new SQLBuilder();
		Table orders = table("orders", "id", "customer_id");
		Table customers = table("customers", "id");
		Table notes = table("notes", "id", "customer_id");
		builder.addTable(orders);
		builder.addTable(customers);
		builder.addTable(notes);
		Relation r1 = builder.getRelation(orders, customers, true);
		r1.setRelationType(Relation.INNER_JOIN);
		r1.addRelation(orders.getColumn("customer_id"), customers.getColumn("id"));
		Relation r2 = builder.getRelation(notes, customers, true);
		r2.setRelationType(Relation.LEFT_OUTER_JOIN);
		r2.addRelation(notes.getColumn("customer_id"), customers.getColumn("id"));
		builder.getSelect().addColumn(new SelectColumn(orders.getColumn("id")));
		builder.getSelect().addColumn(new SelectColumn(notes.getColumn("id")));

		assertEquals("SELECT A.id, C.id FROM orders A INNER JOIN customers B ON A.customer_id = B.id"
				+ " RIGHT OUTER JOIN notes C ON C.customer_id = B.id",
				new SelectStatement().getSQL(new SQLContext(builder)));
	}

	/** An OR group inside the AND conditions keeps its parentheses. */
	@Test
	public void writesANestedConditionGroupInParentheses() {
		SQLBuilder builder = new SQLBuilder();
		Table orders = table("orders", "id", "amount");
		builder.addTable(orders);
		builder.getSelect().addColumn(new SelectColumn(orders.getColumn("id")));
		builder.getCondition().addCondition(literal(orders.getColumn("amount"), ColumnCondition.OP_GREATER, "50"));
		CompoundCondition either = new CompoundCondition(false);
		either.addCondition(literal(orders.getColumn("id"), ColumnCondition.OP_EQUAL, "1"));
		either.addCondition(literal(orders.getColumn("id"), ColumnCondition.OP_EQUAL, "2"));
		builder.getCondition().addCondition(either);

		assertEquals("SELECT id FROM orders A WHERE amount > 50 AND (id = 1 OR id = 2)",
				new SelectStatement().getSQL(new SQLContext(builder)));
	}

	/** A replaced condition, undone, can be replaced again by redo. */
	@Test
	public void redoesAnUndoneConditionReplacement() {
		SQLBuilder builder = new SQLBuilder();
		Table orders = table("orders", "amount");
		builder.addTable(orders);
		LiteralCondition before = literal(orders.getColumn("amount"), ColumnCondition.OP_GREATER, "50");
		LiteralCondition after = literal(orders.getColumn("amount"), ColumnCondition.OP_GREATER, "90");
		builder.getCondition().addCondition(before);
		builder.getCondition().replaceCondition(before, after);
		UndoableEdit edit = ConditionCommand.getReplaceCommand(builder, before, after);

		edit.undo();
		assertTrue(edit.canRedo());
		edit.redo();
		assertEquals(0, builder.getCondition().indexOf(after));
		assertEquals(-1, builder.getCondition().indexOf(before));
	}

	/** The indented SQL of a WHERE followed by GROUP BY with a HAVING of two conditions. */
	@Test
	public void indentsAWhereBeforeAGroupByWithAnd() {
		assertEquals("SELECT a,\n       COUNT(*) \n  FROM t \n WHERE a > 1 \n GROUP BY a"
				+ " HAVING COUNT(*) > 1 AND MAX(b) < 5",
				new SelectFormatter().format("SELECT a, COUNT(*) FROM t WHERE a > 1 GROUP BY a"
						+ " HAVING COUNT(*) > 1 AND MAX(b) < 5"));
	}
}
