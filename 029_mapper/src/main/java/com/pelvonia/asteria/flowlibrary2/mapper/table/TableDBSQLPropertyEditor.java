/*
 * Opens the SQL builder dialog for a function's SQL property and, on OK, stores the edited SQL and
 * builder back as undoable changes. Stored SQL holds plain ? placeholders, while the dialog works
 * with named ?inputN? parameters. prepareSQL adds these names and registers them on the builder
 * before display; parseSQL strips them and collects the SELECT fields afterward. getTableProvider
 * supplies the dialog's tables from the current connection provider. In split MultiFields mode,
 * the output count is reset to the number of selected fields.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.table;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.plugin.ComponentEditor;
import com.pelvonia.asteria.flowbuilder2.plugin.SimplePropertyController;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.sqlbuilder.NullTableProvider;
import com.pelvonia.asteria.flowbuilder2.sqlbuilder.SQLPropertyEditor;
import com.pelvonia.asteria.flowbuilder2.sqlbuilder.TableProviderByConnection;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.model.SQLOption;
import com.pelvonia.asteria.sqlbuilder.model.TableProvider;
import com.pelvonia.asteria.sqlbuilder.ui.SQLBuilderDialog;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

/**
 * <code>SQL</code> 속성 편집기
 */
public class TableDBSQLPropertyEditor extends ComponentEditor {
	// property names
	private static final String P_SQL = "SQL";
	private static final String P_SQL_BUILDER = "SQLBuilder";
	private static final String P_CONNECTION = "Connection";
	private static final String P_MULTI_FIELDS = "MultiFields";
	
	private static final String S_MULTI_OUTPUT = "split";
	private static final String S_CONCATENATE = "concat";

	// message IDs
	private static final String M_FLOWVAR_NOT_SUPPORTED = "1";
	private static final String M_PARAMETER_NOT_CLOSED = "2";
	
	/**
	 * Static, so the last dialog's size and split positions carry over to the next dialog; both
	 * are written back when a dialog closes.
	 */
	private static Dimension DIALOG_SIZE = new Dimension(720, 540);
	private static int[] SPLIT_LOCATIONS = new int[] { 280, 200, 400, 120 };
	private static final String A_DRAW_NUMBER = "drawNumber";

	private boolean _bDrawNumber = false;
	
	/**
	 * 설정
	 * @param el XML 노드
	 */
	public void setup(Element el) {
		super.setup(el);
		
		if (el.getAttributeNode(A_DRAW_NUMBER) != null) {
			_bDrawNumber = Boolean.valueOf(el.getAttribute(A_DRAW_NUMBER)).booleanValue();
		}
	}
	
