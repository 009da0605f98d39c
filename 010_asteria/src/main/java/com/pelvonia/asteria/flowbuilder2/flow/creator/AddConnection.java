/*
 * Fills a non-editable combo with the connection names of one type, fetched from the root
 * context's ConnectionProvider on each init. The combo is cleared first; a null provider, null
 * names or an IOException leave it empty, and no default value is applied.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;

import java.io.IOException;

import javax.swing.JComboBox;

class AddConnection
	extends AddComponent {
	private String _connectionType;
	
	public AddConnection(String keyword, String connectionType) {
		super(keyword, new JComboBox());
		
		((JComboBox)_component).setEditable(false);
		_connectionType = connectionType;
	}

	public void init(RootContext rc) {
		JComboBox c = (JComboBox)_component;
		c.removeAllItems();

		ConnectionProvider cp = rc.getConnectionProvider();
		if(cp == null) return;
		
		try {
			String[] names = cp.getConnectionNames(_connectionType);
			if(names != null) {
				for(int i=0; i<names.length; i++)
					c.addItem(names[i]);
			}
		}
		catch(IOException e) {}
	}
}
