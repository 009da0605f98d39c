/*
 * Assembles the SQL builder editor in a vertical split. The upper part is split again into a table
 * list, a scrollable relation diagram, and a side pane with table info over tabs for select,
 * condition, sort, parameter and aggregate; the lower part is the SQL pane. The panel listens to
 * the builder and to each table, column, relation, column list and condition reachable from it,
 * and any change goes to doEvent, which tells the SQL pane and the diagram to refresh. Listeners
 * are attached at construction and as items are added, detached as items are removed, and
 * release() detaches all of them and releases the child panes.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.flowbuilder2.sqlbuilder.TableProviderByConnection;
import com.pelvonia.asteria.sqlbuilder.event.ColumnListEvent;
import com.pelvonia.asteria.sqlbuilder.event.ColumnListListener;
import com.pelvonia.asteria.sqlbuilder.event.ConditionEvent;
import com.pelvonia.asteria.sqlbuilder.event.ConditionListener;
import com.pelvonia.asteria.sqlbuilder.event.SQLBuilderEvent;
import com.pelvonia.asteria.sqlbuilder.event.SQLBuilderListener;
import com.pelvonia.asteria.sqlbuilder.event.TableEvent;
import com.pelvonia.asteria.sqlbuilder.event.TableListener;
import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.ColumnList;
import com.pelvonia.asteria.sqlbuilder.model.ColumnPhrase;
import com.pelvonia.asteria.sqlbuilder.model.LinkInfo;
import com.pelvonia.asteria.sqlbuilder.model.Relation;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.model.TableProvider;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.gui.undo.UndoManager;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JScrollPane;

public class MainPanel extends JideSplitPane
	implements SQLBuilderListener, TableListener, ColumnListListener, PropertyChangeListener,
	ConditionListener
{
	private TableProvider _provider;
	private SQLBuilder _builder;

	private SQLPane _sqlPane;
	private RDBPanel _rdbPane;
	private ColumnListPane _selectPane;
	private ColumnListPane _orderByPane;
	private ColumnListPane _groupByPane;
	private ConditionPane _condPane;
	private ParamPane _paramPane;
	private JideSplitPane _topPane;
	private JideSplitPane _sidePane;
	
	public MainPanel(TableProvider provider, SQLBuilder builder) {
		// Passes a null undo manager, so edits are not recorded for undo, as ConditionModel's null
		// check shows.
		this(provider, builder, null);
	}
	
	public MainPanel(TableProvider provider, SQLBuilder builder, UndoManager um) {
		super(JideSplitPane.VERTICAL_SPLIT);
		_provider = provider;
		_builder = builder;
		// doEvent dereferences _sqlPane and _rdbPane, so no builder event may arrive before they
		// are assigned further down in this constructor.
		setupListeners();
		
		TableListPane tableListPane = new TableListPane(provider);
		tableListPane.setPreferredSize(new Dimension(100, 100));
		TableInfoPane tableInfoPane = new TableInfoPane();
		tableInfoPane.setPreferredSize(new Dimension(100, 100));

		// Nvarchar support is only queried from a connection-backed provider; any other provider,
		// or null, leaves it false.
		boolean supportNvarchar = false;
		if (_provider != null && _provider instanceof TableProviderByConnection) {
			TableProviderByConnection tpbc = (TableProviderByConnection)_provider;
			supportNvarchar = tpbc.supportNvarchar();
		}

		_paramPane = new ParamPane(um, builder, builder.getParams(), supportNvarchar);
		_selectPane = new ColumnListPane(um, builder, builder.getSelect(), 1);
		_condPane = new ConditionPane(um, builder, builder.getCondition());
		_orderByPane = new ColumnListPane(um, builder, builder.getOrderBy(), 2);
		_groupByPane = new ColumnListPane(um, builder, builder.getGroupBy(), 3);

		// A single handler, built on the info pane, both listens to tree selection in the table
		// list and is handed to the relation diagram.
		TableInfoHandler tih = new TableInfoHandler(tableInfoPane);
		tableListPane.getTree().addTreeSelectionListener(tih);
		_rdbPane = new RDBPanel(builder, provider, tih);
		// Both overrides end any parameter-table edit before applying the SQL or running the test
		// select.
		_sqlPane = new SQLPane(builder, provider) {
			@Override
			protected void applySQL() {
				MainPanel.this.stopEditing();
				super.applySQL();
			}

			@Override
			protected void selectTest() {
				MainPanel.this.stopEditing(); 
				super.selectTest();
			}
		};
		
		JideTabbedPane tab = new JideTabbedPane(JideTabbedPane.BOTTOM);
		tab.add(Resource.getString("Tab.Select"), _selectPane); //$NON-NLS-1$
		tab.add(Resource.getString("Tab.Condition"), _condPane); //$NON-NLS-1$
		tab.add(Resource.getString("Tab.Sort"), _orderByPane); //$NON-NLS-1$
		tab.add(Resource.getString("Tab.Parameter"), _paramPane); //$NON-NLS-1$
		tab.add(Resource.getString("Tab.Aggregate"), _groupByPane); //$NON-NLS-1$

		_sidePane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
		_sidePane.addPane(tableInfoPane);
		_sidePane.addPane(tab);
		
		_topPane = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
		_topPane.addPane(tableListPane);
		_topPane.addPane(new JScrollPane(_rdbPane));
		_topPane.addPane(_sidePane);
		_topPane.setProportionalLayout(true);
		// With two proportions for three panes, the table list gets 20%, the diagram 60%, and the
		// side pane the remaining 20%.
		_topPane.setProportions(new double[] { 0.2, 0.6 });
		addPane(_topPane);
		addPane(_sqlPane);
	}
	
	/**
	 * ƒy[ƒ“ƒ‰ƒCƒ“‚È‚Ç‚ÌèÝˆÊ’u‚ðÝ’è‚·‚éB
	 */
	public void setSplitLocations(int[] nums) {
		// The array order is the main divider, the two top-pane dividers, then the side-pane
		// divider, which is the order getSplitLocations returns. Each nested pane is laid out
		// after its parent's divider moves and before its own dividers are set.
		assert(nums!=null && nums.length==4);
		this.setDividerLocation(0, nums[0]);
		this.getLayout().layoutContainer(this);	// ‚±‚Ì•M‚ª‚È‚¢‚Æ”½‰f‚³‚ê‚È‚¢
		_topPane.getLayout().layoutContainer(_topPane);	// ‚±‚Ì•M‚ª‚È‚¢‚Æ”½‰f‚³‚ê‚È‚¢
		_topPane.setDividerLocation(0, nums[1]);
		_topPane.setDividerLocation(1, nums[2]);
		_topPane.getLayout().layoutContainer(_topPane);	// ‚±‚Ì•M‚ª‚È‚¢‚Æ”½‰f‚³‚ê‚È‚¢
		_sidePane.getLayout().layoutContainer(_sidePane);	// ‚±‚Ì•M‚ª‚È‚¢‚Æ”½‰f‚³‚ê‚È‚¢
		_sidePane.setDividerLocation(0, nums[3]);
	}
	
	/**
	 * ƒy[ƒ“ƒ‰ƒCƒ“‚È‚Ç‚ÌèÝî•ñ‚ðŽæ“¾
	 */
	public int[] getSplitLocations() {
		// The order matches setSplitLocations, so a saved array can be passed back to restore the
		// layout.
		int[] ret = new int[4];
		ret[0] = this.getDividerLocation(0);
		ret[1] = _topPane.getDividerLocation(0);
		ret[2] = _topPane.getDividerLocation(1);
		ret[3] = _sidePane.getDividerLocation(0);
		return ret;
	}
	
	public String getSQL() {
		return _sqlPane.getSQL();
	}
	
	public void setSQL(String sql) {
		_sqlPane.setSQL(sql);
	}
	
	private void setupListeners() {
		_builder.addSQLBuilderListener(this);
		// The registration order here is mirrored in releaseListeners, which must stay symmetric
		// so that release() removes every listener added.
		for (int i=0; i<_builder.getTableCount(); i++) {
			setupListeners(_builder.getTable(i));
		}
		setupListeners(_builder.getParams());
		// Relations report changes only through property-change events.
		for (int i=0; i<_builder.getRelationCount(); i++)
			_builder.getRelation(i).addPropertyChangeListener(this);
		_builder.getCondition().addConditionListener(this);
		setupListeners(_builder.getSelect());
		setupListeners(_builder.getOrderBy());
		setupListeners(_builder.getGroupBy());
	}

	/**
	 * Registers on the table for column add and remove, and on each existing column for property
	 * changes; columns added later are handled in columnAdded.
	 */
	private void setupListeners(Table t) {
		t.addTableListener(this);
		for (int i=0; i<t.getColumnCount(); i++) {
			t.getColumn(i).addPropertyChangeListener(this);
		}
	}

	private void setupListeners(ColumnList cl) {
		cl.addColumnListListener(this);
		for (int i=0; i<cl.size(); i++)
			cl.getColumn(i).addPropertyChangeListener(this);
	}
	
	private void releaseListeners() {
		_builder.removeSQLBuilderListener(this);
		for (int i=0; i<_builder.getTableCount(); i++) {
			releaseListeners(_builder.getTable(i));
		}
		releaseListeners(_builder.getParams());
		for (int i=0; i<_builder.getRelationCount(); i++)
			_builder.getRelation(i).removePropertyChangeListener(this);
		_builder.getCondition().removeConditionListener(this);
		releaseListeners(_builder.getSelect());
		releaseListeners(_builder.getOrderBy());
		releaseListeners(_builder.getGroupBy());
	}

	private void releaseListeners(Table t) {
		t.removeTableListener(this);
		for (int i=0; i<t.getColumnCount(); i++)
			t.getColumn(i).removePropertyChangeListener(this);
	}
	
	private void releaseListeners(ColumnList cl) {
		cl.removeColumnListListener(this);
		for (int i=0; i<cl.size(); i++)
			cl.getColumn(i).removePropertyChangeListener(this);
	}
	
	@Override
	public void tableAdded(SQLBuilderEvent e) {
		// A newly added table and its columns are registered before the views refresh.
		Table table = e.getTable();
		setupListeners(table);
		doEvent();
	}

	@Override
	public void tableRemoved(SQLBuilderEvent e) {
		Table table = e.getTable();
		releaseListeners(table);
		doEvent();
	}

	@Override
	public void linkAdded(SQLBuilderEvent e) {
		LinkInfo info = e.getLinkInfo();
		Relation r = _builder.getRelation(info.getColumn1(), info.getColumn2());
		// A relation is a column pair that can carry several links, so the listener is added only
		// when the first link creates it (size 1). A second link on the same pair gives size 2 and
		// adds no duplicate listener.
		if (r.size() == 1)
			r.addPropertyChangeListener(this);
		doEvent();
	}

	@Override
	public void linkRemoved(SQLBuilderEvent e) {
		LinkInfo info = e.getLinkInfo();
		Relation r = _builder.getRelation(info.getColumn1(), info.getColumn2());
		// The listener is dropped only when the last link is gone; a null check covers a relation
		// that no longer exists.
		if (r != null && r.size() == 0)
			r.removePropertyChangeListener(this);
		doEvent();
	}

	@Override
	public void distinctChanged(SQLBuilderEvent e) {
		doEvent();
	}
	
	@Override
	public void columnAdded(TableEvent e) {
		Column c = e.getColumn();
		// Columns of tables and the column phrases of column lists (below) both need property
		// listeners so that edits to them regenerate the SQL.
		c.addPropertyChangeListener(this);
		doEvent();
	}

	@Override
	public void columnRemoved(TableEvent e) {
		Column c = e.getColumn();
		c.removePropertyChangeListener(this);
		doEvent();
	}

	@Override
	public void columnAdded(ColumnListEvent e) {
		ColumnPhrase c = e.getColumn();
		c.addPropertyChangeListener(this);
		doEvent();
	}

	@Override
	public void columnRemoved(ColumnListEvent e) {
		ColumnPhrase c = e.getColumn();
		c.removePropertyChangeListener(this);
		doEvent();
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent e) {
		doEvent();
	}
	
	@Override
	public void conditionChanged(ConditionEvent e) {
		doEvent();
	}
	
	/**
	 * The SQL pane refreshes before the diagram; every listener callback in this class ends here.
	 */
	private void doEvent() {
		_sqlPane.fireEvent();
		_rdbPane.fireEvent();
	}
	
	/**
	 * Builder listeners are detached first, then each child pane drops its own listeners.
	 */
	public void release() {
		releaseListeners();
		_condPane.release();
		_selectPane.release();
		_orderByPane.release();
		_groupByPane.release();
		_paramPane.release();
	}
	
	/**
	 * Only the parameter pane is told to stop editing.
	 */
	public void stopEditing() {
		_paramPane.stopEditing();
	}
}