	protected void doAction(final BaseObjectUndoableEvent e, boolean editable) {
		final Function f = (Function)e.getBaseObject();
		
		final Property sqlProp = f.getProperty(P_SQL);
		final Property builderProp = f.getProperty(P_SQL_BUILDER);
		if (f == null || sqlProp == null || builderProp == null) return;

		// Without a saved builder, and with a Connection property that has no value, an error is
		// shown and no dialog opens.
		if (builderProp.getValue() == null 
				&& f.getProperty(P_CONNECTION) != null
				&& f.getProperty(P_CONNECTION).getValue() == null) {
			MessageDialog.showError(2297);
			return;
		}
		
		final TableProvider provider = getTableProvider(f);

		Property outputMode = f.getProperty(P_MULTI_FIELDS);
		boolean bMultiOutput = outputMode != null && S_MULTI_OUTPUT.equalsIgnoreCase(outputMode.getValueAsString());
			
		SQLBuilder builder = null;
		
		// A first edit starts from the default options with SQL syncing on; later edits work on
		// builder.clone() of the saved builder, and that builder is stored back only on OK.
		if (builderProp.getValue() == null) {
			SQLOption option = SQLPropertyEditor.getDefaultSQLOption();
			option.setSyncSQL(true);
			
			builder = new SQLBuilder(option);
		} else {
			builder = (SQLBuilder)((SQLBuilder)builderProp.getValue()).clone();
		}
		
		// Oracle mode and the default schema follow the table provider on every edit.
		builder.getOption().setOracle(provider.isOracle());
		builder.setDefaultSchema(provider.getSchemaName());
		
		final SQLBuilderDialog dlg = new SQLBuilderDialog(
				Application.getInstance().getMainFrame(),
				UI.LABEL_SQLBUILDER,
				provider, 
				builder,
				null);
		
		// Restores the remembered split positions once the window opens and records them again
		// when it closes.
		dlg.addWindowListener(new WindowAdapter() {
			public void windowOpened(final WindowEvent e) {
				dlg.setSplitLocations(SPLIT_LOCATIONS);
			}
			
			public void windowClosed(final WindowEvent e) {
				SPLIT_LOCATIONS = dlg.getSplitLocations();
			}
		});
		
		dlg.setEditable(editable);
		
		try {
			String sql = sqlProp.getValueAsString();
			
			String sql2 = prepareSQL(f, sql, builder);
			
			if (sql2 != null) {
				dlg.setSQL(sql2);
			}
			
			dlg.setSize(DIALOG_SIZE);
			dlg.setLocationRelativeTo(dlg.getParent());
			dlg.setVisible(true);
			
			// Nothing is stored when the dialog is read-only or cancelled.
			if (editable && dlg.isOK()) {
				try {
					sql2 = dlg.getSQL();
					
					List sqlParams = new ArrayList();
					List sqlFields = new ArrayList();
					
					sql = parseSQL(f, sql2, sqlParams, sqlFields);
					
					// parseSQL returns null after showing an error, in which case neither property
					// is changed.
					if (sql != null) {
						e.addUndo(sqlProp.setValue(sql, true));
						e.addUndo(builderProp.setValue(builder, true));
						
						if (bMultiOutput) {
							UndoManager um = UndoManager.getCurrentUndoManager();
							boolean bUndoProcess = (um != null && um.inProcess());

							// Output count equals the number of parsed SELECT fields, with a
							// minimum of one.
							int n = sqlFields.size();
							if (n <= 0) n = 1;
							UndoableEdit undo = new SimplePropertyController.OutputChangeAction(n, _bDrawNumber).change(f, f, bUndoProcess);
							if (undo != null) {
								e.addUndo(undo);
							}
							
							f.fireStructureChanged();
						}

					}
					
				} catch (PropertyException ex) {
					ex.printStackTrace();
				}
			}
		} finally {
			// Runs even if preparing or showing the dialog throws, so the size is kept and the
			// dialog is released.
			DIALOG_SIZE = dlg.getSize();
			dlg.dispose();
		}
	}

	/**
	 * Never returns null: with no current root context, no connection provider, or an IOException
	 * (reported as error 2290), a NullTableProvider is returned.
	 */
	private TableProvider getTableProvider(Function f) {
		TableProvider provider = null;
		
		Application app = Application.getInstance();
		RootContext rc = app.getCurrentRootContext();
		ConnectionProvider cp = rc == null ? null : rc.getConnectionProvider();
		
		if (cp != null) {
			try {
				provider = TableProviderByConnection.createProvider(cp, f, P_CONNECTION);
			} catch (IOException ex) {
				final String errMsg = MessageDialog.getMessage(ex);
				MessageDialog.showError(2290, errMsg);

				provider = null;
			}
		}
		
		if (provider == null) {
			provider = new NullTableProvider();
		}

		return provider;
	}
	
