/*
 * Mirrors edits made on one stream definition onto every definition in its list, so that linked
 * streams keep the same properties and field layout. valueChanged copies a changed property by
 * name, and fieldChanged replays a field-level change chosen by the event id. Each resulting
 * change is added to the source event's undo record, so one undo reverts the source and all copies
 * together. Both handlers return at once while the current undo manager is in process, so replayed
 * undo or redo steps do not spread through the list a second time.
 */
package com.pelvonia.asteria.flowbuilder2.stream;

import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionEvent;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionListener;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldFixedLength;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;
import com.pelvonia.asteria.flowbuilder2.stream.field.Namespace;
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
	 * Target definitions; the list constructor copies the given list, so later changes to the
	 * caller's list do not reach it.
	 */
	private List _list ;


	public StreamSynchronizer(StreamDefinition sd)
	{
		_list = new ArrayList() ;
		_list.add(sd) ;
	}

	public StreamSynchronizer(List list)
	{
		_list = new ArrayList(list) ;
	}


	public void structureChanged(PropertyEditableEvent e)
	{
	}

	public void valueChanged(PropertyEditableEvent e)
	{
		UndoManager um = UndoManager.getCurrentUndoManager() ;
		if ((um != null) && (um.inProcess())) return ;

		StreamDefinition source = (StreamDefinition)e.getPropertyEditable() ;

		Property prop = e.getProperty() ;
		if (prop.getType().equals("FieldCount")) return ;

		for (int i = 0 ; i < _list.size() ; i++)
		{
			StreamDefinition sd = (StreamDefinition)_list.get(i) ;

			// Properties are matched by name; a target without a property of that name is skipped.
			Property target = sd.getProperty(prop.getName()) ;
			if (target != null)
			{
				try
				{
					// The undo from setValue joins the source change's undo; a PropertyException
					// skips only that target.
					e.getPropertyChangeEvent().addUndo(target.setValue(e.getNewValue())) ;
				}
				catch(PropertyException ex)
				{
					ex.printStackTrace() ;
				}
			}
		}
	}

	public void fieldChanged(FieldDefinitionEvent e)
	{
		UndoManager um = UndoManager.getCurrentUndoManager() ;
		if ((um != null) && (um.inProcess())) return ;

		FieldDefinition fd = e.getFieldDefinition() ;

		// Each case finds the target field by the source field's index, so targets must share the
		// source's field order; the casts in the fixed-length, XML and variable cases need every
		// target to hold the same field kind.
		for (int i = 0 ; i < _list.size() ; i++)
		{
			StreamDefinition sd = (StreamDefinition)_list.get(i) ;
			FieldDefinition fd2 = sd.getFieldDefinition() ;

			// Event ids not listed here, such as 10 or 14, change nothing.
			switch(e.getId())
			{
			case 1 :
				{
					//同じ項目定義の名前を同じにする
					Field f1 = e.getField() ;
					Field f2 = fd2.getField(e.getFieldIndex()) ;
					e.addUndo(f2.setName(f1.getName())) ;
				}
				break ;

			case 2 :
				{
					//同じ項目定義の型を同じにする
					Field f1 = e.getField() ;
					Field f2 = fd2.getField(e.getFieldIndex()) ;
					e.addUndo(f2.setType(f1.getType())) ;
				}
				break ;

			case 3 :
				//同じ位置に項目定義を追加する
				{
					Field f1 = e.getField() ;
					// Each target gets its own clone, so no Field instance is shared between
					// definitions.
					e.addUndo(fd2.insert((Field)f1.clone(), e.getFieldIndex())) ;
				}
				break ;

			case 4 :
				//同じ項目定義を削除する
				e.addUndo(fd2.remove(e.getFieldIndex())) ;
				break ;

			case 5 :
				//同じ項目定義を同じ方向に上げる
				{
					Field f2 = fd2.getField(e.getFieldIndex()) ;
					e.addUndo(fd2.moveUp(f2)) ;
				}
				break ;

			case 6 :
				//同じ項目定義を同じ方向に下げる
				{
					Field f2 = fd2.getField(e.getFieldIndex()) ;
					e.addUndo(fd2.moveDown(f2)) ;
				}
				break ;

			case 7 :
				//同じ項目定義の階層を上げる
				{
					Field f2 = fd2.getField(e.getFieldIndex()) ;
					XMLFieldDefinition xfd = (XMLFieldDefinition)fd2 ;
					e.addUndo(xfd.branchUp(f2)) ;
				}
				break ;

			case 8 :
				//同じ項目定義の階層を下げる
				{
					Field f2 = fd2.getField(e.getFieldIndex()) ;
					XMLFieldDefinition xfd = (XMLFieldDefinition)fd2 ;
					e.addUndo(xfd.branchDown(f2)) ;
				}
				break ;

			case 9 :
				//同じ項目定義をＦＤから取り込む
				{
					// The whole source definition is cloned once per target before the import.
					FieldDefinition fd3 = (FieldDefinition)fd.clone() ;
					e.addUndo(fd2.importFieldDefinition(fd3)) ;
				}
				break ;

			case 11 :
				//同じ項目定義の開始位置を同じにする
				{
					FieldFixedLength f1 = (FieldFixedLength)e.getField() ;
					FieldFixedLength f2 = (FieldFixedLength)fd2.getField(e.getFieldIndex()) ;
					e.addUndo(f2.setStartPos(f1.getStartPos())) ;
				}
				break ;

			case 12 :
				//同じ項目定義の長さを同じにする
				{
					FieldFixedLength f1 = (FieldFixedLength)e.getField() ;
					FieldFixedLength f2 = (FieldFixedLength)fd2.getField(e.getFieldIndex()) ;
					e.addUndo(f2.setLength(f1.getLength())) ;
				}
				break ;

			case 13 :
				//同じ項目定義の小数部長を同じにする
				{
					FieldFixedLength f1 = (FieldFixedLength)e.getField() ;
					FieldFixedLength f2 = (FieldFixedLength)fd2.getField(e.getFieldIndex()) ;
					e.addUndo(f2.setFractionLength(f1.getFractionLength())) ;
				}
				break ;

			case 21 :
				//同じ項目定義のＸＭＬノードタイプを同じにする
				{
					FieldXML f1 = (FieldXML)e.getField() ;
					FieldXML f2 = (FieldXML)fd2.getField(e.getFieldIndex()) ;
					e.addUndo(f2.setNodeType(f1.getNodeType())) ;
				}
				break ;

			case 22 :
				//同じ項目定義のＸＭＬの繰り返しを同じにする
				{
					FieldXML f1 = (FieldXML)e.getField() ;
					FieldXML f2 = (FieldXML)fd2.getField(e.getFieldIndex()) ;
					e.addUndo(f2.setRepeat(f1.isRepeat())) ;
				}
				break ;

			case 23 :
				//同じ項目定義のＸＭＬ　ＬＡＢＥＬ名を同じにする
				{
					FieldXML f1 = (FieldXML)e.getField() ;
					FieldXML f2 = (FieldXML)fd2.getField(e.getFieldIndex()) ;
					e.addUndo(f2.setLabel(f1.getLabel())) ;
				}
				break ;

			case 24 :
				//同じ項目定義の名前空間を同じにする
				{
					// Namespaces are cloned one by one into a new list; a null source list clears
					// the target's list.
					XMLFieldDefinition xfd1 = (XMLFieldDefinition)fd ;
					XMLFieldDefinition xfd2 = (XMLFieldDefinition)fd2 ;

					List list1 = xfd1.getNamespaceList() ;
					if (list1 == null)
					{
						e.addUndo(xfd2.setNamespaceList(null)) ;
					}
					else
					{
						List list2 = new ArrayList(list1.size()) ;
						for (int j = 0 ; j < list1.size() ; j++)
						{
							Namespace ns = (Namespace)list1.get(j) ;
							list2.add(ns.clone()) ;
						}

						e.addUndo(xfd2.setNamespaceList(list2)) ;
					}
				}
				break ;

			case 31 :
				//同じ項目定義のアクセス指定を同じにする
				{
					Variable f1 = (Variable)e.getField() ;
					Variable f2 = (Variable)fd2.getField(e.getFieldIndex()) ;
					e.addUndo(f2.setAccessSpecifier(f1.getAccessSpecifier())) ;
				}
				break ;

			case 32 :
				//同じ項目定義の初期値を同じにする
				{
					Variable f1 = (Variable)e.getField() ;
					Variable f2 = (Variable)fd2.getField(e.getFieldIndex()) ;

					// The target receives a new Value built from the source default, or null when
					// the source has none.
					Value v = ((f1.getDefaultValue() == null) ? null : new Value(f1.getDefaultValue())) ;
					e.addUndo(f2.setDefaultValue(v)) ;
				}
				break ;

			case 33 :
				//同じ項目定義の読み取り専用指定を同じにする
				{
					Variable f1 = (Variable)e.getField() ;
					Variable f2 = (Variable)fd2.getField(e.getFieldIndex()) ;
					e.addUndo(f2.setReadOnly(f1.isReadOnly())) ;
				}
				break ;

			case 41 :
				//同じ項目定義の説明を同じにする
				{
					Field f1 = e.getField() ;
					Field f2 = fd2.getField(e.getFieldIndex()) ;
					e.addUndo(f2.setDescription(f1.getDescription())) ;
				}
				break ;
			}
		}
	}
}
