/*
 * Opens the SQL builder dialog for a component and writes the result back as undoable edits on the
 * triggering event: SQL text, builder model, an optional parameter list and the output stream's
 * field definition. The table provider comes from the component's default input connector or its
 * Connection property, falling back to NullTableProvider. The static defaults SQLOPTION,
 * DIALOG_SIZE and SPLIT_LOCATIONS are shared by every instance; setupProfile loads them,
 * collectProfile saves them, accepted edits replace the options and closing a dialog stores its
 * split positions.
 */
package com.pelvonia.asteria.flowbuilder2.sqlbuilder;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.plugin.ComponentEditor;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.ColumnList;
import com.pelvonia.asteria.sqlbuilder.model.GroupByColumn;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.model.SQLOption;
import com.pelvonia.asteria.sqlbuilder.model.SelectColumn;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.model.TableProvider;
import com.pelvonia.asteria.sqlbuilder.ui.SQLBuilderDialog;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.ColumnNamePicker;
import com.pelvonia.asteria.util.rdb.SelectTokenizer;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

public class SQLPropertyEditor extends ComponentEditor {

	/**
	 * Default options for new builders, handed out and replaced only as clones.
	 */
	private static SQLOption SQLOPTION=new SQLOption();
	private static Dimension DIALOG_SIZE=new Dimension(720,540);
	private static int[] SPLIT_LOCATIONS=new int[]{280,200,400,120};

	/**
	 * Each read passes the current value as the fallback, so keys absent from the profile leave
	 * that setting unchanged.
	 */
	public static void setupProfile(UserProfile profile) {
		SQLOPTION.setUseTableAlias(profile.getBoolean("SQLBuilder.useTableAlias",SQLOPTION.isUseTableAlias()));
		SQLOPTION.setOmitDefaultSchema( profile.getBoolean("SQLBuilder.omitDefaultSchema",SQLOPTION.isOmitDefaultSchema()));
		SQLOPTION.setSyncSQL( profile.getBoolean("SQLBuilder.syncSQL",SQLOPTION.isSyncSQL()));
		SQLOPTION.setIndentSQL( profile.getBoolean("SQLBuilder.indent",SQLOPTION.isIndentSQL()));
		SQLOPTION.setQuoteName( profile.getBoolean("SQLBuilder.quoteName",SQLOPTION.isQuoteName()));
		SQLOPTION.setSelectMaxCount( profile.getInt("SQLBuilder.selectMax",SQLOPTION.getSelectMaxCount()));
		DIALOG_SIZE=ParserUtil.strToDim(profile.getString("SQLBuilder.size"),DIALOG_SIZE);
		SPLIT_LOCATIONS=ParserUtil.strToIntArray(profile.getString("SQLBuilder.splitLocations"),SPLIT_LOCATIONS);
	}

	public static void collectProfile(UserProfile profile) {
		profile.set("SQLBuilder.useTableAlias",SQLOPTION.isUseTableAlias());
		profile.set("SQLBuilder.omitDefaultSchema",SQLOPTION.isOmitDefaultSchema());
		profile.set("SQLBuilder.syncSQL",SQLOPTION.isSyncSQL());
		profile.set("SQLBuilder.indent",SQLOPTION.isIndentSQL());
		profile.set("SQLBuilder.quoteName",SQLOPTION.isQuoteName());
		profile.set("SQLBuilder.selectMax",SQLOPTION.getSelectMaxCount());
		profile.set("SQLBuilder.size",ParserUtil.dimToStr(DIALOG_SIZE));
		profile.set("SQLBuilder.splitLocations",ParserUtil.intArrayToStr(SPLIT_LOCATIONS));
	}

	public static SQLOption getDefaultSQLOption(){
		return (SQLOption)SQLOPTION.clone();
	}

	public static void setDefaultSQLOption(SQLOption option){
		SQLOPTION=(SQLOption)option.clone();
	}

	/**
	 * Creates but does not show a dialog with the shared size and split positions; on close it
	 * stores only the split positions, not the size as doAction does.
	 */
	public static SQLBuilderDialog createSQLBuilderDialog(String title, TableProvider provider, SQLBuilder builder){
		final SQLBuilderDialog dlg=new SQLBuilderDialog(Application.getInstance().getMainFrame(), title, provider, builder, null);
		dlg.addWindowListener(new WindowAdapter(){
			public void windowOpened(final WindowEvent e) {
				dlg.setSplitLocations(SPLIT_LOCATIONS);
			}
			public void windowClosed(final WindowEvent e) {
				SPLIT_LOCATIONS=dlg.getSplitLocations();
			}
		});
		dlg.setSize(DIALOG_SIZE);
		dlg.setLocationRelativeTo(dlg.getParent());
		return dlg;
	}

