/*
 * Builds the Swing panel that shows or edits one aspect format, with a name and description header
 * above a body that depends on the format type. getEditor picks a subclass by format type, has it
 * build the body, and then lays out the header in either editable or read-only form. initPane
 * fills the header and the body from a Format, and getFormat builds a new Format from the header
 * text and the body's property editable through editFormat. Text-field, property and
 * field-definition callbacks all set one shared edited flag. Header widgets are reached by child
 * position, so the name value is always child 1 and the description value child 3.
 */
package com.pelvonia.asteria.flowbuilder2.aspect;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseUtil;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionEvent;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionListener;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.property.inspector.FlowPropertyRenderer;
import com.pelvonia.asteria.flowbuilder2.property.inspector.InspectorPane;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.NamespaceProperty;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamEditor;
import com.pelvonia.asteria.flowbuilder2.stream.StreamMetaData;
import com.pelvonia.asteria.flowbuilder2.stream.StreamPane;
import com.pelvonia.asteria.flowbuilder2.stream.StreamTypeProperty;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinitionFactory;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldEditor;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldTableModel;
import com.pelvonia.asteria.flowbuilder2.stream.field.JSONFieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.NestedFieldDefinition;
import com.pelvonia.asteria.flowengine2.aspect.AspectModel;
import com.pelvonia.asteria.flowengine2.aspect.Format;
import com.pelvonia.asteria.flowengine2.aspect.Property;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyEditableEvent;
import com.pelvonia.gui.property.event.PropertyEditableListener;
import com.pelvonia.gui.property.inspector.AbstractPropertyEditable;
import com.pelvonia.gui.property.inspector.Inspector;
import com.pelvonia.gui.property.inspector.PropertyEditable;
import com.pelvonia.gui.util.SpringLayoutUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

abstract public class AspectEditor
extends JComponent implements
PropertyEditableListener,PropertyChangeListener,
FieldDefinitionListener,
DocumentListener

