/*
 * Builds the Swing editor for a Redshift load component: an S3 bucket tree, a database table list
 * with a column picker, and a form for the S3 location, target table, master key, data format and
 * extra options. Every field starts from the component's properties, read through the shared
 * Context. The OK button writes the fields back as undoable property edits and hides the parent
 * dialog. Close puts back the Options items copied when the form was built. The value form must be
 * built before the table pane, because the table pane takes the table-name field.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.redshift.plugin;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.ComponentProperty;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.property.ChoiceProperty;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.sqlbuilder.TableProviderByConnection;
import com.pelvonia.asteria.flowlibrary2.component.amazon.AmazonWebServiceConstants;
import com.pelvonia.asteria.sqlbuilder.menu.AddTableAction;
import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.model.TableProvider;
import com.pelvonia.asteria.sqlbuilder.ui.TableListPane;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.util.DisplayNameProvider;
import com.pelvonia.gui.util.SpringLayoutUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SpringLayout;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.undo.UndoableEdit;

public class RedshiftPane extends JComponent 
implements ActionListener, TreeSelectionListener, AmazonWebServiceConstants
{	
	/**
	 * Source of the component, its properties, the S3 sender and the numbered UI strings; it is
	 * shared with the tree listener and the file system view.
	 */
	private Context				_context			= null;
	private S3FileSystemView	_fileSystemView;
	
	private JTree				_tree;
	private DefaultMutableTreeNode _root;
	private DefaultTreeModel	_treeModel;
	private TableListPane		_list;
	private TableInfoPane		_tableInfo;
	
    private JTextField			_bucketField		= null;
    private JTextField			_keyField			= null;
    private JTextField			_tableField			= null;
    private JPasswordField		_masterKeyField		= null;
	/**
	 * Editor component taken from the Options property; it is released in both doClose and
	 * doSetupComponent, and set to null after OK.
	 */
	private Component 			_options			= null;
	private JComboBox<NameValueItem>	_formatField		= null;
	private JComboBox<NameValueItem>	_delimitorField	= null;
	private JComboBox<NameValueItem>	_quoteField		= null;
	private JTextField			_jsonValueField		= null;
	private JCheckBox			_gzipField			= null;
    
    private TableProvider		_provider;
    /**
     * Clones of the Options items taken before editing, used by doClose to undo changes made in
     * the options editor.
     */
    List<CategoryItem>			_itemList;
    
	public RedshiftPane(Context context) 
		throws IOException
	{
		_context = context;
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );	
		add(createMainPane(), BorderLayout.CENTER);
		setPreferredSize(new Dimension(930, 680));
		add(createBottomPane(), BorderLayout.SOUTH);
	}
    
    private Component createMainPane() throws IOException
    {
		// getRoots lists the buckets when the view is built, so a failed listing ends construction
		// with an S3FileSystemException.
		_fileSystemView = new S3FileSystemView(_context);
		_root = new DefaultMutableTreeNode();
		_treeModel = new DefaultTreeModel(_root);
		for (File fileSystemRoot : _fileSystemView.getRoots()) 
		{
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(fileSystemRoot);
			_root.add(node);
		}

		_tree = new JTree(_treeModel);
		_tree.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		// The invisible root only holds the buckets, so each bucket shows as a top-level node, and
		// row 0 below is the first bucket, if any.
		_tree.setRootVisible(false);
		_tree.addTreeSelectionListener(
				new FolderSelectionListener(_context, this, _fileSystemView));
		_tree.setCellRenderer(
				new FileTreeCellRenderer(_tree.getCellRenderer(), _fileSystemView));
		_tree.expandRow(0);
		
		Font titleFont = new Font("SansSerif", Font.PLAIN, 12);
		JScrollPane treePane = new JScrollPane(_tree);
		treePane.setBorder(new TitledBorder(new EtchedBorder(), 
						   _context.getString(121), TitledBorder.CENTER, TitledBorder.ABOVE_TOP, titleFont));
		
		// Built before createTablePane because the TableInfoPane created there is given
		// _tableField, which is still null until this call.
		JPanel  propValues = createPropValuesPane();
		propValues.setMaximumSize(new Dimension(470,230));
		
		JSplitPane tablePane = createTablePane();
		tablePane.setBorder(new TitledBorder(new EtchedBorder(), 
							_context.getString(122), TitledBorder.CENTER, TitledBorder.ABOVE_TOP, titleFont));
		
		JSplitPane treeAndTablePane = new JSplitPane();
		treeAndTablePane.setLeftComponent(treePane);
		treeAndTablePane.setRightComponent(tablePane);
		treeAndTablePane.setDividerLocation(450);
		// A weight of 1.0 gives all extra width to the bucket tree; the table pane keeps its size.
		treeAndTablePane.setResizeWeight(1.0d);
		
		JSplitPane pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		pane.setLeftComponent(treeAndTablePane);
		pane.setRightComponent(propValues);
		pane.setDividerLocation(400);
		// Extra height goes to the tree and table area, so the form below keeps its size.
		pane.setResizeWeight(1.0d);
		
		return pane;
    }
    
    private JSplitPane createTablePane() throws IOException
    {
	    Application app = Application.getInstance();
	    RootContext rc = app.getCurrentRootContext();
	    // With no current root context, a null connection provider is passed on.
	    ConnectionProvider cp = (rc == null)? null: rc.getConnectionProvider();
    	
        _provider = TableProviderByConnection.createProvider(cp, _context.getComponent(), "RDBConnection"); //$NON-NLS-1$
        _list = new TableListPane(_provider, false);
        // Picking a table in the list calls valueChanged, which shows that table's columns.
        _list.getTree().addTreeSelectionListener(this);
    	
        JPanel pnlMain = new JPanel(new BorderLayout());

        JPanel pnlHead =  new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton btnSelectAll = new JButton( UI.LABEL_SELECT_ALL );
        btnSelectAll.addActionListener(new ActionListener() 
        {
        	public void actionPerformed(ActionEvent e) 
        	{
        		_tableInfo.selectAll(true);
        	}} );
        JButton btnClearAll = new JButton( UI.LABEL_CLEAR_ALL );
        btnClearAll.addActionListener(new ActionListener() 
        {
        	public void actionPerformed(ActionEvent e) 
        	{
        		_tableInfo.selectAll(false);
        	}} );
        
        JButton btnTable = new JButton( UI.SQL_ADD_TABLE_BY_NAME ); 
        btnTable.addActionListener(new ActionListener() 
        {
        	public void actionPerformed(ActionEvent e) 
        	{
        		doSelectTable();
        	}} );
        
        pnlHead.add(btnSelectAll);
        pnlHead.add(btnClearAll);
        pnlHead.add(Box.createHorizontalGlue());
        pnlHead.add(btnTable);

        JPanel pnlHead2 =  new JPanel(new FlowLayout(FlowLayout.LEFT));

        JPanel pnlHeadContainer = new JPanel();
        BoxLayout bx = new BoxLayout(pnlHeadContainer, BoxLayout.Y_AXIS);
        pnlHeadContainer.setLayout(bx);
        pnlHeadContainer.add(pnlHead);
        pnlHeadContainer.add(pnlHead2);
        
        _tableInfo = new TableInfoPane(true, _tableField, false);
        pnlMain.add(pnlHeadContainer, BorderLayout.NORTH);
        pnlMain.add(_tableInfo);
        
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, _list, pnlMain);
		split.setDividerLocation(100);
		
		// When a table was already saved, reload it and re-check the columns stored in the Fields
		// property.
		String orgTableName = _context.getProperty("TableName"); //$NON-NLS-1$
		if(orgTableName != null && orgTableName.length() > 0) 
		{
			setup( orgTableName, getFieldNames(_context.getComponent()) );
		}
        
	    return split;
    }
    
    
    private JPanel createPropValuesPane()
    {
		JPanel editPanel = new JPanel();
        editPanel.setLayout(new BorderLayout());
        
        SpringLayout layout = new SpringLayout();
        JPanel pnlValues = new JPanel(layout);
                
        pnlValues.add(new JLabel( _context.getString(141) ));
		_bucketField = new JTextField();
		_bucketField.setEditable(true);
		_bucketField.setText(_context.getProperty("BucketName"));
		pnlValues.add(_bucketField);
		
        pnlValues.add(new JLabel( _context.getString(142) ));
		_keyField = new JTextField();
		_keyField.setEditable(true);
		_keyField.setText(_context.getProperty("ObjectName")); //$NON-NLS-1$
		pnlValues.add(_keyField);
		
        pnlValues.add(new JLabel( _context.getString(143) ));
		_tableField = new JTextField();
		_tableField.setEditable(true);
		_tableField.setText(_context.getProperty("TableName")); //$NON-NLS-1$
		pnlValues.add(_tableField);
		
        pnlValues.add(new JLabel( _context.getString(135) ));
		_masterKeyField = new JPasswordField();
		_masterKeyField.setEditable(true);
		_masterKeyField.setText(_context.getProperty("MasterKey"));
		pnlValues.add(_masterKeyField);
		
		// Read once so the dependent fields below start with the right enabled state; later
		// changes come from the listener.
		final String formatValue= _context.getProperty("Format");
        pnlValues.add(new JLabel( _context.getString(130) ));
		_formatField = createComboBox((ChoiceProperty) ((ComponentProperty)_context.getComponentProperty("Format")).getWrappedProperty(), _context.getProperty("Format")); //$NON-NLS-1$
		// Enables only the inputs that apply to the chosen format: CSV uses the quote choice, JSON
		// uses the value field, and DEFAULT or any other value uses the delimiter. The listener
		// refers to combo boxes created further down, which is valid because it only runs on later
		// selection changes.
		_formatField.addActionListener(new ActionListener() 
		{
        	public void actionPerformed(ActionEvent e) 
        	{
        		String selected = ((NameValueItem)_formatField.getSelectedItem()).getValue();
        		// No value means nothing is selected, so the current enabled states are kept.
        		if( selected==null ) { return; }
        		else if ("CSV".equals(selected))	
        		{
        			_delimitorField.setEnabled(false);
        			_quoteField.setEnabled(true);
        			_jsonValueField.setEnabled(false);
        		} 
        		else if ("DEFAULT".equals(selected))
        		{
        			_delimitorField.setEnabled(true);
        			_quoteField.setEnabled(false);
        			_jsonValueField.setEnabled(false);
        		} 
        		else if ("JSON".equals(selected))
        		{
        			_delimitorField.setEnabled(false);
        			_quoteField.setEnabled(false);
        			_jsonValueField.setEnabled(true);
        		} 
        		else 
        		{
        			_delimitorField.setEnabled(true);
        			_quoteField.setEnabled(false);
        			_jsonValueField.setEnabled(false);
        		}
        	}} );
		_formatField.setEditable(false);
		pnlValues.add(_formatField);
		
        pnlValues.add(new JLabel( _context.getString(132) ));
		_quoteField = createComboBox((ChoiceProperty) ((ComponentProperty)_context.getComponentProperty("QuotedBy")).getWrappedProperty(), _context.getProperty("QuotedBy")); //$NON-NLS-1$
		_quoteField.setEditable(false);
		_quoteField.setEnabled("CSV".equals(formatValue));
		pnlValues.add(_quoteField);
		
        pnlValues.add(new JLabel( _context.getString(131) ));
		_delimitorField = createComboBox((ChoiceProperty) ((ComponentProperty)_context.getComponentProperty("Separator")).getWrappedProperty(), _context.getProperty("Separator")); //$NON-NLS-1$
		_delimitorField.setEditable(false);
		_delimitorField.setEnabled("DEFAULT".equals(formatValue));
		_delimitorField.setSelectedItem(_context.getProperty("Separator"));
		pnlValues.add(_delimitorField);
		
		pnlValues.add(new JLabel( _context.getString(133) ));
		_jsonValueField = new JTextField();
		_jsonValueField.setEnabled("JSON".equals(formatValue));
		_jsonValueField.setText(_context.getProperty("JsonValue"));
		pnlValues.add(_jsonValueField);
		
		pnlValues.add(new JLabel( _context.getString(134) ));
		_gzipField 	= new JCheckBox();
		// Boolean.valueOf gives true only for "true" in any case, so a missing property leaves the
		// box unchecked.
		_gzipField.setSelected(Boolean.valueOf(_context.getProperty("GZip")));
		pnlValues.add(_gzipField);
		
		JPanel pnlValues2 = new JPanel();
		pnlValues2.add(new JLabel( _context.getString(144) ));
		CategoryProperty prop = (CategoryProperty) _context.getComponent().getAdditionalProperty("Options");
		// keep copies of the original options so that closing the dialog can restore them
		_itemList = new ArrayList<>();
		for (int i = 0; i < prop.getItemList().size(); i++) 
		{
			CategoryItem item = prop.getItem(i);
			_itemList.add( (CategoryItem)item.clone(prop) );
		}
		_options 	= prop.createEditorComponent();
		JScrollPane scrollpane = new JScrollPane(_options);
		scrollpane.setPreferredSize(new Dimension(374,170));
		pnlValues2.add(scrollpane);
		
        // Nine rows of two columns match the nine label and field pairs added above; adding or
        // removing a pair means changing the row count. The other numbers are the starting offset
        // and the gap between cells.
        SpringLayoutUtil.makeCompactGrid(layout, pnlValues, 9, 2, 15, 5, 15, 5);
        
        JPanel panel = new JPanel();
        panel.setLayout(new GridLayout(1,2));
        panel.add(pnlValues);
        panel.add(pnlValues2);
        
		editPanel.add(panel, BorderLayout.CENTER);
		editPanel.add(Box.createHorizontalStrut(60), BorderLayout.WEST);
		editPanel.add(Box.createHorizontalStrut(60), BorderLayout.EAST);
		return editPanel;
    }
    
    /**
     * Fills a combo box from the choice property, showing each item's display name (or its string
     * value when there is no name provider) while keeping the string value. The item whose value
     * equals selectedValue is selected. If none matches, the combo's model keeps its first item
     * selected, so for choices A and B with "X" saved, A is shown.
     */
    private JComboBox<NameValueItem> createComboBox(ChoiceProperty cp, String selectedValue) 
    {
    	JComboBox<NameValueItem> box = new JComboBox<>();
		
    	DisplayNameProvider provider = cp.getChoiceItemDisplayNameProvider();
    	Object[] cpList = cp.getChoiceItems();
		for (Object value : cpList) 
		{
			String strValue = String.valueOf(value);
			String name = (provider == null) ? strValue : provider.getDisplayName(value);
			NameValueItem item = new NameValueItem(name, strValue);
			box.addItem(item);
		    if (!StringUtil.isEmpty(selectedValue)) 
			{
		    	if (selectedValue.equals(strValue)) 
				{
		    		box.setSelectedItem(item);
		    	}
		    }
		}
		return box;
    }
    
    /**
     * Gives the "Name" value of each Fields item, in list order; each value is cast to String.
     */
    private String[] getFieldNames(com.pelvonia.asteria.flowbuilder2.component.Component compo) 
    {
		CategoryProperty prop = getFieldProperty(compo);
		List<?> list = prop.getItemList();
		String[] ret = new String[list.size()];
		for (int i = 0; i < list.size(); i++) 
		{
			CategoryItem item = (CategoryItem)list.get(i);
			ret[i] = (String)item.getValue("Name");
		}
		return ret;
	}
    
	/**
	 * Shows the named table and checks exactly those of its columns that are named in
	 * selectedFields. For columns ID, NAME, AGE and fields {"ID","NAME"}, AGE ends up unchecked.
	 * Returns early on an empty name, a table the provider can't find, or null fields, which
	 * leaves the column checks as TableInfoPane set them.
	 */
	public void setup(String tableName, String[] selectedFields)
	{
		if( tableName==null || tableName.length()==0 ) { return; }
		
		Table table = _provider.getTable(tableName);
		if (table == null) { return; }
		
		_tableInfo.setTable(table);
		
		if (selectedFields == null) { return; }
			
		List<String> list = Arrays.asList(selectedFields);
		for (int i = 0; i < table.getColumnCount(); i++) 
		{
			Column c = table.getColumn(i);
			boolean b = (list.indexOf(c.getName()) != -1);
			_tableInfo.setColumnSelected(c.getName(), b);
		}
	}
    
	/**
	 * The OK and Close buttons carry the ids of strings 111 and 112 as their commands, which
	 * actionPerformed turns back into numbers.
	 */
	private JComponent createBottomPane()
    {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.CENTER));
        	
		JButton ok = new JButton(_context.getString(111));
		ok.setActionCommand(_context.getId(111));
		ok.addActionListener(this);
		ok.setEnabled(true);

		JButton close = new JButton(_context.getString(112));
		close.setActionCommand( _context.getId(112) );
		close.addActionListener(this);

		panel.add(ok);
		panel.add(close);
		return panel;
    }

	/**
	 * Commands that are not numbers are printed and ignored; numbers other than 111 and 112 do
	 * nothing.
	 */
	public void actionPerformed(ActionEvent event)
    {
		int cmd = -1;
		try 
		{
			cmd = Integer.parseInt(event.getActionCommand());
		} 
		catch (NumberFormatException e) 
		{
			e.printStackTrace();
			return;
		}
		
        if 		(cmd==111) { doSetupComponent(event); } 
        else if (cmd==112) { doClose(); }
	}
    
	/**
	 * Replaces the Options items with the clones saved at build time, so edits made in the options
	 * editor are dropped before the dialog is hidden.
	 */
	protected void doClose() 
	{
	    CategoryProperty prop = (CategoryProperty) _context.getComponent().getAdditionalProperty("Options");
	    prop.clearItems();
	    for (CategoryItem item : _itemList) 
		{
	        prop.addItem(item);
	    }
	    prop.releaseEditorComponent(_options);
	    _context.getParentDialog().setVisible(false);
	}
	
    /**
     * Writes each field back to the component as undoable edits, starting with the checked
     * columns, then hides the dialog. An empty bucket shows an error and keeps the dialog open
     * with nothing written.
     */
    protected void doSetupComponent(ActionEvent event)
	{
    	String bucket 	= _bucketField.getText();
    	String objectKey= _keyField.getText();
    	String tableName= _tableField.getText();
    	
        if( StringUtil.isEmpty(bucket) )
        {
			_context.showErrorMessage( _context.getString( 304 ) );
			return;
        }   	
    	
        CategoryProperty prop = (CategoryProperty) _context.getComponent().getAdditionalProperty("Options");
        prop.releaseEditorComponent(_options);
        
        _options = null;
        
		String cname = _context.getComponentName();
		// Without a component name, or when the context is not editable, nothing is written and
		// the dialog stays open.
		if(cname!=null && _context.isEditable()) 
		{
		    try 
		    {
				_context.changeCursor(true);
				_context.addUndoableEdit(updateFieldProperty(_context.getComponent(), _tableInfo.getSelectedSubset()));
				_context.addUndoableEdit(_context.getComponentProperty("BucketName").setValue(bucket) );
				_context.addUndoableEdit(_context.getComponentProperty("ObjectName").setValue(objectKey) );
				_context.addUndoableEdit(_context.getComponentProperty("TableName").setValue(tableName) );
				// The password is read as a char array and turned into a String for the property.
				_context.addUndoableEdit(_context.getComponentProperty("MasterKey").setValue(new String(_masterKeyField.getPassword())) );
				_context.addUndoableEdit(_context.getComponentProperty("Format").setValue(((NameValueItem)_formatField.getSelectedItem()).getValue()) );
				_context.addUndoableEdit(_context.getComponentProperty("Separator").setValue(((NameValueItem)_delimitorField.getSelectedItem()).getValue()) );
				_context.addUndoableEdit(_context.getComponentProperty("QuotedBy").setValue(((NameValueItem)_quoteField.getSelectedItem()).getValue()) );
				_context.addUndoableEdit(_context.getComponentProperty("JsonValue").setValue(_jsonValueField.getText()) );
				_context.addUndoableEdit(_context.getComponentProperty("GZip").setValue(_gzipField.isSelected()) );
		    } 
		    catch (PropertyException e) 
		    {
		        _context.showErrorMessage(e);
		    } 
		    finally 
		    {
		        _context.changeCursor(false);
		    }
	    	
		    _context.getParentDialog().setVisible(false);
		}
	}
	
    
	/**
	 * Rebuilds the Fields list from the columns of the given table, each new item holding only its
	 * "Name". Returns null when there is no table or when the new list equals the old one, so no
	 * edit is recorded for an unchanged list.
	 */
	private UndoableEdit updateFieldProperty(com.pelvonia.asteria.flowbuilder2.component.Component component, Table table)
	{
		if (table == null) { return null; }
		
		CategoryProperty prop = getFieldProperty(component);
		
		List<?> oldList = prop.getItemList();
		
		List<CategoryItem> newList = new ArrayList<> ();
		for (int i = 0; i < table.getColumnCount(); i++) 
		{
			Column c = table.getColumn(i);
			CategoryItem item = prop.createNewItem();
			item.setValue("Name", c.getName());
			newList.add(item);
		}
		if (oldList.equals(newList)) { return null; }
		
		UndoableEdit undo = prop.setItemList(newList);
		return undo;
	}	    

	private CategoryProperty getFieldProperty(com.pelvonia.asteria.flowbuilder2.component.Component component)
	{
		return (CategoryProperty)component.getAdditionalProperty("Fields");
	}
    
	public void setBucket(String v) 
	{
		_bucketField.setText( v );
	}
	
	public void setObjectKey(String v) 
	{
		_keyField.setText( v );
	}
	
	/**
	 * Reloads the bucket list from S3 and replaces every top-level node; reload tells the tree
	 * that the whole model changed.
	 */
	public void reflashBucketList() 
	{
			_root.removeAllChildren();
			for (File fileSystemRoot : _fileSystemView.getRoots()) 
			{
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(fileSystemRoot);
				_root.add(node);
			}
	        _treeModel.reload(); 	
	}
	
	/**
	 * Runs when the table list's tree selection changes; selections that are not a table are
	 * ignored.
	 */
	@Override
	public void valueChanged(TreeSelectionEvent e) 
	{
	    Table t = _list.getSelectedTable();
	    if (t == null) { return; }
	    
	    _tableInfo.setTable(t);		
	}
    /**
     * Asks for a table name and shows its columns. A cancelled prompt (null) does nothing, and a
     * name whose table can't be found or has no columns shows error 2301.
     */
    private void doSelectTable() 
    {
        String name = AddTableAction.showInputDialog();
        if (name == null) { return; }
        
        Table t = _provider.getTable(name);
        if (t == null || t.getColumnCount() <= 0) 
		{
            MessageDialog.showError(2301, name);
        }
        else 
        {
            _tableInfo.setTable(t);
        }
    }

	/**
	 * Holds a choice item's display name and stored value; toString gives the name so the combo
	 * box shows it while code reads getValue.
	 */
	private static class NameValueItem
	{
	    private String				_name;
        private String				_value;
		
	    public NameValueItem(String name, String value) 
	    {
	        _name = name;
	        _value = value;
	    }
	    public String getName() { return _name; }
	    public String getValue() { return _value; }
	    public void setName(String name) { _name = name; }
	    public void setValue(String value) { _value = value; }
	    
		public String toString() { return getName(); }
	}
}