	/**
	 * Names of the component properties for the builder model and parameter list; setup may
	 * replace them from the editor's XML attributes.
	 */
	private String _builderProp="SQLBuilder";
	private String _parameterProp="SQLParameter";
	/**
	 * Null selects the component's Connection property as the table source; "INPUT" selects the
	 * default input connector.
	 */
	private String _tableProvider=null;

	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.asteria.flowbuilder2.plugin.ComponentEditor#setup(Element)
	 */
	public void setup(Element el) {
		super.setup(el);
		// Empty attribute values keep the defaults, since DOM getAttribute returns an empty string
		// for an absent attribute.
		String s=el.getAttribute("buiderProp");
		if(s.length()>0){
			_builderProp=s;
		}
		s=el.getAttribute("tableProvider");
		if(s.length()>0){
			_tableProvider=s;
		}
		s=el.getAttribute("parameterProp");
		if(s.length()>0){
			_parameterProp=s;
		}
	}

	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.asteria.flowbuilder2.plugin.ComponentEditor#doAction(BaseObjectUndoableEvent e, boolean editable)
	 */
	protected void doAction(final com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent e, final boolean editable) {
		final Component c=(Component)e.getBaseObject();
		final Property sqlProp=c.getProperty("SQL");
		final Property builderProp=c.getProperty(_builderProp);
		if(c==null || sqlProp==null || builderProp==null){
			return;
		}
		// When no provider mode is configured and there is no stored model, a Connection property
		// that exists but is unset shows an error and stops here.
		if(builderProp.getValue()==null && _tableProvider==null){
			if(c.getProperty("Connection")!=null && c.getProperty("Connection").getValue()==null){
				MessageDialog.showError(2297);
				return;
			}
		}

		final TableProvider provider=getTableProvider(c);

		final SQLBuilder builder;
		// A new builder starts from the shared defaults with SQL sync forced on; a stored one is
		// cloned so the dialog works on a copy.
		if(builderProp.getValue()==null){
			SQLOption option=getDefaultSQLOption();
			option.setSyncSQL(true);
			builder=new SQLBuilder(option);
		} else {
			builder=(SQLBuilder)((SQLBuilder)builderProp.getValue()).clone();
		}
		// Oracle mode and default schema always follow the current provider; with
		// NullTableProvider they become false and null.
		builder.getOption().setOracle(provider.isOracle());
		builder.setDefaultSchema(provider.getSchemaName());

		final SQLBuilderDialog dlg=new SQLBuilderDialog(Application.getInstance().getMainFrame(), UI.LABEL_SQLBUILDER, provider, builder, null);
		dlg.addWindowListener(new WindowAdapter(){
			public void windowOpened(final WindowEvent e) {
				dlg.setSplitLocations(SPLIT_LOCATIONS);
			}
			public void windowClosed(final WindowEvent e) {
				SPLIT_LOCATIONS=dlg.getSplitLocations();
			}
		});
		// A read-only dialog still opens, but the write-back below is skipped.
		dlg.setEditable(editable);

		try {
			String sql=sqlProp.getValueAsString();
			if(sql!=null){
				dlg.setSQL(sql);
			}
			dlg.setSize(DIALOG_SIZE);
			dlg.setLocationRelativeTo(dlg.getParent());
			dlg.setVisible(true);
			if(editable && dlg.isOK()){
				try {
					String sql2=dlg.getSQL();
					// All edits are added to the same event, SQL first and model second.
					e.addUndo(sqlProp.setValue(sql2,true));
					e.addUndo(builderProp.setValue(builder,true));
					CategoryProperty sqlParameter=(CategoryProperty)c.getAdditionalProperty(_parameterProp);
					if(sqlParameter!=null){
						e.addUndo(tableToCategoryProperty(sqlParameter,builder.getParams()));
					}
					StreamDefinition sd=((ComponentOutputConnector)c.getDefaultOutputConnector()).getStreamDefinition();
					// A stream definition with a reference id is not rewritten; a message is shown
					// instead.
					if(sd.getReferenceId() == null) {
						FieldDefinition fd = sd.getFieldDefinition();
						e.addUndo(sqlToFieldDefinition(fd,sql2,builder));
					} else {
						MessageDialog.showMessage(UI.CANT_CHANGE_STREAM_DEF);
					}
				} catch (PropertyException ex) {
					ex.printStackTrace();
				}
				SQLOPTION=(SQLOption)builder.getOption().clone();
			}
		} finally {
			// Runs even if showing or applying throws, keeping the last size and releasing the
			// dialog.
			DIALOG_SIZE=dlg.getSize();
			dlg.dispose();
		}
	}

