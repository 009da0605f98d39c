/*
 * String property whose allowed or suggested values come from a list of choice items, serving as
 * its own ChoiceItemProvider with an optional label provider. When choice-only is on and items are
 * set, setValue rejects values missing from the list before calling the string property's setter.
 * Cloning deep-copies the item array and rebuilds or clones the label provider.
 */
package com.pelvonia.gui.property;

import com.pelvonia.gui.property.editor.ChoicePropertyEditor;
import com.pelvonia.gui.property.editor.ChoicePropertyRenderer;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.provider.ChoiceItemProvider;
import com.pelvonia.gui.util.DisplayNameProvider;
import com.pelvonia.gui.util.DisplayNameProviderImpl;

import javax.swing.undo.UndoableEdit;

public class ChoiceProperty extends StringProperty implements ChoiceItemProvider
{

	public static final String PROPERTY_TYPE = "choice"; //$NON-NLS-1$
	
	public String getType() {
		return PROPERTY_TYPE;
	}

	private String[] _choiceItems = null;
	private DisplayNameProvider _cidnp = null;
	private boolean _bChoiceOnly = false;

	static {
		EditorCache.getInstance().registerEditor(PROPERTY_TYPE, ChoicePropertyEditor.class);
		EditorCache.getInstance().registerRenderer(PROPERTY_TYPE, ChoicePropertyRenderer.class);
	}

	public ChoiceProperty(PropertyHolder owner, String name) {
		super(owner, name);
	}

	public ChoiceProperty(String name) {
		super(name);
	}

    public UndoableEdit setValue(Object value, boolean canUndo)
            throws PropertyException {
    	// The check is skipped for null values and when no items exist, so that configuration
    	// accepts anything; matching uses equals, so case and whitespace count.
    	if (_bChoiceOnly && value != null && _choiceItems != null) {
    		boolean found = false;
    		for (int i = 0; i < _choiceItems.length; i++) {
    			if (value.equals(_choiceItems[i])) {
    				found = true;
    				break;
    			}
    		}
    		if (!found) {
    			throw new PropertyException("Invalid value: " + value);
    		}
    	}
        return super.setValue(value, canUndo);
    }
    
	public Object getAdapter(Class clazz)
	{
		if (clazz == ChoiceItemProvider.class) {
			return this;
		}
		return super.getAdapter(clazz);
	}

	public Object[] getChoiceItems()
	{
		return _choiceItems;
	}

	/**
	 * Stores the array reference, so later changes the caller makes to that array change the
	 * allowed items.
	 */
	public void setChoiceItems(String[] items)
	{
		_choiceItems = items;
	}

	/**
	 * Grows the array with one copy per call; duplicates are kept.
	 */
	public void addChoiceItem(String item)
	{
		if (_choiceItems == null) {
			_choiceItems = new String[] { item };
		} else {
			int len = _choiceItems.length;
			String[] tmp = new String[len + 1];
			System.arraycopy(_choiceItems, 0, tmp, 0, len);
			tmp[len] = item;
			_choiceItems = tmp;
		}
	}

	public void clearChoiceItems() {
		_choiceItems = null;
	}

	public void setChoiceItemDisplayNameProvider(DisplayNameProvider dnp)
	{
		_cidnp = dnp;
	}

	public DisplayNameProvider getChoiceItemDisplayNameProvider()
	{
		return _cidnp;
	}

	public boolean isChoiceOnly() {
		return _bChoiceOnly;
	}

	public void setChoiceOnly(boolean choiceOnly) {
		_bChoiceOnly = choiceOnly;
	}

	protected void doClone(AbstractProperty prop) {
		// super.doClone re-sets the value on the copy while it still shares this item array, so
		// the choice-only check sees the same items.
		super.doClone(prop);
		ChoiceProperty cp = (ChoiceProperty) prop;
		if (_choiceItems != null) {
			// A fresh array keeps item edits on the clone from reaching the original.
			cp._choiceItems = new String[_choiceItems.length];
			System.arraycopy(_choiceItems, 0, cp._choiceItems, 0, _choiceItems.length);
		}
		if (_cidnp != null) {
			if (_cidnp instanceof DisplayNameProviderImpl) {
				cp._cidnp = (DisplayNameProvider) ((DisplayNameProviderImpl)_cidnp).clone();
			} else {
				// Other providers are captured as a snapshot that keeps only items whose label
				// differs. With items a and b and labels Alpha and b, only a to Alpha is kept, and
				// labels for values outside the items are lost.
				DisplayNameProviderImpl dnp = new DisplayNameProviderImpl();
				if (_choiceItems != null) {
					for (int i = 0; i < _choiceItems.length; i++) {
						String item = _choiceItems[i];
						String displayName = _cidnp.getDisplayName(item);
		            	if (!item.equals(displayName)) {
		            		dnp.add(item, displayName);
		            	}						
					}
				}
				cp._cidnp = dnp;
			}
		}
	}

}
