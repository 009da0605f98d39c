/*
 * Adapts an ExternalVariables model to the additional-property interface so it can be shown in a
 * property editor and compared for differences. Editing goes through an ExternalVariablesView,
 * built on demand from the current variables and font. The undo, setup and XML assign hooks do
 * nothing here, and the property is always visible and never needs saving. Cloning also clones the
 * held variables.
 */
package com.pelvonia.asteria.flowbuilder2.exvar;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaDataParser;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowdiff.diff.DiffUtil;
import com.pelvonia.gui.diff.Difference;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.Component;
import java.awt.Font;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

public class ExternalVariablesProperty implements AdditionalPropertyInterface,Cloneable
{
	private String _name;
	/**
	 * May be null; editor creation and diffing both handle the null case.
	 */
	private ExternalVariables _variables;
	private Font _font;

	public ExternalVariablesProperty(String name)
	{
		_name = name;
	}

	public String getName()
	{
		return _name;
	}

	public String getDisplayName()
	{
		return UI.LABEL_VARIABLES;
	}

	public Font getPropertyFont()
	{
		return _font;
	}
	
	public void setPropertyFont(Font f)
	{
		_font = f;
	}

	public boolean isVisible()
	{
		return true;
	}

	public void setVisible(boolean b)
	{
	}

	public boolean isSaveRequired()
	{
		return false;
	}

	public ExternalVariables getVariables()
	{
		return _variables;
	}

	public void setVariables(ExternalVariables v)
	{
		_variables = v;
	}

	public Component createEditorComponent()
	{
		// Without variables no editor component is created.
		if(_variables == null) return null;

		ExternalVariablesView view = new ExternalVariablesView(_variables);
		view.setPropertyFont(_font);
		return view;
	}

	public void releaseEditorComponent(Component c)
	{
		// Only views of the type created by createEditorComponent are released; other components
		// are ignored.
		if(c instanceof ExternalVariablesView)
			((ExternalVariablesView)c).release();
	}

	public void setEditable(Component c,boolean b)
	{
	}

	public void setUndoManager(UndoManager um)
	{
	}

	public UndoManager getUndoManager()
	{
		return null;
	}

	public UndoableEdit assign(AdditionalPropertyInterface api)
	{
		return null;
	}

	public void setup(BaseObject owner)
	{
	}

	public void cleanup(BaseObject owner)
	{
	}

	public void setup(BaseObjectMetaData meta,BaseObjectMetaDataParser parentParser,Element el)
	{
	}
	
	public void assign(Element el)
	{
	}
	
	public void assignTo(Element el)
	{
	}
	
	public Object clone()
	{
		try {
			ExternalVariablesProperty ret = (ExternalVariablesProperty)super.clone();
			if(_variables != null)
				ret._variables = (ExternalVariables)_variables.clone();
			return ret;

		} catch(CloneNotSupportedException e) {
			throw new IllegalStateException();	// クローンはサポート
		}
	}

	public Difference getDifference(AdditionalPropertyInterface api)
	{
		Difference diff;

		// A property of another class is reported as kind 3, with both class names recorded as the
		// old and new values.
		if(!(api instanceof ExternalVariablesProperty)) {
			diff = new Difference(this,getDisplayName(),3);
			diff.setOldValue(getClass().getName());
			diff.setNewValue(api.getClass().getName());
			return diff;
		}
			
		ExternalVariablesProperty evp = (ExternalVariablesProperty)api;
		// Both sides null means no difference; if only the other side has variables, the result is
		// kind 1 with their name as the new value.
		if(_variables == null) {
			if(evp._variables == null)
				return null;
			diff = new Difference(this,getDisplayName(),
							1);
			diff.setNewValue(evp._variables.getName());
			return diff;
		}
		// If only this side has variables, the result is kind 2 with their name as the old value.
		if(evp._variables == null) {
			diff = new Difference(this,getDisplayName(),
							2);
			diff.setOldValue(_variables.getName());
			return diff;
		}
		// Equal variables give null; otherwise DiffUtil builds the detailed difference.
		return _variables.equals(evp._variables) ? null : 
			DiffUtil.compareExternalVariables(_variables,evp._variables);
	}
}