	/**
	 * Falls back to NullTableProvider when there is no root context or connection provider, when
	 * createProvider returns null, or after an IOException, which also shows an error.
	 */
	private TableProvider getTableProvider(Component c){
		TableProvider ret=null;

		if("INPUT".equals(_tableProvider)){
			ret=new TableProviderByInputStream((ComponentInputConnector)c.getDefaultInputConnector());
		} else {
			Application app=Application.getInstance();
			RootContext rc=app.getCurrentRootContext();
			ConnectionProvider cp=rc==null ? null : rc.getConnectionProvider();
			if(cp!=null) {
				try{
					ret=com.pelvonia.asteria.flowbuilder2.sqlbuilder.TableProviderByConnection.createProvider(cp, c, "Connection");
				}catch(java.io.IOException ex){
					String errMsg=MessageDialog.getMessage(ex);
					MessageDialog.showError(2290,errMsg);
					ret=null;
				}
			}
		}
		if(ret==null){
			ret=new NullTableProvider();
		}
		return ret;
	}

	/**
	 * Each parameter column becomes a category item with Name, Type, JavaType and an optional
	 * Default; an unmapped SQL type gets the string value type. No edit is made when the new list
	 * equals the current one.
	 */
	private UndoableEdit tableToCategoryProperty(CategoryProperty prop, Table table){
		List oldList=prop.getItemList();
		List newList=new ArrayList();
		for(int i=0;i<table.getColumnCount();i++){
			Column c=table.getColumn(i);
			CategoryItem item=prop.createNewItem();
			item.setValue("Name",c.getName());
			Value.Type vt=ColumnInfo.sqlTypeToValueType(c.getType());
			if(vt==null){
				vt=Value.TYPE_STRING;
			}
			item.setValue("Type",vt.toString());
			item.setValue("JavaType",ColumnInfo.sqlTypeToString(c.getType()));
			if(c.getValue()!=null){
				item.setValue("Default",c.getValue().strValue());
			}
			newList.add(item);
		}
		if(oldList.equals(newList)){
			return null;
		} else {
			return prop.setItemList(newList);
		}
	}

	/**
	 * Rebuilds the field list from the column names in the SQL text, keeps the type of any field
	 * already present by name, optionally types new fields from the model, and asks before
	 * importing.
	 */
	private UndoableEdit sqlToFieldDefinition(final FieldDefinition fd, final String sql, final SQLBuilder builder){
		ColumnList select=builder.getSelect();

		FieldDefinition fd2=new FieldDefinition();
		SelectTokenizer st=new SelectTokenizer(sql);
		ColumnNamePicker cp=new ColumnNamePicker(true);

		while(st.hasNext()){
			String name=cp.getName(st.next());
			// A duplicate gets the first free suffix from 2, so a second ID becomes ID_2 and a
			// third ID_3.
			if(fd2.containsName(name)) {
				int idx = 2;
				String name2 = name + "_" + Integer.toString(idx);
				while(fd2.containsName(name2)) {
					idx++;
					name2 = name + "_" + Integer.toString(idx); 
				}
				name = name2;
			}
			Field f=fd2.createField(name,FieldType.STRING);
			Field f2=fd.getField(name);
			if(f2!=null){
				f.setType(f2.getType());
			}
			fd2.add(f);
		}
		// Model types are used only when SQL sync is on and the SQL gave exactly as many fields as
		// there are select columns, so field i can be paired with colList entry i.
		if(builder.getOption().isSyncSQL() && fd2.size()==select.size()){
			// non-aggregate columns first, then aggregate columns
			List colList=new ArrayList();
			int i;
			for(i=0;i<select.size();i++){
				SelectColumn col=(SelectColumn)select.getColumn(i);
				GroupByColumn gb=builder.getAggregateColumn(col.getColumn());
				if(gb==null){
					colList.add(col);
				}
			}
			for(i=0;i<select.size();i++){
				SelectColumn col=(SelectColumn)select.getColumn(i);
				GroupByColumn gb=builder.getAggregateColumn(col.getColumn());
				if(gb!=null){
					colList.add(col);
				}
			}
			// Only fields new by name are typed: plain columns take the mapped value type,
			// aggregated ones become DECIMAL. With model columns SUM(B), A the list is A, SUM(B),
			// so field 0 is paired with A.
			for(i=0;i<fd2.size();i++){
				Field f=fd2.getField(i);
				if(fd.getField(f.getName())==null){
					SelectColumn col=(SelectColumn)colList.get(i);
					GroupByColumn gb=builder.getAggregateColumn(col.getColumn());
					if(gb==null){
						Value.Type vt = null;
						if(col.getColumn()!=null){
							vt=ColumnInfo.sqlTypeToValueType(col.getColumn().getType());
						}
						if(vt!=null){
							f.setType(FieldType.strToType(vt.toString()));
						}
					} else {
						f.setType(FieldType.DECIMAL);
					}
				}
			}
		}

		// Returns null when the rebuilt list equals the current one or the user does not confirm.
		if(fd.equals(fd2)){
			return null;
		} else {
			final int result = MessageDialog.showConfirm(2282, JOptionPane.YES_NO_OPTION);
			if(result != JOptionPane.YES_OPTION) return null;
			return fd.importFieldDefinition(fd2);
		}
	}
}
