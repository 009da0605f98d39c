/*
 * Mirrors edits from one stream definition onto every definition in a fixed list. As a property
 * listener, it copies a changed property's new value to the same-named property of each listed
 * definition. As a field-definition listener, it replays the field operation at the same index in
 * each list definition's field definition. Each change made this way adds its undo entry to the
 * originating event, and both handlers return early while the current undo manager is in process.
 */
package com.pelvonia.asteria.flowbuilder2.stream;

import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionEvent;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionListener;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldFixedLength;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;
import com.pelvonia.asteria.flowbuilder2.stream.field.Namespace;
import com.pelvonia.asteria.flowbuilder2.stream.field.NestedField;
import com.pelvonia.asteria.flowbuilder2.stream.field.NestedFieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.event.PropertyEditableEvent;
import com.pelvonia.gui.property.event.PropertyEditableListener;
import com.pelvonia.gui.undo.UndoManager;

import java.util.ArrayList;
import java.util.List;

public class StreamSynchronizer implements PropertyEditableListener, FieldDefinitionListener
{
    /**
     * Holds StreamDefinition references in an untyped list. The list constructor copies the
     * caller's list, so later changes to that list do not affect this object.
     */
    private List _list;

    public StreamSynchronizer(StreamDefinition sd)
    {
        _list = new ArrayList();
        _list.add(sd);
    }

    public StreamSynchronizer(List list)
    {
        _list = new ArrayList(list);
    }

    /**
     * Structural changes are not mirrored.
     */
    public void structureChanged(PropertyEditableEvent e)
    {
    }

