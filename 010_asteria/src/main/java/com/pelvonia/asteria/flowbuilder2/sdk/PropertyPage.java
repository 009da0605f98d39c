/*
 * Lets the user edit a builder's list of property definitions as rows of a category table, one row
 * per PropertyBuilder. The constructor builds the row fields in PropertiesProp, loads each
 * existing PropertyBuilder as a row, and registers a listener. That listener keeps a combo box of
 * row names in step with the table and clears a row's Editor whenever its Type stops being
 * "string". initContentPane lays out the editor, where the Editor cell is locked for non-string
 * rows. merge writes the rows back, replacing the builder's properties with freshly built
 * PropertyBuilder objects.
 */
package com.pelvonia.asteria.flowbuilder2.sdk;

import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyEvent;
import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyListener;
import com.pelvonia.asteria.flowbuilder2.property.ChoiceItemInfo;
import com.pelvonia.asteria.flowbuilder2.property.ChoiceProperty;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryPropertyEditor;
import com.pelvonia.asteria.flowbuilder2.property.category.ReadOnlyController;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.sdk.component.ComponentBuilder;
import com.pelvonia.asteria.util.MapWrapper;
import com.pelvonia.gui.property.BooleanProperty;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.editor.EditorCache;

import org.apache.commons.lang.StringEscapeUtils;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;

public class PropertyPage extends AbstractPage {

    /**
     * Keys under which each CategoryItem stores its values; the row fields, the read-only rule,
     * the listener and merge all look values up by these names.
     */
    private static final String V_NAME            = "Name";
    private static final String V_DISPLAY_NAME    = "DisplayName";
    private static final String V_TYPE            = "Type";
    private static final String V_EDITOR          = "Editor";
    private static final String V_DEFAULT         = "DefaultValue";
    private static final String V_REQUIRED        = "Required";
    private static final String V_TOOLTIP         = "Tooltip";
    private static final String V_MAPPING         = "Mapping";
    
    /**
     * Offered in the Type field; index 0, "string", is the Type's initial value and is the only
     * type for which the Editor cell stays editable.
     */
    private static String[] SUPPORTED_PROPERTY_TYPES = new String[]{
        "string",
        "int",
        "double",
        "boolean",
        "choice",
        "datetime",
        "date",
        "time",
        "editableChoice",
        "remoteFile",
        "password"
    };
    
    /**
     * Choices for the Mapping field, which exists only for component builders; "both" at index 0
     * is its initial value.
     */
    private static String[] MAPPINGS = new String[]{
        "both",
        "readonly",
        "writeonly",
        "false"
    };
    
    private PropertiesProp _prop;
    private JCheckBox _chkEditProperty;
    private JComboBox _cmbEditProperty;
    
    public PropertyPage( BaseObjectBuilder builder, String type ,MapWrapper msgMap )
    {
        super( msgMap.getString( 21 )
                , type, msgMap );
        
        // The Mapping field is added only when the builder is a ComponentBuilder.
        _prop = new PropertiesProp( ( builder instanceof ComponentBuilder ) );
        
        _chkEditProperty = new JCheckBox( getMessage( 24 ) );
        _chkEditProperty.setBackground( getBackground() );
        // The listener reads _cmbEditProperty only when the box is toggled, so assigning the combo
        // after this line is enough; the combo is enabled exactly while the box is checked.
        _chkEditProperty.addItemListener( new ItemListener() {
            public void itemStateChanged( ItemEvent e ) {
                _cmbEditProperty.setEnabled( _chkEditProperty.isSelected() );
            }
        } );
        _cmbEditProperty = new JComboBox();
        _cmbEditProperty.setEditable( false );
        _cmbEditProperty.setEnabled( false );
        
        // Registered before the builder's rows are loaded at the end of the constructor, so any
        // events raised while loading them already reach updateCombo.
        _prop.addCategoryPropertyListener( new CategoryPropertyListener() {

            @Override
            public void propertyChanged( CategoryPropertyEvent e ) {
                // Every change rebuilds the combo, because the change may be to a row's name.
                updateCombo();
                
                if( V_TYPE.equals( e.getPropertyName() ) )
                {
                    String v = (String) e.getNewValue();
                    boolean bString = "string".equals( v );
                    // A non-string type empties the Editor value, e.g. switching a row from
                    // "string" to "int" drops its "multiline" editor; the read-only rule in
                    // initContentPane then keeps the cell empty.
                    if( !bString )
                    {
                        e.getItem().setValue( V_EDITOR, null );
                    }
                }
            }

            @Override
            public void itemAdded( CategoryPropertyEvent e ) {
                updateCombo();
            }

            @Override
            public void itemRemoved( CategoryPropertyEvent e ) {
                updateCombo();                
            }
            
        } );
        
        // Each existing PropertyBuilder becomes one row, in the builder's list order.
        List list = builder.getProperties();
        for( int i = 0; i < list.size(); i++ )
        {
            _prop.addPropertyBuilder( (PropertyBuilder) list.get( i ) );
        }
    }
    