{
	/**
	 * Set by every change callback and cleared by initPane after it fills the widgets; isEdited
	 * ignores it in read-only mode.
	 */
	protected boolean edited = false;
	protected boolean readonly = false;
	/**
	 * The type-specific body built by createBodyComponent; subclasses cast it back to the
	 * component type they created.
	 */
	protected JComponent bodycomponent = null;
	protected AspectUtil.FormatEntry<AspectModel.FormatType,Icon> formatEntry = null;
	
	/**
	 * The Format passed to initPane, kept as given; the body is filled from a detached clone
	 * instead.
	 */
	protected Format oldFormat = null;
	
	public AspectEditor(AspectUtil.FormatEntry<AspectModel.FormatType,Icon> entry)
	{
		formatEntry = entry;
	}
	
	/**
	 * Called only after the body has been created, because both layouts add the body as the last
	 * child, after the four header widgets.
	 */
	protected void setupBody(JComponent body,boolean readonly)
	{
		this.readonly = readonly;
		bodycomponent = body;
		if(readonly) setupReadOnly(body);
		else setupEdit(body);
	}
	
	 protected void setupReadOnly(JComponent body)
	    {
	        SpringLayout layout = new SpringLayout();
	        setLayout(layout);

	    
	        // Children are added in the order caption, value, caption, value, which is what the
	        // index-based getComponent(1) and getComponent(3) calls elsewhere rely on.
	        JLabel nm = new JLabel(UI.STREAM_DEFINITION_NAME);
	        JLabel desc = new JLabel(UI.LABEL_DESCRIPTION);
	        int wid = Math.max(nm.getPreferredSize().width, desc.getPreferredSize().width);
	        // Both captions get the larger width and height of the two, so the value labels next
	        // to them start at the same x position.
	        Dimension d = new Dimension(Math.max(nm.getPreferredSize().width, desc.getPreferredSize().width),
	                                    Math.max(nm.getPreferredSize().height, desc.getPreferredSize().height));
	        nm.setPreferredSize(d);
	        desc.setPreferredSize(d);


	        // Left empty here; initPane sets their text and a bold 16-point font once a format is
	        // known.
	        JLabel defName = new JLabel("");
	        JLabel defDesc = new JLabel("");

	      
	        add(nm);
	        add(defName);
	        add(desc);
	        add(defDesc);


	        
         //name
	   	 layout.putConstraint(SpringLayout.WEST, nm, 4, SpringLayout.WEST, this);
         layout.putConstraint(SpringLayout.NORTH, nm, 4, SpringLayout.NORTH, this);

      	 layout.putConstraint(SpringLayout.WEST, defName, 4, SpringLayout.EAST, nm);
	        layout.putConstraint(SpringLayout.BASELINE, defName, 0, SpringLayout.BASELINE, nm);
	        
	        //desc
	        layout.putConstraint(SpringLayout.WEST, desc, 4, SpringLayout.WEST, this);
	        layout.putConstraint(SpringLayout.NORTH, desc, 4, SpringLayout.SOUTH, nm);

	        layout.putConstraint(SpringLayout.WEST, defDesc, 4, SpringLayout.EAST, desc);
	        layout.putConstraint(SpringLayout.BASELINE, defDesc, 0, SpringLayout.BASELINE, desc);
	        
	        // The body fills the full width and stretches from just below the description row to 4
	        // pixels above the bottom edge.
	        if(body!=null)
	        {
	            layout.putConstraint(SpringLayout.WEST, body, 0, SpringLayout.WEST, this);
	            layout.putConstraint(SpringLayout.EAST, body, 0, SpringLayout.EAST, this);
	            layout.putConstraint(SpringLayout.NORTH, body, 2, SpringLayout.SOUTH, desc);
	            layout.putConstraint(SpringLayout.SOUTH, body, -4, SpringLayout.SOUTH, this);
	            add(body);
	        }

	    }
	 
	 protected void setupEdit(JComponent body)
	{
		 SpringLayout layout = new SpringLayout();
	        setLayout(layout);
		 
		 // Each row is a caption and a text field width in columns, parsed with Integer.parseInt;
		 // 20 columns for the name and 40 for the description.
		 String[][] ctls = {
	             	{UI.STREAM_DEFINITION_NAME, "20"},
	             	{UI.LABEL_DESCRIPTION, "40"}
	        	};

		 int wid = 0;
		 Component prev = null;
		 JLabel lbl = null;
		 JTextField txt = null;
	        for (String[] inf: ctls) {
	            lbl = new JLabel(inf[0] + " ");
	            txt = new JTextField(Integer.parseInt(inf[1]));
	            // The first row is anchored to the container and each later row to the previous
	            // text field, so the rows stack downward.
	            SpringLayoutUtil.makeLine(layout, this, this, (prev == null) ? this : prev, new Component[]{lbl, txt}, 5, 5, 8);
	            wid = Math.max(lbl.getPreferredSize().width, wid);

	            add(lbl);
	            add(txt);
	            // Any typing in either field reaches insertUpdate or removeUpdate and marks the
	            // editor as edited.
	            txt.getDocument().addDocumentListener(this);
	            prev = txt;
	        }

	        // After the loop lbl is the last caption, and its height is used for both captions;
	        // cc[0] and cc[2] are the two captions because of the add order.
	        Dimension d = new Dimension(wid, lbl.getPreferredSize().height);
	        Component[] cc = this.getComponents();
	        cc[0].setPreferredSize(d);
	        cc[2].setPreferredSize(d);


	        if(body!=null)
	        {
	            layout.putConstraint(SpringLayout.WEST, body, 0, SpringLayout.WEST, this);
	            layout.putConstraint(SpringLayout.EAST, body, 0, SpringLayout.EAST, this);
	            // The body is anchored under cc[3], the description text field.
	            layout.putConstraint(SpringLayout.NORTH, body, 2, SpringLayout.SOUTH, cc[3]);
	            layout.putConstraint(SpringLayout.SOUTH, body, 0, SpringLayout.SOUTH, this);

	            add(body);
	        }
	}

	/**
	 * Formats whose type value is below Flow's get a stream editor; an exact match with Component
	 * or Flow gets those editors; any other type returns null. The body is created before
	 * setupBody because the body's listeners are registered on the editor and setupBody adds the
	 * body to the layout.
	 */
	public static AspectEditor getEditor(AspectUtil.FormatEntry<AspectModel.FormatType,Icon> entry, boolean readOnly)
	{
		AspectEditor editor = null;
		AspectModel.FormatType ft = entry.getKey();
		JComponent body = null;
		if( ft.type() < AspectModel.FormatType.Flow.type())
		{
			editor = new StreamAspectEditor(entry);
			body = editor.createBodyComponent(entry, readOnly);
		}
		else if(ft.type() == AspectModel.FormatType.Component.type())
		{
			editor = new ComponentAspectEditor(entry);
			body = editor.createBodyComponent(entry, readOnly);
		}
		else if(ft.type() == AspectModel.FormatType.Flow.type())
		{
			editor = new FlowAspectEditor(entry);
			body = editor.createBodyComponent(entry, readOnly);
		}
		if(editor == null) return null;
		editor.setupBody(body, readOnly);
		return editor;
	}
	
	public boolean isReadOnly()
	{
		return readonly;
	}
	
	public boolean isEdited()
	{
		// A read-only editor always reports unedited, even when callbacks have set the flag.
		return readonly ? false : edited;
	}
	
	/**
	 * Call this after getEditor and before getFormat or getFormatId, since those depend on
	 * oldFormat and on a filled body.
	 */
	public void initPane(Format format, boolean newCreate)
	{
		oldFormat = format;
		
		if( !newCreate)
		{
			Format f = (Format)format.clone();
			f.detach();
			if(isReadOnly())
			{
		        Font font = getFont();
		        font = new Font(font.getFamily(), Font.BOLD, 16);
		        // In read-only mode children 1 and 3 are JLabels, so they are cast to JLabel here,
		        // unlike in the edit branch.
		        JLabel lbl = (JLabel) getComponent(1);
		        lbl.setFont(font);
		        lbl.setText(format.getAttr("name"));
		        lbl = (JLabel) getComponent(3);
		        lbl.setFont(font);
		        lbl.setText(format.getPropertyValue("FormatDescription"));
		        
		        initReadOnlyPane(f);
			}
			else
			{
				JTextField fname= (JTextField)getComponent(1);
				JTextField fdesc= (JTextField)getComponent(3);
				fname.setText(format.getAttr("name"));
				fdesc.setText(format.getPropertyValue("FormatDescription")); 
				initBodyPane(f);
				// Reset after filling because setText on the text fields fires document events
				// that set edited to true.
				edited = false;
			}
		}
		else
		{
			JTextField fname= (JTextField)getComponent(1);
			JTextField fdesc= (JTextField)getComponent(3);
			fname.setText(format.getAttr("name"));
			fdesc.setText(format.getPropertyValue("FormatDescription")); 
			if(format != null && !isReadOnly())
			{
				Format f = (Format)format.clone();
				f.detach();
				initBodyPane(f);
			}
			// Cleared for the same reason as in the other branch: the setText calls above have
			// just marked the editor edited.
			edited = false;
		}
	}
	
	/**
	 * Child 1 is a JTextField only in edit mode; in read-only mode it is a JLabel.
	 */
	public void addDefSetNameFocusListener(FocusListener listener)
	{
		 JTextField fld = (JTextField) getComponent(1);
		 fld.addFocusListener(listener);
	}
	
	public void removeDefSetNameFocusListener(FocusListener listener)
	{
		 JTextField fld = (JTextField) getComponent(1);
		 fld.removeFocusListener(listener);
	}

	/**
	 * Returns null when the name is valid, UI.ERROR_NAME when it is empty, or a formatted message
	 * naming the bad value when BaseUtil.isValidName rejects it.
	 */
	public String verifyProperties()
	{
		String nm = ((JTextField)getComponent(1)).getText();
		if(nm == null || nm.length() == 0) {
            return UI.ERROR_NAME;
        }
        if (!BaseUtil.isValidName(nm)) {
            return BuilderInfo.getInstance().getFormatString(2000, UI.STREAM_DEFINITION, nm);
        }
        return null;
	}
	
	@Override
	public String getName()
	{
		return ((JTextField)getComponent(1)).getText();
	}
	
	public String getDescription()
	{
		return ((JTextField)getComponent(3)).getText();
	}
	
	/**
	 * Requires initPane to have run first; before that oldFormat is null.
	 */
	public String getFormatId()
	{
		return oldFormat.getID();
	}
	
	
	public Format getOldFormat()
	{
		return oldFormat;
	}
	
	public AspectUtil.FormatEntry<AspectModel.FormatType,Icon> getFormatEntry()
	{
		return formatEntry;
	}
	
	/**
	 * Returns null if the body has no property editable. Otherwise it builds a new Format of the
	 * entry's type with the name attribute and a description property, and the subclass's
	 * editFormat then appends the body's properties.
	 */
	public Format getFormat()
	{
		PropertyEditable editable = getPropertyEditable();
		if(editable != null)
		{
			String nm = ((JTextField)getComponent(1)).getText();
			String desc = ((JTextField)getComponent(3)).getText();
			Format format = new Format(formatEntry.getKey().typeString());
			format.setAttr("name", nm);
			Property prop = AspectUtil.createFormatDescription();
			prop.setText(desc);
			format.addContent(prop);
			editFormat(format,getPropertyEditable());
			return format;
		}
		return null;
	}

	/**
	 * Creates a namespaced fe:FieldDef element; it carries serialized field definitions and
	 * additional properties into the Format.
	 */
	protected Element createElement(Document doc)
	{
		return doc.createElementNS( "http://www.pelvonia.com/asteria/flowengine","fe:FieldDef");
	}
	
	@Override
	public void changedUpdate(DocumentEvent e) {
	    edited = true; 
	}
	@Override
	public void insertUpdate(DocumentEvent e) {
	    edited = true; 
	}
	@Override
	public void removeUpdate(DocumentEvent e) {
	    edited = true; 
	}
	
	@Override
	public void valueChanged(PropertyEditableEvent e) 
	{
	    edited = true; 
	}
	
	/**
	 * Structure changes leave the edited flag alone; only value changes set it.
	 */
	@Override
	public void structureChanged(PropertyEditableEvent e) 
	{
	}
	
	@Override
	public void propertyChanged(PropertyChangeEvent event) 
	{
	    edited = true; 
	}

	@Override
	public void propertyChanging(PropertyChangeEvent event)
	{
	}
	
	@Override
	public void fieldChanged(FieldDefinitionEvent e)
	{
	    edited = true; 
	}
	
	public void focusFirstItem()
	{
		// Returns early because in read-only mode child 1 is a JLabel and the cast below would
		// fail.
		if (isReadOnly()) {
			return;
		}
		((JTextField)getComponent(1)).requestFocus();
	}
	
	/**
	 * Fills the body like edit mode and then disables it; the BaseObject editors make setEditable
	 * a no-op, so for them this only fills.
	 */
	protected void initReadOnlyPane(Format format)
	{
		initBodyPane(format);
		setEditable(false);
	}
	
	protected abstract PropertyEditable getPropertyEditable();
	protected abstract JComponent createBodyComponent(AspectUtil.FormatEntry<AspectModel.FormatType,Icon> entry, boolean readOnly);
	protected abstract void initBodyPane(Format f);
	protected abstract void editFormat(Format format, PropertyEditable editable);
	protected abstract void setEditable(boolean b);
	
	/**
	 * Shared by the component and flow editors, whose body is an InspectorPane wrapping a property
	 * editable.
	 */
	public abstract static class BaseObjectAspectEditor extends AspectEditor
	{

		public BaseObjectAspectEditor(AspectUtil.FormatEntry<AspectModel.FormatType, Icon> entry) 
		{
			super(entry);
		}

		@Override
		protected PropertyEditable getPropertyEditable() 
		{
			InspectorPane e = (InspectorPane)bodycomponent;
			return e.getPropertyEditable();
		}

		/**
		 * Copies each stored property onto the live editable by name; names with no matching
		 * property are skipped.
		 */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		protected void initBodyPane(Format f)
		{
			PropertyEditable editable = getPropertyEditable();
			if(editable == null) return;
			Document doc = DOMUtil.newInstance().createDocument();
			java.util.List plst = f.getProperties();
			for( int pp = 0; pp<plst.size(); pp++)
			{
				Property prop = (Property)plst.get(pp);
				com.pelvonia.gui.property.Property p = null;
				if(editable instanceof BaseObject) 
				{
					// Properties written by editFormat with additional="true" go to the
					// BaseObject's matching additional property instead of a regular one; the
					// match is case-insensitive, so "TRUE" also counts.
					if( "true".equalsIgnoreCase(prop.getAttr("additional")))
					{
						BaseObject obj = (BaseObject)editable;
						AdditionalPropertyInterface api = obj.getAdditionalProperty(prop.getAttr("name"));
						if( api != null) {
                            api.assign(prop.toDefinition(doc));
                        }
						continue;
					}
					p = ((BaseObject)editable).getProperty(prop.getAttr("name"));
				}
				else if(editable instanceof AbstractPropertyEditable){
					p = ((AbstractPropertyEditable)editable).getProperty(prop.getAttr("name"));
				}
				// The stream type property is never restored from the format, and a FlowProperty
				// is restored only when it reports that it needs saving.
				if (p!=null && ( p instanceof StreamTypeProperty)) {
                    continue;
                }
				if ( p instanceof FlowProperty )
				{
					FlowProperty fp = (FlowProperty)p;
					if (!fp.isSaveRequired()) {
                        continue;
                    }
				}
				if ( p != null) {
                    p.assign(prop.toDefinition(doc));
                }
			}
		}

		/**
		 * Writes every property of the editable as a Property with type, displayName and its value
		 * text; a null value leaves the text unset. BaseObject editables also get their additional
		 * properties.
		 */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		protected void editFormat(Format format, PropertyEditable editable)
		{
			java.util.Iterator itr = null;
			if(editable instanceof BaseObject) 
			{
				BaseObject obj = (BaseObject)editable;
				itr = obj.getProperties(); 
			}
			else if(editable instanceof AbstractPropertyEditable)
			{
				AbstractPropertyEditable ap = (AbstractPropertyEditable)editable;
				itr = ap.getProperties();
			}
			else
			{		
				return;
			}
			
			while( itr.hasNext())
			{
				com.pelvonia.gui.property.Property p = (com.pelvonia.gui.property.Property)itr.next();
				Property prop = new Property(p.getName());
				prop.setAttr("type", p.getType());
				prop.setAttr("displayName", p.getDisplayName());
				String value = p.getValueAsString();
				if( value != null) {
                    prop.setText(value);
                }
				format.addContent(prop);
			}
			if( editable instanceof BaseObject)
			{
				BaseObject obj = (BaseObject)editable;
				Document doc = DOMUtil.newInstance().createDocument();
				itr = obj.getAdditionalProperties();
				while( itr.hasNext())
				{
					AdditionalPropertyInterface api = (AdditionalPropertyInterface )itr.next();
					// Only additional properties that need saving are written; each is marked
					// additional="true" so initBodyPane sends it back to the additional property
					// when the format is reloaded.
					if( api.isSaveRequired())
					{
						Element elProp = createElement(doc);
						elProp.setAttribute("additional", "true");
						api.assignTo(elProp);
						format.addContent( Property.toProperty(elProp,api.getName()));
					}
				}
			}
		}
		
		@Override
		protected void setEditable(boolean b) {
			
		}

	}
	
	/**
	 * A placeholder flow object that gives the flow aspect editor a property editable to inspect,
	 * with a fresh UUID and the project's default metadata.
	 */
	public static class FlowHolder extends BaseHolder
	{
		public FlowHolder(String name)
		{
			super(new UUID().toString(), name, Project.getDefaultMetaData());
        	// The name property is removed so the inspector does not show a second name next to
        	// the header's name field.
        	removeProperty( getNameProperty());
		}
		
	    public String[] getCategoryNames()
	    {
	    	return new String[]{"Format Flow"};
	    }	
	    
	    /**
	     * Both return null; the placeholder has no execution context and no owning binder.
	     */
	    public Context createContext() {return null;}
	    public Binder getOwnerBinder() {return null;}

	}
	
	public static class FlowAspectEditor extends BaseObjectAspectEditor
	{
		public FlowAspectEditor(AspectUtil.FormatEntry<AspectModel.FormatType, Icon> entry)
		{
			super(entry);
		}
		
		/**
		 * The editor registers itself on the placeholder flow, so property value changes reach
		 * valueChanged and mark it edited.
		 */
		protected JComponent createBodyComponent(AspectUtil.FormatEntry<AspectModel.FormatType,Icon> entry, boolean readOnly)
		{
			InspectorPane inspector = new InspectorPane();
            inspector.setRelatedStreamPane(new StreamPane());
            
            FlowHolder flow = new FlowHolder("Dummy Flow");
            flow.addPropertyEditableListener(this);
           inspector.setPropertyEditable(flow);

           return inspector;           
		}
	}
	
	public static class ComponentAspectEditor extends BaseObjectAspectEditor
	{
		public ComponentAspectEditor(AspectUtil.FormatEntry<AspectModel.FormatType, Icon> entry)
		{
			super(entry);
		}
		
		
	
		/**
		 * The entry must be an AspectUtil.ComponentEntry, because the cast uses its component name
		 * to build a new component instance.
		 */
		protected JComponent createBodyComponent(AspectUtil.FormatEntry<AspectModel.FormatType,Icon> entry, boolean readOnly)
		{
			AspectUtil.ComponentEntry ce = (AspectUtil.ComponentEntry)entry;
			// This renderer paints cells with the table header's background; it is passed to the
			// inspector table model.
			TableCellRenderer macrorender = new DefaultTableCellRenderer() {
			    public Component getTableCellRendererComponent(
			            JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			            int column) {
					setBackground(table.getTableHeader().getBackground());
	                return this;
	            }
			};
			Inspector inspector = new Inspector(new AspectInspectorTableModel(false, macrorender, null))
			{
				@Override
				protected String getToolTipText(int row, int col, Object o)
				{
					// FlowProperty cells outside the first column show the property text from
					// FlowPropertyRenderer as their tooltip; all other cells keep the default
					// tooltip.
					if (o instanceof FlowProperty && col != 0)
					{
						FlowProperty prop = (FlowProperty)o;
						return FlowPropertyRenderer.getPropertyString(prop);
					}
					return super.getToolTipText(row, col, o);
				}
			};
			
			InspectorPane  inspectorpane = new InspectorPane(inspector);
			inspectorpane.setRelatedStreamPane(new StreamPane());
			com.pelvonia.asteria.flowbuilder2.component.Component c = Application.getInstance().getComponentManager().newInstance(ce.getComponentName());
			c.addPropertyEditableListener(this);
			inspectorpane.setPropertyEditable(c);
			// The name property is removed after the component is attached to the pane, so the
			// header's name field is the only name shown.
			c.removeProperty( c.getNameProperty());
			return inspectorpane;
			
		}
		
		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		protected void editFormat(Format format, PropertyEditable editable)
		{
			// Records which component the format belongs to before the component's properties are
			// appended.
			if(formatEntry instanceof AspectUtil.ComponentEntry)
			{
				AspectUtil.ComponentEntry ce = (AspectUtil.ComponentEntry)formatEntry;
				format.setAttr("component", ce.getComponentName());
			}
			super.editFormat(format, editable);
		}


	}
	
	/**
	 * Its body is a StreamEditor, and its property editable is that editor's StreamDefinition, so
	 * field-definition changes are saved as well as plain properties.
	 */
	public static class StreamAspectEditor extends AspectEditor
	{
		public StreamAspectEditor(AspectUtil.FormatEntry<AspectModel.FormatType,Icon> entry)
		{
			super(entry);
		}
		
		@Override
		public void focusFirstItem() 
		{
			if (isReadOnly()) {
				return;
			}
			((JTextField)getComponent(1)).requestFocus();
			
			// For nested field definitions, the first FieldEditor found inside a JScrollPane child
			// of the StreamEditor has its table structure refreshed; if none is found nothing
			// happens.
			StreamDefinition sd = ((StreamDefinition)getPropertyEditable());
			
			if( sd.getFieldDefinition() instanceof NestedFieldDefinition)
			{
				StreamEditor editor = (StreamEditor)bodycomponent;
				FieldEditor fe = null;
				for(Component c : editor.getComponents())
				{
					if ( c instanceof JScrollPane)
					{
						JScrollPane sp = (JScrollPane)c;
						if ( sp.getViewport().getView() instanceof FieldEditor)
						{
							fe = (FieldEditor)sp.getViewport().getView();
							break;
						}
					}
				}
				if ( fe != null )
				{
					if (fe.getModel() instanceof FieldTableModel)
					{
						FieldTableModel mdl = (FieldTableModel)fe.getModel();
						mdl.fireTableStructureChanged();
					}
				}
			}
		}

		protected PropertyEditable getPropertyEditable() 
		{
			StreamEditor e = (StreamEditor)bodycomponent;
			return e.getStreamDefinition();
		}

		@Override
		protected JComponent createBodyComponent(
				AspectUtil.FormatEntry<AspectModel.FormatType, Icon> entry, boolean readOnly) {

			AspectModel.FormatType ft = entry.getKey();
			
			// The stream metadata for the format type supplies the field definition kind, the
			// field types it accepts and a copy of the default properties.
			StreamMetaData meta = StreamMetaData.getInstance(ft.type());
            FieldDefinition fd = FieldDefinitionFactory.getInstance(meta.getFieldDefinitionType(),
                                                                    meta.getAcceptFieldTypes());
            // JSON field definitions are given a default root field before the stream definition
            // is built.
            if (meta.getFieldDefinitionType().equals("JSON")) {
                ((JSONFieldDefinition)fd).addDefaultRootField();
            }
			StreamDefinition sd = new StreamDefinition(ft.type(), ft.type(), meta.cloneProperties(), fd)
			{
                // Every property that goes through addProperty also gets the editor as a change
                // listener, so later changes to it set edited.
                public void addProperty(com.pelvonia.gui.property.Property prop) {
                    super.addProperty(prop);
                    prop.addPropertyChangeListener(StreamAspectEditor.this);
                }
			};
			sd.addPropertyEditableListener(this);

			// マッピングの為のNamespaceプロパティを追加
			if ( ft == AspectModel.FormatType.StreamXML )
			{
				sd.addProperty(new NamespaceProperty(sd));
			}
		      // When the definition has a field count property, the stream type property gets a
		      // change event whose old and new values are both the format type.
		      if( sd.getFieldCountProperty() != null )
		      {
		          StreamTypeProperty st = sd.getStreamTypeProperty();
		          st.propertyChanged(new PropertyChangeEvent(st, (long) ft.type(), (long) ft.type(),false));
		      }

			StreamEditor ed = new StreamEditor(sd,false);
	        // Registered after the StreamEditor is built, so field changes from then on reach
	        // fieldChanged.
	        sd.addFieldDefinitionListener(this);
	        return ed;
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		protected void initBodyPane(Format f) 
		{
			PropertyEditable editable = getPropertyEditable();
			if(editable == null) return;
			Document doc = DOMUtil.newInstance().createDocument();
			java.util.List plst = f.getProperties();
			// The field definition is restored before the plain properties, and the stream type is
			// set from the format first, so the fields are assigned under the right type.
			Property fieldDef = (Property)f.getProperty("FieldDefinition");
			if( fieldDef != null)
			{
				AspectModel.FormatType ft = f.getFormatType();
				StreamDefinition sd = ((StreamDefinition)editable);
				sd.setStreamType(ft.type());
				FieldDefinition fd = sd.getFieldDefinition();
				fd.assign( fieldDef.toDefinition(doc));
			}
			for( int pp = 0; pp<plst.size(); pp++)
			{
				Property prop = (Property)plst.get(pp);
				// Follows the same skip rules as the BaseObject version, without the
				// additional-property branch.
				com.pelvonia.gui.property.Property p = ((AbstractPropertyEditable)editable).getProperty(prop.getAttr("name"));
				if (p!=null && ( p instanceof StreamTypeProperty)) {
                    continue;
                }
				if ( p instanceof FlowProperty )
				{
					FlowProperty fp = (FlowProperty)p;
					if (!fp.isSaveRequired()) {
                        continue;
                    }
				}
				if ( p != null) {
                    p.assign(prop.toDefinition(doc));
                }
			}
		}

		/**
		 * Writes the plain properties first and then the field definition as one Property named
		 * FieldDefinition, which initBodyPane looks up by that name when reading it back.
		 */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		protected void editFormat(Format format, PropertyEditable editable)
		{
			java.util.Iterator itr = ((AbstractPropertyEditable)editable).getProperties();
			while( itr.hasNext())
			{
				com.pelvonia.gui.property.Property p = (com.pelvonia.gui.property.Property)itr.next();
				Property prop = new Property(p.getName());
				prop.setAttr("type", p.getType());
				prop.setAttr("displayName", p.getDisplayName());
				String value = p.getValueAsString();
				if( value != null) {
                    prop.setText(value);
                }
				format.addContent(prop);
			}
			
			StreamDefinition sd = (StreamDefinition)editable;
			FieldDefinition fd = sd.getFieldDefinition();
			if( fd != null)
			{
				// Field ids are serialized whenever initPane has stored a format; getFormat before
				// any initPane leaves them out.
				if( getOldFormat() != null) {
                    fd.setSerializeFieldId(true);
                }
				Document doc = DOMUtil.newInstance().createDocument();
				Element e = createElement(doc);
				fd.assignTo(e);
				e.setAttribute("displayName", UI.LABEL_FIELD);
				// Only direct Field children in the element's own namespace start the id pass;
				// processNode then walks their nested Field children.
				for(Node child = e.getFirstChild();child != null; child = child.getNextSibling())
				{
					if ( child.getNodeType() == Node.ELEMENT_NODE && DOMUtil.isQName(child, e.getNamespaceURI(),"Field"))
					{
						processNode( (Element)child,0);
					}
				}
				format.addContent( Property.toProperty(e,"FieldDefinition"));
			}
		}


        // Gives every Field element without a stable id a fresh UUID, recursively.
        protected void processNode(Element el, int depth) {
            String id = el.getAttribute("id");
            // DOM getAttribute returns an empty string for a missing attribute. For example, an id
            // of "Field3" or "" is replaced with a UUID, while "a1b2" is kept.
            if (!el.hasAttribute("id") ||
               (id != null  && (id.startsWith("Field") || id.length() == 0))) {
                el.setAttribute("id", new UUID().toString());
            }
            for(Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeType()==Node.ELEMENT_NODE &&
                                                         DOMUtil.isQName(node,el.getNamespaceURI(),"Field")) {
                    processNode((Element) node, depth + 1);
                }
            }
        }

		@Override
		protected void setEditable(boolean b) {
			// Unlike the BaseObject editors, this actually locks the StreamEditor, so the
			// read-only body cannot be changed.
			StreamEditor e = (StreamEditor)bodycomponent;
			e.setEditable(b);
		}


	}
}
