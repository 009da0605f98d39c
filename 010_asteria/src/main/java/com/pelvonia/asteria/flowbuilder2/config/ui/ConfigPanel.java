/*
 * Base class for one settings tab. The constructor name becomes its tab title through getName.
 * Subclasses load controls in setupProfile and write them back in collectProfile.
 */
package com.pelvonia.asteria.flowbuilder2.config.ui;

import com.pelvonia.asteria.gui.profile.UserProfile;

import javax.swing.JPanel;

public abstract class ConfigPanel extends JPanel {
	
	private String _name;
	
	public ConfigPanel(String name) {
		_name = name;
	}
	
	public String getName() {
		return _name;
	}
	
	public abstract void setupProfile(UserProfile profile);
	public abstract void collectProfile(UserProfile profile);
	
}