    protected void initContentPane()
    {
        addText( getMessage( 22 ) );
        
        CategoryPropertyEditor editor = new CategoryPropertyEditor( _prop );
        // Only the Editor cell can be locked: it is read-only unless the row's Type is exactly
        // "string", so a row with a null Type is locked as well.
        editor.setReadOnlyController( new ReadOnlyController() {
            public boolean isReadOnly( CategoryProperty catProp, CategoryItem item, Property prop )
            {
                if( !prop.getName().equals( V_EDITOR ) )
                    return false;
                String type = (String) item.getValue( V_TYPE );
                return !( "string".equals( type ) );
            }
        } );
        addComponent( new JScrollPane( editor ), true );
        
        addText( getMessage( 23 ) );
        
        addText( getMessage( 55 ) );
        addComponent( _chkEditProperty );
        addComponent( _cmbEditProperty );
    }
    
    private void updateCombo()
    {
        // Rebuilt from scratch in row order, so the combo holds one entry per row and names of
        // removed or renamed rows disappear.
        _cmbEditProperty.removeAllItems();
        for( int i = 0; i < _prop.getRowCount(); i++ )
        {
            CategoryItem item = _prop.getItem( i );
            _cmbEditProperty.addItem( item.getName() );
        }
    }
    
    /**
     * Defines the fields every row carries, with Name as the row key, and converts a
     * PropertyBuilder into a row.
     */
    private static class PropertiesProp extends CategoryProperty
    {
        public PropertiesProp( boolean bComponent )
        {
            super( "Properties" );
            
            EditorCache ec = EditorCache.getInstance();

            Property nameProp = new StringProperty( V_NAME );
            nameProp.setDisplayName( UI.LABEL_PROPERTY_NAME );
            nameProp.setEditor( ec.getEditor( nameProp.getType() ) );
            addProperty( nameProp );
            // Name is the key property of each row.
            setKeyProperty( nameProp );
            
            Property displayNameProp = new StringProperty( V_DISPLAY_NAME );
            displayNameProp.setDisplayName( UI.LABEL_DISPLAY_NAME );
            displayNameProp.setEditor( ec.getEditor( displayNameProp.getType() ) );
            addProperty( displayNameProp );

            ChoiceProperty typeProp = new ChoiceProperty( V_TYPE );
            typeProp.setDisplayName( UI.LABEL_PROPERTY_TYPE );
            typeProp.setEditor( ec.getEditor( typeProp.getType() ) );
            try {
                // Starts Type at "string"; setChoiceOnly below restricts edits to the listed
                // types.
                typeProp.setValue( SUPPORTED_PROPERTY_TYPES[0] );
            } catch (PropertyException e) {
            }
            typeProp.setChoiceItemInfo( new ChoiceItemInfo( SUPPORTED_PROPERTY_TYPES ) );
            typeProp.setChoiceOnly( true );
            addProperty( typeProp );
            
            ChoiceProperty editorProp = new ChoiceProperty( V_EDITOR );
            editorProp.setDisplayName( UI.LABEL_PROPERTY_EDITOR );
            editorProp.setEditor( ec.getEditor( editorProp.getType() ) );
            // The empty entry means no special editor; "multiline" is the only other choice.
            editorProp.setChoiceItemInfo( new ChoiceItemInfo( new String[]{
                    "","multiline"
            } ) );
            editorProp.setChoiceOnly( true );
            addProperty( editorProp );
            
            Property defaultProp = new StringProperty( V_DEFAULT );
            defaultProp.setDisplayName( UI.LABEL_DEFAULT_VALUE );
            // The default value always gets the multiline editor, whatever the row's Type.
            defaultProp.setEditor( ec.getEditor( "multiline" ) );
            addProperty( defaultProp );
            
            Property reqProp = new BooleanProperty( V_REQUIRED );
            reqProp.setDisplayName( UI.LABEL_REQUIRED );
            try {
                // Required starts as Boolean.FALSE, the same type that addPropertyBuilder and
                // merge use.
                reqProp.setValue( Boolean.FALSE );
            } catch (PropertyException e) {
            } 
            reqProp.setEditor( ec.getEditor( reqProp.getType() ) );
            addProperty( reqProp );
            
            Property tooltipProp = new StringProperty( V_TOOLTIP );
            tooltipProp.setDisplayName( UI.LABEL_TOOLTIP );
            tooltipProp.setEditor( ec.getEditor( tooltipProp.getType() ) );
            addProperty( tooltipProp );
            
            if( bComponent )
            {
                ChoiceProperty mapProp = new ChoiceProperty( V_MAPPING );
                mapProp.setDisplayName( UI.LABEL_MAPPING );
                mapProp.setEditor( ec.getEditor( mapProp.getType() ) );
                mapProp.setChoiceItemInfo( new ChoiceItemInfo( MAPPINGS ) );
                mapProp.setChoiceOnly( true );
                try {
                    mapProp.setValue( MAPPINGS[0] );
                } catch (PropertyException e) {
                }
                addProperty( mapProp );
            }
        }

