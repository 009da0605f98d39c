/*
 * Lets the user set a component's input side: a pass-through checkbox, an accepted input count,
 * the accepted stream types, and a default type chosen among the checked ones. Checking
 * pass-through locks the other fields and points the wizard at a different next page. merge copies
 * all four values into the ComponentBuilder.
 */
package com.pelvonia.asteria.flowbuilder2.sdk.component;

import com.pelvonia.asteria.flowbuilder2.sdk.AbstractPage;
import com.pelvonia.asteria.flowbuilder2.sdk.BaseObjectBuilder;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.util.MapWrapper;
import com.pelvonia.swing.JNumberField;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

public class InputStreamPage extends AbstractPage
{
	private JCheckBox _chkStreamPassThrough;
	
	private JNumberField _txtInputCount;
	
	private StreamSelectPanel _pnlStream;
	
	private JComboBox _cmbDefault;

	public InputStreamPage(ComponentBuilder builder, MapWrapper msgMap) {
		super(msgMap.getString(2001), null, msgMap);
		
		_chkStreamPassThrough = new JCheckBox(getMessage(2002), false);
		_chkStreamPassThrough.setBackground(getBackground());
		
		// The count must be a whole number of at most two characters, which still leaves room for
		// -1.
		_txtInputCount = new JNumberField((long)builder.getAcceptInputCount());
		_txtInputCount.setAllowDouble(false);
		_txtInputCount.setAllowNegative(true);	// -1 means unbounded
		_txtInputCount.setMaxLength(2);
		
		_pnlStream = new StreamSelectPanel(getBackground());
		
		// The panel starts with every type selected, so the combo is filled to match. After
		// linking, the panel keeps the combo in step with the checkboxes, so applying the
		// builder's types also refills it.
		_cmbDefault = new JComboBox(StreamType.toStringArray(_pnlStream.getSelectedType()));
		_cmbDefault.setEditable(false);
		_pnlStream.setRelatedComboBox(_cmbDefault);
		_pnlStream.setSelectedType(builder.getAcceptInputStreamFormat());
		// For this non-editable combo, a name that is not among the refilled items leaves the
		// selection unchanged.
		_cmbDefault.setSelectedItem(builder.getInputStreamDefaultStr());
		
		// The listener is added before the initial setSelected, so loading a true flag fires
		// updateState. At that moment getOwner may still be null, which updateState allows.
		_chkStreamPassThrough.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e)
			{
				updateState();
			}
		});
		_chkStreamPassThrough.setSelected(builder.isStreamPassThrough());
	}

	/**
	 * Calling updateState here applies the next-page choice even when the checkbox never changed,
	 * as happens when pass-through loads as false.
	 */
	public void setupWizardButtons()
	{
		super.setupWizardButtons();
		updateState();
	}


	private void updateState() {
		boolean b = !_chkStreamPassThrough.isSelected();
		_txtInputCount.setEditable(b);
		_pnlStream.setEditable(b);
		_cmbDefault.setEnabled(b);
		
		if(getOwner() != null) {
			// Without pass-through, the next page is the one titled by message 2011, which is the
			// OutputStreamPage title. With pass-through, it is the page titled by message 21.
			int key = b ? 2011 : 21;
			getOwner().setNextPage(getOwner().getPageByTitle(getMessage(key)));
		}
	}



	protected void initContentPane()
	{
		addComponent(_chkStreamPassThrough);
		addText(getMessage(2003));
		addComponent(_txtInputCount);
		addText(getMessage(2004));
		addComponent(_pnlStream, true);
		addText(getMessage(2005));
		addComponent(_cmbDefault);
	}

	public void merge(BaseObjectBuilder builder)
	{
		ComponentBuilder cb = (ComponentBuilder)builder;
		cb.setStreamPassThrough(_chkStreamPassThrough.isSelected());
		// The long field value is narrowed to int, and the combo's name is turned back into a type
		// value with strToType.
		cb.setAcceptInputCount((int)_txtInputCount.longValue());
		cb.setAcceptInputStreamFormat(_pnlStream.getSelectedType());
		String s = (String)_cmbDefault.getSelectedItem();
		cb.setInputStreamDefault(StreamType.strToType(s));
	}

}