	/**
	 * Numbers each ? in order and rewrites it as a named parameter, so "WHERE a=? AND b=?" becomes
	 * "WHERE a=?input1? AND b=?input2?". It then sets one VARCHAR column per name as the builder's
	 * parameters. A null or empty SQL yields empty text and the parameters input1 to input5.
	 */
	private String prepareSQL(
			final Function f, 
			final String sql, 
			final SQLBuilder builder) {

		StringBuilder buf;
		ArrayList<String> params = new ArrayList<String>();
		
		if (sql == null || sql.length() == 0) {
			buf = new StringBuilder();
			
			for (int n = 1; n <= 5; n++) {
				String s = "input" + n;
				params.add(s);
			}
		} else {
			buf = new StringBuilder(sql.length());
			
			int len = sql.length();
			for (int idx = 0; idx < len; idx++) {
				char c = sql.charAt(idx);
				
				if (c == '?') {
					int n = params.size() + 1;
					String s = "input" + n;
					buf.append('?').append(s).append('?');
					
					params.add(s);
				} else {
					buf.append(c);
				}
			}
		}

		ColumnInfo[] cols = new ColumnInfo[params.size()];
		for (int i = 0; i < cols.length; i++) {
			cols[i] = new ColumnInfo(params.get(i), Types.VARCHAR);
		}
		
		builder.getParams().setColumns(cols);
		
		return buf.toString();
	}
	
	/**
	 * ?(parameter) 이름을 SQL에서 제거하고 SELECT 필드 목록을 구한다.
	 * $(flowvariable)가 있거나 parameter가 닫히지 않으면 오류를 표시한다.
	 * @param f 함수
	 * @param sql SQL문
	 * @param sqlParams parameter 이름 목록
	 * @param sqlFields SELECT 필드 목록
	 * @return 변환된 SQL문, 오류 시 null
	 */
	private String parseSQL(
			final Function f, 
			final String sql,
			final List sqlParams,
			final List sqlFields) {

		// buf2 always collects the output SQL. buf is swapped to a fresh builder to collect a
		// parameter or flow-variable name, and back to buf2 when a ? closes it. Trace:
		// "b=?input1?" appends "b=", starts a name at the first ?, collects "input1", and at the
		// closing ? adds "input1" to sqlParams and writes a single ?, giving "b=?".
		StringBuilder buf2, buf = buf2 = new StringBuilder(sql.length());
		
		int len = sql.length();
		boolean bStart = false;
		char startChar = 0;
		
		for (int idx = 0; idx < len; idx++) {
			char c = sql.charAt(idx);
			
			switch (c) {
			case '$':
				// A doubled $$ writes one $ to the current buffer, inside or outside a name.
				if (idx + 1 < len && sql.charAt(idx + 1) == '$') {
					buf.append(c);
					idx++;
				} else if (bStart) {
					if (startChar == '?') {
						buf.append(c);
					} else {
						// A second $ that closes a $name$ section is rejected with
						// M_FLOWVAR_NOT_SUPPORTED and the collected name; a $ inside a ? name is
						// kept as part of the name.
						String key = buf.toString();
						MessageDialog.showError(f.getMetaData().getResource(M_FLOWVAR_NOT_SUPPORTED, key));
						return null;
					}
				} else {
					buf = new StringBuilder();
					
					bStart = true;
					startChar = '$';
				}
				
				break;
				
			case '?':
				if (idx + 1 < len && sql.charAt(idx + 1) == '?') {
					buf.append(c);
					idx++;
				} else if (bStart) {
					if (startChar == '$') {
						buf.append(c);
					} else {
						sqlParams.add(buf.toString());

						buf = buf2;
						buf.append(c);
						
						bStart = false;
						startChar = 0;
					}
			 	} else {
			 		buf = new StringBuilder();
			 		
			 		bStart = true;
			 		startChar = '?';
			 	}
			 	
			 	break;
			 	
			default:
				buf.append(c);
			}
		}
		
		// A ? or $ section left open at the end makes the whole parse fail.
		if (bStart) {
			MessageDialog.showError(f.getMetaData().getResource(M_PARAMETER_NOT_CLOSED));
			return null;
		}
		
		String sql2 = buf2.toString();
		
		// SELECT fields are read from the SQL after the parameter names have been removed.
		TableDBUtil.getSelectFieldList(sql2, sqlFields);
		
		return sql2;
	}
}