    public void valueChanged(PropertyEditableEvent e)
    {
        //アンドゥ処理中なら何もしない
        UndoManager um = UndoManager.getCurrentUndoManager();
        // Skipped while the current undo manager is in process, so undo or redo does not trigger
        // further copying.
        if (um != null && um.inProcess())
        {
        	return;
        }

        StreamDefinition source = (StreamDefinition)e.getPropertyEditable();
        Property prop = e.getProperty();

        //フィールド数の変更は管理外とする
        if(prop.getType().equals("FieldCount"))
        {
            return;
        }

        for(int i = 0; i < _list.size(); ++i)
        {
            StreamDefinition sd = (StreamDefinition)_list.get(i);
            // Matching is by property name; definitions without that property are skipped.
            Property target = sd.getProperty(prop.getName());

            //対象がない
            if(target == null)
            {
            	continue;
            }
            try
            {
            	// setValue returns an undo entry that is added to the source change event. A
            	// PropertyException is printed, and the loop continues with the next definition.
            	e.getPropertyChangeEvent().addUndo(target.setValue(e.getNewValue()));
            }
            catch(PropertyException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    //レコードの変更は常に反映する！
    public void fieldChanged(FieldDefinitionEvent e)
    {
        //アンドゥ処理中なら何もしない
        UndoManager um = UndoManager.getCurrentUndoManager();
        if (um != null && um.inProcess())
        {
        	return;
        }

        // The source field definition itself is read only by the import case and the namespace
        // case.
        FieldDefinition fd = e.getFieldDefinition();

        for(int i = 0; i < _list.size(); ++i)
        {
            StreamDefinition sd = (StreamDefinition)_list.get(i);
            FieldDefinition fd2 = sd.getFieldDefinition();

            // Each case reads from the event's field and writes to the field at the same index in
            // the target, so targets must share the source's field layout. A target of another
            // field class makes the casts throw ClassCastException, and ids not listed here are
            // ignored.
            switch(e.getId())
            {
                case 1:
                {
                    Field f1 = e.getField();
                    Field f2 = fd2.getField(e.getFieldIndex());
                    e.addUndo(f2.setName(f1.getName()));
                    break;
                }

                case 2:
                {
                    Field f1 = e.getField();
                    Field f2 = fd2.getField(e.getFieldIndex());
                    e.addUndo(f2.setType(f1.getType()));
                    break;
                }

                case 3:
                {
                    Field f1 = e.getField();
                    // A clone is inserted so that no two definitions share one Field object.
                    e.addUndo(fd2.insert((Field)f1.clone(), e.getFieldIndex()));
                    break;
                }

                case 4:
                {
                    e.addUndo(fd2.remove(e.getFieldIndex()));
                    break;
                }

                case 5:
                {
                    // The target's own field at that index is moved, not the event's field.
                    Field f2 = (Field)fd2.getField(e.getFieldIndex());
                    e.addUndo(fd2.moveUp(f2));
                    break;
                }
                case 6:
                {
                    Field f2 = (Field)fd2.getField(e.getFieldIndex());
                    e.addUndo(fd2.moveDown(f2));
                    break;
                }

                case 7:
                {
                    Field f2 = (Field)fd2.getField(e.getFieldIndex());
                    // Branch moves require the target to be a NestedFieldDefinition; any other
                    // type throws ClassCastException at this cast.
                    NestedFieldDefinition xfd= (NestedFieldDefinition)fd2;
                    e.addUndo(xfd.branchUp(f2));
                    break;
                }
                case 8:
                {
                    Field f2 = (Field)fd2.getField(e.getFieldIndex());
                    NestedFieldDefinition xfd= (NestedFieldDefinition)fd2;
                    e.addUndo(xfd.branchDown(f2));
                    break;
                }

                case 9:
                {
                    //FieldDefinitionの複製を生成
                    FieldDefinition fd3 = (FieldDefinition)fd.clone();
                    e.addUndo(fd2.importFieldDefinition(fd3));
                    break;
                }

                case 11:
                {
                    FieldFixedLength f1 = (FieldFixedLength)e.getField();
                    FieldFixedLength f2 = (FieldFixedLength)fd2.getField(e.getFieldIndex());
                    e.addUndo(f2.setStartPos(f1.getStartPos()));
                    break;
                }

                case 12:
                {
                    FieldFixedLength f1 = (FieldFixedLength)e.getField();
                    FieldFixedLength f2 = (FieldFixedLength)fd2.getField(e.getFieldIndex());
                    e.addUndo(f2.setLength(f1.getLength()));
                    break;
                }

                case 13:
                {
                    FieldFixedLength f1 = (FieldFixedLength)e.getField();
                    FieldFixedLength f2 = (FieldFixedLength)fd2.getField(e.getFieldIndex());
                    e.addUndo(f2.setFractionLength(f1.getFractionLength()));
                    break;
                }

                case 21:
                {
                    FieldXML f1 = (FieldXML)e.getField();
                    FieldXML f2 = (FieldXML)fd2.getField(e.getFieldIndex());
                    e.addUndo(f2.setNodeType(f1.getNodeType()));
                    break;
                }

                case 22:
                {
                    NestedField f1 = (NestedField)e.getField();
                    NestedField f2 = (NestedField)fd2.getField(e.getFieldIndex());
                    e.addUndo(f2.setRepeat(f1.isRepeat()));
                    break;
                }

                case 23:
                {
                    NestedField f1 = (NestedField)e.getField();
                    NestedField f2 = (NestedField)fd2.getField(e.getFieldIndex());
                    e.addUndo(f2.setLabel(f1.getLabel()));
                    break;
                }

                case 24:
                {
                    XMLFieldDefinition xfd1 = (XMLFieldDefinition)fd;
                    XMLFieldDefinition xfd2 = (XMLFieldDefinition)fd2;
                    List list1 = xfd1.getNamespaceList();
                    // A null namespace list is copied as null. Otherwise each namespace is cloned
                    // into a new list, so two source namespaces give a list of two clones.
                    if(list1 == null)
                    {
                        e.addUndo(xfd2.setNamespaceList(null));
                        break;
                    }
                    List list2 = new ArrayList(list1.size());
                    for(int j = 0; j < list1.size(); j++)
                    {
                        Namespace ns = (Namespace)list1.get(j);
                        list2.add(ns.clone());
                    }
                    e.addUndo(xfd2.setNamespaceList(list2));
                    break;
                }

                case 31:
                {
                    Variable f1 = (Variable)e.getField();
                    Variable f2 = (Variable)fd2.getField(e.getFieldIndex());
                    e.addUndo(f2.setAccessSpecifier(f1.getAccessSpecifier()));
                    break;
                }

                case 32:
                {
                    Variable f1 = (Variable)e.getField();
                    Variable f2 = (Variable)fd2.getField(e.getFieldIndex());
                    // The default value is wrapped in a new Value instead of shared, and null
                    // stays null.
                    Value v = f1.getDefaultValue()== null ? null :new Value(f1.getDefaultValue());
                    e.addUndo(f2.setDefaultValue(v));
                    break;
                }

                case 33:
                {
                    Variable f1 = (Variable)e.getField();
                    Variable f2 = (Variable)fd2.getField(e.getFieldIndex());
                    e.addUndo(f2.setReadOnly(f1.isReadOnly()));
                    break;
                }

                case 41:
                {
                    Field f1 = e.getField();
                    Field f2 = fd2.getField(e.getFieldIndex());
                    e.addUndo(f2.setDescription(f1.getDescription()));
                    break;
                }
            }
        }
    }
}
