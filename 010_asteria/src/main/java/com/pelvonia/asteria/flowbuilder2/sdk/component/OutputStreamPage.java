/*
 * Lets the user choose the stream types a component can output, starting from the builder's
 * accepted output format. merge writes that mask and the combo's chosen default back to the
 * builder.
 */
package com.pelvonia.asteria.flowbuilder2.sdk.component;

import com.pelvonia.asteria.flowbuilder2.sdk.AbstractPage;
import com.pelvonia.asteria.flowbuilder2.sdk.BaseObjectBuilder;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.util.MapWrapper;

import javax.swing.JComboBox;

public class OutputStreamPage extends AbstractPage
{
	private StreamSelectPanel _pnlStream;
	
	private JComboBox _cmbDefault;
	
	public OutputStreamPage(ComponentBuilder builder, MapWrapper msgMap)
	{
		super(msgMap.getString(2011), null, msgMap);
		
		_pnlStream = new StreamSelectPanel(getBackground());
		
		_cmbDefault = new JComboBox(StreamType.toStringArray(_pnlStream.getSelectedType()));
		_cmbDefault.setEditable(false);
		_pnlStream.setRelatedComboBox(_cmbDefault);
		
		// This is done after the combo is linked, so the combo is refilled with just the checked
		// types.
		_pnlStream.setSelectedType(builder.getAcceptOutputStreamFormat());
	}
	
	protected void initContentPane()
	{
		addText(getMessage(2012));
		addComponent(_pnlStream);
		addText(getMessage(2013));
		addComponent(_cmbDefault);
	}
	
	public void merge(BaseObjectBuilder builder)
	{
		ComponentBuilder cb = (ComponentBuilder)builder;
		
		cb.setAcceptOutputStreamFormat(_pnlStream.getSelectedType());
		// The chosen name is turned back into a type value with strToType.
		String s = (String)_cmbDefault.getSelectedItem();
		cb.setOutputStreamDefault(StreamType.strToType(s));
	}

}
