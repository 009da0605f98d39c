/*
 * Lets the user define fields on a wizard page and records them, by name, into a map owned by the
 * page item. initContentPane builds a stream definition of the CSV stream format and places it in
 * an EditorPane. That pane also registers this page as the definition's field listener. Each
 * fieldChanged event then rebuilds the shared map from the current definition, so the map always
 * matches the latest edit and not an accumulation of earlier ones.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionEvent;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionListener;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamMetaData;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinitionFactory;
import com.pelvonia.asteria.flowengine2.aspect.AspectModel;

import java.util.Map;

class FieldDefinitionWizardPage
    extends WizardPage
    implements FieldDefinitionListener
{
    private Map<String, String> _fields;
    
    public FieldDefinitionWizardPage(String title, String desc, boolean bFirst, boolean bLast, Map<String, String> fields) {
        super(title, desc, bFirst, bLast);
        _fields = fields;
    }

    /**
     * A fresh stream definition is created each time the content pane is initialised, with
     * properties cloned from the format's metadata and a field factory limited to the field types
     * the format accepts.
     */
    protected void initContentPane() {
        super.initContentPane();
        
        AspectModel.FormatType ft = AspectModel.FormatType.StreamCSV;
        StreamMetaData meta = StreamMetaData.getInstance(ft.type());
        StreamDefinition sd = new StreamDefinition(ft.type(), ft.type(), meta.cloneProperties(), 
                FieldDefinitionFactory.getInstance(meta.getFieldDefinitionType(),
                        meta.getAcceptFieldTypes()));
        
        EditorPane pane = new EditorPane(sd, this);
        pane.setBackground(getBackground());

        addComponent(pane);
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionListener#fieldChanged(com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionEvent)
     */
    public void fieldChanged(FieldDefinitionEvent e) {
        // The map is cleared and refilled in definition order rather than updated. If two fields
        // share a name, the later type is stored at the position of the first.
        _fields.clear();
        FieldDefinition fd = e.getFieldDefinition();
        for(int i = 0; i < fd.size(); i++) {
            Field field = fd.getField(i);
            _fields.put(field.getName(), field.getType().toString());
        }
    }

}
