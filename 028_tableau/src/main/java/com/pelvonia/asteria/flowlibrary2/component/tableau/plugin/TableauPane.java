/*
 * Lets the user edit a component's Fields category property, either by hand or by importing column
 * definitions from an extract file. Every edit goes to a clone of the property. Import fills the
 * clone through the Sender, and Cancel only hides the dialog, so the clone is dropped. OK copies
 * the clone into the real property and then rebuilds the input connector's field definition from
 * it. Both OK steps are registered as undoable edits on the context.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.plugin;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryPropertyEditor;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.component.tableau.CategoryField;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.gui.dialog.MessageDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

public class TableauPane extends JComponent implements ActionListener
{
	private static final String LABEL_OK = "OK";
	private static final String AC_OK = "ok";
	private static final String AC_CANCEL = "cancel";

	/**
	 * Only the names are used, compared as strings against each field's Type value in toFieldType.
	 */
	private enum TABLEAU_DATA_TYPE {
			BOOLEAN,
			CHAR_STRING,
			DATE,
			DATETIME,
			DOUBLE,
			DURATION,
			INTEGER,
			SPATIAL,
			UNICODE_STRING
	}
	
	/** The _context. */
	private Context _context = null;
	/** The extension */
	private String _extension = null;
	/** FileFilter description */
	private String _fileFilterDescription = null;
	
	/** The category property */
	private CategoryProperty _categoryProperty = null;
	/** The category property clone */
	private CategoryProperty _categoryPropertyClone = null;
	
	public TableauPane(Context context, String extension, String fileFilterDescription) throws IOException
	{
		_context = context;
		_extension = extension;
		_fileFilterDescription = fileFilterDescription;
		_categoryProperty = (CategoryProperty)_context.getComponent().getAdditionalProperty("Fields");
		// The editor and the import work on this copy, and the original changes only in
		// doSetupComponent.
		_categoryPropertyClone = (CategoryProperty)_categoryProperty.clone();
		
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		add(createMainPane(), BorderLayout.CENTER);
		add(createBottomPane(), BorderLayout.SOUTH);
	}

	private Component createMainPane() throws IOException
	{
		JPanel pane = new JPanel(new BorderLayout());

		pane.add(createDefinitionPane());
		pane.add(createControlPane(), BorderLayout.SOUTH);
		
		return pane;
	}

	private CategoryPropertyEditor createDefinitionPane()
	{
		// The clone is made writable so that the editor accepts input, whatever the original's
		// read-only state.
		_categoryPropertyClone.setReadOnly(false);
		CategoryPropertyEditor editor = new CategoryPropertyEditor(_categoryPropertyClone);
		_categoryPropertyClone.addMappingHolderListener(editor.getModel());
		
		return editor;
	}

	private JPanel createControlPane()
	{
		JButton btnImport = new JButton(PluginUI.getResource(201));
		btnImport.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				doFileRef();
			}
		});
	
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel.add(btnImport);
		
		return panel;
	}

	private JComponent createBottomPane()
	{
		JPanel panel = new JPanel();

		panel.setLayout(new FlowLayout(FlowLayout.CENTER));	// OKボタンを中央に表示するようにする。

		final JButton ok = new JButton(LABEL_OK);
		ok.setActionCommand(AC_OK);
		ok.addActionListener(this);
		ok.setEnabled(true);

		final JButton close = new JButton(PluginUI.getResource(110));
		close.setActionCommand(AC_CANCEL);
		close.addActionListener(this);
		
		panel.add(ok);
		panel.add(close);
		
		return panel;
	}

	public void actionPerformed(ActionEvent event)
	{
		String actionCommand = event.getActionCommand();
		// Commands other than ok and cancel are ignored.
		if (actionCommand.equals(AC_OK))
		{
			doSetupComponent(event);
		}
		else if (actionCommand.equals(AC_CANCEL))
		{
			doClose();
		}
	}

	private void doClose()
	{
		_context.getParentDialog().setVisible(false);
	}

	/**
	 * Writes the values input on the screen into the corresponding components.
	 */
	private void doSetupComponent(ActionEvent event)
	{
		// A non-editable context returns without changing anything and leaves the dialog open.
		if (!_context.isEditable())
		{
			return;
		}
		try
		{
			_context.changeCursor(true);
			
			// The assign must come first. createFieldDefinition reads the component's own Fields
			// property, not the clone, so running it earlier would import the old fields.
			_context.addUndoableEdit(_categoryProperty.assign(_categoryPropertyClone));

			// Import the field definition.
			ComponentInputConnector inputConnector = (ComponentInputConnector)_context.getComponent()
					.getDefaultInputConnector();
			FieldDefinition fieldDefinition = inputConnector.getStreamDefinition().getFieldDefinition();

			FieldDefinition newFieldDefinition = createFieldDefinition();
			_context.addUndoableEdit(fieldDefinition.importFieldDefinition(newFieldDefinition, true, null));
		}
		finally
		{
			// The cursor is reset even if an edit throws, and in that case the dialog is not
			// hidden.
			_context.changeCursor(false);
		}

		String cname = _context.getComponentName();
		// The dialog closes only when the component has a name. Otherwise it stays open after the
		// edits are applied.
		if (cname != null && _context.isEditable())
		{
			_context.getParentDialog().setVisible(false);
		}
	}
	
	private FieldDefinition createFieldDefinition()
	{
		FieldDefinition fieldDefinition = new FieldDefinition();
		
		CategoryProperty prop = (CategoryProperty)_context.getComponent().getAdditionalProperty("Fields");
		
		for (int i = 0; i < prop.getItemList().size(); i++)
		{
			CategoryItem item = prop.getItem(i);
			// Only Name and Type are read, so the Collation value is not carried into the field
			// definition.
			String name = (String)item.getValue("Name");
			String type = (String)item.getValue("Type");

			fieldDefinition.add(fieldDefinition.createField(name, toFieldType(type)));
		}
		
		return fieldDefinition;
	}
	
	/**
	 * Converts the tableau data type into a FieldType type.
	 *
	 * @param dataExtractType the tableau type
	 * @return the field type
	 */
	protected FieldType toFieldType(String dataExtractType)
	{
		// BOOLEAN
		if (dataExtractType.equals(TABLEAU_DATA_TYPE.BOOLEAN.name()))
		{
			return FieldType.BOOLEAN;
		}
		// INTEGER
		else if (dataExtractType.equals(TABLEAU_DATA_TYPE.INTEGER.name()))
		{
			return FieldType.INTEGER;
		}
		// DOUBLE
		else if (dataExtractType.equals(TABLEAU_DATA_TYPE.DOUBLE.name()))
		{
			return FieldType.DOUBLE;
		}
		// DATETIME
		else if (dataExtractType.equals(TABLEAU_DATA_TYPE.DATE.name())
				|| dataExtractType.equals(TABLEAU_DATA_TYPE.DATETIME.name()))
		{
			// DATE and DATETIME both map here, so a column typed DATE becomes FieldType.DATETIME.
			return FieldType.DATETIME;
		}
		// STRING
		else
		{
			// Anything not matched above, such as CHAR_STRING, UNICODE_STRING, DURATION, SPATIAL
			// or any other type name, falls through to STRING.
			return FieldType.STRING;
		}
	}
	
	private void doFileRef()
	{
		Application app = Application.getInstance();
		com.pelvonia.asteria.flowbuilder2.context.Context context = app.getCurrentContext();
		RootContext rc = app.getCurrentRootContext();
		// Import works only when the current root context is a HomeNode with a file manager.
		// Otherwise the button does nothing.
		if (!(rc instanceof HomeNode))
		{
			return;
		}
		
		FileManager fm = ((HomeNode)rc).getFileManager();
		if (fm == null) return;
		
		String dir = ContextUtil.getDirectory(context);
		JFileChooser chooser = fm.getFileChooser(dir);
		// The filter shows only files with this pane's extension, for example hyper or tde.
		chooser.setFileFilter(new FileNameExtensionFilter(_fileFilterDescription, _extension));
		
		if (chooser.showOpenDialog(app.getMainFrame()) == JFileChooser.APPROVE_OPTION)
		{
			File f = chooser.getSelectedFile();
			if (f != null && f.exists())
			{
				// The chosen file must exist. The file manager normalizes its path before it is
				// sent, and the receiver resolves it against the project owner's home directory.
				readDefinition(fm.normalizeFilePath(f));
			}
		}
	}

	private void readDefinition(String filePath)
	{
		try
		{
			List<CategoryField> fields = _context.getSender().getDefinition(filePath);
			
			// Items are cleared only after getDefinition returns, so a failed read leaves the
			// current list intact, while a successful read replaces it wholesale.
			_categoryPropertyClone.clearItems();
			
			for (CategoryField field : fields)
			{
				CategoryItem item = new CategoryItem(_categoryPropertyClone);
				item.setValue("Name", field.getName());
				item.setValue("Type", field.getType());
				item.setValue("Collation", field.getCollation());
				
				_categoryPropertyClone.addItem(item);
				
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			MessageDialog.showError(e);
		}
	}

}