        public void addPropertyBuilder( PropertyBuilder pb )
        {
            // Copies each field of pb into a fresh row and then adds the row to the table.
            CategoryItem item = createNewItem();
            item.setValue( V_NAME, pb.getName() );
            // The builder keeps these texts XML-escaped; the rows hold them as typed, since merge
            // escapes them again.
            item.setValue( V_DISPLAY_NAME, StringEscapeUtils.unescapeXml( pb.getDisplayName() ) );
            item.setValue( V_EDITOR, pb.getEditor() );
            item.setValue( V_REQUIRED, new Boolean( pb.isRequired() ) );
            item.setValue( V_TOOLTIP, StringEscapeUtils.unescapeXml( pb.getTooltip() ) );
            item.setValue( V_TYPE, pb.getType() );
            item.setValue( V_DEFAULT, StringEscapeUtils.unescapeXml( pb.getDefaultValue() ) );
            item.setValue( V_MAPPING, pb.getMapping() );
            addItem( item );
        }
    }

    /**
     * Replaces the builder's property list with one PropertyBuilder per row, in row order;
     * clearing first ensures rows deleted in the table no longer reach the builder.
     */
    public void merge( BaseObjectBuilder builder )
    {
        builder.clearProperties();
        
        for( int i = 0; i < _prop.getRowCount(); i++ )
        {
            CategoryItem item = _prop.getItem( i );

            PropertyBuilder pb = new PropertyBuilder();
            pb.setName( (String) item.getValue( V_NAME ) );
            pb.setDisplayName( (String) item.getValue( V_DISPLAY_NAME ) );
            pb.setEditor( (String) item.getValue( V_EDITOR ) );
            // The Required value is a Boolean whether it came from the field's initial value or
            // from addPropertyBuilder, which this cast relies on.
            pb.setRequired( (Boolean) item.getValue( V_REQUIRED ) ); 
            pb.setTooltip( (String) item.getValue( V_TOOLTIP ) ); 
            String type = (String) item.getValue( V_TYPE );
            pb.setType( type );

            // For "choice" and "editableChoice" rows, the Default text is passed as the choice
            // item instead of as a default value; e.g. a "choice" row with default "a" calls
            // setChoiceItem("a").
            if (type.equals("choice") || type.equals("editableChoice")) {
                pb.setChoiceItem( (String) item.getValue( V_DEFAULT ) );
            } else {
                pb.setDefaultValue( (String) item.getValue( V_DEFAULT ) );
            }
            String mapping = (String) item.getValue( V_MAPPING );
            // A null Mapping leaves the PropertyBuilder's own mapping unchanged.
            if( mapping != null )
                pb.setMapping( mapping );
            builder.addProperty( pb );
        }
    }
}
